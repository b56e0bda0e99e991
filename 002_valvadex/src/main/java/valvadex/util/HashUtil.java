package valvadex.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Stable hashes of text: a 32-bit one (CRC-32 of the UTF-8 bytes) and a 64-bit one (FNV-1a).
 */
public class HashUtil {

	public static int hash(String s) {
		CRC32 crc = new CRC32();
		crc.update(s.getBytes(StandardCharsets.UTF_8));
		return (int) crc.getValue();
	}

	public static long accessKeyHash64(String s) {
		long h = 0xcbf29ce484222325L;
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			h ^= b & 0xff;
			h *= 0x100000001b3L;
		}
		return h;
	}
}
