package com.zoho.instrument;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A queue of metrics of one type on their way to the agent's collector on this machine
 * (127.0.0.1, port com.zoho.instrument.client.port). One sender thread sends every holder's
 * metrics over one TCP connection, each as one frame: a 4-byte big-endian length, then the
 * msgpack map that MarshallerV1.marshall makes of the metric. Without the port nothing is sent;
 * what does not fit in a queue (capacity, 1000 by default) is dropped, and so is what was taken
 * for a connection that fails.
 */
public class MetricHolder {

	public enum MetricHolderType {
		PACKETLOSS, QUERY, MICSE_EVENT, FEATURE_TRACKER, REQUEST, IO_ANALYTICS
	}

	private static Logger logger = Logger.getLogger(MetricHolder.class.getName());
	private static final Map<MetricHolderType, MetricHolder> holders = new ConcurrentHashMap<>();

	private final MetricHolderType type;
	private final BlockingQueue<Object> queue;

	static {
		Integer port = MarshallerV1.getClientPort();
		if (port != null) {
			Thread sender = new Thread(() -> sendLoop(port), "mi-metric-sender");
			sender.setDaemon(true);
			sender.start();
		}
	}

	public MetricHolder(MetricHolderType type) {
		this(type, 1000);
	}

	public MetricHolder(MetricHolderType type, int capacity) {
		this.type = type;
		this.queue = new ArrayBlockingQueue<>(capacity);
		holders.put(type, this);
	}

	public static MetricHolder getHolder(MetricHolderType type) {
		return holders.get(type);
	}

	public boolean addMetrics(Object metrics) {
		return queue.offer(metrics);
	}

	/** What is queued now, taken out of the queue. */
	public List<Object> drain() {
		List<Object> list = new ArrayList<>();
		queue.drainTo(list);
		return list;
	}

	public MetricHolderType getType() {
		return type;
	}

	private static void sendLoop(int port) {
		Socket socket = null;
		DataOutputStream out = null;
		while (true) {
			List<Object> metrics = new ArrayList<>();
			for (MetricHolder holder : holders.values()) {
				metrics.addAll(holder.drain());
			}
			try {
				if (metrics.isEmpty()) {
					Thread.sleep(200);
					continue;
				}
				if (socket == null) {
					socket = new Socket("127.0.0.1", port);
					out = new DataOutputStream(socket.getOutputStream());
				}
				for (Object metric : metrics) {
					byte[] frame = Marshaller.toBytes(metric);
					out.writeInt(frame.length);
					out.write(frame);
				}
				out.flush();
			} catch (InterruptedException e) {
				return;
			} catch (IOException e) {
				logger.log(Level.FINE, "Collector at 127.0.0.1:" + port + " not reachable", e);
				close(socket);
				socket = null;
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while sending metrics", e);
			}
		}
	}

	private static void close(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already gone
		}
	}
}
