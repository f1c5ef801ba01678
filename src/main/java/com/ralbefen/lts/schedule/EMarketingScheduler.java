/*
 * Finds email-marketing campaigns that are due at a trigger time and turns each one into a Job
 * that is handed to the JobManager. A worker loop in run waits on m_lock until commit stores a
 * target time in m_dDate and wakes it. It then runs inspect for plain campaigns, inspect_divide
 * for divided campaigns when Config.isDivideSend() is on, and inspect_resend for relation
 * campaigns when Config.useEmResend() is on. Each pass reads NVCAMPAIGN rows for a window derived
 * from m_dDate on one connection. It uses a second connection to load the handler and templates,
 * update status tables and fill the Job. The three SQL texts are built once in the constructor and
 * kept in static fields.
 */
package com.ralbefen.lts.schedule;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.JobManager;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.dto.TemplateDto;
import com.ralbefen.lts.util.Log;
import com.ralbefen.lts.util.LtsScheduleUtil;
import com.ralbefen.lts.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * EM Scheduler 
 */

public class EMarketingScheduler extends AbstractScheduler {
	//logger
	static Logger logger = Logger.getLogger(EMarketingScheduler.class);

	/**
	 * Monitor shared by commit and run: run waits on it, and commit stores m_dDate and notifies
	 * under it. commit does nothing while it is null.
	 */
	private Object m_lock = null;
	
	/**
	 * Set to true at the start of inspect and inspect_divide, and set back to false by run after
	 * all passes of a trigger have finished; hasCurrentJob reports it.
	 */
	boolean isCurrentJob = false;

	/**
	 * Trigger time stored by commit. All three inspect methods format it into the date and HHmmss
	 * strings they bind, and isDivideTime compares slot times against it.
	 */
	private Date m_dDate = null;
	/**
	 * True while run is processing a trigger and false while it waits, so commit knows whether a
	 * notify would reach a waiting thread.
	 */
	private boolean m_bRun;
	/**
	 * Date (yyyyMMdd) and time (HHmmss) of m_dDate, shared by the inspect methods and written into
	 * NVSENDRESULT rows. inspect and inspect_divide set them to null when they finish, so each
	 * method recomputes them from m_dDate before use.
	 */
	private String sSendStartDt = null;
	private String sSendStartTm = null;

	/**
	 * Helper used on the second connection to look up each campaign's handler and template list.
	 */
	private LtsScheduleUtil scheduleUtil = null;

	// 스케줄러에서 해당 일시에 걸리는 스케줄을 점검하는 쿼리를 정의한다.
	private static String m_sInspectQuery = null;
	
	// 분할발송 건에 대한 쿼리 정의 .
	private static String m_sInspectDivideQuery = null;
	
	//AUTOEMAIL RESEND 대상자 조회 
	private static String m_sInspectResend = null;
	
	/**
	 * Builds the three inspection queries and the lock once; commit can wake run only after run
	 * has reached its wait.
	 */
	public EMarketingScheduler(JobManager _mgr){
		setName("EMarketingScheduler");
		m_mgr = _mgr;
		// The queries go into static fields, so the text built by the latest constructed instance
		// is used by all instances. RECV_REJECT is selected only if Config.useRejectFromDB() is
		// true at this moment, and the inspect methods read that column whenever the same setting
		// is true later, so the two must agree.
		m_sInspectQuery = getInspectQuery();
		m_sInspectResend = getResendInspectQuery();
		m_sInspectDivideQuery = getDivideInspectQuery();
		m_lock = new Object();
		scheduleUtil = new LtsScheduleUtil();
		
		logger.info("  emarketing scheduler initialized");
		_mgr = null;
	}

	/**
	 * 스케줄러에서 해당 일시에 걸리는 재발송 스케줄을 점검하는 쿼리를 생성한다.
	 * @return query string for inspect
	 */
	private String getResendInspectQuery(){

		// Selects campaigns with a relation type of L or R for the resend pass. inspect_resend
		// binds the three placeholders as send date, upper time bound and lower time bound, in
		// that order.
		String retStr = "";
		//RECV_REJECT 추가 (MAS수신거부를 DB기반으로 실행할 사용자를 위해) 
		retStr += "select CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, USER_ID, ";
		retStr += "       CAMPAIGN_CLASS, CHANNEL_TYPE, ";
		retStr += "       RETMAIL_RECEIVER, SENDER_NM, SENDER_EMAIL, ";
		
		// Both branches end the select list without a trailing comma; only the DB-reject branch
		// adds RECV_REJECT, which inspect_resend then reads by name.
		if (Config.useRejectFromDB()){ //MAS수신거부를 DB기반으로 체크 하기위해 
			retStr += "       SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, SURVEY_NO , SEND_SERVER, RECV_REJECT ";
		}else{
			retStr += "       SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, SURVEY_NO , SEND_SERVER ";
		}
		
		retStr += "from   NVCAMPAIGN ";
		// Rows with SENDING_MODE T are excluded here, which is why this query does not select that
		// column and inspect_resend treats every row as a real send.
		retStr += "where  ( RELATION_TYPE = 'L' OR RELATION_TYPE = 'R' ) and SENDING_MODE <> 'T' ";
		retStr += "        and    CAMPAIGN_STS = 'R' ";
		// Times are compared as HHmmss strings, so the window works by lexical order. For example,
		// an upper bound of 143700 and a lower bound of 142700 select SENDSTART_TM values from
		// 142700 to 143700 inclusive on the bound date.
		retStr +="        and    SENDSTART_DT=? ";
		retStr +="        and    SENDSTART_TM<=? ";
		retStr +="        and    SENDSTART_TM>=? ";
		return retStr;
	}
	
	
	/**
	 * 스케줄러에서 해당 일시에 걸리는 스케줄을 점검하는 쿼리를 생성한다.
	 * @return query string for inspect
	 */
	public String getInspectQuery(){
		// Builds the query for the plain pass: campaigns with no relation type (null or N), not
		// divided (DIVIDE_SEND null or N), in status R, whose start falls in the bound date and
		// time window. The placeholders are date, upper time and lower time.
		String retStr = "";
		//RECV_REJECT 추가 (MAS수신거부를 DB기반으로 실행할 사용자를 위해) 
		retStr += "select CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, USER_ID, SENDING_MODE, CAMPAIGN_CLASS, ";
		retStr += " CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM, SENDER_EMAIL, SENDER_TEL, RECEIVER_NM,  ";
		if (Config.useRejectFromDB()){ //MAS수신거부를 DB기반으로 체크 하기위해
			retStr += " RETRY_CNT, CAMPAIGN_TYPE, SURVEY_NO , SEND_SERVER, RECV_REJECT ";
		}else{
			retStr += " RETRY_CNT, CAMPAIGN_TYPE, SURVEY_NO , SEND_SERVER ";
		}
		
		retStr +=" from NVCAMPAIGN where ";
		// The whole condition is wrapped in parentheses so that all parts are ANDed; relation and
		// divided campaigns are left to inspect_resend and inspect_divide.
		retStr +=" ( (RELATION_TYPE IS NULL OR RELATION_TYPE = 'N') and ( DIVIDE_SEND IS NULL or DIVIDE_SEND = 'N' )  and CAMPAIGN_STS = 'R' and SENDSTART_DT=? ";		
		retStr +=" and SENDSTART_TM<=? and SENDSTART_TM>=?)";
		return retStr;
	}
	
