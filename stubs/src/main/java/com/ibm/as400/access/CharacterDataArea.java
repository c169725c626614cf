/*
 * Stand-in for the IBM i (not jt400's class): data areas from the table IBMI.DTAARA, whose values
 * keep their trailing blanks as a fixed-length data area does.
 */
package com.ibm.as400.access;

import java.io.IOException;

public class CharacterDataArea {

	private final AS400 system;
	private final QSYSObjectPathName path;

	public CharacterDataArea(AS400 system, String path) {
		this.system = system;
		this.path = new QSYSObjectPathName(path);
	}

	public String read() throws IOException {
		return (String) system.value("SELECT VAL FROM IBMI.DTAARA WHERE LIB = ? AND NAME = ?", path.getLibraryName(),
				path.getObjectName());
	}
}
