/*
 * Turns queued scheduler ticks into send jobs for messages whose schedules fall due at that
 * minute. A caller hands dates to commit, and the thread's run loop takes them off a shared queue
 * one at a time. For each date, run calls inspect for ordinary schedules, then inspect_resend and
 * inspect_divide when their config flags are on. Each inspect method binds the date's day, minute,
 * weekday and month into an SQL query prepared once in the constructor. It builds a Job from every
 * matching NVECAREMSG row, records the send start or a test-mode update, and passes the job to the
 * job manager.
 */
package com.ralbefen.lts.schedule;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.JobManager;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.dto.TemplateDto;
import com.ralbefen.lts.util.Log;
import com.ralbefen.lts.util.LtsScheduleUtil;
import com.ralbefen.lts.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A single worker thread owns the inspection work, and commit is the only method meant to be
 * called from other threads. The shared fields are guarded by m_lock, while m_dDate is written and
 * read only on the worker thread.
 */
public class ECareScheduler extends AbstractScheduler {

	static Logger logger = Logger.getLogger(ECareScheduler.class);

	/**
	 * Monitor for m_dateQueue and m_bRun. commit notifies on it and run waits on it. It is set
	 * once in the constructor.
	 */
	private Object m_lock = null;
	/**
	 * Helper that looks up a message's handler and templates on the second connection of each
	 * inspect method.
	 */
	private LtsScheduleUtil scheduleUtil = null;
	/**
	 * Tick currently being processed. Only run assigns it, before calling the three inspect
	 * methods, so all three see the same instant for one pass.
	 */
	private Date m_dDate = null;
	/**
	 * FIFO of pending ticks. commit appends to it and run polls it, both inside synchronized
	 * (m_lock), because LinkedList itself is not thread-safe.
	 */
	private final LinkedList<Date> m_dateQueue = new LinkedList<Date>();
	/**
	 * True while run is processing a tick outside the lock. commit uses it to skip notify when the
	 * worker is not waiting.
	 */
	private boolean m_bRun;

	/**
	 * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so slot 0 is a
	 * filler. For example, a Wednesday gives index 4 and binds "WED".
	 */
	private static final String m_saWeek[] = { "",
												"SUN",
												"MON",
												"TUE",
												"WED",
												"THU",
												"FRI",
												"SAT" };

	/**
	 * Indexed by Calendar.MONTH, which is zero-based, so January is index 0 and binds "JAN".
	 */
	private static final String m_saMonth[] = { "JAN",
												"FEB",
												"MAR",
												"APR",
												"MAY",
												"JUN",
												"JUL",
												"AUG",
												"SEP",
												"OCT",
												"NOV",
												"DEC" };


	/**
	 * SQL texts built once in the constructor. The resend and divide queries stay null unless
	 * their config flags are on, and run checks the same flags before using them.
	 */
	private String m_sInspectQuery = null;
	private String m_sInspectResendQuery = null;
	private String m_sDivideInspectQuery = null;

	/**
	 * constructor 
	 * 
	 * @param _mgr
	 * @param _sDbServer
	 */
	public ECareScheduler(JobManager _mgr,
							String _sDbServer)
		throws Exception  {

		// The inherited thread name identifies this scheduler in thread dumps and logs.
		setName("ECareScheduler");

		m_mgr = _mgr;
		
		m_lock = new Object();
		
		scheduleUtil = new LtsScheduleUtil();

		// Only these five server names are accepted. Any other value, including different letter
		// case, aborts construction, which lets getInspectQuery rely on one of its two branches
		// always matching.
		if (!_sDbServer.equals("ORACLE")
			&& !_sDbServer.equals("MSSQL")
			&& !_sDbServer.equals("DB2")
			&& !_sDbServer.equals("SYBASE")
			&& !_sDbServer.equals("INFORMIX") ) {
			throw new Exception("invalid db.server '" + _sDbServer + "'");
		}
		logger.info("*_sDbServer : " + _sDbServer);
		// m_sDbServer must be set before the next line, because the no-argument getInspectQuery
		// reads it to pick the SQL dialect.
		m_sDbServer = _sDbServer;

		m_sInspectQuery = getInspectQuery();
		// Optional queries are prepared only when their feature is enabled; otherwise their fields
		// remain null.
		if (Config.useEcResend()) {
			m_sInspectResendQuery = getInspectResendQuery(m_sDbServer);
		}
		if (Config.useEcDivide()) {
			m_sDivideInspectQuery = getDivideInspectQuery(_sDbServer);
		}

		logger.info("  ecare scheduler initialized");
		_mgr = null;
		_sDbServer = null;
	}
	
	/**
	 * Builds the query for resend messages (RELATION_TYPE 'R'). It takes two parameters: the
	 * yyyyMMdd date, and an HHmm pattern for INVOKE_TM. Only CYCLE_CD '4' schedules on exactly
	 * that date are considered.
	 */
	private String getInspectResendQuery(String dbServer) {
		StringBuffer sb = new StringBuffer();

		// RECV_REJECT is selected only when reject-from-DB is on, because the inspect methods read
		// that column only under the same flag.
		if (Config.useRejectFromDB()) {
			sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,");
			sb.append("ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,");
			sb.append("RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE, SURVEY_NO, SEND_SERVER, RECV_REJECT, SERVICE_TYPE from NVECAREMSG XX, ");
		} else {
			sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,");
			sb.append("ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,");
			sb.append("RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE, SURVEY_NO, SEND_SERVER, SERVICE_TYPE from NVECAREMSG XX, ");
		}
		// The inner select yields distinct schedule numbers, so a schedule with several
		// NVCYCLEITEM rows does not repeat a message in the outer join.
		sb.append(" (select distinct A.ECMSCHEDULE_NO ESCHE from NVECMSCHEDULE A, NVCYCLEITEM B ");
		sb.append("  where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO  ");
		// Schedules that have START_TM, END_TM or TERM_MIN set are left out of this query.
		sb.append(" and A.START_TM is null and A.END_TM is null and A.TERM_MIN is null " );
		sb.append(" and ");
		// With an HHmm pattern such as 1405%, any INVOKE_TM starting with 1405 matches, whatever
		// seconds follow.
		sb.append("  (CYCLE_CD='4' and SENDSTART_DT=? and INVOKE_TM like ? ) ");
		sb.append(" ) YY ");
		sb.append("where XX.ECMSCHEDULE_NO = YY.ESCHE and RELATION_TYPE = 'R' and XX.ECARE_STS<>'I' ");
		sb.append("and (XX.ECARE_STS is null or XX.ECARE_STS<>'P' ) ");

		// Only for Sybase, a configured SQL option string is appended to the end of the statement.
		if (dbServer.equals("SYBASE")) {
			sb.append(Config.getSqlOption0());
		}

		return sb.toString();
	}

