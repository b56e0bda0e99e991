/*
 * Holds one loaded .conf file: its id, source file, modification time, parsed values and their
 * serialized bytes.
 */
package valvadex.confbase.core;

import java.io.File;

import valvadex.lang.value.MapValue;

public class ConfModel {
	public String id;
	public File file;
	public long filetime;
	public MapValue conf;
	public byte[] confBytes;
}
