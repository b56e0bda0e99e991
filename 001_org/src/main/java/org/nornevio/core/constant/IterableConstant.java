package org.nornevio.core.constant;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * A constant container for embedding constant interface in core components. Its
 * main purpose to malipulate of load constant from type safe scope.
 * 
 * @param <T>
 *            which super type need to be used in comparinson process.
 */

public abstract class IterableConstant<T extends Serializable> implements Serializable, Comparable<IterableConstant<T>>,
		Constant {

	private T value;

	// registered constants per concrete class name
	private static final HashMap<String, TreeSet> types = new HashMap<String, TreeSet>();

	/**
	 * Registering inside the constructor means each subclass instance joins the set before its own
	 * constructor finishes.
	 */
	protected IterableConstant(T value) {
		this.value = value;
		storeType(this);
	}

	@SuppressWarnings("unchecked")
	public int compareTo(IterableConstant<T> o) {
		T thisValue = this.value();
		T val = o.value();
		// Values that are not Comparable compare as 0, so the TreeSet keeps only the first such
		// constant of a class and drops the rest.
		if (thisValue instanceof Comparable && val instanceof Comparable) {
			return ((Comparable<T>) thisValue).compareTo(val);
		}
		return 0;
	}

	public T value() {
		return this.value;

	}

	private void storeType(IterableConstant inst) {
		String className = inst.getClass().getName();
		TreeSet<IterableConstant> values;
		// Only the map lookup is locked; adding to the TreeSet happens outside the lock, so
		// concurrent construction of one class is not guarded.
		synchronized (types) {
			values = types.computeIfAbsent(className, k -> new TreeSet<IterableConstant>());
		}
		values.add(inst);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof IterableConstant) {
			if (this.value() != null) {
				// Equality is by value only, but hashCode is identity-based, so equal constants
				// can hash apart in hash-based collections.
				return this.value().equals(((IterableConstant) obj).value());
			}
			if (((IterableConstant) obj).value() == null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Lists the constants created so far for the runtime class; subclasses of that class are kept
	 * in their own sets.
	 */
	public Enumeration elements() {
		String className = getClass().getName();
		TreeSet values = types.get(className);
		if (values != null) {
			return Collections.enumeration(values);
		} else {
			return Collections.emptyEnumeration();
		}

	}

	/**
	 * @return the value
	 */
	public T getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(T value) {
		this.value = value;
	}
}
