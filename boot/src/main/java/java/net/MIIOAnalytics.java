/*
 * Counts socket bytes per remote address and port in two places: a process-wide map that
 * takeAnalytics swaps out whole, and the call object the current thread registered with
 * setReqThreadLocal. Adds hold the read lock of analyticsLock, so many threads can add at once,
 * while takeAnalytics holds the write lock, so no add is still writing into a map after it has
 * been handed over. The thread's call gets the same bytes after the lock is released, and only
 * when one is set. setReqThreadLocal and removeReqThreadLocal must bracket the work of one request
 * on a thread.
 */
package java.net;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Bytes read and written on sockets, per remote ip and port. The rewritten socket streams and
 * SocketChannelImpl report here; the bytes go to the thread's current request (set by
 * setReqThreadLocal) and to the process-wide totals that takeAnalytics hands over.
 */
public class MIIOAnalytics {

    /**
     * Per thread, so each request thread's bytes go to its own call; a pooled thread keeps the
     * value until removeReqThreadLocal, so a later task on that thread would otherwise be charged
     * to the old request.
     */
    private static final ThreadLocal<MICallInterface> reqThreadLocal = new ThreadLocal<>();
    /**
     * Volatile because takeAnalytics replaces the reference; adders read it under the read lock
     * and so see the map that is current at that moment.
     */
    private static volatile ConcurrentHashMap<IPPort, MIIOAnalytics> analyticsMap = new ConcurrentHashMap<>();
    private static final ReentrantReadWriteLock analyticsLock = new ReentrantReadWriteLock();

    /**
     * Keys of asMap and getObject; both sides rely on the same four numbers.
     */
    private static final Integer IP = 1;
    private static final Integer PORT = 2;
    private static final Integer RX = 3;
    private static final Integer TX = 4;

    private final IPPort ipPort;
    /**
     * Atomic because several threads can add to the same entry at once while they share the read
     * lock.
     */
    private final AtomicLong rx = new AtomicLong();
    private final AtomicLong tx = new AtomicLong();

    public MIIOAnalytics(IPPort ipPort) {
        this.ipPort = ipPort;
    }

    public static void setReqThreadLocal(MICallInterface request) {
        reqThreadLocal.set(request);
    }

    public static void removeReqThreadLocal() {
        reqThreadLocal.remove();
    }

    /** The totals gathered since the last call; counting starts again from zero. */
    public static ConcurrentHashMap<IPPort, MIIOAnalytics> takeAnalytics() {
        // With the write lock held, no add is between reading analyticsMap and adding to the entry
        // it found, so each counted byte is in either the taken map or the new one, never lost
        // between them.
        analyticsLock.writeLock().lock();
        try {
            ConcurrentHashMap<IPPort, MIIOAnalytics> taken = analyticsMap;
            analyticsMap = new ConcurrentHashMap<>();
            return taken;
        } finally {
            analyticsLock.writeLock().unlock();
        }
    }

    /**
     * Only sockets with a known remote address are counted.
     */
    public static Boolean isRequiredIp(InetAddress address) {
        return address != null;
    }

    public static void addRX(InetAddress address, int port, int bytes) {
        addRX(address, port, (long) bytes);
    }

    public static void addTX(InetAddress address, int port, int bytes) {
        addTX(address, port, (long) bytes);
    }

    /**
     * A negative count (end of stream) records nothing.
     */
    public static void addRX(InetAddress address, int port, long bytes) {
        // Zero returns here as well, so no empty entry is created and the thread's call is not
        // touched.
        if (bytes <= 0) {
            return;
        }
        IPPort ipPort = new IPPort(address.getHostAddress(), port);
        analyticsLock.readLock().lock();
        try {
            // The entry is created on the first bytes for a key; reads of 100 and then 412 bytes
            // leave its rx at 512.
            analyticsMap.computeIfAbsent(ipPort, MIIOAnalytics::new).rx.addAndGet(bytes);
        } finally {
            analyticsLock.readLock().unlock();
        }
        MICallInterface req = reqThreadLocal.get();
        if (req != null) {
            // The request gets the same count with the flag false, after the lock is released.
            req.addRx(ipPort, bytes, false);
        }
    }

    public static void addTX(InetAddress address, int port, long bytes) {
        if (bytes <= 0) {
            return;
        }
        IPPort ipPort = new IPPort(address.getHostAddress(), port);
        analyticsLock.readLock().lock();
        try {
            analyticsMap.computeIfAbsent(ipPort, MIIOAnalytics::new).tx.addAndGet(bytes);
        } finally {
            analyticsLock.readLock().unlock();
        }
        MICallInterface req = reqThreadLocal.get();
        if (req != null) {
            req.addTx(ipPort, bytes, false);
        }
    }

    public long getRx() {
        return rx.get();
    }

    public long getTx() {
        return tx.get();
    }

    /**
     * Flattens an entry into integer keys 1 to 4 for sending: the port stays an Integer and the
     * counts Longs.
     */
    public static Map<Integer, Object> asMap(MIIOAnalytics analytics) {
        Map<Integer, Object> map = new HashMap<>();
        map.put(IP, analytics.ipPort.getIp());
        map.put(PORT, analytics.ipPort.getPort());
        map.put(RX, analytics.getRx());
        map.put(TX, analytics.getTx());
        return map;
    }

    /**
     * Reverses asMap; values are read as Number so either Integer or Long decodes, e.g. a port of
     * 8080L becomes 8080, a missing count becomes 0, and a missing port stays null.
     */
    public static MIIOAnalytics getObject(Map<Integer, Object> map) {
        Object port = map.get(PORT);
        MIIOAnalytics analytics = new MIIOAnalytics(new IPPort((String) map.get(IP), port == null ? null : ((Number) port).intValue()));
        analytics.rx.set(map.get(RX) == null ? 0 : ((Number) map.get(RX)).longValue());
        analytics.tx.set(map.get(TX) == null ? 0 : ((Number) map.get(TX)).longValue());
        return analytics;
    }

    @Override
    public String toString() {
        return ipPort + " rx=" + getRx() + " tx=" + getTx();
    }

    public static class IPPort {
        private final String ip;
        private final Integer port;

        public IPPort(String ip, Integer port) {
            this.ip = ip;
            this.port = port;
        }

        public String getIp() {
            return ip;
        }

        public Integer getPort() {
            return port;
        }

        @Override
        public boolean equals(Object o) {
            // Objects.equals lets a null ip or port, which getObject can produce, match another
            // null.
            return o instanceof IPPort && Objects.equals(ip, ((IPPort) o).ip) && Objects.equals(port, ((IPPort) o).port);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ip, port);
        }

        @Override
        public String toString() {
            return ip + ":" + port;
        }
    }
}
