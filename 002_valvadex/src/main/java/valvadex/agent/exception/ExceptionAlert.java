/*
 * Collects system-log alerts from any thread into a bounded RequestQueue and forwards them from
 * one daemon thread. getInstance lazily creates and starts that thread. The alert methods only
 * enqueue, and they do nothing while valvadex_sys_log_runtime_enabled is off. run checks the queue
 * every 100 ms and takes at most one entry per pass. Only entries titled NEW_OVERFLOW reach
 * sendValvadexSysLog.process, and any other entry is dequeued and dropped.
 */
package valvadex.agent.exception;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.log.ValvadexSysLog;
import valvadex.util.RequestQueue;
import valvadex.util.ThreadUtil;

public class ExceptionAlert extends Thread {
    public static final String NEW_OVERFLOW = "NEW_OVERFLOW";

    private static ExceptionAlert instance;

    boolean bRun = true;

    /**
     * Capacity is read from configuration once, when the singleton is built, so later changes to
     * exception_alert_buffer_size do not resize it.
     */
    private RequestQueue<ValvadexSysLog> buffer = new RequestQueue<ValvadexSysLog>(Configure.getInstance().exception_alert_buffer_size);

    private ExceptionAlert() {
    }

    /**
     * Synchronized so that concurrent first callers create and start only one thread; it is a
     * daemon, so it does not keep the JVM alive.
     */
    public synchronized static ExceptionAlert getInstance() {
        if (instance == null) {
            instance = new ExceptionAlert();
            instance.setName(ExceptionAlert.class.getName());
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }

    public void alert(String title, String message) {
        try {
            // The flag is read on every call, so switching it at runtime affects the next alert.
            if (!Configure.getInstance().valvadex_sys_log_runtime_enabled) {
                return;
            }
            ValvadexSysLog valvadexSysLog = new ValvadexSysLog();
            valvadexSysLog.title = title;
            valvadexSysLog.message = message;
            buffer.put(valvadexSysLog);
        } catch (Exception e) {
            Logger.red("error=" + e.getMessage());
        }
    }

    /**
     * Title-only variant, so the queued log's message is left unset.
     */
    public void alert(String title) {
        try {
            if (!Configure.getInstance().valvadex_sys_log_runtime_enabled) {
                return;
            }
            ValvadexSysLog valvadexSysLog = new ValvadexSysLog();
            valvadexSysLog.title = title;
            buffer.put(valvadexSysLog);
        } catch (Exception e) {
            Logger.red("error=" + e.getMessage());
        }
    }

    @Override
    public void run() {
        while (bRun) {
            // Taking one entry per 100 ms sleep caps the drain rate at about ten entries per
            // second.
            if (buffer.size() > 0) {
                ValvadexSysLog valvadexSysLog = buffer.get();
                if (valvadexSysLog.title.equals(NEW_OVERFLOW)) {
                    sendValvadexSysLog.process(valvadexSysLog);
                }
            }
            ThreadUtil.sleep(100);
        }

    }
}