	/**
	 * 스케줄러에서 해당 일시에 분할발송 스케줄을 점검하는 쿼리를 생성한다.
	 * @return query string for inspect
	 */
	private String getDivideInspectQuery(){
		// Builds the divide query with two placeholders, send date and a time LIKE pattern. Unlike
		// the other two queries, it also returns DIVIDE_CNT, DIVIDE_SEND_SEQ, DIVIDE_INTERVAL,
		// SENDSTART_DT and SENDSTART_TM, which inspect_divide needs to compute each slot time.
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT A.CAMPAIGN_NO     ,                                               \n");
		sb.append("       A.SEGMENT_NO      ,                                               \n");
		sb.append("       A.CAMPAIGN_NM     ,                                               \n");
		sb.append("       A.USER_ID         ,                                               \n");
		sb.append("       A.SENDING_MODE    ,                                               \n");
		sb.append("       A.CAMPAIGN_CLASS  ,                                               \n");
		sb.append("       A.CHANNEL_TYPE    ,                                               \n");
		sb.append("       A.RETMAIL_RECEIVER,                                               \n");
		sb.append("       A.SENDER_NM       ,                                               \n");
		sb.append("       A.SENDER_EMAIL    ,                                               \n");
		sb.append("       A.SENDER_TEL      ,                                               \n");
		sb.append("       A.RECEIVER_NM     ,                                               \n");
		sb.append("       A.RETRY_CNT       ,                                               \n");
		sb.append("       A.CAMPAIGN_TYPE   ,                                               \n");
		sb.append("       A.RETRY_CNT       ,                                               \n");
		sb.append("       A.CAMPAIGN_TYPE   ,                                               \n");
		sb.append("       A.DIVIDE_CNT      ,                                               \n");
		sb.append("       A.DIVIDE_SEND_SEQ ,                                               \n");
		sb.append("       A.SURVEY_NO       ,                                               \n");
		sb.append("       A.SEND_SERVER     ,                                               \n");
		sb.append("       A.DIVIDE_SEND_SEQ ,                                               \n");
		sb.append("       A.DIVIDE_INTERVAL ,                                               \n");
		sb.append("       A.SENDSTART_DT    ,                                               \n");
		// RECV_REJECT is appended before SENDSTART_TM so that SENDSTART_TM stays the last column
		// and the select list needs no trailing comma in either case.
		if (Config.useRejectFromDB()) { //MAS수신거부를 DB기반으로 체크 하기위해
			sb.append("       A.RECV_REJECT     ,                                               \n");
		}
		sb.append("       A.SENDSTART_TM                                                    \n");
		sb.append("  FROM NVCAMPAIGN A                                                      \n");
		sb.append(" WHERE     A.DIVIDE_SEND = 'Y'                                           \n");
		// Unlike the other queries, rows in status E are returned as well as R. A DIVIDE_JOB_STS
		// of LE excludes a row, while null passes.
		sb.append("       AND A.CAMPAIGN_STS IN ('R', 'E')                                  \n");
		sb.append("       AND (   A.DIVIDE_JOB_STS IS NULL                                  \n");
		sb.append("            OR A.DIVIDE_JOB_STS <> 'LE')                                 \n");
		// Inside these parentheses AND binds tighter than OR, so the condition reads (seq = 0 and
		// date matches and time matches) or seq <> 0. Rows with a nonzero sequence therefore come
		// back for any date and time, and inspect_divide filters them with isDivideTime.
		sb.append("       AND (A.DIVIDE_SEND_SEQ = 0                                        \n");
		sb.append("       AND A.SENDSTART_DT = ?                                            \n");
		// Bound to the HHmm of the trigger followed by %, so a first slot matches any second
		// within that minute; for example, 1437% matches both 143700 and 143759.
		sb.append("       AND A.SENDSTART_TM LIKE ?                                         \n");
		sb.append("       OR  A.DIVIDE_SEND_SEQ <> 0)                                       \n");

		return sb.toString();
	}
	
	/**
	 * 해당 스케줄러의 실행을 트리거한다.
	 * @param _dDate 해당 스케줄러가 실행되어야 하는 시간
	 */
	public void commit(Date _dDate) {
		
		// Returns at once if the lock has not been created.
		if(m_lock == null) return;

		synchronized(m_lock){
			// The date is stored even when run is busy. notify is sent only while run is waiting,
			// so a commit that arrives during a pass only replaces m_dDate and does not start a
			// pass of its own.
			m_dDate = _dDate;
			if(!m_bRun){
				m_lock.notify();
			}
		}

		_dDate = null;
	}
	
 	/**
	 * failover 기능을 위해 추가됨. 동일한 contents를 두번 실행하지 않기 위해서이다.
	 * @param sInvokeTime 시간
	 * @return 중복되는지를 true, false 로 return
	 */
	public boolean isDuplicate(String sInvokeTime){
		// Uses NVCAMPAIGNINVOKEHISTORY as a claim table: it inserts the invoke time and returns
		// false when the insert succeeds, true when anything fails. inspect passes the date plus
		// HHmm, that is yyyyMMdd followed by, say, 1437, so one claim covers a whole minute.
		iConnection con1 = null;
		iPreparedStatement pstmt1 = null;
		try {
			con1 = Connector.getConnection();
			pstmt1 = con1.prepareStatement("INSERT INTO NVCAMPAIGNINVOKEHISTORY" +
				"(INVOKE_TIME) VALUES(?)");
			pstmt1.setString(1, sInvokeTime);
			pstmt1.executeUpdate();
		}catch(Exception ex){
			logger.error(ex.toString());
			return true;
		}finally {
			// The statement and connection are released in the finally block whether or not the
			// insert succeeded; failures while closing are ignored.
			try{if(pstmt1 != null) pstmt1.close(); pstmt1 = null;} catch(Exception _e){pstmt1 = null;}
			try{if(con1 != null) Connector.freeConnection(con1); con1 = null;} catch(Exception _e){con1 = null;}
		}
		return false;			
	}
	
	/* 
	 * commit 으로 트리거될 때마다 스케줄을 점검한다.
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		// Loops until the mode check below returns; each iteration handles one wake-up.
		while(true){
			synchronized(m_lock){
				m_bRun = false;
				try{
					// m_bRun is cleared under the same lock before waiting, so commit sees false
					// only while this thread can actually receive the notify. An exception from
					// wait is logged, and the loop goes on to a pass anyway.
					m_lock.wait();
				}catch(Exception e){
					logger.error(" EMarketingScheduler.run(): " + e.toString());
				}

				// Set before leaving the lock so that a commit arriving during the pass does not
				// notify.
				m_bRun = true;
			}

			// The stop check runs after the wake-up, so the loop can end only at a trigger. It
			// returns when neither active mode nor a started standby scheduler is in effect.
			if( !Config.isActiveMode() && !Config.getStandbySchedulerStarted() ) {
				logger.info(" - EMarketingScheduler Stop...");
				return;
			}

			//1. DB스케줄러를 검사한다. / 즉시 발송 건에 대해
			inspect();
			//2. 분할 발송 스케줄러를 검사한다. 
			if(Config.isDivideSend()){				
				// Divided campaigns are inspected after plain ones, using the same m_dDate.
				inspect_divide();
			}
			//3. Auto email resend scheduler를 검사한다 
			if(Config.useEmResend()){				
				// The resend pass comes last; it recomputes the shared date and time fields
				// because inspect and inspect_divide have set them to null.
				inspect_resend();
			}
			// Cleared only here, after every enabled pass has returned.
			isCurrentJob = false;
		}
	}
	/**
	 * 재발송 대상 스케줄을 점검하고 Job 을 등록한다.
	 */	 
	private void inspect_resend(){
		// Resend pass: selects relation campaigns in the current window and builds a multi-send
		// Job for each one. Unlike inspect, it makes no failover claim, does not check for an
		// existing NVSENDRESULT row and does not set isCurrentJob.
		logger.info("[EM resend & multi Scheduler] " +  new Date());
		//prepared statement 로 실행할 때 실행조건 시각정보 
		String sSendStartTm00    = null;
		//sSendStartTm 부터 Term만큼 이전시간 , temp변수 		
		String sTermBeforeTm00   = null; //sndstartts에 비교할 값 
		String sTermBeforeTm     = null; //sndstartts에 비교할 값의 temp  
		
		sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
		sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);

		// Seconds are replaced with 00 on both bounds. For a trigger at 143725 the upper bound is
		// 143700; the lower bound keeps the first four characters of Util.getTermBeforeTm's result
		// for the scheduling term.
		sSendStartTm00    = sSendStartTm.substring(0,4) + "00"; //분, 초는 0으로 초기화 
		sTermBeforeTm     = Util.getTermBeforeTm(m_dDate, Config.getSchedulingTerm());
		sTermBeforeTm00   = sTermBeforeTm.substring(0, 4) + "00"; //분, 초는 0으로 초기화 
		
