/*
 * Converts RSA public keys between a raw REF byte layout and a Base64 X.509 string, and adds
 * message digesting and software signature checking. In the REF layout the first half holds the
 * modulus and the second half holds the exponent, right-aligned behind zero bytes. Encoding runs
 * in three steps: DEREncodePublicKey builds a SEQUENCE of two INTEGERs, X509EncodePublicKey wraps
 * it in a fixed algorithm header and a BIT STRING, and the result is Base64-encoded.
 * PubkeyBase64Decoding walks the same headers back to rebuild the REF layout, and SoftVerifySign
 * passes the X.509 string to the JCA.
 */
package com.bs.security.hsm.api;

import com.bs.security.base64.BsBase64;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA公钥编码解码、摘要及验签工具.
 */
public class WstCoder {

	/**
	 * Returns true only when the nLen bytes starting at iPos1 and iPos2 match; an nLen of zero or
	 * less returns true, and a range running past either array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static boolean memcmp(byte[] bData1, int iPos1, byte[] bData2, int iPos2, int nLen){
		int i;
		for(i = 0 ; i < nLen; i++){
			if (bData1[iPos1++] != bData2[iPos2++]){
				return false;
			}
		}
		return true;
	}

	/**
	 * 将REF格式公钥(模在前半部分,指数在后半部分)编码为DER格式
	 * 
	 * @param bRefPubKey
	 *            公钥.
	 * @return DER格式公钥, 公钥为空时返回null.
	 */
	private static byte[] DEREncodePublicKey(byte[] bRefPubKey) {

		byte[] bDERPubKey;
		int i, iSByte, iBuffLen;
		int tLen;
		int modules, exponent;
		// A null key throws NullPointerException here, so only an empty array reaches the null
		// return below.
		int bRefPubKeyLen = bRefPubKey.length;

		if (bRefPubKeyLen <= 0) {
			return null;
		}

		// The modulus is exactly the first half, so a 256-byte REF key gives modules 128.
		modules = bRefPubKeyLen >> 1; // 模长度

		// Finds the first nonzero byte of the exponent half; the zeros before it are padding. For
		// example, a half ending in 01 00 01 leaves i at 253 and exponent at 3.
		for (i = modules; i < bRefPubKeyLen; i++) {
			if (bRefPubKey[i] != 0) {
				break;
			}
		}
		exponent = modules + modules - i; // 实际指数长度。

		// tLen is the content length of the outer SEQUENCE: the modulus INTEGER (tag, length
		// bytes, 0x00 pad, modulus) plus the exponent INTEGER (tag, one length byte, exponent).
		// For modules 128 and exponent 3 this is 128+4+3+2 = 137.
		if (modules < 128) {
			tLen = modules + 3 + exponent + 2;
		} else if (modules >= 128 && modules < 256) {
			tLen = modules + 4 + exponent + 2;
		} else {
			tLen = modules + 5 + exponent + 2;
		}

		// Adds the outer tag and its DER length bytes: 137 lies in 128..255, so it takes 0x81 plus
		// one byte and the buffer is 140 bytes.
		if (tLen < 128) {
			iBuffLen = tLen + 2;
		} else if (tLen >= 128 && tLen < 256) {
			iBuffLen = tLen + 3;
		} else {
			iBuffLen = tLen + 4;
		}

		bDERPubKey = new byte[iBuffLen];
		bDERPubKey[0] = 0x30;
		iSByte = 1; // 0x30:公钥SEQUENCE开始
		// 共几数据
		if (tLen < 128) {
			bDERPubKey[iSByte++] = (byte) (tLen & 0xFF);
		} else if (tLen >= 128 && tLen < 256) {
			bDERPubKey[iSByte++] = (byte) 0x81;
			bDERPubKey[iSByte++] = (byte) (tLen & 0xFF);
		} else {
			bDERPubKey[iSByte++] = (byte) 0x82;
			bDERPubKey[iSByte++] = (byte) ((tLen >> 8) & 0xFF);
			bDERPubKey[iSByte++] = (byte) (tLen & 0xFF);
		}

		// 模
		bDERPubKey[iSByte++] = (byte) 0x02; // INTERGER
		// 共几数据
		if (modules + 1 < 128) {
			bDERPubKey[iSByte++] = (byte) ((modules + 1) & 0xFF);
		} else if (modules + 1 >= 128 && modules + 1 < 256) {
			bDERPubKey[iSByte++] = (byte) 0x81;
			bDERPubKey[iSByte++] = (byte) ((modules + 1) & 0xFF);
		} else {
			bDERPubKey[iSByte++] = (byte) 0x82;
			bDERPubKey[iSByte++] = (byte) (((modules + 1) >> 8) & 0xFF);
			bDERPubKey[iSByte++] = (byte) ((modules + 1) & 0xFF);
		}

		// The leading 0x00 keeps the modulus INTEGER non-negative when its top bit is set, which
		// is why its length is written as modules + 1.
		bDERPubKey[iSByte++] = 0x00;
		System.arraycopy(bRefPubKey, 0, bDERPubKey, iSByte, modules);
		iSByte = iSByte + modules;

		// 指数
		bDERPubKey[iSByte++] = 0x02; // INTERGER
		// The exponent length is written as one short-form byte, so this layout holds exponents
		// under 128 bytes.
		bDERPubKey[iSByte++] = (byte) (exponent & 0xFF);// 共几数据
		System.arraycopy(bRefPubKey, i, bDERPubKey, iSByte, exponent);

		return bDERPubKey;
	}

