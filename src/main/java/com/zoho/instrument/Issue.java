/*
 * A key pairing a call type with an issue id. equals and hashCode use both fields, so it can key
 * maps such as RequestPayLoad's issue-to-value map.
 */
package com.zoho.instrument;

/** An issue (a threshold crossed) of one call type. */
public class Issue {

	private final short callType;
	private final short issueId;

	public Issue(short callType, short issueId) {
		this.callType = callType;
		this.issueId = issueId;
	}

	public short getCallType() {
		return callType;
	}

	public short getIssueId() {
		return issueId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Issue && ((Issue) o).callType == callType && ((Issue) o).issueId == issueId;
	}

	@Override
	public int hashCode() {
		// Call type 2 with issue 5 gives 31*2+5 = 67.
		return 31 * callType + issueId;
	}

	@Override
	public String toString() {
		return "Issue[" + callType + ":" + issueId + "]";
	}
}
