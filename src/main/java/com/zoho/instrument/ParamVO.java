/*
 * equals and hashCode cover only module, param, entity, category and time, so a map can hold one
 * entry per key and minute. Later values for that key are merged through the synchronized
 * addValue, maxOfValue or minOfValue. Value, count, policy and scope are mutable state outside
 * that identity. Policy and scope are exposed as ordinals, not enum values.
 */
package com.zoho.instrument;

import java.util.Objects;

/**
 * One time-series value: module, param, entity and category at a minute. Values added for the same
 * key and minute are combined by the policy (sum, max, min, or a percentage of count).
 */
public class ParamVO {

	public enum Policy {
		SUM, MAX, MIN, PERCENTAGE
	}

	public enum Scope {
		SERVER, SERVICE
	}

	private final String moduleName;
	private final String param;
	private final String entity;
	private final String category;
	private long time;
	private double value;
	/**
	 * Starts at 1, counting the value passed to the constructor: addValue(3.0, 1) on a value of
	 * 2.0 gives value 5.0 and count 2.
	 */
	private int count = 1;
	/**
	 * Package-visible and SUM by default; outside this package it is read and set only as an
	 * ordinal.
	 */
	Policy policy = Policy.SUM;
	private boolean addInServiceSummary;
	/**
	 * Stored as an ordinal, 0 (SERVER) by default.
	 */
	private int scope = Scope.SERVER.ordinal();

	public ParamVO(String moduleName, String param, String entity, String category, long time, double value) {
		this.moduleName = moduleName;
		this.param = param;
		this.entity = entity;
		this.category = category;
		this.time = time;
		this.value = value;
	}

	synchronized void addValue(double value, int count) {
		this.value += value;
		this.count += count;
	}

	/**
	 * For example, a current 7 kept against a new 4 stays 7.
	 */
	synchronized void maxOfValue(double value) {
		this.value = Math.max(this.value, value);
	}

	/**
	 * The comparison starts from the constructor's value, so a larger later value leaves the first
	 * one in place.
	 */
	synchronized void minOfValue(double value) {
		this.value = Math.min(this.value, value);
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getParam() {
		return param;
	}

	public String getEntity() {
		return entity;
	}

	public String getCategory() {
		return category;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public double getValue() {
		return value;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getPolicy() {
		return policy.ordinal();
	}

	public void setPolicy(int policy) {
		// The int indexes Policy.values(), so 4 or a negative number throws
		// ArrayIndexOutOfBoundsException.
		this.policy = Policy.values()[policy];
	}

	public boolean getAddInServiceSummary() {
		return addInServiceSummary;
	}

	public void setAddInServiceSummary(boolean addInServiceSummary) {
		this.addInServiceSummary = addInServiceSummary;
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ParamVO)) {
			return false;
		}
		ParamVO vo = (ParamVO) o;
		// value, count, policy and scope are left out, so two entries for one key and minute are
		// equal whatever they hold.
		return time == vo.time && Objects.equals(moduleName, vo.moduleName) && Objects.equals(param, vo.param)
				&& Objects.equals(entity, vo.entity) && Objects.equals(category, vo.category);
	}

	@Override
	public int hashCode() {
		return Objects.hash(moduleName, param, entity, category, time);
	}

	@Override
	public String toString() {
		return moduleName + "/" + param + "/" + entity + "/" + category + "@" + time + "=" + value + "(" + count + ")";
	}
}
