package com.zoho.logs.common.date;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.wrapper.KeyBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {
	
	private static final String NSECS                       = "nsecs";
	private static final String NSEC                        = "nsec";
	private static final String MSECS                       = "msecs";
	private static final String MSEC                        = "msec";
	private static final String SECS                        = "secs";
	private static final String SEC                         = "sec";
	private static final String MINS                        = "mins";
	private static final String MIN                         = "min";
	private static final String HRS                         = "hrs";
	private static final String HR                          = "hr";
	private static final String DAYS                        = "days";
	private static final String DAY                         = "day";
	private static final String WEEKS                       = "weeks";
	private static final String WEEK                        = "week";
	private static final String HOUR                        = "hour";
	private static final String HOURS                       = "hours";
	private static final String MINUTE                      = "minute";
	private static final String MINUTES                     = "minutes";
	private static final String SECOND                      = "second";
	private static final String SECONDS                     = "seconds";
	private static final String MILLISECOND                 = "millisecond";
	private static final String MILLISECONDS                = "milliseconds";
	private static final String YEAR                        = "year";
	private static final String YEARS                       = "years";
	private static final String MONTH                       = "month";
	private static final String MONTHS                      = "months";

	/**
	 * Three spellings of each unit, with TimeModes picking which. The plural is the chosen
	 * spelling with "s" appended.
	 */
	public static enum TimeParts {
		MICROSECOND("us", "micros", "microsecond"), MILLISECOND("ms", "msec", "millisecond"), SECOND("s", "sec", "second"), MINUTE("m", "min", "minute"), HOUR("h", "hr", "hour"), DAY(
				"d", "day", "day"), WEEK("w", "wk", "week");

		private final String shortFormat;
		private final String mediumFormat;
		private final String longFormat;

		private TimeParts(String shortFormat, String mediumFormat, String longFormat) {
			this.shortFormat = shortFormat;
			this.mediumFormat = mediumFormat;
			this.longFormat = longFormat;
		}

		public String getValue(TimeModes mode) {
			switch (mode)
			{
				case SHORT:
					return shortFormat;
				case MEDIUM:
					return mediumFormat;
				case LONG:
					return longFormat;
				default:
					return "";
			}
		}

		public String getPluralValue(TimeModes mode) {
			return getValue(mode) + "s";
		}
	}

	public static enum TimeModes {
		SHORT, MEDIUM, LONG;
	}

	/**
	 * Parallel to TIME_STRING by index and ordered largest first. A month is a fixed 30 days and a
	 * year a fixed 365 days. A unit added or moved here must be added or moved in both lists.
	 */
	private static final List<Long> TIMES = Arrays.asList(TimeUnit.DAYS.toMillis(365), TimeUnit.DAYS.toMillis(30), TimeUnit.DAYS.toMillis(7),
			TimeUnit.DAYS.toMillis(1), TimeUnit.HOURS.toMillis(1), TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS.toMillis(1));
	private static final List<String> TIME_STRING = Arrays.asList(YEAR, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND);
	/**
	 * Calendar DAY_OF_WEEK values, Sunday 1 through Saturday 7.
	 */
	private static final int[] ALL_DAYS = {1, 2, 3, 4, 5, 6, 7};
	/**
	 * Captured once at class load. Methods that use this field or DEFAULT_ZONE_RULES do not see a
	 * later TimeZone.setDefault. Those that call Calendar.getInstance() or TimeZone.getDefault()
	 * do see it.
	 */
	private static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();
	private static final ZoneRules DEFAULT_ZONE_RULES = ZoneId.of(DEFAULT_TIME_ZONE.getID()).getRules();
	/**
	 * Insertion order is kept, and toRelative depends on it to go from the largest unit down.
	 */
	private static final Map<String, Long> TIME_MAP = new LinkedHashMap<>();
	private static final Map<String,String> MONTHNAME_MONTHNO = new LinkedHashMap<>();
	/**
	 * Holds the last time each key was reported as reached.
	 */
	private static Map<KeyBase,Long> keyBaseVsTimeReachedMap = new HashMap<>();
	private static long currentTimeInMillis = 0L;

	static {
		MONTHNAME_MONTHNO.put("JAN","01");
		MONTHNAME_MONTHNO.put("FEB","02");
		MONTHNAME_MONTHNO.put("MAR","03");
		MONTHNAME_MONTHNO.put("APR","04");
		MONTHNAME_MONTHNO.put("MAY","05");
		MONTHNAME_MONTHNO.put("JUN","06");
		MONTHNAME_MONTHNO.put("JUL","07");
		MONTHNAME_MONTHNO.put("AUG","08");
		MONTHNAME_MONTHNO.put("SEP","09");
		MONTHNAME_MONTHNO.put("OCT","10");
		MONTHNAME_MONTHNO.put("NOV","11");
		MONTHNAME_MONTHNO.put("DEC","12");

		TIME_MAP.put(YEAR, TimeUnit.DAYS.toMillis(365));
		TIME_MAP.put(MONTH, TimeUnit.DAYS.toMillis(30));
		TIME_MAP.put(WEEK, TimeUnit.DAYS.toMillis(7));
		TIME_MAP.put(DAY, TimeUnit.DAYS.toMillis(1));
		TIME_MAP.put(HOUR, TimeUnit.HOURS.toMillis(1));
		TIME_MAP.put(MINUTE, TimeUnit.MINUTES.toMillis(1));
		TIME_MAP.put(SECOND, TimeUnit.SECONDS.toMillis(1));
	}

	public static void setCurrentTimeInMills(long time)
	{
		currentTimeInMillis = time;
	}

	public static long getCurrentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	public static String getMonthNumberAsStr(String month){
		// Keys are upper-case three-letter English abbreviations, so the lookup ignores case. An
		// unknown name returns null, and a null month throws.
		return MONTHNAME_MONTHNO.get(month.toUpperCase());
	}

	public static String getCurrentTimeInReadableFormatWithTimeZone()
	{
		return getTimeInReadableFormatWithTimeZone(getCurrentTimeMillis());
	}

	public static String getTimeInReadableFormatWithTimeZone(long millis)
	{
		return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_z.format(millis);
	}

	public static String getTimeInReadableFormatWithTimeZone(long millis,TimeZone timeZone)
	{
		return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_z.format(millis, timeZone);
	}

	public static String getTimeInReadableFormatWithoutTimeZone(long millis)
	{
		return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(millis);
	}

	public static long getTimeInMillis(int year, int month, int day)
	{
		return getTimeInMillis(year,month,day,0,0);
	}

	public static long getTimeInMillis(int year, int month, int day, int hour)
	{
		return getTimeInMillis(year,month,day,hour,0);
	}

	public static long getTimeInMillis(int year, int month, int day, int hour, int minute)
	{
		return getTimeInMillis(year,month,day,hour,minute,0,0);
	}

	public static long getTimeInMillis(int year, int month, int day, int hour, int minute, int seconds, TimeZone timezone)
	{
		return getCalendarInstance(year,month,day,hour,minute,seconds,0,timezone).getTimeInMillis();
	}

	public static long getTimeInMillis(int year, int month, int day, int hour, int minute, int seconds, int millisecond)
	{
		return getCalendarInstance(year,month,day,hour,minute,seconds,millisecond).getTimeInMillis();
	}

	public static Calendar getCalendarInstance(int year, int month, int day, int hour, int minute, int seconds, int millisecond)
	{
		// Every field from year down to millisecond is overwritten, so the current moment that
		// getInstance starts from does not carry into the result.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		// Calendar months are 0-based, so a caller's 1 is January. Calendar is lenient by default,
		// so month 13 rolls over into January of the next year.
		calendar.set(Calendar.MONTH, (month-1));
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, seconds);
		calendar.set(Calendar.MILLISECOND, millisecond);
		return calendar;
	}

	public static Calendar getCalendarInstance(int year, int month, int day, int hour, int minute, int seconds, int millisecond, TimeZone timezone)
	{
		Calendar calendar = Calendar.getInstance();
		// The fields below are read as local time in timezone.
		calendar.setTimeZone(timezone);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, (month-1));
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, seconds);
		calendar.set(Calendar.MILLISECOND, millisecond);
		return calendar;
	}

	public static long getTimeInMillisFromQueryDateTime(final String date, final String time)
	{
		// date is day/month/year and time is hour:minute. Seconds and millis are zero, and the
		// default zone is used.
		final String[] timeParts = time.split(":");
		final String[] dateParts = date.split("/");
		return getTimeInMillis(Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[0]), Integer.parseInt(timeParts[0]), Integer.parseInt(timeParts[1]));
	}

	public static long getTimeTillMsInMillis(String date,String time,TimeZone timeZone)
	{
		// date is year-month-day, and time must have four colon-separated parts: hour, minute,
		// second and millis.
		String[] dateElements = date.split("-");
		String[] timeElements = time.split(":");
		return DateUtil.getCalendarInstance(Integer.parseInt(dateElements[0]), Integer.parseInt(dateElements[1]), Integer.parseInt(dateElements[2]), Integer.parseInt(timeElements[0]), Integer.parseInt(timeElements[1]), Integer.parseInt(timeElements[2]),Integer.parseInt(timeElements[3]),timeZone).getTimeInMillis();
	}

	@Deprecated
	public static long parseTimeFromTimeStamp(String timeStampStr, String timeStampPattern) throws ParseException {
    	// Parses in the default zone, with a new formatter on each call.
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeStampPattern);
    	return simpleDateFormat.parse(timeStampStr).getTime();
	}

	/**
	 * Parses a stamp whose pattern has no year and gives it the current year. Today's year, month
	 * and day are read before setTime, because setTime replaces the calendar with the parsed
	 * value, whose year is 1970 when the pattern has none.
	 */
	public static long getTimeInMillisWithoutYear(String timeStampStr, String timeStampPattern) throws Exception {
    	Calendar calendar = getCalendarInstance(getCurrentTimeMillis());
    	int year = calendar.get(Calendar.YEAR);
    	int month = calendar.get(Calendar.MONTH);
    	int day = calendar.get(Calendar.DAY_OF_MONTH);
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeStampPattern);
    	calendar.setTime(simpleDateFormat.parse(timeStampStr));
    	// Month 0 is January and 11 is December. A stamp for the last day of December read on the
    	// first of January belongs to the previous year, so the year steps back by one.
    	if(month == 0 && day == 1 && calendar.get(Calendar.MONTH) == 11 && calendar.get(Calendar.DAY_OF_MONTH) == 31)
    	{
    		year = year - 1;
    	}
    	calendar.set(Calendar.YEAR, year);
    	return calendar.getTimeInMillis();
    }

	/**
	 * Returns the timestamp of given timestamp up to second alone.
	 * <p>
	 * For example
	 * <pre>
	 * long inputTimeStamp = 1515650342496L;
	 * return 1515650342000L;
	 * </pre>
	 *
	 * @param timestamp
	 * @return timeInMillis up to second.
	 */
	public static long getSecondInMillis(long timestamp)
	{
		Calendar calender = getCalendarInstance(timestamp);
		calender.set(Calendar.MILLISECOND, 0);
		return calender.getTimeInMillis();
	}

	public static int getMinuteOnly(long timestamp)
	{
		return getCalendarInstance(timestamp).get(Calendar.MINUTE);
	}

	public static int getCurrentMinuteOnly()
	{
		return getMinuteOnly(getCurrentTimeMillis());
	}

	public static int getCurrentHourOnly()
	{
		return getCalendarInstance(getCurrentTimeMillis()).get(Calendar.HOUR_OF_DAY);
	}

	public static int getHourOnly(long time)
	{
		return getCalendarInstance(time).get(Calendar.HOUR_OF_DAY);
	}

	public static long getPreviousDateInMillis()
	{
		Calendar calendar = Calendar.getInstance();
		// Calendar steps back one calendar day, so across a DST change the difference from now is
		// not exactly 24 hours.
		calendar.add(Calendar.DATE, -1);
		return calendar.getTimeInMillis();
	}

	public static long getPreviousMonthInMillis(long time)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// When the target month is shorter, Calendar clamps the day to that month's last day, so
		// the 31st becomes the 30th or the end of February.
		calendar.add(Calendar.MONTH, -1);
		return calendar.getTimeInMillis();
	}

	public static long getPreviousYearInMillis(long time)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// Calendar clamps February 29 to February 28 in a non-leap year.
		calendar.add(Calendar.YEAR, -1);
		return calendar.getTimeInMillis();
	}

	public static long getTimeDiff(long time,TimeUnit unit)
	{
		// Positive for past times. convert truncates, so 90000 ms in MINUTES is 1.
		long diff = getCurrentTimeMillis() - time;
		return unit.convert(diff, TimeUnit.MILLISECONDS);
	}

	public static long getTimeDiffForFutureDateTime(long time){
		return time - getCurrentTimeMillis();
	}

	public static boolean isCurrentHour(long time)
	{
		// The one-hour window stops the same hour on an earlier day from matching. A future time
		// passes the window check, so only its hour of day decides.
		return getCurrentTimeMillis() - time <= 60 * 60 * 1000L  && getCurrentHourOnly() == getHourOnly(time);
	}

	public static String[] parseUserDateString(String date){
		if(date != null) {
			String[] dateparams = null;
			// The first separator found wins, checked in the order - _ , /. A string with none of
			// them, or null, gives null.
			if (date.contains("-")) {
				dateparams = date.split("-");
			} else if (date.contains("_")) {
				dateparams = date.split("_");
			} else if (date.contains(",")) {
				dateparams = date.split(",");
			} else if (date.contains("/")) {
				dateparams = date.split("/");
			}
			return dateparams;
		}
		return null;
	}

	public static long convertMillisToSeconds(long millis){
		return TimeUnit.MILLISECONDS.toSeconds(millis);
	}

	public static long convertMillisToHours(long millis){
		return TimeUnit.MILLISECONDS.toHours(millis);
	}

	public static long convertMillisToDays(long millis){
		return TimeUnit.MILLISECONDS.toDays(millis);
	}

	public static long convertNanosToMillis(long nanos)
	{
		return TimeUnit.NANOSECONDS.toMillis(nanos);
	}

	public static String getServerDateAndTime()
	{
		return DateFormat.yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss.format();
	}

	public static int getServerTimeZoneOffset()
	{
		// Offset from UTC in millis at this moment, including any DST shift.
		return DEFAULT_TIME_ZONE.getOffset(getCurrentTimeMillis());
	}

	/**
	 * True when the zone is in DST now or has a future DST transition, not only while DST is in
	 * effect.
	 */
	public static boolean isServerInDSTTimeZone()
	{
		return DEFAULT_TIME_ZONE.observesDaylightTime();
	}

	public static String getServerTimeZone()
	{
		return getServerTimeZone(0);
	}

	public static String getServerTimeZone(int type)
	{
		Calendar calendar = Calendar.getInstance();
		boolean daylight = (calendar.get(Calendar.DST_OFFSET) != 0);
		// Type 1 returns the zone ID. Any other type is passed on as a display style, where 0 is
		// TimeZone.SHORT and a value other than 0 or 1 makes getDisplayName throw
		// IllegalArgumentException. The daylight or standard name is chosen by whether DST is in
		// effect right now.
		return (1 == type ? calendar.getTimeZone().toZoneId().toString() : calendar.getTimeZone().getDisplayName(daylight, type));
	}

	/**
	 * Returns true if time reached and update the timestamp in record.
	 * <p>
	 * Timestamp will updated in map only if this method return true.
	 *
	 * @param keyBase
	 * @param duration
	 * @param timeUnit
	 * @return
	 */
	public static boolean isTimeReached(KeyBase keyBase, long duration, TimeUnit timeUnit)
	{
		// This runs before the lookup, so after a clear every key counts as never seen and reports
		// reached on its next call.
		clearKeyBaseMapIfNeeded();
		Long lastProcessedTime = keyBaseVsTimeReachedMap.get(keyBase);
		// A key with no record counts as reached. The stored time moves forward only when true is
		// returned, so polling more often than duration does not push the deadline back.
		if( !Objects.isNull(lastProcessedTime) && !isTimeReached(lastProcessedTime, duration, timeUnit) )
		{
			return false;
		}

		keyBaseVsTimeReachedMap.put(keyBase, getCurrentTimeMillis());
		return true;
	}

	public static void removeKeyBaseFromTimeReachedMap(KeyBase keyBase){
		keyBaseVsTimeReachedMap.remove(keyBase);
	}

	/**
	 * Bounds the map by dropping every entry at once when it holds more than 10000 keys.
	 */
	private static void clearKeyBaseMapIfNeeded(){
		if(keyBaseVsTimeReachedMap.size() > 10000){
			keyBaseVsTimeReachedMap.clear();
		}
	}

	/**
	 *
	 * @param lastAddedMillis
	 * @param minsToCheck
	 * @return
	 * @see DateUtil#isTimeReached(long, long, TimeUnit)
	 */
	public static boolean isTimeReached(long lastAddedMillis, int minsToCheck)
	{
		// Strictly greater: exactly minsToCheck minutes after lastAddedMillis is not yet reached.
		// The 60000L literal makes the product a long, so large minute counts do not wrap.
		return getCurrentTimeMillis() - lastAddedMillis > minsToCheck * 60000L;
	}

	/**
	 * Check time is reached.
	 * <p>Time will be reached only when the given duration is lesser than difference between current time and lastAddedMills</p>
	 * <p>
	 * Use this method when the following cases,
	 * <ul>
	 * <li>Records in Map need to have timestamp.</li>
	 * <li>Records in List need to get value sorted according to timestamp.</li>
	 * <li> And / Or any time based process needs to be done.</li>
	 * </ul>
	 * </p>
			 *
	 * @param lastAddedMillis
	 * @param duration
	 * @param timeUnit
	 * @return
	 */
	public static boolean isTimeReached(long lastAddedMillis, long duration, TimeUnit timeUnit)
	{
		// Same strict comparison, with duration converted to millis first.
		return getCurrentTimeMillis() - lastAddedMillis > timeUnit.toMillis(duration);
	}

	public static boolean isTimeNotReached(long lastAddedMillis, long duration, TimeUnit timeUnit) {
		return !isTimeReached(lastAddedMillis, duration, timeUnit);
	}

	public static int getQuarter(long time)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int min =  calendar.get(Calendar.MINUTE);
		// Minutes 0 to 15 are quarter 1, 16 to 30 are 2, 31 to 45 are 3, and 46 to 59 are 4, so
		// the first band is 16 minutes wide.
		if(min >= 0 && min <= 15){
			return 1;
		}else if(min > 15 && min <=30 ){
			return 2;
		}else if(min > 30 && min <= 45 ){
			return 3;
		}else {
			return 4;
		}
	}

	public static long getTimeInMillis(String date,String time,TimeZone timeZone)
	{
		// date is year-month-day and time is hour:minute:second, read in timeZone. Millis are
		// zero.
		String[] dateElements = date.split("-");
		String[] timeElements = time.split(":");
		return getTimeInMillis(Integer.parseInt(dateElements[0]), Integer.parseInt(dateElements[1]), Integer.parseInt(dateElements[2]), Integer.parseInt(timeElements[0]), Integer.parseInt(timeElements[1]), Integer.parseInt(timeElements[2]),timeZone);
	}

	public static long getTimeInMillis(String date)
	{
		// Year-month-day at midnight in the default zone.
		String[] dateElements = date.split("-");
		return getTimeInMillis(Integer.parseInt(dateElements[0]), Integer.parseInt(dateElements[1]), Integer.parseInt(dateElements[2]));
	}

	// will return 1 if weekday or 2 if weekend
	public static int getDayType(long time)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so 2 to 6 is Monday to Friday.
		if (currentDay >= 2 && currentDay <= 6) {
			return 1;
		} else {
			return 2;
		}
	}

	public static int getDaysForNextWeekEndDay(long time)
	{
		if (getDayType(time) == 2)
		{
			return 0;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// Days until Saturday: Monday (2) gives 5 and Friday (6) gives 1.
		return (7 - calendar.get(Calendar.DAY_OF_WEEK));
	}

	public static int getDaysForNextWeekDay(long time)
	{
		if (getDayType(time) == 1)
		{
			return 0;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// Only Saturday and Sunday reach here. Sunday is one day from Monday and Saturday is two.
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
		{
			return 1;
		}
		return 2;
	}

	public static Long getTimeStampAsLong(final Object time)
	{
		// Accepts only a String holding a number or a Long. Other types throw ClassCastException,
		// and null gives null.
		return time instanceof String ? Long.parseLong((String)time):(Long)time;
	}

	/**
	 * Return the human readable for a time.
	 *
	 * @param timeInMillis
	 * @return e.g. 1 year ago, 2 months ago, 3 days left, just now or never.
	 */
	public static String humanReadableRelativeTime(long timeInMillis)
	{
		return humanReadableRelativeTime(timeInMillis, getCurrentTimeMillis());
	}

	/**
	 * Return the human readable for a given difference end and start time.
	 *
	 * @param timeInMillis
	 * @return e.g. 1 year ago, 2 months ago, 3 days left, just now or never.
	 */
	public static String humanReadableRelativeTime(long timeInMillis, final long endtime)
	{
		// 0 is taken to mean the time was never set.
		if (timeInMillis == 0)
		{
			return "never";
		}

		long duration = endtime - timeInMillis;
		boolean isFuture = duration < 0;
		duration = isFuture ? -duration : duration;
		final StringBuilder res = new StringBuilder();
		// Picks only the largest unit that fits, and truncates. 90 minutes gives "1 hour ago", and
		// 59 days gives "1 month ago" since a month is 30 days. Anything under one second, in
		// either direction, gives "just now".
		for (int i = 0; i < TIMES.size(); i++)
		{
			final Long current = TIMES.get(i);
			if (duration >= current)
			{
				final long temp = duration / current;
				res.append(temp).append(" ").append(TIME_STRING.get(i)).append(temp > 1 ? "s" : "").append(isFuture ? " left" : " ago");
				break;
			}
		}
		return StringUtil.isEmptyOrNull(res.toString()) ? "just now" : res.toString();
	}

	// Returns time in millis from "5 days"
	public static long getTimeInMillisFromHumanReadableString(String humanReadable)
	{
		// Expects a count and a unit separated by a single space, as in "5 days". A non-numeric
		// count throws NumberFormatException and a missing unit throws
		// ArrayIndexOutOfBoundsException. Unknown units, including milliseconds, throw
		// IllegalArgumentException.
		String[] timeAndUnit = humanReadable.split(" ");
		int time = Integer.parseInt(timeAndUnit[0]);
		String unit = timeAndUnit[1].toLowerCase();
		// Years and months are measured forward from now by Calendar, so their length depends on
		// the current date and zone. Weeks and smaller units are fixed multiples.
		switch (unit) {
			case YEARS:
			case YEAR: {
				Calendar yearCalendarInstance = Calendar.getInstance();
				long oldTimeInMillisYear = yearCalendarInstance.getTimeInMillis();
				yearCalendarInstance.add(Calendar.YEAR, time);
				return yearCalendarInstance.getTimeInMillis() - oldTimeInMillisYear;
			}
			case MONTHS:
			case MONTH: {
				Calendar monthCalendarInstance = Calendar.getInstance();
				// getting day count for some months are different. so we are finding current month and then adding the given months to it.
				long oldTimeInMillisMonth = monthCalendarInstance.getTimeInMillis();
				monthCalendarInstance.add(Calendar.MONTH, time);
				return monthCalendarInstance.getTimeInMillis() - oldTimeInMillisMonth;
			}
			case WEEKS:
			case WEEK:
				return time * 7 * 86400000L; // 86400000 -> 1 day in milli seconds.
			case DAYS:
			case DAY:
				return time * 86400000L;
			case HOURS:
			case HOUR:
				return time * 3600000L;
			case MINUTES:
			case MINUTE:
				return time * 60000L;
			case SECONDS:
			case SECOND:
				return time * 1000L;
			default:
				throw new IllegalArgumentException("Invalid time unit provided.");
		}
	}

	// Returns the duration in up to maxLevel units, largest unit first.
	public static String toRelative(long duration, int maxLevel)
	{
		final StringBuilder res = new StringBuilder();
		int level = 0;
		// TIME_MAP iterates from year down to second, so the largest units fill the levels first.
		// Units with a zero count are skipped and do not use up a level. For 90061000 ms and
		// maxLevel 2 the result is "1 day 1 hour"; the remaining minute and second are dropped.
		for (final Map.Entry<String, Long> time : TIME_MAP.entrySet())
		{
			final long timeDelta = duration / time.getValue();
			if (timeDelta > 0 && level < maxLevel)
			{
				res.append(timeDelta).append(" ").append(time.getKey()).append(timeDelta > 1 ? "s " : " ");
				duration -= time.getValue() * timeDelta;
				level++;
			}
		}
		// Under one second, or a maxLevel below 1, gives "0 seconds".
		return res.length() == 0 ? "0 seconds" : res.toString().trim();
	}

	/**
	 * With isSingularNeeded false the plural is always used, even for 1.
	 */
	private static String formatReadableParts(long value, DateUtil.TimeParts timePart, DateUtil.TimeModes mode, boolean isSingularNeeded) {
		if (isSingularNeeded) {
			return (value == 1) ? timePart.getValue(mode) : timePart.getPluralValue(mode);
		} else {
			return timePart.getPluralValue(mode);
		}
	}
	public static String[] humanReadablePartsTruncatedToPreciseLevel(long timeDiff, int maxTimeLevel) {
		return humanReadablePartsTruncatedToPreciseLevel(timeDiff, maxTimeLevel, true);
	}

	public static String[] humanReadablePartsTruncatedToPreciseLevel(long timeDiff, int maxTimeLevel, boolean isSingularNeeded){

		// maxTimeLevel picks the largest unit to try, 1 for year through 7 for second, and must be
		// at least 1. The first unit that divides timeDiff exactly wins, so 7200000 at level 1
		// gives {"2", "hours"}. A zero timeDiff divides by the first unit tried, so level 1 gives
		// {"0", "years"}. Levels above 7 skip the loop and report milliseconds.
		for(int i=maxTimeLevel - 1 ; i < TIMES.size(); i++){
			if(timeDiff%TIMES.get(i) == 0){
				long timeValue = timeDiff/TIMES.get(i);
				return new String[]{String.valueOf(timeValue), (isSingularNeeded && timeValue == 1) ? TIME_STRING.get(i) : TIME_STRING.get(i) + "s" };
			}
		}
		return new String[]{String.valueOf(timeDiff), (isSingularNeeded && timeDiff == 1) ? MILLISECOND : MILLISECONDS };
	}

	/**
	 * Reports only the largest nonzero unit, from weeks down to milliseconds, as {number, unit}.
	 * Smaller units are dropped without rounding, except that minutes round up at 30 seconds or
	 * more, so 90000 ms gives 2 minutes. Zero or negative input gives {"-", ""}.
	 */
	public static String[] humanReadablePartsTruncated(long timeDiff, DateUtil.TimeModes mode, boolean isSingularNeeded) {
		String timePart = "";
		String formatPart = "";
		/* Calculate time parts value*/
		long millis = timeDiff % 1000;
		timeDiff = timeDiff / 1000;
		long seconds = timeDiff % 60;
		timeDiff = timeDiff / 60;
		long minutes = timeDiff % 60;
		timeDiff = timeDiff / 60;
		long hours = timeDiff % 24;
		timeDiff = timeDiff / 24;
		long days = timeDiff % 7;
		timeDiff = timeDiff / 7;
		long weeks = timeDiff;

		/*Formatting based on time difference */
		if (weeks > 0) {
			timePart += weeks;
			formatPart += formatReadableParts(weeks, DateUtil.TimeParts.WEEK, mode, isSingularNeeded);
		} else if (days > 0) {
			timePart += days;
			formatPart += formatReadableParts(days, DateUtil.TimeParts.DAY, mode, isSingularNeeded);
		} else if (hours > 0) {
			timePart += hours;
			formatPart += formatReadableParts(hours, DateUtil.TimeParts.HOUR, mode, isSingularNeeded);
		} else if (minutes > 0) {
			// If seconds are mid-way, round-up
			minutes = (seconds >= 30) ? (minutes + 1) : (minutes);
			timePart += minutes;
			formatPart += formatReadableParts(minutes, DateUtil.TimeParts.MINUTE, mode, isSingularNeeded);
		} else if ("".equals(timePart) && seconds > 0) {
			timePart += seconds;
			formatPart += formatReadableParts(seconds, DateUtil.TimeParts.SECOND, mode, isSingularNeeded);
		} else if ("".equals(timePart) && millis > 0) {
			timePart += millis;
			formatPart += formatReadableParts(millis, DateUtil.TimeParts.MILLISECOND, mode, isSingularNeeded);
		} else if ("".equals(timePart)) {
			timePart = "-";
		}
		return new String[]{timePart, formatPart};
	}

	/**
	 * Makes the same single-unit choice as humanReadablePartsTruncated, with the HR, MIN, SEC and
	 * MSEC spellings. The result keeps a trailing space. Zero or negative input gives "-" followed
	 * by two spaces.
	 */
	public static String humanReadable(final long millis)
	{
		String humanReadable = "";
		String timePart = "";
		String formatPart = "";
		/* Calculate time parts value*/
		long timeDiff = millis;
		long millis_ = timeDiff % 1000;
		timeDiff = timeDiff / 1000;
		long seconds = timeDiff % 60;
		timeDiff = timeDiff / 60;
		long minutes = timeDiff % 60;
		timeDiff = timeDiff / 60;
		long hours = timeDiff % 24;
		timeDiff = timeDiff / 24;
		long days = timeDiff % 7;
		timeDiff = timeDiff / 7;
		long weeks = timeDiff;

		/*Formatting based on time difference */
		if (weeks > 0) {
			timePart += weeks;
			formatPart += weeks == 1 ? WEEK : WEEKS;
			humanReadable = humanReadable + timePart + " " + formatPart + " ";
		}
		else if (days > 0) {
			timePart += days;
			formatPart += days == 1 ? DAY : DAYS;
			humanReadable = humanReadable + timePart + " " + formatPart + " ";
		}
		else if (hours > 0) {
			timePart += hours;
			formatPart += hours == 1 ? HR : HRS;
			humanReadable = humanReadable + timePart + " " + formatPart + " ";
		}
		else if (minutes > 0) {
			// If seconds are mid-way, round-up
			minutes = (seconds >= 30) ? (minutes + 1) : (minutes);
			timePart += minutes;
			formatPart += minutes == 1 ? MIN : MINS ;
			humanReadable = humanReadable + timePart + " " + formatPart + " ";
		}
		if ("".equals(humanReadable) && seconds > 0) {
			timePart += seconds;
			formatPart += seconds == 1 ? SEC : SECS ;
			humanReadable = humanReadable + timePart + " " + formatPart + " ";
		}
		if ("".equals(humanReadable) && millis_ > 0) {
			timePart += millis_;
			formatPart += millis_ == 1 ? MSEC : MSECS ;
			humanReadable = humanReadable + timePart + " " + formatPart + " ";
		}
		if ("".equals(timePart)) {
			timePart = "-";
			humanReadable = humanReadable + timePart + " " + formatPart + " ";
		}
		return humanReadable;
	}

	/**
	 * Lists every nonzero unit from weeks down to minutes, so 3690000 ms gives "1 hr 2 mins "
	 * after the minute round-up. Seconds and milliseconds appear only when no larger unit does.
	 * The result keeps a trailing space, and zero or negative input gives "-".
	 */
	public static String humanReadableCorrected(final long millis)
	{
		String humanReadable = "";

		//calculate days and hours and minutes and seconds
		long timeDiff = millis;
		long millisec = timeDiff % 1000;
		timeDiff = timeDiff / 1000;
		long seconds = timeDiff % 60;
		timeDiff = timeDiff / 60;
		long minutes = timeDiff % 60;
		timeDiff = timeDiff / 60;
		long hours = timeDiff % 24;
		timeDiff = timeDiff / 24;
		long days = timeDiff % 7;
		timeDiff = timeDiff / 7;
		long weeks = timeDiff;

		if (weeks > 0) {
			humanReadable = humanReadable + weeks + " " + ( weeks == 1 ? WEEK : WEEKS ) + " ";
		}
		if (days > 0) {
			humanReadable = humanReadable + days + " " + ( days == 1 ? DAY : DAYS ) + " ";
		}
		if (hours > 0) {
			humanReadable = humanReadable + hours + " " + ( hours == 1 ? HR : HRS ) + " ";
		}
		if (minutes > 0) {
			/*
			If seconds are mid-way, round-up minutes
			*/
			minutes = (seconds >= 30) ? (minutes + 1) : (minutes);
			humanReadable = humanReadable + minutes + " " + ( minutes == 1 ? MIN : MINS ) + " ";
		}
		if ("".equals(humanReadable) && seconds > 0) {
			humanReadable = humanReadable + seconds + " " + ( seconds == 1 ? SEC : SECS ) + " ";
		}
		if ("".equals(humanReadable) && millisec > 0) {
			humanReadable = humanReadable + millisec + " " + ( millisec == 1 ? MSEC : MSECS ) + " ";
		}
		if ("".equals(humanReadable)) {
			return "-";
		}
		return humanReadable;
	}

	public static String humanReadableFromNanos(final long nanos)
	{
		// At least one millisecond goes through humanReadable and keeps its trailing space. Below
		// that the raw nanosecond count is shown.
		long timeDiffInMillis = nanos / 1000000;
		if (timeDiffInMillis > 0)
		{
			return DateUtil.humanReadable(timeDiffInMillis);
		}

		if (nanos > 0)
		{
			return String.valueOf(nanos) + " " + (nanos == 1 ? NSEC : NSECS) ;
		}

		return "-";
	}


	//to convert the given time from UTC to the required time zone
	public static String convertToRequiredTimeZone(long time, String timeZone) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
		sdf.setTimeZone(TimeZoneInfo.getTimeZone(timeZone));
		return sdf.format(new Date(time));
	}

	public static String convertToRequiredTimeZone(long time, String timeZone,String format) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZoneInfo.getTimeZone(timeZone));
		return sdf.format(new Date(time));
	}

	public static long getCurrentTimeMillisRoundedToSecs()
	{
		return getTimeInMillisRoundedToSecs(getCurrentTimeMillis());
	}

	public static long getTimeInMillisRoundedToSecs(long timeStamp){
		// Truncates toward zero, so 1999 gives 1000 and -1999 gives -1000.
		return timeStamp/(1000) * (1000);
	}

	/**
	 * Picks one unit by range and truncates, so 90000 gives "1 min". Zero and counts above one
	 * take an "s", so 0 gives "0 millis". Negative input falls into the first branch.
	 */
	public static String getMillisInReadableFormat(long millis) {
		int amount = -1;
		String unit = null;
		if(millis < 1000) {
			amount = (int)millis;
			unit = "milli";
		}else if(millis < 60000) {
			amount = (int)(millis/1000);
			unit = SEC;
		}else if(millis < 3600000) {
			amount = (int)(millis/(60000));
			unit = MIN;
		}else if(millis < (86400000)) {
			amount = (int)(millis/(3600000));
			unit = HOUR;
		}else if(millis < (604800000)) {
			amount = (int)(millis/(86400000));
			unit = DAY;
		}else {
			amount = (int)(millis/(604800000));
			unit = WEEK;
		}

		unit = (amount > 1 || amount == 0 ? unit +"s" : unit);

		return amount+" "+unit;
	}

	public static Calendar getCalendarInstance(long millis)
	{
		return getCalendarInstance(millis, DEFAULT_TIME_ZONE);
	}

	public static Calendar getCalendarInstance(long millis, TimeZone timezone)
	{
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(timezone);
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	/**
	 * Returns day of the year of the given time.
	 *
	 * @param timeInMillis
	 * @return day of the year.
	 */
	public static int getOrdinalDayOfYear(long timeInMillis)
	{
		return getCalendarInstance(timeInMillis).get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Returns week of the year of the given time.
	 *
	 * @param timeInMillis
	 * @return week of the year.
	 */
	public static int getOrdinalWeekOfYear(long timeInMillis)
	{
		return getCalendarInstance(timeInMillis).get(Calendar.WEEK_OF_YEAR);
	}

	/**
	 * Returns the month of the given time.
	 *
	 * @param timeInMillis
	 * @return month of the time
	 */
	public static int getMonthOnly(long timeInMillis)
	{
		return getMonthOnly(timeInMillis, DEFAULT_TIME_ZONE);
	}

	/**
	 * Returns the year of the given time.
	 *
	 * @param timeInMillis
	 * @return Year of the time
	 */
	public static int getYearOnly(long timeInMillis)
	{
		return getYearOnly(timeInMillis, DEFAULT_TIME_ZONE);
	}

	/**
	 * Returns the month of the given time in the {@link TimeZone}.
	 *
	 * @param timeInMillis
	 * @return month of the time
	 */
	public static int getMonthOnly(long timeInMillis, TimeZone timezone)
	{
		return getCalendarInstance(timeInMillis, timezone).get(Calendar.MONTH) + 1;
	}

	/**
	 * Returns the year of the given time in the {@link TimeZone}.
	 *
	 * @param timeInMillis
	 * @return Year of the time
	 */
	public static int getYearOnly(long timeInMillis, TimeZone timezone)
	{
		return getCalendarInstance(timeInMillis, timezone).get(Calendar.YEAR);
	}

	public static long getCurrentTimeNanos()
	{
		return System.nanoTime();
	}

	/**
	 * Returns the first entry whose regex finds a match anywhere in the record and whose paired
	 * format can also parse that match. A match that fails to parse moves on to the next entry.
	 * Returns null when no entry qualifies.
	 */
	public static Entry<Pattern, String> getTimeStampPattern(String logRecord) {
		for(Iterator<Entry<Pattern, String>> it = TIMESTAMP_MAP.entrySet().iterator(); it.hasNext(); )
		{
			Entry<Pattern, String> entry = it.next( );
			Matcher matcher = entry.getKey().matcher(logRecord);
			if(matcher.find()) {
				try {
					SimpleDateFormat sm = new SimpleDateFormat(entry.getValue());
					sm.parse(matcher.group(0));
					return entry;
				} catch (Exception e) {

				}
			}
		}
		return null;
	}

	/**
	 * Falls back to the current time when no entry both matches and parses.
	 */
	public static long identifyTimeStamp(String logRecord) {
		Entry<Pattern, String> entry = getTimeStampPattern(logRecord);
		if (entry == null) {
			return getCurrentTimeMillis();
		}
		return getTimeStamp(entry.getKey(), entry.getValue(), logRecord);

	}

	public static long getTimeStamp(Pattern pattern, String format, String rawRecord)
	{
		// Reads the default zone at call time, unlike the methods that use DEFAULT_TIME_ZONE.
		return getTimeStamp(pattern, format, rawRecord, TimeZone.getDefault());
	}
	/**
	 * Runs find again, so the first occurrence in rawRecord is used. No match, or a parse failure,
	 * gives the current time rather than an error. Formats without a zone field are read in
	 * timezone.
	 */
	private static long getTimeStamp(Pattern pattern, String format, String rawRecord, TimeZone timezone) {
		Matcher matcher = pattern.matcher(rawRecord);
		if (matcher.find()) {
			try {
				SimpleDateFormat sm = new SimpleDateFormat(format);
				if(timezone != null) {
					sm.setTimeZone(timezone);
				}
				Date date = sm.parse(matcher.group(0));
				return date.getTime();
			} catch (Exception e) {
				return getCurrentTimeMillis();
			}
		}
		return getCurrentTimeMillis();
	}

	/**
	 *
	 * @param startTime start of the range.
	 * @param endTime end of the range.
	 * @param persistDays number of days before today.
	 * @return true when the day start of persistDays before is not earlier than both startTime and endTime
	 */
	public static boolean isTimeRangeFallsWithInPersistDays(long startTime, long endTime, int persistDays) {
		long startTimeGivenDaysBefore = StartEndTime.getDayStartTimeGivenDaysBefore(persistDays);
		return startTimeGivenDaysBefore >= startTime && startTimeGivenDaysBefore >= endTime;
	}

	/**
	 *
	 * @param dayRange
	 * @param time
	 * @return will return whether given time is with in the range.
	 */
	public static boolean isWithInGivenDaysOfWeek(int dayRange, long time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		// Days count from Sunday, so a dayRange of 2 accepts Sunday and Monday.
		return dayOfWeek >= 1 && dayOfWeek <= dayRange;
	}

	public static boolean isWithInGivenDaysOfWeek(int dayRange) {
		return isWithInGivenDaysOfWeek(dayRange, getCurrentTimeMillis());
	}

	public static int[] getAllDays(){
		// Returns the shared array itself, so changing an element changes it for every caller.
		return DateUtil.ALL_DAYS;
	}

	/**
	 *
	 * @param dayRange
	 * @param time
	 * @return will return whether given time is with in the range.
	 */
	public static boolean isWithInGivenDaysOfMonth(int dayRange, long time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		// True within the first dayRange days of the month.
		return dayOfMonth >= 1 && dayOfMonth <= dayRange;
	}

	/**
	 *
	 * Get the years and months present between the given start and end time.
	 *
	 * @param startTimeInMillis
	 * @param endTimeinMillis
	 * @return years and its corresponding month present between the given start and end time.
	 */

	public static List<int[]> getYearsAndMonthsBetweenMillis(long startTimeInMillis, long endTimeinMillis){

		Calendar start = Calendar.getInstance();

		long fromMonthStartTime = StartEndTime.getMonthStartTime(startTimeInMillis);
		long toMonthStartTime = StartEndTime.getMonthStartTime(endTimeinMillis);

		start.setTimeInMillis(fromMonthStartTime);
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(toMonthStartTime);

		List<int[]> yearsVsMonths = new ArrayList<>();

		// The end month is included, and each entry is {year, month 1 to 12}. A start after the
		// end gives an empty list.
		while (start.getTimeInMillis() <= toMonthStartTime)
		{
			int year = getYearOnly(start.getTimeInMillis());
			int month = getMonthOnly(start.getTimeInMillis());

			int[] yearMonth = new int[2];
			yearMonth[0] = year;
			yearMonth[1] = month;

			start.add(Calendar.MONTH, 1);
			yearsVsMonths.add(yearMonth);
		}

		return yearsVsMonths;
	}

	/**
	 *
	 * Get the years present between the given start and end time.
	 *
	 * @param startTimeInMillis
	 * @param endTimeinMillis
	 * @return years present between the given start and end time.
	 */
	public static Set<Integer> getYearsBetweenMillis(long startTimeInMillis, long endTimeinMillis){

		Calendar start = Calendar.getInstance();

		long fromMonthStartTime = StartEndTime.getMonthStartTime(startTimeInMillis);
		long toMonthStartTime = StartEndTime.getMonthStartTime(endTimeinMillis);

		start.setTimeInMillis(fromMonthStartTime);
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(toMonthStartTime);

		Set<Integer> years = new HashSet<>();

		// Steps month by month up to and including the end month, and the set keeps each year
		// once.
		while (start.getTimeInMillis() <= toMonthStartTime)
		{
			int year = getYearOnly(start.getTimeInMillis());

			start.add(Calendar.MONTH, 1);
			years.add(year);
		}



		return years;
	}

	/**
	 *
	 * The given start and end time will be used to get the hours present between those times.
	 *
	 * @param startTime
	 * @param endTime
	 * @return number of hours present b/w the given time.
	 */
	public static int getNumberOfHoursBetweenMillis(long startTime, long endTime)
	{
		// Integer division truncates to whole hours, and Math.abs makes the result independent of
		// argument order.
		return (int)Math.abs((StartEndTime.getNextHourStartTime(endTime) - StartEndTime.getHourStartTime(startTime))/(3600*1000));
	}

	/**
	 *
	 * The given start and end time will be used to get the minutes present between those times.
	 *
	 * @param startTime
	 * @param endTime
	 * @return number of minutes present b/w the given time.
	 */
	public static int getNumberOfMinutesBetweenMillis(long startTime, long endTime)
	{
		// Truncates toward zero before abs, so 119999 ms gives 1. Argument order does not matter.
		return (int)Math.abs((endTime - startTime)/(60*1000));
	}

	public static boolean isWithInGivenDaysOfMonth(int dayRange) {
		return isWithInGivenDaysOfMonth(dayRange, getCurrentTimeMillis());
	}

	/**
	 * Whether given time is the DST Fallback hour or not.
	 *
	 * @param timeInMillis
	 * @return true when the given time is DST fallback hour else false
	 */
	public static boolean isDSTFallbackHour(long timeInMillis)
	{
		// True when the next offset change is an overlap, where clocks go back and local times
		// repeat, and it comes at most one hour after timeInMillis. Uses the zone rules captured
		// at class load.
		ZoneOffsetTransition nextTransition = DEFAULT_ZONE_RULES.nextTransition(Instant.ofEpochMilli(timeInMillis));
		// zones without transitions (e.g. UTC) have no next transition
		return nextTransition != null && nextTransition.isOverlap() && nextTransition.getInstant().toEpochMilli() - timeInMillis <= 60*60*1000;
	}

	/**
	 *
	 * To check if the given time is during dst or not.
	 *
	 * This method considers an input of array where the given input of date,time and f
	 * format will be parsed to get the two tz formatted timestamps in millis. the parsed outputs
	 * will be compared for the string T or S with the given Timezone to determine the DST.
	 *
	 * @param timeWithDifferentTZNames
	 * @param timeZone
	 * @return Given dateTime is during DST or not.
	 */
	public static boolean isTimeDuringDst(Long[] timeWithDifferentTZNames,TimeZone timeZone)
	{
		// Index 0 is the parse with the daylight name and index 1 the parse with the standard
		// name, as built by getTimeInMillisWithDifferentTZNames. The result is true only when both
		// format to the same text in timeZone.
		return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(timeWithDifferentTZNames[0], timeZone).matches(DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(timeWithDifferentTZNames[1], timeZone));
	}

	/**
	 * Returns the time in millis for the given date,time,formatpattern and timezonename
	 *
	 * @param date
	 * @param pattern
	 * @param timeZone
	 * @return Parsed DateTime to millis.
	 */
	public static Long[] getTimeInMillisWithDifferentTZNames(String date,String pattern,TimeZone timeZone) throws ParseException
	{
		// The zone name appended to date feeds the trailing z field. Style 0 is TimeZone.SHORT, so
		// short names are used.
		SimpleDateFormat simpleDateFormatWithTZ = new SimpleDateFormat(pattern+" z");
		simpleDateFormatWithTZ.setTimeZone(timeZone);
		Long[] timeInMillisWithDifferentTZNames = new Long[2];
		// Slot 0 holds the daylight-name parse and slot 1 the standard-name parse. isTimeDuringDst
		// relies on this order.
		timeInMillisWithDifferentTZNames[0] = simpleDateFormatWithTZ.parse(date+" "+timeZone.getDisplayName(true,0)).getTime();
		timeInMillisWithDifferentTZNames[1] = simpleDateFormatWithTZ.parse(date+" "+timeZone.getDisplayName(false,0)).getTime();
		return timeInMillisWithDifferentTZNames;
	}

	public static int getQuarterOfYear(long timeInMillis)
	{
		int month = getMonthOnly(timeInMillis);
		// Maps month 1 to 12 onto quarter 1 to 4. Month 5 gives 5/3 + 1 = 2, and month 6 gives 6/3
		// = 2.
		return month % 3 == 0 ? month/3 : (month/3) + 1;
	}

	public static long getDaysBetween(long fromTimeInMills,long toTimeInMillis)
	{
		long dateDiff = toTimeInMillis - fromTimeInMills;
		return TimeUnit.DAYS.convert(dateDiff, TimeUnit.MILLISECONDS);
	}

	public static String getServerTimeZoneID()
	{
		return TimeZone.getDefault().getID();
	}

	public static Long getTimeInMillisForDays(int noOfDays)
	{
		// The long literal keeps the product from wrapping as an int.
		return noOfDays * 86400000L;
	}

	/**
	 * Generate incremented timestamp, based on number of logs per file.
	 * <p>
	 *
	 * @param timeInMillis parse timeInMillis as the initial timestamp for starting log generation.
	 * @param numLogsPerFile parse number of logs per file.
	 * @param recordNo parse record number.
	 * @return fabricated timestamp.
	 */
	public static Long getLogRecordTimeDuringFileGeneration(long timeInMillis, long numLogsPerFile, int recordNo)
	{
		// For up to 60 logs per file, records are one second apart. Up to 60000, they are one
		// millisecond apart. Above that the offset wraps every 60000 records, so record 60001 gets
		// +1 ms again. A negative numLogsPerFile leaves the time unchanged, and zero takes the
		// one-second branch.
		int numSecsInMinute = 60;
		if(numLogsPerFile < 0L)
		{
			return timeInMillis;
		}
		else if(numLogsPerFile <= numSecsInMinute)      //1 sec interval
		{
			timeInMillis += (recordNo*1000);
		}
		else if(numLogsPerFile <= 60000)                //1 millisec interval
		{
			timeInMillis += (recordNo*1);
		}
		else if(numLogsPerFile > 60000)
		{
			if(recordNo <= 60000)
			{
				timeInMillis += (recordNo*1);
			}
			else
			{
				long delta = recordNo%60000;
				timeInMillis += delta;
			}
		}
		return timeInMillis;
	}

	public static String readableDateRange(long fromDateTimeInMillis, long toDateTimeInMillis)
	{
		return readableDateRange(fromDateTimeInMillis, toDateTimeInMillis, null);
	}

	/**
	 * This will return the readable date range between from date and to date in the given timezone.
	 * In case of same date range, interval will be applied as the following:
	 * <p>
	 *
	 * from: 05-05-2019 05:00 and to: 05-05-2019 15:00 PDT.
	 * <br/>
	 * output: 05-05-2019 05:00 to 15:00 PDT.
	 *
	 * @param fromDateTimeInMillis start time of the date range. Ex. 05-05-2019 05:00 PDT.
	 * @param toDateTimeInMillis end time of the date range. Ex. 06-05-2019 15:00 PDT.
	 * @param timeZone, date time will be formatted based in this zone. Default will be server default.
	 * @return formatted string.
	 */
	public static String readableDateRange(long fromDateTimeInMillis, long toDateTimeInMillis, TimeZone timeZone)
	{
		timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
		String readableFromDateTimeInMillis = DateUtil.getTimeInReadableFormatWithTimeZone(fromDateTimeInMillis, timeZone);
		String readableToDateTimeInMillis = DateUtil.getTimeInReadableFormatWithTimeZone(toDateTimeInMillis, timeZone);
		// Compares the leading 10 characters, the day-month-year part, to see whether both ends
		// fall on the same day. On the same day the start loses its last three characters (the
		// zone abbreviation in the documented example), and the end loses its date.
		if(!readableFromDateTimeInMillis.substring(0, 10).equals(readableToDateTimeInMillis.substring(0, 10)))
			return readableFromDateTimeInMillis+ " to "+readableToDateTimeInMillis;
		else
			return readableFromDateTimeInMillis.substring(0, readableFromDateTimeInMillis.length() - 3) + "to" + readableToDateTimeInMillis.substring(10);
	}

	/**
	 * This will return the readable date range between from date and to date in the given timezone.
	 * In case of same date range, interval will be applied as the following:
	 * <p>
	 *
	 * from: 05-05-2019 05:00:05 and to: 05-05-2019 15:00:17 PDT.
	 * <br/>
	 * output: 05-05-2019 05:00:05 and 15:00:17 PDT.
	 *
	 * @param fromDateTimeInMillis start time of the date range. Ex. 05-05-2019 05:00 PDT.
	 * @param toDateTimeInMillis end time of the date range. Ex. 05-05-2019 15:00 PDT.
	 * @param timeZone, date time will be formatted based in this zone. Default will be server default.
	 * @return formatted string.
	 */
	public static String readableDateRangeWithAnd(long fromDateTimeInMillis, long toDateTimeInMillis, TimeZone timeZone)
	{
		timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
		String readableFromDateTimeInMillis = DateUtil.getTimeInReadableFormatWithTimeZone(fromDateTimeInMillis, timeZone);
		String readableToDateTimeInMillis = DateUtil.getTimeInReadableFormatWithTimeZone(toDateTimeInMillis, timeZone);
		// Characters 0 to 19 are the start's date and time without the zone. From 11 on, the end
		// keeps only its time and zone.
		if(!readableFromDateTimeInMillis.substring(0, 10).equals(readableToDateTimeInMillis.substring(0, 10)))
			return readableFromDateTimeInMillis.substring(0,19) + " and "+readableToDateTimeInMillis;
		else
			return readableFromDateTimeInMillis.substring(0, 19) + " and " + readableToDateTimeInMillis.substring(11);
	}

	public static boolean isFutureDateTime(long timeToFind) {
		// Exactly now is neither future nor past.
		return getCurrentTimeMillis() < timeToFind;
	}

	public static boolean isPastDateTime(long timeToFind){
		return getCurrentTimeMillis() > timeToFind;
	}


	public static long getTimeFromOriTimeStamp(String timestamp) {
		// An empty or null stamp gives the current time.
		if(StringUtil.isEmptyOrNull(timestamp))
		{
			return getCurrentTimeMillis();
		}
		// A "T" marks the ISO form. Other strings try the form without millis first, then the form
		// with millis.
		if(timestamp.contains("T"))
		{
			try {
				return DateFormat.ISO_DATE_TIME_RFC_3339.parse(timestamp);
			}catch(Exception e) {
				return getCurrentTimeMillis();
			}
		}
		else {
			try {
				return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_Z.parse(timestamp);
			}
			catch(Exception e) {
				return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS_space_Z.parse(timestamp);
			}
		}
	}

	/**
	 * Maps a regex that finds a timestamp in a log line to the SimpleDateFormat pattern that
	 * parses the matched text. Insertion order is kept, so getTimeStampPattern tries these
	 * entries in the order listed. Several regexes also match the leading part of text that a
	 * longer one matches, so the longer one is listed first.
	 */
	private static final Map<Pattern, String> TIMESTAMP_MAP= new LinkedHashMap<Pattern, String>(){
		{
			put(Pattern.compile("\\d{1,2}/\\w{3}/\\d{4}:\\d{1,2}:\\d{1,2}:\\d{1,2} [+|-]?\\d{4}"),"dd/MMM/yyyy:HH:mm:ss ZZZZ");
			put(Pattern.compile("\\d{1,2}/\\w{3}/\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2}"),"dd/MMM/yyyy HH:mm:ss");
			put(Pattern.compile("\\w{3} \\d{1,2}, \\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2} [A|P]M"),"MMM dd, yyyy hh:mm:ss a");
			put(Pattern.compile("\\w{3}(\\s+)\\d{1,2} \\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2}"),"MMM dd yyyy HH:mm:ss");
			put(Pattern.compile("\\w{3} \\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2} \\d{4}"),"MMM dd HH:mm:ss yyyy");
			put(Pattern.compile("\\w{3} \\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2} [+|-]?\\d{4}"),"MMM dd HH:mm:ss ZZZZ");
			put(Pattern.compile("\\w{3} \\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"),"MMM dd HH:mm:ss");
			put(Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2},\\d{3} [+|-]?\\d{4}"),"yyyy-MM-dd HH:mm:ss,SSS ZZZZ");
			put(Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2} [+|-]?\\d{4}"),"yyyy-MM-dd HH:mm:ss ZZZZ");
			put(Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}[+|-]?\\d{4}"),"yyyy-MM-dd HH:mm:ssZZZZ");
			put(Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2},\\d{3}"),"yyyy-MM-dd HH:mm:ss,SSS");
			put(Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"),"yyyy-MM-dd HH:mm:ss");
			put(Pattern.compile("\\d{4}/\\d{1,2}/\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"),"yyyy/MM/dd HH:mm:ss");
			put(Pattern.compile("\\d{2}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2},\\d{3} [+|-]?\\d{4}"),"yy-MM-dd HH:mm:ss,SSS ZZZZ");
			put(Pattern.compile("\\d{2}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2},\\d{3}"),"yy-MM-dd HH:mm:ss,SSS");
			put(Pattern.compile("\\d{2}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"),"yy-MM-dd HH:mm:ss");
			put(Pattern.compile("\\d{2}/\\d{1,2}/\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"),"yy/MM/dd HH:mm:ss");
			put(Pattern.compile("\\d{1,2}:\\d{1,2}:\\d{1,2},\\d{3}"),"HH:mm:ss,SSS");
			put(Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2} [A|P]M:\\d{3}"),"MM/dd/yyyy hh:mm:ss a:SSS");
			put(Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2} [A|P]M"),"MM/dd/yyyy hh:mm:ss a");
			put(Pattern.compile("\\[\\d{1,2}:\\d{1,2}:\\d{1,2}:\\d{1,3}\\]\\|\\[\\d{2}-\\d{1,2}-\\d{1,4}\\]"),"[hh:mm:ss:SSS]|[MM-dd-yyyy]");
			put(Pattern.compile("\\d{1,2}-\\d{1,2}-\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2}:\\d{3}"),"dd-MM-yyyy HH:mm:ss:SSS");
		}
	};

	public static boolean isTargetTimeReached(Long targetTime, Long time)
	{
		// Null on either side gives false, and reaching the target exactly counts.
		return targetTime != null && time != null && time >= targetTime;
	}
}
