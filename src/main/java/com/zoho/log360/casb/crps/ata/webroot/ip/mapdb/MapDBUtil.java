package com.zoho.log360.casb.crps.ata.webroot.ip.mapdb;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;

/**
 * Manages the MapDB Store
 *
 */
public class MapDBUtil {
	private static final Logger LOGGER = Logger.getLogger(MapDBUtil.class.getName());

	/**
	 * Checks for 64-bit machine
	 */
	private static boolean is64BitMachine() {
		String arch = System.getProperty("os.arch");
		// A substring test, so "amd64", "x86_64" and "aarch64" all count as 64-bit.
		return (arch != null && arch.contains("64"));
	}

	/**
	 * Commit and compact the mapdb file
	 */
	public static void commitAndCompactMapDBStore(DB store, String file) {
		if (is64BitMachine()) {
			if (!store.isClosed()) {
				store.commit();
				store.close();
				// On 64-bit the store was opened with mmap. After closing it, the same file is
				// reopened with default settings only to compact it.
				DB temp_forCompact = DBMaker.fileDB(file).make();
				try {
					temp_forCompact.getStore().compact();
				}
				finally {
					temp_forCompact.close();
				}
			}
		}
		else {
			if (!store.isClosed()) {
				store.commit();
				store.getStore().compact();
				store.close();
			}
		}
	}

	/**
	 * Check the MapDB file for corruption and recover it or move it aside.
	 * 
	 * @return true if the file is consistent or no longer present
	 */
	public static boolean checkAndResolveCorptn(File currentFile, File crrpFIleBack) {
		if (!checkMapDBConsistency(currentFile)) {
			// A corrupt file is renamed only if the backup name is free. If the rename fails, the
			// file is marked for deletion at JVM exit and stays in place for now.
			if (currentFile.exists() && !crrpFIleBack.exists()) {
				if (!currentFile.renameTo(crrpFIleBack)) {
					LOGGER.log(Level.INFO, "Cant move corrupted MapDB Store {0} to {1}",
							new Object[] { currentFile, crrpFIleBack });
					currentFile.deleteOnExit();
				}
			}
			// True only if the corrupt file no longer exists at its original path, which lets the
			// caller create a fresh store there.
			return !currentFile.exists();
		}
		return true;
	}

	private static boolean checkMapDBConsistency(File store) {
		try {
			DBMaker.Maker maker = DBMaker.fileDB(store);
			maker.fileLockDisable();
			// Opening and then closing the file is the whole check; any exception other than
			// DataCorruption counts as inconsistent.
			DB mapDB = maker.make();
			mapDB.close();
		}
		catch (DBException.DataCorruption exception) {
			LOGGER.log(Level.WARNING,
					"MapDB header checksum broken. Wasn't closed properly.");
			return recoverFromCorruption(store);
		}
		catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Error occurred during MapDB init", exception);
			return false;
		}
		return true;
	}

	private static boolean recoverFromCorruption(File store) {
		// set fileLockDisable and checksumHeaderBypass to ignore broken
		// header checksum
		try {
			DBMaker.Maker maker = DBMaker.fileDB(store);
			maker.fileLockDisable();
			maker.checksumHeaderBypass();
			DB mapDB = maker.make();

			// persist and close
			mapDB.commit();
			mapDB.close();
			LOGGER.log(Level.INFO, "MapDB closed successfully.");
		}
		catch (Exception exp) {
			return false;
		}
		return true;
	}

	/**
	 * Opens an existing MapDB file, or returns null if it does not exist.
	 */
	public static DB openMapDBFile(File requestedFile) {
		if (requestedFile.exists()) {
			return createOrOpenMapDBFile(requestedFile);
		}
		else {
			return null;
		}
	}

	private static DB createOrOpenMapDBFile(File file) {
		if (is64BitMachine()) {
			// cleanerHackEnable has MapDB unmap the mapped buffers on close, so the file can be
			// reopened in the same process.
			return DBMaker.fileDB(file).fileMmapEnable().cleanerHackEnable().make();
		}
		return DBMaker.fileDB(file).make();
	}

	/**
	 * Creates a new MapDB file, or returns null if it already exists.
	 */
	public static DB createMapDB(File requestedFile) {
		if (requestedFile.exists()) {
			return null;
		}
		else {
			return createOrOpenMapDBFile(requestedFile);
		}

	}
}
