/*
 * Checks WstCoder in software only, with keys from the JDK. REF public keys must convert to the
 * same Base64 X.509 form the JDK produces and back again. SoftVerifySign must accept a SHA1withRSA
 * signature only for the data that was signed.
 */
package com.bs.security.hsm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bs.security.base64.BsBase64;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class WstCoderTest {

	private static KeyPair keyPair(int bits) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(bits);
		return generator.generateKeyPair();
	}

	// REF form: modulus, then exponent, each right-aligned in the modulus' bytes
	private static byte[] ref(RSAPublicKey pub) {
		// Bytes of the modulus: 1024 bits give k = 128, so the REF form is 256 bytes.
		int k = pub.getModulus().bitLength() / 8;
		byte[] ref = new byte[2 * k];
		BigInteger[] parts = { pub.getModulus(), pub.getPublicExponent() };
		for (int i = 0; i < 2; i++) {
			// toByteArray adds a leading zero sign byte when the top bit is set, giving 129 bytes
			// for a 128-byte modulus; copying only the last n bytes drops it, while a short
			// exponent lands right-aligned at the end of its half.
			byte[] b = parts[i].toByteArray();
			int n = Math.min(b.length, k);
			System.arraycopy(b, b.length - n, ref, (i + 1) * k - n, n);
		}
		return ref;
	}

	@Test
	public void refKeyEncodesAsX509AndBack() throws Exception {
		// 1024 and 2048 bits take the one- and two-byte DER lengths
		for (int bits : new int[] { 1024, 2048 }) {
			RSAPublicKey pub = (RSAPublicKey) keyPair(bits).getPublic();
			String b64 = WstCoder.PubkeyBase64Encoding(ref(pub));
			assertEquals(BsBase64.encodeBase64String(pub.getEncoded()), b64);
			assertArrayEquals(ref(pub), WstCoder.PubkeyBase64Decoding(b64));
		}
	}

	@Test
	public void softVerifySign() throws Exception {
		KeyPair pair = keyPair(1024);
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(pair.getPrivate());
		signer.update("data".getBytes());
		String sign = BsBase64.encodeBase64String(signer.sign());
		String pub = BsBase64.encodeBase64String(pair.getPublic().getEncoded());
		// Algorithm 1 is checked against SHA1withRSA.
		assertTrue(WstCoder.SoftVerifySign(1, pub, "data".getBytes(), sign));
		assertFalse(WstCoder.SoftVerifySign(1, pub, "other".getBytes(), sign));
	}
}
