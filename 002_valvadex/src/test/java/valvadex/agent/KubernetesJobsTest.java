/*
 * Starts the agent's Kubernetes jobs in one JVM against a KubeApiServer that serves the resources
 * under src/test/resources/kube, then checks the packs the jobs queue through SentPacks and the
 * caches that KubernetesAPIHelper fills. startStandIn writes the master and confbase configuration
 * into a kept temp home and points the agent at the server through system properties. It then
 * reloads Configure and starts SentPacks before any test runs. Jobs are started by their
 * getInstance calls and are never stopped here, so a job begun by one test keeps running for later
 * ones. Tests therefore poll with bounded sleeps, or wait in SentPacks.next, rather than rely on
 * test order.
 */
package valvadex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.CoreV1Event;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1Service;
import standin.kubeapi.KubeApiServer;
import valvadex.agent.conf.ConfbaseFileAsConfigmap;
import valvadex.agent.control.ControlHandler;
import valvadex.agent.control.kube.KubeEvents;
import valvadex.agent.counter.CountingExecutingManager;
import valvadex.agent.data.ObjectManifestSender;
import valvadex.agent.event.KubernetesEventListener;
import valvadex.agent.event.KubernetesLogListener;
import valvadex.agent.net.SentPacks;
import valvadex.agent.processor.ProcessorMeta;
import valvadex.agent.processor.ProcessorWorkload;
import valvadex.agent.scraper.ScraperCustomResource;
import valvadex.agent.scraper.ScraperCustomResourceDefinitions;
import valvadex.agent.scraper.ScraperEndpoints;
import valvadex.agent.scraper.ScraperIngress;
import valvadex.agent.scraper.ScraperPersistentVolume;
import valvadex.agent.scraper.ScraperPersistentVolumeClaim;
import valvadex.agent.scraper.ScraperService;
import valvadex.agent.scraper.ScraperWorkload;
import valvadex.agent.sender.tagcount.CustomResourceDefinitionSender;
import valvadex.agent.sender.tagcount.CustomResourceSender;
import valvadex.agent.sender.tagcount.SenderMeta;
import valvadex.agent.sender.tagcount.SenderWorkload;
import valvadex.agent.sender.tagcount.ContainerVolumeMappingSender;
import valvadex.agent.sender.tagcount.PodVolumeMappingSender;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.confbase.core.ConfigManager;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.KubeMasterCountPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.util.HashUtil;
import valvadex.util.StringKeyLinkedMap;

/**
 * The agent's Kubernetes jobs, each started from its own classes (as AgentBoot would once licensed)
 * against the Kubernetes API stand-in holding src/test/resources/kube; their results are the packs
 * queued for the collection server.
 */
class KubernetesJobsTest {
	/** Kept: the agent's threads write their logs into it until the JVM ends. */
	@TempDir(cleanup = CleanupMode.NEVER)
	static Path home;
	/**
	 * Shared by every test: created once in startStandIn and stopped in stopStandIn. compact is
	 * called on it to make the open watches see an expired history.
	 */
	static KubeApiServer api;

	@BeforeAll
	static void startStandIn() throws Exception {
		// The short intervals make the scrapers and senders act within the tests' polling windows.
		// events=BackOff lists the one reason whose event is expected to be raised as an
		// EventPack. confbase_backup_enabled goes with the ConfigMap backup that
		// confbaseFilesAreBackedUpInAConfigMap reads.
		Files.writeString(home.resolve("valvadex.master.conf"), String.join("\n", "cypher_level=0", "kubeapi_interval=300",
				"collect_volume_detail_interval=1000", "collect_workload_interval=1000", "count_interval=1000",
				"collect_cr_interval=1000", "collect_crd_interval=1000", "send_cr_interval=1000", "send_crd_interval=1000",
				"events=BackOff", "confbase_backup_enabled=true", ""));
		Files.createDirectories(home.resolve("confbase"));
		// This file's collect_interval=7000 line is the text that must later appear in the
		// backed-up ConfigMap.
		Files.writeString(home.resolve("confbase/node.conf"), "collect_interval=7000\n");
		// The same serviceaccount directory is handed to the server here and to the agent two
		// lines below, so both sides use one location.
		api = new KubeApiServer(new File("src/test/resources/kube"), home.resolve("serviceaccount").toFile(), 0);
		// These properties are set before the reload below so that the agent's configuration sees
		// this home and the server's actual port.
		System.setProperty("valvadex.home", home.toString());
		System.setProperty("valvadex.kube.serviceaccount", home.resolve("serviceaccount").toString());
		System.setProperty("valvadex.kube.url", "https://127.0.0.1:" + api.getPort());
		Configure.getInstance().reload();
		// Started before any job, so every pack a job queues can be found later with
		// SentPacks.next.
		SentPacks.start();
		// as App starts them, before any other job: the backup's first pass meets a fresh ConfigManager
		ConfigManager.getInstance();
		// ConfigManager is created on the line above this one, so the backup's first pass finds it
		// already in place.
		ConfbaseFileAsConfigmap.getInstance();
	}

