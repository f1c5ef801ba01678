/*
 * Runs a background thread that, each time commit hands it a timestamp, selects due e-mail
 * marketing campaigns from NVCAMPAIGN and turns qualifying rows into Jobs queued on the
 * JobManager. The thread sleeps on m_lock until commit stores a new m_dDate and notifies it. It
 * then runs inspect for ordinary campaigns and, when Config.isDivideSend() is set, inspect_divide
 * for campaigns sent in rounds. Both passes share the sSendStartDt and sSendStartTm fields. Each
 * reads handler, template and period data through getHandlerTemplate and getStartEndDate on a
 * second connection while the first holds the cursor, and logs a failed campaign through Log
 * before moving on. isCurrentJob is raised at the start of a pass and cleared by run after both
 * passes, so hasCurrentJob reports work in progress.
 */
package com.ralbefen.lts.schedule.educar;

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

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

public class EducarEMarketingScheduler extends Thread {
	static Logger logger = Logger.getLogger(EducarEMarketingScheduler.class);
	
	/**
	 * Monitor shared by commit and run; commit writes m_dDate and checks m_bRun while holding it.
	 */
	private Object m_lock = null;
	private JobManager m_mgr = null;
	/**
	 * Timestamp of the latest commit; both passes derive the send date and time of the tick from
	 * it.
	 */
	private Date m_dDate = null;
	/**
	 * True while run is outside the wait, that is during a pass; it decides whether commit needs
	 * to notify.
	 */
	private boolean m_bRun;
	    
	/**
	 * Picks non-divided campaigns: those in test mode (SENDING_MODE 'T') at any time, plus those
	 * in status 'R' whose start date equals the bound date and whose HHmmss start time lies
	 * between the window start and the current minute, both bound as HHmm00. The times are
	 * fixed-width digit strings, so string comparison follows time order.
	 */
	private final static String m_sInspectQuery =
		new StringBuilder().append("select CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, USER_ID, SENDING_MODE, CAMPAIGN_CLASS, ")
				.append(" CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM, SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, ")
				.append("  RETRY_CNT, CAMPAIGN_TYPE ")
				.append(" from NVCAMPAIGN ")
				.append("where ( DIVIDE_SEND IS NULL ")
				.append(" AND SENDING_MODE = 'T' ) or ")
				.append(" ( DIVIDE_SEND IS NULL ")
				.append(" and CAMPAIGN_STS = 'R' and SENDSTART_DT=? and SENDSTART_TM<=? and SENDSTART_TM>=?)")
				.toString();
    /**
     * Query for divided sending
     */
    private final static String m_sInspectDivideQuery =
        " SELECT A.CAMPAIGN_NO, A.SEGMENT_NO, A.CAMPAIGN_NM, A.USER_ID, A.SENDING_MODE,                                                               A.CAMPAIGN_CLASS, A.CHANNEL_TYPE, A.RETMAIL_RECEIVER, A.SENDER_NM, A.SENDER_EMAIL,                                                       A.SENDER_TEL, A.RECEIVER_NM, A.RETRY_CNT, A.CAMPAIGN_TYPE,                                                                               A.RETRY_CNT, A.CAMPAIGN_TYPE, A.DIVIDE_CNT, A.DIVIDE_SEND_SEQ                                                                            from NVCAMPAIGN A                                                                                                                        WHERE                                                                                                                                    ( A.DIVIDE_SEND = 'Y'  AND A.SENDING_MODE = 'T'  ) OR  ( A.DIVIDE_SEND = 'Y' AND ( A.CAMPAIGN_STS = 'R' OR A.CAMPAIGN_STS = 'E' ) AND (A.DIVIDE_JOB_STS IS NULL OR A.DIVIDE_JOB_STS <> 'LE' ) AND                                                      (                                                                                                                                        ( A.DIVIDE_SEND_SEQ = 0 and A.SENDSTART_DT=? and A.SENDSTART_TM LIKE ? )                                                       OR                                                                                                                                       ( A.DIVIDE_SEND_SEQ != 0 AND                                                                                datediff( mi ,convert(datetime,A.SENDSTART_DT), convert(datetime, CONVERT(CHAR(8), GETDATE(), 112)) ) +     convert(int,substring(str_replace( convert(varchar,getdate(),18),':',null),1,2)) * 60 +                     convert(int,substring(str_replace( convert(varchar,getdate(),18),':',null),3,2)) -                          convert(int,substring(A.SENDSTART_TM,1,2))*60 - convert(int,substring(A.SENDSTART_TM,3,2)) =                 convert(int, A.DIVIDE_INTERVAL) * A.DIVIDE_SEND_SEQ  )                                                       )  ) ";
  

    /**
     * Constructor
     * @param _mgr : JobManager
     */
    public EducarEMarketingScheduler(JobManager _mgr) {
        m_mgr = _mgr;
        m_lock = new Object();
        logger.info("  emarketing scheduler initialized");
        _mgr = null;
    }
	
