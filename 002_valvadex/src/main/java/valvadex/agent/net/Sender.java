/*
 * Runs as one of two daemon threads that drain TcpRequestMgr's queue onto the shared TcpSession.
 * For each item it waits until the session is open and, once per configured interval, sends a
 * time-sync request that Receiver answers. It then writes the pack either as a one-way frame or as
 * a normal frame that is hidden or padded and encrypted according to the flag's secure mask and
 * cypher_level. Successful normal sends are added to the manager's byte and pack counters. A
 * change in cypher_level closes the session so that the key handshake is redone.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.exception.ExceptionAlert;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.EventPack;
import valvadex.net.NetFlag;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class Sender extends Thread {

    /**
     * This field is static, so both Sender threads share it and the sync interval is counted
     * across them rather than per thread.
     */
    static long last_time_sync = 0;
    static long last_time_master_selection = 0;
    Configure conf = Configure.getInstance();

    public Sender() {
        setDaemon(true);
    }

    @Override
    public void run() {
        SecurityMaster secu = SecurityMaster.getInstance();
        TcpRequestMgr mgr = TcpRequestMgr.getInstance();
        TcpSession tcpSession = TcpSession.getInstance();
        // Holds the level this thread last saw, so that each loop can detect a configuration
        // change.
        int cypher_level = conf.cypher_level;

        while (true) {
            TcpRequestMgr.Data data = mgr.queue.get();

            // Polls every 100 ms; the item already taken from the queue is held until a connection
            // exists.
            while (!tcpSession.isOpen()) {
                ThreadUtil.sleep(100);
            }

            // Closing the session makes TcpSession's run loop reconnect and repeat the key
            // handshake with the new level. The item just taken from the queue is not sent.
            if (cypher_level != conf.cypher_level) {
                cypher_level = conf.cypher_level;
                tcpSession.close();
                continue;
            }

            int len = 0;
            try {
                long now = System.currentTimeMillis();
                if (now > last_time_sync + conf.time_sync_interval_ms) {
                    last_time_sync = now;
                    // server time sync request
                    tcpSession.send(secu.OID, (byte) -2, true, DataOutputX.toBytes(now));
                }

                // one-way transfer
                if (data.flag == 4) {
                    // One-way frames are written as they are, with no encryption, and skip the
                    // size check and counters below.
                    tcpSession.sendOneWay(data.pcode, data.licenseHash, data.pack, data.flush);
                } else {
                    if (conf.cypher_level == 0) {
                        byte[] b = data.pack;
                        tcpSession.send(data.oid, data.flag, data.flush, b);
                        len = b.length;
                    } else {
                        // Mask 1 hides the pack and mask 2 pads and block-encrypts it. Any other
                        // mask sends it in plain form. When no cipher is configured, a masked pack
                        // is not sent and len stays 0.
                        switch (NetFlag.getSecureMask(data.flag)) {
                            case 1: {
                                if (CypherConf.cypher != null) {
                                    byte[] b = data.pack;
                                    b = CypherConf.cypher.hide(b);
                                    tcpSession.send(data.oid, data.flag, data.flush, b);
                                    len = b.length;
                                }
                                break;
                            }
                            case 2:
                                if (CypherConf.cypher != null) {
                                    byte[] b = data.pack;
                                    // Pads to the block size in bytes, which is cypher_level / 8;
                                    // a level of 128 gives 16-byte blocks.
                                    b = fill(b, conf.cypher_level / 8);
                                    b = CypherConf.cypher.encryptBlock(b);
                                    tcpSession.send(data.oid, data.flag, data.flush, b);
                                    len = b.length;
                                }
                                break;
                            default: {
                                byte[] b = data.pack;
                                tcpSession.send(data.oid, data.flag, data.flush, b);
                                len = b.length;
                                break;
                            }
                        }
                    }

                    // This check runs after the bytes were written, so an oversized pack has
                    // already gone out. It is only reported through ExceptionAlert and left out of
                    // the counters.
                    if (len > conf.net_send_max_bytes) {
                        String message = "Too big data - pcode=" + data.pcode + "; +oid=" + data.oid + ";PackType="
                                + data.packType + ";len=" + len + ";";
                        ExceptionAlert.getInstance().alert(ExceptionAlert.NEW_OVERFLOW, message);
                        continue;
                    }
                    mgr.sendBytes += len;
                    mgr.sendPack++;
                }
            } catch (Throwable t) {
                Logger.println("A117", 10, t);
            }
        }
    }

    /**
     * Pads src with zero bytes up to the next multiple of fmtLen. With a length of 20 and an
     * fmtLen of 16, the remainder is 4 and the result is 32 bytes. Input that is already aligned
     * is returned unchanged.
     */
    private static byte[] fill(byte[] src, int fmtLen) {
        int remainder = src.length % fmtLen;
        if (remainder == 0) {
            return src;
        }
        byte[] dest = new byte[src.length + fmtLen - remainder];
        System.arraycopy(src, 0, dest, 0, src.length);
        return dest;
    }

    /**
     * Builds a level-30 EventPack titled NEW_OVERFLOW for the given oid, stamps it with the
     * current time and a uuid, and sends it through DataPackSender.
     */
    private void errorOverflow(int oid, String message) {
        EventPack event = new EventPack();
        event.level = 30;
        event.status = 0x01;
        event.time = DateUtil.currentTime();
        event.pcode = SecurityMaster.getInstance().PCODE;
        event.oid = oid;
        event.title = ExceptionAlert.NEW_OVERFLOW;
        event.message = message;
        event.setUuid();
        DataPackSender.send(event.oid, event.getPackType(), DataOutputX.toBytes(event));
    }
}
