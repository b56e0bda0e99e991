package valvadex.util;

import java.util.ArrayList;

/**
 * A list of strings, e.g. one column of a StatGeneralPack.
 */
public class StringList extends ArrayList<String> {

	public StringList() {
	}

	public StringList(int capacity) {
		super(capacity);
	}

	@Override
	public String[] toArray() {
		return toArray(new String[0]);
	}
}
