/*
 * Builds object names from patterns with {key} placeholders. Values come from this instance's
 * parameters (ip, hostname, port, pid, type, command tokens), then from system properties, then
 * from environment variables. mkOid hashes a name into an int id.
 */
package valvadex.agent.util;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import valvadex.util.HashUtil;
import valvadex.util.ParamText;
import valvadex.util.StringUtil;

public class OidUtil {

	public static int mkOid(String oname) {
		return HashUtil.hash(oname);
	}

	public void setIp(String ip) {
		ip = ip.replace('.', '-');
		String[] ips = StringUtil.split(ip, '-');
		oidParam.put("ip", ip);
		for (int x = 0; x < ips.length; x++) {
			oidParam.put("ip" + x, ips[x]);
		}
	}

	public void setHostName(String hostName) {
		oidParam.put("hostname", hostName);
	}

	public void setPort(int port) {
		oidParam.put("port", Integer.toString(port));
	}

	public void setPid(int pid) {
		oidParam.put("pid", Integer.toString(pid));
	}

	public void setType(String type) {
		oidParam.put("type", type);
	}

	public Map<String, String> oidParam = new TreeMap<String, String>();

	public String mkOname(String pattern) {
		ParamText p = new ParamText(pattern, "{", "}");
		List<String> keyList = p.getKeyList();
		for (String key : keyList) {
			// A missing key is resolved once and cached in oidParam for later calls. If nothing
			// defines it, the key name itself is used, so "{zone}" yields "zone".
			if (oidParam.containsKey(key) == false) {
				if (System.getProperty(key) != null) {
					oidParam.put(key, System.getProperty(key));
				} else if (System.getenv(key) != null) {
					oidParam.put(key, System.getenv(key));
				} else {
					oidParam.put(key, key);
				}
			}
		}

		return p.getText(oidParam);
	}

	public void setSysProperties() {
	}

	public void main(String[] args) {
		setIp("127.0.0.1");
		setHostName("myHost");
		setPort(8080);
		System.out.println(mkOname("{ip}-{port}"));
		System.out.println(mkOname("{ip}"));

		System.out.println(oidParam);
	}

	public String toString(int oid) {
		return Integer.toString(oid);
	}

	public void setCmd(String cmd) {
		String[] cmds;
		if (StringUtil.isEmpty(cmd)) {
			cmds = new String[0];
		} else {
			cmds = StringUtil.tokenizer(cmd, " ");
		}
		// Always defines cmd0 through cmd9, setting unused ones to empty strings; tokens beyond
		// the tenth are dropped.
		for (int i = 0; i < 10; i++) {
			if (i < cmds.length) {
				oidParam.put("cmd" + i, cmds[i]);
			} else {
				oidParam.put("cmd" + i, "");
			}
		}
	}
}
