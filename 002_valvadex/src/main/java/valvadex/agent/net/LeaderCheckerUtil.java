/*
 * Holds a process-wide leader flag, set through elected and read through isLeader.
 */
package valvadex.agent.net;

public class LeaderCheckerUtil {
    private static boolean isLeader;

    public static synchronized void elected(boolean elected) {
        isLeader = elected;
    }

    public static boolean isLeader() {
        return isLeader;
    }
}
