/*
 * Runs RetrieveInfo against an H2 system of its own for each test, built by IbmiStandIn from three
 * scripts, and checks the InfoData it returns. Tests edit that system through sql(...) and collect
 * again to show how missing or malformed data is handled. Tests that call getPalmaxLibraries or
 * getCustomLevels open a Connessione and release it in a finally block.
 */
package it.smi.installer.info.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import it.smi.connection.http.HttpSettings;
import it.smi.installer.info.internal.model.CustomLevel;
import it.smi.installer.info.internal.model.DataLibrary;
import it.smi.installer.info.internal.model.InfoData;
import it.smi.installer.info.internal.model.JSpiderData;
import it.smi.installer.info.internal.model.NSR412State;
import it.smi.installer.info.internal.model.NSRState;
import it.smi.installer.info.internal.model.PalmaxLibrary;
import stubs.IbmiStandIn;
import stubs.JspiderStandIn;

/**
 * Runs RetrieveInfo on a stand-in system (stubs/) made of the example data and more-libraries.sql.
 */
class RetrieveInfoTest {

	/**
	 * Static because JUnit makes a new instance per test; pre-incremented, it names the systems
	 * TEST1, TEST2 and so on, one database per test.
	 */
	private static int systems;

	private String name;
	private Connection db;

	@BeforeEach
	void createSystem() throws SQLException {
		name = "TEST" + ++systems;
		db = IbmiStandIn.create(name, "example-system.sql", "more-libraries.sql");
	}

	@AfterEach
	void dropSystem() throws SQLException {
		// IbmiStandIn opens the database with DB_CLOSE_DELAY=-1, so it outlives its connections;
		// SHUTDOWN frees it instead of keeping it until the JVM ends.
		db.createStatement().execute("SHUTDOWN");
	}

