/*
 * Defines a compressor by an identifying byte and a byte-array transform.
 */
package valvadex.agent.data;

public interface ZipMod {
	public byte id();

	public byte[] compress(byte[] in);
}
