/*
 * Answers an events request by fetching Kubernetes events through the shared helper and storing
 * them under 'events' in the pack. With a 'namespace' list, each namespace is queried on its own
 * with a field selector, and events are grouped by last_timestamp. The groups are then flattened
 * in sorted timestamp order. Without that key, one unfiltered query is made. Failures are printed
 * and the pack is returned as it stands.
 */
package valvadex.agent.control.kube;

import java.util.Iterator;

import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.SortUtil;

public class KubeEvents implements IKubeAction {
    @Override
    public ParamPack process(ParamPack pack) {
        try {

            Integer limit = null;
            if (pack.containsKey("limit")) {
                limit = pack.getInt("limit");
            } else {
                // The default of 20 applies to each helper call, not to the merged result.
                limit = 20;
            }

            if (pack.containsKey("namespace")) {
                ListValue namespaces = pack.getList("namespace");
                // Events from all namespaces are grouped by last_timestamp, so events with the
                // same timestamp are all kept.
                LongKeyLinkedMap<ListValue> eventsThisTime = new LongKeyLinkedMap<>();
                for (String namespace : namespaces.toStringArray()) {
                    // The limit applies to each namespace query, so two namespaces with limit 20
                    // can together yield up to 40 events.
                    String fieldSelector = "involvedObject.namespace=" + namespace;
                    ListValue ret = KubernetesAPIHelper.getInstance().getKubernetesEvents(limit, fieldSelector);
                    if (ret != null) {

                        Iterator<Value> en = ret.iterator();
                        while (en.hasNext()) {
                            MapValue v = (MapValue) en.next();
                            // Events without a last_timestamp are left out of the merged list.
                            if (v.containsKey("last_timestamp")) {
                                if (eventsThisTime.get(v.getLong("last_timestamp")) == null)
                                    eventsThisTime.put(v.getLong("last_timestamp"), new ListValue());
                                eventsThisTime.get(v.getLong("last_timestamp")).add(v);
                            }
                        }
                    }
                }

                ListValue events = new ListValue();
                // Sorting the timestamp keys makes the result follow time order rather than
                // namespace order. Events sharing one timestamp stay together in the order they
                // were fetched.
                for (long t : SortUtil.sort(eventsThisTime.keys(), eventsThisTime.size())) {
                    events.addAll(eventsThisTime.get(t));
                }
                pack.put("events", events);

            } else {
                // No namespace key: a single query with a null selector. 'events' stays unset if
                // the helper returns null.
                ListValue ret = KubernetesAPIHelper.getInstance().getKubernetesEvents(limit, null);
                if (ret != null) {
                    pack.put("events", ret);
                }
            }



        } catch (Exception e) {
            e.printStackTrace();
        }

        return pack;
    }
}
