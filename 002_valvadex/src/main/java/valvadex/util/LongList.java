package valvadex.util;

import java.util.ArrayList;

/**
 * A list of longs: one column of a StatGeneralPack.
 */
public class LongList extends ArrayList<Long> {

	/** Adds the unboxed value; a null throws NullPointerException. */
	public void addLong(Long v) {
		add(v.longValue());
	}
}
