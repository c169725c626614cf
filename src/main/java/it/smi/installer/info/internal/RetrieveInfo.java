/*
 * Collects a snapshot of a remote IBM i system and of the application libraries installed on it
 * into one InfoData. It reads system values, system status, PTF groups, data areas, file
 * attributes and SQL catalog and table queries through the connection's AS400 and JDBC handles,
 * plus an HTTP call to each configured jspider server. The Connessione overload of getInformation
 * drives a fixed order: local host facts, system values and hardware, last IPL and PTF levels,
 * then data libraries, palmax libraries, user counts that need both lists, and finally jspider
 * servers, which need the strato links stored on the data libraries. Strato libraries are read
 * once per run into a static cache that getInformation clears first and that the data-library and
 * jspider steps share. Nearly every error is swallowed and logged only when the -logsmi argument
 * is present, so each step hands back what it had gathered.
 */
package it.smi.installer.info.internal;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.FileAttributes;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.JobList;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.PTFGroup;
import com.ibm.as400.access.PTFGroupList;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.SystemStatus;
import com.ibm.as400.access.SystemValue;

import it.smi.connection.http.HttpSettings;
import it.smi.installer.info.internal.model.CustomLevel;
import it.smi.installer.info.internal.model.DataLibrary;
import it.smi.installer.info.internal.model.InfoData;
import it.smi.installer.info.internal.model.JSpiderData;
import it.smi.installer.info.internal.model.NSR412State;
import it.smi.installer.info.internal.model.NSRState;
import it.smi.installer.info.internal.model.PalmaxLibrary;
import it.smi.installer.info.internal.model.StratoLibrary;
import it.smi.installer.info.internal.model.UserPerspectivePair;

import java.io.InputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;

/**
 * Every member is static; the synchronized methods share the class lock, so two collections
 * through them never overlap on the static cache and log flag.
 */
public class RetrieveInfo {

	/**
	 * Prefix and suffix that getLinkedPalmaxLibrary puts around a data library's galileoPatch to
	 * build the name of its palmax library.
	 */
	private static final String PAL = "PAL";
	private static final String S90 = "S90";
	
	/**
	 * Only data libraries whose galileoVersion equals this value get their enabled operators
	 * counted by getNauser.
	 */
	private static final int GALILEO_V900 = 900;

	private static final Logger log = Logger.getLogger(RetrieveInfo.class);

	/**
	 * %1$s is a strato library name; the ORDER BY keeps servers sorted by name within each library
	 * in the resulting list.
	 */
	private static final String SELECT_JSPIDER_SERVER_SQL = "select * from %1$s.ABJSC00F order by NAMEJS";
	/**
	 * Lists libraries from the SQL schema catalog; the caller passes the whole WHERE condition,
	 * including any ORDER BY, into the single %s.
	 */
	private static final String SELECT_LIBS_BASE_SQL = "select SCHEMA_NAME from qsys2.SYSSCHEMAS where %s";
	/**
	 * Used when the system version is 5 or lower: it yields each schema that has at least one
	 * entry in SYSTABLES, so a library without tables is not listed this way.
	 */
	private static final String SELECT_LIBS_BASE_SQL_OLD_VERSIONS = "select distinct TABLE_SCHEMA from qsys2.SYSTABLES where %s";
	/**
	 * Takes the distinct program, company, group and user combinations, marks each one as company
	 * level (only UTILPD set), group level (GRUPPD set, UTENPD blank) or user level (UTENPD set),
	 * then sums per program and keeps programs with at least one level. Example: for one program
	 * the rows (U1,'',''), (U1,G1,'') and (U1,G1,X) give nAz 1, nGr 1, nUt 1.
	 */
	private static final String CUS_LEVELS_BASE_SQL = "with dist as ("
			+ "select distinct ds.PGMGPS"
			+ ", dt.UTILPD"
			+ ", dt.GRUPPD"
			+ ", dt.UTENPD"
			+ " from %1$s.ABPDS00F as ds join %1$s.ABPDT00F dt on ds.IDPS = dt.IDPSPD"
			+ "), a as (select PGMGPS,"
			+ "case when utilpd <> '' and gruppd = '' and utenpd = '' then 1 else 0 end as azienda,"
			+ "case when gruppd <> '' and utenpd = '' then 1 else 0 end as gruppo,"
			+ "case when utenpd <> '' then 1 else 0 end as utente"
			+ " from dist)"
			+ "select pgmgps, sum(azienda) as nAz, sum(gruppo) as nGr, sum(utente) as nUt"
			+ " from a group by pgmgps having sum(azienda) + sum(gruppo) + sum(utente) > 0 ORDER BY pgmgps";
	
	/**
	 * Pairs each favorites user with the menu node whose logicid equals the favorite's nodeid,
	 * taking dialogid or, when that is null, PERSPECID; DISTINCT drops repeated pairs.
	 */
	private static final String FAVORITES_BASE_SQL = "select distinct fvruser,(select coalesce(dialogid, PERSPECID) from %1$s.ABMNU00F where logicid=nodeid) as node_name from %1$s.ABMFVR00F as fvr";
	/**
	 * Distinct user and perspective pairs from the layouts file of the palmax library given as
	 * %1$s.
	 */
	private static final String LAYOUTS_BASE_SQL = "select distinct lyuser, perspid from %1$s.ABMLYTP0F";
	
