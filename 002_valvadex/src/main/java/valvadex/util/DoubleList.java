package valvadex.util;

import java.util.ArrayList;

/**
 * A list of doubles: one column of a StatGeneralPack.
 */
public class DoubleList extends ArrayList<Double> {

	public boolean add(double v) {
		return super.add(v);
	}
}
