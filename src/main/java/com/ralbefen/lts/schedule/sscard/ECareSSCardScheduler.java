/*
 * Runs as a thread that turns each time handed to it into one pass over the e-care schedule
 * tables, queueing a send job for every message due in that minute plus every message in test
 * sending mode. commit stores the time and wakes run, which calls inspect. inspect runs the query
 * built once in the constructor for the configured database and loads each job's handler, template
 * and segment templates. It then records the send (or switches a test message) and passes the job
 * to the JobManager. The lock object guards the date, pending and running flags shared by commit
 * and run. When interface mode is on, checkJob must first collect batch sequence numbers for the
 * job's service code.
 */
package com.ralbefen.lts.schedule.sscard;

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

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * E-Care scheduler
 */
public class ECareSSCardScheduler extends Thread {

	static Logger logger = Logger.getLogger(ECareSSCardScheduler.class);

	/**
	 * Monitor shared by commit and run; m_dDate, m_bPending and m_bRun are written while holding
	 * it.
	 */
	private Object m_lock = null;
	private JobManager m_mgr = null;
	/**
	 * Time from the latest commit; inspect formats it into the yyyyMMdd and HHmm strings bound
	 * into the schedule query.
	 */
	private Date m_dDate = null;
	private String m_sDbServer = null;
	
	/**
	 * True while inspect is running; commit calls notify only when this is false, meaning the
	 * thread is waiting.
	 */
	private boolean m_bRun;
	/**
	 * Set by commit and cleared by run just before inspect, so several commits that arrive before
	 * run wakes lead to one pass using the latest date.
	 */
	private boolean m_bPending;
	
