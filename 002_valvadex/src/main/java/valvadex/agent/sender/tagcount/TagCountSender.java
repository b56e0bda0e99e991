/*
 * Defines the base for the tag-count sender daemon threads. Subclasses supply initializePacks and
 * send, and may change getInterval and isActiveConfig. The default run waits for configuration,
 * then on each cycle aligns to a wall-clock multiple of the interval, builds packs and sends them
 * while the config switch holds. Exceptions are logged, and the loop goes on.
 */
package valvadex.agent.sender.tagcount;

import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public abstract class TagCountSender extends Thread {

    protected final Configure conf = Configure.getInstance();

    protected TagCountSender() {
    }

    /**
     * Defaults to always active; subclasses replace this with their configuration switch.
     */
    public boolean isActiveConfig() {
        return true;
    }

    /**
     * Sleeps two seconds first so a quick cycle cannot fire twice in the same aligned second, then
     * polls every 200 ms until the epoch second is a multiple of interval, which must be at least
     * 1 to avoid division by zero.
     */
    private void sleepx(int interval) {
        ThreadUtil.sleep(2 * 1000);
        while (true) {
            long now = DateUtil.currentTime() / 1000;
            if (now == now / interval * interval)
                break;
            ThreadUtil.sleep(200);
        }
    }

    public abstract void send(List<TagCountPack> packs);

    public abstract List<TagCountPack> initializePacks();

    /**
     * Default cycle of 5000, which run turns into a 5-second alignment.
     */
    public int getInterval() {
        return 5000;
    }

    @Override
    public void run() {
        final Configure conf = Configure.getInstance();
        conf.waitForInit();

        int interval = getInterval();
        while (true) {
            // Converts to whole seconds, e.g. 5000 becomes 5 and cycles fire on epoch seconds
            // divisible by 5; intervals under 1000 give 0 and make sleepx throw.
            sleepx(interval / 1000);
            if (isActiveConfig()) {
                try {
                    List<TagCountPack> tagCountPacks = initializePacks();
                    send(tagCountPacks);
                } catch (Exception e) {
                    // Logged and swallowed so one failed cycle does not end the thread.
                    Logger.println(getClass(), e);
                }
            }
        }
    }
}
