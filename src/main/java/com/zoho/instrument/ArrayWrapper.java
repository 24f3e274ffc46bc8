/*
 * Holds a growable row of long counters that callers update by index; each public method is
 * synchronized on the instance, so concurrent adds to one row are not lost. A write past the end
 * grows the array to exactly the index written, while a read past the end returns 0 without
 * growing it.
 */
package com.zoho.instrument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A row of summary values by index (see Call.updateValuesInArray); it grows to fit the index
 * written.
 */
public class ArrayWrapper {

	private long[] values;

	public ArrayWrapper(int size) {
		// A size of 0 or less still gives one slot.
		values = new long[Math.max(size, 1)];
	}

	public synchronized void add(int index, long value) {
		ensure(index);
		values[index] += value;
	}

	public synchronized void setMax(int index, long value) {
		ensure(index);
		values[index] = Math.max(values[index], value);
	}

	public synchronized Long get(int index) {
		return index < values.length ? values[index] : 0L;
	}

	public synchronized int size() {
		return values.length;
	}

	private void ensure(int index) {
		if (index >= values.length) {
			// A row of length 9 written at index 12 becomes length 13, the new slots 0.
			values = Arrays.copyOf(values, index + 1);
		}
	}

	public synchronized List<Long> asList() {
		List<Long> list = new ArrayList<>();
		for (long value : values) {
			list.add(value);
		}
		return list;
	}

	static ArrayWrapper of(List<?> list) {
		ArrayWrapper wrapper = new ArrayWrapper(list.size());
		for (int i = 0; i < list.size(); i++) {
			// Each element must be a Number; anything else throws ClassCastException.
			wrapper.values[i] = ((Number) list.get(i)).longValue();
		}
		return wrapper;
	}

	/** Reads back toString's form, "[1, 2, 3]". */
	static ArrayWrapper parse(String text) {
		// Drops the first and last character, the brackets: "[1, 2, 3]" gives three values, and
		// "[]" gives an empty list that the constructor still sizes to one slot.
		String inner = text.substring(1, text.length() - 1).trim();
		String[] parts = inner.isEmpty() ? new String[0] : inner.split(",\\s*");
		ArrayWrapper wrapper = new ArrayWrapper(parts.length);
		for (int i = 0; i < parts.length; i++) {
			wrapper.values[i] = Long.parseLong(parts[i]);
		}
		return wrapper;
	}

	@Override
	public synchronized String toString() {
		return Arrays.toString(values);
	}
}
