/*
 * Plain holder: a datasource name and three counts.
 */
package it.smi.installer.info.internal.model;

/**
 * Custom level counts of one PGMGPS.
 */
public class CustomLevel {
	public String datasourceName;
	public int nCompany;
	public int nGroup;
	public int nUser;
}
