/*
 * Accumulates cluster counts in public fields: container states, pod phases and availability, node
 * readiness, resource requests and limits, and a counter per pod reason. toMapValue renders all of
 * them into one MapValue, and getPodReason gives the reason counters alone as IntValues. Nodes are
 * counted as distinct names added through addNode.
 */
package valvadex.agent.data;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import valvadex.agent.event.SimpleCounter;
import valvadex.lang.value.IntValue;
import valvadex.lang.value.MapValue;
import valvadex.util.StringKeyLinkedMap;

public class ContainerStat {
	public long running_container = 0;
	public long stopped_container = 0;
	public long terminated_container = 0;
	public long waiting_container = 0;
	public long nodes = 0;
	public long desired_pod = 0;
	public long available_pod = 0;
	public long unavailable_pod = 0;
	public long readyNodeNum;
	public long notReadyNodeNum;
	public long unKnownNodeNum;

	public long pending_pod;
	public long running_pod;
	public long succeeded_pod;
	public long failed_pod;
	public long unknown_pod;
	public long request_cpu = 0;
	public long request_memory = 0;
	/**
	 * Node names as keys; toMapValue reports its size as nodes, so adding the same name twice
	 * still counts one node.
	 */
	public StringKeyLinkedMap<Boolean> nodesMap = new StringKeyLinkedMap<Boolean>();
	public long limit_cpu = 0;
	public long limit_memory = 0;

	/**
	 * create supplies a new SimpleCounter for a reason key the map doesn't hold yet.
	 */
	private StringKeyLinkedMap<SimpleCounter> podReason = new StringKeyLinkedMap<SimpleCounter>() {
		@Override
		protected SimpleCounter create(String nkey) {
			return new SimpleCounter();
		}
	};
	{
		// Interning Evicted up front lists that key in toMapValue and getPodReason even before any
		// pod reports it.
		podReason.intern("Evicted");
	}

	public void addNode(String nodeName) {
		nodesMap.put(nodeName, true);
	}

	public MapValue toMapValue() {
		MapValue m = new MapValue();

		m.put("running_containers", running_container);
		m.put("stopped_containers", stopped_container);
		m.put("terminated_container", terminated_container);
		m.put("waiting_containers", waiting_container);
		m.put("nodes", nodesMap.size());
		m.put("desired_pod", desired_pod);
		m.put("available_pod", available_pod);
		m.put("unavailable_pod", unavailable_pod);
		m.put("pending_pod", pending_pod);
		m.put("running_pod", running_pod);
		m.put("succeeded_pod", succeeded_pod);
		m.put("failed_pod", failed_pod);
		m.put("unknown_pod", unknown_pod);

		m.put("ready_node", readyNodeNum);
		m.put("not_ready_node", notReadyNodeNum);
		m.put("unknown_node", unKnownNodeNum);

		m.put("total_request_cpu", request_cpu);
		m.put("total_request_memory", request_memory);
		m.put("total_limit_cpu", limit_cpu);
		m.put("total_limit_memory", limit_memory);
		m.put("total_available_cpu", limit_cpu);
		m.put("total_available_memory", limit_memory);
		m.put("total_capacity_cpu", limit_cpu);
		m.put("total_capacity_memory", limit_memory);

		// Each reason name becomes its own key next to the fixed keys above, taken in the map's
		// insertion order.
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<SimpleCounter>> iter = podReason.entries();
		while (iter.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<SimpleCounter> en = iter.nextElement();
			m.put(en.getKey(), en.getValue().getCounter());
		}
		
		
		
		return m;
	}

	public void addPodReason(String phase) {
		// Looks up or creates the counter for this reason and counts one occurrence; e.g. three
		// calls with Evicted report Evicted as 3.
		podReason.intern(phase).add();
	}

	public Map<String, IntValue> getPodReason() {
		Map<String, IntValue> m = new HashMap<String, IntValue>();
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<SimpleCounter>> entries = podReason.entries();
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<SimpleCounter> en = entries.nextElement();
			// The counter is narrowed by a cast to int for IntValue.
			m.put(en.getKey(), new IntValue((int) en.getValue().getCounter()));
		}
		return m;
	}
}
