package valvadex.agent.client;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;

public class Echo {
	public static void main(String[] args) {
		ShellArg sa = new ShellArg(args);
		if (sa.hasKey("--help") || sa.hasKey("--h")) {
			usage();
			return;
		}

		String host = sa.get("-host", "127.0.0.1");
		int port = sa.getInt("-port", 6600);
		String msg = sa.get("-msg", "echo");

		TcpClient client = new TcpClient();
		client.open(host, port);
		client.send(send(msg));
		// read() returns null on a bad frame or error, and recv then has no bytes to parse.
		byte[] result = client.read();
		client.close();

		recv(result);
	}

	private static void usage() {
		System.out.println("java -cp " + JarUtil.getThisJarName(Echo.class) + " " + Echo.class.getName()
				+ " -host 127.0.0.1 -port 6600 -msg message");
	}

	private static void recv(byte[] result) {
		// The reply is assumed to be a MapValue; any other value type fails the cast.
		MapValue out = (MapValue) new DataInputX(result).readValue();
		System.out.println(out);
	}

	private static byte[] send(String msg) {
		MapValue echo = new MapValue();
		echo.put("cmd", "echo");
		echo.put("msg", msg);
		return DataOutputX.toBytes(echo);
	}
}
