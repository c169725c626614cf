/*
 * isStrato wants exactly S80 or S90, four digits and D: S901601D passes, while S90TESTD and null
 * do not.
 */
package it.smi.installer.info.internal.model;

import java.util.Date;

/**
 * A strato library: S80 or S90, the patch digits, then D (e.g. S901601D).
 */
public class StratoLibrary {
	public String name;
	public int ccsid;
	public Date nsrDate;

	public void setDate(Date date) {
		nsrDate = date;
	}

	public static boolean isStrato(String name) {
		return name != null && name.matches("S[89]0\\d{4}D");
	}
}
