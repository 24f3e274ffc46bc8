package com.zoho.instrument.memorymapping;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The requests in flight, one slot each (at most maxSlots), as delimited records of fixed-width
 * fields; writeTo dumps them, e.g. when an event asks for the requests running at that moment.
 */
public class DMRequestTracing {

	private static final Map<String, DMRequestTracing> byName = new ConcurrentHashMap<>();

	private final String[] slots;
	private final String delimiter;
	private final boolean endWithDelimiter;

	public DMRequestTracing(String name, int maxSlots, String delimiter, boolean endWithDelimiter) {
		this.slots = new String[maxSlots];
		this.delimiter = delimiter;
		this.endWithDelimiter = endWithDelimiter;
		byName.put(name, this);
	}

	public static DMRequestTracing get(String name) {
		return byName.get(name);
	}

	/** The slot taken, or -1 when all are in use. */
	public synchronized int addRequest(String[] fields, int[] fieldSize) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null) {
				slots[i] = record(fields, fieldSize);
				return i;
			}
		}
		return -1;
	}

	public synchronized void updateRequest(int position, String[] fields, int[] fieldSize) {
		if (position >= 0 && position < slots.length) {
			slots[position] = record(fields, fieldSize);
		}
	}

	public synchronized void deleteRequest(int position) {
		if (position >= 0 && position < slots.length) {
			slots[position] = null;
		}
	}

	public synchronized void writeTo(String path) throws IOException {
		try (Writer out = new FileWriter(path)) {
			for (String slot : slots) {
				if (slot != null) {
					out.write(slot);
					out.write('\n');
				}
			}
		}
	}

	private String record(String[] fields, int[] fieldSize) {
		String record = toRecord(fields, fieldSize, delimiter, 0);
		return endWithDelimiter ? record : record.substring(0, record.length() - delimiter.length());
	}

	/** The fields, each cut to its width and followed by the delimiter, padded to recordSize and ended by a newline when recordSize > 0. */
	static String toRecord(String[] fields, int[] fieldSize, String delimiter, int recordSize) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			String field = String.valueOf(fields[i]);
			builder.append(i < fieldSize.length && field.length() > fieldSize[i] ? field.substring(0, fieldSize[i]) : field).append(delimiter);
		}
		if (recordSize > 0) {
			while (builder.length() < recordSize - 1) {
				builder.append(' ');
			}
			builder.append('\n');
		}
		return builder.toString();
	}
}
