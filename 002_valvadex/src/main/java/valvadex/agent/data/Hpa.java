/*
 * Collects namespace, name, owner, replica counts, labels and metrics, then writes them into a
 * TagCountPack through populate. Identity fields and labels become tags; replica counts, scale
 * time and the pod, external and resource metrics become prefixed fields. Optional Integer and
 * Long values are written only when set, and pod metric strings are parsed into floats according
 * to their unit suffix.
 */
package valvadex.agent.data;

import java.util.Iterator;
import java.util.Map;

import valvadex.lang.pack.TagCountPack;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class Hpa {

	private static final String _AVG_POSTFIX = "_avg";
	private static final String METRIC_EXTERNAL_PREFIX = "metric_external_";
	private static final String METRIC_POD_PREFIX = "metric_pod_";
	public String namespace;
	public String name;
	public String owner_id;
	public String owner_name;
	public String owner_kind;
	public Integer currentReplicas;
	public Integer desiredReplicas;
	public long lastScaleTime;
	public Long observedGeneration;
	public Integer maxReplicas;
	public Integer minReplicas;

	/**
	 * Raw metric strings keyed by name; they are parsed only in populate, so a malformed number
	 * surfaces there as a NumberFormatException.
	 */
	private StringKeyLinkedMap<String> podMetrics = new StringKeyLinkedMap<String>();

	public void addPodMetric(String metricName, String value) {
		podMetrics.put(metricName, value);
	}

	private StringKeyLinkedMap<Float[]> externalMetrics = new StringKeyLinkedMap<Float[]>();
	private Map<String, String> labels;
	private StringKeyLinkedMap<Integer> resourceMetric = new StringKeyLinkedMap<Integer>();
	
	public void addExternalMetric(String metricName, float avg, float tgt) {
		externalMetrics.put(metricName, new Float[] { avg, tgt });
	}

	public void populate(TagCountPack pack) {
		// Identity fields are put as tags even when null; labels, if set, are copied in after
		// them.
		pack.tags.put("namespace", namespace);
		pack.tags.put("name", name);
		pack.tags.put("owner_kind", owner_kind);
		pack.tags.put("owner_id", owner_id);
		pack.tags.put("owner_name", owner_name);
		if (labels != null) {
			Iterator<Map.Entry<String, String>> entries = labels.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, String> entry = entries.next();
				pack.tags.put(entry.getKey(), entry.getValue());
			}
		}

		if (currentReplicas != null)
			pack.put("currentReplicas", currentReplicas.intValue());
		if (desiredReplicas != null)
			pack.put("desiredReplicas", desiredReplicas.intValue());
		// lastScaleTime is a primitive, so it is written on every call, as 0 when never set.
		pack.put("lastScaleTime", lastScaleTime);
		if (observedGeneration != null)
			pack.put("observedGeneration", observedGeneration.longValue());

		if (maxReplicas != null)
			pack.put("maxReplicas", maxReplicas.intValue());
		if (minReplicas != null)
			pack.put("minReplicas", minReplicas.intValue());

		for (String k : podMetrics.keyArray()) {
			// For cpu a trailing m is stripped and the number kept, e.g. 250m gives 250.0, while a
			// bare value such as 1 gives 1.0.
			if ("cpu".equals(k)) {
				if (podMetrics.get(k).endsWith("m")) {
					pack.put(METRIC_POD_PREFIX + k + _AVG_POSTFIX,
							Float.parseFloat(StringUtil.replace(podMetrics.get(k), "m", "")));
				} else {
					pack.put(METRIC_POD_PREFIX + k + _AVG_POSTFIX, Float.parseFloat(podMetrics.get(k)));
				}
			} else if ("memory".equals(k)) {
				// For memory with a trailing m the number is divided by 1000, e.g. 1500m gives
				// 1.5; otherwise each run of letters is removed before parsing, e.g. 128Mi gives
				// 128.0, so the unit is dropped, not converted.
				if (podMetrics.get(k).endsWith("m")) {
					pack.put(METRIC_POD_PREFIX + k + _AVG_POSTFIX,
							Float.parseFloat(StringUtil.replace(podMetrics.get(k), "m", "")) / 1000f);
				} else {
					pack.put(METRIC_POD_PREFIX + k + _AVG_POSTFIX, Float.parseFloat(podMetrics.get(k).replaceAll("[a-zA-Z]+", "")));
				}
			} else {
				// Any other metric is put as its raw string.
				pack.put(METRIC_POD_PREFIX + k + _AVG_POSTFIX, podMetrics.get(k));
			}
		}

		// Each external metric gives two fields from the pair stored by addExternalMetric, e.g.
		// queue gives metric_external_queue_avg and metric_external_queue_tgt.
		for (String k : externalMetrics.keyArray()) {
			pack.put(METRIC_EXTERNAL_PREFIX + k + _AVG_POSTFIX, externalMetrics.get(k)[0].floatValue());
			pack.put(METRIC_EXTERNAL_PREFIX + k + "_tgt", externalMetrics.get(k)[1].floatValue());
		}

		// Each entry becomes resource_ plus its name with the target utilization, e.g. cpu with 80
		// gives resource_cpu = 80.
		for (String k : resourceMetric.keyArray()) {
			pack.put("resource_" + k, resourceMetric.get(k).intValue());
		}
		
	}

	/**
	 * Keeps the caller's map itself, not a copy, so later changes to it show up in the next
	 * populate.
	 */
	public void setLabels(Map<String, String> labels) {
		this.labels = labels;
	}

	public Map<String, String> getLabels() {
		return this.labels;
	}

	public void setResourceMetric(String name, Integer targetAverageUtilization) {
		resourceMetric.put(name, targetAverageUtilization);
	}
}
