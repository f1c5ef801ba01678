/*
 * Runs a background thread that waits until commit supplies a schedule time, then reads NVCAMPAIGN
 * for campaigns that are due and turns each row into a Job for the JobManager. commit and run hand
 * off through m_lock and m_bRun, and inspect reads the m_dDate that commit last stored. For each
 * row, inspect looks up handler, template and trace dates on a second connection. It then updates
 * campaign status or sending mode and the send-result rows before adding the job. A failure on one
 * row is logged and the loop moves on to the next row, while isCurrentJob reports whether a pass
 * is under way.
 */
package com.ralbefen.lts.schedule.hanabank;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.JobManager;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.util.Log;
import com.ralbefen.lts.util.Util;

import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Picks up scheduled and test campaigns from NVCAMPAIGN and hands them to the JobManager.
 */
public class EMarketingScheduler extends Thread {
	static Logger logger = Logger.getLogger(EMarketingScheduler.class);
	
	/**
	 * Monitor shared by commit and run; the constructor always creates it, so the null check in
	 * commit only matters before construction finishes.
	 */
	private Object m_lock = null;
	private JobManager m_mgr = null;
	/**
	 * Written under the lock by commit, then read by inspect outside the lock; a commit made
	 * during a pass can replace it mid-pass.
	 */
	private Date m_dDate = null;

	/**
	 * True from the moment run wakes until it waits again; commit notifies only while this is
	 * false, so a commit during a pass stores its date but wakes nobody, and run then waits for
	 * the next commit.
	 */
	private boolean m_bRun;

	/**
	 * Selects every row whose SENDING_MODE is 'T', whatever its date, plus ready rows whose start
	 * date equals parameter 1 and whose start time lies between parameter 3 and parameter 2
	 * inclusive, compared as HHmmss text.
	 */
	private static final String m_sInspectQuery =
		"select CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, USER_ID, SENDING_MODE, CAMPAIGN_CLASS, CHANNEL_TYPE, " +
		"RETMAIL_RECEIVER, SENDER_NM, SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE " +
		"from NVCAMPAIGN " +
		"where SENDING_MODE = 'T' " +
		"or (CAMPAIGN_STS = 'R' and SENDSTART_DT=? and SENDSTART_TM<=? and SENDSTART_TM>=?)";
	public EMarketingScheduler(JobManager _mgr) {
		m_mgr = _mgr;
		m_lock = new Object();
		System.out.println("  hana emarketing scheduler initialized");
		_mgr = null;
	}
	/**
	 * Stores the time to inspect and wakes run if it is idle.
	 */
	public void commit(Date _dDate) {
		if(m_lock==null) return;

		synchronized(m_lock) {
			m_dDate = _dDate;

			if(!m_bRun) {
				m_lock.notify();
			}
		}

		_dDate = null;
	}
	/**
	 * Loops forever, and each wake-up triggers one inspect; inspect runs outside the lock so
	 * commit is not blocked by database work, and an exception from wait is only logged, so
	 * inspect still runs afterwards.
	 */
	public void run() {
		while(true) {
			synchronized(m_lock) {
				m_bRun = false;
				
				try {
					m_lock.wait();
				}catch(Exception e) {
					logger.error(" EMarketingScheduler.run(): "+e.toString() );
				}
				
				m_bRun = true;
			}
			
			inspect();
		}
	}
	/**
	 * Set true at the start of inspect and false in its finally block; other threads read it
	 * through hasCurrentJob.
	 */
	boolean isCurrentJob =false;
	public boolean hasCurrentJob(){
		return isCurrentJob;
	}
		

