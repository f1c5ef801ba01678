/*
 * Runs as a background thread that turns scheduled e-mail campaign rows into Job objects and hands
 * each one to the JobManager. A caller passes a timestamp to commit, which wakes the thread. run
 * then makes one pass with inspect and, when divided sending is enabled, a second pass with
 * inspect_divide. Each pass opens two pooled connections: one keeps the campaign query's result
 * set open, and the other serves the per-row handler, template and date lookups and the status
 * updates. A failure in one row is logged as a failed job, and the loop moves on to the next row.
 */
package com.ralbefen.lts.schedule.icc;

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
 * Does not start itself; whoever creates it must call start, and commit only has an effect once
 * run is waiting on m_lock.
 */
public class EMarketingScheduler extends Thread {
	static Logger logger 				= Logger.getLogger(EMarketingScheduler.class);

	/**
	 * Guards m_dDate, m_bPending and m_bRun. It is created in the constructor, so the null check
	 * in commit only matters on a half-built instance.
	 */
	private Object m_lock 				= null;
	private JobManager m_mgr 			= null;
	/**
	 * Time of the latest commit. inspect and inspect_divide read it outside the lock to build the
	 * date and time bind values.
	 */
	private Date m_dDate 				= null;
	
	/**
	 * True while a pass is running, so commit skips notify; the pending flag makes sure that
	 * commit is not lost.
	 */
	private boolean m_bRun;
	/**
	 * Set by commit and cleared by run. It lets run skip wait when a commit came in during the
	 * previous pass, so the next pass starts at once.
	 */
	private boolean m_bPending;


	/**
	 * Picks every test-mode row whatever its schedule, plus rows in status 'R' whose start date
	 * equals bind 1 and whose start time lies from bind 3 up to bind 2, both ends included. With a
	 * commit time of 14:37:25, bind 2 is "143700".
	 */
	private static final String m_sInspectQuery = 
		"select CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, ID_DOMAIN, SENDING_MODE, CAMPAIGN_CLASS, "
		+" CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM, SENDER_EMAIL, SENDER_TEL, RECEIVER_NM,  "
		+" RETRY_CNT, CAMPAIGN_TYPE "
		+" from XVCAMPAIGN"
		+" where SENDING_MODE = 'T' or "
		+" (CAMPAIGN_STS = 'R' and SENDSTART_DT=? and SENDSTART_TM<=? and SENDSTART_TM>=?)";

	/**
	 * Picks divided-send campaigns. Test-mode rows always match. Otherwise the status must be R or
	 * E and DIVIDE_JOB_STS must not be 'LE'. Slice 0 matches when the start date equals bind 1 and
	 * the start time is LIKE bind 2. A later slice matches when the minutes since the start equal
	 * DIVIDE_INTERVAL times DIVIDE_SEND_SEQ. Example: a campaign started today at 0930 with
	 * interval 30 and seq 2 matches at 10:30, since 0 + 630 - 570 = 60 = 30*2. It uses datediff,
	 * convert and str_replace, so it needs a database that supports them.
	 */
	private static final String m_sInspectDivideQuery = 
		" SELECT A.CAMPAIGN_NO, A.SEGMENT_NO, A.CAMPAIGN_NM, A.USER_ID, A.SENDING_MODE, " 
        +"                                                      A.CAMPAIGN_CLASS, A.CHANNEL_TYPE, A.RETMAIL_RECEIVER, A.SENDER_NM, A.SENDER_EMAIL,  "
        +"                                                      A.SENDER_TEL, A.RECEIVER_NM, A.RETRY_CNT, A.CAMPAIGN_TYPE,  "
        +"                                                      A.RETRY_CNT, A.CAMPAIGN_TYPE, A.DIVIDE_CNT, A.DIVIDE_SEND_SEQ  "
        + " 												   from NVCAMPAIGN A "
        + "                                          WHERE "
        + "                                          ( A.DIVIDE_SEND = 'Y'  AND A.SENDING_MODE = 'T'  ) OR  "
        + "                                          ( A.DIVIDE_SEND = 'Y' AND ( A.CAMPAIGN_STS = 'R' OR A.CAMPAIGN_STS = 'E' ) AND (A.DIVIDE_JOB_STS IS NULL OR A.DIVIDE_JOB_STS <> 'LE' ) AND "
        + "                                          (  "
        + "                                            ( A.DIVIDE_SEND_SEQ = 0 and A.SENDSTART_DT=? and A.SENDSTART_TM LIKE ? )  "
        + "                                            OR "
        + "                                             ( A.DIVIDE_SEND_SEQ != 0 AND "
        
