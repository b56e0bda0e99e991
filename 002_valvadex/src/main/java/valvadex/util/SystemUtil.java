package valvadex.util;

/**
 * Facts about the running JVM.
 */
public class SystemUtil {
	public static final boolean IS_JAVA_1_5 = "1.5".equals(System.getProperty("java.specification.version"));
}
