/*
 * Writes the header, then the fixed counts in field order, then the image map as a pair count
 * followed by key and value pairs. read mirrors that order exactly.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntIntLinkedMap;

/**
 * The master agent's host and cluster counts; image_container_num maps an image hash to its
 * container count.
 */
public class KubeMasterCountPack extends AbstractPack {
	public int sys_cores;
	public int host_ip;
	public int listen_port;
	public long starttime;
	public long sys_mem;
	public int total_container_num;
	public int total_host_num;
	public int total_service_num;
	public int total_image_num;
	public IntIntLinkedMap image_container_num = new IntIntLinkedMap();

	@Override
	public short getPackType() {
		return KUBE_MASTER_COUNT;
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeInt(sys_cores).writeInt(host_ip).writeInt(listen_port).writeLong(starttime).writeLong(sys_mem);
		out.writeInt(total_container_num).writeInt(total_host_num).writeInt(total_service_num).writeInt(total_image_num);
		int[] keys = image_container_num.keyArray();
		// The pair count goes first, so read knows how many pairs follow: the map {7:3} writes 1,
		// 7, 3.
		out.writeInt(keys.length);
		for (int k : keys)
			out.writeInt(k).writeInt(image_container_num.get(k));
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		sys_cores = in.readInt();
		host_ip = in.readInt();
		listen_port = in.readInt();
		starttime = in.readLong();
		sys_mem = in.readLong();
		total_container_num = in.readInt();
		total_host_num = in.readInt();
		total_service_num = in.readInt();
		total_image_num = in.readInt();
		// A fresh map is made, so reading into a reused pack keeps no old pairs.
		image_container_num = new IntIntLinkedMap();
		int n = in.readInt();
		// Java evaluates arguments left to right, so the first int read is the key and the second
		// is its count.
		for (int i = 0; i < n; i++)
			image_container_num.add(in.readInt(), in.readInt());
	}
}
