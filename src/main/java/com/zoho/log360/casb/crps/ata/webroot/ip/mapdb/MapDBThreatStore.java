package com.zoho.log360.casb.crps.ata.webroot.ip.mapdb;

import com.zoho.log360.casb.crps.ata.TAConfigProps;
import com.zoho.log360.casb.crps.entities.ThreatSourceData;
import com.zoho.log360.casb.crps.entities.serializers.ThreatSourceDataSerializer;

import java.io.File;
import java.io.IOException;
import java.util.NavigableMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.Serializer;

/**
 * Manages the MapDB backed threat feed store.
 */
public class MapDBThreatStore {
    /**
     * volatile is what makes the double-checked locking in getThreatStore work: no thread can see
     * a non-null reference before the constructor has finished.
     */
    private static volatile MapDBThreatStore threatStore;
    private DB mapDB;
    private final ReentrantLock commitCompactLock = new ReentrantLock();
    private final AtomicBoolean commitCompactLockState = new AtomicBoolean(false);
    private final AtomicLong clearedEntries = new AtomicLong(0L);
    private final Logger logger = Logger.getLogger(MapDBThreatStore.class.getName());
    private static final String TF_STORE_FILE = "THREATFEEDSTORE.mapdb";
    private static final String TF_STORE_TEMP_FILE = "THREATFEEDTEMP.mapdb";

    static {
        Thread shutDownHook = new Thread(new Runnable() {

            @Override
            public void run() {
                // If the store was never used, this call creates and opens it during shutdown,
                // just so it can be committed and closed.
                MapDBThreatStore.getThreatStore().commitAndCloseMapDBStore();

            }

        }, MapDBThreatStore.class.getSimpleName() + " ShutdownHook");

        Runtime.getRuntime().addShutdownHook(shutDownHook);
        // Runs once, before the singleton is built, so the store directory exists before the
        // constructor opens a file in it.
        new File(TAConfigProps.props().mapDbPath()).mkdirs();
    }

    /**
     * Singleton access method to get ThreatStore Object.
     * 
     * @return ThreatStore reference object, created on first use.
     */
    public static MapDBThreatStore getThreatStore() {
        if (threatStore == null) {
            synchronized (MapDBThreatStore.class) {
                if (threatStore == null) {
                    threatStore = new MapDBThreatStore();
                }
            }
        }
        return threatStore;
    }

    /**
     * Creates a new instance of {@link MapDBThreatStore}
     */
    private MapDBThreatStore() {
        createOrOpenMapdb();
    }

    private void createOrOpenMapdb() {
        File dbFile = new File(getThreatStorePath());
        File dbBackupFile = new File(getThreatStoreBackupFilePath());
        // A true result means the file is consistent or was moved aside. openMapDBFile gives null
        // when the file is absent, in which case a new store is created.
        if (MapDBUtil.checkAndResolveCorptn(dbFile, dbBackupFile)) {
            mapDB = MapDBUtil.openMapDBFile(dbFile);
            if (mapDB == null) {
                mapDB = MapDBUtil.createMapDB(dbFile);
            }
        }
        else {
            mapDB = MapDBUtil.createMapDB(dbFile);
        }
    }

    public boolean isMapDbClosed() {
        // Null counts as closed, so every locked accessor reopens the store before using it.
        return mapDB == null || mapDB.isClosed();
    }

    /**
     * Check the specified name exists in MapDB.
     */
    public boolean exists(String treeName) {
        try {
            return mapDB.exists(treeName);
        }
        catch (IllegalAccessError e) {
            // An IllegalAccessError here is handled as a use-after-close. The store is reopened
            // under the commit/compact lock and the lookup is retried once, outside the lock.
            commitCompactLockState.set(true);
            commitCompactLock.lock();
            try {
                if (isMapDbClosed()) {
                    createOrOpenMapdb();
                }
            }
            finally {
                commitCompactLock.unlock();
                commitCompactLockState.set(false);
            }
            return mapDB.exists(treeName);
        }
        catch (NullPointerException e) {
            // If mapDB is null, the name is reported as absent instead of the exception
            // propagating.
            return false;
        }
    }