	private void inspect() {
		isCurrentJob = true;
		String sSendStartDt = null;
		String sSendStartTm = null;
		String sSendStartTm00 = null;
		String sTermBeforeTm = null;
		String sTermBeforeTm00 = null;
		iConnection con1 = null;
		iConnection con2 = null;
		iPreparedStatement pstmt1 = null;
		iResultSet rs1 = null;

		try {
			sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
			sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
			// Truncates to the minute; for example, a time of 143745 becomes 143700, which is the
			// upper bound of the window.
			sSendStartTm00 = sSendStartTm.substring(0, 4)+"00";
			// Lower bound comes from Util using the configured scheduling term and is truncated to
			// the minute the same way.
			sTermBeforeTm = Util.getTermBeforeTm(m_dDate, Config.getSchedulingTerm());
			sTermBeforeTm00 = sTermBeforeTm.substring(0, 4)+"00";
			
			con1 = Connector.getConnection();
			// The second connection runs the per-row lookups and updates while the first keeps the
			// campaign result set open.
			con2 = Connector.getConnection();
			pstmt1 = con1.prepareStatement(m_sInspectQuery);
			pstmt1.setString(1, sSendStartDt);
			pstmt1.setString(2, sSendStartTm00);
			pstmt1.setString(3, sTermBeforeTm00);

			rs1 = pstmt1.executeQuery();

			while(rs1.next()) {
				int iCampaignNo = -1;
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

				String[] saHT = null;
				String[] saSE = null;
				boolean bRecoverMode = false;
				long lResultSeq = -1;
				String sReceiveConfirm = "Y";
				Job job = null;

				try {
					iCampaignNo = Integer.parseInt(rs1.getString2("CAMPAIGN_NO").trim());
					sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
					try {
						// A non-numeric segment number becomes an exception that the per-row catch
						// logs as a failed schedule.
						iSegmentNo = Integer.parseInt(sSegmentNo);
					}catch(Exception e) {
						throw new Exception("segment_no '"+sSegmentNo+"' is invalid (campaign_no="+iCampaignNo+")");
					}
					sCampaignNm = rs1.getString2("CAMPAIGN_NM").trim();
					sUserId = rs1.getString2("USER_ID").trim();
					sSendingMode = rs1.getString2("SENDING_MODE").trim();
					// Any sending mode other than T, in any case, is treated as a real send.
					if(sSendingMode.equalsIgnoreCase("T")) {
						bRealSend = false;
					}else {
						bRealSend = true;
					}
					sCampaignClass = rs1.getString2("CAMPAIGN_CLASS").trim();
					sChannelType = rs1.getString2("CHANNEL_TYPE").trim();
					sRetmailReceiver = rs1.getString2("RETMAIL_RECEIVER").trim();
					sSenderNm = rs1.getString2("SENDER_NM").trim();
					sSenderEmail = rs1.getString2("SENDER_EMAIL").trim();
					sSenderTel = rs1.getString2("SENDER_TEL").trim();
					sReceiverNm = rs1.getString2("RECEIVER_NM").trim();
					sRetryCnt = rs1.getString2("RETRY_CNT").trim();
					sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();
					// Checked only after every column is read; a negative segment is skipped with
					// a warning and is not logged as a job failure.
					if(iSegmentNo<0) {
						logger.warn("[warning] campaign_no "+iCampaignNo+" has a segment_no with negative value of '"+iSegmentNo+"'. check it please..");
						continue;
					}
logger.info("[EmarketingScheduler][inspect()] : ");
logger.info(" - CampaignNo : " + iCampaignNo);
logger.info(" - SegmentNo : " + iSegmentNo);
logger.info(" - CampaignName : " + sCampaignNm);
logger.info(" - UserId : " + sUserId);
logger.info(" - SendingMode : " + (bRealSend ?"R":"T"));
logger.info(" - CampaignClass : " + sCampaignClass);
logger.info(" - ChannelType : " + sChannelType);
logger.info(" - RetmailReceiver : " + sRetmailReceiver);
logger.info(" - SenderNm : " + sSenderNm);
logger.info(" - SenderEmail : " + sSenderEmail);
logger.info(" - SenderTel : " + sSenderTel);
logger.info(" - ReceiverNm : " + sReceiverNm);
logger.info(" - RetryCnt : " + sRetryCnt);
logger.info(" - ReceiveConfrim : " + sReceiveConfirm);

	

							logger.info("[EmarketingScheduler][inspect()] : ");

					saHT = getHandlerTemplate(con2, iCampaignNo);
					// For a test campaign, the pause update runs before the throw, so its sending
					// mode changes even though no job is built; real campaigns are left unchanged.
					if(saHT==null) {
						if(!bRealSend) {
							Util.updateNVCAMPAIGN_SendingModePause(con2, iCampaignNo);
						}
						throw new Exception("handler or template not exist (campaign_no="+iCampaignNo+")");
					}
					// May be null when NVTRACEINFO has no row; the start and end args are then
					// left off the job.
					saSE = getStartEndDate(con2, iCampaignNo);
					// Real sends reuse an existing NVSENDRESULT sequence when one is found
					// (recover mode) and otherwise take a new one; test sends always take a new
					// one.
					if(bRealSend) {
						lResultSeq = Util.getResultSeqFromNVSENDRESULT(con2, iCampaignNo);
						if(lResultSeq>=0) {
							bRecoverMode = true;
							logger.info(" - this is recover mode");
						}else {
							bRecoverMode = false;
							lResultSeq = Util.getResultSeq();
						}
					}else {
						lResultSeq = Util.getResultSeq();
						bRecoverMode = false;
					}

					
					// These updates run before the Job is built, so they have already been issued
					// if a later step throws; NVSENDRESULT gets the unrounded start time.
					if(bRealSend) {
						Util.updateCAMPAIGN_STS(con2, "W", iCampaignNo);

						if(bRecoverMode) {
							Util.updateNVSENDRESULT(con2, iCampaignNo, lResultSeq, sSendStartDt, sSendStartTm);
						}else {
							Util.insertIntoNVSENDRESULT(con2, iCampaignNo, lResultSeq, sSendStartDt, sSendStartTm);
						}
					}else {
						Util.updateNVCAMPAIGN_SendingModeReal(con2, iCampaignNo);
					}

					


					job = new Job(iCampaignNo, lResultSeq, "S", "EM", (bRealSend?"R":"T"));
					job.setSegmentNo(iSegmentNo);
					job.setName(sCampaignNm);
					job.setUserId(sUserId);
					// Class values other than A become I, and channel values other than S become
					// M.
					job.setJobClass((sCampaignClass.equalsIgnoreCase("A"))?"A":"I");
					job.setChannelType((sChannelType.equalsIgnoreCase("S"))?"S":"M");
					job.setHandler(saHT[0]);
					job.setTemplate(saHT[1]);
					job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
					job.setArg("_SENDER_NM", sSenderNm);
					job.setArg("_SENDER_EMAIL", sSenderEmail);
					job.setArg("_SENDER_TEL", sSenderTel);
					job.setArg("_RECEIVER_NM", sReceiverNm);
					job.setArg("_RETRY_CNT", sRetryCnt);
					job.setArg("_RECE_CON", sReceiveConfirm);
					if(saSE!=null) {
						job.setArg("_START_DATE", saSE[0]);
						job.setArg("_END_DATE", saSE[1]);
					}
					m_mgr.addJob(job);
					logger.info(" - job added.. (TID="+job.getTid()+")");
				}catch(Exception e) {
					// The send mode stays null when the failure happened before the sending mode
					// was read, and lResultSeq stays -1 when no sequence had been assigned yet.
					String sSendMode = null;
					if(sSendingMode!=null) {
						if(bRealSend) sSendMode = "R";
						else sSendMode = "T";
					}
					Log.logJob(iCampaignNo, lResultSeq, "S", "EM", sSendMode, sCampaignClass, sChannelType, null, null, null, null, "FAIL", "SELECT_SCHEDULE", sCampaignNm, null, null);
					Log.logErr(iCampaignNo, lResultSeq, "S", "EM", sSendMode, sCampaignClass, sChannelType, sCampaignNm, null, e, 3);
					sSendMode = null;
				}finally {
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
					saHT = null;
					saSE = null;
					job = null;
				}
			}
		}catch(Exception e) {
			// Reached by failures outside the row loop, such as date formatting, getting a
			// connection or running the query; it is logged with campaign and sequence -1.
			Log.logErr(-1, -1, "S", "EM", null, null, null, null, null, e, 3);
		}finally {
			// Each close has its own try so one failure cannot stop the connections from being
			// freed, and isCurrentJob is reset even after an error.
			try {
				if(rs1!=null) rs1.close();
			}catch(Exception e) {}
			try {
				if(pstmt1!=null) pstmt1.close();
			}catch(Exception e) {}
			try {
				if(con1!=null) Connector.freeConnection(con1);
			}catch(Exception e) {}
			try {
				if(con2!=null) Connector.freeConnection(con2);
			}catch(Exception e) {}
			rs1 = null;
			pstmt1 = null;
			con1 = null;
			con2 = null;
			sSendStartDt = null;
			sSendStartTm = null;
			sSendStartTm00 = null;
			sTermBeforeTm = null;
			sTermBeforeTm00 = null;
			isCurrentJob = false;
		}
	}

