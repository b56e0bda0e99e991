/*
 * Routes agent packs to per-namespace projects. A config map read through ConfigManager gives each
 * namespace a license text, from which a project code (pcode) and a 64-bit license hash are
 * derived and cached. Packs are cloned through a serialize-and-read round trip, given the
 * namespace's pcode, and queued on TcpRequestMgr; without a license, most methods fall back to
 * DataPackSender. The class is also a daemon thread that drains a text queue, fed by HashedData
 * and addText, into TextPack batches and broadcasts them to the namespaces recently recorded by
 * addNamespace.
 */
package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.confbase.core.ConfigManager;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.License;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.ZipPack;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.RequestQueue;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

public class ProjectNamespaceHelper extends Thread {
    private static final String KUBE_NAMESPACE = "kube_namespace";

    /**
     * Holds one HashedData per type byte. Each HashedData constructor registers itself here,
     * replacing any earlier one for the same type.
     */
    private static IntKeyLinkedMap<HashedData> hashedDataTable = new IntKeyLinkedMap<>();

    /**
     * Queues a text only the first time its hash is added while that hash is held in sent. The
     * hash is recorded before the text is queued.
     */
    public static class HashedData {
        private byte type;
        private final IntLinkedSet sent;
        public HashedData(byte type, int max) {
            this.type = type;
            sent = new IntLinkedSet().setMax(max);
            hashedDataTable.put(type, this);
        }

        public void add(int hash, String text) {
            if (!sent.contains(hash)) {
                sent.put(hash);
                ProjectNamespaceHelper.getInstance().addTextReq(type, hash, text);
            }
        }
        public void add(int hash, StackTraceElement text) {
            if (!sent.contains(hash)) {
                sent.put(hash);
                ProjectNamespaceHelper.getInstance().addTextReq(type, hash, text.toString());
            }

        }
        public void add(int hash, int cipher, byte[] param1, byte[] param2) {
            if (!sent.contains(hash)) {
                sent.put(hash);
                ProjectNamespaceHelper.getInstance().addTextReq(type, hash, cipher, param1, param2);
            }
        }
    }

    /**
     * Filled by addTextReq and addText, and drained by run in batches of up to MAX_TEXT_RECORDS.
     */
    private RequestQueue<TextPack.TextRec> textQueue = new RequestQueue<TextPack.TextRec>(100);

    public void addTextReq(byte type, int hash, String text) {
        textQueue.put(new TextPack.TextRec(type, hash, text));
    }

    public void addTextReq(byte type, int hash, int cipher, byte[] param1, byte[] param2) {
        // Queues a record that carries SQL parameters in place of plain text.
        textQueue.put(new TextPack.TextRec(type, hash, new TextPack.SqlParam(cipher, param1, param2)));
    }

    /**
     * Returns the hash so callers can refer to the text by it. The text itself goes to
     * DataTextAgent, not to this class's queue.
     */
    public static int send(byte type, String text) {
        int hash = HashUtil.hash(text);
        DataTextAgent.getInstance().add(type, hash, text);
        return hash;
    }

    public static StringKeyLinkedMap<Runnable> resets = new StringKeyLinkedMap<Runnable>().setMax(20);

    private static ProjectNamespaceHelper worker;
    /**
     * Creates and starts the daemon worker on the first call, so the first HashedData.add also
     * starts the thread.
     */
    public static ProjectNamespaceHelper getInstance() {
        if (worker == null) {
            worker = new ProjectNamespaceHelper();
            worker.setDaemon(true);
            worker.start();
        }
        return worker;
    }

    static class Pinfo {
        long pcode;
        long licenseHash;
    }

    private ProjectNamespaceHelper() {
    }

    /**
     * create builds the entry for a license text: pcode from the parsed license key and the
     * access-key hash of the whole text.
     */
    private StringKeyLinkedMap<Pinfo> pinfoCache = new StringKeyLinkedMap<Pinfo>() {
        protected Pinfo create(String lic) {
            License.Key k = License.getKey(lic);
            Pinfo pinfo = new Pinfo();
            pinfo.pcode = k.pcode;
            pinfo.licenseHash = HashUtil.accessKeyHash64(lic);
            return pinfo;
        }
    };