	/**
	 * Called with the time to schedule for; the date is stored under m_lock so run sees it after
	 * waking.
	 */
	public void commit(Date _dDate) {
		if (m_lock == null) {
			return;
		}
	
		synchronized (m_lock) {
			m_dDate = _dDate;
			// Notifies only when run is waiting; a commit that arrives mid-pass just replaces
			// m_dDate and does not trigger an extra pass, so the next pass waits for a later
			// commit.
			if (!m_bRun) {
				m_lock.notify();
			}
		}
		_dDate = null;
	}
    
    /**
     * Claims an invoke-time key by inserting it into NVCAMPAIGNINVOKEHISTORY. It returns false
     * only when the insert succeeded and true on any exception, which includes failing to get a
     * connection, not only a rejected row.
     */
    public boolean isDuplicate(String sInvokeTime) {
        iConnection con1 = null;
        iPreparedStatement pstmt1 = null;
        
        try {
        	con1 = Connector.getConnection();
        	pstmt1 = con1.prepareStatement("INSERT INTO NVCAMPAIGNINVOKEHISTORY(INVOKE_TIME) VALUES(?)");
        	pstmt1.setString(1, sInvokeTime);
        	pstmt1.executeUpdate();
        	return false;
        } catch (Exception ex) {
            // The error is only logged; control falls through to return true after cleanup.
            logger.error(ex.toString());      
        } finally {
			// Statement and connection are closed in separate blocks so a failing close on one
			// still releases the other to Connector.
			try {
				if (pstmt1 != null) {
					pstmt1.close();
				}
			} catch (Exception e) {
			} finally {
				pstmt1 = null;
			}
			try {
            if (con1 != null) {
                Connector.freeConnection(con1);
				}
			} catch (Exception e) {
			} finally {
				con1 = null;
			}
		}
        // the insert failed, so this invoke time was already registered
        return true;
    }
	
	public void run() {
		// Each iteration is one tick: wait for commit, stop if this node may not schedule,
		// otherwise run the passes; the break below is the only exit.
		while (true) {
			synchronized (m_lock) {
				// m_bRun is cleared before waiting so commit knows a notify is needed; wait
				// releases m_lock, letting commit enter.
				m_bRun = false;
				try {
					m_lock.wait();
				} catch (Exception e) {
					logger.error(new StringBuilder().append(" EMarketingScheduler.run(): ").append(e.toString()).toString());
				}
				m_bRun = true;
			}
	
			// Checked after each wakeup, so the thread ends on the first commit after the node is
			// neither in active mode nor a started standby scheduler.
			if (!Config.isActiveMode() && !Config.getStandbySchedulerStarted()) {
				logger.info(" - EMarketingScheduler Stop...");
				break;
			}
	
			// Passes run one after the other on this thread; both rewrite sSendStartDt and
			// sSendStartTm.
			this.inspect();
			// divided sending
			if(Config.isDivideSend()) {
				this.inspect_divide();
			}
			// Cleared only here, after both passes; an early return from inspect on a duplicate
			// still reaches this line.
			isCurrentJob = false;
		}
	}

  /**
   * Read by other threads through hasCurrentJob; set true at the start of each pass.
   */
  boolean isCurrentJob = false;
  public boolean hasCurrentJob() {
  	return isCurrentJob;
  }
	
