/*
 * Docker engine stand-in, not Docker's engine: a plain HTTP server on a loopback port that answers the
 * Engine API calls docker-java makes to deploy a service (build an image from the uploaded context,
 * create a container, start it). It runs nothing; it holds images and containers in memory, and its
 * answers come from what it is sent: the image id is derived from the context's Dockerfile.
 * Start: java -cp stubs/docker-engine/target/classes stubs.dockerengine.DockerEngineStub [port]
 * and point the client at it with DOCKER_HOST=tcp://127.0.0.1:<port>.
 */
package stubs.dockerengine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

/**
 * Only build, containers/create and containers/{id}/start are matched; every other Engine API
 * call, such as ping or version, answers 404 here, where Docker's engine serves it.
 */
public class DockerEngineStub {

	private static final Pattern CALL = Pattern.compile("(?:/v[0-9.]+)?/(build|containers/create|containers/([^/]+)/start)");

	private static final Pattern IMAGE = Pattern.compile("\"Image\"\\s*:\\s*\"([^\"]*)\"");

	/** Image id to the Dockerfile it was built from. */
	private final Map<String, String> images = new HashMap<>();

	/** Container name to container id. */
	private final Map<String, String> names = new HashMap<>();

	/** Container id to whether it was started. */
	private final Map<String, Boolean> running = new HashMap<>();

	private final HttpServer server;

	/** Listens on the loopback port given, or on a free one for 0. */
	public DockerEngineStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		DockerEngineStub engine = new DockerEngineStub(args.length > 0 ? Integer.parseInt(args[0]) : 2375);
		System.out.println("Docker engine stand-in: DOCKER_HOST=tcp://127.0.0.1:" + engine.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized boolean isRunning(String containerId) {
		return Boolean.TRUE.equals(running.get(containerId));
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			Matcher call = CALL.matcher(exchange.getRequestURI().getPath());
			if (!"POST".equals(exchange.getRequestMethod()) || !call.matches()) {
				answer(exchange, 404, message("page not found"));
			} else if (call.group(1).equals("build")) {
				build(exchange, body);
			} else if (call.group(2) == null) {
				create(exchange, new String(body, StandardCharsets.UTF_8));
			} else {
				start(exchange, call.group(2));
			}
		} catch (RuntimeException e) {
			answer(exchange, 500, message(String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}

	private void build(HttpExchange exchange, byte[] context) throws IOException {
		// The t query parameter is ignored, so an image is known only by its 12-character id and a
		// create naming it by tag gets 404; Docker tags the image.
		String name = query(exchange, "dockerfile", "Dockerfile");
		String dockerfile = untar(context).get(name);
		if (dockerfile == null) {
			answer(exchange, 500, message("Cannot locate specified Dockerfile: " + name));
			return;
		}
		List<String> steps = dockerfile.lines().map(String::strip)
				.filter(line -> !line.isEmpty() && !line.startsWith("#")).collect(Collectors.toList());
		StringBuilder out = new StringBuilder();
		// Docker also accepts ARG instructions before FROM; here the first non-comment line must
		// start with FROM, and no step is actually run.
		if (steps.isEmpty() || !steps.get(0).toUpperCase().startsWith("FROM")) {
			String error = "the Dockerfile (" + name + ") must begin with FROM";
			out.append("{\"errorDetail\":{\"message\":").append(quote(error)).append("},\"error\":").append(quote(error)).append("}\r\n");
		} else {
			// The id depends only on the Dockerfile's text, not on other context files or a base
			// image as in Docker, so equal Dockerfiles give one image.
			String imageId = sha256(dockerfile).substring(0, 12);
			images.put(imageId, dockerfile);
			for (int i = 0; i < steps.size(); i++) {
				out.append(stream("Step " + (i + 1) + "/" + steps.size() + " : " + steps.get(i) + "\n"));
			}
			out.append(stream("Successfully built " + imageId + "\n"));
		}
		answer(exchange, 200, out.toString());
	}

	private void create(HttpExchange exchange, String body) throws IOException {
		Matcher found = IMAGE.matcher(body);
		String image = found.find() ? found.group(1) : "";
		String name = query(exchange, "name", null);
		if (!images.containsKey(image)) {
			answer(exchange, 404, message("No such image: " + image));
		} else if (name != null && names.containsKey(name)) {
			answer(exchange, 409, message("Conflict. The container name \"/" + name + "\" is already in use by container \"" + names.get(name) + "\""));
		} else {
			String id = sha256(image + "/" + name + "/" + running.size());
			running.put(id, false);
			if (name != null) {
				names.put(name, id);
			}
			answer(exchange, 201, "{\"Id\":\"" + id + "\",\"Warnings\":[]}");
		}
	}

	private void start(HttpExchange exchange, String id) throws IOException {
		Boolean started = running.get(id);
		if (started == null) {
			answer(exchange, 404, message("No such container: " + id));
		} else if (started) {
			answer(exchange, 304, "");
		} else {
			running.put(id, true);
			answer(exchange, 204, "");
		}
	}

	/** The regular files of a tar archive, gzip-compressed or not, by entry name. */
	private static Map<String, String> untar(byte[] archive) throws IOException {
		InputStream in = new ByteArrayInputStream(archive);
		if (archive.length > 1 && (archive[0] & 0xff) == 0x1f && (archive[1] & 0xff) == 0x8b) {
			in = new GZIPInputStream(in);
		}
		byte[] tar = in.readAllBytes();
		Map<String, String> files = new HashMap<>();
		for (int at = 0; at + 512 <= tar.length && tar[at] != 0;) {
			String size = field(tar, at + 124, 12).trim();
			int length = size.isEmpty() ? 0 : Integer.parseInt(size, 8);
			if (tar[at + 156] == '0' || tar[at + 156] == 0) {
				// Only the 100-byte name field is read, so names kept in the ustar prefix or in
				// PAX or GNU long-name entries, which Docker reads, are missed.
				files.put(field(tar, at, 100).replaceFirst("^\\./", ""), new String(tar, at + 512, length, StandardCharsets.UTF_8));
			}
			at += 512 + (length + 511) / 512 * 512;
		}
		return files;
	}

	private static String field(byte[] header, int offset, int length) {
		int end = offset;
		while (end < offset + length && header[end] != 0) {
			end++;
		}
		return new String(header, offset, end - offset, StandardCharsets.US_ASCII);
	}

	private static String query(HttpExchange exchange, String key, String fallback) {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] parts = pair.split("=", 2);
			if (URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(key) && parts.length == 2) {
				return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
			}
		}
		return fallback;
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			exchange.getResponseBody().write(bytes);
		}
	}

	private static String stream(String text) {
		return "{\"stream\":" + quote(text) + "}\r\n";
	}

	private static String message(String text) {
		return "{\"message\":" + quote(text) + "}";
	}

	private static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return out.append('"').toString();
	}

	private static String sha256(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
