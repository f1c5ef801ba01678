/*
 * Keeps send-result and status rows up to date through many small SQL helpers, alongside
 * test-recipient and field lookups, file and string conversions, elapsed-time formatting,
 * encryption wrappers and a round-robin pick among MtsInfo entries. Each iConnection helper
 * prepares a statement on the caller's connection, binds parameters, runs it and closes what it
 * opened, leaving the connection itself open. Many insert and update helpers also commit when
 * Config.getDbServer() upper-cased equals SYBASE, ignoring commit errors. A result row is created
 * by an insert with status 'XW', placeholder end date and time and zeroed counters, and is reset
 * by the matching update on the same number and RESULT_SEQ; the XV helpers repeat the NV ones
 * against XV tables. The only shared mutable state is the result-sequence suffix and the rotation
 * cursor, each advanced under a lock.
 */
package com.ralbefen.lts.util;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.xutil.cryption.xCryption;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.dto.MtsInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Util {
	static Logger	logger	= Logger.getLogger(Util.class);
	/**
	 * Rolling suffix for getResultSeq, cycling 1..999 then 0; it is only advanced inside the
	 * synchronized getResultSeqIndex, which locks on the class.
	 */
	private static int		m_iResultSeqIndex = 0;
	private static Object	m_lockResultSeqIndex = new Object();
	/**
	 * Round-robin cursor into the MtsInfo array passed to getMasRotationIndex; it is read and
	 * advanced only while holding m_lockMasIndex, and is reset to 0 when it points past the end of
	 * a shorter array.
	 */
	private static int		m_iMasIndex = 0;
	private static Object	m_lockMasIndex = new Object();




	/**
	 * Returns the HHmmss time _iTerm seconds before _dDate when that moment falls on the same
	 * yyyyMMdd day as _dDate, otherwise "000000". Example: _dDate at 10:00:30 with _iTerm 60 gives
	 * "095930"; at 00:00:30 with _iTerm 60 the earlier moment is on the previous day, so the
	 * result is "000000". A negative _iTerm looks forward instead, and a null _dDate throws
	 * NullPointerException.
	 */
	public static String getTermBeforeTm(Date _dDate, int _iTerm) {
		String sRet = null;
		Date dateBefore = null;
		String sToday = null;
		String sBefore = null;
		try {
			// get date before inteval
			dateBefore = new Date(_dDate.getTime() - (long)_iTerm * 1000L);
			// get today string
			sToday = DateUtil.dateToString("yyyyMMdd", _dDate);
			// get intervaled string
			sBefore = DateUtil.dateToString("yyyyMMdd", dateBefore);
			// Days are compared as the yyyyMMdd strings DateUtil produces for both instants, not
			// as a fixed 24-hour window.
			if (sToday.equals(sBefore)) {
				// if today is same date before interval, return job send start time
				sRet = DateUtil.dateToString("HHmmss", dateBefore);
			}
			else {
				// return all bach time...
				sRet = "000000";
			}
			return sRet;
		}
		finally {
			// Clearing locals and parameters in finally does not change a value already chosen for
			// return; the same clearing pattern recurs throughout the class and has no effect on
			// any result.
			sRet = null;
			dateBefore = null;
			sToday = null;
			sBefore = null;
			_dDate = null;
		}
	}

	/**
	 * Builds a numeric id from the current millisecond times 1000 plus a rolling suffix from
	 * getResultSeqIndex. Example: with currentTimeMillis() at 5,000 and the counter at 41, the
	 * call returns 5,000,042. Calls within one millisecond get different suffixes, but more than
	 * 1000 calls in the same millisecond wrap the suffix and can repeat an id. The clock read and
	 * the suffix step are separate, and only the suffix step is serialized.
	 */
	public static long getResultSeq() {
		return (System.currentTimeMillis() * 1000L) + (long)getResultSeqIndex();
	}

	private static synchronized int getResultSeqIndex() {
		// Synchronized on the class, so concurrent callers each get a different step; the modulo
		// keeps the suffix in 0..999 (998, 999, 0, 1, ...), so it never spills into the
		// millisecond part.
		m_iResultSeqIndex = (m_iResultSeqIndex + 1) % 1000;
		return m_iResultSeqIndex;
	}

	/**
	 * Reads the whole file as text in the platform default charset, joining lines with CRLF
	 * whatever line endings the file uses. A trailing line break is not kept, an empty file gives
	 * "", and a missing file throws FileNotFoundException. Example: a file holding "a\nb\n"
	 * returns "a\r\nb".
	 */
	public static String fileToString(String _sFile) throws IOException {
		BufferedReader br = null;
		String sLine = null;
		StringBuffer sb = null;
		try {
			br = new BufferedReader(new FileReader(_sFile));
			StringBuffer content = new StringBuffer();
			boolean bFirst = true;
			String line;
			while ((line = br.readLine()) != null) {
				if (bFirst) {
					bFirst = false;
				} else {
					content.append("\r\n");
				}
				content.append(line);
			}
			return content.toString();
		} finally {
			try {
				if (br != null) {
					// Close failures are swallowed so they cannot replace the returned text or an
					// exception already thrown while reading.
					br.close();
				}
			} catch (Exception e) {
			}

			br = null;
			sLine = null;
			sb = null;
			_sFile = null;
		}
	}

	/**
	 * Overwrites _sFile (append is false) with _sContent split on CR and LF, writing lines
	 * separated by the platform line separator and no trailing separator. StringTokenizer treats
	 * each CR or LF as a delimiter and merges runs of them, so blank lines vanish: "a\r\n\r\nb" is
	 * written as the two lines a and b. Null content throws NullPointerException after the file
	 * has already been created or truncated.
	 */
	public static void stringToFile(String _sContent, String _sFile) throws IOException {
		StringTokenizer st = null;
		PrintWriter pw = null;
		String sLine = null;
		try {
			pw = new PrintWriter(new FileWriter(_sFile, false));
			st = new StringTokenizer(_sContent, "\r\n");
			boolean bFirst = true;
			while (st.hasMoreTokens()) {
				sLine = st.nextToken();
				if (bFirst) {
					bFirst = false;
				}
				else {
					pw.println();
				}
				pw.print(sLine);
				// Flushing after every line pushes each line to the file as it is written rather
				// than only at close.
				pw.flush();
			}
		}
		catch (IOException ioe) {
			// PrintWriter reports write failures only through checkError, so an IOException
			// rethrown here comes from opening the file.
			throw ioe;
		}
		finally {
			try {
				if (pw != null) {
					pw.close();
				}
			} catch (Exception e) {
			}
			st = null;
			pw = null;
			sLine = null;
			_sContent = null;
			_sFile = null;
		}
	}

	/**
	 * Parses key=value lines into a new Properties, trimming each line, key and value. Blank
	 * lines, lines starting with # and lines with no '=' after their first character are skipped;
	 * the first '=' splits, so " a = b=c " yields key "a" and value "b=c". A repeated key keeps
	 * its last value. Unlike Properties.load, no escapes, continuation lines or ':' separators are
	 * recognised.
	 */
	public static Properties stringToProperties(String _sContent) {
		StringTokenizer st = null;
		String sLine = null;
		Properties p = null;
		try {
			st = new StringTokenizer(_sContent, "\r\n");
			p = new Properties();
			while (st.hasMoreTokens()) {
				sLine = st.nextToken().trim();
				if (sLine.length() == 0 || sLine.startsWith("#")) {
					// do nothing
				}
				else {
					int idx = sLine.indexOf('=');
					// idx > 0 rejects both a missing '=' (-1) and a line starting with '=' (0),
					// which would give an empty key.
					if (idx > 0) {
						p.setProperty(sLine.substring(0, idx).trim(), sLine.substring(idx + 1).trim());
					}
				}
			}
			return p;
		}
		finally {
			st = null;
			sLine = null;
			p = null;
			_sContent = null;
		}
	}

	/**
	 * BufferedReader로부터 '.' 만 있는 행이 나올 떄까지 읽어서 string으로 return 한다. 
	 */
	public static String readUntilDot(BufferedReader _br) throws IOException {
		// The reader stays open and positioned just after the dot line, so the caller can read the
		// next block from it; if the stream ends first, everything read so far is returned without
		// error. Lines are joined with CRLF and the dot line is not included, so "x", "y", "."
		// yields "x\r\ny".
		StringBuffer sb = null;
		String sTmp = null;
		boolean bFirst = true;
		try {
			StringBuffer content = new StringBuffer();
			String line;
			
			while ((line = _br.readLine()) != null) {
				// Only an exact "." ends the block; lines such as " ." or ".." are kept as
				// content.
				if (line.equals(".")) {
					break;
				} else {
					if (bFirst) {
						bFirst = false;
					} else {
						content.append("\r\n");
					}
					content.append(line);
				}
			}
			return content.toString();
		} finally {
			sb = null;
			sTmp = null;
			_br = null;
		}
	}

	/**
	 * Returns a single space for null or empty input, so the result is never empty; otherwise each
	 * tab, CR and LF becomes one space and the length is kept, e.g. "a\tb\r\n" becomes "a b  ".
	 * Other characters, including leading and trailing spaces, are left unchanged.
	 */
	public static String revisionValue(String _str) {
		if (_str == null || _str.equals("")) {
			return new String(" ");
		}
		else {
			return _str.replace('\t', ' ').replace('\r', ' ').replace('\n', ' '); 
		}
	}

	/**
	 * Returns the index of an MtsInfo entry whose m_bAlive is set, or -1 when none is alive. With
	 * Config.isRotateMas() false the first alive entry is always chosen; with it true, calls share
	 * the static cursor m_iMasIndex and take turns among alive entries. Example: alive flags
	 * [true, false, true] with the cursor at 1 skips slot 1, returns 2 and leaves the cursor at 0,
	 * so the next call returns 0. A null array throws NullPointerException.
	 */
	public static int getMasRotationIndex(MtsInfo[] _mia) {
		boolean bMasOn = false;
		try {
			// This scan runs without the lock and only decides whether any entry is alive; with
			// rotation on it stops at the first alive entry and leaves the actual pick to the
			// locked round-robin below.
			for (int i = 0; i < _mia.length; i++) {
				if (!_mia[i].m_bAlive) {
					continue;
				}
				else if (!Config.isRotateMas()) {
					return i;
				}
				else {
					bMasOn = true;
					break;
				}
			}
			if (!bMasOn) {
				return -1;
			}
			synchronized (m_lockMasIndex) {
				// The cursor is shared across calls that may pass arrays of different lengths, so
				// it is pulled back to 0 when it no longer points inside the current array.
				if (m_iMasIndex >= _mia.length) {
					m_iMasIndex = 0;
				}
				// At most one full lap is made, so each slot is tested once and the loop ends even
				// if entries died after the unlocked scan; the cursor always moves one past the
				// slot it examined.
				for (int n = 0; n < _mia.length; n++) {
					if (_mia[m_iMasIndex].m_bAlive) {
						int iRet = m_iMasIndex;
						m_iMasIndex = (m_iMasIndex + 1) % _mia.length;
						return iRet;
					}
					else {
						m_iMasIndex = (m_iMasIndex + 1) % _mia.length;
					}
				}
				// Reached only when every entry was found dead during the locked lap, for example
				// when flags changed after the first scan.
				return -1;
			}
		}
		finally {
			_mia = null;
		}
	}

	/**
	 * Appends File.separator to the configured spool path so callers can add a file name directly;
	 * a configured path that already ends in a separator gets a second one.
	 */
	public static String getServerSpoolDir() {
		return new StringBuffer(Config.getServerSpool()).append(File.separator).toString();
	}

	/**
	 * Returns RESULT_SEQ of the first row the query yields for the campaign, or -1 when there is
	 * none. The column is read as text, trimmed and parsed, so a non-numeric value throws
	 * NumberFormatException. Nothing is committed and the connection stays open.
	 */
	public static long getResultSeqFromNVSENDRESULT(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			pstmt = _con.prepareStatement("select RESULT_SEQ from NVSENDRESULT where CAMPAIGN_NO=?");
			pstmt.setInt(1, _iCampaignNo);
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				return -1L;
			}
			return Long.parseLong(rs.getString2("RESULT_SEQ").trim());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}

			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
			}

			rs = null;
			pstmt = null;
			_con = null;
		}
	}
	
	/**
	 * Same lookup as getResultSeqFromNVSENDRESULT, keyed on EBRANCH_NO in NVEBR_SENDRESULT; -1
	 * means no row.
	 */
	public static long getResultSeqFromNVEBR_SENDRESULT(iConnection _con, int _iBranchNo) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			pstmt = _con.prepareStatement("select RESULT_SEQ from NVEBR_SENDRESULT where EBRANCH_NO=?");
			pstmt.setInt(1, _iBranchNo);
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				return -1L;
			}
			return Long.parseLong(rs.getString2("RESULT_SEQ").trim());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}

			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
			}

			rs = null;
			pstmt = null;
			_con = null;
		}
	}

	/**
	 * Returns the second character of RESULT_STS as a one-character string, or null when the
	 * campaign has no row. Example: the status "XW" written by the insert helpers yields "W". A
	 * stored status shorter than two characters throws StringIndexOutOfBoundsException.
	 */
	public static String getResultStsFromNVSENDRESULT(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			pstmt = _con.prepareStatement("select RESULT_STS from NVSENDRESULT where CAMPAIGN_NO=?");
			pstmt.setInt(1, _iCampaignNo);
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return String.valueOf((rs.getString2("RESULT_STS")).charAt(1));
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}

			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
			}

			rs = null;
			pstmt = null;
			_con = null;
		}
	}
	
	/**
	 * Branch form of getResultStsFromNVSENDRESULT; the number passed as _iCampaignNo is matched
	 * against EBRANCH_NO.
	 */
	public static String getResultStsFromNVEBR_SENDRESULT(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			pstmt = _con.prepareStatement("select RESULT_STS from NVEBR_SENDRESULT where EBRANCH_NO=?");
			pstmt.setInt(1, _iCampaignNo);
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return String.valueOf((rs.getString2("RESULT_STS")).charAt(1));
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}

			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
			}

			rs = null;
			pstmt = null;
			_con = null;
		}
	}

	/**
	 * Creates the initial result row for a campaign run: status 'XW', the given start date and
	 * time, END_DT '00000000', END_TM '000000' and all nine counters 0. Returns the insert count;
	 * a duplicate key or other database error propagates as SQLException.
	 */
	public static int insertIntoNVSENDRESULT(iConnection _con, int _iCampaignNo
							, long _lResultSeq
							, String _sStartDt, String _sStartTm)
							throws SQLException {
		iPreparedStatement pstmt = null;
		Connection javadbCon = null;
		PreparedStatement javadbPstmt = null;
		int cnt = 0;
		try {
			pstmt = _con.prepareStatement("insert into NVSENDRESULT (CAMPAIGN_NO, RESULT_SEQ, RESULT_STS, START_DT"
					+ ",START_TM,END_DT,END_TM,SEND_CNT,SUCCESS_CNT,UNKNOWN_USER_CNT, UNKNOWN_HOST_CNT, SMTP_EXCEPT_CNT"
					+ ", NO_ROUTE_CNT, REFUSED_CNT,ETC_EXCEPT_CNT,INVALID_ADDRESS_CNT) "
					+ "VALUES (?,?,'XW',?,?,'00000000','000000',0,0,0,0,0,0,0,0,0)");
			pstmt.setInt(1, _iCampaignNo);
			pstmt.setLong(2, _lResultSeq);
			pstmt.setString(3, _sStartDt);
			pstmt.setString(4, _sStartTm);
			cnt = pstmt.executeUpdate();
			return cnt;
		} finally {
			// The commit sits in finally, so on SYBASE it runs even when the insert failed and its
			// own failure is swallowed; for other server types nothing is committed here and the
			// connection's own settings decide.
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2){
			}
			
		            Util.closeDerbyConnection(javadbCon,javadbPstmt);
			pstmt = null;
			_con = null;
			_sStartDt = null;
			_sStartTm = null;
		}
	}

	/**
	 * Branch counterpart of insertIntoNVSENDRESULT, writing the same initial values into
	 * NVEBR_SENDRESULT keyed by EBRANCH_NO.
	 */
	public static int insertIntoNVEBR_SENDRESULT(iConnection _con,  int _iBranchNo
									, long _lResultSeq
									, String _sStartDt, String _sStartTm)
									throws SQLException {
		iPreparedStatement pstmt = null;
		Connection javadbCon = null;
		PreparedStatement javadbPstmt = null;
		int cnt = 0;
		try {
			pstmt = _con.prepareStatement("insert into NVEBR_SENDRESULT (EBRANCH_NO, RESULT_SEQ, RESULT_STS, START_DT"
					+ ",START_TM,END_DT,END_TM,SEND_CNT,SUCCESS_CNT,UNKNOWN_USER_CNT, UNKNOWN_HOST_CNT, SMTP_EXCEPT_CNT"
					+ ", NO_ROUTE_CNT, REFUSED_CNT,ETC_EXCEPT_CNT,INVALID_ADDRESS_CNT) "
					+ "VALUES (?,?,'XW',?,?,'00000000','000000',0,0,0,0,0,0,0,0,0)");
			pstmt.setInt(1, _iBranchNo);
			pstmt.setLong(2, _lResultSeq);
			pstmt.setString(3, _sStartDt);
			pstmt.setString(4, _sStartTm);
			cnt = pstmt.executeUpdate();
			return cnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2) {
			}
			
		            Util.closeDerbyConnection(javadbCon,javadbPstmt);
			pstmt = null;
			_con = null;
			_sStartDt = null;
			_sStartTm = null;
		}
	}	
	
	
	/**
	 * Resets an existing result row to the state the insert helpers create: status 'XW', the new
	 * start date and time, placeholder end date and time and zeroed counters. Only the row
	 * matching both campaign number and RESULT_SEQ is touched, so a return of 0 means that pair
	 * does not exist; hasRecordInNVSENDRESULT checks the same pair.
	 */
	public static int updateNVSENDRESULT(iConnection _con, int _iCampaignNo
			, long _lResultSeq
			, String _sStartDt, String _sStartTm)
			throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVSENDRESULT set RESULT_STS='XW', START_DT=?, START_TM=?"
					+ ", END_DT='00000000', END_TM='000000', SEND_CNT=0, SUCCESS_CNT=0, UNKNOWN_USER_CNT=0"
					+ ", UNKNOWN_HOST_CNT=0, SMTP_EXCEPT_CNT=0, NO_ROUTE_CNT=0, REFUSED_CNT=0, ETC_EXCEPT_CNT=0"
					+ ", INVALID_ADDRESS_CNT=0 where CAMPAIGN_NO=? and RESULT_SEQ=?");
			pstmt.setString(1, _sStartDt);
			pstmt.setString(2, _sStartTm);
			pstmt.setInt(3, _iCampaignNo);
			pstmt.setLong(4, _lResultSeq);
			int cnt = pstmt.executeUpdate();
			return cnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2){
			}

			pstmt = null;
			_con = null;
			_sStartDt = null;
			_sStartTm = null;
		}
	}

	/**
	 * Sets SENDING_MODE to 'R' for the campaign and returns the number of rows changed, 0 for an
	 * unknown campaign. The Pause variants differ only in writing 'P', and the NVEBRANCH ones in
	 * table and key column.
	 */
	public static int updateNVCAMPAIGN_SendingModeReal(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVCAMPAIGN set SENDING_MODE='R' where CAMPAIGN_NO=?");
			pstmt.setInt(1, _iCampaignNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2){
			}
			pstmt = null;
			_con = null;
		}
	}
	
	/**
	 * Same as updateNVCAMPAIGN_SendingModeReal against NVEBRANCH, keyed by EBRANCH_NO.
	 */
	public static int updateNVEBRANCH_SendingModeReal(iConnection _con, int _iBranchNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVEBRANCH set SENDING_MODE='R' where EBRANCH_NO=?");
			pstmt.setInt(1, _iBranchNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2){
			}
			pstmt = null;
			_con = null;
		}
	}
	
	/**
	 * Writes 'P' instead of 'R'; otherwise identical to updateNVCAMPAIGN_SendingModeReal,
	 * including the SYBASE-only commit in finally.
	 */
	public static int updateNVCAMPAIGN_SendingModePause(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVCAMPAIGN set SENDING_MODE='P' where CAMPAIGN_NO=?");
			pstmt.setInt(1, _iCampaignNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2){
			}
			pstmt = null;
			_con = null;
		}
	}
	
	/**
	 * Branch counterpart of updateNVCAMPAIGN_SendingModePause, matched on EBRANCH_NO.
	 */
	public static int updateNVEBRANCH_SendingModePause(iConnection _con, int _iBranchNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVEBRANCH set SENDING_MODE='P' where EBRANCH_NO=?");
			pstmt.setInt(1, _iBranchNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2) {
			}
			
			pstmt = null;
			_con = null;
		}
	}

	/**
	 * Writes the caller's status string to CAMPAIGN_STS whatever the current value is, unlike
	 * updateNVCAMPAIGN_SO2R, which only moves S or O to R. Returns the changed row count.
	 */
	public static int updateCAMPAIGN_STS(iConnection _con, String _sSts, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVCAMPAIGN set CAMPAIGN_STS=? where CAMPAIGN_NO=?");
			pstmt.setString(1, _sSts);
			pstmt.setInt(2, _iCampaignNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try {	_con.commit();}catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2) {
			}
			pstmt = null;
			_sSts = null;
			_con = null;
		}
	}
	
	/**
	 * Writes CAMPAIGN_STS in NVEBRANCH; the number passed as _iCampaignNo is matched against
	 * EBRANCH_NO.
	 */
	public static int updateBRANCH_STS(iConnection _con, String _sSts, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVEBRANCH set CAMPAIGN_STS=? where EBRANCH_NO=?");
			pstmt.setString(1, _sSts);
			pstmt.setInt(2, _iCampaignNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try {_con.commit();}catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2) {
			}
			pstmt = null;
			_sSts = null;
			_con = null;
		}
	}

	/**
	 * Sets DIVIDE_JOB_STS and DIVIDE_SEND_SEQ in one UPDATE, so both columns of the campaign row
	 * change together.
	 */
	public static int updateCAMPAIGNDIVIDEINFO_STS(iConnection _con, String _sSts, int _iDivideJobSeq, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVCAMPAIGN set DIVIDE_JOB_STS=?, DIVIDE_SEND_SEQ = ? where CAMPAIGN_NO=?");
			pstmt.setString(1, _sSts);
			pstmt.setInt(2, _iDivideJobSeq);
			pstmt.setInt(3, _iCampaignNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2) {
			}
			pstmt = null;
			_sSts = null;
			_con = null;
		}
	}

	/**
	 * Reports whether a row exists for the campaign and RESULT_SEQ pair by fetching at most the
	 * first row; a pair with several rows still gives true.
	 */
	public static boolean hasRecordInNVSENDRESULT(iConnection _con, int _iCampaignNo, long _lResultSeq) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			pstmt = _con.prepareStatement("select CAMPAIGN_NO from NVSENDRESULT where CAMPAIGN_NO=? and RESULT_SEQ=?");
			pstmt.setInt(1, _iCampaignNo);
			pstmt.setLong(2, _lResultSeq);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				return true;
			}
			else {
				return false;
			}
		}
		finally {
			try {
				if (rs != null)
					rs.close();
			}
			catch (Exception e2) {

			}
			try {
				if (pstmt != null)
					pstmt.close();
			}catch (Exception e2) {
			}
			rs = null;
			pstmt = null;
			_con = null;
		}
	}

	/**
	 * Moves a campaign to status 'R' and records its send start date and time, but only while its
	 * status is 'S' or 'O'. Returns the number of rows changed, 0 when the campaign is missing or
	 * already in another status, so a caller can tell whether this call made the transition; a
	 * second call after the first has committed finds 'R' and changes nothing.
	 */
	public static int updateNVCAMPAIGN_SO2R(iConnection _con, int _iCampaignNo, String _sStartDt, String _sStartTm)
			throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVCAMPAIGN set CAMPAIGN_STS='R', SENDSTART_DT=?, SENDSTART_TM=? where CAMPAIGN_NO=? and ( CAMPAIGN_STS='S' or CAMPAIGN_STS='O' )");
			pstmt.setString(1, _sStartDt);
			pstmt.setString(2, _sStartTm);
			pstmt.setInt(3, _iCampaignNo);
			int iCnt = pstmt.executeUpdate();
			return iCnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();}	catch (Exception eee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2){
			}
			pstmt = null;
			_con = null;
			_sStartDt = null;
			_sStartTm = null;
		}
	}

	/**
	 * Creates the initial ecare result row with the same values as insertIntoNVSENDRESULT, keyed
	 * by ECARE_NO in NVECARESENDRESULT.
	 */
	public static int insertIntoNVECARESENDRESULT(iConnection _con,  int _iEcareNo
									, long _lResultSeq
									, String _sStartDt, String _sStartTm)
									throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("insert into NVECARESENDRESULT (ECARE_NO, RESULT_SEQ, RESULT_STS, START_DT"
					+ ",START_TM,END_DT,END_TM,SEND_CNT,SUCCESS_CNT,UNKNOWN_USER_CNT, UNKNOWN_HOST_CNT, SMTP_EXCEPT_CNT"
					+ ", NO_ROUTE_CNT, REFUSED_CNT,ETC_EXCEPT_CNT,INVALID_ADDRESS_CNT) "
					+ "VALUES (?,?,'XW',?,?,'00000000','000000',0,0,0,0,0,0,0,0,0)");
			pstmt.setInt(1, _iEcareNo);
			pstmt.setLong(2, _lResultSeq);
			pstmt.setString(3, _sStartDt);
			pstmt.setString(4, _sStartTm);
			int cnt = pstmt.executeUpdate();
			return cnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception eee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2) {
			}
			pstmt = null;
			_con = null;
			_sStartDt = null;
			_sStartTm = null;
		}
	}

	/**
	 * Inserts the same initial ecare result row as insertIntoNVECARESENDRESULT plus ACCOUNT_YM,
	 * computed in SQL from NVECAREMSG. Unlike the other insert helpers it returns nothing and
	 * never commits, so committing is left entirely to the caller.
	 */
	public static void insertIntoCitibankNVECARESENDRESULT(iConnection _con,
			int _iEcareNo, long _lResultSeq, String _sStartDt, String _sStartTm)
			throws SQLException {
		iPreparedStatement pstmt = null;
		StringBuffer sbQuery = new StringBuffer();

		try {
			sbQuery.append(" INSERT INTO nvecaresendresult                                                             ");
			sbQuery.append("             (ecare_no                                                                     ");
			sbQuery.append("             ,result_seq                                                                   ");
			sbQuery.append("             ,result_sts                                                                   ");
			sbQuery.append("             ,start_dt                                                                     ");
			sbQuery.append("             ,start_tm                                                                     ");
			sbQuery.append("             ,end_dt                                                                       ");
			sbQuery.append("             ,end_tm                                                                       ");
			sbQuery.append("             ,send_cnt                                                                     ");
			sbQuery.append("             ,success_cnt                                                                  ");
			sbQuery.append("             ,unknown_user_cnt                                                             ");
			sbQuery.append("             ,unknown_host_cnt                                                             ");
			sbQuery.append("             ,smtp_except_cnt                                                              ");
			sbQuery.append("             ,no_route_cnt                                                                 ");
			sbQuery.append("             ,refused_cnt                                                                  ");
			sbQuery.append("             ,etc_except_cnt                                                               ");
			sbQuery.append("             ,invalid_address_cnt                                                          ");
			sbQuery.append("             ,account_ym                                                                   ");
			sbQuery.append("             )                                                                             ");
			sbQuery.append("      VALUES (?                                                                            ");
			sbQuery.append("             ,?                                                                            ");
			sbQuery.append("             ,'XW'                                                                         ");
			sbQuery.append("             ,?                                                                            ");
			sbQuery.append("             ,?                                                                            ");
			sbQuery.append("             ,'00000000'                                                                   ");
			sbQuery.append("             ,'000000'                                                                     ");
			sbQuery.append("             ,0                                                                            ");
			sbQuery.append("             ,0                                                                            ");
			sbQuery.append("             ,0                                                                            ");
			sbQuery.append("             ,0                                                                            ");
			sbQuery.append("             ,0                                                                            ");
			sbQuery.append("             ,0                                                                            ");
			sbQuery.append("             ,0                                                                            ");
			sbQuery.append("             ,0                                                                            ");
			sbQuery.append("             ,0                                                                            ");
			// ACCOUNT_YM is next month's YYYYMM when today's day of month is greater than
			// ACCOUNT_DT of the service_type 'B' message, and the current month otherwise.
			// Example: on day 25 with ACCOUNT_DT 20 the sign is 1, so next month is used; with
			// ACCOUNT_DT 25 or 28 the current month is used. No matching message row makes the
			// subquery yield NULL, and more than one matching row makes the insert fail.
			sbQuery.append("             ,(SELECT DECODE(SIGN(SUBSTR(TO_CHAR(SYSDATE, 'yyyymmdd'), 7, 2) - account_dt) ");
			sbQuery.append("                            ,1, TO_CHAR(ADD_MONTHS(SYSDATE, 1), 'YYYYMM')                  ");
			sbQuery.append("                            ,TO_CHAR(TO_DATE(SYSDATE), 'YYYYMM')                           ");
			sbQuery.append("                            ) account_ym                                                   ");
			sbQuery.append("                 FROM nvecaremsg                                                           ");
			sbQuery.append("                WHERE ecare_no = ?                                                         ");
			sbQuery.append("                  AND service_type = 'B')                                                  ");
			sbQuery.append("             )                                                                             ");

			pstmt = _con.prepareStatement(sbQuery.toString());
			pstmt.setInt(1, _iEcareNo);
			pstmt.setLong(2, _lResultSeq);
			pstmt.setString(3, _sStartDt);
			pstmt.setString(4, _sStartTm);
			// The ecare number is bound twice: as ECARE_NO and as the subquery's key in the fifth
			// placeholder.
			pstmt.setInt(5, _iEcareNo);

			pstmt.executeUpdate();
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2) {
			}
			pstmt = null;
			_sStartDt = null;
			_sStartTm = null;
			sbQuery = null;
		}
	}
	
	/**
	 * Creates the initial bill result row keyed by BILL_NO, taken from the parameter named
	 * _iEcareNo, with the same placeholders and zero counters as the other inserts plus
	 * RESEND_RETRY_CNT and RESEND_YN.
	 */
	public static int insertIntoNVBILLSENDRESULT(iConnection _con,  int _iEcareNo
									, long _lResultSeq
									, String _sStartDt
									, String _sStartTm
									, int resendCnt, String resendYn)
									throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("insert into NVBILLSENDRESULT (BILL_NO, RESULT_SEQ, RESULT_STS," +
					" START_DT,START_TM,END_DT,END_TM,SEND_CNT,SUCCESS_CNT,UNKNOWN_USER_CNT, UNKNOWN_HOST_CNT," +
					" SMTP_EXCEPT_CNT, NO_ROUTE_CNT, REFUSED_CNT,ETC_EXCEPT_CNT,INVALID_ADDRESS_CNT,RESEND_RETRY_CNT,RESEND_YN) " +
					"VALUES (?,?,'XW',?,?,'00000000','000000',0,0,0,0,0,0,0,0,0," + resendCnt + ",?)");
			pstmt.setInt(1, _iEcareNo);
			pstmt.setLong(2, _lResultSeq);
			pstmt.setString(3, _sStartDt);
			pstmt.setString(4, _sStartTm);
			// A null resendYn is bound explicitly as a CHAR NULL, so the fifth placeholder is
			// always set before execution.
			if(resendYn == null){
				pstmt.setNull(5, Types.CHAR);
			}else{
				pstmt.setString(5, resendYn);
			}
			
			int cnt = pstmt.executeUpdate();
			return cnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception eee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2) {
			}
			pstmt = null;
			_con = null;
			_sStartDt = null;
			_sStartTm = null;
		}
	}

	/**
	 * Resets the ecare result row for the ECARE_NO and RESULT_SEQ pair to its initial state, like
	 * updateNVSENDRESULT; returns 0 when the pair is absent.
	 */
	public static int updateNVECARESENDRESULT(iConnection _con, int _iEcareNo
			, long _lResultSeq
			, String _sStartDt, String _sStartTm)
			throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVECARESENDRESULT set RESULT_STS='XW', START_DT=?, START_TM=?"
					+ ", END_DT='00000000', END_TM='000000', SEND_CNT=0, SUCCESS_CNT=0, UNKNOWN_USER_CNT=0"
					+ ", UNKNOWN_HOST_CNT=0, SMTP_EXCEPT_CNT=0, NO_ROUTE_CNT=0, REFUSED_CNT=0, ETC_EXCEPT_CNT=0"
					+ ", INVALID_ADDRESS_CNT=0 where ECARE_NO=? and RESULT_SEQ=?");
			pstmt.setString(1, _sStartDt);
			pstmt.setString(2, _sStartTm);
			pstmt.setInt(3, _iEcareNo);
			pstmt.setLong(4, _lResultSeq);
			int cnt = pstmt.executeUpdate();
			// On SYBASE the commit runs here before returning and the finally block commits again
			// with errors swallowed; a failure of this first commit propagates as SQLException.
			if ((Config.getDbServer().toUpperCase()).equals("SYBASE")) {
				_con.commit();
			}
			return cnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try {_con.commit();} catch (Exception eee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception ee) {
			}
			pstmt = null;
			_con = null;
			_sStartDt = null;
			_sStartTm = null;
		}
	}

	/**
	 * Writes the given status to ECARE_STS for one ecare message and returns the changed row
	 * count.
	 */
	public static int updateECARE_STS(iConnection _con, String _sSts, int _iEcareNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVECAREMSG set ECARE_STS=? where ECARE_NO=?");
			pstmt.setString(1, _sSts);
			pstmt.setInt(2, _iEcareNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try {_con.commit();}catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2) {
			}
		pstmt = null;
		_sSts = null;
		_con = null;
		}
	}
	
	/**
	 * Sets SENDING_MODE 'R' on an ecare message; updateNVECAREMSGPause writes 'P' to the same
	 * column.
	 */
	public static int updateNVECAREMSGReal(iConnection _con, int _iEcareNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVECAREMSG set SENDING_MODE='R' where ECARE_NO=?");
			pstmt.setInt(1, _iEcareNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2){
			}
			pstmt = null;
			_con = null;
		}
	}
	
	/**
	 * Sets SENDING_MODE 'R' on NVBILLMSG; the number passed as _iEcareNo is matched against
	 * BILL_NO.
	 */
	public static int updateNVBILLMSGReal(iConnection _con, int _iEcareNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVBILLMSG set SENDING_MODE='R' where BILL_NO=?");
			pstmt.setInt(1, _iEcareNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2){
			}
			pstmt = null;
			_con = null;
		}
	}
	
	/**
	 * Writes SENDING_MODE 'P' for the ecare message; the count is 0 when no such ECARE_NO exists.
	 */
	public static int updateNVECAREMSGPause(iConnection _con, int _iEcareNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVECAREMSG set SENDING_MODE='P' where ECARE_NO=?");
			pstmt.setInt(1, _iEcareNo);
			String test =pstmt.toString();
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try {_con.commit();}catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2){
			}
			pstmt = null;
			_con = null;
		}
	}	

	/**
	 * Bill counterpart of updateNVECAREMSGPause; _iEcareNo is matched against BILL_NO.
	 */
	public static int updateNVBILLMSGPause(iConnection _con, int _iEcareNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVBILLMSG set SENDING_MODE='P' where BILL_NO=?");
			pstmt.setInt(1, _iEcareNo);
			String test =pstmt.toString();
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try {
					_con.commit();
				}
				catch (Exception ee) {
				}
			}

			try {
				if (pstmt != null) {
					pstmt.close();
				}
			}
			catch (Exception e2) {
			}
			pstmt = null;
			_con = null;
		}
	}
	
	/**
	 * Sets BILL_STS and RESEND_CNT for one bill in a single statement, so the status and its
	 * resend count change together.
	 */
	public static int updateNVBILLMSG_STS(iConnection _con, String _status, int  _iSendCnt, int _iBillNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVBILLMSG set BILL_STS=?, RESEND_CNT = ? where BILL_NO=?");
			pstmt.setString(1, _status);
			pstmt.setInt(2, _iSendCnt);
			pstmt.setInt(3, _iBillNo);
			String test = pstmt.toString();
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try {
					_con.commit();
				}
				catch (Exception ee) {
				}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2) {
			}
			pstmt = null;
			_con = null;
		}
	}
	
	
	
	
	// filter Query update (NVSEGMENT)
	public static int updateNVsegmentFilterQuery(iConnection con, String filterQuery, int segmentNo) throws SQLException {
		// Stores the given filter text in SQLFILTER for a segment; the text is bound as a
		// parameter, so it is saved as data and not run.
		iPreparedStatement pstmt = null;
		try {
			pstmt = con.prepareStatement("update NVSEGMENT set SQLFILTER=? where SEGMENT_NO=?");
			pstmt.setString(1, filterQuery);
			pstmt.setInt(2, segmentNo);
			String test = pstmt.toString();
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try {
					con.commit();
				}
				catch (Exception ee) {
				}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2) {
			}
		}
	}
	

	/**
	 * Returns FIELD_SEQ of the first NVSEMANTIC row matching the segment and field key, or -1 when
	 * none matches. The value is read as text, trimmed and parsed, so a non-integer throws
	 * NumberFormatException.
	 */
	public static int getFieldIndex(iConnection _con, int _iSegmentNo, String _sFieldKey) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			pstmt = _con.prepareStatement("select FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=? and FIELD_KEY = ?");
			pstmt.setInt(1, _iSegmentNo);
			pstmt.setString(2, _sFieldKey);
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				return -1;
			}
			return Integer.parseInt(rs.getString2("FIELD_SEQ").trim());
		}
		finally {
			try {
				if (rs != null)
					rs.close();
			}
			catch (Exception e) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			}catch (Exception e2) {
			}

			rs = null;
			pstmt = null;
			_con = null;
		}
	}

	/**
	 * Returns the trimmed test-receiver values configured for a user, or null when there are none,
	 * never an empty array. The column follows _sChannelType: "M" reads TESTRECEIVER_EMAIL, "F"
	 * TESTRECEIVER_FAX and any other value TESTRECEIVER_TEL; a null channel type throws
	 * NullPointerException. Values come back in the order the query yields them, duplicates
	 * included.
	 */
	public static String[] getTestUsers(iConnection _con, String _sUserId, String _sChannelType) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String sRet = null;
		Vector vRets = null;
		int iSize = 0;
		String[] saEmails = null; 
		try {
			if (_sChannelType.equals("M")) {
				pstmt = _con.prepareStatement("select TESTRECEIVER_EMAIL from NVTESTUSER where USER_ID=?");	
			} else if (_sChannelType.equals("F")) {
				pstmt = _con.prepareStatement("select TESTRECEIVER_FAX from NVTESTUSER where USER_ID=?");	
			} else {
				pstmt = _con.prepareStatement("select TESTRECEIVER_TEL from NVTESTUSER where USER_ID=?");	
			}
			pstmt.setString(1, _sUserId);
			
			rs = pstmt.executeQuery();
			Vector emails = new Vector();
			while (rs.next()) {
				String email = rs.getString2(1).trim();
				emails.addElement(email);
			}
			int size = emails.size();
			if (size == 0) {
				return null;
			}
			String[] result = new String[size];
			emails.toArray(result);
			return result;
		}
		finally {
			try {
				if (rs != null)
					rs.close();
			}catch (Exception e) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			}catch (Exception e3) {
			
			}
			pstmt = null;
			rs = null;
			_sUserId = null;
			vRets = null;
			saEmails = null;
			_sUserId = null;
			_con = null;
			_sChannelType = null;
		}
	}

	/**
	 * Like getTestUsers but keyed by campaign number and type through V_NVTESTUSER: "M" selects
	 * the email column, "F" fax, and "S" or any other value the telephone column. Returns null
	 * when nothing matches. The bound statement is logged at info level before execution.
	 */
	public static String[] getTestUsers2(iConnection _con, int _iCampaignNo, String _sCampaignType, String _sChannelType, String _sDbKind) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String sRet = null;
		Vector vRets = null;
		int iSize = 0;
		String[] saEmails = null;
		String sQuery = "";
		try {
			if (_sChannelType.equals("M")) {
			sQuery = "select TESTRECEIVER_EMAIL from V_NVTESTUSER where CAMPAIGN_NO=? and CAMPAIGN_TYPE=?";
			} else if (_sChannelType.equals("S"))	{
			sQuery = "select TESTRECEIVER_TEL from V_NVTESTUSER where CAMPAIGN_NO=? and CAMPAIGN_TYPE=?";
			} else if (_sChannelType.equals("F"))	{
			sQuery = "select TESTRECEIVER_FAX from V_NVTESTUSER where CAMPAIGN_NO=? and CAMPAIGN_TYPE=?";
			} else {
			sQuery ="select TESTRECEIVER_TEL from V_NVTESTUSER where CAMPAIGN_NO=? and CAMPAIGN_TYPE=?";
			}
			// This check compares _sDbKind with "SYBASE" exactly, case included, unlike the
			// upper-cased Config checks elsewhere; the appended Config.getSqlOption() text becomes
			// part of the query and must extend it validly.
			if (_sDbKind.equals("SYBASE")) {
				sQuery += Config.getSqlOption();
			}
			pstmt = _con.prepareStatement(sQuery);
			pstmt.setInt(1, _iCampaignNo);
			pstmt.setString(2, _sCampaignType);
			logger.info(pstmt.toString());
			rs = pstmt.executeQuery();
			Vector emails = new Vector();
			while (rs.next()) {
				String email = rs.getString2(1).trim();
				emails.addElement(email);
			}
			int size = emails.size();
			if (size == 0) {
				return null;
			}
			String[] result = new String[size];
			emails.toArray(result);
			return result;
		}
		finally {
			try {
				if (rs != null)
					rs.close();
			}catch (Exception e) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			}catch (Exception e3){
			
			}
			pstmt = null;
			rs = null;
			sQuery = null;
			vRets = null;
			saEmails = null;
			_con = null;
			_sCampaignType = null;
		}
	}

	/**
	 * Decrypts with one of two xCryption routines, chosen by the Config flag tested first. Only
	 * RuntimeException is caught; it is rethrown as a new RuntimeException whose message holds the
	 * input string and the original exception's text, and the original is not attached as cause,
	 * so its stack trace is not carried along.
	 */
	public static String decrypt(String _str) {
		try {

			if(Config.isSamsunglife()){
				return xCryption.samsung_decrypt(_str);
			}

			return xCryption.decrypt(_str);

		} catch (RuntimeException re) {
			throw new RuntimeException("error occurred while decrypting following string.. '" + _str + "' original error : " + re.toString());
		}
		finally {
			_str = null;
		}
	}
	
	
	/**
	 * Encrypts with the same Config-selected pair of xCryption routines as decrypt and wraps
	 * RuntimeException the same way.
	 */
	public static String encrypt(String _str) {
		try {

			if(Config.isSamsunglife()){
				return xCryption.samsung_encrypt(_str);
			}

			// Only the default routine's output is trimmed; the alternate routine's output is
			// returned as it comes.
			return xCryption.encrypt(_str).trim();
		}
		catch (RuntimeException re) {
			throw new RuntimeException("error occurred while encrypting following string.. '" + _str + "' original error : " + re.toString());
		}
		finally {
			_str = null;
		}
	}



	/**
	*
	* 원본 String 을 지정된 길이로 반환한다. _iLength 가 양수이면 왼쪽에, 음수이면 오른쪽에 
	* 지정된 캐릭터로 채우고, 길이보다 길면 자른다.
	*
	* @param _sValue 변경할 스트링
	* @param _iLength 길이 (음수이면 오른쪽에 채움)
	* @param _cFill 채울 캐릭터
	*
	* @return The formatted string
	*/
	public static String format(String _sValue, int _iLength, char _cFill) {
		boolean bDirection = true; // true:left, false : right
		StringBuffer sbValue = null;
		try {
			// A negative _iLength selects right padding and its absolute value is the target
			// length. Examples: format("7", 2, '0') gives "07", format("ab", -4, '*') gives
			// "ab**", and both format("abcdef", 3, 'x') and format("abcdef", -3, 'x') give "abc",
			// since truncation always keeps the leftmost characters. Integer.MIN_VALUE stays
			// negative under Math.abs, so setLength then throws.
			if (_iLength < 0) {
				bDirection = false;
				_iLength = Math.abs(_iLength);
			}
			
			// A null _sValue throws NullPointerException here.
			StringBuffer buffer = new StringBuffer(_sValue);
			if ( _iLength > buffer.toString().length() ) {
				int iSize = _iLength - buffer.toString().length();
				if (bDirection) {
					for (int i=0; i<iSize; i++) {
						// Left padding inserts one fill character at index 0 per missing position,
						// so two inserts turn "7" into "007" for length 3.
						buffer.insert(0, _cFill);
					}
				}
				else {
					for (int i=0; i<iSize; i++) {
						buffer.append(_cFill);
					}
				}
			}
			else if (_iLength < buffer.toString().length()) {
				buffer.setLength(_iLength);
			}
			return buffer.toString();
		} finally {
			sbValue = null;
			_sValue  = null;
		}
	}
	/**
	*
	* 두 날짜 사이의 밀리세컨드 간격을 long 타입으로 리턴한다.
	*
	* @param _dFrom Start date
	* @param _dTo End date
	*
	* @return 두 날짜 사이의 distance (milisec).
	*/
	public static long getElapsedMillis(Date _dFrom, Date _dTo) {
		// Returns _dTo minus _dFrom in milliseconds, negative when _dTo is earlier; a null date
		// throws NullPointerException.
		try {
			return _dTo.getTime() - _dFrom.getTime(); // in miliseconds
		}
		finally {
			_dFrom = null;
			_dTo = null;
		}
	}

	/**
	* 
	* 두 날짜를 인자로 받아 사이 간격을 시분초(HHmmss) 로 표현 해서 리턴한다. 
	*
	*
	* @param _dFrom 시작 날짜
	* @param _dTo End date
	*
	* @return HHmmss format string
	*/
	public static String getElapsedHHmmss(Date _dFrom, Date _dTo) {
		try {
		// Whole seconds come from truncating division and are split into hours, minutes and
		// seconds, each zero-padded to two digits by format. Example: 3,725,000 ms is 3725 s, i.e.
		// 1 h 2 min 5 s, giving "010205"; 1,999 ms gives "000001".
		long lElapsedSec = getElapsedMillis(_dFrom, _dTo) / 1000L;
		long lHH = lElapsedSec / 3600L;
		int imm = (int)((lElapsedSec / 60L) % 60L);
		int iss = (int)(lElapsedSec % 60L);
		
		// 99시간이 넘은 경우
		if (lHH > 99L) {
			lHH = 99L; imm = 59; iss = 59;
		}
		
		return new StringBuilder().append(format(String.valueOf(lHH), 2, '0')).append(format(String.valueOf(imm), 2, '0')).append(format(String.valueOf(iss), 2, '0')).toString();
		}
		finally {
			_dFrom = null;
			_dTo = null;
		}
	}
	
	/**
	 * Builds a map from each comma-separated entry of Config.getMsgSeqList() to "msg" and of
	 * Config.getFileSeqList() to "file", logging every entry. Entries are not trimmed, so "4, 5"
	 * stores the key " 5"; an entry present in both lists ends up as "file" because the file list
	 * is put last. A null list throws NullPointerException.
	 */
	public static Hashtable initMsgType() {

		String sMsgSeq = Config.getMsgSeqList();
		String sFileSeq = Config.getFileSeqList();

		Hashtable hMsgSeqList = new Hashtable();
		StringTokenizer st1 = new StringTokenizer(sMsgSeq, ",");
		StringTokenizer st2 = new StringTokenizer(sFileSeq, ",");

		String sTmp = null;
		while (st1.hasMoreTokens()) {
			sTmp = st1.nextToken();
			logger.info(" -> TCP/IP : " + sTmp);
			hMsgSeqList.put(sTmp, "msg");
		}

		while (st2.hasMoreTokens()) {
			sTmp = st2.nextToken();
			logger.info(" -> FILE : "+sTmp);
			hMsgSeqList.put(sTmp, "file");
		}
		return hMsgSeqList;
	}

	/**
	 * Classifies a job number against fixed lists: 4 to 10 give "default", 11 to 19 give "file",
	 * anything else null. Example: 12 passes the whole first list without a match, then matches in
	 * the second and returns "file". Every comparison is logged at info level, so one call writes
	 * at most 16 comparison lines plus the result line.
	 */
	public static String interfaceMsgType2(int _jobNo){
		String sMsgSeq = "4,5,6,7,8,9,10";
		String sFileSeq = "11,12,13,14,15,16,17,18,19";
		String msgType = null;

		StringTokenizer st1 = new StringTokenizer(sMsgSeq, ",");
		StringTokenizer st2 = new StringTokenizer(sFileSeq, ",");

		String sJobNo = String.valueOf(_jobNo);
		
		String sTmp = null;
		while (st1.hasMoreTokens()) {
			sTmp = st1.nextToken();
			logger.info(sJobNo +"   ;   "+sTmp);
			if(sJobNo.equals(sTmp))
			{
				msgType ="default";
				break;
			}
		}

		// The second list is scanned even after a match in the first; because the two lists share
		// no numbers, a first-list match is never overwritten.
		while (st2.hasMoreTokens()) {
			sTmp = st2.nextToken();
			logger.info(sJobNo +"   |   "+sTmp);
			if(sJobNo.equals(sTmp))
			{
				msgType ="file";
				break;
			}
		}
		logger.info(" msgType : "+msgType);
		return msgType;
	}
	
	
	/**
	 * Runs the caller's complete SQL text and returns the first column of every row as a
	 * comma-separated list of single-quoted values, e.g. rows A and B give "'A','B'" and no rows
	 * give "". Nothing is thrown: an SQLException is logged, any other Throwable is dropped, and
	 * in either case the values gathered so far are returned. Cleanup follows the catch blocks
	 * rather than a finally, and is reached because every throwable is caught.
	 */
	public static String inspectIFtable(iConnection _con, String _inspectsql){
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String sSvcCdList = "";
		boolean isFirst =true;
		try{
			
			trace("inspectIFtable SQL : " + _inspectsql + Config.getSqlOption());
			pstmt = _con.prepareStatement( _inspectsql);
			rs = pstmt.executeQuery();
			
			while (rs.next()) {
				if(isFirst)
				{
					sSvcCdList = "'"+rs.getString(1)+"'";
					isFirst =false;
				}else{
					sSvcCdList = sSvcCdList + ",'"+rs.getString(1)+"'";
				}
			}

			trace("inspectIFtable : waiting service cd ... " + sSvcCdList );
		}
		catch (SQLException ex){
			logger.error(ex.toString(), ex);
		}	
		catch (Throwable e){
		}
		
		// On SYBASE a commit follows the query whether or not it succeeded; a commit failure is
		// ignored.
		if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
			try { _con.commit();} catch (Exception ee) {}
		}
		try {
			if (rs != null)
				rs.close();
		}
		catch (Exception ignore) {
		}
		rs = null;
		
		try {
			if (pstmt != null)
				pstmt.close();
		}
		catch (Exception ignore) {
		}
		pstmt = null;
		_con = null;
		
		return sSvcCdList;
		
	}

	
	/**
	 * Writes an info message prefixed "[Util]" only when Config.isTrace() is set; callers still
	 * build the message text either way.
	 */
	private static void trace(String _s) {
		if (Config.isTrace()) {
			logger.info("[Util] " + _s);
		}
	}
	

	
	/**
	*
	* IF JOB 이 실행 가능한 경우인지를 리턴한다.
	*/
	public static boolean inspectIFtable2(iConnection _con, String _inspectsql) {
		// Returns true when the caller's query yields at least one row, and false when it yields
		// none or fails for any reason; SQLException is logged and other throwables are dropped.
		// Only the first row is fetched.
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		boolean bInfoTableInspect = false;
		try {
			pstmt = _con.prepareStatement(_inspectsql);
			rs = pstmt.executeQuery();
			bInfoTableInspect = rs.next();
		}
		catch (SQLException ex) {
			logger.error(ex.toString(), ex);
		}
		catch (Throwable e) {
		}

		if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
			try {
				_con.commit();
			}
			catch (Exception ee) {
			}
		}
		try {
			if (rs != null) {
				rs.close();
			}
		}
		catch (Exception ignore) {
		}
		rs = null;

		try {
			if (pstmt != null) {
				pstmt.close();
			}
		}
		catch (Exception ignore) {
		}

		pstmt = null;
		_con = null;
		return bInfoTableInspect;
	}
	
	
	
	/**
	 * Maps a one-letter channel code to its name: "M" EMAIL, "S" SMS, "F" FAX, "T" MMS. Any other
	 * code logs a message and returns null; a null code throws NullPointerException.
	 */
	public static String searchChannelType(String _cType){
		String sChnnelType=null;
		if (_cType.equals("M")) {
			sChnnelType="EMAIL";
		} else if (_cType.equals("S")) {
			sChnnelType="SMS";
		} else if (_cType.equals("F")) {
			sChnnelType="FAX";
		} else if (_cType.equals("T")) {
			sChnnelType="MMS";
		} else {
			logger.info(" * no search chennel type failed....");
		} 
		
		return sChnnelType;
	}
	
	//Job 의 세그먼트에 해당하는 Key필드명을  NVSEMANTIC 테이블에서 조회한다.
	public static String getKeyFieldBySemantic (iConnection _con, Job _job){
		// Returns the trimmed FIELD_NM of the first row with FIELD_KEY 'K' for the job's segment,
		// or null when there is no such row or the lookup fails. Errors are logged, not thrown,
		// and cleanup follows the catch blocks, so the statement and result set are closed on
		// every path.
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String sQuery = null;
		String sKeyColumn = null;  // NVSEMANTIC  ==> FIELD_NM 키가 K인 것 (에서 테이터 조회함)
		try {
			sQuery = "SELECT FIELD_NM FROM NVSEMANTIC WHERE FIELD_KEY = 'K' AND SEGMENT_NO = ? " ;
			pstmt = _con.prepareStatement (sQuery);
			pstmt.setInt(1, _job.getSegmentNo());
			logger.info(pstmt.toString());
			rs = pstmt.executeQuery();

			if (rs.next()) {
				sKeyColumn = rs.getString2(1).trim() ;
			}
			logger.info("* sKeyColumn : " + sKeyColumn);
		}
		catch (Exception e) {
			logger.error(e.toString(), e);
		}catch (Throwable e) {
		}
		try {
			if (rs != null){
				trace("  getKeyFieldBySemantic:rs.close()");
				rs.close();
			}
		}
		catch (Exception ignore) {
		}
		
		try {
			if (pstmt != null) {
				trace("  getKeyFieldBySemantic:pstmt.close()");
				pstmt.close();
			}
		}	catch (Exception ignore) {
		}
		
		pstmt = null;
		rs = null;
		_con = null;
		return sKeyColumn;
	}
	
	/**
	 * Encrypts with the key from Config.getDesKey() through xCryption and trims the output. Any
	 * exception is logged and turned into a null return, so callers must treat null as failure.
	 */
	public static String getDesEncryptedString(String _str){
		try {
			String crypt = com.ralbefen.common.xutil.cryption.xCryption.encrypt(Config.getDesKey(),_str ).trim();
			return crypt;
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			return null;
		}
	}
	
	
	/**
	 * Loads the JDBC driver class named in Config, then opens a connection to the configured URL
	 * through DriverManager. Any failure, including an unknown driver class, is logged and yields
	 * null, so callers must check for null before use and release the connection with
	 * closeDerbyConnection.
	 */
	public static Connection  getDerbyConnection() {
		Connection javadbCon = null;
		
		String  javadbDriver = Config.getJdbcDerbyDriver();
		String	javadbURL = Config.getJdbcDerbyUrl();
		
		try {
            logger.info("JavaDB Connection...");
            Class.forName(javadbDriver);
            javadbCon = DriverManager.getConnection(javadbURL);
            logger.info("Success!");
        } catch (Exception e) {
        	logger.info("JavaDB Connection Failed");
        	logger.error(e.toString(), e);
        }
		return javadbCon;
	}
	
	/**
	 * Closes the connection if present and logs a closed message even when it was null; close
	 * failures are logged rather than thrown.
	 */
	public static void closeDerbyConnection(Connection javadbCon) {
		try
        {
            if (javadbCon != null){
                javadbCon.close();
            }
            logger.info("JavaDB Connection Closed");
        }catch(Exception e){

        	logger.info("JavaDB Connection Close Failed");
        	logger.error(e.toString(), e);
        }
    }
	/**
	 * Closes the connection and then the statement when each is present; any failure is logged
	 * rather than thrown.
	 */
	public static void closeDerbyConnection(Connection javadbCon,PreparedStatement javadbPstmt) {
		try
        {
            if (javadbCon != null){
                javadbCon.close();
            }
            if (javadbPstmt != null){
                javadbPstmt.close();
            }
            logger.info("JavaDB Connection Closed");
        }catch(Exception e){
        	logger.info("JavaDB Connection Close Failed");
        	logger.error(e.toString(), e);
        }
    }
	

	/**
	 * Inserts the initial result row through the given plain JDBC connection: type "EM" targets
	 * NVSENDRESULT keyed by CAMPAIGN_NO, any other type NVECARESENDRESULT keyed by ECARE_NO, with
	 * the same 'XW' status, placeholder end values and zero counters as the iConnection inserts.
	 * The statement is closed here, but the connection is neither committed nor closed; both stay
	 * with the caller. A null _type throws NullPointerException before anything is prepared.
	 */
	public static int insertDerbyIntoSENDRESULT(Connection _javadbCon, String _type, int _iServiceNo, long _lResultSeq, 
			String _sStartDt, String _sStartTm)
			throws SQLException {
		PreparedStatement javadbPstmt = null;
		int cnt = 0;
		try {
			if (_type.equals("EM")){
				javadbPstmt = _javadbCon.prepareStatement("insert into NVSENDRESULT (CAMPAIGN_NO, RESULT_SEQ, RESULT_STS, START_DT"
						+ ",START_TM,END_DT,END_TM,SEND_CNT,SUCCESS_CNT,UNKNOWN_USER_CNT, UNKNOWN_HOST_CNT, SMTP_EXCEPT_CNT"
						+ ", NO_ROUTE_CNT, REFUSED_CNT,ETC_EXCEPT_CNT,INVALID_ADDRESS_CNT) "
						+ "VALUES (?,?,'XW',?,?,'00000000','000000',0,0,0,0,0,0,0,0,0)");
			}else{
				javadbPstmt = _javadbCon.prepareStatement("insert into NVECARESENDRESULT (ECARE_NO, RESULT_SEQ, RESULT_STS, START_DT"
						+ ",START_TM,END_DT,END_TM,SEND_CNT,SUCCESS_CNT,UNKNOWN_USER_CNT, UNKNOWN_HOST_CNT, SMTP_EXCEPT_CNT"
						+ ", NO_ROUTE_CNT, REFUSED_CNT,ETC_EXCEPT_CNT,INVALID_ADDRESS_CNT) "
						+ "VALUES (?,?,'XW',?,?,'00000000','000000',0,0,0,0,0,0,0,0,0)");
			}
			javadbPstmt.setInt(1, _iServiceNo);
			javadbPstmt.setLong(2, _lResultSeq);
			javadbPstmt.setString(3, _sStartDt);
			javadbPstmt.setString(4, _sStartTm);
			cnt = javadbPstmt.executeUpdate();
			return cnt;
		} catch(SQLException e){
			throw e;
		}finally {
			try {
				if (javadbPstmt != null)
					javadbPstmt.close();
			}
			catch (Exception e2) {
			}
			_javadbCon = null;
			_sStartDt = null;
			_sStartTm = null;
		}
	}
	
	/**
	 * Same lookup as getResultSeqFromNVSENDRESULT against XVSENDRESULT; -1 means no row.
	 */
	public static long getResultSeqFromXVSENDRESULT(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			pstmt = _con.prepareStatement("select RESULT_SEQ from XVSENDRESULT where CAMPAIGN_NO=?");
			pstmt.setInt(1, _iCampaignNo);
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				return -1L;
			}
			return Long.parseLong(rs.getString2("RESULT_SEQ").trim());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}

			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
			}

			rs = null;
			pstmt = null;
			_con = null;
		}
	}
	
	/**
	 * XVSENDRESULT counterpart of insertIntoNVSENDRESULT, with identical initial values and the
	 * SYBASE-only commit in finally.
	 */
	public static int insertIntoXVSENDRESULT(iConnection _con, int _iCampaignNo
			, long _lResultSeq
			, String _sStartDt, String _sStartTm)
			throws SQLException {
		iPreparedStatement pstmt = null;
		int cnt = 0;
		try {
			pstmt = _con.prepareStatement("insert into XVSENDRESULT (CAMPAIGN_NO, RESULT_SEQ, RESULT_STS, START_DT"
					+ ",START_TM,END_DT,END_TM,SEND_CNT,SUCCESS_CNT,UNKNOWN_USER_CNT, UNKNOWN_HOST_CNT, SMTP_EXCEPT_CNT"
					+ ", NO_ROUTE_CNT, REFUSED_CNT,ETC_EXCEPT_CNT,INVALID_ADDRESS_CNT) "
					+ "VALUES (?,?,'XW',?,?,'00000000','000000',0,0,0,0,0,0,0,0,0)");
			pstmt.setInt(1, _iCampaignNo);
			pstmt.setLong(2, _lResultSeq);
			pstmt.setString(3, _sStartDt);
			pstmt.setString(4, _sStartTm);
			cnt = pstmt.executeUpdate();
			return cnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception ee) {}
			}
			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2){
			}
			pstmt = null;
			_con = null;
			_sStartDt = null;
			_sStartTm = null;
		}
	}


	/**
	 * Resets the XVSENDRESULT row for the campaign and RESULT_SEQ pair, mirroring
	 * updateNVSENDRESULT; 0 means the pair is absent.
	 */
	public static int updateXVSENDRESULT(iConnection _con, int _iCampaignNo
			, long _lResultSeq
			, String _sStartDt, String _sStartTm)
			throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update XVSENDRESULT set RESULT_STS='XW', START_DT=?, START_TM=?"
					+ ", END_DT='00000000', END_TM='000000', SEND_CNT=0, SUCCESS_CNT=0, UNKNOWN_USER_CNT=0"
					+ ", UNKNOWN_HOST_CNT=0, SMTP_EXCEPT_CNT=0, NO_ROUTE_CNT=0, REFUSED_CNT=0, ETC_EXCEPT_CNT=0"
					+ ", INVALID_ADDRESS_CNT=0 where CAMPAIGN_NO=? and RESULT_SEQ=?");
			pstmt.setString(1, _sStartDt);
			pstmt.setString(2, _sStartTm);
			pstmt.setInt(3, _iCampaignNo);
			pstmt.setLong(4, _lResultSeq);
			int cnt = pstmt.executeUpdate();
			return cnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2){
			}

			pstmt = null;
			_con = null;
			_sStartDt = null;
			_sStartTm = null;
		}
	}
	/**
	 * XVCAMPAIGN counterpart of updateNVCAMPAIGN_SendingModeReal, writing SENDING_MODE 'R'.
	 */
	public static int updateXVCAMPAIGN_SendingModeReal(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update XVCAMPAIGN set SENDING_MODE='R' where CAMPAIGN_NO=?");
			pstmt.setInt(1, _iCampaignNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2){
			}
			pstmt = null;
			_con = null;
		}
	}
	
	/**
	 * Writes SENDING_MODE 'P' in XVCAMPAIGN, mirroring updateNVCAMPAIGN_SendingModePause.
	 */
	public static int updateXVCAMPAIGN_SendingModePause(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update XVCAMPAIGN set SENDING_MODE='P' where CAMPAIGN_NO=?");
			pstmt.setInt(1, _iCampaignNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2){
			}
			pstmt = null;
			_con = null;
		}
	}
	

	/**
	 * Unconditional status write on XVCAMPAIGN, mirroring updateCAMPAIGN_STS.
	 */
	public static int updateXVCAMPAIGN_STS(iConnection _con, String _sSts, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update XVCAMPAIGN set CAMPAIGN_STS=? where CAMPAIGN_NO=?");
			pstmt.setString(1, _sSts);
			pstmt.setInt(2, _iCampaignNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try {_con.commit();}catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2) {
			}
			pstmt = null;
			_sSts = null;
			_con = null;
		}
	}		
	

	/**
	 * Sets DIVIDE_JOB_STS and DIVIDE_SEND_SEQ together on XVCAMPAIGN, mirroring
	 * updateCAMPAIGNDIVIDEINFO_STS.
	 */
	public static int updateXVCAMPAIGNDIVIDEINFO_STS(iConnection _con, String _sSts, int _iDivideJobSeq, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update XVCAMPAIGN set DIVIDE_JOB_STS=?, DIVIDE_SEND_SEQ = ? where CAMPAIGN_NO=?");
			pstmt.setString(1, _sSts);
			pstmt.setInt(2, _iDivideJobSeq);
			pstmt.setInt(3, _iCampaignNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();} catch (Exception ee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2) {
			}
			pstmt = null;
			_sSts = null;
			_con = null;
		}
	}
	

	/**
	 * Existence check for the campaign and RESULT_SEQ pair in XVSENDRESULT, mirroring
	 * hasRecordInNVSENDRESULT.
	 */
	public static boolean hasRecordInXVSENDRESULT(iConnection _con, int _iCampaignNo, long _lResultSeq) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			pstmt = _con.prepareStatement("select CAMPAIGN_NO from XVSENDRESULT where CAMPAIGN_NO=? and RESULT_SEQ=?");
			pstmt.setInt(1, _iCampaignNo);
			pstmt.setLong(2, _lResultSeq);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				return true;
			}
			else {
				return false;
			}
		}
		finally {
			try {
				if (rs != null)
					rs.close();
			}
			catch (Exception e2) {

			}
			try {
				if (pstmt != null)
					pstmt.close();
			}catch (Exception e2) {
			}
			rs = null;
			pstmt = null;
			_con = null;
		}
	}
	

	/**
	 * Conditional S-or-O to R transition on XVCAMPAIGN; as in updateNVCAMPAIGN_SO2R, a return of 0
	 * means the campaign was missing or in another status and nothing changed.
	 */
	public static int updateXVCAMPAIGN_SO2R(iConnection _con, int _iCampaignNo, String _sStartDt, String _sStartTm)
			throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update XVCAMPAIGN set CAMPAIGN_STS='R', SENDSTART_DT=?, SENDSTART_TM=? where CAMPAIGN_NO=? and ( CAMPAIGN_STS='S' or CAMPAIGN_STS='O' )");
			pstmt.setString(1, _sStartDt);
			pstmt.setString(2, _sStartTm);
			pstmt.setInt(3, _iCampaignNo);
			int iCnt = pstmt.executeUpdate();
			return iCnt;
		}
		finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try { _con.commit();}	catch (Exception eee) {}
			}

			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2){
			}
			pstmt = null;
			_con = null;
			_sStartDt = null;
			_sStartTm = null;
		}
	}
	
	
	/**
	*	실시간 메일 테이블 업데이트
	*
	* @param _con
	* @param seq
	* @param aid
	* @param sts
	*/
	public static int updateECRealIFMPS(iConnection _con, String seq , int aid , String sts) {
		// Sets SEND_YN to sts on the NVREALTIMEINFO row matching seq and aid and returns the
		// changed row count. Any exception is logged with a fixed message and turned into -1; the
		// SYBASE commit still runs in finally.
		iPreparedStatement pstmt = null;
		try {
			String updateQuery = " UPDATE NVREALTIMEINFO "
					+ " SET SEND_YN = ?"
					+ " WHERE SEQ = ? AND AID = ? ";
			
			pstmt = _con.prepareStatement(updateQuery);
			pstmt.setString(1, sts);
			pstmt.setString(2, seq);
			pstmt.setInt(3, aid);
			logger.info("RealIFMPS UPDATE "+ sts);
			return pstmt.executeUpdate();
		} catch (Exception e) {
			logger.error("RealIFMPS UPDATE ERROR");
			return -1;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try {_con.commit();} catch (Exception ee) {}
			}

			try {
				if(pstmt != null) pstmt.close();
			} catch (Exception e1){}
		}
	}

	

	
	/**
	*	실시간 메일 테이블 업데이트
	*
	* @param _con
	* @param _svc_id
	* @param _seq
	* @param _resultSeq 
	* @param _sts
	*/
	public static int updateECRealIFAccept(iConnection _con, String _svc_id , String _seq , long _resultSeq, String _sts) {
		// Sets SEND_FG and RESULT_SEQ together on the NVREALTIMEACCEPT row keyed by SVC_ID and
		// SEQ; the log line labels the service id as AID. Any exception is printed, logged and
		// turned into -1, so callers test for a negative count instead of catching.
		iPreparedStatement pstmt = null;
		try {
			String updateQuery = " UPDATE NVREALTIMEACCEPT "
					+ " SET SEND_FG = ?, RESULT_SEQ = ?"
					+ " WHERE SVC_ID = ? AND SEQ = ? ";
			
			pstmt = _con.prepareStatement(updateQuery);
			pstmt.setString(1, _sts);
			pstmt.setLong(2, _resultSeq);
			pstmt.setString(3, _svc_id);
			pstmt.setString(4, _seq);
			logger.info("RealIFAccept UPDATE : AID="+_svc_id + ", Seq="+_seq + ", resultSeq="+_resultSeq);
			return pstmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("RealIFAccept UPDATE ERROR");
			return -1;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try {_con.commit();} catch (Exception ee) {}
			}

			try {
				if(pstmt != null) pstmt.close();
			} catch (Exception e1){}
		}
	}
	
	/**
	*	실시간 메일 테이블에 ResultSeq 업데이트(NVREALTIMEACCEPT)
	*
	* @param _con
	* @param _svc_id
	* @param _seq
	* @param _resultSeq 
	*/
	public static int updateResultSeqECRealIFAccept(iConnection _con, String _svc_id , String _seq , long _resultSeq) {
		// Writes only RESULT_SEQ on the same NVREALTIMEACCEPT key, leaving SEND_FG as it is;
		// errors yield -1 as in updateECRealIFAccept.
		iPreparedStatement pstmt = null;
		try {
			String updateQuery = " UPDATE NVREALTIMEACCEPT "
					+ " SET RESULT_SEQ = ?"
					+ " WHERE SVC_ID = ? AND SEQ = ? ";
			
			pstmt = _con.prepareStatement(updateQuery);
			pstmt.setLong(1, _resultSeq);
			pstmt.setString(2, _svc_id);
			pstmt.setString(3, _seq);
			logger.info("RealIFAccept ResultSeq UPDATE : AID="+_svc_id + ", Seq="+_seq + ", resultSeq="+_resultSeq);
			return pstmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("RealIFAccept ResultSeq UPDATE ERROR");
			return -1;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try {_con.commit();} catch (Exception ee) {}
			}

			try {
				if(pstmt != null) pstmt.close();
			} catch (Exception e1){}
		}
	}
	
	/**
	 * Stores TARGET_CNT on the result row chosen by _client: "EM" NVSENDRESULT by CAMPAIGN_NO,
	 * "EB" NVBILLSENDRESULT by BILL_NO, "ER" NVEBR_SENDRESULT by EBRANCH_NO, any other value
	 * NVECARESENDRESULT by ECARE_NO. Although it declares Exception, every failure, a null _client
	 * included, is logged and returned as -1. No commit is issued here on any server type.
	 */
	public static int updateTargetCnt(iConnection _con, String _client, int _ino, long _resultSeq,
			int _targetCnt) throws Exception {
		iPreparedStatement pstmt = null;
		String updateQuery = null;
		try {
			if (_client.equals("EM")) {
				updateQuery = "UPDATE NVSENDRESULT SET TARGET_CNT = ? "
						+ " WHERE CAMPAIGN_NO = ? "
						+ " AND RESULT_SEQ = ?";
			} else if (_client.equals("EB")) {
				updateQuery = "UPDATE NVBILLSENDRESULT SET TARGET_CNT = ? "
						+ " WHERE BILL_NO = ? "
						+ " AND RESULT_SEQ = ?";
			} else if(_client.equals("ER")){
				updateQuery = "UPDATE NVEBR_SENDRESULT SET TARGET_CNT = ? "
						+ " WHERE EBRANCH_NO = ? "
						+ " AND RESULT_SEQ = ?";
			}else {
				updateQuery = "UPDATE NVECARESENDRESULT "
						+ " SET TARGET_CNT = ? "
						+ " WHERE ECARE_NO = ? "
						+ " AND RESULT_SEQ = ?";
			}
			
			pstmt = _con.prepareStatement(updateQuery);
			pstmt.setInt(1, _targetCnt);
			pstmt.setInt(2, _ino);
			pstmt.setLong(3, _resultSeq);
			return pstmt.executeUpdate();
		} catch (Exception e) {
			logger.error("TARGET COUNT UPDATE ERROR - [CLIENT : " + _client + ", <EM|EC>NO : " + _ino + ", RESULT_SEQ : " + _resultSeq, e);
			return -1;
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2) {
			}
			pstmt = null;
		}
	}
	
	
	/**
	 * Returns TEMPLATE_CONT of the survey, or null when there is no row. Any exception from setup,
	 * query or read is replaced by a generic Exception saying the template lookup failed, without
	 * the original attached. The result set and both statements are closed in finally.
	 */
	public static String getSurveyTem(iConnection _con, int surveyNo) throws Exception {
		iPreparedStatement pstmt = null;
		iStatement stmt = null;
		iResultSet rs = null;
		String sDbServer = Config.getDbServer();
		String query = null;
		
		try {
			// On SYBASE a separate statement first raises the session's text size setting, so a
			// long template is returned up to that size instead of being cut at the server's
			// default.
			if (sDbServer.equalsIgnoreCase("SYBASE")) {
				stmt = _con.createStatement();
				stmt.execute("set textsize 2000000");
			}
			query =  " SELECT TEMPLATE_CONT FROM NVSURVTEMP WHERE SURVEY_NO = ?  ";
			if (sDbServer.equalsIgnoreCase("SYBASE")) {
				// Config.getSqlOption0() is appended to the query text only on SYBASE, after the
				// placeholder, so it must form a valid query tail.
				query += Config.getSqlOption0();
			}
			pstmt = _con.prepareStatement(query);
			pstmt.setInt(1, surveyNo);
			rs = pstmt.executeQuery();
			
			if(!rs.next()){
				return null;
			}
			return rs.getString(1);
		} catch(Exception e) {
			throw	new Exception(" - survey template get error ");
		} finally {
			try {
				if (rs != null)
					rs.close();
			}
			catch (Exception e2) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e2) {
			}
			try {
				if (stmt != null)
					stmt.close();
			}
			catch (Exception e2) {
			}
			rs = null;
			pstmt = null;
			stmt = null;
		}
	}
	
	//설문조사 콘텐츠에 더해 줄 CODE
	public static String surveyAppendCode(String surveyTemp, String handlerType) {
		// Prepends a template line that binds record from context: when handlerType is "G" the
		// line declares record with the full TextReader class name, otherwise it assigns it
		// untyped. A null handlerType throws NullPointerException, and a null surveyTemp is
		// appended as the text "null".
		if (handlerType.equals("G")) {
			return "<%com.ralbefen.ASE.agent.util.TextReader record = context.get(\"record\")%>" + surveyTemp;
		}
		
		return "<%record = context.get(\"record\")%>" + surveyTemp;
	}
	
	
	// 이메일주소가 주요 도메인(Major Domain) 인지를  확인
	public static String checkMajorDomain(String sUserEmail) {
		String domain = "";
		// 이메일 주소 이상할 경우
		if (sUserEmail.length() != sUserEmail.getBytes().length || sUserEmail.indexOf("@") <= 0 || sUserEmail.indexOf(",") != -1 || sUserEmail.indexOf("\"") != -1
			|| sUserEmail.indexOf("'") != -1 || sUserEmail.indexOf("<") != -1 || sUserEmail.indexOf(">") != -1
			|| sUserEmail.indexOf("\\") != -1 || sUserEmail.indexOf("/") != -1 || sUserEmail.indexOf(" ") != -1
			|| sUserEmail.indexOf(":") != -1 || sUserEmail.length() - sUserEmail.indexOf("@") <= 3) {
			domain = "";
		} else {
			// The domain is trimmed and lower-cased before lookup, so the keys of
			// Config.getMajorDomain() must be lower-case to match.
			domain = sUserEmail.substring(sUserEmail.indexOf("@") + 1).trim().toLowerCase();
		}

		if (!domain.equals("")) {
			if (Config.getMajorDomain().get(domain) != null) {
				return "m";
			} else {
				return "n";
			}
		}
		return "n";
	}	

}