	/**
	 * Schedules non-divided campaigns for the current tick. It formats m_dDate into the shared
	 * date and time fields, optionally claims the minute through isDuplicate, and runs
	 * m_sInspectQuery on con1. For each row it uses con2 for lookups and status updates, builds a
	 * Job and hands it to m_mgr. A failure on one row is logged as a FAIL job and the loop
	 * continues with the next row.
	 */
	private void inspect() {
		isCurrentJob = true;
		String sSendStartTm00 = null;
		String sTermBeforeTm = null;
		String sTermBeforeTm00 = null;
		iConnection con1 = null;
		iConnection con2 = null;
		iPreparedStatement pstmt1 = null;
		iResultSet rs1 = null;
  	Connection javadbCon = null;
	    // get send time
	    sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
	    sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
	    // Under failover the key is the date plus HHmm; time 143725 gives the date followed by
	    // 1437, so all ticks within one minute produce the same key. When isDuplicate reports it
	    // as taken, the pass returns before any connection is opened.
	    if(Config.getFailover() && isDuplicate(new StringBuilder().append(sSendStartDt).append(sSendStartTm.substring(0, 4)).toString())) {
	        return;
	    }
		try {
		    
			// Seconds are replaced by 00, so 143725 becomes 143700, the upper bound for
			// SENDSTART_TM.
			sSendStartTm00 = new StringBuilder().append(sSendStartTm.substring(0, 4)).append("00").toString();
			// Lower bound of the window: the time Util.getTermBeforeTm returns for the configured
			// scheduling term, likewise cut to HHmm00.
			sTermBeforeTm = Util.getTermBeforeTm(m_dDate, Config.getSchedulingTerm());
			sTermBeforeTm00 = new StringBuilder().append(sTermBeforeTm.substring(0, 4)).append("00").toString();
	
			// Two connections: con1 keeps the result set open while con2 runs the lookups and
			// updates for each row.
			con1 = Connector.getConnection();
			con2 = Connector.getConnection();
			pstmt1 = con1.prepareStatement(m_sInspectQuery);
	
			// Parameter order follows the query: send date, then the upper time bound, then the
			// lower.
			pstmt1.setString(1, sSendStartDt);
			pstmt1.setString(2, sSendStartTm00);
			pstmt1.setString(3, sTermBeforeTm00);
	
			rs1 = pstmt1.executeQuery();
			while (rs1.next()) {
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
					// If CAMPAIGN_NO fails to parse, iCampaignNo stays -1 and sSendingMode stays
					// null, so the failure log below carries campaign -1 and no send mode.
					iCampaignNo = Integer.parseInt(rs1.getString2("CAMPAIGN_NO").trim());
					sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
					try {
						// A non-numeric SEGMENT_NO is rethrown with the campaign number in the
						// message so the error log identifies the row.
						iSegmentNo = Integer.parseInt(sSegmentNo);
					} catch (Exception e) {
						throw new Exception(new StringBuilder().append("segment_no '").append(sSegmentNo).append("' is invalid (campaign_no=")
								.append(iCampaignNo).append(")").toString());
					}
					
				sCampaignNm = rs1.getString2("CAMPAIGN_NM").trim();
				sUserId = rs1.getString2("USER_ID").trim();
				sSendingMode = rs1.getString2("SENDING_MODE").trim();
				// Only 'T' in either case is a test send; every other value, including an empty
				// one, counts as a real send.
				if (sSendingMode.equalsIgnoreCase("T")) {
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
				// CAMPAIGN_TYPE becomes the receive-confirm argument _RECE_CON, overwriting the
				// initial Y.
				sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();
	    
					// A negative segment is skipped with a warning; continue still runs the
					// finally block, and nothing is logged as FAIL.
					if (iSegmentNo < 0) {
						logger.warn(new StringBuilder().append("[warning] campaign_no ").append(iCampaignNo)
								.append(" has a segment_no with negative value of '").append(iSegmentNo).append("'. check it please..").toString());
						continue;
					}
	    
					logger.info("[EducarEmarketingScheduler][inspect()] : ");
	    
					logger.info(new StringBuilder().append(" - CampaignNo : ").append(iCampaignNo).toString());
					logger.info(new StringBuilder().append(" - SegmentNo : ").append(iSegmentNo).toString());
					logger.info(new StringBuilder().append(" - CampaignName : ").append(sCampaignNm).toString());
					logger.info(new StringBuilder().append(" - UserId : ").append(sUserId).toString());
					logger.info(new StringBuilder().append(" - SendingMode : ").append(bRealSend ? "R" : "T").toString());
					logger.info(new StringBuilder().append(" - CampaignClass : ").append(sCampaignClass).toString());
					logger.info(new StringBuilder().append(" - ChannelType : ").append(sChannelType).toString());
					logger.info(new StringBuilder().append(" - RetmailReceiver : ").append(sRetmailReceiver).toString());
					logger.info(new StringBuilder().append(" - SenderNm : ").append(sSenderNm).toString());
					logger.info(new StringBuilder().append(" - SenderEmail : ").append(sSenderEmail).toString());
					logger.info(new StringBuilder().append(" - SenderTel : ").append(sSenderTel).toString());
					logger.info(new StringBuilder().append(" - ReceiverNm : ").append(sReceiverNm).toString());
					logger.info(new StringBuilder().append(" - RetryCnt : ").append(sRetryCnt).toString());
					logger.info(new StringBuilder().append(" - ReceiveConfrim : ").append(sReceiveConfirm).toString());
	      
					logger.info("[EducarEmarketingScheduler][inspect()] : ");
	  	
					/* Get APPSOURCE, Template(COMBINATION) */
					saHT = getHandlerTemplate(con2, iCampaignNo);
					// With no handler/template row, a test campaign is switched to pause through
					// Util before the throw records the failure; a real campaign is only logged as
					// failed.
					if (saHT == null) {
						if (!bRealSend) {
						Util.updateNVCAMPAIGN_SendingModePause(con2, iCampaignNo);
						}
	        
					throw new Exception(new StringBuilder().append("handler or template not exist (campaign_no=").append(iCampaignNo).append(")")
								.toString());
					}
	
					/* Get Start, End Date */
					saSE = getStartEndDate(con2, iCampaignNo);
	
					/* Get Result SEQ & Check Recover Mode */
					if (bRealSend) {
		            // A sequence of 0 or more found in NVSENDRESULT switches to recover mode: that
		            // sequence is reused and the existing result row updated. A negative value
		            // takes a new sequence from Util.getResultSeq instead.
		            lResultSeq = Util.getResultSeqFromNVSENDRESULT(con2, iCampaignNo);
						if (lResultSeq >= 0) {
							bRecoverMode = true;
							logger.info(" - this is recover mode");
		            } else {
							bRecoverMode = false;
		            lResultSeq = Util.getResultSeq();
		            }
					} else {
						// Test sends always get a new sequence and never recover.
						lResultSeq = Util.getResultSeq();
						bRecoverMode = false;
					}
	
					if (bRealSend) {
	            // Status becomes 'W' before the result row is written; the real-send branch of the
	            // query needs 'R', so the campaign is not selected again on later ticks.
	            Util.updateCAMPAIGN_STS(con2, "W", iCampaignNo);
						if (bRecoverMode) {
		              Util.updateNVSENDRESULT(con2, iCampaignNo, lResultSeq, sSendStartDt, sSendStartTm);
							} else {
		              Util.insertIntoNVSENDRESULT(con2, iCampaignNo, lResultSeq, sSendStartDt, sSendStartTm);
		              // When Java DB is enabled, the new result is also recorded there under type
		              // EM. The connection is closed and nulled at once so the finally blocks do
		              // not close it again.
		              if( Config.useJavaDB() ){
		            	  javadbCon = Util.getDerbyConnection();
		            	  Util.insertDerbyIntoSENDRESULT(javadbCon, "EM", iCampaignNo, lResultSeq, sSendStartDt, sSendStartTm);
		            	  Util.closeDerbyConnection( javadbCon ); javadbCon = null;
		              }
	            }
						} else {
	            // Test sends write no result row; this campaign update is the only write.
	            Util.updateNVCAMPAIGN_SendingModeReal(con2, iCampaignNo);
	          }
	    
					// Make a job
					job = new Job(iCampaignNo, lResultSeq, "S", "EM", bRealSend ? "R" : "T");
					job.setSegmentNo(iSegmentNo);
					job.setName(sCampaignNm);  
					job.setUserId(sUserId);
					// Class values other than 'A' (any case) become 'I'. The channel type set next
					// keeps S, F or T in any case, returned upper case, and turns anything else,
					// such as 'H', into 'M'.
					job.setJobClass(sCampaignClass.equalsIgnoreCase("A") ? "A" : "I");
	    
					// In case of having HTML, M
					job.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : sChannelType.equalsIgnoreCase("F") ? "F" : sChannelType
							.equalsIgnoreCase("T") ? "T" : "M");
					job.setHandler(saHT[0]); // appsource
					job.setTemplate(saHT[1]); // combination
	    
					// Per-segment templates are loaded only for the site named sscard; failures
					// there are logged inside addSegTemplate and the job is still queued.
					if (Config.getSiteName().equals("sscard")) {
	        
						trace(new StringBuilder().append("* add SegTemplate campaign_no : ").append(iCampaignNo).toString());
						addSegTemplate(con2, job, iCampaignNo);
	      }
	    
					job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
					job.setArg("_SENDER_NM", sSenderNm);
					job.setArg("_SENDER_EMAIL", sSenderEmail);
					job.setArg("_SENDER_TEL", sSenderTel);
					job.setArg("_RECEIVER_NM", sReceiverNm);
					job.setArg("_RETRY_CNT", sRetryCnt);
					job.setArg("_RECE_CON", sReceiveConfirm);
	    
					// When NVTRACEINFO has no row for the campaign, the start and end arguments
					// are simply absent.
					if (saSE != null) {
						job.setArg("_START_DATE", saSE[0]);
						job.setArg("_END_DATE", saSE[1]);
					}
	    
					// add the job to job manager
					m_mgr.addJob(job);
					logger.info(new StringBuilder().append(" - job added.. (TID=").append(job.getTid()).append(")").toString());
	  
				} catch (Exception e) {
					// sSendMode stays null when the row failed before SENDING_MODE was read;
					// lResultSeq is -1 if no sequence was obtained yet.
					String sSendMode = null;
					if (sSendingMode != null) {
						if (bRealSend) {
							sSendMode = "R";
						} else {
							sSendMode = "T";
						}
					}		     
					// The campaign is recorded as a FAIL job at stage SELECT_SCHEDULE and its
					// exception logged, then the loop moves to the next row.
					Log.logJob(iCampaignNo, lResultSeq, "S", "EM", sSendMode, sCampaignClass, sChannelType, null, null, null, null, "FAIL",
							"SELECT_SCHEDULE", sCampaignNm, null, null);
					Log.logErr(iCampaignNo, lResultSeq, "S", "EM", sSendMode, sCampaignClass, sChannelType, sCampaignNm, null, e, 3);
					sSendMode = null;
				} finally {
					// Closes the Java DB connection only if the insert above threw before it was
					// nulled.
					try { if( javadbCon != null ) Util.closeDerbyConnection( javadbCon ); } catch(Exception ee) {}    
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
				} // end of while
    
		} catch (Exception e) { 
			// Failures outside a row, such as getting connections or running the query, end the
			// pass and are logged with campaign and sequence -1.
			logger.error(e.toString());
			Log.logErr(-1, -1, "S", "EM", null, null, null, null, null, e, 3);
		} finally {
			// Each close has its own try so one failure does not stop the others from being
			// released.
			try { if( rs1 != null ) rs1.close(); } catch(Exception e) {}
			try { if( pstmt1 != null ) pstmt1.close(); } catch(Exception e) {}
			try { if( con1 != null ) Connector.freeConnection(con1); } catch(Exception e) {}
			try { if( con2 != null ) Connector.freeConnection(con2); } catch(Exception e) {}
			try { if( javadbCon != null ) Util.closeDerbyConnection( javadbCon ); } catch(Exception e) {}
  	
			rs1 = null;
			pstmt1 = null;
  	
			con1 = null;
			con2 = null;
  	
			javadbCon = null;
  	
  	// The shared fields are cleared after the pass; inspect_divide sets them again from m_dDate.
  	sSendStartDt = null;
  	sSendStartTm = null;
  	sSendStartTm00 = null;
  	sTermBeforeTm = null;
  	sTermBeforeTm00 = null;
		}
	}                                                                           
         
