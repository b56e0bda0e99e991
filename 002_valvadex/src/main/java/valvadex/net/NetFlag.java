package valvadex.net;

/**
 * The low two bits of a frame's code say how its payload is secured: 0 plain, 1 hidden, 2 block
 * encrypted.
 */
public class NetFlag {
	public static int getSecureMask(byte code) {
		return code & 0x03;
	}
}
