/*
 * Runs a background daemon thread that periodically snapshots the cluster's deployments, jobs,
 * cron jobs, replica sets, stateful sets and daemon sets into lists of TagCountPack, one pack per
 * object. getInstance creates and starts the single thread on first use. run waits for
 * configuration, aligns its start to a count-interval boundary, and then repeatedly calls each
 * enabled process method with a timestamp floored to the collection interval. Each process method
 * reads its objects from KubernetesAPIHelper, builds a new list, and swaps it into a static field
 * through its setter. Other code reads the newest complete list through the getters.
 */
package valvadex.agent.processor;

import io.kubernetes.client.openapi.models.V1CronJob;
import io.kubernetes.client.openapi.models.V1CronJobSpec;
import io.kubernetes.client.openapi.models.V1CronJobStatus;
import io.kubernetes.client.openapi.models.V1DaemonSet;
import io.kubernetes.client.openapi.models.V1DaemonSetSpec;
import io.kubernetes.client.openapi.models.V1DaemonSetStatus;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1DeploymentSpec;
import io.kubernetes.client.openapi.models.V1DeploymentStatus;
import io.kubernetes.client.openapi.models.V1DeploymentStrategy;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1JobSpec;
import io.kubernetes.client.openapi.models.V1JobStatus;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1ReplicaSet;
import io.kubernetes.client.openapi.models.V1ReplicaSetSpec;
import io.kubernetes.client.openapi.models.V1ReplicaSetStatus;
import io.kubernetes.client.openapi.models.V1StatefulSet;
import io.kubernetes.client.openapi.models.V1StatefulSetSpec;
import io.kubernetes.client.openapi.models.V1StatefulSetStatus;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.agent.util.ParseUtil;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class ProcessorWorkload extends Thread {
	/**
	 * Lazily created singleton, guarded by the synchronized getInstance; it stays null until the
	 * first call, which also starts the thread.
	 */
	private static ProcessorWorkload instance;
	/**
	 * Category names stamped on each pack so consumers can tell which kind of workload a pack
	 * describes; the replication controller name is declared alongside the others.
	 */
	private static final String CATEGORY_NAME_DEPLOY = "kube_deployment";
	private static final String CATEGORY_NAME_REPLICASET = "kube_replicaset";
	private static final String CATEGORY_NAME_DAEMONSET = "kube_daemonset";
	private static final String CATEGORY_NAME_STATEFULSET = "kube_statefulset";
	private static final String CATEGORY_NAME_CRONJOB = "kube_cronjob";
	private static final String CATEGORY_NAME_JOB = "kube_job";
	private static final String CATEGORY_NAME_REPLICATIONCONTROLLER = "kube_replicationcontroller";


	/**
	 * Supplies the PCODE and OID copied into every pack built in this class.
	 */
	private final SecurityMaster secu = SecurityMaster.getInstance();
	/**
	 * Latest snapshot lists, one per workload kind. They are static and shared across all readers.
	 * Each cycle replaces the whole list reference rather than adding to the old list, so a reader
	 * holding a list keeps a complete earlier snapshot.
	 */
	private static List<TagCountPack> DeployTagCountPacks = new ArrayList<>();
	private static List<TagCountPack> CronJobTagCountPacks = new ArrayList<>();
	private static List<TagCountPack> JobTagCountPacks = new ArrayList<>();
	private static List<TagCountPack> DaemonSetTagCountPacks = new ArrayList<>();
	private static List<TagCountPack> StatefulSetTagCountPacks = new ArrayList<>();
	private static List<TagCountPack> ReplicaSetTagCountPacks = new ArrayList<>();

	/**
	 * Private so that instances come only from getInstance, which names, daemonizes and starts the
	 * thread.
	 */
	private ProcessorWorkload() {

	}

	/**
	 * Synchronized so that concurrent first callers cannot create and start two collector threads.
	 * The daemon flag lets the JVM exit without waiting for the endless run loop.
	 */
	public synchronized static ProcessorWorkload getInstance() {
		if (instance == null) {
			instance = new ProcessorWorkload();
			instance.setName("ValvaDex-Workload-Processor");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Returns the current shared list itself, not a copy. A later cycle replaces the field and
	 * does not clear this list, so callers see one cycle's data.
	 */
	public List<TagCountPack> getDeployTagCountPacks() {
		return DeployTagCountPacks;
	}

	/**
	 * Replaces the shared reference wholesale; the process methods call it only after a full list
	 * has been built.
	 */
	public void setDeployTagCountPacks(List<TagCountPack> deployTagCountPacks) {
		DeployTagCountPacks = deployTagCountPacks;
	}

	public List<TagCountPack> getDaemonSetTagCountPacks() {
		return DaemonSetTagCountPacks;
	}

	public void setDaemonSetTagCountPacks(List<TagCountPack> daemonSetTagCountPacks) {
		DaemonSetTagCountPacks = daemonSetTagCountPacks;
	}

	public List<TagCountPack> getStatefulSetTagCountPacks() {
		return StatefulSetTagCountPacks;
	}

	public void setStatefulSetTagCountPacks(List<TagCountPack> statefulSetTagCountPacks) {
		StatefulSetTagCountPacks = statefulSetTagCountPacks;
	}

	public List<TagCountPack> getReplicaSetTagCountPacks() {
		return ReplicaSetTagCountPacks;
	}

	public void setReplicaSetTagCountPacks(List<TagCountPack> replicaSetTagCountPacks) {
		ReplicaSetTagCountPacks = replicaSetTagCountPacks;
	}

	public List<TagCountPack> getCronJobTagCountPacks() {
		return CronJobTagCountPacks;
	}

	public void setCronJobTagCountPacks(List<TagCountPack> cronJobTagCountPacks) {
		CronJobTagCountPacks = cronJobTagCountPacks;
	}

	public List<TagCountPack> getJobTagCountPacks() {
		return JobTagCountPacks;
	}

	public void setJobTagCountPacks(List<TagCountPack> jobTagCountPacks) {
		JobTagCountPacks = jobTagCountPacks;
	}

	@Override
	public void run() {
		// The configuration must be initialised before any interval or collection flag is read, so
		// waitForInit blocks first.
		Configure conf = Configure.getInstance();
		conf.waitForInit();

		// count_interval is in milliseconds, and sleepx takes whole seconds, so the value is
		// divided by 1000. For example, 5000 ms aligns the first cycle to an epoch second that is
		// a multiple of 5.
		sleepx(conf.count_interval / 1000);
		// The flooring interval is captured once here, before the loop. The sleep below reads
		// conf.collect_workload_interval again on each pass.
		int interval = conf.collect_workload_interval;
		for (; ; ) {
			// Floors the current time to the interval so that every pack from one cycle shares a
			// bucketed timestamp. With an interval of 10000 ms, a time of 123456 becomes 12 *
			// 10000 = 120000.
			long time = DateUtil.currentTime() / interval *interval;

			try {

				// The collection flags are read again each cycle, so turning a kind on or off
				// takes effect on the next pass without a restart. Every collect_ flag is a
				// separate if, so any mix of kinds may run.
				if(Configure.getInstance().collect_deployment)
					processDeployments(time);
				if(Configure.getInstance().collect_job)
					processJobs(time);
				if(Configure.getInstance().collect_cronjob)
					processCronJobs(time);
				if(Configure.getInstance().collect_replicaset)
					processReplicaSet(time);
				if(Configure.getInstance().collect_statefulset)
					processStatefulSet(time);
				if(Configure.getInstance().collect_daemonset)
					processDaemonSet(time);


				// Sleeps a full interval after the work finishes, so the real period is the
				// interval plus the time spent collecting; the floor above still buckets the
				// timestamps.
				ThreadUtil.sleep(conf.collect_workload_interval);
			} catch (Exception e) {
				ThreadUtil.sleep(conf.collect_workload_interval);
				Logger.println(getClass(), e);
			}
		}
	}

	/**
	 * Blocks until the wall clock reaches an epoch second divisible by interval, which is given in
	 * seconds. It first waits a fixed 2 s, then polls every 200 ms so that no whole second is
	 * skipped. For example, with interval 5 it returns at second 1005 rather than 1003.
	 */
	static void sleepx(int interval) {
		ThreadUtil.sleep(2000);
		for (; ; ) {
			long now = DateUtil.currentTime() / 1000;
			// now / interval * interval equals now only when now is an exact multiple of interval,
			// because integer division truncates.
			if (now == now / interval * interval) {
				return;
			}
			ThreadUtil.sleep(200);
		}
	}

	/**
	 * Builds one pack per job, with name, namespace and UID tags plus status and spec values, then
	 * swaps the list in.
	 */
	private void processJobs(long time) throws Exception {
		List<TagCountPack> packs = new ArrayList<>();
		StringKeyLinkedMap<V1Job> v1JobStringKeyLinkedMap = KubernetesAPIHelper.getInstance().getAllJob();
		// An empty result returns before the setter runs, so the previous job list stays published
		// rather than being cleared.
		if(v1JobStringKeyLinkedMap.isEmpty()) return;
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1Job>> entries = v1JobStringKeyLinkedMap.entries();
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<V1Job> entry = entries.nextElement();
			V1Job v1Job = entry.getValue();
			V1ObjectMeta v1JobMetadata = v1Job.getMetadata();
			// Objects without metadata have no name or UID to tag, so they are left out of the
			// snapshot.
			if(v1JobMetadata == null) continue;

			TagCountPack pack = new TagCountPack();
			pack.time = time;
			pack.pcode = secu.PCODE;
			pack.oid = secu.OID;
			pack.category = CATEGORY_NAME_JOB;

			String jobName = v1JobMetadata.getName();
			String jobNamespace = v1JobMetadata.getNamespace();
			String jobUid = v1JobMetadata.getUid();

			pack.tags.put("jobName", jobName);
			pack.tags.put("namespace", jobNamespace);
			pack.tags.put("jobUid", jobUid);

			if (v1JobMetadata.getCreationTimestamp() != null) {
				// toEpochSecond drops sub-second precision, and multiplying by 1000 gives epoch
				// milliseconds for both creationTime and the age text.
				long creationTimeMillis = v1JobMetadata.getCreationTimestamp().toEpochSecond() * 1000;
				pack.put("creationTime", creationTimeMillis);
				String ageFormatted = ParseUtil.formatAge(creationTimeMillis);
				pack.put("age", ageFormatted);
			}

			List<V1OwnerReference> ownerReferences = v1JobMetadata.getOwnerReferences();
			if (ownerReferences != null && !ownerReferences.isEmpty()) {

				// Every owner writes the same three tag keys, so with several owners the tags end
				// up holding the last reference in the list.
				for (V1OwnerReference ownerReference : ownerReferences) {
					String ownerKind = ownerReference.getKind();
					String ownerName = ownerReference.getName();
					String ownerUid = ownerReference.getUid();
					pack.tags.put("ownerKind", ownerKind);
					pack.tags.put("ownerName", ownerName);
					pack.tags.put("ownerUid", ownerUid);
				}
			}

			V1JobStatus jobStatus = v1Job.getStatus();
			// A missing status or counter is reported as 0, so a new job without status still
			// yields numeric fields.
			int succeededPods = (jobStatus != null && jobStatus.getSucceeded() != null) ? jobStatus.getSucceeded() : 0;
			int failedPods = (jobStatus != null && jobStatus.getFailed() != null) ? jobStatus.getFailed() : 0;
			// completionTime is put even when null, so the key is present on every job pack
			// whether or not the job has finished.
			String completionTime = (jobStatus != null && jobStatus.getCompletionTime() != null) ? jobStatus.getCompletionTime().toString() : null;
			pack.put("succeededPods", succeededPods);
			pack.put("failedPods", failedPods);
			pack.put("completionTime", completionTime);

			V1JobSpec jobSpec = v1Job.getSpec();
			if(jobSpec != null ){
				// When a spec field is null, fixed defaults are substituted (1, 1, 6 and 0), so
				// the pack always carries all four numbers whenever a spec exists. When the spec
				// itself is null, none of the four keys are put.
				int parallelism = (jobSpec.getParallelism() != null) ? jobSpec.getParallelism() :1;
				int completions = (jobSpec.getCompletions() != null) ? jobSpec.getCompletions() : 1;
				int backoffLimit = (jobSpec.getBackoffLimit() != null) ? jobSpec.getBackoffLimit() : 6;
				long activeDeadlineSeconds = (jobSpec.getActiveDeadlineSeconds() != null) ? jobSpec.getActiveDeadlineSeconds() : 0;

				pack.put("parallelism", parallelism);
				pack.put("completions", completions);
				pack.put("backoffLimit", backoffLimit);
				pack.put("activeDeadlineSeconds", activeDeadlineSeconds);
			}
			packs.add(pack);
		}
		setJobTagCountPacks(packs);
	}


	/**
	 * Builds one pack per cron job, carrying identity tags, creation age, last schedule and
	 * success times, and whichever schedule settings are set.
	 */
	private void processCronJobs(long time) throws Exception {
		List<TagCountPack> packs = new ArrayList<>();
		StringKeyLinkedMap<V1CronJob> v1CronJobStringKeyLinkedMap = KubernetesAPIHelper.getInstance().getAllCronJob();
		// As with jobs, an empty map keeps the earlier cron job list published.
		if(v1CronJobStringKeyLinkedMap.isEmpty()) return;
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1CronJob>> entries = v1CronJobStringKeyLinkedMap.entries();
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<V1CronJob> entry = entries.nextElement();
			V1CronJob v1CronJob = entry.getValue();
			V1ObjectMeta v1CronJobMetadata = v1CronJob.getMetadata(); // 메타 데이터
			if(v1CronJobMetadata == null) continue;

			TagCountPack pack = new TagCountPack();
			pack.time = time;
			pack.pcode = secu.PCODE;
			pack.oid = secu.OID;
			pack.category = CATEGORY_NAME_CRONJOB;

			String cronJobName = v1CronJobMetadata.getName();
			String cronJobNamespace = v1CronJobMetadata.getNamespace();
			String cronJobUid = v1CronJobMetadata.getUid();
			V1CronJobSpec v1CronJobSpec = v1CronJob.getSpec();

			pack.tags.put("cronJobName", cronJobName);
			pack.tags.put("namespace", cronJobNamespace);
			pack.tags.put("cronJobUid", cronJobUid);


			if (v1CronJobMetadata.getCreationTimestamp() != null) {
				long creationTimeMillis = v1CronJobMetadata.getCreationTimestamp().toEpochSecond() * 1000;
				pack.put("creationTime", creationTimeMillis);
				String ageFormatted = ParseUtil.formatAge(creationTimeMillis);
				pack.put("age", ageFormatted);
			}

			V1CronJobStatus cronJobStatus = v1CronJob.getStatus();
			// The last-schedule and last-success timestamps are stored as their toString text, or
			// null when absent. Both keys are put on every cron job pack.
			String lastScheduleTime = (cronJobStatus != null && cronJobStatus.getLastScheduleTime() != null) ? cronJobStatus.getLastScheduleTime().toString() : null;
			String lastSuccessfulTime = (cronJobStatus != null && cronJobStatus.getLastSuccessfulTime() != null) ? cronJobStatus.getLastSuccessfulTime().toString() : null;

			pack.put("lastScheduleTime", lastScheduleTime);
			pack.put("lastSuccessfulTime", lastSuccessfulTime);

			if (v1CronJobSpec != null) {
				String cronJobSpecSchedule = v1CronJobSpec.getSchedule();
				pack.put("cronJobSpecSchedule", cronJobSpecSchedule);

				// Unlike in processJobs, the optional spec values get no defaults: each key is put
				// only when the field is set, so consumers must allow for missing keys.
				Integer successfulJobsHistoryLimit = v1CronJobSpec.getSuccessfulJobsHistoryLimit();
				if (successfulJobsHistoryLimit != null) {
					pack.put("successfulJobsHistoryLimit", successfulJobsHistoryLimit.intValue());
				}

				Integer failedJobsHistoryLimit = v1CronJobSpec.getFailedJobsHistoryLimit();
				if (failedJobsHistoryLimit != null) {
					pack.put("failedJobsHistoryLimit", failedJobsHistoryLimit.intValue());
				}

				String concurrencyPolicy = v1CronJobSpec.getConcurrencyPolicy();
				if (concurrencyPolicy != null) pack.put("concurrencyPolicy", concurrencyPolicy);

				Long startingDeadlineSeconds = v1CronJobSpec.getStartingDeadlineSeconds();
				if (startingDeadlineSeconds != null) pack.put("startingDeadlineSeconds", startingDeadlineSeconds.longValue());
			}
			packs.add(pack);
		}
		setCronJobTagCountPacks(packs);
	}


	/**
	 * Builds one pack per deployment with replica counters, creation time, age, selector text and
	 * strategy type. Deployment tags are set through putTag, whereas processJobs and
	 * processCronJobs write to pack.tags directly.
	 */
	private void processDeployments(long time) throws Exception {
		List<TagCountPack> packs = new ArrayList<>();
		StringKeyLinkedMap<V1Deployment> v1DeploymentStringKeyLinkedMap = KubernetesAPIHelper.getInstance().getAllDeployment();
		if(v1DeploymentStringKeyLinkedMap.isEmpty()) return;
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1Deployment>> entries = v1DeploymentStringKeyLinkedMap.entries();
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<V1Deployment> entry = entries.nextElement();
			V1Deployment v1Deployment = entry.getValue();
			V1ObjectMeta v1DeploymentMetadata = v1Deployment.getMetadata();
			if(v1DeploymentMetadata == null) continue;
			TagCountPack pack = new TagCountPack();
			pack.time = time;
			pack.pcode = secu.PCODE;
			pack.oid = secu.OID;
			pack.category = CATEGORY_NAME_DEPLOY;

			V1DeploymentStatus v1DeploymentStatus = v1Deployment.getStatus(); // 상태 정보
			V1DeploymentSpec v1DeploymentSpec = v1Deployment.getSpec();  // 배포 설정
			String deployName = v1DeploymentMetadata.getName();
			String deployNamespace = v1DeploymentMetadata.getNamespace();
			String deployUid = v1DeploymentMetadata.getUid();

			pack.putTag("deployName", deployName);
			pack.putTag("namespace", deployNamespace);
			pack.putTag("deployUid", deployUid);

			// The five replica counters are written only when both status and spec exist, and each
			// missing counter within them becomes 0. If either object is null, none of the five
			// keys appear.
			if (v1DeploymentStatus != null && v1DeploymentSpec != null) {
				if(v1DeploymentStatus.getReadyReplicas() != null) {
					Integer deployReadyReplicas = v1DeploymentStatus.getReadyReplicas();
					pack.put("deployReadyReplicas", deployReadyReplicas.intValue());
				}
				else  pack.put("deployReadyReplicas", 0);

				if (v1DeploymentSpec.getReplicas() != null) {
					Integer deployTotalReplicas = v1DeploymentSpec.getReplicas();
					pack.put("deployTotalReplicas", deployTotalReplicas.intValue());
				}
				else  pack.put("deployTotalReplicas", 0);

				if (v1DeploymentStatus.getUpdatedReplicas() != null) {
					Integer deployUpdatedReplicas = v1DeploymentStatus.getUpdatedReplicas();
					pack.put("deployUpdatedReplicas", deployUpdatedReplicas.intValue());
				}
				else  pack.put("deployUpdatedReplicas", 0);

				if (v1DeploymentStatus.getAvailableReplicas() != null) {
					Integer deployAvailableReplicas = v1DeploymentStatus.getAvailableReplicas();
					pack.put("deployAvailableReplicas", deployAvailableReplicas.intValue());
				}
				else  pack.put("deployAvailableReplicas", 0);

				if (v1DeploymentStatus.getUnavailableReplicas() != null) {
					Integer deployUnavailableReplicas = v1DeploymentStatus.getUnavailableReplicas();
					pack.put("deployUnavailableReplicas", deployUnavailableReplicas.intValue());
				}
				else  pack.put("deployUnavailableReplicas", 0);
			}
			if (v1DeploymentMetadata.getCreationTimestamp() != null) {
				long creationTimeMillis = v1DeploymentMetadata.getCreationTimestamp().toEpochSecond() * 1000;
				// The creation time key here is deployCreationTime, not the creationTime used by
				// the other kinds, while the age text shares the plain age key.
				pack.put("deployCreationTime", creationTimeMillis);
				String ageFormatted = ParseUtil.formatAge(creationTimeMillis);
				pack.put("age", ageFormatted);
			}

			if(v1DeploymentSpec!= null && v1DeploymentSpec.getSelector() != null){
				// The matchLabels map becomes a single comma-separated string such as app=web; a
				// selector without matchLabels yields an empty string.
				String deploySelector = formatSelector(v1DeploymentSpec.getSelector().getMatchLabels());
				pack.put("deploySelector", deploySelector);
			}

			if(v1DeploymentSpec!= null && v1DeploymentSpec.getStrategy() != null){
				V1DeploymentStrategy v1DeploymentSpecStrategy = v1DeploymentSpec.getStrategy();
				if(v1DeploymentSpecStrategy != null ){
					String deployStrategy = v1DeploymentSpecStrategy.getType();
					pack.put("deployStrategy", deployStrategy);
				}
			}
			packs.add(pack);
		}
		setDeployTagCountPacks(packs);
	}

	/**
	 * Builds one pack per replica set, with owner tags, replica counters and creation time, then
	 * swaps the list in.
	 */
	private void processReplicaSet(long time) throws Exception {
		List<TagCountPack> packs = new ArrayList<>();
		StringKeyLinkedMap<V1ReplicaSet> v1ReplicaSetMap = KubernetesAPIHelper.getInstance().getAllReplicaSetList();
		// An empty result leaves the previous replica set list in place.
		if(v1ReplicaSetMap.isEmpty()) return;
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1ReplicaSet>> entries = v1ReplicaSetMap.entries();
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<V1ReplicaSet> entry = entries.nextElement();
			V1ReplicaSet replicaSet = entry.getValue();
			V1ObjectMeta metadata = replicaSet.getMetadata();
			if(metadata == null) continue;

			TagCountPack pack = new TagCountPack();
			pack.time = time;
			pack.pcode = secu.PCODE;
			pack.oid = secu.OID;
			pack.category = CATEGORY_NAME_REPLICASET;

			String replicaSetName = metadata.getName();
			String namespace = metadata.getNamespace();
			String replicaSetUid = metadata.getUid();

			pack.putTag("replicaSetName", replicaSetName);
			pack.putTag("namespace", namespace);
			pack.putTag("replicaSetUid", replicaSetUid);

			if (metadata.getCreationTimestamp() != null) {
				long creationTimeMillis = metadata.getCreationTimestamp().toEpochSecond() * 1000;
				pack.put("creationTime", creationTimeMillis);
				String ageFormatted = ParseUtil.formatAge(creationTimeMillis);
				pack.put("age", ageFormatted);
			}

			List<V1OwnerReference> ownerReferences = metadata.getOwnerReferences();
			if (ownerReferences != null && !ownerReferences.isEmpty()) {
				V1OwnerReference owner = ownerReferences.get(0); // 첫 번째 소유자 참조만 사용
				// Only one owner is tagged here, whereas processJobs ends up keeping the last
				// owner; consumers should not assume the same rule across kinds.
				pack.putTag("ownerKind", owner.getKind());
				pack.putTag("ownerName", owner.getName());
				pack.putTag("ownerUid", owner.getUid());
			}

			V1ReplicaSetSpec spec = replicaSet.getSpec();
			V1ReplicaSetStatus status = replicaSet.getStatus();

			// Unlike the deployment counters, these three are always present and fall back to 0
			// when the spec, the status or the field itself is null.
			pack.put("replicaSetReplicas", (spec != null && spec.getReplicas() != null) ? spec.getReplicas() : 0);
			pack.put("replicaSetReadyReplicas", (status != null && status.getReadyReplicas() != null) ? status.getReadyReplicas() : 0);
			pack.put("replicaSetAvailableReplicas", (status != null && status.getAvailableReplicas() != null) ? status.getAvailableReplicas() : 0);

			// The same seconds-truncated millisecond value is also put under
			// replicaSetCreationTime, next to the generic creationTime key set above.
			if (metadata.getCreationTimestamp() != null) {
				long creationTimeMillis = metadata.getCreationTimestamp().toEpochSecond() * 1000;
				pack.put("replicaSetCreationTime", creationTimeMillis);
			}
			packs.add(pack);
		}
		setReplicaSetTagCountPacks(packs);
	}

	/**
	 * Builds one pack per daemon set, holding six scheduling counters, creation time, age and
	 * selector.
	 */
	private void processDaemonSet(long time) throws Exception {
		List<TagCountPack> packs = new ArrayList<>();
		StringKeyLinkedMap<V1DaemonSet> v1DaemonSetMap = KubernetesAPIHelper.getInstance().getAllDaemonSetList();
		// An empty result leaves the previous daemon set list in place.
		if(v1DaemonSetMap.isEmpty()) return;
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1DaemonSet>> entries = v1DaemonSetMap.entries();
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<V1DaemonSet> entry = entries.nextElement();
			V1DaemonSet daemonSet = entry.getValue();
			V1ObjectMeta metadata = daemonSet.getMetadata();

			if(metadata == null) continue;

			TagCountPack pack = new TagCountPack();
			pack.time = time;
			pack.pcode = secu.PCODE;
			pack.oid = secu.OID;
			pack.category = CATEGORY_NAME_DAEMONSET;

			String daemonSetName = metadata.getName();
			String namespace = metadata.getNamespace();
			String daemonSetUid = metadata.getUid();

			pack.putTag("daemonSetName", daemonSetName);
			pack.putTag("namespace", namespace);
			pack.putTag("daemonSetUid", daemonSetUid);

			if (metadata.getCreationTimestamp() != null) {
				long creationTimeMillis = metadata.getCreationTimestamp().toEpochSecond() * 1000;
				pack.put("creationTime", creationTimeMillis);
				String ageFormatted = ParseUtil.formatAge(creationTimeMillis);
				pack.put("age", ageFormatted);
			}

			V1DaemonSetSpec spec = daemonSet.getSpec();
			V1DaemonSetStatus status = daemonSet.getStatus();

			// Each of the six counters is put on every pack and becomes 0 when the status or that
			// field is null, so consumers always get the full set of keys.
			pack.put("currentNumberScheduled", (status != null && status.getCurrentNumberScheduled() != null) ? status.getCurrentNumberScheduled() : 0);
			pack.put("desiredNumberScheduled", (status != null && status.getDesiredNumberScheduled() != null) ? status.getDesiredNumberScheduled() : 0);
			pack.put("numberReady", (status != null && status.getNumberReady() != null) ? status.getNumberReady() : 0);
			pack.put("numberAvailable", (status != null && status.getNumberAvailable() != null) ? status.getNumberAvailable() : 0);
			pack.put("numberMisscheduled", (status != null && status.getNumberMisscheduled() != null) ? status.getNumberMisscheduled() : 0);
			pack.put("updatedNumberScheduled", (status != null && status.getUpdatedNumberScheduled() != null) ? status.getUpdatedNumberScheduled() : 0);

			if (metadata.getCreationTimestamp() != null) {
				long creationTimeMillis = metadata.getCreationTimestamp().toEpochSecond() * 1000;
				// Repeats the creation time under a daemon-set-specific key, alongside the generic
				// creationTime key.
				pack.put("daemonSetCreationTime", creationTimeMillis);
			}

			// A selector is recorded only when the spec and its selector exist; an empty label map
			// gives an empty string, not a missing key.
			if (spec != null && spec.getSelector() != null) {
				String selector = formatSelector(spec.getSelector().getMatchLabels());
				pack.put("daemonSetSelector", selector);
			}

			packs.add(pack);
		}
		setDaemonSetTagCountPacks(packs);
	}

	/**
	 * Builds one pack per stateful set, holding the desired and observed replica counts, creation
	 * time, age and selector.
	 */
	private void processStatefulSet(long time) throws Exception {
		List<TagCountPack> packs = new ArrayList<>();
		StringKeyLinkedMap<V1StatefulSet> v1StatefulSetMap = KubernetesAPIHelper.getInstance().getAllStatefulSetList();
		// An empty result leaves the previous stateful set list in place.
		if(v1StatefulSetMap.isEmpty()) return;
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1StatefulSet>> entries = v1StatefulSetMap.entries();
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<V1StatefulSet> entry = entries.nextElement();
			V1StatefulSet statefulSet = entry.getValue();
			V1ObjectMeta metadata = statefulSet.getMetadata();
			if(metadata == null) continue;

			TagCountPack pack = new TagCountPack();
			pack.time = time;
			pack.pcode = secu.PCODE;
			pack.oid = secu.OID;
			pack.category = CATEGORY_NAME_STATEFULSET;

			String statefulSetName = metadata.getName();
			String namespace = metadata.getNamespace();
			String statefulSetUid = metadata.getUid();

			pack.putTag("statefulSetName", statefulSetName);
			pack.putTag("namespace", namespace);
			pack.putTag("statefulSetUid", statefulSetUid);

			if (metadata.getCreationTimestamp() != null) {
				long creationTimeMillis = metadata.getCreationTimestamp().toEpochSecond() * 1000;
				pack.put("creationTime", creationTimeMillis);
				String ageFormatted = ParseUtil.formatAge(creationTimeMillis);
				pack.put("age", ageFormatted);
			}

			V1StatefulSetSpec spec = statefulSet.getSpec();
			V1StatefulSetStatus status = statefulSet.getStatus();

			// The desired count comes from the spec while the other three come from the status;
			// each one is 0 when its source is missing.
			pack.put("replicas", (spec != null && spec.getReplicas() != null) ? spec.getReplicas() : 0);
			pack.put("readyReplicas", (status != null && status.getReadyReplicas() != null) ? status.getReadyReplicas() : 0);
			pack.put("currentReplicas", (status != null && status.getCurrentReplicas() != null) ? status.getCurrentReplicas() : 0);
			pack.put("updatedReplicas", (status != null && status.getUpdatedReplicas() != null) ? status.getUpdatedReplicas() : 0);

			if (metadata.getCreationTimestamp() != null) {
				long creationTimeMillis = metadata.getCreationTimestamp().toEpochSecond() * 1000;
				// Repeats the creation time under a stateful-set-specific key, alongside the
				// generic creationTime key.
				pack.put("statefulSetCreationTime", creationTimeMillis);
			}

			if (spec != null && spec.getSelector() != null) {
				String selector = formatSelector(spec.getSelector().getMatchLabels());
				pack.put("statefulSetSelector", selector);
			}
			packs.add(pack);
		}
		setStatefulSetTagCountPacks(packs);
	}

	/**
	 * Collects container names from the pod template in declared order. The template must be
	 * non-null, because getTemplate() is dereferenced before any check. A template spec with no
	 * containers yields an empty ListValue.
	 */
	private ListValue getContainerNames(V1DeploymentSpec v1DeploymentSpec) {
		ListValue containerNames = new ListValue();
		V1PodSpec templateSpec = v1DeploymentSpec.getTemplate().getSpec();
		if (templateSpec != null && templateSpec.getContainers() != null) {
			templateSpec.getContainers().forEach(container -> containerNames.add(container.getName()));
		}
		return containerNames;
	}

	/**
	 * Same walk as getContainerNames, but it collects image strings. A container whose image is
	 * null adds that null to the list.
	 */
	private ListValue getContainerImages(V1DeploymentSpec v1DeploymentSpec) {
		ListValue containerImages = new ListValue();
		V1PodSpec templateSpec = v1DeploymentSpec.getTemplate().getSpec();
		if (templateSpec != null && templateSpec.getContainers() != null) {
			templateSpec.getContainers().forEach(container -> containerImages.add(container.getImage()));
		}
		return containerImages;
	}

	/**
	 * Reduces an age in milliseconds to one truncated unit: hours if at least one hour has passed,
	 * otherwise minutes, otherwise seconds. For example, 5,400,000 ms gives 5400 s, which is 90
	 * min, which is 1 h, so the result is "1h".
	 */
	private String getAge(long creationTimestamp) {
		long currentTime = System.currentTimeMillis();
		long ageMillis = currentTime - creationTimestamp;

		long seconds = ageMillis / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;

		if (hours > 0) {
			return hours + "h";
		} else if (minutes > 0) {
			return minutes + "m";
		} else {
			return seconds + "s";
		}
	}

	/**
	 * Formats ready and total as ready/total, with each null shown as 0; for example, ready 2 and
	 * total null give "2/0".
	 */
	private String formatReplicas(Integer ready, Integer total) {
		return (ready != null ? ready : 0) + "/" + (total != null ? total : 0);
	}

	/**
	 * Joins label pairs as key=value separated by ", " in the map's iteration order. Two labels
	 * might give "app=web, tier=front", while a null or empty map gives "".
	 */
	private String formatSelector(Map<String, String> matchLabels) {
		StringBuilder selectorBuilder = new StringBuilder();

		if (matchLabels != null && !matchLabels.isEmpty()) {
			matchLabels.forEach((key, value) -> {
				// The separator is added before every pair except the first, detected by the
				// builder still being empty, so no trailing comma is left.
				if (selectorBuilder.length() > 0) {
					selectorBuilder.append(", ");
				}
				selectorBuilder.append(key).append("=").append(value);
			});
		}
		return selectorBuilder.toString();
	}

}
