/*
 * Re-sends a job to targets that were not reached, as a worker thread. run first records a
 * send-result row (preprocess), then builds the target list: getTargetDbInfo assembles the target
 * SQL and the column positions, and writeListFile runs that SQL and writes a tab-separated list
 * file. After that it allocates and sends to MAS servers, retrying with refreshed server info
 * while sendToMas returns -1, and logs success or failure. getTargetDbInfo must run before
 * writeListFile, because it sets m_sTargetDbSeq, m_sTargetQuery and the _*_FIELD_SEQ job args that
 * writeListFile reads. The shared Counter is incremented in each constructor and decremented in
 * run's finally block.
 */
package com.ralbefen.lts.worker.citibank;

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
import com.ralbefen.lts.worker.Worker;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 미발송 재발송기능
 */
public class ResendWorker extends Worker
{
	static Logger logger = Logger.getLogger(ResendWorker.class);
	/**
	 * Builds the thread name from a prefix, the client and the result sequence. The prefix is "0"
	 * for client EM, otherwise R, N or S by job type. The result sequence is cut from index 11, so
	 * its string must have at least 11 characters or substring throws. Example: client "EC", type
	 * "R", resultSeq 123456789012345 gives "REC2345".
	 */
	public ResendWorker(Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception 
	{
		m_jJob = _job;
		m_cnt = _cnt;
		m_lsf = _lsf;
		String name = null;
		if("EM".equals(m_jJob.getClient())){
			name = "0";
		}else if("R".equals(m_jJob.getType())){
			name="R";
		}else if("N".equals(m_jJob.getType())){
			name="N";
		}else{
			name="S";
		}
		name+=m_jJob.getClient()+String.valueOf(m_jJob.getResultSeq()).substring(11);
		setName(name);
		// Recovery-file use is on only when a LimitSpoolFile was passed in.
		if ( m_lsf == null )
			m_bUseRecoverFile = false;
		else
			m_bUseRecoverFile = true;
		// Real sending is on only for send mode "R"; any other mode, such as test mode "T", leaves
		// it false.
		m_bRealSend = m_jJob.getSendMode().equals("R") ? true : false;
		m_bEM = m_jJob.getClient().equals("EM") ? true : false;
		if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "job type : " + m_jJob.getType());
		if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " +"client : " + m_jJob.getClient());
		if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " +"send mode : " + m_jJob.getSendMode());	
		if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " +"campaign(ecare) class : " + m_jJob.getJobClass());
		if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "channel type : " + m_jJob.getChannelType());
		// The job enters status W and the counter is incremented; the matching dec is in run's
		// finally block, so the count stays balanced only if run is executed.
		m_jJob.setStatus("W");
		m_cnt.inc();
	}
	/**
	 * Variant keyed by an external id, named from the job's tid, and the only constructor that
	 * stores m_sId, which preprocess logs.
	 */
	public ResendWorker(String id, Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception 
	{
		setName("SRJW" + _job.getTid());
		m_sId = id;
		m_jJob = _job;
		m_cnt = _cnt;
		m_lsf = _lsf;
		if ( m_lsf == null )
			m_bUseRecoverFile = false;
		else
			m_bUseRecoverFile = true;
		m_bRealSend = m_jJob.getSendMode().equals("R") ? true : false;
		m_bEM = m_jJob.getClient().equals("EM") ? true : false;

		if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "job type : " + m_jJob.getType());
		if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "client : " + m_jJob.getClient());
		if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "send mode : " + m_jJob.getSendMode());
		if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "campaign(ecare) class : " + m_jJob.getJobClass());
		if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "channel type : " + m_jJob.getChannelType());
		// Every non-test send mode is flagged as a resend through the _RESEND_YN job arg; test
		// mode "T" is left unflagged.
		if(!m_jJob.getSendMode().equals("T")){
			if ( Config.isTrace() ) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "set ResendMode.");
			m_jJob.setArg("_RESEND_YN", "Y");
		}
		m_jJob.setStatus("W");
		m_cnt.inc();
	}
	    
	/**
	 * iStep records how far the job got. 0 or 1 labels a failure as MAKE_TARGET, and 2 labels it
	 * as MTS_SEND. It also decides whether the service is told of the failure.
	 */
	public void run() 
	{
		int iStep = 0;
		int iMasCount = 0;
		boolean bInterrupt = false;
		boolean bError = false;
		MtsInfo mia[] = null;
		String sStatus;
		
		boolean bExceptionChk = true;
		try { 
			m_dStartTime = new Date(); 
			// Test mode "T" skips the start-row insert; any preprocess error propagates with iStep
			// still 0.
			if( !m_jJob.getSendMode().equals("T") )  preprocess();
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + " iStep 1");
			iStep = 1;
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + " setJobStatus: W");
			setJobStatus("W");
			informService(-1);
			// Interrupts are checked before and after target building. Returning early skips both
			// job logs, but the finally block still releases the counter and list files.
			bInterrupt = processInterrupt("MAKE_TARGET");
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + " processInterrupt check" +  bInterrupt );
			if ( bInterrupt )  return;
			// makeTarget returns -1 when the segment or query is missing, and that value is stored
			// and passed to allocateMas and sendToMas unchanged.
			m_iTargetCount = makeTarget();
			m_jJob.setTargetCnt(m_iTargetCount);
			bInterrupt = processInterrupt("MAKE_TARGET");
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + " processInterrupt check" + bInterrupt );
			if ( bInterrupt )  return;
			mia = getMasInfo();
			// Repeats allocation and sending until sendToMas returns something other than -1. On
			// every pass after a -1, the MAS info is refreshed first, so a retry uses the new
			// server list.
			while(bExceptionChk)
			{
				if (iMasCount == -1) {
					mia = refeshMasInfo();
					bExceptionChk = true;
				}
				allocateMas(mia, m_iTargetCount);
				iStep = 2;
				m_dListTime = new Date();
				bInterrupt = processInterrupt("MTS_SEND");
				if (bInterrupt)  return;
				// With file attachment enabled, a failed attach throws while iStep is 2, so the
				// job is logged as an MTS_SEND failure. A failed lbsFileAttach is only logged.
				if ( Config.useFileAttach() )
					if ( !processFileAttach(mia) )
						throw new Exception("attach-file sending failed");
				if ( !lbsFileAttach(mia) )
					logger.info("attach-file not exist");
					
				iMasCount = sendToMas(mia, m_iTargetCount);
				
				if (iMasCount != -1) 
					bExceptionChk = false;
			}
			m_dMasSendTime = new Date();
			setJobStatus("E");
			informService(iMasCount);
			
			String tempMasList = "";
			for(int i=0; i< mia.length; i++)
				tempMasList += mia[i];

			// The success log records the three timestamps and the index of the MAS used.
			Log.logJob(	m_jJob.getNo(), m_jJob.getResultSeq(),
			m_jJob.getType(), m_jJob.getClient(), 
			m_jJob.getSendMode(), m_jJob.getJobClass(),
			m_jJob.getChannelType(), m_jJob.getRequestTime(), 
			m_dStartTime, m_dListTime, m_dMasSendTime,
			"SUCCESS", "MTS_SEND" , m_jJob.getName(), m_jJob.getRequesterIp(),
			String.valueOf(m_iSendMasIndex));
			if ( Config.isReport() )  
				report();
			return;
				
		} catch (Exception e) {
			// On any exception the job goes to status O and the error text is kept on the job. The
			// failure is then logged twice: as a job result and in the error log.
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + getName());
			logger.error(e.toString(), e);
			bError = true;
			logger.error("", e);
			
			setJobStatus("O");
			m_jJob.setErrorMsg( e.toString() );
			sStatus = null;
			// Example: an exception thrown from writeListFile leaves iStep at 1 and logs
			// MAKE_TARGET. One from sendToMas logs MTS_SEND, with the failing MAS IP in
			// parentheses when known.
			if ( iStep == 0 || iStep == 1 ) {
				sStatus = "MAKE_TARGET";
			} else {
				sStatus = "MTS_SEND";
				if ( m_sErrorMasIp != null ) 	sStatus += "(" + m_sErrorMasIp + ")";
			}
			Log.logJob(	m_jJob.getNo(), m_jJob.getResultSeq(),
			m_jJob.getType(), m_jJob.getClient(), 
			m_jJob.getSendMode(), m_jJob.getJobClass(),
			m_jJob.getChannelType(), m_jJob.getRequestTime(), m_dStartTime, 
			m_dListTime, m_dMasSendTime,
			"FAIL", sStatus , m_jJob.getName(), m_jJob.getRequesterIp(), null );
			Log.logErr(m_jJob.getNo(), m_jJob.getResultSeq(),
			m_jJob.getType(), m_jJob.getClient(), 
			m_jJob.getSendMode(), m_jJob.getJobClass(),
			m_jJob.getChannelType(), m_jJob.getName(), m_jJob.getRequesterIp(), e, 3);
			
			sStatus	= null;
			// The service is told only when preprocess succeeded (iStep > 0).
			if (iStep > 0) 	informService(-1);
			return;
		} finally {
			// Runs on every exit path, including interrupt returns. List files are deleted
			// according to bError, and the job and other fields are nulled, so a worker's run can
			// only be used once.
			m_cnt.dec();
			m_cnt = null;
			deleteListFiles(mia, bError);
			mia = null;
			m_lsf = null;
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
	 * Make SQL and get target count and target key
	 */
	public int makeTarget() throws Exception
	{
		iConnection con = null;
		String sTmp = null;
		boolean bSegment = false;
		try {
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " +"- make target");
			// Uses the default connection only to read the segment definition; it is freed in
			// finally before any list file is written.
			con = Connector.getConnection();
			// On true, getTargetDbInfo has already filled the target DB seq, DB kind, query and
			// field-position args; the segment number and query are then also copied into job
			// args.
			bSegment = getTargetDbInfo(con);
			if (bSegment) {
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
				if (con != null) { 
					if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + " free connection"); 
					Connector.freeConnection(con); 
				}
			} catch (Exception ignored) {}
			sTmp = null;
		}
		// the list file is written after the connection has been released
		if (bSegment) { 
			int iCnt = writeListFile();
			return iCnt;
		}
		else { return -1; }
	}
	
	public void preprocess() throws Exception 
	{
		// Inserts the row that marks the start of this send into a client-specific result table.
		// Client EC, EM or EB each has its own table; any other client inserts nothing.
		iConnection con = null;
		Date dDate = null;
		String sStartDt = null;
		String sStartTm = null;
		try {
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " +m_sId + "- preprocess");
			// Date and time are formatted from one Date object so that the yyyyMMdd and HHmmss
			// parts match the same instant.
			dDate = new Date();
			sStartDt = DateUtil.dateToString("yyyyMMdd", dDate);
			sStartTm = DateUtil.dateToString("HHmmss", dDate);
	
			if (con == null) {
				con = Connector.getConnection();
			}
			if (m_jJob.getClient().equals("EC")) {
				Util.insertIntoCitibankNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm );
			} else if (m_jJob.getClient().equals("EM")) {
				Util.insertIntoNVSENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm );
			} else if (m_jJob.getClient().equals("EB")) {
				Util.insertIntoNVBILLSENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm , 0, "Y");
			}
		} catch ( Exception ex) {
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " +m_jJob.getResultSeq() + "- preprocess error");
			logger.error(ex.toString(), ex);
			throw ex;
		} finally {
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " +m_jJob.getResultSeq() + "- preprocess end");
			try { 
				if (con != null) { 
					if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " +m_jJob.getResultSeq() +"preprocess:free connection" );
					Connector.freeConnection(con); 
				} 
			} catch (Exception ignored) {}
			dDate = null;
			sStartDt = null;
			sStartTm = null;
		}
	}
	
	public int writeListFile() throws Exception 
	{
		Config.getTestMailNo();
		iConnection conTarget = null;
		iConnection con = null;
		iStatement stmt = null;
		iResultSet rs = null;
		ResultSetMetaData rsmd = null;
		StringBuffer sbTmp = null;
		String sTmp = null;
		String sRejectCd = "701";	// LIST_FILE REJECTED_CODE 
		String sFields = null;
		String sCustomerKeyFieldName = null;
		FileWriter fw = null;
		PrintWriter pw = null;
		
		try {
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + " writeListFile");
			
			// make list file
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  get target db connection : " + m_sTargetDbSeq );
			// Two connections are used. The target DB (by m_sTargetDbSeq) runs the target query,
			// and the default DB records the final target count.
			conTarget = Connector.getConnection(m_sTargetDbSeq);
			con = Connector.getConnection();
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  createStatement");
			stmt = conTarget.createStatement();
			logger.info(" - execute target query...");
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  executeQuery : " + m_sTargetQuery);
			rs = stmt.executeQuery(m_sTargetQuery);
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  getMetaData()");
			rsmd = rs.getMetaData();
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  getColumnCount()");
			int iColCnt = rsmd.getColumnCount();
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  ColumnCount : " + iColCnt);
			// set target vars
			sFields = getMetaData(iColCnt, rsmd);
			sCustomerKeyFieldName = rsmd.getColumnName(Integer.parseInt(m_jJob.getArg("_KEY_FIELD_SEQ")));
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  Fields : " + sFields);
			// write fields
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  write fields");			
			String sTemp = sFields;
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + sFields);
			sFields = getMetaField(iColCnt, rsmd);
			// for memory reduce
			rsmd = null;
			// The first execution serves only to read column metadata. It is closed and the query
			// is run again to stream the rows, so the target DB sees the query twice.
			rs.close();		
			rs = null;
			stmt.close();	
			stmt = null;
			sbTmp = null;
			// query again due to close-reopen ResultSet
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  targetQuery : " + m_sTargetQuery);
			stmt = conTarget.createStatement();
			rs = stmt.executeQuery(m_sTargetQuery);
			logger.info(" - write list file...");
			// write records
			m_sListFile = getListFileName(); 
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  ListFile : " + m_sListFile);
			// Any existing list file of the same name is overwritten; autoflush makes every
			// println reach the file.
			fw = new FileWriter(m_sListFile, false);
			pw = new PrintWriter(fw, true);
			pw.println(sTemp);
					
			int iTargetCnt = 0;
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  write records... (RealSend)");
			String  line = null;
			// Picks the column that holds the address by channel: F uses the fax field, S or T the
			// SMS field, anything else the email field. Example: channel "S" with _SMS_FIELD_SEQ
			// "3" gives column 3. The SMS and fax args are not required by getTargetDbInfo, so a
			// missing one makes parseInt throw.
			int fieldKey =  Integer.parseInt( 
							(m_jJob.getChannelType().equals("F") ? m_jJob.getArg("_FAX_FIELD_SEQ"): 
							((m_jJob.getChannelType().equals("S") || m_jJob.getChannelType().equals("T") ? m_jJob.getArg("_SMS_FIELD_SEQ"): m_jJob.getArg("_EMAIL_FIELD_SEQ")) )) );
			String resendMode = m_jJob.getArg("RESEND_TYPE");
			String testSendAddr = m_jJob.getArg("SEND_EMAIL_ADDR");
			// Each row becomes one line: a 1-based sequence number, the reject code, then every
			// column, tab-separated. Example: the second row of a three-column result gives
			// "2\t701\tv1\tv2\tv3".
			while (rs.next()) {
				line = null;
								
				for (int i = 0; i <= iColCnt; i++)
				{
					if (i == 0)
					{
						sTmp = String.valueOf(iTargetCnt+1);
						pw.print(sTmp);
						pw.print("\t");
						pw.print(sRejectCd);
						pw.print("\t");		
						continue;
					}
					// Every column except the address column is trimmed. With RESEND_TYPE "C", the
					// address column is replaced by SEND_EMAIL_ADDR for every row.
					if(fieldKey!=i){
						sTmp = rs.getString2(i).trim();
					}else{
						sTmp = resendMode.equals("C") ? testSendAddr : rs.getString2(i);
					}
					sTmp = Util.revisionValue(sTmp);
					if (i == iColCnt) {
						pw.println(sTmp);
						line += sTmp ;
					} else {
						pw.print(sTmp);
						pw.print("\t");
						line += sTmp + "  ";
					}
				
					sbTmp=null;
				}
				
				// Trace logs every 1000th row, starting with the first (count 0).
				if ( iTargetCnt % 1000 == 0 && Config.isTrace())   	    		
					logger.info("[target count : " + iTargetCnt + "] " +line);
				iTargetCnt ++;
			}
	
			logger.info(" - " + iTargetCnt + " line(s) written"); 
			// The written row count is stored for the job before it is returned. An empty result
			// still leaves a file holding only the header, and returns 0.
			Util.updateTargetCnt(con, m_jJob.getClient(), m_jJob.getNo(), m_jJob.getResultSeq(), iTargetCnt);
			return iTargetCnt;
		} finally {
			try { 
				if (rs != null) { 
					if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  rs.close()"); 
					rs.close(); 
				} 
			} catch (Exception ignored) {}
			try { 
				if (stmt != null) { 
					if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  stmt.close()"); 
					stmt.close(); 
				} 
			} catch (Exception ignored) {}
			try { 
				if (conTarget != null) { 
					if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  free target db connection"); 
					Connector.freeConnection(m_sTargetDbSeq, conTarget); 
				} 
			} catch (Exception ignored) {}
			try { 
				if (con != null) { 
					if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  free target db connection"); 
					Connector.freeConnection(con); 
				} 
			} catch (Exception ignored) {}
			rs = null;
			stmt = null;
			try { 
				if (pw != null) { 
					if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  close PrintWriter"); 
					pw.close(); 
				} 
			} catch (Exception ignored) {}
			try { 
				if (fw != null) { 
					if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  close FileWriter"); 
					fw.close(); 
				} 
			} catch (Exception ignored) {}
			pw = null;
			fw = null;
			rsmd = null;
			sbTmp = null;
			sTmp = null;
			sFields = null;
		}
	}
	
    /**
     * Returns the column labels upper-cased and tab-separated, with no trailing tab; for example,
     * labels "id" and "email" give "ID\tEMAIL".
     */
    protected String getMetaField( int iColCnt, ResultSetMetaData rsmd) throws SQLException
    {
    	StringBuffer sbTmp = new StringBuffer();
    	for (int i = 1; i <= iColCnt; i++) {
    		String sTmp = rsmd.getColumnLabel(i).toUpperCase();
    		sbTmp.append(sTmp);
    		if (i < iColCnt)
    			sbTmp.append("\t");
    	}
    	return sbTmp.toString();
    }

   
	/**
	 * Runs three lookups on the caller's connection, which the caller frees. The lookups are: the
	 * segment's DB and SQL parts, the resend condition SQL, and the column position of each
	 * semantic field.
	 */
	public boolean getTargetDbInfo(iConnection _con) throws SQLException 
	{
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String sFieldKey = null;
		String sFieldSeq = null;
		String sQuery = null;
		String sSqlHead = null;
		String sSqlBody = null;
		String sSqlTail = null;
		String sResendType = null;
		String sQuerySeq = null;
		StringBuffer sbTargetQuery = null;
	
		try {
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + " getTargetDbInfo");
			// get target query	
			sQuery = "select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND from NVSEGMENT A, NVDBINFO B where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=? ";
			pstmt = _con.prepareStatement(sQuery);
			pstmt.setInt(1, m_jJob.getSegmentNo());
			rs = pstmt.executeQuery();
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  rs.next()");
			// No segment row means no target, and false is returned without reading further.
			if (rs.next()) {
				m_sTargetDbSeq = rs.getString2(1).trim();
				sSqlHead = rs.getString2(2).trim();
				sSqlBody = rs.getString2(3).trim();
				sSqlTail = rs.getString2(4).trim();
				m_sTargetDbKind = rs.getString2(5).trim();
			} else {
				return false;
			}
			rs.close(); rs = null;
			pstmt.close(); pstmt = null;
			
			sResendType = m_jJob.getArg("RESEND_TYPE");
			sQuerySeq = m_jJob.getArg("QUERY_SEQ");
			// The condition row is chosen by job number, RESEND_TYPE and QUERY_SEQ; QUERY_SEQ must
			// parse as an int or NumberFormatException is thrown.
			sQuery = "select FROMSQL, WHERESQL, CND_VALUE from NVCNDSQL where ECARE_NO=? and SENDING_MODE=? and QUERY_SEQ=?";
			pstmt = _con.prepareStatement(sQuery);
			pstmt.setInt(1, m_jJob.getNo());
			pstmt.setString(2, sResendType);
			pstmt.setInt(3, Integer.parseInt(sQuerySeq));
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// Assembles head, FROMSQL, body and WHERESQL separated by spaces, followed
				// directly by the tail. For RESEND_TYPE "G", CND_VALUE is appended after the tail.
				sbTargetQuery = new StringBuffer().append(sSqlHead).append(" ").
												append(rs.getString(1)).append(" ").
												append(sSqlBody).append(" ").
												append(rs.getString(2)).append(sSqlTail);
				if(sResendType.equals("G")) sbTargetQuery.append(rs.getString(3));
				m_sTargetQuery = sbTargetQuery.toString();
			}
			// Line breaks are turned into spaces so that the query is a single line in logs and
			// job args. A query left empty after trimming means no target.
			m_sTargetQuery = m_sTargetQuery.replace('\r',' ').replace('\n', ' ').trim();
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  TargetQuery : " + m_sTargetQuery);
			if(m_sTargetQuery.equals("")) return false;
			rs.close(); rs = null;
			pstmt.close(); pstmt = null;
			
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  prepateStatement : select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
			pstmt = _con.prepareStatement("select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  setInt(1," + m_jJob.getSegmentNo() + ")");
			pstmt.setInt(1, m_jJob.getSegmentNo());
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  executeQuery");
			rs = pstmt.executeQuery();
	
			boolean bKey = false;
			boolean bEmail = false;
			boolean bName = false;
			if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  while rs.next()");
			// Maps field keys to job args: K to key, E to email, N to name, S to SMS and F to fax.
			// If a key repeats, the later row's position wins.
			while(rs.next()) {
				sFieldKey = rs.getString2(1).trim(); if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "   FIELD_KEY : " + sFieldKey);
				sFieldSeq = rs.getString2(2).trim(); if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "   FIELD_SEQ : " + sFieldSeq);
				if (sFieldKey.equals("K")) {
					m_jJob.setArg("_KEY_FIELD_SEQ", sFieldSeq);
					bKey = true;
				} else if (sFieldKey.equals("E")) {
					m_jJob.setArg("_EMAIL_FIELD_SEQ",  sFieldSeq);	
					bEmail = true;
				}else if (sFieldKey.equals("N")) {
					m_jJob.setArg("_NAME_FIELD_SEQ",  sFieldSeq);	
					bName = true;
				}else if (sFieldKey.equals("S")) {
					m_jJob.setArg("_SMS_FIELD_SEQ",  sFieldSeq);
				}else if (sFieldKey.equals("F")) {
					m_jJob.setArg("_FAX_FIELD_SEQ",  sFieldSeq);
				}
			}
			// The key, email and name positions are mandatory; a missing one fails the whole job
			// with an SQLException.
			if (!bKey) throw new SQLException("key field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			if (!bEmail) throw new SQLException("email field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			if (!bName) throw new SQLException("name field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			return true;
		} finally {
			try { 
				if (rs != null) { 
					if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  rs.close()"); 
					rs.close(); 
				} 
			} catch (Exception ignored) {}
			try { 
				if (pstmt != null) { 
					if (Config.isTrace()) logger.info( "[" + this.getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + "  pstmt.close()"); 
					pstmt.close(); 
				} 
			} catch (Exception ignored) {}
			rs = null;
			pstmt = null;
			sFieldKey = null;
			sFieldSeq = null;
			// Only the local reference is cleared here; the connection itself is released by
			// makeTarget.
			_con = null;
			sSqlHead = null;
			sSqlBody = null;
			sSqlTail = null;
		}
	}
		
}