	/**
	 * Uses only the first NVTRACEINFO row and returns null when none exists; each value is the
	 * date (trimmed) joined to the time (untrimmed), formatted by Sprintf to width 14 with '0'
	 * fill.
	 */
	private String[] getStartEndDate(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String[] saSE = null;
		
		try {
			pstmt = _con.prepareStatement("select START_DT, START_TM, END_DT, END_TM from NVTRACEINFO where CAMPAIGN_NO=?");
			pstmt.setInt(1, _iCampaignNo);

			rs = pstmt.executeQuery();

			if(rs.next()) {
				saSE = new String[2];
				saSE[0] = Sprintf.format(rs.getString2("START_DT").trim()+rs.getString2("START_TM"), 14, '0');
				saSE[1] = Sprintf.format(rs.getString2("END_DT").trim()+rs.getString2("END_TM"), 14, '0');

				return saSE;
			}else {
				return null;
			}
		}finally {
			try {
				if(rs!=null) rs.close();
			}catch(Exception e) {}
			try {
				if(pstmt!=null) pstmt.close();
			}catch(Exception e) {}
			rs = null;
			pstmt = null;
			saSE = null;
		}
	}

	/**
	 * Returns handler source at index 0 and template at index 1 from the first joined row, or null
	 * when either table lacks the campaign.
	 */
	private String[] getHandlerTemplate(iConnection _con, int _iCampaignNo) throws SQLException {
		String sDbServer = null;
		iPreparedStatement pstmt = null;
		iStatement stmt = null;
		iResultSet rs = null;
		String[] saHT = null;

		try {		
			sDbServer = Config.getDbServer();
			if(sDbServer.equalsIgnoreCase("SYBASE")) {
				stmt = _con.createStatement();
				// Sybase limits how much text a query returns, so the limit is raised before the
				// text columns are read.
				stmt.execute("set textsize 2000000");

				// The campaign number is an int, so building it into the SQL text adds only digits
				// and a possible minus sign.
				rs = stmt.executeQuery("select A.APPSOURCE, B.TEMPLATE from NVAPPLICATION A, NVTEMPLATE B " +
                                   "where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO="+_iCampaignNo);

				if(rs.next()) {
					saHT = new String[2];
					saHT[0] = rs.getString2(1).trim();
					saHT[1] = rs.getString2(2).trim();

					return saHT;
				}else {
					return null;
				}
			}else {
				pstmt = _con.prepareStatement("select A.APPSOURCE, B.TEMPLATE from NVAPPLICATION A, NVTEMPLATE B " +
											  "where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=?");
				pstmt.setInt(1, _iCampaignNo);

				rs = pstmt.executeQuery();

				if(rs.next()) {
					saHT = new String[2];
					// With AsciiStream configured, columns are read as long values and a null
					// becomes an empty string; otherwise they are read as strings and trimmed.
					if(Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
						saHT[0] = rs.getLongString(1, "AsciiStream");
						if(saHT[0]==null) saHT[0] = new String("");
						saHT[1] = rs.getLongString(2, "AsciiStream");
						if(saHT[1]==null) saHT[1] = new String("");
					}else {
						saHT[0] = rs.getString2(1).trim();
						saHT[1] = rs.getString2(2).trim();
					}

					return saHT;
				}else {
					return null;
				}
			}
		}finally {
			try {
				if(rs!=null) rs.close();
			}catch(Exception e) {}
			try {
				if(pstmt!=null) pstmt.close();
			}catch(Exception e) {}
			try {
				if(stmt!=null) stmt.close();
			}catch(Exception e) {}

			rs = null;
			pstmt = null;
			stmt = null;
			sDbServer = null;
			saHT = null;
		}
	}
}
