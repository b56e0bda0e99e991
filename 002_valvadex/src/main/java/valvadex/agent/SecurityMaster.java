/*
 * Holds the agent's license-derived project code, secure key and cipher, plus its identity (IP,
 * OID, object name), as one lazily created shared instance. On construction, and again whenever
 * the configuration observer fires, update() reads the configured license and decodes it into
 * PCODE and SECURE_KEY and a new Cypher. It does this only when the license is non-empty and
 * either no cipher exists yet or the license text differs from the last one applied.
 * decideAgentOnameOid is called separately with the agent's IP; it fills IP, OID and ONAME and
 * publishes them as valvadex.* system properties.
 */
package valvadex.agent;

import valvadex.agent.util.OidUtil;
import valvadex.io.DataInputX;
import valvadex.lang.License;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class SecurityMaster {
	private final static String ENV_KEY_CONTAINER_HOSTNAME = "HOSTNAME";

	public long PCODE;
	public int OID;
	public String ONAME;
	public int IP;
	public int MAC_HASH;
	public byte[] SECURE_KEY;
	public Cypher cypher;

	private static SecurityMaster instance = null;

	/**
	 * Synchronized so that concurrent first callers share one instance, and the observer is
	 * registered only once.
	 */
	public final synchronized static SecurityMaster getInstance() {
		if (instance == null) {
			instance = new SecurityMaster();
		}
		return instance;
	}

	String last_license = null;

	private SecurityMaster() {
		update();

		// Re-runs update() on configuration changes, so a new license replaces PCODE, SECURE_KEY
		// and cypher in place.
		ConfObserver.add("SecurityMaster", new Runnable() {
			public void run() {
				update();
			}
		});

	}

	private void update() {

		Configure conf = Configure.getInstance();
		String license = conf.license;
		if (StringUtil.isNotEmpty(license)) {
			// A blank license leaves the previous key and cipher untouched; an unchanged license
			// is not decoded again.
			if (cypher == null || !license.equals(last_license)) {
				last_license = license;
				resetLicense(license);
			}
		}

	}

	private void resetLicense(String lic) {
		License.Key key = License.getKey(lic);
		this.PCODE = key.pcode;
		// The project code is also copied into Configure's static field, so code reading it there
		// sees the same value.
		Configure.PCODE = key.pcode;
		this.SECURE_KEY = key.security_key;
		cypher = new Cypher(SECURE_KEY, 0);

	}

	private int lastOid;

	public void decideAgentOnameOid(String myIp) {
		System.setProperty("valvadex.ip", myIp);
		// The dotted IP is turned into its bytes and read back as one int, four octets packed into
		// 32 bits.
		this.IP = DataInputX.toInt(IPUtil.toBytes(myIp), 0);
		String oname = StringUtil.trim(System.getProperty("valvadex.oname"));
		// An explicit valvadex.oname system property wins; the OID is then derived from it and no
		// name pattern is applied.
		if (StringUtil.isNotEmpty(oname)) {
			this.OID = OidUtil.mkOid(oname);
			this.ONAME = oname;
			System.setProperty("valvadex.oid", Integer.toString(this.OID));
			return;
		}

		OidUtil ou = new OidUtil();
		ou.setIp(IPUtil.toString(this.IP));
		ou.setPid(SysJMX.getProcessPID());
		ou.setHostName(SysJMX.getHostName());
		ou.setType("KM");
		ou.setCmd(System.getProperty("sun.java.command"));
		// Without an explicit name, the oname is built from the "valvadex.name" pattern, default
		// "KMaster", filled with IP, PID, host name, type and command.
		String pattern = Configure.getInstance().getValue("valvadex.name", "KMaster");
		oname = ou.mkOname(pattern);
		this.OID = OidUtil.mkOid(oname);
		this.ONAME = oname;

		System.setProperty("valvadex.name", pattern);
		System.setProperty("valvadex.oid", Integer.toString(this.OID));
		System.setProperty("valvadex.oname", this.ONAME);

		if (lastOid != this.OID) {
			lastOid = this.OID;
		}

	}

}