	/**
	 * %1$s is the fiscality library and %2$s the data library. It counts documents in state F with
	 * a nonzero NONPFF whose accounting row (NRRGCM 1) is missing or carries a different NPRO
	 * number.
	 */
	private static final String DOCUMENTI_FPE_IN_ERRORE_V9_SQL = "SELECT COUNT(*) FROM %1$s.FTXCF00F " +
			"LEFT JOIN %2$s.cgmov00f ON AAPRFF = AAPRCM AND TPGIFF = TPGICM AND NONPFF = NONPCM AND NRRGCM = 1 " +
			"WHERE STATOF = 'F' AND NONPFF <> 0 AND (NPROCM IS NULL OR NPROFF <> NPROCM)";
	/**
	 * Same test as the plain V9 count, restricted to documents having an FTXCQ00F row with
	 * NATURATOT N6; the inner GROUP BY counts each PROGID and PROGFATT pair once even when several
	 * such rows exist.
	 */
	private static final String DOCUMENTI_FPE_IN_ERRORE_REVERSE_CHARGE_V9_SQL = "SELECT COUNT(*) FROM(SELECT DISTINCT F.PROGID, F.PROGFATT " +
			"FROM %1$s.FTXCF00F F " +
			"LEFT JOIN %2$s.cgmov00f ON F.AAPRFF = AAPRCM AND F.TPGIFF = TPGICM AND F.NONPFF = NONPCM AND NRRGCM = 1 " +
			"INNER JOIN %1$s.FTXCQ00F Q ON F.PROGID = Q.PROGID AND F.PROGFATT = Q.PROGFATT AND Q.NATURATOT = 'N6' " +
			"WHERE F.STATOF = 'F' AND F.NONPFF <> 0 AND (NPROCM IS NULL OR F.NPROFF <> NPROCM) " +
			"GROUP BY  F.PROGID, F.PROGFATT) AS RES";
	/**
	 * Unlike the V9 form, a document counts here only when no accounting row matches it at all.
	 */
	private static final String DOCUMENTI_FPE_IN_ERRORE_NOT_V9_SQL = "SELECT COUNT(*) FROM %1$s.FTXCF00F " +
			"LEFT JOIN %2$s.cgmov00f ON AAPRFF = AAPRCM AND TPGIFF = TPGICM AND NONPFF = NONPCM AND NRRGCM = 1 " +
			"WHERE STATOF = 'F' AND NONPFF <> 0 AND NONPCM IS NULL";
	/**
	 * Reverse-charge variant of the non-V9 count, again one count per PROGID and PROGFATT pair.
	 */
	private static final String DOCUMENTI_FPE_IN_ERRORE_REVERSE_CHARGE_NOT_V9_SQL = "SELECT COUNT(*) FROM(SELECT DISTINCT F.PROGID, F.PROGFATT " +
			"FROM %1$s.FTXCF00F F " +
			"LEFT JOIN %2$s.cgmov00f ON F.AAPRFF = AAPRCM AND F.TPGIFF = TPGICM AND F.NONPFF = NONPCM AND NRRGCM = 1 " +
			"INNER JOIN %1$s.FTXCQ00F Q ON F.PROGID = Q.PROGID AND F.PROGFATT = Q.PROGFATT AND Q.NATURATOT = 'N6' " +
			"WHERE F.STATOF = 'F' AND F.NONPFF <> 0 AND NONPCM IS NULL " +
			"GROUP BY  F.PROGID, F.PROGFATT) AS RES";
	
	/**
	 * Cache filled by getStratoLibs on first use; it lives across calls, which is why
	 * getInformation sets it back to null before each run.
	 */
	private static ArrayList<StratoLibrary> stratoLibs;
	/**
	 * Set from the command line at the start of each getInformation run and read by every logging
	 * branch below.
	 */
	private static boolean logEnabled = false;

	/*
	 * Gli errori vengono ignorati: viene restituito quanto raccolto
	 * fino al punto in cui si e' verificata l'eccezione.
	 */
	public static synchronized InfoData getInformation(Connessione conn, String caller, String callerDescription, HttpSettings settings) {
		// Reset first because the field is static; without it a flag set by an earlier run would
		// stay on.
		logEnabled = false;
		String[] args = Platform.getCommandLineArgs();
		for (String arg : args) {
			if ("-logsmi".equals(arg)) {
				logEnabled = true;
			}
		}
		// Created outside the try so that, when a later step throws, the fields already filled are
		// still returned.
		InfoData info = new InfoData();
		try {
			info.caller = caller;
			info.callerDesc = callerDescription;
			info.localUser = System.getProperties().getProperty("user.name");
			info.localHostOs = System.getProperties().getProperty("os.name");
			info.localHostVersion = System.getProperties().getProperty("os.version");
			try {
				// Guarded on its own so a failed host name lookup only sets the placeholder and
				// the system queries still run.
				info.localHostName = InetAddress.getLocalHost().getHostName();
			} catch (Throwable t) {
				if (logEnabled) {
					log.info("", t);
				}
				info.localHostName = "buggy_osx";
			}

			//			INFORMAZIONI DI SISTEMA
			info.osVersion = "V" + conn.getSys().getVersion() + "R" + conn.getSys().getRelease() + "M"
					+ conn.getSys().getModification();
			// Each system value is read and trimmed; an exception from any of these reads skips
			// every later step of the run.
			SystemValue model = new SystemValue(conn.getSys(), "QMODEL");
			info.model = model.getValue().toString().trim();
			SystemValue serial = new SystemValue(conn.getSys(), "QSRLNBR");
			info.serial = serial.getValue().toString().trim();
			SystemValue qQueryDegree = new SystemValue(conn.getSys(), "QQRYDEGREE");
			info.queryDegree = qQueryDegree.getValue().toString().trim();
			SystemValue systemLang = new SystemValue(conn.getSys(), "QLANGID");
			info.systemLanguage = systemLang.getValue().toString().trim();
			SystemValue ccsid = new SystemValue(conn.getSys(), "QCCSID");
			try {
				// A QCCSID value that is not a plain integer leaves ccsidSystem at its default
				// instead of stopping the run.
				info.ccsidSystem = Integer.parseInt(ccsid.getValue().toString().trim());
			} catch (Exception e) {
			}
			SystemValue security = new SystemValue(conn.getSys(), "QSECURITY");
			info.securityLevel = security.getValue().toString().trim();
			SystemValue Qdynptyadj = new SystemValue(conn.getSys(), "QDYNPTYADJ");
			info.qdynptyad = Qdynptyadj.getValue().toString().trim();
			// Job CCSID and locale come from the AS400 object itself, not from a system value.
			info.ccsidJob = conn.getSys().getCcsid();
			info.jobLocale = String.valueOf(conn.getSys().getLocale());

			// INFORMAZIONI SULL HARDWARE
			SystemStatus status = new SystemStatus(conn.getSys());
			info.aspTotal = status.getSystemASP();
			// The percentage is truncated by the cast, so 63.8 is stored as 63.
			info.aspUsed = (int) status.getPercentSystemASPUsed();
			info.nCPU = status.getNumberOfProcessors();
			info.ram = status.getMainStorageSize();
			info.asName = status.getSystemName();

			// Returns null when the QCTL job can't be read, and the run goes on.
			info.lastIpl = getLastIPL(conn);

			// PTF e tecnologyRefresh
			getPtfAndTechnologyRefresh(conn, info);
			// Must come before getDataLibraries, whose findStratoLibrary fills the cache on first
			// use; getJspiderVersions then reuses the same list.
			stratoLibs = null;
			
			// Order matters: getNauser needs both library lists, and getJspiderVersions matches
			// strato libraries against the stratoLibName each data library got here.
			info.dataLibraries = getDataLibraries(conn);
			info.palmaxLibraries = getPalmaxLibraries(conn);
			getNauser(conn, info);
			info.jspiderData = getJspiderVersions(conn, info.dataLibraries);
		} catch (Exception e) {
			if (logEnabled) {
				log.debug("", e);
			}
		}
		return info;
	}

