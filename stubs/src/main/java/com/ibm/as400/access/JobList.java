/*
 * Stand-in for the IBM i (not jt400's class): the jobs of the table IBMI.JOBS, selected by status
 * (criteria 5, 6 and 7: *ACTIVE, *JOBQ and *OUTQ, all selected at first).
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class JobList {

	private static final String[] STATUSES = { "*ACTIVE", "*JOBQ", "*OUTQ" };

	private final AS400 system;
	private final Set<String> statuses = new HashSet<String>(Arrays.asList(STATUSES));

	public JobList(AS400 system) {
		this.system = system;
	}

	public void addJobSelectionCriteria(int selectionID, Object value) {
		String status = STATUSES[selectionID - 5];
		if (Boolean.TRUE.equals(value)) {
			statuses.add(status);
		} else {
			statuses.remove(status);
		}
	}

	public synchronized Enumeration<Job> getJobs() throws IOException {
		Vector<Job> jobs = new Vector<Job>();
		for (Object[] row : system.rows("SELECT NAME, TYPE, STATUS, ACTIVE_DATE FROM IBMI.JOBS")) {
			if (statuses.contains(row[2])) {
				jobs.add(new Job((String) row[0], (String) row[1], (Date) row[3]));
			}
		}
		return jobs.elements();
	}

	/**
	 * Does nothing here; jt400's JobList.close releases the list held on the system.
	 */
	public void close() {
	}
}