        +"				datediff( mi ,convert(datetime,A.SENDSTART_DT), convert(datetime, CONVERT(CHAR(8), GETDATE(), 112)) ) +" 
        +"           convert(int,substring(str_replace( convert(varchar,getdate(),18),':',null),1,2)) * 60 +"                        
        +"           convert(int,substring(str_replace( convert(varchar,getdate(),18),':',null),3,2)) -"                            
        +"           convert(int,substring(A.SENDSTART_TM,1,2))*60 - convert(int,substring(A.SENDSTART_TM,3,2)) = " 
        +"          convert(int, A.DIVIDE_INTERVAL) * A.DIVIDE_SEND_SEQ  "
           	    + "                                              )  "
           	    + "                                          )  ) ";


	public EMarketingScheduler(JobManager _mgr) {
		m_mgr = _mgr;
		m_lock = new Object();

		logger.info( "  ICC emarketing scheduler initialized");
		// Nulling the parameter only clears the local copy; m_mgr keeps the manager.
		_mgr = null;
	}

	/**
	 * Overwrites the stored time, so if several commits come in during one pass, only the last
	 * time is used by the next pass.
	 */
	public void commit(Date _dDate) {
		if(m_lock == null) return;
		synchronized(m_lock) {
			m_dDate = _dDate;
			m_bPending = true;

			if(m_bRun == false) {
				// Wakes the thread only when it is idle. When it is busy, the pending flag set
				// above makes run start another pass as soon as the current one ends.
				m_lock.notify();
			}
		}

		_dDate = null;
	}

	/**
	 * Records an invocation by inserting a history row. A successful insert returns false. Any
	 * exception from getting the connection, preparing or executing is logged and returns true, so
	 * true means the row could not be written.
	 */
	public boolean isDuplicate(int iCampaignNo, String sInvokeTime) {
		iConnection  con1		= null;
		iPreparedStatement pstmt1		= null;

		try {
			con1  = Connector.getConnection();

			pstmt1  = con1.prepareStatement("INSERT INTO XVCAMPAIGNINVOKEHISTORY(CAMPAIGN_NO, INVOKE_TIME) VALUES(?,?)");
			pstmt1.setInt(1,iCampaignNo);
			pstmt1.setString(2,sInvokeTime);

			// The text logged depends on how iPreparedStatement implements toString.
			logger.info(pstmt1.toString());
			pstmt1.executeUpdate();
		} catch(Exception ex){
			logger.error(ex.toString(),ex);
			return true;
		} finally {
				try{ if(pstmt1 != null) { pstmt1.close(); } } catch(Exception e) { }
				// This finally runs before the return in the catch, so the connection goes back to
				// the pool on both paths.
				try{ if(con1 != null) { Connector.freeConnection(con1); } } catch(Exception e) { }
				pstmt1 = null;
		}

		// 중복이 아닐경우
		return false;

	}


	/**
	 * Loops forever: wait for a commit, run the passes, repeat. It leaves the loop only through
	 * the system-status check below.
	 */
	public void run() {
		while(true) {
			synchronized(m_lock) {
				m_bRun = false;

				// Waits only when nothing is pending. A commit made before the thread reaches wait
				// has already set m_bPending, so it is not missed.
				try{ if(!m_bPending) m_lock.wait(); }
				catch(Exception e) {
					logger.error(" ICCEMScheduler.run(): " + e.toString());
				}

				// Clears pending and marks running before releasing the lock, so any commit made
				// during the coming pass sets pending again instead of calling notify.
				m_bPending = false;
				m_bRun = true;
			}

			// check the system status
			if(!Config.isActiveMode() && !Config.getStandbySchedulerStarted()) { break; }

			inspect();
			
			if (Config.isDivideSend()) {
				inspect_divide();
			}
			// Both inspect methods set this flag to true; resetting it here covers both passes.
			isCurrentJob = false;
		}

		logger.info( " - ICCEMScheduler Stop...");
	}

	/**
	 * Holds true from the start of a pass until run finishes it; hasCurrentJob just reports it.
	 */
	boolean isCurrentJob = false;
	public boolean hasCurrentJob(){
		return isCurrentJob;
	}
	
