/*
 * Runs tasks on a ThreadPoolExecutor with a bounded array queue, a 10-second keep-alive and
 * threads from ThreadUtil's factory for the pool name, and registers each instance with
 * AppThreadPoolStats as it is built. When blockOnRejection is set, the queue's offer waits for
 * space, so execute() holds the submitter instead of rejecting the task. When maintainTaskList is
 * set, beforeExecute and afterExecute add and remove each task in a synchronized list that
 * getTasks exposes read-only. Core and maximum sizes are always changed together through
 * setPoolSize.
 */
package com.zoho.logs.common.thread;

import com.zoho.logs.common.util.thread.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor that can keep a list of the currently running tasks
 * and can block submitters while its queue is full.
 */
public class AppThreadPoolExecutor extends ThreadPoolExecutor {

  /**
   * A Bounded blocking queue that blocks on offer when it is full
   */
  private static class OfferBlockedArrayBlockingQueue<E> extends ArrayBlockingQueue<E> {

    public OfferBlockedArrayBlockingQueue(int capacity) {
      super(capacity);
    }

    /**
     * Inserts the specified element at the tail of this queue, waiting for space to become
     * available if the queue is full.
     */
    @Override
    public boolean offer(E e) {
      // ThreadPoolExecutor starts threads beyond the core count only when offer returns false,
      // which here happens only on interrupt. The interrupt flag is restored so the caller can
      // still see it.
      try {
        put(e);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        return false;
      }
      return true;
    }
  }

  private boolean maintainTaskList;
  private boolean blockOnRejection;
  /**
   * A task is in this list from beforeExecute until afterExecute on its worker thread; remove
   * takes out the first equal element.
   */
  private List<Runnable> currentTasks = Collections.synchronizedList(new ArrayList<>());
  private String poolName;
  private int queueSize;

  public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName,
      boolean maintainTaskList, boolean blockOnRejection, boolean preStartCoreThreads) {
    super(corePoolSize, maximumPoolSize, 10, TimeUnit.SECONDS,
        blockOnRejection ? new OfferBlockedArrayBlockingQueue<Runnable>(queueSize)
            : new ArrayBlockingQueue<>(queueSize),
        ThreadUtil.getThreadPoolFactory(poolName));
    if (preStartCoreThreads) {
      super.prestartAllCoreThreads();
    }
    this.poolName = poolName;
    this.maintainTaskList = maintainTaskList;
    this.blockOnRejection = blockOnRejection;
    this.queueSize = queueSize;
    // collect metrics
    collectMetrics(poolName, this);
  }
  
  public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName,
      boolean maintainTaskList, boolean blockOnRejection) {
   this(corePoolSize,maximumPoolSize,queueSize,poolName,maintainTaskList,blockOnRejection,false);
  }

  public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName,boolean preStartCoreThreads) {
    this(corePoolSize, maximumPoolSize, queueSize, poolName, false, false, preStartCoreThreads);
  }

  public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName) {
    this(corePoolSize, maximumPoolSize, queueSize, poolName, false, false, false);
  }

  /**
   * Stores this executor under poolName, so a second pool with the same name replaces the first in
   * the stats registry.
   */
  private static void collectMetrics(String poolName, AppThreadPoolExecutor appThreadPoolExecutor) {
    AppThreadPoolStats.addExecutor(poolName, appThreadPoolExecutor);
  }

  @Override
  protected void beforeExecute(Thread t, Runnable r) {
    super.beforeExecute(t, r);
    if (maintainTaskList) {
      currentTasks.add(r);
    }
  }

  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    super.afterExecute(r, t);
    if (maintainTaskList) {
      currentTasks.remove(r);
    }
  }

  /**
   * Both size setters collapse to setPoolSize, so after either call the core and maximum sizes are
   * equal.
   */
  @Deprecated
  @Override
  public void setCorePoolSize(int poolsize) {
    setPoolSize(poolsize);
  }

  @Deprecated
  @Override
  public void setMaximumPoolSize(int poolsize) {
    setPoolSize(poolsize);
  }

  /**
   * The order matters because the JDK throws IllegalArgumentException when core would exceed
   * maximum. Growing from 4 to 8 raises the maximum first, and shrinking from 8 to 4 lowers the
   * core first.
   */
  public void setPoolSize(int poolsize) {
    if (poolsize > getMaximumPoolSize()) {
      super.setMaximumPoolSize(poolsize);
      super.setCorePoolSize(poolsize);
    } else {
      super.setCorePoolSize(poolsize);
      super.setMaximumPoolSize(poolsize);
    }
  }

  public List<Runnable> getTasks() {
    return Collections.unmodifiableList(currentTasks);
  }

  public boolean isTaskListMaintained() {
    return maintainTaskList;
  }

  public boolean isBlockOnRejection() {
    return blockOnRejection;
  }

  public String getPoolName() {
    return poolName;
  }
  
  /**
   * True once no slot remains in the bounded queue; with blockOnRejection set, a submit at that
   * point would wait.
   */
  public boolean isQueueFull() {
    return getQueue().remainingCapacity() <= 0;
  }
  
  public int getQueueSize() {
    return queueSize;
  }

}
