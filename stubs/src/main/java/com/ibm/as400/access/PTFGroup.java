/*
 * Stand-in for the IBM i (not jt400's class): a PTF group listed by the stand-in PTFGroupList.
 */
package com.ibm.as400.access;

public class PTFGroup {

	private final String description;
	private final int level;

	PTFGroup(String description, int level) {
		this.description = description;
		this.level = level;
	}

	public String getPTFGroupDescription() {
		return description;
	}

	public int getPTFGroupLevel() {
		return level;
	}
}
