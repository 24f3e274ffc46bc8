package com.zoho.instrument;

/** One parameter of a call type: its id, the issue it raises and its slot in the summary row. */
public class ParamConf {

	private final String name;
	private final int paramId;
	private final short issueId;
	private final int indexInSummary;

	public ParamConf(String name, int paramId, short issueId, int indexInSummary) {
		this.name = name;
		this.paramId = paramId;
		this.issueId = issueId;
		this.indexInSummary = indexInSummary;
	}

	public String getName() {
		return name;
	}

	public int getParamId() {
		return paramId;
	}

	public short getIssueId() {
		return issueId;
	}

	public int getIndexInSummary() {
		return indexInSummary;
	}
}
