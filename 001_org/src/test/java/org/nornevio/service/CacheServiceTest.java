/*
 * Starts the gateway store, the cache service, the Greeting and Welcome services and the listener
 * as separate services on local ports, then builds a client injector with the cache slim module.
 * Tests call operations through client proxies or plain HTTP. They cover Welcome answering through
 * its Greeting proxy, the cache keeping values, and the service bus delivering events, which the
 * listener reports as "type:status" lines.
 */
package org.nornevio.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;

import org.example.greeting.Greeting;
import org.example.listener.Listener;
import org.example.welcome.Welcome;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nornevio.cache.core.CacheService;
import org.nornevio.cache.event.Condition;
import org.nornevio.cache.event.EventSubscriber;
import org.nornevio.cache.event.ServiceEvent;
import org.nornevio.cache.event.Subscriber;
import org.nornevio.cache.slim.Cache;
import org.nornevio.cache.slim.CacheSlimModule;
import org.nornevio.cache.slim.ServiceBus;
import org.nornevio.core.service.ExecutionMode;
import org.nornevio.slim.base.core.ServiceStore;

/**
 * Services that call each other through their proxies: the cache service, and a listener that it
 * delivers events to.
 */
class CacheServiceTest {

	static Services services;

	/**
	 * Base URL of the listener service, used to read back the events it received.
	 */
	static String listener;

	static Injector client;

	@BeforeAll
	static void start() throws Exception {
		services = new Services();
		// The gateway runs on the fixed gatewayPort of the Services helper, and every other
		// service gets a free port.
		services.start(ServiceStore.class, Services.url(services.gatewayPort), ExecutionMode.SERVICE);
		services.start(CacheService.class, Services.url(Services.freePort()), ExecutionMode.SERVICE);
		services.start(Greeting.class, Services.url(Services.freePort()), ExecutionMode.SERVICE);
		services.start(Welcome.class, Services.url(Services.freePort()), ExecutionMode.SERVICE);
		listener = services.start(Listener.class, Services.url(Services.freePort()), ExecutionMode.SERVICE);
		client = services.client(new CacheSlimModule());
	}

	@AfterAll
	static void stop() {
		services.stopAll();
	}

	@Test
	void operationAnswersWithTheResultOfAnotherServiceThroughItsProxy() throws Exception {
		String welcome = client.getInstance(org.nornevio.slim.base.api.ServiceMetaManager.class).getServiceRoute("Welcome").getServiceUrl();
		// Welcome calls Greeting through its proxy for "Hello Bob" and appends ", welcome".
		assertEquals("Hello Bob, welcome", Services.get(welcome + "Welcome/welcome/Bob").body().trim());
	}

	@Test
	void proxyAnswersNullForAnEmptyReplyOfAnObjectType() {
		assertNull(client.getInstance(org.nornevio.slim.base.api.ServiceMetaManager.class).getServiceRoute("Nobody"));
	}

	@Test
	void cacheKeepsAValueUntilItIsInvalidated() {
		Cache cache = client.getInstance(Cache.class);
		cache.put("colour", "blue green");
		assertEquals("blue green", cache.getIfPresent("colour"));
		cache.invalidate("colour");
		// Once invalidated, the String value comes back as "" rather than null, unlike the null
		// answered for an object type above.
		assertEquals("", cache.getIfPresent("colour"));
	}

	@Test
	void serviceBusDeliversFiredEventsToTheRegisteredSubscriber() throws Exception {
		ServiceBus bus = client.getInstance(ServiceBus.class);
		ServiceEvent event = new ServiceEvent();
		event.setEventType("org.example.Order");
		event.setEventStatus("PLACED");
		bus.fireEvent(event);
		// The same event object is fired again with a new status, and both statuses are expected,
		// so each fire must send the status the event had when called.
		event.setEventStatus("SHIPPED");
		bus.fireEvent(event, new Condition());
		String events = Services.get(listener + "Listener/events").body();
		assertTrue(events.contains("org.example.Order:PLACED") && events.contains("org.example.Order:SHIPPED"), events);
	}

	@Test
	void serviceBusTakesANullCondition() throws Exception {
		ServiceEvent event = new ServiceEvent();
		event.setEventType("org.example.Refund");
		event.setEventStatus("ISSUED");
		// A null condition is accepted, and the event still reaches the listener.
		client.getInstance(ServiceBus.class).fireEvent(event, null);
		assertTrue(Services.get(listener + "Listener/events").body().contains("org.example.Refund:ISSUED"));
	}

	@Test
	void serviceBusDeliversPastASubscriberWhoseServiceIsStopped() throws Exception {
		ServiceBus bus = client.getInstance(ServiceBus.class);
		EventSubscriber stopped = new EventSubscriber();
		// Nothing is started on this free port, so delivery to this subscriber fails, yet the
		// event must still reach the running listener.
		stopped.setServiceUrl(Services.url(Services.freePort()));
		stopped.setServiceName("Listener");
		stopped.setSubscriber(new Subscriber());
		stopped.getSubscriber().setMethodName("onEvent");
		stopped.getSubscriber().setParameterType("org.example.Invoice");
		bus.register(stopped);
		ServiceEvent event = new ServiceEvent();
		event.setEventType("org.example.Invoice");
		event.setEventStatus("SENT");
		bus.fireEvent(event);
		assertTrue(Services.get(listener + "Listener/events").body().contains("org.example.Invoice:SENT"));
	}
}
