/*
 * Base64 helpers over java.util.Base64's basic alphabet; the String overloads go through GBK in
 * both directions, so text encoded here decodes back to the same text.
 */
package com.bs.security.base64;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Base64编码解码, 文本按GBK转为字节.
 */
public class BsBase64 {

	private static final Charset GBK = Charset.forName("GBK");

	public static String encodeBase64String(byte[] bData) {
		return Base64.getEncoder().encodeToString(bData);
	}

	public static String encodeBase64String(String strData) {
		return encodeBase64String(strData.getBytes(GBK));
	}

	public static byte[] decodeBase64(String strBase64) {
		// Throws IllegalArgumentException on characters outside the basic alphabet, line breaks
		// included.
		return Base64.getDecoder().decode(strBase64);
	}

	public static String decodeBase64String(String strBase64) {
		return new String(decodeBase64(strBase64), GBK);
	}
}