    /**
     * 
     * Get the IPRange NavigableMap object.
     */
    NavigableMap<Long, Long> getIPRangeMap(String treeMapName) {
        // Acquire the lock
        commitCompactLockState.set(true);
        // The flag is set before blocking on the lock, so tryCommitCompactLock reports busy while
        // this thread waits and while it holds the lock.
        commitCompactLock.lock();
        try {
            if (isMapDbClosed()) {
                createOrOpenMapdb();
            }
            return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.LONG)
                    .valueSerializer(Serializer.LONG).createOrOpen();
        }
        catch (DBException.VolumeIOError e) {
            // Only a VolumeIOError caused by an IOException with the message "Stream Closed" gets
            // one reopen and retry; every other volume error is rethrown.
            if ((e.getCause() != null) && (e.getCause() instanceof IOException)
                    && "Stream Closed".equals(e.getCause().getMessage())) {
                createOrOpenMapdb();
                return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.LONG)
                        .valueSerializer(Serializer.LONG).createOrOpen();
            }
            else {
                throw e;
            }
        }
        finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    /**
     * 
     * Get the ThreatSource NavigableMap object.
     */
    NavigableMap<?, ThreatSourceData> getThreatSourceMap(String treeMapName) {
        // Acquire the lock
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (isMapDbClosed()) {
                createOrOpenMapdb();
            }
            return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable()
                    .keySerializer(Serializer.LONG).valueSerializer(new ThreatSourceDataSerializer()).createOrOpen();
        }
        catch (DBException.VolumeIOError e) {
            // Same single retry as in getIPRangeMap, and only for the "Stream Closed" cause.
            if ((e.getCause() != null) && (e.getCause() instanceof IOException)
                    && "Stream Closed".equals(e.getCause().getMessage())) {
                createOrOpenMapdb();
                return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable()
                        .keySerializer(Serializer.LONG).valueSerializer(new ThreatSourceDataSerializer()).createOrOpen();
            }
            else {
                throw e;
            }
        }
        finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    /**
     * Commit the MapDB changes.
     */
    public void commitMapDBStore() {
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (mapDB != null) {
                mapDB.commit();
            }
            else {
                logger.log(Level.INFO, "Trying to commit null mapdb");
            }
        }
        finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    /**
     * Commit and close the MapDB changes
     */
    public void commitAndCloseMapDBStore() {
        logger.log(Level.INFO, "Commit and close threatStore, shutdown started");
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (!isMapDbClosed()) {
                mapDB.commit();
                // Commit comes before close so pending writes are persisted; a later map access
                // reopens the file through isMapDbClosed.
                mapDB.close();
            }
            else {
                logger.log(Level.INFO, "Trying to commit and close empty mapdb");
            }
        }
        finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    /**
     * Commit and Compact the MapDB changes
     */
    public void commitAndCompactMapDBStore() {
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (mapDB != null) {
                // This closes mapDB. The field keeps the closed handle, so the next getIPRangeMap
                // or getThreatSourceMap call reopens the file.
                MapDBUtil.commitAndCompactMapDBStore(mapDB, getThreatStorePath());
            }
            else {
                logger.log(Level.INFO, "Trying to close empty mapdb");
            }
        }
        finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    /**
     * Increment the totalCleared entries which is used to track and kickOFF
     * mapdb compaction at end of thread task completion
     * 
     * @param size
     *            : Number of entries cleared
     */
    public void incrementClearedEntries(int size) {
        // An int delta goes into a long counter, so running totals can exceed the int range.
        clearedEntries.addAndGet(size);
    }

    /**
     * Increment the totalCleared entries which is used to track and kickOFF
     * mapdb compaction at end of thread task completion
     * 
     */
    public void incrementClearedEntries() {
        clearedEntries.incrementAndGet();
    }

    public long getClearedEntries() {
        return clearedEntries.get();
    }

    /**
     * Reset the totalCleared entries which is used to track and kickOFF mapdb
     * compaction at end of thread task completion
     * 
     */
    public void resetClearedEntries() {
        clearedEntries.getAndSet(0l);
    }

    /**
     * Verifies whether an attempt to get lock required by MapDB is allowed to
     * proceed. If {@code true} , it implies a thread can take the lock required
     * by MapDB. Otherwise, implies commit and compact task is in progress,
     * hence some other thread should not block to take the lock.
     * 
     * @return true if to accept lock, false to reject taking the lock.
     */
    public boolean tryCommitCompactLock() {
        // This is only a hint read without the lock; the flag can change right after it is read.
        // It is cleared on every unlock, even if other threads are still waiting.
        return !commitCompactLockState.get();
    }

    private static String getThreatStorePath() {
        // Plain string concatenation, so mapDbPath must end with a path separator. For example,
        // "data/" gives "data/THREATFEEDSTORE.mapdb".
        return TAConfigProps.props().mapDbPath() + TF_STORE_FILE;
    }

    private static String getThreatStoreBackupFilePath() {
        // The millisecond suffix gives each call a new name, for example "data/_backup_<millis>",
        // so checkAndResolveCorptn does not find an existing backup.
        return TAConfigProps.props().mapDbPath() + "_backup_" + System.currentTimeMillis();

    }
}
