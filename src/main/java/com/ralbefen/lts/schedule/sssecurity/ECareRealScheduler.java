/*
 * Runs a background thread that wakes every configured number of seconds, stamps the current time
 * and looks for real-time e-care messages to send. Each cycle, inspect first lists the service
 * group codes that have interface rows for today with a channel status still null. It then runs a
 * per-database schedule query bound to those codes and builds a Job for each returned message,
 * attaching its handler and template. It records a send result, or calls updateNVECAREMSGReal for
 * test sends, and passes the job to the JobManager. In interface mode, checkJob first claims the
 * matching interface rows and sets the job's message key. isDuplicate records an invoke-history
 * row and reports any failure as a duplicate.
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 실시간 E-Care 메시지 발송 스케줄러 클래스
 */
public class ECareRealScheduler extends Thread {
	static Logger   logger         = Logger.getLogger(ECareRealScheduler.class);
    /**
     * Monitor guarding the m_dDate update in commit. It is created in the constructor, and commit
     * returns at once while it is still null.
     */
    private Object       m_lock         = null;
    private JobManager   m_mgr          = null;
    /**
     * Set by setDate at the start of each cycle and read by inspect to build the send start date
     * and time strings.
     */
    private Date         m_dDate        = null;                                     // 현재시간
    private String       m_sDbServer    = null;                                     // system property : db.server
    /**
     * False while the thread sleeps and sets the date, true while inspect runs; commit only calls
     * notify when it is false.
     */
    private boolean      m_bRun;
    /**
     * Rebuilt on every cycle, because its number of placeholders must match that cycle's count of
     * service group codes.
     */
    private String       m_sInspectQuery = null;

    
    /**
     * 생성자
     * @param _mgr job manager
     * @param _sDbServer db server type
     * @throws Exception
     */
    public ECareRealScheduler(JobManager _mgr,String _sDbServer) throws Exception {
        m_mgr = _mgr;
        m_lock = new Object();
        
        // The names are compared case-sensitively with equals, so "oracle" is rejected here even
        // though later checks such as getHandlerTemplate use equalsIgnoreCase.
        if (!_sDbServer.equals("ORACLE") && !_sDbServer.equals("MSSQL") && !_sDbServer.equals("DB2") 
             && !_sDbServer.equals("SYBASE") && !_sDbServer.equals("INFORMIX"))
        {
            throw new Exception("invalid db.server '" + _sDbServer + "'");
        }
        m_sDbServer = _sDbServer;

        // start() runs only after validation and after m_mgr and m_sDbServer are assigned, so the
        // thread never runs with an unchecked server type or a null manager.
        start();

        logger.info("  ecare realscheduler initialized");
        
        // Nulling the parameters changes only the local copies; the fields keep their references.
        _mgr = null;
        _sDbServer = null;
    } // end of constructor

    
    /**
     * Commit Date
     * @param _dDate
     */
    public void commit(Date _dDate) {
        if (m_lock==null) return;

        // The date is replaced under the lock so the assignment and the m_bRun check happen
        // together.
        synchronized(m_lock) {
            m_dDate = _dDate;
            if (!m_bRun) 
                m_lock.notify();
        }
        _dDate = null;
    } // end of commit(Date)


    /**
     * 중복 체크
     * @param iEcareNo
     * @param sInvokeTime
     * @return
     */
    public boolean isDuplicate(int iEcareNo, String sInvokeTime) {
        // Uses an insert as the check. Any exception, from getting a connection or from the
        // insert, makes it return true. Only a successful insert returns false, and that insert
        // leaves the history row in place as a side effect.
        iConnection con1 = null;
        iPreparedStatement pstmt1 = null;
        
        try{
            con1 = Connector.getConnection();
            pstmt1 = con1.prepareStatement("INSERT INTO NVECAREINVOKEHISTORY(ECARE_NO, INVOKE_TIME) VALUES(?,?)");
            pstmt1.setInt(1, iEcareNo);
            pstmt1.setString(2, sInvokeTime);
            pstmt1.executeUpdate();
        }catch(Exception ex){
            logger.error(ex.toString());
            return true;
        }
        finally {
            try {if (pstmt1 != null) pstmt1.close();} catch (Exception e) {}
            // Each close is wrapped on its own, so a failing statement close still releases the
            // pooled connection.
            try {if (con1 != null) Connector.freeConnection(con1);} catch (Exception e) {}
            pstmt1 = null;
        }
        return false;
    }
    
