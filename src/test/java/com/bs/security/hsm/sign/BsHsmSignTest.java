/*
 * Checks BsHsmSign's calls with the key settings from hsmpwd.ini. Setup first creates the RSA key
 * that file names and keeps its Base64 public key. Each test then compares BsHsmSign's result with
 * that key, with a software verification or with the file itself.
 */
package com.bs.security.hsm.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bs.security.base64.BsBase64;
import com.bs.security.hsm.api.HsmApp;
import com.bs.security.hsm.api.HsmSession;
import com.bs.security.hsm.api.WstCoder;

import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.HsmStandIn;

/** Each BsHsmSign job against the HSM stand-in, with the shipped hsmpwd.ini. */
public class BsHsmSignTest {

	private static final String TEXT = "加密机签名测试 text";
	private static Properties props = new Properties();
	private static String pubKey;

	@BeforeClass
	public static void createKey() throws Exception {
		HsmStandIn.start(0);
		props.load(BsHsmSignTest.class.getClassLoader().getResourceAsStream("hsmpwd.ini"));
		// hsmpwd.ini stores each value Base64-coded; index and mode decode to decimal text, and
		// PWD decodes to raw bytes.
		short index = Short.parseShort(BsBase64.decodeBase64String(props.getProperty("rsa_index")));
		short mode = Short.parseShort(BsBase64.decodeBase64String(props.getProperty("rsa_mode")));
		byte[] pwd = BsBase64.decodeBase64(props.getProperty("PWD"));
		// as the HSM's keeper would: the key that hsmpwd.ini names
		HsmSession session = new HsmSession("hsm.ini");
		// BsHsmSign uses this key, so it must exist before any test runs.
		assertEquals(0, HsmApp.HSMGenerateRSAKey(session, index, mode, pwd));
		pubKey = HsmApp.HSMExportPubKeyB64(session, index);
		session.ReleaseSession();
	}

	@Test
	public void getPublicKey() {
		assertEquals(pubKey, BsHsmSign.getPublicKey());
	}

	@Test
	public void hsmRSASign() throws Exception {
		// Decoded once, the result of hsmRSASign is the Base64 signature that SoftVerifySign
		// takes.
		String sign = BsBase64.decodeBase64String(BsHsmSign.hsmRSASign(TEXT));
		// The signature covers the GBK bytes of the text.
		assertTrue(WstCoder.SoftVerifySign(1, BsHsmSign.getPublicKey(), TEXT.getBytes("GBK"), sign));
		assertFalse(WstCoder.SoftVerifySign(1, BsHsmSign.getPublicKey(), "另一段文本".getBytes("GBK"), sign));
	}

	@Test
	public void pubKeyEncThenPriKeyDec() {
		Map cipher = BsHsmSign.hsmRSAPubKeyEnc(TEXT, BsHsmSign.getPublicKey());
		int cipherLen = Integer.parseInt((String) cipher.get("CIPHERLEN"));
		assertEquals(TEXT, BsHsmSign.hsmRSAPriKeyDec(cipherLen, (String) cipher.get("CIPHER")));
		try {
			// A cipher of the right length but made of zero bytes must be refused with
			// IllegalAccessError.
			BsHsmSign.hsmRSAPriKeyDec(cipherLen, BsBase64.encodeBase64String(new byte[cipherLen]));
			fail("a cipher the key did not make");
		} catch (IllegalAccessError e) {
			// refused
		}
	}

	@Test
	public void decSoftPriKey() {
		// decSoftPriKey must give back SOFTPRIKEY exactly as it is stored in hsmpwd.ini.
		assertEquals(props.getProperty("SOFTPRIKEY"), BsHsmSign.decSoftPriKey());
	}
}
