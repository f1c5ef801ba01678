/*
 * Turns scheduler ticks into bill-sending jobs. A tick is recorded by commit and picked up by the
 * run loop. Each pass calls inspect, which runs a schedule query for bills due at that minute,
 * builds a Job for each row and hands it to the job manager. When automatic resend is enabled, the
 * pass then calls resend, which finds bills whose earlier send left failures and whose retry delay
 * ends this minute, and queues them again. Both methods share the lock-guarded tick date and the
 * SQL text built once in the constructor.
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
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Single worker thread fed by commit; m_mgr and m_sDbServer are assigned here but declared outside
 * this class body.
 */
public class EBillScheduler extends AbstractScheduler {
    static Logger logger = Logger.getLogger(EBillScheduler.class);

    /**
     * Throws before building any query when the server name is not one of the five accepted
     * values; the match is case-sensitive, so "oracle" is rejected.
     */
    public EBillScheduler(JobManager _mgr, String _sDbServer) throws Exception {
        this.setName("EBillScheduler");
        m_mgr = _mgr;
        m_lock = new Object();		
        scheduleUtil = new LtsScheduleUtil();
		if (	!(_sDbServer.equals("ORACLE") 		||
					_sDbServer.equals("MSSQL") 	||
					_sDbServer.equals("DB2") 		||
					_sDbServer.equals("SYBASE") 	||
					_sDbServer.equals("INFORMIX"))) {
			throw new Exception("invalid db.server '" + _sDbServer + "'");
		}

		logger.info("*_sDbServer : " + _sDbServer);
        m_sDbServer = _sDbServer;

        // m_sDbServer must already be set here, because the public getInspectQuery builds the SQL
        // from that field rather than from the parameter.
        m_sInspectQuery = getInspectQuery();
        // The resend query is only built when auto resend is on at construction; run and resend
        // read it on each pass after checking the same setting again.
        if(Config.useBillAutoResend()){
        	m_sResendInspectQuery= getResendQuery(m_sDbServer);
        }
        logger.info("  eBill scheduler initialized");
        // Clears only the parameter variables; the fields keep their references.
        _mgr = null;_sDbServer = null;
    }
    /**
     * 청구서 채널 미 발송건 자동발송 쿼리 생성메서드.
     */
    private String getResendQuery(String _sDbServer) {
		// Only Sybase gets the extra option appended; the rest of the text is the same for every
		// server.
		StringBuffer sb = new StringBuffer();
		sb.append("\n SELECT r.bill_no as bill_no, r.segment_no, r.bill_nm, r.user_id, r.sending_mode, r.bill_class,  ");			
		sb.append("\n        r.channel_type, r.retmail_receiver, r.sender_nm, r.sender_email, r.sender_tel,           ");			
		sb.append("\n        r.receiver_nm, r.retry_cnt, r.campaign_type, r.bill_preface, r.eng_preface,              ");			
		sb.append("\n        r.eng_sender_email, r.eng_sender_nm, r.eng_retmail_receiver, r.eng_receiver_nm,          ");			
		sb.append("\n        r.reject_target, t.result_seq, t.cnt                                                     ");			
		// Inner query, one row per bill: the latest result_seq, how many result rows the bill has,
		// and the largest end date and time joined as one string.
		sb.append("\n   FROM (SELECT   b.bill_no, MAX (b.result_seq) result_seq,                                      ");			
		sb.append("\n                  COUNT (b.result_seq) cnt, MAX (end_dt || end_tm) end_date                      ");			
		sb.append("\n             FROM nvbillmsg a, nvbillsendresult b                                                ");
		sb.append("\n            WHERE a.bill_no = b.bill_no                                                          ");			
		// Only result rows with status 'XE' whose send count differs from the success count,
		// meaning some recipients failed, are counted.
		sb.append("\n              AND b.result_sts = 'XE'                                                            ");
		sb.append("\n              AND b.send_cnt <> b.success_cnt                                                    ");			
		sb.append("\n         GROUP BY b.bill_no                                                                      ");			
		sb.append("\n         ORDER BY b.bill_no DESC) t,                                                             ");			
		sb.append("\n        nvbillmsg r                                                                              ");			
		sb.append("\n  WHERE r.bill_no = t.bill_no                                                                    ");			
		sb.append("\n    AND r.bill_sts = 'H'                                                                         ");			
		// Adds retry_term hours (retry_term / 24 days in Oracle date arithmetic) to the last end
		// time and keeps the first 12 characters, yyyyMMddHHmm, to compare with the bound tick.
		// For example, a run that ended at 09:30:00 with retry_term 2 gives a value ending in
		// 1130, so it is picked up by the 11:30 tick only.
		sb.append("\n    AND SUBSTR (TO_CHAR (  TO_DATE (t.end_date, 'YYYYMMDDhh24miss') + r.retry_term / 24,'YYYYMMDDhh24miss' ),0,12) = ? ");	
		// Stops retrying once the bill's result count reaches retry_cnt; with retry_cnt 3, a bill
		// with 3 result rows is no longer selected.
		sb.append("\n    AND r.retry_cnt > cnt                                                                        ");
		if(_sDbServer.equals("SYBASE") ) sb.append(Config.getSqlOption0());		
		return sb.toString();
    }

