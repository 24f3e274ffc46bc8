/*
 * Wraps the static TIPAgent for IP address and file hash lookups, turning each result into a
 * ThreatSourceData that holds a reputation flag and a JSONArray of indicator types.
 * initializeTIPAgent has to run before any search; it makes sure the agent's default directory
 * exists and then starts the agent for two file-hash indicator sets plus IPv4 and IPv6. Every
 * search ends in getThreatSourceData. A failure or missing result becomes reputation -1 with an
 * empty category array, not an exception.
 */
package com.zoho.log360.casb.crps.ata.tip;

import com.zoho.log360.casb.crps.entities.ThreatSourceData;
import com.zoho.security.tip.IndicatorCategory;
import com.zoho.security.tip.IndicatorDetails;
import com.zoho.security.tip.Indicators;
import com.zoho.security.tip.TIPAgent;
import com.zoho.security.tip.TIPAgentConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;
import org.json.JSONArray;

public class TIPAgentUtil {
	
	private TIPAgentUtil() { }
	
	/**
	 * SneakyThrows rethrows any checked exception from directory creation or TIPAgent.init
	 * unchanged, even though none is declared.
	 */
	@SneakyThrows
	public static void initializeTIPAgent() {
		File directory = new File(TIPAgentConstants.TIP_AGENT_DEFAULT_DIRECTORY_PATH);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		TIPAgent.setDataFetcherInterval(6);
		TIPAgent.init(new Indicators[] { Indicators.COMMUNITY_FILEHASH_MAIN, Indicators.COMMUNITY_FILEHASH_DAILY, Indicators.IPV4, Indicators.IPV6 }); 
	}
	
	public static ThreatSourceData searchIP(String ip) {
		try {
			return getThreatSourceData(TIPAgent.searchIP(ip));
		} catch(Exception e) {
			return new ThreatSourceData(-1, new JSONArray());
		}
	}
	
	/**
	 * Copies the array into a list of strings for the list overload; getString throws a
	 * JSONException on any element that is not a string, and that exception is not caught here.
	 */
	public static ThreatSourceData searchFileHash(JSONArray hashes) {
		List<String> hashList = new ArrayList<>(hashes.length());
		for (int i = 0; i < hashes.length(); i++) {
			hashList.add(hashes.getString(i));
		}
		return searchFileHash(hashList);
	}
	
	public static ThreatSourceData searchFileHash(List<String> hashes) {
		if (Objects.isNull(hashes) || hashes.isEmpty()) {
			return new ThreatSourceData(-1, new JSONArray());
		} else {
			List<IndicatorCategory> categories = new ArrayList<>();
			// Each hash is looked up on its own. A failing lookup counts as -1 and adds no
			// categories. Categories from every successful hash are gathered, not only from the
			// highest-scoring one. Example: scores 20 and 80 give a maximum of 80, which maps to
			// reputation 1.
			int highestReputation = hashes.stream().map(hash -> {
				try {
					IndicatorDetails indicatorDetails = TIPAgent.searchFileHash(hash);
					int rep = indicatorDetails.getConfidenceScore();
					categories.addAll(indicatorDetails.getIndicatorCategories() != null ? indicatorDetails.getIndicatorCategories() : new ArrayList<>()); 
					return rep;
				} catch (Exception e) {
					return -1;
				}
			}).max(Integer::compareTo).orElse(-1);
			return getThreatSourceData(highestReputation, categories);
		}
	}
	
	private static ThreatSourceData getThreatSourceData(IndicatorDetails indicatorDetails) {
		if (Objects.nonNull(indicatorDetails)) {
			int reputation = indicatorDetails.getConfidenceScore();
			List<IndicatorCategory> categories = indicatorDetails.getIndicatorCategories();
			return getThreatSourceData(reputation, categories);
		} else {
			return new ThreatSourceData(-1, new JSONArray());
		}
	}
	
	private static ThreatSourceData getThreatSourceData(int reputation, List<IndicatorCategory> allCategories) {
		JSONArray categories = new JSONArray();
		if (allCategories != null) {
			allCategories.forEach(i -> categories.put(i.getIndicatorType()));
		}
		return new ThreatSourceData(convertToReputation(reputation), categories);
	}
	
	/**
	 * Collapses the score to a flag: -1 stays -1, and anything else, even 0, becomes 1.
	 */
	private static int convertToReputation(int confidenceScore) {
		return confidenceScore == -1 ? -1 : 1;
	}
}
