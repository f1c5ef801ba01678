/*
 * Polls a key table on a background thread and turns each queued e-mail request into a realtime
 * ecare job for the job manager. The constructor checks the DBMS name and starts the thread. run()
 * then loops: it sleeps for the configured term, stamps the time and calls inspect(). inspect()
 * reads up to the configured number of keys and fetches their data rows with one IN-list query. It
 * then deletes those keys, and for each row resolves the ecare number, the message settings and
 * the handler and template before building and queuing a Job. One connection is shared by every
 * helper during a pass and is released at the end of inspect().
 */
package com.ralbefen.lts.schedule.hanabank;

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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 실시간 ecare 스케줄러.
 * TB_EMAIL_SND_1_KEY 키 테이블을 주기적으로 조회하고,
 * TB_EMAIL_SND_1_DAT 의 데이터로 ecare job 을 생성하여 등록한다.
 */
public class ECareRealtimeScheduler extends Thread {

	/** 
	 * logger 
	 */
	static Logger logger = Logger.getLogger(ECareRealtimeScheduler.class);

	private Object m_lock = null;

	/** 
	 * Job Manager 
	 *  - job을 등록하고 실행시키는 클래스.
	 */
	private JobManager m_mgr = null;

		
	/** 
	 * inspection time
	 */
	private Date m_dDate = null;
	
	/** 
	 * thread switch value 
	 */
	private boolean m_bRun;
	
	/** 
	 * implemented DBMS server kind 
	 */
	private String m_sDbServer = null;
	
	/** 
	 * inspect query
	 */
	private String m_sInspectQuery = null;

	/** 
	 *  ecare no 리스트 
	 */
	private Hashtable m_hEcareNoList = null;
		
	/** 
	 * Constructor
	 */
	public ECareRealtimeScheduler(JobManager _mgr, String _sDbServer) throws Exception {
		// The DBMS name must equal one of the five values exactly, so a lower-case "oracle" is
		// rejected. An invalid name throws before the thread is ever started.
		m_mgr = _mgr;
		m_lock = new Object();
		if (!_sDbServer.equals("ORACLE") && !_sDbServer.equals("MSSQL") 
		    && !_sDbServer.equals("DB2") && !_sDbServer.equals("SYBASE") 
		    && !_sDbServer.equals("INFORMIX")) {
			throw new Exception("invalid db.server '" + _sDbServer + "'");
		} else {
			m_sDbServer = _sDbServer;
		}
		// start() is called inside the constructor, so run() may already be sleeping before this
		// log line is written and before the caller holds the reference.
		this.start();
		logger.info("  ecare realscheduler initialized");		
			
		_mgr = null;
		_sDbServer = null;
	}
	
	/**
	 * inspection time setting method
	 */
	public void commit(Date _dDate) {
		// Only stores the date. run() overwrites m_dDate through setDate() after every sleep, so a
		// value set here is replaced at the next cycle.
		m_dDate = _dDate;
		_dDate = null;
	}	
	
	/**
	 * 설정된 주기만큼 대기한 후 inspect() 를 수행한다.
	 * active 모드이거나 standby 스케줄러가 기동된 동안 반복한다.
	 */
	public void run() {
		// The body always runs at least once. The mode check happens only after inspect() returns,
		// so leaving active or standby mode takes effect after the current pass. m_bRun is false
		// while sleeping and true while inspecting.
		do {
			m_bRun = false;
			try {
				// The term is in seconds: a term of 5 gives a 5000 ms sleep. If the sleep or the
				// date update throws, the exception is only logged and inspect() still runs.
				Thread.sleep(Config.getRealtimeSchedulingTerm() * 1000);
				this.setDate();
				this.printTime();
			}
			catch (Exception e) {
				logger.info(" ECareRealtimeScheduler.run(): " + e.toString());
			}
			m_bRun = true;

			this.inspect();
			
		} while (Config.isActiveMode() || Config.getStandbySchedulerStarted());
		
		logger.info(" - ECareRealtimeScheduler Stop...");
	}


