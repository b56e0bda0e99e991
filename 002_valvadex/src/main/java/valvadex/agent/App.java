/*
 * Starts the agent. It boots, creates a marker file named after the process id, forces several
 * singletons to initialize, then polls once a second. When the marker file disappears it runs the
 * shutdown manager and exits with status 0, so deleting the file from outside stops the process.
 */
package valvadex.agent;

import java.io.File;

import valvadex.agent.boot.AgentBoot;
import valvadex.agent.conf.ConfbaseFileAsConfigmap;
import valvadex.agent.k8s.controlplane.apiserver.ApiserverMetricsHandler;
import valvadex.agent.k8s.controlplane.etcd.EtcdMetricsHandler;
import valvadex.agent.k8s.controlplane.scheduler.KubeSchedulerMetricsHandler;
import valvadex.confbase.core.ConfigManager;
import valvadex.confbase.net.TcpServer;
import valvadex.exec.ShutdownManager;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class App {
    public static void main(String[] args) {

        AgentBoot.boot();

        String home = System.getProperty("valvadex.home");

        File exit = new File(home, "valvadex.kube-" + SysJMX.getProcessPID() + ".run");
        try {
            exit.createNewFile();
        } catch (Exception e) {
            // Fallback when the file can't be created under valvadex.home: retry with the same
            // name relative to the working directory, and exit with status 1 if that also fails.
            exit = new File("valvadex.kube-" + SysJMX.getProcessPID() + ".run");
            try {
                exit.createNewFile();
            } catch (Exception k) {
                k.printStackTrace();
                System.exit(1);
            }
        }

        // ensure class is loaded
        TcpServer.getInstance();
        ConfigManager.getInstance();
        ConfbaseFileAsConfigmap.getInstance();

        ApiserverMetricsHandler.getInstance();
        EtcdMetricsHandler.getInstance();
        KubeSchedulerMetricsHandler.getInstance();

        // Registered only after the singletons are loaded; a normal JVM exit removes the marker so
        // it doesn't outlive the process.
        exit.deleteOnExit();
        while (true) {
            if (exit.exists() == false) {
                // Runs the shutdown manager before System.exit so it gets its chance before the
                // JVM begins to halt.
                ShutdownManager.shutdown();
                System.exit(0);
            }
            ThreadUtil.sleep(1000);
        }
    }
}
