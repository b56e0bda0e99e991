package valvadex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodSpec;
import standin.kubeapi.KubeApiServer;
import valvadex.agent.net.SentPacks;
import valvadex.agent.sender.tagcount.ContainerVolumeMappingSender;
import valvadex.agent.sender.tagcount.PodVolumeMappingSender;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.StringKeyLinkedMap;

/**
 * The agent's Kubernetes jobs, each started from its own classes (as AgentBoot would once licensed)
 * against the Kubernetes API stand-in holding src/test/resources/kube; their results are the packs
 * queued for the collection server.
 */
class KubernetesJobsTest {
	static final long WAIT = 20000;

	@TempDir
	static Path home;
	static KubeApiServer api;

	@BeforeAll
	static void startStandIn() throws Exception {
		Files.writeString(home.resolve("valvadex.master.conf"), String.join("\n", "cypher_level=0", "kubeapi_interval=300",
				"collect_volume_detail_interval=1000", "collect_workload_interval=1000", "count_interval=1000",
				"collect_cr_interval=1000", "events=BackOff", "confbase_backup_enabled=true", ""));
		api = new KubeApiServer(new File("src/test/resources/kube"), home.resolve("serviceaccount").toFile(), 0);
		System.setProperty("valvadex.home", home.toString());
		System.setProperty("valvadex.kube.serviceaccount", home.resolve("serviceaccount").toString());
		System.setProperty("valvadex.kube.url", "https://127.0.0.1:" + api.getPort());
		Configure.getInstance().reload();
		SentPacks.start();
	}

	@AfterAll
	static void stopStandIn() {
		api.stop();
	}

	static List<TagCountPack> packs(String category, String tag, String value) throws InterruptedException {
		return SentPacks.await(TagCountPack.class, p -> category.equals(p.category) && p.tags.get(tag) != null
				&& value.equals(p.tags.get(tag).toString()), WAIT);
	}

	@Test
	void podListAndWatchMapVolumesAndReachThePodCache() throws Exception {
		KubernetesAPIHelper helper = KubernetesAPIHelper.getInstance();
		PodVolumeMappingSender.getInstance();
		ContainerVolumeMappingSender.getInstance();

		TagCountPack pod = packs("kube_pod_volume_list{h1}", "podName", "web-7d9f-abcde").get(0);
		assertEquals("shop", pod.tags.getText("namespace"));
		assertTrue(pod.fields.get("volumeClaimNameList").toString().contains("web-data"));
		assertTrue(pod.fields.get("volumeHostPathList").toString().contains("/var/log/web"));
		TagCountPack container = packs("kube_container_volume_list{h1}", "containerName", "nginx").get(0);
		assertTrue(container.fields.toString().contains("/var/log/nginx"), container.toString());

		V1Pod added = new V1Pod().metadata(new V1ObjectMeta().name("batch-1").namespace("billing"))
				.spec(new V1PodSpec().addContainersItem(new V1Container().name("batch").image("batch:1")));
		new CoreV1Api(Configuration.getDefaultApiClient()).createNamespacedPod("billing", added, null, null, null, null);
		StringKeyLinkedMap<V1Pod> cache = helper.getAllPod();
		for (int i = 0; i < 100 && !cache.toString().contains("batch-1"); i++) {
			Thread.sleep(100);
		}
		assertTrue(cache.toString().contains("batch-1"));
		assertFalse(cache.toString().contains("nonexistent"));
	}
}
