/*
 * Exercises each HsmApp call through one shared HsmSession against the HSM that HsmStandIn serves,
 * checking both results and the status codes for bad input. Setup creates a 1024-bit RSA key at
 * index 0 with password PWD and keeps its public key in pub0; the RSA tests sign, verify and
 * encrypt with that key, so setup must run first. Working keys are made per test with
 * HSMGenerateKey and passed around in their LMK-encrypted form.
 */
package com.bs.security.hsm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.HsmStandIn;

/** Each HsmApp job against the HSM stand-in. */
public class HsmAppTest {

	private static final byte[] PWD = "12345678".getBytes();
	private static final byte[] DATA = "data to sign".getBytes();
	private static final byte[] OTHER = "other data".getBytes();
	private static HsmSession session;
	// REF public key of the 1024-bit RSA key at index 0
	private static byte[] pub0 = new byte[256];

	@BeforeClass
	public static void connect() throws Exception {
		// The server must be listening before the session is built, because HsmSession connects in
		// its constructor.
		HsmStandIn.start(0);
		session = new HsmSession("hsm.ini");
		assertEquals(0, session.GetLastError());
		assertEquals(0, HsmApp.HSMGenerateRSAKey(session, (short) 0, (short) 1024, PWD));
		// The length written to the short[1] is not needed here.
		assertEquals(0, HsmApp.HSMExportPublicKey(session, (short) 0, new short[1], pub0));
	}

	@AfterClass
	public static void release() {
		session.ReleaseSession();
	}

	private static byte[] hex(String text) {
		// Two hex digits per byte, so the 16 digits of a PIN field give 8 bytes.
		byte[] bin = new byte[text.length() / 2];
		assertTrue(HsmApp.Str2Hex(text.getBytes(), bin, text.length()));
		return bin;
	}

	// a double-length key under LMK
	private static byte[] newKey(int iKeyType, byte[] check) {
		// 16 bytes match the length code 2, that is 2 × 8 bytes.
		byte[] key = new byte[16];
		assertEquals(0, HsmApp.HSMGenerateKey(session, 2, iKeyType, key, check));
		return key;
	}

	@Test
	public void workingKeys() {
		byte[] check = new byte[8], out = new byte[8];
		byte[] key = newKey(1, check);
		// Encrypting one block of zeros with algorithm 3 must reproduce the check value that
		// HSMGenerateKey returned.
		assertEquals(0, HsmApp.HSMEncryptByWK(session, 3, key, (short) 8, new byte[8], out));
		assertArrayEquals(check, out);

		byte[] data = "sixteen byte txt".getBytes(), cipher = new byte[16], plain = new byte[16];
		assertEquals(0, HsmApp.HSMEncryptByWK(session, 4, key, (short) 16, data, cipher));
		assertEquals(0, HsmApp.HSMDecryptByWK(session, 4, key, (short) 16, cipher, plain));
		assertArrayEquals(data, plain);

		// Code 7: a length code of 4 is outside 1..3.
		assertEquals(7, HsmApp.HSMGenerateKey(session, 4, 1, new byte[32], check));
		// Code 2: 12 bytes is not a multiple of 8.
		assertEquals(2, HsmApp.HSMEncryptByWK(session, 3, key, (short) 12, data, cipher));
	}

	@Test
	public void keyExchange() {
		byte[] check = new byte[8], underZmk = new byte[16], back = new byte[16], check2 = new byte[8];
		byte[] key = newKey(2, check);
		// ZMK index 7 is within 0..999; an equal check value proves the clear key survived the
		// move to the ZMK and back.
		assertEquals(0, HsmApp.HSMTrnsKeyLMKtoZMK(session, 2, 7, 2, key, underZmk, check2));
		assertArrayEquals(check, check2);
		assertEquals(0, HsmApp.HSMTrnsKeyZMKtoLMK(session, 2, 7, 2, underZmk, back, check2));
		assertArrayEquals(key, back);
		assertArrayEquals(check, check2);
	}

	@Test
	public void mac() {
		// The 19 bytes of data are not a multiple of 8, which MAC generation accepts.
		byte[] mak = newKey(3, new byte[8]), mac = new byte[8], data = "MAC over 19 bytes..".getBytes();
		assertEquals(0, HsmApp.HSMGenerateMac(session, 2, 1, mak, data.length, data, mac));
		assertEquals(0, HsmApp.HSMVerifyMac(session, 2, 1, mak, mac, data.length, data));
		// Flipping one bit must make verification fail with 171.
		data[0] ^= 1;
		assertEquals(171, HsmApp.HSMVerifyMac(session, 2, 1, mak, mac, data.length, data));
		// Code 11: MAC algorithm 9 is not 1, 2 or 3.
		assertEquals(11, HsmApp.HSMGenerateMac(session, 2, 9, mak, data.length, data, mac));
	}

