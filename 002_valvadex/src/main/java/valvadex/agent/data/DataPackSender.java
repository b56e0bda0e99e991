/*
 * Static entry points that serialize packs and queue them on TcpRequestMgr, choosing a leading
 * byte from the configured encrypt_level. Response and boot senders first stamp the pack with this
 * agent's PCODE and OID, and boot also sets id and time. sendResponseZipped wraps a response in a
 * compressed ZipPack and passes it through send.
 */
package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ZipPack;
import valvadex.util.DateUtil;

public class DataPackSender {
	static SecurityMaster secuMaster = SecurityMaster.getInstance();

	private static Configure conf = Configure.getInstance();

	/**
	 * Null data is dropped. encrypt_level 1, 2 and any other value map to leading bytes 0, 1 and
	 * 2, and the flag passed is true.
	 */
	public static void send(int oid, short packType, byte[] data) {
		if (data == null)
			return;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add((byte) 0, true, oid, packType, data);
			break;
		case 2:
			TcpRequestMgr.getInstance().add((byte) 1, true, oid, packType, data);
			break;
		default:
			TcpRequestMgr.getInstance().add((byte) 2, true, oid, packType, data);
			break;
		}
	}

	/**
	 * Same level-to-byte mapping as send, but queued through addProfile with false as the flag.
	 */
	public static void sendProfile(int oid, short packType, byte[] data) {
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().addProfile((byte) 0, false, oid, packType, data);
			break;
		case 2:
			TcpRequestMgr.getInstance().addProfile((byte) 1, false, oid, packType, data);
			break;
		default:
			TcpRequestMgr.getInstance().addProfile((byte) 2, false, oid, packType, data);
			break;
		}
	}

	/**
	 * Here level 1 maps to byte 1 and every other level, 2 included, to byte 2, unlike send; the
	 * pack's own pcode and oid are overwritten before serializing.
	 */
	public static void sendResponse(ParamPack pack) {

		pack.pcode = secuMaster.PCODE;
		pack.oid = secuMaster.OID;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add((byte) 1, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		case 2:
			TcpRequestMgr.getInstance().add((byte) 2, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;

		default:
			TcpRequestMgr.getInstance().add((byte) 2, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		}
	}

	/**
	 * Level 1 gives byte 1 and every other level byte 2.
	 */
	public static void sendResponseHide(ParamPack pack) {
		pack.pcode = secuMaster.PCODE;
		pack.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add((byte) 1, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		default:
			TcpRequestMgr.getInstance().add((byte) 2, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		}
	}

	/**
	 * Changes the caller's pack: id becomes 2 and time the current time, so a stored ParamPack
	 * such as AgentInfo.info is re-sent with a fresh time each call.
	 */
	public static void sendBoot(ParamPack pack) {
		pack.id = 2;
		pack.pcode = secuMaster.PCODE;
		pack.oid = secuMaster.OID;
		pack.time = DateUtil.currentTime();
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add((byte) 1, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		default:
			TcpRequestMgr.getInstance().add((byte) 2, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		}
	}

	/**
	 * The response is serialized into records with recordCount 1 and compressed by doZip; the
	 * whole ZipPack then goes through send and its encrypt_level mapping.
	 */
	public static void sendResponseZipped(ParamPack response) {
		ZipPack pack = new ZipPack();
		pack.pcode = secuMaster.PCODE;
		pack.oid = secuMaster.OID;
		pack.time = System.currentTimeMillis();
		pack.recordCount = 1;
		pack.records = DataOutputX.toBytes(response);
		doZip(pack);
		send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
	}

	private static ZipMod zipMod = new DefaultZipMod();

	/**
	 * status takes the compressor's id, 1 with DefaultZipMod; records must be set before this call
	 * because it replaces them with their compressed form.
	 */
	private static void doZip(ZipPack pack) {
		pack.status = zipMod.id();
		pack.records = zipMod.compress(pack.records);
	}
}
