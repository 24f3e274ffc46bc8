/*
 * Gives each thread its own lazily built set of memory-mapped queues and metrics. The thread-local
 * creates an empty ThreadQueueInfo for each thread, and the static methods forward to that
 * thread's instance. Fetching the UDP or TCP queue is what gets the queue from QueueFactory and
 * registers its timer and counters. The counter and timer methods therefore only act after a queue
 * fetch on the same thread. Threads share only what QueueFactory and AgentMetricsRegistry return.
 */
package com.zoho.logs.manager.util;

import com.zoho.logs.common.metrics.LogCounter;
import com.zoho.logs.common.metrics.LogTimer;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.manager.queue.QueueFactory;
import com.zoho.logs.manager.queue.mmap.AbstractMMapQueue;
import com.zoho.logs.shaded.com.codahale.metrics.Timer;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class MMThreadlocal
{
	private static final Logger LOGGER = Logger.getLogger(MMThreadlocal.class.getName());
	/**
	 * initialValue runs once per thread, on that thread's first get, so each thread starts with no
	 * queues and no metrics.
	 */
	protected static final ThreadLocal<ThreadQueueInfo> MM_THREADLOCAL = new ThreadLocal<ThreadQueueInfo>()
	{
		@Override protected ThreadQueueInfo initialValue() 
		{
			ThreadQueueInfo threadInfo = new ThreadQueueInfo();	
			return threadInfo;
		}
	};
	protected static class ThreadQueueInfo
	{
		protected LogTimer udpProcessToQueue;
		protected LogCounter tcpCounter;
		protected LogCounter discardCounter;
		protected Timer.Context udpProcessToQueueContext;
		protected AbstractMMapQueue udpQueue, tcpQueue;
		public ThreadQueueInfo(){}
		/**
		 * Reading clone.getUDPQueue() fetches the clone's UDP queue and timer if it had none yet;
		 * the TCP queue and counters are not copied.
		 */
		public ThreadQueueInfo (ThreadQueueInfo clone) throws Exception{
			this.setUDPQueue(clone.getUDPQueue());
			this.setUDPProcessTimer(clone.getUDPProcessTimer());
		}
		
		public AbstractMMapQueue getUDPQueue() throws Exception
		{
			if( this.udpQueue == null )
			{
				this.setUDPQueue(QueueFactory.getMMapQueueForUDP()); 
				this.setUDPProcessTimer((LogTimer) AgentMetricsRegistry.getOrAddTimer("UDP", "Incoming", udpQueue.getName(), new HashMap<String, Object>(), false));
			}
			return this.udpQueue;
		}
		public AbstractMMapQueue getTCPQueue() throws Exception
		{
			if( this.tcpQueue == null )
			{
				AbstractMMapQueue queue = QueueFactory.getMMapQueueForTCP();
				this.setTCPQueue(queue);
				Map<String, Object> tag = new HashMap<>();
				tag.put("_zl_custom_tag1",queue.getSourcePort());
				// The TCP timer goes into the same field the UDP timer uses, so timerStart and
				// timerStop time whichever queue this thread fetched last.
				this.setUDPProcessTimer((LogTimer) AgentMetricsRegistry.getOrAddTimer("TCP", "Incoming", tcpQueue.getName(), new HashMap<String, Object>(), false));
				this.tcpCounter = (LogCounter)AgentMetricsRegistry.getOrAddCounter("TCP", "Message-Counter", tcpQueue.getName(), tag, false);
				this.setMessageDiscardCounter((LogCounter) AgentMetricsRegistry.getOrAddCounter("Multimaster", "Discarded Logs", tcpQueue.getName(), new HashMap<String, Object>(), false));
			}
			return this.tcpQueue;
		}
		
		private void setUDPQueue(AbstractMMapQueue udpQueue){
			this.udpQueue = udpQueue;
		}
		private void setTCPQueue(AbstractMMapQueue tcpQueue){
			this.tcpQueue = tcpQueue;
		}
		
		public LogTimer getUDPProcessTimer()
		{
			return udpProcessToQueue;
		}

		/**
		 * The timer is dereferenced here, so a null from the registry throws before the queue
		 * getter returns.
		 */
		private void setUDPProcessTimer(LogTimer udpProcessToQueue)
		{
			this.udpProcessToQueue = udpProcessToQueue;	
			udpProcessToQueue.setAutoRemoveOnNoCounts(false);
		}
		public void timerStart()
		{
			if(udpProcessToQueue != null)
			{
				udpProcessToQueueContext = udpProcessToQueue.time();
			}	
		}
		public void timerStop()
		{
			if(udpProcessToQueueContext != null)
			{
				udpProcessToQueueContext.stop();
			}
		}
		/**
		 * tcpCounter is set only by getTCPQueue, so calling this before the thread's first TCP
		 * fetch throws NullPointerException.
		 */
		public void incrementCounter()
		{
			tcpCounter.inc();
		}
		private void setMessageDiscardCounter(LogCounter discardCounter)
		{
			this.discardCounter = discardCounter;
		}
		
		public void incDiscardCounter()
		{
			if(discardCounter != null)
			{
				discardCounter.inc();
			}
		}
	}

	public static AbstractMMapQueue getUDPQueue() throws Exception
	{
		return MM_THREADLOCAL.get().getUDPQueue();
	}
	public static AbstractMMapQueue getTCPQueue() throws Exception
	{
		return MM_THREADLOCAL.get().getTCPQueue();
	}
	/**
	 * Returns null until this thread has fetched a queue.
	 */
	public static Timer getUDPQueueProcessTimer()
	{
		return MM_THREADLOCAL.get().getUDPProcessTimer();
	}
	
	public static void udpProcessTimerStart()
	{
		MM_THREADLOCAL.get().timerStart();
	}
	public static void udpProcessTimerStop()
	{
		MM_THREADLOCAL.get().timerStop();
	}

	public static void incrementCounter()
	{
		MM_THREADLOCAL.get().incrementCounter();
	}
	
	public static void incrementDiscardMessageCounter()
	{
		MM_THREADLOCAL.get().incDiscardCounter();
	}
}
