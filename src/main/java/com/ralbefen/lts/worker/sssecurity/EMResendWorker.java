/*
 * Runs one send job on its own thread from start to finish. It loads the job's settings from the
 * metadata database and builds the target SQL from a segment definition. For resends it narrows
 * that SQL to the given customer or message keys. It runs the query on the target database and
 * writes a tab-separated list file, then hands the list to MAS servers. run() drives everything in
 * a fixed order: preprocess, makeTarget (which calls getTargetDbInfo and then writeListFile), then
 * MAS allocation and sending. Shared state lives in inherited fields such as m_jJob,
 * m_sTargetQuery, m_sTargetDbSeq, m_sTargetDbKind, m_saTestUser and m_sListFile, and run's finally
 * clears them.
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

import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * A worker is meant to run once: run() nulls m_jJob and m_cnt when it finishes, so the same
 * instance cannot start a second job.
 */
public class EMResendWorker extends Worker {


	static Logger logger = Logger.getLogger(EMResendWorker.class);

	/**
	 * Set from NVSEGMENT.DYNAMIC_YN in getTargetDbInfo, and only when dynamic target mode is on;
	 * otherwise it stays false. makeTarget reads it to decide whether to cut the stored query at
	 * its WHERE before appending resend conditions.
	 */
	private boolean m_bTargetDynamic = false;


	/**
	 * Copies the job, counter and spool file into the inherited fields, derives the job flags,
	 * marks the job "W" and may load a reject list. The counter is incremented as the very last
	 * step, so a constructor that throws earlier leaves the counter unchanged.
	 */
	public EMResendWorker(Job _job, Counter _cnt, LimitSpoolFile _lsf)

	throws Exception {
		m_jJob = _job;
		m_cnt = _cnt;
		m_lsf = _lsf;
		// Starts with an empty list so the reject list is non-null even when the reject manager is
		// disabled.
		m_alTmpRejectList = new ArrayList();
		// A recover file is used only when a spool file was supplied.
		if (m_lsf == null) {
			m_bUseRecoverFile = false;
		}else {
			m_bUseRecoverFile = true;
		}

		// Each flag is true only on an exact match: type "S", send mode "R", client "EM". equals
		// is called on the job's value, so a null type, mode or client throws a
		// NullPointerException here.
		m_bSchedule = m_jJob.getType().equals("S");
		m_bRealSend = m_jJob.getSendMode().equals("R");
		m_bEM = m_jJob.getClient().equals("EM");


		if (Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "job type : " + m_jJob.getType());
		if (Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "client : " + m_jJob.getClient());
		if (Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "send mode : " + m_jJob.getSendMode());
		if (Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "campaign(ecare) class : " + m_jJob.getJobClass());
		if (Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "channel type : " + m_jJob.getChannelType());



		// The job object is marked "W" before the thread starts; run() repeats this status through
		// setJobStatus so the change is also reported.
		m_jJob.setStatus("W");

		if (Config.useRejectManager()) {
			logger.info("* RejectList make Start...");
			// Replaces the empty list with the reject list for this job's client.
			m_alTmpRejectList = getRejectList(m_jJob.getClient());
		}
		logger.info("* RejectList make End...");

		// Paired with the m_cnt.dec() in run's finally block.
		m_cnt.inc();
	}


	/**
	 * Variant that also stores an id, which preprocess prints in its trace line. Unlike the other
	 * constructor, it assigns no reject list and never calls getRejectList.
	 */
	public EMResendWorker(String id, Job _job, Counter _cnt, LimitSpoolFile _lsf)
	throws Exception{
		m_sId = id;
		m_jJob = _job;
		m_cnt = _cnt;
		m_lsf = _lsf;
		if (m_lsf == null) {
			m_bUseRecoverFile = false;
		}else {
			m_bUseRecoverFile = true;
		}

		m_bSchedule = m_jJob.getType().equals("S");
		m_bRealSend = m_jJob.getSendMode().equals("R");
		m_bEM = m_jJob.getClient().equals("EM");


		if (Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "job type : " + m_jJob.getType());
		if (Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "client : " + m_jJob.getClient());
		if (Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "send mode : " + m_jJob.getSendMode());
		if (Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "campaign(ecare) class : " + m_jJob.getJobClass());
		if (Config.isTrace())
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "channel type : " + m_jJob.getChannelType());