		iConnection con1 = null;
		iConnection con2 = null;
		iPreparedStatement pstmt = null;
		iResultSet rs1 = null;
		
		try{
			// Both connections are taken before the query and released together in the finally
			// block, even when no row is found.
			con1 = Connector.getConnection();
			con2 = Connector.getConnection();
			pstmt = con1.prepareStatement(m_sInspectResend);
			
			// The binding order must match the query: date, upper bound, lower bound.
			pstmt.setString(1, sSendStartDt);
			pstmt.setString(2, sSendStartTm00);
			pstmt.setString(3, sTermBeforeTm00);
			if(Config.isTrace()){
				// The statement text is logged only when tracing is on.
				logger.info(pstmt.toString());
			}
			rs1 = pstmt.executeQuery();
			/******************************************************************
			 * 조회된 스케줄마다 Job 을 생성하여 JobManager 에 등록한다.
			 * con1 은 스케줄 조회에, con2 는 Job 등록에 필요한 처리에 사용한다.
			 ******************************************************************/
			while(rs1.next()){
				int iCampaignNo = -1;
				String sSegmentNo = null;
				int iSegmentNo = -1;
				String sCampaignNm = null;
				String sUserId = null;
				String sCampaignClass = null;
				String sChannelType = null;
				String sRetmailReceiver = null;
				String sSenderNm = null;
				String sSenderEmail = null;
				String sSenderTel = null;
				String sReceiverNm = null;
				String sRetryCnt = null;
				// Never changed in this method: the resend query already excludes SENDING_MODE T,
				// so the test-send branch below is not taken for these rows.
				boolean bRealSend = true;
				int iSurveyNo = -1;
				String sSurveyNo = null;
				boolean bOneMasSend = false;
				int iMasIndex = -1;
				String sMasIndex = null;
				String sRejectYn = null;
				String[] sJobHandler = new String[2];
				List<TemplateDto> alJobTemplate = null;
				String[] saSE = null;
				long lResultSeq = -1;
				String sReceiveConfirm = "Y";
				Job job = null;

				try{
					// 1) 스케줄내용 중 일부를 먼저 취하고
					iCampaignNo = Integer.parseInt(rs1.getString2("CAMPAIGN_NO").trim());
					sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
					try{
						// A bad SEGMENT_NO is rethrown with the campaign number, so the failure
						// log names the campaign.
						iSegmentNo = Integer.parseInt(sSegmentNo);
					}catch(Exception e){
						throw new Exception("segment_no '" + sSegmentNo + "' is invalid (campaign_no=" + iCampaignNo + ")");
					}
					sCampaignNm = rs1.getString2("CAMPAIGN_NM").trim();
					sUserId = rs1.getString2("USER_ID").trim();
					 
					sCampaignClass = rs1.getString2("CAMPAIGN_CLASS").trim();
					sChannelType = rs1.getString2("CHANNEL_TYPE").trim();
					sRetmailReceiver = rs1.getString2("RETMAIL_RECEIVER").trim();
					sSenderNm = rs1.getString2("SENDER_NM").trim();
					sSenderEmail = rs1.getString2("SENDER_EMAIL").trim();
					sSenderTel = rs1.getString2("SENDER_TEL").trim();
					sReceiverNm = rs1.getString2("RECEIVER_NM").trim();
					sRetryCnt = rs1.getString2("RETRY_CNT").trim();
					
					// CAMPAIGN_TYPE is passed on to the job as the _RECE_CON argument.
					sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();
					
					// An empty or null SURVEY_NO leaves iSurveyNo at -1, so no survey is attached;
					// any other value must parse as an integer, or the row is aborted.
					sSurveyNo = rs1.getString2("SURVEY_NO");
					if(sSurveyNo != null && !sSurveyNo.equals("")){
						try{
							iSurveyNo = Integer.parseInt(sSurveyNo);
						}catch(Exception e){
							throw new Exception("survey_no '" + sSurveyNo + "' is incalid (campaign_no=" + iCampaignNo + ")");
						}
					}
					
					// A SEND_SERVER value that does not parse is only logged: the row still
					// proceeds, with iMasIndex at -1 and one-MAS mode off.
					sMasIndex = rs1.getString("SEND_SERVER");
					if(sMasIndex != null && !sMasIndex.equals("")) {
						try{
							iMasIndex = Integer.parseInt(sMasIndex.trim());	
							bOneMasSend = true;
						} catch (Exception e) {
							logger.error(" Mas Index error [" + sMasIndex + "]");
							bOneMasSend = false;
							iMasIndex = -1;
						}
					}
					
					if (Config.useRejectFromDB()) {
						sRejectYn = rs1.getString("RECV_REJECT"); // 발송되는 수신자별 수신거부 여부
					}

					// A negative segment is skipped with a warning after all columns have been
					// read; continue still runs the finally block, and no failure row is logged.
					if(iSegmentNo < 0){
						logger.warn("[warning] campaign_no " + iCampaignNo + " has a segment_no with negative value of '" + iSegmentNo + "'. check it please..");
						continue;
					}
					
					logger.info("[inspect_resend()] : ");
					logger.info(" - CampaignNo : " + iCampaignNo);
					logger.info(" - SegmentNo : " + iSegmentNo);
					logger.info(" - CampaignName : " + sCampaignNm);
					logger.info(" - UserId : " + sUserId);
					logger.info(" - CampaignClass : " + sCampaignClass);
					logger.info(" - ChannelType : " + sChannelType);
					logger.info(" - RetmailReceiver : " + sRetmailReceiver);
					logger.info(" - SenderNm : " + sSenderNm);
					logger.info(" - SenderEmail : " + sSenderEmail);
					logger.info(" - SenderTel : " + sSenderTel);
					logger.info(" - ReceiverNm : " + sReceiverNm);
					logger.info(" - RetryCnt : " + sRetryCnt);
					logger.info(" - ReceiveConfrim : " + sReceiveConfirm);

					
					// 2) 핸들러경로, 템플릿리스트, 타겟쿼리리스트 등을 가지고 Job 을 생성하고 트리거시킨다.
					///////////////////////////////////////////////////////////////////
					///////////////////////////////////////////////////////////////////
					// 2.0) 핸들러와 템플릿 리스트를 조회한다.
					///////////////////////////////////////////////////////////////////
					///////////////////////////////////////////////////////////////////
					logger.info("[inspect()] : ");
					// A missing handler (null first element) or a null template list sends the row
					// to the exception branch below. sJobHandler[1] is the handler type used for
					// the Groovy argument and the survey code.
					sJobHandler = scheduleUtil.getHandler(con2, Config.getDbServer(), Config.useGroovy(), iCampaignNo, "EM");
					alJobTemplate = scheduleUtil.getTemplateList(con2, Config.getDbServer(), iCampaignNo, "EM");	
					
					
					// 2.1) 사용 핸들러 정보가 로드되어 있지 않을 경우 예외처리한다.
					if(sJobHandler[0] != null && alJobTemplate != null) {
						// 2.2) 스케줄 시작시간과 끝 시간을 DB에서 직접 구한다.
						saSE = getStartEndDate(con2, iCampaignNo, "EM");
						//Job Result Seq 부여
						lResultSeq = Util.getResultSeq();
						
						// 2.3) NVCampaign, NVSendResult 테이블을 Update 한다.
						if(bRealSend){ // STS = W 로 변경, SENDMODE = R 로 변경이 가능하다.
							// Status W is written and an NVSENDRESULT row is inserted with the new
							// result sequence and the trigger date and time; these writes happen
							// before the Job is built and registered.
							Util.updateCAMPAIGN_STS(con2, "W", iCampaignNo);
							Util.insertIntoNVSENDRESULT(con2, iCampaignNo, lResultSeq, sSendStartDt, sSendStartTm);
						}else{// 테스트 발송
							Util.updateNVCAMPAIGN_SendingModeReal(con2, iCampaignNo);
						}
						
						// 2.1) Job 을 생성한다.
						job = new Job(iCampaignNo,lResultSeq,"S","EM",bRealSend?"R":"T");
						
						// 2.2) 얻어낸 Job 에 기본수행정보 및 템플릿 리스트 등의 속성을 채운다.
						job.setSegmentNo(iSegmentNo);
						job.setName(sCampaignNm);
						job.setUserId(sUserId);
						// Any class other than A (case ignored) becomes I.
						job.setJobClass(sCampaignClass.equalsIgnoreCase("A") ? "A" : "I");
						// Channels S, F and T keep their upper-case letter, and everything else
						// becomes M; for example, f gives F and E gives M.
						job.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : (sChannelType.equalsIgnoreCase("F") ? "F" : (sChannelType.equalsIgnoreCase("T") ? "T" : "M")));
						job.setHandler(sJobHandler[0]);
						
						// 2.3) 얻어낸 Job 에 템플릿 리스트 등의 속성을 채운다.
						for(int i=0;i<alJobTemplate.size();i++){
							// A template whose segment is exactly default becomes the main
							// template; every other one is registered under its segment name.
							TemplateDto tmplDto = new TemplateDto();
							tmplDto = alJobTemplate.get(i);
							if(tmplDto.getSeg().equals("default")){
								job.setTemplate(tmplDto.getTemplate());
							}else{
								job.setSegTemplate(tmplDto.getSeg(), tmplDto.getTemplate());
							}	
						}
						
						// For one configured site name, the segment templates are also loaded
						// straight from NVTEMPLATE by addSegTemplate, on top of the list just
						// applied.
						if(Config.getSiteName().equals("sscard")){
							logger.info("* add SegTemplate campaign_no : " + iCampaignNo);
							addSegTemplate(con2, job, iCampaignNo);
						}
						
						// 2.4) 핸들러타입 Arg 삽입
						if(Config.useGroovy()){
							// Set only in Groovy mode; otherwise the HANDLER_TYPE log line below
							// prints whatever getArg returns for an unset key.
							job.setArg("_HANDLER_TYPE", sJobHandler[1]);	
						}
						
						
						// 2.5) StartDate, EndDate 삽입
						job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
						job.setArg("_SENDER_NM", sSenderNm);
						job.setArg("_SENDER_EMAIL", sSenderEmail);
						job.setArg("_SENDER_TEL", sSenderTel);
						job.setArg("_RECEIVER_NM", sReceiverNm);
						// An empty RETRY_CNT becomes 1.
						job.setArg("_RETRY_CNT", sRetryCnt.equals("") ? "1" : sRetryCnt);
						job.setArg("_RECE_CON", sReceiveConfirm);
						if(saSE != null){
							// The start and end arguments are omitted when getStartEndDate returns
							// null.
							job.setArg("_START_DATE", saSE[0]);
							job.setArg("_END_DATE", saSE[1]);
						}
						
						// 2.8) 수신거부 여부 설정
						if(Config.useRejectFromDB()){
							// A null RECV_REJECT becomes N; any other value is upper-cased, so y
							// gives Y.
							job.setArg("_REJECT_FROM_DB", (sRejectYn == null ? "N" : (sRejectYn.toUpperCase())));
						}
						
						// Marks resend jobs; inspect does not call this, and inspect_divide calls
						// setDivideJob instead.
						job.setMultiSend(true);
						// 2.10) 설문 Arg 삽입
						if(iSurveyNo != -1){
							logger.info("-----------------------------------------");
							logger.info("SURVEY put!! surveyNo = " + iSurveyNo);
							job.setArg("_SURVEY_NO", String.valueOf(iSurveyNo));
							// The survey template read on con2 is combined with the handler type
							// before being stored as job data.
							job.setData("_SURVEY", Util.surveyAppendCode(Util.getSurveyTem(con2, iSurveyNo), sJobHandler[1]));
							logger.info("-----------------------------------------");
						}
						
						job.setOneMasSendMode(bOneMasSend); //MAS선택 발송 사용 여부(모든 MAS에서 발송/MAS명에서 발송)
						// SEND_SERVER is stored minus one: a value of 3 gives 2, and an absent or
						// unparsable value gives -2 with one-MAS mode off.
						job.setOneMas(iMasIndex-1); // Mas Index 설정

						/********************************************************
						 * Job 스레드 생성 및 콜렉션에 등록
						 ********************************************************/
						m_mgr.addJob(job);
						logger.info(" - job added.. (TID=" + job.getTid() + ")");
						logger.info(" - HANDLER_TYPE : " + job.getArg("_HANDLER_TYPE"));
					}else{
						// Throwing here routes a missing handler or template into the same failure
						// logging as a parse error.
						throw new Exception("handler or template not exist (campaign_no="
								+ iCampaignNo + ")");
					}

				}catch(Exception e){
					String sSendMode = null;
					sSendMode = "R";
					// Failures are logged with send mode R regardless of row contents, and with
					// lResultSeq -1 when the failure came before a sequence was assigned; the loop
					// then continues with the next row.
					Log.logJob(iCampaignNo,lResultSeq,"S","EM",sSendMode,sCampaignClass,sChannelType,null,null,null,null,"FAIL","SELECT_SCHEDULE",sCampaignNm,null,null);
					Log.logErr(iCampaignNo,lResultSeq,"S","EM",sSendMode,sCampaignClass,sChannelType,sCampaignNm,null,e,3);
					sSendMode = null;
				}finally{
					sSegmentNo = null;
					sCampaignNm = null;
					sUserId = null;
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
		}catch(Exception e){
			// Reached when a connection, the query or the result-set iteration fails; rows already
			// handed to the manager stay added.
			logger.error(e.getMessage(),e);
		}finally{
			// safe close of iRsultSet, iStatement, iConnection
			try{if(pstmt != null) pstmt.close();}catch(Exception e){}
			try{if(rs1 != null) rs1.close();}catch(Exception e){}
			try{if(con1 != null) Connector.freeConnection(con1);}catch(Exception e){}
			try{if(con2 != null) Connector.freeConnection(con2);}catch(Exception e){}		
		}
	}
	
