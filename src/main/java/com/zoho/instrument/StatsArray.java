package com.zoho.instrument;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Counters by slot; writeToStream writes the first noOfShorts slots as shorts, the next noOfInts
 * as ints and the last noOfLongs as longs.
 */
public class StatsArray {

	private final int noOfShorts;
	private final int noOfInts;
	private final AtomicLongArray values;

	public StatsArray(int noOfShorts, int noOfInts, int noOfLongs) {
		this.noOfShorts = noOfShorts;
		this.noOfInts = noOfInts;
		this.values = new AtomicLongArray(noOfShorts + noOfInts + noOfLongs);
	}

	public void add(int index, long value) {
		values.addAndGet(index, value);
	}

	public long get(int index) {
		return values.get(index);
	}

	public void writeToStream(DataOutputStream dout) throws IOException {
		for (int i = 0; i < values.length(); i++) {
			if (i < noOfShorts) {
				dout.writeShort((short) values.get(i));
			} else if (i < noOfShorts + noOfInts) {
				dout.writeInt((int) values.get(i));
			} else {
				dout.writeLong(values.get(i));
			}
		}
	}
}
