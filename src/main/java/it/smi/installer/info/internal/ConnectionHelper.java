/*
 * Closes JDBC and AS400 resources quietly: close shuts two AutoCloseables, skipping nulls and
 * ignoring failures so the second is still tried; disconnect uses it on a Connessione's
 * connection, then ends the AS400's services.
 */
package it.smi.installer.info.internal;

public class ConnectionHelper {

	/**
	 * Closes both, either of which may be null, ignoring errors.
	 */
	public static void close(AutoCloseable first, AutoCloseable second) {
		for (AutoCloseable c : new AutoCloseable[] { first, second }) {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Closes the JDBC connection and the AS400's services; a null connection is ignored.
	 */
	public static void disconnect(Connessione conn) {
		if (conn != null) {
			close(conn.getCon(), null);
			conn.getSys().disconnectAllServices();
		}
	}
}
