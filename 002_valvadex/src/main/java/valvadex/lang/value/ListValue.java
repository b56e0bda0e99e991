package valvadex.lang.value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * An ordered list of values. Written as a count, then each value.
 */
public class ListValue extends Value implements Iterable<Value> {
	protected final List<Value> list = new ArrayList<Value>();

	@Override
	public byte getValueType() {
		return LIST;
	}

	public ListValue add(Value v) {
		list.add(v);
		return this;
	}

	public ListValue add(String s) {
		return add(new TextValue(s));
	}

	public ListValue add(String[] arr) {
		if (arr != null) {
			for (String s : arr)
				add(s);
		}
		return this;
	}

	public ListValue add(long v) {
		return add(new DecimalValue(v));
	}

	public ListValue add(boolean v) {
		return add(new BooleanValue(v));
	}

	/** Appends each value of the other list. */
	public ListValue addAll(ListValue other) {
		if (other != null)
			list.addAll(other.list);
		return this;
	}

	/** The element's text: a TextValue's string, else the value printed. */
	public String getString(int i) {
		Value v = list.get(i);
		if (v == null)
			return null;
		return v instanceof TextValue ? ((TextValue) v).value : v.toString();
	}

	public int size() {
		return list.size();
	}

	public String[] toStringArray() {
		String[] out = new String[list.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = getString(i);
		return out;
	}

	@Override
	public Iterator<Value> iterator() {
		return list.iterator();
	}

	@Override
	public void write(DataOutputX out) {
		out.writeInt(list.size());
		for (Value v : list)
			out.writeValue(v);
	}

	@Override
	public void read(DataInputX in) {
		int n = in.readInt();
		for (int i = 0; i < n; i++)
			list.add(in.readValue());
	}

	@Override
	public Object toObject() {
		return list;
	}
}
