/*
 * Static helpers that read and change send-run and status rows for campaigns and ecare messages,
 * pick a live entry from an MtsInfo array, encrypt and decrypt strings, and format small values
 * for logs. Almost every database method prepares one statement on the caller's iConnection, binds
 * parameters, runs it, and closes the statement and any result set in a finally block. When the
 * configured database server is SYBASE, each write and both inspect methods also commit in that
 * finally block, so the commit runs even after a failed statement. The connection stays open and
 * belongs to the caller. The NV and XV method groups run the same SQL against different table
 * prefixes, and the Derby methods use a plain JDBC connection from Config settings instead of
 * iConnection.
 */
package com.ralbefen.lts.util;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.xutil.cryption.xCryption;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.dto.MtsInfo;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Holds no instance state; the only shared mutable state is the rotation cursor behind
 * getMasRotationIndex, which every caller in the JVM shares.
 */
public class LtsUtil {
	/**
	 * Shared log4j logger; println, trace and the error paths all write through it.
	 */
	static Logger logger = Logger.getLogger(LtsUtil.class);
	/**
	 * Next slot getMasRotationIndex tries in round-robin mode. It is read and changed only while
	 * holding m_lockMasIndex, and it is reset to 0 when it falls outside the array passed in.
	 */
	private static int m_iMasIndex = 0;
	/**
	 * Lock object that serializes access to m_iMasIndex across threads.
	 */
	private static Object m_lockMasIndex = new Object();

	/**
	 * Returns the time of day, as HHmmss, that lies _iTerm seconds before _dDate, or "000000" when
	 * that moment falls on an earlier calendar day. The caller therefore never gets a window start
	 * that reaches back across midnight.
	 */
	public static String getTermBeforeTm(Date _dDate, int _iTerm) {
		String sRet = null;
		Date dateBefore = null;
		String sToday = null, sBefore = null;
		try {
			// The 1000L literal makes the multiplication long, so a large _iTerm cannot overflow
			// int milliseconds.
			dateBefore = new Date(_dDate.getTime() - (_iTerm * 1000L));

			sToday = DateUtil.dateToString("yyyyMMdd", _dDate);
			sBefore = DateUtil.dateToString("yyyyMMdd", dateBefore);

			// Example: at 00:10:00 with _iTerm 300, both dates share a yyyyMMdd string and the
			// result is "000500". With _iTerm 900 the earlier moment is on the previous day, so
			// the result is "000000".
			if (sToday.equals(sBefore))
				sRet = DateUtil.dateToString("HHmmss", dateBefore);
			else
				sRet = "000000";
		} finally {
			dateBefore = null;
			sToday = sBefore = null;
			_dDate = null;
		}
		return sRet;
	}

