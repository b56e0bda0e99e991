/*
 * Runs as a daemon thread that reads each incoming frame from the shared TcpSession and routes it.
 * Time-sync replies, which have code -2, adjust the server clock. Other frames go through a
 * transfer-key and decryption step when cypher_level is above zero. Any non-empty payload is then
 * parsed into a pack and queued on ControlHandler. While no connection is open the thread polls
 * every 50 ms, and it logs each error without leaving the loop.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.control.ControlHandler;
import valvadex.io.DataInputX;
import valvadex.net.NetFlag;
import valvadex.util.ArrayUtil;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class Receiver extends Thread {

    TcpSession session = TcpSession.getInstance();
    Configure conf = Configure.getInstance();

    public Receiver() {
        setDaemon(true);
    }

    @Override
    public void run() {
        SecurityMaster.getInstance();
        while (true) {
            if (session.isOpen() == false) {
                ThreadUtil.sleep(50);
                continue;
            }
            try {
                // TcpSession.read blocks on the socket and returns its shared empty result when a
                // read fails or the pcode does not match.
                TcpReturn out = session.read();
                // server time sync reply
                if (out.code == -2) {
                    DataInputX in = new DataInputX(out.data);
                    // The reply holds two longs: the agent time that Sender put in its request,
                    // echoed back, and the server time.
                    long prevAgentTime = in.readLong();
                    long serverTime = in.readLong();
                    long now = System.currentTimeMillis();
                    long turnaroundTime = now - prevAgentTime;

                    // The server time is used only when the round trip took under 200 ms. For
                    // example, a request sent at t=1000 and answered at 1150 gives 150 ms and is
                    // applied; an answer at 1250 gives 250 ms and is ignored.
                    if (turnaroundTime < 200) {
                        DateUtil.setServerTime(serverTime, 1.0d);
                    }
                    continue;
                }

                // Time-sync replies are handled above this check, so they skip the transfer-key
                // test.
                if (conf.cypher_level > 0) {
                    // A frame whose transfer key differs from the current session key is dropped
                    // without being logged.
                    if (out.transfer_key == CypherConf.TRANSFER_KEY) {
                        switch (NetFlag.getSecureMask(out.code)) {
                            case 1:
                                if (CypherConf.cypher != null)
                                    out.data = CypherConf.cypher.hide(out.data);
                                break;
                            case 2:
                                if (CypherConf.cypher != null)
                                    out.data = CypherConf.cypher.decrypt(out.data, 0, out.data.length);
                                break;
                        }
                    } else {
                        continue;
                    }
                }

                // Frames that end up with no data, such as the empty result of a failed read, are
                // not passed to ControlHandler.
                if (ArrayUtil.isEmpty(out.data) == false) {
                    ControlHandler.getInstance().add(new DataInputX(out.data).readPack());
                }
            } catch (Throwable t) {
                Logger.println("A116", 10, t.toString(), t);
            }
        }
    }
}
