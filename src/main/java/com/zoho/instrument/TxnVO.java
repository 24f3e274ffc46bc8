/*
 * Records one transaction's timing and outcome: start stamps the wall-clock start, finish stores
 * the elapsed time, status ordinal and call index, and asMap and loadValues carry these five
 * values through an Integer-keyed map. finish must follow start, or duration is measured from 0.
 * The status stays INCOMPLETE until finish sets it.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/** A database transaction in a request: when it started and how it ended. */
public class TxnVO {

	public enum transactionStatus {
		SUCCESSFULL, TIMEDOUT, ROLLEDBACK, INCOMPLETE
	}

	private static final Integer TXN_ID = 1;
	private static final Integer START_TIME = 2;
	private static final Integer DURATION = 3;
	private static final Integer STATUS = 4;
	private static final Integer CALL_INDEX = 5;

	private long txnId;
	private long startTime;
	private long duration;
	/**
	 * Stored as an ordinal, so reordering transactionStatus changes the meaning of stored and sent
	 * values.
	 */
	private int status = transactionStatus.INCOMPLETE.ordinal();
	private int callIndex;

	public TxnVO() {
	}

	public TxnVO(long txnId) {
		this.txnId = txnId;
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	/** status is a transactionStatus ordinal; callIndex the number of calls the request had then. */
	public void finish(int status, int callIndex) {
		this.duration = System.currentTimeMillis() - startTime;
		this.status = status;
		this.callIndex = callIndex;
	}

	public long getTxnId() {
		return txnId;
	}

	public int getStatus() {
		return status;
	}

	/** The request parameter an unsuccessful transaction raises. */
	public Integer getIssueConstant() {
		// Every status other than TIMEDOUT and ROLLEDBACK, SUCCESSFULL included, falls through to
		// HAS_TXN_INCOMPLETE.
		if (status == transactionStatus.TIMEDOUT.ordinal()) {
			return Request.RequestMarshallerUtil.HAS_TXN_TIMEDOUT;
		}
		if (status == transactionStatus.ROLLEDBACK.ordinal()) {
			return Request.RequestMarshallerUtil.HAS_TXN_ROLLEDBACK;
		}
		return Request.RequestMarshallerUtil.HAS_TXN_INCOMPLETE;
	}

	public Map<Object, Object> asMap() {
		Map<Object, Object> map = new HashMap<>();
		map.put(TXN_ID, txnId);
		map.put(START_TIME, startTime);
		map.put(DURATION, duration);
		map.put(STATUS, status);
		map.put(CALL_INDEX, callIndex);
		return map;
	}

	public void loadValues(Map map) {
		txnId = Call.getAsLong(map, TXN_ID, 0L);
		startTime = Call.getAsLong(map, START_TIME, 0L);
		duration = Call.getAsLong(map, DURATION, 0L);
		// A missing status loads as INCOMPLETE, matching the field's starting value.
		status = Call.getAsInt(map, STATUS, transactionStatus.INCOMPLETE.ordinal());
		callIndex = Call.getAsInt(map, CALL_INDEX, 0);
	}
}
