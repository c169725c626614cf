/*
 * Null or non-numeric text gives null; " 42 " gives 42.
 */
package it.smi.installer.info.internal;

public class Utils {

	/**
	 * The trimmed text as an Integer, null when it is not a number.
	 */
	public static Integer toInt(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (Exception e) {
			return null;
		}
	}
}