	private void inspect() {
		
		isCurrentJob = true;

		iConnection  con1		= null;
		iConnection  con2		= null;
		iPreparedStatement pstmt1		= null;
		iResultSet rs1			= null;

		String sSendStartTm00   = null;
		String sTermBeforeTm	= null;
		String sTermBeforeTm00  = null;
		try {
			// Example: for 14:37:25, sSendStartDt holds the date as yyyyMMdd, sSendStartTm is
			// "143725", and the 00 variants keep only hour and minute, as in "143700".
			// substring(0,4) needs at least four characters.
			sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
			sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
			sSendStartTm00 = sSendStartTm.substring(0,4)+"00";
			sTermBeforeTm  = Util.getTermBeforeTm(m_dDate, Config.getSchedulingTerm());
			sTermBeforeTm00 = sTermBeforeTm.substring(0,4)+"00";

			// Two connections are needed because con1's result set stays open while con2 runs the
			// lookups and updates for each row.
			con1 = Connector.getConnection();
			con2 = Connector.getConnection();

			pstmt1 = con1.prepareStatement(m_sInspectQuery);
			pstmt1.setString(1, sSendStartDt);
			pstmt1.setString(2, sSendStartTm00);
			pstmt1.setString(3, sTermBeforeTm00);

			rs1 = pstmt1.executeQuery();

			while(rs1.next()) {
				int iCampaignNo 		= -1;
				String sSegmentNo		= null;
				int    iSegmentNo		= -1;
				String sCampaignNm 		= null;
				String sUserId 			= null;
				String sSendingMode 	= null;
				String sCampaignClass 	= null;
				String sChannelType 	= null;
				String sRetmailReceiver = null;
				String sSenderNm 		= null;
				String sSenderEmail 	= null;
				String sSenderTel 		= null;
				String sReceiverNm 		= null;
				String sRetryCnt		= null;
				boolean bRealSend 		= false;
				String[] saHT 			= null;
				String[] saSE  			= null;
				boolean bRecoverMode 	= false;
				long lResultSeq  		= -1;

				String sReceiveConfirm = "Y";


				Job job = null;
				// Per-row try: a parse error, a missing handler or a failed update ends only this
				// row, which then shows up in the FAIL log below.
				try{
					// If CAMPAIGN_NO does not parse, iCampaignNo stays -1 in the failure log.
					iCampaignNo 	= Integer.parseInt(rs1.getString2("CAMPAIGN_NO").trim());
					sSegmentNo		= rs1.getString2("SEGMENT_NO").trim();
					try {
						iSegmentNo = Integer.parseInt(sSegmentNo);
					} catch( Exception e) {
						throw new Exception("segment_no '"+sSegmentNo+"' is invalid (campaign_no="+iCampaignNo+")");
					}
					sCampaignNm 	= rs1.getString2("CAMPAIGN_NM").trim();
					sUserId 		= rs1.getString2("ID_DOMAIN").trim();
					sSendingMode 	= rs1.getString2("SENDING_MODE").trim();
					// Only 'T', in any case, means a test send; every other value is treated as a
					// real send.
					if(sSendingMode.equalsIgnoreCase("T")) {
						bRealSend = false;
					} else {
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

					// A negative segment is skipped with a warning and is not logged as a failed
					// job; continue still runs the finally block.
					if(iSegmentNo < 0) {
						logger.warn( "[warning] campaign_no "+iCampaignNo+" has a segment_no with negative value of '"+iSegmentNo+"'. check it please..");
						continue; // try next record...
					}

					logger.info( "[inspect()] : ");
					logger.info( " - CampaignNo : " + iCampaignNo);
					logger.info( " - SegmentNo : " + iSegmentNo);
					logger.info( " - CampaignName : " + sCampaignNm);
					logger.info( " - UserId : " + sUserId);
					logger.info( " - SendingMode : " + (bRealSend? "R":"T"));
					logger.info( " - CampaignClass : " + sCampaignClass);
					logger.info( " - ChannelType : " + sChannelType);
					logger.info( " - RetmailReceiver : " + sRetmailReceiver);
					logger.info( " - SenderNm : " + sSenderNm);
					logger.info( " - SenderEmail : " + sSenderEmail);
					logger.info( " - SenderTel : " + sSenderTel);
					logger.info( " - ReceiverNm : " + sReceiverNm);
					logger.info( " - RetryCnt : " + sRetryCnt);
					logger.info( " - ReceiveConfrim : " + sReceiveConfirm);
					logger.info( "[inspect()] : ");

					// The handler source and template are required. For a test row, the pause
					// update runs on the campaign before the row fails.
					saHT = getHandlerTemplate(con2, iCampaignNo);
					if(saHT == null) {
						if(bRealSend == false) Util.updateXVCAMPAIGN_SendingModePause(con2, iCampaignNo);

						throw new Exception("handler or template not exist (campaign_no="+iCampaignNo+")");
					}

					// May be null when the campaign row is not found; in that case the date
					// arguments are simply not set.
					saSE = getStartEndDate(con2, iCampaignNo);

					// A real send reuses an existing result sequence when Util finds one (0 or
					// more), which is recover mode. Otherwise, and for every test send, a new
					// sequence is taken.
					if(bRealSend == true) {
						lResultSeq = Util.getResultSeqFromXVSENDRESULT(con2, iCampaignNo);
						if(lResultSeq >= 0) {
							bRecoverMode = true;
							logger.info( " - this is recover mode");
						} else {
							bRecoverMode = false;
							lResultSeq = Util.getResultSeq();
						}
					} else {
						lResultSeq = Util.getResultSeq();
						bRecoverMode = false;
					}

					// These database changes happen before the job is built, so they have already
					// run if a later step in this row throws.
					if(bRealSend == true) {
						Util.updateXVCAMPAIGN_STS(con2, "W", iCampaignNo);

						if(bRecoverMode == true) {
							Util.updateXVSENDRESULT(con2, iCampaignNo, lResultSeq, sSendStartDt, sSendStartTm);
						} else {
							Util.insertIntoXVSENDRESULT(con2, iCampaignNo, lResultSeq, sSendStartDt, sSendStartTm) ;
						}
					} else {
						Util.updateXVCAMPAIGN_SendingModeReal(con2, iCampaignNo);
					}

					// create job
					job = new Job(iCampaignNo, lResultSeq, "S", "EM", (bRealSend? "R":"T"));
					job.setSegmentNo(iSegmentNo);
					job.setName(sCampaignNm);
					job.setUserId(sUserId);
					// Class "a" or "A" becomes "A"; any other value becomes "I".
					job.setJobClass((sCampaignClass.equalsIgnoreCase("A") ? "A" : "I"));
					// S, F and T are kept in upper case and anything else maps to "M". For
					// example, "f" becomes "F" and "E" becomes "M".
					job.setChannelType((sChannelType.equalsIgnoreCase("S") ? "S" :
						(sChannelType.equalsIgnoreCase("F") ? "F" :
						(sChannelType.equalsIgnoreCase("T") ? "T" : "M")))) ;
					job.setHandler(saHT[0]);
					job.setTemplate(saHT[1]);
					job.setProductType("ICC");

					job.setArg("_SUBJECT", sCampaignNm);
					job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
					job.setArg("_SENDER_NM", sSenderNm);
					job.setArg("_SENDER_EMAIL", sSenderEmail);
					job.setArg("_SENDER_TEL", sSenderTel);
					job.setArg("_RECEIVER_NM", sReceiverNm);
					job.setArg("_RETRY_CNT", sRetryCnt);
					job.setArg("_RECE_CON", sReceiveConfirm);

					if(saSE != null) {
						job.setArg("_START_DATE", saSE[0]);
						job.setArg("_END_DATE", saSE[1]);
					}

					// From here on, the JobManager owns the job; the local reference is cleared in
					// finally.
					m_mgr.addJob(job);
					logger.info( " - job added.. (TID=" + job.getTid() + ")");
				} catch(Exception e) {
					// sSendMode stays null when the row failed before SENDING_MODE was read, and
					// lResultSeq stays -1 when no sequence was assigned yet.
					String sSendMode = null;

					if(sSendingMode != null) {
						if(bRealSend) sSendMode = "R";
						else sSendMode = "T";
					}

					Log.logJob(iCampaignNo, lResultSeq, "S", "EM", sSendMode, sCampaignClass, sChannelType, null, null, null, null, "FAIL", "SELECT_SCHEDULE", sCampaignNm, null, null);
					Log.logErr(iCampaignNo, lResultSeq, "S", "EM", sSendMode, sCampaignClass, sChannelType, sCampaignNm, null, e, 3);
					sSendMode = null;
				} finally {
					sSegmentNo      = null;
					sCampaignNm     = null;
					sUserId         = null;
					sSendingMode    = null;
					sCampaignClass  = null;
					sChannelType    = null;
					sRetmailReceiver= null;
					sSenderNm       = null;
					sSenderEmail    = null;
					sSenderTel      = null;
					sReceiverNm     = null;
					sRetryCnt       = null;
					saHT            = null;
					saSE            = null;
					job = null;
				}
			}
		} catch(Exception e) {
			// Reached only when the setup or the main query fails; the ids are -1 because no row
			// is involved.
			Log.logErr(-1, -1, "S", "EM", null, null, null, null, null, e, 3);
		} finally {
				// Each close has its own try, so one failure does not stop the rest from being
				// closed or the connections from being freed.
				try{ if(rs1 != null) { rs1.close(); } }  catch(Exception e) { }
				try{ if(pstmt1 != null) { pstmt1.close(); } } catch(Exception e) { }
				try{ if(con1 != null) { Connector.freeConnection(con1); } } catch(Exception e) { }
				try{ if(con2 != null) { Connector.freeConnection(con2); } } catch(Exception e) { }
				rs1 = null;
				pstmt1 = null;
				// The shared date and time fields hold values only during a pass.
				sSendStartDt = null;
				sSendStartTm = null;
				sSendStartTm00=null;
				sTermBeforeTm=null;
				sTermBeforeTm00=null;
		}
	}
	
	/**
	 * Instance fields written by both inspect methods. Each pass sets them at its start and nulls
	 * them in its finally.
	 */
	String sSendStartDt    = null;
	String sSendStartTm    = null;
	/**
	 * Same flow as inspect but over divided-send campaigns. It binds only the date and a LIKE
	 * pattern, and tags each job with its slice count and sequence.
	 */
	private void inspect_divide() {
		
		isCurrentJob = true;

		iConnection  con1		= null;
		iConnection  con2		= null;
		iPreparedStatement pstmt1		= null;
		iResultSet rs1			= null;

		String sSendStartTm00 = null;
		String sTermBeforeTm = null;
		String sTermBeforeTm00 = null;
		try {
			sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
			sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
			// Example: "143725" becomes "1437%", which matches any start time within 14:37.
			sSendStartTm00 = sSendStartTm.substring(0,4)+"%" ;  // 초를 절삭하고, Like 절에서 와일드 카드로 사용..
			sTermBeforeTm = Util.getTermBeforeTm(m_dDate, Config.getSchedulingTerm());
			sTermBeforeTm00 = sTermBeforeTm.substring(0,4)+"00";

			con1 = Connector.getConnection();
			con2 = Connector.getConnection();

			String currentMin = sSendStartDt+sSendStartTm;
			
			pstmt1 = con1.prepareStatement(m_sInspectDivideQuery);
			pstmt1.setString(1, sSendStartDt);
			pstmt1.setString(2, sSendStartTm00);

			rs1 = pstmt1.executeQuery();

			while(rs1.next()) {
				int iCampaignNo 			= -1;
				String sSegmentNo			= null;
				int iSegmentNo				= -1;
				String sCampaignNm 			= null;
				String sUserId 				= null;
				String sSendingMode 		= null;
				String sCampaignClass 		= null;
				String sChannelType 		= null;
				String sRetmailReceiver 	= null;
				String sSenderNm 			= null;
				String sSenderEmail 		= null;
				String sSenderTel 			= null;
				String sReceiverNm 			= null;
				String sRetryCnt			= null;
				boolean bRealSend 			= false;
				String[] saHT 				= null;
				String[] saSE  				= null;
				boolean bRecoverMode 		= false;
				long lResultSeq  			= -1;
				String sReceiveConfirm 		= "Y";
				long lDivideJobCnt 			= -1;
				int iDivideJobSeq 			= -1;

				Job job = null;
				try{
					iCampaignNo 	= Integer.parseInt(rs1.getString2("CAMPAIGN_NO").trim());
					sSegmentNo		= rs1.getString2("SEGMENT_NO").trim();
					try {
						iSegmentNo = Integer.parseInt(sSegmentNo);
					} catch( Exception e) {
						throw new Exception("segment_no '"+sSegmentNo+"' is invalid (campaign_no="+iCampaignNo+")");
					}
					sCampaignNm 	= rs1.getString2("CAMPAIGN_NM").trim();
					// This query returns USER_ID where inspect reads ID_DOMAIN.
					sUserId 		= rs1.getString2("USER_ID").trim();
					sSendingMode 	= rs1.getString2("SENDING_MODE").trim();
					if(sSendingMode.equalsIgnoreCase("T")) {
						bRealSend = false;
					} else {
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
					// Read as numbers and later passed to the job as strings.
					lDivideJobCnt = rs1.getLong("DIVIDE_CNT");
					iDivideJobSeq = rs1.getInt("DIVIDE_SEND_SEQ");

					if(iSegmentNo < 0) {
						logger.warn( "[warning] campaign_no "+iCampaignNo+" has a segment_no with negative value of '"+iSegmentNo+"'. check it please..");
						continue; // try next record...
					}

					logger.info( "[inspect_divide()] : ");
					logger.info( " - CampaignNo : " + iCampaignNo);
					logger.info( " - SegmentNo : " + iSegmentNo);
					logger.info( " - CampaignName : " + sCampaignNm);
					logger.info( " - UserId : " + sUserId);
					logger.info( " - SendingMode : " + (bRealSend? "R":"T"));
					logger.info( " - CampaignClass : " + sCampaignClass);
					logger.info( " - ChannelType : " + sChannelType);
					logger.info( " - RetmailReceiver : " + sRetmailReceiver);
					logger.info( " - SenderNm : " + sSenderNm);
					logger.info( " - SenderEmail : " + sSenderEmail);
					logger.info( " - SenderTel : " + sSenderTel);
					logger.info( " - ReceiverNm : " + sReceiverNm);
					logger.info( " - RetryCnt : " + sRetryCnt);
					logger.info( " - ReceiveConfrim : " + sReceiveConfirm);
					logger.info( " - iDivideJobSeq : " + iDivideJobSeq);
					logger.info( " - iDivideJobCnt : " + lDivideJobCnt);
					logger.info( "[inspectDivide()] : ");

					saHT = getHandlerTemplate(con2, iCampaignNo);
					if(saHT == null) {
						// For a test row, the pause update goes to NVCAMPAIGN before the row
						// fails.
						if(bRealSend == false) Util.updateNVCAMPAIGN_SendingModePause(con2, iCampaignNo);

						throw new Exception("handler or template not exist (campaign_no="+iCampaignNo+")");
					}

					saSE = getStartEndDate(con2, iCampaignNo);

					// Both branches take a fresh sequence and recover mode stays false, so a real
					// send takes the insert branch below.
					if(bRealSend == true) {
						bRecoverMode = false;
						lResultSeq = Util.getResultSeq();
					} else {
						lResultSeq = Util.getResultSeq();
						bRecoverMode = false;
					}

					if(bRealSend == true) {
						if(bRecoverMode == true) {
							Util.updateNVSENDRESULT(con2, iCampaignNo, lResultSeq, sSendStartDt, sSendStartTm);
						} else {
							Util.insertIntoNVSENDRESULT(con2, iCampaignNo, lResultSeq, sSendStartDt, sSendStartTm) ;
						}
					} else {
						Util.updateNVCAMPAIGN_SendingModeReal(con2, iCampaignNo);
					}

					// create job
					job = new Job(iCampaignNo, lResultSeq, "S", "EM", (bRealSend? "R":"T"));
					job.setSegmentNo(iSegmentNo);
					job.setName(sCampaignNm);
					job.setUserId(sUserId);
					job.setJobClass((sCampaignClass.equalsIgnoreCase("A") ? "A" : "I"));
					job.setChannelType((sChannelType.equalsIgnoreCase("S") ? "S" :
						(sChannelType.equalsIgnoreCase("F") ? "F" :
						(sChannelType.equalsIgnoreCase("T") ? "T" : "M")))) ;
					job.setHandler(saHT[0]);
					job.setTemplate(saHT[1]);
					// Only for the site named "sscard": per-segment templates are loaded onto the
					// job.
					if(Config.getSiteName().equals("sscard")) {
						addSegTemplate(con2, job, iCampaignNo);
					}

					// Unlike inspect, no _SUBJECT argument is set here.
					job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
					job.setArg("_SENDER_NM", sSenderNm);
					job.setArg("_SENDER_EMAIL", sSenderEmail);
					job.setArg("_SENDER_TEL", sSenderTel);
					job.setArg("_RECEIVER_NM", sReceiverNm);
					job.setArg("_RETRY_CNT", sRetryCnt);
					job.setArg("_RECE_CON", sReceiveConfirm);

					if(saSE != null) {
						job.setArg("_START_DATE", saSE[0]);
						job.setArg("_END_DATE", saSE[1]);
					}
					
					// Marks the job as one slice of a divided send and passes the total slice
					// count and this slice's sequence.
					job.setDivideJob(true);
					job.setArg("_DIVIDE_JOB_CNT", String.valueOf(lDivideJobCnt));
					job.setArg("_DIVIDE_SEND_SEQ", String.valueOf(iDivideJobSeq));  

					m_mgr.addJob(job);
					logger.info( " - inspectDivide job added.. (TID=" + job.getTid() + ")");
				} catch(Exception e) {
					String sSendMode = null;

					if(sSendingMode != null) {
						if(bRealSend) sSendMode = "R";
						else sSendMode = "T";
					}

					Log.logJob(iCampaignNo, lResultSeq, "S", "EM", sSendMode, sCampaignClass, sChannelType, null, null, null, null, "FAIL", "SELECT_SCHEDULE", sCampaignNm, null, null);
					Log.logErr(iCampaignNo, lResultSeq, "S", "EM", sSendMode, sCampaignClass, sChannelType, sCampaignNm, null, e, 3);
					sSendMode = null;
				} finally {
					sSegmentNo      = null;
					sCampaignNm     = null;
					sUserId         = null;
					sSendingMode    = null;
					sCampaignClass  = null;
					sChannelType    = null;
					sRetmailReceiver= null;
					sSenderNm       = null;
					sSenderEmail    = null;
					sSenderTel      = null;
					sReceiverNm     = null;
					sRetryCnt       = null;
					saHT            = null;
					saSE            = null;
					job = null;
				}
			}
		} catch(Exception e) {
			Log.logErr(-1, -1, "S", "EM", null, null, null, null, null, e, 3);
		} finally {
				try{ if(rs1 != null) { rs1.close(); } }  catch(Exception e) { }
				try{ if(pstmt1 != null) { pstmt1.close(); } } catch(Exception e) { }
				try{ if(con1 != null) { Connector.freeConnection(con1); } } catch(Exception e) { }
				try{ if(con2 != null) { Connector.freeConnection(con2); } } catch(Exception e) { }
				rs1 = null;
				pstmt1 = null;
				sSendStartDt = null;
				sSendStartTm = null;
				sSendStartTm00=null;
				sTermBeforeTm=null;
				sTermBeforeTm00=null;
		}
	}

	/**
	 * Returns the start and trace-end moments, each built from a trimmed date plus a time and
	 * passed through Sprintf.format with width 14 and fill '0'. Returns null when the campaign row
	 * is missing.
	 */
	private String[] getStartEndDate(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;

		String[] saSE = null;

		try {
			pstmt = _con.prepareStatement("select SENDSTART_DT, SENDSTART_TM, TRACEEND_DT, TRACEEND_TM from XVCAMPAIGN where CAMPAIGN_NO=?");
			pstmt.setInt(1, _iCampaignNo);

			rs = pstmt.executeQuery();
			if(rs.next() == false) { return null; } // select no record..

			saSE = new String[2];
			saSE[0] = Sprintf.format(rs.getString2("SENDSTART_DT").trim()+rs.getString2("SENDSTART_TM"), 14, '0');
			saSE[1] = Sprintf.format(rs.getString2("TRACEEND_DT").trim()+rs.getString2("TRACEEND_TM"), 14, '0');

			return saSE;
		} finally {
			try{ if(rs != null) { rs.close(); } } catch(Exception e) { }
			try{ if(pstmt != null) { pstmt.close(); } } catch(Exception e) { }

			rs = null;
			pstmt = null;
			// The returned array was already fixed by the return statement, so nulling saSE here
			// does not change the result.
			saSE = null;
		}
	}

	/**
	 * Joins application, template and campaign to fetch the handler source and template for one
	 * campaign. It returns null when nothing matches, and uses only the first row.
	 */
	private String[] getHandlerTemplate(iConnection _con, int _iCampaignNo) throws SQLException {

		iPreparedStatement pstmt = null;
		iStatement stmt = null;
		iResultSet rs = null;

		String sDbServer = null;
		String[] saHT = null;

		try {

			sDbServer = Config.getDbServer();
			// On Sybase, textsize is raised so that large text columns are not cut at the session
			// limit. The campaign number is concatenated into the SQL, but it is an int, so only
			// digits go in.
			if(sDbServer.equalsIgnoreCase("SYBASE")) {
				stmt = _con.createStatement();
				stmt.execute("set textsize 2000000");

				rs = stmt.executeQuery(
				"select A.APPSOURCE, B.TEMPLATE " +
				"from XVAPPLICATION A, XVTEMPLATE B, XVCAMPAIGN C " +
				"where B.CAMPAIGN_NO=C.CAMPAIGN_NO " +
				"and A.HANDLER_TYPE=C.HANDLER_TYPE " +
				"AND C.CAMPAIGN_NO="+_iCampaignNo);
				if(rs.next() == false) { return null; } // select no record..

				saHT = new String[2];
				saHT[0] = rs.getString2(1).trim();
				saHT[1] = rs.getString2(2).trim();

				return saHT;
			} else {
				pstmt = _con.prepareStatement(
				"select A.APPSOURCE, B.TEMPLATE " +
				"from XVAPPLICATION A, XVTEMPLATE B, XVCAMPAIGN C " +
				"where B.CAMPAIGN_NO=C.CAMPAIGN_NO " +
				"and A.HANDLER_TYPE=C.HANDLER_TYPE " +
				"AND C.CAMPAIGN_NO=?");
				pstmt.setInt(1, _iCampaignNo);

				rs = pstmt.executeQuery();
				if(rs.next() == false) { return null; } // select no record..

				saHT = new String[2];
				// In AsciiStream mode, long columns are read as streams, null becomes "" and
				// nothing is trimmed. Otherwise both values are trimmed.
				if(Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
					saHT[0] = rs.getLongString(1, "AsciiStream");
					if(saHT[0] == null) { saHT[0] = new String(""); }

					saHT[1] = rs.getLongString(2, "AsciiStream");
					if(saHT[1] == null) { saHT[1] = new String(""); }
				} else {
					saHT[0] = rs.getString2(1).trim();
					saHT[1] = rs.getString2(2).trim();
				}

				return saHT;
			}


		} finally {
			try{ if(rs != null) { rs.close(); }  } catch(Exception e) { }
			try{ if(pstmt != null) { pstmt.close(); } } catch(Exception e) { }
			try{ if(stmt != null) { stmt.close(); } } catch(Exception e) { }

			rs = null;
			pstmt = null;
			stmt = null;
			sDbServer = null;
			saHT = null;
			// The connection belongs to the caller and is not closed here.
			_con = null;
		}
	}
	/**
	 * Adds every template row of the campaign to the job, keyed by its upper-cased, trimmed SEG.
	 * Errors are logged and not rethrown, so the job is still queued with its main template.
	 */
	private void addSegTemplate(iConnection _con, Job _job, int _iCampaignNo) {
		iStatement stmt = null;
		String sSegTemplateQuery = null;
		iResultSet rs = null;
		String sSeg = null;
		String sTmp = null;

		sSegTemplateQuery = "select T.SEG, T.TEMPLATE "
					+ "from XVTEMPLATE T, XVCAMPAIGN C " 
					+ "where T.CAMPAIGN_NO= C.CAMPAIGN_NO "
 					+ "and ( C.CAMPAIGN_NO = "+_iCampaignNo+")";

		try{

		    stmt = _con.createStatement();

		    // get templates
			trace( "  getSegTemplateInfoFromDb:getTemplate executeQuery() : " + sSegTemplateQuery);
		    rs = stmt.executeQuery(sSegTemplateQuery);
		    trace( "  getSegTemplateInfoFromDb:rsTemplate.next()");
			while(rs.next()) {
				sSeg = rs.getString2(1);
				// A null or empty SEG becomes "9999". A SEG of only blanks gets past this check
				// and ends up as an empty key after trim.
				if((sSeg == null) || sSeg.equals("")) {
					sSeg = "9999";
					trace( "  seg is null. replaced into zero-length string");
				}
				sSeg = sSeg.toUpperCase().trim();
				sTmp = rs.getString2(2).trim();

				_job.setSegTemplate(sSeg,sTmp);
			}

			// Closed and nulled here so that the finally block does not close them a second time.
			rs.close(); rs = null;
			stmt.close(); stmt = null;
		} catch(Exception e) {
			logger.error(e.toString(), e);
		} finally {
			try { if(rs != null) rs.close(); } catch(Exception e) {}
			try { if(stmt != null) stmt.close(); } catch(Exception e) {}

			rs = null;
			stmt = null;
			_con = null;
		}
	}
	/**
	 * Logs only when Config.isTrace is on.
	 */
	private void trace(String _s) {
		if(Config.isTrace()) logger.info(_s);
	}
}
