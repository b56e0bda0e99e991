/*
 * Starts the gateway store, the cache service, the listener and the Reports service in JOB mode.
 * The tests check the job meta the gateway holds for ReportJob, then run the job three ways: by
 * posting an encrypted token to execJob, by routing a plain token through the gateway and by
 * submitting it to the job pool. A value that is not a token is refused. The listener reports the
 * job's events as lines such as "org.nornevio.service.event.JobEvent:COMPLETED:2 reports for Bob",
 * which the tests poll for.
 */
package org.nornevio.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.example.listener.Listener;
import org.example.reports.ReportJob;
import org.example.reports.Reports;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nornevio.cache.core.CacheService;
import org.nornevio.cache.slim.CacheSlimModule;
import org.nornevio.core.job.JobMeta;
import org.nornevio.core.job.token.JobToken;
import org.nornevio.core.service.ExecutionMode;
import org.nornevio.marshaller.DescriptorType;
import org.nornevio.marshaller.Marshaller;
import org.nornevio.service.crypto.ContentCrypto;
import org.nornevio.service.job.pool.JobPool;
import org.nornevio.service.store.JobMetaRegistry;
import org.nornevio.slim.base.core.ServiceStore;

/**
 * A job service in JOB mode, beside the gateway, the cache service and a listener of its events.
 */
class JobExecTest {

	static Services services;

	static String reports;

	static String listener;

	static Injector client;

	@BeforeAll
	static void start() throws Exception {
		services = new Services();
		services.start(ServiceStore.class, Services.url(services.gatewayPort), ExecutionMode.SERVICE);
		services.start(CacheService.class, Services.url(Services.freePort()), ExecutionMode.SERVICE);
		listener = services.start(Listener.class, Services.url(Services.freePort()), ExecutionMode.SERVICE);
		reports = services.start(Reports.class, Services.url(Services.freePort()), ExecutionMode.JOB);
		client = services.client(new CacheSlimModule());
	}

	@AfterAll
	static void stop() {
		services.stopAll();
	}

	/**
	 * Builds a token naming ReportJob with the given parameters, marshals it to JSON and encrypts
	 * it, the form execJob takes as its "token" value.
	 */
	static String token(String name, int copies) {
		JobToken token = new JobToken();
		token.setJobClassName(ReportJob.class.getName());
		token.addParameter("name", name);
		token.addParameter("copies", copies);
		return new ContentCrypto().encrypt(client.getInstance(Marshaller.class).marshall(token, DescriptorType.JSON));
	}

	static String events(String expected) throws Exception {
		String events = "";
		// Polls up to 100 times, 100 ms apart, about 10 seconds in all; the last body is returned
		// even without a match, so the failing assertion shows it.
		for (int i = 0; i < 100 && !events.contains(expected); i++) {
			Thread.sleep(100);
			events = Services.get(listener + "Listener/events").body();
		}
		return events;
	}

	@Test
	void jobServiceRegistersItsJobMetaWithTheGateway() {
		JobMeta jobMeta = client.getInstance(JobMetaRegistry.class).getJobMeta(ReportJob.class.getName());
		assertEquals(reports + "Op/Reports/jes/execJob", jobMeta.getJobExecServiceAddress());
	}

	@Test
	void tokenPostedToExecJobRunsTheJobAndItsEventsReachTheSubscriber() throws Exception {
		// Parameters go as a map from position to order, name and value; here there is one
		// parameter, "token".
		String body = "{\"0\": {\"order\": 0, \"name\": \"token\", \"value\": \"" + token("Bob", 2) + "\"}}";
		assertEquals(200, Services.post(reports + "Op/Reports/jes/execJob", body).statusCode());
		String events = events("JobEvent:COMPLETED:2 reports for Bob");
		assertTrue(events.contains("org.nornevio.service.event.JobEvent:STARTED")
				&& events.contains("org.nornevio.service.event.JobEvent:COMPLETED:2 reports for Bob"), events);
	}

	@Test
	void tokenThatDoesNotDecryptAnswersAnErrorAndIsLoggedWithItsParseFailure() throws Exception {
		String body = "{\"0\": {\"order\": 0, \"name\": \"token\", \"value\": \"not a token\"}}";
		// The value is not a token, so the request answers 500, and the log store beside the
		// profile records the failure in executeJob with an UnmarshalException.
		assertEquals(500, Services.post(reports + "Reports/jes/execJob", body).statusCode());
		String store = Files.readString(new File(services.profile.getParentFile(), "log-store.json").toPath());
		assertTrue(store.contains("executeJob") && store.contains("UnmarshalException"), store);
	}

	@Test
	void gatewayRoutesATokenToTheJobServiceOfItsClassAndRefusesAClassNoServiceRuns() throws Exception {
		// Unlike execJob, routeJobToken takes the token as a plain JSON object, not encrypted.
		String body = "{\"0\": {\"order\": 0, \"name\": \"jobToken\", \"value\": {\"jobClassName\": \"" + ReportJob.class.getName()
				+ "\", \"parameters\": {\"name\": \"Eve\", \"copies\": 3}}}}";
		String routeJobToken = Services.url(services.gatewayPort) + "ServiceStore/routeJobToken";
		assertEquals(200, Services.post(routeJobToken, body).statusCode());
		assertTrue(events("3 reports for Eve").contains("JobEvent:COMPLETED:3 reports for Eve"));
		// The same body naming a class that no service runs is refused with 500.
		assertEquals(500, Services.post(routeJobToken, body.replace(ReportJob.class.getName(), "org.example.reports.NoJob")).statusCode());
	}

	@Test
	void jobPoolRunsAJobAndFiresItsEvents() throws Exception {
		JobPool pool = client.getInstance(JobPool.class);
		// The job runs with the arguments "Ann" and 1 and an empty token, and the future is
		// awaited for at most 20 seconds.
		Object result = pool.submitJob(new ReportJob(), new Object[] { "Ann", 1 }, new JobToken()).get(20, TimeUnit.SECONDS);
		assertEquals("1 reports for Ann", result);
		assertTrue(events("1 reports for Ann").contains("JobEvent:COMPLETED:1 reports for Ann"));
	}
}
