/*
 * Stand-in for the IBM i (not jt400's class): the system named N is the H2 in-memory database
 * jdbc:h2:mem:N that stubs.IbmiStandIn creates. Used by the example and the tests only.
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class AS400 {

	private final String systemName;
	private Connection db;

	/**
	 * userId and password are ignored here, while jt400's AS400 keeps them to sign on when a
	 * service connects.
	 */
	public AS400(String systemName, String userId, String password) {
		this.systemName = systemName;
	}

	/**
	 * Opens the system's database; fails, as an unreachable host does, when no such system exists.
	 */
	Connection open() throws SQLException {
		Connection c = org.h2.Driver.load().connect("jdbc:h2:mem:" + systemName + ";IFEXISTS=TRUE", new Properties());
		if (c == null) {
			throw new SQLException("Sistema " + systemName + " non raggiungibile");
		}
		return c;
	}

	/**
	 * The rows of a query, each as an array of its columns.
	 */
	List<Object[]> rows(String sql, Object... params) throws IOException {
		try {
			if (db == null) {
				db = open();
			}
			try (PreparedStatement ps = db.prepareStatement(sql)) {
				for (int i = 0; i < params.length; i++) {
					ps.setObject(i + 1, params[i]);
				}
				List<Object[]> rows = new ArrayList<Object[]>();
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						Object[] row = new Object[rs.getMetaData().getColumnCount()];
						for (int i = 0; i < row.length; i++) {
							row[i] = rs.getObject(i + 1);
						}
						rows.add(row);
					}
				}
				return rows;
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The first column of the first row; IOException when there is no row.
	 */
	Object value(String sql, Object... params) throws IOException {
		List<Object[]> rows = rows(sql, params);
		if (rows.isEmpty()) {
			throw new IOException("Oggetto non trovato: " + Arrays.toString(params));
		}
		return rows.get(0)[0];
	}

	/**
	 * A column of the stand-in's one-row IBMI.SYSTEM table.
	 */
	Object system(String column) throws IOException {
		return value("SELECT " + column + " FROM IBMI.SYSTEM");
	}

	public int getVersion() throws AS400SecurityException, IOException {
		return ((Number) system("VERSION")).intValue();
	}

	public int getRelease() throws AS400SecurityException, IOException {
		return ((Number) system("RELEASE")).intValue();
	}

	public int getModification() throws AS400SecurityException, IOException {
		return ((Number) system("MODIFICATION")).intValue();
	}

	public int getCcsid() {
		try {
			return ((Number) system("CCSID")).intValue();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Locale getLocale() {
		try {
			return Locale.forLanguageTag((String) system("LOCALE"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void disconnectAllServices() {
		try {
			if (db != null) {
				db.close();
			}
		} catch (SQLException e) {
		}
		db = null;
	}
}