	/**
	 * Records the tick for the worker thread. Returns without effect if the lock is not set.
	 */
	public void commit(Date _dDate) {
		if (m_lock == null)
			return;

        // If several commits arrive during one pass, they collapse into a single later pass that
        // uses the latest date.
        synchronized (m_lock) {
            m_dDate = _dDate;
            m_bPending = true;
            // When a pass is running, no notify is needed: m_bPending stays true and the loop
            // skips the wait on its next turn.
            if (!m_bRun) {
				m_lock.notify();
            }
        }
		_dDate = null;
    }

    @Override
    public void run() {
        for (;;) {
            synchronized (m_lock) {
            	// m_bRun is cleared under the lock before waiting, so a commit made from now on
            	// will notify.
            	m_bRun = false;
            	try {
            		// The while loop guards against waking without a pending tick.
            		while (!m_bPending) {
            			m_lock.wait();
            		}
            	} catch(Exception e) {
                    // An exception from the wait is only logged; the flags below are still reset
                    // and a pass follows.
                    logger.error(" ECareScheduler.run(): " + e.toString());
                }
            	// The tick is consumed before the pass starts, so a commit made during the pass
            	// sets the flag again and triggers another pass.
            	m_bPending = false;
            	m_bRun = true;
            }

			// Runs outside the lock so commit never blocks on database work; both methods read
			// m_dDate while it can still be replaced.
			inspect();
			if(Config.useBillAutoResend()){	
				resend();
			}
            // In standby mode the loop ends after one pass unless the standby scheduler has been
            // started.
            if (!Config.isActiveMode() && !Config.getStandbySchedulerStarted()) {
            	break;
            }
        }
        logger.info(" - EBillScheduler Stop...");
    }

