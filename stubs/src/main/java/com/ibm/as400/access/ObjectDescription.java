/*
 * Stand-in for the IBM i (not jt400's class): a library (object type LIB in QSYS) is a schema of
 * the stand-in's database and a file (FILE) a table; the text description is the schema's or
 * table's COMMENT.
 */
package com.ibm.as400.access;

import java.io.IOException;

public class ObjectDescription {

	private final AS400 system;
	private final String library;
	private final String name;
	private final String type;

	public ObjectDescription(AS400 system, String library, String name, String type) {
		this.system = system;
		this.library = library;
		this.name = name;
		this.type = type;
	}

	private String query(String column) {
		return "LIB".equals(type)
				? "SELECT " + column + " FROM INFORMATION_SCHEMA.SCHEMATA WHERE ? = 'QSYS' AND SCHEMA_NAME = ?"
				: "SELECT " + column + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";
	}

	public boolean exists() throws IOException {
		return !system.rows(query("1"), library, name).isEmpty();
	}

	public String getValueAsString(int attribute) throws IOException {
		// Only the text description (203) is kept.
		if (attribute != 203) {
			throw new IllegalArgumentException("attribute " + attribute);
		}
		return (String) system.value(query("REMARKS"), library, name);
	}
}
