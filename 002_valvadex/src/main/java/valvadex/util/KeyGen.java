package valvadex.util;

import java.util.Random;

/**
 * The agent's shared source of random keys.
 */
public class KeyGen {
	private static final Random random = new Random();

	public static void setSeed(long seed) {
		random.setSeed(seed);
	}
}