	/**
	 * 현재 진행중인 job이 있는지 리턴
	 */	
	public boolean hasCurrentJob() {
		// Reads the flag without locking; it is true from the start of inspect or inspect_divide
		// until run clears it.
		return isCurrentJob;
	}
	
	/* 
	 * 본 클래스에서 실행할 실질적인 모든 로직을 구성한다.
	 * @see com.ralbefen.lts.schedule.AbstractScheduler#inspect()
	 */
	protected void inspect() {
		// Plain pass: claims the minute for failover if configured, selects due campaigns and
		// registers one Job per valid row. Real sends that already have an NVSENDRESULT row are
		// skipped, and their campaign status is copied from that row.
		isCurrentJob = true;
		
		//prepared statement 로 실행할 때 실행조건 시각정보 
		String sSendStartTm00    = null;
		//sSendStartTm 부터 Term만큼 이전시간 , temp변수 		
		String sTermBeforeTm   = null;
		String sTermBeforeTm00   = null; //sndstartts에 비교할 값 
	
		iPreparedStatement pstmt1 = null;
		iResultSet rs1 = null;
		iConnection con1 = null;
		iConnection con2 = null;

		// Formatted before the failover check because the claim key is built from them.
		sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
		sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);

		logger.info("[EM Scheduler : " + new Date() + "]");
		
		//Failover 를 위한 기능 추가. 장애시 동일한 컨텐츠를 중복 실행하지 않기 위해.. 
		if(Config.getFailover() && isDuplicate(sSendStartDt + sSendStartTm.substring(0, 4))){
			// With failover on, a failed claim ends the pass before any connection is taken;
			// isCurrentJob stays true until run clears it.
			return;
		}
		
