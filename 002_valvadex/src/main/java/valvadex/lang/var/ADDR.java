package valvadex.lang.var;

public class ADDR {
	public String host;
	public int port;

	public ADDR(String host, int port) {
		this.host = host;
		this.port = port;
	}
}
