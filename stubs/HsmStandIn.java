/*
 * Stand-in for the HSM device, which these machines lack. It answers every request that HsmApp
 * sends, as ../shared/hsm-protocol.md gives them, computing with the JDK's DES/DESede and RSA;
 * its keys live in memory only. Run: java stubs/HsmStandIn.java [port]
 * (from the project's root; without a port it listens on the PORT of src/main/resources/hsm.ini).
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HsmStandIn {

	private static final int ENC = Cipher.ENCRYPT_MODE;
	private static final int DEC = Cipher.DECRYPT_MODE;
	private static final String ECB = "/ECB/NoPadding";
	private static final String CBC = "/CBC/NoPadding";

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final byte[] LMK = random(16);
	private static final Map<Integer, byte[]> ZMKS = new ConcurrentHashMap<>();
	private static final Map<Integer, KeyPair> RSA_PAIRS = new ConcurrentHashMap<>();
	private static final Map<Integer, byte[]> RSA_PASSWORDS = new ConcurrentHashMap<>();
	private static ServerSocket server;

	/** An answer of status only: the HSM's error code. */
	private static class Fail extends RuntimeException {
		final int code;

		Fail(int code) {
			this.code = code;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("HSM stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	/** Starts once, on the port given or, for 0, on hsm.ini's PORT; gives the port. */
	public static synchronized int start(int port) throws IOException {
		if (server == null) {
			if (port == 0) {
				Properties props = new Properties();
				try (InputStream is = new FileInputStream("src/main/resources/hsm.ini")) {
					props.load(is);
				}
				port = Integer.parseInt(props.getProperty("PORT").trim());
			}
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			Thread accept = new Thread(HsmStandIn::accept);
			accept.setDaemon(true);
			accept.start();
		}
		return server.getLocalPort();
	}

	private static void accept() {
		try {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException e) {
			System.err.println("HSM stand-in stopped: " + e);
		}
	}

	// one connection: 2-byte length, then the message, both ways
	private static void serve(Socket socket) {
		try (Socket s = socket;
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
			while (true) {
				byte[] request = new byte[in.readUnsignedShort()];
				in.readFully(request);
				byte[] answer = answer(request);
				out.writeShort(answer.length);
				out.write(answer);
				out.flush();
			}
		} catch (IOException e) {
			// the session is closed
		}
	}

	private static byte[] answer(byte[] q) {
		try {
			return (q[0] & 0xFF) == 0xD1 ? d1(q) : c0(q);
		} catch (Fail f) {
			return new byte[] { (byte) f.code };
		} catch (Exception e) {
			return new byte[] { (byte) 0xC2 };
		}
	}

	private static byte[] d1(byte[] q) throws Exception {
		int n = q[2], i;
		byte[] key, data;
		switch (q[1]) {
		case 0x06:
			key = random(n);
			return cat(new byte[] { 0, (byte) n }, des(ENC, LMK, ECB, null, key), check(key));
		case 0x04:
		case 0x02:
			byte[] zmk = ZMKS.computeIfAbsent(u16(q, 4), k -> random(16));
			key = des(DEC, q[1] == 0x04 ? LMK : zmk, ECB, null, range(q, 7, n));
			return cat(new byte[] { 0, (byte) n }, des(ENC, q[1] == 0x04 ? zmk : LMK, ECB, null, key), check(key));
		case 0x32:
		case 0x34:
			n = q[3];
			key = clearKey(q, 4, n);
			i = 4 + n + 8 + (q[1] == 0x34 ? 4 : 0);
			data = Arrays.copyOf(range(q, i + 2, u16(q, i)), (u16(q, i) + 7) / 8 * 8);
			data = range(des(ENC, key, CBC, range(q, 4 + n, 8), data), data.length - 8, 8);
			if (q[1] == 0x32)
				return cat(new byte[1], data);
			if (!Arrays.equals(range(data, 0, 4), range(q, 4 + n + 8, 4)))
				throw new Fail(0xAB);
			return new byte[1];
		case 0x26:
			key = clearKey(q, 3, n);
			String pin = pin(pinField(key, q[3 + n], range(q, 4 + n, 8), new String(q, 12 + n, q.length - 12 - n, StandardCharsets.US_ASCII)));
			return cat(new byte[] { 0, (byte) pin.length() }, pin.getBytes(StandardCharsets.US_ASCII));
		case 0x24:
			int m = q[3 + n];
			i = 4 + n + m;
			String[] acc = new String(q, i + 10, q.length - i - 10, StandardCharsets.US_ASCII).split(";");
			data = pinField(clearKey(q, 3, n), q[i], range(q, i + 2, 8), acc[0]);
			pin(data);
			if (q[i + 1] == 1)
				data = xor(data, account(acc[q[i] == 1 ? 1 : 0]));
			return cat(new byte[1], des(ENC, clearKey(q, 4 + n, m), ECB, null, data));
		case 0x12:
		case 0x14:
			n = (q[2] & 0x0F) * 8;
			key = clearKey(q, 3, n);
			i = u16(q, 3 + n);
			boolean cbc = (q[2] & 0xF0) == 0x20;
			data = des(q[1] == 0x12 ? ENC : DEC, key, cbc ? CBC : ECB, cbc ? new byte[8] : null, range(q, 5 + n, i));
			return cat(new byte[] { 0, (byte) (i >> 8), (byte) i }, data);
		default:
			throw new IllegalArgumentException("unknown command");
		}
	}

	private static byte[] c0(byte[] q) throws Exception {
		int k = u16(q, 10) / 8; // modulus bytes, for the commands that send m at [10]
		KeyPair pair;
		switch (q[1]) {
		case 0x01:
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(u16(q, 12));
			RSA_PAIRS.put(index(q), generator.generateKeyPair());
			RSA_PASSWORDS.put(index(q), range(q, 14, 8));
			return c0Answer(0, new byte[0]);
		case 0x06:
			pair(q, true);
			RSA_PAIRS.remove(index(q));
			return c0Answer(0, new byte[0]);
		case 0x03:
			RSAPublicKey pub = (RSAPublicKey) pair(q, false).getPublic();
			k = (pub.getModulus().bitLength() + 7) / 8;
			return c0Answer(k * 8, cat(fit(pub.getModulus(), k), fit(pub.getPublicExponent(), k)));
		case 0x14:
			pair = pair(q, false);
			byte[] blob = cat(RSA_PASSWORDS.get(index(q)), pair.getPrivate().getEncoded());
			blob = des(ENC, LMK, "/ECB/PKCS5Padding", null, blob);
			return c0Answer(blob.length, blob);
		case 0x15:
			blob = des(DEC, LMK, "/ECB/PKCS5Padding", null, range(q, 14, u16(q, 12)));
			KeyFactory factory = KeyFactory.getInstance("RSA");
			RSAPrivateCrtKey pri = (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(range(blob, 8, blob.length - 8)));
			PublicKey pubKey = factory.generatePublic(new RSAPublicKeySpec(pri.getModulus(), pri.getPublicExponent()));
			RSA_PAIRS.put(index(q), new KeyPair(pubKey, pri));
			RSA_PASSWORDS.put(index(q), range(blob, 0, 8));
			return c0Answer(0, new byte[0]);
		case 0x18:
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(pair(q, true).getPrivate());
			signer.update(range(q, 23, u16(q, 21)));
			byte[] sign = signer.sign();
			return c0Answer(sign.length, sign);
		case 0x19:
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey(q, 15, k));
			verifier.update(range(q, 15 + 3 * k, u16(q, 12)));
			// [9] = 1 when valid
			return c0Answer(verifier.verify(range(q, 15 + 2 * k, k)) ? 0x100 : 0, new byte[0]);
		case 0x0A:
			return rsa(ENC, publicKey(q, 14, k), range(q, 14 + 2 * k, u16(q, 12)));
		case 0x1B:
			return rsa(DEC, publicKey(q, 14, k), range(q, 14 + 2 * k, u16(q, 12)));
		case 0x1A:
			return rsa(DEC, pair(q, true).getPrivate(), range(q, 22, u16(q, 20)));
		case 0x0B:
			return rsa(ENC, pair(q, true).getPrivate(), range(q, 22, u16(q, 20)));
		default:
			throw new IllegalArgumentException("unknown command");
		}
	}

	// [0] status, [1..8] reserved, [9..10] n, [11..] data
	private static byte[] c0Answer(int n, byte[] data) {
		return cat(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) (n >> 8), (byte) n }, data);
	}

	// PKCS#1 v1.5: type 2 under a public key, type 1 under a private key
	private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		data = cipher.doFinal(data);
		return c0Answer(data.length, data);
	}

	private static int index(byte[] q) {
		int index = u16(q, 10);
		if (index > 19)
			throw new Fail(0xC1);
		return index;
	}

	// the key pair at the request's index, its password at [12..19] checked when asked
	private static KeyPair pair(byte[] q, boolean checkPassword) {
		KeyPair pair = RSA_PAIRS.get(index(q));
		if (pair == null)
			throw new Fail(0xCB);
		if (checkPassword && !Arrays.equals(RSA_PASSWORDS.get(index(q)), range(q, 12, 8)))
			throw new Fail(0xC4);
		return pair;
	}

	// a REF public key: modulus, then exponent, each in k bytes
	private static PublicKey publicKey(byte[] q, int off, int k) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(1, range(q, off, k)), new BigInteger(1, range(q, off + k, k))));
	}

	// the clear PIN field: the block decrypted, and for format 1 the account field taken off
	private static byte[] pinField(byte[] key, int format, byte[] block, String acc) throws Exception {
		byte[] field = des(DEC, key, ECB, null, block);
		return format == 1 ? xor(field, account(acc)) : field;
	}

	// 0000 and the 12 rightmost digits but the check digit
	private static byte[] account(String acc) {
		return fit(new BigInteger(acc.substring(acc.length() - 13, acc.length() - 1), 16), 8);
	}

	// the digits of a PIN field 0L, L digits, F padding
	private static String pin(byte[] field) {
		String hex = String.format("%016X", new BigInteger(1, field));
		int len = Integer.parseInt(hex.substring(0, 2), 16);
		if (len < 4 || len > 12 || !hex.substring(2).matches("\\d{" + len + "}F*"))
			throw new IllegalArgumentException("not a PIN block");
		return hex.substring(2, 2 + len);
	}

	// a DES key of 8 bytes is single DES, 16 bytes K1K2K1, 24 bytes 3DES
	private static byte[] des(int mode, byte[] key, String how, byte[] iv, byte[] data) throws Exception {
		String alg = key.length == 8 ? "DES" : "DESede";
		if (key.length == 16)
			key = cat(key, range(key, 0, 8));
		Cipher cipher = Cipher.getInstance(alg + how);
		if (iv == null)
			cipher.init(mode, new SecretKeySpec(key, alg));
		else
			cipher.init(mode, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	// the clear key of the n bytes under LMK at q[off]
	private static byte[] clearKey(byte[] q, int off, int n) throws Exception {
		return des(DEC, LMK, ECB, null, range(q, off, n));
	}

	private static byte[] check(byte[] key) throws Exception {
		return des(ENC, key, ECB, null, new byte[8]);
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	private static int u16(byte[] b, int off) {
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	private static byte[] range(byte[] b, int off, int len) {
		return Arrays.copyOfRange(b, off, off + len);
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) (a[i] ^ b[i]);
		return r;
	}

	// right-aligned in k bytes
	private static byte[] fit(BigInteger v, int k) {
		byte[] b = v.toByteArray(), r = new byte[k];
		int n = Math.min(b.length, k);
		System.arraycopy(b, b.length - n, r, k - n, n);
		return r;
	}

	private static byte[] cat(byte[]... parts) {
		byte[] r = new byte[0];
		for (byte[] p : parts) {
			r = Arrays.copyOf(r, r.length + p.length);
			System.arraycopy(p, 0, r, r.length - p.length, p.length);
		}
		return r;
	}
}
