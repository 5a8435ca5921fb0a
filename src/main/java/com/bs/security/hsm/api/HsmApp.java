/*
 * Builds binary command frames for a hardware security module, sends each through
 * HsmSession.SndAndRcvData, and copies fields out of the reply at fixed offsets into
 * caller-supplied arrays. Each command method allocates fresh 2048-byte request and response
 * buffers, so unwritten bytes are zero and no state is kept between calls. Commands starting with
 * 0xD1 cover symmetric keys, MACs and PINs. They return a small nonzero code when a parameter
 * check fails before sending, pass the session's nonzero result through unchanged, or return 0
 * with the outputs filled. Commands starting with 0xC0 place an RSA key index or modulus length at
 * bytes 10..11, and several read a big-endian length from reply bytes 9..10 and data from byte 11;
 * their String and boolean overloads throw Exception with text from HsmSession.ParseErrCode
 * instead of returning codes.
 */
package com.bs.security.hsm.api;

import com.bs.security.base64.BsBase64;

/**
 * Has no fields; every method is static and takes the HsmSession to talk over, so callers need no
 * instance.
 */
public class HsmApp {

	/**
	 * Prints a header with sInfo and nDataLen, then the first nDataLen bytes as two-digit
	 * lowercase hex, 16 per row. Each row is followed by ';' and the letters in that row, with
	 * non-letters shown as spaces. For 20 bytes it prints one full row of 16, then a row of 4
	 * values padded with 12 blank triples so its ';' column lines up.
	 */
	static public void OutputDataHex(String sInfo, byte[] byteIn, int nDataLen) {
		System.out.println("[" + sInfo + "]" + "length" + "[" + nDataLen + "]");
		int i = 0;
		int n = 0;
		int prev = 0;
		for (i = 0; i < nDataLen; i++) {
			// A row is flushed only when the byte that starts the next row is reached, so the
			// letters of the finished row are printed before that byte's hex.
			if (i == prev + 16) {
				// line head		
				System.out.print("    ;");
				for (int j = prev; j < prev + 16; j++) {
					if (Character.isLetter((char) (byteIn[j] & 0xff)))
						System.out.print((char) byteIn[j]);
					else
						System.out.print(" ");
				}
				prev = i;
				// line tail
				System.out.println("");
			}
			
			// Pads single-digit values with a leading zero so every byte takes three columns.
			if (Integer.toHexString(byteIn[i] & 0xff).length() == 1) {
				System.out.print("0" + Integer.toHexString(byteIn[i] & 0xff) + " ");
			} else {
				System.out.print("" + Integer.toHexString(byteIn[i] & 0xff) + " ");
			}
			
		}
		
		// i equals prev only when nDataLen is 0; then n stays 0 and just an empty ';' column is
		// printed.
		if (i != prev) {
			// pad the last line
			n = i;
			// Three spaces per missing byte, matching the width of a hex value and its trailing
			// space.
			for (; i < prev + 16; i++) {
				System.out.print("   ");
			}
		}
		System.out.print("    ;");
		for (i = prev; i < n; i++)
			if (Character.isLetter((char) byteIn[i]))
				System.out.print((char) byteIn[i]);
			else
				System.out.print(" ");
		//	end line
		System.out.println();
	}
	
	/**
	 * Parses len hex digits from in, in either case, into len/2 bytes of out, high nibble first,
	 * so "1F" gives 0x1F. An odd len or a len beyond in.length returns false. out is written only
	 * after every digit has been checked, so a false result leaves it untouched, and out must hold
	 * len/2 bytes. len 0 returns true and writes nothing.
	 */
	static public boolean Str2Hex(byte[] in, byte[] out, int len) {
		// Values 10 to 15 for the letters, indexed by the letter's distance from 'A' or 'a'.
		byte[] asciiCode = { 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};
		byte[] temp;
		if (len > in.length) return false;
		if (len % 2 != 0) return false;
		temp = new byte[len];
		for (int i=0; i<len; i++) {
			if (in[i]>='0' && in[i]<='9')
				temp[i] = (byte)(in[i]-'0');
			else if (in[i]>='A' && in[i]<='F')
				temp[i] = asciiCode[in[i]-'A'];
			else if (in[i]>='a' && in[i]<='f')
				temp[i] = asciiCode[in[i]-'a'];
			else
				return false;
		}
		for (int i=0; i<len/2; i++) {
			// High digit times 16 plus low digit: '1','F' gives 1*16 + 15 = 31. The cast keeps the
			// low 8 bits, so 'F','F' gives (byte)255, which is -1.
			out[i] = (byte)((temp[2*i]*16) + temp[2*i+1]);
		}
		return true;
	}

	/**
	 * Writes two uppercase ASCII hex digits per input byte into out, which must hold 2*len bytes;
	 * 0x3C becomes '3','C'. Only len > in.length is rejected, and every other call returns true.
	 */
	static public boolean Hex2Str(byte[] in, byte[] out, int len) {
		byte[] asciiCode = { 'A', 'B', 'C', 'D', 'E', 'F'};
		byte[] temp;
		if (len > in.length) return false;
		temp = new byte[2*len];
		for (int i=0; i<len; i++) {
			// Masking before dividing keeps the high nibble in 0..15 even for negative bytes:
			// (0xF0 & 0xF0) / 16 = 15.
			temp[2*i]   = (byte)((in[i] & 0xf0) / 16);
			temp[2*i+1] = (byte)(in[i] & 0x0f);
		}
		for (int i=0; i<2*len; i++) {
			// Each temp value is 0..15, so temp - 10 indexes asciiCode within 0..5.
			if (temp[i]<=9 && temp[i]>=0)
				out[i] = (byte)(temp[i]+'0');
			else
				out[i] = asciiCode[temp[i]-10];
		}
		return true;
	}
	
	/**
	 * Joins the bytes as two-digit uppercase hex separated by single spaces, with none after the
	 * last: {0x0A, 0xFF} gives "0A FF", and an empty array gives "".
	 */
	static public String byte2hex(byte[] b) {
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			stmp = (Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;
			if (n < b.length - 1)
				hs = hs + " ";
		}
		return hs.toUpperCase();
	}

	/**
	 * Sends a four-byte request. On success it copies iKeyLen*8 key bytes from reply offset 2 into
	 * bCipherKeyUndLMK and the 8 bytes that follow into bCheckValue. It returns 7 for an iKeyLen
	 * outside 1..3 and 6 for an iKeyType outside 1..5, both before anything is sent.
	 */
	static public int HSMGenerateKey(HsmSession hSession, int iKeyLen, int iKeyType, byte[] bCipherKeyUndLMK,
			byte bCheckValue[]) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int nResult;
	
		if (iKeyLen != 1 && iKeyLen != 2 && iKeyLen != 3)
			return 7;

