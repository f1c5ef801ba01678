/*
 * Turns one real-time accept job into a tab-separated list file and passes it to the sending
 * servers, running as its own worker thread. run drives the sequence: it marks the job waiting and
 * checks for interrupts. makeTarget then calls getTargetDbInfo to build the query and loads test
 * users when needed, and writeListFile streams the query rows into the file. run then allocates
 * servers, attaches files, sends and logs the result. The methods share state through inherited
 * fields such as m_jJob, m_sTargetQuery, m_saTestUser, m_iChannelFieldIndex and m_sListFile. The
 * constructors increment the counter and run's finally block decrements it and nulls the fields,
 * so each instance serves a single run.
 */
package com.ralbefen.lts.worker;

import com.ralbefen.common.sql.iConnection;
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
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class IFAcceptJobWorker extends Worker{
	
	static Logger logger = Logger.getLogger(IFAcceptJobWorker.class);
	
	/**
	 * Copies the job, counter and spool file, builds the thread name, and derives the schedule,
	 * real-send and EM flags from the job. When the reject manager is enabled it loads the
	 * client's reject table once, and writeListFile later checks each address against it.
	 */
	public IFAcceptJobWorker(Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception
	{
		m_jJob = _job;
		m_cnt = _cnt;
		m_lsf = _lsf;
		String name;
		// The name prefix is "0" for client EM, otherwise "R" or "N" by job type, and "S" for any
		// other type.
		name = "EM".equals(m_jJob.getClient()) ? (name = "0") : "R".equals(m_jJob.getType()) ? (name = "R") : "N".equals(m_jJob.getType()) ? (name = "N") : (name = "S");
		// Appends the client and the result sequence from character 11 onward, so the sequence
		// text must be at least 11 characters or substring throws. For example, client EM with
		// sequence 123456789012345 gives "0EM2345".
		name += (m_jJob.getClient() + String.valueOf(m_jJob.getResultSeq()).substring(11));
		setName(name);
		m_alTmpRejectList = new ArrayList();

		// A null spool file means no recovery file is used.
		if(m_lsf == null){
			m_bUseRecoverFile = false;
		}else{
			m_bUseRecoverFile = true;
		}

		// Here types S and N both count as scheduled, while the id-based constructor treats only S
		// as scheduled.
		m_bSchedule = m_jJob.getType().equals("S")?true:m_jJob.getType().equals("N");
		m_bRealSend = m_jJob.getSendMode().equals("R")?true:false;
		m_bEM = m_jJob.getClient().equals("EM")?true:false;

		if(Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] job type : " + m_jJob.getType());
		if(Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] client : " + m_jJob.getClient());
		if(Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] send mode : " + m_jJob.getSendMode());
		if(Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] campaign(ecare) class : " + m_jJob.getJobClass());
		if(Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] channel type : " + m_jJob.getChannelType());	

		// Status W marks the job as waiting before run starts.
		m_jJob.setStatus("W");

		// Only this constructor fills m_htTmpRejectTable; the id-based constructor leaves it
		// unset.
		if (Config.useRejectManager()) {
			logger.info("* RejectList make Start...");
			m_htTmpRejectTable = getRejectTable(m_jJob.getClient());
		}
		logger.info("* RejectList make End...");

		// Paired with m_cnt.dec() in run's finally block, so the counter tracks workers that were
		// created but have not finished.
		m_cnt.inc();
	}
	
	
	/**
	 * Alternative constructor that takes an id and names the thread from the job's tid. It does
	 * not build a reject list or reject table, and it treats only type S as a scheduled job.
	 */
	public IFAcceptJobWorker(String id, Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception
	{
		setName("IFAJW" + _job.getTid());
		m_sId = id;
		m_jJob = _job;
		m_cnt = _cnt;
		m_lsf = _lsf;

		if(m_lsf == null){
			m_bUseRecoverFile = false;
		}else{
			m_bUseRecoverFile = true;
		}

		m_bSchedule = m_jJob.getType().equals("S");
		m_bRealSend = m_jJob.getSendMode().equals("R");
		m_bEM = m_jJob.getClient().equals("EM");
		
		if(Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] job type : " + m_jJob.getType());
		if(Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] client : " + m_jJob.getClient());
		if(Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] send mode : " + m_jJob.getSendMode());
		if(Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] campaign(ecare) class : " + m_jJob.getJobClass());	
		if(Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] channel type : " + m_jJob.getChannelType());			

		m_jJob.setStatus("W");
		m_cnt.inc();
	}
	
	
	public void run()
	{
        MtsInfo mia[] = null;
        boolean bInterrupt = false;
        boolean bError = false;
        // The step value records progress: 0 before work starts, 1 while the target list is built,
        // and 2 once servers are allocated. The catch block uses it to choose the failure status
        // text and to decide whether to notify the service again.
        int iStep = 0;
        
        try {
        	m_dStartTime = new Date();
        	if(Config.isTrace())
        		logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + " iStep 1");
            iStep = 1;
            if(Config.isTrace())
            	logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + " setJobStatus: W");
            // The job is set to W and the service is told with -1 before any target work begins.
            setJobStatus("W");
            informService(-1);

            // check interrupt
            bInterrupt = processInterrupt("MAKE_TARGET");
            if(Config.isTrace())
            	logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + " processInterrupt check_1 : " + bInterrupt);
			// An early return still passes through the finally block, so the counter is
			// decremented and the list files are cleaned up.
			if (bInterrupt) return;
			
			// makeTarget writes the list file and returns the number of lines written, which
			// becomes the job's target count.
			m_iTargetCount = makeTarget();
			m_jJob.setTargetCnt(m_iTargetCount);
			
			// Checked again after the list is written, so an interrupt raised during target
			// building stops the job before any sending.
			bInterrupt = processInterrupt("MAKE_TARGET");
			if(Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + " processInterrupt check_2 : " + bInterrupt);
			if (bInterrupt) return;
			
            mia = getMasInfo();
            allocateMas(mia, m_iTargetCount);
            // The step moves to 2 only after allocation, so a failure in getMasInfo or allocateMas
            // is still reported as MAKE_TARGET.
            iStep = 2;
            m_dListTime = new Date();
            bInterrupt = processInterrupt("MTS_SEND");
            if (bInterrupt) return;
            // When file attachment is configured, a failed attachment throws and the job fails at
            // step 2; a false result from lbsFileAttach is only logged.
            if(Config.useFileAttach())
	            if(!processFileAttach(mia)) throw new Exception("attach-file sending failed");
            if(!lbsFileAttach(mia))
            	logger.info("attach-file not exist");
            
            // send to each MTAS
            int iMasCount = sendToMas(mia, m_iTargetCount);
            m_dMasSendTime = new Date();
            // Status E and the end time are set only after sendToMas returns, and the service is
            // then told how many servers received the job.
            setJobStatus("E");
            m_jJob.setEndTime( DateUtil.dateToString("yyyyMMddHHmm", new Date()) );
            informService(iMasCount); // 성공.
            String tempMasList = "";            
            for(int i=0;i<mia.length;i++){            	
            	tempMasList += mia[i];
            }            
            // The success record includes the start, list and send timestamps and the index of the
            // last server used.
            Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(),
                       m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getRequestTime(), 
                       m_dStartTime, m_dListTime, m_dMasSendTime, "SUCCESS", "MTS_SEND", m_jJob.getName(), m_jJob.getRequesterIp(), String.valueOf(m_iSendMasIndex) );

            // A report is produced only for a scheduled, real-send job when reporting is enabled.
            if(m_bSchedule && m_bRealSend){
				if (Config.isReport()) {
					report();
				}
            }
        } catch (Exception e) {
        	// First marks the accept row for this service id, sequence and result sequence as "O"
        	// on its own connection. Errors from that update are logged and not rethrown, so the
        	// remaining failure handling still runs.
        	logger.error(e.toString(), e);
        	iConnection con = null;
        	try{
	        	con = Connector.getConnection();
	        	Util.updateECRealIFAccept(con, m_jJob.getArg("_SVC_ID"), m_jJob.getArg("_SEQ"), m_jJob.getResultSeq(), "O");
	        } catch (Exception ep){
	        	logger.error("error update fail!!! ", ep);
	        } finally {
	        	// Errors while freeing the connection are ignored so they cannot hide the original
	        	// exception.
	        	try{
					if (con != null) {
		        		Connector.freeConnection(con);
		        	}
		        } catch (Exception ep2){
		        }
	        }
            bError = true;
            logger.error("",e);
            setJobStatus("O");
            m_jJob.setErrorMsg(e.toString());
            
            String sStatus = null;
            // The failure stage follows the step value; for example, an error during sending with
            // m_sErrorMasIp set is logged as MTS_SEND followed by that address in parentheses.
            if(iStep==0 || iStep==1){
                sStatus = "MAKE_TARGET";
            }else{
                sStatus = "MTS_SEND";
                if(m_sErrorMasIp != null){
                    sStatus = sStatus + "(" + m_sErrorMasIp + ")";
                }
            }
            Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(),
                       m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getRequestTime(), 
                       m_dStartTime, m_dListTime, m_dMasSendTime, "FAIL", sStatus, m_jJob.getName(), m_jJob.getRequesterIp(), null );
            Log.logErr(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(),
                       m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getName(), m_jJob.getRequesterIp(),e, 3);
            sStatus = null;

            // iStep is set to 1 before the first notification, so the -1 notice is repeated only
            // when the failure came after that point.
            if (iStep > 0) {
                informService(-1); // 실패.
            }
        } finally {
            // Runs on success, failure and interrupt alike. deleteListFiles gets the error flag so
            // it can treat a failed job's files differently, and the instance fields are nulled
            // afterward, so the worker cannot be run again.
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
			counter.dec();
        }
    }
	
	
	/**
	 * Uses one connection to load the target query and, when needed, the test users, and frees it
	 * before writeListFile opens its own connections. Returns the number of lines written to the
	 * list file.
	 */
	public int makeTarget() throws Exception{

		iConnection con = null;
        try {
        	
        	if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "- make target");
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  +" get connection");
            con = Connector.getConnection();
            if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + " get connection ok");
            // getTargetDbInfo returns false only when the built query is empty; otherwise the
            // segment number and query are stored as job arguments.
            boolean bSegment = getTargetDbInfo(con);
			if (bSegment) {
				m_jJob.setArg("_SEGMENT_NO", String.valueOf(m_jJob.getSegmentNo()));
				m_jJob.setArg("_SEGMENT_QUERY", m_sTargetQuery);
				logger.info(" - target db seq : " + m_sTargetDbSeq);
				logger.info(" - target db kind : " + m_sTargetDbKind);
				logger.info(" - target query : " + m_sTargetQuery);
			}

			// test send or dev mode: read test users.
			if(!m_bRealSend || Config.useDevMode()){
				getTestUser(con);
			}
		} finally{
			try{
				if (con != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + " free connection");
	        		Connector.freeConnection(con);
	        	}
			} catch(Exception e){}

		}
        // Runs after the connection is released, so no connection is held while the query result
        // is written.
        int iCnt = writeListFile();

		return iCnt;
	}


	public void preprocess() throws Exception
	{
		// do nothing
	}

	/**
	 * create list file
	 * return : target count
	 */
	public int writeListFile() throws Exception{

		// In test send, writing stops once the line count reaches this number times the number of
		// test users.
		int iTestMailNo = Config.getTestMailNo();
		iConnection conTarget = null;
		iConnection con=null;
		iStatement stmt = null;
		iResultSet rs = null;
		ResultSetMetaData rsmd = null;
		String sTmp = null;
		// 701 is the default reject code for each row; 999 marks an address found in the reject
		// table.
		String sRejectCd = "701";
		String sFields = null;
		String sTmpEmail = null;
		FileWriter fw = null;
		PrintWriter pw = null;

		try{
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + " writeListFile");
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  +"  get target db connection : " + m_sTargetDbSeq);
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "Connector.getConnection(1) start");
            // Two connections are opened: conTarget runs the target query and con stores the final
            // target count. The finally block frees conTarget with the overload that takes
            // m_sTargetDbSeq.
            conTarget = Connector.getConnection();
            con = Connector.getConnection();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "Connector.getConnection(1) end");

			// execute query & write data
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  +"  createStatement");
			stmt = conTarget.createStatement();
			logger.info(" - execute target query...");
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  +"  executeQuery : " + m_sTargetQuery);
			rs = stmt.executeQuery(m_sTargetQuery);
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  getMetaData()");
			rsmd = rs.getMetaData();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  +"  getColumnCount()");
			int iColCnt = rsmd.getColumnCount();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  ColumnCount : " + iColCnt);
			// The header line comes from the result set's metadata and is written as the first
			// line of the file.
			sFields = getMetaData(iColCnt, rsmd);
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  Fields : " + sFields);

			// open list file
			logger.info(" - write list file...");
			m_sListFile = getListFileName();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  ListFile : " + m_sListFile);
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  construct FileWriter");
			// Opened with append set to false, so any earlier list file with the same name is
			// overwritten.
			fw = new FileWriter(m_sListFile, false);
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  construct PrintWriter");
			pw = new PrintWriter(fw, true);

			// write fields
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  write fields");
			pw.println(sFields);
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + sFields);

			// write records
			int iTargetCnt = 0;
			if (m_bRealSend) { //Service Send

				logger.info("* RejectList Make Start : "+DateUtil.dateToString("yyyy-MM-dd HH:mm:ss",new Date()));
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  write records... (RealSend)");
				int testTarget = 0;

				while(rs.next()){

					// reject manager
					sRejectCd = "701";

					// _EMAIL_FIELD_SEQ is set to 12 by getTargetDbInfo, which is RECEIVER_EMAIL in
					// the select list. parseInt throws if the argument is missing or not numeric.
					sTmp = m_jJob.getArg("_EMAIL_FIELD_SEQ");
					m_iChannelFieldIndex = Integer.parseInt(sTmp);

					sTmpEmail = rs.getString(m_iChannelFieldIndex).trim();

					if(Config.useRejectManager()){
						// With reject-from-DB enabled, addresses are checked only when the job's
						// _REJECT_FROM_DB argument is Y, and otherwise every row keeps 701. With
						// it disabled, the table is checked only if it was loaded.
						if(Config.useRejectFromDB() && m_jJob.getArg("_REJECT_FROM_DB").equalsIgnoreCase("Y")){
							if(m_htTmpRejectTable.contains(sTmpEmail)){
								sRejectCd = "999";
							}
						}else if (!Config.useRejectFromDB()){
							if((m_htTmpRejectTable != null) && m_htTmpRejectTable.contains(sTmpEmail)){
								sRejectCd = "999";
							}
						}
					}
		
					String line = null;

					// Index 0 writes the prefix and indexes 1 to iColCnt read the 1-based JDBC
					// columns. For example, with three columns the first unrejected row is written
					// as "1", 701, then the three values, separated by tabs.
					for(int i=0; i<=iColCnt; i++){

						if(i == 0){ // rownum & reject flag
							sTmp = String.valueOf(iTargetCnt+1);
							pw.print(sTmp); pw.print("\t");
							pw.print(sRejectCd); pw.print("\t");
						}else{ // result fields
							// Each value is trimmed, passed through Util.revisionValue, and then
							// DES-encrypted when list encryption is on.
							sTmp = rs.getString2(i).trim();
							sTmp = Util.revisionValue(sTmp);
							if (Config.useEncryptList()) {
								sTmp = Util.getDesEncryptedString(sTmp);
							}

							// devmode
							if(Config.useDevMode() && i == m_iChannelFieldIndex){
								sTmp = getTestEmail(testTarget++);
								if(testTarget >= m_saTestUser.length)
									testTarget = 0;
							}

							// last column ends the line
							if (i == iColCnt){ pw.println(sTmp);  line+=sTmp;
							} else {           pw.print(sTmp);    pw.print("\t"); line+=(sTmp+"  ");
							}
						}
					}
					
					// The count is checked before it is incremented, so the file is flushed after
					// rows 1, 1001, 2001 and so on.
					if(((iTargetCnt)%1000)==0){
						pw.flush();
						if(Config.isTrace()) logger.info("[target count : " +(iTargetCnt)+ "] "+line);
					}

					iTargetCnt++;
				}
				logger.info("* RejectList Make End : "+DateUtil.dateToString("yyyy-MM-dd HH:mm:ss",new Date()));

			} else { // Test Send

				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  write records... (TestSend)");
				// The test branch does not parse _EMAIL_FIELD_SEQ, so this check relies on the
				// value m_iChannelFieldIndex already holds.
				if(m_iChannelFieldIndex > iColCnt) // check channel col
					throw new Exception("invalid field index '"+m_iChannelFieldIndex+"', which is bigger than target column count '"+iColCnt+"'");

				while(rs.next()){
					// Each source row produces one line per test user, with the channel column
					// replaced by that user's address. In this branch encryption is applied before
					// revisionValue, the reverse of the real-send order.
					for(int i=0; i<m_saTestUser.length; i++){
						for(int j=0; j<=iColCnt; j++){
							// rownum
							if(j==0){
								sTmp = String.valueOf(iTargetCnt+1);
								pw.print(sTmp); pw.print("\t");
								pw.print(sRejectCd); pw.print("\t");
							}
							else{
								sTmp = (j == m_iChannelFieldIndex) ?
											m_saTestUser[i] :
											rs.getString2(j).trim();
								if (Config.useEncryptList()) {
									sTmp = Util.getDesEncryptedString(sTmp);
								}
								sTmp = Util.revisionValue(sTmp);
								if (j==iColCnt) pw.println(sTmp);
								else {pw.print(sTmp); pw.print("\t");}
							}
						}

						if(((iTargetCnt)%1000)==0 ) pw.flush();
						iTargetCnt++;
					}
					// Checked after all of a row's test users are written, so the count is always
					// a multiple of the number of test users. For example, with 3 users and a
					// limit of 2, two source rows give 6 lines.
					if(iTargetCnt >= iTestMailNo*m_saTestUser.length){
						break;
					}
				}
				pw.flush();
			}

			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  " + iTargetCnt + " line(s) written");
			logger.info(" - " + iTargetCnt + " line(s) written");

			// Stores the number of lines written, not counting the header, against the client, job
			// number and result sequence.
			Util.updateTargetCnt(con, m_jJob.getClient(), m_jJob.getNo(), m_jJob.getResultSeq(), iTargetCnt);

			return iTargetCnt;
            
		} finally {
			try {if (rs != null) { if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  rs.close()"); rs.close();}} catch (Exception e) {}

			// In test-send mode resetRowCount runs on the statement before it is closed.
			if(stmt != null && !m_bRealSend){ // TestSend Mode
				resetRowCount(stmt);
			}

			try {if (stmt != null) { if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  stmt.close()"); stmt.close();}} catch (Exception e) {}
			try {if (conTarget != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  free target db connection"); Connector.freeConnection(m_sTargetDbSeq, conTarget);}} catch (Exception e) {}
			try {if (con != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  free target db connection"); Connector.freeConnection(con);}} catch (Exception e) {}
			rs = null; stmt = null;
            
			// The writers are closed after the database resources, and each close swallows its own
			// error so the remaining cleanup still runs.
			try {if (pw != null) { if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  close PrintWriter"); pw.close();}} catch (Exception e) {}
			try {if (fw != null) { if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  close FileWriter"); fw.close();}} catch (Exception e) {}
            fw = null; pw = null;
            
			rsmd = null;
			sTmp = null;
			sFields = null;
		}
	}


	/**
	 * Get target db information.
	 */
	public boolean getTargetDbInfo(iConnection _con) throws SQLException
	{
		// Builds a fixed query on NVREALTIMEACCEPT for this job's service id and result sequence,
		// limited to rows with SEND_FG H or T. Single quotes in the service id are doubled, and a
		// null argument becomes the text "null" through String.valueOf. The query text built here
		// is never empty, so the method returns true unless an exception is thrown.
		try{
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + " getTargetDbInfo");

			// The database kind is taken from the configured server name in upper case.
			m_sTargetDbKind = Config.getDbServer().toUpperCase();

			// build target query (quotes in the service id are escaped)
			m_sTargetQuery = new StringBuffer()
						.append(" SELECT UMS_CHANNEL_TYPE, CHANNEL, SVC_ID, SEQ, RESULT_SEQ, TMPL_TYPE, RECEIVER_TYPE, ")
						.append("        SECU_YN, SECU_KEY, RECEIVER_ID, RECEIVER_NM, RECEIVER_EMAIL, ")
						.append("        SENDER_NM, SENDER_EMAIL, SUBJECT, SLOT1, SLOT2, ATTACH_COUNT, ATTACH_PATH1, ")
						.append("        ATTACH_PATH2, ATTACH_PATH3, SECURITY_PATH ")
						.append(" FROM NVREALTIMEACCEPT ")
						.append(" WHERE SVC_ID = '").append(String.valueOf(m_jJob.getArg("_SVC_ID")).replace("'", "''")).append("' ")
						.append("      AND ( SEND_FG = 'H' OR  SEND_FG = 'T' )")
						.append("      AND RESULT_SEQ = ").append(m_jJob.getResultSeq())
						.toString();
			// Line breaks are replaced with spaces so the query reaches the database and the log
			// as a single line.
			m_sTargetQuery = m_sTargetQuery.replace('\r',' ').replace('\n',' ').trim();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + "  TargetQuery : " + m_sTargetQuery);
			if(m_sTargetQuery.equals("")) return false;
				// This runs whenever the query is non-empty; despite the indentation it is not
				// part of the if.
				m_sTargetQuery = m_sTargetQuery + Config.getSqlOption0();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "  + " TargetQuery(modified) : " + m_sTargetQuery);

			// 고정된 Field Sequence.
			m_jJob.setArg("_KEY_FIELD_SEQ", "10");
			m_jJob.setArg("_EMAIL_FIELD_SEQ", "12");
			m_jJob.setArg("_NAME_FIELD_SEQ", "11");
		} finally{
			// Clearing the parameter affects only the local reference; makeTarget still frees the
			// connection it passed in.
			_con = null;
		}
		return true;
	}
}
