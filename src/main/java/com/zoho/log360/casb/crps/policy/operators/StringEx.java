/*
 * Static string tests taking the text first and the search term second, plus negated forms and a
 * helper that cuts out the text between two markers. All methods except stringBetween need
 * non-null arguments.
 */
package com.zoho.log360.casb.crps.policy.operators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringEx {
	
	public static boolean equals(String text, String search) {
		return text.equals(search);
	}
	
	public static boolean contains(String text, String search) {
		// A '*' splits the search into pieces that must appear in order, each after the previous
		// one. For example, "rep*.pdf" on "report.pdf" finds "rep", keeps "ort.pdf", then finds
		// ".pdf", giving true. The pieces are not anchored to the start or the end of the text.
		if(search.contains("*")) {
			String[] subStrings= search.split("\\*");
			for(String subString : subStrings) {
				if(!text.contains(subString)) {
					return false;
				}
				text=text.substring(text.indexOf(subString) + subString.length());
			}
			return true;
		}
		return text.contains(search);
	}

	public static boolean startsWith(String text, String search) {
		return text.startsWith(search);
	}

	public static boolean endsWith(String text, String search) {
		return text.endsWith(search);
	}

	public static boolean regex(String text, String search) {
		// The pattern is compiled on every call, and matches() requires the whole text to match.
		Pattern pattern=Pattern.compile(search);
		Matcher matcher=pattern.matcher(text);
		return matcher.matches();
	}

	public static boolean not_equals(String text, String search) {
		return !text.equals(search);
	}

	public static boolean not_contains(String text, String search) {
		return !contains(text, search);
	}

	public static boolean not_startsWith(String text, String search) {
		return !text.startsWith(search);
	}

	public static boolean not_endsWith(String text, String search) {
		return !text.endsWith(search);
	}

	/**
	 * Returns the text after the first startsWith up to the next endsWith. For example,
	 * ("name=\"", "\"", "filename=\"a.txt\"") gives "a.txt". It returns null if startsWith is
	 * absent, and the error string if endsWith is missing.
	 */
	public static String stringBetween(String startsWith, String endsWith, String content) {
		int index = -1;
		if ((index = content.indexOf(startsWith)) != -1) {
			try {
				int startIndex = index + startsWith.length();
				return content.substring(startIndex,content.indexOf(endsWith, startIndex));
			} catch (Exception e) {
				e.printStackTrace();
				return "Error finding FileName";
			}
		}
		return null;
	}
}
