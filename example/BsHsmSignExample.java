/*
 * Example: BsHsmSign against a running HSM stand-in (see README). After `mvn -B test`, from the project's root:
 *     java -cp target/classes example/BsHsmSignExample.java
 */
import com.bs.security.base64.BsBase64;
import com.bs.security.hsm.api.HsmApp;
import com.bs.security.hsm.api.HsmSession;
import com.bs.security.hsm.api.WstCoder;
import com.bs.security.hsm.sign.BsHsmSign;

import java.util.Map;
import java.util.Properties;

public class BsHsmSignExample {

	public static void main(String[] args) throws Exception {
		// as the HSM's keeper would: the RSA key that hsmpwd.ini names
		Properties props = new Properties();
		props.load(BsHsmSignExample.class.getClassLoader().getResourceAsStream("hsmpwd.ini"));
		// Each value in hsmpwd.ini is Base64; rsa_index and rsa_mode decode to decimal text, while
		// PWD is passed on as the decoded raw bytes.
		short index = Short.parseShort(BsBase64.decodeBase64String(props.getProperty("rsa_index")));
		short mode = Short.parseShort(BsBase64.decodeBase64String(props.getProperty("rsa_mode")));
		HsmSession session = new HsmSession("hsm.ini");
		// The key must exist at that index before the BsHsmSign calls below, which use it; nRet 0
		// means success, and any other value can be read with HsmSession.ParseErrCode.
		int nRet = HsmApp.HSMGenerateRSAKey(session, index, mode, BsBase64.decodeBase64(props.getProperty("PWD")));
		// The session is only needed to create the key, so it is closed before BsHsmSign is used.
		session.ReleaseSession();
		System.out.println("HSMGenerateRSAKey: " + nRet);

		String pubKey = BsHsmSign.getPublicKey();
		System.out.println("getPublicKey: " + pubKey);

		String text = "加密机签名示例 example";
		// Decoded once, the result of hsmRSASign is the Base64 signature text that SoftVerifySign
		// takes.
		String sign = BsBase64.decodeBase64String(BsHsmSign.hsmRSASign(text));
		System.out.println("hsmRSASign: " + sign);
		// The text is checked as GBK bytes, the charset BsBase64 uses, and algorithm 1 is SHA-1.
		System.out.println("SoftVerifySign: " + WstCoder.SoftVerifySign(1, pubKey, text.getBytes("GBK"), sign));

		Map cipher = BsHsmSign.hsmRSAPubKeyEnc(text, pubKey);
		System.out.println("hsmRSAPubKeyEnc: " + cipher.get("CIPHER"));
		// CIPHERLEN comes back as a String and must be parsed before the decryption call.
		System.out.println("hsmRSAPriKeyDec: "
				+ BsHsmSign.hsmRSAPriKeyDec(Integer.parseInt((String) cipher.get("CIPHERLEN")), (String) cipher.get("CIPHER")));
	}
}
