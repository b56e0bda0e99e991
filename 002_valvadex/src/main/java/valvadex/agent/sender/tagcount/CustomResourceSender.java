/*
 * Builds one tag-count pack per Kubernetes custom resource object and sends the batch from its own
 * daemon thread. The run loop waits until KubernetesAPIHelper reports the full custom resource
 * listing finished and send_cr is on. It then calls initializePacks to flatten each definition's
 * items into packs, and send to timestamp and route them. Packs with a namespace go through
 * ProjectNamespaceHelper, and the rest are serialized and sent through DataPackSender. The only
 * instance is made lazily by the holder class, and making it starts the thread.
 */
package valvadex.agent.sender.tagcount;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class CustomResourceSender extends TagCountSender {
    private static final String CATEGORY_NAME = "kube_cr";
    /**
     * Field initializers run before the constructor body, so this is already set when start()
     * below launches the thread; any new field the thread reads must also be set before start().
     */
    private final SecurityMaster secu = SecurityMaster.getInstance();

    private CustomResourceSender() {
        setName("TagCountSender-CustomResourceSender");
        setDaemon(true);
        // The thread starts inside the constructor, so the first getInstance call both creates the
        // sender and begins the send loop.
        start();
    }

    /**
     * The holder class is initialized only on first use and only once, so at most one instance and
     * one running thread exist.
     */
    public static CustomResourceSender getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void send(List<TagCountPack> packs) {
        int interval = Configure.getInstance().send_cr_interval;
        // Floors the current time to a multiple of the interval so every pack in one batch shares
        // a slot, e.g. time 125000 with interval 60000 gives 120000.
        long packTime = DateUtil.currentTime() / interval * interval;
        for (TagCountPack pack : packs) {
            pack.time = packTime;
            Value n = pack.getTag("crNamespace");
            String namespace = n.toString();
            // Namespaced resources are routed per namespace; cluster-scoped ones with an empty
            // namespace are serialized and sent directly under the agent's oid.
            if(namespace != null && !namespace.isEmpty()){
                ProjectNamespaceHelper.getInstance().send(namespace, pack);
            }else{
                DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
            }
        }
    }

    @Override
    public int getInterval() {
        return Configure.getInstance().send_cr_interval;
    }

    @Override
    public boolean isActiveConfig() {
        return Configure.getInstance().send_cr;
    }

    @Override
    public List<TagCountPack> initializePacks() {
        List<TagCountPack> packs = new ArrayList<TagCountPack>();
        // Each map describes one custom resource definition through crd* keys and carries its
        // objects under "items".
        List<Map<String, Object>> allCustomResourceListMerged = KubernetesAPIHelper.getInstance().getAllCustomResource();

        for (Map<String, Object> customResource : allCustomResourceListMerged) {
            List<Map<String, Object>> items = (List<Map<String, Object>>) customResource.get("items");

            // Definitions with no listed objects add nothing to the batch.
            if (items == null) {
                continue;
            }
            // One pack per object; the definition's tags are repeated on each of them.
            for (Map<String, Object> item : items) {
                Map<String, Object> metadata = (Map<String, Object>) item.get("metadata");
                if (metadata == null) {
                    continue;
                }
                TagCountPack pack = new TagCountPack();
                pack.pcode = secu.PCODE;
                pack.oid = secu.OID;
                pack.category = CATEGORY_NAME;

                String crdName = (String) customResource.get("crdName");
                String crdGroup = (String) customResource.get("crdGroup");
                String crdScope = (String) customResource.get("crdScope");
                String crdPlural = (String) customResource.get("crdPlural");
                String crdUid = (String) customResource.get("crdUid");

                String crUid = (String) metadata.get("uid");
                String crName = (String) metadata.get("name");
                String crNamespace = (String) metadata.get("namespace");
                String crCreationTimestamp = (String) metadata.get("creationTimestamp");
                // Instant.parse needs an ISO-8601 instant; a missing or malformed value throws,
                // which ends the whole batch for this cycle, and run logs it.
                Instant instant = Instant.parse(crCreationTimestamp);
                long timestampInMillis = instant.toEpochMilli();

                pack.putTag("crdName", crdName);
                pack.putTag("crdGroup", crdGroup);
                pack.putTag("crdScope", crdScope);
                pack.putTag("crdPlural", crdPlural);
                pack.putTag("crdUid", crdUid);
                pack.putTag("crUid", crUid);
                pack.putTag("crName", crName);
                pack.putTag("crNamespace", crNamespace);
                // Stored as epoch milliseconds, not as the original text.
                pack.putTag("crCreationTimestamp", timestampInMillis);
                packs.add(pack);
            }
        }

        return packs;
    }

    private static class SingletonHolder {
        private static final CustomResourceSender INSTANCE = new CustomResourceSender();
    }

    /**
     * Overrides the base loop: it waits until the custom resource listing has finished, then runs
     * on a fixed sleep with no clock alignment, sending only while isActiveConfig holds.
     */
    @Override
    public void run() {
        final Configure conf = Configure.getInstance();
        conf.waitForInit();

        // Read once, so a later change to send_cr_interval changes the pack time slot in send but
        // not this loop's sleep.
        int interval = getInterval();
        while (true) {
            // Polls every second until the listing is complete and sending is enabled, so no
            // partial list is sent.
            if(!KubernetesAPIHelper.getInstance().isListAllCrFinished() || !isActiveConfig()){
                ThreadUtil.sleep(1000);
                continue;
            }
            try {
                List<TagCountPack> tagCountPacks = initializePacks();
                send(tagCountPacks);
            } catch (Exception e) {
                Logger.println(getClass(), e);
            } finally {
                // Runs after a failed cycle too, so errors never turn into a tight retry loop.
                ThreadUtil.sleep(interval);
            }
        }
    }
}
