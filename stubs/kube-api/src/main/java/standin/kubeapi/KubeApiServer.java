/*
 * Keeps every object in memory under one resourceVersion counter, and its one generated bearer
 * token grants every request, so there is no RBAC, admission, validation or persistence as on a
 * Kubernetes API server. Requests pass through handle, which routes by path to create, list,
 * watch, log, get or delete; add and delete append to the event history that watch replays, and
 * their notifyAll wakes watches waiting on this object.
 */
package standin.kubeapi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * STAND-IN for a Kubernetes API server; it is not part of the project. It lets the agent, which reads
 * the API only in-cluster, run and be tested on one machine: an HTTPS server on 127.0.0.1 with its own
 * certificate (made with the JDK's keytool, subject names ip:127.0.0.1 and dns:localhost) and a bearer
 * token, both written into a service-account folder as {@code ca.crt} and {@code token}.
 * <p>
 * It holds the objects it is given: each {@code *.json} file of its objects folder (one object, or a
 * list under {@code items}) at start, and what it is sent. Each {@code <namespace>_<pod>_<container>.log}
 * file there is that container's log. It answers /version, /apis; list (namespace, labelSelector and
 * fieldSelector with =, == and !=, limit and continue); get, create (POST) and delete; watch=true as a
 * chunked stream of ADDED/DELETED events (ERROR 410 Expired for a watch begun before {@link #compact()});
 * and a pod's log (container, tailLines).
 * <p>
 * Start: {@code KubeApiServer <objects folder> <service-account folder> [port]}.
 */
public class KubeApiServer {

	static final String[] BUILT_IN_GROUPS = { "apps/v1", "batch/v1", "networking.k8s.io/v1", "rbac.authorization.k8s.io/v1",
			"storage.k8s.io/v1", "apiextensions.k8s.io/v1", "autoscaling/v2", "policy/v1" };

	static class Entry {
		final String group, plural;
		final JsonObject obj;

		Entry(String group, String plural, JsonObject obj) {
			this.group = group;
			this.plural = plural;
			this.obj = obj;
		}

		String namespace() {
			return str(obj, "metadata.namespace");
		}

		String name() {
			return str(obj, "metadata.name");
		}
	}

	static class Event {
		final long rv;
		final String type;
		final Entry entry;

		Event(long rv, String type, Entry entry) {
			this.rv = rv;
			this.type = type;
			this.entry = entry;
		}
	}

	final Gson gson = new Gson();
	final List<Entry> objects = new ArrayList<>();
	final List<Event> events = new ArrayList<>();
	final Map<String, String> logs = new HashMap<>();
	long resourceVersion = 1;
	long compacted;
	volatile boolean stopped;
	final String token = UUID.randomUUID().toString();
	final HttpsServer server;
	final ExecutorService executor = Executors.newCachedThreadPool();

	public static void main(String[] args) throws Exception {
		KubeApiServer s = new KubeApiServer(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("Kubernetes API stand-in at https://127.0.0.1:" + s.getPort() + "; token and ca.crt in " + args[1]);
	}

	public KubeApiServer(File objectsDir, File serviceAccountDir, int port) throws Exception {
		serviceAccountDir.mkdirs();
		File keystore = new File(serviceAccountDir, "standin.p12");
		if (!keystore.exists()) {
			keytool("-genkeypair", "-alias", "kube-api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
					"CN=kube-api-standin", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", keystore.getPath(),
					"-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin");
		}
		File ca = new File(serviceAccountDir, "ca.crt");
		ca.delete();
		keytool("-exportcert", "-rfc", "-alias", "kube-api", "-keystore", keystore.getPath(), "-storepass", "standin",
				"-file", ca.getPath());
		Files.writeString(new File(serviceAccountDir, "token").toPath(), token);

		File[] files = objectsDir == null ? null : objectsDir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			List<JsonObject> loaded = new ArrayList<>();
			for (File f : files) {
				String text = Files.readString(f.toPath());
				if (f.getName().endsWith(".log")) {
					logs.put(f.getName().substring(0, f.getName().length() - 4).replace('_', '/'), text);
				} else if (f.getName().endsWith(".json")) {
					JsonObject o = JsonParser.parseString(text).getAsJsonObject();
					if (o.has("items")) {
						o.getAsJsonArray("items").forEach(e -> loaded.add(e.getAsJsonObject()));
					} else {
						loaded.add(o);
					}
				}
			}
			// custom resource definitions first, so that their kinds resolve to their plurals
			loaded.sort((a, b) -> Boolean.compare(!"CustomResourceDefinition".equals(str(a, "kind")),
					!"CustomResourceDefinition".equals(str(b, "kind"))));
			for (JsonObject o : loaded) {
				String apiVersion = str(o, "apiVersion");
				String group = apiVersion.contains("/") ? apiVersion.substring(0, apiVersion.indexOf('/')) : "";
				add(new Entry(group, plural(group, str(o, "kind")), o));
			}
		}

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore.toPath())) {
			ks.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		stopped = true;
		synchronized (this) {
			notifyAll();
		}
		server.stop(0);
		executor.shutdownNow();
	}

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + out);
		}
	}

	/** The resource name of a kind: a custom resource definition's plural, else the API's English plural. */
	synchronized String plural(String group, String kind) {
		for (Entry e : objects) {
			if (e.plural.equals("customresourcedefinitions") && group.equals(str(e.obj, "spec.group"))
					&& kind.equals(str(e.obj, "spec.names.kind"))) {
				return str(e.obj, "spec.names.plural");
			}
		}
		String k = kind.toLowerCase();
		if (k.equals("endpoints")) {
			return k;
		}
		return k.endsWith("s") ? k + "es" : k.endsWith("y") ? k.substring(0, k.length() - 1) + "ies" : k + "s";
	}

	/** Stores an object, stamping uid, resourceVersion and creationTimestamp, and tells the watches. */
	synchronized void add(Entry e) {
		JsonObject meta = e.obj.getAsJsonObject("metadata");
		long rv = ++resourceVersion;
		if (!meta.has("uid")) {
			meta.addProperty("uid", UUID.randomUUID().toString());
		}
		if (!meta.has("creationTimestamp")) {
			meta.addProperty("creationTimestamp", Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
		}
		meta.addProperty("resourceVersion", String.valueOf(rv));
		objects.add(e);
		events.add(new Event(rv, "ADDED", e));
		notifyAll();
	}

	/**
	 * Forgets the event history up to now, as a server does when it compacts it: a watch begun at an
	 * older resourceVersion gets, in place of its next events, an ERROR event (410 Expired) and ends.
	 */
	public synchronized void compact() {
		compacted = resourceVersion;
	}

	synchronized Entry find(String group, String plural, String ns, String name) {
		for (Entry e : objects) {
			if (e.group.equals(group) && e.plural.equals(plural) && name.equals(e.name())
					&& (ns == null || ns.equals(e.namespace()))) {
				return e;
			}
		}
		return null;
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, 401, status(401, "Unauthorized", "a bearer token is required"));
				return;
			}
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.equals("/version")) {
				// Fixed values are returned, not those of any running cluster.
				send(ex, 200, gson.toJsonTree(Map.of("major", "1", "minor", "28", "gitVersion", "v1.28.0-standin", "gitCommit",
						"standin", "gitTreeState", "clean", "buildDate", "2026-01-01T00:00:00Z", "goVersion", "none", "compiler",
						"none", "platform", "linux/amd64")));
				return;
			}
			if (path.equals("/apis")) {
				send(ex, 200, apiGroups());
				return;
			}
			List<String> seg = new ArrayList<>(Arrays.asList(path.replaceAll("^/+|/+$", "").split("/")));
			String group;
			// /api, /api/v1, /apis/<group> and /apis/<group>/<version> all give 404 here, while
			// Kubernetes serves discovery documents at those paths.
			if (seg.size() >= 3 && seg.get(0).equals("api")) {
				group = "";
				// The version segment is dropped, so any version in the path reaches the stored
				// objects unchecked; Kubernetes answers 404 for a version it does not serve.
				seg = seg.subList(2, seg.size());
			} else if (seg.size() >= 4 && seg.get(0).equals("apis")) {
				group = seg.get(1);
				seg = seg.subList(3, seg.size());
			} else {
				send(ex, 404, status(404, "NotFound", "the server could not find the requested resource"));
				return;
			}
			String ns = null;
			if (seg.size() >= 3 && seg.get(0).equals("namespaces")) {
				ns = seg.get(1);
				seg = seg.subList(2, seg.size());
			}
			String plural = seg.get(0);
			String name = seg.size() > 1 ? seg.get(1) : null;
			String method = ex.getRequestMethod();
			if (name == null && method.equals("POST")) {
				create(ex, group, plural, ns);
			} else if (name == null && "true".equals(q.get("watch"))) {
				watch(ex, group, plural, ns, q);
			} else if (name == null) {
				send(ex, 200, list(group, plural, ns, q));
			} else if (seg.size() > 2 && seg.get(2).equals("log")) {
				log(ex, group, ns, name, q);
			} else {
				Entry e = find(group, plural, ns, name);
				if (e == null) {
					send(ex, 404, status(404, "NotFound", plural + " \"" + name + "\" not found"));
				} else if (method.equals("DELETE")) {
					delete(e);
					JsonObject st = status(200, null, null);
					st.add("details", gson.toJsonTree(Map.of("name", name, "kind", plural, "uid", str(e.obj, "metadata.uid"))));
					send(ex, 200, st);
				} else {
					send(ex, 200, e.obj);
				}
			}
		} catch (Exception e) {
			if (!stopped && ex.getResponseCode() == -1) {
				send(ex, 500, status(500, "InternalError", String.valueOf(e)));
			}
		} finally {
			ex.close();
		}
	}

	void create(HttpExchange ex, String group, String plural, String ns) throws IOException {
		JsonObject o = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
				.getAsJsonObject();
		if (!o.has("metadata")) {
			o.add("metadata", new JsonObject());
		}
		if (ns != null) {
			o.getAsJsonObject("metadata").addProperty("namespace", ns);
		}
		synchronized (this) {
			if (find(group, plural, ns, str(o, "metadata.name")) != null) {
				send(ex, 409, status(409, "AlreadyExists", plural + " \"" + str(o, "metadata.name") + "\" already exists"));
				return;
			}
			add(new Entry(group, plural, o));
		}
		send(ex, 201, o);
	}

	synchronized void delete(Entry e) {
		objects.remove(e);
		// The object is removed at once, with no finalizers or grace period, and its DELETED event
		// keeps its old metadata.resourceVersion, while Kubernetes stamps the deletion's version.
		events.add(new Event(++resourceVersion, "DELETED", e));
		notifyAll();
	}

	synchronized JsonObject list(String group, String plural, String ns, Map<String, String> q) {
		TreeMap<String, JsonObject> found = new TreeMap<>();
		for (Entry e : objects) {
			if (matches(e, group, plural, ns, q)) {
				found.put(e.namespace() + "/" + e.name(), e.obj);
			}
		}
		List<JsonObject> all = new ArrayList<>(found.values());
		int from = q.containsKey("continue") ? Integer.parseInt(q.get("continue")) : 0;
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 0;
		int to = limit > 0 ? Math.min(all.size(), from + limit) : all.size();
		JsonObject meta = new JsonObject();
		meta.addProperty("resourceVersion", String.valueOf(resourceVersion));
		if (to < all.size()) {
			meta.addProperty("continue", String.valueOf(to));
			meta.addProperty("remainingItemCount", all.size() - to);
		}
		JsonArray items = new JsonArray();
		all.subList(from, to).forEach(items::add);
		JsonObject list = new JsonObject();
		// Kubernetes names a list by kind and group version, such as PodList; here every list is a
		// v1 List, and its continue token is a plain index into the sorted names.
		list.addProperty("kind", "List");
		list.addProperty("apiVersion", "v1");
		list.add("metadata", meta);
		list.add("items", items);
		return list;
	}

	boolean matches(Entry e, String group, String plural, String ns, Map<String, String> q) {
		return e.group.equals(group) && e.plural.equals(plural) && (ns == null || ns.equals(e.namespace()))
				&& selected(q.get("labelSelector"), e.obj.getAsJsonObject("metadata").getAsJsonObject("labels"), true)
				&& selected(q.get("fieldSelector"), e.obj, false);
	}

	/** Each requirement "k=v", "k==v", "k!=v" (and for labels "k", "!k") must hold; field keys are dotted paths. */
	boolean selected(String selector, JsonObject o, boolean labels) {
		if (selector == null || selector.isBlank()) {
			return true;
		}
		// Set-based label requirements such as in and notin are not understood, and any dotted
		// field path is accepted, where Kubernetes allows only the fields each resource supports.
		for (String req : selector.split(",")) {
			String[] kv = req.split("!=|==|=", 2);
			String key = kv[0].trim().replaceFirst("^!", "");
			String actual = o == null ? null : labels ? (o.has(key) ? o.get(key).getAsString() : null) : str(o, key);
			if (kv.length == 1) {
				if ((actual != null) == req.trim().startsWith("!")) {
					return false;
				}
			} else if (req.contains("!=") == kv[1].trim().equals(actual == null ? "" : actual)) {
				return false;
			}
		}
		return true;
	}

	/** Streams events newer than resourceVersion (all objects as ADDED when it is absent or 0) until timeoutSeconds or stop. */
	void watch(HttpExchange ex, String group, String plural, String ns, Map<String, String> q) throws IOException {
		String rvText = q.get("resourceVersion");
		long since = rvText == null || rvText.isEmpty() || rvText.equals("0") ? 0 : Long.parseLong(rvText);
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(q.getOrDefault("timeoutSeconds", "3600"));
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		int next = 0;
		boolean expired = false;
		while (!stopped && !expired && System.currentTimeMillis() < end) {
			List<Event> batch = new ArrayList<>();
			synchronized (this) {
				if (since == 0) {
					for (Entry e : objects) {
						if (matches(e, group, plural, ns, q)) {
							batch.add(new Event(resourceVersion, "ADDED", e));
						}
					}
					since = resourceVersion;
				}
				for (; next < events.size(); next++) {
					Event ev = events.get(next);
					if (ev.rv > since && matches(ev.entry, group, plural, ns, q)) {
						batch.add(ev);
					}
				}
				if (batch.isEmpty()) {
					try {
						wait(500);
					} catch (InterruptedException e) {
						return;
					}
				} else if (since < compacted) {
					expired = true;
					batch = List.of(new Event(0, "ERROR", new Entry("", "", status(410, "Expired", "too old resource version"))));
				}
			}
			for (Event ev : batch) {
				Map<String, Object> line = new LinkedHashMap<>();
				line.put("type", ev.type);
				line.put("object", ev.entry.obj);
				out.write((gson.toJson(line) + "\n").getBytes(StandardCharsets.UTF_8));
			}
			out.flush();
		}
	}

	void log(HttpExchange ex, String group, String ns, String pod, Map<String, String> q) throws IOException {
		Entry e = find(group, "pods", ns, pod);
		if (e == null) {
			send(ex, 404, status(404, "NotFound", "pods \"" + pod + "\" not found"));
			return;
		}
		// Without a container parameter the first container is used even when the pod has several,
		// where Kubernetes answers 400; follow, previous, sinceSeconds and timestamps are ignored.
		String container = q.getOrDefault("container", str(e.obj, "spec.containers.0.name"));
		boolean known = false;
		for (JsonElement c : e.obj.getAsJsonObject("spec").getAsJsonArray("containers")) {
			known |= c.getAsJsonObject().get("name").getAsString().equals(container);
		}
		if (!known) {
			send(ex, 400, status(400, "BadRequest", "container " + container + " is not valid for pod " + pod));
			return;
		}
		String text = logs.getOrDefault(ns + "/" + pod + "/" + container, "");
		if (q.containsKey("tailLines")) {
			String[] lines = text.split("\n");
			int n = Integer.parseInt(q.get("tailLines"));
			text = String.join("\n", Arrays.asList(lines).subList(Math.max(0, lines.length - n), lines.length)) + "\n";
		}
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}

	synchronized JsonObject apiGroups() {
		Map<String, List<String>> versions = new TreeMap<>();
		List<String> groupVersions = new ArrayList<>(Arrays.asList(BUILT_IN_GROUPS));
		for (Entry e : objects) {
			if (e.plural.equals("customresourcedefinitions")) {
				for (JsonElement v : e.obj.getAsJsonObject("spec").getAsJsonArray("versions")) {
					groupVersions.add(str(e.obj, "spec.group") + "/" + v.getAsJsonObject().get("name").getAsString());
				}
			}
		}
		for (String gv : groupVersions) {
			List<String> vs = versions.computeIfAbsent(gv.substring(0, gv.indexOf('/')), k -> new ArrayList<>());
			if (!vs.contains(gv)) {
				vs.add(gv);
			}
		}
		JsonArray groups = new JsonArray();
		versions.forEach((name, gvs) -> {
			JsonArray vs = new JsonArray();
			for (String gv : gvs) {
				vs.add(gson.toJsonTree(Map.of("groupVersion", gv, "version", gv.substring(gv.indexOf('/') + 1))));
			}
			JsonObject g = new JsonObject();
			g.addProperty("name", name);
			g.add("versions", vs);
			g.add("preferredVersion", vs.get(0));
			groups.add(g);
		});
		JsonObject list = new JsonObject();
		list.addProperty("kind", "APIGroupList");
		list.addProperty("apiVersion", "v1");
		list.add("groups", groups);
		return list;
	}

	JsonObject status(int code, String reason, String message) {
		JsonObject st = new JsonObject();
		st.addProperty("kind", "Status");
		st.addProperty("apiVersion", "v1");
		st.addProperty("status", code < 300 ? "Success" : "Failure");
		if (reason != null) {
			st.addProperty("reason", reason);
			st.addProperty("message", message);
		}
		st.addProperty("code", code);
		return st;
	}

	void send(HttpExchange ex, int code, JsonElement body) throws IOException {
		byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String p : raw.split("&")) {
				String[] kv = p.split("=", 2);
				q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return q;
	}

	/** The text at a dotted path ("metadata.name", "spec.containers.0.name"), or null. */
	static String str(JsonObject o, String path) {
		JsonElement e = o;
		for (String p : path.split("\\.")) {
			if (e != null && e.isJsonObject()) {
				e = e.getAsJsonObject().get(p);
			} else if (e != null && e.isJsonArray() && p.matches("\\d+") && Integer.parseInt(p) < e.getAsJsonArray().size()) {
				e = e.getAsJsonArray().get(Integer.parseInt(p));
			} else {
				return null;
			}
		}
		return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
	}
}
