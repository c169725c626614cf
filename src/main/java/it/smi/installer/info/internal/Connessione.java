/*
 * Builds an AS400 for the system and credentials, then a JDBC connection over it, so an instance
 * always holds both. When the JDBC connect fails, the AS400's services are disconnected first,
 * then an IllegalStateException carries the SQLException.
 */
package it.smi.installer.info.internal;

import java.sql.Connection;
import java.sql.SQLException;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400JDBCDriver;

/**
 * The jt400 AS400 of a system and the JDBC connection over it.
 */
public class Connessione {

	private final AS400 sys;
	private final Connection con;

	public Connessione(String system, String userLogin, String password) {
		sys = new AS400(system, userLogin, password);
		try {
			con = new AS400JDBCDriver().connect(sys);
		} catch (SQLException e) {
			sys.disconnectAllServices();
			throw new IllegalStateException("Connessione a " + system + " non riuscita", e);
		}
	}

	public AS400 getSys() {
		return sys;
	}

	public Connection getCon() {
		return con;
	}
}
