/*
 * Plain holder; nsr and patch are numbers, e.g. 12 and 1601.
 */
package it.smi.installer.info.internal.model;

import java.sql.Timestamp;

/**
 * One NSRINST00F row.
 */
public class NSRState {
	public String build;
	public String resource;
	public Timestamp modifyDate;
	public int nsr;
	public int patch;
}
