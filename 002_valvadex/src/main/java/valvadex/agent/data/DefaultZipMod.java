/*
 * ZipMod whose id is 1 and whose compress hands the bytes to CompressUtil.doZip.
 */
package valvadex.agent.data;

import valvadex.util.CompressUtil;

public class DefaultZipMod implements ZipMod {

	@Override
	public byte id() {
		return 1;
	}

	@Override
	public byte[] compress(byte[] b) {
		return CompressUtil.doZip(b);
	}

}
