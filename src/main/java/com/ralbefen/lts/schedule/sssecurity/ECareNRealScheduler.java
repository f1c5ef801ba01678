/*
 * Runs a background thread that wakes at a configured interval, stamps the current time and scans
 * for non-real-time e-care messages whose service group has pending rows in UMS_SVC_NREAL_INFO
 * dated today. run drives each cycle: sleep, setDate, commit, then inspect. These steps share
 * m_dDate, and inspect also uses m_sInspectQuery. For each scheduled row, inspect loads the
 * handler and template, takes a result sequence, builds a Job and hands it to the JobManager. In
 * interface mode it first calls checkJob, which marks the group's pending rows 'LS' and attaches
 * their SEQNO list as the job's message key. The constructor starts the thread itself.
 */
package com.ralbefen.lts.schedule.sssecurity;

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

public class ECareNRealScheduler extends Thread {
	static Logger logger = Logger.getLogger(ECareNRealScheduler.class);

	/**
	 * Monitor guarding m_dDate in commit; it is created in the constructor, and commit does
	 * nothing while it is still null.
	 */
	private Object		m_lock								= null;

	private JobManager	m_mgr								= null;

	/**
	 * Set by setDate at each cycle and read by inspect to derive the send start date and time
	 * recorded for real sends.
	 */
	private Date		m_dDate								= null;

	/**
	 * One of the five names the constructor accepts; it picks the SQL form used in
	 * getHandlerTemplate, getInspectQuery and checkJob.
	 */
	private String		m_sDbServer							= null;

	/**
	 * False while the thread sleeps and true while inspect runs, so commit only notifies m_lock
	 * between inspections.
	 */
	private boolean		m_bRun;

	/**
	 * Rebuilt at the start of every inspect, so it only reflects the latest cycle.
	 */
	private String		m_sInspectQuery						= null;
	

	/**
	 * The server name must match exactly in upper case, so "oracle" throws and a null name fails
	 * on equals. start() is called before the log line, so the first sleep begins as soon as
	 * construction succeeds.
	 */
	public ECareNRealScheduler(JobManager oMgr, String sDbServer) throws Exception {
		m_mgr = oMgr;
		m_lock = new Object();

		if(sDbServer.equals("ORACLE") || sDbServer.equals("MSSQL") || sDbServer.equals("DB2") || sDbServer.equals("SYBASE") || sDbServer.equals("INFORMIX")) {
			m_sDbServer = sDbServer;
		} else {
			throw new Exception("invalid db.server '" + sDbServer + "'");
		}

		start();
		logger.info("  ecare nrealscheduler initialized");

		oMgr = null;
		sDbServer = null;
	}

	/**
	 * Stores the date under the lock and wakes one thread waiting on m_lock when no inspection is
	 * running; run passes m_dDate back in after setDate.
	 */
	public void commit(Date dDate) {
		if(m_lock == null) {
			return;
		}

		synchronized(m_lock) {
			m_dDate = dDate;
			if(!m_bRun) {
				m_lock.notify();
			}
		}
		dDate = null;
	}

	/**
	 * Records an invocation by inserting (ECARE_NO, INVOKE_TIME). Any exception from the insert
	 * yields true, not only a rejected duplicate, and a successful insert yields false.
	 */
	public boolean isDuplicate(int iEcareNo, String sInvokeTime) {
		iConnection con = null;
		iPreparedStatement pstmt = null;

		try {
			con = Connector.getConnection();
			pstmt = con.prepareStatement("INSERT INTO NVECAREINVOKEHISTORY(ECARE_NO, INVOKE_TIME) VALUES(?,?)");
			pstmt.setInt(1, iEcareNo);
			pstmt.setString(2, sInvokeTime);
			pstmt.executeUpdate();
		} catch(Exception e) {
			logger.error(e.toString());
			return true;
		} finally {
			// The branch uses the global Config server name rather than m_sDbServer; on SYBASE it
			// commits before the connection goes back, and commit errors are ignored.
			if(Config.getDbServer().toUpperCase().equals("SYBASE")) {
				try {
					con.commit();
				} catch(Exception e) {}
			}
			try {
				if(pstmt != null) pstmt.close();
			} catch(Exception e) {}
			try {
				if(con != null) Connector.freeConnection(con);
			} catch(Exception e) {}
			pstmt = null;
		}
		return false;
	}