	/**
	 * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so slot 0 is
	 * never read; Monday gives 2 and "MON".
	 */
	private static final String[] m_saWeek = { "", "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
	/**
	 * Indexed by Calendar.MONTH, which is zero-based: January gives 0 and "JAN".
	 */
	private static final String[] m_saMonth = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
	
	private String m_sInspectQuery = null;	
    /**
     * Constructor.
     *
     * @param _mgr				JobManager
     * @param _sDbServer		Oracle/Mssql/DB2/Sybase/Informix
     * @throws Exception
     */
	public ECareSSCardScheduler(JobManager _mgr, String _sDbServer) throws Exception {
		m_mgr = _mgr;
		m_lock = new Object();

		// The match is case-sensitive, so "oracle" is rejected; a null server name throws
		// NullPointerException here.
		if (!_sDbServer.equals("ORACLE") && !_sDbServer.equals("MSSQL")
			&& !_sDbServer.equals("DB2") && !_sDbServer.equals("SYBASE")
			&& !_sDbServer.equals("INFORMIX"))
			throw new Exception("invalid db.server '"+_sDbServer+"'");
		logger.info("*_sDbServer : " + _sDbServer);
		m_sDbServer = _sDbServer;
		// Built once; inspect binds its 20 placeholders on every pass.
		m_sInspectQuery = getInspectQuery(m_sDbServer);
		logger.info("  ecare SSCard scheduler initialized");
		_mgr = null;
		_sDbServer = null;
	}

    /**
     * @param _dDate
     */
    public void commit(Date _dDate) {
		if (m_lock == null) {
			return;
		}
		// If run is inside inspect, no notify is sent; m_bPending stays true, so the next loop
		// skips the wait and inspects again.
		synchronized (m_lock) {
			m_dDate = _dDate;
			m_bPending = true;

			if (!m_bRun) {
				m_lock.notify();
			}
		}
		_dDate = null;
	}


    /**
	 * NVECAREINVOKEHISTORY에 실행 이력을 넣는다.
	 * 입력에 실패하면 중복으로 보고 true를 돌려준다.
	 */
	public boolean isDuplicate(int iEcareNo, String sInvokeTime) {
		iConnection con1 = null;
		iPreparedStatement pstmt1 = null;

		// Any exception, including failing to get a connection, makes this return true, so any
		// failure counts as a duplicate.
		try {
			con1 = Connector.getConnection();
			pstmt1 = con1.prepareStatement("INSERT INTO NVECAREINVOKEHISTORY(ECARE_NO, INVOKE_TIME) VALUES(?,?)");
			pstmt1.setInt(1, iEcareNo);
			pstmt1.setString(2, sInvokeTime);

			trace(pstmt1.toString());
			pstmt1.executeUpdate();
			
		} catch (Exception ex) {
			logger.error(ex.toString());
			return true;

		} finally {
			try { if (pstmt1 != null) pstmt1.close(); } catch (Exception ex) { }
			// The connection goes back through Connector.freeConnection rather than being closed.
			try { if (con1 != null) Connector.freeConnection(con1); } catch (Exception ex) { }
			pstmt1 = null;
		}
		return false;
	}

	@Override
	public void run() {
		// The body runs at least once. After each pass the loop ends only when both
		// Config.isActiveMode and the standby-started flag are false.
		do {
			synchronized (m_lock) {
				m_bRun = false;

				try {
					// Re-checking the flag in a loop covers a commit made before the thread first
					// waits and covers spurious wakeups.
					while (!m_bPending) {
						m_lock.wait();
					}
				} catch (Exception e) {
				    logger.info(" ECareScheduler.run(): " + e.toString());
				}
				// Cleared while still holding the lock, so a commit made during inspect sets it
				// again and causes another pass.
				m_bPending = false;
				m_bRun = true;
			}
			inspect();
		} while (Config.isActiveMode() || Config.getStandbySchedulerStarted());
		logger.info(" - ECareScheduler Stop...");
	}

    
    /**
     * 현재 시각에 해당하는 NVECAREMSG 스케줄을 조회하여 job을 만들고 JobManager에 넣는다.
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

		try {
			calDate = new GregorianCalendar();
			calDate.setTime(m_dDate);
			// For a time of 14:05:30, sSendStartTm is "140530" and the HHmm prefix "1405" becomes
			// the LIKE pattern "1405%", matching every INVOKE_TM in that minute.
			sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
			sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
			sSendStartTmHHmm = sSendStartTm.substring(0, 4);
			// Two connections are needed because con1 keeps the schedule result set open while
			// con2 runs the lookups and updates for each row.
			con1 = Connector.getConnection();
			con2 = Connector.getConnection();
			pstmt1 = con1.prepareStatement(m_sInspectQuery);

			// The binding order must match the placeholders in getInspectQuery. 1–2 are the
			// one-time cycle (4) and 3–5 the daily cycle (1) at a set time. 6–7 are the daily
			// every-minute variant. 8–9 are the weekday for the SAT/SUN workday test. 10–13 are
			// the weekly cycle (2), with the weekday as CYCLEITEM, and 14–20 are the monthly cycle
			// (3).
			pstmt1.setString(1, sSendStartDt);
			pstmt1.setString(2, sSendStartTmHHmm+"%");
			pstmt1.setString(3, sSendStartDt);
			pstmt1.setString(4, sSendStartDt);
			pstmt1.setString(5, sSendStartTmHHmm+"%");
			pstmt1.setString(6, sSendStartDt);
			pstmt1.setString(7, sSendStartDt);
			pstmt1.setString(8, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt1.setString(9, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt1.setString(10, sSendStartDt);
			pstmt1.setString(11, sSendStartDt);
			pstmt1.setString(12, sSendStartTmHHmm+"%");
			pstmt1.setString(13, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt1.setString(14, sSendStartDt);
			pstmt1.setString(15, sSendStartDt);
			pstmt1.setString(16, sSendStartTmHHmm+"%");
			// For the monthly cycle, CYCLEITEM is the month name, and the day must match either
			// DAY or the week number plus weekday.
			pstmt1.setString(17, m_saMonth[calDate.get(Calendar.MONTH)]);
			pstmt1.setInt(18, calDate.get(Calendar.DAY_OF_MONTH));
			// DAY_OF_WEEK_IN_MONTH for the 15th is (15-1)/7+1 = 3, e.g. the third Tuesday.
			pstmt1.setInt(19, calDate.get(Calendar.DAY_OF_WEEK_IN_MONTH));
			pstmt1.setString(20, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);

			trace(pstmt1.toString());
			rs1 = pstmt1.executeQuery();
			// Each row has its own try block, so a bad row is logged as failed and the loop moves
			// on to the next row.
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
				String[] saHT = null;
				long lResultSeq = -1;				
				
				boolean bInterface = false;

				
				Job job = null;

				try {
					// A non-numeric ECARE_NO throws before iEcareNo is set, so the failure is
					// logged with ecare number -1.
					iEcareNo = Integer.parseInt(rs1.getString2("ECARE_NO").trim());
					sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
					try {
						iSegmentNo = Integer.parseInt(sSegmentNo);
					} catch (Exception e) {
						throw new Exception("segment_no '"+sSegmentNo+"' is invalid (ecare_no="+iEcareNo+")");
					}
					sEcareNm = rs1.getString2("ECARE_NM").trim();
					sUserId = rs1.getString2("USER_ID").trim();
					
					sSendingMode = rs1.getString2("SENDING_MODE").trim();
					// Only "T" in any case means test sending; every other value, including empty,
					// is treated as real sending.
					if(sSendingMode.equalsIgnoreCase("T")) bRealSend = false;
					else bRealSend = true;
					
					sEcareClass = rs1.getString2("ECARE_CLASS").trim();
					sChannelType = rs1.getString2("CHANNEL_TYPE").trim();
					sRetmailReceiver = rs1.getString2("RETMAIL_RECEIVER").trim();
					sSenderNm = rs1.getString2("SENDER_NM").trim();
					sSenderEmail = rs1.getString2("SENDER_EMAIL").trim();
					sSenderTel = rs1.getString2("SENDER_TEL").trim();
					sReceiverNm = rs1.getString2("RECEIVER_NM").trim();
					sRetryCnt = rs1.getString2("RETRY_CNT").trim();
					// The value for receive confirmation comes from the CAMPAIGN_TYPE column,
					// replacing the "Y" default.
					sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();
					sServiceCd = rs1.getString2("SERVICE_CD").trim();
										
					logger.info(" - [EcareScheduler] EcareNo : " + iEcareNo);
					logger.info(" - [EcareScheduler] SegmentNo : " + iSegmentNo);
					logger.info(" - [EcareScheduler] EcareName : " + sEcareNm);
					logger.info(" - [EcareScheduler] UserId : " + sUserId);
					logger.info(" - [EcareScheduler] SendingMode : " + (bRealSend ? "R" : "T"));
					
					logger.info(" - [EcareScheduler] EcareClass : " + sEcareClass);	//A,I
					logger.info(" - [EcareScheduler] ChannelType : " + sChannelType);   //S,M,F,T
					logger.info(" - [EcareScheduler] RetmailReceiver : " + sRetmailReceiver);
					logger.info(" - [EcareScheduler] SenderNm : " + sSenderNm);   //보내는 사람					
					logger.info(" - [EcareScheduler] SenderEmail : " + sSenderEmail);   //Email 주소
					logger.info(" - [EcareScheduler] SenderTel : " + sSenderTel);   //SenderTel 전화번호					
					logger.info(" - [EcareScheduler] ReceiverNm : " + sReceiverNm);   //받는사람
					logger.info(" - [EcareScheduler] RetryCnt : " + sRetryCnt);   //재발송 시도회수
					logger.info(" - [EcareScheduler] ReceiveConfirm : " + sReceiveConfirm);   //수신확인 사용	
					

					// select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=?
					saHT = getHandlerTemplate(con2, iEcareNo);
					// With no joined handler/template row, test-mode messages also get
					// Util.updateNVECAREMSGPause before the row fails; real-mode rows only fail.
					if (saHT == null) {
						if (!bRealSend) Util.updateNVECAREMSGPause(con2, iEcareNo);
						throw new Exception("handler or template not exist (ecare_no="+iEcareNo+")");
					}

					// 발송 결과용 시퀀스
					lResultSeq = Util.getResultSeq();
					
					// Job생성한다.
					job = new Job(iEcareNo, lResultSeq, "S", "EC", bRealSend ? "R" : "T");
					job.setSegmentNo(iSegmentNo);
					job.setName(sEcareNm);					
					job.setUserId(sUserId);
					// Class becomes "A" only for A in any case and "I" otherwise; channel is S, F
					// or T in any case and "M" for any other value.
					job.setJobClass(sEcareClass.equalsIgnoreCase("A") ? "A" : "I");
					job.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : 
									  sChannelType.equalsIgnoreCase("F") ? "F" : 
									  sChannelType.equalsIgnoreCase("T") ? "T" : "M");
					
					
					job.setHandler(saHT[0]);
					job.setTemplate(saHT[1]);

					trace("* add SegTemplate ecare_no : "+iEcareNo);
					// addSegTemplate logs its own errors and returns normally, so a job can be
					// queued with some or no segment templates.
					addSegTemplate(con2, job, iEcareNo);
					
					// The flag from Config.getInterfaceFlag is only logged; when interface mode is
					// on, every job is marked as interface.
					if(Config.useInterfaceMode()){ 
						logger.info(" Config.getInterfaceFlag(iEcareNo) :" +Config.getInterfaceFlag(iEcareNo));
						bInterface = true;
						job.setInterface(bInterface); 
					}
					

					job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
					job.setArg("_SENDER_NM", sSenderNm);  //보내는 사람					
					job.setArg("_SENDER_EMAIL", sSenderEmail);  //Email 주소
					job.setArg("_SENDER_TEL", sSenderTel);  //SenderTel 전화번호					
					job.setArg("_RECEIVER_NM", sReceiverNm);  //받는사람
					job.setArg("_RETRY_CNT", sRetryCnt);  //재발송 시도회수
					job.setArg("_RECE_CON", sReceiveConfirm);  //수신확인 사용						
					// checkJob reads _SERVICE_CD back from the job, so the args must be set before
					// the interface check.
					job.setArg("_SERVICE_CD", sServiceCd);
					
					if(job.getInterface()) { 
						
						// When checkJob returns false, no send-result row is written, the message
						// mode is left as is, and the job is not queued.
						if(checkJob(job)) {						
	
							// The database is updated before addJob: real sends get a send-result
							// row keyed by the result sequence with start date and time, and test
							// messages go through Util.updateNVECAREMSGReal.
							if(bRealSend) Util.insertIntoNVECARESENDRESULT(con2, iEcareNo, lResultSeq, sSendStartDt, sSendStartTm);
							else Util.updateNVECAREMSGReal(con2, iEcareNo);
							
							m_mgr.addJob(job);
							logger.info(" - msg job added.. (TID="+job.getTid()+")");
							
						} else {
							logger.info(" - [ECareSSCardScheduler] invalid job...");
						}						
					} else {
						if(bRealSend) Util.insertIntoNVECARESENDRESULT(con2, iEcareNo, lResultSeq, sSendStartDt, sSendStartTm);
						else Util.updateNVECAREMSGReal(con2, iEcareNo);
							
						m_mgr.addJob(job);
						logger.info(" - job added... (TID="+job.getTid()+")");						
					}						
						
				} catch (Exception e) {
					// sSendMode stays null when the failure happened before SENDING_MODE was read;
					// the row is logged as FAIL at the SELECT_SCHEDULE stage.
					String sSendMode = null;
					if (sSendingMode != null) {
						if (bRealSend) sSendMode = "R";
						else sSendMode = "T";
					}
					Log.logJob(iEcareNo, lResultSeq, "S", "EC", sSendMode, sEcareClass, sChannelType, null,
							null, null, null, "FAIL", "SELECT_SCHEDULE", sEcareNm, null, null);
					Log.logErr(iEcareNo, lResultSeq, "S", "EC", sSendMode, sEcareClass, sChannelType,
							sEcareNm, null, e, 3);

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
					
					saHT = null;
					job = null;
				}
			}
		} catch (Exception e) {
			// Reached when the connections, query preparation or result iteration fail; no job ids
			// are known, so -1 is logged.
			Log.logErr(-1, -1, "S", "EC", null, null, null,
					null, null, e, 3);
		} finally {
			// Each close has its own try, so one failing close does not stop the others or leak
			// the second connection.
			try { if (rs1 != null) rs1.close(); } catch (Exception ex) { }
			try { if (pstmt1 != null) pstmt1.close(); } catch (Exception ex) { }
			try { if (con1 != null) Connector.freeConnection(con1); } catch (Exception ex) { }
			try { if (con2 != null) Connector.freeConnection(con2); } catch (Exception ex) { }
			rs1 = null;
			pstmt1 = null;
			calDate = null;
			sSendStartDt = null;
			sSendStartTm = null;
			sSendStartTmHHmm = null;
		}
	}


	/**
	 * handler와 template을 가져온다.
	 *
	 * @param _con
	 * @param _iEcareNo
	 * @return String[] (0=handler, 1=template), 없으면 null
	 * @throws SQLException
	 */
	private String[] getHandlerTemplate(iConnection _con, int _iEcareNo) throws SQLException {
		iPreparedStatement pstmt = null;
		iStatement stmt = null;
		iResultSet rs = null;
		String[] saHT = null;

		try {
			saHT = new String[2];
	
			// On Sybase, a plain statement first raises textsize so that long text columns are not
			// cut off at the server default; the ecare number is concatenated into the SQL and the
			// configured option suffix is appended.
			if (m_sDbServer.equalsIgnoreCase("SYBASE")) {
				stmt = _con.createStatement();
				stmt.execute("set textsize 2000000");
				rs = stmt.executeQuery("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO="+_iEcareNo+Config.getSqlOption0());
				// Null tells inspect that the handler or template is missing; only the first
				// joined row is used.
				if (!rs.next()) {
					return null;
				}
				saHT[0] = rs.getString2(1).trim();
				saHT[1] = rs.getString2(2).trim();				
			}else {
				pstmt = _con.prepareStatement("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=?");
				pstmt.setInt(1, _iEcareNo);
				rs = pstmt.executeQuery();

				if (!rs.next()) {
					return null;
				}
				
				// In AsciiStream mode the columns are read as long strings and a null becomes an
				// empty string; otherwise they are read with getString2 and trimmed.
				if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
					saHT[0] = (String)rs.getLongString(1, "AsciiStream");
					if (saHT[0] == null) saHT[0] = new String("");
	
					saHT[1] = (String)rs.getLongString(2, "AsciiStream");
					if (saHT[1] == null) saHT[1] = new String("");
				}else {
					saHT[0] = rs.getString2(1).trim();
					saHT[1] = rs.getString2(2).trim();
				}
			}
			return saHT;
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception ex) { }
			try { if (pstmt != null) pstmt.close(); } catch (Exception ex) { }
			try { if (stmt != null) stmt.close(); } catch (Exception ex) { }
			rs = null;
			pstmt = null;
			stmt = null;
			// Clearing saHT here does not affect the caller, because the returned reference was
			// already taken by the return statement.
			saHT = null;
			_con = null;
		}
	}


	/**
	 * 세그먼트별 template을 job에 추가한다.
	 *
	 * @param _con
	 */
	private void addSegTemplate(iConnection _con, Job _job, int _iEcareNo) {
		iStatement stmt = null;
		String sSegTemplateQuery = null;
		iResultSet rs = null;
		String sSeg = null;
		String sTmp = null;
		// Joins the templates with NVECAREMSG for this ecare number and returns one row per SEG
		// value.
		sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVECARETEMPLATE T, NVECAREMSG C " +
				   "where T.ECARE_NO=C.ECARE_NO and C.ECARE_NO="+_iEcareNo;				   

		try {
			stmt = _con.createStatement();
			trace("  getSegTemplateInfoFromDb:getTemplate executeQuery() : "+sSegTemplateQuery);
			rs = stmt.executeQuery(sSegTemplateQuery);
			trace("  getSegTemplateInfoFromDb:rsTemplate.next()");
			
			while (rs.next()) {
				sSeg = rs.getString2(1);
				// A null or empty SEG is stored under the key "9999"; every key is then
				// upper-cased and trimmed.
				if (sSeg == null || sSeg.equals("")) {
					sSeg = "9999";
					trace("  seg is null. replaced into zero-length string");
				}
				sSeg = sSeg.toUpperCase().trim();
				sTmp = rs.getString2(2).trim();

				_job.setSegTemplate(sSeg, sTmp);
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

		} catch (Exception e){
			// Templates added before an error stay on the job, and the error is not passed to
			// inspect.
			logger.error(e.toString(), e);
		}finally {						
			try 		{ if ( rs != null ) rs.close();										} catch (Exception ex) {}
			try 		{ if ( stmt != null) stmt.close();									} catch (Exception ex) {}
			rs = null;
			stmt = null;
			_con = null;
		}
	}


	/**
	 * NVECMSCHEDULE 테이블부터 현재 시간에 맞는 배치정보를 가져오는 쿼리를 만든다.
	 *
	 * @param _sDbServer	oracle, mss......
	 * @return 질의어
	 */
	private String getInspectQuery(String _sDbServer) {
		StringBuffer sb = null;

		try {
			sb = new StringBuffer();
			// Oracle, MSSQL and DB2 join NVECAREMSG to the distinct schedule numbers due now,
			// excluding statuses 'I' and 'P'. A UNION then adds every row whose SENDING_MODE is
			// 'T' whatever its schedule, and UNION removes identical rows.
			if (_sDbServer.equals("ORACLE") || _sDbServer.equals("MSSQL")
				|| _sDbServer.equals("DB2")) {

				sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,SERVICE_CD from NVECAREMSG XX, ");
				sb.append(" (select distinct A.ECMSCHEDULE_NO ESCHE from NVECMSCHEDULE A, NVCYCLEITEM B ");
				sb.append("  where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO and ");
				sb.append("  ((CYCLE_CD='4' and SENDSTART_DT=? and INVOKE_TM like ? ) or ");
				sb.append("   ( (CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_TM like ? ) or ");
				sb.append("    (CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_EVERY_MIN = 'Y') and ");
				sb.append("    ((B.CYCLEITEM='FULLDAY' and CHECK_YN = 'Y') or ");
				sb.append("     (B.CYCLEITEM='WORKDAY' and CHECK_YN = 'Y' and 'SAT'<>? and 'SUN'<>?) ");
				sb.append("    ) ) or ");
				sb.append("   (CYCLE_CD='2' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");
				sb.append("    B.CYCLEITEM=? and B.CHECK_YN='Y') or ");
				sb.append("   ((CYCLE_CD='3' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");
				sb.append("     B.CYCLEITEM=? and B.CHECK_YN='Y') and ");
				sb.append("    (DAY=? or (SCHE_WEEKNUMBER=? and WEEKDAY=?)) ) ");
				sb.append("  )");
				sb.append(" ) YY ");
				sb.append("where XX.ECMSCHEDULE_NO = YY.ESCHE and XX.ECARE_STS<>'I' and (XX.ECARE_STS is null or XX.ECARE_STS<>'P' )");
				sb.append("union ");
				// 테스트 발송(SENDING_MODE='T') 건
				sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,SERVICE_CD from NVECAREMSG AA ");
				sb.append("where AA.SENDING_MODE='T'");

			} else if (_sDbServer.equals("SYBASE") || _sDbServer.equals("INFORMIX")) {

				// Sybase and Informix write the same filter as an IN subquery, with OR for test
				// rows instead of a UNION. Its 20 placeholders come in the same order, so
				// inspect's bindings fit both forms.
				sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,SERVICE_CD from NVECAREMSG XX ");
				sb.append("where XX.SENDING_MODE='T' OR ");
				sb.append(" ( (XX.ECARE_STS is null or XX.ECARE_STS<>'P' ) and XX.ECARE_STS<>'I' and  XX.ECMSCHEDULE_NO in ");
				sb.append("  (select distinct A.ECMSCHEDULE_NO from NVECMSCHEDULE A, NVCYCLEITEM B ");
				sb.append("   where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO and ");
				sb.append("   ((CYCLE_CD='4' and SENDSTART_DT=? and INVOKE_TM like ? ) or ");
				sb.append("    (CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_TM like ? and ");
				sb.append("    (CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_EVERY_MIN = 'Y' and ");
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
			// Only Sybase gets Config.getSqlOption0 appended to the query.
			if (_sDbServer.equals("SYBASE")) {
				sb.append(Config.getSqlOption0());
			}
			trace(sb.toString());
			return sb.toString();

		} finally {
			sb = null;
			_sDbServer = null;
		}
	}

	/**
	 * EMS_BATCH_INFO에서 _SERVICE_CD에 해당하는 SEQ를 조회한다.
	 * - 실제 발송이면 각 SEQ를 STATUS = 'LS', RESULT_SEQ로 업데이트한다.
	 * - 대상 SEQ 목록을 ','로 이어 job의 msgKey로 설정한다.
	 *
	 * @param _job
	 * @return 처리할 대상이 있으면 true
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
			

			// _SERVICE_CD로 대상 SEQ를 조회한다.
			sbQuery = new StringBuffer();
			// Selects unprocessed SEQs (STS null) for today's SEND_DATE and this service group.
			// ROWNUM < the configured count allows at most count-1 rows, e.g. 999 for 1000.
			sbQuery.append(" SELECT SEQ FROM EMS_BATCH_INFO WHERE ")
				   .append(" STS IS NULL ")						
				   .append(" AND SEND_DATE = TO_CHAR(SYSDATE, 'YYYYMMDD') AND SVCGRPCD = ? AND ROWNUM < "+Config.getSqlRowCnt());
			sQuery = sbQuery.toString();			

			if (m_sDbServer.equals("SYBASE")) {
				 sQuery += Config.getSqlOption();
			}
			pstmt = con.prepareStatement(sQuery);
			pstmt.setString(1, _job.getArg("_SERVICE_CD") );
			trace(pstmt.toString());
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			// The SQL type of SEQ decides whether the update binds it as a string (VARCHAR) or a
			// long (NUMERIC).
			iColType = rsmd.getColumnType(1);
			
			hSeqList = new Hashtable();
			
			/* 조회한 SEQ 목록을 모은다 */
			while (rs.next()) {
				iUpdateCnt++;
				trace("   * iUpdateCnt : "+iUpdateCnt);
				// Keys are "1", "2", … in query order, so the loop from 1 to size() reads the SEQs
				// back in that order.
				hSeqList.put(String.valueOf(iUpdateCnt), rs.getString(1));
				trace("   * SEQ : "+rs.getString(1));
			}
			
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			
			sbUpdateSql = new StringBuffer();
			sbUpdateSql.append("UPDATE EMS_BATCH_INFO SET STATUS = 'LS', RESULT_SEQ = ? WHERE SEQ = ? AND SVCGRPCD = ? ");
			sUpdateSql = sbUpdateSql.toString();
			
			pstmt = con2.prepareStatement(sUpdateSql);
			trace(pstmt.toString());
			
			sbTmpSeq = new StringBuffer();
	
			bFirst = true;
			/* 실제 emsbatchInfo UPDATE 쿼리부분 */
			for (int i=1;i<=hSeqList.size();i++){
				
				trace("   - RESULT_SEQ : "+_job.getResultSeq());
				trace("   - SEQ : "+hSeqList.get(String.valueOf(i)));
				
				// Real sends update each SEQ with the job's result sequence and commit one at a
				// time; a SEQ joins the key list only if its update changed a row.
				if(_job.getSendMode() == "R") { 
					trace(" # REAL_SEND ");		
					pstmt.setLong(1, _job.getResultSeq());					
					if(iColType == Types.VARCHAR){							
						pstmt.setString(2, String.valueOf(hSeqList.get(String.valueOf(i))));
					}else if(iColType == Types.NUMERIC){
						pstmt.setLong(2, Long.parseLong(String.valueOf(hSeqList.get(String.valueOf(i)))) );		
					}
					pstmt.setString(3, _job.getArg("_SERVICE_CD") );						
					
					trace(" update result... ");
					iTmp = pstmt.executeUpdate();

					try { con2.commit();	}	catch ( Exception e ){ logger.error( e.toString(), e ); }					
					trace(" update commit... ");
					
					logger.info(" update result : " + iTmp);
					logger.info("_job.getSendMode() : " + _job.getSendMode());
					if(iTmp != 0){
						if(bFirst){
							sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));						
							bFirst = false;
						} else {
							sbTmpSeq.append(",");
							sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
						}
						// After the loop, iTmp depends only on the last SEQ: in real mode it is
						// that update count, plus one if nonzero. In test mode it is -1, and with
						// no SEQs it stays 0, so checkJob returns false.
						iTmp++;
					}					
				}  // 실제 발송일때만임. 
				else { 
					trace(" # TEST_SEND ");		
					if(bFirst){
						sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));						
						bFirst = false;
					} else {
						sbTmpSeq.append(",");
						sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
					}
					// Test sends list every SEQ without updating it; -1 keeps the result nonzero.
					iTmp = -1;  // false 상태는 아니지만 TEST 일 경우
				}  // else
			}
			
			trace("* sbTmpSeq.toString() : "+sbTmpSeq.toString());
			
			con2.commit();   //커밋 됨.
			// SEQs 101, 102 and 103 give the message key "101,102,103"; an empty list gives an
			// empty key.
			_job.setMsgKey(sbTmpSeq.toString());
			trace(" _job.getMsgKey : " + _job.getMsgKey());
			pstmt.close();
			pstmt = null;
			
		} catch (Exception ex) {
			logger.error(ex.toString());
			// Any failure returns false, so inspect neither records nor queues the job.
			return false;

		} finally {
			try { if (rs != null)	  rs.close();		} catch(Exception e) {}
			try { if (pstmt != null)  pstmt.close();	} catch(Exception e) {}
			try { if (con != null)	  Connector.freeConnection(con);	} catch(Exception e) {}
			try { if (con2 != null)  Connector.freeConnection(con2);	} catch(Exception e) {}
			rs = null;
			pstmt = null;
		}
		trace(" * [BATCH] make service seq list (update end) : "+iTmp);
		return (iTmp != 0);
	}
	
	/**
	 * trace message 남기기
	 * @param _s		trace message
	 */
	private void trace(String _s) {
		// Messages are logged only when Config.isTrace is on, with the class name as prefix.
		if (Config.isTrace()) {
			logger.info("[ECareSSCardScheduler] "+_s);
		}
	}

}
