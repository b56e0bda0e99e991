/*
 * Test helper that runs real services in this JVM and talks to them over HTTP on localhost. The
 * constructor writes one JSON profile into a new temp directory. That profile names the gateway
 * URL built from gatewayPort and a log-store file path. Every start points its ServiceConfig at
 * this profile and at a shared webapp folder, and client builds an injector that reads the same
 * profile. Each started server is recorded so stopAll can disconnect it. get and post each send
 * one request through a new HttpClient.
 */
package org.nornevio.service;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.name.Names;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.nornevio.configuration.guice.ConfigurationModule;
import org.nornevio.core.constant.CoreGuiceConstant;
import org.nornevio.core.deployment.ServiceConfiguration;
import org.nornevio.core.service.ExecutionMode;
import org.nornevio.core.service.ServiceConfig;
import org.nornevio.marshaller.guice.MarshallerModule;
import org.nornevio.service.store.ServiceStoreSlimModule;
import org.nornevio.web.common.server.WebServer;
import org.nornevio.web.jetty.JettyWebServiceModule;

/**
 * Starts services on free ports of this machine, with one profile whose gateway is the first
 * service started, and stops them all.
 */
class Services {

	final File profile;

	final File webapp;

	/**
	 * Picked when the object is created, before the constructor body runs, so the profile can name
	 * it. freePort closes its probe socket, so nothing holds the port until a service binds
	 * url(gatewayPort).
	 */
	final int gatewayPort = freePort();

	/**
	 * Only start adds to this list; stopAll walks it in start order.
	 */
	private final List<WebServer<?>> servers = new ArrayList<>();

	Services() throws IOException {
		File dir = Files.createTempDirectory("services").toFile();
		webapp = new File(dir, "webapp");
		webapp.mkdir();
		profile = new File(dir, "app-config.json");
		// Backslashes become slashes so a Windows path stays a valid JSON string, e.g. C:\tmp\x
		// turns into C:/tmp/x.
		Files.writeString(profile.toPath(), "{\"org.nornevio.core.deployment.ServiceConfiguration\": {\"gatewayUrl\": \"" + url(gatewayPort)
				+ "\"}, \"org.nornevio.logging.logger.config.LoggerConfig\": {\"storage\": {\"filepath\": \""
				+ new File(dir, "log-store.json").getAbsolutePath().replace("\\", "/") + "\"}}}");
	}

	static String url(int port) {
		return "http://localhost:" + port + "/";
	}

	static int freePort() {
		// Port 0 lets the OS choose a free port. The socket closes on return, so the port is free
		// but not reserved.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the service of the annotation at the URL, as ServiceLauncher.main does.
	 */
	String start(Class<?> annotation, String url, ExecutionMode mode) {
		ServiceConfig config = new ServiceConfig(annotation.getSimpleName());
		config.setAnnotationClass(annotation);
		config.setServiceUrl(url);
		config.setExecutionMode(mode);
		config.setAppConfigPath(profile.getPath());
		config.setWebappDirectory(webapp);
		// The server that startService returns is kept so stopAll can disconnect it.
		servers.add(new ServiceLauncher().startService(config));
		return url;
	}

	/**
	 * An injector of a caller of the services, binding their APIs to proxies.
	 */
	Injector client(Module... slimModules) throws Exception {
		// List.of is immutable, so it is copied into an ArrayList before the caller's modules are
		// appended after the base ones. The lambda binds the ServiceConfiguration named
		// CURRENT_DEPLOYMENT to CurrentDeploymentProvider.
		List<Module> modules = new ArrayList<>(List.<Module>of(new MarshallerModule(), new JettyWebServiceModule(), new ServiceStoreSlimModule(),
				new ConfigurationModule(profile.getName(), profile.getParent(), null),
				(Module) binder -> binder.bind(ServiceConfiguration.class).annotatedWith(Names.named(CoreGuiceConstant.CURRENT_DEPLOYMENT))
						.toProvider(CurrentDeploymentProvider.class)));
		modules.addAll(List.of(slimModules));
		return Guice.createInjector(modules);
	}

	void stopAll() {
		for (WebServer<?> server : servers) {
			server.disconnect();
		}
	}

	static HttpResponse<String> get(String url) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url)).GET());
	}

	static HttpResponse<String> post(String url, String json) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(json)));
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		// The 20-second timeout applies to each single request.
		return HttpClient.newHttpClient().send(request.timeout(Duration.ofSeconds(20)).build(),
				HttpResponse.BodyHandlers.ofString());
	}
}
