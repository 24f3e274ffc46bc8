/*
 * A timer task that asks QueueManager to log memory-mapped queue stats each time it runs, with
 * start and end messages at FINE. getInstance lazily creates one shared instance. Exceptions are
 * caught and logged at INFO so they do not leave run and stop the Timer thread.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.manager.queue.QueueManager;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapQueueStatsLogging extends TimerTask {

  private static final Logger LOGGER = Logger.getLogger(MMapQueueStatsLogging.class.getName());
  private static MMapQueueStatsLogging monitorInstance = null;
  public static MMapQueueStatsLogging getInstance()
  {
    if(monitorInstance == null)
    {
      monitorInstance = new MMapQueueStatsLogging();
    }
    return monitorInstance;
  }

  @Override
  public void run() {
    try
    {
      LOGGER.log(Level.FINE,"MMapQueueStatsLogging Started");
      QueueManager.loggingMmapqueueStats();
      LOGGER.log(Level.FINE,"MMapQueueStatsLogging Completed");
    }
    catch(Exception e)
    {
      LOGGER.log(Level.INFO, "Exception while logging data to mmapqueue stats",e);
    }
  }
}