		m_jJob.setStatus("W");
		m_cnt.inc();
	}


	/**
	 * Drives the whole job: preprocess, build the target list, then allocate and send to MAS with
	 * a retry loop. Success and failure are each logged through Log.logJob. The finally block
	 * always decrements the counter, deletes list files and clears the job fields.
	 */
	public void run() {
		MtsInfo[] mia = null;
		boolean bInterrupt = false;
		boolean bExceptionChk = true;
		// iMasCount of -1 means the last sendToMas failed and the MAS information must be
		// refreshed. iStep tells the catch block how far the job got: 0 or 1 is reported as
		// MAKE_TARGET, 2 as MTS_SEND.
		int iMasCount = 0;
		boolean bError = false;
		int iStep = 0;
		// 0: 아무것도 안함, 1: make target, 2: mas

		try {
			// Start time goes into both the success and the failure log entry.
			m_dStartTime = new Date();

			// Runs before iStep becomes 1. A failure here is logged as MAKE_TARGET, but no
			// informService call follows, because the catch only notifies when iStep > 0.
			preprocess();

			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " iStep 1");
			iStep = 1;
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " setJobStatus: W");
			// The "W" status and informService(-1) announce the job as started; a later failure is
			// announced by the catch with another informService(-1).
			setJobStatus("W");
			informService(-1);


			// The interrupt is checked before and after building the target. Returning early still
			// runs the finally block, with bError false.
			bInterrupt = processInterrupt("MAKE_TARGET");
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " processInterrupt check" + bInterrupt);
			if (bInterrupt) return;


			// -1 when the segment has no target definition, because makeTarget returns before
			// writing any file; the value is passed on unchanged to allocateMas and sendToMas.
			m_iTargetCount = makeTarget();

			bInterrupt = processInterrupt("MAKE_TARGET");
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " processInterrupt check" + bInterrupt);
			if (bInterrupt) return;


			// The first pass uses the information from getMasInfo, because iMasCount is 0. Each
			// pass whose sendToMas returns -1 loops again and first replaces mia with
			// refeshMasInfo().
			mia = getMasInfo();
			iMasCount = 0;
			bExceptionChk = true;	//send결과에 따른 재마쓰정보 가져오는 모드로 전환
			while (bExceptionChk) {
				if (iMasCount == -1) {
					mia = refeshMasInfo();
					bExceptionChk = true;
				}

				// Allocation is redone on every pass so that refreshed MAS information takes
				// effect.
				allocateMas(mia, m_iTargetCount);

				// From here on, a failure is reported as MTS_SEND, with m_sErrorMasIp appended
				// when it is set.
				iStep = 2;
				m_dListTime = new Date();


				bInterrupt = processInterrupt("MTS_SEND");
				if (bInterrupt) return;


				// send attach-file
				if (Config.useFileAttach()) {
					// When attachments are enabled, a failed attachment send aborts the job
					// through the catch block, as an MTS_SEND failure.
					if (!processFileAttach(mia))
						throw new Exception("attach-file sending failed");
				}
				// A false result from lbsFileAttach is only logged and does not stop the send.
				if (!lbsFileAttach(mia)) {
					logger.info("attach-file not exist");
				}
				iMasCount = sendToMas(mia, m_iTargetCount);
				if (iMasCount != -1) {
					bExceptionChk = false;	//send 성공하면 재시작 장만하게...
				}
			}
			// Recorded only after a send that did not return -1.
			m_dMasSendTime = new Date();

			// Final status "E"; informService receives the actual MAS result instead of -1.
			setJobStatus("E");
			informService(iMasCount);


			String tempMasList="";
			for (int i=0;i<mia.length;i++) {
				tempMasList += mia[i];
			}
			// Success entry with stage MTS_SEND; the last argument is the index of the MAS the
			// list was sent to.
			Log.logJob(
					m_jJob.getNo(),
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
					"SUCCESS",
					"MTS_SEND",
					m_jJob.getName(),
					m_jJob.getRequesterIp(),
					String.valueOf(m_iSendMasIndex)
					);

			// Reports are produced only for scheduled jobs that really send, and only when
			// reporting is enabled.
			if (m_bSchedule && m_bRealSend && Config.isReport()) {
				report();
			}


		}	//end try
		catch (Exception e) {

			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + this.getName());

			logger.error(e.toString(), e);

			bError = true;

			logger.error("", e);

			// Status "O" marks the job as failed, and the exception text is kept on the job as its
			// error message.
			setJobStatus("O");
			m_jJob.setErrorMsg(e.toString());


			String sStatus = null;
			// Example: an exception thrown in writeListFile leaves iStep at 1 and gives
			// "MAKE_TARGET". An exception in sendToMas with m_sErrorMasIp set gives "MTS_SEND(" +
			// that address + ")".
			if (iStep == 0 || iStep == 1) {
				sStatus = "MAKE_TARGET";
			}else {
				sStatus = "MTS_SEND";
				if (m_sErrorMasIp != null){
					sStatus += "(" + m_sErrorMasIp + ")";
				}
			}

			// Failure entry: same fields as the success entry, but with the computed stage and no
			// MAS index.
			Log.logJob(
						m_jJob.getNo(),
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


			// Writes the exception to the separate error log as well.
			Log.logErr(
					m_jJob.getNo(),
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

			// 작업 실패 통보
			if (iStep > 0) {
				// Only jobs that already reached setJobStatus("W") get a failure notice.
				informService(-1);
			}


		}	//end catch
		finally {

			// Balances the m_cnt.inc() done in the constructor, whether the job succeeded, failed
			// or was interrupted.
			m_cnt.dec();

			m_cnt = null;
			// mia is still null if the job failed or was interrupted before getMasInfo. bError
			// tells deleteListFiles whether the run failed.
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

		}	//end finally


	}	//end run()



	/**
	 * Make target list
	 * 1. connect to target db & execute
	 * 2. get field delimeter string
	 * 3. make list file with header
	 * 4. return target count
	 */
	public int makeTarget() throws Exception {

		// This metadata connection serves getTargetDbInfo and the test-user lookup. It is freed in
		// the finally block before writeListFile opens its own connections.
		iConnection con = null;
		String sTmp = null;
		StringBuffer sbTargetQuery = null;
		String sChannelType = null;
		String sChannelName = null;
		String sKeyColumn = null;



		try {

			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "- make target");


			//get target info
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " get connection");
			con = Connector.getConnection();
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " get connection ok");

			// Fills m_sTargetDbSeq, m_sTargetDbKind and m_sTargetQuery, plus the field-sequence
			// job arguments. Returns false when the segment has no row or the assembled query is
			// empty.
			boolean bSegment = getTargetDbInfo(con);

			if (bSegment) {
				logger.info(" - target db seq : " + m_sTargetDbSeq);
				logger.info(" - target db kind : " + m_sTargetDbKind);
				logger.info(" - target query : " + m_sTargetQuery);
				 // indexOf > 0 matches "UMS_SVC_" anywhere except at position 0. The interface
				 // flag chooses the I/T join branch below and later the lbsJobfinish update.
				 if (m_sTargetQuery.indexOf("UMS_SVC_") > 0) {
					 m_jJob.setInterface(true);
				}

				// Resend for an EM job: the segment query is narrowed to the customer keys passed
				// in the job arguments.
				if (m_jJob.getClient().equals("EM") && m_jJob.isResend()){
					sChannelType = m_jJob.getChannelType();
					logger.info("#sChannelType : " + sChannelType);

					// The Sybase option suffix that getTargetDbInfo appended is removed here so
					// that conditions can be added after the query text, and it is appended again
					// at the end.
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(), " ");
					}

					/** [동적쿼리] WHERE 절 이후를 잘라낸다. */
					if (m_bTargetDynamic){
						// Keeps the text before the first uppercase "WHERE", so the query must
						// contain one; without it indexOf returns -1 and substring throws
						// StringIndexOutOfBoundsException.
						m_sTargetQuery = m_sTargetQuery.substring(0, m_sTargetQuery.indexOf("WHERE") );
					}

					sbTargetQuery = new StringBuffer(m_sTargetQuery);

					if (m_jJob.getInterface()) {

						// Maps the channel letter to a column prefix. Any other letter leaves
						// sChannelName null, and the trim() below then throws when _SRC_RESULT_SEQ
						// is present.
						if(sChannelType.equals("M")) {
							sChannelName = "EMAIL";
						}else if (sChannelType.equals("S")) {
							sChannelName = "SMS";
						}else if (sChannelType.equals("F")) {
							sChannelName = "FAX";
						}else if (sChannelType.equals("T")) {
							sChannelName = "MMS";
						}
						sbTargetQuery.append(" WHERE I.REQDT = T.REQDT AND I.SVCGRPCD = T.SVCGRPCD AND I.SNDSEQ = T.SNDSEQ ");
						if(m_jJob.getArg("_SRC_RESULT_SEQ") != null) {
							sbTargetQuery.append(" AND I.");
							sbTargetQuery.append(sChannelName.trim());
							sbTargetQuery.append("_RESULT_SEQ = ");
							// The source result sequence is parsed as a long before it is
							// appended, so only a number reaches the SQL; a non-numeric value
							// throws NumberFormatException.
							sbTargetQuery.append(Long.parseLong(m_jJob.getArg("_SRC_RESULT_SEQ").trim()));
						}
						if(m_jJob.getArg("_CUSACTNO") == null){
							sbTargetQuery.append(" AND T.CUSCIF IN ('");
							// Turns the comma list into a quoted IN list. Single quotes are
							// doubled first, then each comma becomes ','. Example: A1,B'2 becomes
							// A1','B''2, giving IN ('A1','B''2'). Items are not trimmed, and a
							// missing _CUSKEY throws NullPointerException.
							sbTargetQuery.append(m_jJob.getArg("_CUSKEY").replace("'", "''").replaceAll(",", "','"));
							sbTargetQuery.append("') ");
						} else {
							// When account numbers are given, both the customer keys and the
							// account numbers must match.
							sbTargetQuery.append(" AND T.CUSCIF IN ('");
							sbTargetQuery.append(m_jJob.getArg("_CUSKEY").replace("'", "''").replaceAll(",", "','"));
							sbTargetQuery.append("') ");
							sbTargetQuery.append(" AND T.CUSACTNO IN ('");
							sbTargetQuery.append(m_jJob.getArg("_CUSACTNO").replace("'", "''").replaceAll(",", "','"));
							sbTargetQuery.append("') ");
						}

					}else {

						// The non-interface query uses the segment's key column. The condition is
						// appended with AND, so the query must already have a WHERE clause at this
						// point.
						sKeyColumn = Util.getKeyFieldBySemantic(con, m_jJob);
						logger.info("* sKeyColumn : " + sKeyColumn);
						sbTargetQuery.append(" AND " + sKeyColumn + " IN ('");
						sbTargetQuery.append(m_jJob.getArg("_CUSKEY").replace("'", "''").replaceAll(",", "','"));
						sbTargetQuery.append("') ");
					}

					m_sTargetQuery = sbTargetQuery.toString();

			// sybase support
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						// Puts back the Sybase suffix that was removed at the start of this
						// branch.
						m_sTargetQuery += Config.getSqlOption0();
					}
					logger.info(" - [edit] Campaign I/F resend target query : " + m_sTargetQuery);

				} else if (m_jJob.getInterface()&& m_jJob.getClient().equals("EM")){

					// Here the trimmed option text is replaced with nothing, whereas the resend
					// branch above replaces it with a space.
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(), "");
					}

					sbTargetQuery = new StringBuffer(m_sTargetQuery);

					logger.info(" m_jJob.getMsgKey() : " +m_jJob.getMsgKey());
					// A null or empty message key leaves the query unrestricted.
					if (m_jJob.getMsgKey() != null && !m_jJob.getMsgKey().equals("")) {
						sbTargetQuery.append(" AND I.SEQNO IN (");
						// Each key is parsed as a number before it reaches the IN list; see
						// toNumberList.
						sbTargetQuery.append(toNumberList(m_jJob.getMsgKey()));
						sbTargetQuery.append(") ");
					}

					m_sTargetQuery = sbTargetQuery.toString();

			// sybase support
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery += Config.getSqlOption0();
					}
					logger.info(" - [edit] target query : " + m_sTargetQuery);

				}

			}else {
				logger.info(" - no target query");
			}   //end if (bSegment)



			// No segment row: returns before the test-user lookup and before writeListFile. The
			// finally block still frees the connection.
			if (!bSegment)
				return -1;

			// Test send: the list is built from test users' addresses, so the channel column and
			// the test accounts are needed.
			if (!m_bRealSend) {
				// get e/s/f-mail field sequence number
				sTmp = getFieldeSeq();
				if (sTmp == null) {
					// The message maps "M" to email and "S" to sms; every other channel letter,
					// including "T", is reported as fax.
					throw new Exception((m_jJob.getChannelType().equals("M")? "email" : (m_jJob.getChannelType().equals("S")? "sms": "fax")) + " field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
				}

				try {
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " convert string to integer");
					// Used in writeListFile as the 1-based number of the column whose value is
					// replaced by each test user's address.
					m_iChannelFieldIndex = Integer.parseInt(sTmp);
				}catch (Exception e) {
					throw new Exception("invalid field index : " + sTmp);
				}
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " ChannelFieldIndex : " + m_iChannelFieldIndex);
				logger.info(" - " + (m_jJob.getChannelType().equals("M")? "email" : (m_jJob.getChannelType().equals("S")? "sms": "fax")) + " field index : " + m_iChannelFieldIndex);

				// get test account
				if (Config.isTraditionalTestuserSelectMode()) {
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " getTestUsers(con," + m_jJob.getUserId() + ",<m_jJob.getChannelType()>)");
					m_saTestUser = Util.getTestUsers(con, m_jJob.getUserId(), m_jJob.getChannelType());
					if (m_saTestUser==null || m_saTestUser.length==0) {
						throw new Exception("test user not registered in table NVTESTUSER (user_id=" + m_jJob.getUserId() + ")");
					}
				}else {
					// "C" for an EM client, "E" for any other client.
					String sCampaignType = m_bEM? "C" : "E";
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " getTestUsers2(con," + m_jJob.getNo() + "," + sCampaignType + ",<m_jJob.getChannelType()>)");
					m_saTestUser = Util.getTestUsers2(con, m_jJob.getNo(), sCampaignType, m_jJob.getChannelType(), m_sTargetDbKind);
					if (m_saTestUser==null || m_saTestUser.length==0) {
						throw new Exception("test user not registered in view V_NVTESTUSER (campaign_no=" + m_jJob.getNo() + ", campaign_type=" + sCampaignType + ")");
					}
					sCampaignType = null;
				}
				logger.info(" - test users :");
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " TestUsers :");
				// Logs only the users at index 0, 1000, 2000 and so on, which keeps the log short
				// for long lists.
				for (int i=0; i<m_saTestUser.length; i++) {
					if (i % 1000 == 0) {
						logger.info("   " + m_saTestUser[i]);
						if (Config.isTrace())
							logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  " + m_saTestUser[i]);
					}
				}

			}   //end if (!m_bRealSend)


		}
		finally {
			// Close errors are swallowed so that they cannot hide an exception thrown in the try
			// block.
			try {
				if (con != null) {
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " free connection");
					Connector.freeConnection(con);
				}
			}
			catch (Exception e) {}
			sTmp = null;
		}

		// write list file
		int iCnt = writeListFile();
		return iCnt;

	}	//end makeTarget()



	/**
	 * Loads the job details from the database only when the job has no user id yet. For
	 * non-scheduled jobs it then records a start row in NVECARESENDRESULT. Date and time come from
	 * the same Date object, so they describe one instant.
	 */
	public void preprocess() throws Exception {

		iConnection con = null;
		Date dDate = null;
		String sStartDt = null;
		String sStartTm = null;
		try {
		// connect to udb and fetch additional info

			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_sId + "- preprocess");

			if (m_jJob.getUserId() == null) {
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " preprocess:get connection");
				con = Connector.getConnection();

					boolean bGetInfo = getAdditionalJobInfoFromDb(con);
					if (!bGetInfo) {
						// The error text depends on the client; for ecare jobs it also covers the
						// status 'P' exclusion in the lookup query.
						if (m_jJob.getClient().equals("EM")) throw new Exception("campaign_no or handler or template not exists (campaign_no=" + m_jJob.getNo() + ")");
						else throw new Exception("ecare_no or handler or template not exists or ecare_sts is 'P' (ecare_no=" + m_jJob.getNo() + ")");
					}
			}


			/* insert into nvecaresendresult table */
			if (!m_bSchedule) {
				dDate = new java.util.Date();
				sStartDt = com.ralbefen.common.util.DateUtil.dateToString("yyyyMMdd", dDate);
				sStartTm = com.ralbefen.common.util.DateUtil.dateToString("HHmmss", dDate);
 				// Reuses the connection opened for the job lookup when there is one.
 				if (con == null)
					con = Connector.getConnection();
				// A recovered job updates its existing result row. If no row was updated (cnt 0),
				// a new row is inserted instead, so a start row always exists after this step.
				if (!m_jJob.isRecover()) {
					Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);

				} else {
					int cnt = Util.updateNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
					if (cnt==0)	{
						Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
					}
				}
			}


		}
		catch (Exception ex) {

			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_jJob.getResultSeq() + "- preprocess error");

			logger.error(ex.toString(), ex);

			// Rethrown after logging so that run() records the failure as MAKE_TARGET.
			throw ex;
		}
		finally {

			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_jJob.getResultSeq() + "- preprocess end");
			try {
				if (con != null) {
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_jJob.getResultSeq() + "preprocess:free connection");
					Connector.freeConnection(con);
				}
			}
			catch (Exception e) {}
			dDate = null;
			sStartDt = null;
			sStartTm = null;


		}

	}	//end preprocess()


	/**
	 * Writes the list file and returns the number of data lines, not counting the header. The
	 * statement is scroll-insensitive and updatable because the resend filter pass scans the rows
	 * and then repositions with firstRow, and divide jobs jump ahead with absolute.
	 */
	public int writeListFile() throws Exception {


		// Maximum number of source rows used for one test send.
		int iTestMailNo = Config.getTestMailNo();

		iConnection conTarget = null;
		iConnection con = null;
		iStatement stmt = null;
		iResultSet rs = null;
		int iKeyFieldIndex = 0;
		ResultSetMetaData rsmd = null;
		StringBuffer sbTmp = null;
		String sTmp = null;
		// Written as the second column of every record line.
		String sRejectCd = "701";
		String sFields = null;
		String sTmpEmail = null;
		FileWriter fw = null;
		PrintWriter pw = null;
		String columName = "";
		Hashtable hFilterList = null;


		try {

			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " writeListFile");

			//connect to db
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  get target db connection : " + m_sTargetDbSeq);
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "Connector.getConnection(1) start");
			conTarget = Connector.getConnection(m_sTargetDbSeq);
			// A second, metadata connection, used only for the divide-job status update.
			con = Connector.getConnection();
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "Connector.getConnection(1) end");


			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  createStatement");
			stmt = conTarget.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_UPDATABLE);
			// limit the row count for test sending
			if (!m_bRealSend) {
				// Limits the fetched rows for test sends; the limit is removed with resetRowCount
				// in the finally block.
				setRowCount(iTestMailNo, stmt);
			}
			logger.info(" - execute target query...");
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery : " + m_sTargetQuery);
			rs = stmt.executeQuery(m_sTargetQuery);
				if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getMetaData()");
			rsmd = rs.getMetaData();
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getColumnCount()");
			int iColCnt = rsmd.getColumnCount();
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  ColumnCount : " + iColCnt);
			// Builds the header line from the column metadata; it becomes the first line of the
			// file.
			sFields = getMetaData(iColCnt, rsmd);
			sbTmp = null;
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  Fields : " + sFields);
			logger.info(" - write list file...");
			m_sListFile = getListFileName();
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  ListFile : " + m_sListFile);
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  construct FileWriter");
			// append false: any earlier file with the same name is overwritten.
			fw = new FileWriter(m_sListFile, false);
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  construct PrintWriter");
			// Auto-flush is on, so each println pushes its line out to the file.
			pw = new PrintWriter(fw, true);

			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  write fields");
			pw.println(sFields);
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + sFields);

			int iTargetCnt = 0;


			// resend: skip rows whose key is not in the filter list
			if(m_isReSend){
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + sFields);
				hFilterList = getFilterRecord();
				logger.info(" # hFilterList.isEmpty() : " + hFilterList.isEmpty());
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " m_jJob.getArg(\"_KEY_FIELD_SEQ\")");
				sTmp = m_jJob.getArg("_KEY_FIELD_SEQ");
				try {
					if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " convert string to integer");
				// A missing or non-numeric key field sequence aborts the list with a clear
				// message.
				iKeyFieldIndex = Integer.parseInt(sTmp);
				}catch (Exception e) {
					throw new Exception("invalid key field index : " + sTmp);
				}
				if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " KeyFieldIndex : " + iKeyFieldIndex);
				logger.info(" - key field index : " + iKeyFieldIndex);

				while (rs.next()){
					logger.info(" -[iKeyFieldIndex] rs.getString2(" + iKeyFieldIndex + ") : " + rs.getString2(iKeyFieldIndex));
					// Keys are compared with Hashtable.containsKey, so they must match the column
					// string exactly; a null column value throws NullPointerException.
					if(!hFilterList.containsKey(rs.getString2(iKeyFieldIndex))){
						logger.info(" - resend skip key : " + rs.getString2(iKeyFieldIndex));
					}
				}
				// Repositions the result set after the logging pass, before the write loops run;
				// the result is only logged.
				boolean flag = rs.firstRow();
				logger.info(" - resend filtering finish... " +flag);
			}

			// -1 means "not a divided job"; both values are overwritten only for real sends of
			// divided jobs.
			int iDivideJobCnt = -1;
			int iDivideJobSeq = -1;
			// write records
			if (m_bRealSend) {
				logger.info("* RejectList Make Start : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  write records... (RealSend)");

				// A divided job sends one chunk: _DIVIDE_JOB_CNT rows per chunk and a 0-based
				// chunk number in _DIVIDE_SEND_SEQ. Example: cnt 1000 and seq 2 call
				// absolute(2000), so the first next() reads row 2001 and the loop stops after row
				// 3000. For seq 0 the product is 0 and reading starts at row 1.
				if(m_jJob.isDivideJob()){
					iDivideJobCnt = Integer.parseInt(m_jJob.getArg("_DIVIDE_JOB_CNT"));
					iDivideJobSeq = Integer.parseInt(m_jJob.getArg("_DIVIDE_SEND_SEQ"));
					logger.info(" *** iDivideJobCnt: "+ iDivideJobCnt);
					logger.info(" *** iDivideJobSeq: "+ iDivideJobSeq);
					if(iDivideJobSeq * iDivideJobCnt != 0)
						rs.absolute(iDivideJobSeq * iDivideJobCnt);
				}

				// Each line is a 1-based sequence number, a tab, the reject code, a tab, then the
				// columns separated by tabs. Example with three columns on the first row: 1, 701,
				// A, B, C joined by tabs. Columns named TEXT keep their spaces; all other values
				// are trimmed. Every value goes through Util.revisionValue.
				while (rs.next()) {
					// Filtered rows are skipped before counting, so sequence numbers stay
					// consecutive.
					if (m_isReSend && !hFilterList.containsKey(rs.getString2(iKeyFieldIndex))) continue;
					for (int i=0; i<=iColCnt; i++) {
						if (i==0) {
							sTmp = String.valueOf(iTargetCnt + 1);
							pw.print(sTmp);
							pw.print("\t");
							pw.print(sRejectCd);
							pw.print("\t");
						}else {
							columName = rsmd.getColumnName(i).toUpperCase();
							if (columName.equals("TEXT")) {
								sTmp = rs.getString2(i);
							}else{
								// A null column value would throw NullPointerException on trim().
								sTmp = rs.getString2(i).trim();
							}
							sTmp = Util.revisionValue(sTmp);
							if (i==iColCnt) {
								pw.println(sTmp);
							}else{
								pw.print(sTmp);
								pw.print("\t");
							}

							// Traces each column of every 1000th written row (rows 0, 1000, ...),
							// but only when trace is on.
							if (iTargetCnt % 1000 == 0) {
								if (Config.isTrace())
								logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "(" + iTargetCnt + ") " + sTmp);
							}

							sbTmp = null;
						}
					}   //end for (i<=iColCnt)

					iTargetCnt++;
					if(m_jJob.isDivideJob()){
						// Stops once the chunk size is reached, leaving the cursor on the chunk's
						// last row for the rs.next() probe below.
						if(iTargetCnt == iDivideJobCnt) break;
					}

				}



				logger.info("* RejectList Make End : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));

			// case of test sending
			}else {

				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  write records... (TestSend)");

				//check field index
				if (m_iChannelFieldIndex > iColCnt) {
					throw new Exception("invalid field index '" + m_iChannelFieldIndex + "'" + ", which is bigger than target column count '" + iColCnt + "'");
				}

				while (rs.next()) {
					if (m_isReSend && !hFilterList.containsKey(rs.getString2(iKeyFieldIndex))) continue;

					// Each source row is written once per test user, with the channel column
					// replaced by that user's address. Example: 2 test users and iTestMailNo 3
					// give at most 3 source rows, that is 6 lines.
					for (int i=0; i<m_saTestUser.length; i++) {

						for (int j=0; j<=iColCnt; j++) {

							if (j==0) {
								sTmp = String.valueOf(iTargetCnt + 1);
								pw.print(sTmp);
								pw.print("\t");
								pw.print(sRejectCd);
								pw.print("\t");
							}else {
								if (j==m_iChannelFieldIndex) {
									sTmp =  m_saTestUser[i];
								}else{
									columName = rsmd.getColumnName(j).toUpperCase();
									if (columName.equals("TEXT")) {
										sTmp = rs.getString2(j);
									}
									else{
										sTmp = rs.getString2(j).trim();
									}
								}
								sTmp = Util.revisionValue(sTmp);
								if (j==iColCnt) {
									pw.println(sTmp);
								}else{
									pw.print(sTmp);
									pw.print("\t");
								}

							}

						}   //end for (j<=iColCnt)
						iTargetCnt++;
					}   //end for (i<m_saTestUser.length)

					// Checked after each source row. With 2 users and a limit of 3, iTargetCnt
					// reaches 6 after the third row and the loop stops.
					if (iTargetCnt >= iTestMailNo * m_saTestUser.length)
						break;

				}   //end while (rs.next())

			}   //end if (m_bRealSend ...)

			// update the divide job status
			if(m_jJob.isDivideJob()){
				logger.info("... Divide Job ....");
				logger.info(" target count: " + iTargetCnt);
				logger.info(" divide count: " + iDivideJobCnt);
				// rs.next() probes for rows beyond this chunk. More rows after a full chunk set
				// "LW"; otherwise "LE". The chunk number is stored 1-based, as iDivideJobSeq + 1.
				if(rs.next() && iTargetCnt >= iDivideJobCnt){
					Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LW", iDivideJobSeq + 1, m_jJob.getNo());
				}else{
					Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LE", iDivideJobSeq + 1, m_jJob.getNo());
				}
			}


			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  " + iTargetCnt + " line(s) written");
			logger.info(" - " + iTargetCnt + " line(s) written");

			return iTargetCnt;

		}	//end try
		finally {
			try {
				if (rs != null) {
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
					rs.close();
				}
			}
			catch (Exception e) {}

		/******** rs.close(); 후에 stmt를 초기화 한다.*******/
			if (stmt != null && !m_bRealSend) {
				resetRowCount(stmt);
			}

			try {
				if (stmt != null) {
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  stmt.close()");
					stmt.close();
				}
			}
			catch (Exception e) {}
			try {
				if (conTarget != null) {
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  free target db connection");
					// The target connection goes back to the pool it came from, selected by the
					// same database sequence.
					Connector.freeConnection(m_sTargetDbSeq, conTarget);
				}
			}
			catch (Exception e) {}
			try {
				if (con != null) {
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  free target db connection");
					Connector.freeConnection(con);
				}
			}
			catch (Exception e) {}
			rs = null;
			stmt = null;
			try {
				if (pw != null) {
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  close PrintWriter");
					pw.close();
				}
			}
			catch (Exception e) {}
			try {
				if (fw != null) {
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  close FileWriter");
					fw.close();
				}
			}
			catch (Exception e) {}
			pw = null;
			fw = null;

			rsmd = null;
			sbTmp = null;
			sTmp = null;
			sFields = null;

			//LBS job finish
			if("R".equals(m_jJob.getSendMode()) && !(m_jJob.isResend()) && m_jJob.getInterface() && m_jJob.getClient().equals("EC")){
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " Job finish update Start!");
				lbsJobfinish();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " Job finish update end!");
			}


		}	//end finally


	}	//end writeListFile()


	/**
	 * Loads the handler, template, segment number, name, user id, class, channel and sender
	 * settings into m_jJob. Campaign tables are used for EM jobs and ecare tables otherwise; ecare
	 * rows with status 'P' are excluded. Returns false when no row matches. Both queries return
	 * the same 14 columns in the same order, and the fetch code reads them by position.
	 */
	public boolean getAdditionalJobInfoFromDb(iConnection _con) throws SQLException {


		String sQuery = null;
		String sTmp = null;
		iStatement stmt = null;
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String sDbServer = null;



		try {

			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + this.getName() + " getAdditionalJobInfoFromDb");

			sDbServer =  Config.getDbServer();
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + this.getName() + "  getAdditionalJobInfoFromDb:iMAS db : " + sDbServer);

			if (sDbServer.equalsIgnoreCase("SYBASE")) {
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  createStatement");

				// Sybase path: the job number is concatenated into the SQL text, while other
				// databases use a prepared statement with the number bound as an int.
				stmt = _con.createStatement();

				// The Sybase "set textsize" command raises the maximum size of returned text, so
				// long handler and template columns are not cut short.
				sTmp = "set textsize 2000000";
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  execute : " + sTmp);
				stmt.execute(sTmp);
				sTmp = null;


				if (m_jJob.getClient().equals("EM")) {
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C"
					       + " where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=" + m_jJob.getNo();
				}
				else {
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM,";
					sQuery += " C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C";
					sQuery += " where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO=" + m_jJob.getNo() + " and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
				}
				// Sybase queries end with the configured SQL option suffix, appended the same way
				// as in getTargetDbInfo.
				sQuery += Config.getSqlOption0();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:executeQuery() : " + sQuery);
				rs = stmt.executeQuery(sQuery);
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:rs.next()");
				if (!rs.next()) {
					return false;
				}

				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  fetch columns");
				sTmp = rs.getString2(1).trim();
				m_jJob.setHandler(sTmp);
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  handler fetched");
				sTmp = null;
				sTmp = rs.getString2(2).trim();
				m_jJob.setTemplate(sTmp);
				sTmp = null;
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  template fetched");
				sTmp = rs.getString2(3).trim();
				// An empty segment number becomes 0; a non-numeric one throws
				// NumberFormatException.
				if (sTmp.length() > 0)
					m_jJob.setSegmentNo(Integer.parseInt(sTmp));
				else
					m_jJob.setSegmentNo(0);
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  segment no : " + m_jJob.getSegmentNo());
				sTmp = rs.getString2(4).trim();
				// support language pack.
				try {
					if (Config.useDbEncoding())
						sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
				}
				catch (Exception ex) {}
				m_jJob.setName(sTmp);
				sTmp = null;
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  campaign(ecare) name : " + m_jJob.getName());
				sTmp = rs.getString2(5).trim();
				// support language pack.
				try {
					if (Config.useDbEncoding())
						sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
				}
				catch (Exception ex) {}
				m_jJob.setUserId(sTmp);
				sTmp = null;
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  user id : " + m_jJob.getUserId());
				sTmp = rs.getString2(6).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  campaign(ecare) class : " + sTmp);
				// Any class other than "A" (in any case) becomes "I".
				m_jJob.setJobClass(sTmp.equalsIgnoreCase("A")? "A" : "I");
				sTmp = rs.getString2(7).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  channel type : " + sTmp);
				// "T", "F" and "M" are kept in uppercase, whatever case they arrive in, and
				// anything else becomes "S". Example: "m" becomes "M"; "X" becomes "S".
				m_jJob.setChannelType(sTmp.equalsIgnoreCase("T")? "T" : (sTmp.equalsIgnoreCase("F")? "F" : (sTmp.equalsIgnoreCase("M")? "M" : "S")));
				sTmp = rs.getString2(8).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  retmail receiver : " + sTmp);
				// The remaining columns are trimmed and stored as named job arguments for later
				// steps.
				m_jJob.setArg("_RETMAIL_RECEIVER", sTmp);
				sTmp = rs.getString2(9).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  sender name : " + sTmp);
				m_jJob.setArg("_SENDER_NM", sTmp);
				sTmp = rs.getString2(10).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  sender email  : " + sTmp);
				m_jJob.setArg("_SENDER_EMAIL", sTmp);
				sTmp = rs.getString2(11).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  sender tel : " + sTmp);
				m_jJob.setArg("_SENDER_TEL", sTmp);
				sTmp = rs.getString2(12).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  receiver nm : " + sTmp);
				m_jJob.setArg("_RECEIVER_NM", sTmp);
				sTmp = rs.getString2(13).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  retry cnt : " + sTmp);
				m_jJob.setArg("_RETRY_CNT", sTmp);
				sTmp = rs.getString2(14).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  receiveconfirm : " + sTmp);
				m_jJob.setArg("_RECE_CON", sTmp);

			}else {
				if (m_jJob.getClient().equals("EM")) {
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=?";
				}
				else {
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C";
					sQuery += " where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO and (C.ECARE_NO=? and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
				}

				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + this.getName() + "  getAdditionalJobInfoFromDb:prepareStatement : " + sQuery);

				pstmt = _con.prepareStatement(sQuery);
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + this.getName() + "  getAdditionalJobInfoFromDb:setInt(1," + m_jJob.getNo() + ")");
				pstmt.setInt(1, m_jJob.getNo());
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + this.getName() + "  getAdditionalJobInfoFromDb:executeQuery()");
				rs = pstmt.executeQuery();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + this.getName() + "  getAdditionalJobInfoFromDb:rs.next()");
				if (!rs.next()) {
					return false;
				}

				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + this.getName() + "  getAdditionalJobInfoFromDb:fetch columns");
				// With the AsciiStream long type, handler and template are read as long strings,
				// and a null value becomes an empty string instead of failing.
				if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:rs.getLongString(1,\"AsciiStream\")");
					sTmp = rs.getLongString(1,"AsciiStream");
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:handler fetched");

					if (sTmp == null) {
						sTmp =  new String("");
						if (Config.isTrace())
							logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  handler is null. replaced into zero-length string");
					}
					m_jJob.setHandler(sTmp);
					sTmp = null;

					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:rs.getLongString(2,\"AsciiStream\")");
					sTmp = rs.getLongString(2,"AsciiStream");
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:template fetched");

					if (sTmp == null) {
						sTmp =  new String("");
						if (Config.isTrace())
							logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  template is null. replaced into zero-length string");
					}
					m_jJob.setTemplate(sTmp);
					sTmp = null;
				}else {
					// Without the AsciiStream setting, the plain getter is used, and a null
					// handler or template throws on trim().
					sTmp = rs.getString2(1).trim();
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + this.getName() + "  getAdditionalJobInfoFromDb:handler fetched");
					m_jJob.setHandler(sTmp);
					sTmp = null;
					sTmp = rs.getString2(2).trim();
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + this.getName() + "  getAdditionalJobInfoFromDb:template fetched");
					m_jJob.setTemplate(sTmp);
					sTmp = null;
				}
				sTmp = rs.getString2(3).trim();
				if (sTmp.length() > 0)
					m_jJob.setSegmentNo(Integer.parseInt(sTmp));
				else
					m_jJob.setSegmentNo(0);
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + this.getName() + "  getAdditionalJobInfoFromDb:segment no : " + m_jJob.getSegmentNo());
				m_jJob.setName(rs.getString2(4).trim());
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:campaign(ecare) name : " + m_jJob.getName());
				m_jJob.setUserId(rs.getString2(5).trim());
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:user id : " + m_jJob.getUserId());
				sTmp = rs.getString2(6).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:campaign(ecare) class : " + sTmp);
				// Same normalizing as in the Sybase branch.
				m_jJob.setJobClass(sTmp.equalsIgnoreCase("A")? "A" : "I");
				sTmp = rs.getString2(7).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:channel type : " + sTmp);
				m_jJob.setChannelType(sTmp.equalsIgnoreCase("T")? "T" : (sTmp.equalsIgnoreCase("F")? "F" : (sTmp.equalsIgnoreCase("M")? "M" : "S")));
				sTmp = rs.getString2(8).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:retmail receiver : " + sTmp);
				m_jJob.setArg("_RETMAIL_RECEIVER", sTmp);
				sTmp = rs.getString2(9).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:sender name : " + sTmp);
				m_jJob.setArg("_SENDER_NM", sTmp);
				sTmp = rs.getString2(10).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:sender email  : " + sTmp);
				m_jJob.setArg("_SENDER_EMAIL", sTmp);
				sTmp = rs.getString2(11).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:sender tel : " + sTmp);
				m_jJob.setArg("_SENDER_TEL", sTmp);
				sTmp = rs.getString2(12).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:receiver nm : " + sTmp);
				m_jJob.setArg("_RECEIVER_NM", sTmp);
				sTmp = rs.getString2(13).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:retry cnt : " + sTmp);
				m_jJob.setArg("_RETRY_CNT", sTmp);
				sTmp = rs.getString2(14).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:receiveconfirm : " + sTmp);
				m_jJob.setArg("_RECE_CON", sTmp);

			}

		}
		catch (SQLException ex) {

			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "getAdditionalJobInfoFromDb error occurred");

			logger.error(ex.toString(), ex);

			// Rethrown after logging; preprocess logs it again and passes it up to run().
			throw ex;
		}
		finally {
			try {
				if (rs != null)
				{
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + this.getName() + "  getAdditionalJobInfoFromDb:rs.close()");
					rs.close();
				}
			}
			catch (Exception ex) {}
			try {
				if (stmt != null)
				{
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + this.getName() + "  getAdditionalJobInfoFromDb:stmt.close()");
					stmt.close();
				}
			}
			catch (Exception ex) {}
			try {
				if (pstmt != null)
				{
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + this.getName() + "  getAdditionalJobInfoFromDb:pstmt.close()");
					pstmt.close();
				}
			}
			catch (Exception ex) {}
			sDbServer = null;
			pstmt = null;
			stmt = null;
			rs = null;
			sQuery = null;
			sTmp = null;
			_con = null;

		}

		// Reached only after a row was found and every column was copied.
		return true;


	}   //end getAdditionalJobInfoFromDb()


	/**
	 * Reads the segment's database sequence, SQL head, body and tail, database kind and optional
	 * dynamic flag. Assembles them into m_sTargetQuery, then loads the segment's field roles from
	 * NVSEMANTIC into job arguments. Returns false when the segment is unknown or the query comes
	 * out empty. Throws when the key field, the name field, or every channel field is missing.
	 */
	public boolean getTargetDbInfo(iConnection _con) throws SQLException {



		String sQuery = null;
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String sSqlHead = null;
		String sSqlBody = null;
		String sSqlTail = null;
		StringBuffer sbSegmentRule = null;
		String sSegmentRule = null;
		String sFromSql = null;
		String sWhereSql = null;
		String sFieldKey = null;
		String sFieldSeq = null;

		boolean isRetSend = false;

		try {

			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " getTargetDbInfo");

			// Dynamic target mode adds the DYNAMIC_YN column (column 6), which is read further
			// down only in that mode.
			if (Config.useDynamicTargetMode())
				sQuery = "select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND, A.DYNAMIC_YN from NVSEGMENT A, NVDBINFO B where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=? ";
			else
				sQuery = "select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND from NVSEGMENT A, NVDBINFO B where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=? ";



			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  prepareStatement : " + sQuery);
			pstmt = _con.prepareStatement(sQuery);
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  setInt(1," + m_jJob.getSegmentNo() + ")");
			pstmt.setInt(1, m_jJob.getSegmentNo());
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery()");
			rs = pstmt.executeQuery();
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.next()");
			if (!rs.next()) {
				return false;
			}

			m_sTargetDbSeq = rs.getString2(1).trim();
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  TargetDbSeq : " + m_sTargetDbSeq);
			sSqlHead = rs.getString2(2).trim();
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  SqlHead : " + sSqlHead);
			sSqlBody = rs.getString2(3).trim();
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  SqlBody : " + sSqlBody);
			sSqlTail = rs.getString2(4).trim();
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  SqlTail : " + sSqlTail);
			m_sTargetDbKind = rs.getString2(5).trim();
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  TargetDbKind : " + m_sTargetDbKind);

			if (Config.useDynamicTargetMode()) {
				m_bTargetDynamic = "Y".equals(rs.getString2(6).trim());
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  TargetStatic : " + m_bTargetDynamic);
			}

			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  parenthesizeAfterWhere()");
			// The body is run through parenthesizeAfterWhere before the query is assembled.
			sSqlBody = parenthesizeAfterWhere(sSqlBody);
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  SqlBody(modified) : " + sSqlBody);

			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
			rs.close();
			rs = null;
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");
			pstmt.close();
			pstmt = null;

// -------------Resend Target sql
			isRetSend = isReSend(_con);

			if (m_isReSend) {

				/*
				 * 재발송의 경우 Head에 쿼리 [SELECT DISTINCT]로 수정
				 */
				String tmpSelect = sSqlHead.substring(0,6);
				logger.info("재발송 쿼리 select : " + tmpSelect);
				String tmpAfterSelect = sSqlHead.substring(7);
				logger.info("재발송 쿼리 이후 절 tmpAfterSelect : " + tmpAfterSelect);
				if(isRetSend){
					sSqlHead = tmpSelect + " DISTINCT " + tmpAfterSelect;
				}else{
					sSqlHead = tmpSelect + " " + tmpAfterSelect;
				}
				logger.info("재발송 전체 쿼리 sSqlHead : " + sSqlHead);
			}
// -------------------------------------

			sSegmentRule = getSegmentRule(_con);

			// Nothing below assigns these, so in the assembled query they add nothing beyond the
			// surrounding spaces.
			sFromSql = "";
			sWhereSql = "";

			if (m_bEM) {

				String parentNo = isMultidimensional(_con);

				// For EM jobs with isWhere set, isLink becomes true when the parent campaign has a
				// tracking link condition. parentNo must be numeric, or parseInt throws.
				if (isWhere) {
					sQuery = "select A.TRACKING_YN from NVLINKCONDITION A, NVSCHEDULE B, NVCAMPAIGN C "
							+" where A.SCENARIO_NO=B.SCENARIO_NO AND A.SCHEDULE_SEQ=B.SCHEDULE_SEQ AND B.SUPRACAMPAIGN_NO=C.CAMPAIGN_NO "
							+"AND A.TRACKING_YN='Y' AND C.CAMPAIGN_NO=?";

					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + sQuery);

					pstmt = _con.prepareStatement(sQuery);

					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  setInt(1," + parentNo + ")");

					pstmt.setInt(1, Integer.parseInt(parentNo));

					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery()");

					rs = pstmt.executeQuery();

					if (rs.next()) {
						isLink = true;
					}

					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");

					rs.close();
					rs = null;

					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");

					pstmt.close();
					pstmt = null;
				}
			}

			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   FromSql : " + sFromSql);

			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   WhereSql(modified) : " + sWhereSql);

			// Order: head, from, body, segment rule, where, tail, with spaces between parts.
			// Example: head "SELECT A", body "FROM T WHERE (X=1)" and empty other parts give
			// SELECT A, then FROM T WHERE (X=1), with extra spaces at the joins.
			m_sTargetQuery = new StringBuffer()
										.append(sSqlHead)
										.append(" ")
										.append(sFromSql)
										.append(" ")
										.append(sSqlBody)
										.append(" ")
										.append(sSegmentRule)
										.append(sWhereSql)
										.append(" ")
										.append(sSqlTail)
										.toString();
			// Line breaks become spaces so that the query is a single line; after trimming, an
			// empty result makes the method return false.
			m_sTargetQuery = m_sTargetQuery
					.replace('\r', ' ')
					.replace('\n', ' ').trim();
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  TargetQuery : " + m_sTargetQuery);


			if(m_sTargetQuery.equals(""))
				return false;

		// sybase support
			if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
				// Sybase queries end with the configured option suffix, which makeTarget removes
				// and re-appends when it adds conditions.
				m_sTargetQuery += Config.getSqlOption0();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " TargetQuery(modified) : " + m_sTargetQuery);
			}

			// e/s/f-mail field sequence number
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  prepateStatement : select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
			pstmt = _con.prepareStatement("select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  setInt(1," + m_jJob.getSegmentNo() + ")");
			pstmt.setInt(1, m_jJob.getSegmentNo());
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery");
			rs = pstmt.executeQuery();
			boolean bKey = false;
			boolean bEmail = false;
			boolean bName = false;
			boolean bSms = false;
			boolean bFax = false;
			boolean bMms = false;
			if (Config.isTrace())
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  while rs.next()");
			// Maps each role letter to a job argument: K key, E email, N name, S sms, F fax, T
			// mms. Unknown letters are ignored, and a later row with the same letter overwrites
			// the earlier value.
			while (rs.next()) {
				sFieldKey = rs.getString2(1).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   FIELD_KEY : " + sFieldKey);
				sFieldSeq = rs.getString2(2).trim();
				if (Config.isTrace())
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   FIELD_SEQ : " + sFieldSeq);
				if (sFieldKey.equals("K")) {
					m_jJob.setArg("_KEY_FIELD_SEQ", sFieldSeq);
					bKey = true;
				}else if (sFieldKey.equals("E")) {
					m_jJob.setArg("_EMAIL_FIELD_SEQ", sFieldSeq);
					bEmail = true;
				}else if (sFieldKey.equals("N")) {
					m_jJob.setArg("_NAME_FIELD_SEQ", sFieldSeq);
					bName = true;
				}else if (sFieldKey.equals("S")) {
					m_jJob.setArg("_SMS_FIELD_SEQ", sFieldSeq);
					bSms = true;
				}else if (sFieldKey.equals("F")) {
					m_jJob.setArg("_FAX_FIELD_SEQ", sFieldSeq);
					bFax = true;
				}else if (sFieldKey.equals("T")) {
					m_jJob.setArg("_MMS_FIELD_SEQ", sFieldSeq);
					bMms = true;
				}
			}

			// Checked in this order: key first, then at least one channel field, then name. Only
			// the first missing one is reported.
			if (!bKey) {
				throw new SQLException("key field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			}
			if (!(bEmail||bSms||bFax||bMms)) {
				throw new SQLException("email or sms or fax or mms field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			}
			if (!bName){
				throw new SQLException("name field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			}

			return true;

		}
		finally {
			try {
				if (rs != null) {
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
					rs.close();
				}
			}
			catch (Exception ex) {}
			try {
				if (pstmt != null) {
					if (Config.isTrace())
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");
					pstmt.close();
				}
			}
			catch (Exception ex) {}
			rs = null;
			pstmt = null;
			sQuery = null;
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

	}   //end getTargetDbInfo()




	/**
	 * Trims each comma-separated item, parses it as a long and joins the items again with commas,
	 * so only numbers reach the IN clause. Example: " 12, 7" becomes "12,7". An empty or
	 * non-numeric item, such as in "1,,2", throws NumberFormatException out of makeTarget.
	 */
	private static String toNumberList(String sList) {
		StringBuffer sb = new StringBuffer();
		String[] saItem = sList.split(",");
		for (int i = 0; i < saItem.length; i++) {
			if (i > 0) sb.append(",");
			sb.append(Long.parseLong(saItem[i].trim()));
		}
		return sb.toString();
	}


	/**
	  * LBS 잡완료 update
	  *
	  */
	 private void lbsJobfinish() {
	    iConnection conn = null;
	    iPreparedStatement pstmt = null;
	    String sJobEndSql = "";
	    String sChnnelType = null;

	    // The channel letter is mapped to the column prefix used in the UMS_SVC table columns.
	    sChnnelType = com.ralbefen.lts.util.Util.searchChannelType(m_jJob.getChannelType());

	    try {
	      conn = com.ralbefen.lts.Connector.getConnection();

	      // The table is picked by message type REAL, NREAL or BATCH. Only rows in state 'LS' for
	      // this result sequence move to 'LE'. For any other type the SQL text stays empty, and
	      // the resulting error is caught and logged below.
	      if("REAL".equals(m_jJob.getMsgType())){
	          sJobEndSql = "UPDATE UMS_SVC_REAL_INFO SET "+sChnnelType+"_STS = 'LE' WHERE "
	          + sChnnelType + "_STS = 'LS' AND " + sChnnelType +"_RESULT_SEQ = ? ";
	      } else if("NREAL".equals(m_jJob.getMsgType())){
	    	  sJobEndSql = "UPDATE UMS_SVC_NREAL_INFO SET "+sChnnelType+"_STS = 'LE' WHERE "
	    			  + sChnnelType + "_STS = 'LS' AND " + sChnnelType +"_RESULT_SEQ = ? ";

	      } else if("BATCH".equals(m_jJob.getMsgType())){


	    	  sJobEndSql = "UPDATE UMS_SVC_BATCH_INFO SET "+sChnnelType+"_STS = 'LE' WHERE "
	    			  + sChnnelType + "_STS = 'LS' AND " + sChnnelType +"_RESULT_SEQ = ? ";

	      }
	      logger.info("sJobEndSql : "+sJobEndSql);
	      logger.info(" m_jJob.getResultSeq() : "+m_jJob.getResultSeq());
	      pstmt = conn.prepareStatement(sJobEndSql);
	      pstmt.setLong(1, m_jJob.getResultSeq());

	      int tmp = pstmt.executeUpdate();
	      // Commits on this connection before it is returned in the finally block.
	      conn.commit();

	      logger.info(" lbs status(" + tmp + ") update...");

	      pstmt.close();
	      pstmt = null;
	    }
	    catch (SQLException ex) {
	      // Errors are logged and not rethrown, so a failed status update never fails the list
	      // writing that called it.
	      logger.error(ex.toString(), ex);
	    }catch (Exception e){
	      logger.error(e.toString(),e);
	    } finally {
	    	try { if (pstmt != null) pstmt.close(); } catch (Exception ex) {}
	    	try { if (pstmt != null) pstmt.close(); } catch (Exception ex) {}
	    	try { if (conn != null)	Connector.freeConnection(conn); } catch (Exception ex) {}
	    }
	 }


}	//end EMResendWorker