	/**
	 * Binds parameters from index 1. Returns the update count of DML and DDL, or the first column
	 * of a query's first row as an int, so a query must yield a row.
	 */
	private int sql(String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			if (!ps.execute()) {
				return ps.getUpdateCount();
			}
			try (ResultSet rs = ps.getResultSet()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/**
	 * Caller "test" and description "RetrieveInfoTest" come back in caller and callerDesc.
	 */
	private InfoData collect() {
		return RetrieveInfo.getInformation(name, "TESTER", "secret", "test", "RetrieveInfoTest", new HttpSettings());
	}

	/**
	 * get() throws, failing the test, when the library was not listed.
	 */
	private static DataLibrary library(InfoData info, String name) {
		return info.dataLibraries.stream().filter(l -> l.name.equals(name)).findFirst().get();
	}

	/**
	 * The decimal absolute value of String.hashCode, the form in which favourites and layouts hold
	 * their users.
	 */
	private static String hash(String user) {
		return String.valueOf(Math.abs(user.hashCode()));
	}

	@Test
	void getInformationCollectsAndDisconnects() throws SQLException {
		InfoData info = collect();
		assertEquals("test RetrieveInfoTest V7R4M0", info.caller + " " + info.callerDesc + " " + info.osVersion);
		// The five are AA90DAT, AZ90DAT, AZ18DAT, AZ5DAT and AZ60DAT.
		assertEquals(5, info.dataLibraries.size());
		// Only this test's db session may remain, so every connection getInformation opened is
		// closed before it returns.
		assertEquals(1, sql("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
		// IFEXISTS=TRUE refuses an unknown database; Connessione turns that SQLException into the
		// IllegalStateException expected here.
		assertThrows(IllegalStateException.class, () -> RetrieveInfo.getInformation("NOSYSTEM", "TESTER", "secret",
				"test", "RetrieveInfoTest", new HttpSettings()));
	}

	@Test
	void systemFacts() throws SQLException {
		InfoData info = collect();
		assertEquals(Arrays.asList("9009", "78A1B2C", "*NONE", "ITA", "40", "1", "it_IT", "EXAMPLE"), Arrays.asList(info.model,
				info.serial, info.queryDegree, info.systemLanguage, info.securityLevel, info.qdynptyad, info.jobLocale, info.asName));
		assertEquals(Arrays.asList(280, 280, 1048576, 63, 4), Arrays.asList(info.ccsidSystem, info.ccsidJob, info.aspTotal,
				info.aspUsed, info.nCPU));
		assertEquals(33554432L, info.ram);
		// A QCCSID of *HEX is not a number, so ccsidSystem falls back to 0 and collection still
		// succeeds.
		sql("UPDATE IBMI.SYSVAL SET VAL = ? WHERE NAME = ?", "*HEX", "QCCSID");
		assertEquals(0, collect().ccsidSystem);
	}

	@Test
	void lastIplIsTheActiveQctlJob() throws SQLException {
		assertEquals(Timestamp.valueOf("2026-11-29 06:02:30"), collect().lastIpl);
		// Without the active QCTL job lastIpl is null, again without an error.
		sql("DELETE FROM IBMI.JOBS WHERE NAME = ? AND STATUS = ?", "QCTL", "*ACTIVE");
		assertNull(collect().lastIpl);
	}

	@Test
	void ptfLevelsAreTheHighest() throws SQLException {
		InfoData info = collect();
		assertEquals(4116, info.cumulativePtf);
		assertEquals(5, info.techRefresh);
		// With every group whose description starts with TECHNOLOGY removed, techRefresh is -1.
		sql("DELETE FROM IBMI.PTFGROUPS WHERE DESCRIPTION LIKE ?", "TECHNOLOGY%");
		assertEquals(-1, collect().techRefresh);
	}

	@Test
	void dataLibraries() throws SQLException {
		InfoData info = collect();
		DataLibrary v9 = library(info, "AZ90DAT");
		// galileoPatch and jPatch agree at 1601, the digits after S90 in the linked strato library
		// S901601D.
		assertEquals(Arrays.asList(900, 1601, 1601, 12, 25, 280), Arrays.asList(v9.galileoVersion, v9.galileoPatch, v9.jPatch,
				v9.nsrLib, v9.nLicense, v9.ccsidLib));
		assertEquals(Arrays.asList("2026.03", "3.2", "9.0.4", "9.1.0", "2.7"), Arrays.asList(v9.fiscality, v9.sianConnect,
				v9.jexp, v9.jtax, v9.jedi));
		assertEquals(Arrays.asList(2, 2), Arrays.asList(v9.fpeDocOnError, v9.fpeDocReverseCharge));
		// AZIENDA STANDARD gives way to the library's text.
		assertEquals(Arrays.asList("01234567890", "ESEMPIO SPA", "S901601D"), Arrays.asList(v9.pIva, v9.desc, v9.stratoLibName));
		// Its CCSID matches the library's 280; the CCSID 37 case below shows that a mismatch
		// leaves stratoLibName null.
		assertEquals(280, v9.ccsidStrato);
		assertEquals(Date.valueOf("2026-10-15"), v9.nsrStratoDate);

		DataLibrary old = library(info, "AZ18DAT");
		// Version 412 and patch 1412 match S801412D; jPatch is null because the DSPTF is too short
		// to hold one.
		assertEquals(Arrays.asList(412, 1412, null), Arrays.asList(old.galileoVersion, old.galileoPatch, old.jPatch));
		// Not V9, no FTXCF00F of its own and no jPatch: FISCnull cannot be read.
		assertEquals(Arrays.asList(-1, -1), Arrays.asList(old.fpeDocOnError, old.fpeDocReverseCharge));
		assertNull(old.pIva);
		assertEquals(Arrays.asList("ROSSI SRL", "S801412D"), Arrays.asList(old.desc, old.stratoLibName));
		assertEquals(Date.valueOf("2024-03-15"), old.nsrStratoDate);

		DataLibrary smi5 = library(info, "AZ5DAT");
		assertEquals(500, smi5.galileoVersion);
		assertEquals("AZIENDA STANDARD", smi5.desc);
		DataLibrary smi60 = library(info, "AZ60DAT");
		assertEquals(600, smi60.galileoVersion);
		// AZ60DAT's FPE counts are 1, against 2 for AZ90DAT and -1 where they are unreadable.
		assertEquals(Arrays.asList(1, 1), Arrays.asList(smi60.fpeDocOnError, smi60.fpeDocReverseCharge));

		// An unreadable DSPTF in SMI18PRE falls back to SMI18OBJ; a strato library of another CCSID
		// is not linked.
		sql("DELETE FROM IBMI.DTAARA WHERE LIB = ?", "SMI18PRE");
		// The version is right-aligned in ten characters, "       411", then the patch is
		// left-aligned in forty, "1411" and 36 blanks.
		sql("INSERT INTO IBMI.DTAARA VALUES(?, ?, ?)", "SMI18OBJ", "DSPTF", String.format("%10s%-40s", "411", "1411"));
		sql("UPDATE IBMI.FILES SET CCSID = ? WHERE LIB = ?", 37, "S901601D");
		info = collect();
		assertEquals(411, library(info, "AZ18DAT").galileoVersion);
		assertNull(library(info, "AZ90DAT").stratoLibName);
	}

	@Test
	void palmaxLibraries() throws SQLException {
		// Opened directly so the helper can be called; the finally block disconnects even when an
		// assertion fails.
		Connessione conn = new Connessione(name, "TESTER", "secret");
		try {
			List<PalmaxLibrary> libs = RetrieveInfo.getPalmaxLibraries(conn);
			assertEquals(Arrays.asList("S901601PAL", "S801412PAL"), libs.stream().map(l -> l.palmaxName).collect(Collectors.toList()));
			NSRState nsr = libs.get(0).nsrStates.get(0);
			// The first NSR row of S901601PAL has patch 1601 and nsr 12, equal to AZ90DAT's jPatch
			// and nsrLib.
			assertEquals(Arrays.asList("SERVER", "20261015.1", 1601, 12, Timestamp.valueOf("2026-10-15 09:30:00")),
					Arrays.asList(nsr.resource, nsr.build, nsr.patch, nsr.nsr, nsr.modifyDate));
			assertEquals(Arrays.asList(2, 2), Arrays.asList(libs.get(0).nsrStates.size(), libs.get(0).customLevels.size()));
			// Users come back hashed, not as login names; sorting makes the check independent of
			// row order.
			assertEquals(Arrays.asList(hash("MROSSI") + " DLGORDINI", hash("LBIANCHI") + " PRSCONTAB"), libs.get(0).favorites
					.stream().map(f -> f.user + " " + f.persp).sorted().collect(Collectors.toList()));
			assertEquals(hash("MROSSI") + " PRSCONTAB", libs.get(0).layouts.get(0).user + " " + libs.get(0).layouts.get(0).persp);

			// S801412PAL has no NSR rows; its state comes from the SMNSRDTA data area in four
			// fields.
			NSR412State state = libs.get(1).nsr412;
			assertEquals(Arrays.asList("NSR 18 DEL 15/03/2024", "AS: V7R4M0", "VPG: 4.12.18", "BUILD: 20240315.0930-R4120"),
					Arrays.asList(state.nsr, state.as, state.vpg, state.build));
			assertTrue(libs.get(1).nsrStates.isEmpty());
			// A 70-char value reaches only the end of the second field; a favorite of a removed node
			// has no perspective.
			sql("UPDATE IBMI.DTAARA SET VAL = ? WHERE NAME = ?", String.format("%-41s%-23s%s", "NSR 17", "AS: V7R3M0", "IASP01"),
					"SMNSRDTA");
			sql("INSERT INTO S901601PAL.ABMFVR00F VALUES(?, ?)", "GVERDI", "N9");
			libs = RetrieveInfo.getPalmaxLibraries(conn);
			assertTrue(libs.get(0).favorites.stream().anyMatch(f -> f.user.equals(hash("GVERDI")) && f.persp == null));
			// 41 + 23 + 6 = 70 characters; vpg and build keep only their labels.
			state = libs.get(1).nsr412;
			assertEquals(Arrays.asList("NSR 17", "AS: V7R3M0", "VPG:", "BUILD:"),
					Arrays.asList(state.nsr, state.as, state.vpg, state.build));
		} finally {
			ConnectionHelper.disconnect(conn);
		}
	}

	@Test
	void customLevelsPerProgram() {
		Connessione conn = new Connessione(name, "TESTER", "secret");
		try {
			// palmaxName alone is enough for getCustomLevels.
			PalmaxLibrary lib = new PalmaxLibrary();
			lib.palmaxName = "S901601PAL";
			List<CustomLevel> levels = RetrieveInfo.getCustomLevels(conn, lib);
			// Per datasource: GPS001 has one company, one group and one user level, GPS002 only a
			// company level.
			assertEquals("GPS001 1 1 1, GPS002 1 0 0", levels.stream()
					.map(l -> l.datasourceName + " " + l.nCompany + " " + l.nGroup + " " + l.nUser).collect(Collectors.joining(", ")));
		} finally {
			ConnectionHelper.disconnect(conn);
		}
	}

	@Test
	void nausersOfEachV900Library() throws SQLException {
		InfoData info = collect();
		// AA90DAT, listed first, has no S901519PAL library.
		assertEquals("AA90DAT", info.dataLibraries.get(0).name);
		assertEquals(0, info.dataLibraries.get(0).nausers);
		assertEquals(2, library(info, "AZ90DAT").nausers);
		// Nor has it a patch when its DSPTF is too short to hold one.
		sql("UPDATE IBMI.DTAARA SET VAL = ? WHERE LIB = ?", "       900", "AA90DAT");
		// AZ90DAT's count does not depend on AA90DAT.
		assertEquals(2, library(collect(), "AZ90DAT").nausers);
	}

	@Test
	void jspiderVersions() throws Exception {
		// Replies to /jspider/version with the plain text 9.0.16.
		try (JspiderStandIn jspider = new JspiderStandIn("jspider", "9.0.16")) {
			String port = String.valueOf(jspider.getPort());
			sql("UPDATE S901601D.ABJSC00F SET IPADJS = ?, PARCJS = ?", "127.0.0.1", port);
			// JSP02 asks for an unknown context; JSP03 has the non-numeric port ABC.
			sql("INSERT INTO S901601D.ABJSC00F VALUES(?, ?, ?, ?), (?, ?, ?, ?)", "JSP02", "127.0.0.1", port, "other",
					"JSP03", "127.0.0.1", "ABC", "");
			// S801412D is linked to AZ18DAT, whose short DSPTF gives no jPatch.
			sql("CREATE TABLE S801412D.ABJSC00F AS SELECT * FROM S901601D.ABJSC00F WHERE NAMEJS <> ?", "JSP02");
			List<JSpiderData> servers = collect().jspiderData;
			// S90TESTD, not a strato library, is not read.
			assertEquals(5, servers.size());
			assertEquals(Arrays.asList("S801412D", "JSP03", null), Arrays.asList(servers.get(1).stratoLibName,
					servers.get(1).name, servers.get(1).contextName));
			JSpiderData ok = servers.get(2);
			assertEquals(Arrays.asList("S901601D", "JSP01", "jspider", "9.0.16"), Arrays.asList(ok.stratoLibName, ok.name,
					ok.contextName, ok.versionJsonData));
			// An HTTP failure is stored as a message with the URL and status code instead of a
			// version.
			assertEquals("Problemi contattando il server (http://127.0.0.1:" + port + "/other/version): 404",
					servers.get(3).versionJsonData);
			// The port text ABC leaves port at 0, and a generic error text is stored.
			assertEquals(0, servers.get(4).port);
			assertEquals("Errore in fase di reperimento", servers.get(4).versionJsonData);
		}
	}
}