	/**
	 * Builds the query for messages sent in parts (DIVIDE_SEND 'Y'). It has fifteen placeholders,
	 * bound by inspect_divide in order, with the INVOKE_TM pattern last. Unlike the other queries,
	 * it does not exclude schedules with START_TM, END_TM or TERM_MIN set.
	 */
	private String getDivideInspectQuery(String dbServer) {
		
		StringBuffer sb = new StringBuffer();

		if (Config.useRejectFromDB()) {
			sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,");
			sb.append("ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,");
			sb.append("RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,SERVICE_CD,DIVIDE_CNT,DIVIDE_SEND_SEQ , SEND_SERVER, RECV_REJECT, SERVICE_TYPE from NVECAREMSG XX, ");
		} else {
			sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,");
			sb.append("ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,");
			sb.append("RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,SERVICE_CD,DIVIDE_CNT,DIVIDE_SEND_SEQ , SEND_SERVER, SERVICE_TYPE from NVECAREMSG XX, ");
		}
		// SENDSTART_DT and INVOKE_TM are carried out of the inner select so the outer filter can
		// compute time elapsed since the schedule's invoke minute.
		sb.append(" (select distinct A.ECMSCHEDULE_NO ESCHE, SENDSTART_DT, INVOKE_TM "); 
		sb.append(" from NVECMSCHEDULE A, NVCYCLEITEM B ");
		sb.append("  where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO and ");
		// Placeholder 1 matches the exact-date cycle. Placeholders 2 to 5 match the date-range
		// cycle with a FULLDAY or WORKDAY item.
		sb.append("  ((CYCLE_CD='4' and SENDSTART_DT=? ) or ");
		sb.append("   (CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and ");
		sb.append("    ((B.CYCLEITEM='FULLDAY' and CHECK_YN = 'Y') or ");
		// Both placeholders receive today's weekday name. On Saturday, 'SAT'<>'SAT' is false, so
		// WORKDAY items match only Monday to Friday.
		sb.append("     (B.CYCLEITEM='WORKDAY' and CHECK_YN = 'Y' and 'SAT'<>? and 'SUN'<>?) ");
		sb.append("    ) ) or ");
		sb.append("   (CYCLE_CD='2' and SENDSTART_DT<=? and SENDEND_DT>=?  and ");
		sb.append("    B.CYCLEITEM=? and B.CHECK_YN='Y') or ");
		sb.append("   ((CYCLE_CD='3' and SENDSTART_DT<=? and SENDEND_DT>=?  and ");
		sb.append("     B.CYCLEITEM=? and B.CHECK_YN='Y') and ");
		sb.append("    (DAY=? or (SCHE_WEEKNUMBER=? and WEEKDAY=?)) ) ");
		sb.append("  )");		
		sb.append(" ) YY ");
		sb.append("where XX.ECMSCHEDULE_NO = YY.ESCHE and XX.ECARE_STS<>'I' and (XX.ECARE_STS is null or XX.ECARE_STS<>'P' )");
		sb.append(" and ECAREGRP_NO is not null ");
		sb.append(" and (DIVIDE_SEND = 'Y')");		
		sb.append(" and ( ");
		// The first part (sequence 0 or null, no job status yet) is due when the schedule's
		// INVOKE_TM starts with the current HHmm.
		sb.append("      ( (DIVIDE_SEND_SEQ = 0 OR DIVIDE_SEND_SEQ IS NULL) AND DIVIDE_JOB_STS IS NULL " + "AND YY.INVOKE_TM LIKE ? )");
		sb.append("         OR ");
		// A later part is due when the minutes since INVOKE_TM equal DIVIDE_INTERVAL times
		// DIVIDE_SEND_SEQ. Example: INVOKE_TM 0900, now 09:30, interval 15 and sequence 2 give 570
		// - 540 = 30 = 15 x 2. Rows whose job status is LE are excluded.
		sb.append("      ( DIVIDE_SEND_SEQ > 0 AND DIVIDE_JOB_STS <> 'LE' AND ");
		// The datediff term compares the same value with itself, so it contributes 0. The current
		// hour and minute come from the first four digits of the current time text with its colons
		// removed. The expression relies on a server dialect that provides datediff, convert and
		// str_replace.
		sb.append("           datediff( mi ,convert(datetime,CONVERT(CHAR(8), GETDATE(), 112)), convert(datetime, CONVERT(CHAR(8), GETDATE(), 112)) ) + ");
		sb.append("           convert(int,substring(str_replace( convert(varchar,getdate(),18),':',null),1,2)) * 60 + ");
		sb.append("           convert(int,substring(str_replace( convert(varchar,getdate(),18),':',null),3,2)) - ");
		sb.append("           convert(int,substring(YY.INVOKE_TM,1,2))*60 - convert(int,substring(YY.INVOKE_TM,3,2)) = ");
		sb.append("           convert(int, DIVIDE_INTERVAL) * DIVIDE_SEND_SEQ  ) ");
		sb.append("     )");

		// As in the other builders, Sybase alone gets the configured option suffix.
		if (dbServer.equals("SYBASE")) {
			sb.append(Config.getSqlOption0());
		}
		return sb.toString();

	}
	
	/**
	 * method: commit
	 * inspect date and time for schedule
	 *
	 * @param _dDate
	 */
	public void commit(Date _dDate) {
		
		if (m_lock == null)
			return;
			
		// Appends under the lock so it cannot race with run's poll. notify is sent only when run
		// has cleared m_bRun. While run is busy, it finds the new tick on its next isEmpty check
		// and never reaches wait.
		synchronized (m_lock) {
			m_dateQueue.addLast(_dDate);
			
			if (m_bRun == false) {
				m_lock.notify();
			}
		}
		
		_dDate = null;	
	}

	/**
	 * method: isDuplicate
	 * check the duplicated transaction. if duplicated, return true else return false.
	 *
	 * @param sInvokeTime
	 */
	public boolean isDuplicate(String sInvokeTime) {
		// Uses an insert into NVECAREINVOKEHISTORY as a claim on one tick. The key is yyyyMMdd
		// followed by HHmm, 12 characters in all. Any failure, including a key that already exists
		// if the table enforces uniqueness, counts as a duplicate.
		iConnection con = null;
		iPreparedStatement pstmt1 = null;

		try {
			con = Connector.getConnection();

			// Uses its own pooled connection, released in the finally block on both success and
			// failure.
			pstmt1 = con.prepareStatement("INSERT INTO NVECAREINVOKEHISTORY(INVOKE_TIME) VALUES(?)");
			pstmt1.setString(1, sInvokeTime);
			logger.info(pstmt1.toString());
			pstmt1.executeUpdate();

		} catch(Exception ex) {
			logger.error(ex.toString());
			// Returning true makes inspect skip this tick entirely. So a failed connection also
			// suppresses the ordinary send for that minute.
			return true;
		} finally {
			try { if (pstmt1 != null) pstmt1.close(); } catch (Exception ignore) {}
			try { if (con != null) Connector.freeConnection(con); } catch (Exception ignore) {}
			pstmt1 = null;
			con = null;
		}

		return false;

	}

	/**
	 * method: run
	 */
	@Override
	public void run() {
		// Loops until neither active mode nor a started standby scheduler holds. The test comes
		// after each pass, so at least one tick is always processed.
		do {
			synchronized (m_lock) {

				// Cleared before waiting so a concurrent commit knows it must notify.
				m_bRun = false;

				try {
					// The while loop guards against spurious wakeups. wait releases m_lock, which
					// lets commit enqueue meanwhile.
					while (m_dateQueue.isEmpty()) {
						m_lock.wait();
					}
				}
				catch (Exception e) {
					// If an InterruptedException lands here, the thread does not wait again; it
					// carries on with whatever poll returns.
					logger.error(" ECareScheduler.run(): " + e.toString());
				}
				m_bRun = true;
				// poll returns null on an empty queue. In that case m_dDate keeps its previous
				// value and the pass below reuses it.
				Date dNext = m_dateQueue.poll();
				if (dNext != null) {
					m_dDate = dNext;
				}
			}
			// Runs outside the lock, so commit never blocks on database work. Each tick goes
			// through inspect, then resend, then divide, in that order.
			inspect();
			if (Config.useEcResend()) {
				// 에러재전송
				inspect_resend();
			}
			if (Config.useEcDivide()) {
				inspect_divide();
			}

		} while (Config.isActiveMode() || Config.getStandbySchedulerStarted());
		// Reached only after the loop condition turns false.
		logger.info(" - ECareScheduler Stop...");
	}

