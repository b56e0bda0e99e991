package controlplanehelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the control-plane helper that the 002_valvadex agent reads its API server, etcd and
 * scheduler series from. It is not the real helper: it scrapes nothing and serves, on loopback, the
 * JSON series it is given, one document per path (for example "/kube-scheduler" or
 * "/etcd-server-has-leader"), with GET only; an unknown path answers 404.
 *
 * Start: java -cp control-plane-helper.jar controlplanehelper.ControlPlaneHelper PORT DIR — every
 * DIR/NAME.json is served at /NAME.
 */
public class ControlPlaneHelper {
	private final Map<String, byte[]> series = new ConcurrentHashMap<>();
	private final HttpServer server;

	public ControlPlaneHelper(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	/** Serves json at path from now on. */
	public ControlPlaneHelper series(String path, String json) {
		series.put(path, json.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	public ControlPlaneHelper start() {
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = "GET".equals(exchange.getRequestMethod()) ? series.get(exchange.getRequestURI().getPath()) : null;
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		ControlPlaneHelper helper = new ControlPlaneHelper(Integer.parseInt(args[0]));
		File[] files = new File(args[1]).listFiles((dir, name) -> name.endsWith(".json"));
		for (File f : files == null ? new File[0] : files) {
			helper.series("/" + f.getName().substring(0, f.getName().length() - 5), Files.readString(f.toPath()));
		}
		helper.start();
		System.out.println("control-plane helper stand-in on 127.0.0.1:" + helper.getPort());
	}
}