		try{
			con1 = Connector.getConnection();
			con2 = Connector.getConnection();

			//sSendStartTm 뒤에 00로 패딩
			sSendStartTm00 = sSendStartTm.substring(0, 4) + "00";
			sTermBeforeTm = Util.getTermBeforeTm(m_dDate, Config.getSchedulingTerm());
			//sTermBeforeTm 뒤에 00로 패딩
			sTermBeforeTm00   = sTermBeforeTm.substring(0, 4) + "00"; //분, 초는 0으로 초기화

			// Uses the query built by getInspectQuery at construction.
			pstmt1 = con1.prepareStatement(m_sInspectQuery);
			
			pstmt1.setString(1, sSendStartDt);
			pstmt1.setString(2, sSendStartTm00);
			pstmt1.setString(3, sTermBeforeTm00);
			if(Config.isTrace()){
				logger.info(pstmt1.toString());
			}
			rs1 = pstmt1.executeQuery();
			
			/******************************************************************
			 * 조회된 스케줄마다 Job 을 생성하여 JobManager 에 등록한다.
			 * con1 은 스케줄 조회에, con2 는 Job 등록에 필요한 처리에 사용한다.
			 ******************************************************************/
			while(rs1.next()){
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
				int iSurveyNo = -1;
				String sSurveyNo = null;
				boolean bOneMasSend = false;
				int iMasIndex = -1;
				String sMasIndex = null;
				String sRejectYn = null;
				String[] sJobHandler = new String[2];
				List<TemplateDto> alJobTemplate = null;
				String[] saSE = null;

				long lResultSeq = -1;
				String sReceiveConfirm = "Y";
				Job job = null;

				try{
					// 1) 스케줄내용 중 일부를 먼저 취하고
					iCampaignNo = Integer.parseInt(rs1.getString2("CAMPAIGN_NO").trim());
					sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
					try{
						iSegmentNo = Integer.parseInt(sSegmentNo);
					}catch(Exception e){
						throw new Exception("segment_no '" + sSegmentNo + "' is invalid (campaign_no=" + iCampaignNo + ")");
					}
					sCampaignNm = rs1.getString2("CAMPAIGN_NM").trim();
					sUserId = rs1.getString2("USER_ID").trim();
					sSendingMode = rs1.getString2("SENDING_MODE").trim();
					// T, case ignored, makes this a test send; any other SENDING_MODE value is
					// treated as real.
					if(sSendingMode.equalsIgnoreCase("T")){
						bRealSend = false;
					}else{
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
					
					sSurveyNo = rs1.getString2("SURVEY_NO");
					if(sSurveyNo != null && !sSurveyNo.equals("")){
						try{
							iSurveyNo = Integer.parseInt(sSurveyNo);
						}catch(Exception e){
							throw new Exception("survey_no '" + sSurveyNo + "' is incalid (campaign_no=" + iCampaignNo + ")");
						}
					}
					
					sMasIndex = rs1.getString("SEND_SERVER");
					if(sMasIndex != null && !sMasIndex.equals("")) {
						try{
							iMasIndex = Integer.parseInt(sMasIndex.trim());	
							bOneMasSend = true;
						} catch (Exception e) {
							logger.error(" Mas Index error [" + sMasIndex + "]");
							bOneMasSend = false;
							iMasIndex = -1;
						}
					}
					
					if (Config.useRejectFromDB()) {
						sRejectYn = rs1.getString("RECV_REJECT"); // 발송되는 수신자별 수신거부 여부
					}
					
					// Negative segments are skipped after parsing, with only a warning.
					if(iSegmentNo < 0){
						logger.warn("[warning] campaign_no " + iCampaignNo + " has a segment_no with negative value of '" + iSegmentNo + "'. check it please..");
						continue;
					}
		
					logger.info("[inspect()] : ");
					logger.info(" - CampaignNo : " + iCampaignNo);
					logger.info(" - SegmentNo : " + iSegmentNo);
					logger.info(" - CampaignName : " + sCampaignNm);
					logger.info(" - UserId : " + sUserId);
					logger.info(" - SendingMode : " + (bRealSend ? "R" : "T"));
					logger.info(" - CampaignClass : " + sCampaignClass);
					logger.info(" - ChannelType : " + sChannelType);
					logger.info(" - RetmailReceiver : " + sRetmailReceiver);
					logger.info(" - SenderNm : " + sSenderNm);
					logger.info(" - SenderEmail : " + sSenderEmail);
					logger.info(" - SenderTel : " + sSenderTel);
					logger.info(" - ReceiverNm : " + sReceiverNm);
					logger.info(" - RetryCnt : " + sRetryCnt);
					logger.info(" - ReceiveConfrim : " + sReceiveConfirm);
		
					// 2) 핸들러경로, 템플릿리스트, 타겟쿼리리스트 등을 가지고 Job 을 생성하고 트리거시킨다.
					///////////////////////////////////////////////////////////////////
					///////////////////////////////////////////////////////////////////
					// 2.0) 핸들러와 템플릿 리스트를 조회한다.
					///////////////////////////////////////////////////////////////////
					///////////////////////////////////////////////////////////////////
					logger.info("[inspect()] : ");
					// The handler and templates are looked up per row on con2 while con1's result
					// set stays open.
					sJobHandler = scheduleUtil.getHandler(con2, Config.getDbServer(), Config.useGroovy(), iCampaignNo, "EM");
					alJobTemplate = scheduleUtil.getTemplateList(con2, Config.getDbServer(), iCampaignNo, "EM");	
		
					// 2.1) 사용 핸들러 정보가 로드되어 있지 않을 경우 예외처리한다.
					if(sJobHandler[0] != null && alJobTemplate != null) {
						// 2.2) 스케줄 시작시간과 끝 시간을 DB에서 직접 구한다.
						saSE = getStartEndDate(con2, iCampaignNo, "EM");
						
						///////////////////////////////////////////////
						///////////////////////////////////////////////
						// 결과갯수 등의 정보가 NVSENDRESULT 테이블에 있으면 스킵한다.
						///////////////////////////////////////////////
						///////////////////////////////////////////////
						lResultSeq = Util.getResultSeqFromNVSENDRESULT(con2, iCampaignNo);
						// An existing NVSENDRESULT sequence (zero or more) for a real send skips
						// the row: an error is logged, the stored result status is written back to
						// the campaign and no Job is made. Test sends skip this check.
						if(lResultSeq >= 0 && bRealSend){ // SENDMODE = R 인경우에만..
							logger.info(" - ResultSeq is exist in TABLE NVSENDRESULT. campaignNo : " + iCampaignNo);
							String sTmpSendMode = null;
							if(bRealSend){
								sTmpSendMode = "R";
							}else{
								sTmpSendMode = "T";
							}
							Log.logErr(iCampaignNo,lResultSeq,"S","EM",sTmpSendMode,sCampaignClass,sChannelType,sCampaignNm,null,new Exception("ResultSeq is exist in TABLE NVSENDRESULT. This Scheduling is skip. "),3);
							String sResultSts = Util.getResultStsFromNVSENDRESULT(con2, iCampaignNo);
							Util.updateCAMPAIGN_STS(con2, sResultSts, iCampaignNo);
							continue;
						}
						
						//Job Result Seq 부여
						lResultSeq = Util.getResultSeq();
						
						// 2.3) NVCampaign, NVSendResult 테이블을 Update 한다.
						if(bRealSend){ // STS = W 로 변경, SENDMODE = R 로 변경이 가능하다.
							// For a real send, the campaign goes to status W and a result row is
							// opened with the new sequence and the trigger date and time.
							Util.updateCAMPAIGN_STS(con2, "W", iCampaignNo);
							Util.insertIntoNVSENDRESULT(con2, iCampaignNo, lResultSeq, sSendStartDt, sSendStartTm);
						}else{// 테스트 발송
							// For a test send, only Util.updateNVCAMPAIGN_SendingModeReal is
							// called and no NVSENDRESULT row is inserted; the Job still carries
							// the fresh sequence and send mode T.
							Util.updateNVCAMPAIGN_SendingModeReal(con2, iCampaignNo);
						}
						
						// 2.1) Job 을 생성한다.
						job = new Job(iCampaignNo,lResultSeq,"S","EM",bRealSend?"R":"T");
						
						// 2.2) 얻어낸 Job 에 기본수행정보 및 템플릿 리스트 등의 속성을 채운다.
						job.setSegmentNo(iSegmentNo);
						job.setName(sCampaignNm);
						job.setUserId(sUserId);
						job.setJobClass(sCampaignClass.equalsIgnoreCase("A") ? "A" : "I");
						job.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : (sChannelType.equalsIgnoreCase("F") ? "F" : (sChannelType.equalsIgnoreCase("T") ? "T" : "M")));

						job.setHandler(sJobHandler[0]);
						
						// 2.3) 얻어낸 Job 에 템플릿 리스트 등의 속성을 채운다.
						for(int i=0;i<alJobTemplate.size();i++){
							TemplateDto tmplDto = new TemplateDto();
							tmplDto = alJobTemplate.get(i);
							if(tmplDto.getSeg().equals("default")){
								job.setTemplate(tmplDto.getTemplate());
							}else{
								job.setSegTemplate(tmplDto.getSeg(), tmplDto.getTemplate());
							}	
						}
				
						if(Config.getSiteName().equals("sscard")){
							logger.info("* add SegTemplate campaign_no : " + iCampaignNo);
							addSegTemplate(con2, job, iCampaignNo);
						}
						
						// 2.4) 핸들러타입 Arg 삽입
						if(Config.useGroovy()){
							job.setArg("_HANDLER_TYPE", sJobHandler[1]);	
						}
						
						// 2.5) StartDate, EndDate 삽입
						job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver); 
						job.setArg("_SENDER_NM", sSenderNm);
						job.setArg("_SENDER_EMAIL", sSenderEmail);
						job.setArg("_SENDER_TEL", sSenderTel);
						job.setArg("_RECEIVER_NM", sReceiverNm);
						job.setArg("_RETRY_CNT", sRetryCnt.equals("") ? "1" : sRetryCnt);
						job.setArg("_RECE_CON", sReceiveConfirm);
						if(saSE != null){
							job.setArg("_START_DATE", saSE[0]);
							job.setArg("_END_DATE", saSE[1]);
						}
						
						// 2.8) 수신거부 여부 설정
						if(Config.useRejectFromDB()){
							job.setArg("_REJECT_FROM_DB", (sRejectYn == null ? "N" : (sRejectYn.toUpperCase())));
						}
						
						// 2.10) 설문 Arg 삽입
						if(iSurveyNo != -1){
							logger.info("-----------------------------------------");
							logger.info("SURVEY put!! surveyNo = " + iSurveyNo);
							job.setArg("_SURVEY_NO", String.valueOf(iSurveyNo));
							job.setData("_SURVEY", Util.surveyAppendCode(Util.getSurveyTem(con2, iSurveyNo), sJobHandler[1]));
							logger.info("-----------------------------------------");
						}

						
						job.setOneMasSendMode(bOneMasSend); //MAS선택 발송 사용 여부(모든 MAS에서 발송/MAS명에서 발송)
						// Same mapping as in the other passes: a SEND_SERVER of 1 gives index 0.
						job.setOneMas(iMasIndex-1); // Mas Index 설정
						
						/********************************************************
						 * Job 스레드 생성 및 콜렉션에 등록
						 ********************************************************/
						m_mgr.addJob(job);
						logger.info(" - job added.. (TID=" + job.getTid() + ")");
						logger.info(" - HANDLER_TYPE : " + job.getArg("_HANDLER_TYPE"));
					}else{
						// When the handler or template is missing, a test-send campaign is passed
						// to Util.updateNVCAMPAIGN_SendingModePause before the failure is thrown;
						// real sends are left as they are.
						if(!bRealSend){
							Util.updateNVCAMPAIGN_SendingModePause(con2, iCampaignNo); 
						}
						throw new Exception("handler or template not exist (campaign_no="
								+ iCampaignNo + ")");
					}
				}catch(Exception e){
					String sSendMode = null;
					// The send mode is logged as null when the failure happened before
					// SENDING_MODE was read.
					if(sSendingMode != null){
						if(bRealSend){sSendMode = "R";}else{sSendMode = "T";}
					}
					Log.logJob(iCampaignNo,lResultSeq,"S","EM",sSendMode,sCampaignClass,sChannelType,null,null,null,null,"FAIL","SELECT_SCHEDULE",sCampaignNm,null,null);
					Log.logErr(iCampaignNo,lResultSeq,"S","EM",sSendMode,sCampaignClass,sChannelType,sCampaignNm,null,e,3);
					sSendMode = null;
				}finally{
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
		}catch(Exception e){
			// Query-level failures are logged with -1 for both campaign and sequence.
			Log.logErr(-1,-1,"S","EM",null,null,null,null,null,e,3);
		}finally{
			// safe close of iRsultSet, iStatement, iConnection
			try{if(rs1 != null) rs1.close();rs1 = null;}catch(Exception e){rs1 = null;}
			try{if(pstmt1 != null) pstmt1.close();pstmt1 = null;}catch(Exception e){pstmt1 = null;}
			try{if(con1 != null) Connector.freeConnection(con1);con1 = null;}catch(Exception e){con1 = null;}
			try{if(con2 != null) Connector.freeConnection(con2);con2 = null;}catch(Exception e){con2 = null;}

			// Clearing the shared fields is why inspect_divide and inspect_resend format them
			// again from m_dDate.
			sSendStartDt = null;
			sSendStartTm = null;
			sSendStartTm00 = null;
			sTermBeforeTm = null;
			sTermBeforeTm00 = null;
		}
	}	
	/**
	 * 분할 발송 스케줄러 메소드
	 */
	private void inspect_divide() {
		// Divided pass: gets first slots due in this minute plus all later-sequence rows, keeps
		// the later ones only when isDivideTime matches, and registers a divide Job for each. No
		// failover claim is made here.
		isCurrentJob = true;
		
		//prepared statement 로 실행할 때 실행조건 시각정보 
		String sSendStartTm00 = null; // LIKE 검색을 위해 sSendStartTm 뒤에 '%' 패딩
		//sSendStartTm 부터 Term만큼 이전시간 , temp변수 		
		String sTermBeforeTm = null;
	
		iPreparedStatement pstmt1 = null;
		iResultSet rs1 = null;
		iConnection con1 = null;
		iConnection con2 = null;
		
		try {
			sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
			sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
			//inspect스케줄링을 위한 시간 조정
			sSendStartTm00 = sSendStartTm.substring(0, 4) + '%';
			sTermBeforeTm = Util.getTermBeforeTm(m_dDate, Config
					.getSchedulingTerm());
			
			con1 = Connector.getConnection();
			con2 = Connector.getConnection();
			pstmt1 = con1.prepareStatement(m_sInspectDivideQuery);

			// The divide query has only two placeholders: the date and the time pattern.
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

				String[] sJobHandler = new String[2];
				List<TemplateDto> alJobTemplate = null;
				String[] saSE = null;
				boolean bRecoverMode = false;

				long lResultSeq = -1;
				String sReceiveConfirm = "Y";

				int iSurveyNo = -1;
				String sSurveyNo = null;

				boolean bOneMasSend = false;
				int iMasIndex = -1;
				String sMasIndex = null;
				String sRejectYn = null;

				//////////////////////////////////////////
				// DIVIDE_JOB 속성 set 위한 변수들
				//////////////////////////////////////////
				long lDivideJobCnt = -1;
				int iDivideJobSeq = -1;
				//////////////////////////////////////////

				int divideSeq = -1;
				int interval = -1;
				String sendDt = null;
				String sendTm = null;

				Job job = null;

				try {
					//////////////////////////////////////////	
					// 먼저 job 실행 시간인지 확인부터 한다. 실행 시간이 아니면 건너뛴다.
					//////////////////////////////////////////
					divideSeq = rs1.getInt("DIVIDE_SEND_SEQ");
					interval = rs1.getInt("DIVIDE_INTERVAL");
					sendDt = rs1.getString("SENDSTART_DT");
					sendTm = rs1.getString("SENDSTART_TM");

					// Rows with a positive sequence came from the query's OR branch with no date
					// or time filter, so they go on only if this minute is their slot; sequence-0
					// rows already matched date and minute in SQL. A malformed SENDSTART_DT or
					// SENDSTART_TM throws inside isDivideTime and is logged as a failed row.
					if(divideSeq > 0 && !isDivideTime(divideSeq,interval,sendDt,sendTm) )
						continue;
					
					//////////////////////////////////////////
					// 스케줄내용 중 일부를 먼저 취하고
					//////////////////////////////////////////
					iCampaignNo = Integer.parseInt(rs1.getString2("CAMPAIGN_NO").trim());
					sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
					try{
						iSegmentNo = Integer.parseInt(sSegmentNo);
					} catch(Exception e){
						throw new Exception("segment_no '" + sSegmentNo + "' is invalid (campaign_no=" + iCampaignNo + ")");
					}
					sCampaignNm = rs1.getString2("CAMPAIGN_NM").trim();
					sUserId = rs1.getString2("USER_ID").trim();
					sSendingMode = rs1.getString2("SENDING_MODE").trim();
					if (sSendingMode.equalsIgnoreCase("T")) 
					{
						bRealSend = false;
					} else 
					{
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

					// DIVIDE_CNT and DIVIDE_SEND_SEQ become the job's _DIVIDE_JOB_CNT and
					// _DIVIDE_SEND_SEQ arguments.
					lDivideJobCnt = rs1.getLong("DIVIDE_CNT");
					iDivideJobSeq = rs1.getInt("DIVIDE_SEND_SEQ");

					sSurveyNo = rs1.getString2("SURVEY_NO");
					if (sSurveyNo != null && !sSurveyNo.equals("")) {
						try {
							iSurveyNo = Integer.parseInt(sSurveyNo);
						} catch (Exception e) {
							throw new Exception("survey_no '" + sSurveyNo
									+ "' is incalid (campaign_no=" + iCampaignNo
									+ ")");
						}
					}
					
					sMasIndex = rs1.getString("SEND_SERVER");
					if(sMasIndex != null && !sMasIndex.equals("")) {
						try{
							iMasIndex = Integer.parseInt(sMasIndex.trim());	
							bOneMasSend = true;
						} catch (Exception e) {
							logger.error(" Mas Index error [" + sMasIndex + "]");
							bOneMasSend = false;
							iMasIndex = -1;
						}
					}
					
					if (Config.useRejectFromDB()) {
						sRejectYn = rs1.getString("RECV_REJECT"); // 발송되는 수신자별 수신거부 여부
					}

					if (iSegmentNo < 0) {
						logger.warn("[warning] campaign_no "
								+ iCampaignNo
								+ " has a segment_no with negative value of '"
								+ iSegmentNo + "'. check it please..");
						continue;
					}

					logger.info("[inspect_divide()] : ");
					logger.info(" - CampaignNo : " + iCampaignNo);
					logger.info(" - SegmentNo : " + iSegmentNo);
					logger.info(" - CampaignName : " + sCampaignNm);
					logger.info(" - UserId : " + sUserId);
					logger.info(" - SendingMode : " + (bRealSend ? "R" : "T"));
					logger.info(" - CampaignClass : " + sCampaignClass);
					logger.info(" - ChannelType : " + sChannelType);
					logger.info(" - RetmailReceiver : " + sRetmailReceiver);
					logger.info(" - SenderNm : " + sSenderNm);
					logger.info(" - SenderEmail : " + sSenderEmail);
					logger.info(" - SenderTel : " + sSenderTel);
					logger.info(" - ReceiverNm : " + sReceiverNm);
					logger.info(" - RetryCnt : " + sRetryCnt);
					logger.info(" - ReceiveConfrim : " + sReceiveConfirm);
					logger.info(" - iDivideJobSeq : " + iDivideJobSeq);
					logger.info(" - iDivideJobCnt : " + lDivideJobCnt);

					// 2) 핸들러경로, 템플릿리스트, 타겟쿼리리스트 등을 가지고 Job 을 생성하고 트리거시킨다.
					// 2.0) 핸들러와 템플릿 리스트를 조회한다.
					logger.info("[inspectDivide()] : ");
					sJobHandler = scheduleUtil.getHandler(con2, Config.getDbServer(), Config.useGroovy(), iCampaignNo, "EM");					
					alJobTemplate = scheduleUtil.getTemplateList(con2, Config.getDbServer(), iCampaignNo, "EM");

					// 2.1) 사용 핸들러 정보가 로드되어 있지 않을 경우 예외처리한다.
					if (sJobHandler[0] != null && alJobTemplate != null) {
						// 2.2) 스케줄 시작시간과 끝 시간을 구한다.
						saSE = getStartEndDate(con2, iCampaignNo, "EM");

						// 2.3.0) NVSendResult, NVCAMPAIGN 테이블 처리
						if (bRealSend) // STS = W 로 변경, SENDMODE = R 로 변경이 가능하다.
						{
							/** 복구 모드일 경우 */
							if (bRecoverMode) {
								Util.updateNVSENDRESULT(con2, iCampaignNo,
										lResultSeq, sSendStartDt, sSendStartTm);
							} else {
								//Job Result Seq 부여
								lResultSeq = Util.getResultSeq();

								// Real divided sends get a new result sequence and a new
								// NVSENDRESULT row for every slot; unlike in inspect, CAMPAIGN_STS
								// is not changed here.
								Util.insertIntoNVSENDRESULT(con2, iCampaignNo,
										lResultSeq, sSendStartDt, sSendStartTm);
							}
						} else { // 테스트 발송
							// Job Result Seq 부여
							lResultSeq = Util.getResultSeq();
							// Test sends get a fresh sequence but no NVSENDRESULT row.
							Util.updateNVCAMPAIGN_SendingModeReal(con2,
									iCampaignNo);
						}

						// 2.1) Job 을 생성한다.
						job = new Job(iCampaignNo, lResultSeq, "S", "EM",
								bRealSend ? "R" : "T");

						// 2.2) 얻어낸 Job 에 기본수행정보 및 템플릿 리스트 등의 속성을 채운다.
						job.setSegmentNo(iSegmentNo);
						job.setName(sCampaignNm);
						job.setUserId(sUserId);
						job
								.setJobClass(sCampaignClass
										.equalsIgnoreCase("A") ? "A" : "I");
						job
								.setChannelType(sChannelType
										.equalsIgnoreCase("S") ? "S"
										: (sChannelType.equalsIgnoreCase("F") ? "F" : (sChannelType.equalsIgnoreCase("T") ? "T" : "M")));
						job.setHandler(sJobHandler[0]);

						// 2.3) 얻어낸 Job 에 템플릿 리스트 등의 속성을 채운다.
						for (int i = 0; i < alJobTemplate.size(); i++) {
							TemplateDto tmplDto = new TemplateDto();
							tmplDto = (TemplateDto) alJobTemplate.get(i);
							if (tmplDto.getSeg().equals("default")) {
								job.setTemplate(tmplDto.getTemplate());
							} else {
								job.setSegTemplate(tmplDto.getSeg(), tmplDto.getTemplate());
							}
						}

						// The same site-specific segment-template load as in the other passes,
						// without the log line.
						if (Config.getSiteName().equals("sscard")) {
							addSegTemplate(con2, job, iCampaignNo);
						}

						// 2.4) 핸들러타입 Arg 삽입
						if (Config.useGroovy()) {
							job.setArg("_HANDLER_TYPE", sJobHandler[1]);
						}

						// 2.5) StartDate, EndDate 삽입
						job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
						job.setArg("_SENDER_NM", sSenderNm);
						job.setArg("_SENDER_EMAIL", sSenderEmail);
						job.setArg("_SENDER_TEL", sSenderTel);
						job.setArg("_RECEIVER_NM", sReceiverNm);
						job.setArg("_RETRY_CNT", sRetryCnt.equals("") ? "1" : sRetryCnt);
						job.setArg("_RECE_CON", sReceiveConfirm);
						if (saSE != null) {
							job.setArg("_START_DATE", saSE[0]);
							job.setArg("_END_DATE", saSE[1]);
						}

						// 2.8) 수신거부 여부 설정
						if (Config.useRejectFromDB()) {
							System.out.println("\n\n\n\n\nreject\n\n\n\n");
							job.setArg("_REJECT_FROM_DB", (sRejectYn == null ? "N" : (sRejectYn.toUpperCase())));
						}
						
						// 2.9) DIvide Job 여부 설정
						job.setDivideJob(true);
						// The slot count and this row's sequence are passed as strings, for
						// example 4 and 2.
						job.setArg("_DIVIDE_JOB_CNT", String.valueOf(lDivideJobCnt));
						job.setArg("_DIVIDE_SEND_SEQ", String.valueOf(iDivideJobSeq));
						

						// 2.10) 설문 Arg 삽입
						if (iSurveyNo != -1) {
							logger.info("-----------------------------------------");
							logger.info("SURVEY put!! surveyNo = " + iSurveyNo);
							job.setArg("_SURVEY_NO", String.valueOf(iSurveyNo));
							job.setData("_SURVEY", Util.surveyAppendCode(
									Util.getSurveyTem(con2, iSurveyNo),
									sJobHandler[1]));
							logger.info("-----------------------------------------");
						}
						
						job.setOneMasSendMode(bOneMasSend); //MAS선택 발송 사용 여부(모든 MAS에서 발송/MAS명에서 발송)
						job.setOneMas(iMasIndex-1); // Mas Index 설정
					
						// 2.11) Job 스레드 생성 및 콜렉션에 등록
						m_mgr.addJob(job);
						logger.info(" - inspectDivide job added.. (TID="
								+ job.getTid() + ")");
						logger.info(" - HANDLER_TYPE : " + job.getArg("_HANDLER_TYPE"));
					} else {
						// As in inspect, only a test-send campaign is paused before the
						// missing-handler failure is thrown.
						if (!bRealSend) {
							Util.updateNVCAMPAIGN_SendingModePause(con2, iCampaignNo); 
						}
						throw new Exception("handler or template not exist (campaign_no="+ iCampaignNo + ")");
					}	
				} catch (Exception e) {
					String sSendMode = null;
					if (sSendingMode != null) {
						if (bRealSend) {
							sSendMode = "R";
						} else {
							sSendMode = "T";
						}
					}
					Log.logJob(iCampaignNo, lResultSeq, "S","EM", 
							sSendMode, sCampaignClass,sChannelType, null,
							null, null, null, "FAIL", "SELECT_SCHEDULE",
							sCampaignNm, null, null);
					Log.logErr(iCampaignNo, lResultSeq, "S", "EM", sSendMode,
							sCampaignClass, sChannelType, sCampaignNm, null, e,
							3);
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
					saSE = null;
					job = null;

				}
			} // 루프에서 빠져 나오면 처리 끝

		} catch (Exception e) {
			// Failures outside a row are logged with -1 for campaign and sequence; jobs already
			// registered stay with the manager.
			Log.logErr(-1, -1, "S", "EM", null, null, null, null, null, e, 3);
		} finally {
			// safe close of iRsultSet, iStatement, iConnection
			try {
				if (rs1 != null)
					rs1.close();
				rs1 = null;
			} catch (Exception e) {
				rs1 = null;
			}
			try {
				if (pstmt1 != null)
					pstmt1.close();
				pstmt1 = null;
			} catch (Exception e) {
				pstmt1 = null;
			}
			try {
				if (con1 != null)
					Connector.freeConnection(con1);
				con1 = null;
			} catch (Exception e) {
				con1 = null;
			}
			try {
				if (con2 != null)
					Connector.freeConnection(con2);
				con2 = null;
			} catch (Exception e) {
				con2 = null;
			}
			// Resets the shared fields, as inspect does.
			sSendStartDt = null;
			sSendStartTm = null;
			sSendStartTm00 = null;
			sTermBeforeTm = null;

		}
	}

