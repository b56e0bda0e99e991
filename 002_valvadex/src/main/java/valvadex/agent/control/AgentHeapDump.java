/*
 * Writes, lists and streams JVM heap dump files kept in a "dump" directory under the valvadex.home
 * system property, or under the current directory when it is unset. callHeapDump applies a
 * 10-second limit, builds a timestamped file name and hands it to dumpHeap, which drives
 * HotSpotDiagnosticMXBean through reflection. listHeapDump reports the name and size of each
 * .hprof file there, and downloadHeapDump streams one of them to a handler in 2 MiB chunks,
 * refusing names that resolve outside the directory.
 */
package valvadex.agent.control;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.MBeanServer;

import valvadex.agent.SecurityMaster;
import valvadex.io.DataInputX;
import valvadex.lang.H2;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.SystemUtil;

public class AgentHeapDump {
	/**
	 * Used both to name new dumps and to filter the listing.
	 */
	private static String fileExt = ".hprof";
	/**
	 * Writes a heap dump under valvadex.home/dump and returns null on success or an error message.
	 * Calls within 10 seconds of the last accepted request are rejected.
	 */
	public static String callHeapDump(ParamPack p) {
        File hprofDir = new File(System.getProperty("valvadex.home", "."), "dump");
		if(!hprofDir.exists()){
			hprofDir.mkdirs();
		} 
		
		long curTime = System.currentTimeMillis();
		// Example: after an accepted call at 0 ms, a call at 9,999 ms is rejected and one at
		// 10,000 ms is accepted; rejected calls do not move lastCallTime.
		if((curTime - lastCallTime) < 10000) {
			return "please wait 10 sec. from last request...";
		}
		lastCallTime = curTime;

        // Second-resolution timestamp; accepted calls are at least 10 seconds apart, so their file
        // names differ.
        String date = new SimpleDateFormat("yyyyMMdd-HHmmss").format( new Date());
        String fileName = "heapdump-" + SecurityMaster.getInstance().ONAME + "-" + date + fileExt;

        // lastCallTime is already updated, so this rejection also starts the 10-second wait.
        if (SystemUtil.IS_JAVA_1_5) {
        	return "dumpHeap only works on a Sun Java 1.6+ VM";
        }
		
		return dumpHeap(new File(hprofDir, fileName));
    }
	
	/**
	 * Milliseconds of the last accepted request; 0 lets the first call through.
	 */
	private static long lastCallTime = 0;

	// Returns null on success, otherwise an error message.
	public static String dumpHeap(File fileName) {
		Class clazz;
		Object hotspotMBean;
		try {
			// Loaded by name so the code needs no compile-time dependency on com.sun.management.
			clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
		} catch (ClassNotFoundException e) {
			return "dumpHeap only works on a Java 1.6+ VM";
		}
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(server, "com.sun.management:type=HotSpotDiagnostic",
					clazz);
		} catch (Throwable e) {
			return "dumpHeap was unable to obtain the HotSpotDiagnosticMXBean: " + e.getMessage();
		}
		try {
			Method method = hotspotMBean.getClass().getMethod("dumpHeap", String.class, boolean.class);
			// The true argument asks for live objects only.
			method.invoke(hotspotMBean, fileName.getAbsolutePath(), true);
			return null;
		} catch (InvocationTargetException e) {
			// Reports the dump's own exception rather than the reflection wrapper.
			Throwable t = e.getCause() != null ? e.getCause() : e;
			return "dumpHeap threw a InvocationTargetException: " + t;
		} catch (Throwable e) {
			return "dumpHeap threw a Throwable: " + e;
		}
	}
	
	/**
	 * Returns parallel "name" and "size" lists where index i in both describes one file; both stay
	 * empty when the directory is missing or empty.
	 */
	public static MapValue listHeapDump() {
		MapValue ent = new MapValue();
		ListValue nameLv = ent.newList("name");
		ListValue sizeLv = ent.newList("size");
		
        File root = new File(System.getProperty("valvadex.home", "."), "dump");
		if(!root.exists()){
			return ent;
		} 
		
		File[] fileList = root.listFiles();
		if(fileList == null || fileList.length <= 0) {
			return ent;
		}
		for(int i = 0; i < fileList.length; i++) {
			File f = fileList[i];
			// Skips subdirectories and files without the .hprof extension.
			if(!f.isFile() || !f.getName().endsWith(fileExt)) {
				continue;
			}
			
			nameLv.add(f.getName());
			sizeLv.add(f.length());
		}
		
		return ent;
	}
	
	public static void downloadHeapDump(String name, H2<Boolean, byte[]> handler) {
		int buff = 2 * 1024 * 1024;
		File root = new File(System.getProperty("valvadex.home", "."), "dump");
		File downloadFile = new File(root, name);
		
		try {
			// Canonical paths reject names such as "../other" that leave the dump directory; the
			// handler is then never called.
			if (!isInsideDir(root, downloadFile)) {
				return;
			}
			RandomAccessFile raf = new RandomAccessFile(downloadFile, "r");
			byte[] buffer = new byte[buff];
			long offset = downloadFile.length();
			for (int read = 0; read < offset;) {
				// Example: a 5 MiB file goes out as 2 MiB, 2 MiB and then 1 MiB, the last copied
				// into an array of exactly that size.
				int unitsize = (int) ((offset - read >= buff) ? buff : (offset - read));
				raf.read(buffer, 0, unitsize);
				// Full-size chunks pass the same shared buffer each time, so the handler must
				// consume it before returning, because the next read overwrites it.
				handler.process(true, buffer.length == unitsize ? buffer : DataInputX.get(buffer, 0, unitsize));
				read += unitsize;
			}
			raf.close();
			
			// (false, null) marks the end of the stream; it is not sent if an exception stops the
			// transfer.
			handler.process(false, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}	
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		// The trailing separator keeps a sibling such as "dump2" from matching the prefix of
		// "dump".
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}
}
