package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;

/**
 * The session cipher the server hands over in the key reset reply. Its first four bytes
 * (big-endian) are the transfer key that every frame carries; the whole reply is the cipher key.
 */
public class CypherConf {
	public static Cypher cypher;
	public static int TRANSFER_KEY;

	public static void updateNetCypherKey(byte[] key) {
		TRANSFER_KEY = key.length < 4 ? 0
				: ((key[0] & 0xff) << 24) | ((key[1] & 0xff) << 16) | ((key[2] & 0xff) << 8) | (key[3] & 0xff);
		cypher = new Cypher(key, Configure.getInstance().cypher_level);
	}
}
