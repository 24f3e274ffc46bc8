/*
 * Builds the requests that report throttling to the server: a one-time JVM start time, current
 * per-minute log rates, and the history of throttled lines. The history call puts every value into
 * the URL query of a POST and hands it to a RetryScheduler queued at once on the agent scheduler.
 * isFirstRequest stays true, and the start time keeps being appended, until
 * updateFirstRequestIfSuccess sees a successful response.
 */
package com.zoho.logs.logclient.v2.throttling;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.CustomHttpResponse;
import com.zoho.logs.logclient.v2.AgentConnectionManager;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.RetryScheduler;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.shaded.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.hc.core5.net.URIBuilder;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThrottlingManager {

	private static final Logger LOGGER = Logger.getLogger(ThrottlingManager.class.getName());
	public static final int UPDATE_INCOMING_RATE_IN_MIN = 5;

	/**
	 * JVM start time in epoch milliseconds, read once when the class loads.
	 */
	@SuppressWarnings("java:S3066")
	private static final long JVM_START_TIME = ManagementFactory.getRuntimeMXBean().getStartTime();
	private static boolean isFirstRequest = true;
	private static final String START_TIME = "startTime";

	/**
	 * Query-parameter names used when building throttling requests.
	 */
	public static class Params {
		private static final String WAR_NAME = "warName";
		private static final String IP = "ip";
		private static final String ACCOUNT = "account";
		private static final String GENERATED_MESSAGE_RATE = "generatedMessageRate";
		private static final String THROTTLINGLINES = "throttlinglines";
		private static final String RATE = "rate";
		private static final String THRESHOLD = "threshold";
		private static final String IS_ENGAGED = "isEngaged";
		private static final String SERVICE_NAME = "ServiceName";
		private static final String APPID = "appid";
		private static final String LOGTYPE = "logtype";
		private static final String LOGRATES = "logRates";
	}

	/**
	 * Keeps adding the start time until a response is reported as successful through
	 * updateFirstRequestIfSuccess.
	 */
	static void appendStartTimeParamIfNeeded(URIBuilder builder) {
		if (ThrottlingManager.isFirstRequest) {
			builder.addParameter(START_TIME, String.valueOf(JVM_START_TIME));
		}
	}

	/**
	 * Adds one logRates parameter holding a JSON array with an entry for each of the application
	 * and javaapplication throttlers that exists. Returns false without touching the builder when
	 * neither exists.
	 */
	public static boolean appendLogRatesIfNeeded(URIBuilder builder) {
		JSONArray messageRate = new JSONArray();
		EWMALogThrottler throttler = EWMALogThrottler.getThrottler("application");
		EWMALogThrottler javaAppLogthrottler = EWMALogThrottler.getThrottler("javaapplication");

		if (throttler == null && javaAppLogthrottler == null) {
			return false;
		}

		getSpecificLogRate(throttler, "application", messageRate);
		getSpecificLogRate(javaAppLogthrottler, "javaapplication", messageRate);
		builder.addParameter(Params.LOGRATES, messageRate.toString());

		return true;
	}

	/**
	 * A null throttler adds nothing, so the array lists only existing log types, each with its
	 * per-minute rate.
	 */
	protected static void getSpecificLogRate(EWMALogThrottler throttler, String logType, JSONArray logRates) {
		if (throttler != null) {
			JSONObject json = new JSONObject();
			json.put(Params.LOGTYPE, logType);
			json.put(Params.RATE, throttler.rate(TimeUnit.MINUTES));
			logRates.put(json);
		}
	}

	/**
	 * Errors while building the request are logged and not rethrown; the HTTP call runs later on
	 * the scheduler, so its failures do not surface here.
	 */
	public static void updateThrottlingHistory(JSONArray jsonArray, String ip, String account, String logtype,
			boolean isEngaged, double sentMaxRate, double generatedMaxRate) {
		try {

			long threshold = AgentConfigManager.getThresholdForThrottling(logtype);
			URIBuilder builder = new URIBuilder();

			builder.addParameter(Params.APPID, String.valueOf(AgentConfigManager.getAgentDynamicConfig().orgID));

			builder.addParameter(Params.SERVICE_NAME, AgentConfigManager.AGENT_CONFIG.getString("service.name"))
					.addParameter(Params.LOGTYPE, logtype);

			// warName is optional and left out when empty or null.
			if (StringUtil.isNotEmptyOrNull(Util.getWarName())) {
				builder.addParameter(Params.WAR_NAME, Util.getWarName());
			}

			builder.addParameter(Params.IP, ip).addParameter(Params.ACCOUNT, account);

			builder.addParameter(Params.IS_ENGAGED, String.valueOf(isEngaged))
					.addParameter(Params.RATE, String.valueOf(sentMaxRate))
					.addParameter(Params.GENERATED_MESSAGE_RATE, String.valueOf(generatedMaxRate));

			builder.addParameter(Params.THRESHOLD, String.valueOf(threshold))
					.addParameter(Params.THROTTLINGLINES, jsonArray.toString());
			
			AgentConnectionManager.UrlType.UPDATE_THROTTLING_HISTORY.fillDomainAndPath(builder);
			String url = builder.toString();
			// All data travels in the URL query; no request body is set here.
			HttpPost httpPost = new HttpPost(url);

			// Zero delay queues the retrying request to run as soon as the scheduler can.
			AgentScheduleManager.schedule(new RetryScheduler(httpPost), 0, TimeUnit.SECONDS);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting response ", e);
		}
	}

	/**
	 * Any successful response clears the flag, which stops the startTime parameter from being
	 * added to later requests.
	 */
	public static void updateFirstRequestIfSuccess(CustomHttpResponse response) {
		if (response.isSuccess()) {
			isFirstRequest = false;
		}
	}
}
