/*
 * Runs one send job as a worker thread: it loads the job's settings from the database, builds a
 * target query, writes the matching recipients to a tab-separated list file, and hands that file
 * to the MTS/MAS servers. run drives the steps in order: preprocess, makeTarget (which uses
 * getTargetDbInfo and writeListFile), then a MAS allocation and send loop. Job data flows through
 * the shared m_jJob object, whose arguments (field sequences, customer keys, divide settings) are
 * written by the database readers and read by the later steps. A Counter passed in is incremented
 * when the worker is built and decremented when run ends, and run clears the worker's fields in
 * its finally block, so a worker runs once. The target query is rewritten for e-care resends and
 * interface jobs so that only the requested customers or message keys are selected.
 */
package com.ralbefen.lts.worker.sssecurity;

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

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Builds on Worker, whose fields (m_jJob, m_cnt, m_lsf, the m_b* flags, timing fields, list file
 * path) are filled here and read by the steps of run.
 */
public class EcareIFResendJobWorker extends Worker {
	static Logger logger = Logger.getLogger(EcareIFResendJobWorker.class);
	/**
	 * Set only in getTargetDbInfo, and only when dynamic target mode is on, from the segment's
	 * DYNAMIC_YN column being "Y"; when true an e-care resend query is cut at its first WHERE.
	 */
	private boolean				m_bTargetDynamic	= false;

