/*
 * Holds the agent's settings as public fields and keeps them in step with a properties file.
 * getInstance starts one daemon thread that calls reload every five seconds. reload rereads the
 * file only when its modification time differs from the last load, swaps in the new properties,
 * copies values into fields through apply, then runs observers. Typed getters read from property
 * and fall back to a default on a missing or unparsable key. waitForInit blocks callers until
 * apply has run once, and the file can also be read or overwritten whole as text.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;

import valvadex.agent.conf.ConfLog;
import valvadex.agent.conf.ConfThread;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.conf.ConfigValueUtil;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.LinkedSet;
import valvadex.util.StrMatch;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class Configure extends Thread {
    /**
     * Default for max_container, and with pod_query_limit it sets getMaxKubeQuery.
     */
    private static final int MAX_CONTAINER_100000 = 100000;
    public static long PCODE;
    /**
     * Read once at class load from the system property native; true only for "true" in any case,
     * and any other value, including an absent property, gives false.
     */
    public static boolean DIRECT_MEMORY_USED = "true".equalsIgnoreCase(System.getProperty("native", "false"));
    private static Configure instance = null;
    /**
     * Keys that getKeyValueInfo leaves out; "property" is the raw Properties field, not a setting.
     */
    private static HashSet<String> ignoreSet = new HashSet<String>();

    static {
        ignoreSet.add("property");
    }


    public boolean shutdown = false;
    public boolean enabled = true;
    public String license = "";
    public int cypher_level = 128;
    public int encrypt_level = 2;

    /**
     * Field initializers hold only until the first apply. apply may use other fallbacks, for
     * example 3000 instead of 5000 for tcp_connection_timeout, 15 instead of 60 for eventSkipTime,
     * and true instead of false for heapdump_enabled.
     */
    public String[] valvadex_server_host = {"127.0.0.1"};
    public int valvadex_server_port = 6600;

    public int tcp_so_timeout = 60000;
    public int tcp_connection_timeout = 5000;

    public int net_send_max_bytes = 5 * 1024 * 1024;
    public int net_send_queue1_size = 256;
    public int net_send_queue2_size = 512;
    public int master_listen_port = 6600;
    public int queue_common_size = 100000;

    public int data_recv_buffer = 10 * 1024 * 1024;
    public int net_so_timeout = 30000;
    public int net_so_backlog = 3000;
    public int queue_noway_size = 10000;
    public boolean net_so_reuseaddr = true;


    public boolean collect_deployment = true;
    public boolean collect_job = true;
    public boolean collect_cronjob = true;
    public boolean collect_replicaset = true;
    public boolean collect_daemonset = true;
    public boolean collect_statefulset = true;
    public boolean collect_workload = true;
    public boolean collect_volume_detail = true;
    public boolean collect_custom_resources = true;
    public boolean collect_crd = true;

    public int collect_workload_interval = 60000;
    public int collect_crd_interval = 5 * 60 * 1000;
    public boolean collect_cr = false;
    public int collect_cr_interval = 5 * 60 * 1000;
    public int collect_volume_detail_interval = 60 * 60 * 1000;


    public int collect_interval = 5000;
    public long time_sync_interval_ms = 60 * 60 * 1000L;
    public int text_reset = 0;
    public int stat_interval = 30000;
    public int count_interval = 5000;
    public int send_interval = 5000;
    public boolean send_cr = false;
    public boolean send_crd = false;

    public int send_cr_interval = 5 * 60 * 1000;
    public int send_crd_interval = 5 * 60 * 1000;

    public int collect_pending_pod_threshold_time_sec = 10;
    public boolean collect_apiserver_metric_by_leader = false;
    public boolean send_kube_node_metrics_to_ns_project = true;
    public boolean collect_single_pod_enabled = false;
    public boolean collect_pod_stat_enabled = true;
    public boolean collect_pod_stat_cluster_enabled = true;

    // CONFBASE 클라이언트
    public String confbase_agent_host;
    public int confbase_agent_port;
    public boolean cluster_stat_enabled = false;
    public boolean collect_control_plane_monitoring_enabled = false;
    public boolean collect_kube_apiserver_monitoring_enabled = false;
    public boolean collect_etcd_monitoring_enabled = false;
    public boolean collect_kube_scheduler_monitoring_enabled = false;
    public int master_to_control_plane_connection_timeout = 5000;
    public int master_to_control_plane_read_timeout = 20000;
    public boolean control_plane_debug = false;
    public String control_plane_helper_address = "127.0.0.1:9496";
    public boolean store_k8s_object_manifest_enabled = true;
    public String store_k8s_object_manifest_timezone = "UTC";
    public int store_k8s_object_manifest_max_fetch_limit = 50;
    public boolean master_multi_agent_enabled = false;
    public boolean valvadex_sys_log_runtime_enabled = true;

    public long exception_alert_silent_time = 300000;
    public int exception_alert_buffer_size = 1000;

    public Properties property = new Properties();

    public boolean debug = false;

    public int max_container = MAX_CONTAINER_100000;
    public long node_delete_marked_time_threshold = 60 * 1000;
    public int pod_query_limit = 100;

    public boolean isDeDupEnabled = true;


    public int kubeapi_interval = 5000;
    public int eventSkipTime = 60;
    public boolean eventSkipLatchEnabled = false;
    public boolean hpa_metric_enabled = false;
    public boolean heapdump_enabled = false;
    public boolean confbase_backup_enabled = false;
    public String kube_namespace_config_name = "kube_namespace";

    Configure() {
    }

    /**
     * Synchronized, so concurrent first calls build one instance. The thread is a daemon, so it
     * never keeps the JVM alive. Because run sleeps before its first reload, fields hold their
     * initializers for about five seconds unless someone calls reload directly.
     */
    public synchronized static final Configure getInstance() {
        if (instance == null) {
            instance = new Configure();
            instance.setDaemon(true);
            instance.start();
            ConfThread.valvadex(instance);
        }
        return instance;
    }

    public static String getMasterHost() {
        // Returns null when the environment variable is unset.
        return System.getenv("VALVADEX_MASTER_AGENT_DOMAIN");
    }

    public static int getMasterPort() {
        // Integer.parseInt throws NumberFormatException when the variable is unset or not numeric,
        // so callers get an exception, not a default.
        return Integer.parseInt(System.getenv("VALVADEX_MASTER_AGENT_PORT"));
    }

    public static String getNodeIp() {
        return System.getenv("NODE_IP");
    }

    /**
     * Set by apply and polled by waitForInit. It never goes back to false.
     */
    private boolean CONFIG_INITED;


    @Override
    public void run() {
        // Any Throwable from reload is swallowed, so one bad load doesn't stop the polling loop.
        while (running) {
            ThreadUtil.sleep(5000);
            try {
                reload();
            } catch (Throwable e) {
            }
        }
    }

    File propFile = null;
    String home = ".";

    /**
     * Starts at -1, which lastModified never returns, so the first reload always goes through.
     */
    private long last_load_time = -1L;
    private boolean running = true;

    public synchronized boolean reload() {
        File file = getPropertyFile();
        // lastModified is 0 for a missing file. A missing file therefore loads once with empty
        // properties, and later polls return false until the file appears or changes.
        if (file.lastModified() == last_load_time) {
            return false;
        }
        last_load_time = file.lastModified();
        Properties temp = new Properties();
        // An unreadable file, or a load that throws, leaves temp empty or partial, so apply falls
        // back to defaults for the missing keys.
        if (file.canRead()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                temp.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                FileUtil.close(in);
            }
        }

        // property must be replaced before apply because every getter reads it, and observers run
        // after apply so they see the updated fields.
        property = ConfigValueUtil.replaceSysProp(temp);
        apply();
        ConfObserver.run();
        return true;
    }

    /**
     * Returns home joined with valvadex.config, trimmed, which defaults to valvadex.master.conf.
     * For example, home /opt/agent with no config property gives /opt/agent/valvadex.master.conf.
     */
    public File getPropertyFile() {
        // The path is recomputed while home is still ".", so a later valvadex.home system property
        // is picked up.
        if (propFile == null || ".".equals(home)) {
            home = System.getProperty("valvadex.home", ".");
            String s = System.getProperty("valvadex.config", "valvadex.master.conf");
            propFile = new File(home, s.trim());
        }
        return propFile;
    }

    private void apply() {
        // Once shutdown has been read as true, apply returns at once on every later reload. All
        // fields, and the ConfLog call, stay frozen, and even setting shutdown back to false in
        // the file has no effect.
        if (shutdown) {
            return;
        }
        shutdown = getBoolean("shutdown", false);
        // Shutdown forces enabled to false; otherwise "enabled" wins over "valvadex.enabled", which
        // defaults to true.
        enabled = !shutdown && getBoolean("enabled", getBoolean("valvadex.enabled", true));
        license = getValue("license", "");
        cypher_level = getInt("cypher_level", 128);
        // Rounds down to a multiple of 128 by integer division: 200 gives 128, 300 gives 256, and
        // 100 gives 0.
        cypher_level = (cypher_level / 128) * 128;


        StringLinkedSet set = getStringSet("valvadex.server.host", "127.0.0.1", "/:,");
        valvadex_server_port = getInt("valvadex.server.port", 6600);
        // A value with no non-empty token, such as "/,", yields an empty set, so the host list
        // falls back to 127.0.0.1.
        if (set == null || set.size() == 0) {
            valvadex_server_host = new String[]{"127.0.0.1"};
        } else {
            valvadex_server_host = set.getArray();
        }

        this.tcp_connection_timeout = getInt("tcp_connection_timeout", 3000);
        this.tcp_so_timeout = getInt("tcp_so_timeout", 60000);

        this.net_send_max_bytes = getInt("net_send_max_bytes", 5 * 1024 * 1024);
        this.net_send_queue1_size = getInt("net_send_queue1_size", 256);
        this.net_send_queue2_size = getInt("net_send_queue2_size", 512);

        // Enforces a floor of 10 on both queue sizes, so a configured 4 becomes 10.
        if (net_send_queue1_size < 10)
            net_send_queue1_size = 10;
        if (net_send_queue2_size < 10)
            net_send_queue2_size = 10;

        this.master_listen_port = getInt("master_listen_port", 6600);
        this.encrypt_level = getInt("encrypt_level", 2);


        this.text_reset = getInt("text_reset", 0);
        this.time_sync_interval_ms = getLong("time_sync_interval_ms", 60 * 60 * 1000L);
        confbase_agent_host = getValue("confbase_agent_host", "valvadex-confbase");
        confbase_agent_port = getInt("confbase_agent_port", 6800);

        this.debug = getBoolean("debug", false);
        this.cluster_stat_enabled = getBoolean("cluster_stat_enabled", false);
        // waitForInit returns once this is set, which on the first apply happens before the fields
        // below are assigned.
        CONFIG_INITED = true;

        this.max_container = getInt("max_container", MAX_CONTAINER_100000);
        this.node_delete_marked_time_threshold = getLong("node_delete_marked_time_threshold", 60000L);
        this.pod_query_limit = getInt("pod_query_limit", 100);

        this.isDeDupEnabled = getBoolean("dedup_enabled", true);
        this.kubeapi_interval = getInt("kubeapi_interval", 5000);
        this.eventSkipTime = getInt("event_skip_time", 15);
        this.eventSkipLatchEnabled = getBoolean("event_skip_latch_enabled", false);

        this.hpa_metric_enabled = getBoolean("hpa_metric_enabled", false);
        this.heapdump_enabled = getBoolean("heapdump_enabled", true);
        this.confbase_backup_enabled = getBoolean("confbase_backup_enabled", false);

        this.collect_apiserver_metric_by_leader = getBoolean("collect_apiserver_metric_by_leader", false);
        this.send_kube_node_metrics_to_ns_project = getBoolean("send_kube_node_metrics_to_ns_project", true);
        this.collect_single_pod_enabled = getBoolean("collect_single_pod_enabled", false);
        this.collect_pod_stat_enabled = getBoolean("collect_pod_stat_enabled", true);
        this.collect_pod_stat_cluster_enabled = getBoolean("collect_pod_stat_cluster_enabled", true);
        this.collect_pending_pod_threshold_time_sec = getInt("collect_pending_pod_threshold_time_sec", 10);
        this.kube_namespace_config_name = getValue("kube_namespace_config_name", "kube_namespace");

        // The key collect_pod_container_volume, not collect_volume_detail, drives this field.
        this.collect_volume_detail = getBoolean("collect_pod_container_volume", true);

        this.collect_workload = getBoolean("collect_workload", true);
        this.collect_deployment = getBoolean("collect_deployment", true);
        this.collect_job = getBoolean("collect_job", true);
        this.collect_cronjob = getBoolean("collect_cronjob", true);
        this.collect_daemonset = getBoolean("collect_daemonset", true);
        this.collect_statefulset = getBoolean("collect_statefulset", true);
        this.collect_replicaset = getBoolean("collect_replicaset", true);
        this.collect_workload_interval = getInt("collect_workload_interval", 30000);

        // collect_custom resources 필드로 crd, cr 정보 수집을 관장한다.
        this.collect_custom_resources = getBoolean("collect_custom_resources", true);
        // 인터벌은 관장하지 않는다.
        this.collect_crd = getBoolean("collect_custom_resources", collect_custom_resources);
        // Uses the collect_crd_interval key. When it is unset, the fallback is the
        // collect_cr_interval value from the previous apply, because that field is assigned
        // further down.
        this.collect_crd_interval = getInt("collect_crd_interval", collect_cr_interval);
        // Same key, with the value just read as fallback, so collect_crd, send_cr, send_crd and
        // collect_cr always equal collect_custom_resources, which is true when the key is unset.
        this.send_cr = getBoolean("collect_custom_resources", collect_custom_resources);
        this.send_crd = getBoolean("collect_custom_resources", collect_custom_resources);

        this.collect_cr = getBoolean("collect_custom_resources", collect_custom_resources);

        this.collect_cr_interval = getInt("collect_cr_interval", 5 * 60 * 1000);


        this.collect_volume_detail_interval = getInt("collect_volume_detail_interval",60 * 60 * 1000);


        this.collect_interval = getInt("collect_interval", 5000);

        this.send_interval = getInt("send_interval", 5000);
        // Both fall back to the collect_cr_interval assigned just above. For example,
        // collect_cr_interval=120000 with no send keys gives 120000 for both.
        this.send_cr_interval = getInt("send_cr_interval", this.collect_cr_interval);
        this.send_crd_interval = getInt("send_crd_interval", this.collect_cr_interval);

        this.collect_control_plane_monitoring_enabled = getBoolean("collect_control_plane_monitoring_enabled", false);
        // 미설정 시 collect_control_plane_monitoring_enabled 값을 따른다.
        this.collect_kube_apiserver_monitoring_enabled = getBoolean("collect_kube_apiserver_monitoring_enabled", getBoolean("collect_control_plane_monitoring_enabled", false));
        // Unlike the apiserver flag, the etcd and scheduler flags don't inherit
        // collect_control_plane_monitoring_enabled; they default to false.
        this.collect_etcd_monitoring_enabled = getBoolean("collect_etcd_monitoring_enabled", false);
        this.collect_kube_scheduler_monitoring_enabled = getBoolean("collect_kube_scheduler_monitoring_enabled", false);
        this.master_to_control_plane_connection_timeout = getInt("master_to_control_plane_connection_timeout", 5000);
        this.master_to_control_plane_read_timeout = getInt("master_to_control_plane_read_timeout", 20000);
        this.control_plane_debug = this.getBoolean("control_plane_debug", false);
        this.control_plane_helper_address = getValue("control_plane_helper_address", "127.0.0.1:9496");

        this.store_k8s_object_manifest_enabled = getBoolean("store_k8s_object_manifest_enabled", true);
        this.store_k8s_object_manifest_timezone = getValue("store_k8s_object_manifest_timezone", "UTC");
        this.store_k8s_object_manifest_max_fetch_limit = getInt("store_k8s_object_manifest_max_fetch_limit", 50);

        this.master_multi_agent_enabled = getBoolean("master_multi_agent_enabled", false);


        // Called last, so it sees every field assigned above in this pass.
        ConfLog.apply(this);

    }


    /**
     * Tokenizes the value or the default, trims each token and drops empty ones. Any Throwable
     * ends the loop and returns the tokens gathered so far, so the result is never null.
     */
    public StringLinkedSet getStringSet(String key, String defaultValue, String deli) {
        StringLinkedSet set = new StringLinkedSet();
        try {
            String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
            if (vv != null) {
                for (String x : vv) {
                    x = StringUtil.trimToEmpty(x);
                    if (x.length() > 0) {
                        set.put(x);
                    }
                }
            }

        } catch (Throwable t) {
        }
        return set;
    }

    /**
     * The default applies only when the key is absent; a key that is present but blank is returned
     * instead of def.
     */
    public String getValue(String key, String def) {
        return StringUtil.trim(property.getProperty(key, def));
    }

    /**
     * A missing key or a value Integer.parseInt rejects gives def. For example, "5s" returns def.
     */
    public int getInt(String key, int def) {
        try {
            String v = getValue(key);
            if (v == null) {
                return def;
            }
            return Integer.parseInt(v);
        } catch (Exception e) {
            return def;
        }
    }

    public long getLong(String key, long def) {
        try {
            String v = getValue(key);
            if (v == null) {
                return def;
            }
            return Long.parseLong(v);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Boolean.parseBoolean never throws and returns false for anything but "true" in any case. So
     * "yes" or "1" gives false, not def; def is used only when the key is absent.
     */
    public boolean getBoolean(String key, boolean def) {
        try {
            String v = getValue(key);
            if (v == null) {
                return def;
            }
            return Boolean.parseBoolean(v);
        } catch (Exception e) {
            return def;
        }
    }

    public String getValue(String key) {
        return StringUtil.trim(property.getProperty(key));
    }

    /**
     * Rewrites each element of p in place, changing every c to d; a null element throws
     * NullPointerException.
     */
    private void replace(String[] p, char c, char d) {
        for (int i = 0; i < p.length; i++) {
            p[i] = p[i].replace(c, d);
        }
    }

    /**
     * Polls every 5 ms and ignores interrupts, so an interrupted caller keeps waiting. It returns
     * only after apply reaches the flag at least once.
     */
    public void waitForInit() {
        while (!CONFIG_INITED) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * A missing or empty value gives an empty array. Otherwise each trimmed, non-empty token
     * becomes a StrMatch, and a Throwable keeps the matches built so far.
     */
    public StrMatch[] getStrMatchArray(String key, String defaultValue, String deli) {
        String v = getValue(key, defaultValue);
        if (v == null || v.length() == 0)
            return new StrMatch[0];

        LinkedSet<StrMatch> set = new LinkedSet<StrMatch>();
        try {
            String[] vv = StringUtil.tokenizer(v, deli);
            if (vv != null) {
                for (String x : vv) {
                    x = StringUtil.trimToEmpty(x);
                    if (x.length() > 0) {
                        set.put(new StrMatch(x));
                    }
                }
            }
        } catch (Throwable t) {
        }
        return set.getArray(new StrMatch[set.size()]);
    }

    /**
     * Returns the first character of the trimmed value; a missing or blank value gives def.
     */
    public char getChar(String key, char def) {
        String s = StringUtil.trim(property.getProperty(key));
        if (s == null || s.length() == 0) {
            return def;
        }
        return s.charAt(0);
    }

    /**
     * Both the parsed value and the fallback are raised to at least min. Value 3 with min 10 gives
     * 10, and an unparsable value with def 5 and min 10 also gives 10.
     */
    public int getInt(String key, int def, int min) {
        try {
            String v = getValue(key);
            if (v != null) {
                return Math.max(Integer.parseInt(v), min);
            }

        } catch (Exception e) {
        }
        return Math.max(def, min);
    }


    /**
     * Each token is parsed on its own, so a bad token is skipped without dropping the rest; with
     * deli "," the value "1,x,3" gives {1, 3}.
     */
    public IntSet getIntSet(String key, String defaultValue, String deli) {
        IntSet set = new IntSet();
        String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
        if (vv != null) {
            for (String x : vv) {
                try {
                    int xx = Integer.parseInt(StringUtil.trimToEmpty(x));
                    set.put(xx);
                } catch (Exception e) {
                }
            }
        }
        return set;
    }

    /**
     * Stores HashUtil.hash of each trimmed token and skips tokens whose hash is 0.
     */
    public IntSet getStringHashSet(String key, String defaultValue, String deli) {
        IntSet set = new IntSet();
        String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
        if (vv != null) {
            for (String x : vv) {
                try {
                    int xx = HashUtil.hash(StringUtil.trimToEmpty(x));
                    if (xx != 0) {
                        set.put(xx);

                    }
                } catch (Exception e) {
                }
            }
        }
        return set;
    }

    /**
     * Uses String.hashCode of untrimmed tokens, unlike getStringHashSet. Any exception stops the
     * loop and keeps what was added.
     */
    private IntSet getStringHashCodeSet(String key, String defaultValue, String deli) {
        IntSet set = new IntSet();
        try {
            String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
            int len = vv == null ? 0 : vv.length;
            for (int i = 0; i < len; i++) {
                set.put(vv[i].hashCode());
            }
        } catch (Exception e) {
        }
        return set;
    }

    /**
     * Reads the whole property file and decodes it with the platform default charset. It returns
     * null on any failure, such as a missing file.
     */
    public String loadText() {
        File file = getPropertyFile();
        InputStream fin = null;
        try {
            fin = new FileInputStream(file);
            byte[] buff = FileUtil.readAll(fin);
            return new String(buff);
        } catch (Exception e) {
            return null;
        } finally {
            FileUtil.close(fin);
        }
    }

    /**
     * Overwrites the file with the text encoded in the platform default charset, returning false
     * on any failure, including null text. The new modification time makes the next reload poll
     * apply the saved text.
     */
    public boolean saveText(String text) {
        File file = getPropertyFile();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(text.getBytes());
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            FileUtil.close(out);
        }
    }

    /**
     * Defaults come from a fresh Configure, which runs only field initializers: no thread starts
     * and apply never runs. The "default" list therefore shows initializers, not the fallbacks
     * apply uses. The three lists are parallel, entry i of each describing one key.
     */
    public MapValue getKeyValueInfo() {
        StringKeyLinkedMap<Object> defMap = ConfigValueUtil.getConfigDefault(new Configure());
        StringKeyLinkedMap<Object> curMap = ConfigValueUtil.getConfigDefault(this);
        MapValue m = new MapValue();
        ListValue nameList = m.newList("key");
        ListValue valueList = m.newList("value");
        ListValue defList = m.newList("default");
        StringEnumer enu = defMap.keys();
        while (enu.hasMoreElements()) {
            String key = enu.nextString();
            if (ignoreSet.contains(key)) {
                continue;
            }
            nameList.add(key);
            valueList.add(ConfigValueUtil.toValue(curMap.get(key)));
            defList.add(ConfigValueUtil.toValue(defMap.get(key)));
        }
        return m;
    }


    /**
     * Starting index 0 or 1 from the clock's parity, so processes started at different times may
     * pick different first hosts.
     */
    private int inx = (int) (System.currentTimeMillis() % 2);

    /**
     * Round robin that advances before reading. With three hosts and inx 1, calls return hosts[2],
     * then hosts[0], then hosts[1].
     */
    public String getValvadexServerHost() {
        String[] hosts = valvadex_server_host;
        if (hosts == null || hosts.length == 0) {
            return "127.0.0.1";
        }
        try {
            inx = (inx + 1) % hosts.length;
            return hosts[inx];
        } catch (Exception e) {
            return hosts[0];
        }
    }

    /**
     * Rebuilds the set from the events key on every call, so edits take effect after the next
     * reload. A reason whose hash is 0 is treated as disabled, and an unset events key disables
     * everything.
     */
    public boolean isEventEnabled(String reason) {
        IntSet events = toHashSet("events", "");
        int key = HashUtil.hash(reason);
        if (key == 0) {
            return false;
        } else {
            return events.contains(key);
        }
    }

    /**
     * Splits on commas, trims, skips empty tokens and stores HashUtil.hash of each; unlike
     * getStringHashSet it keeps a hash of 0.
     */
    private IntSet toHashSet(String key, String def) {
        IntSet set = new IntSet();
        String[] vv = StringUtil.tokenizer(getValue(key, def), ",");
        if (vv != null) {
            for (String x : vv) {
                try {
                    x = StringUtil.trimToEmpty(x);
                    if (x.length() > 0) {
                        int xx = HashUtil.hash(x);
                        set.put(xx);
                    }
                } catch (Exception e) {
                }
            }
        }
        return set;
    }

    public int getMaxKubeQuery() {
        // Integer division: 100000 / 100 gives 1000. A pod_query_limit of 0 throws
        // ArithmeticException.
        return max_container / pod_query_limit;
    }
}
