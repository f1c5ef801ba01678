/*
 * Runs as a thread that turns e-care schedules due at a given minute into Jobs for the JobManager.
 * commit stores the time and wakes the thread through m_lock, which also guards m_bPending and
 * m_bRun. run then calls inspect outside the lock. inspect runs one query built for the database
 * type in the constructor, reading schedules due at that minute plus every test-mode message, and
 * adds one Job per usable row. Interface jobs first pass checkJob, which claims today's batch
 * rows. In failover mode, isDuplicate lets only one run per minute proceed.
 */
package com.ralbefen.lts.schedule.educar;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.JobManager;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.util.Log;
import com.ralbefen.lts.util.Util;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 사용자가 정의한 에코어의 정보(EC)를 스케줄링한다.<br/>
 * 스케줄러에 의해 메세지 잡이 즉시 발송대상이 될 메세지 잡을 잡매니저로 전달하는 역활<br/>
 */
public class EducarECareScheduler extends Thread {

	static Logger logger = Logger.getLogger(EducarECareScheduler.class);
	/**
	 * Monitor shared by commit and run; it guards m_dDate, m_bPending and m_bRun.
	 */
	private Object m_lock = null;
	private JobManager m_mgr = null;
	/**
	 * Invoke time from the latest commit; inspect derives the date, the time and the weekday and
	 * month names from it.
	 */
	private Date m_dDate = null;
	private String m_sDbServer = null;
	/**
	 * True while run is inside inspect, so commit skips notify because nobody is waiting.
	 */
	private boolean m_bRun;
	/**
	 * Set by commit and cleared by run; several commits during one inspect collapse into a single
	 * extra pass that uses the last stored date.
	 */
	private boolean m_bPending;

