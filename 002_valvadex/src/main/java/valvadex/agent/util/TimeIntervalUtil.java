/*
 * Throttles named tasks: run calls the handler only when more than interval ms have passed since
 * that name's last run.
 */
package valvadex.agent.util;

import valvadex.lang.H1;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;

public class TimeIntervalUtil {
    private static TimeIntervalUtil instance;

    /**
     * Unknown names start at 0, so a name's first call runs whenever the current time exceeds the
     * interval. The map is capped at 1000 names.
     */
    private StringKeyLinkedMap<Long> lastRuntime = new StringKeyLinkedMap<Long>() {
        protected Long create(String name) {
            return new Long(0);
        }
    };

    public synchronized static TimeIntervalUtil getInstance() {
        if (instance == null) {
            instance = new TimeIntervalUtil();
        }
        return instance;
    }

    public TimeIntervalUtil() {
        lastRuntime.setMax(1000);
    }

    public void run(String name, long interval, H1<Long> handler) throws Exception {
        long now = DateUtil.currentTime();
        long lastRunTime = lastRuntime.intern(name);
        if (now - lastRunTime > interval) {
            // The time is recorded before the handler runs, so a throwing handler still waits a
            // full interval. With interval 5000 and a last run at 10000, a call at 14000 is
            // skipped and one at 15001 runs.
            lastRuntime.put(name, now);
            handler.process(now);
        }
    }
}