  /**
   * Send date (yyyyMMdd) and time (HHmmss) of the current pass, shared by inspect and
   * inspect_divide and set at the start of each pass.
   */
  String sSendStartDt = null;
  String sSendStartTm = null;
    /**
     * Divided sending
     */
    private void inspect_divide() {
        
        // Marks work in progress; run clears it after this pass.
        isCurrentJob = true;
        
        String sSendStartTm00 = null;
        String sTermBeforeTm = null;
        String sTermBeforeTm00 = null;
        
        iConnection con1 = null;
        iConnection con2 = null;
        iPreparedStatement pstmt1 = null;
        iResultSet rs1 = null;         
        
        try {
            // get send time
            sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
            sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
            
            // Here the minute becomes a LIKE pattern: 143725 gives 1437%, matching any
            // SENDSTART_TM that starts with 1437.
            sSendStartTm00 = new StringBuilder().append(sSendStartTm.substring(0, 4)).append('%').toString();
            sTermBeforeTm = Util.getTermBeforeTm(m_dDate, Config.getSchedulingTerm());
            sTermBeforeTm00 = new StringBuilder().append(sTermBeforeTm.substring(0, 4)).append("00").toString();
            
            con1 = Connector.getConnection();
            con2 = Connector.getConnection();
            
            String sCurrDateTime = new StringBuilder().append(sSendStartDt).append(sSendStartTm).toString();


            
            // Selects campaigns with DIVIDE_SEND 'Y': test sends at any time, or campaigns in
            // status R or E whose DIVIDE_JOB_STS is not LE and whose round is due. Round 0 is due
            // when the start date is today and the start time matches the current minute. Later
            // rounds use the database clock: the minutes from SENDSTART_DT plus SENDSTART_TM to
            // now must equal DIVIDE_INTERVAL times DIVIDE_SEND_SEQ.
            pstmt1 = con1.prepareStatement(m_sInspectDivideQuery);    
            // Worked round: start 090000, interval 30, seq 2; at 10:00 on the start date the SQL
            // gives 0 + 600 - 540 = 60 = 30 * 2, so the row matches for that one minute.
            pstmt1.setString(1, sSendStartDt);
            pstmt1.setString(2, sSendStartTm00);       
            rs1 = pstmt1.executeQuery();          

            while (rs1.next()) {
                          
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
                
                long lDivideJobCnt = -1;
                int iDivideJobSeq = -1;
        
                Job job = null;

                try {

                    iCampaignNo = Integer.parseInt(rs1.getString2("CAMPAIGN_NO").trim());
                    sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
                    try {
                        iSegmentNo = Integer.parseInt(sSegmentNo);
                    } catch (Exception e) {
                        throw new Exception(new StringBuilder().append("segment_no '").append(sSegmentNo).append("' is invalid (campaign_no=")
                                .append(iCampaignNo).append(")").toString());
                    }
                    sCampaignNm = rs1.getString2("CAMPAIGN_NM").trim();
                    sUserId = rs1.getString2("USER_ID").trim();
                    sSendingMode = rs1.getString2("SENDING_MODE").trim();
                    if (sSendingMode.equalsIgnoreCase("T")) {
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
                    lDivideJobCnt = rs1.getLong("DIVIDE_CNT");
                    iDivideJobSeq = rs1.getInt("DIVIDE_SEND_SEQ");
                    
                    // As in inspect, negative segments are skipped without a FAIL log.
                    if (iSegmentNo < 0) {
                        logger.warn(new StringBuilder().append("[warning] campaign_no ").append(iCampaignNo)
                                .append(" has a segment_no with negative value of '").append(iSegmentNo).append("'. check it please..").toString());
                        continue;
                    }
                    logger.info("[EducarEmarketingScheduler][inspect_divide()] : ");
                    logger.info(new StringBuilder().append(" - CampaignNo : ").append(iCampaignNo).toString());
                    logger.info(new StringBuilder().append(" - SegmentNo : ").append(iSegmentNo).toString());
                    logger.info(new StringBuilder().append(" - CampaignName : ").append(sCampaignNm).toString());
                    logger.info(new StringBuilder().append(" - UserId : ").append(sUserId).toString());
                    logger.info(new StringBuilder().append(" - SendingMode : ").append(bRealSend ? "R" : "T").toString());
                    logger.info(new StringBuilder().append(" - CampaignClass : ").append(sCampaignClass).toString());
                    logger.info(new StringBuilder().append(" - ChannelType : ").append(sChannelType).toString());
                    logger.info(new StringBuilder().append(" - RetmailReceiver : ").append(sRetmailReceiver).toString());
                    logger.info(new StringBuilder().append(" - SenderNm : ").append(sSenderNm).toString());
                    logger.info(new StringBuilder().append(" - SenderEmail : ").append(sSenderEmail).toString());
                    logger.info(new StringBuilder().append(" - SenderTel : ").append(sSenderTel).toString());
                    logger.info(new StringBuilder().append(" - ReceiverNm : ").append(sReceiverNm).toString());
                    logger.info(new StringBuilder().append(" - RetryCnt : ").append(sRetryCnt).toString());
                    logger.info(new StringBuilder().append(" - ReceiveConfrim : ").append(sReceiveConfirm).toString());
                    logger.info(new StringBuilder().append(" - iDivideJobSeq : ").append(iDivideJobSeq).toString());
                    logger.info(new StringBuilder().append(" - iDivideJobCnt : ").append(lDivideJobCnt).toString());
                    logger.info("[EducarEmarketingScheduler][inspectDivide()] : ");


    
                    /* Get APPSOURCE, Template(COMBINATION) */
                    saHT = getHandlerTemplate(con2, iCampaignNo);
                    if (saHT == null) {
                        if (!bRealSend) {
                            Util.updateNVCAMPAIGN_SendingModePause(con2, iCampaignNo);
                        }
                        throw new Exception(new StringBuilder().append("handler or template not exist (campaign_no=").append(iCampaignNo).append(")")
                                .toString());
                    }
    
                    /* Get Start, End Date */
                    saSE = getStartEndDate(con2, iCampaignNo);
    
                    /* Get Result SEQ */
                    if (bRealSend) {
                        // Divided rounds never enter recover mode: both branches take a fresh
                        // sequence from Util.getResultSeq, so every round gets its own result row.
                        bRecoverMode = false;
                        lResultSeq = Util.getResultSeq();
                    } else {
                        lResultSeq = Util.getResultSeq();
                        bRecoverMode = false;
                    }

                    // Unlike inspect, the campaign status is not set to W and nothing is written
                    // to Java DB here; a real round only inserts its NVSENDRESULT row.
                    if (bRealSend) {
                        if (bRecoverMode) {
                            Util.updateNVSENDRESULT(con2, iCampaignNo, lResultSeq, sSendStartDt, sSendStartTm);
                        } else {
                            Util.insertIntoNVSENDRESULT(con2, iCampaignNo, lResultSeq, sSendStartDt, sSendStartTm);
                        }
                    } else {
                        Util.updateNVCAMPAIGN_SendingModeReal(con2, iCampaignNo);
                    }
    
                    // Make a job
                    job = new Job(iCampaignNo, lResultSeq, "S", "EM", bRealSend ? "R" : "T");
                    job.setSegmentNo(iSegmentNo);
                    job.setName(sCampaignNm);
                    job.setUserId(sUserId);
                    job.setJobClass(sCampaignClass.equalsIgnoreCase("A") ? "A" : "I");
    
                    // In case of having HTML, M
                    job.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : sChannelType.equalsIgnoreCase("F") ? "F" : sChannelType
                            .equalsIgnoreCase("T") ? "T" : "M");
                    job.setHandler(saHT[0]); // appsource
                    job.setTemplate(saHT[1]); // combination

                    // Same sscard rule as in inspect, without the trace line.
                    if (Config.getSiteName().equals("sscard")) {
                        addSegTemplate(con2, job, iCampaignNo);
                    }

                    job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
                    job.setArg("_SENDER_NM", sSenderNm);
                    job.setArg("_SENDER_EMAIL", sSenderEmail);
                    job.setArg("_SENDER_TEL", sSenderTel);
                    job.setArg("_RECEIVER_NM", sReceiverNm);
                    job.setArg("_RETRY_CNT", sRetryCnt);
                    job.setArg("_RECE_CON", sReceiveConfirm);

                    if (saSE != null) {
                        job.setArg("_START_DATE", saSE[0]);
                        job.setArg("_END_DATE", saSE[1]);
                    }
                    
                    // The job is flagged as divided and carries the round count and current round
                    // as strings, for example _DIVIDE_JOB_CNT 4 and _DIVIDE_SEND_SEQ 2.
                    job.setDivideJob(true);
                    job.setArg("_DIVIDE_JOB_CNT", String.valueOf(lDivideJobCnt));
                    job.setArg("_DIVIDE_SEND_SEQ", String.valueOf(iDivideJobSeq));                   

                    // add the job to job manager
                    m_mgr.addJob(job);
                    logger.info(new StringBuilder().append(" - inspectDivide job added.. (TID=").append(job.getTid()).append(")").toString());
  
                } catch (Exception e) {
                    String sSendMode = null;
                    if (sSendingMode != null) {
                        if (bRealSend) {
                            sSendMode = "R";
                        } else {
                            sSendMode = "T";
                        }
                    }
                    // Failures are logged exactly as in inspect, as a FAIL at SELECT_SCHEDULE.
                    Log.logJob(iCampaignNo, lResultSeq, "S", "EM", sSendMode, sCampaignClass, sChannelType, null, null, null, null, "FAIL",
                            "SELECT_SCHEDULE", sCampaignNm, null, null);
                    Log.logErr(iCampaignNo, lResultSeq, "S", "EM", sSendMode, sCampaignClass, sChannelType, sCampaignNm, null, e, 3);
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
                    saHT = null;
                    saSE = null;
                    job = null;
                }
            } // end of while
    
        } catch (Exception e) { 
            // Pass-level failures go only to Log.logErr; unlike inspect, nothing is written to
            // logger.
            Log.logErr(-1, -1, "S", "EM", null, null, null, null, null, e, 3);
        } finally {
            try { if( rs1 != null ) rs1.close(); } catch(Exception e) {}
            try { if( pstmt1 != null ) pstmt1.close(); } catch(Exception e) {}
            try { if( con1 != null ) Connector.freeConnection(con1); } catch(Exception e) {}
            try { if( con2 != null ) Connector.freeConnection(con2); } catch(Exception e) {}
            
            rs1 = null;
            pstmt1 = null;

            sSendStartDt = null;
            sSendStartTm = null;
            sSendStartTm00 = null;
            sTermBeforeTm = null;
            sTermBeforeTm00 = null;
        }
    }   
 