		bSecBufferIn[0] = (byte) 0xD1;
		bSecBufferIn[1] = (byte) 0x06;
		// iKeyLen << 3 is the key size in bytes: 1, 2 and 3 give 8, 16 and 24.
		bSecBufferIn[2] = (byte) (iKeyLen << 3);
		// Maps iKeyType 1..5 to a type byte; the two key-transfer methods use the same mapping.
		switch (iKeyType) {
		case 1:
			bSecBufferIn[3] = 0x01;
			break;
		case 2:
			bSecBufferIn[3] = 0x11;
			break;
		case 3:
			bSecBufferIn[3] = 0x12;
			break;
		case 4:
			bSecBufferIn[3] = 0x13;
			break;
		case 5:
			bSecBufferIn[3] = 0x21;
			break;
		default:
			return 6;
		}
		iSndLen = 4;
		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		if (nResult != 0)
			return nResult;

		// With iKeyLen 2 the key is reply bytes 2..17 and the check value is bytes 18..25; the
		// output arrays must be at least that long.
		System.arraycopy(bSecBufferOut, 2, bCipherKeyUndLMK, 0, iKeyLen * 8);
		System.arraycopy(bSecBufferOut, 2 + iKeyLen * 8, bCheckValue, 0, 8);

		return 0;
	}

	/**
	 * Request layout: command 0xD1 0x04, the key byte count, the constant 0x10, the two-byte
	 * big-endian iKekIndex, the type byte, then the key from bCipherKeyUndLMK. The reply layout
	 * matches HSMGenerateKey: the translated key from offset 2, then 8 check bytes. Checks run in
	 * order, so a bad iKeyLen returns 7 before a bad index (5) or a bad type (6) is looked at.
	 */
	static public int HSMTrnsKeyLMKtoZMK(HsmSession hSession, int iKeyLen, int iKekIndex, int iKeyType,
			byte[] bCipherKeyUndLMK, byte[] bCipherKeyUndKEK, byte[] bKeyCheckValue) {
		int iSndLen = 0;
		int nResult = 0;
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];

		bSecBufferIn[0] = (byte) 0xD1;
		bSecBufferIn[1] = 0x04;
		iSndLen += 2;

		if (iKeyLen != 1 && iKeyLen != 2 && iKeyLen != 3)
			return 7;
		bSecBufferIn[2] = (byte) (iKeyLen * 8);
		bSecBufferIn[3] = 0x10;
		iSndLen += 2;

		// Only 0..999 is accepted; 999 goes out as the two bytes 0x03 0xE7.
		if (!(iKekIndex >= 0 && iKekIndex <= 999))
			return 5;
		bSecBufferIn[4] = (byte) ((iKekIndex >> 8) & 0xFF);
		bSecBufferIn[5] = (byte) (iKekIndex & 0xFF);
		iSndLen += 2;

		switch (iKeyType) {
		case 1:
			bSecBufferIn[6] = 0x01;
			break;
		case 2:
			bSecBufferIn[6] = 0x11;
			break;
		case 3:
			bSecBufferIn[6] = 0x12;
			break;
		case 4:
			bSecBufferIn[6] = 0x13;
			break;
		case 5:
			bSecBufferIn[6] = 0x21;
			break;
		default:
			return 6;
		}
		iSndLen += 1;

		// The key starts at offset 7, right after the type byte, because iSndLen is 7 at this
		// point.
		System.arraycopy(bCipherKeyUndLMK, 0, bSecBufferIn, iSndLen, iKeyLen * 8);
		iSndLen += iKeyLen * 8;
		// Counts one more byte past the key. Nothing writes that byte, so it is sent as the zero
		// the new array holds. For iKeyLen 2 the total is 7 + 16 + 1 = 24.
		iSndLen++;

		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		if (nResult != 0)
			return nResult;

		System.arraycopy(bSecBufferOut, 2, bCipherKeyUndKEK, 0, iKeyLen * 8);
		System.arraycopy(bSecBufferOut, 2 + iKeyLen * 8, bKeyCheckValue, 0, 8);

		return 0;
	}

	/**
	 * Uses the same frame, checks and reply layout as HSMTrnsKeyLMKtoZMK, with command byte 0x02.
	 * The key is read from bCipherKeyUndKEK and the result is written to bCipherKeyUndLMK,
	 * followed by 8 check bytes in bKeyCheckValue.
	 */
	static public int HSMTrnsKeyZMKtoLMK(HsmSession hSession, int iKeyLen, int iKekIndex, int iKeyType,
			byte[] bCipherKeyUndKEK, byte[] bCipherKeyUndLMK, byte[] bKeyCheckValue) {
		int iSndLen = 0;
		int nResult = 0;
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];

		bSecBufferIn[0] = (byte) 0xD1;
		bSecBufferIn[1] = 0x02;
		iSndLen += 2;

		if (iKeyLen != 1 && iKeyLen != 2 && iKeyLen != 3)
			return 7;
		bSecBufferIn[2] = (byte) (iKeyLen * 8);
		bSecBufferIn[3] = 0x10;
		iSndLen += 2;

		if (!(iKekIndex >= 0 && iKekIndex <= 999))
			return 5;
		bSecBufferIn[4] = (byte) ((iKekIndex >> 8) & 0xFF);
		bSecBufferIn[5] = (byte) (iKekIndex & 0xFF);
		iSndLen += 2;

		switch (iKeyType) {
		case 1:
			bSecBufferIn[6] = 0x01;
			break;
		case 2:
			bSecBufferIn[6] = 0x11;
			break;
		case 3:
			bSecBufferIn[6] = 0x12;
			break;
		case 4:
			bSecBufferIn[6] = 0x13;
			break;
		case 5:
			bSecBufferIn[6] = 0x21;
			break;
		default:
			return 6;
		}
		iSndLen += 1;

		System.arraycopy(bCipherKeyUndKEK, 0, bSecBufferIn, iSndLen, iKeyLen * 8);
		iSndLen += iKeyLen * 8;
		iSndLen++;

		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		if (nResult != 0)
			return nResult;

		System.arraycopy(bSecBufferOut, 2, bCipherKeyUndLMK, 0, iKeyLen * 8);
		System.arraycopy(bSecBufferOut, 2 + iKeyLen * 8, bKeyCheckValue, 0, 8);

		return 0;
	}

	/**
	 * Returns 7, 11 or 10 for a key length outside 1..3, an algorithm outside 1..3, or a data
	 * length outside 0..2000. On success it copies 8 MAC bytes from reply offset 1 into bMac.
	 */
	static public int HSMGenerateMac(HsmSession hSession, int iKeyLen, int iAlg, byte[] bCipherMAKUndLMK, int iDataLen,
			byte[] bData, byte[] bMac) {

		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int nResult;

		if (iKeyLen != 1 && iKeyLen != 2 && iKeyLen != 3)
			return 7;
		if (iAlg != 1 && iAlg != 2 && iAlg != 3)
			return 11;
		if (iDataLen > 2000 || iDataLen < 0)
			return 10;

		bSecBufferIn[0] = (byte) 0xD1;
		bSecBufferIn[1] = 0x32;
		bSecBufferIn[2] = (byte) iAlg;
		bSecBufferIn[3] = (byte) (iKeyLen * 8);
		System.arraycopy(bCipherMAKUndLMK, 0, bSecBufferIn, 4, iKeyLen * 8);
		// Starts an 8-byte block after the key. Only its first byte is written and the other seven
		// stay zero from allocation, which is why the length field sits at +8 rather than +1.
		bSecBufferIn[4 + iKeyLen * 8] = 0x00;
		// Two-byte big-endian length, then the data. With iKeyLen 2 and 100 data bytes: key 4..19,
		// zero block 20..27, length 0x00 0x64 at 28..29, data 30..129, iSndLen 130. The 2000 cap
		// keeps the worst case at 4+24+10+2000 = 2038, within the 2048-byte buffer.
		bSecBufferIn[4 + iKeyLen * 8 + 8] = (byte) ((iDataLen >> 8) & 0xFF);
		bSecBufferIn[4 + iKeyLen * 8 + 9] = (byte) (iDataLen & 0xFF);
		System.arraycopy(bData, 0, bSecBufferIn, 4 + iKeyLen * 8 + 8 + 2, iDataLen);
		iSndLen = 4 + iKeyLen * 8 + 8 + 2 + iDataLen;

		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		if (nResult != 0)
			return nResult;

		System.arraycopy(bSecBufferOut, 1, bMac, 0, 8);

		return 0;
	}

	
	/**
	 * Same checks and frame as HSMGenerateMac with command 0x34, plus 4 bytes of bMac inserted
	 * after the zero block, which moves the length and data 4 bytes later. Only the session status
	 * is returned; the reply body is never read.
	 */
	static public int HSMVerifyMac(HsmSession hSession, int iKeyLen, int iAlg, byte[] bCipherMAKUndLMK, byte[] bMac,
			int iDataLen, byte[] bData) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int nResult;

		if (iKeyLen != 1 && iKeyLen != 2 && iKeyLen != 3)
			return 7;
		if (iAlg != 1 && iAlg != 2 && iAlg != 3)
			return 11;
		if (iDataLen > 2000 || iDataLen < 0)
			return 10;

		bSecBufferIn[0] = (byte) 0xD1;
		bSecBufferIn[1] = 0x34;
		bSecBufferIn[2] = (byte) iAlg;
		bSecBufferIn[3] = (byte) (iKeyLen * 8);
		System.arraycopy(bCipherMAKUndLMK, 0, bSecBufferIn, 4, iKeyLen * 8);
		bSecBufferIn[4 + iKeyLen * 8] = 0x00;
		// Only the first 4 bytes of bMac are sent. The worst-case frame is 4+24+8+4+2+2000 = 2042
		// bytes.
		System.arraycopy(bMac, 0, bSecBufferIn, 4 + iKeyLen * 8 + 8, 4);
		bSecBufferIn[4 + iKeyLen * 8 + 8 + 4] = (byte) ((iDataLen >> 8) & 0xFF);
		// 4 + k + 9 + 4 is the byte right after 4 + k + 8 + 4, so the length stays big-endian and
		// contiguous.
		bSecBufferIn[4 + iKeyLen * 8 + 9 + 4] = (byte) (iDataLen & 0xFF);
		System.arraycopy(bData, 0, bSecBufferIn, 4 + iKeyLen * 8 + 10 + 4, iDataLen);
		iSndLen = 4 + iKeyLen * 8 + 8 + 4 + 2 + iDataLen;

		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		if (nResult != 0)
			return nResult;

		return 0;
	}

	/**
	 * Rejects a key length outside 1..3 (7), a format other than 1 or 6 (12), and an AccNoLen
	 * outside 13..19 (13). Unlike HSMTransPin, the account length is checked for both formats.
	 */
	static public int HSMDecryptPin(HsmSession hSession, int iKeyLen, byte[] bCipherPIKUndLMK, int PinFormat,
			byte[] InPIN, int AccNoLen, byte[] AccNo, byte[] PlainPIN) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];

		int iSndLen;
		int nResult;
		int i;

		if (iKeyLen != 1 && iKeyLen != 2 && iKeyLen != 3)
			return 7;

		if (PinFormat != 1 && PinFormat != 6)
			return 12;

		if (AccNoLen > 19 || AccNoLen < 13)
			return 13;

		bSecBufferIn[0] = (byte) 0xD1;
		bSecBufferIn[1] = (byte) 0x26;
		bSecBufferIn[2] = (byte) (iKeyLen * 8);

		System.arraycopy(bCipherPIKUndLMK, 0, bSecBufferIn, 3, iKeyLen * 8);

		bSecBufferIn[3 + iKeyLen * 8] = (byte) PinFormat;

		// InPIN supplies exactly 8 bytes. The account number follows with no separator or length
		// field, so only the frame size marks its end. With a 16-byte key and a 16-byte account
		// the frame is 3+16+1+8+16 = 44 bytes.
		System.arraycopy(InPIN, 0, bSecBufferIn, 3 + iKeyLen * 8 + 1, 8);

		System.arraycopy(AccNo, 0, bSecBufferIn, 3 + iKeyLen * 8 + 1 + 8, AccNoLen);
		i = 3 + iKeyLen * 8 + 1 + 8 + AccNoLen;
		iSndLen = i;

		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		if (nResult != 0)
			return nResult;

		// Reply byte 1 gives the plain PIN length, read as a signed byte. That many bytes from
		// offset 2 go to PlainPIN, which must be large enough to hold them.
		i = bSecBufferOut[1];
		System.arraycopy(bSecBufferOut, 2, PlainPIN, 0, i);

		return 0;
	}

	/**
	 * Builds one frame with both PIN keys, both formats, the 8-byte PIN block and, for each side
	 * whose format is 1, its account number ended by ';'. Account length limits apply only to a
	 * side using format 1; a format-6 side's account arguments are neither checked nor read. The
	 * translated 8-byte block comes from reply offset 1.
	 */
	static public int HSMTransPin(HsmSession hSession, int iKeyLen_In, byte[] bCipherPIK_InUndLMK, int iKeyLen_Out,
			byte[] bCipherPIK_OutUndLMK, int PinFormat_In, int PinFormat_Out, byte[] InPIN, int AccNoLen_In,
			byte[] AccNo_In, int AccNoLen_Out, byte[] AccNo_Out, byte[] Out_Pin) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];

		int iSndLen;
		int nResult;
		int i;
	
		if (iKeyLen_In != 1 && iKeyLen_In != 2 && iKeyLen_In != 3)
			return 7;

		if (iKeyLen_Out != 1 && iKeyLen_Out != 2 && iKeyLen_Out != 3)
			return 7;

		if (PinFormat_In != 1 && PinFormat_In != 6)
			return 12;

		if (PinFormat_Out != 1 && PinFormat_Out != 6)
			return 12;

		if (PinFormat_In == 1 && (AccNoLen_In > 19 || AccNoLen_In < 13))
			return 13;

		if (PinFormat_Out == 1 && (AccNoLen_Out > 19 || AccNoLen_Out < 13))
			return 13;

		bSecBufferIn[0] = (byte) 0xD1;
		bSecBufferIn[1] = (byte) 0x24;
		bSecBufferIn[2] = (byte) (iKeyLen_In * 8);

		i = 3;

		System.arraycopy(bCipherPIK_InUndLMK, 0, bSecBufferIn, i, iKeyLen_In * 8);
		i += iKeyLen_In * 8;

		// The output key carries its own length byte, so the two keys may differ in size.
		bSecBufferIn[i++] = (byte) (iKeyLen_Out * 8);
		System.arraycopy(bCipherPIK_OutUndLMK, 0, bSecBufferIn, i, iKeyLen_Out * 8);
		i += iKeyLen_Out * 8;
		
		// Prints the frame built so far to standard output; these dumps do not alter the request.
		OutputDataHex("data111: ", bSecBufferIn, i);

		bSecBufferIn[i] = (byte) PinFormat_In;
		bSecBufferIn[i + 1] = (byte) PinFormat_Out;
		i += 2;
		OutputDataHex("data222: ", bSecBufferIn, i);

		System.arraycopy(InPIN, 0, bSecBufferIn, i, 8);
		i += 8;

		// With 16-byte keys, both formats 1 and 16-digit accounts: input key 3..18, output length
		// 19, output key 20..35, formats 36..37, PIN 38..45, input account 46..61, ';' at 62,
		// output account 63..78, ';' at 79, so iSndLen is 80.
		if (PinFormat_In == 1) {
			System.arraycopy(AccNo_In, 0, bSecBufferIn, i, AccNoLen_In);
			i += AccNoLen_In;
			bSecBufferIn[i++] = (byte) ';';
		}

		if (PinFormat_Out == 1) {
			System.arraycopy(AccNo_Out, 0, bSecBufferIn, i, AccNoLen_Out);
			i += AccNoLen_Out;
			bSecBufferIn[i++] = (byte) ';';
		}
		iSndLen = i;

		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		if (nResult != 0)
			return nResult;

		System.arraycopy(bSecBufferOut, 1, Out_Pin, 0, 8);

		return 0;
	}

	/**
	 * Returns 2 when iDataLen is not a multiple of 8 and 4 for an iAlgFlag outside 1..6. Otherwise
	 * it returns the session status, or 0 after copying iDataLen cipher bytes from reply offset 3.
	 * bKey is sent as given, sized by the flag.
	 */
	static public int HSMEncryptByWK(HsmSession hSession, int iAlgFlag, byte[] bKey, short iDataLen,
			byte[] bPlainData, byte[] bCipherData) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iKeyLen;
		int iSndLen;
		int nResult;

		// Testing the low three bits checks for a multiple of 8: 24 passes and 20 (binary 10100)
		// fails. Zero also passes, which sends just the header and the length.
		if ((iDataLen & 0x0007) != 0)
			return 2;

		bSecBufferIn[0] = (byte) 0xD1;
		bSecBufferIn[1] = (byte) 0x12;

		// Odd flags give 0x1- type bytes and even flags give 0x2- type bytes. Flags 1-2, 3-4 and
		// 5-6 select 8, 16 and 24 key bytes.
		switch (iAlgFlag) {
		case 1:
			bSecBufferIn[2] = 0x11;
			iKeyLen = 8;
			break;
		case 2:
			bSecBufferIn[2] = 0x21;
			iKeyLen = 8;
			break;
		case 3:
			bSecBufferIn[2] = 0x12;
			iKeyLen = 16;
			break;
		case 4:
			bSecBufferIn[2] = 0x22;
			iKeyLen = 16;
			break;
		case 5:
			bSecBufferIn[2] = 0x13;
			iKeyLen = 24;
			break;
		case 6:
			bSecBufferIn[2] = 0x23;
			iKeyLen = 24;
			break;
		default:
			return 4;
		}

		iSndLen = 3;
		System.arraycopy(bKey, 0, bSecBufferIn, 3, iKeyLen);
		iSndLen += iKeyLen;

		// With flag 3 and 16 data bytes: key 3..18, length 19..20, data 21..36, iSndLen 37. No
		// upper limit is checked, so with a 24-byte key callers must keep iDataLen at or below
		// 2016 to fit the 2048-byte buffer.
		bSecBufferIn[iSndLen++] = (byte) ((iDataLen >> 8) & 0xFF);
		bSecBufferIn[iSndLen++] = (byte) (iDataLen & 0xFF);

		System.arraycopy(bPlainData, 0, bSecBufferIn, iSndLen, iDataLen);
		iSndLen += iDataLen;

		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		if (nResult != 0)
			return nResult;

		// The ciphertext has the same length as the input, so bCipherData needs iDataLen bytes of
		// room.
		System.arraycopy(bSecBufferOut, 3, bCipherData, 0, iDataLen);
		return 0;
	}

	/**
	 * Mirrors HSMEncryptByWK with command 0x14, using the same checks, flag table and layout. The
	 * plaintext comes back from reply offset 3 with the input's length.
	 */
	static public int HSMDecryptByWK(HsmSession hSession, int iAlgFlag, byte[] bKey, short iDataLen,
			byte[] bCipherData, byte[] bPlainData) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iKeyLen;
		int iSndLen;
		int nResult;

		if ((iDataLen & 0x0007) != 0)
			return 2;

		bSecBufferIn[0] = (byte) 0xD1;
		bSecBufferIn[1] = (byte) 0x14;

		switch (iAlgFlag) {
		case 1:
			bSecBufferIn[2] = 0x11;
			iKeyLen = 8;
			break;
		case 2:
			bSecBufferIn[2] = 0x21;
			iKeyLen = 8;
			break;
		case 3:
			bSecBufferIn[2] = 0x12;
			iKeyLen = 16;
			break;
		case 4:
			bSecBufferIn[2] = 0x22;
			iKeyLen = 16;
			break;
		case 5:
			bSecBufferIn[2] = 0x13;
			iKeyLen = 24;
			break;
		case 6:
			bSecBufferIn[2] = 0x23;
			iKeyLen = 24;
			break;
		default:
			return 4;
		}

		iSndLen = 3;
		System.arraycopy(bKey, 0, bSecBufferIn, 3, iKeyLen);
		iSndLen += iKeyLen;

		bSecBufferIn[iSndLen++] = (byte) ((iDataLen >> 8) & 0xFF);
		bSecBufferIn[iSndLen++] = (byte) (iDataLen & 0xFF);

		System.arraycopy(bCipherData, 0, bSecBufferIn, iSndLen, iDataLen);
		iSndLen += iDataLen;

		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		if (nResult != 0)
			return nResult;

		System.arraycopy(bSecBufferOut, 3, bPlainData, 0, iDataLen);

		return 0;
	}
	
	/**
	 * Only indexes above 19 are rejected (193). The session status is returned as is and the reply
	 * is not read.
	 */
	static public int HSMGenerateRSAKey(HsmSession hSession, short iRSAIndex, short iRSAModLen, byte[] bPassword) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int nResult;

		if (iRSAIndex > 19)
			return 193;

		bSecBufferIn[0] = (byte) 0xC0;
		bSecBufferIn[1] = (byte) 0x01;
		// RFU 8
		bSecBufferIn[10] = (byte) ((iRSAIndex >> 8) & 0xFF);
		bSecBufferIn[11] = (byte) (iRSAIndex & 0xFF);
		// The modulus length comes next, then an 8-byte password at 14..21, so the frame is 22
		// bytes.
		bSecBufferIn[12] = (byte) ((iRSAModLen >> 8) & 0xFF);
		bSecBufferIn[13] = (byte) (iRSAModLen & 0xFF);
		System.arraycopy(bPassword, 0, bSecBufferIn, 14, 8);

		iSndLen = 22;
		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);

		return nResult;
	}

	/**
	 * Frame: command 0xC0 0x06, zero bytes 2..9, index at 10..11, 8-byte password at 12..19, 20
	 * bytes in total. Only the status is returned.
	 */
	static public int HSMDeleteRSAKey(HsmSession hSession, short iRSAIndex, byte[] bPassword) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int nResult;

		if (iRSAIndex > 19)
			return 193;

		bSecBufferIn[0] = (byte) 0xC0;
		bSecBufferIn[1] = (byte) 0x06;
		// RFU 8
		bSecBufferIn[10] = (byte) ((iRSAIndex >> 8) & 0xFF);
		bSecBufferIn[11] = (byte) (iRSAIndex & 0xFF);
		System.arraycopy(bPassword, 0, bSecBufferIn, 12, 8);

		iSndLen = 20;
		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);

		return nResult;
	}

	/**
	 * Sends just the index. On success it reads a big-endian modulus length from reply bytes
	 * 9..10.
	 */
	static public int HSMExportPublicKey(HsmSession hSession,short iRSAIndex, short[] iKeyLen, byte[] bPubicKey) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int iModLen;
		int nResult;
	
		if (iRSAIndex > 19)
			return 193;
	
		bSecBufferIn[0] = (byte) 0xC0;
		bSecBufferIn[1] = (byte) 0x03;
		// RFU 8
		bSecBufferIn[10] = (byte) ((iRSAIndex >> 8) & 0xFF);
		bSecBufferIn[11] = (byte) (iRSAIndex & 0xFF);
	
		iSndLen = 12;
		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		if (nResult != 0)
			return nResult;
	
		iModLen = ((bSecBufferOut[9] & 0xFF) << 8) | (bSecBufferOut[10] & 0xFF);
		// The public key blob is twice the modulus byte length: 1024 gives 1024*2/8 = 256 bytes
		// copied from offset 11, and the same count is passed back in iKeyLen[0].
		iKeyLen[0] = (short) (iModLen * 2 / 8);
		System.arraycopy(bSecBufferOut, 11, bPubicKey, 0, iKeyLen[0]);
	
		return 0;
	}

	/**
	 * Here reply bytes 9..10 are a byte count, not a bit length. The count goes straight into
	 * iRSAKeyLen[0], and bRSAKey must hold that many bytes.
	 */
	static public int HSMExportRSAKey(HsmSession hSession, short iRSAIndex, short[] iRSAKeyLen, byte[] bRSAKey) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int nResult;
	
		if (iRSAIndex > 19)
			return 193;
	
		bSecBufferIn[0] = (byte) 0xC0;
		bSecBufferIn[1] = (byte) 0x14;
		// RFU 8
		bSecBufferIn[10] = (byte) ((iRSAIndex >> 8) & 0xFF);
		bSecBufferIn[11] = (byte) (iRSAIndex & 0xFF);
	
		iSndLen = 12;
		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		if (nResult != 0)
			return nResult;
	
		iRSAKeyLen[0] = (short) (((bSecBufferOut[9] & 0xFF) << 8) | (bSecBufferOut[10] & 0xFF));
		System.arraycopy(bSecBufferOut, 11, bRSAKey, 0, iRSAKeyLen[0]);
	
		return 0;
	}
	
	/**
	 * The length goes at 12..13 and the key at 14, so an iRSAKeyLen of up to 2034 fits the buffer.
	 * Returns the session status without reading the reply.
	 */
	static public int HSMImportRSAKey(HsmSession hSession, short iRSAIndex, short iRSAKeyLen, byte[] bRSAKey) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int nResult;
	
		if (iRSAIndex > 19)
			return 193;
	
		bSecBufferIn[0] = (byte) 0xC0;
		bSecBufferIn[1] = (byte) 0x15;
		// RFU 8
		bSecBufferIn[10] = (byte) ((iRSAIndex >> 8) & 0xFF);
		bSecBufferIn[11] = (byte) (iRSAIndex & 0xFF);
		bSecBufferIn[12] = (byte) ((iRSAKeyLen >> 8) & 0xFF);
		bSecBufferIn[13] = (byte) (iRSAKeyLen & 0xFF);
		System.arraycopy(bRSAKey, 0, bSecBufferIn, 14, iRSAKeyLen);
	
		iSndLen = 14 + iRSAKeyLen;
		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
	
		return nResult;
	}
	
	/**
	 * Sends the caller's data as given, after the index, the password and a zero byte. Its
	 * two-byte length sits at 21..22 and the data starts at 23. The signature length comes from
	 * reply bytes 9..10 and serves as both the copy count and iSignLen[0].
	 */
	static public int HSMSign(HsmSession hSession, short iRSAIndex, byte[] cPasswd, short iDataLen, byte[] bData,
			short[] iSignLen, byte[] bSignature) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int nResult;
	
		if (iRSAIndex > 19)
			return 193;
	
		bSecBufferIn[0] = (byte) 0xC0;
		bSecBufferIn[1] = (byte) 0x18;
		// RFU 8
		bSecBufferIn[10] = (byte) ((iRSAIndex >> 8) & 0xFF);
		bSecBufferIn[11] = (byte) (iRSAIndex & 0xFF);
		System.arraycopy(cPasswd, 0, bSecBufferIn, 12, 8);
		bSecBufferIn[20] = 0x00;
		bSecBufferIn[21] = (byte) ((iDataLen >> 8) & 0xFF);
		bSecBufferIn[22] = (byte) (iDataLen & 0xFF);
		System.arraycopy(bData, 0, bSecBufferIn, 23, iDataLen);
	
		iSndLen = 23 + iDataLen;
		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		if (nResult != 0)
			return nResult;
	
		// nResult is reused for the length once the status has been checked.
		nResult = ((bSecBufferOut[9] & 0xFF) << 8) | (bSecBufferOut[10] & 0xFF);
		System.arraycopy(bSecBufferOut, 11, bSignature, 0, nResult);
	
		iSignLen[0] = (short) nResult;
	
		return 0;
	}
	
	/**
	 * Converts the modulus bit length to bytes with >> 3, so 1024 gives 128, and sends key,
	 * signature and data back to back. There is no index check because the public key travels in
	 * the frame.
	 */
	static public int HSMVerifySign(HsmSession hSession, short iModLen, short iDataLen, byte[] bPubKey, byte[] bSignature, byte[] bData) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int nResult;
	
		int modules = iModLen >> 3;
	
		bSecBufferIn[0] = (byte) 0xC0;
		bSecBufferIn[1] = (byte) 0x19;
		// RFU 8
		bSecBufferIn[10] = (byte) ((iModLen >> 8) & 0xFF);
		bSecBufferIn[11] = (byte) (iModLen & 0xFF);
		bSecBufferIn[12] = (byte) ((iDataLen >> 8) & 0xFF);
		bSecBufferIn[13] = (byte) (iDataLen & 0xFF);
		bSecBufferIn[14] = 0x00;
	
		// The key takes 2*modules bytes. For 1024 bits and 20 data bytes: key 15..270, signature
		// 271..398, data 399..418, iSndLen 419.
		System.arraycopy(bPubKey, 0, bSecBufferIn, 15, modules+modules);
		System.arraycopy(bSignature, 0, bSecBufferIn, 15+modules+modules, modules);
		System.arraycopy(bData, 0, bSecBufferIn, 15+modules+modules+modules, iDataLen);
	
		iSndLen = 15+modules+modules+modules+iDataLen;
	
		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		// A zero status with reply byte 9 equal to zero is turned into 171. Any nonzero status
		// passes through, and a zero status with a nonzero byte 9 returns 0.
		if (nResult  == 0) {
			if (bSecBufferOut[9] == 0) {
				return 171;
			}
		}
	
		return nResult;
	}
	
	/**
	 * Splits bData into chunks of modules - 16 bytes, sends one request per chunk, and appends
	 * modules output bytes per reply from offset 11. The header and key are written once and
	 * reused; each round overwrites only the data area. For 1024 bits, modules is 128 and blockLen
	 * 112, so 250 bytes go out as 112, 112 and a final 26, giving three calls and iCipherLen[0] =
	 * 384. iDataLen 0 sends nothing and reports length 0.
	 */
	static public int HSMPubilcKeyEnc(HsmSession hSession, short iModLen, short iDataLen, byte[] bPubKey, byte[] bData, 
			short[] iCipherLen, byte[] bCipherData) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int nResult;
		int olen, ilen, rlen;
	
		int modules = iModLen >> 3;
		int blockLen = modules - 16;
	
		bSecBufferIn[0] = (byte) 0xC0;
		bSecBufferIn[1] = (byte) 0x0A;
		// RFU 8
		bSecBufferIn[10] = (byte) ((iModLen >> 8) & 0xFF);
		bSecBufferIn[11] = (byte) (iModLen & 0xFF);
		bSecBufferIn[12] = (byte) ((blockLen >> 8) & 0xFF);
		bSecBufferIn[13] = (byte) (blockLen & 0xFF);
	
		System.arraycopy(bPubKey, 0, bSecBufferIn, 14, modules+modules);
	
		iSndLen = 14+modules+modules+blockLen;
	
		ilen = 0;
		olen = 0;
	
		for (rlen = iDataLen; rlen >= blockLen; rlen -= blockLen) {
	
			System.arraycopy(bData, ilen, bSecBufferIn, 14+modules+modules, blockLen);
			nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
			// A failure partway through returns at once. bCipherData then holds the blocks already
			// done, and iCipherLen is not set.
			if (nResult != 0) return nResult;
			System.arraycopy(bSecBufferOut, 11, bCipherData, olen, modules);
	
			ilen += blockLen;
			olen += modules;
		}
	
		// Skipped when iDataLen is an exact multiple of blockLen. Otherwise the short final chunk
		// rewrites the length field and shrinks iSndLen just before the last send.
		if (rlen > 0) {
			bSecBufferIn[12] = (byte) ((rlen >> 8) & 0xFF);
			bSecBufferIn[13] = (byte) (rlen & 0xFF);
			System.arraycopy(bData, ilen, bSecBufferIn, 14+modules+modules, rlen);
			iSndLen = 14+modules+modules+rlen;
			nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
			if (nResult != 0) return nResult;
			System.arraycopy(bSecBufferOut, 11, bCipherData, olen, modules);
	
			olen += modules;
		}
	
		iCipherLen[0] = (short) (olen);
		return 0;
	}
	
	/**
	 * Index check (193) comes before the block check (166). Input must be whole blocks of modules
	 * bytes, and each block is sent in its own request with the same header. Output lengths can
	 * differ per block; each is read from reply bytes 9..10, the pieces are appended back to back,
	 * and iPlainLen[0] gets the sum.
	 */
	static public int HSMPrivateKeyDec(HsmSession hSession, short iModLen, short iRSAIndex, byte[] cPasswd, 
			short iDataLen, byte[] bData, short[] iPlainLen, byte[] bPlainData) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int nResult;
		int olen, ilen, rlen, blockLen;
		
		int modules = iModLen >> 3;
		if (iRSAIndex > 19)
			return 193;
		
		if ((iDataLen % modules) != 0)
			return 166;
	
		bSecBufferIn[0] = (byte) 0xC0;
		bSecBufferIn[1] = (byte) 0x1A;
		// RFU 8
		bSecBufferIn[10] = (byte) ((iRSAIndex >> 8) & 0xFF);
		bSecBufferIn[11] = (byte) (iRSAIndex & 0xFF);
		System.arraycopy(cPasswd, 0, bSecBufferIn, 12, 8);
		
		blockLen = modules;
		bSecBufferIn[20] = (byte) ((blockLen >> 8) & 0xFF);
		bSecBufferIn[21] = (byte) (blockLen & 0xFF);
	
		iSndLen = 22+modules;
	
		ilen = 0;
		olen = 0;
	
		// For 1024 bits and 256 input bytes, two requests of 22 + 128 = 150 bytes are sent.
		for (rlen = iDataLen; rlen > 0; rlen -= modules) {
			
			System.arraycopy(bData, ilen, bSecBufferIn, 22, modules);
			nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
			if (nResult != 0) return nResult;
			// blockLen is reused for the reply's length. The request's length field was already
			// written from its earlier value, modules.
			blockLen = ((bSecBufferOut[9] & 0xFF) << 8) | (bSecBufferOut[10] & 0xFF);
			System.arraycopy(bSecBufferOut, 11, bPlainData, olen, blockLen);
			
			olen += blockLen;
			ilen += modules;
		}
	
		iPlainLen[0] = (short) (olen);
	
		return 0;
	}
	
	/**
	 * Chunking matches HSMPubilcKeyEnc: modules - 16 bytes per request, modules bytes back per
	 * reply, and any remainder in a shorter final request. The key is named by index and password
	 * rather than sent.
	 */
	static public int HSMPrivateKeyEnc(HsmSession hSession, short iModLen, short iRSAIndex, byte[] cPasswd, 
			short iDataLen, byte[] bData, short[] iCipherLen, byte[] bCipherData) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int nResult;
		int olen, ilen, rlen, blockLen;
		
		if (iRSAIndex > 19)
			return 193;
		
		int modules = iModLen >> 3;
		blockLen = modules - 16;
	
		bSecBufferIn[0] = (byte) 0xC0;
		bSecBufferIn[1] = (byte) 0x0B;
		// RFU 8
		bSecBufferIn[10] = (byte) ((iRSAIndex >> 8) & 0xFF);
		bSecBufferIn[11] = (byte) (iRSAIndex & 0xFF);
		System.arraycopy(cPasswd, 0, bSecBufferIn, 12, 8);
		bSecBufferIn[20] = (byte) ((blockLen >> 8) & 0xFF);
		bSecBufferIn[21] = (byte) (blockLen & 0xFF);
	
		iSndLen = 22+blockLen;
	
		ilen = 0;
		olen = 0;
	
		for (rlen = iDataLen; rlen >= blockLen; rlen -= blockLen) {
			System.arraycopy(bData, ilen, bSecBufferIn, 22, blockLen);
			nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
			if (nResult != 0) return nResult;
			System.arraycopy(bSecBufferOut, 11, bCipherData, olen, modules);
	
			ilen += blockLen;
			olen += modules;
		}
	
		if (rlen > 0) {
			// The final short chunk rewrites the length at 20..21 and sends 22 + rlen bytes. For
			// 1024 bits and 130 input bytes this is one full block of 112, then 18.
			bSecBufferIn[20] = (byte) ((rlen >> 8) & 0xFF);
			bSecBufferIn[21] = (byte) (rlen & 0xFF);
			System.arraycopy(bData, ilen, bSecBufferIn,22, rlen);
	
			iSndLen = 22+rlen;
			nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
			if (nResult != 0) return nResult;
			System.arraycopy(bSecBufferOut, 11, bCipherData, olen, modules);
	
			olen += modules;
		}
	
		iCipherLen[0] = (short) (olen);
	
		return 0;
	}
	
	/**
	 * Like HSMPrivateKeyDec, but without an index check: the public key travels in the frame at
	 * offset 14, and each ciphertext block follows it at 14 + 2*modules. For 1024 bits each
	 * request is 14 + 3*128 = 398 bytes.
	 */
	static public int HSMPublicKeyDec(HsmSession hSession, short iModLen, short iDataLen, byte[] bPubKey, 
			byte[] bData, short[] iPlainLen, byte[] bPlainData) {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int nResult;
		int olen, ilen, rlen, blockLen;
	
		int modules = iModLen >> 3;	
		
		if ((iDataLen % modules) != 0)
			return 166;
	
		bSecBufferIn[0] = (byte) 0xC0;
		bSecBufferIn[1] = (byte) 0x1B;
		// RFU 8
		bSecBufferIn[10] = (byte) ((iModLen >> 8) & 0xFF);
		bSecBufferIn[11] = (byte) (iModLen & 0xFF);
		
		blockLen = modules;
		bSecBufferIn[12] = (byte) ((blockLen >> 8) & 0xFF);
		bSecBufferIn[13] = (byte) (blockLen & 0xFF);
		System.arraycopy(bPubKey, 0, bSecBufferIn, 14, modules+modules);
	
		iSndLen = 14+modules+modules+modules;
	
		ilen = 0;
		olen = 0;
	
		for (rlen = iDataLen; rlen > 0; rlen -= modules) {
			System.arraycopy(bData, ilen, bSecBufferIn, 14+modules+modules, modules);
			
			nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
			if (nResult != 0) return nResult;
			blockLen = ((bSecBufferOut[9] & 0xFF) << 8) | (bSecBufferOut[10] & 0xFF); 
			System.arraycopy(bSecBufferOut, 11, bPlainData, olen, blockLen);
			
			olen += blockLen;
			ilen += modules;
		}
	
		iPlainLen[0] = (short) (olen);
	
		return 0;
	}
	
	/**
	 * Sends the same request as HSMExportPublicKey. Errors become an Exception with text from
	 * HsmSession.ParseErrCode, and the key bytes are passed to WstCoder.PubkeyBase64Encoding.
	 */
	static public String HSMExportPubKeyB64(HsmSession hSession, short iRSAIndex) throws Exception {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int iModLen;
		int nResult;
	
		if (iRSAIndex > 19)
			throw new Exception(HsmSession.ParseErrCode(193));
	
		bSecBufferIn[0] = (byte) 0xC0;
		bSecBufferIn[1] = (byte) 0x03;
		// RFU 8
		bSecBufferIn[10] = (byte) ((iRSAIndex >> 8) & 0xFF);
		bSecBufferIn[11] = (byte) (iRSAIndex & 0xFF);
	
		iSndLen = 12;
		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		if (nResult != 0)
			throw new Exception(HsmSession.ParseErrCode(nResult));
	
		iModLen = ((bSecBufferOut[9] & 0xFF) << 8) | (bSecBufferOut[10] & 0xFF);
		// iModLen >> 2 equals iModLen * 2 / 8, the same blob size HSMExportPublicKey copies; 1024
		// gives 256.
		byte[] bRefPublickey = new byte[iModLen >> 2];
	
		System.arraycopy(bSecBufferOut, 11, bRefPublickey, 0, (iModLen >> 2));
	
		return WstCoder.PubkeyBase64Encoding(bRefPublickey);
	}

	/**
	 * Hashes bData with WstCoder.Digest and wraps the hash in a DigestInfo block. It sends that
	 * block with command 0x0B, the request code and layout HSMPrivateKeyEnc uses for a single
	 * block. The signature from the reply is returned Base64-encoded through BsBase64.
	 */
	static public String HSMSign(HsmSession hSession, int iAlg, short iRSAIndex, String strPasswd, byte[] bData)
			throws Exception {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		if (iRSAIndex > 19)
			throw new Exception(HsmSession.ParseErrCode(193));
		int iSndLen;
		int nResult;
	
		byte[] bDigest = WstCoder.Digest(iAlg, bData);
		if (bDigest == null) {
			throw new Exception("Input data error !");
		}
	
		bSecBufferIn[0] = (byte) 0xC0;
		bSecBufferIn[1] = (byte) 0x0B;
		// RFU 8
		bSecBufferIn[10] = (byte) ((iRSAIndex >> 8) & 0xFF);
		bSecBufferIn[11] = (byte) (iRSAIndex & 0xFF);
		// The first 8 bytes of strPasswd in the platform default charset are sent; a shorter
		// encoding makes arraycopy throw.
		System.arraycopy(strPasswd.getBytes(), 0, bSecBufferIn, 12, 8);
		bSecBufferIn[20] = 0x00;
		// DER DigestInfo: SHA-1 when iAlg is 1, MD5 otherwise
		if (iAlg == 1) {
			// 0x23 = 35 bytes of block: 15 header bytes at 22..36 and the 20-byte digest at
			// 37..56, so the frame is 22 + 35 = 57 bytes.
			bSecBufferIn[21] = 0x23;
			iSndLen = 57;
			bSecBufferIn[22] = 0x30;
			bSecBufferIn[23] = 0x21;
			bSecBufferIn[24] = 0x30;
			bSecBufferIn[25] = 0x09;
			bSecBufferIn[26] = 0x06;
			bSecBufferIn[27] = 0x05;
			bSecBufferIn[28] = 0x2B;
			bSecBufferIn[29] = 0x0E;
			bSecBufferIn[30] = 0x03;
			bSecBufferIn[31] = 0x02;
			bSecBufferIn[32] = 0x1A;
			bSecBufferIn[33] = 0x05;
			bSecBufferIn[34] = 0x00;
			bSecBufferIn[35] = 0x04;
			bSecBufferIn[36] = (byte) 20;
			System.arraycopy(bDigest, 0, bSecBufferIn, 37, 20);
		} else {
			// 0x22 = 34 bytes: 18 header bytes at 22..39 and a 16-byte digest at 40..55, giving
			// 56.
			bSecBufferIn[21] = 0x22;
			iSndLen = 56;
			bSecBufferIn[22] = 0x30;
			bSecBufferIn[23] = 0x20;
			bSecBufferIn[24] = 0x30;
			bSecBufferIn[25] = 0x0C;
			bSecBufferIn[26] = 0x06;
			bSecBufferIn[27] = 0x08;
			bSecBufferIn[28] = 0x2A;
			bSecBufferIn[29] = (byte) 0x86;
			bSecBufferIn[30] = 0x48;
			bSecBufferIn[31] = (byte) 0x86;
			bSecBufferIn[32] = (byte) 0xF7;
			bSecBufferIn[33] = 0x0D;
			bSecBufferIn[34] = 0x02;
			bSecBufferIn[35] = 0x05;
			bSecBufferIn[36] = 0x05;
			bSecBufferIn[37] = 0x00;
			bSecBufferIn[38] = 0x04;
			bSecBufferIn[39] = (byte) 16;
			System.arraycopy(bDigest, 0, bSecBufferIn, 40, 16);
		}
	
		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		if (nResult != 0)
			throw new Exception(HsmSession.ParseErrCode(nResult));
	
		// The signature length from reply bytes 9..10 sizes the returned array exactly.
		nResult = ((bSecBufferOut[9] & 0xFF) << 8) | (bSecBufferOut[10] & 0xFF);
	
		byte[] bSignature = new byte[nResult];
		System.arraycopy(bSecBufferOut, 11, bSignature, 0, nResult);
	
		return BsBase64.encodeBase64String(bSignature);
	}

	/**
	 * Sends the decoded key and signature with command 0x1B in the layout HSMPublicKeyDec uses,
	 * then compares the digest field of the reply with a fresh hash of bData. Transport errors
	 * throw, while a size or digest mismatch returns false.
	 */
	static public boolean HSMVerifySign(HsmSession hSession, int iAlg, String strPubkey, byte[] bData,
			String strSignature) throws Exception {
		byte[] bSecBufferIn = new byte[2048];
		byte[] bSecBufferOut = new byte[2048];
		int iSndLen;
		int nResult;
	
		byte[] bDigest = WstCoder.Digest(iAlg, bData);
		if (bDigest == null) {
			throw new Exception("Input data error !");
		}
	
		byte[] bPubkey = WstCoder.PubkeyBase64Decoding(strPubkey);
		byte[] bSignature = BsBase64.decodeBase64(strSignature);
	
		// A public key blob is twice the modulus length, the same ratio HSMExportPublicKey uses. A
		// 128-byte signature therefore needs a 256-byte key, or false comes back before anything
		// is sent.
		if (bPubkey.length != (bSignature.length << 1))
			return false;
		// Converts bytes to bits: 128 bytes gives 1024.
		int iRSAMode = bSignature.length << 3;
	
		bSecBufferIn[0] = (byte) 0xC0;
		bSecBufferIn[1] = (byte) 0x1B;
		// RFU 8
		bSecBufferIn[10] = (byte) ((iRSAMode >> 8) & 0xFF);
		bSecBufferIn[11] = (byte) (iRSAMode & 0xFF);
		bSecBufferIn[12] = (byte) ((bSignature.length >> 8) & 0xFF);
		bSecBufferIn[13] = (byte) (bSignature.length & 0xFF);
		System.arraycopy(bPubkey, 0, bSecBufferIn, 14, bPubkey.length);
		System.arraycopy(bSignature, 0, bSecBufferIn, 14 + bPubkey.length, bSignature.length);
		iSndLen = 14 + bPubkey.length + bSignature.length;
		nResult = hSession.SndAndRcvData(bSecBufferIn, iSndLen, bSecBufferOut);
		if (nResult != 0)
			throw new Exception(HsmSession.ParseErrCode(nResult));
	
		// length of the recovered DigestInfo
		nResult = ((bSecBufferOut[9] & 0xFF) << 8) | (bSecBufferOut[10] & 0xFF);
		// The offsets skip the 11-byte reply prefix plus the header HSMSign writes: 11 + 15 = 26
		// for the 20-byte digest and 11 + 18 = 29 for the 16-byte one. The length check runs first
		// to confirm the block has the size HSMSign builds.
		if (iAlg == 1) {
			if (nResult != 0x23)
				return false;
			return WstCoder.memcmp(bDigest, 0, bSecBufferOut, 26, 20);
		} else {
			if (nResult != 0x22)
				return false;
			return WstCoder.memcmp(bDigest, 0, bSecBufferOut, 29, 16);
		}
	}

}