	/*
	 *  데이터를 주기적으로 가져와서 발송한다. 
	 */
	private void inspect() {
		Calendar calDate = null;
		StringBuffer sbSql = null;

		iConnection con1 = null;
		iPreparedStatement pstmt1 = null;
		iResultSet rs1 = null;
		iPreparedStatement pstmt2 = null;
		iResultSet rs2 = null;

		String sServiceCd = "";
		
		StringBuffer	sbSeviceCdList = null;

		try {
			calDate = new GregorianCalendar();
			calDate.setTime(m_dDate);
			
			sbSeviceCdList = new StringBuffer();

			con1 = Connector.getConnection();

			// 실시간 발송 예약 테이블 rownum few ####################################
			sbSql = new StringBuffer();
			
			// Under Oracle, ROWNUM is applied before ORDER BY. This takes up to N key rows and
			// only then sorts them, so with a cap of 100 and 250 queued keys, 100 are handled now
			// and the rest in later passes.
			sbSql.append(" SELECT UMSKEY FROM TB_EMAIL_SND_1_KEY ")
				.append(" WHERE ROWNUM  <= ? ORDER BY UMSKEY") ;   // oracle
			m_sInspectQuery = sbSql.toString();
			
			trace("* inspect Query : " + m_sInspectQuery);
		
			pstmt1 = con1.prepareStatement(m_sInspectQuery);
			// The cap from Config.getSqlRowCnt() bounds how many keys, and so how many jobs, a
			// single pass handles.
			pstmt1.setInt(1, Config.getSqlRowCnt());   // ecare rownum for few

			rs1 = pstmt1.executeQuery();

			trace(" Realtime Schedule check...");
			
			// An empty key table ends the pass here. Each handle is nulled after closing so the
			// finally block does not close or free it a second time.
			if (!rs1.next()) {
				trace(" [Return empty]");
				rs1.close();
				rs1 = null;
				pstmt1.close();
				pstmt1 = null;
				Connector.freeConnection(con1);
				con1 = null;
				return;
			}
			
			int iTmp = 0;
				
			// UMSKEY 값은 SQL 문자열 리터럴로 들어가므로 작은따옴표를 이스케이프한다.
			sbSeviceCdList.append("'" + String.valueOf(rs1.getString(1)).replace("'", "''") + "'");	
		
			// 첫번째 UMSKEY, 두번째 부터 ", 로 구분하고 UMSKEY 리스트를 생성
			while(rs1.next()) {
				// Every key is quoted and its single quotes are doubled, so keys A1 and O'B build
				// the list 'A1', 'O''B'.
				sbSeviceCdList.append( ", '" + String.valueOf(rs1.getString(1)).replace("'", "''") + "'");
			}		
		
			rs1.close();
			rs1 = null;
			pstmt1.close();
			pstmt1 = null;
			
			// UMSKEY 리스트를 가지고 데이터를 다시 조회한다.
			StringBuffer	sbTargetDataSql = new StringBuffer();
			
			// The outer join keeps every listed key even when TB_EMAIL_SND_1_DAT has no row for
			// it. Such a row returns null data columns; its null CNTS_ID maps to no ecare number,
			// and the row is skipped as empty service data. NVL turns null sender fields into a
			// single space. DECODE maps a null or zero RETRY_CNT to a space and any other value to
			// its text, for example 3 to "3".
			sbTargetDataSql.append(" SELECT A.UMSKEY, A.RCV_DT, A.RCV_TM, A.CNTS_ID, A.SND_RSLT_RPLY_CL, A.SND_CD, \r\n")
				.append("	      A.SND_PVIEW, A.OWNR_CL, A.IF_SND_CL, A.SND_REQ_DTM, \r\n")
				.append("	      A.CUST_NM, A.JUMIN_NO, A.CARD_NO, A.ACNT_NO, A.EMAIL_ADDR, \r\n")
				.append("	      NVL(A.SND_NM, ' ') AS SND_NM, NVL(A.SND_EMAIL_ADDR, ' ') AS SND_EMAIL_ADDR, NVL(A.RTN_EMAIL_ADDR, ' ') AS RTN_EMAIL_ADDR, A.RCV_NM, A.RCV_EMAIL_ADDR, \r\n")
				.append("	      A.EMAIL_TITLE, A.RPLY_CNTS_PLC, A.SCUR_MAIL_CL, A.SCUR_MAIL_KEY1, A.SCUR_MAIL_KEY2, \r\n")
				.append("	      DECODE(A.RETRY_CNT, NULL, NVL(TO_CHAR(A.RETRY_CNT), ' ') ,0 , ' ' , TO_CHAR(A.RETRY_CNT) ) AS RETRY_CNT, \r\n")
				.append("	      A.CTT_CL, A.CTT_SAVE_CL, A.EFF_TM_SS, A.CTT_LEN, A.CTT, \r\n")
				.append("	      A.RCV_PGM_CD, A.REQ_IF_PPRT_DTM, A.EPS_REQ_DTM, A.USER_ID, A.BR_CD, A.DEPT_CD \r\n")
				.append("   FROM TB_EMAIL_SND_1_DAT A , TB_EMAIL_SND_1_KEY B \r\n")
				.append("  WHERE A.UMSKEY(+) = B.UMSKEY \r\n")
				.append("    AND B.UMSKEY IN ( ")
				.append(sbSeviceCdList.toString())
				.append("  )  ORDER BY A.UMSKEY ");

				// pstmt1 and rs1 are reused for the data query after being closed above, so the
				// finally block also covers this second statement.
				pstmt1 = con1.prepareStatement(sbTargetDataSql.toString());
				
				trace( sbTargetDataSql.toString() );

				rs1 = pstmt1.executeQuery();
				
				// Keys are deleted after the data query has run but before its rows are read, so a
				// row that fails in the loop below is not picked up by a later pass. deleteKey
				// reports a failed delete as 0 rather than throwing.
				iTmp = deleteKey(con1, sbSeviceCdList.toString());  // 조회한 키 레코드들을 키 테이블에서 삭제.
				
			trace(" - delete result : " + iTmp);
				

			// Column name 추출 #################################################
			ResultSetMetaData rsmd = rs1.getMetaData();
			// Column names are read from the metadata and upper-cased once; each job later
			// receives every column under these names.
			int iColNo = rsmd.getColumnCount();
			String[] sColNm = new String[iColNo];
			trace(">>> Column Name ");
			for (int i=0; i<iColNo; i++) {
				sColNm[i] = rsmd.getColumnName(i+1).toUpperCase();
				trace(sColNm[i]);
			}
			// ##################################################################

			// job 에 해당하는 ecare_no와 템플릿 정보 가져오기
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
				boolean bRealSend = false;
				String[] saHT = null;
				long lResultSeq = -1;
				boolean bInterface = false;
				Job job = null;
				// These two reads sit outside the per-row try, so a failure here goes to the outer
				// catch and ends the whole pass rather than just this row.
				String sUmsKey = rs1.getString("UMSKEY");   //  기본키 저장
				
				String sCtt = rs1.getString("CTT_SAVE_CL"); // CTT_SAVE_CL 값 받아옴

				try {
					sServiceCd = rs1.getString("CNTS_ID");
					trace("  - Realtime Schedule job exist...      sServiceCd = " + sServiceCd);
		
					// getEcareNo returns -1 when the content id has no mapping. The message query
					// below then finds no row and the record is skipped.
					iEcareNo = this.getEcareNo(con1, sServiceCd);
		
					// Only messages with ECARE_STS 'R' are used. A message in any other status
					// returns no row, and the record is skipped without an error log.
					pstmt2 = con1.prepareStatement("SELECT ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE,"
						+ " RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE from NVECAREMSG"
						+ " WHERE ECARE_NO = ? and ECARE_STS = 'R'");
					pstmt2.setInt(1, iEcareNo);
		
					rs2 = pstmt2.executeQuery();
		
					if (!rs2.next()) {
						trace(" [empty service data]");
						rs2.close();
						rs2 = null;
						pstmt2.close();
						pstmt2 = null;
		
						// continue still passes through the finally block below, which resets this
						// row's handles and values.
						continue;
					}
		
					sSegmentNo = rs2.getString2("SEGMENT_NO").trim();
					try {
						// A blank segment number means no segment (-1). Text that is not an
						// integer, such as "12a", fails the row with an error naming the ecare
						// number.
						if (sSegmentNo == null || sSegmentNo.equals("")) iSegmentNo = -1;
						else
							iSegmentNo = Integer.parseInt(sSegmentNo);
					} catch (Exception e) {
						throw new Exception("segment_no '" + sSegmentNo + "' is invalid (ecare_no=" + iEcareNo + ")");
					}
					sEcareNm = rs2.getString2("ECARE_NM").trim();
					sUserId = rs2.getString2("USER_ID").trim();
					sSendingMode = rs2.getString2("SENDING_MODE").trim();
					// Sending mode T, in any case, marks a test send; every other value, including
					// an empty one, is a real send.
					if (sSendingMode.equalsIgnoreCase("T"))
						bRealSend = false;
					else
						bRealSend = true;
		
					sEcareClass = rs2.getString2("ECARE_CLASS").trim();
					sChannelType = rs2.getString2("CHANNEL_TYPE").trim();
					sRetmailReceiver = rs2.getString2("RETMAIL_RECEIVER").trim();
					sSenderNm = rs2.getString2("SENDER_NM").trim();
					sSenderEmail = rs2.getString2("SENDER_EMAIL").trim();
					sSenderTel = rs2.getString2("SENDER_TEL").trim();
					sReceiverNm = rs2.getString2("RECEIVER_NM").trim();
					sRetryCnt = rs2.getString2("RETRY_CNT").trim();
					sReceiveConfirm = rs2.getString2("CAMPAIGN_TYPE").trim();
		
					logger.info(" - [ECareRealtimeScheduler] Inspect EcareNo : " + iEcareNo);
					logger.info(" - [ECareRealtimeScheduler] SegmentNo : " + iSegmentNo);
					logger.info(" - [ECareRealtimeScheduler] EcareName : " + sEcareNm);
					logger.info(" - [ECareRealtimeScheduler] UserId : " + sUserId);
					logger.info(" - [ECareRealtimeScheduler] SendingMode : " + (bRealSend ? "R" : "T"));
					logger.info(" - [ECareRealtimeScheduler] EcareClass : " + sEcareClass);
					logger.info(" - [ECareRealtimeScheduler] ChannelType : " + sChannelType);
					logger.info(" - [ECareRealtimeScheduler] RetmailReceiver : " + sRetmailReceiver );
					logger.info(" - [ECareRealtimeScheduler] SenderNm : " + sSenderNm);
					logger.info(" - [ECareRealtimeScheduler] SenderEmail : " + sSenderEmail);
					logger.info(" - [ECareRealtimeScheduler] SenderTel : " + sSenderTel);
					logger.info(" - [ECareRealtimeScheduler] ReceiverNm : " + sReceiverNm);
					logger.info(" - [ECareRealtimeScheduler] RetryCnt : " + sRetryCnt);
					logger.info(" - [ECareRealtimeScheduler] ReceiveConfirm : " + sReceiveConfirm );
		
					saHT = this.getHandlerTemplate(con1, iEcareNo);
					// A missing handler or template fails the row. For a test-mode message,
					// Util.updateNVECAREMSGPause is called on the record first; a real-send
					// message is left as is.
					if (saHT == null) {
						if (bRealSend == false) {
							Util.updateNVECAREMSGPause(con1, iEcareNo);
						}
						throw new Exception("handler or template not exist (ecare_no=" + iEcareNo + ")");
					}
		
					// The result sequence is taken only once handler and template exist, so a row
					// that fails earlier is logged with sequence -1.
					lResultSeq = Util.getResultSeq();
		
					trace(" - get ResultSeq = " + lResultSeq);
		
					trace("[service data ok]");

					rs2.close();
					rs2 = null;
					pstmt2.close();
					pstmt2 = null;
		
					// Realtime Schedule Job 생성 및 시작
					job = new Job(iEcareNo, lResultSeq, "R", "EC", bRealSend ? "R" : "T");
					job.setSegmentNo(iSegmentNo);
					job.setName(sEcareNm);
					job.setUserId(sUserId);
					job.setJobClass("I");
					// S, F and T, in any case, map to their upper-case letter and anything else to
					// M. For example "f" becomes F, while "E" or an empty value becomes M.
					job.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : 
							((sChannelType.equalsIgnoreCase("F")) ? "F" : 
								(sChannelType.equalsIgnoreCase("T") ? "T" : "M")));
					job.setHandler(saHT[0]);
					job.setTemplate(saHT[1]);
					job.setArg("_RETMAIL_RECEIVER",	sRetmailReceiver);
					job.setArg("_SENDER_NM",sSenderNm);
					job.setArg("_SENDER_EMAIL",sSenderEmail);
					job.setArg("_SENDER_TEL",sSenderTel);
					job.setArg("_RECEIVER_NM",sReceiverNm);
					job.setArg("_RETRY_CNT",sRetryCnt);
					job.setArg("_RECE_CON", sReceiveConfirm );
					job.setArg("SCHEDULE_TYPE", "R");
					
		
					trace("* _SENDER_NM : " + job.getArg("_SENDER_NM"));
					trace("* _SENDER_NM : " + job.getArg("_SENDER_NM"));
					trace("* _SENDER_EMAIL : " + job.getArg("_SENDER_EMAIL"));
					trace("* _SENDER_TEL : " + job.getArg("_SENDER_TEL"));
					trace("* _RECEIVER_NM : " + job.getArg("_RECEIVER_NM"));
					trace("* _RETRY_CNT : " + job.getArg("_RETRY_CNT"));
					trace("* _RECE_CON : " + job.getArg("_RECE_CON"));
					trace("* SCHEDULE_TYPE : " + job.getArg("SCHEDULE_TYPE"));
		
					trace(">>> Input Column Info > " + Config.getSiteName() );

					// 하나은행 인 경우 Only 
					if( Config.getSiteName().equals("hanabank") ){
						
						trace(">>> hanabank ");

						for(int i=0; i<iColNo; i++){
							
							// When CTT_SAVE_CL holds R, the body is read from TB_SND_SEQ_CTT by
							// UMSKEY and stored as job data under the CTT_SAVE_CL name, not as an
							// argument; inputCttData gives null when no row exists. Any other
							// value is copied as an argument like the other columns.
							if( sColNm[i].equals("CTT_SAVE_CL") ){
								
								// CTT_SAVE_CL 값이 "R"인 경우 TB_SND_SEQ_CTT 조회해서 값 읽어옴
								if( "R".equals(sCtt.trim()) ){
									trace("*inputCttData -> " + sUmsKey );
									String sTmp = inputCttData( con1, sUmsKey);
									
									job.setData(sColNm[i], sTmp);
									
									trace("  - " + sColNm[i] + " : " + sTmp);
								}else{						
									job.setArg(sColNm[i], rs1.getString(sColNm[i]));
									trace("  - " + sColNm[i] + " : " + rs1.getString(sColNm[i]));
								}
								
							}else{
								job.setArg(sColNm[i], rs1.getString(sColNm[i]));
								trace("  - " + sColNm[i] + " : " + rs1.getString(sColNm[i]));
							}
							
							
							// realscheduler 에서 사용하는 변수도 복사
							if( sColNm[i].equals("UMSKEY") ){
								// IUSERID takes the first 15 characters of the key. A key shorter
								// than 15 characters throws here, and the catch below logs the row
								// as failed.
								job.setArg("IUSERID", rs1.getString(sColNm[i]).substring(0,15) );
								trace("  - IUSERID : " + rs1.getString(sColNm[i]));
							}else if( sColNm[i].equals("RCV_NM") ){
								job.setArg("INAME", rs1.getString(sColNm[i]) );
								trace("  - INAME : " + rs1.getString(sColNm[i]));
							}else if( sColNm[i].equals("RCV_EMAIL_ADDR") ){
								job.setArg("IEMAIL", rs1.getString(sColNm[i]) );
								trace("  - IEMAIL : " + rs1.getString(sColNm[i]));
							}
							
						} // end for
					}else{
						for(int i=0; i<iColNo; i++){
							job.setArg(sColNm[i], rs1.getString(sColNm[i]));
							trace("  - " + sColNm[i] + " : " + rs1.getString(sColNm[i]));
						} // end for
					} //end if

					// A job is queued only after every argument is set, so any exception before
					// this line means no job is added for the row.
					m_mgr.addJob(job);

					logger.info(" -  ECareRealtimeScheduler job added... (TID=" + job.getTid() + ")");
					
		
				}// end try
				catch (Exception e) {
					// sSendMode stays null when the failure came before the sending mode was read,
					// so the log then carries no mode. iEcareNo and lResultSeq likewise show -1 if
					// they were not yet assigned.
					String sSendMode = null;
					if (sSendingMode != null) {
						if (bRealSend)
							sSendMode = "R";
						else
							sSendMode = "T";
					}
					Log.logJob(iEcareNo, lResultSeq, "R", "EC", sSendMode, sEcareClass, sChannelType, null, null,
						null, null, "FAIL", "SELECT_SCHEDULE", sEcareNm, null, null);
					Log.logErr(iEcareNo, lResultSeq, "R", "EC", sSendMode, sEcareClass, sChannelType, sEcareNm, null,
						e, 3);
					sSendMode = null;
				}finally {
					try {
						if (rs2 != null)
							rs2.close();
					} catch (Exception e) {
					}
					try {
						if (pstmt2 != null)
							pstmt2.close();
					} catch (Exception e) {
					}
		
					rs2 = null;
					pstmt2 = null;
		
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
			}// end while

			// On the normal path these are closed and nulled here, so the finally block skips
			// them. After any exception the finally block closes whatever is still open and
			// returns the connection.
			rs1.close();
			rs1 = null;
			pstmt1.close();
			pstmt1 = null;
		}// end try
		catch (Exception e) {
			// A failure outside the per-row handling, such as a failing key or data query, is
			// logged once with ecare number and sequence -1 and ends this pass; run() tries again
			// after the next sleep.
			Log.logErr(-1, -1, "R", "EC", null, null, null, null, null, e, 3);
		}
		finally {
			try {
				if (rs1 != null)
					rs1.close();
			} catch (Exception e) {
			}
			try {
				if (rs2 != null)
					rs2.close();
			} catch (Exception e) {
			}
			try {
				if (pstmt1 != null)
					pstmt1.close();
			} catch (Exception e) {
			}
			try {
				if (pstmt2 != null)
					pstmt2.close();
			} catch (Exception e) {
			}
			try {
				if (con1 != null)
					Connector.freeConnection(con1);
			} catch (Exception e) {
			}
			rs1 = null;
			rs2 = null;
			pstmt1 = null;
			pstmt2 = null;
			con1 = null;
			calDate = null;
		}
	}
		
	/*
	 *  special handler & template (for ecare)
	 */
	private String[] getHandlerTemplate(iConnection _con, int _iEcareNo) throws SQLException {
		iPreparedStatement pstmt = null;
		iStatement stmt = null;
		iResultSet rs = null;
		String[] saHT = null;
		
		try {
			String[] saHT1 = new String[2];
				
			// On Sybase, set textsize runs first so long APPSOURCE and TEMPLATE text is not cut
			// short. This branch uses a plain statement, with the ecare number and
			// Config.getSqlOption() appended to the SQL text.
			if (m_sDbServer.equalsIgnoreCase("SYBASE")) {
		
				stmt = _con.createStatement();
				
				stmt.execute("set textsize 2000000");
		
				rs = stmt.executeQuery("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B"
												+ " where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=" + _iEcareNo + Config.getSqlOption());
				// Returning from inside the try still runs the finally block, which closes the
				// result set and statement.
				if (!rs.next()) {
					return null;
				}
				saHT1[0] = rs.getString2(1).trim();
				saHT1[1] = rs.getString2(2).trim();
		
				return saHT1;
			}
		
			pstmt = _con.prepareStatement("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B"
											+ " where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=?");
			pstmt.setInt(1, _iEcareNo);
		
			rs = pstmt.executeQuery();
		
			if (!rs.next())
				return null;
		
			// With the AsciiStream setting, both columns are read as long values and a null
			// becomes an empty string; otherwise they are read with getString2 and trimmed.
			// Element 0 is the handler source and element 1 the template, which inspect() passes
			// to setHandler and setTemplate.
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
		}
		finally {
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
			saHT = null;
			_con = null;
		}
	}
		
	// ECARE 번호를 리턴
	public int getEcareNo( iConnection _con, String _svcNo) {
		iPreparedStatement pstmt = null;
		iResultSet	rs = null;
		int iEcare_no = -1;
		
		try{
			
			// EcareNo 조회
			pstmt = _con.prepareStatement("SELECT IMAS_NO FROM NVUMSCNTSID WHERE CNTS_ID = ?");
			pstmt.setString(1, _svcNo);
			trace(pstmt.toString());
			rs = pstmt.executeQuery();
			trace(" $ _svcNo : " + _svcNo );
			// If the content id matches several rows, the last one read wins. With no rows or a
			// SQL error the result stays -1; a SQL error is only logged, never thrown.
			while(rs.next()) {
				iEcare_no = rs.getInt(1);
			}
			
			trace(" $ iEcare_no : " + iEcare_no );		
			
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
		}
		catch(SQLException ex) {
			logger.error(ex.toString(), ex);
		}
		finally {
			
			try { if (rs != null) rs.close(); } catch (Exception e) {}
			try { if (pstmt != null) pstmt.close(); } catch (Exception e) {}
		}

		return iEcare_no;
	}
		
	// 익시큐터에서 가져간 데이터를 삭제  - TB_EMAIL_SND_1_KEY  레코드를 삭제하는 것.
	public int deleteKey( iConnection _con, String _svcCdList) throws Exception {
		iPreparedStatement pstmt = null;

		// Returns the number of rows deleted, or 0 if the statement failed, since every exception
		// is logged or swallowed inside.
		int iTmp = 0;
		
		try{
			// TB_EMAIL_SND_1_KEY 에서 가져간 데이터 삭제, 삭제할 데이터는 UMSKEY 리스트
			try {
				// The list goes into the SQL text as given, so it must already be quoted and
				// comma-separated the way inspect() builds it, for example 'A1', 'B2'.
				String sDeleteSql = "DELETE FROM TB_EMAIL_SND_1_KEY WHERE UMSKEY IN ("
							 + _svcCdList + ")";  // oracle
			
				pstmt = _con.prepareStatement(sDeleteSql);
				
				trace(pstmt.toString());

				// 삭제할 데이터 결과 로그로 확인
				iTmp = pstmt.executeUpdate(); 
				
				trace(" - delete result : " + iTmp);
			}
			catch (SQLException ex) {
				logger.error(ex.toString(), ex);
			}
			catch (Exception ex1) {
				logger.error(ex1.toString(), ex1);
			}
		}
		catch (Throwable e) {}

		// sybase이면 commit 
		if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
			// The delete is committed here only on Sybase, and the check reads
			// Config.getDbServer() rather than the name given to the constructor. A failed commit
			// is ignored.
			try {
				_con.commit();
			} catch (Exception e) {} 
		}
		
		try { if (pstmt != null) pstmt.close(); } catch (Exception e) {} 
		pstmt = null;
		_con = null;	

		return iTmp;

	}	
	
	// 익시큐터에서 가져간 데이터를 삭제  - TB_EMAIL_SND_1_KEY  레코드를 삭제하는 것.
	public int deleteKey2( iConnection _con, String _svcCd ) {
		iPreparedStatement pstmt = null;

		int iTmp = 0;
		
		try{
			// TB_EMAIL_SND_1_KEY 에서 가져간 데이터 삭제, 삭제할 데이터는 UMSKEY
			try {
				// Deletes one key through a bound parameter instead of a text list. Like
				// deleteKey, it returns 0 on a SQL error and commits only on Sybase.
				String sDeleteSql = "DELETE FROM TB_EMAIL_SND_1_KEY WHERE UMSKEY = ?";
			
				pstmt = _con.prepareStatement(sDeleteSql);
				pstmt.setString( 1, _svcCd );
				
				trace(pstmt.toString());

				// 삭제할 데이터 결과 로그로 확인
				iTmp = pstmt.executeUpdate(); 
				
				trace(" - delete result : " + iTmp);
			}
			catch (SQLException ex) {
				logger.error(ex.toString(), ex);
			}
		}
		catch (Throwable e) {}

		// sybase이면 commit 
		if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
			try {
				_con.commit();
			} catch (Exception e) {} 
		}
		
		try { if (pstmt != null) pstmt.close(); } catch (Exception e) {} 
		pstmt = null;
		_con = null;	

		return iTmp;

	}	
	
	// 컨텐츠 가져오기
	// TB_SND_SEQ_CTT 테이블에서 가져온다.  키로 검색 : UMSKEY
	public String inputCttData( iConnection _con, String _svcCd ) {
		iPreparedStatement pstmt = null;
		iResultSet	rs = null;
		String sCtt = null;
		
		try{
			// TB_SND_SEQ_CTT 테이블에서 컨텐츠를 가져온다.
			try {
				String sSql = "SELECT CTT FROM TB_SND_SEQ_CTT WHERE UMSKEY = ?";
			
				pstmt = _con.prepareStatement(sSql);
				pstmt.setString( 1, _svcCd );
				
				trace(pstmt.toString());

				rs = pstmt.executeQuery(); 
				
				// Only the first matching row is used. With no row or a SQL error the method
				// returns null, which inspect() stores as the job content.
				if(rs.next()) {
					  sCtt = rs.getString(1);
				}
			}
			catch (SQLException ex) {
				logger.error(ex.toString(), ex);
			}
		}
		catch (Throwable e) {}

		// sybase이면 commit 
		if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
			try {
				_con.commit();
			} catch (Exception e) {} 
		}
		
		try { if (pstmt != null) pstmt.close(); } catch (Exception e) {} 
		try { if (rs != null) rs.close(); } catch (Exception e) {} 

		rs = null;
		pstmt = null;
		_con = null;	

		return sCtt;

	}	
	
				
	/**
	 * 현재 시각을 갱신시킨다.
	 */
	private void setDate() {
		// Called after each sleep so that printTime() and inspect() see the time of the current
		// cycle.
		m_dDate = new Date();
	}

	/**
	 * 현재 시각을 찍는다.
	 */
	private void printTime() {
		trace("ECareRealTimeTimer  : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", m_dDate));
	}


	/**
	 * write trace message
	 */
	private void trace(String _s) {
		// Output goes to the info level only while Config.isTrace() is on, but callers still build
		// the message string each time.
		if (Config.isTrace()) {
			logger.info("[ECareRealtimeScheduler] " + _s);
		}
	}

}
