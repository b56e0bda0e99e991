package valvadex.lang;

/**
 * STAND-IN. The agent's licence decoding is not part of this project. This stand-in grants no
 * licence: whatever the text, getKey returns a Key with pcode 0 and no security key, so the agent
 * keeps waiting for a licence (TcpSession does not connect without a pcode).
 */
public class License {

	public static class Key {
		public long pcode;
		public byte[] security_key;
	}

	public static Key getKey(String text) {
		return new Key();
	}
}
