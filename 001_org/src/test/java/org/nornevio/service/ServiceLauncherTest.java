/*
 * Starts the gateway store and the Greeting service, the latter under the context path "app/". The
 * tests call Greeting's operations over HTTP: a GET with a path parameter, a POST whose body
 * carries the parameters, a multipart upload, an unknown operation and a path with a page segment.
 * They also check a failure at the gateway, the gateway's list of registered services and the
 * service manager reached through a client proxy.
 */
package org.nornevio.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.example.greeting.Greeting;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nornevio.core.mime.MimeType;
import org.nornevio.core.service.ExecutionMode;
import org.nornevio.core.service.Service;
import org.nornevio.core.service.ServiceState;
import org.nornevio.service.store.api.ServiceManager;
import org.nornevio.slim.base.core.ServiceStore;
import org.nornevio.web.common.client.MultiPartData;
import org.nornevio.web.common.client.ServerResponse;
import org.nornevio.web.common.client.WebClient;

/**
 * A gateway and a service started by ServiceLauncher, the service under a context path.
 */
class ServiceLauncherTest {

	static Services services;

	static String gateway;

	static String greeting;

	@BeforeAll
	static void start() throws Exception {
		services = new Services();
		gateway = services.start(ServiceStore.class, Services.url(services.gatewayPort), ExecutionMode.SERVICE);
		// Greeting's base URL ends in "app/", so every request below goes through the context
		// path.
		greeting = services.start(Greeting.class, Services.url(Services.freePort()) + "app/", ExecutionMode.SERVICE);
	}

	@AfterAll
	static void stop() {
		services.stopAll();
	}

	@Test
	void getOperationAnswersFromItsPath() throws Exception {
		HttpResponse<String> response = Services.get(greeting + "Greeting/hello/Bob%20Smith");
		assertEquals(200, response.statusCode());
		// The %20 in the path arrives as a space in the name.
		assertEquals("Hello Bob Smith", response.body().trim());
	}

	@Test
	void postOperationAnswersFromItsBody() throws Exception {
		// Each parameter is keyed by its position and holds its order, name and value; 2 and 40
		// sum to 42.
		HttpResponse<String> response = Services.post(greeting + "Greeting/sum",
				"{\"0\": {\"order\": 0, \"name\": \"a\", \"value\": 2}, \"1\": {\"order\": 1, \"name\": \"b\", \"value\": 40}}");
		assertEquals("42", response.body().trim());
	}

	@Test
	void multipartPostHandsTheUploadedFileToTheOperation() throws Exception {
		File text = new File(services.webapp.getParentFile(), "note.txt");
		Files.writeString(text.toPath(), "hello");
		MultiPartData data = new MultiPartData();
		data.addField("file", text);
		ServerResponse response = services.client().getInstance(WebClient.class).post(greeting + "Greeting/size", data,
				MimeType.MULTIPART);
		// The uploaded file holds "hello", five bytes, so the operation answers 5.
		assertEquals("5", response.getContentAsString().trim());
	}

	@Test
	void unknownOperationAnswersAnError() throws Exception {
		assertEquals(500, Services.get(greeting + "Greeting/goodbye").statusCode());
	}

	@Test
	void getAfterAPageSegmentAnswersFromTheOperation() throws Exception {
		// The "index.html" segment before the service name is passed over, and the operation still
		// answers.
		assertEquals("Hello Bob", Services.get(greeting + "index.html/Greeting/hello/Bob").body().trim());
	}

	@Test
	void failureWithoutAMessageAnswersAnErrorWithoutTheStackTrace() throws Exception {
		// the gateway binds no Greeting API, and the injector's failure has no cause
		HttpResponse<String> response = Services.get(gateway + "Greeting/hello/Bob");
		assertEquals(500, response.statusCode());
		// The body must hold no stack frame, whose lines carry ".java:".
		assertFalse(response.body().contains(".java:"), response.body());
	}

	@Test
	void gatewayListsTheRegisteredServices() throws Exception {
		String services = Services.get(gateway + "ServiceStore/services/all").body();
		assertTrue(services.contains("\"name\":\"ServiceStore\"") && services.contains("\"name\":\"Greeting\""), services);
		// The list carries Greeting's URL with its context path.
		assertTrue(services.contains(greeting), services);
	}

	@Test
	void serviceManagerRegistersAServiceAndChangesItsState() throws Exception {
		ServiceManager manager = services.client().getInstance(ServiceManager.class);
		Service service = new Service();
		service.setName("Greeting");
		service.setState(ServiceState.STARTED);
		manager.registerService(service);
		manager.changeState("Greeting", ServiceState.STOPPED);
		// The state read back is the one set by changeState, not the STARTED the service was
		// registered with.
		assertEquals(ServiceState.STOPPED, manager.getService("Greeting").getState());
	}
}
