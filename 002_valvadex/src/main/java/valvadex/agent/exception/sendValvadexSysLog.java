/*
 * Turns a ValvadexSysLog into a LogSinkPack and sends it under the agent's OID, rate-limited by
 * exception_alert_silent_time.
 */
package valvadex.agent.exception;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.log.ValvadexSysLog;
import valvadex.agent.util.SenderUtil;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.DateUtil;

public class sendValvadexSysLog {
    static long last_alert_time = 0;

    public static void process(ValvadexSysLog valvadexSysLog) {
        long now = DateUtil.currentTime();
        // With a silent time of 10000 ms and a last send at 1000, a call at 5000 gives 4000 <
        // 10000 and is dropped, while a call at 11000 is sent.
        if (now - last_alert_time < Configure.getInstance().exception_alert_silent_time) {
            return;
        }
        // The timestamp is set before the pack is built and sent, so a send that throws still
        // opens a new silent window.
        last_alert_time = now;

        LogSinkPack p = SenderUtil.create(valvadexSysLog.category);
        p.category = valvadexSysLog.category;
        p.content = valvadexSysLog.message;
        p.tags.put("product", valvadexSysLog.product);
        p.tags.put("origin", valvadexSysLog.origin);
        p.tags.put("title", valvadexSysLog.title);
        // Applied after the fixed tags, so entries here with the keys product, origin or title
        // replace those values.
        p.tags.putAll(valvadexSysLog.tags);

        DataPackSender.send(SecurityMaster.getInstance().OID, p.getPackType(), DataOutputX.toBytes(p));
    }
}
