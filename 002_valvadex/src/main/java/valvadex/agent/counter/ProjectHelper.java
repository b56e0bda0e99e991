/*
 * Maps Kubernetes objects to a project name, which every parseProject overload takes from the
 * object's namespace. It also caches a set of match rules read from a properties file.
 * loadProjects rereads that file only when its modification time changes, turning each property
 * key of the form 'namespace;regex' into a ProjectMatchParser; listProjects walks those keys.
 * getConfigMap writes server host, port and license settings into a per-pod config file through
 * ConfigMake. One instance is created lazily by getInstance.
 */
package valvadex.agent.counter;

import io.kubernetes.client.openapi.models.V1DaemonSet;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1ReplicaSet;
import io.kubernetes.client.openapi.models.V1ReplicationController;
import io.kubernetes.client.openapi.models.V1StatefulSet;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import valvadex.agent.Configure;
import valvadex.agent.data.Hpa;
import valvadex.confbase.core.ConfigManager;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.conf.ConfigMake;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class ProjectHelper {
    private static ProjectHelper instance;
    String home = ".";
    File propFile = null;
    private StringKeyLinkedMap<ProjectMatchParser> projects;
    /**
     * -1 differs from any lastModified result, including 0 for a missing file, so the first
     * loadProjects call always rebuilds the rules.
     */
    private long last_load_time = -1;

    private ProjectHelper() {
        projects = emptyProjects();
    }

    /**
     * Each reload starts from a fresh map, so rules from an earlier version of the file do not
     * carry over.
     */
    private StringKeyLinkedMap<ProjectMatchParser> emptyProjects() {
        return new StringKeyLinkedMap<ProjectMatchParser>().setMax(3000);
    }

    public static ProjectHelper getInstance() {
        if (instance == null)
            instance = new ProjectHelper();
        return instance;
    }

    public String parseProject(V1DaemonSet daemonSet) {
        String ret = null;
        if (daemonSet != null && daemonSet.getMetadata() != null) {
            ret = daemonSet.getMetadata().getNamespace();

        }
        return ret;
    }

    public String parseProject(V1Pod p) {
        return getProject(p);
    }

    public String parseProject(V1ReplicaSet replicaSet) {
        String ret = null;
        if (replicaSet != null && replicaSet.getMetadata() != null) {
            ret = replicaSet.getMetadata().getNamespace();

        }
        return ret;
    }


    /**
     * Reloads the rules if the file changed, then hands each rule key to the handler in map order.
     * An exception from the handler stops the walk and propagates.
     */
    public void listProjects(H1<String> handler) throws Exception {
        for (String proj : loadProjects().keyArray()) {
            handler.process(proj);
        }
    }

    private String getProject(V1Pod p) {
        if (p != null && p.getMetadata() != null) {
            return p.getMetadata().getNamespace();

        }
        return null;


    }

    /**
     * If the file cannot be read, last_load_time is not updated. The check then repeats on every
     * call, and each call installs an empty rule set.
     */
    private StringKeyLinkedMap<ProjectMatchParser> loadProjects() {
        File file = ConfigManager.getPropertyFile(Configure.getInstance().kube_namespace_config_name);
        if (file.lastModified() != last_load_time) {
            Properties temp = new Properties();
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
                // Set even when loading threw, so a file that failed to load is not tried again
                // until its modification time changes.
                last_load_time = file.lastModified();
            }
            StringKeyLinkedMap<ProjectMatchParser> newProjects = emptyProjects();
            for (Map.Entry<Object, Object> entry : temp.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                // Each property key becomes one rule. Properties keys are unique, so no rule is
                // built twice.
                newProjects.put(key, new ProjectMatchParser(key));
            }
            // The map is replaced as a whole rather than changed in place.
            projects = newProjects;
        }
        return projects;
    }

    /**
     * Re-reads the system properties while home is still "." so a later-set valvadex.home takes
     * effect.
     */
    private File getPropertyFile() {
        // Example: with neither system property set, home stays '.' and the result is
        // ./valvadex.project.conf, rebuilt on every call.
        if (propFile == null || ".".equals(home)) {
            home = System.getProperty("valvadex.home", ".");
            String configName = System.getProperty("valvadex.project.config", "valvadex.project.conf");
            propFile = new File(home, configName.trim());
        }
        return propFile;
    }

    public String parseProject(Hpa hpa) {
        return hpa.namespace;
    }

    /**
     * The file id is the hex form of the hash of 'podname_containerid', so the same pod and
     * container always map to the same file. Server hosts are joined with commas. The return value
     * is null in every case; the settings reach callers only through the written file.
     */
    public String getConfigMap(String podname, String containerid) {
        String key = podname + "_" + containerid;
        String config_id = Integer.toHexString(HashUtil.hash(key));
        List<String> removes = new ArrayList<String>();
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();


        keys.add("valvadex.server.host");
        values.add(StringUtil.join(",", Configure.getInstance().valvadex_server_host));

        keys.add("valvadex.server.port");
        values.add(Integer.toString(Configure.getInstance().valvadex_server_port));


        keys.add("license");
        values.add(Configure.getInstance().license);

        ConfigMake.reset(ConfigManager.getPropertyFile(config_id), keys, values, removes);


        return null;

    }

    public void populateProjectRoute(H2<String, String> handler) throws Exception {
    }

    public String parseProject(V1StatefulSet statefulSet) {
        String ret = null;
        if (statefulSet != null && statefulSet.getMetadata() != null) {
            ret = statefulSet.getMetadata().getNamespace();

        }
        return ret;
    }

    public String parseProject(V1ReplicationController controller) {
        String ret = null;
        if (controller != null && controller.getMetadata() != null) {
            ret = controller.getMetadata().getNamespace();

        }
        return ret;
    }

    /**
     * A rule matches an object when its namespace equals the rule's namespace exactly and its
     * whole name matches the regex. Example: 'prod;web-.*' matches 'web-1' in prod, but not
     * 'web-1' in dev and not 'api-web-1' in prod.
     */
    class ProjectMatchParser {
        private String namespace;
        private String namepattern;
        private Pattern namePatternComp;
        private String text;


        /**
         * A malformed regex makes Pattern.compile throw PatternSyntaxException from this
         * constructor.
         */
        public ProjectMatchParser(String value) {
            // expected form: "<namespace>;<name regex>"
            String[] tokens = StringUtil.split(value, ";");

            // Values that do not split into exactly two tokens leave namespace, pattern and text
            // null.
            if (tokens != null && tokens.length == 2) {
                this.namespace = tokens[0];
                this.namepattern = tokens[1];
                this.namePatternComp = Pattern.compile(namepattern);
                this.text = value;
            }
        }

        /**
         * A pod without metadata never matches.
         */
        public boolean match(V1Pod pod) {
            if (pod.getMetadata() != null) {
                return match(pod.getMetadata().getNamespace(), pod.getMetadata().getName());
            }
            return false;
        }

        private boolean match(String namespace, String name) {
            // A null namespace on the object fails this equals check and returns false.
            boolean namespace_match = this.namespace.equals(namespace);
            if (!namespace_match)
                return false;
            return namePatternComp.matcher(name).matches();
        }

        public boolean match(V1ReplicaSet replicaSet) {
            if (replicaSet.getMetadata() != null) {
                return match(replicaSet.getMetadata().getNamespace(), replicaSet.getMetadata().getName());
            }
            return false;

        }

        public boolean match(V1DaemonSet daemonSet) {
            if (daemonSet.getMetadata() != null) {
                return match(daemonSet.getMetadata().getNamespace(), daemonSet.getMetadata().getName());
            }
            return false;
        }

        /**
         * Uses the Hpa's namespace and name fields directly, with no metadata step.
         */
        public boolean match(Hpa hpa) {
            return match(hpa.namespace, hpa.name);
        }

        /**
         * The original rule string, or null when it did not split into two parts.
         */
        public String getText() {
            return text;
        }

        public boolean match(V1StatefulSet statefulSet) {
            if (statefulSet.getMetadata() != null) {
                return match(statefulSet.getMetadata().getNamespace(), statefulSet.getMetadata().getName());
            }
            return false;
        }

        public boolean match(V1ReplicationController controller) {
            if (controller.getMetadata() != null) {
                return match(controller.getMetadata().getNamespace(), controller.getMetadata().getName());
            }
            return false;
        }
    }
}
