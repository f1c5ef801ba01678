/*
 * Runs one message-sending job on its own thread. It loads any missing job details from the
 * database and builds the target SQL from the segment definition. It then runs that SQL against
 * the target database, writes the rows to a tab-separated list file in the spool directory, and
 * hands the file to MAS servers through inherited helpers. Job status moves from W to E on success
 * or to O on failure, and Log.logJob records the outcome either way. The constructors increment a
 * shared Counter and run's finally block decrements it, so each constructed worker must be run
 * exactly once to keep the count balanced. Divide jobs write only one slice of the result rows and
 * record that slice's state in the divide-info table.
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
 * The fields this class uses but does not declare (m_jJob, m_cnt, m_lsf, m_sTargetQuery,
 * m_sTargetDbKind and the rest) are inherited from Worker. run is the entry point; it calls
 * preprocess, then makeTarget, which calls getTargetDbInfo and writeListFile.
 */
public class DivideSendJobWorker extends Worker {

	/**
	 * A single log4j logger for the class. Trace lines are prefixed with the class name and the
	 * job's result sequence, so lines from concurrent workers can be told apart.
	 */
	static Logger logger = Logger.getLogger(DivideSendJobWorker.class);

	/**
	 * Stores the job, counter and spool file, derives the mode flags and marks the job W before
	 * any processing. When the reject manager is enabled, the reject list for the job's client is
	 * loaded once here, so writeListFile can test each row's address without further queries.
	 */
	public DivideSendJobWorker(Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {

		m_jJob = _job;
		m_cnt = _cnt;
		m_lsf = _lsf;
		// Starts as an empty list, so the contains() check in writeListFile has a list to search
		// even if getRejectList is never called.
		m_alTmpRejectList = new ArrayList();

		// A null spool file means recovery-file use is off for this worker.
		if (m_lsf == null)
			m_bUseRecoverFile = false;
		else
			m_bUseRecoverFile = true;

		// The single-letter codes become flags. Type S marks a scheduled job; send mode R is a
		// real send and any other mode is a test send; client EM selects the campaign tables, and
		// any other client uses the ecare tables. getType, getSendMode and getClient must all be
		// non-null at this point.
		m_bSchedule = m_jJob.getType().equals("S");
		m_bRealSend = m_jJob.getSendMode().equals("R");
		m_bEM = m_jJob.getClient().equals("EM");

		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "job type : "
					+ m_jJob.getType());
		}

		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "client : "
					+ m_jJob.getClient());
		}

		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "send mode : "
					+ m_jJob.getSendMode());
		}

		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
					+ "campaign(ecare) class : " + m_jJob.getJobClass());
		}

		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "channel type : "
					+ m_jJob.getChannelType());
		}

		// Sets the status on the job object itself; run later also persists W through
		// setJobStatus.
		m_jJob.setStatus("W");

		if (Config.useRejectManager()) {
			logger.info("* RejectList make Start...");
			m_alTmpRejectList = getRejectList(m_jJob.getClient());
		}
		logger.info("* RejectList make End...");
		// The counter is incremented last, so if an earlier step throws, the count is left
		// unchanged. This increment is paired with the decrement in run's finally block.
		m_cnt.inc();
	}

	/**
	 * Same setup as the three-argument constructor, plus an id that preprocess prints in its trace
	 * line. Unlike that constructor, it does not build the reject list and does not assign
	 * m_alTmpRejectList.
	 */
	public DivideSendJobWorker(String id, Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {
		m_sId = id;
		m_jJob = _job;
		m_cnt = _cnt;
		m_lsf = _lsf;
		if (m_lsf == null)
			m_bUseRecoverFile = false;
		else
			m_bUseRecoverFile = true;

		m_bSchedule = m_jJob.getType().equals("S");
		m_bRealSend = m_jJob.getSendMode().equals("R");
		m_bEM = m_jJob.getClient().equals("EM");

		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "job type : "
					+ m_jJob.getType());
		}

		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "client : "
					+ m_jJob.getClient());
		}

		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "send mode : "
					+ m_jJob.getSendMode());
		}

		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
					+ "campaign(ecare) class : " + m_jJob.getJobClass());
		}

		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "channel type : "
					+ m_jJob.getChannelType());
		}

		m_jJob.setStatus("W");
		// Paired with m_cnt.dec() in run's finally block, as in the other constructor.
		m_cnt.inc();
	}

	/**
	 * Drives the whole job: preprocess, target list creation, MAS allocation and sending, then
	 * final status, logging and an optional report. iStep records how far the job got, so the
	 * catch block can label a failure as MAKE_TARGET (steps 0 and 1) or MTS_SEND (step 2).
	 */
	@Override
	public void run() {
		// MAS descriptors for this job. Each may carry the path of a list file, which finally
		// deletes only when the run did not fail.
		MtsInfo[] mia = null;
		boolean bInterrupt = false;
		boolean bError = false;
		// 0 until preprocess returns, 1 while the target is built, 2 once the send loop has
		// started.
		int iStep = 0;
		int iMasCount = 0;
		// Keeps the send loop running while sendToMas returns -1.
		boolean bExceptionChk = false;
		try {
			// Start time passed to Log.logJob on both success and failure.
			m_dStartTime = new Date(); // logging
			// Fills in missing job details and the send-result row before any status is written.
			// If it throws, iStep is still 0, so the failure is logged as MAKE_TARGET and the
			// catch block skips informService.
			preprocess();
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " iStep 1");
			}

			iStep = 1; // process the job
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ " setJobStatus: W");
			}
			setJobStatus("W"); // while processing job

			// Called with -1 before any send count is known. After a successful send, the value
			// returned by sendToMas is passed instead.
			informService(-1);

			// interrupt check //////////////////////////
			bInterrupt = processInterrupt("MAKE_TARGET");
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ " processInterrupt check" + bInterrupt);
			}
			// An interrupt return still runs the finally block, which decrements the counter and
			// clears the fields. It skips setJobStatus("E") and Log.logJob, so the persisted
			// status stays W.
			if (bInterrupt)
				return;
			////////////////////////////////////////////

			m_iTargetCount = makeTarget();

			// interrupt check //////////////////////////
			bInterrupt = processInterrupt("MAKE_TARGET");
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ " processInterrupt check" + bInterrupt);
			}
			// The second check runs after makeTarget has set m_iTargetCount: the number of list
			// lines written, or -1 when the segment has no target definition. That count is passed
			// unchanged to allocateMas and sendToMas.
			if (bInterrupt)
				return;
			////////////////////////////////////////////

			mia = getMasInfo();

			// The loop ends only when sendToMas returns something other than -1 or an exception
			// leaves it. Every pass reallocates the targets before sending.
			bExceptionChk = true;
			// retry with refreshed MAS info while sending reports -1
			while (bExceptionChk) {

				// iMasCount is 0 on the first pass, so refeshMasInfo is called only from the
				// second pass on, after a send returned -1.
				if (iMasCount == -1) {
					mia = refeshMasInfo();
					bExceptionChk = true;
				}

				// Runs again on every retry, so the target count is spread over the current,
				// possibly refreshed, descriptors.
				allocateMas(mia, m_iTargetCount);

				// Set inside the loop: from here on, a failure is labelled MTS_SEND, with the
				// failing MAS address appended when m_sErrorMasIp is known.
				iStep = 2;
				m_dListTime = new Date(); // logging

				// interrupt check //////////////////////////
				bInterrupt = processInterrupt("MTS_SEND");
				// Checked before every send attempt. After this, when file attachments are
				// configured, a false from processFileAttach aborts the job as an MTS_SEND
				// failure.
				if (bInterrupt)
					return;
				////////////////////////////////////////////

				if (Config.useFileAttach() && !processFileAttach(mia))
					throw new Exception("attach-file sending failed");

				// Unlike processFileAttach, a false from lbsFileAttach is only logged and sending
				// continues.
				if (!lbsFileAttach(mia)) {
					logger.info("attach-file not exist");
				}

				// A return of -1 sends control back to the top of the loop; any other value ends
				// it and is passed to informService.
				iMasCount = sendToMas(mia, m_iTargetCount);
				if (iMasCount != -1) {
					bExceptionChk = false;
				}
			}
			// End time of the MAS hand-off, passed to Log.logJob.
			m_dMasSendTime = new Date();// logging

			// E is reached only after the send loop has completed without an exception.
			setJobStatus("E"); // job success

			// Passes the sendToMas return value, where the earlier call passed -1.
			informService(iMasCount);

			String tempMasList = "";
			for (int i = 0; i < mia.length; i++) {
				tempMasList = tempMasList + mia[i];
			}
			// The success log carries m_iSendMasIndex as its last field; the failure log below
			// passes null there.
			Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(),
					m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getRequestTime(),
					m_dStartTime, m_dListTime, m_dMasSendTime, "SUCCESS", "MTS_SEND", m_jJob.getName(),
					m_jJob.getRequesterIp(), String.valueOf(m_iSendMasIndex));

			// A report is made only for scheduled jobs that are real sends and only when reporting
			// is configured.
			if (m_bSchedule && m_bRealSend && Config.isReport())
				report();
		}

		catch (Exception e) {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName());
			}
			logger.error(e.toString(), e);
			// bError stops the finally block from deleting the list files after a failure.
			bError = true;
			logger.error("", e);
			// O is the failure status; the exception text is also stored on the job.
			setJobStatus("O");
			m_jJob.setErrorMsg(e.toString());

			String sStatus = null;

			// Steps 0 and 1 cover preprocess and target building; anything later counts as a send
			// failure.
			if (iStep == 0 || iStep == 1)
				sStatus = "MAKE_TARGET";
			else {
				sStatus = "MTS_SEND";
				// When a MAS address is known, it is appended in parentheses after MTS_SEND.
				if (m_sErrorMasIp != null)
					sStatus += "(" + m_sErrorMasIp + ")";

			}

			// The failure entry uses the same fields as the success entry, with FAIL, the step
			// label and no MAS index.
			Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(),
					m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getRequestTime(),
					m_dStartTime, m_dListTime, m_dMasSendTime, "FAIL", sStatus, m_jJob.getName(),
					m_jJob.getRequesterIp(), null);

			Log.logErr(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(),
					m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getName(),
					m_jJob.getRequesterIp(), e, 3);

			sStatus = null;

			// Sent only when iStep is above 0, that is, once preprocess has returned.
			if (iStep > 0) // message processing started
				informService(-1);

		} finally {
			// Runs on every exit, including interrupt returns. Because m_cnt and m_jJob are nulled
			// here, run cannot be called a second time on the same instance.
			m_cnt.dec();
			m_cnt = null;

			// List files are removed only after a run without error. A failed deletion is ignored.
			if (mia != null && !bError) {
				for (int i = 0; i < mia.length; i++) {
					if (mia[i].m_sListFile != null) {
						File f = null;
						try {
							f = new File(mia[i].m_sListFile);
							f.delete();
						} catch (Exception e) {
						} finally {
							f = null;
						}
					}
				}
			}
			// Drops the references to the job, the target query state and the timestamps once the
			// run is over.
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
	 * Builds the final target query and writes the list file. It returns the number of lines
	 * written, or -1 when the segment has no target definition. For test sends it also resolves
	 * the channel column index and the test-user addresses that writeListFile substitutes into
	 * each row. The control connection is released in finally before writeListFile opens its own
	 * connections.
	 */
	public int makeTarget() throws Exception {
		iConnection con = null;
		String sTmp = null;
		StringBuffer sbTargetQuery = null;

		try {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "- make target");
			}

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ " get connection");
			}
			// Control-database connection, used for the segment lookup and the test-user lookup.
			con = Connector.getConnection();

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ " get connection ok");
			}

			// On success this sets m_sTargetDbSeq, m_sTargetDbKind and m_sTargetQuery, and stores
			// the segment's field positions as job arguments. It returns false when the segment
			// has no row.
			boolean bSegment = getTargetDbInfo(con);
			if (bSegment) {
				logger.info(" - target db seq : " + m_sTargetDbSeq);
				logger.info(" - target db kind : " + m_sTargetDbKind);
				logger.info(" - target query : " + m_sTargetQuery);

				// indexOf > 0 requires the text to appear after the first character. A match marks
				// the job as an interface job, which selects the EC branch below and enables
				// lbsJobfinish in writeListFile.
				if (m_sTargetQuery.indexOf("UMS_SVC_") > 0)
					m_jJob.setInterface(true);

				// resend of an ecare: restrict the query to the requested customers
				if (m_jJob.getClient().equals("EC") && m_jJob.isResend()) {
					// For Sybase, the configured SQL option suffix is replaced by a space before
					// conditions are appended, then appended again at the end, so it stays last in
					// the query. replaceAll treats the suffix text as a regular expression.
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(), " ");
					}

					sbTargetQuery = new StringBuffer(m_sTargetQuery);

					sbTargetQuery.append(" AND I.RESULT_SEQ = ");
					// Parsing to a long means only a number goes into the SQL. A non-numeric
					// _SRC_RESULT_SEQ throws, and run labels the failure MAKE_TARGET.
					sbTargetQuery.append(Long.parseLong(m_jJob.getArg("_SRC_RESULT_SEQ").trim()));
					// _CUSACTNO takes priority when it is present; otherwise the _CUSCIF list is
					// used.
					if (m_jJob.getArg("_CUSACTNO") == null) {
						sbTargetQuery.append(" AND T.CUSCIF IN ('");
						// Quotes are doubled first, then commas become quote-comma-quote. For
						// example, A1,B'2 becomes A1,B''2 and then A1','B''2, so the appended text
						// is IN ('A1','B''2').
						sbTargetQuery.append((m_jJob.getArg("_CUSCIF")).replace("'", "''").replaceAll(",", "','"));
						sbTargetQuery.append("') ");
					} else {
						sbTargetQuery.append(" AND T.CUSACTNO IN ('");
						sbTargetQuery.append((m_jJob.getArg("_CUSACTNO")).replace("'", "''").replaceAll(",", "','"));
						sbTargetQuery.append("') ");
					}
					m_sTargetQuery = sbTargetQuery.toString();

					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery = m_sTargetQuery + Config.getSqlOption0();
					}

					logger.info(" - [edit] resend target query : " + m_sTargetQuery);
				} else if (m_jJob.getInterface() == true && m_jJob.getClient().equals("EC")) {
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(), "");
					}

					sbTargetQuery = new StringBuffer(m_sTargetQuery);
					logger.info(" m_jJob.getMsgKey() : " + m_jJob.getMsgKey());
					// A null or empty message key adds no SEQNO condition, so the whole segment
					// query is used.
					if (m_jJob.getMsgKey() != null && !m_jJob.getMsgKey().equals("")) {
						sbTargetQuery.append(" AND I.SEQNO IN (");
						sbTargetQuery.append(JobWorker.toNumberList(m_jJob.getMsgKey()));
						sbTargetQuery.append(") ");
					}

					m_sTargetQuery = sbTargetQuery.toString();

					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery = m_sTargetQuery + Config.getSqlOption0();
					}

					logger.info(" - [edit] target query : " + m_sTargetQuery);
				}

			} else
				logger.info(" - no target query");

			// Returns before the test-user lookup. The finally block still frees the connection,
			// and writeListFile is not called.
			if (!bSegment)
				return -1;

			// Test sends need the column that holds the recipient address, taken from the field
			// position stored for the job's channel.
			if (!m_bRealSend) {
				sTmp = getFieldeSeq();
				// The message names the channel by code: M email, S sms, F fax, and anything else
				// mms.
				if (sTmp == null)
					throw new Exception(
							(m_jJob.getChannelType().equals("M") ? "email" : (m_jJob.getChannelType().equals("S")
									? "sms" : (m_jJob.getChannelType().equals("F") ? "fax" : "mms")))
									+ " field not specified in table NVSEMANTIC (segment_no="
									+ m_jJob.getSegmentNo() + ")");

				try {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ " convert string to integer");
					}
					// A non-numeric position is reported with its raw text.
					m_iChannelFieldIndex = Integer.parseInt(sTmp);
				} catch (Exception e) {
					throw new Exception("invalid field index : " + sTmp);
				}

				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ " ChannelFieldIndex : " + m_iChannelFieldIndex);
				}

				logger.info(" - "
						+ (m_jJob.getChannelType().equals("M") ? "email" : (m_jJob.getChannelType().equals("S") ? "sms"
								: (m_jJob.getChannelType().equals("F") ? "fax" : "mms")))
						+ " field index : " + m_iChannelFieldIndex);

				// Test users come either from NVTESTUSER by the job's user id, or from
				// V_NVTESTUSER by job number and campaign type. An empty result fails the job in
				// both modes.
				if (Config.isTraditionalTestuserSelectMode()) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ " getTestUsers(con," + m_jJob.getUserId() + ",<m_jJob.getChannelType()>)");
					}
					m_saTestUser = Util.getTestUsers(con, m_jJob.getUserId(), m_jJob.getChannelType());
					if ((m_saTestUser == null) || (m_saTestUser.length == 0)) {
						throw new Exception("test user not registered in table NVTESTUSER "
								+ "(user_id=" + m_jJob.getUserId() + ")");
					}
				} else {
					// C for campaign jobs (client EM), E for all other clients.
					String sCampaignType = (m_bEM) ? "C" : "E";
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ " getTestUsers2(con," + m_jJob.getNo() + "," + sCampaignType
								+ ",<m_jJob.getChannelType()>)");
					}
					m_saTestUser = Util.getTestUsers2(con, m_jJob.getNo(), sCampaignType, m_jJob.getChannelType(),
							m_sTargetDbKind);
					if ((m_saTestUser == null) || (m_saTestUser.length == 0)) {
						throw new Exception("test user not registered in view V_NVTESTUSER " + "(campaign_no="
								+ m_jJob.getNo() + ", campaign_type=" + sCampaignType + ")");
					}
					sCampaignType = null;
				}

				logger.info(" - test users :");
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ " TestUsers :");
				}

				// Only indexes 0, 1000, 2000 and so on are logged, so a short list logs just its
				// first user.
				for (int i = 0; i < m_saTestUser.length; i++) {
					if ((i % 1000) == 0) {
						logger.info("   " + (m_saTestUser[i]));
						if (Config.isTrace()) {
							logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  "
									+ (m_saTestUser[i]));
						}
					}
				}
			}
		} finally {

			// Errors from freeConnection are swallowed, so they never replace an exception already
			// thrown from the try block.
			try {
				if (con != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ " free connection");
					}
					Connector.freeConnection(con);
				}
			} catch (Exception ignore) {
			}

			sTmp = null;
		}

		// Called after the control connection is freed; writeListFile opens its own target and
		// control connections.
		int iCnt = writeListFile();

		return iCnt;
	}

	/**
	 * Returns the column position of the recipient field for the job's channel: M uses
	 * _EMAIL_FIELD_SEQ, S _SMS_FIELD_SEQ, F _FAX_FIELD_SEQ and T _MMS_FIELD_SEQ. These arguments
	 * are set by getTargetDbInfo from NVSEMANTIC. Any other channel type, or a missing argument,
	 * gives null, which makeTarget reports as an unspecified field.
	 */
	@Override
	protected String getFieldeSeq() {

		String sTmp = null;

		if (m_jJob.getChannelType().equals("M")) {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ " m_jJob.getArg(\"_EMAIL_FIELD_SEQ\")");
			}
			sTmp = m_jJob.getArg("_EMAIL_FIELD_SEQ");
		} else if (m_jJob.getChannelType().equals("S")) {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ " m_jJob.getArg(\"_SMS_FIELD_SEQ\")");
			}
			sTmp = m_jJob.getArg("_SMS_FIELD_SEQ");
		} else if (m_jJob.getChannelType().equals("F")) {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ " m_jJob.getArg(\"_FAX_FIELD_SEQ\")");
			}
			sTmp = m_jJob.getArg("_FAX_FIELD_SEQ");
		} else if (m_jJob.getChannelType().equals("T")) {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ " m_jJob.getArg(\"_MMS_FIELD_SEQ\")");
			}
			sTmp = m_jJob.getArg("_MMS_FIELD_SEQ");
		}

		return sTmp;
	}

	/**
	 * Loads job details from the database when the job has no user id. For jobs that are not
	 * scheduled, it then records the start date and time in the send-result table. Errors are
	 * logged and rethrown, so run records the failure; the connection is freed on every path.
	 */
	public void preprocess() throws Exception {
		iConnection con = null;
		Date dDate = null;
		String sStartDt = null;
		String sStartTm = null;

		try {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_sId
						+ "- preprocess");
			}

			// A null user id signals that the job details have not been loaded;
			// getAdditionalJobInfoFromDb sets the user id along with the other details.
			if (m_jJob.getUserId() == null) {
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ " preprocess:get connection");
				}

				con = Connector.getConnection();
				boolean bGetInfo = getAdditionalJobInfoFromDb(con);
				// false means the lookup found no row; the message names campaign or ecare
				// according to the client.
				if (!bGetInfo)
					if (m_jJob.getClient().equals("EM"))
						throw new Exception("campaign_no or handler or template not exists "
								+ "(campaign_no=" + m_jJob.getNo() + ")");
					else
						throw new Exception("ecare_no or handler or template not exists or ecare_sts is 'P' "
								+ "(ecare_no=" + m_jJob.getNo() + ")");
			}

			// Scheduled jobs skip the send-result row entirely.
			if (!m_bSchedule) {
				dDate = new Date();
				// Both strings come from the same Date, so the date and time match. The time
				// format gives six digits, for example 140509 for 14:05:09.
				sStartDt = DateUtil.dateToString("yyyyMMdd", dDate);
				sStartTm = DateUtil.dateToString("HHmmss", dDate);

				// Reuses the lookup connection when one was opened; otherwise opens a new one.
				if (con == null)
					con = Connector.getConnection();

				if (!m_jJob.isRecover()) {
					Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);

				} else {
					// A recovered job updates its existing row and inserts one only when the
					// update changed no rows, so a row exists afterwards either way.
					int cnt = Util.updateNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt,
							sStartTm);
					if (cnt == 0)
						Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt,
								sStartTm);
				}
			}
		} catch (Exception ex) {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ m_jJob.getResultSeq() + "- preprocess error");
			}
			logger.error(ex.toString(), ex);
			// Rethrown unchanged after logging, so run's catch block sees the original exception.
			throw ex;
		} finally {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ m_jJob.getResultSeq() + "- preprocess end");
			}

			try {
				if (con != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ m_jJob.getResultSeq() + "preprocess:free connection");
					}
					Connector.freeConnection(con);
				}
			} catch (Exception ignore) {
			}

			dDate = null;
			sStartDt = null;
			sStartTm = null;
		}
	}

	/**
	 * Runs the target query on the target database and writes a tab-separated list file: a header
	 * line, then one line per recipient with a sequence number, a reject code and every query
	 * column. Resend jobs first delete rows whose key is not in the filter list. Real sends write
	 * each row once, or only one slice for divide jobs. Test sends repeat each row once per test
	 * user, with the channel column replaced by that user's address. Returns the number of
	 * recipient lines, not counting the header.
	 */
	public int writeListFile() throws Exception {
		// Caps the rows fetched for test sends and the number of rows the test loop uses.
		int iTestMailNo = Config.getTestMailNo();
		iConnection conTarget = null;
		iConnection con = null;
		iStatement stmt = null;
		iResultSet rs = null;
		int iKeyFieldIndex = 0;
		ResultSetMetaData rsmd = null;
		StringBuffer sbTmp = null;
		String sTmp = null;
		// 701 is written for every row unless the reject manager finds the row's address in the
		// reject list, which gives 999. Test sends always write 701.
		String sRejectCd = "701";
		String sFields = null;
		String sTmpEmail = null;
		FileWriter fw = null;
		PrintWriter pw = null;
		String columName = "";
		Hashtable hFilterList = null;
		// Set just before the return, so the lbsJobfinish call in finally runs only when the whole
		// file was written.
		boolean bListWritten = false;

		try {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " writeListFile");
			}

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  get target db connection : " + m_sTargetDbSeq);
			}

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "Connector.getConnection(1) start");
			}
			// The target-database connection runs the segment query. The control connection is
			// used only for the divide-info status update. Both are released in finally.
			conTarget = Connector.getConnection(m_sTargetDbSeq);
			con = Connector.getConnection();
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "Connector.getConnection(1) end");
			}

			if (Config.isTrace()) {
				logger.info(
						"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  createStatement");
			}
			// scrollable and updatable: resend filtering deletes rows, divide jobs jump with absolute()
			stmt = conTarget.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

			// Test sends limit the rows returned: Sybase and MSSQL through set rowcount, other
			// kinds except DB2 through setMaxRows. DB2 gets no limit here. The limits are reset in
			// finally.
			if (!m_bRealSend) {
				if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  execute : set rowcount " + iTestMailNo);
					}
					stmt.execute("set rowcount " + iTestMailNo);
				} else if (m_sTargetDbKind.equalsIgnoreCase("MSSQL")) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  execute : set rowcount " + iTestMailNo);
					}
					stmt.execute("set rowcount " + iTestMailNo);
				} else if (!m_sTargetDbKind.equalsIgnoreCase("DB2")) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  setMaxRows(" + iTestMailNo + ")");
					}
					stmt.setMaxRows(iTestMailNo);
				}
			}

			logger.info(" - execute target query...");
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  executeQuery : " + m_sTargetQuery);
			}
			rs = stmt.executeQuery(m_sTargetQuery);

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  getMetaData()");
			}
			rsmd = rs.getMetaData();

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  getColumnCount()");
			}
			// Column positions run from 1 to iColCnt, matching the field positions stored from
			// NVSEMANTIC.
			int iColCnt = rsmd.getColumnCount();

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  ColumnCount : " + iColCnt);
			}

			// =============== write fields ===============
			sbTmp = new StringBuffer();

			// Index 0 writes the SEQ and REJCD headers; indexes 1 to iColCnt write the upper-cased
			// column labels, with no tab after the last one. For columns cust_id and email, the
			// header is SEQ, REJCD, CUST_ID, EMAIL separated by tabs.
			for (int i = 0; i <= iColCnt; i++) {
				if (i == 0) {
					sbTmp.append("SEQ");
					sbTmp.append("\t");
					sbTmp.append("REJCD");
					sbTmp.append("\t");
				} else {
					sTmp = rsmd.getColumnLabel(i).toUpperCase();
					sbTmp.append(sTmp);
					if (i < iColCnt)
						sbTmp.append("\t");
				}
			}
			sFields = sbTmp.toString();
			sbTmp = null;

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  Fields : "
						+ sFields);
			}

			// =============== write records ===============
			logger.info(" - write list file...");
			sbTmp = new StringBuffer();
			// The path is the spool directory, then lts, the job's tid and .lst. For tid 123 the
			// file is lts123.lst. m_sListFile keeps the path, and false overwrites any existing
			// file.
			sbTmp.append(Util.getServerSpoolDir() + File.separator + "lts");
			sbTmp.append(m_jJob.getTid());
			sbTmp.append(".lst");

			m_sListFile = sbTmp.toString();

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  ListFile : "
						+ m_sListFile);
			}

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  construct FileWriter");
			}
			fw = new FileWriter(m_sListFile, false);

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  construct PrintWriter");
			}
			// Autoflush is true, so each println pushes its line to the file.
			pw = new PrintWriter(fw, true);

			if (Config.isTrace()) {
				logger.info(
						"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  write fields");
			}
			pw.println(sFields);
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + sFields);
			}

			int iTargetCnt = 0;

			// m_isReSend is read after getTargetDbInfo has called isReSend. When it is set, the
			// result set is filtered in place before any line is written.
			if (m_isReSend) {
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + sFields);
				}

				// Keys present in this table are kept; every other row is deleted from the result
				// set.
				hFilterList = getFilterRecord();

				logger.info(" # hFilterList.isEmpty() : " + hFilterList.isEmpty());

				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ " m_jJob.getArg(\"_KEY_FIELD_SEQ\")");
				}
				sTmp = m_jJob.getArg("_KEY_FIELD_SEQ");

				try {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ " convert string to integer");
					}
					// _KEY_FIELD_SEQ comes from the K row in NVSEMANTIC. A missing or non-numeric
					// value fails with the raw text.
					iKeyFieldIndex = Integer.parseInt(sTmp);
				} catch (Exception e) {
					throw new Exception("invalid key field index : " + sTmp);
				}

				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ " KeyFieldIndex : " + iKeyFieldIndex);
				}

				logger.info(" - key field index : " + iKeyFieldIndex);

				// Uses the updatable result set requested above. The whole cursor is traversed,
				// and the boolean returned by firstRow afterwards is only logged.
				while (rs.next()) {
					logger.info(" -[iKeyFieldIndex] rs.getString2(" + iKeyFieldIndex + ") : "
							+ rs.getString2(iKeyFieldIndex));

					if (hFilterList.containsKey(rs.getString2(iKeyFieldIndex)) != true) {
						rs.deleteRow();
					}
				}

				boolean flag = rs.firstRow();
				logger.info(" - resend filtering finish... " + flag);
			}

			int iDivideJobCnt = -1;
			int iDivideJobSeq = -1;

			// Real sends write every remaining row once, or for divide jobs only the rows of this
			// slice.
			if (m_bRealSend) { // real target sending
				logger.info("* RejectList Make Start : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));

				if (Config.isTrace()) {
					logger.info(
							"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  write records... (RealSend)");
				}

				if (m_jJob.isDivideJob()) {
					// _DIVIDE_JOB_CNT is the slice size and _DIVIDE_SEND_SEQ the slice number
					// counted from 0; the status update below uses the number plus 1. Either
					// argument being missing or non-numeric throws.
					iDivideJobCnt = Integer.parseInt(m_jJob.getArg("_DIVIDE_JOB_CNT"));
					iDivideJobSeq = Integer.parseInt(m_jJob.getArg("_DIVIDE_SEND_SEQ"));

					logger.info(" *** iDivideJobCnt: " + iDivideJobCnt);
					logger.info(" *** iDivideJobSeq: " + iDivideJobSeq);

					// skip the rows handled by the earlier divide jobs
					if (iDivideJobSeq * iDivideJobCnt != 0) {

						try {
							// Places the cursor on the last row of the earlier slices. With a size
							// of 500 and slice number 2, absolute(1000) leaves the next call to
							// rs.next() on row 1001, so this slice covers rows 1001 to 1500.
							rs.absolute(iDivideJobSeq * iDivideJobCnt);
						} catch (Exception ex) {
							// If absolute fails, the code falls back to positioning on row 1 and
							// stepping forward with next() the same number of times.
							rs.absolute(1);

							int iPoint = 0;

							while (iPoint < iDivideJobSeq * iDivideJobCnt) {
								rs.next();
								iPoint++;
							}
						}
					}
				}

				while (rs.next()) {
					// The reject check reads the email column by _EMAIL_FIELD_SEQ, trims it and
					// looks it up in m_alTmpRejectList. The code is reset to 701 for each row
					// before the lookup.
					if (Config.useRejectManager()) {
						sTmp = m_jJob.getArg("_EMAIL_FIELD_SEQ");
						sTmpEmail = rs.getString(Integer.parseInt(sTmp)).trim();

						sRejectCd = "701";

						if (m_alTmpRejectList.contains(sTmpEmail)) {
							sRejectCd = "999";
						}
					} else {
						sRejectCd = "701";
					}

					// Index 0 writes the 1-based sequence and the reject code. Each column value
					// is then trimmed, except a column named TEXT, and passed through
					// Util.revisionValue. The last column ends the line with println.
					for (int i = 0; i <= iColCnt; i++) {
						if (i == 0) {
							sTmp = String.valueOf(iTargetCnt + 1);
							pw.print(sTmp);
							pw.print("\t");

							pw.print(sRejectCd);
							pw.print("\t");
						} else {
							columName = rsmd.getColumnName(i).toUpperCase();
							if(columName.equals("TEXT")) {
								sTmp = rs.getString2(i);
							} else {
								sTmp = rs.getString2(i).trim();
							}
							sTmp = Util.revisionValue(sTmp);
							if (i == iColCnt)
								pw.println(sTmp);
							else {
								pw.print(sTmp);
								pw.print("\t");
							}
							// A trace line is written for every column of records 0, 1000, 2000
							// and so on.
							if (iTargetCnt % 1000 == 0) {
								if (Config.isTrace()) {
									logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
											+ "(" + iTargetCnt + ") " + sTmp);
								}
							}
							sbTmp = null;
						}
					}

					iTargetCnt++;

					// Stops once the slice is full, leaving the cursor on the slice's last row for
					// the status check below.
					if (m_jJob.isDivideJob() && iTargetCnt == iDivideJobCnt)
						break;
				}
				logger.info("* RejectList Make End : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
			} else { // test target sending
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  write records... (TestSend)");
				}

				// The channel column must lie within the query's columns, because its values are
				// replaced by test-user addresses.
				if (m_iChannelFieldIndex > iColCnt)
					throw new Exception("invalid field index '" + m_iChannelFieldIndex
							+ "', which is bigger than target column count '" + iColCnt + "'");

				// Each fetched row is written once per test user, and sequence numbers continue
				// across users. With 3 test users and a test mail number of 2, rows 1 and 2 each
				// produce 3 lines. After the second row iTargetCnt is 6, which meets 2 times 3, so
				// the loop stops.
				while (rs.next()) {
					for (int i = 0; i < m_saTestUser.length; i++) {
						for (int j = 0; j <= iColCnt; j++) {

							if (j == 0) {
								sTmp = String.valueOf(iTargetCnt + 1);
								pw.print(sTmp);
								pw.print("\t");

								pw.print(sRejectCd);
								pw.print("\t");
							} else {
								// Only the channel column is replaced; every other column keeps
								// the row's value, so all test users receive the same
								// personalisation.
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
								if (j == iColCnt)
									pw.println(sTmp);
								else {
									pw.print(sTmp);
									pw.print("\t");
								}
							}
						}

						iTargetCnt++;
					}

					if (iTargetCnt >= iTestMailNo * m_saTestUser.length)
						break;
				}
			}

			// Records the slice state for slice number plus 1. LW is written when the slice filled
			// up and rs.next() finds another row after it; otherwise LE. With 1200 rows, a size of
			// 500 and slice number 2, only 200 lines are written, so slice 3 gets LE.
			if (m_bRealSend && m_jJob.isDivideJob()) {
				logger.info("... Divide Job ....");
				logger.info(" target count: " + iTargetCnt);
				logger.info(" divide count: " + iDivideJobCnt);

				if (rs.next() && iTargetCnt >= iDivideJobCnt) {
					Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LW", iDivideJobSeq + 1, m_jJob.getNo());
				} else {
					Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LE", iDivideJobSeq + 1, m_jJob.getNo());
				}

			}

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  "
						+ iTargetCnt + " line(s) written");
			}
			logger.info(" - " + iTargetCnt + " line(s) written");

			bListWritten = true;
			return iTargetCnt;
		} finally {

			// Resources are released in order: result set, statement, target connection, control
			// connection, then the writers. Each step swallows its own errors so the later steps
			// still run.
			try {
				if (rs != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  rs.close()");
					}
					rs.close();
				}
			} catch (Exception ignore) {
			}

			// Clears the test-send row limit. For SYBASE both set rowcount 0 and setMaxRows(0)
			// run, because the MSSQL test is a separate if.
			if (stmt != null && !m_bRealSend) {
				try {
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						if (Config.isTrace()) {
							logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
									+ "  set rowcount 0");
						}
						stmt.execute("set rowcount 0");
					}
					if (m_sTargetDbKind.equalsIgnoreCase("MSSQL")) {
						if (Config.isTrace()) {
							logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
									+ "  set rowcount 0");
						}
						stmt.execute("set rowcount 0");
					} else if (!m_sTargetDbKind.equalsIgnoreCase("DB2")) {
						if (Config.isTrace()) {
							logger.info(
									"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  setMaxRows(0)");
						}
						stmt.setMaxRows(0);
					}
				} catch (Exception ignore) {
				}
			}

			try {
				if (stmt != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  stmt.close()");
					}
					stmt.close();
				}
			} catch (Exception ignore) {
			}

			try {
				if (conTarget != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  free target db connection");
					}
					Connector.freeConnection(m_sTargetDbSeq, conTarget);
				}
			} catch (Exception ignore) {
			}

			try {
				if (con != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  free target db connection");
					}
					Connector.freeConnection(con);
				}
			} catch (Exception ignore) {
			}

			rs = null;
			stmt = null;

			try {
				if (pw != null) {
					if (Config.isTrace()) {
						logger.info(
								"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  close PrintWriter");
					}
					pw.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (fw != null) {
					if (Config.isTrace()) {
						logger.info(
								"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  close FileWriter");
					}
					fw.close();
				}
			} catch (Exception ignore) {
			}

			pw = null;
			fw = null;
			rsmd = null;
			sbTmp = null;
			sTmp = null;
			sFields = null;

			// The interface status update runs from finally, but only after a complete list write,
			// for real sends of EC interface jobs that are not resends.
			if (bListWritten && "R".equals(m_jJob.getSendMode()) && !m_jJob.isResend() == true && m_jJob.getInterface() == true
					&& m_jJob.getClient().equals("EC")) {
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ " Job finish update Start!");
				}

				lbsJobfinish();

				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ " Job finish update end!");
				}
			}

		}
	}

	/**
	 * Reads the handler, template and job attributes for the job number, from the campaign tables
	 * for client EM and from the ecare tables for other clients, excluding ecare status P. The
	 * values are stored on the job. Returns false when no row matches; SQL errors are logged and
	 * rethrown. The SYBASE branch concatenates the number into the query and raises the text size
	 * first. Other servers use a prepared statement and can read the long columns as ASCII
	 * streams.
	 */
	public boolean getAdditionalJobInfoFromDb(iConnection _con) throws SQLException {
		String sDbServer = null;
		iPreparedStatement pstmt = null;
		iStatement stmt = null;
		iResultSet rs = null;
		String sQuery = null;
		String sJobClass = null;
		String sChannelType = null;
		String sHandler = null;
		String sTemplate = null;

		String sTmp = null;
		String sRetmailReceiver = null;
		String sSenderNm = null;
		String sSenderEmail = null;
		String sSenderTel = null;
		String sReceiverNm = null;
		String sRetryCnt = null;
		String sReceiveConfirm = null;

		try {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
						+ " getAdditionalJobInfoFromDb");
			}

			// The kind of the control database chooses the branch; it is compared
			// case-insensitively with SYBASE.
			sDbServer = Config.getDbServer();

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
						+ "  getAdditionalJobInfoFromDb:iMAS db : " + sDbServer);
			}
			if (sDbServer.equalsIgnoreCase("SYBASE")) {
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  createStatement");
				}
				stmt = _con.createStatement();
				// sybase textsize setting
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  execute : set textsize 2000000");
				}
				// Sybase textsize limits how much of a text column is returned. It is raised here
				// so the handler and template are read in full up to that size.
				stmt.execute("set textsize 2000000");
				// Columns are read by position 1 to 14 below, so the column order in both SELECTs
				// must stay as written.
				if (m_jJob.getClient().equals("EM"))
					sQuery = "select A.APPSOURCE, B.TEMPLATE, "
							+ "C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, "
							+ "C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, "
							+ "C.CAMPAIGN_TYPE " + "from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C "
							+ "where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO "
							+ "and A.CAMPAIGN_NO=" + m_jJob.getNo();
				else
					sQuery = "select A.APPSOURCE, B.TEMPLATE, "
							+ "C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, "
							+ "C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, "
							+ "C.CAMPAIGN_TYPE " + "from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C "
							+ "where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO "
							+ "and ( C.ECARE_NO=" + m_jJob.getNo() + " and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";

				// The configured Sybase option suffix is always appended last.
				sQuery = sQuery + Config.getSqlOption0();

				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:executeQuery() : " + sQuery);
				}

				rs = stmt.executeQuery(sQuery);

				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:rs.next()");
				}
				// No row means the job number, its handler or its template is missing; preprocess
				// turns this into an error.
				if (rs.next() == false)
					return false; // not exists
				if (Config.isTrace()) {
					logger.info(
							"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  fetch columns");
				}

				sTmp = rs.getString2(1).trim();
				(m_jJob).setHandler(sTmp);
				if (Config.isTrace()) {
					logger.info(
							"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  handler fetched");
				}

				sTmp = null;

				sTmp = rs.getString2(2).trim();
				m_jJob.setTemplate(sTmp);
				sTmp = null;
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  template fetched");
				}

				// An empty segment number becomes 0. A non-numeric value throws
				// NumberFormatException, which the SQLException catch below does not handle.
				sTmp = rs.getString2(3).trim();
				if (sTmp.length() > 0)
					m_jJob.setSegmentNo(Integer.parseInt(sTmp));
				else
					m_jJob.setSegmentNo(0);// no segment
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  segment no : " + m_jJob.getSegmentNo());
				}

				// When DB encoding is enabled, the name is turned into bytes in the configured
				// encoding and rebuilt with the platform default. A conversion error keeps the
				// trimmed original. Only the SYBASE branch does this, for the name and the user
				// id.
				sTmp = rs.getString2(4).trim();
				try {
					if (Config.useDbEncoding()) {
						sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
					}
				} catch (Exception e) {
				}

				m_jJob.setName(sTmp);
				sTmp = null;
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  campaign(ecare) name : " + m_jJob.getName());
				}

				sTmp = rs.getString2(5).trim();
				try {
					if (Config.useDbEncoding()) {
						sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
					}
				} catch (Exception e) {
				}

				m_jJob.setUserId(sTmp);

				sTmp = null;
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  user id : "
							+ m_jJob.getUserId());
				}

				sJobClass = rs.getString2(6).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  campaign(ecare) class : " + sJobClass);
				}
				// The class is normalised: A stays A and any other value becomes I.
				m_jJob.setJobClass((sJobClass.equalsIgnoreCase("A") ? "A" : "I"));

				sChannelType = rs.getString2(7).trim();
				if (Config.isTrace()) {
					logger.info(
							"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  channel type : " + sChannelType);
				}
				// Channel types T, F and M are kept, matched case-insensitively; any other value
				// becomes S.
				m_jJob.setChannelType(
						sChannelType.equalsIgnoreCase("T") ? "T" : (sChannelType.equalsIgnoreCase("F") ? "F" : (sChannelType.equalsIgnoreCase("M") ? "M" : "S")));

				sRetmailReceiver = rs.getString2(8).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  retmail receiver : "
							+ sRetmailReceiver);
				}
				m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);

				sTmp = rs.getString2(9).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  sender name : "
							+ sTmp);
				}
				m_jJob.setArg("_SENDER_NM", sTmp);

				sSenderEmail = rs.getString2(10).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  sender email  : "
							+ sSenderEmail);
				}
				m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);

				sSenderTel = rs.getString2(11).trim();
				if (Config.isTrace()) {
					logger.info(
							"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  sender tel : " + sSenderTel);
				}
				m_jJob.setArg("_SENDER_TEL", sSenderTel);

				sReceiverNm = rs.getString2(12).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  receiver nm : "
							+ sReceiverNm);
				}
				m_jJob.setArg("_RECEIVER_NM", sReceiverNm);

				sRetryCnt = rs.getString2(13).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  retry cnt : "
							+ sRetryCnt);
				}
				m_jJob.setArg("_RETRY_CNT", sRetryCnt);

				// Column 14, C.CAMPAIGN_TYPE, is stored under the _RECE_CON argument.
				sReceiveConfirm = rs.getString2(14).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  receiveconfirm : "
							+ sReceiveConfirm);
				}
				m_jJob.setArg("_RECE_CON", sReceiveConfirm);

			} else {
				if (m_jJob.getClient().equals("EM"))
					sQuery = "select A.APPSOURCE, B.TEMPLATE, "
							+ "C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, "
							+ "C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, "
							+ "C.CAMPAIGN_TYPE " + "from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C "
							+ "where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO "
							+ "and A.CAMPAIGN_NO=?";
				else
					sQuery = "select A.APPSOURCE, B.TEMPLATE, "
							+ "C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, "
							+ "C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, "
							+ "C.CAMPAIGN_TYPE " + "from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C "
							+ "where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO "
							+ "and (C.ECARE_NO=? and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";

				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
							+ "  getAdditionalJobInfoFromDb:prepareStatement : " + sQuery);
				}
				pstmt = _con.prepareStatement(sQuery);

				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
							+ "  getAdditionalJobInfoFromDb:setInt(1," + m_jJob.getNo() + ")");
				}
				// Binds the job number as an int parameter instead of concatenating it into the
				// SQL.
				pstmt.setInt(1, m_jJob.getNo());

				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
							+ "  getAdditionalJobInfoFromDb:executeQuery()");
				}
				rs = pstmt.executeQuery();

				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
							+ "  getAdditionalJobInfoFromDb:rs.next()");
				}
				if (rs.next() == false)
					return false; // not exists

				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
							+ "  getAdditionalJobInfoFromDb:fetch columns");
				}

				// With the AsciiStream long type, the handler and template are read as streams,
				// and a null becomes an empty string. The other path trims getString2 values and
				// does no null replacement.
				if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  getAdditionalJobInfoFromDb:rs.getLongString(1,\"AsciiStream\")");
					}
					sHandler = rs.getLongString(1, "AsciiStream");
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  getAdditionalJobInfoFromDb:handler fetched");
					}
					if (sHandler == null) {
						sHandler = new String("");
						if (Config.isTrace()) {
							logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
									+ "  handler is null. replaced into zero-length string");
						}
					}
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  getAdditionalJobInfoFromDb:rs.getLongString(2,\"AsciiStream\")");
					}
					sTemplate = rs.getLongString(2, "AsciiStream");
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  getAdditionalJobInfoFromDb:template fetched");
					}
					if (sTemplate == null) {
						sTemplate = new String("");
						if (Config.isTrace()) {
							logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
									+ "  template is null. replaced into zero-length string");
						}
					}
				} else {
					sHandler = rs.getString2(1).trim();
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
								+ "  getAdditionalJobInfoFromDb:handler fetched");
					}
					sTemplate = rs.getString2(2).trim();
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
								+ "  getAdditionalJobInfoFromDb:template fetched");
					}
				}
				m_jJob.setHandler(sHandler);
				m_jJob.setTemplate(sTemplate);

				sTmp = rs.getString2(3).trim();
				if (sTmp.length() > 0)
					m_jJob.setSegmentNo(Integer.parseInt(sTmp));
				else
					m_jJob.setSegmentNo(0);// no segment
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
							+ "  getAdditionalJobInfoFromDb:segment no : " + m_jJob.getSegmentNo());
				}

				// In this branch the name and user id are stored without the encoding conversion.
				m_jJob.setName(rs.getString2(4).trim());

				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:campaign(ecare) name : " + m_jJob.getName());
				}

				m_jJob.setUserId(rs.getString2(5).trim());

				if (Config.isTrace()) {
					logger.info(
							"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
									+ "  getAdditionalJobInfoFromDb:user id : " + m_jJob.getUserId());
				}

				sJobClass = rs.getString2(6).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:campaign(ecare) class : " + sJobClass);
				}
				m_jJob.setJobClass((sJobClass.equalsIgnoreCase("A") ? "A" : "I"));

				sChannelType = rs.getString2(7).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:channel type : " + sChannelType);
				}
				m_jJob.setChannelType(
						sChannelType.equalsIgnoreCase("T") ? "T" : (sChannelType.equalsIgnoreCase("F") ? "F" : (sChannelType.equalsIgnoreCase("M") ? "M" : "S")));

				sRetmailReceiver = rs.getString2(8).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:retmail receiver : " + sRetmailReceiver);
				}
				m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);

				sSenderNm = rs.getString2(9).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:sender name : " + sSenderNm);
				}
				m_jJob.setArg("_SENDER_NM", sSenderNm);

				sSenderEmail = rs.getString2(10).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:sender email  : " + sSenderEmail);
				}
				m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);

				sSenderTel = rs.getString2(11).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:sender tel : " + sSenderTel);
				}
				m_jJob.setArg("_SENDER_TEL", sSenderTel);

				sReceiverNm = rs.getString2(12).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:receiver nm : " + sReceiverNm);
				}
				m_jJob.setArg("_RECEIVER_NM", sReceiverNm);

				sRetryCnt = rs.getString2(13).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:retry cnt : " + sRetryCnt);
				}
				m_jJob.setArg("_RETRY_CNT", sRetryCnt);

				sReceiveConfirm = rs.getString2(14).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:receiveconfirm : " + sReceiveConfirm);
				}
				m_jJob.setArg("_RECE_CON", sReceiveConfirm);
			}

		} catch (SQLException ex) {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "getAdditionalJobInfoFromDb error occurred");
			}
			logger.error(ex.toString(), ex);
			// Rethrown after logging; run catches it through preprocess and records a MAKE_TARGET
			// failure.
			throw ex;
		} finally {
			// The statement, the prepared statement and the result set are each closed
			// independently; close errors are ignored. The caller's connection is left open.
			try {
				if (rs != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
								+ "  getAdditionalJobInfoFromDb:rs.close()");
					}
					rs.close();
				}
			} catch (Exception ignore) {
			}

			try {
				if (stmt != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
								+ "  getAdditionalJobInfoFromDb:stmt.close()");
					}
					stmt.close();
				}
			} catch (Exception ignore) {
			}

			try {
				if (pstmt != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
								+ "  getAdditionalJobInfoFromDb:pstmt.close()");
					}
					pstmt.close();
				}
			} catch (Exception ignore) {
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
		// Reached only when a row was found and read; the no-row paths return false from inside
		// the try.
		return true;
	}

	/**
	 * Looks up the segment's target database and its SQL pieces, then assembles m_sTargetQuery
	 * from head, from, body, segment rule, where and tail. It also loads the segment's field
	 * positions into job arguments. Returns false when the segment has no row or the query comes
	 * out empty. Throws SQLException when the key field, the name field or every channel field is
	 * missing.
	 */
	public boolean getTargetDbInfo(iConnection _con) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String sSqlHead = null;
		String sSqlBody = null;
		String sSqlTail = null;
		StringBuffer sbSegmentRule = null;
		String sSegmentRule = null;
		String sFromSql = null, sWhereSql = null;
		String sFieldKey = null;
		String sFieldSeq = null;
		String sQuery = null;
		boolean isRetSend = false;
		try {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ " getTargetDbInfo");
			}

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  prepareStatement : select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND "
						+ "from NVSEGMENT A, NVDBINFO B " + "where A.DBINFO_SEQ=B.DBINFO_SEQ "
						+ "and A.SEGMENT_NO=?");
			}
			// One row per segment is expected; only the first row is read.
			sQuery = "select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND "
					+ "from NVSEGMENT A, NVDBINFO B " + "where A.DBINFO_SEQ=B.DBINFO_SEQ " + "and A.SEGMENT_NO=? ";

			pstmt = _con.prepareStatement(sQuery);

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  setInt(1," + m_jJob.getSegmentNo() + ")");
			}
			pstmt.setInt(1, m_jJob.getSegmentNo());

			if (Config.isTrace()) {
				logger.info(
						"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery()");
			}
			rs = pstmt.executeQuery();

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.next()");
			}
			if (rs.next() == false)
				return false; // not exists

			// The target database sequence later selects the connection pool in writeListFile; the
			// DB kind selects the row-limit and Sybase-suffix handling.
			m_sTargetDbSeq = rs.getString2(1).trim();
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  TargetDbSeq : " + m_sTargetDbSeq);
			}

			sSqlHead = rs.getString2(2).trim();
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  SqlHead : " + sSqlHead);
			}

			sSqlBody = rs.getString2(3).trim();
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  SqlBody : " + sSqlBody);
			}

			sSqlTail = rs.getString2(4).trim();
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  SqlTail : " + sSqlTail);
			}

			m_sTargetDbKind = rs.getString2(5).trim();
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  TargetDbKind : " + m_sTargetDbKind);
			}
			if (Config.isTrace()) {
				logger.info(
						"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  parenthesizeAfterWhere()");
			}

			// The body is rewritten by parenthesizeAfterWhere before it is assembled into the
			// query.
			sSqlBody = parenthesizeAfterWhere(sSqlBody);

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  SqlBody(modified) : " + sSqlBody);
			}

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
			}
			// Closed early so that rs and pstmt can be reused for the later queries; finally
			// closes whatever is still open.
			rs.close();
			rs = null;

			if (Config.isTrace()) {
				logger.info(
						"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");
			}
			pstmt.close();
			pstmt = null;

			// The return value decides whether DISTINCT is added; m_isReSend, checked next,
			// decides whether the head is rebuilt at all.
			isRetSend = isReSend(_con);
			if (m_isReSend) {
				// split the head after "SELECT" to optionally insert DISTINCT
				String tmpSelect = sSqlHead.substring(0, "SELECT".length());
				logger.info("\uc7ac\ubc1c\uc1a1 \ucffc\ub9ac select : " + tmpSelect);
				// The head is split around its first six characters, and the one character after
				// them is dropped. SELECT A.X, A.Y splits into SELECT and A.X, A.Y, which becomes
				// SELECT DISTINCT A.X, A.Y when isRetSend is true. A head shorter than seven
				// characters throws.
				String tmpAfterSelect = sSqlHead.substring("SELECT".length() + 1);
				logger.info("\uc7ac\ubc1c\uc1a1 \ucffc\ub9ac \uc774\ud6c4 \uc808 tmpAfterSelect : " + tmpAfterSelect);
				if (isRetSend) {
					sSqlHead = tmpSelect + " DISTINCT " + tmpAfterSelect;
				} else {
					sSqlHead = tmpSelect + " " + tmpAfterSelect;
				}
				logger.info("\uc7ac\ubc1c\uc1a1 \uc804\uccb4 \ucffc\ub9ac sSqlHead : " + sSqlHead);
			}

			// The segment rule is placed directly after the body, with no separating space.
			sSegmentRule = getSegmentRule(_con);

			// Both stay empty in the code below, so in the assembled query they add only spaces.
			sFromSql = "";
			sWhereSql = "";
			if (m_bEM)
			{
				// For campaign jobs, isMultidimensional returns a parent number and sets isWhere.
				// When isWhere is set, a link condition with tracking Y under that parent sets
				// isLink.
				String parentNo = isMultidimensional(_con);
				if (isWhere)
				{
					String temp2 = "select A.TRACKING_YN "
							+ "from NVLINKCONDITION A, NVSCHEDULE B, NVCAMPAIGN C "
							+ " where A.SCENARIO_NO=B.SCENARIO_NO AND A.SCHEDULE_SEQ=B.SCHEDULE_SEQ AND B.SUPRACAMPAIGN_NO=C.CAMPAIGN_NO AND A.TRACKING_YN='Y' AND C.CAMPAIGN_NO=?";
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + temp2);
					}
					pstmt = _con.prepareStatement(temp2);
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  setInt(1," + parentNo + ")");
					}
					// parentNo must be numeric here; otherwise parseInt throws and the job fails.
					pstmt.setInt(1, Integer.parseInt(parentNo));

					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  executeQuery()");
					}
					rs = pstmt.executeQuery();
					if (rs.next()) {
						isLink = true;
					}

					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  rs.close()");
					}
					rs.close();
					rs = null;

					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  pstmt.close()");
					}
					pstmt.close();
					pstmt = null;
				}

			}


			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "   FromSql : " + sFromSql);
			}
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "   WhereSql(modified) : " + sWhereSql);
			}

			// Pieces are joined with single spaces. Head SELECT A.X, body FROM T A WHERE A.Y=1 and
			// an empty rule and tail give SELECT A.X, then FROM T A WHERE A.Y=1, followed by
			// trailing spaces that the trim below removes.
			m_sTargetQuery = new StringBuffer().append(sSqlHead).append(" ").append(sFromSql).append(" ")
					.append(sSqlBody).append(" ").append(sSegmentRule).append(sWhereSql)
					.append(" ").append(sSqlTail).toString();
			// Line breaks become spaces, so the query is a single line when makeTarget appends
			// conditions and when it is logged.
			m_sTargetQuery = m_sTargetQuery.replace('\r', ' ').replace('\n', ' ').trim();

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  TargetQuery : " + m_sTargetQuery);
			}

			if (m_sTargetQuery.equals(""))
				return false;
			// The Sybase suffix is appended after the rest of the query; makeTarget strips it and
			// appends it again when it adds conditions.
			if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
				m_sTargetQuery = m_sTargetQuery + Config.getSqlOption0();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ " TargetQuery(modified) : " + m_sTargetQuery);
				}
			}
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  prepateStatement : select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
			}
			// Each NVSEMANTIC row maps a field key to a column position: K key, E email, N name, S
			// sms, F fax, T mms. Unknown keys are ignored, and a repeated key overwrites the
			// earlier position.
			String temp = "select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?";
			pstmt = _con.prepareStatement(temp);

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  setInt(1," + m_jJob.getSegmentNo() + ")");
			}
			pstmt.setInt(1, m_jJob.getSegmentNo());

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  executeQuery");
			}
			rs = pstmt.executeQuery();

			boolean bKey = false, bEmail = false, bName = false, bSms = false, bFax = false, bMms = false;
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  while rs.next()");
			}
			while (rs.next()) {
				sFieldKey = rs.getString2(1).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "   FIELD_KEY : " + sFieldKey);
				}
				sFieldSeq = rs.getString2(2).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "   FIELD_SEQ : " + sFieldSeq);
				}
				if (sFieldKey.equals("K")) {
					m_jJob.setArg("_KEY_FIELD_SEQ", sFieldSeq);
					bKey = true;
				} else if (sFieldKey.equals("E")) {
					m_jJob.setArg("_EMAIL_FIELD_SEQ", sFieldSeq);
					bEmail = true;
				} else if (sFieldKey.equals("N")) {
					m_jJob.setArg("_NAME_FIELD_SEQ", sFieldSeq);
					bName = true;
				} else if (sFieldKey.equals("S")) {
					m_jJob.setArg("_SMS_FIELD_SEQ", sFieldSeq);
					bSms = true;
				} else if (sFieldKey.equals("F")) {
					m_jJob.setArg("_FAX_FIELD_SEQ", sFieldSeq);
					bFax = true;
				} else if (sFieldKey.equals("T")) {
					m_jJob.setArg("_MMS_FIELD_SEQ", sFieldSeq);
					bMms = true;
				}
			}
			// A key field is required even though only resend filtering reads it here.
			if (!bKey)
				throw new SQLException("key field not specified in table NVSEMANTIC "
						+ "(segment_no=" + m_jJob.getSegmentNo() + ")");

			// At least one channel field must exist; the job's own channel is checked later, in
			// getFieldeSeq.
			if (!(bEmail || bSms || bFax || bMms))
				throw new SQLException("email or sms or fax or mms field not specified in table NVSEMANTIC "
						+ "(segment_no=" + m_jJob.getSegmentNo() + ")");

			if (!bName)
				throw new SQLException("name field not specified in table NVSEMANTIC "
						+ "(segment_no=" + m_jJob.getSegmentNo() + ")");

			return true;
		} finally {
			// Closes whatever the last query left open; the caller's connection stays open.
			try {
				if (rs != null) {
					if (Config.isTrace()) {
						logger.info(
								"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
					}
					rs.close();
				}
			} catch (Exception ignore) {
			}

			try {
				if (pstmt != null) {
					if (Config.isTrace()) {
						logger.info(
								"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");
					}
					pstmt.close();
				}
			} catch (Exception ignore) {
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
	 * Sets the interface row for this result sequence to LE where it is LS. The table is chosen by
	 * message type REAL, NREAL or BATCH, and the column prefix comes from Util.searchChannelType.
	 * It commits on its own connection. Errors are logged and swallowed, so this never fails
	 * writeListFile. For any other message type, sJobEndSql stays empty.
	 */
	public void lbsJobfinish() {
		iConnection conn = null;
		iPreparedStatement pstmt = null;
		String sJobEndSql = "";
		String sChnnelType = null;

		// Called outside the try, so an exception here is not caught by this method.
		sChnnelType = Util.searchChannelType(m_jJob.getChannelType());

		try {
				conn = Connector.getConnection();

				// The LS condition means only rows still in that state change; a second call
				// updates nothing.
				if ("REAL".equals(m_jJob.getMsgType())) {
					sJobEndSql = "UPDATE UMS_SVC_REAL_INFO " + "SET " + sChnnelType + "_STS = 'LE' "
							+ "WHERE " + sChnnelType + "_STS = 'LS' " + "AND " + sChnnelType + "_RESULT_SEQ = ? ";

				} else if ("NREAL".equals(m_jJob.getMsgType())) {
					sJobEndSql = "UPDATE UMS_SVC_NREAL_INFO " + "SET " + sChnnelType + "_STS = 'LE' "
							+ "WHERE " + sChnnelType + "_STS = 'LS' " + "AND " + sChnnelType + "_RESULT_SEQ = ? ";

				} else if ("BATCH".equals(m_jJob.getMsgType())) {
					sJobEndSql = "UPDATE UMS_SVC_BATCH_INFO " + "SET " + sChnnelType + "_STS = 'LE' "
							+ "WHERE " + sChnnelType + "_STS = 'LS' " + "AND " + sChnnelType + "_RESULT_SEQ = ? ";
				}

				logger.info("sJobEndSql : " + sJobEndSql);
				logger.info(" m_jJob.getResultSeq() : " + m_jJob.getResultSeq());

				// The result sequence is bound as a long parameter; the table and column names are
				// built into the SQL text.
				pstmt = conn.prepareStatement(sJobEndSql);
				pstmt.setLong(1, m_jJob.getResultSeq());

				int tmp;
				tmp = pstmt.executeUpdate();
				// commit is called explicitly, so the update is kept even when the connection is
				// not in auto-commit mode.
				conn.commit();
				logger.info(" lbs status(" + tmp + ") update...");

				pstmt.close();
				pstmt = null;

		} catch (SQLException ex) {
			logger.error(ex.toString(), ex);
		} catch (Exception e) {
			logger.error(e.toString(), e);
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception ignored) {
			}

			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception ignored) {
			}

			// The connection is freed on every path, after the statement is closed.
			try {
				if (conn != null)
					Connector.freeConnection(conn);
			} catch (Exception ignored) {
			}
		}

	}

}