    /**
     * 캠페인 시작, 종료일 조회
     */
	private String[] getStartEndDate(iConnection _con, int _iCampaignNo) throws SQLException {
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String[] saSE = null;

		try {
			// Reads the campaign's tracking period from NVTRACEINFO; only the first row is used,
			// and no row gives null.
			pstmt = _con.prepareStatement("select START_DT, START_TM, END_DT, END_TM from NVTRACEINFO where CAMPAIGN_NO=?");
			pstmt.setInt(1, _iCampaignNo);

			rs = pstmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			saSE = new String[2];
			// Each bound is the trimmed date followed by the untrimmed time, passed through
			// Sprintf.format with width 14 and fill character '0'; index 0 is the start, index 1
			// the end.
			saSE[0] = Sprintf.format(new StringBuilder().append(rs.getString2("START_DT").trim()).append(rs.getString2("START_TM")).toString(), 14,
					'0');
			saSE[1] = Sprintf.format(new StringBuilder().append(rs.getString2("END_DT").trim()).append(rs.getString2("END_TM")).toString(), 14, '0');

			return saSE;
		} finally {
			// There is no catch, so a SQLException from the query reaches the caller, where it
			// fails just that campaign.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			} finally {
				rs = null;
			}
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
			} finally {
				pstmt = null;
			}
		}
	}
    
    /**
     * APPSOURCE, Template(COMBINATION) 조회
     */
	private String[] getHandlerTemplate(iConnection _con, int _iCampaignNo) throws SQLException {
		String sDbServer = null;
		iPreparedStatement pstmt = null;
		iStatement stmt = null;
		iResultSet rs = null;
		String[] saHT = null;
		try {
			// Both branches run the same join of NVAPPLICATION and NVTEMPLATE on the campaign
			// number. For Sybase a plain statement first issues set textsize, raising the limit on
			// text returned so long APPSOURCE or TEMPLATE values are not cut short.
			sDbServer = Config.getDbServer();
			if (sDbServer.equalsIgnoreCase("SYBASE")) {
				stmt = _con.createStatement();
				stmt.execute("set textsize 2000000");

				// execute joined query
				rs = stmt.executeQuery(new StringBuilder().append(
						"select A.APPSOURCE, B.TEMPLATE from NVAPPLICATION A, NVTEMPLATE B where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=")
						.append(_iCampaignNo).toString());

				// Only the first joined row is used; no row returns null, which the caller treats
				// as a failed campaign.
				if (!rs.next()) {
					return null;
				}

				saHT = new String[2];
				// Values are trimmed, which also strips leading and trailing whitespace from the
				// template text.
				saHT[0] = rs.getString2(1).trim();
				saHT[1] = rs.getString2(2).trim();

				return saHT;
			} else {
				// execute joined query
				pstmt = _con.prepareStatement(
						"select A.APPSOURCE, B.TEMPLATE from NVAPPLICATION A, NVTEMPLATE B where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=?");
				pstmt.setInt(1, _iCampaignNo);
				rs = pstmt.executeQuery();

				if (!rs.next()) {
					return null;
				}

				saHT = new String[2];

				// With the AsciiStream long type the columns are read as streams and a null column
				// becomes an empty string; this path does not trim.
				if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
					saHT[0] = rs.getLongString(1, "AsciiStream");
					if (saHT[0] == null) {
						saHT[0] = new String("");
					}
					saHT[1] = rs.getLongString(2, "AsciiStream");
					if (saHT[1] == null) {
						saHT[1] = new String("");
					}
				} else {
					saHT[0] = rs.getString2(1).trim();
					saHT[1] = rs.getString2(2).trim();
				}
				return saHT;
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			} finally {
				rs = null;
			}
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
			} finally {
				pstmt = null;
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			} finally {
				stmt = null;
			}
			// Nulling saHT here does not change the result, since the return value was fixed
			// before finally ran.
			rs = null;
			pstmt = null;
			stmt = null;
			sDbServer = null;
			saHT = null;
			_con = null;
		}
	}	
	
	/**
	 * Loads per-segment templates for a campaign from NVTEMPLATE joined to NVCAMPAIGN and
	 * registers each with the job through setSegTemplate, keyed by the upper-cased, trimmed SEG
	 * value.
	 */
	private void addSegTemplate(iConnection _con, Job _job, int _iCampaignNo) {
		iStatement stmt = null;
		String sSegTemplateQuery = null;
		iResultSet rs = null;
		String sSeg = null;
		String sTmp = null;
	
		// The campaign number is an int, so concatenating it into the SQL text yields a numeric
		// literal.
		sSegTemplateQuery = new StringBuilder()
				.append("select T.SEG, T.TEMPLATE from NVTEMPLATE T, NVCAMPAIGN C where T.CAMPAIGN_NO= C.CAMPAIGN_NO and ").append("( C.CAMPAIGN_NO = ")
				.append(_iCampaignNo).append(")").toString();
	
		try {
			stmt = _con.createStatement();
			trace(new StringBuilder().append("  getSegTemplateInfoFromDb:getTemplate executeQuery() : ").append(sSegTemplateQuery).toString());
			rs = stmt.executeQuery(sSegTemplateQuery);
			trace("  getSegTemplateInfoFromDb:rsTemplate.next()");
			while (rs.next()) {
				sSeg = rs.getString2(1);
				sSeg = sSeg.toUpperCase().trim();
				if (sSeg.equals("") | sSeg == null) {
					trace("  seg is null. replaced into zero-length string");
				} else { 
					// Template text is read as in getHandlerTemplate: as a stream with null turned
					// into an empty string, or through getString2 and trimmed.
					if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
						sTmp = rs.getLongString(2, "AsciiStream");
						if (sTmp == null) {
							sTmp = new String("");
						}
					} else { // iTds
						sTmp = rs.getString2(2).trim();
					}
				}
				_job.setSegTemplate(sSeg, sTmp);
			}
			// Resources are closed and nulled on success, so the finally block only has work after
			// an exception.
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
		} catch (Exception e) {            
			// Errors are logged with their stack trace and not rethrown; the caller goes on to
			// queue the job with whatever segment templates were set before the failure.
			logger.error(e.toString(), e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			} finally {
				rs = null;
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			} finally {
				stmt = null;
			}
			rs = null;
			stmt = null;
		}
	}
	/**
	 * Logs through logger only when Config.isTrace() is on; used by inspect and addSegTemplate.
	 */
	private void trace(String _s) {
		if (Config.isTrace()) {
			logger.info(new StringBuilder().append("[EMarketingSchduler] ").append(_s).toString());
		}
	}
}