	/*
	 * 분할발송은 실행될 시간을 조합하여 해당 시간이 실행 시간인지 아닌지 판별하고 시간이 맞을 경우에 분할스케줄러를 실행한다.
	 */
	private boolean isDivideTime(int divideSeq,int interval,String sendDt,String sendTm){
		// Decides whether m_dDate falls in a given slot: start date and time plus divideSeq times
		// interval minutes, compared to the minute. For example, start 093000, sequence 2 and
		// interval 30 give 10:30; a trigger at 10:30:41 is cut to 10:30:00 and matches, while
		// 10:31 does not.
		Calendar calendar1 = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();
	
 	    // sendDt must be yyyyMMdd and sendTm at least HHmm; only the hour and minute of sendTm are
 	    // used, and its seconds are dropped.
 	    calendar1.set(Calendar.YEAR,Integer.parseInt(sendDt.substring(0,4)));
	    // Calendar.MONTH 는 0부터 시작한다.
	    calendar1.set(Calendar.MONTH,Integer.parseInt(sendDt.substring(4,6)) - 1);
	    calendar1.set(Calendar.DAY_OF_MONTH,Integer.parseInt(sendDt.substring(6)));
	    calendar1.set(Calendar.HOUR_OF_DAY,Integer.parseInt(sendTm.substring(0,2)));
	    calendar1.set(Calendar.MINUTE,Integer.parseInt(sendTm.substring(2,4)));
	    calendar1.set(Calendar.SECOND,0);
	    calendar1.set(Calendar.MILLISECOND,0);
	    // Calendar.add rolls over hours and days, so a slot past midnight falls on the next day;
	    // divideSeq * interval is an int number of minutes.
	    calendar1.add(Calendar.MINUTE,divideSeq*interval);
	  
	    
	    // Both calendars come from Calendar.getInstance, so the fields set on calendar1 and the
	    // instant taken from m_dDate are read in the same default time zone.
	    calendar2.setTime(m_dDate);
	    calendar2.set(Calendar.SECOND,0);
	    calendar2.set(Calendar.MILLISECOND,0);
	    
	    // compareTo compares instants in milliseconds, and both sides have zero seconds and
	    // milliseconds, so only an exact minute match returns true.
	    if(calendar1.compareTo(calendar2)==0){return true;}
	    
		return false;
	}
	/**
	 * job에 SegTemplate 추가
	 * @param _con
	 * @param _job
	 * @param _iCampaignNo
	 */
	private void addSegTemplate(iConnection _con, Job _job, int _iCampaignNo){
		// Loads every NVTEMPLATE row of the campaign and registers each one on the job as a
		// segment template keyed by the upper-cased, trimmed SEG. Errors are only logged, so the
		// caller still adds the job.
		iStatement stmt = null;
		String sSegTemplateQuery = null;
		iResultSet rs = null;
		String sSeg = null;
		String sTmp = null;

		// The campaign number is an int, so only digits are concatenated into the SQL.
		sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVTEMPLATE T, NVCAMPAIGN C where T.CAMPAIGN_NO= C.CAMPAIGN_NO and ( C.CAMPAIGN_NO = " + _iCampaignNo + ")";
	
		try {
			stmt = _con.createStatement();

			logger.info("  getSegTemplateInfoFromDb:getTemplate executeQuery() : " + sSegTemplateQuery);
			rs = stmt.executeQuery(sSegTemplateQuery);

			logger.info("  getSegTemplateInfoFromDb:rsTemplate.next()");
			while(rs.next()) {
				//seg를 얻는다.
				sSeg = rs.getString2(1);
				// SEG is upper-cased and trimmed before use, so a row with segment default becomes
				// DEFAULT here and is registered through setSegTemplate rather than setTemplate.
				sSeg = sSeg.toUpperCase().trim();
				// Empty segments are skipped with only a log line.
				if(sSeg.equals("") || sSeg == null){
					logger.info("  seg is null. replaced into zero-length string");
				}else{
					//html을 얻는다.
					if(Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
						// With the AsciiStream long type, the template is read as a stream and a
						// null becomes an empty string; otherwise it is read as a string and
						// trimmed.
						sTmp = rs.getLongString(2,"AsciiStream");
						if( sTmp == null )
							sTmp = new String("");
					} else {
						sTmp = rs.getString2(2).trim();
					}
					// Runs after the caller's template loop, so these values are applied after the
					// list entries for the same segment.
					_job.setSegTemplate( sSeg, sTmp );
				}
			}
			// Closed on the success path and set to null so that the finally block does not close
			// them again.
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
		} catch (Exception e1) {
			logger.error(e1.toString(), e1);
		} finally {
			try { if( rs != null ){ rs.close(); } } catch( Exception _e ) {}
			try { if( stmt != null ) { stmt.close(); } } catch( Exception _e ) {}
			rs = null;
			stmt =null;
			// The connection belongs to the caller and is not freed here; nulling the parameter
			// only drops the local reference.
			_con = null;
		}
	}
}
