/*
 * Matches named-group regexes through the plain java.util.regex.Pattern that the superclass
 * compiles, always over a TimeOutCharSequence built from the input, a timeout in milliseconds
 * (2000 by default) and that pattern. Every captures overload ends in the three-argument form,
 * which turns the first match into a map from group name to captured text; matcher returns the raw
 * Matcher over the same wrapped input instead.
 */
package com.zoho.logs.common.regex;

import com.zoho.logs.shaded.com.google.code.regexp.GroupInfo;
import com.zoho.logs.shaded.com.google.code.regexp.Pattern;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class AppNamedRegexPattern extends Pattern {
	
	private static final int DEFAULT_REGEX_TIMEOUT = 2000;
	/**
	 * The java.util.regex form of this pattern, taken once in the constructor and reused for every
	 * match.
	 */
	private java.util.regex.Pattern logsPattern;
	
	 /**
	   * Compile a pattern
	   * @param regex the pattern text
	   * @return a compiled {@link AppNamedRegexPattern}
	   */
	public static AppNamedRegexPattern compile(String regex) {
		return compile(regex, 0);
	}
		  
	/**
	 * Compile a pattern
	 * @param regex the pattern text
	 * @param flags regular expression flags
	 * @return a compiled {@link AppNamedRegexPattern}
	 */
	public static AppNamedRegexPattern compile(String regex, int flags) {
		return new AppNamedRegexPattern(regex,flags);
	}
	
	public AppNamedRegexPattern(String regex, int flags) {
		super(regex, flags);
		logsPattern= this.pattern();
	}
	
	@SuppressWarnings("serial")
	public Map<String, Object> captures(final String inputString) {
		return captures(inputString, DEFAULT_REGEX_TIMEOUT);
	}
	
	@SuppressWarnings("serial")
	public Map<String, Object> captures(int mapSize,final String inputString) {
		return captures(inputString, DEFAULT_REGEX_TIMEOUT,mapSize);
		
	}
	
	@SuppressWarnings("serial")
	public Map<String, Object> captures(final String inputString, int timeOutMillis) {
		return captures(inputString, timeOutMillis,-1);
	}
	
	@SuppressWarnings("serial")
	public Map<String, Object> captures(final String inputStr, int timeOutMillis, int mapSize) {
		
		Map<String, Object> result = null;
		TimeOutCharSequence charSequence = new TimeOutCharSequence(inputStr, timeOutMillis,logsPattern);
		Matcher matcher = logsPattern.matcher(charSequence);

		if (matcher.find()) {
			result = new HashMap<>();
			List<String> groupNames = groupNames();
			// Caps how many names are read, in the order groupNames() gives them. With 5 names,
			// mapSize 3 gives 3 entries and mapSize 8 gives all 5; mapSize 0, or any negative
			// value other than -1, gives an empty map.
			int mapMaxSize = mapSize != -1 && groupNames.size() >= mapSize ? mapSize : groupNames.size();

			for (int i = 0; i < mapMaxSize; i++) {
				String entry = groupNames.get(i);
				// When a name occurs more than once in the regex, only its first occurrence is
				// read.
				List<GroupInfo> gInfos = groupInfo().get(groupNames.get(i));

				// capture group index starts with 1 not 0
				int groupIndex = gInfos.get(0).groupIndex() + 1;
				result.put(entry, matcher.group(groupIndex));
			}
		}

		return result;
	}
	
	public Matcher matcher(String inputStr) {
		return matcher(inputStr, DEFAULT_REGEX_TIMEOUT);
	}
	
	public Matcher matcher(String inputStr, int timeOutMillis) {
		TimeOutCharSequence charSequence = new TimeOutCharSequence(inputStr,timeOutMillis, logsPattern);
		return logsPattern.matcher(charSequence);
	}
	
	public java.util.regex.Pattern getPattern() {
		return logsPattern;
	}

}
