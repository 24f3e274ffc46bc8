/*
 * A timer task that runs QueueManager's cleaner check on each tick and logs its start and end.
 * getInstance lazily creates one shared instance. Exceptions are caught and logged so they do not
 * escape run, where they would end the thread of a java.util.Timer.
 */
package com.zoho.logs.manager.queue.mmap;

import com.zoho.logs.manager.queue.QueueManager;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMapQueueCleanUpTimerTask extends TimerTask
{
  private static final Logger LOGGER = Logger.getLogger(MMapQueueCleanUpTimerTask.class.getName());
  private static MMapQueueCleanUpTimerTask monitorInstance = null;
  
  public static MMapQueueCleanUpTimerTask getInstance()
  {
    if(monitorInstance == null)
    {
      monitorInstance = new MMapQueueCleanUpTimerTask(); 
    }
    return monitorInstance;
  }
  
  @Override
  public void run() {
    try
    {
       LOGGER.log(Level.INFO,"MMapQueueCleanUpTimerTask Started");
       QueueManager.checkAndRunCleaner();
       LOGGER.log(Level.INFO,"MMapQueueCleanUpTimerTask Completed");
    }
    catch(Exception e)
    {
      LOGGER.log(Level.INFO, "Exception while cleaning up MMapQueue ",e);
    }
  }
}
