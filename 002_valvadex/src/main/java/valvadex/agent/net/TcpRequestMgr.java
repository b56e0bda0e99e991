/*
 * Owns the outbound queue and the network threads. The first getInstance call builds the
 * singleton, whose constructor starts one Receiver and two Senders and sizes the two-level queue
 * from configuration. A configuration observer re-applies the sizes whenever they change. Callers
 * enqueue frames through add for the first queue and addProfile for the second; the Senders take
 * items from the queue and write them to TcpSession. Items that do not fit are counted in
 * sendDropped, which logSelf reports.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThread;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.RequestDoubleQueue;

public class TcpRequestMgr {

    private static TcpRequestMgr instance;

    final Thread sender = new Sender();
    final Thread sender2 = new Sender();

    final Thread receiver = new Receiver();

    protected Configure conf = Configure.getInstance();

    /**
     * The constructor runs while this lock is held, so the Sender threads it starts block in their
     * own getInstance call until instance has been assigned.
     */
    public static synchronized TcpRequestMgr getInstance() {
        if (instance == null)
            instance = new TcpRequestMgr();

        return instance;
    }

    /**
     * Field initializers, including queue, run before this body wherever they appear in the class,
     * so the threads started here always find the queue in place.
     */
    public TcpRequestMgr() {
        receiver.start();
        sender.start();
        sender2.start();

        ConfThread.valvadex(receiver);
        ConfThread.valvadex(sender);
        ConfThread.valvadex(sender2);

        queue.setCapacity(conf.net_send_queue1_size, conf.net_send_queue2_size);

        // Re-applies both queue capacities whenever the configuration changes.
        ConfObserver.add("TcpRequestMgr", new Runnable() {
            public void run() {
                queue.setCapacity(conf.net_send_queue1_size, conf.net_send_queue2_size);
            }
        });
    }

    /**
     * Holds one queued frame. The first add overload fills oid, while the overload that takes
     * pcode and licenseHash leaves oid at 0 for the one-way path.
     */
    static class Data {
        byte flag;
        int oid;
        short packType;
        byte[] pack;
        public boolean flush;
        long pcode;
        long licenseHash;
    }

    protected RequestDoubleQueue<Data> queue = new RequestDoubleQueue<Data>(conf.net_send_queue1_size,
            conf.net_send_queue2_size);

    public long sendDropped;
    public long seq = 1;
    public long returnSeq;
    public long sendBytes;
    public long sendPack;

    /**
     * Goes to the first queue; when put1 refuses the item, the frame is lost and only sendDropped
     * records it.
     */
    public void add(byte flag, boolean flush, int oid, short packType, byte[] pack) {
        Data data = new Data();
        data.flag = flag;
        data.oid = oid;
        data.packType = packType;
        data.pack = pack;
        data.flush = flush;
        boolean ok = queue.put1(data);
        if (!ok)
            sendDropped++;
    }

    /**
     * Same as add but uses the second queue through put2.
     */
    public void addProfile(byte flag, boolean flush, int oid, short packType, byte[] pack) {
        Data data = new Data();
        data.flag = flag;
        data.oid = oid;
        data.packType = packType;
        data.pack = pack;
        data.flush = flush;
        boolean ok = queue.put2(data);
        if (!ok)
            sendDropped++;
    }

    /**
     * Reports the cumulative drop count. The send byte and pack counters are reset to zero here,
     * but sendDropped keeps growing.
     */
    public void logSelf(CounterPack1 counter) {
        counter.pack_dropped = sendDropped;

        this.sendBytes = this.sendPack = 0;
    }

    /**
     * Intended for Sender's one-way path, which is taken only when flag is 4; with any other flag
     * the frame is sent normally with oid 0.
     */
    public void add(byte flag, boolean flush, long pcode, short packType, byte[] pack, long licenseHash) {
        Data data = new Data();
        data.flag = flag;
        data.pcode = pcode;
        data.packType = packType;
        data.pack = pack;
        data.flush = flush;
        data.licenseHash = licenseHash;

        boolean ok = queue.put1(data);
        if (!ok)
            sendDropped++;
    }

}