	/**
	 * 재전송(RELATION_TYPE = 'R') 스케쥴 수행
	 */
	private void inspect_resend() {

		// Handles resend messages for the current tick with the resend query. Each row is turned
		// into a job the same way inspect does it, except that the job is flagged for multi-send
		// and site-specific arguments are not set. A failing row is logged and skipped, and the
		// next row is still processed.
		Calendar calDate = null;
		String sSendStartDt = null;
		String sSendStartTm = null;
		String sSendStartTmHHmm = null;
		iPreparedStatement pstmt1 = null;
		iResultSet rs1 = null;
		iConnection con1 = null, con2 = null;
		
		// Date and time are taken from the shared tick before any connection is opened.
		sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
		sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
		
		logger.info("[EC resend & multi Scheduler timer : " + m_dDate + "]");

		try {
			con1 = Connector.getConnection();
			// con1 holds the open result set while con2 runs the per-row handler, template and
			// status statements. This way the cursor being read is not shared with other
			// statements.
			con2 = Connector.getConnection();

			calDate = new GregorianCalendar();
			calDate.setTime(m_dDate);
			// Keeps hour and minute only. For a time formatted as 140530, substring(0,4) gives
			// 1405, and the bound pattern is 1405%.
			sSendStartTmHHmm = sSendStartTm.substring(0,4);

			pstmt1 = con1.prepareStatement(m_sInspectResendQuery);

			pstmt1.setString(1, sSendStartDt);
			pstmt1.setString(2, sSendStartTmHHmm + "%");

			if (Config.isTrace()) {
				logger.info(pstmt1.toString());
			}

			rs1 = pstmt1.executeQuery();

			// Every row has its own try block, so one bad message only logs a failure and the loop
			// goes on to the next.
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
				boolean bOneMasSend = false;
				int iMasIndex = -1;
				String sMasIndex = null;
				String sRejectYn = null;

				String[] sJobHandler = new String[2];
				List<TemplateDto> alJobTemplate = null;
				long lResultSeq = -1;
				Job job = null;
				
				// The parse throws NumberFormatException on a non-numeric ECARE_NO. That is caught
				// below with iEcareNo still -1.
				try {
					
					iEcareNo = Integer.parseInt(rs1.getString2("ECARE_NO").trim());
					sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
					try {
						iSegmentNo = Integer.parseInt(sSegmentNo);
					} catch(Exception e) {
						throw new Exception("segment_no '" + sSegmentNo + "' is invalid (ecare_no=" + iEcareNo + ")");
					}
					sEcareNm = rs1.getString2("ECARE_NM").trim();
					sUserId = rs1.getString2("USER_ID").trim();
					sSendingMode = rs1.getString2("SENDING_MODE").trim();
					// Only T, in either case, means test mode. Any other value, including an empty
					// one, is treated as a real send.
					if (sSendingMode.equalsIgnoreCase("T"))
						bRealSend = false;
					else
						bRealSend = true;
					sEcareClass = rs1.getString2("ECARE_CLASS").trim();
					sChannelType = rs1.getString2("CHANNEL_TYPE").trim();
					sRetmailReceiver = rs1.getString2("RETMAIL_RECEIVER").trim();
					sSenderNm = rs1.getString2("SENDER_NM").trim();
					sSenderEmail = rs1.getString2("SENDER_EMAIL").trim();
					sSenderTel = rs1.getString2("SENDER_TEL").trim();
					sReceiverNm = rs1.getString2("RECEIVER_NM").trim();
					sRetryCnt = rs1.getString2("RETRY_CNT").trim();
					sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();
	
					// 특정 mas 서버로 전송할 경우 정보 추가처리
					sMasIndex = rs1.getString("SEND_SERVER");
					if (sMasIndex != null && !sMasIndex.equals("")) {
						try {
							// SEND_SERVER pins the job to one server. A non-numeric value is only
							// logged, and the job falls back to normal distribution with index -1.
							iMasIndex = Integer.parseInt(sMasIndex.trim());
							bOneMasSend = true;
						} catch(Exception e) {
							logger.error(" Mas Index error [" + sMasIndex + "]");
							iMasIndex = -1;
							bOneMasSend = false;
						}
					}
	
					// RECV_REJECT is read only under this flag, because the query selects that
					// column only under the same flag.
					if (Config.useRejectFromDB()) {
						sRejectYn = rs1.getString("RECV_REJECT");
					}
	
					// /////////////////////////////////////////////////
					// log ecare_no, name, user_id, sending_mode
					// /////////////////////////////////////////////////
					logger.info(" - EcareNo : " + iEcareNo);
					logger.info(" - SegmentNo : " + iSegmentNo);
					logger.info(" - EcareName : " + sEcareNm);
					logger.info(" - UserId : " + sUserId);
					logger.info(" - SendingMode : " + (bRealSend ? "R" : "T"));
					logger.info(" - EcareClass : " + sEcareClass);
					logger.info(" - ChannelType : " + sChannelType);
					logger.info(" - RetmailReceiver : " + sRetmailReceiver);
					logger.info(" - SenderNm : " + sSenderNm);
					logger.info(" - SenderEmail : " + sSenderEmail);
					logger.info(" - SenderTel : " + sSenderTel);
					logger.info(" - ReceiverNm : " + sReceiverNm);
					logger.info(" - RetryCnt : " + sRetryCnt);
					logger.info(" - ReceiveConfirm : " + sReceiveConfirm);
					logger.info(" - ServiceCd : " + sServiceCd);

					// groovy 핸들러 지원
					sJobHandler = scheduleUtil.getHandler(con2, Config.getDbServer(), Config.useGroovy(), iEcareNo, "EC");
					alJobTemplate = scheduleUtil.getTemplateList(con2, Config.getDbServer(), iEcareNo, "EC");
					
					// A message with no handler or templates cannot be sent. In test mode it is
					// paused first, then the throw routes the row to the failure logging below.
					if (sJobHandler[0] == null || alJobTemplate == null) {
						if (!bRealSend)
							Util.updateNVECAREMSGPause(con2, iEcareNo);
						throw new Exception("handler or template not exist (ecare_no=" + iEcareNo + ")");
					}
	
					// /////////////////////////////////////////////////
					// create job and set the attribute
					// /////////////////////////////////////////////////
					lResultSeq = Util.getResultSeq();
					// The result sequence, taken just before this, identifies this send in the
					// result table and in the failure logs. In the catch below it remains -1 if
					// the failure came before this point.
					job = new Job(
						iEcareNo,
						lResultSeq,
						"S",
						"EC",
						bRealSend ? "R" : "T");

					job.setSegmentNo(iSegmentNo);

					job.setName(sEcareNm);
					job.setUserId(sUserId);
					// Any class other than A, in either case, is stored as I.
					job.setJobClass(sEcareClass.equalsIgnoreCase("A")
							? "A"
							: "I");
					// Channel codes S, F and T are kept, upper-cased; anything else, including an
					// empty value, becomes M. For example, "f" becomes "F" and "x" becomes "M".
					job.setChannelType(sChannelType.equalsIgnoreCase("S")
							? "S"
							: (sChannelType.equalsIgnoreCase("F")
								? "F"
								: (sChannelType.equalsIgnoreCase("T")
									? "T"
									: "M")));
					job.setHandler(sJobHandler[0]);

					// A template whose segment is "default" becomes the job's main template; every
					// other segment is registered by its name.
					for (int i=0; i<alJobTemplate.size(); i++) {
						TemplateDto tmplDto = new TemplateDto();
						tmplDto = alJobTemplate.get(i);
						if (tmplDto.getSeg().equals("default"))
							job.setTemplate(tmplDto.getTemplate());
						else
							job.setSegTemplate(tmplDto.getSeg(), tmplDto.getTemplate());
					}
					
					logger.info(" Config.useVerifyB4Send() : " + Config.useVerifyB4Send());
					// The flag is looked up per message on con2. getVerifyB4Send yields N when the
					// column is missing, null or blank.
					if (Config.useVerifyB4Send()) {
						String b4send = getVerifyB4Send(con2, iEcareNo);
						logger.info("_VERIFY_B4_SEND : " + b4send);
						job.setArg("_VERIFY_B4_SEND", b4send);
					}
					
					logger.info("===========================================================");
	
					job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
					job.setArg("_SENDER_NM", sSenderNm);
					job.setArg("_SENDER_EMAIL", sSenderEmail);
					job.setArg("_SENDER_TEL", sSenderTel);
					job.setArg("_RECEIVER_NM", sReceiverNm);
					// An empty RETRY_CNT is sent as 1.
					job.setArg("_RETRY_CNT", sRetryCnt.equals("") ? "1" : sRetryCnt);
					job.setArg("_RECE_CON", sReceiveConfirm);

					if (Config.useGroovy()) {
						job.setArg("_HANDLER_TYPE", sJobHandler[1]);
					}

					job.setOneMasSendMode(bOneMasSend);
					// Stored zero-based. SEND_SERVER 2 becomes 1, and when no server is set, -1 -
					// 1 = -2 is stored with one-server mode off.
					job.setOneMas(iMasIndex - 1);

					// A null RECV_REJECT becomes N; otherwise the value is upper-cased, so "y"
					// becomes "Y".
					if (Config.useRejectFromDB()) {
						job.setArg("_REJECT_FROM_DB", sRejectYn == null ? "N" : sRejectYn.toUpperCase());
					}

					// /////////////////////////////////////////////////
					// 실전송모드일 경우 RESULT 테이블에 지정대기로 로그 남김
					// 테스트 모드일 경우 저장 로그 안남김
					// /////////////////////////////////////////////////
					if (bRealSend) {
						// Real sends write a result row with the tick's date and full HHmmss time.
						// Test sends instead update the message itself through
						// Util.updateNVECAREMSGReal.
						Util.insertIntoNVECARESENDRESULT(con2, iEcareNo, lResultSeq, sSendStartDt, sSendStartTm);
					} else {
						Util.updateNVECAREMSGReal(con2, iEcareNo);
					}
	
					// /////////////////////////////////////////////////
					// add job
					// /////////////////////////////////////////////////
					job.setMultiSend(true);
					// The job is handed over only after its result row or message update is
					// written. A failure in those steps keeps the job from being queued.
					m_mgr.addJob(job);
					logger.info(" - job added... (TID=" + job.getTid() + ")");
					logger.info(" - HANDLER_TYPE : " + job.getArg("_HANDLER_TYPE"));
					
				} catch (Exception e) {

					// sSendMode stays null when the failure happened before SENDING_MODE was read,
					// so the log does not report a mode that was never known.
					String sSendMode = null;
					if (sSendingMode != null)
						sSendMode = (bRealSend ? "R" : "T");
					// Records the row as FAIL at stage SELECT_SCHEDULE, then logs the exception
					// with its details.
					Log.logJob(
						iEcareNo,
						lResultSeq,
						"S",
						"EC",
						sSendMode,
						sEcareClass,
						sChannelType,
						null,
						null,
						null,
						null,
						"FAIL",
						"SELECT_SCHEDULE",
						sEcareNm,
						null,
						null);
					Log.logErr(
						iEcareNo,
						lResultSeq,
						"S",
						"EC",
						sSendMode,
						sEcareClass,
						sChannelType,
						sEcareNm,
						null,
						e,
						3);

					sSendMode = null;
					
				} finally {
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
					sJobHandler = null;
					alJobTemplate = null;
					job = null;
				}
			}

		} catch (Exception e) {
			// Reached when connecting, preparing or iterating fails as a whole. It is logged
			// without a message number, as -1.
			Log.logErr(
				-1,
				-1L,
				"S",
				"EC",
				null,
				null,
				null,
				null,
				null,
				e,
				3);
		} finally {
			// Resources are closed in reverse order of opening. Each close is wrapped on its own,
			// so one failing close does not keep the connections from returning to the pool.
			try { if (rs1 != null) rs1.close(); } catch (Exception ignore) {}
			try { if (pstmt1 != null) pstmt1.close(); } catch (Exception ignore) {}
			try { if (con1 != null) Connector.freeConnection(con1); } catch (Exception e) {}
			try { if (con2 != null) Connector.freeConnection(con2); } catch (Exception e) {}
			rs1 = null;
			pstmt1 = null;
			calDate = null;
			sSendStartDt = null;
			sSendStartTm = null;
			sSendStartTmHHmm = null;
		}
	}

	/**
	 * // 스케쥴 수행
	 * 
	 */
	@Override
	protected void inspect() {

		// Handles ordinary (non-resend) scheduled messages for the current tick using the
		// twenty-parameter query from getInspectQuery. It is the only inspect method guarded by
		// the failover duplicate check.
		Calendar calDate = null;
		String sSendStartDt = null;
		String sSendStartTm = null;
		String sSendStartTmHHmm = null;
		iPreparedStatement pstmt1 = null;
		iResultSet rs1 = null;
		iConnection con1 = null, con2 = null;
		
		// receive time
		sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
		// Both strings come from the same m_dDate, so the date and the minute always describe one
		// instant.
		sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
		
		logger.info("[EC Scheduler timer : " + m_dDate + "]");

		// With failover on, only the first node to record this yyyyMMddHHmm goes on. This check
		// gates only inspect, and run still calls inspect_resend and inspect_divide for the same
		// tick.
		if (Config.getFailover() && isDuplicate(sSendStartDt + sSendStartTm.substring(0,4))) {
			return;
		}

		try {
			con1 = Connector.getConnection();
			// As in inspect_resend, con1 serves the result set, while con2 serves the per-row
			// lookups and writes.
			con2 = Connector.getConnection();

			calDate = new GregorianCalendar();
			calDate.setTime(m_dDate);
			sSendStartTmHHmm = sSendStartTm.substring(0,4);

			// Bind order follows the query text. 1-2 are the exact-date cycle. 3-9 are the
			// date-range cycle, with 6-7 for its every-minute variant and 8-9 for the weekday
			// guard. 10-13 are the weekday-item cycle. 14-20 are the cycle that matches on month,
			// day or week number.
			pstmt1 = con1.prepareStatement(m_sInspectQuery);

			pstmt1.setString(1, sSendStartDt);
			pstmt1.setString(2, sSendStartTmHHmm + "%");
			pstmt1.setString(3, sSendStartDt);
			pstmt1.setString(4, sSendStartDt);
			pstmt1.setString(5, sSendStartTmHHmm + "%");
			pstmt1.setString(6, sSendStartDt);
			pstmt1.setString(7, sSendStartDt);
			// The same weekday name goes to 8, 9, 13 and 20. For a Friday tick, each of them binds
			// "FRI".
			pstmt1.setString(8, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt1.setString(9, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt1.setString(10, sSendStartDt);
			pstmt1.setString(11, sSendStartDt);
			pstmt1.setString(12, sSendStartTmHHmm + "%");
			pstmt1.setString(13, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt1.setString(14, sSendStartDt);
			pstmt1.setString(15, sSendStartDt);
			pstmt1.setString(16, sSendStartTmHHmm + "%");
			// The month cycle's item is matched against the month name, for example "MAR" for a
			// March tick.
			pstmt1.setString(17, m_saMonth[calDate.get(Calendar.MONTH)]);
			// The day of the month is bound as an integer, from 1 to 31, to compare with DAY.
			pstmt1.setInt(18, calDate.get(Calendar.DAY_OF_MONTH));
			// WEEK_OF_MONTH depends on the calendar's first day of the week and minimal-days
			// setting, which GregorianCalendar takes from the default locale.
			pstmt1.setInt(19, calDate.get(Calendar.WEEK_OF_MONTH));
			pstmt1.setString(20, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
 
			if (Config.isTrace()) {
				logger.info(pstmt1.toString());
			}

			rs1 = pstmt1.executeQuery();

			// The per-row flow matches inspect_resend, plus SERVICE_TYPE and the site-specific
			// settings below.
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
				boolean bOneMasSend = false;
				int iMasIndex = -1;
				String sMasIndex = null;
				String sRejectYn = null;
				String sServiceType = null;

				String[] sJobHandler = new String[2];
				List<TemplateDto> alJobTemplate = null;
				long lResultSeq = -1;
				Job job = null;

				try {
					iEcareNo = Integer.parseInt(rs1.getString2("ECARE_NO").trim());
					sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
					try {
						iSegmentNo = Integer.parseInt(sSegmentNo);
					} catch(Exception e) {
						throw new Exception("segment_no '" + sSegmentNo + "' is invalid (ecare_no=" + iEcareNo + ")");
					}
					sEcareNm = rs1.getString2("ECARE_NM").trim();
					sUserId = rs1.getString2("USER_ID").trim();
					sSendingMode = rs1.getString2("SENDING_MODE").trim();
					if (sSendingMode.equalsIgnoreCase("T"))
						bRealSend = false;
					else
						bRealSend = true;
					sEcareClass = rs1.getString2("ECARE_CLASS").trim();
					sChannelType = rs1.getString2("CHANNEL_TYPE").trim();
					sRetmailReceiver = rs1.getString2("RETMAIL_RECEIVER").trim();
					sSenderNm = rs1.getString2("SENDER_NM").trim();
					sSenderEmail = rs1.getString2("SENDER_EMAIL").trim();
					sSenderTel = rs1.getString2("SENDER_TEL").trim();
					sReceiverNm = rs1.getString2("RECEIVER_NM").trim();
					sRetryCnt = rs1.getString2("RETRY_CNT").trim();
					sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();

					// 특정 mas 서버로 전송할 경우 정보 추가처리
					sMasIndex = rs1.getString("SEND_SERVER");
					// SEND_SERVER is handled as in inspect_resend. An unparsable value is logged
					// and the job is not pinned to one server.
					if (sMasIndex != null && !sMasIndex.equals("")) {
						try {
							iMasIndex = Integer.parseInt(sMasIndex.trim());
							bOneMasSend = true;
						} catch(Exception e) {
							logger.error(" Mas Index error [" + sMasIndex + "]");
							iMasIndex = -1;
							bOneMasSend = false;
						}
					}
	
					if (Config.useRejectFromDB()) {
						sRejectYn = rs1.getString("RECV_REJECT");
					}

					// 서비스 타입
					sServiceType = rs1.getString("SERVICE_TYPE");
	
					// /////////////////////////////////////////////////
					// log ecare_no, name, user_id, sending_mode
					// /////////////////////////////////////////////////
					logger.info(" - EcareNo : " + iEcareNo);
					logger.info(" - SegmentNo : " + iSegmentNo);
					logger.info(" - EcareName : " + sEcareNm);
					logger.info(" - UserId : " + sUserId);
					logger.info(" - SendingMode : " + (bRealSend ? "R" : "T"));
					logger.info(" - EcareClass : " + sEcareClass);
					logger.info(" - ChannelType : " + sChannelType);
					logger.info(" - RetmailReceiver : " + sRetmailReceiver);
					logger.info(" - SenderNm : " + sSenderNm);
					logger.info(" - SenderEmail : " + sSenderEmail);
					logger.info(" - SenderTel : " + sSenderTel);
					logger.info(" - ReceiverNm : " + sReceiverNm);
					logger.info(" - RetryCnt : " + sRetryCnt);
					logger.info(" - ReceiveConfirm : " + sReceiveConfirm);
					logger.info(" - ServiceCd : " + sServiceCd);

					// groovy 핸들러 지원
					sJobHandler = scheduleUtil.getHandler(con2, Config.getDbServer(), Config.useGroovy(), iEcareNo, "EC");
					alJobTemplate = scheduleUtil.getTemplateList(con2, Config.getDbServer(), iEcareNo, "EC");
					
					// The same pause-then-fail handling as in inspect_resend applies when the
					// handler or templates are missing.
					if (sJobHandler[0] == null || alJobTemplate == null) {
						if (!bRealSend)
							Util.updateNVECAREMSGPause(con2, iEcareNo);
						throw new Exception("handler or template not exist (ecare_no=" + iEcareNo + ")");
					}
	
					// /////////////////////////////////////////////////
					// create job and set the attribute
					// /////////////////////////////////////////////////
					lResultSeq = Util.getResultSeq();
					job = new Job(
						iEcareNo,
						lResultSeq,
						"S",
						"EC",
						bRealSend ? "R" : "T");

					job.setSegmentNo(iSegmentNo);

					job.setName(sEcareNm);
					job.setUserId(sUserId);
					job.setJobClass(sEcareClass.equalsIgnoreCase("A")
							? "A"
							: "I");
					job.setChannelType(sChannelType.equalsIgnoreCase("S")
							? "S"
							: (sChannelType.equalsIgnoreCase("F")
								? "F"
								: (sChannelType.equalsIgnoreCase("T")
									? "T"
									: "M")));
					job.setHandler(sJobHandler[0]);
					
					for (int i=0; i<alJobTemplate.size(); i++) {
						TemplateDto tmplDto = new TemplateDto();
						tmplDto = alJobTemplate.get(i);
						if (tmplDto.getSeg().equals("default"))
							job.setTemplate(tmplDto.getTemplate());
						else
							job.setSegTemplate(tmplDto.getSeg(), tmplDto.getTemplate());
					}
					
					logger.info("===========================================================");
					logger.info(" Config.useVerifyB4Send() : " + Config.useVerifyB4Send());
					if (Config.useVerifyB4Send()) {
						String b4send = getVerifyB4Send(con2, iEcareNo);
						logger.info("_VERIFY_B4_SEND : " + b4send);
						job.setArg("_VERIFY_B4_SEND", b4send);
					}
					logger.info("===========================================================");
					
					job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
					job.setArg("_SENDER_NM", sSenderNm);
					job.setArg("_SENDER_EMAIL", sSenderEmail);
					job.setArg("_SENDER_TEL", sSenderTel);
					job.setArg("_RECEIVER_NM", sReceiverNm);
					job.setArg("_RETRY_CNT", sRetryCnt.equals("") ? "1" : sRetryCnt);
					job.setArg("_RECE_CON", sReceiveConfirm);
					
					if (Config.useGroovy()) {
						job.setArg("_HANDLER_TYPE", sJobHandler[1]);
					}

					// 해당 사이트일 경우 MAIL_TYPE을 S:메일서버 보냄으로 변경
					// ETC의 정보는 서비스타입을 위해 사용
					if (Config.getSiteName().equals("citibank")) {
						job.setArg("MAIL_TYPE", "S");
						job.setEtcInfo(sServiceType);
					}

					job.setOneMasSendMode(bOneMasSend);
					job.setOneMas(iMasIndex - 1);

					if (Config.useRejectFromDB()) {
						job.setArg("_REJECT_FROM_DB", sRejectYn == null ? "N" : sRejectYn.toUpperCase());
					}

					// /////////////////////////////////////////////////
					// 실전송모드일 경우 RESULT 테이블에 지정대기로 로그 남김
					// 테스트 모드일 경우 저장 로그 안남김
					// /////////////////////////////////////////////////
					if (bRealSend) {
						// The same site check also switches to its own result-row insert, while
						// other sites use the common one.
						if (Config.getSiteName().equals("citibank"))
							Util.insertIntoCitibankNVECARESENDRESULT(con2, iEcareNo, lResultSeq, sSendStartDt, sSendStartTm);
						else 
							Util.insertIntoNVECARESENDRESULT(con2, iEcareNo, lResultSeq, sSendStartDt, sSendStartTm);
					} else {
						// Test mode writes no result row. It only updates the message through
						// Util.
						Util.updateNVECAREMSGReal(con2, iEcareNo);
					}
					
					// /////////////////////////////////////////////////
					// add job
					// /////////////////////////////////////////////////
					m_mgr.addJob(job);
					logger.info(" - job added... (TID=" + job.getTid() + ")");
					logger.info(" - HANDLER_TYPE : " + job.getArg("_HANDLER_TYPE"));
					
				} catch (Exception e) {
					// Failure handling is the same as in inspect_resend: a FAIL job log at
					// SELECT_SCHEDULE plus an error log. The loop then continues.
					String sSendMode = null;
					if (sSendingMode != null)
						sSendMode = (bRealSend ? "R" : "T");
					Log.logJob(
						iEcareNo,
						lResultSeq,
						"S",
						"EC",
						sSendMode,
						sEcareClass,
						sChannelType,
						null,
						null,
						null,
						null,
						"FAIL",
						"SELECT_SCHEDULE",
						sEcareNm,
						null,
						null);
					Log.logErr(
						iEcareNo,
						lResultSeq,
						"S",
						"EC",
						sSendMode,
						sEcareClass,
						sChannelType,
						sEcareNm,
						null,
						e,
						3);
					
					sSendMode = null;
				} finally {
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
					sJobHandler = null;
					alJobTemplate = null;
					job = null;
				}
			}

		} catch (Exception e) {
			// Covers failures outside the row loop, such as no connection or a failed prepare. The
			// whole tick is then skipped for ordinary messages.
			Log.logErr(
				-1,
				-1L,
				"S",
				"EC",
				null,
				null,
				null,
				null,
				null,
				e,
				3);
		} finally {
			// Cleanup is the same as in the other inspect methods: reverse order, and each close
			// isolated.
			try { if (rs1 != null) rs1.close(); } catch (Exception ignore) {}
			try { if (pstmt1 != null) pstmt1.close(); } catch (Exception ignore) {}
			try { if (con1 != null) Connector.freeConnection(con1); } catch (Exception e) {}
			try { if (con2 != null) Connector.freeConnection(con2); } catch (Exception e) {}
			rs1 = null;
			pstmt1 = null;
			calDate = null;
			sSendStartDt = null;
			sSendStartTm = null;
			sSendStartTmHHmm = null;
		}
	}

	/**
	 * Handles messages sent in parts for the current tick. It reads DIVIDE_CNT and DIVIDE_SEND_SEQ
	 * into job arguments and marks the job as a divide job. It sets neither the verify-before-send
	 * nor the handler-type argument, and a failing row produces only an error log, with no FAIL
	 * job log.
	 */
	private void inspect_divide() {

		Calendar calDate = null;
		String sSendStartDt = null;
		String sSendStartTm = null;
		String sSendStartTmHHmm = null;
		iConnection con1 = null, con2 = null;
		iPreparedStatement pstmt1 = null;
		iResultSet rs1 = null;
		
		String tmp = null;

		// Unlike the other two methods, date formatting is inside the try block, so a failure
		// there is logged by the outer catch.
		try {

			calDate = new GregorianCalendar();
			calDate.setTime(m_dDate);
			sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
			sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
			sSendStartTmHHmm = sSendStartTm.substring(0,4);

			con1 = Connector.getConnection();
			con2 = Connector.getConnection();

			// Bind order follows getDivideInspectQuery. 1 is the exact-date cycle. 2-5 are the
			// date-range cycle and the weekday guard. 6-8 are the weekday-item cycle. 9-14 are the
			// day/week cycle. 15 is the first part's invoke minute.
			pstmt1 = con1.prepareStatement(m_sDivideInspectQuery);
			pstmt1.setString(1, sSendStartDt);
			pstmt1.setString(2, sSendStartDt);
			pstmt1.setString(3, sSendStartDt);
			pstmt1.setString(4, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt1.setString(5, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt1.setString(6, sSendStartDt);
			pstmt1.setString(7, sSendStartDt);
			pstmt1.setString(8, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt1.setString(9, sSendStartDt);
			pstmt1.setString(10, sSendStartDt);
			pstmt1.setString(11, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt1.setInt(12, calDate.get(Calendar.DAY_OF_MONTH));
			pstmt1.setInt(13, calDate.get(Calendar.WEEK_OF_MONTH));
			pstmt1.setString(14, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			// Only the first part uses the HHmm pattern. Later parts are selected by elapsed
			// minutes computed in SQL.
			pstmt1.setString(15, sSendStartTmHHmm + "%");

			// With trace on, the derived weekday, month and week number are logged next to the
			// statement, so a mismatch in calendar values can be seen.
			if (Config.isTrace()) {
				logger.info("DAY_OF_WEEK : " + m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
				logger.info("Calendar.MONTH : " + m_saMonth[calDate.get(Calendar.MONTH)]);
				logger.info("Calendar.WEEK_OF_MONTH :" + calDate.get(Calendar.WEEK_OF_MONTH));
				logger.info(pstmt1.toString());
			}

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

				long lResultSeq = -1;
				Job job = null;

				long lDivideJobCnt = -1;
				int iDivideJobSeq = -1;

				boolean bOneMasSend = false;
				int iMasIndex = -1;
				String sMasIndex = null;
				String sRejectYn = null;

				String[] sJobHandler = new String[2];
				List<TemplateDto> alJobTemplate = null;
				
				try {
					
					iEcareNo = Integer.parseInt(rs1.getString2("ECARE_NO").trim());

                    sSegmentNo = (rs1.getString2("SEGMENT_NO")).trim();
                    try {
                        iSegmentNo = Integer.parseInt(sSegmentNo);
                    } catch(Exception e) {
                        throw new Exception("segment_no '" + sSegmentNo + "' is invalid (ecare_no=" + iEcareNo + ")");
                    }

					sEcareNm = rs1.getString2("ECARE_NM").trim();
					sUserId = rs1.getString2("USER_ID").trim();
					sSendingMode = rs1.getString2("SENDING_MODE").trim();
					if (sSendingMode.equalsIgnoreCase("T"))
						bRealSend = false;
					else
						bRealSend = true;
					sEcareClass = rs1.getString2("ECARE_CLASS").trim();
					sChannelType = rs1.getString2("CHANNEL_TYPE").trim();
					sRetmailReceiver = rs1.getString2("RETMAIL_RECEIVER").trim();
					sSenderNm = rs1.getString2("SENDER_NM").trim();
					sSenderEmail = rs1.getString2("SENDER_EMAIL").trim();
					sSenderTel = rs1.getString2("SENDER_TEL").trim();
					sReceiverNm = rs1.getString2("RECEIVER_NM").trim();
					sRetryCnt = rs1.getString2("RETRY_CNT").trim();
					sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();
	
					sServiceCd = rs1.getString2("SERVICE_CD").trim();
					// A null DIVIDE_CNT counts as 0. For example, "3" becomes 3. A non-numeric
					// value throws, and the row fails.
					lDivideJobCnt = Long.valueOf(rs1.getString("DIVIDE_CNT") == null  ? "0" : rs1.getString("DIVIDE_CNT"));
					tmp = rs1.getString2("DIVIDE_SEND_SEQ");
					logger.info("DIVIDE_SEND_SEQ : [" + tmp + "]");
					// An empty DIVIDE_SEND_SEQ counts as 0, the first part, matching the query's
					// "= 0 OR IS NULL" case.
					iDivideJobSeq = Integer.parseInt(tmp.equals("") ? "0" : tmp);

					// 특정 mas 서버로 전송할 경우 정보 추가처리
					sMasIndex = rs1.getString("SEND_SERVER");
					if (sMasIndex != null && !sMasIndex.equals("")) {
						try {
							// As elsewhere, a parsable SEND_SERVER pins the job to that server.
							// The stored index is one lower.
							iMasIndex = Integer.parseInt(sMasIndex.trim());
							bOneMasSend = true;
						} catch(Exception e) {
							logger.error(" Mas Index error [" + sMasIndex + "]");
							iMasIndex = -1;
							bOneMasSend = false;
						}
					}
	
					if (Config.useRejectFromDB()) {
						sRejectYn = rs1.getString("RECV_REJECT");
					}
	
					// /////////////////////////////////////////////////
					// log ecare_no, name, user_id, sending_mode
					// /////////////////////////////////////////////////
					logger.info(" - EcareNo : " + iEcareNo);

                    logger.info(" - SegmentNo : " + iSegmentNo);

					logger.info(" - EcareName : " + sEcareNm);
					logger.info(" - UserId : " + sUserId);
					logger.info(" - SendingMode : " + (bRealSend ? "R" : "T"));
					logger.info(" - EcareClass : " + sEcareClass);
					logger.info(" - ChannelType : " + sChannelType);
					logger.info(" - RetmailReceiver : " + sRetmailReceiver);
					logger.info(" - SenderNm : " + sSenderNm);
					logger.info(" - SenderEmail : " + sSenderEmail);
					logger.info(" - SenderTel : " + sSenderTel);
					logger.info(" - ReceiverNm : " + sReceiverNm);
					logger.info(" - RetryCnt : " + sRetryCnt);
					logger.info(" - ReceiveConfirm : " + sReceiveConfirm);
					logger.info(" - ServiceCd : " + sServiceCd);
					logger.info(" - DivideJobCnt : " + lDivideJobCnt);
					logger.info(" - DivideJobSeq : " + iDivideJobSeq);

					// groovy 핸들러 지원
					sJobHandler = scheduleUtil.getHandler(con2, Config.getDbServer(), Config.useGroovy(), iEcareNo, "EC");
					alJobTemplate = scheduleUtil.getTemplateList(con2, Config.getDbServer(), iEcareNo, "EC");

					// The same pause-then-fail handling as in the other inspect methods applies
					// when the handler or templates are missing.
					if (sJobHandler[0] == null || alJobTemplate == null) {
						if (!bRealSend)
							Util.updateNVECAREMSGPause(con2, iEcareNo);
						throw new Exception("handler or template not exist (ecare_no=" + iEcareNo + ")");
					}
	
					// /////////////////////////////////////////////////
					// create job and set the attribute
					// /////////////////////////////////////////////////
					lResultSeq = Util.getResultSeq();
					job = new Job(
						iEcareNo,
						lResultSeq,
						"S",
						"EC",
						bRealSend ? "R" : "T");

					job.setSegmentNo(iSegmentNo);

					job.setName(sEcareNm);
					job.setUserId(sUserId);
					job.setJobClass(sEcareClass.equalsIgnoreCase("A")
							? "A"
							: "I");
					job.setChannelType(sChannelType.equalsIgnoreCase("S")
							? "S"
							: (sChannelType.equalsIgnoreCase("F")
								? "F"
								: (sChannelType.equalsIgnoreCase("T")
									? "T"
									: "M")));
					job.setHandler(sJobHandler[0]);

					for (int i=0; i<alJobTemplate.size(); i++) {
						TemplateDto tmplDto = new TemplateDto();
						tmplDto = alJobTemplate.get(i);
						if (tmplDto.getSeg().equals("default"))
							job.setTemplate(tmplDto.getTemplate());
						else
							job.setSegTemplate(tmplDto.getSeg(), tmplDto.getTemplate());
					}

					job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
					job.setArg("_SENDER_NM", sSenderNm);
					job.setArg("_SENDER_EMAIL", sSenderEmail);
					job.setArg("_SENDER_TEL", sSenderTel);
					job.setArg("_RECEIVER_NM", sReceiverNm);
					job.setArg("_RETRY_CNT", sRetryCnt.equals("") ? "1" : sRetryCnt);
					job.setArg("_RECE_CON", sReceiveConfirm);
					// The service code is passed through only for divide jobs. The other queries
					// do not select SERVICE_CD.
					job.setArg("_SERVICE_CD", sServiceCd);
	
					// The part count and sequence travel as string arguments. For example, count 3
					// and sequence 1 become "3" and "1".
					job.setDivideJob(true);
					job.setArg("_DIVIDE_JOB_CNT", String.valueOf(lDivideJobCnt));
					job.setArg("_DIVIDE_SEND_SEQ", String.valueOf(iDivideJobSeq));
	
					job.setOneMasSendMode(bOneMasSend);
					job.setOneMas(iMasIndex - 1);

					// rejectyn 값 RDB에 의존하지 않고, db값 그 자체로 미리 셋팅됨
					if (Config.useRejectFromDB()) {
						job.setArg("_REJECT_FROM_DB", sRejectYn == null ? "N" : sRejectYn.toUpperCase());
					}

					// /////////////////////////////////////////////////
					// 실전송모드일 경우 RESULT 테이블에 지정대기로 로그 남김
					// 테스트 모드일 경우 저장 로그 안남김
					// /////////////////////////////////////////////////
					if (bRealSend) {
						// Real sends record a result row for this part, with the tick's date and
						// time. Test sends update the message instead.
						Util.insertIntoNVECARESENDRESULT(con2, iEcareNo, lResultSeq, sSendStartDt, sSendStartTm);
					} else {
						Util.updateNVECAREMSGReal(con2, iEcareNo);
					}
	
					// /////////////////////////////////////////////////
					// add job
					// /////////////////////////////////////////////////
					m_mgr.addJob(job);
					logger.info(" - job added... (TID=" + job.getTid() + ")");
					
				} catch (Exception e) {

					String sSendMode = null;
					if (sSendingMode != null)
						sSendMode = (bRealSend ? "R" : "T");
					// Only the error log is written here, with the mode left null when
					// SENDING_MODE was never read.
					Log.logErr(
						iEcareNo,
						lResultSeq,
						"S",
						"EC",
						sSendMode,
						sEcareClass,
						sChannelType,
						sEcareNm,
						null,
						e,
						3);

					sSendMode = null;
					
				} finally {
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
					job = null;
					alJobTemplate = null;
					sJobHandler = null;
				}
			}

		} catch (Exception e) {
			// Connection, prepare or iteration failures for the whole divide pass end up here,
			// logged with message number -1.
			Log.logErr(
				-1,
				-1L,
				"S",
				"EC",
				null,
				null,
				null,
				null,
				null,
				e,
				3);
		} finally {
			try { if (rs1 != null) rs1.close(); } catch (Exception ignore) {}
			try { if (pstmt1 != null) pstmt1.close(); } catch (Exception ignore) {}
			try { if (con1 != null) Connector.freeConnection(con1); } catch (Exception e) {}
			try { if (con2 != null) Connector.freeConnection(con2); } catch (Exception e) {}
			rs1 = null;
			pstmt1 = null;
			calDate = null;
			sSendStartDt = null;
			sSendStartTm = null;
			sSendStartTmHHmm = null;
		}
	}
	
	/**
	 * Reads VERIFY_B4_SEND for one message on the caller's connection, which stays open for the
	 * caller to release. N stands in for a missing row, a null value or a blank value. SQL errors
	 * propagate, so the calling row fails.
	 */
	private String getVerifyB4Send(iConnection con, int ecareNo) throws Exception {
		
		String query = " SELECT VERIFY_B4_SEND FROM NVECAREMSG WHERE ECARE_NO = ? ";
		
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String ret = null;
		
		try {
			
			pstmt = con.prepareStatement(query);
			pstmt.setInt(1, ecareNo);
			rs = pstmt.executeQuery();
			
			// Only the first row is used, if there is one. No row defaults to N.
			if (rs.next()) {
				ret = rs.getString(1);
			} else {
				ret = "N";
			}
			
			// Catches a null or whitespace-only column value, which also becomes N.
			if (ret == null || ret.trim().length() == 0) {
				ret = "N";
			}
			
			return ret;
			
		} finally {
			// Only the statement and result set are closed here, not the borrowed connection.
			try { if (rs != null) rs.close(); } catch (Exception ignore) {}
			try { if (pstmt != null) pstmt.close(); } catch (Exception ignore) {}
		}
		
	}

	/**
	 * method: getInspectQuery
	 * return inspect query
	 *
	 * @return
	 */
	@Override
	public String getInspectQuery() {
		// Delegates with the server name checked in the constructor, so callers always get the SQL
		// for that dialect.
		return getInspectQuery(m_sDbServer);
	}


	/**
	 * method: getInspectQuery
	 * return inspect query
	 *
	 * @param _sDbServer
	 * @return
	 */
	private String getInspectQuery(String _sDbServer) {
		
		StringBuffer sb = null;

		try {

		sb = new StringBuffer();

		// Oracle, SQL Server and DB2 get a join against a derived table of schedule numbers.
		// Sybase and Informix get an IN subquery with the same twenty placeholders in the same
		// order.
		if (_sDbServer.equals("ORACLE")
			|| _sDbServer.equals("MSSQL")
			|| _sDbServer.equals("DB2")) {

			if (Config.useRejectFromDB()) {
				sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,");
				sb.append("ECARE_CLASS,CHANNEL_TYPE, RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,");
				sb.append("RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE, SURVEY_NO, SEND_SERVER, RECV_REJECT, SERVICE_TYPE from NVECAREMSG XX, ");
			} else {
				sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,");
				sb.append("ECARE_CLASS,CHANNEL_TYPE, RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,");
				sb.append("RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE, SURVEY_NO, SEND_SERVER, SERVICE_TYPE from NVECAREMSG XX, ");
			}
			// Distinct schedule numbers keep a message from appearing once for each of its cycle
			// items.
			sb.append(" (select distinct A.ECMSCHEDULE_NO ESCHE from NVECMSCHEDULE A, NVCYCLEITEM B ");
			sb.append("  where A.ECMSCHEDULE_NO = B.ECMSCHEDULE_NO  ");
			// Schedules with START_TM, END_TM or TERM_MIN set are left out of this query.
			sb.append(" and A.START_TM is null and A.END_TM is null and A.TERM_MIN is null " );
			sb.append(" and ");
			// Placeholders 1-2: a CYCLE_CD '4' schedule matches only on its start date, and only
			// at the invoke minute.
			sb.append("  ((CYCLE_CD='4' and SENDSTART_DT=? and INVOKE_TM like ? ) or ");
			sb.append("   ( ((CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_TM like ? ) or ");
			// Placeholders 6-7: a CYCLE_CD '1' schedule flagged INVOKE_EVERY_MIN matches on every
			// tick within its date range, whatever its INVOKE_TM.
			sb.append("    (CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_EVERY_MIN = 'Y')) and ");
			sb.append("    ((B.CYCLEITEM='FULLDAY' and CHECK_YN = 'Y') or ");
			// Placeholders 8-9 both receive the tick's weekday, which excludes Saturday and Sunday
			// for WORKDAY items.
			sb.append("     (B.CYCLEITEM='WORKDAY' and CHECK_YN = 'Y' and 'SAT'<>? and 'SUN'<>?) ");
			sb.append("    ) ) or ");
			// Placeholders 10-13: within the date range, at the invoke minute, for a checked item
			// equal to the tick's weekday name.
			sb.append("   (CYCLE_CD='2' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");
			sb.append("    B.CYCLEITEM=? and B.CHECK_YN='Y') or ");
			// Placeholders 14-17: within the date range, at the invoke minute, for a checked item
			// equal to the month name.
			sb.append("   ((CYCLE_CD='3' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");
			sb.append("     B.CYCLEITEM=? and B.CHECK_YN='Y') and ");
			// Placeholders 18-20: the day of the month, or the week number together with the
			// weekday, must also match.
			sb.append("    (DAY=? or (SCHE_WEEKNUMBER=? and WEEKDAY=?)) ) ");
			sb.append("  )");
			sb.append(" ) YY ");
			// Resend rows (RELATION_TYPE 'R') are left to inspect_resend; this query takes only
			// null or N.
			sb.append("where XX.ECMSCHEDULE_NO = YY.ESCHE and (RELATION_TYPE IS NULL OR RELATION_TYPE = 'N') ");

			// In this dialect, divide messages are excluded only when the divide feature is on.
			// With it off, they are sent as ordinary messages.
			if (Config.useEcDivide()) {
				sb.append("      and (XX.DIVIDE_SEND = 'N' OR XX.DIVIDE_SEND IS NULL ) ");
			}

			sb.append("      and XX.ECARE_STS<>'I' and ");
			sb.append("(XX.ECARE_STS is null or XX.ECARE_STS<>'P' )");
		} else if (_sDbServer.equals("SYBASE")
				|| _sDbServer.equals("INFORMIX")) {
	
				// This branch always excludes divide messages, whatever the divide flag says.
				if (Config.useRejectFromDB()) {
					sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,");
					sb.append("ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,");
					sb.append("RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE, SURVEY_NO, SEND_SERVER, RECV_REJECT, SERVICE_TYPE from NVECAREMSG XX ");
				} else {
					sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,");
					sb.append("ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,");
					sb.append("RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE, SURVEY_NO, SEND_SERVER, SERVICE_TYPE from NVECAREMSG XX ");
				}
				sb.append("where ");
	
				// The status, divide and relation filters come before the schedule subquery, so
				// the placeholder order stays the same as in the join form.
				sb.append(" ( (XX.ECARE_STS is null or XX.ECARE_STS<>'P' ) and XX.ECARE_STS<>'I' " + 
						" and (DIVIDE_SEND = 'N' OR DIVIDE_SEND IS NULL ) " +
						" and (RELATION_TYPE IS NULL OR RELATION_TYPE = 'N') and " +
						" XX.ECMSCHEDULE_NO in ");
				// The IN list plays the role of the distinct derived table of the other branch, so
				// duplicates across cycle items collapse here too.
				sb.append("  (select distinct A.ECMSCHEDULE_NO from NVECMSCHEDULE A, NVCYCLEITEM B ");
				sb.append("   where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO ");
				sb.append("    and A.START_TM is null and A.END_TM is null and A.TERM_MIN is null ");
				sb.append("    and ");
				sb.append("   ((CYCLE_CD='4' and SENDSTART_DT=? and INVOKE_TM like ? ) or ");
				sb.append("    ( ((CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_TM like ?) or ");
				sb.append("    (CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_EVERY_MIN = 'Y') ) and ");
				sb.append("     ((B.CYCLEITEM='FULLDAY' and CHECK_YN = 'Y') or ");
				sb.append("      (B.CYCLEITEM='WORKDAY' and CHECK_YN = 'Y' and 'SAT'<>? and 'SUN'<>?) ");
				sb.append("     ) ) or ");
				sb.append("    (CYCLE_CD='2' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");
				sb.append("     B.CYCLEITEM=? and B.CHECK_YN='Y') or ");
				sb.append("    ((CYCLE_CD='3' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");
				sb.append("      B.CYCLEITEM=? and B.CHECK_YN='Y') and ");
				sb.append("     (DAY=? or (SCHE_WEEKNUMBER=? and WEEKDAY=?)) ) ");
				sb.append("   )");
				sb.append("  )");
				sb.append(" )");
		}

		// Sybase also gets the configured option suffix. The other four dialects use the text as
		// built.
		if (_sDbServer.equals("SYBASE")) {
			sb.append(Config.getSqlOption0());
		}

		// The constructor only accepts the five names handled above, so the buffer is never empty
		// for a validated server.
		return sb.toString();

		} finally {
			sb = null;
			_sDbServer = null;
		}
	}

}