    /**
     * 스레드 실행 메소드 : inspect 메소드 호출
     */
    public void run() {        
        // The loop has no wait/notify of its own; pacing comes only from the sleep below.
        m_bRun = false;

        while (true){
            m_bRun = false;

            try {
	                // The term is in seconds, so a term of 10 sleeps 10000 ms before each cycle.
	                sleep(Config.getRealtimeSchedulingTerm()*1000);
	
	                setDate();
	                printTime();
	                // Called from this thread while m_bRun is false, so it stores the fresh date
	                // and issues a notify.
	                commit(m_dDate);
            } catch(Exception e){
            	logger.error(" ECareRealScheduler.run(): "+e.toString());
            }

            m_bRun = true;
            inspect();
            // The exit test comes after inspect, so at least one inspection always runs. The
            // thread stops only when the node is neither in active mode nor has a standby
            // scheduler started.
            if(!Config.isActiveMode() && !Config.getStandbySchedulerStarted()) break;
        }
        logger.error(" - ECareRealScheduler Stop...");
    } // end of run()


    /**
     * 스케줄 체크 메인 메소드
     */
    private void inspect() {
        Calendar calDate       = null;      
        String   sSendStartDt  = null;
        String   sSendStartTm  = null;
        String	 sSendStartTmHHmm 	= null;

        StringBuffer sbSql  = null;        
        String   inspectQuery  = null;
        
        iConnection   con1     = null;
        iConnection   con2     = null;

        iPreparedStatement    pstmt1   = null;
        iResultSet            rs1      = null;

        String sSvcCdList  = null;
		String sServiceCd = null;
		ArrayList alSvcCd = null;
		StringBuffer sbSvcParam = null;
		
        try{
            calDate  = new GregorianCalendar();
            calDate.setTime(m_dDate);

            // Eight-digit date and six-digit time strings, e.g. 09:05:07 becomes "090507". They
            // are passed to the send-result insert.
            sSendStartDt  = DateUtil.dateToString("yyyyMMdd", m_dDate);
            sSendStartTm  = DateUtil.dateToString("HHmmss", m_dDate);

            // Two connections are used so the per-message lookups and updates on con2 do not
            // disturb the open schedule result set on con1.
            con1 = Connector.getConnection();
            con2 = Connector.getConnection();

            // 스케줄 가져옴
			
			sbSql = new StringBuffer();
			// Built the same way for every server type. CONVERT(CHAR(8), GETDATE(), 112) is SQL
			// Server/Sybase syntax giving today as yyyymmdd, so only rows requested today count.
			sbSql.append(" SELECT DISTINCT SVCGRPCD FROM UMS_SVC_REAL_INFO ")
				 .append(" WHERE (EMAIL_STS IS NULL OR SMS_STS IS NULL OR FAX_STS IS NULL OR MMS_STS IS NULL) ")
				 .append(" AND REQDT = CONVERT(CHAR(8), GETDATE(), 112) ");
			
			inspectQuery = sbSql.toString();
			
			// Only the null check on this result is used. The same query is run again below to
			// collect the codes themselves.
			sSvcCdList = Util.inspectIFtable(con1, inspectQuery);
			trace(" 1.get schedule service list : "+sSvcCdList);
			
			if(sSvcCdList == null)
            {
                trace(" - no search I/F data ");
                return;
            } // end of if

			alSvcCd = new ArrayList();
			pstmt1 = con1.prepareStatement(inspectQuery);
			rs1 = pstmt1.executeQuery();
			while (rs1.next()) {
				alSvcCd.add(rs1.getString(1));
			}
			rs1.close();
			rs1 = null;
			pstmt1.close();
			pstmt1 = null;

			// Checked again because the second run can return no rows even after the first gave a
			// non-null list.
			if (alSvcCd.isEmpty())
			{
				trace(" - no search I/F data ");
				return;
			} // end of if

			// One placeholder per code, e.g. three codes give "?,?,?". This keeps the codes out of
			// the SQL text.
			sbSvcParam = new StringBuffer();
			for (int i = 0; i < alSvcCd.size(); i++) {
				if (i > 0) sbSvcParam.append(",");
				sbSvcParam.append("?");
			}

			m_sInspectQuery = this.getInspectQuery(this.m_sDbServer, sbSvcParam.toString());
			trace(" 2.Schedule check query  : "+m_sInspectQuery);
            
			pstmt1 = con1.prepareStatement(m_sInspectQuery);
			// Binds in list order with 1-based indexes, matching the placeholders in
			// getInspectQuery's IN clause.
			for (int i = 0; i < alSvcCd.size(); i++) {
				pstmt1.setString(i + 1, (String) alSvcCd.get(i));
			}
			rs1 = pstmt1.executeQuery();
			
			trace(" 3.Schedule check end");
    		
            // Each row has its own try block, so a bad message is logged as failed and the loop
            // moves on to the next row.
            while(rs1.next()){
                trace("  - schedule job exist...      ecare_no="+rs1.getString(1));

                int    iEcareNo         = -1;
                String sSegmentNo       = null;
                int    iSegmentNo       = -1;
                String sEcareNm         = null;
                String sUserId          = null;
                String sSendingMode     = null;
                String sEcareClass      = null;
                String sChannelType     = null;
                String sRetmailReceiver = null;
                String sSenderNm 	 	= null; 
				String sSenderEmail 	= null; 
				String sSenderTel 	 	= null; 
				String sReceiverNm 	 	= null; 
				String sRetryCnt 	 	= null;
				String sReceiveConfirm 	= "Y";
                boolean bRealSend = false;
                
                String[] saHT = null;           // handler, template
                long  lResultSeq = -1;

                boolean bInterface = false;
                Job job = null;
                
                try {
                    // If the parse fails, iEcareNo stays -1 in the failure logs below.
                    iEcareNo         = Integer.parseInt(rs1.getString2("ECARE_NO").trim());
                    sSegmentNo       = rs1.getString2("SEGMENT_NO").trim();

                    // Rewrapped so the error message names both the bad segment value and the
                    // e-care number.
                    try{
                        iSegmentNo = Integer.parseInt(sSegmentNo);
                    }catch(Exception e){
                        throw new Exception("segment_no '"+sSegmentNo+"' is invalid (ecare_no="+iEcareNo+")");
                    }

                    sEcareNm         = rs1.getString2("ECARE_NM").trim();
                    sUserId          = rs1.getString2("USER_ID").trim();

                    sSendingMode     = rs1.getString2("SENDING_MODE").trim();
                    // Only "T" in any case means a test send; every other value, including an
                    // empty one, is treated as real.
                    if (sSendingMode.equalsIgnoreCase("T"))
                        bRealSend = false;
                    else
                        bRealSend = true;

                    sEcareClass      = rs1.getString2("ECARE_CLASS").trim();
                    sChannelType     = rs1.getString2("CHANNEL_TYPE").trim();        
                    sRetmailReceiver = rs1.getString2("RETMAIL_RECEIVER").trim();
                    sSenderNm 	 	 = rs1.getString2("SENDER_NM").trim();
					sSenderEmail 	 = rs1.getString2("SENDER_EMAIL").trim();
					sSenderTel 	 	 = rs1.getString2("SENDER_TEL").trim();
					sReceiverNm 	 = rs1.getString2("RECEIVER_NM").trim();
					sRetryCnt 	 	 = rs1.getString2("RETRY_CNT").trim();
					// Overwrites the default "Y" with the row's CAMPAIGN_TYPE value, which is
					// passed on as the _RECE_CON argument.
					sReceiveConfirm	 = rs1.getString2("CAMPAIGN_TYPE").trim();
					// 서비스코드 값 얻어오기
					sServiceCd     	 = rs1.getString2("SERVICE_CD").trim();



                    logger.info(" - [ECareRealScheduler] Inspect EcareNo : "+iEcareNo);

                    saHT = this.getHandlerTemplate(con2, iEcareNo);

                    // A missing handler or template fails the row. Test-mode messages are first
                    // passed to updateNVECAREMSGPause, while real ones are only failed.
                    if (saHT==null) {
                        if (!bRealSend) 
                            Util.updateNVECAREMSGPause(con2, iEcareNo);
                        throw new Exception("handler or template not exist (ecare_no="+iEcareNo+")");
                    } // end of if

                    // Taken before the Job is built, so the failure logs can carry the same
                    // sequence if a later step throws.
                    lResultSeq = Util.getResultSeq();
                    
                    trace(" - get ResultSeq = " + lResultSeq);

                    job = new Job(iEcareNo, lResultSeq, "S", "EC", bRealSend ? "R" : "T");

                    job.setSegmentNo(iSegmentNo);
                    job.setName(sEcareNm);
                    job.setUserId(sUserId);
                    // Unknown values fall back to a default: any class but "A" becomes "I", and
                    // any channel outside S, F and T becomes "M", e.g. "x" becomes "M".
                    job.setJobClass(sEcareClass.equalsIgnoreCase("A") ? "A" : "I");
                    job.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : 
                                       sChannelType.equalsIgnoreCase("F") ? "F" :
                                       sChannelType.equalsIgnoreCase("T") ? "T" : "M");
                    job.setHandler(saHT[0]);
                    job.setTemplate(saHT[1]);

                    // The configured interface mode, not the row, chooses between the two branches
                    // below.
                    job.setInterface(Config.useInterfaceMode());                    
                    job.setArg("_RETMAIL_RECEIVER",  sRetmailReceiver);
                    job.setArg("_SENDER_NM",  sSenderNm);
			        job.setArg("_SENDER_EMAIL",  sSenderEmail);
			        job.setArg("_SENDER_TEL",  sSenderTel);
			        job.setArg("_RECEIVER_NM",  sReceiverNm);
			        job.setArg("_RETRY_CNT",  sRetryCnt);
			        job.setArg("_RECE_CON",  sReceiveConfirm);
			        job.setArg("_SERVICE_CD",  sServiceCd);
                    
                    if(job.getInterface()) {    
                        trace(" - I/F update real job flag start....");
                        
						// The send result is recorded and the job queued only when checkJob
						// reports success; otherwise the row is just logged as invalid.
						if(this.checkJob(job)) {					              	
					        if (bRealSend) {
					            // A real send inserts a send-result row keyed by e-care number and
					            // result sequence, with this cycle's start date and time. A test
					            // send calls updateNVECAREMSGReal for the message instead.
					            Util.insertIntoNVECARESENDRESULT(con2, iEcareNo, lResultSeq, sSendStartDt, sSendStartTm);
					            trace(" - insert Into NVECARESENDRESULT");
					        } else {
					            Util.updateNVECAREMSGReal(con2, iEcareNo);
					            trace(" - update NVECAREMSG Real");				        
					        }
					        logger.info(" - [ECareRealScheduler] EcareNo : "+iEcareNo);
					        logger.info(" - [ECareRealScheduler] SegmentNo : "+iSegmentNo);
					        logger.info(" - [ECareRealScheduler] EcareName : "+sEcareNm);
					        logger.info(" - [ECareRealScheduler] UserId : "+sUserId);
					        logger.info(" - [ECareRealScheduler] SendingMode : "+(bRealSend ? "R" : "T"));
					        logger.info(" - [ECareRealScheduler] EcareClass : "+sEcareClass);
					        logger.info(" - [ECareRealScheduler] ChannelType : "+sChannelType);
					        logger.info(" - [ECareRealScheduler] RetmailReceiver : "+sRetmailReceiver);
					        logger.info(" - [ECareRealScheduler] SenderNm : "+sSenderNm);
					        logger.info(" - [ECareRealScheduler] SenderEmail : "+sSenderEmail);
					        logger.info(" - [ECareRealScheduler] SenderTel : "+sSenderTel);
					        logger.info(" - [ECareRealScheduler] ReceiverNm : "+sReceiverNm);
					        logger.info(" - [ECareRealScheduler] RetryCnt : "+sRetryCnt);
					        logger.info(" - [ECareRealScheduler] ReceiveConfirm : "+sReceiveConfirm);	
							// 잡 큐에 추가
							m_mgr.addJob(job);
							logger.info(" - I/F real job added... (TID="+job.getTid()+")");
						} else {
					    	logger.info(" - [ECareRealScheduler] invalid job...");	
				    	}
                    } else {             
						// Same bookkeeping as the interface branch, but without claiming interface
						// rows or setting a message key.
						if (bRealSend) {
							Util.insertIntoNVECARESENDRESULT(con2, iEcareNo, lResultSeq, sSendStartDt, sSendStartTm);
							trace(" - insert Into NVECARESENDRESULT");
						} else {
							Util.updateNVECAREMSGReal(con2, iEcareNo);
							trace(" - update NVECAREMSG Real");
					    }
                        m_mgr.addJob(job);
                        logger.info(" - not I/F real job added... (TID="+job.getTid()+")");
                    }

	            } catch(Exception e) {
	                // Stays null when the failure happened before SENDING_MODE was read, so the
	                // logs carry no send mode.
	                String sSendMode = null;
	                if (sSendingMode!=null ) {
	                	if(bRealSend) {
	                		sSendMode = "R";
	                	} else {
	                		sSendMode = "T";
	                	}
	                } // end of if

	                // Logs the job as FAIL at the SELECT_SCHEDULE stage, and the exception, under
	                // the same e-care number and result sequence.
	                Log.logJob(iEcareNo, lResultSeq, "S", "EC", sSendMode, sEcareClass, sChannelType, null, null, null, null, "FAIL", "SELECT_SCHEDULE", sEcareNm, null, null);
                    Log.logErr(iEcareNo, lResultSeq, "S", "EC", sSendMode, sEcareClass, sChannelType, sEcareNm, null, e, 3);
                    sSendMode = null;
                }finally{
                    sSegmentNo       = null;
                    sEcareNm         = null;
                    sUserId          = null;
                    sSendingMode     = null;
                    sEcareClass      = null;
                    sChannelType     = null;
                    sRetmailReceiver = null;
                    sSenderNm 	 	 = null; 
				    sSenderEmail 	 = null; 
				    sSenderTel 	 	 = null; 
				    sReceiverNm 	 = null; 
				    sRetryCnt 	 	 = null;
                    saHT             = null;
                    job              = null;
                }
            }
        } catch(Exception e){
            // Failures outside a single row, such as connection or query errors, are logged with
            // -1 identifiers because no message is known.
            Log.logErr(-1, -1L, "S", "EC", null, null, null, null, null, e, 3);
        }finally {
			// The cursor and statement are closed before both connections are released, whichever
			// return path was taken.
			try {if (rs1 != null) rs1.close();} catch (Exception e) {}
			try {if (pstmt1 != null) pstmt1.close();} catch (Exception e) {}
			try {if (con1 != null) Connector.freeConnection(con1);} catch (Exception e) {}
			try {if (con2 != null) Connector.freeConnection(con2);} catch (Exception e) {}
			rs1    = null;
			pstmt1 = null;

            calDate  = null;
            sSendStartDt  = null;
            sSendStartTm  = null;
            sSendStartTmHHmm = null;
        }
        
    } // end of inspect()

    
    /**
     * Handler Template 정보 가져오기
     * @param _con
     * @param _iEcareNo
     * @return
     * @throws SQLException
     */
    private String[] getHandlerTemplate(iConnection _con, int _iEcareNo) throws SQLException {
        iPreparedStatement    pstmt = null;
        iStatement            stmt  = null;
        iResultSet            rs    = null;
        
        String[] saHT = null;
        
        try {
            String[] saHT1 = new String[2];
            // Sybase uses a plain statement. "set textsize" raises the session's text limit so
            // long handler and template columns are not cut off, and the sql option is appended to
            // the query.
            if (m_sDbServer.equalsIgnoreCase("SYBASE"))
            {
                stmt = _con.createStatement();
                stmt.execute("set textsize 2000000");

                rs = stmt.executeQuery("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO="+_iEcareNo+Config.getSqlOption());
                // No joined row means the handler or template is missing, and the caller fails the
                // message.
                if (!rs.next()) {
                    return null;
                }
                saHT1[0] = rs.getString2(1).trim();      // handler
                saHT1[1] = rs.getString2(2).trim();      // template

                return saHT1;
            }

            pstmt = _con.prepareStatement("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=?");
            pstmt.setInt(1, _iEcareNo);

            rs = pstmt.executeQuery();

            if (!rs.next()){
                return null;
            }

            // When the configured long type is AsciiStream, both columns are read as streams,
            // untrimmed, and a null becomes an empty string. Otherwise they are read with
            // getString2 and trimmed.
            if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
                saHT1[0] = rs.getLongString(1, "AsciiStream");      // handler
                if (saHT1[0]==null) 
                    saHT1[0] = new String("");
                
                saHT1[1] = rs.getLongString(2, "AsciiStream");      // template
                if (saHT1[1]==null) 
                    saHT1[1] = new String("");
            } else {
                saHT1[0] = rs.getString2(1).trim();      // handler
                saHT1[1] = rs.getString2(2).trim();      // template
            }
            return saHT1;

        }finally {
            try {if (rs != null) rs.close();} catch (Exception e) {}
            try {if (pstmt != null) pstmt.close();} catch (Exception e) {}
            try {if (stmt != null) stmt.close();} catch (Exception e) {}

            rs    = null;
            pstmt = null;
            stmt  = null;
            saHT = null;
        }
    } // end of getHandlerTemplate(iConnection, int)

    
    /**
     * 스케줄 체크 쿼리 가져오기
     * @param _sDbServer
     * @param _sSvcCdList
     * @return
     */
    private String getInspectQuery(String _sDbServer, String _sSvcCdList) {
        StringBuffer sb = null;
        
        StringBuffer sb1 = null;

        try{
            sb1 = new StringBuffer();
            // Both branches build the same query, apart from whitespace. A server outside the five
            // names gets an empty string, but the constructor rejects those.
            if (_sDbServer.equals("ORACLE") || 
                _sDbServer.equals("MSSQL") || 
                _sDbServer.equals("DB2")) {

                sb1.append(" select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE, ");
				sb1.append(" RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,SERVICE_CD ");
		        sb1.append("  from NVECAREMSG XX,  ");
				sb1.append("  (select distinct A.ECMSCHEDULE_NO ESCHE ");
				sb1.append("   from NVECMSCHEDULE A, NVCYCLEITEM B  ");
				sb1.append("   where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO  ");
				sb1.append("   and CYCLE_CD='5' ");
				sb1.append("  ) YY  ");
				sb1.append(" where XX.ECMSCHEDULE_NO = YY.ESCHE and XX.ECARE_STS<>'I' and (XX.ECARE_STS is null or XX.ECARE_STS<>'P' ) ");
				sb1.append(" and ECAREGRP_NO is not null");
				// Receives the placeholder string, not the codes, so the caller must bind one
				// value per "?".
				sb1.append(" and SERVICE_CD IN ("+_sSvcCdList+")");
				// The second part adds every test-mode message on a cycle-5 schedule with a group
				// set, whatever its status or service code; UNION removes rows that appear in both
				// parts.
				sb1.append(" union  ");
				sb1.append(" select AA.ECARE_NO,AA.SEGMENT_NO,AA.ECARE_NM,AA.USER_ID,AA.SENDING_MODE,AA.ECARE_CLASS,AA.CHANNEL_TYPE,AA.RETMAIL_RECEIVER,AA.SENDER_NM,AA.SENDER_EMAIL,AA.SENDER_TEL,AA.RECEIVER_NM,AA.RETRY_CNT,AA.CAMPAIGN_TYPE,SERVICE_CD  ");
				sb1.append(" from NVECAREMSG AA , NVECMSCHEDULE BB ");
				sb1.append(" where AA.ECMSCHEDULE_NO = BB.ECMSCHEDULE_NO AND BB.CYCLE_CD='5' AND AA.SENDING_MODE='T' AND ECAREGRP_NO is not null ");

            } else if (_sDbServer.equals("SYBASE") || 
                       _sDbServer.equals("INFORMIX")) {
        
				sb1.append(" select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE, ");
				sb1.append(" RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,SERVICE_CD ");
		        sb1.append("  from NVECAREMSG XX,  ");
				sb1.append("  (select distinct A.ECMSCHEDULE_NO ESCHE ");
				sb1.append("   from NVECMSCHEDULE A, NVCYCLEITEM B  ");
				sb1.append("   where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO  ");
				sb1.append("   and CYCLE_CD='5' ");
				sb1.append("  ) YY  ");
				sb1.append(" where XX.ECMSCHEDULE_NO = YY.ESCHE and XX.ECARE_STS<>'I' and (XX.ECARE_STS is null or XX.ECARE_STS<>'P' ) ");
				sb1.append(" and ECAREGRP_NO is not null");
				sb1.append(" and SERVICE_CD IN ("+_sSvcCdList+")");
				sb1.append(" union  ");
				sb1.append(" select AA.ECARE_NO,AA.SEGMENT_NO,AA.ECARE_NM,AA.USER_ID,AA.SENDING_MODE,AA.ECARE_CLASS,AA.CHANNEL_TYPE,AA.RETMAIL_RECEIVER,AA.SENDER_NM,AA.SENDER_EMAIL,AA.SENDER_TEL,AA.RECEIVER_NM,AA.RETRY_CNT,AA.CAMPAIGN_TYPE,SERVICE_CD  ");
				sb1.append(" from NVECAREMSG AA , NVECMSCHEDULE BB ");
				sb1.append(" where AA.ECMSCHEDULE_NO = BB.ECMSCHEDULE_NO AND BB.CYCLE_CD='5' AND AA.SENDING_MODE='T' AND  ECAREGRP_NO is not null ");
            }

            // Only Sybase gets the extra sql option appended.
            if (_sDbServer.equals("SYBASE"))
                sb1.append(Config.getSqlOption0());
            
            return sb1.toString();
        } finally {
        	sb1 = null;
        	_sDbServer = null;
        }
    } // end of getInspectQuery(String)

    
    /**
     * I/F 테이블 대상 건 상태 갱신 및 메시지 키 설정
     * @param _job
     * @return
     */
	private boolean checkJob(Job _job) {
	    iConnection con = null;
	    iConnection con2 = null;
	    iPreparedStatement pstmt = null;
	    iResultSet rs = null;
	    
	    Hashtable hSeqList = null;
	    
		StringBuffer sbUpdateSql = null;
		String       sUpdateSql  = null;
		StringBuffer sbTmpSeq    = null;
		
		ResultSetMetaData rsmd = null;

        String sChnnelType = null;
        int    iColType    = 0;
        int    iUpdateCnt  = 0;
        int    iTmp        = 0;
        
	    boolean bFirst		= true;
		String  sSndSeq		= "";
		
		StringBuffer sbQuery = null;
		String 	sQuery = "";

	    try {
			// Set before any database work, so the job is marked REAL even if the claim fails.
			_job.setMsgType("REAL");

		    con = Connector.getConnection();
			con2 = Connector.getConnection();
			
	    	// The returned prefix is spliced into column names, so a prefix P makes the code read
	    	// P_STS and set P_RESULT_SEQ.
	    	sChnnelType = Util.searchChannelType(_job.getChannelType());

			sbQuery = new StringBuffer();
			// SET ROWCOUNT caps how many pending rows one cycle claims for this service group;
			// only today's rows whose channel status is null are picked.
			sbQuery.append("SET ROWCOUNT ").append(Config.getSqlRowCnt())
			       .append(" ").append(" SELECT SEQNO, SNDSEQ FROM UMS_SVC_REAL_INFO WHERE ").append(sChnnelType)
				   .append("_STS IS NULL ").append(" AND REQDT = CONVERT(CHAR(8), GETDATE(), 112) AND SVCGRPCD = ? ");
			
			sQuery = sbQuery.toString();

			if (m_sDbServer.equals("SYBASE"))
			    sQuery = sQuery + Config.getSqlOption();
				
			pstmt = con.prepareStatement(sQuery);
			trace("[chk job] _job.getArg(_SERVICE_CD) : "+_job.getArg("_SERVICE_CD"));
			pstmt.setString(1, _job.getArg("_SERVICE_CD"));
			trace(pstmt.toString());
		
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();

            // The SEQNO column type chosen here decides below whether each seqno is bound as a
            // string or parsed and bound as a long.
            iColType = rsmd.getColumnType(1);//2:Number, 12:varchar2
			
    		// Keys are "1", "2" and so on in read order, so the loop from 1 to size visits the
    		// rows in the order the query returned them.
    		hSeqList = new Hashtable();
    		
    		while(rs.next())
            {       		
                iUpdateCnt++;        
                trace("   * iUpdateCnt : "+iUpdateCnt);
                hSeqList.put(String.valueOf(iUpdateCnt), rs.getString(1)); //add seqno
        		trace("   * SEQNO : "+rs.getString(1));
        		
        		sSndSeq = rs.getString(2);
        		trace("   * sSndSeq : "+sSndSeq);
        		
            } // end of while
            
			rs.close();
		    rs = null;
		    pstmt.close();
		    pstmt=null;

			// Resets the row cap on con so later statements on that pooled connection are not
			// limited.
			pstmt = con.prepareStatement(" SET ROWCOUNT 0 ");
			pstmt.execute(); 
			pstmt.close();
			pstmt=null;

    		sbUpdateSql = new StringBuffer();
			sbUpdateSql.append("UPDATE UMS_SVC_REAL_INFO SET ").append(sChnnelType).append("_STS = 'LS', ")
					   .append(sChnnelType).append("_RESULT_SEQ = ? WHERE SEQNO = ? AND SVCGRPCD = ?");
		
			sUpdateSql = sbUpdateSql.toString();
			
			// Updates go through con2 and are committed row by row, so each claimed row stays
			// claimed even if a later row fails.
			pstmt = con2.prepareStatement(sUpdateSql);
			trace(pstmt.toString());
				
			sbTmpSeq = new StringBuffer();
			
			bFirst = true;

            for(int i=1; i<=hSeqList.size(); i++)
            {	
            	trace("   - RESULT_SEQ : " + _job.getResultSeq());
				trace("   - SEQNO : " + hSeqList.get((String)String.valueOf(i)));
				trace("   - SVCGRPCD : " + _job.getArg("_SERVICE_CD"));
			    				      
	      		  // For send mode "R", each row is set to status LS with the job's result
	      		  // sequence, and only rows the update actually changed are added to the key.
	      		  if(_job.getSendMode() == "R") {
	      		  	
	      		  	trace(" # REAL_SEND ");
	      		  	
				    pstmt.setLong(1, _job.getResultSeq());
	       			if (iColType == Types.VARCHAR) {
					    pstmt.setString(2, (String) hSeqList.get((String)String.valueOf(i)));		                
	                } else if (iColType == Types.NUMERIC) {
					    pstmt.setLong(2, Long.parseLong((String) hSeqList.get((String)String.valueOf(i))));
	                }
				    pstmt.setString(3, _job.getArg("_SERVICE_CD"));

				    trace(" update result... ");
					iTmp = pstmt.executeUpdate();	
					
					try {
						con2.commit();
					} catch(Exception e) {
						logger.error(e.toString(), e);
					}
					
					trace(" update commit... ");

					trace(" update result : " + iTmp);
					trace("_job.getSendMode() : "+_job.getSendMode());

					// If seqnos 101 and 102 both update, the key becomes "101,102".
					if(iTmp != 0) {					
						if(bFirst) {
							sbTmpSeq.append((String) hSeqList.get((String)String.valueOf(i)));
							bFirst = false;
						} else {
							sbTmpSeq.append(",");
							sbTmpSeq.append((String) hSeqList.get((String)String.valueOf(i)));
						}
						
						// iTmp is overwritten on every pass, so the row processed last decides the
						// return value.
						iTmp++;
					}
					
				
	      		  	
	       		} else {
	       			
	       			// Test sends claim nothing: every read seqno goes into the key and iTmp
	       			// becomes -1, so the method returns true.
	       			trace(" # TEST_SEND ");
	      		  	
					if(bFirst) {
						sbTmpSeq.append((String) hSeqList.get((String)String.valueOf(i)));
						bFirst = false;
					} else {
						sbTmpSeq.append(",");
						sbTmpSeq.append((String) hSeqList.get((String)String.valueOf(i)));
					}
					
	       			iTmp = -1;
	       		
	       		} // end of if
            } // end of for
            
			trace("* sbTmpSeq.toString() : "+sbTmpSeq.toString());
	      		  	
			// The comma-separated seqno list becomes the job's message key. It is empty when no
			// rows were read, and then iTmp stays 0 so the method returns false.
			_job.setMsgKey(sbTmpSeq.toString());
			
			trace(" _job.getMsgKey : " + _job.getMsgKey());
				
			pstmt.close();
			pstmt=null;
			
			} catch(Exception ex) {
				// Errors are only logged, and the return value is whatever iTmp held when the
				// error occurred.
				logger.info(ex.toString(),ex);
			} finally {
				try {if(rs  != null) rs.close();} catch(Exception e) {}
				try {if(pstmt != null) pstmt.close();} catch(Exception e) {}
				try {if(con != null) Connector.freeConnection(con);} catch(Exception e) {}
				try {if(con2 != null) Connector.freeConnection(con2);} catch(Exception e) {}
				
				rs = null;
				pstmt = null;
			} // end of try-finally

		trace(" * [REAL] make service seq list (update end) : " + iTmp);

		return (iTmp==0) ? false : true;
		
	} // end of checkJob(Job)
	

	/**
	 * 현재시간 설정
	 */
    private void setDate() {
        m_dDate = new Date();

    }


    /**
     * 현재시간 출력
     */
    private void printTime() {
        // Prints the cycle's timestamp, as set by setDate, at info level.
        logger.info("RealTimeTimer  : "+DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", m_dDate));
    }

    
    /**
     * 디버깅 메시지
     * @param _s
     */
    private void trace(String _s)
    {
        // Trace output appears only when tracing is enabled in Config, and it is then logged at
        // info level.
        if (Config.isTrace())
            logger.info("[ECareRealScheduler] "+_s);
    }
}
