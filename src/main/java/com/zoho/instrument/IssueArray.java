package com.zoho.instrument;

/** The issues raised for one call type in a request: a count per issue id slot. */
public class IssueArray {

	private final short[] issues;
	private final short callId;
	private int noOfIssues;

	public IssueArray(short[] issues, short callId) {
		this.issues = issues;
		this.callId = callId;
	}

	public void addIssue(short issueId) {
		if (noOfIssues < issues.length) {
			issues[noOfIssues++] = issueId;
		}
	}

	public short[] getIssues() {
		return java.util.Arrays.copyOf(issues, noOfIssues);
	}

	public short getCallId() {
		return callId;
	}
}
