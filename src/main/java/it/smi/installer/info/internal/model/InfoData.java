/*
 * Plain holder filled by RetrieveInfo: caller and local host details, the IBM i's values, status,
 * last IPL and PTF levels, and the lists of libraries and jspider servers. lastIpl stays null and
 * techRefresh is -1 when nothing is found.
 */
package it.smi.installer.info.internal.model;

import java.sql.Timestamp;
import java.util.List;

/**
 * Facts collected about an IBM i by RetrieveInfo.
 */
public class InfoData {
	public String caller;
	public String callerDesc;
	public String localUser;
	public String localHostOs;
	public String localHostVersion;
	public String localHostName;
	public String osVersion;
	public String model;
	public String serial;
	public String queryDegree;
	public String systemLanguage;
	public int ccsidSystem;
	public String securityLevel;
	public String qdynptyad;
	public int ccsidJob;
	public String jobLocale;
	public int aspTotal;
	public int aspUsed;
	public int nCPU;
	public long ram;
	public String asName;
	public Timestamp lastIpl;
	public int cumulativePtf;
	public int techRefresh;
	public List<DataLibrary> dataLibraries;
	public List<PalmaxLibrary> palmaxLibraries;
	public List<JSpiderData> jspiderData;
}