	/**
	 * The loop condition is tested after each cycle, so one full sleep-and-inspect runs even if
	 * neither active nor standby mode holds. The term is in seconds, e.g. a term of 30 sleeps
	 * 30000 ms.
	 */
	public void run() {
		do {
			m_bRun = false;
			try {
				sleep(Config.getNRealtimeSchedulingTerm() * 1000);

				setDate();
				printTime();
				commit(m_dDate);
			} catch(Exception e) {
				logger.error(" ECareNRealScheduler.run(): " + e.toString());
			}
			// inspect runs even if the try block failed, using whatever m_dDate last held; on the
			// very first cycle that would be null, and the resulting error is caught and logged
			// inside inspect.
			m_bRun = true;
			inspect();
		} while(Config.isActiveMode() || Config.getStandbySchedulerStarted());

		logger.info(" - ECareNRealScheduler Stop...");
	}

	/**
	 * Reads today's pending service groups, runs the schedule query, and turns each returned row
	 * into a queued Job. A failure on one row is logged and the loop moves on to the next row.
	 */
	private void inspect() {
		Job job = null;
		Calendar calDate = null;
		String sJobErrOrigin = "SELECT_SCHEDULE";

		int iEcareNo = -1;
		long lResultSeq = -1;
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

		String[] saHT = null;		 //0:appsource		1:template
		boolean bInterface = false;
		boolean bRealSend = false;

		String sSendStartDt = null;
		String sSendStartTm = null;
		String sSendStartTmHHmm = null;

		StringBuffer sbSql = null;
		
		String inspectQuery = null;
		iConnection con1 = null;
		iConnection con2 = null;
		iPreparedStatement pstmt1 = null;
		iResultSet rs1 = null;
		
		int iCount = 0;
		
		String sSvcCdList = null;
		
		String sServiceCd = null;
		String sCurrentServiceCd = null;
		
		try {
			calDate = new GregorianCalendar();
			calDate.setTime(m_dDate);
			// Send start date and time come from the cycle stamp, e.g. 09:05:07 gives sSendStartTm
			// "090507".
			sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
			sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
			// con1 keeps the schedule cursor open while con2 carries the per-row handler lookups
			// and result writes.
			con1 = Connector.getConnection();
			con2 = Connector.getConnection();
			
			
			sbSql = new StringBuffer();
			// CONVERT(CHAR(8), GETDATE(), 112) yields the server's current day as yyyymmdd, so
			// only rows whose REQDT is today count.
			sbSql.append(" SELECT DISTINCT SVCGRPCD FROM UMS_SVC_NREAL_INFO ")
				 .append(" WHERE (EMAIL_STS IS NULL OR SMS_STS IS NULL OR FAX_STS IS NULL OR MMS_STS IS NULL) ")
				 .append(" AND REQDT = CONVERT(CHAR(8), GETDATE(), 112) ");
			inspectQuery = sbSql.toString();
			
			//발송스케줄 대상 확인 
			sSvcCdList = Util.inspectIFtable(con1, inspectQuery);
			trace(" 1.get schedule service list : " + sSvcCdList);
			
			//발송 스케줄 조회 Query String 가져오기
			m_sInspectQuery = getInspectQuery(m_sDbServer, sSvcCdList);
			trace(" 2.Schedule check query  : " + m_sInspectQuery);
			
			// A null service list from Util.inspectIFtable skips the whole scan for this cycle.
			if ( sSvcCdList != null ) {
				
				pstmt1 = con1.prepareStatement(m_sInspectQuery);
				rs1 = pstmt1.executeQuery();
				trace(" 3.Schedule check end");
				
				iCount = 1;
				sCurrentServiceCd = null;
				// Every per-row variable is reset first so values from a previous row cannot leak
				// into this job or its failure log.
				while(rs1.next()) {
					trace("  - schedule job exist...      ecare_no=" + rs1.getString(1));
					iEcareNo = -1;
					sSegmentNo = null;
					iSegmentNo = -1;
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
					sReceiveConfirm = "Y";
					sServiceCd = null;
	
					bInterface = false;
					bRealSend = false;
	
					saHT = (String[])null;
					lResultSeq = -1;
					bInterface = false;
					job = null;
					
					

					try {
						// A non-numeric ECARE_NO throws before iEcareNo is set, so the catch below
						// logs the failure against ecare_no -1.
						iEcareNo = Integer.parseInt(rs1.getString2("ECARE_NO").trim());
						sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
						try {
							iSegmentNo = Integer.parseInt(sSegmentNo);
						}
						catch(Exception e) {
							// Rethrown with the ecare number so the per-row log shows which
							// message had the bad segment.
							throw new Exception("segment_no '" + sSegmentNo + "' is invalid (ecare_no=" + iEcareNo + ")");
						}
						sEcareNm = rs1.getString2("ECARE_NM").trim();
						sUserId = rs1.getString2("USER_ID").trim();
						sSendingMode = rs1.getString2("SENDING_MODE").trim();
						// Only "T", in any case, means a test send; every other value, including
						// an empty one, is treated as a real send.
						if(sSendingMode.equalsIgnoreCase("T")) { // 테스트 발송
							bRealSend = false;
						}
						else { // 그외 (실제 발송)
							bRealSend = true;
						}
						sEcareClass = rs1.getString2("ECARE_CLASS").trim();
						sChannelType = rs1.getString2("CHANNEL_TYPE").trim();

						sRetmailReceiver  = rs1.getString2("RETMAIL_RECEIVER").trim();
						sSenderNm = rs1.getString2("SENDER_NM").trim();
						sSenderEmail = rs1.getString2("SENDER_EMAIL").trim();
						sSenderTel = rs1.getString2("SENDER_TEL").trim();
						sReceiverNm = rs1.getString2("RECEIVER_NM").trim();
						sRetryCnt = rs1.getString2("RETRY_CNT").trim();
						// The CAMPAIGN_TYPE column is carried as the receive-confirm flag and
						// passed on as _RECE_CON.
						sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();
						sServiceCd = rs1.getString2("SERVICE_CD").trim();

						logger.info(" - [ECareNRealScheduler]" + " Inspect EcareNo : " + iEcareNo);
						saHT = getHandlerTemplate(con2, iEcareNo);
						// Without a handler and template, a test message is first passed to
						// Util.updateNVECAREMSGPause; real messages just fail and are logged.
						if(saHT == null) {
							if(!bRealSend) {
								Util.updateNVECAREMSGPause(con2, iEcareNo);
							}

							throw new Exception("handler or template not exist (ecare_no=" + iEcareNo + ")");
						}

						// The sequence is taken only after the handler check passes, so rows that
						// fail earlier are logged with lResultSeq -1.
						lResultSeq = Util.getResultSeq();
						trace(" - get ResultSeq = " + lResultSeq);

						job = new Job(iEcareNo, lResultSeq, "S", "EC", bRealSend ? "R" : "T");
						
						job.setSegmentNo(iSegmentNo);
						job.setName(sEcareNm);
						job.setUserId(sUserId);
						// Any class other than "A" (any case) maps to "I", e.g. "x" becomes "I".
						job.setJobClass(sEcareClass.equalsIgnoreCase("A") ? "A" : "I");
						// "S", "F" and "T" are kept in upper case; anything else falls to "M",
						// e.g. "e" becomes "M".
						job.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : (sChannelType.equalsIgnoreCase("F") ? "F" : (sChannelType.equalsIgnoreCase("T") ? "T" : "M")));
						job.setHandler(saHT[0]);
						job.setTemplate(saHT[1]);
						// The interface flag comes from global configuration, so every row in a
						// cycle takes the same branch.
						job.setInterface(Config.useInterfaceMode());
						job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
						job.setArg("_SENDER_NM", sSenderNm);
						job.setArg("_SENDER_EMAIL", sSenderEmail);
						job.setArg("_SENDER_TEL", sSenderTel);
						job.setArg("_RECEIVER_NM", sReceiverNm);
						job.setArg("_RETRY_CNT", sRetryCnt);
						job.setArg("_RECE_CON", sReceiveConfirm);
						job.setArg("_SERVICE_CD", sServiceCd);
							
						if(job.getInterface()) {	 // use interface
							trace(" - I/F update nreal job flag start....");
								
							//.. update result_seq & status(LS)
							if(checkJob(job)){
								if(bRealSend) {
									// Real sends get a result row stamped with this cycle's date
									// and time; test sends instead call Util.updateNVECAREMSGReal.
									Util.insertIntoNVECARESENDRESULT(con2, iEcareNo, lResultSeq, sSendStartDt, sSendStartTm);
									trace(" - insert Into NVECARESENDRESULT");
								}
								else {
									Util.updateNVECAREMSGReal(con2, iEcareNo);
									trace(" - update NVECAREMSG Real");
								}
				
								logger.info(" - [ECareNRealScheduler]" + " EcareNo : " + iEcareNo);
								logger.info(" - [ECareNRealScheduler]" + " SegmentNo : " + iSegmentNo);
								logger.info(" - [ECareNRealScheduler]" + " EcareName : " + sEcareNm);
								logger.info(" - [ECareNRealScheduler]" + " UserId : " + sUserId);
								logger.info(" - [ECareNRealScheduler]" + " SendingMode : " + (bRealSend ? "R" : "T"));
								logger.info(" - [ECareNRealScheduler]" + " EcareClass : " + sEcareClass);
								logger.info(" - [ECareNRealScheduler]" + " ChannelType : " + sChannelType);
								logger.info(" - [ECareNRealScheduler]" + " RetmailReceiver : " + sRetmailReceiver);
								logger.info(" - [ECareNRealScheduler]" + " SenderNm : " + sSenderNm);
								logger.info(" - [ECareNRealScheduler]" + " SenderEmail : " + sSenderEmail);
								logger.info(" - [ECareNRealScheduler]" + " SenderTel : " + sSenderTel);
								logger.info(" - [ECareNRealScheduler]" + " ReceiverNm : " + sReceiverNm);
								logger.info(" - [ECareNRealScheduler]" + " RetryCnt : " + sRetryCnt);
								logger.info(" - [ECareNRealScheduler]" + " ReceiveConfirm : " + sReceiveConfirm);
				
								m_mgr.addJob(job);
								logger.info(" - I/F nreal job added.. (TID=" + job.getTid() + ")");
							}else{
								logger.info(" - [ECareNRealScheduler] invalid job...");
							}
						} else {
							// Without interface mode, the send is recorded and the job queued with
							// no UMS_SVC_NREAL_INFO check.
							if(bRealSend) {
								Util.insertIntoNVECARESENDRESULT(con2, iEcareNo, lResultSeq, sSendStartDt, sSendStartTm);
								trace(" - insert Into NVECARESENDRESULT");
							}
							else {
								Util.updateNVECAREMSGReal(con2, iEcareNo);
								trace(" - update NVECAREMSG Real");
							}
							m_mgr.addJob(job);
							logger.info(" - not I/F nreal job added... (TID=" + job.getTid() + ")");
						}
					} catch(Exception e) {
						// sSendMode stays null when the row failed before SENDING_MODE was read,
						// so the failure log does not claim a mode it never saw.
						String sSendMode = null;
						if(sSendingMode != null) {
							if(bRealSend) sSendMode = "R";
							else sSendMode = "T";
						}
						// Writes a FAIL job record tagged SELECT_SCHEDULE and an error entry, then
						// the while loop carries on.
						Log.logJob(iEcareNo, lResultSeq, "S", "EC", sSendMode, sEcareClass, sChannelType, null, null, null, null, "FAIL", sJobErrOrigin, sEcareNm, null, null);
						Log.logErr(iEcareNo, lResultSeq, "S", "EC", sSendMode, sEcareClass, sChannelType, sEcareNm, null, e, 3);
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
						saHT = (String[])null;
						job = null;
					}
				} // while
			} else {
				trace(" - no search I/F data ");
			}
		} catch(Exception e) {
			// Failures outside a single row, such as getting connections or running the schedule
			// query, are logged with ecare and result numbers of -1.
			Log.logErr(-1, -1, "S", "EC", null, null, null, null, null, e, 3);
		} finally {
			// Result set and statement close before both pooled connections are freed; close
			// errors are ignored.
			try { if(rs1 != null) rs1.close(); } catch(Exception e) {}
			try { if(pstmt1 != null) pstmt1.close(); } catch(Exception e) {}
			try { if(con1 != null) Connector.freeConnection(con1); } catch(Exception e) {}
			try { if(con2 != null) Connector.freeConnection(con2); } catch(Exception e) {}
			rs1 = null;
			pstmt1 = null;
			calDate = null;
			sSendStartDt = null;
			sSendStartTm = null;
			sSendStartTmHHmm = null;
		}
	}

	/**
	 * Returns {APPSOURCE, TEMPLATE} for the e-care number, or null when the join finds no row.
	 * SQLException propagates to inspect's per-row catch.
	 */
	private String[] getHandlerTemplate(iConnection con, int iEcareNo) throws SQLException {
		iPreparedStatement pstmt = null;
		iStatement stmt = null;
		iResultSet rs = null;
		String[] saHT = (String[])null;

		try {
			saHT = new String[2];
			// Sybase uses a plain statement with the integer ecare number concatenated into the
			// SQL. It first raises textsize, which caps how many bytes of a text column the server
			// returns.
			if(m_sDbServer.equalsIgnoreCase("SYBASE")) {
				stmt = con.createStatement();
				stmt.execute("set textsize 2000000");
				StringBuffer sb =  new StringBuffer();
				sb.append("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B ");
				sb.append("where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=");
				sb.append(iEcareNo);
				sb.append(Config.getSqlOption0());
				rs = stmt.executeQuery(sb.toString());
				if(rs.next()) {
					saHT[0] = rs.getString2(1).trim();
					saHT[1] = rs.getString2(2).trim();
				} else {
					saHT = (String[])null;
				}
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B ");
				sb.append("where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=?");
				pstmt = con.prepareStatement(sb.toString());
				pstmt.setInt(1, iEcareNo);
				rs = pstmt.executeQuery();
				if(rs.next()) {
					// In AsciiStream mode, the long columns are read through getLongString and a
					// null becomes "". Otherwise getString2 is trimmed.
					if(Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
						saHT[0] = rs.getLongString(1, "AsciiStream");
						if(saHT[0] == null) saHT[0] = new String("");
						saHT[1] = rs.getLongString(2, "AsciiStream");
						if(saHT[1] == null) saHT[1] = new String("");
					} else {
						saHT[0] = rs.getString2(1).trim();
						saHT[1] = rs.getString2(2).trim();
					}
				} else {
					saHT = (String[])null;
				}
			}
		} finally {
			try { if(rs != null) rs.close(); } catch(Exception e) {}
			try { if(pstmt != null) pstmt.close(); } catch(Exception e) {}
			try { if(stmt != null) stmt.close(); } catch(Exception e) {}
			rs = null;
			pstmt = null;
			stmt = null;
		}
		return saHT;
	}

	// DB 종류별 발송 스케줄 조회 Query 만들기
	private String getInspectQuery(String sDbServer, String svcCdList) {
		StringBuffer sb = null;

		try {
			sb = new StringBuffer();
			
			if(sDbServer.equals("ORACLE") || sDbServer.equals("MSSQL") || sDbServer.equals("DB2")) {
				
				sb.append(" select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE, ");
				sb.append(" RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,SERVICE_CD ");
				sb.append("  from NVECAREMSG XX,  ");
				sb.append("  (select distinct A.ECMSCHEDULE_NO ESCHE ");
				sb.append("   from NVECMSCHEDULE A, NVCYCLEITEM B  ");
				sb.append("   where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO  ");
				sb.append("   and CYCLE_CD='6' ");
				sb.append("  ) YY  "); 
				sb.append(" where XX.ECMSCHEDULE_NO = YY.ESCHE and XX.ECARE_STS<>'I' and (XX.ECARE_STS is null or XX.ECARE_STS<>'P' ) ");
				sb.append(" and ECAREGRP_NO is not null");
				sb.append(" and SERVICE_CD IN (SELECT DISTINCT SVCGRPCD FROM UMS_SVC_NREAL_INFO ");
				sb.append("   WHERE (EMAIL_STS IS NULL OR SMS_STS IS NULL OR FAX_STS IS NULL OR MMS_STS IS NULL) ");
				sb.append("   AND REQDT = CONVERT(CHAR(8), GETDATE(), 112))");
				sb.append(" union  ");
				sb.append(" select AA.ECARE_NO,AA.SEGMENT_NO,AA.ECARE_NM,AA.USER_ID,AA.SENDING_MODE,AA.ECARE_CLASS,AA.CHANNEL_TYPE,AA.RETMAIL_RECEIVER,AA.SENDER_NM,AA.SENDER_EMAIL,AA.SENDER_TEL,AA.RECEIVER_NM,AA.RETRY_CNT,AA.CAMPAIGN_TYPE,SERVICE_CD  ");
				sb.append(" from NVECAREMSG AA , NVECMSCHEDULE BB ");
				sb.append(" where AA.ECMSCHEDULE_NO = BB.ECMSCHEDULE_NO AND BB.CYCLE_CD='6' AND AA.SENDING_MODE='T'  AND  ECAREGRP_NO is not null ");
				

			} else if(sDbServer.equals("SYBASE") || sDbServer.equals("INFORMIX")) {
				sb.append(" select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE, ");
				sb.append(" RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,SERVICE_CD ");
				sb.append("  from NVECAREMSG XX,  ");
				sb.append("  (select distinct A.ECMSCHEDULE_NO ESCHE ");
				sb.append("   from NVECMSCHEDULE A, NVCYCLEITEM B  ");
				sb.append("   where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO  ");
				sb.append("   and CYCLE_CD='6' ");
				sb.append("  ) YY  "); 
				sb.append(" where XX.ECMSCHEDULE_NO = YY.ESCHE and XX.ECARE_STS<>'I' and (XX.ECARE_STS is null or XX.ECARE_STS<>'P' ) ");
				sb.append(" and ECAREGRP_NO is not null");
				sb.append(" and SERVICE_CD IN (SELECT DISTINCT SVCGRPCD FROM UMS_SVC_NREAL_INFO ");
				sb.append("   WHERE (EMAIL_STS IS NULL OR SMS_STS IS NULL OR FAX_STS IS NULL OR MMS_STS IS NULL) ");
				sb.append("   AND REQDT = CONVERT(CHAR(8), GETDATE(), 112))");
				sb.append(" union  ");
				sb.append(" select AA.ECARE_NO,AA.SEGMENT_NO,AA.ECARE_NM,AA.USER_ID,AA.SENDING_MODE,AA.ECARE_CLASS,AA.CHANNEL_TYPE,AA.RETMAIL_RECEIVER,AA.SENDER_NM,AA.SENDER_EMAIL,AA.SENDER_TEL,AA.RECEIVER_NM,AA.RETRY_CNT,AA.CAMPAIGN_TYPE,SERVICE_CD  ");
				sb.append(" from NVECAREMSG AA , NVECMSCHEDULE BB ");
				sb.append(" where AA.ECMSCHEDULE_NO = BB.ECMSCHEDULE_NO AND BB.CYCLE_CD='6' AND AA.SENDING_MODE='T' AND  ECAREGRP_NO is not null ");
			}

			// Only Sybase gets the configured trailing SQL option.
			if(sDbServer.equals("SYBASE")) sb.append(Config.getSqlOption0());

			return sb.toString();
		} finally {
			sb = null;
			sDbServer = null;
		}
	}

	
	// UMS_SVC_NREAL_INFO에 결과seq 명시 및 상태처리 (STS = 'LS')
	private boolean checkJob(Job job) {
		iConnection con = null;
		iConnection con2 = null;
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		Hashtable hSeqList = null;
		
		StringBuffer sbUpdateSql = null;
		String sUpdateSql = null;
		
		StringBuffer sbTmpSeq = null;
		String sChnnelType = null;
		int iColType = 0;
		
		ResultSetMetaData rsmd = null;
		
		int iUpdateCnt = 0;
		int iTmp = 0;
		boolean bFirst = true;
		String sSndSeq = "";
		String sQuery = "";
		StringBuffer sbQuery = null;
		
		try {
			job.setMsgType("NREAL");
			con = Connector.getConnection();
			con2 = Connector.getConnection();

			// The returned prefix names the status and result columns, as <prefix>_STS and
			// <prefix>_RESULT_SEQ.
			sChnnelType = Util.searchChannelType(job.getChannelType());
			
			sbQuery = new StringBuffer();
			// SET ROWCOUNT limits the following SELECT to the configured number of rows; the limit
			// stays on the session, so it is reset to 0 on the same connection before the
			// connection is freed.
			sbQuery.append("SET ROWCOUNT ").append(Config.getSqlRowCnt()).append(" ")
			
				   .append(" SELECT SEQNO, SNDSEQ FROM UMS_SVC_NREAL_INFO WHERE ").append(sChnnelType).append("_STS IS NULL ")
				   .append(" AND REQDT = CONVERT(CHAR(8), GETDATE(), 112) AND SVCGRPCD = ? ");
			sQuery = sbQuery.toString();
			
			if (m_sDbServer.equals("SYBASE")) sQuery += Config.getSqlOption();
			
			
			pstmt = con.prepareStatement(sQuery);
			trace ("[chk job] _job.getArg(_SERVICE_CD) : " + job.getArg("_SERVICE_CD"));
			pstmt.setString(1, job.getArg("_SERVICE_CD")); 
			
			trace(pstmt.toString());
			
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			// The SQL type of SEQNO decides whether the update binds it as a string or as a long.
			iColType = rsmd.getColumnType(1);
			
			hSeqList = new Hashtable();
			while(rs.next()) {
				iUpdateCnt++;
				trace("   * iUpdateCnt : " + iUpdateCnt );
				// Hashtable keeps no order, so SEQNOs are stored under "1".."n" and replayed in
				// read order by the loop below.
				hSeqList.put(String.valueOf(iUpdateCnt), rs.getString(1));
				trace("   * SEQNO : " + rs.getString(1));
				
				sSndSeq = rs.getString(2);
				trace("   * sSndSeq : "+sSndSeq);
			}
			
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			
			// SET ROWCOUNT 해제
			pstmt = con.prepareStatement(" SET ROWCOUNT 0 ");
			pstmt.execute();
			pstmt.close();
			pstmt = null;
			
			// UPDATE 구문
			sbUpdateSql = new StringBuffer();
			sbUpdateSql.append("UPDATE UMS_SVC_NREAL_INFO SET ").append(sChnnelType).append("_STS = 'LS', ")
					   .append(sChnnelType).append("_RESULT_SEQ = ? WHERE SEQNO = ? AND SVCGRPCD = ?");
			sUpdateSql = sbUpdateSql.toString();
			 
			// 컬럼 업데이트 
			pstmt = con2.prepareStatement(sUpdateSql);
			trace(pstmt.toString());
			
			sbTmpSeq = new StringBuffer();
			bFirst = true;
			for(int i = 1 ; i <= hSeqList.size() ; i++ ){
				trace("   - RESULT_SEQ : " + job.getResultSeq());
				trace("   - SEQNO : " + hSeqList.get(String.valueOf(i)));
				trace("   - SVCGRPCD : " + job.getArg("_SERVICE_CD"));
				
				if (job.getSendMode() == "R") {
				    trace(" # REAL_SEND ");
					pstmt.setLong(1, job.getResultSeq());
					
					if (iColType == Types.VARCHAR) {
					    pstmt.setString(2, String.valueOf(hSeqList.get(String.valueOf(i))));
					} else if (iColType == Types.NUMERIC) {
					    pstmt.setLong(2, Long.parseLong(String.valueOf(hSeqList.get(String.valueOf(i)))));
					}
					pstmt.setString(3, job.getArg("_SERVICE_CD"));
					
					trace(" update result... ");
					iTmp = pstmt.executeUpdate();
					
					try {
						con2.commit();
					} catch (Exception e) {
						logger.error(e.toString(), e);
					}
					trace(" update commit... "); 
					
					trace(" update result : " + iTmp);
					trace("_job.getSendMode() : "+job.getSendMode());
					
					// Only rows the update actually changed join the key list, e.g. SEQNOs 11, 12
					// and 15 give "11,12,15".
					if (iTmp != 0) {
						if(bFirst) {
					 		sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
					  		bFirst = false;
						}else {
							sbTmpSeq.append(",");
							sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
						}
						iTmp++;
					}
				} else {
				    // Test sends list every SEQNO without updating it and set iTmp to -1, so the
				    // result is true whenever any row was read.
				    trace(" # TEST_SEND ");
					if(bFirst) {
						sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
						bFirst = false;
					}else {
						sbTmpSeq.append(",");
						sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
					}
					iTmp = -1;
				}
			}
			trace("* sbTmpSeq.toString() : " + sbTmpSeq.toString());
			// The comma-separated SEQNO list becomes the job's message key.
			job.setMsgKey(sbTmpSeq.toString());
			
			trace(" _job.getMsgKey : " + job.getMsgKey());
			pstmt.close();
			pstmt = null;
		} catch(Exception ex) {
			logger.error(ex.toString(), ex);
		} catch(Throwable e) {
		} finally {
			try { if(rs != null) rs.close(); } catch(Exception e) {}
			try { if(pstmt != null) pstmt.close(); } catch(Exception e) {}
			try { if(con != null) Connector.freeConnection(con); } catch(Exception e) {}
			try { if(con2 != null) Connector.freeConnection(con2); } catch(Exception e) {}
			rs = null;
			pstmt = null;
		} 
		trace(" * [NREAL] make service seq list (update end) : "+ iTmp);
		// With no pending rows the loop never runs, iTmp stays 0 and the job is not queued. In
		// real mode the result follows the last row's update count.
		return (iTmp != 0);
	}

	/**
	 * Each cycle's timestamp, shared with printTime, commit and inspect through m_dDate.
	 */
	private void setDate() {
		m_dDate = new Date();
	}

	private void printTime() {
		logger.info("NRealTimeTimer : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", m_dDate));
	}

	/**
	 * Trace output goes to the info log only when tracing is enabled in Config.
	 */
	private void trace(String sMessage) {
		if(Config.isTrace()) logger.info("[ECareNRealScheduler] " + sMessage);
	}

	public static void main(String[] args) {
	}
}
