/*
 * Puts the hardware security module's RSA operations behind static methods: signing, public-key
 * encryption, private-key decryption, public key export and recovery of a software private key.
 * Each operation first calls initial, which loads hsmpwd.ini from the classpath once into shared
 * static fields. It then opens an HsmSession on hsm.ini, checks the session's error state, calls
 * HsmApp and releases the session in a finally block. Nonzero return codes, and exceptions caught
 * in the try blocks, are rethrown as IllegalAccessError with a prefix naming the operation.
 */
package com.bs.security.hsm.sign;

import com.bs.security.base64.BsBase64;
import com.bs.security.hsm.api.HsmApp;
import com.bs.security.hsm.api.HsmSession;
import com.bs.security.hsm.api.WstCoder;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * BsHsmSign.java文件描述: 加密机签名全局类
 */
public class BsHsmSign {

	// 加密机签名全局类
	public static BsHsmSign bsHsmSign = null;

	// RSA加密索引
	private static short rsa_index = -1;

	// RSA加密模式
	private static short rsa_mode = -1;

	// 加密机口令
	private static String pwd = null;

	// 软件加密私钥
	private static String softPriKey = "";

	// 解密后的软件私钥
	private static String decSoftPriKey = null;

	// 软件加密长度
	private static short softLen = -1;

	// 是否使用加密机
	private static String isHsm = null;

	// 是否已经初始化
	private static boolean init = false;

	// 静态的通过类加载器加载配置文件
	public static InputStream getFileInputStream(String fileName) {
		// The instance exists only to reach a class loader; a missing resource gives a null
		// stream, which makes loading in initial fail.
		if (bsHsmSign == null) {
			bsHsmSign = new BsHsmSign();
		}
		return bsHsmSign.getFile(fileName);
	}

	// 动态方式取输入流
	public InputStream getFile(String fileName) {
		ClassLoader cl = this.getClass().getClassLoader();
		InputStream is = cl.getResourceAsStream(fileName);
		return is;
	}

	/**
	 * 初始化通过加密机配置文件路径
	 */
	private static synchronized void initial(String aProfileFile) {
		// 系统只初始化一次
		if (init == true) {
			return;
		}
		try {
			// 得到配置文件路径
			InputStream inputStream = getFileInputStream(aProfileFile);

			// 加载加密机的属性
			Properties props = new Properties();
			try {
				props.load(inputStream);
			} finally {
				inputStream.close();
			}
			String rsa_index_64 = props.getProperty("rsa_index");
			// rsa_index, rsa_mode and PWD are stored as Base64 of their text, while SOFTPRIKEY,
			// SOFTLEN and ISHSM are stored plain; the numbers are cast to short, so values outside
			// -32768..32767 wrap.
			rsa_index = (short) Integer
					.parseInt(BsBase64.decodeBase64String(rsa_index_64));
			rsa_mode = (short) Integer.parseInt(BsBase64
					.decodeBase64String(props.getProperty("rsa_mode")));
			pwd = BsBase64.decodeBase64String(props.getProperty("PWD"));
			softPriKey = props.getProperty("SOFTPRIKEY");
			String softLenStr = props.getProperty("SOFTLEN");
			softLen = (short) Integer.parseInt(softLenStr);
			// 是否使用加密机
			isHsm = props.getProperty("ISHSM");

			init = true;
		} catch (Exception e) {
			// Any exception or error, such as a missing resource or a non-numeric value, is
			// replaced by an error that carries only the file name.
			throw new IllegalAccessError("读取加密机连接配置文件[" + aProfileFile
					+ "]发生错误??");
		} catch (Error error) {
			throw new IllegalAccessError("读取加密机连接配置文件[" + aProfileFile
					+ "]发生错误??");
		}
	}

