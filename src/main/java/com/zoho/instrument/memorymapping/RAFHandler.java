package com.zoho.instrument.memorymapping;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Appends fixed-size records to <directory>/<pid>_<name>: the fields joined by the delimiter, each
 * cut to its width, the record padded with spaces to recordSize and ended by a newline.
 */
public class RAFHandler {

	private final RandomAccessFile file;
	private final String delimiter;
	private final int[] fieldSize;
	private final int recordSize;

	public RAFHandler(String directory, String name, String delimiter, int[] fieldSize, int recordSize) throws IOException {
		File dir = new File(directory);
		dir.mkdirs();
		this.file = new RandomAccessFile(new File(dir, MemoryMapDS.getPid() + "_" + name), "rw");
		this.delimiter = delimiter;
		this.fieldSize = fieldSize;
		this.recordSize = recordSize;
	}

	public synchronized void write(String[] fields) throws IOException {
		file.seek(file.length());
		file.write(DMRequestTracing.toRecord(fields, fieldSize, delimiter, recordSize).getBytes(StandardCharsets.UTF_8));
	}
}
