package valvadex.util;

public class ArrayUtil {

	public static boolean isEmpty(byte[] b) {
		return b == null || b.length == 0;
	}
}
