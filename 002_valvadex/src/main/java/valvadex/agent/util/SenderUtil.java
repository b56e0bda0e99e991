/*
 * Creates a LogSinkPack stamped with the project code, agent oid, current time and the given
 * category. An "oname" tag is added only when the agent has a name.
 */
package valvadex.agent.util;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.DateUtil;

public class SenderUtil {
	
	static SecurityMaster secu = SecurityMaster.getInstance();
	static Configure conf = Configure.getInstance();
	
	public static LogSinkPack create(String category) {
		LogSinkPack p = new LogSinkPack();
    	p.pcode = SecurityMaster.getInstance().PCODE;
		p.oid = SecurityMaster.getInstance().OID;
		p.time = DateUtil.currentTime();
		p.category = category;
		if(secu.ONAME != null) {
			p.tags.put("oname", secu.ONAME);
		}
		return p;
	}
}
