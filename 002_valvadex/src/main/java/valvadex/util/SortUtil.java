/*
 * Drains an enumeration or iterator into an array and sorts it ascending; strings go through
 * String.valueOf, so a null element becomes "null".
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Sorted arrays from enumerations; size is the expected count.
 */
public class SortUtil {

	public static String[] sort_string(Enumeration<?> en, int size) {
		List<String> out = new ArrayList<String>(size);
		while (en.hasMoreElements())
			out.add(String.valueOf(en.nextElement()));
		return sorted(out);
	}

	public static String[] sort_string(Iterator<?> it, int size) {
		List<String> out = new ArrayList<String>(size);
		while (it.hasNext())
			out.add(String.valueOf(it.next()));
		return sorted(out);
	}

	private static String[] sorted(List<String> list) {
		String[] arr = list.toArray(new String[0]);
		Arrays.sort(arr);
		return arr;
	}

	public static long[] sort(LongEnumer en, int size) {
		long[] arr = new long[size];
		int n = 0;
		while (en.hasMoreElements()) {
			// When the array is full it grows to twice plus one, so a size of 0 still grows: 0, 1,
			// 3, 7.
			if (n == arr.length)
				arr = Arrays.copyOf(arr, n * 2 + 1);
			arr[n++] = en.nextLong();
		}
		// Cuts the array to the count actually read, so a size above the element count leaves no
		// extra zeros to sort to the front.
		arr = Arrays.copyOf(arr, n);
		Arrays.sort(arr);
		return arr;
	}
}
