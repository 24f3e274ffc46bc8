/*
 * Tracks one user's request counters in the same slot layout as the URL totals. It also decides
 * which issue payloads of a request are marked as sampled. URLMetrics calls modifyUserData and
 * then markSampledIssues for each request of this user. An issue id is sampled for its first N
 * occurrences (N from configuration, default 3). After that it is sampled only when the payload
 * reaches a higher leading-digit bucket than any seen before. writeToStream emits only the ids and
 * counters; sampling state stays in memory.
 */
package com.zoho.instrument;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class UserMetrics {
	
	private Long userID;
	private Long orgID;
	
	private ConcurrentHashMap<Short, SampleVO> issueIdVsSampleVO = new ConcurrentHashMap<>();
	
	private static Logger logger = Logger.getLogger(UserMetrics.class.getName());
	private StatsArray userData = new StatsArray(0, 4, 5);

	public UserMetrics(Long userId, Long orgId){
		this.userID = userId;
		this.orgID = orgId;
	}

	void modifyUserData(Request request) {
		userData.add(URLMetrics.UrlConst.TOTAL_REQUESTS, 1L);
		boolean isSecurityFailure = request.isSecurityFailure();
		if (request.getISFailed() == Request.FAILED_STATUS && !isSecurityFailure) {
			userData.add(URLMetrics.UrlConst.FAILED_REQUESTS, 1L);
		}

		if (isSecurityFailure) {
			userData.add(URLMetrics.UrlConst.SECURITY_FAILED_REQUEST, 1L);
		} 

		userData.add(URLMetrics.UrlConst.TOTAL_REQUESTS_WITH_ISSUES, request.hasIssue() ? 1L : 0L);
		userData.add(URLMetrics.UrlConst.RX, request.getRx());
		userData.add(URLMetrics.UrlConst.TX, request.getTx());
		userData.add(URLMetrics.UrlConst.RESPONSE_TIME, request.getDuration());
		userData.add(URLMetrics.UrlConst.CPU_TIME, request.getCpuTime());
		userData.add(URLMetrics.UrlConst.MEMORY_ALLOCATED, request.getMemoryAllocated());
	}

	void markSampledIssues(Request request) {
		Map<Issue, PayLoadValue> issueVsValue = request.getIssueVsValue();
		for (Issue issue : issueVsValue.keySet()) {
			SampleVO oldSampleVO = issueIdVsSampleVO.get(issue.getIssueId());
			if(oldSampleVO == null) {
				SampleVO newSampleVO = new SampleVO();
				oldSampleVO = issueIdVsSampleVO.putIfAbsent(issue.getIssueId(), newSampleVO);
				if(oldSampleVO == null) {
					oldSampleVO = newSampleVO;
				}
			}
			Integer occ = oldSampleVO.addAndGet(1);
			PayLoadValue payLoadValue = issueVsValue.get(issue);
			Long bucketVal = getBucketEndVal(payLoadValue.getValue());
			// Early occurrences are always sampled, but checkIfEligibleToSend still runs so the
			// bucket high-water mark tracks them. With N = 3, a fourth value of 345 (bucket 400)
			// is sampled only if the highest bucket so far is below 400.
			if(occ.intValue() <= Configuration.getFromConstantMap(Configuration.Constants.REQUEST_SAMPLE_SIZE, Integer.valueOf(3)).intValue()) {
				payLoadValue.setSampled(true);
				request.setIsSampled(true);
				oldSampleVO.checkIfEligibleToSend(bucketVal);
			}else {
				if(oldSampleVO.checkIfEligibleToSend(bucketVal)) {
					payLoadValue.setSampled(true);
					request.setIsSampled(true);
				}
			}
		}
	}
	
	// Rounds the value up to the end of its leading-digit bucket, e.g. 345 -> 400
	private static Long getBucketEndVal(Long payLoadVal) {
		// Floor of log10 gives the power of ten. For 9 the power is 0 and the result is 10. For
		// 1000 the power is 3, the leading digit is 1 and the result is 2000.
		int newLogVal = (int) Math.log10(payLoadVal);
		int newMultiFac = (int) (payLoadVal / Math.pow(10, newLogVal));
		return (long) ((newMultiFac + 1) * Math.pow(10, newLogVal));
	}
	
	/**
	 * Per-issue sampling state: an occurrence count and the highest bucket value accepted so far.
	 */
	class SampleVO{
		private AtomicInteger occurances = new AtomicInteger();
		private Long bucketVal = new Long(0);
		
		public int addAndGet(int i) {
			return occurances.addAndGet(i);
		}
		
		/**
		 * synchronized keeps the compare and the raise of bucketVal together, so two threads
		 * cannot both accept the same bucket.
		 */
		public synchronized boolean checkIfEligibleToSend(Long newBucketVal) {
			if(newBucketVal > this.bucketVal) {
				this.bucketVal = newBucketVal;
				return true;
			}
			return false;
		}
	}

	public void writeToStream(DataOutputStream dout) throws IOException {
		dout.writeLong(userID);
		dout.writeLong(orgID);
		userData.writeToStream(dout);		
	}

}
