/*
 * Stand-in for the IBM i (not jt400's class): the JDBC connection to the stand-in system's database.
 */
package com.ibm.as400.access;

import java.sql.Connection;
import java.sql.SQLException;

public class AS400JDBCDriver {

	public Connection connect(AS400 system) throws SQLException {
		return system.open();
	}
}