	/**
	 * For each V900 data library, counts enabled operators of the linked palmax library and stores
	 * the count in nausers; a failed query for one library is logged and the loop goes on.
	 */
	private static void getNauser(Connessione conn, InfoData info) throws SQLException {
		for (DataLibrary dataLib : info.dataLibraries) {
			if (dataLib.galileoVersion == GALILEO_V900) {
				PalmaxLibrary palmaxLib = getLinkedPalmaxLibrary(dataLib, info.palmaxLibraries);
				if (palmaxLib == null) {
					// A V900 library with no linked library keeps its default nausers; the
					// scan goes on with the next one.
					continue;
				}
				// Joins operators to their role links (IDOPLR to CDOPOP) and those to environments
				// (IDENEV to IDENLR), keeping enabled operators whose environment code equals the
				// data library name, compared in upper case.
				final String qry = "SELECT count(*) FROM %1$s.ABATOPER0F AS oper " +
						" JOIN %1$s.ABATROE0F AS roe " +
						" ON roe.IDOPLR = oper.CDOPOP "+
						" JOIN  %1$s.ABATENVS0F AS env " +
						" ON env.IDENEV = roe.IDENLR " +
						" WHERE oper.enabop = 'T' AND upper(env.CDEVEV) = upper('%2$s')";
				Statement st = null;
				ResultSet rs = null;
				try {
					st = conn.getCon().createStatement();
					rs = st.executeQuery(String.format(qry, palmaxLib.palmaxName, dataLib.name));
					if (rs.next()) {
						// COUNT(*) returns one row, so nausers is replaced whenever the query
						// succeeds.
						dataLib.nausers = rs.getInt(1);
					}
				} catch (Exception e) {
					if (logEnabled) {
						log.debug("", e);
					}
				} finally {
					ConnectionHelper.close(rs, st);
				}
			}
		}
	}

	/**
	 * @param dataLib La libreria per la quale va cercata la corrispondente libreria concessioni
	 * @param palmaxLibraries La lista delle librerie concessioni esistenti sulla macchina
	 * @return La libreria concessioni collegata, oppure null se non trovata
	 */
	private static PalmaxLibrary getLinkedPalmaxLibrary(DataLibrary dataLib, List<PalmaxLibrary> palmaxLibraries) {
		for (PalmaxLibrary palmaxLib : palmaxLibraries) {
			// Example: galileoPatch 1601 links to a library named S901601PAL, compared in upper
			// case. A null galileoPatch links to none.
			if (palmaxLib.palmaxName.toUpperCase().equals(S90 +
					String.valueOf(dataLib.galileoPatch).toUpperCase() + PAL) ) {
				return palmaxLib;
			}
		}
		return null;
	}

	/**
	 * Reads the SMNSRDTA data area of the palmax library and stores its parsed fields in
	 * lib.nsr412.
	 */
	private static List<NSRState> getNSRJ412(Connessione conn, PalmaxLibrary lib) {
		List<NSRState> list = new ArrayList<NSRState>();
		try {
			CharacterDataArea dtaara = new CharacterDataArea(conn.getSys(), QSYSObjectPathName.toPath(lib.palmaxName, "SMNSRDTA", "DTAARA"));
			// An empty value after trimming leaves lib.nsr412 untouched.
			String value = dtaara.read().trim();
			if (!value.isEmpty()) {
				// Four fixed column slices; each one that the value is too short to hold is
				// replaced by a label. Example: a 100-character value fills the first three slices
				// and gives BUILD: as the fourth.
				String[] splitted = new String[4];
				int l = value.length();
				splitted[0] = l >= 26 ? value.substring(0, 26).trim() : "";
				splitted[1] = l >= 64 ? value.substring(41, 64).trim() : "AS:";
				splitted[2] = l >= 95 ? value.substring(71, 95).trim() : "VPG:";
				splitted[3] = l >= 127 ? value.substring(101, 127).trim() : "BUILD:";
				lib.nsr412 = new NSR412State(splitted);
			}
		} catch (Throwable e) {
			if (logEnabled) {
				log.debug("SMNSRDTA non esiste in " + lib.palmaxName);
				log.debug("", e);
			}
		}
		return list;
	}
	
