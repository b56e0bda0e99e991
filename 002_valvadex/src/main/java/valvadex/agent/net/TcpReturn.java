package valvadex.agent.net;

/**
 * One frame read from the collection server.
 */
public class TcpReturn {
	public byte code;
	public long pcode;
	public int oid;
	public int transfer_key;
	public byte[] data;
}
