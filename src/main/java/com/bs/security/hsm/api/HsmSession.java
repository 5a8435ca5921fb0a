/*
 * Opens one TCP connection to the HSM when constructed and exchanges length-prefixed request and
 * answer frames over it through SndAndRcvData. Failures are not thrown: the constructor and
 * SndAndRcvData record a code in nLastError, which is never reset, so once set it makes every
 * later SndAndRcvData return that code at once. Callers construct, check GetLastError, make their
 * calls, then ReleaseSession; ParseErrCode turns either an HSM status or a session code into text.
 */
package com.bs.security.hsm.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

/**
 * TCP session to the HSM. The profile on the class path gives IP, PORT and TIMEOUT (ms).
 * Each message, both ways, is a 2-byte big-endian length, then that many bytes;
 * byte [0] of an answer is its status, 0 for success.
 */
public class HsmSession {

	// the session's own codes, above every status byte the HSM can answer
	private static final int ERR_PROFILE = 0x101;
	private static final int ERR_CONNECT = 0x102;
	private static final int ERR_SEND = 0x103;
	private static final int ERR_RECEIVE = 0x104;

	/**
	 * Created unconnected here so that ReleaseSession can close it even when the profile could not
	 * be read and no connect was tried.
	 */
	private Socket socket = new Socket();
	private int nLastError = 0;

	public HsmSession(String profile) {
		Properties props = new Properties();
		String sIP;
		int iPort, iTimeout;
		// A profile missing from the class path gives a null stream, and a missing key gives a
		// null property; both end in an exception caught below as ERR_PROFILE.
		try (InputStream is = getClass().getClassLoader().getResourceAsStream(profile)) {
			props.load(is);
			sIP = props.getProperty("IP").trim();
			iPort = Integer.parseInt(props.getProperty("PORT").trim());
			iTimeout = Integer.parseInt(props.getProperty("TIMEOUT").trim());
		} catch (Exception e) {
			nLastError = ERR_PROFILE;
			return;
		}
		try {
			// The same TIMEOUT bounds the connect and, through setSoTimeout, every later read of
			// an answer; a read that times out becomes ERR_RECEIVE.
			socket.connect(new InetSocketAddress(sIP, iPort), iTimeout);
			socket.setSoTimeout(iTimeout);
		} catch (Exception e) {
			nLastError = ERR_CONNECT;
		}
	}

	public int GetLastError() {
		return nLastError;
	}

	/**
	 * RcvData must hold the whole answer: an answer longer than the array makes readFully throw,
	 * which is reported as ERR_RECEIVE.
	 */
	public int SndAndRcvData(byte[] SndData, int nLength, byte[] RcvData) {
		if (nLastError != 0)
			return nLastError;
		try {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeShort(nLength);
			out.write(SndData, 0, nLength);
			out.flush();
		} catch (Exception e) {
			return nLastError = ERR_SEND;
		}
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The answer's 2-byte length is read first, unsigned, so it ranges over 0..65535.
			in.readFully(RcvData, 0, in.readUnsignedShort());
		} catch (Exception e) {
			return nLastError = ERR_RECEIVE;
		}
		// The status byte is masked to 0..255, so a byte of 0xAB gives 171, which ParseErrCode
		// reads as a failed verification.
		return RcvData[0] & 0xFF;
	}

	public void ReleaseSession() {
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	static public String ParseErrCode(int nErrCode) {
		switch (nErrCode) {
		case 2:
			return "Data length is not a multiple of 8";
		case 4:
			return "Unknown working key algorithm";
		case 5:
			return "ZMK index is not 0..999";
		case 6:
			return "Unknown key type";
		case 7:
			return "Key length is not 1, 2 or 3 (x8 bytes)";
		case 10:
			return "MAC data length is not 0..2000";
		case 11:
			return "MAC algorithm is not 1, 2 or 3";
		case 12:
			return "PIN format is not 1 or 6";
		case 13:
			return "Account number length is not 13..19";
		case 166:
			return "Cipher length is not a multiple of the modulus length";
		case 171:
			return "Signature or MAC does not verify";
		case 193:
			return "RSA index is not 0..19";
		case 0xC2:
			return "Data length or padding the key can't take";
		case 0xC4:
			return "RSA password differs";
		case 0xCB:
			return "No RSA key at that index";
		case ERR_PROFILE:
			return "HSM profile can't be read";
		case ERR_CONNECT:
			return "HSM can't be reached";
		case ERR_SEND:
			return "Sending to the HSM failed";
		case ERR_RECEIVE:
			return "Receiving from the HSM failed";
		default:
			// Any other code shows in hex, so 0x1F gives "Unknown error code 0x1F".
			return "Unknown error code 0x" + Integer.toHexString(nErrCode).toUpperCase();
		}
	}
}