	@AfterAll
	static void stopStandIn() {
		api.stop();
	}

	/**
	 * Returns the first queued TagCountPack of this category whose tag, as text, equals value. The
	 * null check on tags.get comes first, so toString is never called on a missing tag.
	 */
	static TagCountPack pack(String category, String tag, String value) {
		return SentPacks.next(TagCountPack.class, p -> category.equals(p.category) && p.tags.get(tag) != null
				&& value.equals(p.tags.get(tag).toString()));
	}

	/** Whether a statistic pack with this id whose columns hold the text is queued. */
	static boolean manifestSent(String id, String text) throws Exception {
		// columns is not public, so it is read by reflection; setAccessible must be called before
		// get.
		Field columns = StatGeneralPack.class.getDeclaredField("columns");
		columns.setAccessible(true);
		return SentPacks.next(StatGeneralPack.class, p -> {
			try {
				// The match is on the string form of the columns, so text may be any fragment,
				// such as a quoted JSON name pair.
				return id.equals(p.id) && String.valueOf(columns.get(p)).contains(text);
			} catch (IllegalAccessException e) {
				// A Predicate cannot throw a checked exception, so the reflective failure is
				// rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}) != null;
	}

	@Test
	void podListAndWatchMapVolumesAndReachThePodCache() throws Exception {
		KubernetesAPIHelper helper = KubernetesAPIHelper.getInstance();
		PodVolumeMappingSender.getInstance();
		ContainerVolumeMappingSender.getInstance();

		// The pod and container volume packs are built from the pods already held by the API
		// server, matched by pod name and by container name.
		TagCountPack pod = pack("kube_pod_volume_list{h1}", "podName", "web-7d9f-abcde");
		assertEquals("shop", pod.tags.getText("namespace"));
		assertTrue(pod.fields.get("volumeClaimNameList").toString().contains("web-data"));
		assertTrue(pod.fields.get("volumeHostPathList").toString().contains("/var/log/web"));
		TagCountPack container = pack("kube_container_volume_list{h1}", "containerName", "nginx");
		assertTrue(container.fields.toString().contains("/var/log/nginx"), container.toString());

		// A pod created after the first listing checks that the helper's watch, and not only its
		// initial list, reaches getAllPod.
		V1Pod added = new V1Pod().metadata(new V1ObjectMeta().name("batch-1").namespace("billing"))
				.spec(new V1PodSpec().addContainersItem(new V1Container().name("batch").image("batch:1")));
		new CoreV1Api(Configuration.getDefaultApiClient()).createNamespacedPod("billing", added, null, null, null, null);
		// The returned map is read again on each pass: toString takes the map's lock and prints
		// its current entries.
		StringKeyLinkedMap<V1Pod> cache = helper.getAllPod();
		// Up to 100 polls at 100 ms, so about 10 s, before the final assert.
		for (int i = 0; i < 100 && !cache.toString().contains("batch-1"); i++) {
			Thread.sleep(100);
		}
		assertTrue(cache.toString().contains("batch-1"));
	}

	@Test
	void aPodAndAServiceDeletedUnseenByTheirWatchesLeaveTheCachesWhenTheWatchesListAgain() throws Exception {
		KubernetesAPIHelper helper = KubernetesAPIHelper.getInstance();
		ScraperService.getInstance();
		// Waits until both caches hold entries, so their watches are running before batch-2 is
		// created.
		for (int i = 0; i < 100 && (helper.getAllPod().isEmpty() || helper.getAllService().isEmpty()); i++) {
			Thread.sleep(100);
		}
		CoreV1Api core = new CoreV1Api(Configuration.getDefaultApiClient());
		core.createNamespacedPod("billing", new V1Pod().metadata(new V1ObjectMeta().name("batch-2").namespace("billing"))
				.spec(new V1PodSpec().addContainersItem(new V1Container().name("batch").image("batch:2"))), null, null, null, null);
		core.createNamespacedService("billing", new V1Service().metadata(new V1ObjectMeta().name("batch-2").namespace("billing")),
				null, null, null, null);
		for (int i = 0; i < 100 && !(helper.getAllPod().toString().contains("batch-2") && helper.getAllService().toString().contains("batch-2")); i++) {
			Thread.sleep(100);
		}
		assertTrue(helper.getAllPod().toString().contains("batch-2") && helper.getAllService().toString().contains("batch-2"));
		// the watches, begun before, get the deletions as an expired history: they list again
		api.compact();
		// The raw call is executed and its response is closed unread, so no response body is
		// parsed.
		core.deleteNamespacedPodCall("batch-2", "billing", null, null, null, null, null, null, null).execute().close();
		core.deleteNamespacedServiceCall("batch-2", "billing", null, null, null, null, null, null, null).execute().close();
		// Loops while either cache still names batch-2. Concatenating both strings checks the two
		// caches with one contains.
		for (int i = 0; i < 100 && (helper.getAllPod().toString() + helper.getAllService()).contains("batch-2"); i++) {
			Thread.sleep(100);
		}
		assertFalse(helper.getAllPod().toString().contains("batch-2"));
		assertFalse(helper.getAllService().toString().contains("batch-2"));
	}

	@Test
	void workloadMetadataIsSentWhenCollectWorkloadIsOn() throws Exception {
		// Fails early if collect_workload is off, because the workload packs below are only
		// expected when it is on.
		assertTrue(Configure.getInstance().collect_workload);
		// The scraper, processor and sender are started together; each pack wait below covers
		// however long the chain takes.
		ScraperWorkload.getInstance();
		ProcessorWorkload.getInstance();
		SenderWorkload.getInstance();

		// Each workload kind is found by its own name tag. The deployment is also checked for the
		// namespace it came from.
		TagCountPack deployment = pack("kube_deployment", "deployName", "web");
		assertEquals("shop", deployment.tags.getText("namespace"));
		assertNotNull(pack("kube_replicaset", "replicaSetName", "web-7d9f"));
		assertNotNull(pack("kube_daemonset", "daemonSetName", "log-agent"));
		assertNotNull(pack("kube_statefulset", "statefulSetName", "ledger"));
		assertNotNull(pack("kube_cronjob", "cronJobName", "invoice-run"));
		assertNotNull(pack("kube_job", "jobName", "invoice-run-1"));
	}

	@Test
	void containerMetadataComesFromThePodCache() throws Exception {
		KubernetesAPIHelper.getInstance();
		// the sender sends what the processor holds, once a minute from its start
		for (int i = 0; i < 200 && ProcessorMeta.getInstance().getContainerMetaTagCountPacks().isEmpty(); i++) {
			Thread.sleep(100);
		}
		// Started only after ProcessorMeta holds container packs (up to 200 polls of 100 ms). Its
		// first send therefore already carries the nginx pack.
		SenderMeta.getInstance();

		TagCountPack nginx = pack("kube_container_meta", "containerName", "nginx");
		assertEquals("web-7d9f-abcde", nginx.tags.getText("podName"));
		assertEquals("nginx:1.25", nginx.tags.getText("image"));
		// The container's owner kind is ReplicaSet, as its pod web-7d9f-abcde belongs to replica
		// set web-7d9f.
		assertEquals("ReplicaSet", nginx.tags.getText("ownerKind"));
	}

	@Test
	void customResourceDefinitionsAndResourcesAreInventoried() throws Exception {
		ScraperCustomResourceDefinitions.getInstance();
		ScraperCustomResource.getInstance();
		CustomResourceDefinitionSender.getInstance();
		CustomResourceSender.getInstance();

		// The definition is matched by its full name and the resource by its own name; crdPlural
		// ties the resource back to its definition.
		TagCountPack crd = pack("kube_crd", "crdName", "backups.shop.example.com");
		assertEquals("Backup", crd.tags.getText("crdKind"));
		TagCountPack cr = pack("kube_cr", "crName", "nightly");
		assertEquals("shop", cr.tags.getText("crNamespace"));
		assertEquals("backups", cr.tags.getText("crdPlural"));
	}

	@Test
	void scrapersFillTheEndpointServiceIngressAndVolumeCaches() throws Exception {
		ScraperEndpoints.getInstance();
		ScraperService.getInstance();
		ScraperIngress.getInstance();
		ScraperPersistentVolume.getInstance();
		ScraperPersistentVolumeClaim.getInstance();
		KubernetesAPIHelper helper = KubernetesAPIHelper.getInstance();

		// Up to 200 polls at 100 ms, so about 20 s, until all five caches hold something. The
		// asserts then look for values taken from the resource files.
		for (int i = 0; i < 200 && (helper.getAllEndpoints().isEmpty() || helper.getAllService().isEmpty() || helper.getAllIngress().isEmpty()
				|| helper.getAllPersistentVolume().isEmpty() || helper.getAllPersistentVolumeClaim().isEmpty()); i++) {
			Thread.sleep(100);
		}
		assertTrue(helper.getAllEndpoints().toString().contains("10.1.0.5"));
		assertTrue(helper.getAllService().toString().contains("10.96.0.10"));
		assertTrue(helper.getAllIngress().toString().contains("shop.local"));
		assertTrue(helper.getAllPersistentVolume().toString().contains("pv-web"));
		assertTrue(helper.getAllPersistentVolumeClaim().toString().contains("web-data"));
	}

	@Test
	void eventsAreLoggedRaisedForListedReasonsAndCarryTheObjectManifest() throws Exception {
		KubernetesEventListener.getInstance();
		// Both timestamps are the current time, written by OffsetDateTime.toString in ISO-8601
		// form.
		String now = java.time.OffsetDateTime.now().toString();
		String json = "{'metadata': {'name': 'web-7d9f-abcde.1', 'namespace': 'shop'}, 'involvedObject': {'kind': 'Pod', 'name': 'web-7d9f-abcde',"
				+ " 'namespace': 'shop', 'uid': 'pod-web', 'apiVersion': 'v1'}, 'reason': 'BackOff', 'message': 'Back-off restarting failed container',"
				+ " 'type': 'Warning', 'count': 1, 'firstTimestamp': '" + now + "', 'lastTimestamp': '" + now + "', 'source': {'component': 'kubelet'}}";
		ApiClient client = Configuration.getDefaultApiClient();
		// The single quotes in the literal are swapped for double quotes before the client's JSON
		// reads the text into a CoreV1Event, which is then created in namespace shop.
		new CoreV1Api(client).createNamespacedEvent("shop", client.getJSON().deserialize(json.replace('\'', '"'), CoreV1Event.class),
				null, null, null, null);

		// The logged side: a kube_event TagCountPack whose text names the reason.
		TagCountPack log = SentPacks.next(TagCountPack.class, p -> "kube_event".equals(p.category));
		assertTrue(log.toString().contains("BackOff"), log.toString());
		// The raised side: an EventPack titled by the reason, expected because BackOff is listed
		// under events in the configuration.
		EventPack event = SentPacks.next(EventPack.class, p -> "BackOff".equals(p.title));
		// The message begins with the involved object's kind and name joined by a dash, then the
		// event message.
		assertTrue(event.message.startsWith("Pod-web-7d9f-abcde Back-off restarting"), event.message);
		// The involved pod's manifest must also be queued, as a pod_manifest statistic pack and as
		// a kube_object_manifest_list{h1} entry.
		assertTrue(manifestSent("pod_manifest", "web-7d9f-abcde"));
		assertNotNull(pack("kube_object_manifest_list{h1}", "name", "web-7d9f-abcde"));
	}

	@Test
	void eventsOfTheSameSecondAreAllListed() throws Exception {
		KubernetesAPIHelper.getInstance();
		ApiClient client = Configuration.getDefaultApiClient();
		// Two events for the same pod with the same lastTimestamp, differing only in their names.
		for (String name : new String[] { "a", "b" }) {
			String json = "{'metadata': {'name': 'ledger-0." + name + "', 'namespace': 'billing'}, 'involvedObject': {'kind': 'Pod',"
					+ " 'name': 'ledger-0', 'namespace': 'billing'}, 'reason': 'Pulled', 'count': 1, 'lastTimestamp': '2024-01-01T00:00:00Z'}";
			new CoreV1Api(client).createNamespacedEvent("billing", client.getJSON().deserialize(json.replace('\'', '"'), CoreV1Event.class),
					null, null, null, null);
		}
		ParamPack request = new ParamPack();
		request.put("namespace", new ListValue().add("billing"));
		// KubeEvents is called directly with the namespace list, and its events list must hold
		// both entries.
		assertEquals(2, ((ListValue) new KubeEvents().process(request).get("events")).size());
	}

	@Test
	void theEventsCommandListsAnEventWithoutACount() throws Exception {
		KubernetesAPIHelper.getInstance();
		String json = "{'metadata': {'name': 'web-7d9f-abcde.2', 'namespace': 'shop'}, 'involvedObject': {'kind': 'Pod', 'name': 'web-7d9f-abcde',"
				+ " 'namespace': 'shop'}, 'reason': 'Pulled', 'message': 'Image pulled', 'type': 'Normal'}";
		ApiClient client = Configuration.getDefaultApiClient();
		new CoreV1Api(client).createNamespacedEvent("shop", client.getJSON().deserialize(json.replace('\'', '"'), CoreV1Event.class),
				null, null, null, null);
		ParamPack ask = new ParamPack();
		// Id 48 lets the answer be picked out of the queued packs. The answer is recognised by
		// that id together with its response flag.
		ask.id = 48;
		ask.put("cmd", "events");
		// The request enters through ControlHandler rather than a direct KubeEvents call.
		ControlHandler.getInstance().add(ask);

		ParamPack answer = SentPacks.next(ParamPack.class, p -> p.id == 48 && p.response);
		assertTrue(String.valueOf(answer.get("events")).contains("Image pulled"), answer.toString());
	}

	@Test
	void objectManifestsAreSentOnceTheDayTurns() throws Exception {
		ScraperCustomResourceDefinitions.getInstance(); // the custom resources are sent by their definitions
		ObjectManifestSender sender = ObjectManifestSender.getInstance();
		// midnightMillis is private. Setting it to 0 makes the day appear already turned, which
		// the sender's manifest sending waits for.
		Field midnight = ObjectManifestSender.class.getDeclaredField("midnightMillis");
		midnight.setAccessible(true);
		midnight.setLong(sender, 0);

		assertTrue(manifestSent("service_manifest", "10.96.0.10"));
		assertTrue(manifestSent("pod_manifest", "invoice-0"));
		// The escaped quotes match a JSON name pair, so only the deployment named exactly web
		// counts.
		assertTrue(manifestSent("deployment_manifest", "\"name\":\"web\""));
		// a namespaced custom resource, 13 kinds (some 40 s) after the deployments: up to two waits of 30 s
		assertTrue(manifestSent("backups.shop.example.com_manifest", "nightly") || manifestSent("backups.shop.example.com_manifest", "nightly"));
	}

	@Test
	void confbaseFilesAreBackedUpInAConfigMap() throws Exception {
		CoreV1Api core = new CoreV1Api(Configuration.getDefaultApiClient());
		String data = null;
		// Up to 200 tries at 100 ms. Until the backup creates the ConfigMap, the read throws
		// ApiException, which is ignored so the loop tries again.
		for (int i = 0; i < 200 && data == null; i++) {
			Thread.sleep(100);
			try {
				data = String.valueOf(core.readNamespacedConfigMap("valvadex-confbase", "valvadex-monitoring", null).getData());
			} catch (io.kubernetes.client.openapi.ApiException notYet) {
			}
		}
		// String.valueOf turns a null data into the text "null", so a timeout fails the assert
		// with a message instead of a NullPointerException.
		assertTrue(String.valueOf(data).contains("collect_interval=7000"), data);
	}

	@Test
	void containerLogLinesAreReadByTheContainersName() {
		KubernetesLogListener.getInstance();
		// Log lines are matched by the container id tag, and the line's text is in the message
		// field.
		TagCountPack line = pack("container_log", "containerid", "c0ffee01");
		assertEquals("GET /", line.fields.getText("message"));
	}

	@Test
	void logLinesOfAPodWithoutOwnerCarryItsNamespace() {
		KubernetesLogListener.getInstance();
		// The pod behind this container has no owner, yet the line still carries the pod's
		// namespace.
		TagCountPack line = pack("container_log", "containerid", "c0ffee02");
		assertEquals("billing", line.tags.getText("namespace"));
	}

	@Test
	void theMasterCountPackCarriesTheClusterTotals() {
		KubernetesAPIHelper.getInstance();
		ScraperService.getInstance();
		CountingExecutingManager.getInstance();
		// the stand-in's pods run on node-1 and node-2, one container each with its own image; one service
		KubeMasterCountPack count = SentPacks.next(KubeMasterCountPack.class, p -> p.total_host_num == 2 && p.total_service_num == 1);
		assertNotNull(count);
		// Image counts are keyed by HashUtil.hash of the image text; exactly one container runs
		// this image.
		assertEquals(1, count.image_container_num.get(HashUtil.hash("nginx:1.25")));
		// Each container has its own image, so the image total equals the container total.
		assertEquals(count.total_image_num, count.total_container_num);
	}

	@Test
	void helperMainPrintsThePodCount() {
		// System.out is swapped for a buffer while main runs and is restored in finally, so a
		// failure in main does not leave later output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			KubernetesAPIHelper.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// (?s) lets .* cross line breaks. A count of 2 or 3 allows for batch-1, which
		// podListAndWatchMapVolumesAndReachThePodCache creates, depending on whether that test
		// runs first.
		assertTrue(printed.toString().matches("(?s).*POD LIST SIZE:[23]\\R.*"), printed.toString());
	}
}
