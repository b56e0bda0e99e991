/*
 * Turns every cached custom resource definition that has metadata into one tag-count pack carrying
 * its uid, name, scope, kind, names and, when present, its creation time. Packs are sent twice:
 * once as a data pack under the agent's own oid, and once to all project namespaces. The sender's
 * daemon thread repeats this every send_crd_interval while send_crd is on.
 */
package valvadex.agent.sender.tagcount;

import io.kubernetes.client.openapi.models.V1CustomResourceDefinition;
import io.kubernetes.client.openapi.models.V1CustomResourceDefinitionNames;
import io.kubernetes.client.openapi.models.V1CustomResourceDefinitionSpec;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class CustomResourceDefinitionSender  extends TagCountSender {
    private static final String CATEGORY_NAME = "kube_crd";
    private final SecurityMaster secu = SecurityMaster.getInstance();

    /**
     * Starting the thread here means holder initialisation on the first getInstance call is what
     * begins the cycle.
     */
    private CustomResourceDefinitionSender() {
        setName("TagCountSender-CustomResourceDefinitionSender");
        setDaemon(true);
        start();
    }

    /**
     * The holder idiom relies on class initialisation, giving one lazily built instance without
     * explicit locking.
     */
    public static CustomResourceDefinitionSender getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void send(List<TagCountPack> packs) {
        int interval = Configure.getInstance().send_crd_interval;
        // Floors the current time to the interval, so one batch shares a single timestamp; with
        // interval 30,000, time 95,000 becomes 90,000.
        long packTime = DateUtil.currentTime() / interval * interval;
        for (TagCountPack pack : packs) {
            pack.time = packTime;
            // A definition is cluster-scoped data rather than data tied to one namespace, so it
            // goes to every project namespace instead of being routed by a namespace tag.
            DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
            ProjectNamespaceHelper.getInstance().sendAll(pack);
        }
    }

    @Override
    public int getInterval() {
        return Configure.getInstance().send_crd_interval;
    }

    @Override
    public boolean isActiveConfig() {
        return Configure.getInstance().send_crd;
    }

    @Override
    public List<TagCountPack> initializePacks() {
        List<TagCountPack> packs = new ArrayList<>();
        StringKeyLinkedMap<V1CustomResourceDefinition> crdMap = KubernetesAPIHelper.getInstance().getAllCustomResourceDefinition();
        Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1CustomResourceDefinition>> entries = crdMap.entries();
        while (entries.hasMoreElements()) {
            V1CustomResourceDefinition crd = entries.nextElement().getValue();
            V1ObjectMeta metadata = crd.getMetadata();
            // A definition without metadata has no name or uid to tag, so it produces no pack.
            if(metadata == null) {
                continue;
            }
            TagCountPack pack = new TagCountPack();
            pack.pcode = secu.PCODE;
            pack.oid = secu.OID;
            pack.category = CATEGORY_NAME;

            String crdName = metadata.getName();
            if(metadata.getCreationTimestamp() != null) {
                // Seconds are multiplied by 1000 to give epoch milliseconds; without a creation
                // time the tag is simply absent.
                long crdCreationTimestamp = metadata.getCreationTimestamp().toEpochSecond() * 1000L;
                pack.putTag("crdCreationTimestamp", crdCreationTimestamp);
            }

            V1CustomResourceDefinitionSpec spec = crd.getSpec();
            String crdScope = spec.getScope();

            V1CustomResourceDefinitionNames crdNames = spec.getNames();
            String crdUid = metadata.getUid();
            String crdKind = crdNames.getKind();
            String crdSingular = crdNames.getSingular();
            String crdPlural = crdNames.getPlural();
            // Short names are joined with a comma and space; when the list is null the tag holds
            // an empty string rather than being dropped.
            String crdShortNames = crdNames.getShortNames() != null ? String.join(", ", crdNames.getShortNames()) : "";


            pack.putTag("crdUid", crdUid);
            pack.putTag("crdName", crdName);
            pack.putTag("crdScope", crdScope);
            pack.putTag("crdShortNames", crdShortNames);
            pack.putTag("crdKind", crdKind);
            pack.putTag("crdSingular", crdSingular);
            pack.putTag("crdPlural", crdPlural);
            packs.add(pack);
        }
        return packs;
    }

    private static class SingletonHolder {
        private static final CustomResourceDefinitionSender INSTANCE = new CustomResourceDefinitionSender();
    }

    @Override
    public void run() {
        conf.waitForInit();
        // The interval is read once, so send_crd_interval changes need a restart.
        int interval = getInterval();
        while (true) {

            try {
                // This continue still runs the finally block, so while sending is off the loop
                // rechecks once per interval instead of spinning.
                if (!isActiveConfig()) continue;
                List<TagCountPack> tagCountPacks = initializePacks();
                send(tagCountPacks);

            } catch (Exception e) {
                Logger.println(getClass(), e);
            } finally {
                // The same sleep follows a failure, so an error is retried only after a full
                // interval.
                ThreadUtil.sleep(interval);
            }
        }
    }
}
