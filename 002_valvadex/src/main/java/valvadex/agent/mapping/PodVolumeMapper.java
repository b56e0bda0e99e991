/*
 * Keeps two shared in-memory indexes built from Kubernetes pod objects: one entry per pod UID
 * describing its volumes, and one per container id describing that container's mounts.
 * mapVolumeToPodAndContainer reads a pod's spec volumes into parallel lists and stores the pod
 * entry. It then resolves container ids from the pod status and stores a mount entry for each
 * container that has both mounts and an id. A third map remembers which container ids were stored
 * for each pod, so removeMappingForDeletedPod can drop them together with the pod entry. All state
 * is static, so every caller shares the same indexes.
 */
package valvadex.agent.mapping;

import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.model.ContainerVolumeMappingEntity;
import valvadex.agent.model.PodVolumeMappingEntity;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class PodVolumeMapper {
	// Key: Pod UID, Value: PodVolumeMappingEntity
	private static final StringKeyLinkedMap<PodVolumeMappingEntity> podVolumeMappingStringKeyLinkedMap =
			new StringKeyLinkedMap<PodVolumeMappingEntity>() {
				// The create override returns a fresh empty entity and ignores the pod UID it is
				// given.
				@Override
				protected PodVolumeMappingEntity create(String podUid) {
					return new PodVolumeMappingEntity();
				};
			};

	/**
	 * Container mount index keyed by the id parsed from the container status; entries are removed
	 * only through the owning pod's UID via podContainerLookup.
	 */
	private static final StringKeyLinkedMap<ContainerVolumeMappingEntity> containerVolumeMappingStringKeyLinkedMap =
			new StringKeyLinkedMap<ContainerVolumeMappingEntity>() {
				@Override
				protected ContainerVolumeMappingEntity create(String containerId) {
					return new ContainerVolumeMappingEntity();
				};
			};

	/**
	 * Returns the live shared map itself, so the caller sees and can change the same entries this
	 * class adds and removes.
	 */
	public static StringKeyLinkedMap<PodVolumeMappingEntity> getAllPodVolumeMapping() {
		return podVolumeMappingStringKeyLinkedMap;
	}

	/**
	 * Also the live map, not a copy.
	 */
	public static StringKeyLinkedMap<ContainerVolumeMappingEntity> getAllContainerVolumeMapping() {
		return containerVolumeMappingStringKeyLinkedMap;
	}

	// Key: Pod UID, Value: containerId List
	private static final HashMap<String, ListValue> podContainerLookup = new HashMap<String, ListValue>();

	/**
	 * Rebuilds both indexes for one pod; a later call with the same UID replaces the pod entry and
	 * the container entries for the ids it finds. Returns without storing anything when the pod,
	 * its spec, its status or its volume list is null.
	 */
	public static void mapVolumeToPodAndContainer(V1Pod pod) {
		if (pod == null)
			return;
		if (pod.getSpec() == null)
			return;
		if (pod.getStatus() == null)
			return;

		String podUid = pod.getMetadata().getUid();
		String podName = pod.getMetadata().getName();
		String namespace = pod.getMetadata().getNamespace();
		List<V1Volume> volumes = pod.getSpec().getVolumes();

		if (volumes == null)
			return;
		// Filled only for PersistentVolumeClaim volumes; each mount later takes its claim name
		// from here, or "" when its volume has none.
		MapValue volumeNameClaimLookup = new MapValue(); // key: volumeName, value: volumeClaimName;
        	// for container volumeMount volumClaimName
		MapValue volumeNameTypeLookup = new MapValue(); // key : volumeName, Value: volumeType;

		// The four lists are index-aligned: every volume adds exactly one entry to each, with ""
		// where a column does not apply, so position i in all four describes the same volume.
		ListValue volumeNameList = new ListValue();
		ListValue volumeTypeList = new ListValue();
		ListValue volumeClaimNameList = new ListValue();
		ListValue volumeHostPathList = new ListValue();

		PodVolumeMappingEntity podVolumeMappingEntity = new PodVolumeMappingEntity();

		for (V1Volume volume : volumes) {
			String volumeName = volume.getName();
			volumeNameList.add(volumeName);


			// The checks run in a fixed order and the first non-null source wins; a volume
			// matching none is recorded as "Unknown".
			if (volume.getPersistentVolumeClaim() != null) {
				volumeTypeList.add("PersistentVolumeClaim");
				volumeNameTypeLookup.put(volumeName, "PersistentVolumeClaim");

				String claimName = volume.getPersistentVolumeClaim().getClaimName();
				volumeClaimNameList.add(volume.getPersistentVolumeClaim().getClaimName());

				volumeNameClaimLookup.put(volumeName, claimName);

				volumeHostPathList.add("");
			} else if (volume.getConfigMap() != null) {
				volumeTypeList.add("ConfigMap");
				volumeNameTypeLookup.put(volumeName, "ConfigMap");

				volumeClaimNameList.add("");

				volumeHostPathList.add("");
			} else if (volume.getSecret() != null) {
				volumeTypeList.add("Secret");
				volumeNameTypeLookup.put(volumeName, "Secret");

				volumeClaimNameList.add("");

				volumeHostPathList.add("");
			} else if (volume.getHostPath() != null) {
				volumeTypeList.add("HostPath");
				volumeNameTypeLookup.put(volumeName, "HostPath");

				volumeClaimNameList.add("");

				// Only HostPath volumes record a path; for example, a hostPath of /var/log puts
				// that string at this volume's index, while every other type gets "".
				volumeHostPathList.add(volume.getHostPath().getPath());
			} else if (volume.getProjected() != null) {
				volumeTypeList.add("Projected");
				volumeNameTypeLookup.put(volumeName, "Projected");

				volumeClaimNameList.add("");

				volumeHostPathList.add("");
			}else if (volume.getEmptyDir() != null) {
				volumeNameTypeLookup.put(volumeName, "EmptyDir");
				volumeTypeList.add("EmptyDir");
				
				volumeClaimNameList.add("");

				volumeHostPathList.add("");
			}
			 else {
				// Uncertain Type
				volumeTypeList.add("Unknown");
				volumeNameTypeLookup.put(volumeName, "Unknown");

				volumeClaimNameList.add("");

				volumeHostPathList.add("");
			}

		};
		podVolumeMappingEntity.setPodUid(podUid);
		podVolumeMappingEntity.setPodName(podName);
		podVolumeMappingEntity.setNamespace(namespace);
		podVolumeMappingEntity.setVolumeNameList(volumeNameList);
		podVolumeMappingEntity.setVolumeTypeList(volumeTypeList);
		podVolumeMappingEntity.setVolumeClaimNameList(volumeClaimNameList);
		podVolumeMappingEntity.setVolumeHostPathList(volumeHostPathList);

		// The pod entry is stored before container statuses are read, so a pod with no statuses
		// yet keeps its volume entry while its container entries and podContainerLookup are left
		// as they were.
		podVolumeMappingStringKeyLinkedMap.put(podUid, podVolumeMappingEntity);
		// ------------------------------------------------------------------------------------

		List<V1ContainerStatus> containerStatuses = pod.getStatus().getContainerStatuses();
		if (containerStatuses == null)
			return;

		Map<String, String> containerNameToIdMap = new HashMap<String, String>();

		// Builds a container-name-to-id map; a status whose id is null, empty or fails the "//"
		// word-count check gets no entry.
		for (V1ContainerStatus containerStatus : containerStatuses) {
			String rawContainerId = containerStatus.getContainerID();
			if (rawContainerId == null || rawContainerId.isEmpty()) {continue;}
			if (StringUtil.getWordCount(rawContainerId, "//") <= 0) {continue;}
			// The stored id is element 1 of the raw id split on "//", that is, the text after the
			// separator.
			containerNameToIdMap.put(containerStatus.getName(), StringUtil.split(rawContainerId, "//")[1]);
		}

		ListValue containerIdList = new ListValue();
		// Containers lacking mounts or a resolved id are skipped, so containerIdList holds only
		// ids actually stored in the container index.
		for (V1Container v1container : pod.getSpec().getContainers()) {

			List<V1VolumeMount> volumeMounts = v1container.getVolumeMounts();
			String containerName = v1container.getName();
			String containerId = containerNameToIdMap.get(containerName);
			if (volumeMounts == null || containerId == null) {continue;}

			// Mapping containerId-> volumeName(List) -> volumeType

			ContainerVolumeMappingEntity containerVolumeMappingEntity = new ContainerVolumeMappingEntity();
			containerVolumeMappingEntity.setContainerId(containerId);
			containerVolumeMappingEntity.setContainerName(containerName);
            containerVolumeMappingEntity.setNamespace(namespace);
			containerVolumeMappingEntity.setPodUid(podUid);
			containerVolumeMappingEntity.setPodName(podName);
			ListValue volumeMountNameList = new ListValue();
			ListValue volumeMountPathList = new ListValue();
			ListValue volumeMountSubPathList = new ListValue();
			ListValue volumeMountIsReadOnly = new ListValue();
			ListValue volumeMountClaimNameList = new ListValue();
			ListValue volumeMountTypeList = new ListValue();
			// Six index-aligned lists, one entry per mount. The type comes from the volume lookup
			// and is null when the mount names a volume not in the spec; read-only becomes "false"
			// when unset; subpath and claim name fall back to "".
			for (V1VolumeMount mount : volumeMounts) {
                volumeMountTypeList.add(volumeNameTypeLookup.get(mount.getName()));
				volumeMountNameList.add(mount.getName());
				volumeMountPathList.add(mount.getMountPath());
				volumeMountSubPathList.add((mount.getSubPath() != null) ? mount.getSubPath() : "");
				volumeMountIsReadOnly
						.add(Boolean.toString((mount.getReadOnly() != null) && mount.getReadOnly().booleanValue()));
				if (volumeNameClaimLookup.containsKey(mount.getName())) {
					volumeMountClaimNameList.add(volumeNameClaimLookup.get(mount.getName()));
				} else {
					volumeMountClaimNameList.add("");
				}
			}

			containerVolumeMappingEntity.setVolumeMountTypeList(volumeMountTypeList);
			containerVolumeMappingEntity.setVolumeMountNameList(volumeMountNameList);
			containerVolumeMappingEntity.setVolumeMountPathList(volumeMountPathList);
			containerVolumeMappingEntity.setVolumeMountSubPathList(volumeMountSubPathList);
			containerVolumeMappingEntity.setVolumeMountIsReadOnly(volumeMountIsReadOnly);
			containerVolumeMappingEntity.setVolumeMountClaimNameList(volumeMountClaimNameList);

			// An id already present is overwritten with the new entity.
			containerVolumeMappingStringKeyLinkedMap.put(containerId, containerVolumeMappingEntity);
			containerIdList.add(containerId);
		}
		// Records the ids stored for this pod, replacing any earlier list, so removal can find
		// them by pod UID.
		podContainerLookup.put(podUid, containerIdList);

	}

	/**
	 * Removes the pod entry first and removes its container entries only when that pod entry
	 * existed. Null, empty and unknown UIDs change nothing and are only logged in debug mode.
	 */
	public static void removeMappingForDeletedPod(String podUid) {
		if (podUid == null || podUid.isEmpty()) {
			if(Configure.getInstance().debug) Logger.println("Pod UID is null or empty. No mapping to remove.");
			return;
		}
		PodVolumeMappingEntity removed = podVolumeMappingStringKeyLinkedMap.remove(podUid);

		if (removed != null) {
			if(Configure.getInstance().debug) Logger.println("PodPvcMapping removed for  " + podUid + ": " + removed.toString());
			// Remove the container mappings of this pod
			ListValue containerIdList = podContainerLookup.remove(podUid);
			if (containerIdList != null) {
				String[] stringArray = containerIdList.toStringArray();
				for (String containerId : stringArray) {
					containerVolumeMappingStringKeyLinkedMap.remove(containerId);
					if(Configure.getInstance().debug) Logger.println("ContainerVolumeMapping removed for " +podUid + ": " + containerId);
				}
			}

		} else {
			if(Configure.getInstance().debug) Logger.println("No PodPvcMapping found for Pod UID " + podUid);
		}

	}

}
