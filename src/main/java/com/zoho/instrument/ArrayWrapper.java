package com.zoho.instrument;

import java.util.Arrays;

/**
 * A row of summary values by index (see Call.updateValuesInArray); it grows to fit the index
 * written.
 */
public class ArrayWrapper {

	private long[] values;

	public ArrayWrapper(int size) {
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
			values = Arrays.copyOf(values, index + 1);
		}
	}

	@Override
	public synchronized String toString() {
		return Arrays.toString(values);
	}
}
