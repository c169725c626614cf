/*
 * Stand-in for the IBM i (not jt400's class): file CCSIDs from the table IBMI.FILES, by library
 * and file name (the independent ASP in the path is not looked at).
 */
package com.ibm.as400.access;

import java.io.IOException;

public class FileAttributes {

	private final AS400 system;
	private final QSYSObjectPathName path;

	public FileAttributes(AS400 system, String path) {
		this.system = system;
		this.path = new QSYSObjectPathName(path);
	}

	public int getCcsid() throws IOException {
		return ((Number) system.value("SELECT CCSID FROM IBMI.FILES WHERE LIB = ? AND NAME = ?", path.getLibraryName(),
				path.getObjectName())).intValue();
	}
}
