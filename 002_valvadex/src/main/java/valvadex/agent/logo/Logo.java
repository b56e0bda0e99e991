/*
 * Prints the agent's name and full version as one console line.
 */
package valvadex.agent.logo;

import valvadex.Version;

public class Logo {
	public static void print() {
		System.out.println("valvadex kubernetes agent " + Version.getAgentFullVersion());
	}
}
