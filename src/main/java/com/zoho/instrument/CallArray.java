package com.zoho.instrument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The calls of a request, in blocks of innerSize, at most outerSize blocks. Calls past the limit
 * are not kept (add returns null).
 */
public class CallArray<T> implements Iterable<T> {

	private final int outerSize;
	private final int innerSize;
	private final List<Object[]> blocks = new ArrayList<>();
	private int index;
	private boolean limitExceeded;

	public CallArray(int outerSize, int innerSize) {
		this.outerSize = outerSize;
		this.innerSize = innerSize;
	}

	/** Stores the call and returns its number, from 1. */
	public synchronized Integer add(T call) {
		if (index >= outerSize * innerSize) {
			limitExceeded = true;
			return null;
		}
		if (index % innerSize == 0) {
			blocks.add(new Object[innerSize]);
		}
		blocks.get(index / innerSize)[index % innerSize] = call;
		return ++index;
	}

	/** The number of calls stored. */
	public synchronized int getIndex() {
		return index;
	}

	public boolean isLimitExceeded() {
		return limitExceeded;
	}

	@Override
	public Iterator<T> iterator() {
		final int size = getIndex();
		return new Iterator<T>() {
			private int next;

			@Override
			public boolean hasNext() {
				return next < size;
			}

			@SuppressWarnings("unchecked")
			@Override
			public T next() {
				T call = (T) blocks.get(next / innerSize)[next % innerSize];
				next++;
				return call;
			}
		};
	}
}