	/**
	 * Never returns an empty string or null: null or "" becomes a single space. Any other value
	 * comes back with each tab, carriage return and line feed turned into a space, so the result
	 * holds no line breaks or tabs.
	 */
	public static String revisionValue(String _str) {
		if (_str == null || _str.equals(""))
			return new String(" ");

		return _str.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * Logs _s at info level with the current HHmmss time and a space in front. Any exception while
	 * formatting or logging is swallowed, so callers never see a failure from here.
	 */
	public static void println(String _s) {
		try {
			logger.info(
					new StringBuffer(DateUtil.dateToString("HHmmss", new Date())).append(" ").append(_s).toString());
		} catch (Exception e) {
			// println Exception. don't care.
		}
	}

	/**
	 * Returns the index of a live MtsInfo entry, or -1 when none is alive or the array is empty.
	 * With rotation off it always returns the first live index. With rotation on it walks from the
	 * shared cursor so that successive calls spread over the live entries.
	 */
	public static int getMasRotationIndex(MtsInfo[] _mia) {
		boolean bMasOn = false;
		try {
			// This scan only proves that some entry is alive. In rotation mode the loop stops at
			// the first live entry and the real choice is made under the lock below.
			for (int i = 0; i < _mia.length; i++) {
				if (_mia[i].m_bAlive) {
					if (!Config.isRotateMas())
						return i;
					bMasOn = true;
					break;
				}
			}
			if (!bMasOn)
				return -1;

			synchronized (m_lockMasIndex) {
				// Guards against a cursor left by an earlier, longer array; without the reset
				// _mia[m_iMasIndex] could go out of bounds.
				if (m_iMasIndex >= _mia.length)
					m_iMasIndex = 0;
				// Visits each slot at most once, starting at the cursor and wrapping around.
				// Example with alive flags [false, true, true] and cursor 0: slot 0 is skipped,
				// slot 1 is returned and the cursor moves to 2. The next call returns 2 and the
				// cursor becomes 0. The call after that skips 0 and returns 1.
				for (int n = 0; n < _mia.length; n++) {
					if (_mia[m_iMasIndex].m_bAlive) {
						int iRet = m_iMasIndex;
						m_iMasIndex = ((m_iMasIndex + 1) % _mia.length);
						return iRet;
					}
					m_iMasIndex = ((m_iMasIndex + 1) % _mia.length);
				}
				// Reached only if every entry went dead between the first scan and this loop.
				return -1;
			}
		} finally {
			_mia = null;
		}
	}

	/**
	 * Spool directory from Config with the platform separator appended, so callers can concatenate
	 * a file name straight onto it.
	 */
	public static String getServerSpoolDir() {
		return new StringBuffer(Config.getServerSpool()).append(File.separator).toString();
	}

	/**
	 * Returns RESULT_SEQ of the first NVSENDRESULT row for the campaign, trimmed and parsed as
	 * long, or -1 when no row exists. A non-numeric value raises NumberFormatException after the
	 * cleanup runs.
	 */
	public static long getResultSeqFromNVSENDRESULT(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			pstmt = _con.prepareStatement("select RESULT_SEQ from NVSENDRESULT where CAMPAIGN_NO=?");
			pstmt.setInt(1, _iCampaignNo);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				return Long.parseLong(rs.getString2("RESULT_SEQ").trim());
			}
			return -1;
		} finally {
			try {
				// If prepareStatement or executeQuery threw, rs is still null here. The resulting
				// NullPointerException is swallowed, so the original SQLException is the one that
				// reaches the caller.
				rs.close();
			} catch (Exception ignore) {
			}
			try {
				pstmt.close();
			} catch (Exception ignore) {
			}

			rs = null;
			pstmt = null;
			_con = null;
		}
	}

	/**
	 * Creates the NVSENDRESULT row for a new run: status 'XW', the given start date and time, end
	 * date and time filled with zeros, and every counter at 0. Returns the insert count.
	 */
	public static int insertIntoNVSENDRESULT(iConnection _con, int _iCampaignNo, long _lResultSeq, String _sStartDt,
			String _sStartTm) throws SQLException {
		iPreparedStatement pstmt = null;
		int cnt = 0;
		Connection javadbCon = null;
		PreparedStatement javadbPstmt = null;
		String sQuery = "";
		try {
			sQuery = "insert into NVSENDRESULT (CAMPAIGN_NO, RESULT_SEQ, RESULT_STS, START_DT,START_TM,END_DT,END_TM,SEND_CNT,SUCCESS_CNT,UNKNOWN_USER_CNT, UNKNOWN_HOST_CNT, SMTP_EXCEPT_CNT, NO_ROUTE_CNT, REFUSED_CNT,ETC_EXCEPT_CNT,INVALID_ADDRESS_CNT) VALUES (?,?,'XW',?,?,'00000000','000000',0,0,0,0,0,0,0,0,0)";

			pstmt = _con.prepareStatement(sQuery);
			pstmt.setInt(1, _iCampaignNo);
			pstmt.setLong(2, _lResultSeq);
			pstmt.setString(3, _sStartDt);
			pstmt.setString(4, _sStartTm);
			cnt = pstmt.executeUpdate();
		} finally {
			// Runs whether or not executeUpdate succeeded. toUpperCase makes the SYBASE check
			// case-insensitive, and a commit failure is ignored.
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			closeDerbyConnection(javadbCon, javadbPstmt);

			pstmt = null;
			_con = null;
			_sStartDt = _sStartTm = null;
		}
		return cnt;
	}

	/**
	 * Resets an existing NVSENDRESULT row to the same initial state that insertIntoNVSENDRESULT
	 * writes. Returns 0 when no row matches the campaign and sequence, so a caller can use
	 * hasRecordInNVSENDRESULT to choose between this and the insert.
	 */
	public static int updateNVSENDRESULT(iConnection _con, int _iCampaignNo, long _lResultSeq, String _sStartDt,
			String _sStartTm) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement(
					"update NVSENDRESULT set RESULT_STS='XW', START_DT=?, START_TM=?, END_DT='00000000', END_TM='000000', SEND_CNT=0, SUCCESS_CNT=0, UNKNOWN_USER_CNT=0, UNKNOWN_HOST_CNT=0, SMTP_EXCEPT_CNT=0, NO_ROUTE_CNT=0, REFUSED_CNT=0, ETC_EXCEPT_CNT=0, INVALID_ADDRESS_CNT=0 "
							+ "where CAMPAIGN_NO=? and RESULT_SEQ=?");

			pstmt.setString(1, _sStartDt);
			pstmt.setString(2, _sStartTm);
			pstmt.setInt(3, _iCampaignNo);
			pstmt.setLong(4, _lResultSeq);

			return pstmt.executeUpdate();
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}
			try {
				pstmt.close();
			} catch (Exception ignore) {
			}

			pstmt = null;
			_con = null;
			_sStartDt = _sStartTm = null;
		}
	}

	/**
	 * Sets SENDING_MODE to 'R' for the campaign and returns the number of rows changed, which is 0
	 * for an unknown campaign number.
	 */
	public static int updateNVCAMPAIGN_SendingModeReal(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVCAMPAIGN set SENDING_MODE='R' where CAMPAIGN_NO=?");

			pstmt.setInt(1, _iCampaignNo);
			return pstmt.executeUpdate();

		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			pstmt = null;
			_con = null;
		}
	}

	/**
	 * Sets SENDING_MODE to 'P' for the campaign, the counterpart of
	 * updateNVCAMPAIGN_SendingModeReal.
	 */
	public static int updateNVCAMPAIGN_SendingModePause(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVCAMPAIGN set SENDING_MODE='P' where CAMPAIGN_NO=?");

			pstmt.setInt(1, _iCampaignNo);
			return pstmt.executeUpdate();
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			pstmt = null;
			_con = null;
		}
	}

	/**
	 * Writes the caller's status code unchecked into CAMPAIGN_STS; any value the column accepts is
	 * stored.
	 */
	public static int updateCAMPAIGN_STS(iConnection _con, String _sSts, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVCAMPAIGN set CAMPAIGN_STS=? where CAMPAIGN_NO=?");

			pstmt.setString(1, _sSts);
			pstmt.setInt(2, _iCampaignNo);

			return pstmt.executeUpdate();
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			pstmt = null;
			_sSts = null;
			_con = null;
		}
	}

	/**
	 * Sets the divide job status and divide sequence on the campaign row in a single statement, so
	 * both columns change together.
	 */
	public static int updateCAMPAIGNDIVIDEINFO_STS(iConnection _con, String _sSts, int _iDivideJobSeq,
			int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement(
					"update NVCAMPAIGN set DIVIDE_JOB_STS=?, DIVIDE_SEND_SEQ = ? where CAMPAIGN_NO=?");

			pstmt.setString(1, _sSts);
			pstmt.setInt(2, _iDivideJobSeq);
			pstmt.setInt(3, _iCampaignNo);

			return pstmt.executeUpdate();
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			pstmt = null;
			_sSts = null;
			_con = null;
		}
	}

	/**
	 * True when at least one NVSENDRESULT row matches both the campaign and the sequence. Query
	 * errors propagate after cleanup and never turn into false.
	 */
	public static boolean hasRecordInNVSENDRESULT(iConnection _con, int _iCampaignNo, long _lResultSeq)
			throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			pstmt = _con.prepareStatement(
					"select CAMPAIGN_NO from NVSENDRESULT where CAMPAIGN_NO=? and RESULT_SEQ=?");
			pstmt.setInt(1, _iCampaignNo);
			pstmt.setLong(2, _lResultSeq);
			rs = pstmt.executeQuery();
			if (rs.next())
				return true;
		} finally {
			try {
				rs.close();
			} catch (Exception ignore) {
			}
			try {
				pstmt.close();
			} catch (Exception ignore) {
			}

			rs = null;
			pstmt = null;
			_con = null;
		}
		return false;
	}

	/**
	 * Moves a campaign to status 'R' and stamps the send start date and time, but only from status
	 * 'S' or 'O'. A return of 0 means the campaign was in some other status or does not exist.
	 * Example: a campaign already in 'R' gives 0 and keeps its earlier start stamp.
	 */
	public static int updateNVCAMPAIGN_SO2R(iConnection _con, int _iCampaignNo, String _sStartDt, String _sStartTm)
			throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement(
					"update NVCAMPAIGN set CAMPAIGN_STS='R', SENDSTART_DT=?, SENDSTART_TM=? where CAMPAIGN_NO=? and ( CAMPAIGN_STS='S' or CAMPAIGN_STS='O' )");
			pstmt.setString(1, _sStartDt);
			pstmt.setString(2, _sStartTm);
			pstmt.setInt(3, _iCampaignNo);

			int iCnt = pstmt.executeUpdate();
			return iCnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			pstmt = null;
			_con = null;
			_sStartDt = _sStartTm = null;
		}
	}

	/**
	 * Ecare counterpart of insertIntoNVSENDRESULT: the same initial row, keyed by ECARE_NO in
	 * NVECARESENDRESULT.
	 */
	public static int insertIntoNVECARESENDRESULT(iConnection _con, int _iEcareNo, long _lResultSeq, String _sStartDt,
			String _sStartTm) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement(
					"insert into NVECARESENDRESULT (ECARE_NO, RESULT_SEQ, RESULT_STS, START_DT,START_TM,END_DT,END_TM,SEND_CNT,SUCCESS_CNT,UNKNOWN_USER_CNT, UNKNOWN_HOST_CNT, SMTP_EXCEPT_CNT, NO_ROUTE_CNT, REFUSED_CNT,ETC_EXCEPT_CNT,INVALID_ADDRESS_CNT) VALUES (?,?,'XW',?,?,'00000000','000000',0,0,0,0,0,0,0,0,0)");
			pstmt.setInt(1, _iEcareNo);
			pstmt.setLong(2, _lResultSeq);
			pstmt.setString(3, _sStartDt);
			pstmt.setString(4, _sStartTm);
			int cnt = pstmt.executeUpdate();
			return cnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			pstmt = null;
			_con = null;
			_sStartDt = _sStartTm = null;
		}
	}

	/**
	 * Ecare counterpart of updateNVSENDRESULT, resetting the NVECARESENDRESULT row for the ecare
	 * and sequence.
	 */
	public static int updateNVECARESENDRESULT(iConnection _con, int _iEcareNo, long _lResultSeq, String _sStartDt,
			String _sStartTm) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement(
					"update NVECARESENDRESULT set RESULT_STS='XW', START_DT=?, START_TM=?, END_DT='00000000', END_TM='000000', SEND_CNT=0, SUCCESS_CNT=0, UNKNOWN_USER_CNT=0, UNKNOWN_HOST_CNT=0, SMTP_EXCEPT_CNT=0, NO_ROUTE_CNT=0, REFUSED_CNT=0, ETC_EXCEPT_CNT=0, INVALID_ADDRESS_CNT=0 "
							+ "where ECARE_NO=? and RESULT_SEQ=?");

			pstmt.setString(1, _sStartDt);
			pstmt.setString(2, _sStartTm);
			pstmt.setInt(3, _iEcareNo);
			pstmt.setLong(4, _lResultSeq);

			int cnt = pstmt.executeUpdate();

			// On SYBASE this commit runs only after a successful update, and the finally block
			// commits again. A failure here propagates, unlike the ignored commit in finally.
			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
				_con.commit();
			}

			return cnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}
			try {
				pstmt.close();
			} catch (Exception ignore) {
			}

			pstmt = null;
			_con = null;
			_sStartDt = _sStartTm = null;
		}
	}

	/**
	 * Writes the caller's status code into ECARE_STS of NVECAREMSG for one ecare number.
	 */
	public static int updateECARE_STS(iConnection _con, String _sSts, int _iEcareNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVECAREMSG set ECARE_STS=? where ECARE_NO=?");

			pstmt.setString(1, _sSts);
			pstmt.setInt(2, _iEcareNo);

			return pstmt.executeUpdate();
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			pstmt = null;
			_sSts = null;
			_con = null;
		}
	}

	/**
	 * Sets SENDING_MODE to 'R' on the ecare message row and returns the rows changed.
	 */
	public static int updateNVECAREMSGReal(iConnection _con, int _iEcareNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVECAREMSG set SENDING_MODE='R' where ECARE_NO=?");

			pstmt.setInt(1, _iEcareNo);

			return pstmt.executeUpdate();
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			pstmt = null;
			_con = null;
		}
	}

	/**
	 * Sets SENDING_MODE to 'P' on the ecare message row, the counterpart of updateNVECAREMSGReal.
	 */
	public static int updateNVECAREMSGPause(iConnection _con, int _iEcareNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update NVECAREMSG set SENDING_MODE='P' where ECARE_NO=?");

			pstmt.setInt(1, _iEcareNo);
			pstmt.toString();

			return pstmt.executeUpdate();
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			pstmt = null;
			_con = null;
		}
	}

	/**
	 * Looks up FIELD_SEQ for a field key within a segment in NVSEMANTIC. Returns the first match
	 * parsed as int, or -1 when there is none.
	 */
	public static int getFieldIndex(iConnection _con, int _iSegmentNo, String _sFieldKey) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			pstmt = _con.prepareStatement(
					"select FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=? and FIELD_KEY = ?");
			pstmt.setInt(1, _iSegmentNo);
			pstmt.setString(2, _sFieldKey);

			rs = pstmt.executeQuery();
			if (rs.next())
				return Integer.parseInt(rs.getString2("FIELD_SEQ").trim());

			return -1;
		} finally {
			try {
				rs.close();
			} catch (Exception ignore) {
			}
			try {
				pstmt.close();
			} catch (Exception ignore) {
			}

			rs = null;
			pstmt = null;
			_con = null;
		}
	}

	/**
	 * Returns the test receivers configured for a user: email addresses for channel "M", fax
	 * numbers for "F", and phone numbers for any other code. Each value is trimmed. Returns null,
	 * not an empty array, when the user has none.
	 */
	public static String[] getTestUsers(iConnection _con, String _sUserId, String _sChannelType) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String sRet = null;
		Vector vRets = null;
		int iSize = 0;
		String[] saEmails = null;

		try {
			// A null _sChannelType throws NullPointerException here, before any statement is
			// prepared.
			if (_sChannelType.equals("M"))
				pstmt = _con.prepareStatement("select TESTRECEIVER_EMAIL from NVTESTUSER where USER_ID=?");
			else if (_sChannelType.equals("F"))
				pstmt = _con.prepareStatement("select TESTRECEIVER_FAX from NVTESTUSER where USER_ID=?");
			else
				pstmt = _con.prepareStatement("select TESTRECEIVER_TEL from NVTESTUSER where USER_ID=?");

			pstmt.setString(1, _sUserId);
			rs = pstmt.executeQuery();

			vRets = new Vector();
			while (rs.next()) {
				sRet = rs.getString2(1).trim();
				vRets.addElement(sRet);
			}

			iSize = vRets.size();
			if (iSize == 0)
				return null; // no test users.

			saEmails = new String[iSize];
			vRets.toArray(saEmails);

			return saEmails;
		} finally {
			try {
				rs.close();
			} catch (Exception ignore) {
			}
			try {
				pstmt.close();
			} catch (Exception ignore) {
			}

			rs = null;
			pstmt = null;
			sRet = null;
			vRets = null;
			saEmails = null;
			_con = null;
			_sUserId = null;
		}
	}

	/**
	 * Like getTestUsers but reads V_NVTESTUSER by campaign number and campaign type. "S" and any
	 * unknown channel code both select TESTRECEIVER_TEL, and null is again the result when there
	 * are no rows.
	 */
	public static String[] getTestUsers2(iConnection _con, int _iCampaignNo, String _sCampaignType,
			String _sChannelType, String _sDbKind) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String sRet = null;
		Vector vRets = null;
		int iSize = 0;
		String[] saEmails = null;
		String sQuery = "";

		try {
			// Reassigned on every branch below, so the null never reaches prepareStatement.
			sQuery = null;
			if (_sChannelType.equals("M"))
				sQuery = "select TESTRECEIVER_EMAIL from V_NVTESTUSER where CAMPAIGN_NO=? and CAMPAIGN_TYPE=?";
			else if (_sChannelType.equals("S"))
				sQuery = "select TESTRECEIVER_TEL from V_NVTESTUSER where CAMPAIGN_NO=? and CAMPAIGN_TYPE=?";
			else if (_sChannelType.equals("F"))
				sQuery = "select TESTRECEIVER_FAX from V_NVTESTUSER where CAMPAIGN_NO=? and CAMPAIGN_TYPE=?";
			else
				sQuery = "select TESTRECEIVER_TEL from V_NVTESTUSER where CAMPAIGN_NO=? and CAMPAIGN_TYPE=?";

			// For SYBASE the configured SQL option text is appended to the query as is, so it must
			// be a valid trailing clause for these selects.
			if (_sDbKind.equals("SYBASE"))
				sQuery += Config.getSqlOption();

			pstmt = _con.prepareStatement(sQuery);
			pstmt.setInt(1, _iCampaignNo);
			pstmt.setString(2, _sCampaignType);

			// Logs the statement's toString through println; what that text contains depends on
			// the iPreparedStatement implementation.
			println(pstmt.toString());

			rs = pstmt.executeQuery();

			vRets = new Vector();
			while (rs.next()) {
				sRet = rs.getString2(1).trim();
				vRets.addElement(sRet);
			}

			iSize = vRets.size();
			if (iSize == 0)
				return null; // no test users.
			saEmails = new String[iSize];
			vRets.toArray(saEmails);

			return saEmails;
		} finally {
			try {
				rs.close();
			} catch (Exception ignore) {
			}
			try {
				pstmt.close();
			} catch (Exception ignore) {
			}

			rs = null;
			pstmt = null;
			sRet = null;
			vRets = null;
			saEmails = null;
			_con = null;
			_sCampaignType = null;
		}
	}

	/**
	 * Decrypts with one of two xCryption routines picked by a Config flag. A RuntimeException is
	 * rethrown as a new RuntimeException whose message holds the input and the original error
	 * text; the original is not attached as its cause.
	 */
	public static String decrypt(String _str) {
		try {
			if (Config.isSamsunglife())
				return xCryption.samsung_decrypt(_str);
			else
				return xCryption.decrypt(_str);
		} catch (RuntimeException re) {
			throw new RuntimeException("error occurred while decrypting following string.. '" + _str
					+ "' original error : " + re.toString());
		} finally {
			_str = null;
		}
	}

	/**
	 * Encrypts with the routine picked by the same flag as decrypt. Only the xCryption.encrypt
	 * path trims its result. Failures are wrapped the same way as in decrypt.
	 */
	public static String encrypt(String _str) {
		try {
			if (Config.isSamsunglife())
				return xCryption.samsung_encrypt(_str);
			else
				return xCryption.encrypt(_str).trim();
		} catch (RuntimeException re) {
			throw new RuntimeException("error occurred while encrypting following string.. '" + _str
					+ "' original error : " + re.toString());
		} finally {
			_str = null;
		}
	}

	/**
	 * Builds a lookup from each comma-separated token in Config's message and file sequence lists
	 * to "msg" or "file". Tokens are not trimmed, so "4, 5" yields the keys "4" and " 5". A token
	 * in both lists ends up as "file" because the file loop runs second.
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
			logger.info(" -> FILE : " + sTmp);
			hMsgSeqList.put(sTmp, "file");
		}

		return hMsgSeqList;
	}

	/**
	 * Classifies a job number from built-in lists: 4 to 10 give "default", 11 to 19 give "file",
	 * and anything else gives null. Example: 12 fails every TCP/IP comparison and then matches
	 * "12" in the file list, so the result is "file". Each comparison is logged at info level.
	 */
	public static String interfaceMsgType2(int _jobNo) {
		String sMsgSeq = "4,5,6,7,8,9,10"; // interface jobSeq TCP/IP
		String sFileSeq = "11,12,13,14,15,16,17,18,19"; // interface jobSeq
														// FILE
		String msgType = null;
		StringTokenizer st1 = new StringTokenizer(sMsgSeq, ",");
		StringTokenizer st2 = new StringTokenizer(sFileSeq, ",");
		String sJobNo = String.valueOf(_jobNo);
		String sTmp = null;

		while (st1.hasMoreTokens()) {
			sTmp = st1.nextToken();
			logger.info(sJobNo + "   ;   " + sTmp);
			if (sJobNo.equals(sTmp)) {
				msgType = "default";
				break;
			}
		}

		while (st2.hasMoreTokens()) {
			sTmp = st2.nextToken();
			logger.info(sJobNo + "   |   " + sTmp);
			if (sJobNo.equals(sTmp)) {
				msgType = "file";
				break;
			}
		}

		logger.info(" msgType : " + msgType);

		return msgType;
	}

	/**
	 * Runs the caller's query and joins the first column of every row into a quoted,
	 * comma-separated list. Example: rows A and B give "'A','B'". No rows or an error give the
	 * empty string or whatever was collected before the error.
	 */
	public static String inspectIFtable(iConnection _con, String _inspectsql) {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String sSvcCdList = "";
		boolean isFirst = true;
		try {
			try {
				trace("inspectIFtable SQL : " + _inspectsql + Config.getSqlOption());
				pstmt = _con.prepareStatement(_inspectsql);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					if (isFirst) {
						sSvcCdList = "'" + rs.getString(1) + "'";
						isFirst = false;
					} else {
						sSvcCdList += ",'" + rs.getString(1) + "'";
					}
				}
				trace("inspectIFtable : waiting service cd ... " + sSvcCdList);
			} catch (SQLException ex) {
				logger.error(ex.getMessage(), ex);
			}
		} catch (Throwable ignore) {
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				rs.close();
			} catch (Exception ignore) {
			}
			try {
				pstmt.close();
			} catch (Exception ignore) {
			}
			rs = null;
			pstmt = null;
			_con = null;
		}
		return sSvcCdList;
	}

	/**
	 * Logs with an "[Util]" prefix only while Config.isTrace() is on; otherwise it does nothing.
	 */
	private static void trace(String _s) {
		if (!Config.isTrace())
			return;
		logger.info("[Util] " + _s);
	}

	/**
	 * True only when the caller's query returns at least one row. Any error is logged or dropped
	 * and leaves false, so a broken query looks the same as an empty table.
	 */
	public static boolean inspectIFtable2(iConnection _con, String _inspectsql) {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		boolean bInfoTableInspect = false;
		try {
			try {
				pstmt = _con.prepareStatement(_inspectsql);
				rs = pstmt.executeQuery();
				bInfoTableInspect = rs.next();
			} catch (SQLException ex) {
				logger.error(ex.getMessage(), ex);
			}
		} catch (Throwable ignore) {
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				rs.close();
			} catch (Exception ignore) {
			}
			try {
				pstmt.close();
			} catch (Exception ignore) {
			}
			rs = null;
			pstmt = null;
			_con = null;
		}
		return bInfoTableInspect;
	}

	/**
	 * Maps channel codes M, S, F and T to EMAIL, SMS, FAX and MMS. Any other code is logged and
	 * gives null, and a null code throws NullPointerException.
	 */
	public static String searchChannelType(String _cType) {
		String sChnnelType = null;
		if (_cType.equals("M"))
			sChnnelType = "EMAIL";
		else if (_cType.equals("S"))
			sChnnelType = "SMS";
		else if (_cType.equals("F"))
			sChnnelType = "FAX";
		else if (_cType.equals("T"))
			sChnnelType = "MMS";
		else {
			logger.info(" * no search chennel type failed....");
		}
		return sChnnelType;
	}

	/**
	 * Returns the trimmed FIELD_NM of the first NVSEMANTIC row marked with FIELD_KEY 'K' for the
	 * job's segment, or null when there is none. Every exception is logged or dropped instead of
	 * thrown.
	 */
	public static String getKeyFieldBySemantic(iConnection _con, Job _job) {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String sQuery = null;
		String sKeyColumn = null;

		try {
			try {
				sQuery = "SELECT FIELD_NM FROM NVSEMANTIC WHERE FIELD_KEY = 'K' AND SEGMENT_NO = ? ";

				pstmt = _con.prepareStatement(sQuery);
				pstmt.setInt(1, _job.getSegmentNo());
				logger.info(pstmt.toString());
				rs = pstmt.executeQuery();
				if (rs.next()) {
					sKeyColumn = rs.getString2(1).trim();
				}
				logger.info("* sKeyColumn : " + sKeyColumn);

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} catch (Throwable ignore) {
		} finally {
			// The null checks here, unlike the other methods, skip close calls on objects that
			// were never created.
			try {
				if (rs != null) {
					trace("  getKeyFieldBySemantic:rs.close()");
					rs.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (pstmt != null) {
					trace("  getKeyFieldBySemantic:pstmt.close()");
					pstmt.close();
				}
			} catch (Exception ignore) {
			}

			pstmt = null;
			rs = null;
			_con = null;
		}

		return sKeyColumn;
	}

	/**
	 * Encrypts with the key from Config.getDesKey() and trims the result. It returns null after
	 * logging any exception, so callers must check for null.
	 */
	public static String getDesEncryptedString(String _str) {
		try {
			String crypt = com.ralbefen.common.xutil.cryption.xCryption.encrypt(Config.getDesKey(), _str).trim();
			return crypt;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Loads the JDBC driver class named in Config and opens a connection to the configured URL. It
	 * returns null after logging if either step fails. The caller owns the connection and must
	 * close it.
	 */
	public static Connection getDerbyConnection() {
		Connection javadbCon = null;
		String javadbDriver = Config.getJdbcDerbyDriver();
		String javadbURL = Config.getJdbcDerbyUrl();
		try {
			// Printed to standard output without a newline, while the outcome goes to the logger.
			System.out.print("JavaDB Connection...");

			Class.forName(javadbDriver);
			javadbCon = DriverManager.getConnection(javadbURL);
			logger.info("Success!");

		} catch (Exception e) {
			logger.error("JavaDB Connection Failed", e);
		}
		return javadbCon;
	}

	/**
	 * Closes the connection if it is not null. It logs "closed" in either case and logs any close
	 * failure instead of throwing it.
	 */
	public static void closeDerbyConnection(Connection javadbCon) {
		try {
			if (javadbCon != null)
				javadbCon.close();
			logger.info("JavaDB Connection Closed");
		} catch (Exception e) {
			logger.error("JavaDB Connection Close Failed", e);
		}
	}

	/**
	 * The connection is closed before the statement. If the connection close throws, the statement
	 * close is skipped and only the error is logged.
	 */
	public static void closeDerbyConnection(Connection javadbCon, PreparedStatement javadbPstmt) {
		try {
			if (javadbCon != null)
				javadbCon.close();
			if (javadbPstmt != null)
				javadbPstmt.close();
			logger.info("JavaDB Connection Closed");
		} catch (Exception e) {
			logger.error("JavaDB Connection Close Failed", e);
		}
	}

	/**
	 * Writes the initial 'XW' result row into a Derby connection: NVSENDRESULT keyed by
	 * CAMPAIGN_NO when _type is "EM", and NVECARESENDRESULT keyed by ECARE_NO for any other type.
	 * There is no commit here, so the row depends on the connection's commit mode; a connection
	 * from getDerbyConnection starts with JDBC's default auto-commit.
	 */
	public static int insertDerbyIntoSENDRESULT(Connection _javadbCon, String _type, int _iServiceNo, long _lResultSeq,
			String _sStartDt, String _sStartTm) throws SQLException {
		PreparedStatement javadbPstmt = null;
		try {
			if (_type.equals("EM"))
				javadbPstmt = _javadbCon.prepareStatement(
						"insert into NVSENDRESULT (CAMPAIGN_NO, RESULT_SEQ, RESULT_STS, START_DT,START_TM,END_DT,END_TM,SEND_CNT,SUCCESS_CNT,UNKNOWN_USER_CNT, UNKNOWN_HOST_CNT, SMTP_EXCEPT_CNT, NO_ROUTE_CNT, REFUSED_CNT,ETC_EXCEPT_CNT,INVALID_ADDRESS_CNT) VALUES (?,?,'XW',?,?,'00000000','000000',0,0,0,0,0,0,0,0,0)");
			else
				javadbPstmt = _javadbCon.prepareStatement(
						"insert into NVECARESENDRESULT (ECARE_NO, RESULT_SEQ, RESULT_STS, START_DT,START_TM,END_DT,END_TM,SEND_CNT,SUCCESS_CNT,UNKNOWN_USER_CNT, UNKNOWN_HOST_CNT, SMTP_EXCEPT_CNT, NO_ROUTE_CNT, REFUSED_CNT,ETC_EXCEPT_CNT,INVALID_ADDRESS_CNT) VALUES (?,?,'XW',?,?,'00000000','000000',0,0,0,0,0,0,0,0,0)");

			javadbPstmt.setInt(1, _iServiceNo);
			javadbPstmt.setLong(2, _lResultSeq);
			javadbPstmt.setString(3, _sStartDt);
			javadbPstmt.setString(4, _sStartTm);
			int cnt = javadbPstmt.executeUpdate();
			return cnt;
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				// If prepareStatement threw, javadbPstmt is null and the resulting
				// NullPointerException is swallowed, so the SQLException rethrown above still
				// reaches the caller.
				javadbPstmt.close();
			} catch (Exception ignore) {
			} // finalize

			_javadbCon = null;
			_sStartDt = _sStartTm = null;
		}
	}

	/**
	 * XV counterpart of getResultSeqFromNVSENDRESULT: the first RESULT_SEQ for the campaign, or -1
	 * when there is none.
	 */
	public static long getResultSeqFromXVSENDRESULT(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			pstmt = _con.prepareStatement("select RESULT_SEQ from XVSENDRESULT where CAMPAIGN_NO=?");
			pstmt.setInt(1, _iCampaignNo);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				return Long.parseLong(rs.getString2("RESULT_SEQ").trim());
			}
			return -1;
		} finally {
			try {
				rs.close();
			} catch (Exception ignore) {
			}
			try {
				pstmt.close();
			} catch (Exception ignore) {
			}

			rs = null;
			pstmt = null;
			_con = null;
		}
	}

	/**
	 * XV counterpart of insertIntoNVSENDRESULT, writing the same initial 'XW' row into
	 * XVSENDRESULT.
	 */
	public static int insertIntoXVSENDRESULT(iConnection _con, int _iCampaignNo, long _lResultSeq, String _sStartDt,
			String _sStartTm) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement(
					"insert into XVSENDRESULT (CAMPAIGN_NO, RESULT_SEQ, RESULT_STS, START_DT,START_TM,END_DT,END_TM,SEND_CNT,SUCCESS_CNT,UNKNOWN_USER_CNT, UNKNOWN_HOST_CNT, SMTP_EXCEPT_CNT, NO_ROUTE_CNT, REFUSED_CNT,ETC_EXCEPT_CNT,INVALID_ADDRESS_CNT) VALUES (?,?,'XW',?,?,'00000000','000000',0,0,0,0,0,0,0,0,0)");
			pstmt.setInt(1, _iCampaignNo);
			pstmt.setLong(2, _lResultSeq);
			pstmt.setString(3, _sStartDt);
			pstmt.setString(4, _sStartTm);
			int cnt = pstmt.executeUpdate();
			return cnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			pstmt = null;
			_con = null;
			_sStartDt = _sStartTm = null;
		}
	}

	/**
	 * XV counterpart of updateNVSENDRESULT. It returns 0 when no XVSENDRESULT row matches the
	 * campaign and sequence.
	 */
	public static int updateXVSENDRESULT(iConnection _con, int _iCampaignNo, long _lResultSeq, String _sStartDt,
			String _sStartTm) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement(
					"update XVSENDRESULT set RESULT_STS='XW', START_DT=?, START_TM=?, END_DT='00000000', END_TM='000000', SEND_CNT=0, SUCCESS_CNT=0, UNKNOWN_USER_CNT=0, UNKNOWN_HOST_CNT=0, SMTP_EXCEPT_CNT=0, NO_ROUTE_CNT=0, REFUSED_CNT=0, ETC_EXCEPT_CNT=0, INVALID_ADDRESS_CNT=0 "
							+ "where CAMPAIGN_NO=? and RESULT_SEQ=?");

			pstmt.setString(1, _sStartDt);
			pstmt.setString(2, _sStartTm);
			pstmt.setInt(3, _iCampaignNo);
			pstmt.setLong(4, _lResultSeq);

			int cnt = pstmt.executeUpdate();
			return cnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}
			try {
				pstmt.close();
			} catch (Exception ignore) {
			}

			pstmt = null;
			_con = null;
			_sStartDt = _sStartTm = null;
		}
	}

	/**
	 * Sets SENDING_MODE to 'R' on the XVCAMPAIGN row and returns the rows changed.
	 */
	public static int updateXVCAMPAIGN_SendingModeReal(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update XVCAMPAIGN set SENDING_MODE='R' where CAMPAIGN_NO=?");

			pstmt.setInt(1, _iCampaignNo);
			int cnt = pstmt.executeUpdate();
			return cnt;

		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			pstmt = null;
			_con = null;
		}
	}

	/**
	 * Sets SENDING_MODE to 'P' on the XVCAMPAIGN row.
	 */
	public static int updateXVCAMPAIGN_SendingModePause(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update XVCAMPAIGN set SENDING_MODE='P' where CAMPAIGN_NO=?");

			pstmt.setInt(1, _iCampaignNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			pstmt = null;
			_con = null;
		}
	}

	/**
	 * Writes the caller's status code into CAMPAIGN_STS of XVCAMPAIGN.
	 */
	public static int updateXVCAMPAIGN_STS(iConnection _con, String _sSts, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement("update XVCAMPAIGN set CAMPAIGN_STS=? where CAMPAIGN_NO=?");

			pstmt.setString(1, _sSts);
			pstmt.setInt(2, _iCampaignNo);
			int cnt = pstmt.executeUpdate();
			return cnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			pstmt = null;
			_sSts = null;
			_con = null;
		}
	}

	/**
	 * Sets the divide job status and divide sequence together on the XVCAMPAIGN row.
	 */
	public static int updateXVCAMPAIGNDIVIDEINFO_STS(iConnection _con, String _sSts, int _iDivideJobSeq,
			int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement(
					"update XVCAMPAIGN set DIVIDE_JOB_STS=?, DIVIDE_SEND_SEQ = ? where CAMPAIGN_NO=?");

			pstmt.setString(1, _sSts);
			pstmt.setInt(2, _iDivideJobSeq);
			pstmt.setInt(3, _iCampaignNo);

			int cnt = pstmt.executeUpdate();
			return cnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			pstmt = null;
			_sSts = null;
			_con = null;
		}
	}

	/**
	 * True when an XVSENDRESULT row matches both the campaign and the sequence. Errors propagate
	 * after cleanup.
	 */
	public static boolean hasRecordInXVSENDRESULT(iConnection _con, int _iCampaignNo, long _lResultSeq)
			throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			pstmt = _con.prepareStatement(
					"select CAMPAIGN_NO from XVSENDRESULT where CAMPAIGN_NO=? and RESULT_SEQ=?");
			pstmt.setInt(1, _iCampaignNo);
			pstmt.setLong(2, _lResultSeq);
			rs = pstmt.executeQuery();
			if (rs.next())
				return true;
		} finally {
			try {
				rs.close();
			} catch (Exception ignore) {
			}
			try {
				pstmt.close();
			} catch (Exception ignore) {
			}

			rs = null;
			pstmt = null;
			_con = null;
		}
		return false;
	}

	/**
	 * Moves an XVCAMPAIGN row from 'S' or 'O' to 'R' and stamps the start date and time. A return
	 * of 0 means the status did not allow the move or the campaign is missing.
	 */
	public static int updateXVCAMPAIGN_SO2R(iConnection _con, int _iCampaignNo, String _sStartDt, String _sStartTm)
			throws SQLException {
		iPreparedStatement pstmt = null;
		try {
			pstmt = _con.prepareStatement(
					"update XVCAMPAIGN set CAMPAIGN_STS='R', SENDSTART_DT=?, SENDSTART_TM=? where CAMPAIGN_NO=? and ( CAMPAIGN_STS='S' or CAMPAIGN_STS='O' )");
			pstmt.setString(1, _sStartDt);
			pstmt.setString(2, _sStartTm);
			pstmt.setInt(3, _iCampaignNo);

			int iCnt = pstmt.executeUpdate();
			return iCnt;
		} finally {
			if (Config.getDbServer().toUpperCase().equals("SYBASE"))
				try {
					_con.commit();
				} catch (Exception ignorable) {
				}

			try {
				pstmt.close();
			} catch (Exception ignore) {
			} // finalize

			pstmt = null;
			_con = null;
			_sStartDt = _sStartTm = null;
		}
	}
}