	/**
	 * Re-queues bills chosen by the resend query as multi-send jobs of send type "2". In real mode
	 * it also updates the bill status, narrows the segment to the customers picked by
	 * getFilterQuery, and records a new result row.
	 */
	private void resend() {
		String sSendStartDt = null;
		String sSendStartTm = null;
		String sSendStartTmHHmm = null;
		iPreparedStatement pstmt1 = null;
		iResultSet rs1 = null;
		iConnection con1 = null;
		iConnection con2 = null;
		// Both strings come from the tick date: yyyyMMdd for the day and HHmmss for the time,
		// which is also stored in the result row.
		sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
        sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
        
		logger.info("[EB Resend Scheduler timer : " + m_dDate + "]");
        
        try {
            // Two connections are used: con1 keeps the result cursor open while con2 handles
            // lookups and updates for each row.
            con1 = Connector.getConnection();
            con2 = Connector.getConnection();
            sSendStartTmHHmm = sSendStartTm.substring(0, 4);
            pstmt1 = con1.prepareStatement(m_sResendInspectQuery);
            // Binds 8 date digits plus 4 time digits, such as a value ending in 1130, which is the
            // same 12-character form the query cuts from the retry time.
            pstmt1.setString(1, sSendStartDt+sSendStartTmHHmm);
            trace(pstmt1.toString());
            rs1 = pstmt1.executeQuery();

            // Each row has its own try, so one bad bill is logged and the loop moves on to the
            // next.
            while (rs1.next()) {
                int iBillNo = -1;
                String  sSegmentNo = null;
                int 	iSegmentNo = -1;
                String  sEcareNm = null;
                String  sUserId = null;
                String  sSendingMode = null;
                String  sEcareClass = null;
                String  sChannelType = null;
                String  sRetmailReceiver = null;
                String  sSenderNm = null;
                String  sSenderEmail = null;
                String  sSenderTel = null;
                String  sReceiverNm = null;
                String  sPreface = null;
                String  sEngPreface = null;
                String  sEngSenderEmail = null;
                String  sEngSenderNm = null;
                String  sEngRetmailReceiver = null;
                String  sEndReceiverNm = null;
                String  sRetryCnt = null;
                String  sReceiveConfirm = "Y";
                String  sServiceCd = null;
				String  sRejectTarget = null;
                boolean bRealSend = false;
                String maxResultSeq = null;
                String resendCnt = null;

                String[] sJobHandler = new String[2];
                List<TemplateDto> alJobTemplate = null;
                long lResultSeq = -1;
                Job job = null;
                try {
                    iBillNo = Integer.parseInt(rs1.getString2("BILL_NO").trim());
					sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
					try {
						// A non-numeric segment number is rethrown with the bill number in the
						// message and logged as a failed row.
						iSegmentNo = Integer.parseInt(sSegmentNo);
					} catch(Exception e) {
						throw new Exception("segment_no '" + sSegmentNo + "' is invalid (ecare_no=" + iBillNo + ")");
					}
                    sEcareNm = rs1.getString2("BILL_NM").trim();
                    sUserId = rs1.getString2("USER_ID").trim();
                    sSendingMode = rs1.getString2("SENDING_MODE").trim();
					// Only "T" (any case) means a test send; any other value, including an empty
					// one, is treated as a real send.
					bRealSend = sSendingMode.equalsIgnoreCase("T") ? false : true;
                    sEcareClass= rs1.getString2("BILL_CLASS").trim();
                    sChannelType = rs1.getString2("CHANNEL_TYPE").trim();
                    sRetmailReceiver= rs1.getString2("RETMAIL_RECEIVER").trim();
                    sSenderNm = rs1.getString2("SENDER_NM").trim();
                    sSenderEmail = rs1.getString2("SENDER_EMAIL").trim();
                    sSenderTel = rs1.getString2("SENDER_TEL").trim();
                    sReceiverNm = rs1.getString2("RECEIVER_NM").trim();
                    sRetryCnt = rs1.getString2("RETRY_CNT").trim();
                    sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();
					sPreface = rs1.getString2("BILL_PREFACE").trim();
					sEngPreface = rs1.getString2("ENG_PREFACE").trim();
					sEngSenderEmail = rs1.getString2("ENG_SENDER_EMAIL").trim();
					sEngSenderNm = rs1.getString2("ENG_SENDER_NM").trim();
					sEngRetmailReceiver = rs1.getString2("ENG_RETMAIL_RECEIVER").trim();
					sEndReceiverNm = rs1.getString2("ENG_RECEIVER_NM").trim();

					sRejectTarget = rs1.getString2("REJECT_TARGET").trim();
					maxResultSeq = rs1.getString2("RESULT_SEQ");
					resendCnt = rs1.getString2("CNT");
					
                    logger.info(" - EcareNo : " + iBillNo);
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
                    logger.info(" - RejectTarget : " + sRejectTarget);
                    
                    // Element 0 is the handler and element 1 is the handler type, which is used
                    // only when Groovy is enabled.
                    sJobHandler = scheduleUtil.getHandler(con2, Config.getDbServer(), Config.useGroovy(), iBillNo, "EB");
                    alJobTemplate = scheduleUtil.getTemplateList(con2, Config.getDbServer(), iBillNo, "EB");

                    // Without a handler or template list the row fails. For a test send, the bill
                    // is paused first.
                    if (sJobHandler[0] == null || alJobTemplate == null) {
						if (!bRealSend)
							Util.updateNVBILLMSGPause(con2, iBillNo);
                        throw new Exception("handler or template not exist (bull_no=" + iBillNo + ")");
                    }

                    // A new result sequence is taken for every queued job, so each resend gets its
                    // own result row.
                    lResultSeq = (long)Util.getResultSeq();
                    job = new Job(iBillNo, lResultSeq, "S", "EB", bRealSend ? "R" : "T");
					job.setSegmentNo(iSegmentNo);
                    job.setName(sEcareNm);
                    job.setUserId(sUserId);
                    // Any class other than "A" (any case) becomes "I".
                    job.setJobClass(sEcareClass.equalsIgnoreCase("A") ? "A" : "I");
					job.setChannelType(sChannelType.toUpperCase());  
                    job.setHandler(sJobHandler[0]);

					// The template whose segment is "default" becomes the main template; every
					// other entry is stored by its segment key.
					for (int i = 0; i < alJobTemplate.size(); i++) {
						TemplateDto tmplDto = new TemplateDto();
						tmplDto = alJobTemplate.get(i);
						if(tmplDto.getSeg().equals("default"))
							job.setTemplate(tmplDto.getTemplate());
						else
							job.setSegTemplate(tmplDto.getSeg(), tmplDto.getTemplate());
					}
					
                    job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
                    job.setArg("_SENDER_NM", sSenderNm);
                    job.setArg("_SENDER_EMAIL", sSenderEmail);
                    job.setArg("_SENDER_TEL", sSenderTel);
                    job.setArg("_RECEIVER_NM", sReceiverNm);
                    // The job argument is always "1"; the RETRY_CNT column read above is only
                    // logged.
                    job.setArg("_RETRY_CNT", "1");
                    job.setArg("_RECE_CON", sReceiveConfirm);
					job.setArg("_BILL_PREFACE", sPreface);
					job.setArg("_ENG_PREFACE", sEngPreface);
					job.setArg("_ENG_SENDER_EMAIL", sEngSenderEmail);
					job.setArg("_ENG_SENDER_NM", sEngSenderNm);
					job.setArg("_ENG_RETMAIL_RECEIVER", sEngRetmailReceiver);
					job.setArg("_ENG_RECEIVER_NM", sEndReceiverNm);
					job.setArg("_REJECT_TARGET", sRejectTarget);
					// 재발송관련
					job.setArg("_BILL_SEND_TYPE", "2");
                    if(Config.useGroovy())
                    	job.setArg("_HANDLER_TYPE", sJobHandler[1]); // groovy

                    // Test sends queue the job without changing any bill, segment or result row.
                    if (bRealSend) {
						// The new send number is the earlier result count plus one. A bill with 2
						// result rows gets status "W" with count 3.
						Util.updateNVBILLMSG_STS(con2, "W", Integer.parseInt(resendCnt) + 1, iBillNo);
        				// Sets the segment filter to the customers from the latest result whose
        				// error code is outside the configured resend codes.
        				Util.updateNVsegmentFilterQuery(con2, getFilterQuery(iBillNo, Long.parseLong(maxResultSeq)), iSegmentNo);
						//insert into nvbillSendResult
						Util.insertIntoNVBILLSENDRESULT(con2, iBillNo, lResultSeq, sSendStartDt, sSendStartTm, Integer.parseInt(resendCnt) + 1, null);
                    }
					// Only resend jobs are flagged as multi-send.
					job.setMultiSend(true);
                    m_mgr.addJob(job);
                    logger.info(" - job added... (TID=" + job.getTid() + ")");
					logger.info(" - HANDLER_TYPE : " + job.getArg("_HANDLER_TYPE"));
                } catch (Exception e) {
                    String sSendMode = null;
                    if (sSendingMode != null) {
	                    if (bRealSend) sSendMode = "R";
	                    else sSendMode = "T";
                    }
                    Log.logJob(iBillNo, lResultSeq, "S", "EB", sSendMode, sEcareClass, sChannelType,
							null, null, null, null, "FAIL",
							"SELECT_SCHEDULE", sEcareNm, null, null);
                    Log.logErr(iBillNo, lResultSeq, "S", "EB", sSendMode, sEcareClass, sChannelType, sEcareNm, null, e, 3);
					sSendMode = null;
                } finally {
                	sSegmentNo = null; sEcareNm = null; sUserId = null; sSendingMode = null;
                	sEcareClass= null; sChannelType = null; sRetmailReceiver= null; sSenderNm= null;
                	sSenderEmail = null; sSenderTel = null; sReceiverNm = null; sRetryCnt = null;
					sJobHandler = null;
                	alJobTemplate = null;
                	job = null;
                }
            }
        } catch (Exception e) {
            // Failures outside the row loop, such as getting a connection or running the query,
            // are logged with bill and sequence -1.
            Log.logErr(-1, -1, "S", "EB", null, null, null, null, null, e, 3);
        } finally {
        	// Each close has its own try, so a failing close does not stop the others or keep a
        	// connection from going back to Connector.
        	try { if(rs1 != null) rs1.close(); } catch (Exception e1) {}
        	try { if(pstmt1 != null) pstmt1.close(); } catch (Exception e2) {}
        	try { if(con1 != null) Connector.freeConnection(con1); } catch (Exception e3) {}
        	try { if(con2 != null) Connector.freeConnection(con2); } catch (Exception e4) {}

        	rs1 = null; pstmt1 = null;
        	sSendStartDt = null; sSendStartTm = null; sSendStartTmHHmm = null;
        }
	}

