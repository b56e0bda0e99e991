package valvadex.agent;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the key it is given: the AES key is the first bits/8 bytes of the key's SHA-256 (bits
 * 0 means 128). encrypt pads (PKCS5); encryptBlock and decrypt work on data already padded to the
 * block size; hide XORs the data with the key, so hiding twice restores it. Without a key every
 * call fails.
 */
public class Cypher {

	private final byte[] key;
	private final SecretKeySpec spec;

	public Cypher(byte[] key, int bits) {
		this.key = key;
		if (key == null || key.length == 0) {
			this.spec = null;
			return;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
			this.spec = new SecretKeySpec(Arrays.copyOf(digest, (bits <= 128 ? 128 : 256) / 8), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] encrypt(byte[] data) {
		return run("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, data, 0, data.length);
	}

	public byte[] encryptBlock(byte[] data) {
		return run("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, data, 0, data.length);
	}

	public byte[] decrypt(byte[] data, int offset, int length) {
		return run("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, data, offset, length);
	}

	public byte[] hide(byte[] data) {
		if (spec == null) {
			throw new IllegalStateException("no key");
		}
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return out;
	}

	private byte[] run(String transformation, int mode, byte[] data, int offset, int length) {
		if (spec == null) {
			throw new IllegalStateException("no key");
		}
		try {
			Cipher c = Cipher.getInstance(transformation);
			c.init(mode, spec);
			return c.doFinal(data, offset, length);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
