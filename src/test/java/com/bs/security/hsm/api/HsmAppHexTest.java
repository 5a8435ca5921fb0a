/*
 * Checks HsmApp's hex conversions without any HSM: text to bytes, bytes back to text, and the
 * spaced form.
 */
package com.bs.security.hsm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HsmAppHexTest {

	@Test
	public void hexTextRoundTrip() {
		byte[] bin = new byte[3];
		// Lower- and upper-case digits are both accepted, while Hex2Str writes upper case.
		assertTrue(HsmApp.Str2Hex("0aF19B".getBytes(), bin, 6));
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xF1, (byte) 0x9B }, bin);
		byte[] text = new byte[6];
		assertTrue(HsmApp.Hex2Str(bin, text, 3));
		assertEquals("0AF19B", new String(text));
		assertEquals("0A F1 9B", HsmApp.byte2hex(bin));
	}

	@Test
	public void oddLengthOrNonHexIsRefused() {
		// A length of 3 can't make whole bytes, and G is no hex digit.
		assertFalse(HsmApp.Str2Hex("0A1".getBytes(), new byte[2], 3));
		assertFalse(HsmApp.Str2Hex("0G".getBytes(), new byte[1], 2));
	}
}
