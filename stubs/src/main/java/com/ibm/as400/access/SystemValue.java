/*
 * Stand-in for the IBM i (not jt400's class): system values from the table IBMI.SYSVAL.
 */
package com.ibm.as400.access;

import java.io.IOException;

public class SystemValue {

	private final AS400 system;
	private final String name;

	public SystemValue(AS400 system, String name) {
		this.system = system;
		this.name = name;
	}

	public Object getValue() throws IOException {
		return system.value("SELECT VAL FROM IBMI.SYSVAL WHERE NAME = ?", name);
	}
}
