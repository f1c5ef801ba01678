/*
 * Runs one send job for a campaign or ecare. It loads the job's metadata, builds the target SQL
 * from the segment definition and writes the recipients to a tab-separated list file in the server
 * spool directory. It then hands that list to the MAS allocation and send steps and logs the
 * outcome. Each constructor increments the shared counter and run decrements it in its finally
 * block, so the count stays balanced only when run follows each construction. Inside run,
 * preprocess must come before makeTarget, and makeTarget calls getTargetDbInfo before
 * writeListFile, because each later step reads the query, db kind, field indexes and test users
 * that the earlier ones store in fields and job args. Real sends copy every target row with a
 * reject code; test sends put each test user's address into a small number of rows.
 */
package com.ralbefen.lts.worker.keb;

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
import com.ralbefen.lts.reject.keb.RejectDTO;
import com.ralbefen.lts.reject.keb.RejectManager;
import com.ralbefen.lts.util.Log;
import com.ralbefen.lts.util.Util;
import com.ralbefen.lts.worker.Worker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class JobWorker extends Worker {
	static Logger logger = Logger.getLogger(JobWorker.class);

	/**
	 * Stores the job, counter and optional recover spool file in inherited fields, and derives the
	 * schedule, real-send and EM-client flags from the job's type, send mode and client codes. It
	 * then marks the job W and increments the counter as the very last step. A null type, send
	 * mode or client throws before that increment, so a failed construction leaves the count
	 * untouched. For example, type S, send mode R and client EM set all three flags true.
	 */
	public JobWorker(Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {

		m_jJob = _job;
		m_cnt = _cnt;
		m_lsf = _lsf;
		// A null spool file is the only thing that turns recover-file use off; any non-null one
		// turns it on.
		if (m_lsf == null)
			m_bUseRecoverFile = false;
		else
			m_bUseRecoverFile = true;
		
		m_bSchedule = m_jJob.getType().equals("S");
		m_bRealSend = m_jJob.getSendMode().equals("R");
		m_bEM       = m_jJob.getClient().equals("EM");

		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "job type : " + m_jJob.getType());
		}
		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "client : " + m_jJob.getClient());
		}
		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "send mode : " + m_jJob.getSendMode());
		}
		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "campaign(ecare) class : " + m_jJob.getJobClass());
		}
		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "channel type : " + m_jJob.getChannelType());
		}

		m_jJob.setStatus("W");
		
		if (Config.useRejectManager()) {
			logger.info("* RejectList make Start...");
		}
		logger.info("* RejectList make End...");
		// This increment is matched by m_cnt.dec() in run's finally block, which runs on every
		// exit path, including the early interrupt returns.
		m_cnt.inc();

	}
	
	/**
	 * Does the same setup as the three-argument constructor, but also keeps an id, which
	 * preprocess prints in its first trace line. The other constructor does not assign m_sId.
	 */
	public JobWorker(String id, Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {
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
		m_bEM       = m_jJob.getClient().equals("EM");

		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "job type : " + m_jJob.getType());
		}
		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "client : " + m_jJob.getClient());
		}
		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "send mode : " + m_jJob.getSendMode());
		}
		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "campaign(ecare) class : " + m_jJob.getJobClass());
		}
		if (Config.isTrace()) {
			logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "channel type : " + m_jJob.getChannelType());
		}

		m_jJob.setStatus("W");
		
		m_cnt.inc();
	}

	/**
	 * Drives the job through status W, target building, MAS allocation and sending, then status E
	 * and a SUCCESS log line. Any exception instead sets status O, records the error text and
	 * writes both a FAIL job log and an error log. iStep records how far the job got, which
	 * decides whether a failure is reported as MAKE_TARGET or MTS_SEND.
	 */
	public void run() {
		MtsInfo[] mia = (MtsInfo[])null;
		boolean bInterrupt = false;
		boolean bError = false;
		// iStep is 0 until preprocess finishes, 1 while the target list is built, and 2 from the
		// first allocation pass on. The catch block uses it for the failure stage and to decide
		// whether to call informService(-1) again.
		int iStep = 0;
		try {
			
			m_dStartTime = new Date();
			// preprocess runs while iStep is still 0. A failure there is therefore logged as
			// MAKE_TARGET and skips the extra informService(-1) in the catch block.
			preprocess();
			
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " iStep 1");
			}
			iStep=1;
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " setJobStatus: W");
			}
			setJobStatus("W");
			// -1 is passed because no MAS count exists yet; the success path later passes the
			// count returned by sendToMas.
			informService(-1);
			// The two MAKE_TARGET checks bracket makeTarget. A true result returns at once, and
			// the finally block still decrements the counter; mia is still null here, so no list
			// files are touched.
			bInterrupt = processInterrupt("MAKE_TARGET");
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " processInterrupt check" + bInterrupt);
			}
			if (bInterrupt) {
				return;
			}
			// Holds the number of list lines written, or -1 when getTargetDbInfo finds no row for
			// the segment.
			m_iTargetCount = makeTarget();
			bInterrupt = processInterrupt("MAKE_TARGET");
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " processInterrupt check" + bInterrupt);
			}
			if (bInterrupt) {
				return;
			}
			mia = getMasInfo();
			
			// MAS 전송이 실패(-1)하면 MAS 정보를 갱신한 뒤 다시 분배/전송한다.
			int iMasCount = 0;
			boolean bExceptionChk = true;
			// The loop has no retry counter of its own. It ends only when sendToMas returns
			// something other than -1 or a step throws, and after a -1 the next pass first
			// replaces mia with the result of refeshMasInfo.
			while(bExceptionChk) {
				if(iMasCount == -1) {
					mia = refeshMasInfo();
					bExceptionChk = true;
				}
				
				allocateMas(mia, m_iTargetCount);
				
				// iStep is set after allocateMas on each pass. An exception from allocateMas on
				// the first pass is therefore still reported as MAKE_TARGET, while attach or send
				// failures are reported as MTS_SEND.
				iStep = 2;
				m_dListTime = new Date();
				
				// A return here leaves bError false while mia is already filled, so the finally
				// block deletes each MAS list file just as it does after a successful send.
				bInterrupt = processInterrupt("MTS_SEND");
				if (bInterrupt) {
					return;
				}
				// A false result from the configured file-attach step fails the job through the
				// catch block. A false result from lbsFileAttach only logs a line, and sending
				// goes on.
				if (Config.useFileAttach()) {
					if (!processFileAttach(mia))
					{
						throw new Exception("attach-file sending failed");
					}
				}
				if(!lbsFileAttach(mia))
				{
					logger.info("attach-file not exist");
				}
				
				iMasCount = sendToMas(mia, m_iTargetCount);
				if(iMasCount != -1)
					bExceptionChk = false;
			}
			
			m_dMasSendTime = new Date();
			// Status E and the real count are reported only after the loop has ended with a count
			// other than -1.
			setJobStatus("E");
			informService(iMasCount);
			String tempMasList = "";
			
			for (int i = 0; i < mia.length; i++) {
				tempMasList = tempMasList + mia[i];
			}
			// The success log passes m_iSendMasIndex as a string in its last argument; the failure
			// log below passes null in that slot.
			Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(),
					m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getRequestTime(),
					m_dStartTime, m_dListTime, m_dMasSendTime, "SUCCESS", "MTS_SEND", m_jJob.getName(),
					m_jJob.getRequesterIp(), String.valueOf(m_iSendMasIndex));
			// The report step runs only for scheduled real-send jobs when reporting is on in
			// Config. Test sends and non-scheduled jobs skip it.
			if (m_bSchedule && m_bRealSend && Config.isReport()) {
				report();
			}
			return;

		} catch (Exception e) {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName());
			}
			logger.error(e.toString(), e);
			bError = true;
			String sStatus;
			Exception ex = e;
			logger.error("", ex);
			// Status O is set before any logging call, so it is already in place if one of the log
			// calls then throws.
			setJobStatus("O");
			m_jJob.setErrorMsg(ex.toString());
			sStatus = null;
			// For example, an SQLException from getTargetDbInfo leaves iStep at 1 and logs
			// MAKE_TARGET. A send failure with m_sErrorMasIp set to an address logs MTS_SEND
			// followed by that address in parentheses.
			if (iStep == 0 || iStep == 1) {
				sStatus = "MAKE_TARGET";
			}
			else {
				sStatus = "MTS_SEND";
				if (m_sErrorMasIp != null) {
					sStatus = sStatus + "(" + m_sErrorMasIp + ")";
				}
			}
			Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(),
					m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getRequestTime(),
					m_dStartTime, m_dListTime, m_dMasSendTime, "FAIL", sStatus, m_jJob.getName(),
					m_jJob.getRequesterIp(), null);
			Log.logErr(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(),
					m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getName(),
					m_jJob.getRequesterIp(), ex, 3);
			sStatus = null;
			// informService(-1) is repeated only after the step-1 call has already happened; a
			// failure in preprocess makes no informService call at all.
			if (iStep > 0) {
				informService(-1);
			}
			return;

		} finally {
			// The counter is decremented on every exit, and m_cnt and m_jJob are then nulled. That
			// makes the worker single-use: a second run call would fail on these fields.
			m_cnt.dec();
			m_cnt = null;
			if (mia != null) {
				// List files are removed only when no exception occurred, which covers success and
				// the later interrupt return. After a failure they stay on disk, and an exception
				// on one file is swallowed so the remaining files are still tried.
				if (bError == false) {
					for (int i = 0; i < mia.length; i++) {
						if (mia[i].m_sListFile != null) {
							File f = null;
							try {
								f = new File(mia[i].m_sListFile);
								f.delete();
								f = null;
							} catch (Exception e1) {
								f = null;
							} finally {
								f = null;
							}
						}
					}
				}
			} // end of if
			// The fields are cleared so the finished worker holds no references to the job, its
			// query text, its test users or its list file name.
			mia = (MtsInfo[]) null;
			m_lsf = null;
			m_jJob = null;
			m_sTargetDbSeq = null;
			m_sTargetDbKind = null;
			m_sTargetQuery = null;
			m_saTestUser = (String[]) null;
			m_sListFile = null;
			m_dListTime = null;
			m_dMasSendTime = null;
		} // end of try
	}

	/**
	 * Borrows a pooled connection and lets getTargetDbInfo fill in the target db seq, kind and
	 * query. It then rewrites the query for EC resend or interface jobs and, for test sends,
	 * resolves the channel field index and the test user list. The connection is freed before
	 * writeListFile runs, since that method opens its own connections. Returns -1 without writing
	 * anything when no segment row exists; otherwise returns the line count from writeListFile.
	 */
	public int makeTarget() throws Exception {
		iConnection con = null;
		int iCntTarget = 0;
		String sTmp = null;
		StringBuffer sbTargetQuery = null;
		String sChannelType = null;
		String sChannelName = null;

		try {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "- make target");
			}
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " get connection");
			}
			con = Connector.getConnection();
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " get connection ok");
			}

			boolean bSegment = getTargetDbInfo(con);
			if (bSegment) {
				logger.info(" - target db seq : " + m_sTargetDbSeq);
				logger.info(" - target db kind : " + m_sTargetDbKind);
				logger.info(" - target query : " + m_sTargetQuery);
				// indexOf must be greater than 0, so the table name has to appear after the first
				// character; a query that begins with EMS_BATCH_INFO does not set the interface
				// flag.
				if (m_sTargetQuery.indexOf("EMS_BATCH_INFO") > 0) {
					m_jJob.setInterface(true);
				}
				// EC resend jobs: for the first db kind, the trimmed SQL option text is removed
				// first so the extra AND clauses come before it, and it is appended again
				// afterwards. replaceAll treats that option text as a regular expression, and here
				// each match becomes a single space.
				if (m_jJob.getClient().equals("EC") && m_jJob.isResend()) {
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(), " ");
					}
	                sbTargetQuery = new StringBuffer(m_sTargetQuery);
	                sbTargetQuery.append(" AND I.RESULT_SEQ = ");
	                // toNumberList parses every value as a long, so a non-numeric result seq
	                // throws NumberFormatException before any SQL runs.
	                sbTargetQuery.append(toNumberList(m_jJob.getArg("_SRC_RESULT_SEQ")));
	                if (m_jJob.getArg("_CUSACTNO") == null) {
		                sbTargetQuery.append(" AND T.CUSCIF IN ('");
		                // Single quotes are doubled and each comma becomes a closing quote, a
		                // comma and an opening quote. For example, a _CUSCIF of 11,22 yields AND
		                // T.CUSCIF IN ('11','22'). A null _CUSCIF throws a NullPointerException.
		                sbTargetQuery.append(m_jJob.getArg("_CUSCIF").replaceAll("'", "''").replaceAll(",","','"));
		                sbTargetQuery.append("') ");
	                } else {
		                sbTargetQuery.append(" AND T.CUSCIF IN ('");
		                sbTargetQuery.append(m_jJob.getArg("_CUSCIF").replaceAll("'", "''").replaceAll(",","','"));
		                sbTargetQuery.append("') ");
		                // Account numbers get the same quoting and are added only when _CUSACTNO
		                // is present, on top of the customer filter.
		                sbTargetQuery.append(" AND T.CUSACTNO IN ('");
		                sbTargetQuery.append(m_jJob.getArg("_CUSACTNO").replaceAll("'", "''").replaceAll(",","','"));
	                    sbTargetQuery.append("') ");
	                }
	                m_sTargetQuery = sbTargetQuery.toString();
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery += Config.getSqlOption0();
					}
					// Removes the same-day SEND_DATE filter so the resend can match rows whatever
					// their SEND_DATE. It only takes effect when the stored query contains this
					// exact text, spacing included.
					m_sTargetQuery = m_sTargetQuery.replace("AND SEND_DATE = TO_CHAR(SYSDATE, 'YYYYMMDD')", "");
					logger.info(" - [edit] resend target query : " + m_sTargetQuery);
				}
				else if (m_jJob.getInterface() && m_jJob.getClient().equals("EC")) {
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(), "");
					}
					
	                sbTargetQuery = new StringBuffer(m_sTargetQuery);
	                logger.info(" m_jJob.getMsgKey() : " + m_jJob.getMsgKey());
	                if(m_jJob.getMsgKey() != null && !m_jJob.getMsgKey().equals("")) {
	                sbTargetQuery.append(" AND I.SEQNO IN (");
	                sbTargetQuery.append(toNumberList(m_jJob.getMsgKey()));
	                sbTargetQuery.append(") ");
	                }
	                m_sTargetQuery = sbTargetQuery.toString();
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery += Config.getSqlOption0();
					}
					logger.info(" - [edit] target query : " + m_sTargetQuery);
				}
			} else {
				logger.info(" - no target query");
			}

			// This return runs after the finally block has freed the connection, and writeListFile
			// is not called.
			if (!bSegment) {
				return -1;
			}
			// Test sends only: the channel field position must parse as an integer, and at least
			// one test user must exist; otherwise the job fails. The error message names the
			// channel from its type code: M is email, S is sms, and any other code is fax.
			if (!m_bRealSend) {
				sTmp = getFieldeSeq();
				if (sTmp == null) {
					throw new Exception((m_jJob.getChannelType().equals("M") ? "email" :
										 m_jJob.getChannelType().equals("S") ? "sms" :
										 "fax") + " field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
				}
	
				try {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " convert string to integer");
					}
					m_iChannelFieldIndex = Integer.parseInt(sTmp);
				} catch (Exception e) {
					throw new Exception("invalid field index : " + sTmp);
				}
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " ChannelFieldIndex : " + m_iChannelFieldIndex);
				}
				logger.info(" - " + (m_jJob.getChannelType().equals("M") ? "email" :
									 m_jJob.getChannelType().equals("S") ? "sms" :
									 "fax") + " field index : " + m_iChannelFieldIndex);
	
				// There are two lookup modes. One looks up test users by the job's user id; the
				// other uses the job number with campaign type C for EM jobs and E otherwise, and
				// also passes the target db kind.
				if (Config.isTraditionalTestuserSelectMode()) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " getTestUsers(con," + m_jJob.getUserId() + ",<m_jJob.getChannelType()>)");
					}
					m_saTestUser = Util.getTestUsers(con, m_jJob.getUserId(), m_jJob.getChannelType());
					if (m_saTestUser == null || m_saTestUser.length == 0) {
						throw new Exception("test user not registered in table NVTESTUSER (user_id=" + m_jJob.getUserId() + ")");
					}
				}
				else {
					String sCampaignType = m_bEM ? "C" : "E";
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " getTestUsers2(con,"
								+ m_jJob.getNo() + "," + sCampaignType + ",<m_jJob.getChannelType()>)");
					}
					m_saTestUser = Util.getTestUsers2(con, m_jJob.getNo(), sCampaignType, m_jJob.getChannelType(), m_sTargetDbKind);
					if (m_saTestUser == null || m_saTestUser.length == 0) {
						throw new Exception("test user not registered in view V_NVTESTUSER (campaign_no=" + m_jJob.getNo()
								+ ", campaign_type=" + sCampaignType + ")");
					}
					sCampaignType = null;
				}
				logger.info(" - test users :");
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " TestUsers :");
				}
				// Only users at index 0, 1000, 2000 and so on are logged, to keep big lists short
				// in the log; for example, 2500 users produce three log entries.
				for (int i = 0; i < m_saTestUser.length; i++) {
					if (i % 1000 == 0) {
						logger.info("   " + m_saTestUser[i]);
						if (Config.isTrace()) {
							logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  " + m_saTestUser[i]);
						}
					}
				}
			}

		} finally {
			// An error while freeing the connection is swallowed so it cannot hide an exception
			// already thrown from the try block.
			try {
				if (con != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " free connection");
					}
					Connector.freeConnection(con);
				}
			} catch (Exception e1) {

			}

			sTmp = null;
		}
		// This runs outside the try, so the connection above is already back in the pool while the
		// list file is written.
		iCntTarget = writeListFile();
		return iCntTarget;
	}

	/**
	 * Normalises a comma-separated id list by parsing each trimmed part as a long, so " 12, 034"
	 * becomes "12,34". Null input returns null. split drops trailing empty parts, so "1,2," is
	 * accepted, but an empty middle part as in 1,,2 throws NumberFormatException.
	 */
	private static String toNumberList(String _sValues) {
		if (_sValues == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		String[] saValues = _sValues.split(",");
		for (int i = 0; i < saValues.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(Long.parseLong(saValues[i].trim()));
		}
		return sb.toString();
	}

	/**
	 * When the job has no user id yet, loads its metadata through getAdditionalJobInfoFromDb and
	 * fails if no row matches. For non-scheduled jobs it then records a start row in the send
	 * result table, with the current date as yyyyMMdd and the time as HHmmss. One connection is
	 * opened lazily, reused by both steps and freed in the finally block.
	 */
	public void preprocess() throws Exception {

		iConnection con = null;
		Date dDate = null;
		String sStartDt = null;
		String sStartTm = null;

		try {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ m_sId + "- preprocess");
			}
			// Metadata is fetched only while getUserId() is null. getAdditionalJobInfoFromDb sets
			// the user id, so a job that already carries one skips this query.
			if (m_jJob.getUserId() == null) {
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ " preprocess:get connection");
				}
				con = Connector.getConnection();
				boolean bGetInfo = getAdditionalJobInfoFromDb(con);
				if (bGetInfo == false) {
					// A missing row gives a different message for EM campaigns than for ecares,
					// because the ecare query also excludes rows whose status is P.
					if (m_jJob.getClient().equals("EM")) {
						throw new Exception("campaign_no or handler or template not exists (campaign_no=" + m_jJob.getNo() + ")");
					}
					throw new Exception("ecare_no or handler or template not exists or ecare_sts is 'P' (ecare_no=" + m_jJob.getNo() + ")");
				}
			}

			if (!m_bSchedule) {
				// Date and time come from one Date object, so they always belong to the same
				// instant; for example, five past two in the afternoon gives 140509 as the time.
				dDate      = new Date();
				sStartDt   = DateUtil.dateToString("yyyyMMdd", dDate);
				sStartTm   = DateUtil.dateToString("HHmmss", dDate);

				// Reuses the metadata connection when there is one, so the job takes at most one
				// pooled connection here.
				if(con == null)  con = Connector.getConnection();

				if(!m_jJob.isRecover()){
					Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
				}else{
					// Recover jobs update the existing start row and insert only when the update
					// changes no rows, so a recovered job keeps a single result row.
					int cnt = Util.updateNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
					if(cnt == 0){
						Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
					}
				}
			}
		} catch (Exception ex) {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_jJob.getResultSeq() + "- preprocess error");
			}
			logger.error(ex.toString(), ex);
			// Rethrown after logging so run's catch block reports the failure with iStep still 0.
			throw ex;
		} finally {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_jJob.getResultSeq() + "- preprocess end");
			}
			try {
				if (con != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ m_jJob.getResultSeq() + "preprocess:free connection");
					}
					Connector.freeConnection(con);
				}
			} catch (Exception exc) {
			}

			dDate = null;
			sStartDt = null;
			sStartTm = null;
		}
	}

	/**
	 * Writes the tab-separated list file lts plus the job's tid plus .lst in the server spool
	 * directory and returns the number of data lines, not counting the header. If the segment was
	 * already exported to a file, that file is copied; otherwise the target query runs on the
	 * target db, SEQ and REJCD columns are put in front of the selected columns, and each row is
	 * written. Real sends write every row, or one slice for divided jobs; test sends write each of
	 * a few rows once per test user.
	 */
	public int writeListFile() throws Exception {
		int iTestMailNo = Config.getTestMailNo();
		iConnection conTarget = null;
		iConnection con = null;
		iStatement stmt = null;
		iResultSet rs = null;
		int iKeyFieldIndex = 0;
		ResultSetMetaData rsmd = null;
		StringBuffer sbTmp = null;
		String sTmp = null;
		String sRejectCd = "701"; // 정상
		String sFields = null;
		String sTmpEmail = null;
		FileWriter fw = null;
		PrintWriter pw = null;
		String columName = "";
		int iTargetCnt = 0;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		Hashtable hFilterList = null;
		boolean bWritten = false;

		try {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " writeListFile");
			}
			// Exported-segment path: lines are copied as they are, with no SEQ or REJCD columns
			// added and no reject checks, unlike the query path below.
			if (m_jJob.getSegmentExportLstFile()) {
				logger.info(" - write list file...");
				sbTmp = new StringBuffer();
				sbTmp.append(Util.getServerSpoolDir() + File.separator + "lts");
				sbTmp.append(m_jJob.getTid());
				sbTmp.append(".lst");
				m_sListFile = sbTmp.toString();
				sbTmp.setLength(0);
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  ListFile : " + m_sListFile);
				}
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  construct FileInputStream");
				}
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  construct FileWriter");
				}
				fw = new FileWriter(m_sListFile, false); // overwrite
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  construct PrintWriter");
				}
				// Autoflush is on, so every println is pushed to the file as it is written.
				pw = new PrintWriter(fw, true);
				// The export file is read with the configured encoding when that option is on, and
				// with the platform default otherwise; the list file is written through
				// FileWriter, which always uses the platform default.
				fis = new FileInputStream(Config.getServerSpool() + "/" + m_jJob.getSegmentExportLstFileName());
				if (Config.useFileEncoding()) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  construct InputStreamReader w/ " + Config.getFileEncoding());
					}
					isr = new InputStreamReader(fis, Config.getFileEncoding());
				} else {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  construct InputStreamReader");
					}
					isr = new InputStreamReader(fis);
				}
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  construct BufferedReader");
				}
				br = new BufferedReader(isr);
				iTargetCnt = 0;

				// When the export file is empty, readLine returns null and println writes the text
				// null as the header line.
				sTmp = br.readLine(); // 헤더
				pw.println(sTmp);

				if (m_bRealSend) {
					while ((sTmp = br.readLine()) != null) {
						pw.println(sTmp);
						iTargetCnt++;
					}

				} // end of if

				// Test path over the export file: the channel position indexes the array produced
				// by splitting each line on tabs, so it counts from 0 here. Each source line is
				// written once per test user, with that user's address in the channel field. iTest
				// counts source lines, and up to iTestMailNo times the number of users are read.
				if (!m_bRealSend) {
					sTmp = m_jJob.getArg("_EMAIL_FIELD_SEQ");
					m_iChannelFieldIndex = Integer.parseInt(sTmp);
					sTmp = m_jJob.getArg("_KEY_FIELD_SEQ");
					iKeyFieldIndex = Integer.parseInt(sTmp);
					String [] _stemp;				
					int iTest = 0; 
					// For example, with iTestMailNo 2 and three test users, up to 6 source lines
					// are read and up to 18 lines written. A channel position past the end of a
					// line throws ArrayIndexOutOfBoundsException.
					while (iTest < iTestMailNo * m_saTestUser.length && (sTmp = br.readLine()) != null) {				
	                    _stemp = sTmp.split("\t");
	                    for (int i =0;i<m_saTestUser.length;i++) {
	                    	_stemp[m_iChannelFieldIndex] = m_saTestUser[i];
			     	    	for (int j = 0; j < _stemp.length; j++) {
			     	    		sbTmp.append(_stemp[j]);
			     	    		if (j!=_stemp.length-1)
			     	    			sbTmp.append("\t");
			     	    	}
			     	    	pw.println(sbTmp.toString());
			     	    	sbTmp.setLength(0);
			                iTargetCnt++;
	                    };
	                    iTest++;
					}// end of while
				} // end of if
				// bWritten is set before the return so the finally block can still decide whether
				// to call lbsJobfinish.
				bWritten = true;
				return iTargetCnt;
			}
			
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  get target db connection : " + m_sTargetDbSeq);
			}
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "Connector.getConnection(1) start");
			}

			// Two connections are used: the target db one runs the segment query and is freed with
			// its seq, and a main pool one is used only for the divide status update.
			conTarget = Connector.getConnection(m_sTargetDbSeq);
			con = Connector.getConnection();
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "Connector.getConnection(1) end");
			}

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  createStatement");
			}
			stmt = conTarget.createStatement();
			// Test sends limit the rows returned to iTestMailNo. Two db kinds do this with a set
			// rowcount statement, the empty branch applies no limit, and every other kind uses
			// setMaxRows; the write loop also stops on its own count. The finally block resets the
			// limit.
			if (m_bRealSend == false) {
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
				} else if (m_sTargetDbKind.equalsIgnoreCase("DB2")) {
				} else {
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
			int iColCnt = rsmd.getColumnCount();
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  ColumnCount : " + iColCnt);
			}

			sbTmp = new StringBuffer();
			// Index 0 of the loop stands for the two added columns. With selected columns a, b and
			// c the header is SEQ, REJCD, A, B, C separated by tabs, because the labels are
			// upper-cased.
			for (int i = 0; i <= iColCnt; i++) {
				if (i == 0) {
					sbTmp.append("SEQ"); //RECORD SEQUANCE
					sbTmp.append("\t");
					sbTmp.append("REJCD");							
					sbTmp.append("\t");
				} else {
					sTmp = rsmd.getColumnLabel(i);
					sTmp = sTmp.toUpperCase();
					sbTmp.append(sTmp);
					if (i < iColCnt) {
						sbTmp.append("\t");
					}
				} // end of 1st if loop
			} // end of for loop
			sFields = sbTmp.toString();
			sbTmp = null;
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  Fields : " + sFields);
			}
			logger.info(" - write list file...");
			sbTmp = new StringBuffer();
			// Builds the same spool path as the export branch, so both branches produce the same
			// file name for a given tid.
			sbTmp.append(Util.getServerSpoolDir() + File.separator + "lts");
			sbTmp.append(m_jJob.getTid());
			sbTmp.append(".lst");
			m_sListFile = sbTmp.toString();
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  ListFile : " + m_sListFile);
			}
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  construct FileWriter");
			}
			fw = new FileWriter(m_sListFile, false); // overwrite
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  construct PrintWriter");
			}
			pw = new PrintWriter(fw, true);
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  write fields");
			}
			pw.println(sFields);
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + sFields);
			}

			iTargetCnt = 0;

			//재발송 여부 
			
			if (m_isReSend) {
				// Resend filtering: the key position is a 1-based column index into the query
				// result. Each row whose key value is not a key of hFilterList is deleted from the
				// result set, and firstRow is called once the scan ends.
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + sFields);
				}
				// 재발송 대상만 추출하기 위해 filtering 대상 리스트를 받아 filtering 처리
				hFilterList = getFilterRecord();
				logger.info(" # hFilterList.isEmpty() : " + hFilterList.isEmpty());

				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ " m_jJob.getArg(\"_KEY_FIELD_SEQ\")");
				}
				sTmp = m_jJob.getArg("_KEY_FIELD_SEQ");
				try {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " convert string to integer");
					}
					iKeyFieldIndex = Integer.parseInt(sTmp);
				} catch (Exception e) {
					throw new Exception("invalid key field index : " + sTmp);
				}
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " KeyFieldIndex : " + iKeyFieldIndex);
				}
				logger.info(" - key field index : " + iKeyFieldIndex);

				// Each row is matched by the string at the key column; a row whose value is found
				// in hFilterList is kept as it is.
				while (rs.next()) {
					logger.info(" -[iKeyFieldIndex] rs.getString2("+iKeyFieldIndex+") : " + rs.getString2(iKeyFieldIndex));
					if (!hFilterList.containsKey(rs.getString2(iKeyFieldIndex))) {
	                    rs.deleteRow();
	                }
				}
				boolean isNext = rs.firstRow();
				logger.info(" - resend filtering finish... "+isNext);
			}
			
			int		iDivideJobCnt = -1;		// 분할 건수
			int		iDivideJobSeq = -1; 
			
			if (m_bRealSend) {
				//수신거부 대상 추출 시작
				logger.info("* RejectList Make Start : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
				
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  write records... (RealSend)");
				}
				
				/***** Job 분할 START  ******/
				if(m_jJob.isDivideJob()) {
					// Divided jobs call absolute with seq times cnt before reading, and the loop
					// below stops once cnt rows have been written. For example, seq 2 and cnt 1000
					// call absolute(2000) and write at most 1000 rows. For slice 0 the product is
					// 0, so no absolute call is made.
					iDivideJobCnt = Integer.parseInt(m_jJob.getArg("_DIVIDE_JOB_CNT"));
					iDivideJobSeq = Integer.parseInt(m_jJob.getArg("_DIVIDE_SEND_SEQ"));

					logger.info(" *** iDivideJobCnt: " + iDivideJobCnt);
					logger.info(" *** iDivideJobSeq: " + iDivideJobSeq);
					
					if((iDivideJobSeq * iDivideJobCnt) != 0)
						rs.absolute(iDivideJobSeq * iDivideJobCnt ); 
				}
				/***** Job 분할 END  ******/

				while (rs.next()) {
					
					// The email and key positions are parsed again from the job args for every
					// row; both are 1-based column indexes passed to getString.
					sTmp = m_jJob.getArg("_EMAIL_FIELD_SEQ");
					m_iChannelFieldIndex = Integer.parseInt(sTmp);
					sTmpEmail = rs.getString(m_iChannelFieldIndex).trim();
					sRejectCd =  "701"; // 기본값 : 수신동의
				
					sTmp = m_jJob.getArg("_KEY_FIELD_SEQ");
					iKeyFieldIndex = Integer.parseInt(sTmp);
					String sTmpKey = rs.getString(iKeyFieldIndex).trim();
					
					// Reject checks apply only to EM jobs with the reject manager switched on. The
					// trimmed address is looked up in the shared blacklist and the trimmed key in
					// the reject maps, and a match in either sets code 999.
					if(m_jJob.getClient().equals("EM") && Config.useRejectManager()) {
						// CRM_BLACKLIST 처리
						if (RejectManager.m_alCRM_BLACKLIST.contains(sTmpEmail)) {
							sRejectCd = "999";
							logger.info(" * m_alCRM_BLACKLIST reject " + sTmpEmail);
						}
						
						// 서비스 타입과 수신거부 대상의 타입이 같아야 한다. 타입 미지정시 전체 수신거부 대상이다.
						String sKebServiceType = m_jJob.getSiteSlot1();
						
						// With no service type in site slot 1, every per-type map is searched and
						// the first entry marked Y ends the search. With a type, only that type's
						// map is checked. Lookups use a RejectDTO built from the key and an empty
						// string, so a hit depends on how RejectDTO's equals and hashCode treat
						// those two values.
						if (sKebServiceType == null || sKebServiceType.trim().length() == 0) {	      

							boolean bReject = false;
							
							RejectDTO tempRejectDTO = new RejectDTO(sTmpKey,"");						          

							for(Enumeration enumeration =  RejectManager.m_htCRM_REJECT.elements(); enumeration.hasMoreElements(); )	{
			            		
								HashMap tmpMap = (HashMap)enumeration.nextElement();
				            	int iIndex = -1;	            	
				            	
				                if (tmpMap != null && tmpMap.containsKey(tempRejectDTO)) {	            	                
				                	RejectDTO dto = (RejectDTO)tmpMap.get(tempRejectDTO);
				                    if (dto.getRejectYn().equals("Y")) {
				                    	
				                    	sRejectCd = "999";
				                    	logger.info(" * m_htCRM_REJECT [type:]["+sKebServiceType+"] reject \t"+sTmpKey);
				                    	bReject = true;
				                    	break;
				                    }

				                }
				                tmpMap = null;
							}
							tempRejectDTO = null;
						} else {
						
							HashMap  tmpMap = (HashMap)RejectManager.m_htCRM_REJECT.get(sKebServiceType);
			            	int iIndex = -1;
			            	RejectDTO tempRejectDTO = new RejectDTO(sTmpKey,"");
	
			                if (tmpMap != null && tmpMap.containsKey(tempRejectDTO)) {
			                	RejectDTO dto = (RejectDTO)tmpMap.get(tempRejectDTO);
			                    if (dto.getRejectYn().equals("Y")) {
			                    	
			                    	sRejectCd = "999";
			                    	logger.info(" * m_htCRM_REJECT [type:]["+sKebServiceType+"] reject \t"+sTmpKey);
			                    }
			                }
			                tmpMap = null;
			                tempRejectDTO = null;
						}
					}		                
	                //수신거부 본처리 종료
					
					for (int i = 0; i <= iColCnt; i++) {
						
						// Rejected rows are not skipped: they are written with 999 in REJCD, and
						// they count toward iTargetCnt and the divide limit.
						if (i == 0) {
							sTmp = String.valueOf(iTargetCnt + 1); //RECORD SEQUANCE = 수신거부처리전까지 포함한다.
							pw.print(sTmp);
							pw.print("\t");
							pw.print(sRejectCd);
							pw.print("\t");
						}
						else {
							
							// A column named TEXT keeps its surrounding spaces, while every other
							// column is trimmed, and all values then pass through
							// Util.revisionValue. This name check uses getColumnName, whereas the
							// header was built from getColumnLabel.
							columName = rsmd.getColumnName(i);											
							columName = columName.toUpperCase();
							if (columName.equals("TEXT")) {
								sTmp = rs.getString2(i);
							}
							else{
								sTmp = rs.getString2(i).trim();
							}							
							
							sTmp = Util.revisionValue(sTmp);
							
							// The last column ends the line with println; every other column is
							// followed by a tab.
							if (i == iColCnt) {							
								pw.println(sTmp);
							}
							else {
								pw.print(sTmp);							
								pw.print("\t");
							}
							
							// The trace prints every column value of rows whose count is a
							// multiple of 1000, that is rows 0, 1000, 2000 and so on.
							if (iTargetCnt % 1000 == 0){
								if (Config.isTrace()) {
									logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "("+iTargetCnt+") " + sTmp);
								}
							}
							sbTmp = null;
						
						}
						
					}
					iTargetCnt++;
					// Stops once a divided job has written its slice size, so the rows after it
					// are left for the next slice.
					if(m_jJob.isDivideJob() && iTargetCnt == iDivideJobCnt)
					break;	
				
				}
				logger.info("* RejectList Make End : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));

			} // end of if
			else {
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  write records... (TestSend)");
				}
				
				// In the query path the channel position counts from 1, like the result columns,
				// so it may equal the column count but not exceed it. A value of 0 passes this
				// check, but j equal to 0 only writes SEQ and REJCD, so no column is replaced.
				if (m_iChannelFieldIndex > iColCnt) {
					throw new Exception("invalid field index '" + m_iChannelFieldIndex + "', which is bigger than target column count '" + iColCnt
							+ "'");
				}
				
				// Each fetched row is written once per test user, with that user's value in the
				// channel column and REJCD left at 701. The loop stops after the row that brings
				// iTargetCnt up to iTestMailNo times the number of users; for example, a limit of
				// 3 with 2 users stops after 3 rows and 6 lines.
				while (rs.next()) {
					for (int i = 0; i < m_saTestUser.length; i++) {
						for (int j = 0; j <= iColCnt; j++) {							
							if (j == 0) {
								sTmp = String.valueOf(iTargetCnt + 1); //RECORD SEQUANCE
								pw.print(sTmp);
								pw.print("\t");
								pw.print(sRejectCd); //수신거부값 
								pw.print("\t");
							} else {
								if (j == m_iChannelFieldIndex) {
									sTmp = m_saTestUser[i];
								} else {

									columName = rsmd.getColumnName(j);											
									columName = columName.toUpperCase();
		                            
                                                                        if (columName.equals("TEXT")) {
                                                                                sTmp = rs.getString2(j);
                                                                        }
                                                                        else{
                                                                                sTmp = rs.getString2(j).trim();
                                                                        }
									
								}

								sTmp = Util.revisionValue(sTmp);

								if (j == iColCnt) {
									pw.println(sTmp);
								} else {
									pw.print(sTmp);
									pw.print("\t");
								}								
							}		
						}
						iTargetCnt++;
					} // end of for
					if(iTargetCnt >= iTestMailNo * m_saTestUser.length)
						
						break;
				}
			}
			

			
			/****************** Job Devide Process S******************/

			if(m_jJob.isDivideJob()) {
				// After a slice, one more call to next shows whether rows remain. If one does and
				// the slice was full, LW is stored; otherwise LE. The value passed is
				// iDivideJobSeq plus 1, so slice 0 updates entry 1 on the main connection.
				logger.info("... Divide Job ....");
				logger.info(" target count: " + iTargetCnt);
				logger.info(" divide count: "+ iDivideJobCnt);
				
				if ((rs.next()) && (iTargetCnt >= iDivideJobCnt)) {
					Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LW", (iDivideJobSeq + 1), m_jJob.getNo());
				} else {
					Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LE", (iDivideJobSeq + 1), m_jJob.getNo());
				}
			}

			/****************** Job Devide Process E******************/
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  "
						+ iTargetCnt + " line(s) written");
			}
			logger.info(" - " + iTargetCnt + " line(s) written");

			// Set only after all rows have been written, so an exception in the loops leaves it
			// false.
			bWritten = true;
			return iTargetCnt;
		} finally {
			// Closes the readers, result set and statement, resets the test row limit, returns
			// both connections, then closes the writers. Each step swallows its own exception so
			// the later steps still run.
			try {
				if (br != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  close BufferedReader");
					}
					br.close();
				}
			} catch (Exception f) {
			}
			try {
				if (isr != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  close InputStreamReader");
					}
					isr.close();
				}
			} catch (Exception f) {
			}
			try {
				if (fis!= null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  close FileInputStream");
					}
					fis.close();
				}
			} catch (Exception f) {
			}

			br = null;
			isr = null;
			fis = null;
			try {
				if (rs != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  rs.close()");
					}
					rs.close();
				}
			} catch (Exception f) {
			}
			// The limit is reset on the same statement before it is closed, because set rowcount
			// stays in effect on the connection, which then goes back to the pool.
			if (stmt != null) {
				if (m_bRealSend == false) {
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
						} else if (m_sTargetDbKind.equalsIgnoreCase("DB2")) {
						} else {
							if (Config.isTrace()) {
								logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
										+ "  setMaxRows(0)");
							}
							stmt.setMaxRows(0);
						}
					} catch (Exception f) {
					}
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
			} catch (Exception f) {
			}
			try {
				if (conTarget != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  free target db connection");
					}
					Connector.freeConnection(m_sTargetDbSeq, conTarget);
				}
			} catch (Exception e) {

			}
			try {
				if (con != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  free target db connection");
					}
					Connector.freeConnection(con);
				}
			} catch (Exception e) {
			}
			rs = null;
			stmt = null;

			try {
				if (pw != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  close PrintWriter");
					}
					pw.close();
				}
			} catch (Exception e) {

			}
			try {
				if (fw != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  close FileWriter");
					}
					fw.close();
				}
			} catch (Exception e) {
			}
			pw = null;
			fw = null;

			rsmd = null;
			sbTmp = null;
			sTmp = null;
			sFields = null;


			// EC interface real sends that are not resends and wrote their list mark their source
			// rows finished through lbsJobfinish. This runs in finally after the writers are
			// closed, on both the export and the query path.
			if (bWritten && m_bRealSend && m_jJob.isResend() == false && m_jJob.getInterface() && m_jJob.getClient().equals("EC")) {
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
		} // end of finally loop
	} // end of method

	/**
	 * Loads the handler, template, segment number, name, user id, class, channel type and the
	 * sender and receiver settings in one joined query. EM clients read the campaign tables and
	 * other clients the ecare tables, and the values are stored on the job and in its args.
	 * Returns false when no row matches, which for ecares includes those with status P.
	 * SQLExceptions are logged and rethrown; other exceptions pass through without that logging.
	 */
	public boolean getAdditionalJobInfoFromDb(iConnection _con) throws SQLException {
		String sDbServer = null;
		iPreparedStatement pstmt = null;
		iStatement stmt = null;
		iResultSet rs = null;
		iResultSet rsTemplate = null;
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
		//RECE_CON 부분 추가 
		String sReceiveConfirm = null;

		try {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
						+ " getAdditionalJobInfoFromDb");
			}
			sDbServer = Config.getDbServer();
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
						+ "  getAdditionalJobInfoFromDb:iMAS db : " + sDbServer);
			}

			// The first branch puts the job number directly into the SQL and adds the option
			// suffix, while the other branch binds it as a parameter. Both read columns by
			// position 1 to 14, so the select lists must keep the same order.
			if ((sDbServer.equalsIgnoreCase("SYBASE") == true)) {
				// SYBASE
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  createStatement");
				}
				stmt = _con.createStatement();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  execute : set textsize 2000000");
				}
				// Raises the text size limit on this statement to 2000000 so long handler and
				// template values are not cut short by a smaller limit.
				stmt.execute("set textsize 2000000");
				if (m_jJob.getClient().equals("EM")) {
					sQuery = "select A.APPSOURCE"
							+ ", B.TEMPLATE"
							+ ", C.SEGMENT_NO"
							+ ", C.CAMPAIGN_NM"
							+ ", C.USER_ID"
							+ ", C.CAMPAIGN_CLASS"
							+ ", C.CHANNEL_TYPE"
							+ ", C.RETMAIL_RECEIVER"
							+ ", C.SENDER_NM"
							+ ", C.SENDER_EMAIL"
							+ ", C.SENDER_TEL"
							+ ", C.RECEIVER_NM"
							+ ", C.RETRY_CNT"
							+ ", C.CAMPAIGN_TYPE"
							+ " from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C"
							+ " where A.CAMPAIGN_NO=B.CAMPAIGN_NO"
							+ " and A.CAMPAIGN_NO=C.CAMPAIGN_NO"
							+ " and A.CAMPAIGN_NO=" + m_jJob.getNo();
				}
				else {
					sQuery = "select A.APPSOURCE"
							+ ", B.TEMPLATE"
							+ ", C.SEGMENT_NO"
							+ ", C.ECARE_NM"
							+ ", C.USER_ID"
							+ ", C.ECARE_CLASS"
							+ ", C.CHANNEL_TYPE"
							+ ", C.RETMAIL_RECEIVER"
							+ ", C.SENDER_NM"
							+ ", C.SENDER_EMAIL"
							+ ", C.SENDER_TEL"
							+ ", C.RECEIVER_NM"
							+ ", C.RETRY_CNT"
							+ ", C.CAMPAIGN_TYPE"
							+ " from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C"
							+ " where A.ECARE_NO=B.ECARE_NO"
							+ " and A.ECARE_NO=C.ECARE_NO"
							+ " and ( C.ECARE_NO=" + m_jJob.getNo()
							+ " and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
				}
				sQuery += Config.getSqlOption0();

				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:getTemplate executeQuery() : " + sQuery);
				}
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:getInfo executeQuery() : " + sQuery);
				}
				
		        rs = stmt.executeQuery(sQuery);
		        
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:rs.next()");
				}
				// A false result makes preprocess throw with a message naming the job number.
				if (rs.next() == false) {
					return false;
				}
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  " + "fetch columns");
				}

				// handler
				sTmp = rs.getString2(1).trim();
				m_jJob.setHandler(sTmp);
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  handler fetched");
				}
				sTmp = null;

				// template
				sTmp = rs.getString2(2).trim();
				m_jJob.setTemplate(sTmp);
				sTmp = null;
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  template fetched");
				}

				// segment no
				sTmp = rs.getString2(3).trim();
				// An empty segment column maps to segment 0. A non-numeric value throws
				// NumberFormatException, which is not an SQLException and so skips the catch
				// block's logging.
				if (sTmp.length() > 0) {
					m_jJob.setSegmentNo(Integer.parseInt(sTmp));
				}
				else {
					m_jJob.setSegmentNo(0);
				}
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  segment no : " + m_jJob.getSegmentNo());
				}

				// name
				sTmp = rs.getString2(4).trim();
				// With db encoding on, the name is encoded to bytes in that charset and decoded
				// with the platform default; on any error the trimmed original is kept. The user
				// id below gets the same treatment.
				try {
					if (Config.useDbEncoding()) {
						sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
					}
				} catch (Exception ex) {
				}
				m_jJob.setName(sTmp);
				sTmp = null;
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  campaign(ecare) name : " + m_jJob.getName());
				}

				// user id
				sTmp = rs.getString2(5).trim();
				try {
					if (Config.useDbEncoding()) {
						sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
					}
				} catch (Exception ex) {
				}
				m_jJob.setUserId(sTmp);
				sTmp = null;
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  user id : " + m_jJob.getUserId());
				}
				// job class
				sJobClass = rs.getString2(6).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  campaign(ecare) class : " + sJobClass);
				}
				// Any class other than A, in any case, becomes I, and any channel other than S or
				// F becomes M; for example, f gives F and X gives M.
				m_jJob.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" : "I");
				// channel type
				sChannelType = rs.getString2(7).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  channel type : " + sChannelType);
				}
				m_jJob.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : (sChannelType
						.equalsIgnoreCase("F") ? "F" : "M"));

				//retmail receiver
				sRetmailReceiver = rs.getString2(8).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  retmail receiver : " + sRetmailReceiver);
				}
				m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
								
				//sendername
				sTmp = rs.getString2(9).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  sender name : " + sTmp);
				}
				m_jJob.setArg("_SENDER_NM", sTmp);
				
				//senderemail
				sSenderEmail = rs.getString2(10).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  sender email  : " + sSenderEmail);
				}
				m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);
				
				//sendertel
				sSenderTel = rs.getString2(11).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  sender tel : " + sSenderTel);
				}
				m_jJob.setArg("_SENDER_TEL", sSenderTel);

				//receivernm
				sReceiverNm = rs.getString2(12).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  receiver nm : " + sReceiverNm);
				}
				m_jJob.setArg("_RECEIVER_NM", sReceiverNm);

				//retrycnt
				sRetryCnt = rs.getString2(13).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  retry cnt : " + sRetryCnt);
				}
				m_jJob.setArg("_RETRY_CNT", sRetryCnt);
				
				//수신확인여부
				sReceiveConfirm = rs.getString2(14).trim();
				if (Config.isTrace()) {
                                        logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
                                                        + "  receiveconfirm : " + sReceiveConfirm);
                                }
				m_jJob.setArg("_RECE_CON", sReceiveConfirm);
			} // end of if
			else {
				// not SYBASE
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  createStatement");
				}
				stmt = _con.createStatement();
				if (m_jJob.getClient().equals("EM")) {
					sQuery = "select A.APPSOURCE"
							+ ", B.TEMPLATE"
							+ ", C.SEGMENT_NO"
							+ ", C.CAMPAIGN_NM"
							+ ", C.USER_ID"
							+ ", C.CAMPAIGN_CLASS"
							+ ", C.CHANNEL_TYPE"
							+ ", C.RETMAIL_RECEIVER"
							+ ", C.SENDER_NM"
							+ ", C.SENDER_EMAIL"
							+ ", C.SENDER_TEL"
							+ ", C.RECEIVER_NM"
							+ ", C.RETRY_CNT"
							+ ", C.CAMPAIGN_TYPE"
							+ " from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C"
							+ " where A.CAMPAIGN_NO=B.CAMPAIGN_NO"
							+ " and A.CAMPAIGN_NO=C.CAMPAIGN_NO"
							+ " and A.CAMPAIGN_NO=?";
				}
				else {
					sQuery = "select A.APPSOURCE"
							+ ", B.TEMPLATE"
							+ ", C.SEGMENT_NO"
							+ ", C.ECARE_NM"
							+ ", C.USER_ID"
							+ ", C.ECARE_CLASS"
							+ ", C.CHANNEL_TYPE"
							+ ", C.RETMAIL_RECEIVER"
							+ ", C.SENDER_NM"
							+ ", C.SENDER_EMAIL"
							+ ", C.SENDER_TEL"
							+ ", C.RECEIVER_NM"
							+ ", C.RETRY_CNT"
							+ ", C.CAMPAIGN_TYPE"
							+ " from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C"
							+ " where A.ECARE_NO=B.ECARE_NO"
							+ " and A.ECARE_NO=C.ECARE_NO"
							+ " and (C.ECARE_NO=?"
							+ " and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
				}
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:getTemplate executeQuery() : " + sQuery);
				}
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
							+ "  getAdditionalJobInfoFromDb:prepareStatement : " + sQuery);
				}
				pstmt = _con.prepareStatement(sQuery);
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
							+ "  getAdditionalJobInfoFromDb:setInt(1," + m_jJob.getNo() + ")");
				}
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
				if (rs.next() == false) {
					return false;
				}
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
							+ "  getAdditionalJobInfoFromDb:fetch columns");
				}
				// With the AsciiStream setting, handler and template are read as streams, a null
				// becomes an empty string and no trim is applied. Otherwise both are read as
				// strings and trimmed.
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
				} // end of if
				m_jJob.setHandler(sHandler);
				m_jJob.setTemplate(sTemplate);

				// segment no
				sTmp = rs.getString2(3).trim();
				if (sTmp.length() > 0) {
					m_jJob.setSegmentNo(Integer.parseInt(sTmp));
				}
				else {
					m_jJob.setSegmentNo(0);
				}
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName()
							+ "  getAdditionalJobInfoFromDb:segment no : " + m_jJob.getSegmentNo());
				}

				// name
				m_jJob.setName(rs.getString2(4).trim());
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:campaign(ecare) name : " + m_jJob.getName());
				}

				// user id
				m_jJob.setUserId(rs.getString2(5).trim());
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:user id : " + m_jJob.getUserId());
				}

				// job class
				sJobClass = rs.getString2(6).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:campaign(ecare) class : " + sJobClass);
				}
				m_jJob.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" : "I");

				// channel type
				sChannelType = rs.getString2(7).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:channel type : " + sChannelType);
				}
				m_jJob.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : (sChannelType
						.equalsIgnoreCase("F") ? "F" : "M"));
				
				// retmail receiver
				sRetmailReceiver = rs.getString2(8).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:retmail receiver : " + sRetmailReceiver);
				}
				m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);

				// sender nm
				sSenderNm = rs.getString2(9).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:sender name : " + sSenderNm);
				}
				m_jJob.setArg("_SENDER_NM", sSenderNm);

				// sender email
				sSenderEmail = rs.getString2(10).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  getAdditionalJobInfoFromDb:sender email  : " + sSenderEmail);
				}
				m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);
				
				// sender tel
				sSenderTel = rs.getString2(11).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:sender tel : " + sSenderTel);
				}
				m_jJob.setArg("_SENDER_TEL", sSenderTel);

				// receiver nm
				sReceiverNm = rs.getString2(12).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:receiver nm : " + sReceiverNm);
				}
				m_jJob.setArg("_RECEIVER_NM", sReceiverNm);

				//retry cnt
				sRetryCnt = rs.getString2(13).trim();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ "  getAdditionalJobInfoFromDb:retry cnt : " + sRetryCnt);
				}
				m_jJob.setArg("_RETRY_CNT", sRetryCnt);

                                //수신확인여부
                                sReceiveConfirm = rs.getString2(14).trim();
                                if (Config.isTrace()) {
                                        logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
                                                        + "  getAdditionalJobInfoFromDb:receiveconfirm : " + sReceiveConfirm);
                                }
                                m_jJob.setArg("_RECE_CON", sReceiveConfirm);

			} // end of if (SYBASE)

		}

		catch (SQLException ex) {
			if (Config.isTrace()) {
				logger.info(
						"[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +
						"getAdditionalJobInfoFromDb error occurred");
			}
			logger.error(ex.toString(), ex);
			throw ex;
		} finally {

			try {
				if (rs != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ getName() + "  getAdditionalJobInfoFromDb:rs.close()");
					}
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (rsTemplate != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ getName() + "  getAdditionalJobInfoFromDb:rs.close()");
					}
					rsTemplate.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ getName() + "  getAdditionalJobInfoFromDb:stmt.close()");
					}
					stmt.close();
				}
			} catch (Exception e) {
			}
			try {
				if (pstmt != null) {
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ getName() + "  getAdditionalJobInfoFromDb:pstmt.close()");
					}
					pstmt.close();
				}
			} catch (Exception e) {
			}

			sDbServer = null;
			pstmt = null;
			stmt = null;
			rs = null;
			rsTemplate = null;
			sQuery = null;
			sHandler = null;
			sTemplate = null;
			sTmp = null;
			sRetmailReceiver = null;
			sSenderNm = null;
			sSenderEmail = null;
			_con = null;
		}
		return true;
	} // end of method

	/**
	 * Reads the segment's target db seq, kind and SQL head, body and tail, and decides whether a
	 * pre-exported list file can be used. It then assembles m_sTargetQuery and records the key,
	 * email, name, sms and fax column positions from NVSEMANTIC as job args. Returns false when
	 * the segment row is missing or the assembled query is empty, and throws an SQLException when
	 * the key, email or name position is missing.
	 */
	public boolean getTargetDbInfo(iConnection _con) throws SQLException {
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
		String sQuery = null;
		boolean bKey, bEmail, bName;
		boolean isRetSend = false;

		try {
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ " getTargetDbInfo");
			}

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  prepareStatement : select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND,A.SEG_EXPORT_STS, A.SEG_EXPORT_FILENAME from NVSEGMENT A, NVDBINFO B where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=?");
			}
			sQuery = "select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND," +
					 "A.SEG_EXPORT_STS, A.SEG_EXPORT_FILENAME " +
					 "from NVSEGMENT A, NVDBINFO B " +
					 "where A.DBINFO_SEQ=B.DBINFO_SEQ " +
					 "and A.SEGMENT_NO=? ";
			pstmt = _con.prepareStatement(sQuery);
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  setInt(1," + m_jJob.getSegmentNo() + ")");
			}
			pstmt.setInt(1, m_jJob.getSegmentNo());
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  executeQuery()");
			}
			rs = pstmt.executeQuery();
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  rs.next()");
			}
			if (rs.next() == false) {
				return false;
			}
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
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  parenthesizeAfterWhere()");
			}
			// The body is passed through parenthesizeAfterWhere before assembly, and its result is
			// what goes into the query.
			sSqlBody = parenthesizeAfterWhere(sSqlBody);
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  SqlBody(modified) : " + sSqlBody);
			}			

			// The export statuses XE, RE and DE, in any case, turn the export-file path on only
			// when a non-blank file name is stored; otherwise the flag is turned back off. Any
			// other status leaves the flag as it was.
			String temp = rs.getString("SEG_EXPORT_STS");
			if (temp != null && (temp.equalsIgnoreCase("XE") || temp.equalsIgnoreCase("RE")
								|| temp.equalsIgnoreCase("DE"))) {
				m_jJob.setSegmentExportLstFile(true);
				temp = rs.getString("SEG_EXPORT_FILENAME");
				if (temp != null && temp.trim().length() > 0) {
					m_jJob.setSegmentExportLstFileName(temp);
				}
				else {
					m_jJob.setSegmentExportLstFile(false);
				}
			}
			temp = "";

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

			// For resend campaigns the first six characters of the head are kept and everything
			// from the eighth character on is appended. When isReSend returned true, DISTINCT goes
			// between them, so select a,b becomes select DISTINCT a,b. A head shorter than seven
			// characters throws StringIndexOutOfBoundsException.
			isRetSend = isReSend(_con);			
			if(m_isReSend == true) {
				// 재발송 캠페인은 중복발송을 막는다
				String tmpSelect =  sSqlHead.substring(0,6);
				logger.info("재발송 쿼리 select : " + tmpSelect );
				String tmpAfterSelect = sSqlHead.substring(7);
				logger.info("재발송 쿼리 이후 절 tmpAfterSelect : " + tmpAfterSelect );
				if (isRetSend){
					sSqlHead =  tmpSelect+" DISTINCT " +tmpAfterSelect;
				}else {		
					 sSqlHead =  tmpSelect + " " + tmpAfterSelect;					
				}
				logger.info("재발송 전체 쿼리 sSqlHead : " + sSqlHead );
			}
			sSegmentRule = getSegmentRule(_con);
			// Both parts stay empty in this method, so the query is built from head, body, segment
			// rule and tail only.
			sFromSql = "";
			sWhereSql = "";

			// For EM jobs, once isMultidimensional has returned the parent number and isWhere is
			// set, a tracked link condition for that parent sets isLink. parentNo must parse as an
			// int.
			if(m_bEM){
				String parentNo = isMultidimensional(_con);
				if(isWhere){
					String temp2 = "select A.TRACKING_YN from NVLINKCONDITION A, NVSCHEDULE B, NVCAMPAIGN C "
											+" where A.SCENARIO_NO=B.SCENARIO_NO AND A.SCHEDULE_SEQ=B.SCHEDULE_SEQ AND B.SUPRACAMPAIGN_NO=C.CAMPAIGN_NO AND A.TRACKING_YN='Y' AND C.CAMPAIGN_NO=?";
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ temp2);
					}
					pstmt = _con.prepareStatement(temp2);
					if (Config.isTrace()) {
						logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ "  setInt(1," + parentNo + ")");
					}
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

			// Parts are joined with single spaces, except that the segment rule and the where part
			// are joined directly. For example, head select A, body from T where (x=1), and empty
			// rule and tail give select A, two spaces, then the body, because the empty from part
			// adds a blank. Line breaks become spaces and the ends are trimmed.
			m_sTargetQuery = new StringBuffer().append(sSqlHead).append(" ").append(
					sFromSql).append(" ").append(sSqlBody).append(" ").append(sSegmentRule)
					.append(sWhereSql).append(" ").append(sSqlTail).toString();
			m_sTargetQuery = m_sTargetQuery.replace('\r', ' ').replace('\n', ' ').trim();
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  TargetQuery : " + m_sTargetQuery);
			}
			// After trimming, the query is empty only when every part is blank.
			if (m_sTargetQuery.equals("")) {
				return false;
			}

			// The option suffix is added only for the first db kind, after the empty check, so the
			// EC edits in makeTarget have to remove it and add it again.
			if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
				m_sTargetQuery += Config.getSqlOption0();
				if (Config.isTrace()) {
					logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
							+ " TargetQuery(modified) : " + m_sTargetQuery);
				}
			}

			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  prepateStatement : select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
			}
			pstmt = _con.prepareStatement("select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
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
			bKey = false;
			bEmail = false;
			bName = false;
			if (Config.isTrace()) {
				logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ "  while rs.next()");
			}
			
			// Each row maps a one-letter key to a column position. A repeated key overwrites the
			// earlier arg and an unknown key is ignored. The required keys are checked in the
			// order K, E, N, so the exception names the first one missing.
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
				}
				else if (sFieldKey.equals("E")) {
					m_jJob.setArg("_EMAIL_FIELD_SEQ", sFieldSeq);
					bEmail = true;
				}
				else if (sFieldKey.equals("N")) {
					m_jJob.setArg("_NAME_FIELD_SEQ", sFieldSeq);
					bName = true;
				}
				else if (sFieldKey.equals("S")) {
					m_jJob.setArg("_SMS_FIELD_SEQ", sFieldSeq);
				}
				else if (sFieldKey.equals("F")) {
					m_jJob.setArg("_FAX_FIELD_SEQ", sFieldSeq);
				}
			} // end of while
			if (bKey == false) {
				throw new SQLException("key field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			}
			if (bEmail == false) {
				throw new SQLException("email field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			}
			if (bName == false) {
				throw new SQLException("name field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			}
			return true;
		} finally {
			try {
				if (rs != null) {
		            if (Config.isTrace()) {
		            	logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
		            			+ "  rs.close()");
		            }
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (pstmt != null) {
		            if (Config.isTrace()) {
		            	logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
		            			+ "  pstmt.close()");
		            }
					pstmt.close();
				}
			} catch (Exception e) {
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
	} // end of method

	private ArrayList getRejectBlackList(String _type) {

		iConnection      conn = null;
		iPreparedStatement pstmt = null;
		iResultSet       rsReject = null;
		ArrayList        alRejectList = new ArrayList();
        String           sListSql     = "";

		try {
			conn = Connector.getConnection();

			if (_type == "EM") {
				if (m_jJob.getUserId() == "ebasic") {
					sListSql = "SELECT CUSTOMER_EMAIL FROM NVEBASICREJECT WHERE USER_ID = ? ";

					if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
						sListSql += Config.getSqlOption0();
					}

					pstmt = conn.prepareStatement(sListSql);
					pstmt.setString(1, m_jJob.getUserId());
					rsReject = pstmt.executeQuery();

					while (rsReject.next()) {
						alRejectList.add(rsReject.getString(1).trim());
					} // end of while
				}
				else {
					//수신거부 대상 추출

					if (Config.getSiteName().equalsIgnoreCase("KEB")) {
						alRejectList = RejectManager.m_alCRM_BLACKLIST;
					}
					else {
						alRejectList = com.ralbefen.lts.reject.kfcc.RejectManager.m_alNVREJECT;
					}
				} // end of if
			}
		}
		catch (SQLException e) {
			logger.error(e.toString(), e);
		}
		catch (Exception e) {
			logger.error(e.toString(), e);
		} finally {
			try {
				if (rsReject != null) {
					rsReject.close();
				}
			}
			catch (Exception ex) {
			}
			rsReject = null;
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			}
			catch (Exception ex) {
			}
			pstmt = null;
			try {
				if (conn != null) {
					Connector.freeConnection(conn);
				}
			}
			catch (Exception ex) {
			}
		}
		return alRejectList;
	}

	private ArrayList getRejectKebList(String _type) {

		iConnection      conn = null;
		iPreparedStatement pstmt = null;
		iResultSet       rsReject = null;
		ArrayList        alRejectList = new ArrayList();
	    String           sListSql     = "";
		try {
			conn = Connector.getConnection();
			if (_type == "EM") {
				if (m_jJob.getUserId() == "ebasic") {
					sListSql = "SELECT CUSTOMER_EMAIL FROM NVEBASICREJECT WHERE USER_ID = ? ";
					if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
						sListSql += Config.getSqlOption0();
					}
					pstmt = conn.prepareStatement(sListSql);
					pstmt.setString(1, m_jJob.getUserId());
					rsReject = pstmt.executeQuery();
					while (rsReject.next()) {
						alRejectList.add(rsReject.getString(1).trim());
					} // end of while
				}
				else {
					//수신거부 대상 추출
					if (Config.getSiteName().equalsIgnoreCase("KEB")) {
						alRejectList = RejectManager.m_alCRM_BLACKLIST;
					}
					else {
						alRejectList = com.ralbefen.lts.reject.kfcc.RejectManager.m_alNVREJECT;
					}
				} // end of if
			}
		}
		catch (SQLException e) {
			logger.error(e.toString(), e);
		}
		catch (Exception e) {
			logger.error(e.toString(), e);
		} finally {
			try {
				if (rsReject != null) {
					rsReject.close();
				}
			}
			catch (Exception ex) {
			}
			rsReject = null;
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			}
			catch (Exception ex) {
			}
			pstmt = null;
			try {
				if (conn != null) {
					Connector.freeConnection(conn);
				}
			}
			catch (Exception ex) {
			}
		}
		return alRejectList;
	}

	/**
	 * Marks this result seq finished by moving the channel's status column from LS to LE in the
	 * table chosen by the message type REAL, NREAL or BATCH, and commits at once. Errors are only
	 * logged, so a failed update does not fail the job, and any other message type leaves the SQL
	 * text empty.
	 */
	private void lbsJobfinish() {

		iConnection      conn = null;
		iPreparedStatement pstmt = null;
		String           sJobEndSql     = "";
		String			 sChnnelType = null;

		// The column prefix is looked up before the try block, so an exception from that lookup is
		// not handled here.
		sChnnelType = Util.searchChannelType(m_jJob.getChannelType());

		try {
			conn = Connector.getConnection();

			if ("REAL".equals(m_jJob.getMsgType())) {
				sJobEndSql = "UPDATE UMS_SVC_REAL_INFO SET "
											+ sChnnelType + "_STS = 'LE' "
											+ "WHERE "
											+ sChnnelType + "_STS = 'LS' "
											+ "AND " + sChnnelType + "_RESULT_SEQ = ? ";

			} else if ("NREAL".equals(m_jJob.getMsgType())) {
				sJobEndSql = "UPDATE UMS_SVC_NREAL_INFO SET "
											+ sChnnelType + "_STS = 'LE' "
											+ "WHERE "
											+ sChnnelType + "_STS = 'LS' "
											+ "AND " + sChnnelType + "_RESULT_SEQ = ? ";

			}else if ("BATCH".equals(m_jJob.getMsgType())) {
				sJobEndSql = "UPDATE UMS_SVC_BATCH_INFO SET "
											+ sChnnelType + "_STS = 'LE' "
											+ "WHERE "
											+ sChnnelType + "_STS = 'LS' "
											+ "AND " + sChnnelType + "_RESULT_SEQ = ? ";
			}

			logger.info("sJobEndSql : " + sJobEndSql);
			logger.info(" m_jJob.getResultSeq() : " + m_jJob.getResultSeq());
			pstmt = conn.prepareStatement(sJobEndSql);
			pstmt.setLong(1, m_jJob.getResultSeq());
			int tmp = pstmt.executeUpdate();
			// The update is committed before the connection goes back to the pool, and the changed
			// row count is logged after it.
			conn.commit();

			logger.info(" lbs status(" + tmp + ") update...");

			pstmt.close();
			pstmt = null;
		}
		catch (SQLException ex) {
			logger.error(ex.toString(), ex);
		}
		catch (Exception e) {
			logger.error(e.toString(), e);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			}
			catch (Exception ex) {
			}
			pstmt = null;
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			}
			catch (Exception ex) {
			}
			pstmt = null;
			try {
				if (conn != null) {
					Connector.freeConnection(conn);
				}
			}
			catch (Exception ex) {
			}
		}
	}

		public static void main(String[] args) {

		File fileHtml = new File("c:/aaa/servlet.log");
		long lHtmlFileSize = fileHtml.length();

		String strHtmlFileLength = String.valueOf(lHtmlFileSize);

		int iHtmlFileSize = Integer.parseInt(strHtmlFileLength);

		String abc = "aaa";
		byte[] byteReadFileData = new byte[iHtmlFileSize];


	}

}
