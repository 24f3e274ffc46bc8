/*
 * Chooses and hands out log queues, either a memory-mapped queue from QueueManager or an in-memory
 * LogLinkedBlockingQueue. The mmap variants take the queue name from the calling thread's name,
 * and for UDP and TCP they also take the source port from it, so they must run on a thread whose
 * name follows the expected dash-separated pattern. Every mmap lookup goes through
 * getMMapQueue(String), which turns any failure into an IllegalStateException.
 */
package com.zoho.logs.manager.queue;

import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.queue.mmap.AbstractMMapQueue;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueFactory {

  private static final Logger LOGGER = Logger.getLogger(QueueFactory.class.getName());

  public static LogQueue getLogQueue(int type, String uniqueKey, int queueSize) throws Exception {
    // The mmap queue is used only when enabled globally and type is MEMORY_MAP_QUEUE; queueSize then
    // only appears in the log.
    if (LogManagerUtil.isMMapQueueNeeded() && type == QueueManager.MEMORY_MAP_QUEUE) {
      LOGGER.log(Level.INFO, "Creating MMapQueue for {0} with queue size {1} in dir {2}.", new Object[] {uniqueKey, queueSize, QueueManager.getQueueDir()});
      return getMMapQueue(uniqueKey);
    } else {
      LOGGER.log(Level.INFO, "Creating LogLinkedBlockingQueue for {0} with queue size {1}.", new Object[] {uniqueKey, queueSize});
      return new LogLinkedBlockingQueue(queueSize);
    }
  }

  public static AbstractMMapQueue getMMapQueue(String queueName){
    try
    {
      LOGGER.log(Level.INFO, " Creating MMapQueue, QueueDir : {0} : QueueName : {1} : ThreadName: {2}", new Object[] {QueueManager.getQueueDir(), queueName, Thread.currentThread().getName()});
      return QueueManager.getMMapQueue(queueName);
    }
    catch(Exception e)
    {
      LOGGER.log(Level.WARNING, "Exceptio while getting MMApqueue for queueName "+ queueName+ " and the exception is", e);
      // The exception is logged and rethrown unchecked so callers never receive a null queue.
      throw new IllegalStateException("Unable to get MMapQueue for queueName " + queueName, e);
    }
  }

  public static AbstractMMapQueue getMMapQueue(LogHeaderConf logHeaderConf) throws Exception {
    // The queue stays null and is returned as null when isMMAPQueueNeeded is false, so callers
    // must handle a null queue.
    AbstractMMapQueue queue = null;
    if(isMMAPQueueNeeded(logHeaderConf)) {
      String thread = Thread.currentThread().getName();
      String[] threadParts = thread.split("-");
      // The queue name is the last dash-separated part of the thread name: for a thread named
      // worker-3 it is 3, and a name with no dash is used whole.
      String queueName = String.valueOf(threadParts[threadParts.length - 1]);

      // getSource must be non-null, because equals is called on it.
      if (logHeaderConf.getSource().equals("WEBSOCKET")) {
        queueName = "+" + queueName; // Websocket queue names start with "+"
      }
      queue = getMMapQueue(queueName);
      LOGGER.log(Level.INFO, "Queue {0} is provided for {1}", new Object[]{queue.getName(), thread});
    }
    return queue;
  }

  public static AbstractMMapQueue getMMapQueueForUDP() throws Exception {
    String threadName = Thread.currentThread().getName();
    String[] parts = threadName.split("-");
    // The thread name is read as host:port-id, so udp:5140-7 gives queue -7 and source port 5140.
    // A name with no dash, or with no colon in its first part, throws an index exception, and a
    // non-numeric port throws NumberFormatException.
    String queueName = "-" + parts[1];
    AbstractMMapQueue queue = getMMapQueue(queueName);
    queue.setSourcePort(Integer.parseInt(parts[0].split(":")[1]));
    LOGGER.log(Level.INFO, "Queue {0} is provided for {1}", new Object[]{queue, Thread.currentThread().getName()});
    return queue;
  }

  public static AbstractMMapQueue getMMapQueueForTCP() throws Exception {
    String threadName = Thread.currentThread().getName();
    String[] parts = threadName.split("-");
    // This parses the name the same way as the UDP case but adds no prefix, so tcp:6514-2 gives
    // queue 2 and port 6514. TCP names, UDP names (-) and websocket names (+) therefore stay
    // distinct for the same id.
    String queueName = parts[1];
    AbstractMMapQueue queue = getMMapQueue(queueName);
    queue.setSourcePort(Integer.parseInt(parts[0].split(":")[1]));
    LOGGER.log(Level.INFO, "Queue {0} is provided for {1}", new Object[]{queue, Thread.currentThread().getName()});
    return queue;
  }

  public static boolean isMMAPQueueNeeded(LogHeaderConf logHeaderConf) {
    // Both the per-header flag and the global mmap switch must be on.
    return logHeaderConf.isQueueNeeded() && LogManagerUtil.isMMapQueueNeeded();
  }
}
