/*
 * Holds one event parameter value. Each factory sets exactly one of the four fields, and LogEntry
 * serializes the first non-null field it finds.
 */
package com.raldavio.runtime.network;

public class ParamValue {
	public String stringValue;
	public Long longValue;
	public Double doubleValue;
	public Boolean booleanValue;

	public static ParamValue stringValue(String s) {
		ParamValue res = new ParamValue();
		// Strings longer than 5000 characters are cut to their first 5000, so a 6000-character
		// value keeps characters 0 to 4999. A null argument throws here.
		if (s.length() > 5000) {
			s = s.substring(0, 5000);
		}
		res.stringValue = s;
		return res;
	}

	public static ParamValue longValue(long l) {
		ParamValue res = new ParamValue();
		res.longValue = l;
		return res;
	}

	public static ParamValue doubleValue(double d) {
		ParamValue res = new ParamValue();
		res.doubleValue = d;
		return res;
	}
	
	public static ParamValue booleanValue(boolean b) {
		ParamValue res = new ParamValue();
		res.booleanValue = b;
		return res;
	}
}
