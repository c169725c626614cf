/*
 * Stand-in for the IBM i (not jt400's class): system status from the table IBMI.SYSTEM.
 */
package com.ibm.as400.access;

import java.io.IOException;

/**
 * Each getter reads one named value through AS400.system, not jt400's status calls.
 */
public class SystemStatus {

	private final AS400 system;

	public SystemStatus(AS400 system) {
		this.system = system;
	}

	public int getSystemASP() throws IOException {
		return ((Number) system.system("SYSTEM_ASP")).intValue();
	}

	public float getPercentSystemASPUsed() throws IOException {
		return ((Number) system.system("PERCENT_ASP_USED")).floatValue();
	}

	public int getNumberOfProcessors() throws IOException {
		return ((Number) system.system("PROCESSORS")).intValue();
	}

	public long getMainStorageSize() throws IOException {
		return ((Number) system.system("MAIN_STORAGE")).longValue();
	}

	public String getSystemName() throws IOException {
		return (String) system.system("SYSTEM_NAME");
	}
}
