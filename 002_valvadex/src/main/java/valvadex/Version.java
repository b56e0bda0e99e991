package valvadex;

public class Version {
	/**
	 * The Implementation-Version of the agent jar's manifest; "dev" when run from classes.
	 */
	public static String getAgentFullVersion() {
		String v = Version.class.getPackage().getImplementationVersion();
		return v == null ? "dev" : v;
	}
}
