package valvadex.util;

/**
 * Lenient conversions.
 */
public class CastUtil {

	/** A number's int value or a numeric text parsed; 0 for null or anything else. */
	public static int cint(Object o) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		if (o == null)
			return 0;
		try {
			return Integer.parseInt(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