	/**
	 * 返回RSA签名,错误抛出非法访问错误
	 */
	public static String hsmRSASign(byte[] data) {
		initial("hsmpwd.ini");
		String errName = "加密机签名的出错信息";
		int iAlg = 1; // 算法，1：SHA1,2：MD5
		HsmSession hSession = new HsmSession("hsm.ini");
		String strSign = null;
		try {
			// IllegalAccessError is an Error, not an Exception, so this throw passes the catch
			// below unchanged; only exceptions from HsmApp or Base64 are rewrapped.
			if (hSession.GetLastError() != 0) {
				throw new IllegalAccessError(errName + ":HsmSession操作失败");
			}
			strSign = HsmApp.HSMSign(hSession, iAlg, rsa_index, pwd, data);

			strSign = BsBase64.encodeBase64String(strSign);

		} catch (Exception error) {
			throw new IllegalAccessError(errName + ":" + error.getMessage());
		} finally {
			hSession.ReleaseSession();
		}
		return strSign;
	}

	/**
	 * 返回RSA签名,错误抛出非法访问错误
	 */
	public static String hsmRSASign(String data) {
		try {
			// Text is signed as its GBK bytes, so a verifier must hash the same encoding.
			return hsmRSASign(data.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}

	/**
	 * 通过加密机公钥加密,返回加密后机密和长度
	 */
	public static Map hsmRSAPubKeyEnc(byte data[], String pubKey) {
		initial("hsmpwd.ini");
		// The real length is captured before the zero padding below, so the HSM is told the true
		// data length while it receives a buffer of at least 2000 bytes.
		short iDataLen = (short) data.length;
		short[] iCipherLen = new short[1];
		byte[] bCipherData = new byte[1024];
		String errName = "公钥加密的出错信息";
		Map rslMap = new HashMap();
		HsmSession hSession = new HsmSession("hsm.ini");
		try {
			if (hSession.GetLastError() != 0) {
				throw new IllegalAccessError(errName + ":HsmSession操作失败");
			}

			// 数据不足2000字节时补零到2000字节
			byte[] datas = data;
			if (data.length < 2000) {
				datas = new byte[2000];
				System.arraycopy(data, 0, datas, 0, data.length);
			}

			// 调用加密机公钥加密程序
			int nRet = HsmApp.HSMPubilcKeyEnc(hSession, rsa_mode, iDataLen,
					WstCoder.PubkeyBase64Decoding(pubKey), datas, iCipherLen,
					bCipherData);
			// pubKey must be the Base64 X.509 form, which WstCoder.PubkeyBase64Decoding turns into
			// the REF layout in the call above. Return codes are compared as hex text, so 194
			// becomes "c2" and is reported as a length error.
			if (nRet != 0) {
				String hexCode = Integer.toHexString(nRet);
				if (hexCode.equalsIgnoreCase("C2")) {
					throw new IllegalAccessError(errName + ":数据长度错误!");
				} else {
					throw new IllegalAccessError(errName + ":其他错误!");
				}
			}

			// Only the first iCipherLen[0] bytes of the 1024-byte buffer are returned: the cipher
			// Base64-encoded under CIPHER, and the length as decimal text under CIPHERLEN.
			byte[] retDatas = new byte[iCipherLen[0]];
			System.arraycopy(bCipherData, 0, retDatas, 0, iCipherLen[0]);
			rslMap.put("CIPHER", BsBase64.encodeBase64String(retDatas));
			rslMap.put("CIPHERLEN", String.valueOf(iCipherLen[0]));
		} catch (Exception error) {
			throw new IllegalAccessError(errName + ":" + error.getMessage());
		} finally {
			hSession.ReleaseSession();
		}
		return rslMap;
	}

	/**
	 * 通过加密机公钥加密,返回加密后机密和长度
	 */
	public static Map hsmRSAPubKeyEnc(String data, String pubKey) {
		try {
			return hsmRSAPubKeyEnc(data.getBytes("GBK"), pubKey);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}

	/**
	 * 通过加密机私钥解密
	 */
	public static String hsmRSAPriKeyDec(short cipherLen, String cipherData) {
		initial("hsmpwd.ini");
		short[] iPlainLen = new short[1];
		byte[] bPlainData = new byte[1024];
		String errName = "私钥解密的出错信息";
		HsmSession hSession = new HsmSession("hsm.ini");
		try {
			if (hSession.GetLastError() != 0) {
				throw new IllegalAccessError(errName + ":HsmSession操作失败");
			}

			// 调用加密机解密程序
			int nRet = HsmApp.HSMPrivateKeyDec(hSession, rsa_mode, rsa_index,
					pwd.getBytes(), cipherLen, BsBase64
							.decodeBase64(cipherData), iPlainLen, bPlainData);
			// The password bytes use the platform default charset, and cipherLen is passed as
			// given rather than taken from the decoded cipher.
			if (nRet != 0) {
				String hexCode = Integer.toHexString(nRet);
				if (hexCode.equalsIgnoreCase("C2")) {
					throw new IllegalAccessError(errName + ":数据长度错误!");
				} else if (hexCode.equalsIgnoreCase("C1")) {
					throw new IllegalAccessError(errName + ":非法的RSA索引号!");
				} else if (hexCode.equalsIgnoreCase("CB")) {
					throw new IllegalAccessError(errName + ":无RSA密钥!");
				} else if (hexCode.equalsIgnoreCase("C4")) {
					throw new IllegalAccessError(errName + ":RSA口令验证失败!");
				} else {
					throw new IllegalAccessError(errName + ":其他错误!");
				}
			}

			// The plaintext is the first iPlainLen[0] bytes of the 1024-byte buffer, decoded as
			// GBK, the same charset the String overloads encode with.
			byte[] retDatas = new byte[iPlainLen[0]];
			System.arraycopy(bPlainData, 0, retDatas, 0, retDatas.length);
			return new String(retDatas, "GBK");
		} catch (Exception error) {
			throw new IllegalAccessError(errName + ":" + error.getMessage());
		} finally {
			hSession.ReleaseSession();
		}
	}

	/**
	 * 通过加密机私钥解密
	 */
	public static String hsmRSAPriKeyDec(int cipherLen, String cipherData) {
		// Narrowing to short wraps lengths above 32767 into negative values.
		return hsmRSAPriKeyDec((short) cipherLen, cipherData);
	}

	/**
	 * 获得加密机公钥
	 */
	public static String getPublicKey() {
		initial("hsmpwd.ini");
		String errName = "导出RSA公钥的出错信息";
		byte[] bPubkey = new byte[512];
		short[] iPubkeyLen = new short[1];
		HsmSession hSession = new HsmSession("hsm.ini");
		try {
			if (hSession.GetLastError() != 0) {
				throw new IllegalAccessError(errName + ":HsmSession操作失败");
			}
			// 从加密机中导出公钥
			int nRet = HsmApp.HSMExportPublicKey(hSession, rsa_index,
					iPubkeyLen, bPubkey);
			if (nRet != 0) {
				String hexCode = Integer.toHexString(nRet);
				if (hexCode.equalsIgnoreCase("C1")) {
					throw new IllegalAccessError(errName + ":非法的RSA索引号!");
				} else if (hexCode.equalsIgnoreCase("CB")) {
					throw new IllegalAccessError(errName + ":无RSA密钥!");
				} else {
					throw new IllegalAccessError(errName + ":其他错误!");
				}
			}
			// The full 512-byte buffer goes to WstCoder, which takes its first 256 bytes as the
			// modulus and the nonzero tail of the last 256 as the exponent.
			return WstCoder.PubkeyBase64Encoding(bPubkey);
		} catch (Exception error) {
			throw new IllegalAccessError(errName + ":" + error.getMessage());
		} finally {
			hSession.ReleaseSession();
		}
	}

	/**
	 * 解密后的软件私钥
	 */
	public static String decSoftPriKey() {
		initial("hsmpwd.ini");
		// The result is cached in a static field after the first success. Only the exact,
		// case-sensitive ISHSM value TRUE sends SOFTPRIKEY through HSM decryption, with SOFTLEN as
		// the cipher length; otherwise SOFTPRIKEY is returned as stored.
		if (decSoftPriKey == null) {
			if ("TRUE".equals(isHsm)) {
				decSoftPriKey = BsHsmSign.hsmRSAPriKeyDec(softLen, softPriKey);
			} else {
				decSoftPriKey = softPriKey;
			}
		}
		return decSoftPriKey;
	}

}