	/**
	 * Prepares a worker for a job without an id; the job is marked "W", the reject list is loaded
	 * when the reject manager is on, and the shared counter is incremented as the last step, so it
	 * only counts workers whose constructor finished.
	 */
	public EcareIFResendJobWorker(Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {
		super();
		m_jJob 			= _job;
		m_cnt 			= _cnt;
		m_lsf			= _lsf;
		
		// Starts empty so the field is never null when the reject manager is off and getRejectList
		// is not called.
		m_alTmpRejectList = new ArrayList<>();
		
		// A recover spool file is used exactly when one was passed in.
		if(m_lsf == null) {
			m_bUseRecoverFile = false;
		} else {
			m_bUseRecoverFile = true;
		}

		// Flags read later: type "S" marks a scheduled job, send mode "R" a real send (anything
		// else is a test send), and client "EM" a campaign rather than an e-care job.
		m_bSchedule		= m_jJob.getType().equals("S");
		m_bRealSend		= m_jJob.getSendMode().equals("R");
		m_bEM			= m_jJob.getClient().equals("EM");
		
		if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"job type : "+m_jJob.getType());
		if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"client : "+m_jJob.getClient());
		if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"send mode : "+m_jJob.getSendMode());
		if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"campaign(ecare) class : "+m_jJob.getJobClass());
		if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"channel type : "+m_jJob.getChannelType());
		
		// set job status to wait
		m_jJob.setStatus("W");
		
		// If getRejectList throws, the exception leaves the constructor before m_cnt.inc, so the
		// counter stays unchanged.
		if(Config.useRejectManager()) {
			logger.info("* RejectList make Start...");
			m_alTmpRejectList = getRejectList(m_jJob.getClient());
		}
		logger.info("* RejectList make End...");
		
		// Paired with m_cnt.dec in the finally block of run; a worker that is built but never run
		// leaves the count raised.
		m_cnt.inc();
	}

	/**
	 * Same setup as the other constructor, but it also records the given id (used in preprocess
	 * trace output) and does not build a reject list.
	 */
	public EcareIFResendJobWorker(String id, Job _job, Counter _cnt, LimitSpoolFile _lsf)  throws Exception {
		super();
		m_sId 			= id;
		m_jJob 			= _job;
		m_cnt 			= _cnt;
		m_lsf			= _lsf;
		
		if(m_lsf == null) {
			m_bUseRecoverFile = false;
		} else {
			m_bUseRecoverFile = true;
		}

		m_bSchedule		= m_jJob.getType().equals("S");
		m_bRealSend		= m_jJob.getSendMode().equals("R");
		m_bEM			= m_jJob.getClient().equals("EM");
		
		if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"job type : "+m_jJob.getType());
		if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"client : "+m_jJob.getClient());
		if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"send mode : "+m_jJob.getSendMode());
		if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"campaign(ecare) class : "+m_jJob.getJobClass());
		if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"channel type : "+m_jJob.getChannelType());
		
		// set job status to wait
		m_jJob.setStatus("W");
		
		// Incremented last, matching the decrement in run.
		m_cnt.inc();
	}

	/**
	 * Executes the job end to end and never throws: any exception marks the job "O", records the
	 * error message, and logs a FAIL row whose stage depends on iStep. iStep is 0 before
	 * preprocess finishes, 1 while the target list is built, and 2 once the first MAS allocation
	 * has been done, so a failure in attachment sending or sendToMas is logged as MTS_SEND, with
	 * the failing MAS address when one was recorded.
	 */
	@Override
	public void run()  {
		MtsInfo[] 		mia				= null;
		boolean			bInterrupt 		= false;
		int 			iStep			= 0;
		boolean         isError         = false;

		try	{
			// Start time is taken before preprocess so the job log covers the database lookups
			// too.
			m_dStartTime = new Date();

			preprocess();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" iStep 1");
			iStep = 1;

			// make target list file and set MTS list
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" setJobStatus: W");

			// Status is set to "W" again after preprocess, before any long work starts.
			setJobStatus("W");

			informService(-1);
			// An interrupt is checked before and after the target list is built and again before
			// sending; returning here still runs the finally block, which releases the counter.
			bInterrupt = processInterrupt("MAKE_TARGET");
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" processInterrupt check"+bInterrupt);
						
			// check interrupt
			if(bInterrupt) {
				return;
			}
			
			// Becomes -1 when getTargetDbInfo finds no target query; that value is passed on to
			// allocateMas and sendToMas unchanged.
			m_iTargetCount = makeTarget();

			bInterrupt = processInterrupt("MAKE_TARGET");
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" processInterrupt check"+bInterrupt);
			if(bInterrupt) {
				return;
			}

			// allocate MTS
			mia = getMasInfo();
			
			// retry with refreshed MAS info while sending to MAS fails
			int iMasCount = 0;
			// iMasCount starts at 0, so the first pass uses the MAS list from getMasInfo; only
			// after sendToMas returns -1 does the next pass call refeshMasInfo and allocate again.
			boolean bExceptionChk = true;
			while(bExceptionChk) {
				if(iMasCount == -1) {
					mia = refeshMasInfo();
					bExceptionChk = true;
				}			
				
				// Allocation is redone on every pass because the MAS list may have changed after a
				// refresh.
				allocateMas(mia, m_iTargetCount);
				iStep = 2;
				m_dListTime = new Date();

				bInterrupt = processInterrupt("MTS_SEND");
				if(bInterrupt) {
					return;
				}

				// A failed attachment transfer is fatal only when file attaching is enabled in
				// Config; the lbsFileAttach result is only logged.
				if(Config.useFileAttach()) {
					if(!processFileAttach(mia)) {
						throw new Exception("attach-file sending failed");
					}
				}
				
				if(!lbsFileAttach(mia)) {
					logger.info("attach-file not exist");
				}				
				
				
				// The loop repeats for as long as sendToMas returns -1, with no retry limit in
				// this method.
				iMasCount = sendToMas(mia, m_iTargetCount);
				if(iMasCount != -1) { bExceptionChk = false; }
			}
			
			// Send time is only recorded once a send attempt has succeeded.
			m_dMasSendTime = new Date();

			// set success status
			setJobStatus("E");

			// On success the informing service receives the value returned by sendToMas; failures
			// and the initial call pass -1.
			informService(iMasCount);

			// log success job
			String tempMasList = "";
			for(int i=0; i<mia.length; i++) {
				tempMasList += mia[i];
			}
			// The last argument records m_iSendMasIndex, which the failure log leaves as null.
			Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(),
						m_jJob.getRequestTime(), m_dStartTime, m_dListTime, m_dMasSendTime, "SUCCESS", "MTS_SEND", m_jJob.getName(), m_jJob.getRequesterIp(), String.valueOf(m_iSendMasIndex));

			// make report
			if(m_bSchedule && m_bRealSend && Config.isReport()) {
				// Reports are produced only for scheduled real sends with reporting turned on in
				// Config.
				report();
			}
		} catch(Exception e) {
			// isError stops the finally block from deleting the list files, so they remain after a
			// failure.
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+ getName());
			logger.error(e.toString(), e);
			isError = true;

			logger.error("", e);

			// set job status to terr
			setJobStatus("O");
			// The job keeps the exception text so later readers of the job can see why it failed.
			m_jJob.setErrorMsg(e.toString());

			// Example: an exception from allocateMas on its first pass happens while iStep is
			// still 1, so it is logged as MAKE_TARGET, while the same exception on a later pass
			// (iStep 2) is logged as MTS_SEND.
			String sStatus 	= null;
			// log the error
			if(iStep == 0 || iStep == 1) {
				sStatus = "MAKE_TARGET";
			} else {
				sStatus = "MTS_SEND";
				if (m_sErrorMasIp != null) {
					sStatus += ("(" + m_sErrorMasIp + ")");
				}
			}

			// Both the job log and the error log receive the failure; the job log gets the stage
			// text built above.
			Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(),
						m_jJob.getRequestTime(), m_dStartTime, m_dListTime, m_dMasSendTime, "FAIL", sStatus, m_jJob.getName(), m_jJob.getRequesterIp(), null);			
			Log.logErr(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(),
						m_jJob.getName(), m_jJob.getRequesterIp(), e, 3);

			sStatus = null;

			// notify failure to informing service
			if(iStep > 0) {
				// The service is only told of the failure when preprocess completed, matching the
				// earlier informService(-1) call made after step 1.
				informService(-1);
			}
		} finally {
			// Runs on every exit, including the interrupt returns, so the counter decremented here
			// always matches the increment in the constructor.
			m_cnt.dec();
			m_cnt = null;
			
			// List files written per MTS entry are removed only after a successful run.
			if(mia != null && !isError) {
				for(int i=0; i<mia.length; i++) {
					if(mia[i].m_sListFile != null) {
						File f = null;
						try{
							f = new File(mia[i].m_sListFile);
							f.delete();
							f = null;
						} catch(Exception e) {
							f = null;
						}
					}
				}
			}
			
			// Clearing these fields releases the job data once the worker is done; the worker
			// cannot be run again afterwards.
			mia = null;
			m_lsf = null;
			m_jJob = null; 
			m_sTargetDbSeq  = null; 
			m_sTargetDbKind = null;
			m_sTargetQuery  = null; 
			m_saTestUser = null;
			m_sListFile = null;
			m_dListTime = null;
			m_dMasSendTime = null; 	
			
		} 
	}

	//===============================================================================
	// method for make target list
	//===============================================================================
	public int makeTarget() throws Exception {

		// Builds the recipient list and returns its line count, or -1 when the segment yields no
		// target query. Test sends also resolve the channel field index and the test user list
		// here, which writeListFile needs. The log connection is freed in the finally block before
		// writeListFile opens its own connections.
		iConnection		con = null;

		String			sTmp = null;

		try {
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"- make target");

			// get connection for read log db
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" get connection");
			// This connection reads the log/meta database; the target database connection is
			// opened later in writeListFile.
			con = Connector.getConnection();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" get connection ok");
			
			// get and print target information
			boolean bSegment = getTargetDbInfo(con);
			if(bSegment) {
				logger.info(" - target db seq : " + m_sTargetDbSeq);

				logger.info(" - target db kind : " + m_sTargetDbKind);

				logger.info(" - target query : " + m_sTargetQuery);
			} else {
				logger.info(" - no target query");
			}	


			// With no target query the method returns -1 and no list file is written.
			if(bSegment) {
			} else {
				return -1;
			}

			// Test sends replace the channel column of each row with test user addresses, so the
			// channel field index and the test users must both be known first.
			if(!m_bRealSend) {
				// get channel field seq
				sTmp = getFieldeSeq();

				// getFieldeSeq gives null when NVSEMANTIC holds no field for this channel; the
				// message names the channel as email, sms, fax, or mms for any other type.
				if(sTmp == null) {
					throw new Exception((m_jJob.getChannelType().equals("M") ? "email" : m_jJob.getChannelType().equals("S") ? "sms" : m_jJob.getChannelType().equals("F") ? "fax" : "mms") + " field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
				}

				// convert field seq to int
				try {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" convert string to integer");
					// A non-numeric value is reported with its text instead of the
					// NumberFormatException.
					m_iChannelFieldIndex = Integer.parseInt(sTmp);
				} catch(Exception e) {
					throw new Exception("invalid field index : " + sTmp);
				}
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" ChannelFieldIndex : " + m_iChannelFieldIndex);

				logger.info(" - " + (m_jJob.getChannelType().equals("M") ? "email" : m_jJob.getChannelType().equals("S") ? "sms" : m_jJob.getChannelType().equals("F") ? "fax" : "mms") + " field index : " + m_iChannelFieldIndex);

				// get test user list
				if(Config.isTraditionalTestuserSelectMode()) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" getTestUsers(con," + m_jJob.getUserId() +","+"<m_jJob.getChannelType()>)");

					// Traditional mode looks test users up by the job's user id; the other mode
					// uses the campaign number with campaign type "C" for EM jobs and "E"
					// otherwise. An empty or null result stops the job in both modes.
					m_saTestUser = Util.getTestUsers(con, m_jJob.getUserId(), m_jJob.getChannelType());
					if(m_saTestUser == null || m_saTestUser.length == 0) {
						throw new Exception("test user not registered in table NVTESTUSER (user_id=" + m_jJob.getUserId() + ")");
					}
				} else {
					String sCampaignType = m_bEM?"C":"E";

					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" getTestUsers2(con," + m_jJob.getNo() +","+sCampaignType+","+"<m_jJob.getChannelType()>"+")");

					m_saTestUser = Util.getTestUsers2(con, m_jJob.getNo(), sCampaignType, m_jJob.getChannelType(), m_sTargetDbKind);
					if(m_saTestUser == null || m_saTestUser.length == 0) {
						throw new Exception("test user not registered in view V_NVTESTUSER (campaign_no=" + m_jJob.getNo() + ", campaign_type=" + sCampaignType + ")");
					}
					sCampaignType = null;
				}

				logger.info(" - test users :");
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" TestUsers :");
				for(int i=0; i<m_saTestUser.length; i++) {
					// Only every thousandth test user (indices 0, 1000, 2000, ...) is logged, to
					// keep the log short for long lists.
					if((i % 1000) == 0) {
						logger.info("   " + m_saTestUser[i]);
						if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  " + m_saTestUser[i]);
					}
				}
			}
		} finally {
			try {
				if(con != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" free connection");
					// Errors while freeing the connection are ignored so they cannot hide an
					// exception already thrown.
					Connector.freeConnection(con);
				}
			} catch(Exception e) {
			}

			sTmp = null;
		}

		// write list file
		int iCnt = writeListFile();
		
		// For a real send this is the number of target rows written; for a test send it is source
		// rows multiplied by the number of test users.
		return iCnt;
	}
	
	/**
	 * Get field sequence from job's arguments to make target file.
	 * If job's channel type is email, it finds _EMAIL_FIELD_SEQ.
	 * If job's channel type is fax, it finds _FAX_FIELD_SEQ.
	 * @return the field sequence, or null if the channel has none
	 */
	@Override
	protected String getFieldeSeq(){
		// Channel types outside M, S, F and T leave the result null, which makeTarget turns into
		// an error.
		String sTmp = null;
		
		// The arguments read here are set by getTargetDbInfo from NVSEMANTIC rows, so it has to
		// run first.
		if(m_jJob.getChannelType().equals("M")) {
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" m_jJob.getArg(\"_EMAIL_FIELD_SEQ\")");
			sTmp = m_jJob.getArg("_EMAIL_FIELD_SEQ");
		}
		else if(m_jJob.getChannelType().equals("S")) {
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" m_jJob.getArg(\"_SMS_FIELD_SEQ\")");
			sTmp = m_jJob.getArg("_SMS_FIELD_SEQ");
		}
		else if(m_jJob.getChannelType().equals("F")) {
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" m_jJob.getArg(\"_FAX_FIELD_SEQ\")");
			sTmp = m_jJob.getArg("_FAX_FIELD_SEQ");
		}else if(m_jJob.getChannelType().equals("T")) {
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" m_jJob.getArg(\"_MMS_FIELD_SEQ\")");
			sTmp = m_jJob.getArg("_SMS_FIELD_SEQ");
		}
		return sTmp;
	}
	
	// get additional informations about job from db
	public void preprocess() throws Exception {
		// Completes the job before work starts: loads job details from the database when no user
		// id is set yet, and for non-scheduled jobs records the start date and time in
		// NVECARESENDRESULT. Exceptions are logged and rethrown so run marks the job failed at
		// step 0.
		iConnection		con = null;
		Date			dDate = null;
		String			sStartDt = null;
		String			sStartTm = null;

		try {
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+m_sId + "- preprocess");
			
			// A job that already carries a user id is treated as fully loaded and skips the
			// lookup.
			if(m_jJob.getUserId() == null) {
				// get connection
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" preprocess:get connection");
				con = Connector.getConnection();

				// get and set additional information about job
				boolean bGetInfo = getAdditionalJobInfoFromDb(con);
				// A false return means the joined handler, template and message rows were not
				// found; for e-care jobs a row with ECARE_STS 'P' is also excluded by the query.
				if(!bGetInfo) {
					if(m_jJob.getClient().equals("EM")) {
						throw new Exception("campaign_no or handler or template not exists (campaign_no=" + m_jJob.getNo() + ")");
					} else {
						throw new Exception("ecare_no or handler or template not exists or ecare_sts is 'P' (ecare_no=" + m_jJob.getNo() + ")");
					}
				}
			}
			
			// The connection may already be open from the lookup above and is reused; otherwise
			// one is opened just for this write.
			if (!m_bSchedule) { 
				// update ecaresendresult
				dDate = new Date();
				// Example: a start at 14:05:09 on a day written as yyyyMMdd gives sStartDt of
				// eight digits and sStartTm "140509".
				sStartDt = DateUtil.dateToString("yyyyMMdd", dDate);
				sStartTm = DateUtil.dateToString("HHmmss", dDate);
				if(con == null) {
					con = Connector.getConnection();
				}
				
				// New jobs insert their result row; recovered jobs update it and fall back to an
				// insert when no row was updated.
				if (!m_jJob.isRecover()) {
					Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
				} else {
					int cnt = Util.updateNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
					if (cnt == 0) {
						// a recovered job may have no result row yet, so create it
						Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
					}
				}
			}

		} catch(Exception ex) {
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+m_jJob.getResultSeq() + "- preprocess error");
			logger.error(ex.toString(), ex);
			throw ex;
		} finally {
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+m_jJob.getResultSeq() + "- preprocess end");
			try {
				if(con != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+m_jJob.getResultSeq() + "preprocess:free connection");
					Connector.freeConnection(con);
				}
			} catch(Exception e) {
			}
			dDate = null;
			sStartDt = null;
			sStartTm = null;
		}
	}
	
	/**
	 * Runs the target query on the target database and writes the list file, returning the number
	 * of data lines written. The first line is a header of tab-separated names: SEQ, REJCD, then
	 * the upper-cased column labels. Each data line starts with a 1-based sequence number and the
	 * reject code, then the column values in the same order. Resend filtering, divide-job paging
	 * and test-send multiplication are applied while rows are read.
	 */
	public int writeListFile() throws Exception {
		// The same count both caps the rows the target query returns in test mode and limits how
		// many source rows the test loop uses.
		final int	iTestMailNo 			= Config.getTestMailNo();

		iConnection		conTarget = null;
		iConnection 	con = null;
		iStatement		stmt = null;
		iResultSet		rs = null;
		int 			iKeyFieldIndex = 0;

		ResultSetMetaData	rsmd = null;

		int				iColCnt = 0;
		StringBuffer	sbTmp 	= null;
		String			sTmp 	= null;
		// Every written line carries this same reject code.
		String			sRejectCd	= "701";
		String			sFields = null;

		int				i,j;
		String			sTmpEmail = null;
		
		FileWriter		fw = null;
		PrintWriter		pw = null;
		String 			columName = "";

		Hashtable 		hFilterList = null;

		try {
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" writeListFile");

			// get target db connection
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  get target db connection : " + m_sTargetDbSeq);
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"Connector.getConnection(1) start");
			// Two connections are used: conTarget for the segment's target database and con for
			// the log database, which receives the divide-job status update.
			conTarget = Connector.getConnection(m_sTargetDbSeq);
			con = Connector.getConnection();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"Connector.getConnection(1) end");

			// create statement for get sql data
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  createStatement");

			// A scrollable, updatable result set is needed because resend filtering calls
			// deleteRow and divide jobs jump ahead with absolute.
			stmt = conTarget.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

			// if not real send then set rowcount
			if(!m_bRealSend) {
				// Sybase and MSSQL limit rows with a session "set rowcount", which the finally
				// block resets to 0; other databases use setMaxRows, and DB2 gets no limit here,
				// leaving only the loop limit in the test branch.
				if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  execute : set rowcount " + iTestMailNo);
					stmt.execute("set rowcount " + iTestMailNo);
				} else if(m_sTargetDbKind.equalsIgnoreCase("MSSQL")) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  execute : set rowcount " + iTestMailNo);
					stmt.execute("set rowcount " + iTestMailNo);
				} else if(m_sTargetDbKind.equalsIgnoreCase("DB2")) {
					// db2 cannot use rowcount, however we don't need any treatment for db2
				} else {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  setMaxRows(" + iTestMailNo + ")");
					stmt.setMaxRows(iTestMailNo);
				}
			}

			// execute target query
			logger.info(" - execute target query...");
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  executeQuery : " + m_sTargetQuery);

			// m_sTargetQuery was built by getTargetDbInfo during makeTarget.
			rs = stmt.executeQuery(m_sTargetQuery);

			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getMetaData()");
			rsmd = rs.getMetaData();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getColumnCount()");
			iColCnt = rsmd.getColumnCount();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  ColumnCount : " + iColCnt);

			// make field list
			sbTmp = new StringBuffer();


		// Example: a query returning ID and EMAIL gives the header "SEQ\tREJCD\tID\tEMAIL"; index
		// 0 stands for the two system fields, and no tab follows the last column.
		for(i=0; i <= iColCnt; i++) {
				// system fields
				if(i == 0) {
					// append column name
					sbTmp.append("SEQ");
					sbTmp.append("\t");

					// append column name
					sbTmp.append("REJCD");
					sbTmp.append("\t");

				// target fields
				} else {
					// Labels rather than names are used for the header, so column aliases from the
					// query appear in the file.
					sTmp = rsmd.getColumnLabel(i).toUpperCase();
					sbTmp.append(sTmp);
					if(i < iColCnt) {
						sbTmp.append("\t");
					}
				}

			}
			sFields = sbTmp.toString();
			sbTmp = null;
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  Fields : " + sFields);

			logger.info(" - write list file...");

			// make file name
			sbTmp = new StringBuffer();
			// Example: a job tid of 123 gives the file "lts123.lst" inside the server spool
			// directory; an existing file of that name is overwritten.
			sbTmp.append(Util.getServerSpoolDir() + File.separator + "lts");
			sbTmp.append(m_jJob.getTid());
			sbTmp.append(".lst");
			m_sListFile = sbTmp.toString();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  ListFile : " + m_sListFile);


			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  construct FileWriter");
			fw = new FileWriter(m_sListFile, false);
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  construct PrintWriter");
			// Auto-flush is on, so each println is flushed to the file as it is written.
			pw = new PrintWriter(fw, true);


			// write field list
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  write fields");

			// The header is written before any filtering or paging, so it is present even when no
			// rows follow.
			pw.println(sFields);
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+sFields);

			int iTargetCnt = 0;
			// In resend mode the result set is cut down in place to rows whose key column value
			// appears as a key in the filter list.
			if(m_isReSend) {
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+sFields);
				hFilterList = getFilterRecord();
				logger.info(" # hFilterList.isEmpty() : " + hFilterList.isEmpty());
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" m_jJob.getArg(\"_KEY_FIELD_SEQ\")");
				// The key column position comes from the "K" row of NVSEMANTIC, stored as an
				// argument by getTargetDbInfo.
				sTmp = m_jJob.getArg("_KEY_FIELD_SEQ");

				try {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" convert string to integer");
					iKeyFieldIndex = Integer.parseInt(sTmp);
				} catch(Exception e) {
					throw new Exception("invalid key field index : " + sTmp);
				}
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" KeyFieldIndex : " + iKeyFieldIndex);
				logger.info(" - key field index : " + iKeyFieldIndex);
				
				// drop rows whose key is not in the resend filter list
				while(rs.next()) {
					logger.info(" -[iKeyFieldIndex] rs.getString2(" + iKeyFieldIndex + ") : " + rs.getString2(iKeyFieldIndex));
					// Rows are removed from the result set only; deleteRow on this updatable
					// result set may also delete the row in the target table, depending on the
					// driver.
					if(!hFilterList.containsKey(rs.getString2(iKeyFieldIndex))) {
						rs.deleteRow();
					}
				}

			    boolean flag;
				// The cursor is moved back after the filtering pass so the writing loops below
				// read the remaining rows again.
				flag = rs.firstRow();
			    
				logger.info(" - resend filtering finish... " + flag);
			}

			// process for real send
			int iDivideJobCnt = -1;
			// Both stay -1 unless the job is split into parts.
			int iDivideJobSeq = -1;
			
			if(m_bRealSend) {
				
				logger.info("* RejectList Make Start : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
				
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  write records... (RealSend)");
				
				// A divided job writes one slice of the result: _DIVIDE_JOB_CNT rows per part,
				// starting after _DIVIDE_SEND_SEQ full parts. Example: a count of 500 and sequence
				// 2 skip the first 1000 rows and write rows 1001 to 1500.
				if (m_jJob.isDivideJob()) {
					iDivideJobCnt = Integer.parseInt(m_jJob.getArg("_DIVIDE_JOB_CNT"));
					iDivideJobSeq = Integer.parseInt(m_jJob.getArg("_DIVIDE_SEND_SEQ"));
					
					logger.info(" *** iDivideJobCnt: " + iDivideJobCnt);
					logger.info(" *** iDivideJobSeq: " + iDivideJobSeq);
					// Sequence 0 starts at the first row, so no positioning is needed.
					if (iDivideJobSeq * iDivideJobCnt != 0) {
						try {
							// absolute(1000) puts the cursor on row 1000, so the next call to
							// rs.next reads row 1001.
							rs.absolute(iDivideJobSeq * iDivideJobCnt);	
						} catch (Exception ex) {
							// When absolute fails, the cursor is moved to row 1 and then forward
							// one row at a time instead.
							rs.absolute(1);
							for (int iPoint = 0; iPoint < iDivideJobSeq * iDivideJobCnt; iPoint++) 	rs.next();
						}
					}
				}
				
				while(rs.next()) {
					for(i=0; i <= iColCnt; i++) {
						// system fields
						if(i == 0) {
							// The sequence number counts written lines from 1, independent of row
							// position in the query.
							sTmp = String.valueOf(iTargetCnt + 1);
							pw.print(sTmp); 		pw.print("\t");
							pw.print(sRejectCd);	pw.print("\t");

						// target fields
						} else {
							columName = rsmd.getColumnName(i).toUpperCase();
								
							// Columns named TEXT keep their surrounding whitespace; every other
							// value is trimmed, and getString2 must not return null here or trim
							// throws.
							if(columName.equals("TEXT")) {
								sTmp = rs.getString2(i);
							} else {						
								sTmp = rs.getString2(i).trim();								
							}

							// Every value goes through Util.revisionValue before it is written,
							// including TEXT values and test user addresses.
							sTmp = Util.revisionValue(sTmp);
						
							// The last column ends the line, so no tab follows it.
							if(i == iColCnt) {
								pw.println(sTmp);
							} else {
								pw.print(sTmp);
								pw.print("\t");
							}
							
							// iTargetCnt is 0, 1000, 2000, ... for every column of that row, so
							// each column of every thousandth row is traced.
							if(iTargetCnt % 1000 == 0) {
								if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"(" + iTargetCnt + ") " + sTmp);
							}
							sbTmp = null;
						}
					}
					iTargetCnt++;
					
					// A divided job stops once its slice is full; the rs.next check below then
					// tells whether rows remain after it.
					if (m_jJob.isDivideJob() && iTargetCnt == iDivideJobCnt) {
						break;
					}
				}
				
				logger.info("* RejectList Make End : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
			}

			// process for test send
			else {
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  write records... (TestSend)");
				// The channel field index is 1-based like the result set columns, so it may equal
				// iColCnt but not exceed it.
				if(m_iChannelFieldIndex > iColCnt) {
					throw new Exception("invalid field index '" + m_iChannelFieldIndex + "', which is bigger than target column count '" + iColCnt + "'");
				}

				while(rs.next()) {
					// Each source row yields one line per test user, with the channel column
					// replaced by that user's address and all other columns copied from the row.
					for(i=0; i < m_saTestUser.length; i++) {
						for(j=0; j <= iColCnt; j++) {
							// system fields
							if(j == 0) {
								sTmp = String.valueOf(iTargetCnt + 1);
								pw.print(sTmp); 		pw.print("\t");
								pw.print(sRejectCd);	pw.print("\t");

							// target fields
							} else {
								if (j == m_iChannelFieldIndex) {
									sTmp = m_saTestUser[i];
								} else {
									columName = rsmd.getColumnName(j).toUpperCase();	
										
									if(columName.equals("TEXT")) {
										sTmp = rs.getString2(j);
									} else {						
										sTmp = rs.getString2(j).trim();								
									}
								}
								
								sTmp = Util.revisionValue(sTmp);
							
							
								if(j == iColCnt) {
									pw.println(sTmp);
								} else {
									pw.print(sTmp);
									pw.print("\t");
								}
							}
						}
						// The count rises once per test user line, not once per source row.
						iTargetCnt++;
					}

					// limit test count
					if(iTargetCnt >= (iTestMailNo * m_saTestUser.length)) {
						// Example: a test mail count of 2 and 3 test users stop the loop after 2
						// source rows, giving 6 lines.
						break;
					}
				}
			}
			
			if (m_jJob.isDivideJob()) {
				logger.info("... Divide Job ....");
				logger.info(" target count: " + iTargetCnt);
				logger.info(" divide count: " + iDivideJobCnt);
				
				// rs.next runs first and moves the cursor past the slice; when a further row
				// exists and the slice was full, the next part (sequence + 1) is marked "LW",
				// otherwise "LE".
				if (rs.next() && iTargetCnt >= iDivideJobCnt) {
					Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LW", iDivideJobSeq + 1, m_jJob.getNo());	
				} else {
					Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LE", iDivideJobSeq + 1, m_jJob.getNo());
				}
			}
			
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  " + iTargetCnt + " line(s) written");
			logger.info(" - " + iTargetCnt + " line(s) written");
			return iTargetCnt;
		} finally {
			try {
				if(rs != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  rs.close()");
					rs.close();
				}
			} catch(Exception e) {
			}

			// The row limit is cleared before the statement is closed, so the rowcount setting
			// does not stay on the session of a connection that is freed and used again.
			if(stmt != null && !m_bRealSend) {
				try {
					if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  set rowcount 0");
						stmt.execute("set rowcount 0");
					}
				if(m_sTargetDbKind.equalsIgnoreCase("MSSQL")) {
						if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  set rowcount 0");
						stmt.execute("set rowcount 0");
					} else if(m_sTargetDbKind.equalsIgnoreCase("DB2")) {
						// db2 cannot use rowcount, however we don't need any treatment for db2
					} else {
						if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  setMaxRows(0)");
						stmt.setMaxRows(0);
					}
				} catch(Exception e) {
				}
			}

			// Each resource is closed in its own try block, so one failing close does not stop the
			// others.
			try {
				if(stmt != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  stmt.close()");
					stmt.close();
				}
			} catch(Exception e) {
			}
			
			try {
				if(conTarget != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  free target db connection");
					Connector.freeConnection(m_sTargetDbSeq, conTarget);
				}
			} catch(Exception e) {
			}
			
			try {
				if(con != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  free target db connection");
					Connector.freeConnection(con);
				}
			} catch(Exception e) {
			}
			
			rs = null;
			stmt = null;

			// The PrintWriter is closed before the FileWriter it wraps; each close error is
			// ignored.
			try {
				if(pw != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  close PrintWriter");
					pw.close();
				}
 			} catch(Exception e) {
			}
			
			try {
				if(fw != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  close FileWriter");
					fw.close();
				}
			} catch(Exception e) {
			}
			pw = null;
			fw = null;

			rsmd = null;
			sbTmp = null;
			sTmp = null;
			sFields = null;
			
			// This is in the finally block, so for real-send, non-resend interface jobs of client
			// EC the status update in lbsJobfinish runs whether or not writing the list succeeded.
			if ("R".equals(m_jJob.getSendMode())
					&& !m_jJob.isResend() && m_jJob.getInterface()
					&& m_jJob.getClient().equals("EC")) {
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" Job finish update Start!");
				
				lbsJobfinish();
				
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" Job finish update end!");
			}
		}
	}

	// get additional information about job from db
	public boolean getAdditionalJobInfoFromDb(iConnection _con) throws SQLException {
		// Loads handler, template, segment, name, user id, class, channel and sender settings for
		// the job and stores them on m_jJob and in its arguments. It returns false when no
		// matching row exists, and rethrows SQL errors after logging them. Sybase uses a plain
		// statement with the job number written into the SQL; other databases use a prepared
		// statement with the number as a parameter.
		String sDbServer = null;
		iPreparedStatement 	pstmt = null;
		iStatement			stmt = null;
		iResultSet 			rs = null;
		String				sQuery = null;
		String 				sJobClass = null;
		String				sChannelType = null;
		String 				sHandler = null;
		String				sTemplate = null;
		String				sTmp = null;
		String				sRetmailReceiver = null;
		
		// Agent info 
		String				sSenderNm	= null;		// 보내는사람 
		String				sSenderEmail= null;		// 회신이메일
		String				sSenderTel	= null;		// 보내는사람 전화번호
		String				sReceiverNm	= null;		// 받는 사람
		String				sRetryCnt	= null;		// 재전송
		String				sReceiveConfirm = null; // 수신확인

		try {
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+getName() + " getAdditionalJobInfoFromDb");
			// The database kind of the log database decides which of the two query paths below is
			// used.
			sDbServer = Config.getDbServer();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+ getName() + "  getAdditionalJobInfoFromDb:iMAS db : " + sDbServer);
			
			// get handler and template data
			if (sDbServer.equalsIgnoreCase("SYBASE")) {
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  createStatement");
				stmt = _con.createStatement();

				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  execute : set textsize 2000000");
				// Raises Sybase's text size limit so long handler and template text is not cut off
				// when read.
				stmt.execute("set textsize 2000000");
				
				// Campaign jobs (EM) read NVAPPLICATION, NVTEMPLATE and NVCAMPAIGN; e-care jobs
				// read the e-care tables and skip messages whose ECARE_STS is 'P'. Both queries
				// return the same fourteen columns in the same order.
				if( m_jJob.getClient().equals("EM")) {
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE"
					+ " from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C"
					+ " where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO"
					+ " and A.CAMPAIGN_NO=" + m_jJob.getNo();
				} else {
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE"
					+ " from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C"
					+ " where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO"
					+ " and ( C.ECARE_NO=" + m_jJob.getNo() + " and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
				}
				// The Sybase query gets the option text from Config appended; the
				// prepared-statement path below does not.
				sQuery += Config.getSqlOption0();

				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:executeQuery() : " + sQuery);
				rs = stmt.executeQuery(sQuery);
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:rs.next()");
				// Only the first row is read; further rows are ignored.
				if(!rs.next()) {
					return false;
				}

				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  fetch columns");
				// get handler and set it
				sTmp = rs.getString2(1).trim();
				m_jJob.setHandler(sTmp);
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  handler fetched");
				sTmp = null;

				// get template and set it
				sTmp = rs.getString2(2).trim();
				m_jJob.setTemplate(sTmp);
				sTmp = null;
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  template fetched");

				// get segment no. and set it
				sTmp = rs.getString2(3).trim();
				// An empty segment number is stored as 0 rather than failing the parse; a
				// non-numeric value still throws NumberFormatException.
				if(sTmp.length() > 0) {
					m_jJob.setSegmentNo(Integer.parseInt(sTmp));
				} else {
					m_jJob.setSegmentNo(0);
				}
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+ "  segment no : " + m_jJob.getSegmentNo());

				// get campaign(ecare) name and set it
				sTmp = rs.getString2(4).trim();
				
				// When DB encoding is on, the text is re-encoded with the configured charset and
				// decoded with the platform default; if that fails, the original value is kept.
				try {
					if(Config.useDbEncoding())
						sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));	
				}
				catch(Exception e) {
					
				}
				
				m_jJob.setName(sTmp);
				sTmp = null;
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  campaign(ecare) name : " + m_jJob.getName());

				// get user id and set it
				sTmp = rs.getString2(5).trim();

				try {
					if(Config.useDbEncoding())
						sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));	
				}
				catch(Exception e) {
				}

				m_jJob.setUserId(sTmp);
				sTmp = null;
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  user id : " + m_jJob.getUserId());

				// get campaign(ecare) data and set it
				sJobClass = rs.getString2(6).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  campaign(ecare) class : " + sJobClass);

				// Any class other than A (in any case) is stored as I.
				m_jJob.setJobClass((sJobClass.equalsIgnoreCase("A") ? "A" : "I"));

				// get channel type and set it
				sChannelType = rs.getString2(7).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  channel type : " + sChannelType);

				// Channel codes are upper-cased to T, F or M, and every other value becomes S.
				m_jJob.setChannelType((sChannelType.equalsIgnoreCase("T") ? "T" : sChannelType.equalsIgnoreCase("F") ? "F" : sChannelType.equalsIgnoreCase("M") ? "M" : "S"));

				// get retmail receiver address
				sRetmailReceiver = rs.getString2(8).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  retmail receiver : " + sRetmailReceiver);

				// These values are stored as job arguments with leading-underscore keys so later
				// steps can read them by name.
				m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);

				// get sender name
				sTmp = rs.getString2(9).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  sender name : " + sTmp);

				m_jJob.setArg("_SENDER_NM", sTmp);

				// get sender email
				sSenderEmail = rs.getString2(10).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  sender email  : " + sSenderEmail);

				m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);
				
				// get sender tel
				sSenderTel = rs.getString2(11).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  sender tel : " + sSenderTel);

				m_jJob.setArg("_SENDER_TEL", sSenderTel);
				
				// get receiver name
				sReceiverNm = rs.getString2(12).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  receiver nm : " + sReceiverNm);

				m_jJob.setArg("_RECEIVER_NM", sReceiverNm);
				
				// get retry count
				sRetryCnt = rs.getString2(13).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  retry cnt : " + sRetryCnt);

				m_jJob.setArg("_RETRY_CNT", sRetryCnt);
				
				// get receive confirm
				sReceiveConfirm = rs.getString2(14).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  receiveconfirm : " + sReceiveConfirm);

				m_jJob.setArg("_RECE_CON", sReceiveConfirm);

			} else {
				// Same column list as the Sybase branch, with the job number bound as parameter 1.
				if( m_jJob.getClient().equals("EM")) {
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE"
					+ " from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C"
					+ " where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO"
					+ " and A.CAMPAIGN_NO=?";
				} else {
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE"
					+ " from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C"
					+ " where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO"
					+ " and (C.ECARE_NO=?" + " and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
				}

				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+ getName() + "  getAdditionalJobInfoFromDb:prepareStatement : " + sQuery);
				pstmt = _con.prepareStatement(sQuery);

				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+ getName() + "  getAdditionalJobInfoFromDb:setInt(1," + m_jJob.getNo() + ")");
				pstmt.setInt(1, m_jJob.getNo());

				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+ getName() + "  getAdditionalJobInfoFromDb:executeQuery()");
				rs  = pstmt.executeQuery();

				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+ getName() + "  getAdditionalJobInfoFromDb:rs.next()");
				if(!rs.next()) {
					return false;
				}

				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+ getName() + "  getAdditionalJobInfoFromDb:fetch columns");
				// get handler and set it
				if(Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
					// In AsciiStream mode the handler and template are read as long text, and a
					// null is replaced with an empty string; the other mode trims getString2
					// values instead.
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:rs.getLongString(1,\"AsciiStream\")");
					sHandler = rs.getLongString(1, "AsciiStream");
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:handler fetched");

					if(sHandler == null) {
						sHandler = new String("");
						if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  handler is null. replaced into zero-length string");
					}
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:rs.getLongString(2,\"AsciiStream\")");

					sTemplate = rs.getLongString(2, "AsciiStream");
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:template fetched");
					if(sTemplate == null) {
						sTemplate = new String("");
						if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  template is null. replaced into zero-length string");
					}
				} else {
					sHandler = rs.getString2(1).trim();
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+ getName() + "  getAdditionalJobInfoFromDb:handler fetched");

					// get template and set it
					sTemplate = rs.getString2(2).trim();
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+ getName() + "  getAdditionalJobInfoFromDb:template fetched");
				}

				m_jJob.setHandler(sHandler);
				m_jJob.setTemplate(sTemplate);

				// get segment no. and set it
				sTmp = rs.getString2(3).trim();
				// As in the Sybase branch, an empty segment number becomes 0.
				if(sTmp.length() > 0) {
					m_jJob.setSegmentNo(Integer.parseInt(sTmp));
				} else {
					m_jJob.setSegmentNo(0); 
				}
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+ getName() + "  getAdditionalJobInfoFromDb:segment no : " + m_jJob.getSegmentNo());

				// get campaign(ecare) name and set it
				m_jJob.setName(rs.getString2(4).trim());
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:campaign(ecare) name : " + m_jJob.getName());

				// get user id and set it
				m_jJob.setUserId(rs.getString2(5).trim());
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:user id : " + m_jJob.getUserId());

				// get campaign(ecare) data and set it
				sJobClass = rs.getString2(6).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:campaign(ecare) class : " + sJobClass);

				m_jJob.setJobClass((sJobClass.equalsIgnoreCase("A") ? "A" : "I"));

				// get channel type and set it
				sChannelType = rs.getString2(7).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:channel type : " + sChannelType);

				m_jJob.setChannelType((sChannelType.equalsIgnoreCase("T") ? "T" : sChannelType.equalsIgnoreCase("F") ? "F" : sChannelType.equalsIgnoreCase("M") ? "M" : "S"));

				// get retmail receiver address
				sRetmailReceiver = rs.getString2(8).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:retmail receiver : " + sRetmailReceiver);

				m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);

				// get sender name
				sSenderNm = rs.getString2(9).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:sender name : " + sSenderNm);

				m_jJob.setArg("_SENDER_NM", sSenderNm);

				// get sender email
				sSenderEmail = rs.getString2(10).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:sender email  : " + sSenderEmail);

				m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);
				
				// get sender tel
				sSenderTel = rs.getString2(11).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:sender tel : " + sSenderTel);

				m_jJob.setArg("_SENDER_TEL", sSenderTel);
				
				// get receiver name
				sReceiverNm = rs.getString2(12).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:receiver nm : " + sReceiverNm);

				m_jJob.setArg("_RECEIVER_NM", sReceiverNm);
				
				// get retry count
				sRetryCnt = rs.getString2(13).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:retry cnt : " + sRetryCnt);

				m_jJob.setArg("_RETRY_CNT", sRetryCnt);
				
				sReceiveConfirm = rs.getString2(14).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  getAdditionalJobInfoFromDb:receiveconfirm : " + sReceiveConfirm);

				m_jJob.setArg("_RECE_CON", sReceiveConfirm);
			}
		} catch(SQLException ex) {
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"getAdditionalJobInfoFromDb error occurred");
			logger.error(ex.toString(), ex);
			// Only SQLException is caught and rethrown here; other runtime exceptions, such as a
			// failed parse, pass through unlogged.
			throw ex;
		} finally {
			// Cleanup runs on every exit, including the early false returns.
			try {
				if(rs != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+ getName() + "  getAdditionalJobInfoFromDb:rs.close()");
					rs.close();
				}
			} catch(Exception e) {
			}

			try {
				if(stmt != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+ getName() + "  getAdditionalJobInfoFromDb:stmt.close()");
					stmt.close();
				}
			} catch(Exception e) {
			}

			try {
				if(pstmt != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+ getName() + "  getAdditionalJobInfoFromDb:pstmt.close()");
					pstmt.close();
				}
			} catch(Exception e) {
			}

			sDbServer = null;
			pstmt = null;
			stmt = null;
			rs = null;
			sQuery = null;
			sHandler = null;
			sTemplate = null;
			sTmp = null;
			sRetmailReceiver = null;
			sSenderNm = null;
			sSenderEmail = null;
			_con = null;
		}
		// Reached only after a row was found and every column was stored.
		return true;
	}
	
	// Method for get target db info
	public boolean getTargetDbInfo(iConnection _con) throws SQLException {
		// Builds m_sTargetQuery for the job's segment and returns false when the segment has no
		// row or the finished query is empty. It first records the semantic field positions as job
		// arguments, then assembles head, body, segment rule and tail, and then narrows the query
		// for e-care resends or interface jobs. It also sets m_sTargetDbSeq, m_sTargetDbKind and
		// possibly m_bTargetDynamic, which writeListFile reads.
		iPreparedStatement	pstmt = null;
		iResultSet			rs = null;
		String				sSqlHead = null;
		String				sSqlBody = null;
		String				sSqlTail = null;
		StringBuffer		sbSegmentRule = null;
		String 				sSegmentRule = null;
		String				sFromSql = null;
		String				sWhereSql = null;

		String				sFieldKey = null;
		String				sFieldSeq = null;
		String				sQuery = null;
		StringBuffer		sbTargetQuery = null;
		String 				sChannelType = null;	
		String 				sChannelName = null;	
		String				sKeyColumn = null;	

		boolean				isRetSend = false;

		try {
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" getTargetDbInfo");

			// get target db info.
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  prepateStatement : select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
			// NVSEMANTIC maps field roles to column positions for the segment: K key, E email, N
			// name, S sms, F fax, T mms.
			pstmt = _con.prepareStatement("select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");

			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  setInt(1," + m_jJob.getSegmentNo() + ")");
			pstmt.setInt(1, m_jJob.getSegmentNo());

			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  executeQuery");
			rs  = pstmt.executeQuery();

			boolean bKey = false;
			boolean bEmail = false;
			boolean bName = false;
			boolean bSms = false;
			boolean bFax = false;
			boolean bMms = false;

			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  while rs.next()");
			// Unknown FIELD_KEY values are ignored; if a key appears twice, the later row
			// overwrites the argument.
			while(rs.next()) {
				sFieldKey = rs.getString2(1).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"   FIELD_KEY : " + sFieldKey);
				sFieldSeq = rs.getString2(2).trim();
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"   FIELD_SEQ : " + sFieldSeq);

				if(sFieldKey.equals("K")) {
					m_jJob.setArg("_KEY_FIELD_SEQ", sFieldSeq);
					bKey = true;
				} else if(sFieldKey.equals("E")) {
					m_jJob.setArg("_EMAIL_FIELD_SEQ", sFieldSeq);
					bEmail = true;
				} else if(sFieldKey.equals("N")) {
					m_jJob.setArg("_NAME_FIELD_SEQ", sFieldSeq);
					bName = true;
				} else if(sFieldKey.equals("S")) {
					m_jJob.setArg("_SMS_FIELD_SEQ", sFieldSeq);
					bSms = true;
				} else if(sFieldKey.equals("F")) {
					m_jJob.setArg("_FAX_FIELD_SEQ", sFieldSeq);
					bFax = true;
				} else if(sFieldKey.equals("T")) {
					m_jJob.setArg("_MMS_FIELD_SEQ", sFieldSeq);
					bMms = true;
				}
			}

			//check for required fields
			if(!bKey) { throw new SQLException("key field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")"); }
			// A segment needs a key field, a name field and at least one channel field, or the job
			// fails with an SQLException naming the segment.
			if(!bEmail && !bSms && !bFax && !bMms) { throw new SQLException("email or sms or fax or mms field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")"); }
			if(!bName) { throw new SQLException("name field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")"); }


			// get segment info
			if(Config.useDynamicTargetMode())
				sQuery = "select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND, A.DYNAMIC_YN"
					+ " from NVSEGMENT A, NVDBINFO B"
					+ " where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=? ";
			else
				sQuery = "select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND"
					+ " from NVSEGMENT A, NVDBINFO B"
					+ " where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=? ";

			// In dynamic target mode a sixth column, DYNAMIC_YN, is selected as well.
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  prepareStatement : " + sQuery);
			pstmt = _con.prepareStatement(sQuery);


			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  setInt(1," + m_jJob.getSegmentNo() + ")");
			pstmt.setInt(1, m_jJob.getSegmentNo());

			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  executeQuery()");
			rs  = pstmt.executeQuery();

			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  rs.next()");
			// A missing segment row gives false, which makeTarget turns into a target count of -1.
			if(!rs.next()) return false;

			// The target database seq is later used to open and free the target connection in
			// writeListFile.
			m_sTargetDbSeq = rs.getString2(1).trim();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  TargetDbSeq : " + m_sTargetDbSeq);

			sSqlHead = rs.getString2(2).trim();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  SqlHead : " + sSqlHead);

			sSqlBody = rs.getString2(3).trim();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  SqlBody : " + sSqlBody);


			sSqlTail = rs.getString2(4).trim();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  SqlTail : " + sSqlTail);
			m_sTargetDbKind	= rs.getString2(5).trim();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  TargetDbKind : " + m_sTargetDbKind);

			if(Config.useDynamicTargetMode()){
				m_bTargetDynamic = ("Y".equals(rs.getString2(6).trim()));
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  TargetStatic : " + m_bTargetDynamic);
			}

			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  parenthesizeAfterWhere()");
			// Only the body goes through parenthesizeAfterWhere; the head and tail are used as
			// read.
			sSqlBody = parenthesizeAfterWhere(sSqlBody);
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  SqlBody(modified) : " + sSqlBody);

			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  rs.close()");
			// Closed here because rs and pstmt are reused for the tracking query below.
			rs.close(); 
			rs = null;
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  pstmt.close()");
			pstmt.close(); 
			pstmt = null;

			//한번이라도 보낸 목록인 경우 중복제거
			isRetSend = isReSend(_con);
			// In resend mode the head is split into its first six characters and the text after
			// the seventh, so it must start with a six-letter keyword followed by one character.
			// Example: "SELECT A, B" gives "SELECT" and "A, B", rebuilt as "SELECT DISTINCT A, B"
			// when isRetSend is true.
			if(m_isReSend) {
				
				String tmpSelect = sSqlHead.substring(0,6);
				logger.info("재발송 쿼리 select : " + tmpSelect);
				
				String tmpAfterSelect = sSqlHead.substring(7);
				logger.info("재발송 쿼리 이후 절 tmpAfterSelect : " + tmpAfterSelect);
				
				if(isRetSend) {
					//target resultseq가 한개라도 있으면(중복제거)
					sSqlHead = tmpSelect + " DISTINCT " + tmpAfterSelect;
				} else {
					sSqlHead = tmpSelect + " " + tmpAfterSelect;
				}
				
				logger.info("재발송 전체 쿼리 sSqlHead : " + sSqlHead);			
			}

			// make from sql and where sql
			sSegmentRule = getSegmentRule(_con);

			// Cleared again in case getSegmentRule left the local handles set; they are null at
			// this point in the shown flow.
			if(rs != null) {
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  rs.close()");
				rs.close(); 
				rs = null;
			}
			if(pstmt != null) {
				if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  pstmt.close()");
				pstmt.close(); 
				pstmt = null;
			}
			
			// Both stay empty in this method, so the target query is head, body and segment rule
			// separated by spaces.
			sFromSql = "";
			sWhereSql = "";
			// 이메일 캠페인의 경우에만 처리한다.
			if(m_bEM){
				String temp2;
				// Only for EM campaigns; when the inherited isWhere flag is set, the parent
				// campaign number from isMultidimensional is parsed as an int and checked for
				// tracking link conditions.
				String parentNo = isMultidimensional(_con);
				if(isWhere) {						
					temp2 = "select A.TRACKING_YN from NVLINKCONDITION A, NVSCHEDULE B, NVCAMPAIGN C "
						+ " where A.SCENARIO_NO=B.SCENARIO_NO AND A.SCHEDULE_SEQ=B.SCHEDULE_SEQ AND B.SUPRACAMPAIGN_NO=C.CAMPAIGN_NO "
						+ "AND A.TRACKING_YN='Y' AND C.CAMPAIGN_NO=?";
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+temp2);
					pstmt = _con.prepareStatement(temp2);

					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  setInt(1," + parentNo + ")");
					pstmt.setInt(1, Integer.parseInt(parentNo));

					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  executeQuery()");
					rs  = pstmt.executeQuery();
					
					// isLink is set to true when at least one tracking link exists; it is never
					// reset to false here.
					if(rs.next()) {
						isLink = true;
					}

					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  rs.close()");
					rs.close(); 
					rs = null;
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  pstmt.close()");
					pstmt.close(); 
					pstmt = null;
				} 
			} 
			
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"   FromSql : " + sFromSql);
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"   WhereSql(modified) : " + sWhereSql);

			// Example: head "SELECT A", body "FROM T WHERE X=1" and rule " AND Y=2" give "SELECT A
			// FROM T WHERE X=1  AND Y=2", with the empty from-text leaving a double space.
			m_sTargetQuery = new StringBuffer()
				.append(sSqlHead).append(" ").append(sFromSql).append(" ")
				.append(sSqlBody).append(" ").append(sSegmentRule).append(sWhereSql).toString();
			// Any "UMS_SVC_" text after the first character marks the job as an interface job,
			// which decides the query edits below and the status update in writeListFile.
			if(m_sTargetQuery.indexOf("UMS_SVC_")>0){
				m_jJob.setInterface(true);
			}
			// E-care resends are narrowed to the customers listed in the job's _CUSKEY argument.
			if (m_jJob.getClient().equals("EC") && m_jJob.isResend()) {
				sChannelType = m_jJob.getChannelType();
				logger.info("#sChannelType : " + sChannelType);
				if ( sChannelType.equals("M"))
				{
					sChannelName = "EMAIL";
				}
				else if ( sChannelType.equals("S"))
				{
					sChannelName = "SMS";
				}
				else if ( sChannelType.equals("F"))
				{
					sChannelName = "FAX";
				}
				else if ( sChannelType.equals("T"))
				{
					sChannelName = "MMS";
				}				
				
				// The Sybase option text is removed first so the conditions can be appended, and
				// is added back by the final Sybase check below; replaceAll treats the option text
				// as a regular expression.
				if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
					m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim()," ");
				}
				
				// A dynamic target query is cut just before its first upper-case "WHERE", so the
				// resend conditions below replace the original filter.
				if (m_bTargetDynamic) {
					m_sTargetQuery = m_sTargetQuery.substring(0, m_sTargetQuery.indexOf("WHERE"));
				}

				sbTargetQuery = new StringBuffer(m_sTargetQuery);
				
				if (m_jJob.getInterface())
				{
					if ( sChannelType.equals("M"))
					{
						sChannelName = "EMAIL";
					}
					else if ( sChannelType.equals("S"))
					{
						sChannelName = "SMS";
					}
					else if ( sChannelType.equals("F"))
					{
						sChannelName = "FAX";
					}
					else if ( sChannelType.equals("T"))
					{
						sChannelName = "MMS";
					}		
					
					// No space is added before WHERE, so the query text must end with whitespace
					// here for the SQL to stay valid.
					sbTargetQuery.append("WHERE I.REQDT = T.REQDT AND I.SVCGRPCD = T.SVCGRPCD AND I.SNDSEQ = T.SNDSEQ ");

					if (m_jJob.getArg("_SRC_RESULT_SEQ") != null ) {
						sbTargetQuery.append(" AND I.");
						sbTargetQuery.append(sChannelName.trim());
						sbTargetQuery.append("_RESULT_SEQ = ");
						// Parsing as a long means only a numeric source result seq reaches the
						// SQL; other text throws NumberFormatException.
						sbTargetQuery.append(Long.parseLong(m_jJob.getArg("_SRC_RESULT_SEQ").trim()));
					}
					
					
					if (m_jJob.getArg("_CUSACTNO") == null) {
						// Quotes in the comma-separated key list are doubled and each comma
						// becomes a quoted separator. Example: "A1,B'2" becomes IN ('A1','B''2').
						sbTargetQuery.append(" AND T.CUSCIF IN ('");
						sbTargetQuery.append(m_jJob.getArg("_CUSKEY").replace("'", "''").replaceAll(",", "','"));
						sbTargetQuery.append("') ");
					} else {
						sbTargetQuery.append(" AND T.CUSCIF IN ('");
						sbTargetQuery.append(m_jJob.getArg("_CUSKEY").replace("'", "''").replaceAll(",", "','"));
						sbTargetQuery.append("') ");
						sbTargetQuery.append(" AND T.CUSACTNO IN ('");
						sbTargetQuery.append(m_jJob.getArg("_CUSACTNO").replace("'", "''").replaceAll(",", "','"));
						sbTargetQuery.append("') ");
					}			
				}
				else
				{
					// Non-interface resends filter on the key column named by the segment's
					// semantic data, using the same quoting of _CUSKEY.
					sKeyColumn = Util.getKeyFieldBySemantic(_con, m_jJob);
					
					logger.info("* sKeyColumn : " + sKeyColumn);
					sbTargetQuery.append(" AND " + sKeyColumn + " IN ('");
					sbTargetQuery.append(m_jJob.getArg("_CUSKEY").replace("'", "''").replaceAll(",", "','"));
					sbTargetQuery.append("') ");
				}
				
				// rebuild targetquery
				m_sTargetQuery = sbTargetQuery.toString();
				
				logger.info(" - [edit] Ecare I/F resend target query : " + m_sTargetQuery);
			} else {
				
				// Other interface jobs of client EC can be limited to the message sequence numbers
				// in the job's message key, turned into a list by JobWorker.toNumberList.
				if (m_jJob.getInterface() && m_jJob.getClient().equals("EC")) {
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						// The option text is removed here and appended again after the message key
						// filter, so the filter is added before it.
						m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(),"");
					}
	
					sbTargetQuery = new StringBuffer(m_sTargetQuery);
					
					logger.info(" m_jJob.getMsgKey() : " + m_jJob.getMsgKey());
					if (m_jJob.getMsgKey() != null && !m_jJob.getMsgKey().equals(""))
					{
						sbTargetQuery.append(" AND I.SEQNO IN (");
						sbTargetQuery.append(JobWorker.toNumberList(m_jJob.getMsgKey()));
						sbTargetQuery.append(") ");
					}

					
					m_sTargetQuery = sbTargetQuery.toString();
					
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery += Config.getSqlOption0();
					}
					
					logger.info(" - [edit] target query : " + m_sTargetQuery);
				}				
			}
			
			// make target query
			m_sTargetQuery += sSqlTail;			

			// Carriage returns and line feeds become spaces so the query is a single line in logs
			// and statements.
			m_sTargetQuery = m_sTargetQuery.replace('\r', ' ');
			m_sTargetQuery = m_sTargetQuery.replace('\n', ' ');
			
			m_sTargetQuery = m_sTargetQuery.trim();
			if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  TargetQuery : " + m_sTargetQuery);

			// A query that is empty after trimming returns false without the Sybase option.
			if(m_sTargetQuery.equals("")) {
				return false;
			} else {
				// Sybase queries always end with the option text from Config.
				if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
					m_sTargetQuery += Config.getSqlOption0();
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+" TargetQuery(modified) : " + m_sTargetQuery);
				}
				return true;
			}
		} finally {
			// Both statement handles are closed here as well, covering early returns and
			// exceptions.
			try {
				if(rs != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  rs.close()");
					rs.close();
				}
			} catch(Exception e) {
			}

			try {
				if(pstmt != null) {
					if(Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+"  pstmt.close()");
					pstmt.close();
				}
			} catch(Exception e) {
			}

			rs = null;
			pstmt = null;
			sSqlHead = null;
			sSqlBody = null;
			sSqlTail = null;
			sbSegmentRule = null;
			sSegmentRule = null;
			sFromSql = null;
			sWhereSql = null;
			sFieldKey = null;
			sFieldSeq = null;
			_con = null;
		}
	}
	/**
	 * Marks the job's channel status as finished in the UMS service table that matches the job's
	 * message type: REAL, NREAL or BATCH. Only rows whose channel status is "LS" and whose result
	 * seq matches the job change to "LE". Errors are logged and not thrown, so a failed update
	 * does not fail the list writing that calls it.
	 */
	private void lbsJobfinish(){		
		iConnection		conn  = null;
		iPreparedStatement pstmt = null;		
		String	sJobEndSql = "";
		String sChnnelType = null;
		
		// The channel prefix of the column names comes from Util.searchChannelType, so the same
		// statement text serves every channel.
		sChnnelType = Util.searchChannelType(m_jJob.getChannelType());
		

		try {
			conn = Connector.getConnection();
						
			// Any other message type leaves the SQL empty, and the failure from preparing or
			// running it is caught and logged below.
			if ( "REAL".equals(m_jJob.getMsgType()) )
			{
				sJobEndSql = "UPDATE UMS_SVC_REAL_INFO SET " + sChnnelType + "_STS = 'LE' "
				+ "WHERE " + sChnnelType + "_STS = 'LS' AND " + sChnnelType +"_RESULT_SEQ = ? ";				
			}
			else if ( "NREAL".equals(m_jJob.getMsgType()) )
			{
				sJobEndSql = "UPDATE UMS_SVC_NREAL_INFO SET " + sChnnelType +"_STS = 'LE' "
				+ "WHERE " + sChnnelType + "_STS = 'LS' AND " + sChnnelType +"_RESULT_SEQ = ? ";
				
			} else if ( "BATCH".equals(m_jJob.getMsgType())){
				
				sJobEndSql = "UPDATE UMS_SVC_BATCH_INFO SET " + sChnnelType +"_STS = 'LE' "
				+ "WHERE " + sChnnelType + "_STS = 'LS' AND " + sChnnelType +"_RESULT_SEQ = ? ";
			}	
							
			logger.info("sJobEndSql : " + sJobEndSql);
			logger.info(" m_jJob.getResultSeq() : " + m_jJob.getResultSeq());
			
			pstmt = conn.prepareStatement(sJobEndSql);
			pstmt.setLong(1, m_jJob.getResultSeq());
			
			int tmp = pstmt.executeUpdate();
			
			// The update is committed here on this connection before it is freed.
			conn.commit();
			logger.info(" lbs status(" + tmp + ") update...");
			pstmt.close();
			pstmt = null;	
			
		} catch (SQLException ex) {
			// Exceptions are swallowed after logging, so the caller cannot tell whether the status
			// changed.
			logger.error(ex.toString(),ex);
			
		} catch (Exception e){
			logger.error(e.toString(),e);
			
		} finally {
			try{
				if(pstmt != null) pstmt.close();				
			}
			catch(Exception e){}
			try{
				if(conn  != null) 	Connector.freeConnection(conn);
			}
			catch(Exception e){}
		}	
    	
	}
	
}
