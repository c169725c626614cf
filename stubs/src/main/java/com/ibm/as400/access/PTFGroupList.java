/*
 * Stand-in for the IBM i (not jt400's class): the PTF groups of the table IBMI.PTFGROUPS.
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.util.List;

public class PTFGroupList {

	private final AS400 system;

	public PTFGroupList(AS400 system) {
		this.system = system;
	}

	public PTFGroup[] getPTFGroup() throws IOException {
		List<Object[]> rows = system.rows("SELECT DESCRIPTION, LVL FROM IBMI.PTFGROUPS");
		PTFGroup[] groups = new PTFGroup[rows.size()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = new PTFGroup((String) rows.get(i)[0], ((Number) rows.get(i)[1]).intValue());
		}
		return groups;
	}
}
