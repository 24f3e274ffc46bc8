/*
 * Groups fixed option sets for view configuration: comparison conditions, reporting periods, time
 * units, time windows, criteria and dashboard kinds. Each constant stores a label passed to its
 * constructor, and getName() is the only way to read that label back.
 */
package com.zoho.instrument.ma;

public class ViewConfigMeta {

	public static enum Condition{
		EQUALS("="), GREATER_THAN(">"), LESSER_THAN("<"),
		GREATER_THAN_EQUALS(">="), LESSER_THAN_EQUALS("<="), NOT_EQUALS("!="),
		/**
		 * BETWEEN and NOT_BETWEEN hold two comma-separated operators in one label, while the other
		 * comparisons hold a single operator. IN and NOT_IN hold words rather than symbols.
		 */
		BETWEEN(">,<="), NOT_BETWEEN("<=,>"), IN ("in"), NOT_IN ("not in");
		private String condition;
		Condition(String condition){
			this.condition = condition;
		}
		public String getName(){
			return condition;
		}
	}

	public static enum Reporting{DAILY("Daily"), WEEKLY("Weekly"), MONTHLY("Monthly");
		private String reporting;
		Reporting(String reporting){
			this.reporting = reporting;
		}
		public String getName(){
			return reporting;
		}
	}

	public static enum Unit{DAYS("Days"), HOURS("Hours"), MINUTES("Minutes");
		private String unit;
		Unit(String unit){
			this.unit = unit;
		}
		public String getName(){
			return unit;
		}
	}

	public static enum TimeWindow{LAST_1_WEEK("Last 1 Week"),	LAST_2_WEEKS("Last 2 Weeks"),
		LAST_1_MONTH("Last 1 Month"), LAST_3_MONTHS("Last 3 Months"), LAST_6_MONTHS("Last 6 Months"),
		LAST_12_MONTHS("Last 12 Months"), LAST_30_DAYS("Last 30 Days"), LAST_60_DAYS("Last 60 Days"),
		LAST_90_DAYS("Last 90 Days"), LAST_120_DAYS("Last 120 Days"), LAST_12_WEEKS("Last 12 Weeks");
		private String timeWindow;
		TimeWindow(String timeWindow){
			this.timeWindow = timeWindow;
		}
		public String getName(){
			return timeWindow;
		}
	}


	public static enum Criteria { ATTENDANCE("Attendance"), LAST_SEEN("Last Seen"), FEATURE_USED("Feature Used"),
		/**
		 * Several labels here are codes rather than readable text (BCIncrease, BCDecrease,
		 * CustomField, GroupBy), so getName() output for these differs in style from the rest.
		 */
		FEATURE_NOT_USED("Feature Not Used"), INCREASE_IN_ATTENDANCE("BCIncrease"), DECREASE_IN_ATTENDANCE("BCDecrease"), SESSION_COUNT("Session Count"), SESSION_TIME("Session Time"), FIELD("CustomField"), GROUPBY("GroupBy");

		private String criteria;
		Criteria(String criteria){this.criteria = criteria;}
		public String getName(){
			return criteria;
		}
	}

	public static enum DashBoard{
		TRENDS("Trends"), FUNNEL("Funnel"), POPULARITY("Popularity"), FREQUENCY("Frequency"), RECENCY("Recency"), COHORT("Cohort"), USER_ANALYTICS("UserAnalytics"), STICKINESS("Stickiness"), DASHBOARD("Dashboard"), FEATURE_ANALYTICS("Feature Analytics");

		private String name;
		DashBoard(String name){this.name = name;}
		public String getName(){
			return name;
		}
	}

}
