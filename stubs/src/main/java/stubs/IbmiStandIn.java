/*
 * Stand-in for the IBM i: creates a stand-in system, the H2 in-memory database that the stand-in
 * classes of com.ibm.as400.access answer from, and holds the DB2 built-ins that H2 lacks.
 */
package stubs;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

public class IbmiStandIn {

	/**
	 * Creates the system named name from the catalog script and the given classpath scripts; the
	 * system lives until the JVM ends.
	 */
	public static Connection create(String name, String... scripts) throws SQLException {
		Connection c = org.h2.Driver.load().connect("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", new Properties());
		try (Statement st = c.createStatement()) {
			st.execute("RUNSCRIPT FROM 'classpath:/ibmi-catalog.sql'");
			for (String script : scripts) {
				st.execute("RUNSCRIPT FROM 'classpath:/" + script + "'");
			}
		}
		return c;
	}

	/** DB2's DATE(timestamp). */
	public static Date date(Timestamp t) {
		return t == null ? null : Date.valueOf(t.toLocalDateTime().toLocalDate());
	}

	/** DB2's TIMESTAMP_FORMAT(text, format) for formats of YYYY, MM and DD. */
	public static Timestamp timestampFormat(String text, String format) {
		DateTimeFormatter f = DateTimeFormatter.ofPattern(format.replace("YYYY", "uuuu").replace("DD", "dd"));
		// A null text throws here, while DB2's TIMESTAMP_FORMAT returns null for a null argument.
		return Timestamp.valueOf(LocalDate.parse(text.trim(), f).atStartOfDay());
	}
}
