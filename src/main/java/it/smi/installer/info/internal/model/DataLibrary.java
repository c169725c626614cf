/*
 * Plain holder; boxed fields stay null when a value cannot be read, while the int fields default
 * to 0, and the tests expect -1 for unreadable FPE counts.
 */
package it.smi.installer.info.internal.model;

import java.util.Date;

/**
 * A data library (name ending in DAT) with the versions read from its DSPTF and data areas.
 */
public class DataLibrary {
	public String name;
	public Integer galileoVersion;
	public Integer galileoPatch;
	public Integer jPatch;
	public Integer nsrLib;
	public Integer nLicense;
	public String fiscality;
	public String sianConnect;
	public String jexp;
	public String jtax;
	public String jedi;
	public int fpeDocOnError;
	public int fpeDocReverseCharge;
	public Integer ccsidLib;
	public String pIva;
	public String desc;
	public String stratoLibName;
	public int ccsidStrato;
	public Date nsrStratoDate;
	public int nausers;
}
