/*
 * Running byte totals for one remote endpoint: rx counts bytes received and tx bytes sent. A null
 * starting count becomes 0, and only add grows the totals afterwards. The RUM flag is set
 * separately.
 */
package com.zoho.instrument;

/** Bytes read and written on one remote ip and port during a request. */
public class IOBytesVO {

	private long rx;
	private long tx;
	private boolean isRUMEnabled;

	public IOBytesVO(Long rx, Long tx) {
		this.rx = rx == null ? 0 : rx;
		this.tx = tx == null ? 0 : tx;
	}

	/**
	 * Synchronized so that two threads adding at once both land in the totals.
	 */
	synchronized void add(long bytesRead, long bytesWritten) {
		rx += bytesRead;
		tx += bytesWritten;
	}

	public long getRx() {
		return rx;
	}

	public long getTx() {
		return tx;
	}

	public boolean isRUMEnabled() {
		return isRUMEnabled;
	}

	public void setisRUMEnabled(Boolean isRUMEnabled) {
		this.isRUMEnabled = isRUMEnabled != null && isRUMEnabled;
	}

	@Override
	public String toString() {
		return "rx=" + rx + " tx=" + tx;
	}
}