	/**
	 * Turns each row of NSRINST00F in the palmax library into an NSRState; an SQL error returns
	 * the rows read up to that point.
	 */
	private static List<NSRState> getNSRv9(Connessione conn, PalmaxLibrary lib) {
		List<NSRState> nsrList = new ArrayList<NSRState>();
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.getCon().createStatement();
			// The library name is joined straight into the SQL text because a table's library
			// can't be passed as a JDBC parameter.
			rs = st.executeQuery("select datem, res, build, patch, nsr from " + lib.palmaxName + ".NSRINST00F");
			while (rs.next()) {
				NSRState nsr = new NSRState();
				nsr.build = rs.getString("build");
				nsr.modifyDate = rs.getTimestamp("datem");
				nsr.nsr = rs.getInt("nsr");
				nsr.patch = rs.getInt("patch");
				nsr.resource = rs.getString("res");
				nsrList.add(nsr);
			}
			return nsrList;
		} catch (SQLException e) {
			if (logEnabled) {
				log.debug("", e);
			}
			return nsrList;
		} finally {
			ConnectionHelper.close(rs, st);
		}
	}

	/**
	 * Builds one DataLibrary per library whose name ends in DAT, reading its DSPTF data area,
	 * product data areas, fiscality counts, CCSID, VAT number, description and linked strato
	 * library; a library that fails any step after the catalog read is left out of the list.
	 */
	private static synchronized List<DataLibrary> getDataLibraries(Connessione conn) {
		List<DataLibrary> output = new ArrayList<DataLibrary>();
		Statement st = null;
		ResultSet rs = null;
		Statement st1 = null;
		ResultSet rs1 = null;
		try {
			st = conn.getCon().createStatement();
			// Version above 5 reads SYSSCHEMAS, otherwise SYSTABLES.
			if (conn.getSys().getVersion() > 5) {
				// The pattern '%DAT' matches names ending in DAT.
				rs = st.executeQuery(String.format(SELECT_LIBS_BASE_SQL, "SCHEMA_NAME like '%DAT'"));
			} else {
				rs = st.executeQuery(String.format(SELECT_LIBS_BASE_SQL_OLD_VERSIONS, "TABLE_SCHEMA like '%DAT'"));
			}
			while (rs.next()) {
				String lib = rs.getString(1);
				DataLibrary ld = new DataLibrary();
				ld.name = lib;
				boolean dsptfExists = false;
				try {
					CharacterDataArea dsptf;
					// The checks run in this order and the first match decides where DSPTF is
					// read: names containing 5DAT use SMI5OBJ, 18DAT uses SMI18PRE or SMI18OBJ,
					// 60DAT uses SMI60OBJ, and any other library reads its own DSPTF.
					if (lib.contains("5DAT")) {
						dsptf = new CharacterDataArea(conn.getSys(), "/QSYS.LIB/SMI5OBJ.LIB/DSPTF.DTAARA");
					} else if (lib.contains("18DAT")) {
						// SMI18PRE is chosen when the library exists; SMI18OBJ is used otherwise.
						ObjectDescription od = new ObjectDescription(conn.getSys(), "QSYS", "SMI18PRE", "LIB");
						String objlib;
						if (od.exists()) {
							objlib = "SMI18PRE";
						} else {
							objlib = "SMI18OBJ";
						}
						dsptf = new CharacterDataArea(conn.getSys(), "/QSYS.LIB/" + objlib + ".LIB/DSPTF.DTAARA");

						//controllo se la data area e' leggibile, altrimenti ripiegare su SMI18OBJ
						try {
							// A trial read, so an SMI18PRE library without a readable DSPTF falls
							// back to SMI18OBJ before the real read.
							dsptf.read();
						} catch (Exception e) {
							objlib = "SMI18OBJ";
							dsptf = new CharacterDataArea(conn.getSys(), "/QSYS.LIB/" + objlib + ".LIB/DSPTF.DTAARA");
						}
					} else if (lib.contains("60DAT")) {
						dsptf = new CharacterDataArea(conn.getSys(), "/QSYS.LIB/SMI60OBJ.LIB/DSPTF.DTAARA");
					} else {
						dsptf = new CharacterDataArea(conn.getSys(), "/QSYS.LIB/" + lib + ".LIB/DSPTF.DTAARA");
					}
					// If this read throws, dsptfExists stays false and the log names DSPTF as the
					// failing part.
					String content = dsptf.read();
					dsptfExists = true;
					
					//nPalmaxConcessions
					try {
						// With a 50-character value this substring throws and nLicense keeps its
						// default.
						ld.nLicense = Integer.parseInt(content.substring(50, 54).trim());
					} catch (Exception e) {
					}

					//galileoVersion e galileoPatch
					ld.galileoVersion = Utils.toInt(content.substring(0, 10));
					// The patch sits at a position that depends on the value's length: exactly 50
					// characters puts it at 10 to 13, 100 or more puts it at 114 to 117 with
					// jPatch and nsrLib further on; lengths from 51 to 99 leave the patch unset.
					if (content.length() == 50) {
						ld.galileoPatch = Utils.toInt(content.substring(10, 14));
					} else if (content.length() >= 100) {
						ld.galileoPatch = Utils.toInt(content.substring(114, 118));
						ld.jPatch = Utils.toInt(content.substring(150, 154));
						ld.nsrLib = Utils.toInt(content.substring(204, 210));
					}

					// Each of these readers catches its own failure, so a missing product data
					// area leaves that field empty and does not drop the library.
					getFiscalityVersione(conn.getSys(), ld, "DSART55DAT");
					getSianConnectVersione(conn.getSys(), ld, "DSSIANDAT");
					getJexpVersione(conn.getSys(), ld, "DSJEXPDAT");
					getJtaxVersione(conn.getSys(), ld, "DSJTAXDAT");
					getJediVersione(conn.getSys(), ld, "DSJEDIDAT");
					
					// Library names containing 90DAT use the V9 counting queries.
					if (ld.name.contains("90DAT")) {
						addFiscalityCountV9(conn, ld);
					} else {
						addFiscalityCountNotV9(conn, ld);
					}
					
					//CCSID LIBRERIA DATI
					String aspName = getAspName(conn);
					if (aspName == null) {
						aspName = "";
					} else {
						aspName = "/" + aspName;
					}
					try {
						// The path with the ASP prefix is tried first; on failure the same file is
						// read from the system ASP path.
						FileAttributes fa = new FileAttributes(conn.getSys(), new QSYSObjectPathName(aspName + "/QSYS.LIB/" + lib + ".LIB/OCMOV00F.FILE").getPath());
						ld.ccsidLib = fa.getCcsid();
					} catch (Exception e) {
						FileAttributes fa = new FileAttributes(conn.getSys(), new QSYSObjectPathName("/QSYS.LIB/" + lib + ".LIB/OCMOV00F.FILE").getPath());
						try {
							ld.ccsidLib = fa.getCcsid();
						} catch (Exception e1) {
							if (logEnabled) {
								log.error("impossibile leggere il ccsid del dile /QSYS.LIB/" + lib + ".LIB/OCMOV00F.FILE", e1);
							}
						}
					}

					//partita IVA
					String sql = "SELECT xdattb FROM " + lib + ".smtab00f WHERE XCODTB ='D' and XTIPTB ='01DV'";
					st1 = conn.getCon().createStatement();
					rs1 = st1.executeQuery(sql);
					while (rs1.next()) {
						// When several rows match, the last one wins; an all-blank slice is stored
						// as null.
						ld.pIva = rs1.getString(1).substring(10, 30).trim();
						if (ld.pIva.isEmpty()) {
							ld.pIva = null;
						}
					}
					// Closed here because st1 and rs1 are reused for the next query.
					ConnectionHelper.close(rs1, st1);

					//descrizione azienda
					sql = "SELECT xdattb FROM " + lib + ".smtab00f WHERE XCODTB ='01' and XTIPTB ='01SA'";
					st1 = conn.getCon().createStatement();
					rs1 = st1.executeQuery(sql);
					while (rs1.next()) {
						// Company description from characters 23 to 57 of the row value, again
						// last row wins.
						ld.desc = rs1.getString(1).substring(23, 58).trim();
					}
					ConnectionHelper.close(rs1, st1);

					// The standard description is replaced by the library's own text description
					// when that is present and not blank.
					if ("AZIENDA STANDARD".equals(ld.desc)) {
						try {
							ObjectDescription od = new ObjectDescription(conn.getSys(), "QSYS", lib, "LIB");
							if (od.exists()) {
								String desc = od.getValueAsString(ObjectDescription.TEXT_DESCRIPTION);
								if (desc != null && !desc.trim().isEmpty()) {
									ld.desc = desc;
								}

							}
						} catch (Exception e) {
							if (logEnabled) {
								log.error("errore reperimento descrizione libreria dati", e);
							}
						}
					}
					// Links the data library to a strato library with its patch in the name and
					// the same CCSID; with no match the strato fields stay unset.
					StratoLibrary strato = findStratoLibrary(conn, ld);
					if (strato != null) {
						ld.stratoLibName = strato.name;
						ld.ccsidStrato = strato.ccsid;
						ld.nsrStratoDate = strato.nsrDate;
					}
					// Reached only when every earlier step for this library succeeded.
					output.add(ld);
				} catch (Exception e) {
					// Frees the inner handles of the failed library before the loop moves on to
					// the next catalog row.
					ConnectionHelper.close(rs1, st1);
					if (logEnabled) {
						if (dsptfExists) {
							log.info("Anomalia in lettura di " + lib);
						} else {
							log.info("Anomalia in lettura DSPTF di " + lib);
						}
					}
				}
			}
			return output;
		} catch (Exception e) {
			if (logEnabled) {
				log.debug("", e);
			}
			return output;
		} finally {
			ConnectionHelper.close(rs, rs1);
			ConnectionHelper.close(st, st1);
		}
	}

	
	/**
	 * Stores the trimmed content of the named data area, looked up in the data library, in
	 * sianConnect; a failed read leaves the field unchanged.
	 */
	private static void getSianConnectVersione(AS400 system, DataLibrary ld, String dataArea) {
		CharacterDataArea dtaSian;
		try{
			dtaSian = new CharacterDataArea(system, "/QSYS.LIB/" + ld.name + ".LIB/"+dataArea+".DTAARA");
			ld.sianConnect = dtaSian.read().trim(); 
		} catch (Exception e) {
			// la data area non esiste -> la versione di sian connect sarà vuota
			if (logEnabled) {
				log.warn("DS " + dataArea + " non trovata in " + ld.name);
			}
		}
	}
	
	/**
	 * Same pattern as the Sian reader, filling fiscality.
	 */
	private static void getFiscalityVersione(AS400 system, DataLibrary ld, String dataArea) {
		CharacterDataArea dtaFisc;
		try{
			dtaFisc = new CharacterDataArea(system, "/QSYS.LIB/" + ld.name + ".LIB/"+dataArea+".DTAARA");
			ld.fiscality = dtaFisc.read().trim(); 
		} catch (Exception e) {
			// dsart55dat non esiste -> la versione della fiscalità sarà vuota
			if (logEnabled) {
				log.warn("DS " + dataArea + " non trovata in " + ld.name);
			}
		}
	}
	
	/**
	 * Fills both FPE counts with the V9 queries, taking the fiscality library from
	 * getFiscalityLibraryName.
	 */
	private static void addFiscalityCountV9(Connessione conn, DataLibrary ld) {
		String fiscalityLibName = getFiscalityLibraryName(conn.getSys(), ld.name, ld.jPatch);
		
		ld.fpeDocOnError = getCount(conn.getCon(), DOCUMENTI_FPE_IN_ERRORE_V9_SQL, fiscalityLibName, ld.name);
		ld.fpeDocReverseCharge = getCount(conn.getCon(), DOCUMENTI_FPE_IN_ERRORE_REVERSE_CHARGE_V9_SQL, fiscalityLibName, ld.name);
	}
	
	/**
	 * Same as the V9 form but with the non-V9 queries.
	 */
	private static void addFiscalityCountNotV9(Connessione conn, DataLibrary ld) {
		String fiscalityLibName = getFiscalityLibraryName(conn.getSys(), ld.name, ld.jPatch);
		
		ld.fpeDocOnError = getCount(conn.getCon(), DOCUMENTI_FPE_IN_ERRORE_NOT_V9_SQL, fiscalityLibName, ld.name);
		ld.fpeDocReverseCharge = getCount(conn.getCon(), DOCUMENTI_FPE_IN_ERRORE_REVERSE_CHARGE_NOT_V9_SQL, fiscalityLibName, ld.name);
	}
	
	/**
	 * Picks the data library itself when it holds FTXCF00F, otherwise a FISC library named after
	 * jPatch.
	 */
	private static String getFiscalityLibraryName(AS400 system, String dataLibName, Integer jPatch) {
		ObjectDescription od = new ObjectDescription(system, dataLibName, "FTXCF00F", "FILE");
		try {
				
			if (od.exists()) {
				return dataLibName;
			} 
			// Examples: jPatch 412 gives FISCJ412, jPatch 1601 gives FISC1601, and a null jPatch
			// is concatenated as the text null.
			return "FISC" + ((jPatch != null && jPatch.equals(412)) ? "J412" : jPatch);
				
		} catch (Exception e) {
			// in caso di errore si usa la libreria dati
			return dataLibName;
		}
	}
	
	/**
	 * Returns the first column of the first row, or -1 when the query fails or returns no row.
	 */
	private static int getCount(Connection conn, String sql, String fiscalityLibName, String dataLibraryName) {
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.createStatement();
			// The fiscality library fills %1$s and the data library fills %2$s.
			rs = st.executeQuery(String.format(sql, fiscalityLibName, dataLibraryName));
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			if (logEnabled) {
				log.debug("Errore in lettura di 'Documenti FPE in errore' per fiscality", e);
			}
		} finally {
			ConnectionHelper.close(rs, st);
		}
		return -1;
	}
	
	/**
	 * Same pattern, filling jexp.
	 */
	private static void getJexpVersione(AS400 system, DataLibrary ld, String dataArea) {
		CharacterDataArea dtaJexp;
		try{
			dtaJexp = new CharacterDataArea(system, "/QSYS.LIB/" + ld.name + ".LIB/"+dataArea+".DTAARA");
			ld.jexp = dtaJexp.read().trim(); 
		} catch (Exception e) {
			// la data area non esiste -> la versione della jexp sarà vuota
			if (logEnabled) {
				log.warn("DS " + dataArea + " non trovata in " + ld.name);
			}
		}
	}
	
	/**
	 * Same pattern, filling jtax.
	 */
	private static void getJtaxVersione(AS400 system, DataLibrary ld, String dataArea) {
		CharacterDataArea dtaJtax;
		try{
			dtaJtax = new CharacterDataArea(system, "/QSYS.LIB/" + ld.name + ".LIB/"+dataArea+".DTAARA");
			ld.jtax = dtaJtax.read().trim(); 
		} catch (Exception e) {
			// la data area non esiste -> la versione della jtax sarà vuota
			if (logEnabled) {
				log.warn("DS " + dataArea + " non trovata in " + ld.name);
			}
		}
	}
	
	/**
	 * Same pattern, filling jedi.
	 */
	private static void getJediVersione(AS400 system, DataLibrary ld, String dataArea) {
		CharacterDataArea dtaJedi;
		try{
			dtaJedi = new CharacterDataArea(system, "/QSYS.LIB/" + ld.name + ".LIB/"+dataArea+".DTAARA");
			ld.jedi = dtaJedi.read().trim(); 
		} catch (Exception e) {
			// la data area non esiste -> la versione della jedi sarà vuota
			if (logEnabled) {
				log.warn("DS " + dataArea + " non trovata in " + ld.name);
			}
		}
	}

	/**
	 * Needs both galileoPatch and ccsidLib; the first strato library whose name contains the patch
	 * digits and whose CCSID matches wins. Example: patch 1601 with CCSID 37 matches S901601D only
	 * if that library's CCSID is also 37.
	 */
	private static StratoLibrary findStratoLibrary(Connessione conn, DataLibrary lib) {
		StratoLibrary outLib = null;
		if (lib.galileoPatch != null && lib.ccsidLib != null) {
			for (StratoLibrary strato : getStratoLibs(conn)) {
				if (strato.name.contains(lib.galileoPatch.toString()) && strato.ccsid == lib.ccsidLib.intValue()) {
					outLib = strato;
					break;
				}
			}
		}

		return outLib;
	}

	/**
	 * Finds palmax libraries and, for each, its NSR state, custom levels, favorites and layouts;
	 * an exception ends the scan and returns the libraries already added.
	 */
	public static List<PalmaxLibrary> getPalmaxLibraries(Connessione conn) {
		List<PalmaxLibrary> libs = new ArrayList<PalmaxLibrary>();
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.getCon().createStatement();
			if (conn.getSys().getVersion() > 5) {
				// Keeps libraries that hold a file named ABPMP00F, according to the database
				// cross-reference, and whose names contain PAL, in descending name order.
				rs = st.executeQuery(String.format(SELECT_LIBS_BASE_SQL, " SCHEMA_NAME in (select DBXLIB from qsys.qadbxref where DBXFIL = 'ABPMP00F') and SCHEMA_NAME like '%PAL%' order by SCHEMA_NAME desc"));
			} else {
				rs = st.executeQuery(String.format(SELECT_LIBS_BASE_SQL_OLD_VERSIONS, " TABLE_SCHEMA in (select DBXLIB from qsys.qadbxref where DBXFIL = 'ABPMP00F') and TABLE_SCHEMA like '%PAL%' order by TABLE_SCHEMA desc"));
			}
			while (rs.next()) {
				PalmaxLibrary lib = new PalmaxLibrary();
				lib.palmaxName = rs.getString(1);
				// Names starting with S80 or containing one of these four numbers read NSR state
				// from the data area; all other names read it from the NSRINST00F table.
				if (lib.palmaxName.startsWith("S80") || lib.palmaxName.contains("412") || lib.palmaxName.contains("327") || lib.palmaxName.contains("345") || lib.palmaxName.contains("312")) {
					lib.nsrStates = getNSRJ412(conn, lib);
				} else {
					lib.nsrStates = getNSRv9(conn, lib);
				}
				lib.customLevels = getCustomLevels(conn, lib);
				lib.favorites = getFavorites(conn, lib);
				lib.layouts = getLayouts(conn, lib);
				libs.add(lib);
			}
		} catch (Exception e) {
			if (logEnabled) {
				log.debug("", e);
			}
		} finally {
			ConnectionHelper.close(rs, st);
		}
		return libs;
	}

	/**
	 * For each strato library, reads its jspider server rows and asks each server for its version;
	 * a failing library is logged and the next one is tried.
	 */
	private static List<JSpiderData> getJspiderVersions(Connessione conn, List<DataLibrary> dataLibraries) {
		List<JSpiderData> jsServers = new ArrayList<JSpiderData>();
		for (StratoLibrary sl : getStratoLibs(conn)) {
			String stratoLibName = null;
			Integer stratoPatch = 0;
			Integer stratoNsr = 0;
			// The first data library linked to this strato library supplies the patch and NSR
			// values used to choose a default context; without one they stay 0 and stratoLibName
			// stays null.
			for (DataLibrary dl : dataLibraries) {
				if (dl.stratoLibName != null &&
						dl.stratoLibName.equals(sl.name)) {
					stratoLibName = dl.stratoLibName;
					stratoPatch = ObjectUtils.defaultIfNull(dl.jPatch, 0);
					stratoNsr = ObjectUtils.defaultIfNull(dl.nsrLib, 0);
					break;
				}
			}
			if (logEnabled) {
				log.info("Lettura server jspider per la libreria " + sl.name);
			}
			Statement st = null;
			ResultSet rs = null;
			// The query runs only when ABJSC00F exists in the strato library.
			ObjectDescription od = new ObjectDescription(conn.getSys(), sl.name, "ABJSC00F", "FILE");
			try {
				JSpiderData jsd = null;
				if (od.exists()) {
					st = conn.getCon().createStatement();
					rs = st.executeQuery(String.format(SELECT_JSPIDER_SERVER_SQL, sl.name));
					while (rs.next()) {
						jsd = new JSpiderData();
						jsd.stratoLibName = stratoLibName;
						jsd.name = StringUtils.trim(rs.getString("NAMEJS"));
						jsd.address = StringUtils.trim(rs.getString("IPADJS"));
						String port = StringUtils.trim(rs.getString("PARCJS"));
						// A blank or non-numeric port becomes 0.
						if (StringUtils.isNumeric(port)) {
							jsd.port = Integer.parseInt(port);
						} else {
							jsd.port = 0;
						}
						// A failure reading APPJS is taken to mean the column is absent, and the
						// context falls back to the patch-based default below.
						try {
							jsd.contextName = StringUtils.trim(rs.getString("APPJS"));
						} catch (Exception e) {
							if (logEnabled) {
								log.warn("non trovato il campo APPJS nel file ABJSC00F, impostato il contesto di default per la versione " + stratoPatch);
							}
							jsd.contextName = "";
						}
						// With no APPJS value the context comes from the linked patch: 1519 gives
						// PRTS, 1601 gives jspider, anything else null, which then appears as
						// "null" in the URL path. With no linked data library, or no jPatch or NSR in
						// it, the value stays 0.
						if (StringUtils.isEmpty(jsd.contextName)) {
							if (stratoPatch == 1519 && stratoNsr >= 0) {
								jsd.contextName = "PRTS";
							} else if (stratoPatch == 1601 && stratoNsr >= 0) {
								jsd.contextName = "jspider";
							} else {
								jsd.contextName = null;
							}
						}
						try {
							// A failure here only marks this server; it is still added to the
							// list.
							retrieveJspiderVersionFromApi(jsd);
						} catch (Throwable e) {
							// Keeps the status message set by the non-200 branch; any other
							// failure gets the generic text.
							if (jsd.versionJsonData == null) {
								jsd.versionJsonData = "Errore in fase di reperimento";
							}
							if (logEnabled) {
								log.debug("", e);
							}
						}
						jsServers.add(jsd);
					}
				}
				// jsd is still null when the file is missing or has no rows.
				if (jsd == null) {
					if (logEnabled) {
						log.info("Nessun server jspider trovato per la libreria " + sl.name);
					}
				}
			} catch (Exception e) {
				if (logEnabled) {
					log.debug("", e);
				}
			} finally {
				ConnectionHelper.close(rs, st);
			}
		}
		return jsServers;
	}

	/**
	 * Sends a GET to the server's version path and stores the trimmed response body in
	 * versionJsonData.
	 */
	private static void retrieveJspiderVersionFromApi(JSpiderData jsd) throws Exception {
		HttpClient client = new HttpClient();
		// Connect and read timeouts of 5000 milliseconds each, so an unreachable server holds up
		// the scan for a bounded time.
		client.getParams().setParameter("http.connection.timeout", 5000);
		client.getParams().setParameter("http.socket.timeout", 5000);
		// The URL is http, then the address, a colon and the port, then the context name and
		// version as path segments; a port of 0 and a null context are written into it as they
		// are.
		String serverAddress = "http://" + jsd.address + ":" + jsd.port + "/" + jsd.contextName + "/version";
		if (logEnabled) {
			log.info("Contatto server jspider all'indirizzo " + serverAddress);
		}
		GetMethod method = new GetMethod(serverAddress);
		int statusCode;

		try {
			statusCode = client.executeMethod(method);
			// The message is stored before throwing so the caller's fallback keeps it.
			if (statusCode != HttpStatus.SC_OK) {
				jsd.versionJsonData = "Problemi contattando il server (" + serverAddress
						+ "): " + statusCode;
				throw new RuntimeException("Problemi contattando il server (" + serverAddress
						+ "): " + statusCode);
			}
			int data;
			StringBuffer out = new StringBuffer();
			InputStream inputstream = method.getResponseBodyAsStream();
			// Reads one byte at a time and turns each byte into one char.
			data = inputstream.read();
			while (data != -1) {
				out.append((char) data);
				data = inputstream.read();
			}
			inputstream.close();
			jsd.versionJsonData = out.toString().trim();
		} finally {
			// Runs on every path, so the HTTP connection is released even when the status check
			// throws.
			method.releaseConnection();
		}
	}

	/**
	 * Runs the custom-levels query on the palmax library and maps each row to a CustomLevel with
	 * the trimmed program name and the three counts; an error returns the rows read so far.
	 */
	public static List<CustomLevel> getCustomLevels(Connessione conn, PalmaxLibrary lib) {
		List<CustomLevel> levels = new ArrayList<CustomLevel>();
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.getCon().createStatement();
			rs = st.executeQuery(String.format(CUS_LEVELS_BASE_SQL, lib.palmaxName));
			while (rs.next()) {
				CustomLevel lvl = new CustomLevel();
				lvl.datasourceName = rs.getString("pgmgps").trim();
				lvl.nCompany = rs.getInt("nAz");
				lvl.nGroup = rs.getInt("nGr");
				lvl.nUser = rs.getInt("nUt");
				levels.add(lvl);
			}
		} catch (Exception e) {
			if (logEnabled) {
				log.debug("", e);
			}
		} finally {
			ConnectionHelper.close(rs, st);
		}
		return levels;
	}
	
	/**
	 * Builds user and node pairs from the favorites query; only SQL errors are caught here.
	 */
	private static List<UserPerspectivePair> getFavorites(Connessione conn, PalmaxLibrary lib) {
		List<UserPerspectivePair> favorites = new ArrayList<UserPerspectivePair>();
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.getCon().createStatement();
			rs = st.executeQuery(String.format(FAVORITES_BASE_SQL, lib.palmaxName));
			while (rs.next()) {
				UserPerspectivePair fav = new UserPerspectivePair();
				String user = rs.getString("fvruser").trim();
				String node = StringUtils.trim(rs.getString("node_name"));
				// Stores the absolute value of the user name's String hash code instead of the
				// name itself.
				fav.user = String.valueOf(Math.abs(user.hashCode()));
				fav.persp = node;
				favorites.add(fav);
			}
		} catch (SQLException e) {
			if (logEnabled) {
				log.debug("", e);
			}
		} finally {
			ConnectionHelper.close(rs, st);
		}
		return favorites;
	}
	
	/**
	 * Builds user and perspective pairs from the layouts query, storing each user the same way as
	 * in getFavorites.
	 */
	private static List<UserPerspectivePair> getLayouts(Connessione conn, PalmaxLibrary lib) {
		List<UserPerspectivePair> layouts = new ArrayList<UserPerspectivePair>();
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.getCon().createStatement();
			rs = st.executeQuery(String.format(LAYOUTS_BASE_SQL, lib.palmaxName));
			while (rs.next()) {
				UserPerspectivePair lay = new UserPerspectivePair();
				String user = rs.getString("lyuser").trim();
				String persp = rs.getString("perspid").trim();
				lay.user = String.valueOf(Math.abs(user.hashCode()));
				lay.persp = persp;
				layouts.add(lay);
			}
		} catch (SQLException e) {
			if (logEnabled) {
				log.debug("", e);
			}
		} finally {
			ConnectionHelper.close(rs, st);
		}
		return layouts;
	}

	/**
	 * Opens a connection, runs the Connessione overload and disconnects in the finally block; both
	 * overloads lock the class, and the nested call is allowed because Java monitors are
	 * reentrant.
	 */
	public static synchronized InfoData getInformation(String system, String userLogin, String password, String caller,
			String callerDescription, HttpSettings settings) {
		Connessione conn = null;
		try {
			conn = new Connessione(system, userLogin, password);
			return getInformation(conn, caller, callerDescription, settings);
		} finally {
			ConnectionHelper.disconnect(conn);
		}
	}

	/**
	 * Returns the group name of the first ASP with number 33 or higher that is not varied off, or
	 * null when there is none or the query fails.
	 */
	private static String getAspName(Connessione conn) {
		String sql = "select catalog_aspgrp from qsys2.locations "
				+ "where catalog_aspnum >=33 AND catalog_status <> 'VARYOFF'";
		String aspName = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.getCon().createStatement();
			rs = st.executeQuery(sql);
			if (rs.next()) {
				aspName = rs.getString(1);
			}
		} catch (Exception e) {
			if (logEnabled) {
				log.debug("", e);
			}
			aspName = null;
		} finally {
			ConnectionHelper.close(rs, st);
		}
		return aspName;
	}

	/**
	 * Loads the cache on first use; later calls in the same run get the same list.
	 */
	private static ArrayList<StratoLibrary> getStratoLibs(Connessione conn) {
		if (stratoLibs == null) {
			retrieveStratoLibs(conn);
		}
		return stratoLibs;
	}
	
	/**
	 * Fills the stratoLibs cache with the libraries that pass StratoLibrary.isStrato, each with a
	 * CCSID and an NSR date.
	 */
	private static void retrieveStratoLibs(Connessione conn) {
		Statement st = null;
		ResultSet rs = null;
		// Assigned before querying, so after a failure the cache holds an empty or partial list
		// instead of null and is not reloaded in the same run.
		stratoLibs = new ArrayList<StratoLibrary>();
		try {
			st = conn.getCon().createStatement();
			if (conn.getSys().getVersion() > 5) {
				// Names starting with S80 or S90 and ending in D.
				rs = st.executeQuery(String.format(SELECT_LIBS_BASE_SQL, "SCHEMA_NAME like 'S80%D' OR SCHEMA_NAME like 'S90%D'"));
			} else {
				rs = st.executeQuery(String.format(SELECT_LIBS_BASE_SQL_OLD_VERSIONS, "TABLE_SCHEMA like 'S80%D' OR TABLE_SCHEMA like 'S90%D'"));
			}
			while (rs.next()) {
				String lib = rs.getString(1);
				if (StratoLibrary.isStrato(lib)) {
					StratoLibrary stratoLib = new StratoLibrary();
					stratoLib.name = lib;
					Statement st1 = null;
					ResultSet rs1 = null;
					try {
						FileAttributes fa = null;
						String nsrFileName;
						String sql1;
						// S80 libraries date their NSR from the earliest row in ABNSR00F whose
						// datens is not 99999999, read as a YYYYMMDD text; other libraries take
						// the date of the latest oraism among rows of ABPTFJ0F with statsm Y.
						if (lib.startsWith("S80")) {
							nsrFileName = "ABNSR00F";
							sql1 = "select date(timestamp_format(datans, 'YYYYMMDD')) from " + lib + "." + nsrFileName + " where datens <> '99999999'";
						} else {
							nsrFileName = "ABPTFJ0F";
							sql1 = "select date(max(oraism))  from " + lib + "." + nsrFileName + " where statsm = 'Y'";
						}
						String aspName = getAspName(conn);
						if (aspName == null) {
							aspName = "";
						} else {
							aspName = "/" + aspName;
						}
						try {
							// CCSID is read from the same NSR file, first through the ASP path and
							// then the system path.
							fa = new FileAttributes(conn.getSys(), aspName + "/QSYS.LIB/" + lib + ".LIB/" + nsrFileName + ".FILE");
							stratoLib.ccsid = fa.getCcsid();
						} catch (Exception e) {
							fa = new FileAttributes(conn.getSys(), "/QSYS.LIB/" + lib + ".LIB/" + nsrFileName + ".FILE");
							stratoLib.ccsid = fa.getCcsid();
						}
						st1 = conn.getCon().createStatement();
						rs1 = st1.executeQuery(sql1);
						if (rs1.next()) {
							stratoLib.setDate(rs1.getDate(1));
						}
					} catch (Exception exc) {
						if (logEnabled) {
							log.debug("", exc);
						}
						// On any failure the library is still cached, with CCSID 0 and a null
						// date, so findStratoLibrary can't match it against a data library with a
						// nonzero CCSID.
						stratoLib.ccsid = 0;
						stratoLib.setDate(null);
					} finally {
						ConnectionHelper.close(rs1, st1);
					}
					stratoLibs.add(stratoLib);
				}
			}
		} catch (Exception e) {
			if (logEnabled) {
				log.debug("", e);
			}
		} finally {
			ConnectionHelper.close(rs, st);
		}
	}

	/**
	 * Returns the active date of the active job named QCTL of type M as the last IPL time, or null
	 * when that lookup fails.
	 */
	private static Timestamp getLastIPL(Connessione conn) {
		JobList jobList;
		try {
			jobList = new JobList(conn.getSys());
			// Only active jobs are listed; jobs on job queues or output queues are left out.
			jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_ACTIVE, Boolean.TRUE);
			jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_JOBQ, Boolean.FALSE);
			jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_OUTQ, Boolean.FALSE);
			Enumeration<?> jobsEnum = jobList.getJobs();
			Job qctl = null;
			while (jobsEnum.hasMoreElements()) {
				Object obj = jobsEnum.nextElement();
				if (!(obj instanceof Job)) {
					continue; // Should never happen.
				}
				Job job = (Job) obj;
				if (job.getType().equals("M") && job.getName().equals("QCTL")) {
					qctl = job;
					break;
				}
			}
			jobList.close();
			// When no QCTL job was found, qctl is null and this line throws, which ends in the
			// catch and returns null.
			return new Timestamp(qctl.getJobActiveDate().getTime());
		} catch (Exception e) {
			if (logEnabled) {
				log.debug("", e);
			}
			return null;
		}
	}

	/**
	 * Stores the highest cumulative PTF package level and the highest technology refresh level
	 * found among the PTF groups.
	 */
	private static void getPtfAndTechnologyRefresh(Connessione conn, InfoData info) {
		PTFGroupList pf;
		try {
			pf = new PTFGroupList(conn.getSys());
			PTFGroup[] groupArray = pf.getPTFGroup();
			// -1 stays in the info when no group of that kind exists.
			int maxTechRefresh = -1;
			int maxCumulativePtf = -1;
			for (PTFGroup gr : groupArray) {
				// Matching is by description prefix; a group matching neither prefix is ignored.
				if (gr.getPTFGroupDescription().startsWith("CUMULATIVE PTF PACKAGE") && gr.getPTFGroupLevel() > maxCumulativePtf) {
					maxCumulativePtf = gr.getPTFGroupLevel();
				} else if (gr.getPTFGroupDescription().startsWith("TECHNOLOGY REFRESH") && gr.getPTFGroupLevel() > maxTechRefresh) {
					maxTechRefresh = gr.getPTFGroupLevel();
				}

			}
			info.cumulativePtf = maxCumulativePtf;
			info.techRefresh = maxTechRefresh;
		} catch (Exception e) {
			if (logEnabled) {
				log.debug("", e);
			}
		}
	}
}
