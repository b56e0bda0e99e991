/*
 * Caches the serialized form of a map holding the agent's oid and oname. It rebuilds the bytes on
 * the first call and again whenever SecurityMaster's OID changes. A change to ONAME alone does not
 * trigger a rebuild.
 */
package valvadex.agent.net;

import valvadex.agent.SecurityMaster;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

public class MasterSelectHelper {
    static byte[] bytes;
    static int oid = 0;
    static SecurityMaster secuMaster = SecurityMaster.getInstance();

    public static synchronized byte[] getBytes() {
        if (bytes == null || oid != secuMaster.OID) {
            oid = secuMaster.OID;
            MapValue map = new MapValue();
            map.put("oid", secuMaster.OID);
            map.put("oname", secuMaster.ONAME);
            bytes = new DataOutputX().writeValue(map).toByteArray();
        }
        return bytes;
    }
}