	// 요일명 (Calendar.DAY_OF_WEEK 기준, 1=SUN)
	private static final String[] m_saWeek = { "", "SUN", "MON", "TUE", "WED",
			"THU", "FRI", "SAT" };
	// 월명 (Calendar.MONTH 기준, 0=JAN)
	private static final String[] m_saMonth = { "JAN", "FEB", "MAR", "APR",
			"MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

	/**
	 * Built once by getInspectQuery; its 20 placeholders are bound in fixed order in inspect.
	 */
	private String m_sInspectQuery = null;

	/**
	 * Accepts only the five exact, case-sensitive server names; any other value throws before the
	 * query is built, and a null name fails on equals.
	 */
	public EducarECareScheduler(JobManager _mgr, String _sDbServer)
			throws Exception {
		this.m_mgr = _mgr;
		this.m_lock = new Object();

		if (!_sDbServer.equals("ORACLE") && !_sDbServer.equals("MSSQL")
				&& !_sDbServer.equals("DB2") && !_sDbServer.equals("SYBASE")
				&& !_sDbServer.equals("INFORMIX"))
			throw new Exception("invalid db.server '" + _sDbServer + "'");
		logger.info("*_sDbServer : " + _sDbServer);
		this.m_sDbServer = _sDbServer;
		this.m_sInspectQuery = getInspectQuery(this.m_sDbServer);

		logger.info("  ecare scheduler initialized");
		_mgr = null;
		_sDbServer = null;
	}

	/**
	 * Records the time and marks it pending; the notify only happens when run is waiting,
	 * otherwise run sees m_bPending after its current inspect and loops again without waiting.
	 */
	public void commit(Date _dDate) {
		if (m_lock == null) {
			return;
		}
		synchronized (m_lock) {
			this.m_dDate = _dDate;
			m_bPending = true;
			if (!this.m_bRun)
				m_lock.notify();
		}
		_dDate = null;
	}

	/***
	 * Failover 중복실행을 방지하기 위해서 InvokeTime의 Unique 제약을 둠
	 */
	public boolean isDuplicate(String sInvokeTime) {
		iConnection con1 = null;
		iPreparedStatement pstmt1 = null;
		try {
			con1 = Connector.getConnection();
			// Records the minute key, which the documented unique constraint on INVOKE_TIME allows
			// only once, so a second node invoked for the same minute gets an error here.
			pstmt1 = con1.prepareStatement("INSERT INTO NVECAREINVOKEHISTORY(INVOKE_TIME) VALUES(?)");
			pstmt1.setString(1, sInvokeTime);
			trace(pstmt1.toString());
			pstmt1.executeUpdate();
		} catch (Exception ex) {
			logger.error(ex.toString());
			// Any failure, not only a unique-key violation, counts as a duplicate, so inspect
			// skips that minute.
			return true;
		} finally {
			try {
				if (pstmt1 != null) {
					pstmt1.close();
				}
			} catch (Exception e) {
			}
			try {
				if (con1 != null) {
					Connector.freeConnection(con1);
				}
			} catch (Exception e) {
			}
			pstmt1 = null;
			con1 = null;
		}
		return false;
	}

	/**
	 * Each pass waits for a pending commit, clears the flag, marks itself running and leaves the
	 * lock before inspect, so commit can store a new time meanwhile. The loop condition is checked
	 * only after an inspect, so at least one pass runs.
	 */
	public void run() {
		do {
			synchronized (m_lock) {
				m_bRun = false;
				try {
					while (!m_bPending) {
						// The while guard covers spurious wakeups and commits that arrived before
						// the thread started waiting.
						m_lock.wait();
					}
				} catch (Exception e) {
					// After an interrupt or other wait failure, the flags are still reset and
					// inspect still runs with whatever m_dDate holds.
					logger.error(" ECareScheduler.run(): " + e.toString());
				}
				m_bPending = false;
				m_bRun = true;
			}
			inspect();
		} while (Config.isActiveMode() || Config.getStandbySchedulerStarted());

		logger.info(" - ECareScheduler Stop...");
	}

	/**
	 * Queries due messages for m_dDate and builds a Job per row. Each row has its own try, so a
	 * bad row is logged as FAIL and the loop moves on to the next.
	 */
	private void inspect() {

		Calendar calDate = null;
		String sSendStartDt = null;
		String sSendStartTm = null;
		String sSendStartTmHHmm = null;

		iConnection con1 = null;
		iConnection con2 = null;
		iPreparedStatement pstmt1 = null;
		iResultSet rs1 = null;
		Connection javadbCon = null; // derby db connection

		// 스케줄정보 결과 발송일시가(PC 시간)
		sSendStartDt = DateUtil.dateToString("yyyyMMdd", this.m_dDate);
		// HHmmss; only its first four characters are used for matching and for the failover key.
		sSendStartTm = DateUtil.dateToString("HHmmss", this.m_dDate);

		if (Config.getFailover()) {
			// The key is yyyyMMdd plus HHmm, 12 characters, so every invocation in the same minute
			// maps to the same key.
			if (isDuplicate(sSendStartDt + sSendStartTm.substring(0, 4))) {
				return;
			}
		}
		try {

			calDate = new GregorianCalendar();
			calDate.setTime(this.m_dDate);

			// Bound with "%" appended, so "0930" becomes "0930%" and matches any INVOKE_TM
			// starting with that hour and minute.
			sSendStartTmHHmm = sSendStartTm.substring(0, 4); // (HHmm)

			con1 = Connector.getConnection();
			con2 = Connector.getConnection();
			// Bind order must match getInspectQuery: 1-2 one-off cycle 4; 3-5 daily by time; 6-7
			// daily every minute; 8-9 the WORKDAY weekday checks; 10-13 cycle 2 with the weekday
			// name; 14-20 cycle 3 with month name, day of month, week of month and weekday.
			pstmt1 = con1.prepareStatement(this.m_sInspectQuery);
			pstmt1.setString(1, sSendStartDt);
			pstmt1.setString(2, new StringBuilder(sSendStartTmHHmm).append("%")
					.toString());
			pstmt1.setString(3, sSendStartDt);
			pstmt1.setString(4, sSendStartDt);
			pstmt1.setString(5, new StringBuilder(sSendStartTmHHmm).append("%")
					.toString());
			pstmt1.setString(6, sSendStartDt);
			pstmt1.setString(7, sSendStartDt);
			// DAY_OF_WEEK runs 1..7 with Sunday as 1, which is why m_saWeek has an empty slot 0.
			// On Saturday, 7 gives "SAT", so 'SAT'<>? is false and WORKDAY items don't match.
			pstmt1.setString(8, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt1.setString(9, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt1.setString(10, sSendStartDt);
			pstmt1.setString(11, sSendStartDt);
			pstmt1.setString(12, new StringBuilder(sSendStartTmHHmm).append("%")
					.toString());
			pstmt1.setString(13, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt1.setString(14, sSendStartDt);
			pstmt1.setString(15, sSendStartDt);
			pstmt1.setString(16, new StringBuilder(sSendStartTmHHmm).append("%")
					.toString());
			// Calendar.MONTH is zero-based, matching m_saMonth, so 0 gives "JAN".
			pstmt1.setString(17, m_saMonth[calDate.get(Calendar.MONTH)]);
			pstmt1.setInt(18, calDate.get(Calendar.DATE));
			// WEEK_OF_MONTH depends on the calendar's first-day-of-week and minimal-days settings,
			// here those of the default GregorianCalendar.
			pstmt1.setInt(19, calDate.get(Calendar.WEEK_OF_MONTH));
			pstmt1.setString(20, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);

			trace(pstmt1.toString());

			rs1 = pstmt1.executeQuery();
			while (rs1.next()) {

				int iEcareNo = -1;
				String sSegmentNo = null;
				int iSegmentNo = -1;
				String sEcareNm = null;
				String sUserId = null;
				String sSendingMode = null;
				String sEcareClass = null;
				String sChannelType = null;

				String sRetmailReceiver = null;
				String sSenderNm = null;
				String sSenderEmail = null;
				String sSenderTel = null;
				String sReceiverNm = null;
				String sRetryCnt = null;

				String sReceiveConfirm = "Y";
				String sServiceCd = null;

				boolean bRealSend = false;

				String[] saHT = null; // Handler, Template
				long lResultSeq = -1;

				boolean bInterface = false;
				Job job = null;
				try {
					// 메시지 정보를 가져온다.
					iEcareNo = Integer.parseInt(rs1.getString2("ECARE_NO")
							.trim());
					sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
					try {
						// Rethrown with the ecare number so the row's error log shows which
						// message had the bad segment.
						iSegmentNo = Integer.parseInt(sSegmentNo);
					} catch (Exception e) {
						throw new Exception("segment_no '" + sSegmentNo
								+ "' is invalid (ecare_no=" + iEcareNo + ")");
					}
					sEcareNm = rs1.getString2("ECARE_NM").trim();
					sUserId = rs1.getString2("USER_ID").trim();
					sSendingMode = rs1.getString2("SENDING_MODE").trim();
					// Only "T", in any case, means a test send; every other value, including
					// empty, means a real send.
					if (sSendingMode.equalsIgnoreCase("T"))
						bRealSend = false;
					else
						bRealSend = true;
					sEcareClass = rs1.getString2("ECARE_CLASS").trim();
					sChannelType = rs1.getString2("CHANNEL_TYPE").trim();

					sRetmailReceiver = rs1.getString2("RETMAIL_RECEIVER")
							.trim();
					sSenderNm = rs1.getString2("SENDER_NM").trim();
					sSenderEmail = rs1.getString2("SENDER_EMAIL").trim();
					sSenderTel = rs1.getString2("SENDER_TEL").trim();
					sReceiverNm = rs1.getString2("RECEIVER_NM").trim();
					sRetryCnt = rs1.getString2("RETRY_CNT").trim();
					// CAMPAIGN_TYPE replaces the "Y" default and is passed on as the _RECE_CON
					// argument.
					sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();
					sServiceCd = rs1.getString2("SERVICE_CD").trim();

					logger.info(" - [EducarEcareScheduler] EcareNo : "
							+ iEcareNo);
					logger.info(" - [EducarEcareScheduler] SegmentNo : "
							+ iSegmentNo);
					logger.info(" - [EducarEcareScheduler] EcareName : "
							+ sEcareNm);
					logger.info(" - [EducarEcareScheduler] UserId : " + sUserId);
					logger.info(" - [EducarEcareScheduler] SendingMode : "
							+ (bRealSend ? "R" : "T"));
					logger.info(" - [EducarEcareScheduler] EcareClass : "
							+ sEcareClass);
					logger.info(" - [EducarEcareScheduler] ChannelType : "
							+ sChannelType);
					logger.info(" - [EducarEcareScheduler] RetmailReceiver : "
							+ sRetmailReceiver);
					logger.info(" - [EducarEcareScheduler] SenderNm : "
							+ sSenderNm);
					logger.info(" - [EducarEcareScheduler] SenderEmail : "
							+ sSenderEmail);
					logger.info(" - [EducarEcareScheduler] SenderTel : "
							+ sSenderTel);
					logger.info(" - [EducarEcareScheduler] ReceiverNm : "
							+ sReceiverNm);
					logger.info(" - [EducarEcareScheduler] RetryCnt : "
							+ sRetryCnt);
					logger.info(" - [EducarEcareScheduler] ReceiveConfirm : "
							+ sReceiveConfirm);
					logger.info(" - [EducarEcareScheduler] ServiceCd : "
							+ sServiceCd);

					// Lookups and updates go through con2 while rs1 is still being read on con1.
					saHT = getHandlerTemplate(con2, iEcareNo);
					if (saHT == null) {
						// A test-mode message with no handler or template is paused before the row
						// is reported as failed.
						if (!bRealSend)
							Util.updateNVECAREMSGPause(con2, iEcareNo);
						throw new Exception(
								"handler or template not exist (ecare_no="
										+ iEcareNo + ")");
					}

					// A fresh sequence per row, shared by the Job, the send-result row and the
					// error logs.
					lResultSeq = Util.getResultSeq();

					// job 구성
					job = new Job(iEcareNo, lResultSeq, "S", "EC",
							(bRealSend ? "R" : "T"));
					job.setSegmentNo(iSegmentNo);
					job.setName(sEcareNm);
					job.setUserId(sUserId);
					// Any class other than "A" becomes "I".
					job
							.setJobClass(sEcareClass.equalsIgnoreCase("A") ? "A"
									: "I");
					// S, F and T are matched in any case and stored in upper case; any other value
					// becomes "M", so "f" gives "F" and "X" gives "M".
					job
							.setChannelType(sChannelType
									.equalsIgnoreCase("S") ? "S" : sChannelType
									.equalsIgnoreCase("F") ? "F" : sChannelType
									.equalsIgnoreCase("T") ? "T" : "M");
					job.setHandler(saHT[0]);
					job.setTemplate(saHT[1]);

					// 인터페이스 모드 체크
					if (Config.useInterfaceMode()) {
						logger
								.info(" Config.getInterfaceFlag(iEcareNo) :"
										+ Config.getInterfaceFlag(iEcareNo));
						bInterface = Config.getInterfaceFlag(iEcareNo);
						job.setInterface(bInterface);
					}

					job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
					job.setArg("_SENDER_NM", sSenderNm);
					job.setArg("_SENDER_EMAIL", sSenderEmail);
					job.setArg("_SENDER_TEL", sSenderTel);
					job.setArg("_RECEIVER_NM", sReceiverNm);
					job.setArg("_RETRY_CNT", sRetryCnt);
					job.setArg("_RECE_CON", sReceiveConfirm);
					job.setArg("_SERVICE_CD", sServiceCd);

					if (job.getInterface()) { // msgJob인경우
						// Interface jobs are queued only after checkJob succeeds; when it fails,
						// nothing is written or queued for the row.
						if (checkJob(job)) {
							// Real sends get an NVECARESENDRESULT row; test sends call
							// updateNVECAREMSGReal for the message instead.
							if (bRealSend) {
								Util.insertIntoNVECARESENDRESULT(con2,
										iEcareNo, lResultSeq, sSendStartDt,
										sSendStartTm);
							} else
								Util.updateNVECAREMSGReal(con2, iEcareNo);
							m_mgr.addJob(job);
							logger.info(" - msg job added.. (TID="
									+ job.getTid() + ")");
						} else {
							logger
									.info(" - [EducarEcareScheduler] invalid job...");
						}
					} else { // schedule msg 인경우
						if (bRealSend) {
							Util.insertIntoNVECARESENDRESULT(con2, iEcareNo,
									lResultSeq, sSendStartDt, sSendStartTm);

							// Mirrors the send result into the Derby store, then clears javadbCon
							// so the finally blocks don't close it again.
							if (Config.useJavaDB()) {
								// derby DB 사용시 발송결과 등록
								javadbCon = Util.getDerbyConnection();
								Util.insertDerbyIntoSENDRESULT(javadbCon, "EC",
										iEcareNo, lResultSeq, sSendStartDt,
										sSendStartTm);
								Util.closeDerbyConnection(javadbCon);
								javadbCon = null;
							}

						} else
							Util.updateNVECAREMSGReal(con2, iEcareNo);
						m_mgr.addJob(job);
						logger.info(" - job added... (TID=" + job.getTid()
								+ ")");
					}

				} // try end
				catch (Exception e) {
					String sSendMode = null;
					// sSendMode stays null when the failure came before SENDING_MODE was read.
					if (sSendingMode != null) {
						if (bRealSend)
							sSendMode = "R";
						else
							sSendMode = "T";
					}
					// iEcareNo and lResultSeq are still -1 when the failure happened before they
					// were set.
					Log.logJob(iEcareNo, lResultSeq, "S", "EC", sSendMode,
							sEcareClass, sChannelType, null, null, null, null,
							"FAIL", "SELECT_SCHEDULE", sEcareNm, null, null);
					Log.logErr(iEcareNo, lResultSeq, "S", "EC", sSendMode,
							sEcareClass, sChannelType, sEcareNm, null, e,
							3);
					sSendMode = null;
				} finally {
					try {
						// Closes the Derby connection if insertDerbyIntoSENDRESULT threw before
						// its own close.
						if (javadbCon != null)
							Util.closeDerbyConnection(javadbCon);
					} catch (Exception e) {
					}
					sSegmentNo = null;
					sEcareNm = null;
					sUserId = null;
					sSendingMode = null;
					sEcareClass = null;
					sChannelType = null;
					sRetmailReceiver = null;
					sSenderNm = null;
					sSenderEmail = null;
					sSenderTel = null;
					sReceiverNm = null;
					sRetryCnt = null;
					saHT = null;
					job = null;
				}
			}

		} catch (Exception e) {
			// Failures of the query or connections are logged with -1 ids; jobs already added in
			// this pass stay queued.
			Log.logErr(-1, -1L, "S", "EC", null, null, null, null, null, e,
					3);
		} finally {

			try {
				if (rs1 != null)
					rs1.close();
			} catch (Exception e) {
			}
			try {
				if (pstmt1 != null)
					pstmt1.close();
			} catch (Exception e) {
			}
			try {
				if (con1 != null)
					Connector.freeConnection(con1);
			} catch (Exception e) {
			}
			try {
				if (con2 != null)
					Connector.freeConnection(con2);
			} catch (Exception e) {
			}
			try {
				if (javadbCon != null)
					Util.closeDerbyConnection(javadbCon);
			} catch (Exception e) {
			}
			rs1 = null;
			pstmt1 = null;
			con1 = null;
			con2 = null;
			javadbCon = null;
			calDate = null;
			sSendStartDt = null;
			sSendStartTm = null;
			sSendStartTmHHmm = null;
		}

	}

	// 핸들러, 템플릿
	private String[] getHandlerTemplate(iConnection _con, int _iEcareNo)
			throws SQLException {

		iPreparedStatement pstmt = null;
		iStatement stmt = null;
		iResultSet rs = null;

		String[] saHT1 = null;

		try {
			saHT1 = new String[2];

			// On Sybase the text size is raised before the TEXT columns are read. The int ecare
			// number is concatenated into the SQL, followed by the configured option suffix.
			if (this.m_sDbServer.equalsIgnoreCase("SYBASE")) {
				// for SQL TEXT type. Some driver.
				stmt = _con.createStatement();
				stmt.execute("set textsize 2000000");
				rs = stmt
						.executeQuery("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B "
								+ "where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO="
								+ _iEcareNo + Config.getSqlOption0());

				// No joined handler and template row yields null, which inspect treats as missing;
				// only the first row is used.
				if (!rs.next())
					return null;
				saHT1[0] = rs.getString2(1).trim();
				saHT1[1] = rs.getString2(2).trim();

				return saHT1;
			}

			pstmt = _con
					.prepareStatement("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B "
							+ "where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=?");
			pstmt.setInt(1, _iEcareNo);
			rs = pstmt.executeQuery();

			if (!rs.next())
				return null;

			// With the AsciiStream setting, a null column becomes an empty string; otherwise the
			// value goes through getString2 and trim.
			if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
				saHT1[0] = rs.getLongString(1, "AsciiStream");
				if (saHT1[0] == null)
					saHT1[0] = new String("");

				saHT1[1] = rs.getLongString(2, "AsciiStream");
				if (saHT1[1] == null)
					saHT1[1] = new String("");
			} else {
				saHT1[0] = rs.getString2(1).trim();
				saHT1[1] = rs.getString2(2).trim();
			}

			return saHT1;
		} finally {

			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
			rs = null;
			pstmt = null;
			stmt = null;
			// Clearing the local here doesn't affect the array reference already chosen for
			// return.
			saHT1 = null;
			_con = null;
		}
	}

	// 현재 시각에 실행할 에코어 메시지 조회 쿼리를 생성하여 반환
	private String getInspectQuery(String _sDbServer) {
		StringBuffer sb = null;

		try {
			sb = new StringBuffer();

			// For these servers, a derived table of due schedule numbers is joined to the
			// messages, excluding status 'I' and 'P'.
			if (_sDbServer.equals("ORACLE") || _sDbServer.equals("MSSQL")
					|| _sDbServer.equals("DB2")) {
				sb
						.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,SERVICE_CD from NVECAREMSG XX, ");
				sb
						.append(" (select distinct A.ECMSCHEDULE_NO ESCHE from NVECMSCHEDULE A, NVCYCLEITEM B ");
				sb
						.append("  where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO and ");
				// 주기1 조건: INVOKE_EVERY_MIN = 'Y'이면 INVOKE_TM과 무관하게 매 호출시 실행한다.
				sb
						.append("  ((CYCLE_CD='4' and SENDSTART_DT=? and INVOKE_TM like ? ) or ");
				sb
						.append("   ( ((CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_TM like ? ) or ");
				sb
						.append("    (CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_EVERY_MIN = 'Y')) and ");
				sb
						.append("    ((B.CYCLEITEM='FULLDAY' and CHECK_YN = 'Y') or ");
				sb
						.append("     (B.CYCLEITEM='WORKDAY' and CHECK_YN = 'Y' and 'SAT'<>? and 'SUN'<>?) ");
				sb.append("    ) ) or ");
				sb
						.append("   (CYCLE_CD='2' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");
				sb
						.append("    B.CYCLEITEM=? and B.CHECK_YN='Y') or ");
				sb
						.append("   ((CYCLE_CD='3' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");
				sb
						.append("     B.CYCLEITEM=? and B.CHECK_YN='Y') and ");
				sb
						.append("    (DAY=? or (SCHE_WEEKNUMBER=? and WEEKDAY=?)) ) ");
				sb.append("  )");
				sb.append(" ) YY ");

				sb
						.append("where XX.ECMSCHEDULE_NO = YY.ESCHE and XX.ECARE_STS<>'I' and (XX.ECARE_STS is null or XX.ECARE_STS<>'P' )");
				// UNION also removes duplicate rows, so a test-mode message that is also scheduled
				// comes back once.
				sb.append("union ");
				sb
						.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,SERVICE_CD from NVECAREMSG AA ");
				sb.append("where AA.SENDING_MODE='T'");

			} else if (_sDbServer.equals("SYBASE")
					|| _sDbServer.equals("INFORMIX")) {
				// Same conditions and placeholder order as above, written as a single select with
				// OR and an IN subquery.
				sb
						.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,SERVICE_CD from NVECAREMSG XX ");
				sb.append("where XX.SENDING_MODE='T' OR ");
				sb
						.append(" ( (XX.ECARE_STS is null or XX.ECARE_STS<>'P' ) and XX.ECARE_STS<>'I' and  XX.ECMSCHEDULE_NO in ");
				sb
						.append("  (select distinct A.ECMSCHEDULE_NO from NVECMSCHEDULE A, NVCYCLEITEM B ");
				sb
						.append("   where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO and ");
				sb
						.append("   ((CYCLE_CD='4' and SENDSTART_DT=? and INVOKE_TM like ? ) or ");
				sb
						.append("    ( ((CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_TM like ?) or ");
				sb
						.append("    (CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_EVERY_MIN = 'Y') ) and ");
				sb
						.append("     ((B.CYCLEITEM='FULLDAY' and CHECK_YN = 'Y') or ");
				sb
						.append("      (B.CYCLEITEM='WORKDAY' and CHECK_YN = 'Y' and 'SAT'<>? and 'SUN'<>?) ");
				sb.append("     ) ) or ");
				sb
						.append("    (CYCLE_CD='2' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");
				sb
						.append("     B.CYCLEITEM=? and B.CHECK_YN='Y') or ");
				sb
						.append("    ((CYCLE_CD='3' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");
				sb
						.append("      B.CYCLEITEM=? and B.CHECK_YN='Y') and ");
				sb
						.append("     (DAY=? or (SCHE_WEEKNUMBER=? and WEEKDAY=?)) ) ");
				sb.append("   )");
				sb.append("  )");
				sb.append(" )");
			}
			// Only Sybase gets the configured option suffix.
			if (_sDbServer.equals("SYBASE")) {
				sb.append(Config.getSqlOption0());
			}

			// The constructor passes only one of the five names handled above, so the text is
			// never empty here.
			return sb.toString();

		} finally {
			sb = null;
			_sDbServer = null;
		}
	}

	/**
	 * Claims today's batch rows for an interface job. It reads up to the configured number of
	 * unprocessed rows for the job's service code, marks each as 'LS' with the job's result
	 * sequence on real sends, and stores the SEQNO list as the message key. It returns false on
	 * any exception.
	 */
	private boolean checkJob(Job _job) {

		iConnection con = null;
		iConnection con2 = null;
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		Hashtable hSeqList = null;
		StringBuffer sbUpdateSql = null;
		String sUpdateSql = null;

		StringBuffer sbTmpSeq = null;
		int iColType = 0;
		ResultSetMetaData rsmd = null;

		int iUpdateCnt = 0;
		int iTmp = 0;
		boolean bFirst = true;

		String sSvcGrpcd = "";

		StringBuffer sbQuery = null;
		String sQuery = "";
		String sChnnelType = null;

		try {
			_job.setMsgType("BATCH");

			con = Connector.getConnection();
			con2 = Connector.getConnection();

			// 채널 타입명 조회
			sChnnelType = Util.searchChannelType(_job.getChannelType());

			sbQuery = new StringBuffer();
			// Built with SET ROWCOUNT, CONVERT and GETDATE. The status column name comes from the
			// channel type name plus "_STS", and REQDT must equal today's date as yyyyMMdd.
			sbQuery
					.append("SET ROWCOUNT ")
					.append(Config.getSqlRowCnt())
					.append(" ")
					.append(
							" SELECT SEQNO, SNDSEQ FROM UMS_SVC_BATCH_INFO WHERE ")
					.append(sChnnelType).append("_STS IS NULL ").append(
							" AND REQDT = CONVERT(CHAR(8), GETDATE(), 112) AND SVCGRPCD = ? ");
			sQuery = sbQuery.toString();

			if (m_sDbServer.equals("SYBASE")) {
				sQuery = sQuery + Config.getSqlOption();
			}

			pstmt = con.prepareStatement(sQuery);

			trace("[chk job] _job.getArg(_SERVICE_CD) : "
					+ _job.getArg("_SERVICE_CD"));

			pstmt.setString(1, _job.getArg("_SERVICE_CD"));

			trace(pstmt.toString());
			rs = pstmt.executeQuery();

			rsmd = rs.getMetaData();
			iColType = rsmd.getColumnType(1);

			hSeqList = new Hashtable();
			while (rs.next()) {
				iUpdateCnt++;
				trace("   * iUpdateCnt : " + iUpdateCnt);
				// Keys "1", "2" and so on keep read order, so the loop from 1 to size visits rows
				// as they were returned.
				hSeqList.put(String.valueOf(iUpdateCnt), rs.getString(1));
				trace("   * SEQNO : " + rs.getString(1));
				sSvcGrpcd = rs.getString(2);

				trace("   * sSvcGrpcd : " + sSvcGrpcd);

			}
			rs.close();
			rs = null;

			pstmt.close();
			pstmt = null;
			// SET ROWCOUNT stays in effect on the connection, so it is reset to 0 before con goes
			// back to the pool.
			pstmt = con.prepareStatement("SET ROWCOUNT 0");
			pstmt.execute();
			pstmt.close();
			pstmt = null;

			sbUpdateSql = new StringBuffer();
			sbUpdateSql.append(
					"UPDATE UMS_SVC_BATCH_INFO SET ").append(sChnnelType)
					.append("_STS = 'LS', ").append(sChnnelType).append(
							"_RESULT_SEQ = ? WHERE SEQNO = ? AND SVCGRPCD = ?");
			sUpdateSql = sbUpdateSql.toString();

			// The updates run on con2 and are committed there.
			pstmt = con2.prepareStatement(sUpdateSql);
			trace(pstmt.toString());

			sbTmpSeq = new StringBuffer();
			bFirst = true;
			for (int i = 1; i <= hSeqList.size(); i++) {

				trace("   - RESULT_SEQ : " + _job.getResultSeq());
				trace("   - SEQNO : "
						+ hSeqList.get(String.valueOf(i)));
				trace("   - SVCGRPCD : " + _job.getArg("_SERVICE_CD"));
				if (_job.getSendMode() == "R")
				{

					trace(" # REAL_SEND ");

					pstmt.setLong(1, _job.getResultSeq());
					// SEQNO is bound by the column type reported by the select: VARCHAR as text,
					// NUMERIC as a parsed long.
					if (iColType == Types.VARCHAR) // String
					{
						pstmt.setString(2, String.valueOf(hSeqList.get(String.valueOf(i))));
					} else if (iColType == Types.NUMERIC) {
						pstmt.setLong(2, Long
								.parseLong(String.valueOf(hSeqList.get(String.valueOf(i)))));
					}
					pstmt.setString(3, _job.getArg("_SERVICE_CD"));
					trace(" update result... ");
					iTmp = pstmt.executeUpdate();
					try {
						// Each row is committed on its own; a failed commit is only logged.
						con2.commit();
					} catch (Exception e) {
						logger.error(e.toString(),e);
					}
					trace(" update commit... ");
					logger.info(" update result : " + iTmp);

					logger.info("_job.getSendMode() : " + _job.getSendMode());
					// A row whose update touched nothing is left out of the key list. iTmp is
					// overwritten for every row, so only the last row's count decides the result:
					// two rows updating one each end with iTmp 2.
					if (iTmp != 0)
					{
						if (bFirst) {
							sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
							bFirst = false;
						} else {
							sbTmpSeq.append(",");
							sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
						}
						iTmp++;
					}

				} else {
					trace(" # TEST_SEND ");
					// 테스트 발송은 update 없이 시퀀스 목록에만 추가한다.
					if (bFirst) {
						sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
						bFirst = false;
					} else {
						sbTmpSeq.append(",");
						sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
					}
					// Test sends set -1, so any row at all makes the check pass.
					iTmp = -1;
				}
			}

			trace("* sbTmpSeq.toString() : " + sbTmpSeq.toString());

			con2.commit();

			// The key is the comma-joined SEQNOs, such as "101,102"; it is empty when no rows were
			// found.
			_job.setMsgKey(sbTmpSeq.toString());
			trace(" _job.getMsgKey : " + _job.getMsgKey());

			pstmt.close();
			pstmt = null;

		} catch (Exception ex) {
			logger.error(ex.toString());
			return false;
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

			try {
				if (con != null) {
					Connector.freeConnection(con);
				}
			} catch (Exception e) {
			}
			try {
				if (con2 != null) {
					Connector.freeConnection(con2);
				}
			} catch (Exception e) {
			}
			rs = null;
			pstmt = null;
		}
		trace(" * [BATCH] make service seq list (update end) : " + iTmp);
		// With no rows, iTmp stays 0 and the job is rejected.
		return (iTmp != 0 ? true : false);

	}

	/***
	 * trace 설정시에만 로그를 남긴다.
	 */
	private void trace(String _s) {
		// Log output appears only when tracing is enabled in Config.
		if (Config.isTrace())
			logger.info("[EducarEcareScheduler] " + _s);
	}

}
