/*
 * Processes one resend job on its own thread. The constructors name the thread, mark the job
 * waiting (W) and increment a shared counter. run() then drives the job through result-row
 * creation, target extraction and sending. Target extraction reads the segment's query and field
 * roles from NVSEGMENT, NVDBINFO and NVSEMANTIC, narrows the query to the customer key in the
 * RESEND_ID argument, and writes a tab-separated list file with one header line and at most one
 * record. Sending, status changes and list-file cleanup go through methods inherited from Worker,
 * and run() retries the send while it reports -1. Whatever the outcome, run() decrements the
 * counter and clears its fields, so an instance holds no job once run() ends.
 */
package com.ralbefen.lts.worker;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.common.util.Counter;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.LimitSpoolFile;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.dto.MtsInfo;
import com.ralbefen.lts.util.Log;
import com.ralbefen.lts.util.Util;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 단건 resend job 처리
 */
public class SingleResendWorker extends Worker {

    /**
     * One logger for the class, shared by every worker thread.
     */
    static Logger logger = Logger.getLogger(SingleResendWorker.class);

    /**
     * Builds the thread name from the job's client, type and result sequence, records whether a
     * spool file was given, and counts this worker in _cnt; run() performs the matching decrement.
     * Example: client EC, type R and result seq 123456789012345 give R + EC + 2345 = REC2345.
     */
    public SingleResendWorker(Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {
        m_jJob = _job;
        m_cnt = _cnt;			
        m_lsf = _lsf;
        
        String name = "";
        // EM jobs always get the prefix 0 whatever their type. Other clients get R or N by type,
        // and S for any other type.
        if("EM".equals(m_jJob.getClient())) {
            name += "0";
        }
        else {
        	if("R".equals(m_jJob.getType())) {
                name += "R";
            }
            else if("N".equals(m_jJob.getType())) {
                name += "N";
            }
            else {
                name += "S";
            }
        }
        // Appends the client, then the decimal result sequence from index 11 onward, so only its
        // trailing digits end the name.
        name += m_jJob.getClient() + (m_jJob.getResultSeq()+"").substring(11);
        setName(name);
        
        // A null spool file turns off the inherited recovery-file flag; any non-null file turns it
        // on.
        if(m_lsf == null) {
            m_bUseRecoverFile = false;
        }
        else {
            m_bUseRecoverFile = true;
        }
        
        // Real sending only for send mode R; m_bEM marks client EM.
        m_bRealSend = (m_jJob.getSendMode().equals("R") ? true : false);
        m_bEM = (m_jJob.getClient().equals("EM") ? true : false);
        
        if(Config.isTrace()) {
        	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "job type : " + m_jJob.getType());
        }
        if(Config.isTrace()) {
        	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "client : " + m_jJob.getClient());
        }
        if(Config.isTrace()) {
        	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "send mode : " + m_jJob.getSendMode());
        }
        if(Config.isTrace()) {
        	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "campaign(ecare) class : " + m_jJob.getJobClass());
        }
        if(Config.isTrace()) {
        	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "channel type : " + m_jJob.getChannelType());
        }
        
        // Status W and the counter increment come last, after all fields are set; run() decrements
        // the counter in its finally block.
        m_jJob.setStatus("W");
        m_cnt.inc();
    }
    
    /**
     * This variant keys the thread name on the job tid and stores the caller's id, which
     * preprocess writes in its trace line. Example: tid 42 names the thread SRJW42.
     */
    public SingleResendWorker(String id, Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {
    	
		// tid로 스레드 이름을 지정하여 식별함
        setName("SRJW"+_job.getTid());
        m_sId = id;
        m_jJob = _job;
        m_cnt = _cnt;
        m_lsf = _lsf;
        
        if(m_lsf == null) {
            m_bUseRecoverFile = false;
        } else {
            m_bUseRecoverFile = true;
        }
        
        m_bRealSend = (m_jJob.getSendMode().equals("R") ? true : false);
        m_bEM = (m_jJob.getClient().equals("EM") ? true : false);
        
        if(Config.isTrace()) {
        	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "job type : " + m_jJob.getType());
        }
        if(Config.isTrace()) {
			logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "client : " + m_jJob.getClient());
        }
        if(Config.isTrace()) {
        	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "send mode : " + m_jJob.getSendMode());
        }
        if(Config.isTrace()) {
        	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "campaign(ecare) class : " + m_jJob.getJobClass());
        }
        if(Config.isTrace()) {
			logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "channel type : " + m_jJob.getChannelType());
        }
        
        //set resend job.
        if(!(m_jJob.getSendMode()).equals("T")){
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "set ResendMode.");
            }
            // Every send mode except T marks the job with _RESEND_YN = Y; run() likewise skips
            // preprocess for mode T.
            m_jJob.setArg("_RESEND_YN", "Y");
        }
        
        // As in the other constructor, this increment pairs with the decrement in run()'s finally
        // block.
        m_jJob.setStatus("W");
        m_cnt.inc();
    }

    /**
     * Runs the steps in order: preprocess (not for mode T), status W, target extraction, MTS
     * allocation and sending, status E and a SUCCESS log. iStep records progress (0 before
     * extraction, 1 during it, 2 once sending starts), so a failure can be logged as MAKE_TARGET
     * or MTS_SEND. Every path, including the early returns on interrupt, reaches the finally
     * block.
     */
    public void run() {
        // Declared outside the try so the finally block can pass it to deleteListFiles; it stays
        // null if a failure comes before getMasInfo.
        MtsInfo[] mia = (MtsInfo[]) null;
        boolean bInterrupt = false;
        boolean bError = false;
        int iStep = 0;
        
        try {
            m_dStartTime = new Date();

            // Mode T skips creating the initial result row.
            if(!m_jJob.getSendMode().equals("T")) {
                preprocess();
            }

            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " iStep 1");
            }
            // A failure from here on is still logged as MAKE_TARGET, but the catch block now also
            // calls informService(-1).
            iStep = 1;
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " setJobStatus: W");
            }
            setJobStatus("W");
            
            // -1 is passed both here, before any send count exists, and from the catch block on
            // failure.
            informService(-1);
            
            // Interrupt is checked before and after extraction. An early return still runs the
            // finally block, so the counter is decremented and the fields are cleared.
            bInterrupt = processInterrupt("MAKE_TARGET");
            
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " processInterrupt check" + bInterrupt);
            }
            if(bInterrupt) {
                return;
            }
            
            // -1 when the segment has no target query; otherwise 0 or 1, since writeListFile
            // writes at most one record.
            m_iTargetCount = makeTarget();
            
            bInterrupt = processInterrupt("MAKE_TARGET");
            
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " processInterrupt check" + bInterrupt);
            }
            if(bInterrupt) {
                return;
            }
            
            mia = getMasInfo();
            
            int iMasCount = 0;
            // The loop runs at least once. iMasCount starts at 0, so MTS info is refreshed only on
            // passes after sendToMas returned -1.
            boolean bExceptionChk = true;
            // retry with refreshed MTS info while sending fails
            while(bExceptionChk) {
                if(iMasCount == -1) {
                    mia = refeshMasInfo();
                    bExceptionChk = true;
                }
                // Allocation is redone on every pass, so a refreshed array is allocated again
                // before the next send.
                allocateMas(mia, m_iTargetCount);
                // From now on a failure is logged as MTS_SEND, with m_sErrorMasIp appended when it
                // is set.
                iStep = 2;
                m_dListTime = new Date();
                
                bInterrupt = processInterrupt("MTS_SEND");    
                if(bInterrupt) {
                    return;
                }
                
                // With attachments enabled in Config, a false result ends the job through the
                // catch block as an MTS_SEND failure.
                if(Config.useFileAttach()) {
                	if (!processFileAttach(mia)) {
                		throw new Exception("attach-file sending failed");
                	}	
                }
                
                // A false result here is only logged, and sending goes on.
                if(!lbsFileAttach(mia)) {
                	logger.info("attach-file not exist");
                }
                    
                // Any value other than -1 ends the loop; -1 starts another pass with refreshed MTS
                // info, repeating until a different value comes back.
                iMasCount = sendToMas(mia, m_iTargetCount);
                
                if (iMasCount != -1) {
                	bExceptionChk = false;
                }
            }
            // The start, list and MTS send times feed both the success and the failure logJob
            // calls.
            m_dMasSendTime = new Date();

            // Status E and the send count are reported before the SUCCESS log and the optional
            // report.
            setJobStatus("E");
            informService(iMasCount);

            String tempMasList = "";
            for(int i = 0; i < mia.length; i++) {
            	tempMasList += mia[i];
            }
            // The last argument is the inherited m_iSendMasIndex as text; the failure log passes
            // null there.
            Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), 
            		m_jJob.getClient(), m_jJob.getSendMode(), 
            		m_jJob.getJobClass(), m_jJob.getChannelType(), 
            		m_jJob.getRequestTime(), m_dStartTime, m_dListTime, 
            		m_dMasSendTime, "SUCCESS", "MTS_SEND", m_jJob.getName(), m_jJob.getRequesterIp(), String.valueOf(m_iSendMasIndex));

            if(Config.isReport()) {
                report();  
            }
            return;
            
		} catch(Exception e) {
			if (Config.isTrace()) {
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+ getName());
			}
			logger.error(e.toString(), e);
			// bError tells deleteListFiles in the finally block that the job failed.
			bError = true;
			logger.error("", e);
			// Status O and the exception text are stored on the job before the failure logs are
			// written.
			setJobStatus("O");
			m_jJob.setErrorMsg(e.toString());	
			String sStatus = null;
			// iStep 0 covers a preprocess failure and iStep 1 covers target extraction; both are
			// logged as MAKE_TARGET. Example: an SQLException from getTargetDbInfo logs
			// MAKE_TARGET, while a failure after allocateMas with an error IP set logs MTS_SEND
			// followed by that IP in parentheses.
			if(iStep == 0 || iStep == 1) {
				sStatus = "MAKE_TARGET";					
			} else {
				sStatus = "MTS_SEND";
				if(m_sErrorMasIp != null) {
					sStatus += "(" + m_sErrorMasIp + ")";
				}
			}
	
            Log.logJob(m_jJob.getNo(),
                       m_jJob.getResultSeq(),
                       m_jJob.getType(),
                       m_jJob.getClient(),
                       m_jJob.getSendMode(),
                       m_jJob.getJobClass(),
                       m_jJob.getChannelType(),
                       m_jJob.getRequestTime(),
                       m_dStartTime,
                       m_dListTime,
                       m_dMasSendTime,
                       "FAIL",
                       sStatus,
  					   m_jJob.getName(),
  					   m_jJob.getRequesterIp(),
  					   null);
			
            Log.logErr(m_jJob.getNo(),
                    	m_jJob.getResultSeq(),
                    	m_jJob.getType(),
                    	m_jJob.getClient(),
                    	m_jJob.getSendMode(),
                       	m_jJob.getJobClass(),
                    	m_jJob.getChannelType(),
                    	m_jJob.getName(),
                    	m_jJob.getRequesterIp(),
                    	e,
                    	3);
			sStatus = null;
            // The service is told of the failure only once status W was set, that is, when
            // preprocess did not fail.
            if(iStep > 0) {
            	informService(-1);
            }
            return;
        
		}finally{
            // Matches the constructor's inc() exactly once per run, whatever path left the try.
            m_cnt.dec();
            m_cnt = null;
            // Called before mia is cleared, with the error flag from the catch block; mia may
            // still be null here.
            deleteListFiles(mia, bError);   
            mia = (MtsInfo[])null;       
            m_lsf = null;
            // Job, query and file fields are released after each run, so the instance holds no job
            // or query state afterwards.
            m_jJob = null;               
            m_sTargetDbSeq = null;
            m_sTargetDbKind = null;
            m_sTargetQuery = null;
            m_saTestUser = null;
            m_sListFile = null;
            m_dListTime = null;
            m_dMasSendTime = null;
        }
    }
    
    /**
     * 대상수신자 DB에서 데이터를 추출하여 목록 파일을 저장한다. <br>
     * 
     * @return number of target, -1 if there is no target query
     */
    public int makeTarget() throws Exception {

        // This connection serves only getTargetDbInfo and is freed before writeListFile opens its
        // own connections.
        iConnection con = null;
        int iCnt = 0;
        String sTmp = null;
        boolean bSegment = false;
        try {
        	if(Config.isTrace()) {
        		logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "- make target");
        	}
            con = Connector.getConnection();
            
            // True only when the segment row exists and its query is non-empty. Missing key, email
            // or name mappings throw instead of returning false.
            bSegment = getTargetDbInfo(con);
            
            if(bSegment) {
                // The segment number and final query are stored as job args for later stages.
                m_jJob.setArg("_SEGMENT_NO", String.valueOf(m_jJob.getSegmentNo()));
                m_jJob.setArg("_SEGMENT_QUERY", m_sTargetQuery);
       			logger.info(" - target db seq : " + m_sTargetDbSeq);
        		logger.info(" - target db kind : " + m_sTargetDbKind);
                logger.info(" - target query : " + m_sTargetQuery);
            } else {
            	logger.info(" - no target query");          
            }
        } finally {
            try {
                if(con != null) {
                    if(Config.isTrace()) {
                    	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " free connection");
                    }                	
                    // Errors while freeing are swallowed so they cannot replace an exception
                    // thrown in the try block.
                    Connector.freeConnection(con);
                }
            } catch(Exception ex) {        	 
            }
            sTmp = null;
        }
        
        // get resend data.
        if(bSegment) {
        	// Runs after the finally block, so the connection above is already freed when the
        	// target DB is queried.
        	iCnt = writeListFile();
        } else {
        	// -1 signals no target query; run() passes it to allocateMas and sendToMas unchanged.
        	iCnt = -1;
        }
        return iCnt;
    }
    
    /**
     * 전처리<br>
     * NV~SENDRESULT테이블에 기본 row생성
     *  
     */
    public void preprocess() throws Exception {
    	
        // Creates the initial result row in the table that matches the client (EC, EM or EB); any
        // other client inserts nothing.
        iConnection con = null;
        Date dDate = null;
        String sStartDt = null;
        String sStartTm = null;

        try {
        	if(Config.isTrace()) {
        		logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_sId + "- preprocess");
        	}
            // Both strings come from one Date, so the date and time parts cannot come from two
            // different clock readings.
            dDate = new Date();
            sStartDt = DateUtil.dateToString("yyyyMMdd", dDate);
            sStartTm = DateUtil.dateToString("HHmmss", dDate);
            
            // con is always null at this point, so a connection is always taken.
            if(con == null) {
                con = Connector.getConnection();
            }
            
            if(m_jJob.getClient().equals("EC")) {
            	Util.insertIntoNVECARESENDRESULT(con, 
            									m_jJob.getNo(), 
            									m_jJob.getResultSeq(), 
            									sStartDt, 
            									sStartTm);
            } else if(m_jJob.getClient().equals("EM")) {
            	Util.insertIntoNVSENDRESULT(con, 
            								   m_jJob.getNo(), 
            								   m_jJob.getResultSeq(), 
            								   sStartDt, 
            								   sStartTm);
            } else if(m_jJob.getClient().equals("EB")) {
            	// EB rows take two extra arguments, 0 and Y, that the other clients do not pass.
            	Util.insertIntoNVBILLSENDRESULT(con, 
            									m_jJob.getNo(), 
            									m_jJob.getResultSeq(), 
            									sStartDt, 
            									sStartTm, 
            									0, 
            									"Y");
            } 
		} catch(Exception ex) {
			if(Config.isTrace()) {
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_jJob.getResultSeq() + "- preprocess error");
			}
        	logger.error(ex.toString(), ex);
            // Rethrown after logging so run() marks the job failed while iStep is still 0.
            throw ex;
        } finally {
        	if(Config.isTrace()) {
        		logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_jJob.getResultSeq() + "- preprocess end");
        	}
        	try {
                if(con != null) {
                    if(Config.isTrace()) {
                    	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_jJob.getResultSeq() + "preprocess:free connection");
                    }
                    Connector.freeConnection(con);
                }
            } catch(Exception ex){
            }
            dDate = null;
            sStartDt = null;
            sStartTm = null;
        }
    }
    

    /**
     * 대상수신자 DB에서 데이터를 추출하여 목록파일로 저장한다. <br>
     * 
     * @return number of target
     */
    public int writeListFile() throws Exception {
        
        Config.getTestMailNo();
        com.ralbefen.common.sql.iConnection conTarget = null;
        iConnection con = null;
        iStatement stmt = null;
        iResultSet rs = null;
        ResultSetMetaData rsmd = null;
        StringBuffer sbTmp = null;
        String sTmp = null;
        // Fixed reject code written in the second column of every record.
        String sRejectCd = "701";               
        int iColCnt = 0;
        int i = 0;
        String sFields = null;
        String sCustomerKeyFieldName = null;
        FileWriter fw = null;
        PrintWriter pw = null;
        String sTemp = null;
        try {
        	if(Config.isTrace()) {
        		logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " writeListFile");
        	}
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  get target db connection : " + m_sTargetDbSeq);
            }
            // Two connections are used. conTarget, chosen by the m_sTargetDbSeq set in
            // getTargetDbInfo, runs the segment query; con later stores the target count.
            conTarget = Connector.getConnection(m_sTargetDbSeq);
            
            con = Connector.getConnection();
               
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  createStatement");
            }
            stmt = conTarget.createStatement();
            
            logger.info(" - execute target query...");

            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery : " + m_sTargetQuery);
            }
            // This first pass runs the full segment query only to read column metadata; its rows
            // are never read.
            rs = stmt.executeQuery(m_sTargetQuery);
            
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getMetaData()");
            }
            rsmd = rs.getMetaData();

            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getColumnCount()");
            }
            iColCnt = rsmd.getColumnCount();
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  ColumnCount : " + iColCnt);
            }
            // sFields from the inherited getMetaData becomes the list-file header through sTemp,
            // before sFields is reused for the column labels.
            sFields = getMetaData(iColCnt, rsmd);
            // _KEY_FIELD_SEQ is a 1-based column index taken from NVSEMANTIC; its column name is
            // used in the WHERE clause below.
            sCustomerKeyFieldName = rsmd.getColumnName(Integer.parseInt(m_jJob.getArg("_KEY_FIELD_SEQ")));
            
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  Fields : " + sFields);
            }
  
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  write fields");        
            }

            sTemp = sFields;

            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + sFields);        
            }
            // Upper-cased labels joined by tabs, for example ID, EMAIL and NAME, which become the
            // select list ID,EMAIL,NAME below.
            sFields = getMetaField(iColCnt, rsmd);
            rsmd = null;
            // Closed before the narrowed query reuses the same target connection.
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            sbTmp = null;
           	// 고객 키 필드로 resend 대상만 조회하는 쿼리
            StringBuffer sbTargetQuery = new StringBuffer();
            // Queries on NVREALTIMEACCEPT or NVFUNDMASTER get the WHERE clause appended directly.
            // Any other query is wrapped as a subselect so the key column can be filtered by its
            // label. Example: SELECT ID,EMAIL,NAME FROM (segment query) WHERE ID = 'abc'.
            if( m_sTargetQuery.toUpperCase().indexOf("NVREALTIMEACCEPT") <= -1 && m_sTargetQuery.toUpperCase().indexOf("NVFUNDMASTER") <= -1)
            {
                sbTargetQuery.append("SELECT ");
                sbTargetQuery.append(sFields.replaceAll("\t", ","));
                sbTargetQuery.append("  FROM (");
                sbTargetQuery.append(m_sTargetQuery);
                sbTargetQuery.append("  ) ");
                sbTargetQuery.append(" WHERE ");
                // RESEND_ID is trimmed and each single quote doubled so the value stays inside the
                // quoted literal: a'b becomes 'a''b'.
                sbTargetQuery.append(sCustomerKeyFieldName).append(" = '").append(m_jJob.getArg("RESEND_ID").trim().replace("'", "''")).append("'");
            }
            else
            {
                sbTargetQuery.append(m_sTargetQuery);
                sbTargetQuery.append(" WHERE ");
                sbTargetQuery.append(sCustomerKeyFieldName).append(" = '").append(m_jJob.getArg("RESEND_ID").trim().replace("'", "''")).append("'");
            }
            
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  targetQuery : " + sbTargetQuery.toString());
            }
            
            stmt = conTarget.createStatement();
            rs = stmt.executeQuery(sbTargetQuery.toString());
            
            logger.info(" - write list file...");
            // Kept on the instance; run() clears it in its finally block.
            m_sListFile = getListFileName();
            
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  ListFile : " + m_sListFile);
            }

            // false overwrites any earlier file with the same name; autoflush makes each println
            // flush a finished line.
            fw = new FileWriter(m_sListFile, false);
            pw = new PrintWriter(fw, true);
            
            //work file 필드 제목 
            pw.println(sTemp);
                       
            int iTargetCnt = 0;

            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  write records... (RealSend)");
            }

            // Channel F takes the fax column, S and T the SMS column, and any other channel the
            // email column; that column's value is replaced by the resend key. The S and F args
            // exist only when NVSEMANTIC has such rows, since getTargetDbInfo requires only K, E
            // and N.
            int fieldKey;
            String resendKey;
            
            if(m_jJob.getChannelType().equals("F"))
            	fieldKey = Integer.parseInt(m_jJob.getArg("_FAX_FIELD_SEQ"));
            else if (m_jJob.getChannelType().equals("S")||m_jJob.getChannelType().equals("T"))
            	fieldKey = Integer.parseInt(m_jJob.getArg("_SMS_FIELD_SEQ"));
            else
            	fieldKey = Integer.parseInt(m_jJob.getArg("_EMAIL_FIELD_SEQ"));
            
            // Trimmed once and written in place of the channel's address column.
            resendKey = m_jJob.getResendKey().trim();
        
            // Only the first row of the narrowed query is written, so at most one record follows
            // the header.
            if(rs.next()){
            	String line = null;
                // Index 0 writes the sequence number and reject code; indexes 1 to iColCnt are the
                // query's columns, matching JDBC's 1-based indexes. Example with 3 columns where
                // column 2 is the channel field: 1, 701, ID value, resend key, NAME value,
                // separated by tabs.
                for(i = 0; i <= iColCnt; i++) {

                	if(i == 0) {
                    	//순번													
                        sTmp = String.valueOf(iTargetCnt + 1);
                        pw.print(sTmp);
                        pw.print("\t");
                        //거부코드 
                        pw.print(sRejectCd);
                        pw.print("\t");
                    }
                    else {
                    	//고객정보 기록.
                    	
                    	if(fieldKey == i)
                        {
                            //resend by pidkey.
                            sTmp = resendKey;
                        }
                        else{
                            // Every column except the channel field is read from the row and
                            // trimmed before revisionValue.
                            sTmp = rs.getString2(i).trim();
                        }
                        
                        sTmp = Util.revisionValue(sTmp);
 
                        // The last column ends the line with println; earlier columns are followed
                        // by a tab.
                        if(i == iColCnt) {
                            pw.println(sTmp);
                            line += sTmp;
                        }
                        else {
                            pw.print(sTmp);
                            pw.print("\t");
                            line += sTmp + "  ";
                        }
                        sbTmp = null;
                    }
                }

                // Only the first row is read, so iTargetCnt is 0 here and the row is logged
                // whenever trace is on.
                if(iTargetCnt % 1000 == 0 && Config.isTrace()) {
                    logger.info("[target count : " + iTargetCnt + "] " + line);
                }
                iTargetCnt++;
            }
            logger.info(" - " + iTargetCnt + " line(s) written");    
            
            // Stores the written count, 0 or 1, in the client's result row through the second
            // connection.
            Util.updateTargetCnt(con, 
            					m_jJob.getClient(), 
            					m_jJob.getNo(), 
            					m_jJob.getResultSeq(), 
            					iTargetCnt);
            	
            return iTargetCnt;
	
        } finally {
        	// Each resource is closed in its own try, so a failure closing one does not skip the
        	// rest.
        	try {
                if(rs != null) {
                    if(Config.isTrace()) {
                    	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
                    }
                    rs.close();
                }
            } catch(Exception ex) {
            }
            try {
                if(stmt != null) {
                    if(Config.isTrace()) {
                    	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  stmt.close()");
                    }
                    stmt.close();
                }
            } catch(Exception ex) {
            }
            try {
                if(conTarget != null) {
                    if(Config.isTrace()) {
                    	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  free target db connection");
                    }
                    // Freed together with its DB sequence, unlike the default connection below.
                    Connector.freeConnection(m_sTargetDbSeq, conTarget);
                }
            } catch(Exception ex) {
            }

            try {
                if(con != null) {
                    if(Config.isTrace()) {
                    	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  free target db connection");
                    }
                    Connector.freeConnection(con);
                }
            } catch(Exception ex) {
            }       
            rs = null;
            stmt = null;
            try {
                // The PrintWriter is closed first; closing it also closes fw, so the later
                // fw.close() has nothing left to do.
                if(pw != null) {
                    if(Config.isTrace()) {
                    	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  close PrintWriter");
                    }
                    pw.close();
                }
            } catch(Exception ex) {
            }
            try {
                if(fw != null) {
                    if(Config.isTrace()) {
                    	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  close FileWriter");
                    }
                    fw.close();
                }
            } catch(Exception ex) {
            }
            pw = null;
            fw = null;
            rsmd = null;
            sbTmp = null;
            sTmp = null;
            sFields = null;
        }
    }
    
    /**
     * Joins the upper-cased column labels 1 to iColCnt with tabs and no trailing tab. For example,
     * labels id and email give ID and EMAIL joined by a tab, and 0 columns give an empty string.
     */
    protected String getMetaField(int iColCnt, ResultSetMetaData rsmd) throws SQLException {
        StringBuffer sbTmp = new StringBuffer();
        for(int i = 1; i <= iColCnt;i++ ) {
            String sTmp = rsmd.getColumnLabel(i).toUpperCase();
            sbTmp.append(sTmp);
            if(i < iColCnt) {
                sbTmp.append("\t");
            }
        }
    
        return sbTmp.toString();
    }
    
    /**
     * SEGMENT 에서 query 와 target db info 를 읽는다. <br>
     * 
     * @param _con Connection Instance
     * @return 쿼리와 타겟DB정보를 구한것인지 리턴
     */
    public boolean getTargetDbInfo(iConnection _con) throws java.sql.SQLException{

        iPreparedStatement pstmt = null;
        iResultSet rs = null;
        boolean bKey = false;
        boolean bEmail = false;
        boolean bName = false;
        String sFieldKey = null;
        String sFieldSeq = null;
        String sQuery = null;
        String sSqlHead = null;
        String sSqlBody = null;
        String sSqlTail = null;
        try {
        	if(Config.isTrace()) {
        		logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " getTargetDbInfo");
        	}
        	// Joins the segment with its DB info. Only the first matching row is used, and no row
        	// returns false.
        	sQuery = "select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND"
        			+ " from NVSEGMENT A, NVDBINFO B"
        			+ " where A.DBINFO_SEQ=B.DBINFO_SEQ"
        			+ " and A.SEGMENT_NO=? ";
            pstmt = _con.prepareStatement(sQuery);
            pstmt.setInt(1, m_jJob.getSegmentNo());
            rs = pstmt.executeQuery();
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.next()");
            }
            if(rs.next()) {
                // Sets the target DB sequence and kind on the instance; writeListFile uses the
                // sequence to pick its connection.
                m_sTargetDbSeq = rs.getString2(1).trim();
                sSqlHead = rs.getString2(2).trim();
                sSqlBody = rs.getString2(3).trim();
                sSqlTail = rs.getString2(4).trim();
                m_sTargetDbKind = rs.getString2(5).trim();
            }
            else {
                return false;
            }
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
              
            // realtime & fundmaster 쿼리는 head만 사용
            if( sSqlHead.toUpperCase().indexOf("NVREALTIMEACCEPT") <= -1 && sSqlHead.toUpperCase().indexOf("NVFUNDMASTER") <= -1)
            {
                // Head, body and tail are joined with spaces and newlines. Queries on
                // NVREALTIMEACCEPT or NVFUNDMASTER use the head alone, and writeListFile applies
                // the same test to decide how to add its WHERE clause.
                m_sTargetQuery = (new StringBuffer()).append(sSqlHead).append(" \n").append(sSqlBody).append(" \n").append(sSqlTail).append(" \n").toString();
            }
            else
            {
                m_sTargetQuery = (new StringBuffer()).append(sSqlHead).append(" \n").toString();
            }
            
            // CR and LF become spaces so the query is a single line. It is then trimmed, so a
            // segment with only blank parts yields an empty string.
            m_sTargetQuery = (m_sTargetQuery.replace('\r', ' ')).replace('\n', ' ').trim();
            
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  TargetQuery : " + m_sTargetQuery);
            }
            
            // An empty query means there is no target, and makeTarget then returns -1.
            if (m_sTargetQuery.equals("")) {
                return false;
            }

            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  prepateStatement : select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
            }
            
            // Each NVSEMANTIC row maps a role code to a column position; a repeated code
            // overwrites the earlier arg.
            pstmt = _con.prepareStatement("select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
            
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  setInt(1," + m_jJob.getSegmentNo() + ")");
            }
            
            pstmt.setInt(1, m_jJob.getSegmentNo());//segment_no
            
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery");
            }
            
            rs = pstmt.executeQuery();
            
            if(Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  while rs.next()");
            }
            while(rs.next()) {

                sFieldKey = rs.getString2(1).trim();
                
                if(Config.isTrace()) {
                	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   FIELD_KEY : " + sFieldKey);
                }
                
                sFieldSeq = rs.getString2(2).trim();
                
                if(Config.isTrace()) {
                	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   FIELD_SEQ : " + sFieldSeq);
                }
                
                // K, E and N are required below. S and F are optional, and unknown codes are
                // ignored.
                if(sFieldKey.equals("K")) {//key
                    m_jJob.setArg("_KEY_FIELD_SEQ", sFieldSeq);
                    bKey = true; 
                }
                else if(sFieldKey.equals("E")) {//e-mail.
                    m_jJob.setArg("_EMAIL_FIELD_SEQ", sFieldSeq);
                    bEmail = true;
                }
                else if(sFieldKey.equals("N")) {//name
                    m_jJob.setArg("_NAME_FIELD_SEQ", sFieldSeq);
                    bName = true;
                }
                else if(sFieldKey.equals("S")) {//phone
                    m_jJob.setArg("_SMS_FIELD_SEQ", sFieldSeq);
                }
                else if(sFieldKey.equals("F")) {//fax
                    m_jJob.setArg("_FAX_FIELD_SEQ", sFieldSeq);
                }
            }
            
            // A missing key, email or name mapping throws, which run() reports as a MAKE_TARGET
            // failure.
            if(!bKey) {
                throw new java.sql.SQLException("key field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
            }
            if(!bEmail) {
                throw new java.sql.SQLException("email field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
            }
            if(!bName) {
                throw new java.sql.SQLException("name field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
            }
            return true;
        }
        finally {
            try {
                if(rs != null) {
                    if(Config.isTrace()) {
                    	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
                    }
                    rs.close();
                }
            } catch(Exception ex) {
            }
            try {
                if(pstmt != null) {
                    if(Config.isTrace()) {
                    	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");
                    }
                    pstmt.close();
                }
            } catch(Exception ex) {
            }
            rs = null;
            pstmt = null;
            sFieldKey = null;
            sFieldSeq = null;
            // Only the parameter is cleared; the caller still owns the connection and frees it.
            _con = null;
            sSqlHead = null;
            sSqlBody = null;
            sSqlTail = null;
        }
    }
    
    
}