	/**
	 * 将REF格式公钥编码为X509格式
	 * 
	 * @param bRefPubKey
	 *            公钥.
	 * @return X509格式公钥, 公钥为空时返回null.
	 */
	private static byte[] X509EncodePublicKey(byte[] bRefPubKey) {

		byte[] bX509PubKey, bDERPubKey;
		int iSByte, iBuffLen;
		int iDerLen, iLenBytes;
		int tLen;

		bDERPubKey = DEREncodePublicKey(bRefPubKey);
		if (bDERPubKey == null) {
			return null;
		}

		// The extra byte is the BIT STRING unused-bits count, written as 0x00 below; a 140-byte
		// DER key gives iDerLen 141.
		iDerLen = bDERPubKey.length + 1; // 加1(0x00,指定所有的位都用于DER编码)
		if (iDerLen < 128) {
			iLenBytes = 1;
		} else if ((iDerLen >= 128) && (iDerLen < 256)) {
			iLenBytes = 2;
		} else {
			iLenBytes = 3;
		}
		// The 16 bytes are the 15-byte algorithm SEQUENCE written below plus the BIT STRING tag;
		// with iDerLen 141 (two length bytes), tLen is 16+2+141 = 159 and the buffer is 162 bytes.
		tLen = 16 + iLenBytes + iDerLen;

		if (tLen < 128) {
			iBuffLen = tLen + 2;
		} else if (tLen >= 128 && tLen < 256) {
			iBuffLen = tLen + 3;
		} else {
			iBuffLen = tLen + 4;
		}

		bX509PubKey = new byte[iBuffLen];
		bX509PubKey[0] = 0x30; // SEQUENCE
		iSByte = 1;
		// 共几数据
		if (tLen < 128) {
			bX509PubKey[iSByte++] = (byte) (tLen & 0xFF);
		} else if (tLen >= 128 && tLen < 256) {
			bX509PubKey[iSByte++] = (byte) 0x81;
			bX509PubKey[iSByte++] = (byte) (tLen & 0xFF);
		} else {
			bX509PubKey[iSByte++] = (byte) 0x82;
			bX509PubKey[iSByte++] = (byte) ((tLen >> 8) & 0xFF);
			bX509PubKey[iSByte++] = (byte) (tLen & 0xFF);
		}

		// These fixed header bytes must match the 16-byte skip in PubkeyBase64Decoding; changing
		// them means changing that offset too.
		bX509PubKey[iSByte++] = 0x30; // SEQUENCE
		bX509PubKey[iSByte++] = 0xD; // 13
		bX509PubKey[iSByte++] = 0x6; // OJBECT IDENTIFIER
		bX509PubKey[iSByte++] = 0x9; // 9
		bX509PubKey[iSByte++] = 0x2A; // OJBECT IDENTIFIER 2A 86 48 86 F7 0D 01
		// 01 01(RSA密钥标识串)
		bX509PubKey[iSByte++] = (byte) 0x86;
		bX509PubKey[iSByte++] = 0x48;
		bX509PubKey[iSByte++] = (byte) 0x86;
		bX509PubKey[iSByte++] = (byte) 0xF7;
		bX509PubKey[iSByte++] = 0xD;
		bX509PubKey[iSByte++] = 0x1;
		bX509PubKey[iSByte++] = 0x1;
		bX509PubKey[iSByte++] = 0x1;
		bX509PubKey[iSByte++] = 0x5; // NULL
		bX509PubKey[iSByte++] = 0x0;
		bX509PubKey[iSByte++] = 0x3; // bit string
		// 共几数据
		if (iDerLen < 128) {
			// 共几数据
			bX509PubKey[iSByte++] = (byte) (iDerLen & 0xFF);
		} else if ((iDerLen >= 128) && (iDerLen < 256)) {
			bX509PubKey[iSByte++] = (byte) 0x81;
			// 共几数据
			bX509PubKey[iSByte++] = (byte) (iDerLen & 0xFF);
		} else {
			// 共几数据
			bX509PubKey[iSByte++] = (byte) 0x82;
			// 共几数据
			bX509PubKey[iSByte++] = (byte) ((iDerLen >> 8) & 0xFF);
			// 共几数据
			bX509PubKey[iSByte++] = (byte) (iDerLen & 0xFF);
		}
		bX509PubKey[iSByte++] = (byte) 0x0;

		// RSA公钥用BIT STRING存储，首字节表示填充位，固定为0
		System.arraycopy(bDERPubKey, 0, bX509PubKey, iSByte, iDerLen - 1);

		return bX509PubKey;
	}

