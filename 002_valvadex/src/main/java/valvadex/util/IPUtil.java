package valvadex.util;

/**
 * IPv4 addresses as dotted text, 4 bytes or an int.
 */
public class IPUtil {

	/** The 4 bytes of a dotted IPv4 address; 0.0.0.0 when it is not one. */
	public static byte[] toBytes(String ip) {
		byte[] out = new byte[4];
		String[] parts = StringUtil.split(ip, '.');
		if (parts.length != 4)
			return out;
		try {
			for (int i = 0; i < 4; i++)
				out[i] = (byte) Integer.parseInt(parts[i].trim());
		} catch (NumberFormatException e) {
			return new byte[4];
		}
		return out;
	}

	public static String toString(int ip) {
		return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
	}
}
