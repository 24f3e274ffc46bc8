/*
 * Pairs each data type with a fixed string ID, so a type can be written out as its ID and looked
 * up again.
 */
package com.zoho.instrument.ma;

/**
 * The valid data types for getting/setting data in the fields.
 *
 */
public enum DataType {

	STRING("1"), NUMBER("2"), DECIMAL("3"), BOOLEAN("4"), DATETIME("5"), LIST("6");

	private String dataTypeID;

	private DataType(String dataTypeID)
	{
		this.dataTypeID = dataTypeID;
	}
	public String getID() {
		return dataTypeID;
	}

	/**
	 * An unknown ID returns null, e.g. "7"; a null ID throws NullPointerException from the string
	 * switch.
	 */
	public static DataType getDataType(String dataTypeID) {
		DataType type = null;
		switch (dataTypeID) {
			case "1" : type = STRING; break;
			case "2" : type = NUMBER; break;
			case "5" : type = DATETIME; break;
			case "3" : type = DECIMAL; break;
			case "4" : type = BOOLEAN; break;
			case "6" : type = LIST; break;
		}
		return type;
	}
}