	/**
	 * Returns SQL text, not a statement: the two numbers are written into it directly, and the
	 * configured code list goes inside the NOT IN parentheses as written. Bill 12 and sequence 340
	 * give "BILL_NO  = 12      AND RESULT_SEQ  = 340      AND ERROR_CD NOT IN (...)".
	 */
	private String getFilterQuery(int bill_no, long resultSeq) {
		StringBuffer sb = new StringBuffer();
		sb.append("select distinct CUSTOMER_KEY \n"); 
		sb.append("FROM            NVBILLSENDLOG \n"); 
		sb.append("WHERE                          \n"); 
		// The leading spaces in the next two appends are the only separators between conditions.
		sb.append("      BILL_NO  = ").append(bill_no);
		sb.append("      AND RESULT_SEQ  = ").append(resultSeq);
		sb.append("      AND ERROR_CD NOT IN (").append(Config.getBillResendCode()).append(")");
		return sb.toString();
	}

    /**
     * Queues a first-send job, with send type "1" and count 1, for each bill whose schedule
     * matches the tick date.
     */
    @Override
    protected void inspect() {
        Calendar calDate = null;
        String  sSendStartDt = null;
        String  sSendStartTm = null;
        String  sSendStartTmHHmm = null;
        
        iPreparedStatement pstmt1 = null;
        iResultSet rs1 = null;
        iConnection con1 = null;
        iConnection con2 = null;
        // Same tick formatting as resend, but the time is used only as an HHmm prefix for LIKE
        // matching.
        sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
        sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
        logger.info("[EB Scheduler timer : " + m_dDate + "]");
        try {
            con1 = Connector.getConnection();
            con2 = Connector.getConnection();
            // WEEK_OF_MONTH below depends on the default locale's first day of the week and
            // minimum days in the first week.
            calDate = new GregorianCalendar();
            calDate.setTime(m_dDate);
            // A tick at 14:05:37 gives "1405", bound as "1405%" so it matches any INVOKE_TM
            // starting with that hour and minute.
            sSendStartTmHHmm = sSendStartTm.substring(0, 4);
            pstmt1 = con1.prepareStatement(m_sInspectQuery);
            // Parameters 1 and 2 are for one-time schedules (cycle 4): exact start date and time
            // prefix.
            pstmt1.setString(1, sSendStartDt);
            pstmt1.setString(2, sSendStartTmHHmm + "%");
			// Parameters 3 to 7 are for cycle 1: the date range with a time prefix, or the date
			// range alone when INVOKE_EVERY_MIN is 'Y'.
			pstmt1.setString(3, sSendStartDt);
			pstmt1.setString(4, sSendStartDt);
			pstmt1.setString(5, sSendStartTmHHmm + "%");
			pstmt1.setString(6, sSendStartDt);
			pstmt1.setString(7, sSendStartDt);
			// Parameters 8 and 9 drop WORKDAY items on weekends. On a Saturday, DAY_OF_WEEK is 7,
			// which gives "SAT", so 'SAT'<>? is false.
			pstmt1.setString(8, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt1.setString(9, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			// Parameters 10 to 13 are for cycle 2: date range, time prefix, and a cycle item equal
			// to today's weekday name.
			pstmt1.setString(10, sSendStartDt);
			pstmt1.setString(11, sSendStartDt);
			pstmt1.setString(12, sSendStartTmHHmm + "%");
			pstmt1.setString(13, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			// Parameters 14 to 17 are for cycle 3: date range, time prefix, and a cycle item equal
			// to the month name; Calendar.MONTH is 0-based, so January is index 0.
			pstmt1.setString(14, sSendStartDt);
			pstmt1.setString(15, sSendStartDt);
			pstmt1.setString(16, sSendStartTmHHmm + "%");
			pstmt1.setString(17, m_saMonth[calDate.get(Calendar.MONTH)]);
			// Cycle 3 then matches either the day of the month or the week number together with
			// the weekday name.
			pstmt1.setInt(18, calDate.get(Calendar.DAY_OF_MONTH));
			pstmt1.setInt(19, calDate.get(Calendar.WEEK_OF_MONTH));
			pstmt1.setString(20, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			trace(pstmt1.toString());
            rs1 = pstmt1.executeQuery();
            
            // Row handling is the same as in resend, with per-row error capture, except that
            // nothing is taken from earlier results.
            while (rs1.next()) {
                int iBillNo = -1;
                String  sSegmentNo = null;
                int iSegmentNo = -1;
                String  sEcareNm = null;
                String  sUserId = null;
                String  sSendingMode = null;
                String  sEcareClass = null;
                String  sChannelType = null;
				String  sRetmailReceiver = null;
                String  sSenderNm = null;
                String  sSenderEmail = null;
                String  sSenderTel = null;
                String  sReceiverNm = null;
                String  sPreface = null;
                String  sEngPreface = null;
                String  sEngSenderEmail = null;
                String  sEngSenderNm = null;
                String  sEngRetmailReceiver = null;
                String  sEndReceiverNm = null;
                String  sRetryCnt = null;
                String  sReceiveConfirm = "Y";
                String  sServiceCd = null;
				String  sRejectTarget = null;
                boolean bRealSend = false;
                String[] sJobHandler = new String[2];
                List<TemplateDto> alJobTemplate = null;
                long lResultSeq = -1;
                Job job = null;
                try {
                    iBillNo = Integer.parseInt(rs1.getString2("BILL_NO").trim());
					sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
					try {
						iSegmentNo = Integer.parseInt(sSegmentNo);
					} catch(Exception e) {
						throw new Exception("segment_no '" + sSegmentNo + "' is invalid (ecare_no=" + iBillNo + ")");
					}
                    sEcareNm = rs1.getString2("BILL_NM").trim();
                    sUserId = rs1.getString2("USER_ID").trim();
                    sSendingMode = rs1.getString2("SENDING_MODE").trim();
					bRealSend = sSendingMode.equalsIgnoreCase("T") ? false : true;
                    sEcareClass= rs1.getString2("BILL_CLASS").trim();
                    sChannelType = rs1.getString2("CHANNEL_TYPE").trim();
                    sRetmailReceiver= rs1.getString2("RETMAIL_RECEIVER").trim();
                    sSenderNm = rs1.getString2("SENDER_NM").trim();
                    sSenderEmail = rs1.getString2("SENDER_EMAIL").trim();
                    sSenderTel = rs1.getString2("SENDER_TEL").trim();
                    sReceiverNm = rs1.getString2("RECEIVER_NM").trim();
                    // A first send always counts as attempt 1, whatever RETRY_CNT holds.
                    sRetryCnt = "1";
                    sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();
					sPreface = rs1.getString2("BILL_PREFACE").trim();
					sEngPreface = rs1.getString2("ENG_PREFACE").trim();
					sEngSenderEmail = rs1.getString2("ENG_SENDER_EMAIL").trim();
					sEngSenderNm = rs1.getString2("ENG_SENDER_NM").trim();
					sEngRetmailReceiver = rs1.getString2("ENG_RETMAIL_RECEIVER").trim();
					sEndReceiverNm = rs1.getString2("ENG_RECEIVER_NM").trim();

					sRejectTarget = rs1.getString2("REJECT_TARGET").trim();
                    logger.info(" - EcareNo : " + iBillNo);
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
                    logger.info(" - RejectTarget : " + sRejectTarget);

                    sJobHandler = scheduleUtil.getHandler(con2, Config.getDbServer(), Config.useGroovy(), iBillNo, "EB");
                    alJobTemplate = scheduleUtil.getTemplateList(con2, Config.getDbServer(), iBillNo, "EB");
                    
                    // Same rule as in resend: a missing handler or template fails the row and
                    // pauses test-mode bills.
                    if (sJobHandler[0] == null || alJobTemplate == null) {
						if (!bRealSend)
							Util.updateNVBILLMSGPause(con2, iBillNo);
                        throw new Exception("handler or template not exist (bull_no=" + iBillNo + ")");
                    }

                    lResultSeq = (long)Util.getResultSeq();
                    job = new Job(iBillNo, lResultSeq, "S", "EB", bRealSend ? "R" : "T");
					job.setSegmentNo(iSegmentNo);
                    job.setName(sEcareNm);
                    job.setUserId(sUserId);
                    job.setJobClass(sEcareClass.equalsIgnoreCase("A") ? "A" : "I");
					job.setChannelType(sChannelType.toUpperCase());  
                    job.setHandler(sJobHandler[0]);

					for (int i = 0; i < alJobTemplate.size(); i++) {
						TemplateDto tmplDto = new TemplateDto();
						tmplDto = alJobTemplate.get(i);
						if(tmplDto.getSeg().equals("default"))
							job.setTemplate(tmplDto.getTemplate());
						else
							job.setSegTemplate(tmplDto.getSeg(), tmplDto.getTemplate());
					}

                    job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
                    job.setArg("_SENDER_NM", sSenderNm);
                    job.setArg("_SENDER_EMAIL", sSenderEmail);
                    job.setArg("_SENDER_TEL", sSenderTel);
                    job.setArg("_RECEIVER_NM", sReceiverNm);
					job.setArg("_RETRY_CNT", "1");
                    job.setArg("_RECE_CON", sReceiveConfirm);
					job.setArg("_BILL_PREFACE", sPreface);
					job.setArg("_ENG_PREFACE", sEngPreface);
					job.setArg("_ENG_SENDER_EMAIL", sEngSenderEmail);
					job.setArg("_ENG_SENDER_NM", sEngSenderNm);
					job.setArg("_ENG_RETMAIL_RECEIVER", sEngRetmailReceiver);
					job.setArg("_ENG_RECEIVER_NM", sEndReceiverNm);
					job.setArg("_REJECT_TARGET", sRejectTarget);
					// 재발송관련
					job.setArg("_BILL_SEND_TYPE", "1");
                    if(Config.useGroovy())
                    	job.setArg("_HANDLER_TYPE", sJobHandler[1]); // groovy
                    
                    // Real sends set the bill to "W" and open result row number 1 before the job
                    // is queued.
                    if (bRealSend) {
                        Util.updateNVBILLMSG_STS(con2, "W", 1, iBillNo);
                        Util.insertIntoNVBILLSENDRESULT(con2, iBillNo, lResultSeq, sSendStartDt, sSendStartTm, 1, null);
                    }
                    // No multi-send flag is set, unlike resend.
                    m_mgr.addJob(job);
                    logger.info(" - job added... (TID=" + job.getTid() + ")");
					logger.info(" - HANDLER_TYPE : " + job.getArg("_HANDLER_TYPE"));
                } catch (Exception e) {
                	String sSendMode = null;
                	if (sSendingMode != null) {
	                    if (bRealSend) sSendMode = "R";
	                    else sSendMode = "T";
					}
					Log.logJob(iBillNo, lResultSeq, "S", "EB", sSendMode, sEcareClass, sChannelType,
                            null, null, null, null, "FAIL",
                            "SELECT_SCHEDULE", sEcareNm, null, null);
					Log.logErr(iBillNo, lResultSeq, "S", "EB", sSendMode, sEcareClass, sChannelType, sEcareNm, null, e, 3);
					sSendMode = null;    
                } finally {
                	sSegmentNo = null; sEcareNm = null; sUserId = null; sSendingMode = null;
                	sEcareClass= null; sChannelType = null; sRetmailReceiver= null; sSenderNm= null;
                	sSenderEmail = null; sSenderTel = null; sReceiverNm = null; sRetryCnt = null;
					sJobHandler = null;
                	alJobTemplate = null;
                	job = null;
                }
            }
        } catch (Exception e) {
            // Connection or query failures give one log entry, and the pass ends without any rows
            // processed.
            Log.logErr(-1, -1, "S", "EB", null, null, null, null, null, e, 3);
        } finally {
        	try { if(rs1 != null) rs1.close(); } catch (Exception e1) {}
        	try { if(pstmt1 != null) pstmt1.close(); } catch (Exception e2) {}
        	try { if(con1 != null) Connector.freeConnection(con1); } catch (Exception e3) {}
        	try { if(con2 != null) Connector.freeConnection(con2); } catch (Exception e4) {}

        	rs1 = null; pstmt1 = null; calDate = null;
        	sSendStartDt = null; sSendStartTm = null; sSendStartTmHHmm = null;
        }
    }

    /**
     * Used by the constructor, so it relies on m_sDbServer already being assigned.
     */
    @Override
    public String getInspectQuery() {
        return getInspectQuery(m_sDbServer);
    }

    /**
     * Both variants use the same 20 placeholders in the same order, so inspect's bindings fit
     * either one. Oracle, MSSQL and DB2 join a derived table of matching schedule numbers; Sybase
     * and Informix use an IN subquery.
     */
    private String getInspectQuery(String _sDbServer) {
        StringBuffer sb = null;
        try {
            sb = new StringBuffer();
            if (	_sDbServer.equals("ORACLE") 		||
					_sDbServer.equals("MSSQL") 	||
					_sDbServer.equals("DB2")) {
				sb.append("select BILL_NO,SEGMENT_NO,BILL_NM,USER_ID,SENDING_MODE,BILL_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,BILL_PREFACE, ENG_PREFACE, ENG_SENDER_EMAIL, ENG_SENDER_NM, ENG_RETMAIL_RECEIVER, ENG_RECEIVER_NM,REJECT_TARGET from NVBILLMSG XX, ");
				sb.append(" (select distinct A.BILLSCHEDULE_NO ESCHE from NVBILLSCHEDULE A, NVBILLCYCLEITEM B ");
				sb.append("  where A.BILLSCHEDULE_NO=B.BILLSCHEDULE_NO  ");
				// Only schedules with no start time, end time or interval in minutes are handled
				// here.
				sb.append(" and A.START_TM is null and A.END_TM is null and A.TERM_MIN is null ");
				sb.append(" and ");
				sb.append("  ((CYCLE_CD='4' and SENDSTART_DT=? and INVOKE_TM like ? ) or ");
				sb.append("   ( ((CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_TM like ? ) or ");
				sb.append("    (CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_EVERY_MIN = 'Y')) and ");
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
				// Bills with status 'I' or 'P' are excluded.
				sb.append("where XX.BILLSCHEDULE_NO = YY.ESCHE and XX.BILL_STS<>'I' and (XX.BILL_STS is null or XX.BILL_STS<>'P' )");
            }
			else if (_sDbServer.equals("SYBASE") ||
					 _sDbServer.equals("INFORMIX")) {
				// Same conditions as the join form, written as nested IN so the schedule numbers
				// are filtered inside the WHERE clause.
				sb.append("select BILL_NO,SEGMENT_NO,BILL_NM,USER_ID,SENDING_MODE,BILL_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,BILL_PREFACE,ENG_PREFACE, ENG_SENDER_EMAIL, ENG_SENDER_NM, ENG_RETMAIL_RECEIVER, ENG_RECEIVER_NM,REJECT_TARGET from NVBILLMSG XX ");
				sb.append("where ");
				sb.append(" ( (XX.BILL_STS is null or XX.BILL_STS<>'P' ) and XX.BILL_STS<>'I' and  XX.BILLSCHEDULE_NO in ");
				sb.append("  (select distinct A.BILLSCHEDULE_NO from NVBILLSCHEDULE A, NVBILLCYCLEITEM B ");
				sb.append("   where A.BILLSCHEDULE_NO=B.BILLSCHEDULE_NO ");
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
			// As in the resend query, only Sybase gets the extra option.
			if(_sDbServer.equals("SYBASE") ) sb.append(Config.getSqlOption0());
			return sb.toString();
        } finally {
        	sb = null; _sDbServer = null;
        }
    }

    /**
     * Prints the bound statement text only when tracing is on.
     */
    protected void trace(String _s) {
        if (Config.isTrace()) {
            logger.info(_s);
        }
    }

    /**
     * Monitor shared by commit and run; it guards m_dDate, m_bRun and m_bPending.
     */
    private Object m_lock = null;
    private LtsScheduleUtil scheduleUtil = null;
    /**
     * Latest tick date; written under the lock, then read by inspect and resend without it.
     */
    private Date m_dDate = null;
    /**
     * True while a pass is running, so commit can skip notify.
     */
    private boolean m_bRun;
    /**
     * True from a commit until run consumes it; this keeps ticks that arrive during a pass.
     */
    private boolean m_bPending;
	
	/**
	 * Indexed by Calendar.DAY_OF_WEEK, which is 1 for Sunday to 7 for Saturday; index 0 is never
	 * used.
	 */
	private final static String[] m_saWeek = {"", "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
	/**
	 * Indexed by the 0-based Calendar.MONTH.
	 */
	private final static String[] m_saMonth = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP",  "OCT", "NOV", "DEC"};

    /**
     * Built once in the constructor for the configured server and reused by every pass.
     */
    private String m_sInspectQuery = null;
    /**
     * Stays null unless auto resend was enabled at construction.
     */
    private String m_sResendInspectQuery = null;
}
