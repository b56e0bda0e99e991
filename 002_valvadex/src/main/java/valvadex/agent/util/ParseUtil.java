/*
 * Converts Kubernetes-style quantity strings into plain longs: CPU into millicores, memory and
 * ephemeral storage into bytes. It also formats an elapsed time as a short age string. Null input
 * yields 0.
 */
package valvadex.agent.util;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.StringUtil;

public class ParseUtil {
	public static long parseCpu(String suffixedValue) {
		if (suffixedValue == null) {
			return 0;
		}

		// Any "m" marks millicores: "250m" gives 250. Otherwise the value is whole cores times
		// 1000, so "2" gives 2000. A decimal like "0.5" fails parseLong and returns 0.
		if (suffixedValue.contains("m")) {
			return Long.parseLong(StringUtil.split(suffixedValue, "m")[0]);
		}
		try {
			return Long.parseLong(suffixedValue) * 1000;
		} catch (Exception e) {
			if(Configure.getInstance().debug)
				Logger.println("Error parsing cpu: " + suffixedValue);
			ExceptionUtil.ignore(e);
			return 0;
		}
	}

	public static long parseMemory(String suffixedValue) {
		if (suffixedValue == null || suffixedValue.isEmpty()) {
			return 0;
		}
		// Decimal suffixes are matched case-sensitively before lowercasing, e.g. "1.5M" gives
		// 1,500,000 and "1G" gives 1,000,000,000.
		if (suffixedValue.endsWith("T")) {
			return (long) (Double.parseDouble(StringUtil.split(suffixedValue, "T")[0]) * 1000 * 1000 * 1000 * 1000);
		}
		if (suffixedValue.endsWith("G")) {
			return (long) (Double.parseDouble(StringUtil.split(suffixedValue, "G")[0]) * 1000 * 1000 * 1000);
		}
		if (suffixedValue.endsWith("M")) {
			return (long) (Double.parseDouble(StringUtil.split(suffixedValue, "M")[0]) * 1000 * 1000);
		}
		if (suffixedValue.endsWith("k")) {
			return (long) (Double.parseDouble(StringUtil.split(suffixedValue, "k")[0]) * 1000);
		}
		// Lowercase "m" means milli, with integer division: "1500m" gives 1 byte.
		if (suffixedValue.endsWith("m")) {
			return Long.parseLong(StringUtil.split(suffixedValue, "m")[0]) / 1000;
		}

		// Binary suffixes are matched after lowercasing, so "Mi" and "mi" both work: "512Mi" gives
		// 536,870,912.
		suffixedValue = suffixedValue.toLowerCase();
		if (suffixedValue.endsWith("ti")) {
			return (long) (Double.parseDouble(StringUtil.split(suffixedValue, "ti")[0]) * 1024 * 1024 * 1024 * 1024);
		}
		if (suffixedValue.endsWith("gi")) {
			return (long) (Double.parseDouble(StringUtil.split(suffixedValue, "gi")[0]) * 1024 * 1024 * 1024);
		}
		if (suffixedValue.endsWith("mi")) {
			return (long) (Double.parseDouble(StringUtil.split(suffixedValue, "mi")[0]) * 1024 * 1024);
		}
		if (suffixedValue.endsWith("ki")) {
			return (long) (Double.parseDouble(StringUtil.split(suffixedValue, "ki")[0]) * 1024);
		}
		// A plain integer is taken as bytes; any other text returns 0.
		try {
			return Long.parseLong(suffixedValue);
		} catch (NumberFormatException e) {
			ExceptionUtil.ignore(e);
		}
		return 0;
	}
	/**
	 * Unlike parseMemory, there is no milli suffix, matching is case-sensitive, and unparseable
	 * input throws NumberFormatException instead of returning 0.
	 */
	public static long parseEphemeralStorage(String suffixedValue) {
		if (suffixedValue == null)
			return 0;
		if (suffixedValue.endsWith("Ti")) {
			return (long) (Double.parseDouble(suffixedValue.replace("Ti", "")) * 1024 * 1024 * 1024 * 1024);
		}
		if (suffixedValue.endsWith("Gi")) {
			return (long) (Double.parseDouble(suffixedValue.replace("Gi", "")) * 1024 * 1024 * 1024);
		}
		if (suffixedValue.endsWith("Mi")) {
			return (long) (Double.parseDouble(suffixedValue.replace("Mi", "")) * 1024 * 1024);
		}
		if (suffixedValue.endsWith("Ki")) {
			return (long) (Double.parseDouble(suffixedValue.replace("Ki", "")) * 1024);
		}
		if (suffixedValue.endsWith("T")) {
			return (long) (Double.parseDouble(suffixedValue.replace("T", "")) * 1000 * 1000 * 1000 * 1000);
		}
		if (suffixedValue.endsWith("G")) {
			return (long) (Double.parseDouble(suffixedValue.replace("G", "")) * 1000 * 1000 * 1000);
		}
		if (suffixedValue.endsWith("M")) {
			return (long) (Double.parseDouble(suffixedValue.replace("M", "")) * 1000 * 1000);
		}
		if (suffixedValue.endsWith("k")) {
			return (long) (Double.parseDouble(suffixedValue.replace("k", "")) * 1000);
		}
		return Long.parseLong(suffixedValue);
	}

	public static String formatAge(long creationTimeMillis) {

		// Elapsed whole seconds are shown in the largest fitting unit, using 30-day months and
		// 365-day years. For example, 90,000 s gives "1d" and 5,000,000 s gives "1M". A creation
		// time in the future falls into the seconds branch, e.g. "-5s".
		long elapsed = (System.currentTimeMillis() - creationTimeMillis) / 1000;
		if (elapsed < 60)
			return elapsed + "s";
		else if (elapsed < 60 * 60)
			return elapsed / 60 + "m";
		else if (elapsed < 24 * 60 * 60)
			return elapsed / 3600 + "h";
		else if (elapsed < 30 * 24 * 60 * 60)
			return elapsed / (24 * 3600) + "d";
		else if (elapsed < 365 * 24 * 60 * 60)
			return elapsed / (30 * 24 * 3600) + "M";
		else {
			return elapsed / (365 * 24 * 3600) + "y";
		}
	}
}
