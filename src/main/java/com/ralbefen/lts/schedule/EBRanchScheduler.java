/*
 * Scheduler thread for e-branch sends: each commit wakes it to scan NVEBRANCH for rows due at the
 * committed time and turn each one into a Job queued on the JobManager. commit and run share
 * m_lock, m_dDate and m_bRun; run waits on the lock, and commit stores the date but notifies only
 * while run is waiting. inspect reads rows on one connection while a second one carries lookups,
 * status updates and send-result inserts, and a failure on one row is logged without stopping the
 * others. In failover mode isDuplicate records each minute's key, and a minute whose key cannot be
 * inserted is skipped.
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

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class EBRanchScheduler extends AbstractScheduler {
	static Logger logger = Logger.getLogger(EBRanchScheduler.class);

	private Object			m_lock;
	private LtsScheduleUtil	scheduleUtil;

	private Date			m_dDate;

	/**
	 * True while run is out of wait and scanning; commit reads it under m_lock to decide whether
	 * to notify, so a commit during a scan only replaces m_dDate and wakes nothing.
	 */
	private boolean			m_bRun;

	/**
	 * Per-scan start date and time, derived from m_dDate in inspect and cleared in its finally
	 * block.
	 */
	private String			sSendStartDt	= null;
	private String			sSendStartTm	= null;
	/**
	 * Static, so every instance's constructor rewrites the one shared query text.
	 */
	private static String	m_sInspectQuery	= null;

	public EBRanchScheduler(JobManager _mgr) {
		super();
		m_lock 			= null;
		m_dDate 		= null;
		sSendStartDt 	= null;
		sSendStartTm 	= null;
		scheduleUtil	= null;
		setName("EBRanchScheduler");
		m_mgr = _mgr;
		m_lock = new Object();
		scheduleUtil = new LtsScheduleUtil();
		m_sInspectQuery = getInspectQuery();
		logger.info("  EBRanch scheduler initialized");
		_mgr = null;
	}

	public String getInspectQuery() {
		// Parameter 1 is the send date, 2 the upper bound and 3 the lower bound of SENDSTART_TM.
		// The parentheses close before the OR, so any row with SENDING_MODE 'T' is returned
		// whatever its status, date or time.
		String returnStr = "SELECT EBRANCH_NO      ,  \n" + "       SEGMENT_NO      ,  \n"
				+ "       CAMPAIGN_NM     ,  \n" + "       USER_ID         ,  \n" + "       SENDING_MODE    ,  \n"
				+ "       CAMPAIGN_CLASS  ,  \n" + "       CHANNEL_TYPE    ,  \n" + "       RETMAIL_RECEIVER,  \n"
				+ "       SENDER_NM       ,  \n" + "       SENDER_EMAIL    ,  \n" + "       SENDER_TEL      ,  \n"
				+ "       RECEIVER_NM     ,  \n" + "       RETRY_CNT       ,  \n" + "       CAMPAIGN_TYPE   ,  \n"
				+ "       SURVEY_NO       ,  \n" + "       SEND_SERVER        \n" + "FROM   NVEBRANCH          \n"
				+ "WHERE  (CAMPAIGN_STS = 'R' \n" + "   AND SENDSTART_DT = ?   \n" + "   AND SENDSTART_TM<= ?   \n"
				+ "   AND SENDSTART_TM>= ? )  \n" + "   OR SENDING_MODE='T'   \n";

		return returnStr;
	}

	public void commit(Date _dDate) {
		if (m_lock == null)
			return;

		synchronized (m_lock) {

			// The date is stored even when no notify is sent, so a commit that arrives during a
			// scan is not queued as an extra wake-up.
			m_dDate = _dDate;

			if (!m_bRun) {
				m_lock.notify();
			}
		}
		_dDate = null;
	}

	/**
	 * Inserts sInvokeTime into NVBRANCHINVOKEHISTORY and returns true on any exception, including
	 * a failure to get a connection, so the caller skips the run; it returns false only after the
	 * insert succeeds.
	 */
	public boolean isDuplicate(String sInvokeTime) {
		iConnection con1 = null;
		iPreparedStatement pstmt1 = null;
		try {
			con1 = Connector.getConnection();
			pstmt1 = con1.prepareStatement("INSERT INTO NVBRANCHINVOKEHISTORY(INVOKE_TIME) VALUES(?)");
			pstmt1.setString(1, sInvokeTime);
			pstmt1.executeUpdate();
		} catch (Exception ex) {
			logger.error(ex.toString());
			return true;
		} finally {
			try {
				if (pstmt1 != null)
					pstmt1.close();
			} catch (Exception e) {
			} finally {
				pstmt1 = null;
			}
			try {
				if (con1 != null)
					Connector.freeConnection(con1);
			} catch (Exception e) {
			} finally {
				con1 = null;
			}
		}
		return false;
	}

	/**
	 * Each pass waits for a commit, then ends the thread when Config reports neither active mode
	 * nor a started standby scheduler, and otherwise scans. An exception from wait, such as an
	 * interrupt, is logged and the pass still goes on to the mode check and inspect.
	 */
	public void run() {
		logger.info(" - EBRanchScheduler Start...");
		while (true) { /* for every invoked schedule */
			synchronized (m_lock) {
				m_bRun = false;
				try {
					m_lock.wait();
				} catch (Exception e) {
					logger.error(" EBRanchScheduler.run(): " + e.toString());
				}
				m_bRun = true;
			}
			if (!Config.isActiveMode() && !Config.getStandbySchedulerStarted()) { /* inspects are granted when active mode */
				logger.info(" - EBRanchScheduler Stop...");
				return; /* quit schedulier */
			}

			inspect();
		}
	}

	/**
	 * Builds the date strings from m_dDate, which commit must have set before this runs. Rows are
	 * handled in result order, each inside its own try, so one bad row does not stop the rest.
	 */
	protected void inspect() {
		String sSendStartTm00 = null;
		String sTermBeforeTm = null;
		String sTermBeforeTm00 = null;
		iPreparedStatement pstmt1 = null;
		iResultSet rs1 = null;
		iConnection con1 = null;
		iConnection con2 = null;

		sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
		sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);

		logger.info("[ER Scheduler : " + new Date() + "]");

		// The key is yyyyMMdd plus HHmm; time 143059 adds "1430", so every wake within the same
		// minute yields the same key and only the first insert can succeed.
		if (Config.getFailover()) { /*
									 * for failover environment running
									 */
			if (isDuplicate(sSendStartDt + sSendStartTm.substring(0, 4))) { /* logged */
				return; /* discard this job */
			}
		}

		try {
			con1 = Connector.getConnection();
			// con2 carries every lookup and update for a row while rs1 stays open on con1.
			con2 = Connector.getConnection();

			// Seconds are forced to 00, so 143059 becomes 143000; the term-before time is cut the
			// same way, so both bounds are whole minutes. Both strings need at least four
			// characters.
			sSendStartTm00 = sSendStartTm.substring(0, 4) + "00";
			sTermBeforeTm = Util.getTermBeforeTm(m_dDate, Config.getSchedulingTerm());
			sTermBeforeTm00 = sTermBeforeTm.substring(0, 4) + "00";

			pstmt1 = con1.prepareStatement(m_sInspectQuery);
			pstmt1.setString(1, sSendStartDt);
			pstmt1.setString(2, sSendStartTm00);
			pstmt1.setString(3, sTermBeforeTm00);

			rs1 = pstmt1.executeQuery();

			while (rs1.next()) { /* for each data */
				/* JOB DATA AREA ========================================================== */
				int iBranchNo = -1;
				String sSegmentNo = null;
				int iSegmentNo = -1;
				String sCampaignNm = null;
				String sUserId = null;
				String sSendingMode = null;
				String sCampaignClass = null;
				String sChannelType = null;
				String sRetmailReceiver = null;
				String sSenderNm = null;
				String sSenderEmail = null;
				String sSenderTel = null;
				String sReceiverNm = null;
				String sRetryCnt = null;
				boolean bRealSend = false;
				int iSurveyNo = -1;
				String sSurveyNo = null;
				boolean bOneMasSend = false;
				int iMasIndex = -1;
				String sMasIndex = null;

				String[] sJobHandler = new String[2];
				List<TemplateDto> alJobTemplate = null;
				String[] saSE = null;
				long lResultSeq = -1;
				String sReceiveConfirm = "Y";

				Job job = null;

				try {
					iBranchNo = Integer.parseInt(rs1.getString2("EBRANCH_NO").trim());
					sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
					try {
						iSegmentNo = Integer.parseInt(sSegmentNo);
					} catch (Exception e) {
						// A bad SEGMENT_NO fails only this row; the catch below logs it as FAIL.
						throw new Exception(
								"segment_no '" + sSegmentNo + "' is invalid (campaign_no=" + iBranchNo + ")");
					}
					sCampaignNm = rs1.getString2("CAMPAIGN_NM").trim();
					sUserId = rs1.getString2("USER_ID").trim();
					sSendingMode = rs1.getString2("SENDING_MODE").trim();

					// Only 'T', in either case, marks a test send; every other mode is a real
					// send.
					if(sSendingMode.equalsIgnoreCase("T")) bRealSend = false;
					else bRealSend = true;

					sCampaignClass = rs1.getString2("CAMPAIGN_CLASS").trim();
					sChannelType = rs1.getString2("CHANNEL_TYPE").trim();
					sRetmailReceiver = rs1.getString2("RETMAIL_RECEIVER").trim();
					sSenderNm = rs1.getString2("SENDER_NM").trim();
					sSenderEmail = rs1.getString2("SENDER_EMAIL").trim();
					sSenderTel = rs1.getString2("SENDER_TEL").trim();
					sReceiverNm = rs1.getString2("RECEIVER_NM").trim();
					sRetryCnt = rs1.getString2("RETRY_CNT").trim();
					sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();

					// SURVEY_NO is optional; iSurveyNo stays -1 when it is null or empty, and -1
					// later means no survey.
					sSurveyNo = rs1.getString2("SURVEY_NO");
					if (sSurveyNo != null && !sSurveyNo.equals("")) {
						try {
							iSurveyNo = Integer.parseInt(sSurveyNo);
						} catch (Exception e) {
							throw new Exception(
									"survey_no '" + sSurveyNo + "' is incalid (campaign_no=" + iBranchNo + ")");
						}
					}

					// SEND_SERVER is read untrimmed and may be null; an unparsable value is logged
					// and the row falls back to not sending through one MAS rather than failing.
					sMasIndex = rs1.getString("SEND_SERVER");
					if (sMasIndex != null && !sMasIndex.equals("")) {
						try {
							iMasIndex = Integer.parseInt(sMasIndex.trim());
							bOneMasSend = true;
						} catch (Exception e) {
							logger.error(" Mas Index error [" + sMasIndex + "]");
							bOneMasSend = false;
							iMasIndex = -1;
						}
					}

					// continue still runs the finally block, and nothing is logged as FAIL for
					// this row.
					if (iSegmentNo < 0) {
						logger.warn("[warning] campaign_no " + iBranchNo
								+ " has a segment_no with negative value of '" + iSegmentNo + "'. check it please..");
						continue; /* loop again even to error */
					}

					logger.info("[inspect()] : ");
					logger.info(" - CampaignNo : " + iBranchNo);
					logger.info(" - SegmentNo : " + iSegmentNo);
					logger.info(" - CampaignName : " + sCampaignNm);
					logger.info(" - UserId : " + sUserId);
					logger.info(" - SendingMode : " + ((bRealSend) ? "R" : "T"));
					logger.info(" - CampaignClass : " + sCampaignClass);
					logger.info(" - ChannelType : " + sChannelType);
					logger.info(" - RetmailReceiver : " + sRetmailReceiver);
					logger.info(" - SenderNm : " + sSenderNm);
					logger.info(" - SenderEmail : " + sSenderEmail);
					logger.info(" - SenderTel : " + sSenderTel);
					logger.info(" - ReceiverNm : " + sReceiverNm);
					logger.info(" - RetryCnt : " + sRetryCnt);
					logger.info(" - ReceiveConfrim : " + sReceiveConfirm);
					logger.info("[inspect()] : ");

					sJobHandler = scheduleUtil.getHandler(con2, Config.getDbServer(), Config.useGroovy(), iBranchNo,
							"ER");
					alJobTemplate = scheduleUtil.getTemplateList(con2, Config.getDbServer(), iBranchNo, "ER");
					// A test row lacking a handler or template is paused through
					// Util.updateNVEBRANCH_SendingModePause before the row fails; a real row just
					// fails.
					if (sJobHandler[0] == null || alJobTemplate == null) {
						if (!bRealSend)
							Util.updateNVEBRANCH_SendingModePause(con2, iBranchNo);
						throw new Exception("handler or template not exist (branch_no=" + iBranchNo + ")");
					}
					saSE = getStartEndDate(con2, iBranchNo, "ER");

					// A real send whose result sequence already exists in NVEBR_SENDRESULT is
					// logged, the branch status is copied from that result, and the row is skipped
					// without a new Job.
					lResultSeq = Util.getResultSeqFromNVEBR_SENDRESULT(con2, iBranchNo);
					if (lResultSeq >= 0 && bRealSend) {
						logger.info(" - ResultSeq is exist in TABLE NVEBR_SENDRESULT. branchNo : " + iBranchNo);
						String sTmpSendMode = null;
						if (bRealSend)
							sTmpSendMode = "R";
						else
							sTmpSendMode = "T";
						Log.logErr(iBranchNo, lResultSeq, "S", "ER", sTmpSendMode, sCampaignClass, sChannelType,
								sCampaignNm, null,
								new Exception(
										"ResultSeq is exist in TABLE NVSENDRESULT. This Scheduling is skip. "),
								3);
						Util.updateBRANCH_STS(con2, Util.getResultStsFromNVEBR_SENDRESULT(con2, iBranchNo), iBranchNo);
						continue;
					}

					// A fresh sequence is taken for every row that reaches here, before the Job
					// that carries it is built; real sends set status W and record the send
					// result, while test sends call Util.updateNVEBRANCH_SendingModeReal instead.
					lResultSeq = Util.getResultSeq();
					if (bRealSend) {
						Util.updateBRANCH_STS(con2, "W", iBranchNo);
						Util.insertIntoNVEBR_SENDRESULT(con2, iBranchNo, lResultSeq, sSendStartDt, sSendStartTm);
					} else {
						Util.updateNVEBRANCH_SendingModeReal(con2, iBranchNo);
					}
					job = new Job(iBranchNo, lResultSeq, "S", "ER", (bRealSend) ? "R" : "T");

					/* call setXXX() to fill job data here */
					job.setSegmentNo(iSegmentNo);
					job.setName(sCampaignNm);
					job.setUserId(sUserId);
					// Any class other than 'A', in either case, is sent as 'I'.
					job.setJobClass((sCampaignClass.equalsIgnoreCase("A")) ? "A" : "I");
					job.setChannelType(sChannelType.toUpperCase());
					job.setHandler(sJobHandler[0]);
					// Seg "default" sets the main template and every other seg adds a per-segment
					// template, so with several default entries the last one wins.
					for (int i = 0; i < alJobTemplate.size(); i++) {
						TemplateDto tmplDto = new TemplateDto();
						tmplDto = alJobTemplate.get(i);
						if (tmplDto.getSeg().equals("default")) { /* default template */
							job.setTemplate(tmplDto.getTemplate());
						} else { /* template for a segment */
							job.setSegTemplate(tmplDto.getSeg(), tmplDto.getTemplate());
						}
					}

					if (Config.useGroovy())
						job.setArg("_HANDLER_TYPE", sJobHandler[1]);

					job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
					job.setArg("_SENDER_NM", sSenderNm);
					job.setArg("_SENDER_EMAIL", sSenderEmail);
					job.setArg("_SENDER_TEL", sSenderTel);
					job.setArg("_RECEIVER_NM", sReceiverNm);
					// An empty RETRY_CNT defaults to 1.
					job.setArg("_RETRY_CNT", sRetryCnt.equals("") ? "1" : sRetryCnt);
					job.setArg("_RECE_CON", sReceiveConfirm);
					// The window args are set only when a trace row exists for this branch.
					if (saSE != null) {
						job.setArg("_START_DATE", saSE[0]);
						job.setArg("_END_DATE", saSE[1]);
					}

					if (iSurveyNo != -1) {
						logger.info("-----------------------------------------");
						logger.info("SURVEY put!! surveyNo = " + iSurveyNo);
						job.setArg("_SURVEY_NO", String.valueOf(iSurveyNo));
						job.setData("_SURVEY", Util.surveyAppendCode(Util.getSurveyTem(con2, iSurveyNo), sJobHandler[1]));
						logger.info("-----------------------------------------");
					}

					job.setOneMasSendMode(bOneMasSend);
					// The stored index is one less than SEND_SERVER: 1 becomes 0, and the unset -1
					// becomes -2.
					job.setOneMas(iMasIndex - 1);

					/* enqueue job here */
					m_mgr.addJob(job);
					logger.info(" - job added.. (TID=" + job.getTid() + ")");
					logger.info(" - HANDLER_TYPE : " + job.getArg("_HANDLER_TYPE"));
				} catch (Exception e) {
					// sSendMode stays null if the failure came before SENDING_MODE was read;
					// lResultSeq is -1, and iBranchNo may be -1, when the failure came before they
					// were set.
					String sSendMode = null;
					if (sSendingMode != null) {
						if (bRealSend)
							sSendMode = "R";
						else
							sSendMode = "T";
					}

					Log.logJob(iBranchNo, lResultSeq, "S", "ER", sSendMode, sCampaignClass, sChannelType, null, null,
							null, null, "FAIL", "SELECT_SCHEDULE", sCampaignNm, null, null);

					Log.logErr(iBranchNo, lResultSeq, "S", "ER", sSendMode, sCampaignClass, sChannelType, sCampaignNm,
							null, e, 3);
					sSendMode = null;
				} finally {
					sSegmentNo = null;
					sCampaignNm = null;
					sUserId = null;
					sSendingMode = null;
					sCampaignClass = null;
					sChannelType = null;
					sRetmailReceiver = null;
					sSenderNm = null;
					sSenderEmail = null;
					sSenderTel = null;
					sReceiverNm = null;
					sRetryCnt = null;
					sJobHandler = null;
					alJobTemplate = null;
					saSE = null;
					job = null;
				}
			}

		} catch (Exception e) {
			// A failure outside the row loop, such as getting a connection or running the query,
			// is logged with -1 ids and ends this scan; the finally block still frees both
			// connections.
			Log.logErr(-1, -1L, "S", "ER", null, null, null, null, null, e, 3);
		} finally {
			try {
				if (rs1 != null)
					rs1.close();
			} catch (Exception e) {
			}
			try {
				if (pstmt1 != null)
					pstmt1.close();
			} catch (Exception e) {
			}
			try {
				if (con1 != null)
					Connector.freeConnection(con1);
			} catch (Exception e) {
			}
			try {
				if (con2 != null)
					Connector.freeConnection(con2);
			} catch (Exception e) {
			}
			rs1 = null;
			pstmt1 = null;
			sSendStartDt = null;
			sSendStartTm = null;
			sSendStartTm00 = null;
			sTermBeforeTm = null;
			sTermBeforeTm00 = null;
		}
	}
}