    /**
     * Maps each namespace to the time of its latest addNamespace call; send(AbstractPack) reads it
     * to choose recipients.
     */
    private StringKeyLinkedMap<Long> namespaceLastSeen = new StringKeyLinkedMap<Long>();

    /**
     * Sends raw bytes with pack type 0 under the namespace's license. With no license, nothing is
     * sent and there is no fallback.
     */
    public void send(String ns, byte[] bytes) {
        Pinfo pinfo = getLicense(ns);
        if (pinfo != null) {
            TcpRequestMgr.getInstance().add((byte) 4, true, pinfo.pcode, (short) 0,
                    bytes, pinfo.licenseHash);
        }
    }

    static SecurityMaster secuMaster = SecurityMaster.getInstance();
    private static final long NODE_PERF_UPLOAD_LIMIT = 3600000; // 1시간에 한번 (단위: ms)
    private static final int MAX_TEXT_RECORDS = 100; // 한번에 보내는 최대 개수

    /**
     * Reads the config on every call. Returns null when the config is missing or the namespace has
     * no license text; otherwise returns the Pinfo looked up in pinfoCache by that text, so
     * namespaces that share a license share one entry.
     */
    private Pinfo getLicense(String ns) {
        MapValue namespaceLookup = ConfigManager.getInstance().readConfig(Configure.getInstance().kube_namespace_config_name);
        if (namespaceLookup == null) {
            return null;
        }

        final String licenseText = namespaceLookup.getText(ns);
        if (licenseText != null) {
            return pinfoCache.intern(licenseText);
        }
        return null;
    }

    public void send(String ns, TagCountPack pack) {
        // A pack with no tags gets a name tag set to its category, which changes the caller's
        // pack.
        if (pack.tags.size() < 1) {
            pack.tags.put("name", pack.category);
        }
        // The cast selects the AbstractPack overload instead of calling this method again.
        send(ns, (AbstractPack) pack);
    }

    public void send(String ns, AbstractPack pack) {
        Pinfo pinfo = getLicense(ns);
        if (pinfo != null) {
            // The round trip produces a separate copy, so setting pcode below leaves the caller's
            // pack unchanged.
            AbstractPack clonePack =
                    (AbstractPack) new DataInputX(DataOutputX.toBytes(pack)).readPack();
            clonePack.pcode = pinfo.pcode;
            TcpRequestMgr.getInstance().add((byte) 4, true, clonePack.pcode, clonePack.getPackType(), DataOutputX.toBytes(clonePack), pinfo.licenseHash);
        }
        else {
            // Without a license, the original pack goes out unchanged through DataPackSender.
            DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
        }
    }

    /**
     * For a licensed namespace, the pack becomes the single record of a ZipPack carrying the
     * namespace's pcode. That ZipPack is compressed and sent through DataPackSender rather than
     * TcpRequestMgr.
     */
    public void sendResponseZipped(String ns, AbstractPack pack) {
        Pinfo pinfo = getLicense(ns);
        if (pinfo != null) {
            ZipPack zipPack = new ZipPack();
            zipPack.pcode = pinfo.pcode;
            zipPack.oid = pack.oid;
            zipPack.time = System.currentTimeMillis();
            zipPack.recordCount = 1;
            zipPack.records = DataOutputX.toBytes(pack);
            doZip(zipPack);
            DataPackSender.send(pack.oid, zipPack.getPackType(), DataOutputX.toBytes(zipPack));
        }
        else {
            DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
        }
    }

    /**
     * 한 인스턴스 네임스페이스가 여러개인때 nodeInstance 전송을 처리
     * name tag 값이 없을 경우 category로 처리
     */

    public void send(TagCountPack pack) {
        if (pack.tags.size() < 1) {
            pack.tags.put("name", pack.category);
        }
        send((AbstractPack) pack);
    }

