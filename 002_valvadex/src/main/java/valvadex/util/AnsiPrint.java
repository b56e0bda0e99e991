package valvadex.util;

/**
 * Colours text for an ANSI terminal.
 */
public class AnsiPrint {

	public static String green(String s) {
		return "\u001B[32m" + s + "\u001B[0m";
	}
}