	/**
	 * 将REF格式公钥编码为BASE64格式的X509公钥
	 * 
	 * @param bRefPubKey
	 *            公钥.
	 * @return BASE64格式公钥.
	 * @throws Exception
	 */
	public static String PubkeyBase64Encoding(byte[] bRefPubKey)
			throws Exception {
		byte[] bPubkeyX509;
		// Turns a null from the encoders into an exception, so callers never receive a null
		// string.
		bPubkeyX509 = X509EncodePublicKey(bRefPubKey);
		if (bPubkeyX509 == null) {
			throw new Exception("Unknown REF RSA Publickey");
		}
		return BsBase64.encodeBase64String(bPubkeyX509);
	}

	/**
	 * 将BASE64格式的X509公钥解码为REF格式公钥
	 * 
	 * @param strBase64Pubkey
	 *            BASE64格式公钥
	 * @return null:格式错.
	 */
	public static byte[] PubkeyBase64Decoding(String strBase64Pubkey) {
		int i, iTmp, iModLen, iExpLen;
		byte[] bPubkeyX509;
		byte[] bRefPubKey;

		try {
			// A Base64 failure or a wrong first tag returns null; a truncated structure instead
			// throws an index exception from the reads below.
			bPubkeyX509 = BsBase64.decodeBase64(strBase64Pubkey);
		} catch (Exception e) {
			return null;
		}

		if (bPubkeyX509[0] != 0x30) // SEQUENCE
		{
			return null;
		}

		i = 1;
		// A length byte above 128 is long form, and its low bits give how many length bytes
		// follow, so 0x81 moves i on by 2 and a short-form length moves it by 1.
		iTmp = (bPubkeyX509[i] & 0xFF);
		if (iTmp > 128) { // 位数
			i = i + 1 + (iTmp - 128);
		} else {
			i = i + 1;
		}
		// This offset relies on the exact header bytes that X509EncodePublicKey writes before the
		// BIT STRING length.
		i = i + 16; // 跳过RSA密钥标识串
		iTmp = (bPubkeyX509[i] & 0xFF);
		if (iTmp > 128) { // 位数
			i = i + 1 + (iTmp - 128);
		} else {
			i = i + 1;
		}
		i = i + 1; // 跳过BIT STRING 填充位
		i = i + 1; // 跳过SEQUENCE
		/*
		 * DER,EXP
		 */
		iTmp = (bPubkeyX509[i] & 0xFF);
		if (iTmp > 128) { // 位数
			i = i + 1 + (iTmp - 128);
		} else {
			i = i + 1;
		}
		i += 1; // 跳过INTERGER
		// MODULS长度
		iTmp = (bPubkeyX509[i] & 0xFF);
		if (iTmp == 130) {
			iModLen = bPubkeyX509[i + 2] & 0xFF;
			iModLen |= (bPubkeyX509[i + 1] & 0xFF) << 8;
			i += 3;
		} else if (iTmp == 129) {
			iModLen = bPubkeyX509[i + 1] & 0xFF;
			i += 2;
		} else {
			iModLen = bPubkeyX509[i];
			i += 1;
		}

		// Dropping the sign pad turns a length of 129 into 128, so a 1024-bit key gives a 256-byte
		// REF buffer with the modulus in its first half.
		if ((bPubkeyX509[i] & 0xFF) == 0x0) {
			iModLen = iModLen - 1;
			i = i + 1; // 跳过补齐字节0x00
		}

		bRefPubKey = new byte[iModLen * 2];
		System.arraycopy(bPubkeyX509, i, bRefPubKey, 0, iModLen);
		i += iModLen;

		i += 1; // 跳过INTERGER
		// The exponent length is read as one byte, and the exponent is copied right-aligned at the
		// end of the buffer, with zeros in front of it, which is the layout DEREncodePublicKey
		// scans.
		iExpLen = (bPubkeyX509[i] & 0xFF);
		System.arraycopy(bPubkeyX509, i + 1, bRefPubKey, iModLen
				+ iModLen - iExpLen, iExpLen);

		return bRefPubKey;
	}
	