    /**
     * Sends one copy per namespace seen within NODE_PERF_UPLOAD_LIMIT. Example: a namespace seen
     * 50 minutes ago (3,000,000 ms) qualifies, while one seen 61 minutes ago (3,660,000 ms) is
     * skipped. With no recent namespace, or none with a license, nothing is sent.
     */
    public void send(AbstractPack pack) {
        long now = DateUtil.currentTime();
        StringEnumer keyEnum = namespaceLastSeen.keys();
        while (keyEnum.hasMoreElements()) {
            String key = keyEnum.nextString();
            long lastupdated = namespaceLastSeen.get(key);
            if (now - lastupdated < NODE_PERF_UPLOAD_LIMIT) {
                Pinfo pinfo = getLicense(key);
                if (pinfo != null) {
                    AbstractPack clonePack = (AbstractPack) new DataInputX(DataOutputX.toBytes(pack)).readPack();
                    clonePack.pcode = pinfo.pcode;
                    clonePack.oid = pack.oid;
                    TcpRequestMgr.getInstance().add((byte) 4, true, clonePack.pcode, clonePack.getPackType(),
                            DataOutputX.toBytes(clonePack), pinfo.licenseHash);
                }
            }
        }
    }

    public void addNamespace(String ns) {
        namespaceLastSeen.put(ns, DateUtil.currentTime());
    }

    public void addText(byte type, int hash, String text) {
        textQueue.put(new TextPack.TextRec(type, hash, text));
    }

    /**
     * Each batch stops at the first get(1000L) that returns null or after MAX_TEXT_RECORDS
     * records, and a non-empty batch is broadcast through send(AbstractPack). Any Throwable is
     * logged and the loop continues.
     */
    public void run() {
        while (true) {
            try {
                TextPack bufferPack = new TextPack();
                bufferPack.time = DateUtil.currentTime();
                bufferPack.oid = secuMaster.OID;
                for (int i = 0; i < MAX_TEXT_RECORDS; i++) {
                    TextPack.TextRec rec = textQueue.get(1000L);
                    if (rec == null) break;
                    bufferPack.records.add(rec);
                }
                if (bufferPack.records.size() > 0) {
                    send(bufferPack);
                }
            }catch (Throwable e) {
                Logger.println("A30", 10, e);
            }
        }
    }

    /**
     * Sends a copy to every namespace in the config regardless of when it was last seen, parsing
     * each license directly instead of going through pinfoCache.
     */
    public void sendAll(AbstractPack pack) {
        MapValue namespaceLookup = ConfigManager.getInstance().readConfig(Configure.getInstance().kube_namespace_config_name);
        if (namespaceLookup == null) {
            return;
        }

        StringEnumer keyEnum = namespaceLookup.keys();
        while (keyEnum.hasMoreElements()) {
            String key = keyEnum.nextString();
            String lic = namespaceLookup.getText(key);

            License.Key licenseKey = License.getKey(lic);
            long licenseHash =HashUtil.accessKeyHash64(lic);

            AbstractPack clonePack = (AbstractPack) new DataInputX(DataOutputX.toBytes(pack)).readPack();
            clonePack.pcode = licenseKey.pcode;
            clonePack.oid = pack.oid;
            TcpRequestMgr.getInstance().add((byte) 4, true, clonePack.pcode, clonePack.getPackType(), DataOutputX.toBytes(clonePack), licenseHash);

        }
    }

    /**
     * Performs the same per-namespace broadcast as sendAll, for a ParamPack.
     */
    public void sendBootInfo(ParamPack pack) {
        MapValue namespaceLookup = ConfigManager.getInstance().readConfig(Configure.getInstance().kube_namespace_config_name);
        if (namespaceLookup == null) return;

        StringEnumer keyEnum = namespaceLookup.keys();
        while (keyEnum.hasMoreElements()) {
            String key = keyEnum.nextString();
            String lic = namespaceLookup.getText(key);

            License.Key licenseKey = License.getKey(lic);
            long licenseHash =HashUtil.accessKeyHash64(lic);

            AbstractPack clonePack = (AbstractPack)
                    new DataInputX(DataOutputX.toBytes(pack)).readPack();
            clonePack.pcode = licenseKey.pcode;
            clonePack.oid = pack.oid;
            TcpRequestMgr.getInstance().add((byte) 4, true, clonePack.pcode,
                    clonePack.getPackType(), DataOutputX.toBytes(clonePack),
                    licenseHash);
        }
    }

    private static ZipMod zipMod = new DefaultZipMod();
    /**
     * status records the id of the compressor that produced the records, so both are set together.
     */
    private static void doZip(ZipPack zipPack) {
        zipPack.status = zipMod.id();
        zipPack.records = zipMod.compress(zipPack.records);
    }
}