	@Test
	public void pin() {
		byte[] pik = newKey(4, new byte[8]), pik2 = newKey(4, new byte[8]);
		byte[] acc = "6225880123456789".getBytes(), block = new byte[8], block2 = new byte[8], plain = new byte[12];
		// ANSI X9.8: 06 123456 FF.. XOR 0000 and the 12 digits before the check digit
		byte[] field = hex("06123456FFFFFFFF"), accField = hex("0000588012345678");
		for (int i = 0; i < 8; i++)
			field[i] ^= accField[i];
		// The field is encrypted under pik directly, which gives a PIN block to start from.
		assertEquals(0, HsmApp.HSMEncryptByWK(session, 3, pik, (short) 8, field, block));

		// Format 1 takes the account field back off, using the 16-digit account.
		assertEquals(0, HsmApp.HSMDecryptPin(session, 2, pik, 1, block, 16, acc, plain));
		// plain has 12 bytes, and the six digits are followed by zero bytes, which trim() removes
		// along with other characters up to U+0020.
		assertEquals("123456", new String(plain).trim());

		assertEquals(0, HsmApp.HSMTransPin(session, 2, pik, 2, pik2, 1, 6, block, 16, acc, 0, null, block2));
		// Cleared so that the next decryption can't pass on digits left from the first.
		Arrays.fill(plain, (byte) 0);
		// The translated block is read under pik2 with format 6, so the PIN has to come through
		// the change of both key and format.
		assertEquals(0, HsmApp.HSMDecryptPin(session, 2, pik2, 6, block2, 16, acc, plain));
		assertEquals("123456", new String(plain).trim());

		// Code 13: 12 digits is below the allowed 13..19.
		assertEquals(13, HsmApp.HSMDecryptPin(session, 2, pik, 1, block, 12, "622588012345".getBytes(), plain));
	}

	@Test
	public void rsaKeys() {
		short[] len = new short[1];
		byte[] blob = new byte[2048], pub3 = new byte[256];
		// len[0] receives the exported length and is passed straight to the import at index 3.
		assertEquals(0, HsmApp.HSMExportRSAKey(session, (short) 0, len, blob));
		assertEquals(0, HsmApp.HSMImportRSAKey(session, (short) 3, len[0], blob));
		assertEquals(0, HsmApp.HSMExportPublicKey(session, (short) 3, len, pub3));
		// Equal public keys show that index 3 now holds the same key as index 0.
		assertArrayEquals(pub0, pub3);

		// 0xC4: the wrong password leaves the key in place, so the right one can still delete it.
		assertEquals(0xC4, HsmApp.HSMDeleteRSAKey(session, (short) 3, "87654321".getBytes()));
		assertEquals(0, HsmApp.HSMDeleteRSAKey(session, (short) 3, PWD));
		// 0xCB: nothing is left at index 3.
		assertEquals(0xCB, HsmApp.HSMExportPublicKey(session, (short) 3, len, pub3));
		// 193: index 20 is outside 0..19.
		assertEquals(193, HsmApp.HSMGenerateRSAKey(session, (short) 20, (short) 1024, PWD));
	}

	@Test
	public void shortFormSign() {
		short[] len = new short[1];
		byte[] sign = new byte[128];
		// sign holds 128 bytes, one modulus length of a 1024-bit key.
		assertEquals(0, HsmApp.HSMSign(session, (short) 0, PWD, (short) DATA.length, DATA, len, sign));
		assertEquals(0, HsmApp.HSMVerifySign(session, (short) 1024, (short) DATA.length, pub0, sign, DATA));
		assertEquals(171, HsmApp.HSMVerifySign(session, (short) 1024, (short) OTHER.length, pub0, sign, OTHER));
	}

	@Test
	public void digestFormSign() throws Exception {
		String pub = HsmApp.HSMExportPubKeyB64(session, (short) 0);
		for (int iAlg : new int[] { 1, 2 }) { // SHA-1, MD5
			String sign = HsmApp.HSMSign(session, iAlg, (short) 0, "12345678", DATA);
			assertTrue(HsmApp.HSMVerifySign(session, iAlg, pub, DATA, sign));
			assertFalse(HsmApp.HSMVerifySign(session, iAlg, pub, OTHER, sign));
			// The signature also verifies in software, so it is a standard signature over the
			// data.
			assertTrue(WstCoder.SoftVerifySign(iAlg, pub, DATA, sign));
		}
	}

	@Test
	public void rsaEncryption() {
		byte[] data = new byte[300], cipher = new byte[1024], plain = new byte[1024];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		short[] len = new short[1];
		// three blocks of at most 112 bytes
		assertEquals(0, HsmApp.HSMPubilcKeyEnc(session, (short) 1024, (short) 300, pub0, data, len, cipher));
		// A 1024-bit modulus gives 128-byte blocks, and 3 × 128 = 384.
		assertEquals(384, len[0]);
		// len[0] is read as the cipher length, then overwritten with the plain length used below.
		assertEquals(0, HsmApp.HSMPrivateKeyDec(session, (short) 1024, (short) 0, PWD, len[0], cipher, len, plain));
		assertArrayEquals(data, Arrays.copyOf(plain, len[0]));

		assertEquals(0, HsmApp.HSMPrivateKeyEnc(session, (short) 1024, (short) 0, PWD, (short) 300, data, len, cipher));
		assertEquals(0, HsmApp.HSMPublicKeyDec(session, (short) 1024, len[0], pub0, cipher, len, plain));
		assertArrayEquals(data, Arrays.copyOf(plain, len[0]));

		// Code 166: 100 bytes is not a multiple of the 128-byte modulus.
		assertEquals(166, HsmApp.HSMPrivateKeyDec(session, (short) 1024, (short) 0, PWD, (short) 100, cipher, len, plain));
	}
}