	/**
	 * An iAlg of 1 selects the JCA "SHA" digest and any other value selects MD5; any exception
	 * becomes a null return.
	 */
	public static byte[] Digest(int iAlg, byte[] bInData) {
		try {
			MessageDigest md;
			if (iAlg == 1) {
				md = MessageDigest.getInstance("SHA");
			} else {
				md = MessageDigest.getInstance("MD5");
			}
			md.update(bInData);
			return md.digest();
		} catch (Exception e) {
			return null;
		}
	}
	
	/******************************************************************************
	 * iAlg: 1:SHA1 其他:MD5
	 ****************************************************************************/
	public static boolean SoftVerifySign(int iAlg, String strBase64PubKey,
			byte[] bData, String strB64Sign) throws Exception {
		// Expects the Base64 X.509 form made by PubkeyBase64Encoding; key or signature errors
		// propagate as exceptions, while a non-matching signature returns false.
		byte[] keyBytes = BsBase64.decodeBase64(strBase64PubKey);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey pubKey = keyFactory.generatePublic(keySpec);

		Signature signature;
		if (iAlg == 1) {
			// 签名算法名称,如SHA1withRSA将SHA1用RSA签了名
			signature = Signature.getInstance("SHA1withRSA");
		} else {
			signature = Signature.getInstance("MD5withRSA");
		}

		// 初始化一个用于验证的Signature
		signature.initVerify(pubKey);
		// 更新此Signature使用指定的byte数组
		signature.update(bData);
		// 用字符串b64Sign形式的签名验证此Signature的最终签名

		return signature.verify(BsBase64.decodeBase64(strB64Sign));
	}
}
