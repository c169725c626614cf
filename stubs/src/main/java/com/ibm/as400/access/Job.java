/*
 * Stand-in for the IBM i (not jt400's class): a job listed by the stand-in JobList.
 */
package com.ibm.as400.access;

import java.util.Date;

public class Job {

	private final String name;
	private final String type;
	private final Date activeDate;

	Job(String name, String type, Date activeDate) {
		this.name = name;
		this.type = type;
		this.activeDate = activeDate;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Date getJobActiveDate() {
		return activeDate;
	}
}
