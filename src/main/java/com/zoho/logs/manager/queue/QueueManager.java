/*
 * Keeps one process-wide registry of memory-mapped queues keyed by queue name, and handles
 * everything around them: creating a queue on first use, loading queues from the subdirectories of
 * queueDir at startup, flushing, draining or deleting idle queues, and reporting stats.
 * setQueueDir has to be called first, because creation, loading and the disk stats all build paths
 * from queueDir. Creation, startup loading and cleaning change the registry and the two cleaner
 * fields while holding queueLock. Stats come out either as a JSON object from getstats or as one
 * log entry per queue through LogAPI, with port names taken from the multimaster port
 * descriptions.
 */
package com.zoho.logs.manager.queue;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.ReflectionUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.executor.LogManagerWriterExecutor;
import com.zoho.logs.manager.executor.LogManagerWriterImpl;
import com.zoho.logs.manager.queue.mmap.AbstractMMapQueue;
import com.zoho.logs.manager.queue.mmap.MMapQueue;
import com.zoho.logs.manager.queue.mmap.MMapQueueStats;
import com.zoho.logs.manager.queue.mmap.MMapQueueUtil;
import com.zoho.logs.manager.util.ServerIdentifier;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueManager
{
    private static final Logger LOGGER = Logger.getLogger(QueueManager.class.getName());
    
    public static final int LINKED_BLOCKING_QUEUE = 1;
    public static final int MEMORY_MAP_QUEUE = 2;
    /**
     * A relative path, so it resolves against the working directory of the process.
     */
    public static final String MULTIMASTER_PORTS_FILE_LOCATION = "../conf/multimasterPorts.yaml";
    /**
     * Registry from queue name to its open queue. It is a plain HashMap, and every insert and
     * removal in this class happens while queueLock is held.
     */
    private static Map<String, AbstractMMapQueue> mmapQueueMap = new HashMap<>();
    /**
     * Maps a source port to its display name. It stays empty unless the static block loads it, and
     * lookups then fall back to "NA".
     */
    private static Map<Object, String> multiMasterPortDescriptions = new HashMap<>();
    /**
     * Regex matching any name that ends in "corrupted".
     */
    public static final String CORRRUPTED_FILE_PATTERN = "^.*corrupted$";
    /**
     * Log type under which loggingMmapqueueStats writes each queue's stats entry.
     */
    public static final String MMAPQUEUESTATS_LOGTYPE = "mmapqueuestats";
    

    /**
     * The cleaner now draining a queue, paired with the queue it drains in the next field.
     * checkAndRunCleaner sets and clears the two together under queueLock, so they are either both
     * null or both set.
     */
    private static LogManagerWriterExecutor currentMMapCleaner = null;
    private static AbstractMMapQueue currentMMapQueueCleaned = null;
    /**
     * Guards the registry and the two cleaner fields against concurrent creation, startup loading
     * and cleaning.
     */
    private static ReentrantLock queueLock = new ReentrantLock();
    /**
     * Base directory holding one subdirectory per queue; it stays null until setQueueDir is
     * called.
     */
    public static String queueDir = null;
    private static final String MM_PORTCONF_CLASS = "com.zoho.logs.multimaster.MMPortConf";

    public static String getQueueDir() {
        return queueDir;
    }

    /**
     * Must run before getMMapQueue, initializeMMapQueue or getstats, since each of them builds
     * paths or File objects from this value.
     */
    public static void setQueueDir(String queueDir) {
        QueueManager.queueDir = queueDir;
    }

    // Port descriptions come from the multimaster module, loaded reflectively when running as multimaster
    static {
        // Runs once when the class loads. The method is looked up by name and invoked with a null
        // target, so it has to be static on that class. Any failure is only logged and leaves the
        // description map empty.
        if (ServerIdentifier.isMultiMaster()) {
            try {
                Class<?> clazz = ReflectionUtil.getClassWithoutInit("com.zoho.logs.multimaster.MMPortConf");
                Method mmLogConfObj = clazz.getMethod("getMultiMasterPortDescriptions", new Class[0]);
                multiMasterPortDescriptions = (Map) mmLogConfObj.invoke(null, new Object[0]);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while loading MM Queue descriptions", e);
            }
        }
    }
    
    /**
     * Returns the queue for a name, building and registering it on first use. The lookup and the
     * insert happen under one lock, so two threads asking for the same new name get the same
     * instance. If creation throws, the exception propagates after the lock is released, nothing
     * is registered, and the next call tries again.
     */
    public static AbstractMMapQueue getMMapQueue(String queueName) throws Exception {
        AbstractMMapQueue mmapQueue;
        try {
            queueLock.lock();
            mmapQueue = mmapQueueMap.get(queueName);
            if (mmapQueue == null) {
                LOGGER.log(Level.INFO, "Creating LogMemoryMapQueue {0} in dir {1} with page size {2}", new Object[]{queueName, getQueueDir(), Integer.valueOf(ByteUtil.THIRTY_TWO_MB)});
                mmapQueue = createMMapQueue(queueName);
                mmapQueueMap.put(queueName, mmapQueue);
            }            
        } finally {
            queueLock.unlock();
        }
        return mmapQueue;
    }

    /**
     * Looks up a queue without creating one. It returns null for a name that was never opened or
     * that the cleaner has already deleted.
     */
    public static AbstractMMapQueue getMMapQueueForStats(String queueName) {
        AbstractMMapQueue mmapQueue = mmapQueueMap.get(queueName);
        return mmapQueue;
    }
    
    /**
     * Builds the queue from the current queueDir and the name but does not register it; callers
     * put it into the map themselves.
     */
    private static AbstractMMapQueue createMMapQueue(String queueName) throws Exception {
        String queueDir = QueueManager.getQueueDir();
        AbstractMMapQueue queue = new MMapQueue(queueDir, queueName);
        return queue;
    }

    /**
     * Starts a writer executor over the given queue and names it after the queue. It is returned
     * so that checkAndRunCleaner can keep it and later stop it through setExecutorRunning(false).
     */
    private static LogManagerWriterExecutor runCleanerThread(AbstractMMapQueue queue, LogManagerWriterImpl writerImpl) {
        LogManagerWriterExecutor mmapCleaner = new LogManagerWriterExecutor(queue.getName(), writerImpl, false, null);
        mmapCleaner.setName(queue.getName());
        mmapCleaner.start();
        return mmapCleaner;
    }
    
    // Only one cleaner runs at a time; a queue unread for more than 10 minutes is drained, or deleted if empty
    public static void checkAndRunCleaner() {
        // A queue is acted on only while no cleaner is recorded or the queue being drained has
        // emptied. In that case the old cleaner is stopped, its queue becomes the deletion
        // candidate, and then the current entry is checked for idleness. Example: a current time
        // of 1,000,000 ms and a last read at 300,000 ms give 700,000 ms, which is above the
        // 600,000 ms limit, so the entry is drained or deleted and the scan stops. While a cleaner
        // is still draining a non-empty queue, the loop only logs.
        queueLock.lock();
        try {
        Iterator<Entry<String, AbstractMMapQueue>> it = mmapQueueMap.entrySet().iterator();
        long currentTime = DateUtil.getCurrentTimeMillis();
        AbstractMMapQueue delQueue = null;
        while (it.hasNext()) {
            Entry<String, AbstractMMapQueue> entry = it.next();
            // Every registered queue is logged on every call, including calls where nothing else
            // happens.
            LOGGER.log(Level.INFO, "Logger for queue {0} , is empty {1} , Last Read Time {2}", new Object[]{entry.getValue().getName(), Boolean.valueOf(entry.getValue().isEmpty()), DateUtil.humanReadableRelativeTime(entry.getValue().getLastReadTime())});
            if (currentMMapQueueCleaned == null || currentMMapQueueCleaned.isEmpty()) {
            	// Reaching this point with a cleaner recorded means its queue has emptied, so the
            	// thread is told to stop and both fields are cleared before any new cleaner can be
            	// started.
            	if (currentMMapCleaner != null) {
                    LOGGER.log(Level.INFO, "Cleaner Stopping for {0}", currentMMapQueueCleaned.getName());
                    currentMMapCleaner.setExecutorRunning(false);
                    delQueue = currentMMapQueueCleaned;
                    currentMMapCleaner = null;
                    currentMMapQueueCleaned = null;
            	}
            	
            	// A last read time later than now, for example after a clock change, counts as
            	// zero idle time rather than a negative one.
            	long readTimeDiff = currentTime > entry.getValue().getLastReadTime() ? currentTime - entry.getValue().getLastReadTime() : 0;
                if (readTimeDiff > 600000) {
                	if (!entry.getValue().isEmpty()) {
                		LOGGER.log(Level.INFO, "Cleaner Started for {0}", entry.getValue().getName());
                    	// A fresh writer is built for each cleaner run and handed to the executor
                    	// together with the idle queue, which it drains in the background until
                    	// told to stop.
                    	currentMMapCleaner = runCleanerThread(entry.getValue(), new LogManagerWriterImpl(entry.getValue().getName(), false, true));
                        currentMMapQueueCleaned = entry.getValue();
                    } else {
                    	delQueue = entry.getValue();
                    }
                	// At most one idle queue is started or marked per call; the others wait for
                	// later calls.
                	break;
                }
            }
        }        
        // The removal waits until after the loop because changing the HashMap while its iterator
        // is in use would make the next it.next() throw ConcurrentModificationException. The entry
        // leaves the map before its files are deleted, so a later getMMapQueue for the same name
        // builds a new queue.
        if (delQueue != null) {
        	mmapQueueMap.remove(delQueue.getName());
        	LOGGER.log(Level.INFO, "Deleting Queuer {0}", delQueue.getName());
        	MMapQueueUtil.deleteQueue(delQueue);
        }
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Calls flush(false) on each non-empty queue. A failed flush is logged and the loop goes on to
     * the next queue.
     */
    public static void checkAndFlush(){
        Iterator<Entry<String, AbstractMMapQueue>> it = mmapQueueMap.entrySet().iterator();
        while(it.hasNext()){
            AbstractMMapQueue currQueue = null;
            try {
                Entry<String, AbstractMMapQueue> entry = it.next();
                currQueue = entry.getValue();
                if(!currQueue.isEmpty()){
                    currQueue.flush(false);
                }
            } catch (Exception e) {
                // currQueue is still null only when it.next() itself threw, for example after the
                // map changed during the walk. The iterator cannot recover from that, so the loop
                // ends instead of throwing on every pass.
                if (currQueue == null) {
                    LOGGER.log(Level.SEVERE, "Exception while iterating queues for flush", e);
                    break;
                }
                LOGGER.log(Level.SEVERE, "Exception while flushing for " + currQueue.getName(), e);
            }
        }
    }

    /**
     * At startup, registers one queue for each subdirectory name under queueDir, taking queueLock
     * separately for each. Before opening a queue it makes sure a "deleted" subdirectory exists
     * and removes the files picked by the ".del" and ".corrupted" filters. A failed cleanup is
     * logged and the queue is still opened. A failed open is logged and the loop moves on, so one
     * bad directory does not block the rest. An existing entry with the same name is replaced.
     */
    public static void initializeMMapQueue() throws LogException
    {
        List<String> queDirs = IOUtil.getContainsDirectory(QueueManager.getQueueDir());
        for (String queueName : queDirs)
        {
            try
            {
                queueLock.lock();
                LOGGER.log(Level.INFO, "Initializing MMapQueue for {0}", new Object[] { queueName });
                File queueDelDir = new File(getQueueDir() + File.separator + queueName + File.separator + "deleted");
                if (!queueDelDir.exists()) {
                    // mkdir creates only the last level; the queue directory itself already exists
                    // because it came from the directory listing.
                    queueDelDir.mkdir();
                }
                
                try
                {
                    File[] delFiles = IOUtil.filterFiles(getQueueDir() + File.separator + queueName, ".del");
                    IOUtil.deleteFiles(delFiles);
                    
                    File[] corrFiles = IOUtil.filterFiles(getQueueDir() + File.separator + queueName, ".corrupted");
                    IOUtil.deleteFiles(corrFiles);
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while clearing old files for " + queueName, e);
                }
                mmapQueueMap.put(queueName, createMMapQueue(queueName));
            }
            catch (Exception e) 
            {
                LOGGER.log(Level.SEVERE, "Exception while creating queue " + queueName, e);
            }
            finally {
                queueLock.unlock();
            }
        }
    }
    
    /**
     * Builds one JSON report: disk space of the filesystem holding queueDir, whether memory-map
     * queues are enabled, one object per registered queue, and totals across all queues. Most keys
     * starting with an underscore hold a human-readable copy of the plain key beside them. Queue
     * names go through Integer.parseInt, so a non-numeric name throws NumberFormatException out of
     * this method.
     */
    public static JSONObject getstats() {
        JSONObject result = new JSONObject();
        
        long numberOfTotalTCPConnections = 0L;
        
        JSONArray queueStats = new JSONArray();
        // If queueDir is null, new File throws NullPointerException, which is caught here, so the
        // report simply lacks the disk keys.
        try {
            File dir = new File(QueueManager.getQueueDir());
            long totalSpace = dir.getTotalSpace();
            long freeSpace = dir.getUsableSpace();
            long usedSpace = dir.getTotalSpace() - dir.getUsableSpace();
            result.put("totalSpace", totalSpace);
            result.put("freeSpace", freeSpace);
            result.put("usedSpace", usedSpace);
            // Example: 100 GB total and 25 GB usable give 75 GB used, written as "75.00%" used and
            // "25.00%" free. A missing directory reports zero total space, and 0/0 in float gives
            // NaN, which is formatted as "NaN%".
            float usedPercent = (float) usedSpace / totalSpace * 100;
            float freePercent = 100 - usedPercent;
            result.put("used",  String.format("%.2f%s", usedPercent, "%"));
            result.put("free",  String.format("%.2f%s", freePercent, "%"));
            result.put("_totalSpace", StringUtil.humanReadableByteCount(totalSpace));
            result.put("_freeSpace", StringUtil.humanReadableByteCount(freeSpace));
            result.put("_usedSpace", StringUtil.humanReadableByteCount(usedSpace));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE , "Exception wile getting disk info " , e );
        }
        
        result.put("mmapqueue_enabled" , LogManagerUtil.isMMapQueueNeeded());
        
        // With no queues registered the report ends here, without a queueStats array or any total
        // keys.
        if (mmapQueueMap.isEmpty()) {
            return result;
        } 
        Iterator<Entry<String, AbstractMMapQueue>> it = mmapQueueMap.entrySet().iterator();
        
        long totalMessageBytesProcessed = 0L, totalBytesProcessed = 0L, totalNumberOfMessagesProcessed = 0L;
        long totalNumberOfBacklogMessagesProcessed = 0L, totalNumberOfMessagesOffered = 0L;
        long totalNumberOfMessagesRemaining = 0L, totalBytesRemaining = 0L, totalMessageBytesOffered = 0L;
        long totalBytesLost = 0L;
        long totalBacklogMessageBytesRemaining = 0L;
        long totalNumCorruptedFilesCountInServer = 0L, filesToBeProcessed = 0L, remainingQueues = 0L;
        long totalNumberOfCorruptedFilesInDFS = 0l, filesMovedToDFSAfterServerStart = 0l, totalcorruptedfiles = 0l ;
        while (it.hasNext()) {
            Entry<String, AbstractMMapQueue> entry = it.next();
            AbstractMMapQueue queue = entry.getValue();
            MMapQueueStats stats = queue.getStats();
            // increementRandom is called once per queue on each report, and its return value goes
            // under the key "ramdom".
            long random = stats.increementRandom();
            JSONObject queueStat = new JSONObject();
            int portNumber = queue.getSourcePort();
            // The int port is boxed to an Integer for the lookup, so a description matches only
            // when the map's key is an Integer of the same value; otherwise the name is "NA".
            String portName = multiMasterPortDescriptions.getOrDefault(portNumber, "NA");
            queueStat.put("ramdom", random);
            queueStat.put("queueName", Integer.parseInt(queue.getName()));
            queueStat.put("port" , portNumber);
            queueStat.put("readFile" , queue.getReadFileNumber());
            queueStat.put("writeFile" , queue.getWriteFileNumber());
            queueStat.put("portName" , portName);
            queueStat.put("readPosition" , queue.getReadPosition());
            queueStat.put("writePosition" , queue.getWritePosition());
            int laggedFileCount = stats.getLaggedFileCount();
            queueStat.put("laggedFileCount" , laggedFileCount);
            filesToBeProcessed += laggedFileCount;
            queueStat.put("bytesRemaining",stats.getBytesRemaining());
            queueStat.put("_bytesRemaining", StringUtil.humanReadableByteCount(queue.getStats().getBytesRemaining()));
            totalBytesRemaining += stats.getBytesRemaining();
            // A queue counts toward remainingQueues only while it still has more than zero bytes
            // left.
            remainingQueues +=  stats.getBytesRemaining() <= 0 ? 0 : 1;
            queueStat.put("backlogMessageBytesRemaining",stats.getBacklogMessageBytesRemaining());
            queueStat.put("_backlogMessageBytesRemaining", StringUtil.humanReadableByteCount(stats.getBacklogMessageBytesRemaining()));
            totalBacklogMessageBytesRemaining += stats.getBacklogMessageBytesRemaining();
            queueStat.put("backlogMessageBytesProcessed",stats.getBacklogMessageBytesProcessed());
            queueStat.put("_backlogMessageBytesProcessed", StringUtil.humanReadableByteCount(stats.getBacklogMessageBytesProcessed()));
            queueStat.put("bytesProcessed",stats.getBytesProcessed());
            queueStat.put("_bytesProcessed", StringUtil.humanReadableByteCount(stats.getBytesProcessed()));
            totalBytesProcessed += stats.getBytesProcessed();
            queueStat.put("bytesLost",stats.getBytesLostInCorruption());
            queueStat.put("_bytesLost", StringUtil.humanReadableByteCount(stats.getBytesLostInCorruption()));
            totalBytesLost += stats.getBytesLostInCorruption();
            // "messagebytes" and "messagebytesProcessed" both carry the same processed message
            // byte count.
            queueStat.put("messagebytes",stats.getMessagebytesProcessed());
            queueStat.put("_messagebytes", StringUtil.humanReadableByteCount(stats.getMessagebytesProcessed()));
            queueStat.put("messagebytesProcessed",stats.getMessagebytesProcessed());
            queueStat.put("_messagebytesProcessed", StringUtil.humanReadableByteCount(stats.getMessagebytesProcessed()));
            totalMessageBytesProcessed += stats.getMessagebytesProcessed();
            queueStat.put("numMessages",stats.getNumberOfMessageProcessed());
            queueStat.put("_numMessages", StringUtil.humanReadableNumber(stats.getNumberOfMessageProcessed()));
            totalNumberOfMessagesProcessed += stats.getNumberOfMessageProcessed();
            queueStat.put("numMessagesOffered",stats.getNumberOfMessagesOffered());
            queueStat.put("_numMessagesOffered", StringUtil.humanReadableNumber(stats.getNumberOfMessagesOffered()));
            totalNumberOfMessagesOffered += stats.getNumberOfMessagesOffered();
            queueStat.put("messagebytesOffered",stats.getMessageBytesOffered());
            queueStat.put("_messagebytesOffered",StringUtil.humanReadableByteCount(stats.getMessageBytesOffered()));
            totalMessageBytesOffered += stats.getMessageBytesOffered();
            queueStat.put("numMessagesInQueue",stats.getNumberOfMessagesLagged());
            queueStat.put("_numMessagesInQueue", StringUtil.humanReadableNumber(stats.getNumberOfMessagesLagged()));
            totalNumberOfMessagesRemaining += stats.getNumberOfMessagesLagged();
            queueStat.put("numBacklogMessagesProcessed",stats.getBacklogMessagesProcessed());
            queueStat.put("_numBacklogMessagesProcessed", StringUtil.humanReadableNumber(stats.getBacklogMessagesProcessed()));
            totalNumberOfBacklogMessagesProcessed += stats.getBacklogMessagesProcessed();
            queueStat.put("lastReadTime",queue.getLastReadTime());
            // The same millisecond value as lastReadTime, formatted with the day-month-year
            // pattern that the constant is named for.
            queueStat.put("_lastReadTime", DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(queue.getLastReadTime()));
            // Three corruption counts feed totalcorruptedfiles: files in DFS before server start,
            // files moved to DFS after start, and the length of the queue's current corruptedFiles
            // list. Example: 2, 1 and 3 give 6 for that queue. The first two counts also build
            // their own separate totals.
            long corruptedFilesInDFS = stats.getNumberOfCorruptedFilesInDFS(); 
                queueStat.put("_numOfcorruptedFilesInDFSBeforeServerStart", StringUtil.humanReadableNumber(corruptedFilesInDFS));
            totalcorruptedfiles    +=  corruptedFilesInDFS;
            totalNumberOfCorruptedFilesInDFS += corruptedFilesInDFS;
            long corruptedFilesMovedToDFS     = stats.getNumberOfCorruptedMovedToDFS();
                queueStat.put("_numOfCorruptedFilesMovedToDfsAfterServerStart", StringUtil.humanReadableNumber(corruptedFilesMovedToDFS));
            totalcorruptedfiles    += corruptedFilesMovedToDFS  ;            
            filesMovedToDFSAfterServerStart   += corruptedFilesMovedToDFS;

            JSONArray corruptedFiles = stats.getCorruptedFiles();
            queueStat.put("corruptedFiles", corruptedFiles);
            queueStat.put("numCorruptedFiles", corruptedFiles.length());
            // Only the current corruptedFiles list counts toward totalNumOfCorruptedFiles; the two
            // DFS counts are left out of it.
            totalNumCorruptedFilesCountInServer += corruptedFiles.length();
            
            totalcorruptedfiles += corruptedFiles.length();
            
                long numTCPConnections = stats.getNumberOfTCPConnections();
                queueStat.put("numTCPConnections", numTCPConnections);
            queueStat.put("_numTCPConnections", StringUtil.humanReadableNumber(numTCPConnections));               
            numberOfTotalTCPConnections += numTCPConnections; 
            queueStats.put(queueStat);
        }
        result.put("queueStats", queueStats);
        result.put("totalMessageBytes", totalMessageBytesProcessed);
        result.put("totalBytes", totalBytesProcessed);
        result.put("totalBytesLost", totalBytesLost);
        result.put("totalMessages", totalNumberOfMessagesProcessed);
        result.put("totalBytesRemaining", totalBytesRemaining);
        result.put("totalMessagesOffered", totalNumberOfMessagesOffered);
        result.put("totalMessagesBytesOffered", totalMessageBytesOffered);
        result.put("totalMessagesRemaining", totalNumberOfMessagesRemaining);
        result.put("totalBacklogMessagesProcessed", totalNumberOfBacklogMessagesProcessed);
        result.put("totalBacklogMessageBytesRemaining", totalBacklogMessageBytesRemaining);
        result.put("_totalBacklogMessageBytesRemaining", StringUtil.humanReadableByteCount(totalBacklogMessageBytesRemaining));
        result.put("_totalBacklogMessagesProcessed", StringUtil.humanReadableNumber(totalNumberOfBacklogMessagesProcessed));
        result.put("_totalBytesLost", StringUtil.humanReadableByteCount(totalBytesLost));
        result.put("_totalMessageBytes", StringUtil.humanReadableByteCount(totalMessageBytesProcessed));
        result.put("_totalBytes", StringUtil.humanReadableByteCount(totalBytesProcessed));
        result.put("_totalMessages", StringUtil.humanReadableNumber(totalNumberOfMessagesProcessed));
        result.put("_totalBytesRemaining", StringUtil.humanReadableByteCount(totalBytesRemaining));
        result.put("_totalMessagesOffered", StringUtil.humanReadableNumber(totalNumberOfMessagesOffered));
        result.put("_totalMessagesBytesOffered", StringUtil.humanReadableByteCount(totalMessageBytesOffered));
        result.put("_totalMessagesRemaining", StringUtil.humanReadableNumber(totalNumberOfMessagesRemaining));
        result.put("totalNumOfCorruptedFiles", totalNumCorruptedFilesCountInServer);
        result.put("_totalNumOfCorruptedFiles", StringUtil.humanReadableNumber(totalNumCorruptedFilesCountInServer));
        result.put("totalNumberOfLaggedFileCount", filesToBeProcessed);
        result.put("_totalNumberOfLaggedFileCount", StringUtil.humanReadableNumber(filesToBeProcessed));
        result.put("remainingQueues", remainingQueues);
        result.put("_remainingQueues", StringUtil.humanReadableNumber(remainingQueues));
        result.put("_totalnumberOfCorruptedFilesInDFSBeforeServerStart", totalNumberOfCorruptedFilesInDFS);
        result.put("_filesMovedToDFSAfterServerStart", filesMovedToDFSAfterServerStart);
        result.put("_corruptedFilesinTotal", totalcorruptedfiles);
        result.put("numberOfTCPConnections", numberOfTotalTCPConnections);
        result.put("_numberOfTCPConnections", StringUtil.humanReadableNumber(numberOfTotalTCPConnections));
        return result;
    }

    /**
     * Returns an iterator over the live registry rather than a copy, so its remove() takes the
     * entry out of the map itself.
     */
    public static Iterator<Entry<String, AbstractMMapQueue>> getMmapQueueMapAsIterator(){
        return mmapQueueMap.entrySet().iterator();
    }

    /**
     * Writes one log entry per registered queue under MMAPQUEUESTATS_LOGTYPE. Each counter is read
     * once, and that single reading is both logged and passed to the matching delta getter, so the
     * absolute and delta fields rest on the same value. A logging failure for one queue is logged
     * and the loop continues. As in getstats, queue names must parse as integers.
     */
    public static void loggingMmapqueueStats(){
        Iterator<Entry<String, AbstractMMapQueue>> it = getMmapQueueMapAsIterator();
        while(it.hasNext()){
            Entry<String, AbstractMMapQueue> entry = it.next();
            AbstractMMapQueue queue = entry.getValue();
            MMapQueueStats stats = queue.getStats();
            int corruptedFilesLength = stats.getCorruptedFiles().length();
            JSONArray corruptedFilesJsonArray = stats.getCorruptedFiles();
            ZLMap zlMap = new ZLMap();
            int portNumber = queue.getSourcePort();
            String portName = multiMasterPortDescriptions.getOrDefault(portNumber, "NA");
            zlMap.put("queue_name", Integer.parseInt(queue.getName()));
            zlMap.put("port" , portNumber);
            zlMap.put("port_name" , portName);
            long currentMessageBytesOffered = stats.getMessageBytesOffered();
            zlMap.put("offered_size", currentMessageBytesOffered);
            zlMap.put("delta_offered_size", stats.getDeltaMessageBytesOffered(currentMessageBytesOffered));
            long currentMessageBytesProcessed = stats.getMessagebytesProcessed();
            zlMap.put("processed_size", currentMessageBytesProcessed);
            zlMap.put("delta_processed_size",  stats.getDeltaMessageBytesProcessed(currentMessageBytesProcessed));
            zlMap.put("remaining_size",stats.getBytesRemaining());
            zlMap.put("lost_size", stats.getBytesLostInCorruption());

            long currentNumberOfMessagesOffered = stats.getNumberOfMessagesOffered();
            zlMap.put("offered_count", currentNumberOfMessagesOffered);
            zlMap.put("delta_offered_count", stats.getDeltaNumberOfMessagesOffered(currentNumberOfMessagesOffered));
            long currentNumberOfMessagesProcessed = stats.getNumberOfMessageProcessed();
            zlMap.put("processed_count", currentNumberOfMessagesProcessed);
            zlMap.put("delta_processed_count",stats.getDeltaNumberOfMessageProcessed(currentNumberOfMessagesProcessed));
            zlMap.put("remaining_count",stats.getNumberOfMessagesLagged());

            long currentNumberOfBackLogMessageProcessed = stats.getBacklogMessagesProcessed();
            zlMap.put("backlog_processed_count", currentNumberOfBackLogMessageProcessed);
            zlMap.put("delta_backlog_processed_count", stats.getDeltaBackLogMessageProcessed(currentNumberOfBackLogMessageProcessed));
            long currentBackLogMessageBytesProcessed = stats.getBacklogMessageBytesProcessed();
            zlMap.put("backlog_processed_size", currentBackLogMessageBytesProcessed);
            zlMap.put("delta_backlog_processed_size", stats.getDeltaBackLogMessageBytesProcessed(currentBackLogMessageBytesProcessed));
            zlMap.put("backlog_remaining",stats.getBacklogMessageBytesRemaining());

            // Copies the corrupted file names, read one by one with getString, into a string
            // ZLList; that list's size then gives corrupted_files_count.
            ZLList<String> corruptedFilesZLlist = new ZLList<String>(String.class);
            for(int i=0;i<corruptedFilesLength;i++){
                corruptedFilesZLlist.add(corruptedFilesJsonArray.getString(i));
            }
            zlMap.put("corrupted_files_list", corruptedFilesZLlist);
            zlMap.put("corrupted_files_count", corruptedFilesZLlist.size());
            zlMap.put("read_file" , queue.getReadFileNumber());
            zlMap.put("write_file" , queue.getWriteFileNumber());
            zlMap.put("read_position" , queue.getReadPosition());
            zlMap.put("write_position" , queue.getWritePosition());
            zlMap.put("lagged_filecount",stats.getLaggedFileCount());
            // last_readtime is logged as the raw value, without the date formatting that getstats
            // applies.
            zlMap.put("last_readtime",queue.getLastReadTime());

            try {
                LogAPI.log(MMAPQUEUESTATS_LOGTYPE, zlMap);
            } catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception while logging queue specific mmapqueue stats", e);
            }
        }
    }
}
