/*
 * Runs a single campaign or ecare send job, with resend handling, on its own thread. A constructor
 * records the job's flags and raises a shared counter. run() then fills in any missing job data
 * from the database and builds the target SQL. It extracts recipients into a tab-separated list
 * file, allocates MAS servers and sends to them, and logs SUCCESS or FAIL. The steps run in a
 * fixed order: preprocess, then makeTarget (getTargetDbInfo, then writeListFile), then allocateMas
 * and sendToMas, with interrupt checks in between. Results pass between steps through fields not
 * declared here (m_sTargetQuery, m_sTargetDbSeq, m_sTargetDbKind, m_saTestUser, m_sListFile) and
 * through Job arguments such as _KEY_FIELD_SEQ and _CUSKEY; run()'s finally clears these fields.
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
 * 캠페인 메일 재발송 기능을 담당한다.
 *
 */
public class EMResendWorker extends Worker {

	/** Logger */
	static Logger logger=Logger.getLogger(EMResendWorker.class);
	/**
	 * 정적대상자인지 동적대상자인지 여부
	 */
	private boolean m_bTargetDynamic = false;
	
	/** 
	 * 이메일 재발송 워커를 구성한다
	 * @param _job
	 * 		해당 작업에 대한 정보가 저장된 Job 클래스
	 * @param _cnt
	 * 		Counter
	 * @param _lsf
	 * 		runtime message volumn file
	 * @throws Exception
	 */
	public EMResendWorker(Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {
		
		// The job, counter and spool file go into fields not declared in this class; the spool
		// file may be null.
		m_jJob = _job;
		m_cnt =_cnt;
		m_lsf = _lsf;
		
		// The reject list starts empty, so it is non-null even when the reject manager is off and
		// getRejectList is never called.
		m_alTmpRejectList = new ArrayList<String>();
		// Recovery-file use is tied only to whether a spool file was passed in.
		if (m_lsf == null) m_bUseRecoverFile = false;
		else m_bUseRecoverFile = true;

		// If scheduler job,  status is updated into the model
		m_bSchedule =m_jJob.getType().equals("S");
		// Only send mode "R" counts as a real send; every other mode takes the test-send paths in
		// makeTarget and writeListFile. The type, send mode and client getters must not return
		// null, or the constructor throws NullPointerException.
		m_bRealSend =m_jJob.getSendMode().equals("R");
		// m_bEM chooses the campaign tables over the ecare tables in getAdditionalJobInfoFromDb,
		// and the campaign type "C" over "E" when test users are loaded.
		m_bEM=m_jJob.getClient().equals("EM");
		
		if(Config.isTrace())
		    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "job type : " + m_jJob.getType());
		if(Config.isTrace())
		    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "client : " + m_jJob.getClient());
		if(Config.isTrace())
		    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "send mode : " + m_jJob.getSendMode());
		if(Config.isTrace())
		    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "campaign(ecare) class : " + m_jJob.getJobClass());
		if(Config.isTrace())
		    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "channel type : " + m_jJob.getChannelType());
		// The in-memory status becomes "W" here, before the thread runs; run() writes "W" again
		// through setJobStatus once preprocess succeeds.
		m_jJob.setStatus("W");
		if (Config.useRejectManager()) {
			logger.info("* RejectList make Start...");
			// The list returned by getRejectList replaces the empty list created above.
			m_alTmpRejectList = getRejectList(m_jJob.getClient());
		}
		// This line sits outside the if, so it is logged even when no reject list was built.
		logger.info("* RejectList make End...");
		// The matching decrement exists only in run()'s finally block, so a constructed worker
		// must be run for the shared count to fall back.
		m_cnt.inc();
	}
	
	/** 
	 * 캠패인 직접, 재발송 기능을 담당할 워커를 구성한다
	 * @param id
	 * 		job id
	 * @param _job
	 * 		해당 작업에 대한 정보가 저장된 Job 클래스
	 * @param _cnt
	 * 		Counter
	 * @param _lsf
	 * 		runtime message volumn file
	 * @throws Exception
	 */
	public EMResendWorker(String id, Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {

		// m_sId appears only in preprocess's trace log. Unlike the other constructor, this one
		// neither creates m_alTmpRejectList nor calls getRejectList.
		m_sId = id;
		m_jJob = _job;
		m_cnt = _cnt;
		m_lsf = _lsf;
		
		if (m_lsf == null) m_bUseRecoverFile = false;
			else m_bUseRecoverFile = true;

		// scheduler job은 상세한 모델의 상태 업데이트를 필요로 한다
		m_bSchedule = m_jJob.getType().equals("S");
		m_bRealSend = m_jJob.getSendMode().equals("R");
		m_bEM=m_jJob.getClient().equals("EM");
		
		if(Config.isTrace())
		    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "job type : " + m_jJob.getType());
		if(Config.isTrace())
		    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "client : " + m_jJob.getClient());
		if(Config.isTrace())
		    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "send mode : " + m_jJob.getSendMode());
		if(Config.isTrace())
		    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "campaign(ecare) class : " + m_jJob.getJobClass());
		if(Config.isTrace())
		    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "channel type : " + m_jJob.getChannelType());
		m_jJob.setStatus("W");
		// The same rule applies as in the other constructor: only run() gives this increment back.
		m_cnt.inc();
	}

	/**
	 * 실제 발송작업을 처리한다. 로깅, 발송, 오류처리 기능을 담당한다.
	 * 
	 */
	@Override
	public void run() {
		
		// mia stays null if a failure happens before getMasInfo, and deleteListFiles in the
		// finally block receives that null.
		MtsInfo[] mia = null;
		boolean bInterrupt = false;
		boolean bError = false;
		// iStep records progress: 0 until preprocess returns, 1 during target extraction, and 2
		// once a MAS allocation has been made. The catch block uses it to pick the failure stage
		// and to decide whether to send informService(-1).
		int iStep = 0;
		try {
			m_dStartTime = new Date();
			
			// preprocess must come first: makeTarget needs the segment number, user id and channel
			// type it may load, and non-scheduler jobs get their start row in NVECARESENDRESULT
			// here.
			preprocess(); //Campaign정보와 Job정보를 DB에서 가져옴
			if(Config.isTrace())
			    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " iStep 1");
			iStep = 1;
			if(Config.isTrace())
			    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " setJobStatus: W");
			setJobStatus("W");

			// Send a sending start signal to a model
			informService(-1);

			// A true interrupt result returns quietly. The finally block still decrements the
			// counter and calls deleteListFiles with bError false, and no SUCCESS or FAIL entry is
			// logged.
			bInterrupt = processInterrupt("MAKE_TARGET");
			if(Config.isTrace())
			    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " processInterrupt check" + bInterrupt);
			if (bInterrupt) return;

			// makeTarget returns -1 only when getTargetDbInfo returned false, meaning no segment
			// row or an empty assembled query; every other failure arrives as an exception.
			m_iTargetCount = makeTarget(); // 대상자추출 후 리스트파일 생성
			if (m_iTargetCount == -1) throw new Exception("target db info not found (segment_no=" + m_jJob.getSegmentNo() + ")");
			
			bInterrupt = processInterrupt("MAKE_TARGET");
			if(Config.isTrace())
			    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " processInterrupt check" + bInterrupt);
			if (bInterrupt) {
				return;
			}
			
			// The first attempt uses the MAS list from getMasInfo; it is replaced only after a
			// failed send.
			mia = getMasInfo();
			int iMasCount = 0;
			boolean bExceptionChk = true;
			// The loop repeats as long as sendToMas returns -1. Each extra pass reloads the MAS
			// list with refeshMasInfo, then reallocates and resends the same target count; the
			// shown code sets no limit on the number of passes.
			while (bExceptionChk) {
				// On the first pass iMasCount is still 0, so no refresh happens.
				if (iMasCount == -1) {
					//잘못된 MAS정보, 캐쉬와 실제 DB를 동기화한다.
					mia = refeshMasInfo();
					bExceptionChk = true;
				}
				// allocateMas receives the number of lines writeListFile wrote. In test mode that
				// is the number of rows times the number of test users, not the raw row count.
				allocateMas(mia, m_iTargetCount); // alloc allocates MAS to send.
				// From here on, an exception is logged with the stage MTS_SEND instead of
				// MAKE_TARGET.
				iStep = 2;
				m_dListTime = new Date();
				
				bInterrupt = processInterrupt("MTS_SEND");
				if (bInterrupt) return;

				// Attach File Check and Send
				if (Config.useFileAttach()) {
					// With file attachment enabled, a false result aborts the whole job through
					// the catch block, with iStep 2.
					if (!processFileAttach(mia)) throw new Exception("attach-file sending failed");
				}
				
				// A false result from lbsFileAttach is only logged and does not stop the send.
				if( !lbsFileAttach( mia ) )
					logger.info( "attach-file not exist");
	                
				// A result other than -1 ends the loop and is later passed to informService as the
				// outcome.
				iMasCount = sendToMas(mia, m_iTargetCount); // 실제 발송수행 부분
				if (iMasCount != -1) bExceptionChk = false;
				
			}
			
			m_dMasSendTime = new Date();
			// Status "E" and the informService call happen only after sendToMas has returned
			// something other than -1.
			setJobStatus("E");
			informService(iMasCount);

			String tempMasList = "";
			for (int i = 0; i < mia.length; i++) {
				tempMasList += mia[i];
			}
            
            //정상적인 상태이기 때문에 로그에서도 응단감지 발송 결과에 대한 결과를 log file로 저장을 해야한다.
			Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), 
				m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), 
				m_jJob.getRequestTime(), m_dStartTime, m_dListTime, m_dMasSendTime, "SUCCESS", "MTS_SEND",
				m_jJob.getName(), m_jJob.getRequesterIp(),String.valueOf(m_iSendMasIndex));

			// only if scheduler job
			if(m_bSchedule && m_bRealSend && Config.isReport()) {
				// A report is produced only for scheduler jobs that are real sends while reporting
				// is enabled; direct and test jobs never reach report().
				report();
			}

		} catch (Exception e) {
			if(Config.isTrace())
			    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName());
			logger.error(e.toString(), e);
			
			bError = true;
			logger.error("", e);
			
			// Any exception from any step sets the job status to "O" and stores the exception text
			// as the job's error message.
			setJobStatus("O");
			m_jJob.setErrorMsg(e.toString());

			String sStatus = null;
			// For example, an exception thrown inside makeTarget leaves iStep at 1, so the stage
			// is "MAKE_TARGET". A failure in sendToMas after m_sErrorMasIp was set gives
			// "MTS_SEND" with that address in parentheses.
			if (iStep == 0 || iStep == 1) sStatus = "MAKE_TARGET";
			else {
				sStatus = "MTS_SEND";
				if (m_sErrorMasIp != null)
					sStatus += ("(" + m_sErrorMasIp + ")");
			}

			// The FAIL entry passes null where the SUCCESS entry passes the MAS index.
			Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(),
					m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(),
					m_jJob.getRequestTime(), m_dStartTime, m_dListTime, m_dMasSendTime, "FAIL", sStatus,
					m_jJob.getName(), m_jJob.getRequesterIp(), null);

			Log.logErr(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(),
					m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(),
					m_jJob.getName(), m_jJob.getRequesterIp(), e, 3);
			sStatus = null;

			// A failure inside preprocess (iStep 0) sends no signal. A later failure sends
			// informService(-1) again, after the start signal sent on the normal path.
			if (iStep > 0) informService(-1);
		}
		finally {
			// This runs on success, failure and interrupt returns alike, so the counter raised in
			// the constructor is always lowered exactly once per run() call.
			m_cnt.dec();
			m_cnt = null;

			// bError tells deleteListFiles whether the run failed; mia may still be null at this
			// point.
			deleteListFiles(mia, bError); //파일삭제 혹 Archive DB테이블 이동	
			
			// The job and query fields are cleared, so after run() returns the instance no longer
			// holds any job data.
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
	 * 대상자를 추출해서 리스트 파일을 생성한다
	 * NVSEGMENT.SQLHEAD와 NVSEGMENT.SQLBODY, NVSEGMENT.SQLTAIL과 NVSEMANTIC.FIELD_KEY를
	 * 조합하여 최종적인 대상자추출용 SQL문을 만든 다음,
	 * 이 SQL문에 의거하여 대상자추출을 하게 된다.
	 * 만일 실제 발송 모드가 아닐 경우(테스트발송모드 or 동적대상자테스트 발송모드)에는
	 * 대상자를 실 대상자 전체가 아닌 미리 지정된 테스트메일리스트(일명 테스트사용자리스트)에서 
	 * 위에 명시된 갯수 만큼만 추출한다.
	 * @return  추출된 대상자 수;
	 * 			-1일 경우 실패;
	 * @throws Exception
	 */
	public int makeTarget() throws Exception {

		// This repository connection serves only getTargetDbInfo, the key-column lookup and the
		// test-user lookup. It is freed before writeListFile opens its own connections.
		iConnection con = null;
		String sTmp = null;

		StringBuffer sbTargetQuery = null;
		String sChannelType =null;
		String sChannelName = null;
		String sKeyColumn = null;
		try {
			if(Config.isTrace())
			    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "- make target");

			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " get connection");
			con = Connector.getConnection();
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " get connection ok");

			// get target db info
			boolean bSegment = getTargetDbInfo(con);

			// These three values were set as fields by getTargetDbInfo when it returned true.
			if (bSegment) {
				logger.info(" - target db seq : "+ m_sTargetDbSeq);
				logger.info(" - target db kind : "+ m_sTargetDbKind);
				logger.info(" - target query : "+ m_sTargetQuery);

				// Only a match after the first character counts, because indexOf must be above 0.
				// For example, a query whose FROM clause names a UMS_SVC_ table marks the job as
				// an interface job.
				if (m_sTargetQuery.indexOf("UMS_SVC_")>0) m_jJob.setInterface(true);
			
				// The first branch rewrites the query for an EM resend so that it selects only the
				// requested customers. The second restricts an EM interface job to the given
				// message keys. Every other job keeps the query from getTargetDbInfo unchanged.
				if( m_jJob.getClient().equals("EM") && m_jJob.isResend() ) {
				    sChannelType = m_jJob.getChannelType();
				    logger.info("#sChannelType : " + sChannelType);
					
					// Sybase의 경우 대상자 쿼리 끝에 붙은 SQL 옵션을 제거
					if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
					    // The Sybase option appended by getTargetDbInfo is removed so the new
					    // conditions go before it; it is appended again once the query is rebuilt.
					    // replaceAll treats the trimmed option text as a regular expression.
					    m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(), " ");
					}
					
					// 동적대상자인 경우 WHERE 마지막 부분 고려 
					if(m_bTargetDynamic) 
					    m_sTargetQuery = m_sTargetQuery.substring(0, m_sTargetQuery.indexOf("WHERE"));
					
					// 필드매칭 재설정으로 검색 키값을 추출
					sbTargetQuery = new StringBuffer(m_sTargetQuery);
					
					//Campaign과 lbs( eCare ) interface인 경우
					if(m_jJob.getInterface()) {
	                    
                        // The channel code becomes the column prefix used below: M→EMAIL, S→SMS,
                        // F→FAX, T→MMS. Any other code leaves sChannelName null, so
                        // _SRC_RESULT_SEQ may only be supplied with one of these four codes.
                        if			( sChannelType.equals("M") )	 sChannelName = "EMAIL";
						else if ( sChannelType.equals("S") )		 sChannelName = "SMS";
						else if ( sChannelType.equals("F") )		 sChannelName = "FAX";
						else if ( sChannelType.equals("T") )		 sChannelName = "MMS";
						
                        sbTargetQuery.append( "WHERE I.REQDT = T.REQDT AND I.SVCGRPCD = T.SVCGRPCD AND I.SNDSEQ = T.SNDSEQ " );
						// For example, _SRC_RESULT_SEQ " 1234 " with channel M appends " AND
						// I.EMAIL_RESULT_SEQ = 1234". parseLong rejects non-numeric text with
						// NumberFormatException, which fails the job.
						if ( m_jJob.getArg("_SRC_RESULT_SEQ") != null ) {
							sbTargetQuery.append( " AND I." );
							sbTargetQuery.append( sChannelName.trim() );
							sbTargetQuery.append( "_RESULT_SEQ = " );
							sbTargetQuery.append( Long.parseLong( m_jJob.getArg("_SRC_RESULT_SEQ").trim() ) );
						}
						
						if ( m_jJob.getArg( "_CUSACTNO" ) == null ) {
						    // _CUSKEY must be present. Its comma-separated values become a quoted
						    // IN list, with single quotes doubled first; for example "A01,B'02"
						    // becomes IN ('A01','B''02'). Spaces around commas stay inside the
						    // values.
						    sbTargetQuery.append( " AND T.CUSCIF IN ('" );
							sbTargetQuery.append( m_jJob.getArg( "_CUSKEY" ).replaceAll("'","''").replaceAll(",","','") );
							sbTargetQuery.append( "') " );							
						} else {
						    // When account numbers are supplied, a row must match both lists, each
						    // escaped the same way.
						    sbTargetQuery.append( " AND T.CUSCIF IN ('" );
							sbTargetQuery.append( m_jJob.getArg( "_CUSKEY" ).replaceAll("'","''").replaceAll(",","','") );
							sbTargetQuery.append( "') " );
							sbTargetQuery.append( " AND T.CUSACTNO IN ('" );
							sbTargetQuery.append( m_jJob.getArg( "_CUSACTNO" ).replaceAll("'","''").replaceAll(",","','") );
							sbTargetQuery.append( "') " );
						}
					} else { 
					//Interface캠페인이 아닌 일반 캠페인
						
						/* get key field */
						sKeyColumn = Util.getKeyFieldBySemantic( con, m_jJob );
						logger.info("* sKeyColumn : " +sKeyColumn);

						// The condition is joined with " AND ", so the stored query must already
						// have a WHERE clause at this point. The key column name comes from
						// Util.getKeyFieldBySemantic as it is.
						sbTargetQuery.append(" AND " + sKeyColumn + " IN ('");
						
						sbTargetQuery.append(m_jJob.getArg("_CUSKEY").replaceAll("'","''").replaceAll(",","','"));
						sbTargetQuery.append("') ");

					}
					
					// The Sybase option goes back at the very end, after the appended conditions.
					m_sTargetQuery = sbTargetQuery.toString();			    				    
					if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
					    m_sTargetQuery +=Config.getSqlOption0();
					}
					logger.info(" - [edit] Campaign I/F resend target query : "+ m_sTargetQuery);
				} 
				else if (m_jJob.getInterface() && m_jJob.getClient().equals("EM")) {
					
					// Sybase의 경우 대상자 쿼리 끝에 붙은 SQL 옵션을 제거
					if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
					    // Here the option is replaced with an empty string rather than a space.
					    m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(),"");
					}
					
					sbTargetQuery = new StringBuffer(m_sTargetQuery);

					logger.info(" m_jJob.getMsgKey() : " + m_jJob.getMsgKey());
					// The message key must be comma-separated integers with optional spaces. For
					// example, "12, 34" passes and appends " AND I.SEQNO IN (12, 34) ", while
					// "12;34" throws "invalid message key". An empty or null key adds no
					// condition.
					if(m_jJob.getMsgKey() != null && !m_jJob.getMsgKey().equals("")) {
						if(!m_jJob.getMsgKey().matches("\\s*\\d+\\s*(,\\s*\\d+\\s*)*"))
							throw new Exception("invalid message key : " + m_jJob.getMsgKey());
						sbTargetQuery.append( " AND I.SEQNO IN (" );
						//msgKey(SEQNO)는 따옴표 없이 IN 절에 들어간다
						sbTargetQuery.append( m_jJob.getMsgKey());
						sbTargetQuery.append(") ");
					}
					m_sTargetQuery = sbTargetQuery.toString();

					if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
					    m_sTargetQuery +=Config.getSqlOption0();
					}
					logger.info(" - [edit] target query : "+ m_sTargetQuery);
				}
			} else {
				logger.info(" - no target query");
			}
			
			// Error occurred when target database info not found.
			if(!bSegment) {
				// The -1 is checked only after the branches above, which run only when bSegment is
				// true.
				return -1;
			}

			// The test-send setup finds which column holds the channel address and loads the test
			// users that replace it in writeListFile.
			if (!m_bRealSend) { //테스트 발송인 경우
				// get index of e-mail field from target query
				sTmp = getFieldeSeq();
				// The error label maps M to "email", S to "sms" and every other channel code to
				// "fax".
				if (sTmp == null) {
					throw new Exception(
							(m_jJob.getChannelType().equals("M")
								?"email"
								:m_jJob.getChannelType().equals("S")?"sms":"fax"
							) + " field not specified in table NVSEMANTIC (segment_no="
							+ m_jJob.getSegmentNo() + ")");
				}
				try {
				    if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " convert string to integer");
				
					// The index is a 1-based column position: writeListFile compares it with
					// column indexes 1 through the column count.
					m_iChannelFieldIndex = Integer.parseInt(sTmp);
				} catch (Exception e) {
					throw new Exception("invalid field index : " + sTmp);
				}
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " ChannelFieldIndex : " + m_iChannelFieldIndex);
				logger.info(" - " + (m_jJob.getChannelType().equals("M")?"email":m_jJob.getChannelType().equals("S")?"sms":"fax")+ " field index : " + m_iChannelFieldIndex);

				// Traditional mode reads test users by the job's user id. The other mode reads
				// them by campaign number, with type "C" for EM jobs and "E" otherwise, and it
				// also passes the target database kind. An empty or null result fails the job in
				// either mode.
				if (Config.isTraditionalTestuserSelectMode()) {
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " getTestUsers(con,"+m_jJob.getUserId()+",<m_jJob.getChannelType()>)");
					m_saTestUser = Util.getTestUsers(con, m_jJob.getUserId(), m_jJob.getChannelType());
					if (m_saTestUser == null || m_saTestUser.length == 0) {
						throw new Exception("test user not registered in table NVTESTUSER (user_id=" + m_jJob.getUserId() + ")");
					}
				} else {
					String sCampaignType = m_bEM ?"C":"E";
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " getTestUsers2(con,"+m_jJob.getNo()+","+sCampaignType+",<m_jJob.getChannelType()>)");
					m_saTestUser = Util.getTestUsers2(con, m_jJob.getNo(), sCampaignType, m_jJob.getChannelType(), m_sTargetDbKind);
					if (m_saTestUser == null || m_saTestUser.length == 0) {
						throw new Exception(
							"test user not registered in view V_NVTESTUSER (campaign_no=" 
							+ m_jJob.getNo() + ", campaign_type="+sCampaignType+")");
					}
					sCampaignType = null;
				}
				logger.info(" - test users :");
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " TestUsers :");
				for (int i = 0; i < m_saTestUser.length; i++) {
					// Only indexes 0, 1000, 2000 and so on are logged, so a list of 2500 users
					// logs three entries.
					if (i % 1000 == 0) { // 1000명 단위로 로그에 저장함.
						logger.info("   " + m_saTestUser[i]);
						if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  " + m_saTestUser[i] );
					}
				}
			}
		} finally {
			try {
				if (con != null) {
				    if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " free connection");
					// Errors while freeing the connection are swallowed so that they do not hide
					// an exception from the try block.
					Connector.freeConnection(con);
				}
			} catch (Exception e) {}
			sTmp = null;
		}
		
		// The list file is written only after the repository connection is freed; a failure there
		// propagates to run() while iStep is still 1.
		int iCnt = writeListFile();
		return iCnt;
	}
    
	/**
	 * 선행 작업을 수행한다.
	 * 대상 캠페인 정보와 작업 정보(시작시간, 분할작업여부 등)를 설정한다.
	 * (설정한 정보는 모두 M_JJOB에 저장한다.)
     * 작업 상태를 업데이트 한다.
	 * @throws Exception
	 */
	public void preprocess() throws Exception {

		iConnection con = null;
		Date dDate = null;
		String sStartDt = null;
		String sStartTm = null;
		try {
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_sId + "- preprocess");

			//user id가 없으면 추가 작업 정보를 DB에서 가져온다
			if (m_jJob.getUserId() == null) {
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " preprocess:get connection");
				// Campaign or ecare details are read from the database only when the job arrived
				// without a user id; a false result means no matching row and fails the job.
				con = Connector.getConnection();
				boolean bGetInfo = getAdditionalJobInfoFromDb(con);
				if (!bGetInfo) {
					if(m_jJob.getClient().equals("EM"))
					    throw new Exception("campaign_no or handler or template not exists (campaign_no=" + m_jJob.getNo() + ")");
					else
					    throw new Exception("ecare_no or handler or template not exists or ecare_sts is 'P' (ecare_no=" + m_jJob.getNo() + ")");
				}
			}

			// Get the start time of the sending.
			if (!m_bSchedule) {
				// One Date supplies both values, so the date and time always describe the same
				// instant; for example, a time of 9:05:07 becomes "090507".
				dDate = new Date();
				sStartDt = DateUtil.dateToString("yyyyMMdd", dDate);
				sStartTm = DateUtil.dateToString("HHmmss", dDate);
				
				// The connection opened for the job-info lookup is reused if there is one.
				if (con == null) con = Connector.getConnection();
				// A recovered job updates its existing result row. If the update touches 0 rows, a
				// new row is inserted, so either path leaves one start row.
				if (!m_jJob.isRecover()) { //새로운 작업이면.
					Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
				} else { //복구 작업이면.
					int cnt = Util.updateNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
					if(cnt==0) Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
				}
			}
		} catch (Exception ex) {
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_jJob.getResultSeq() + "- preprocess error");
			logger.error(ex.toString(), ex);
			// The rethrow sends the error to run()'s catch block, where iStep is still 0 and the
			// stage is logged as MAKE_TARGET.
			throw ex;
		} finally {
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_jJob.getResultSeq() + "- preprocess end");
			try {
				if (con != null) {
				    if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_jJob.getResultSeq() + "preprocess:free connection");
					Connector.freeConnection(con);
				}
			} catch (Exception e) {}
			dDate = null;
			sStartDt = null;
			sStartTm = null;
		}
	}
    
	/**
	 * 작업 대상 리스트파일을 생성한다.
	 * @return
	 * 		리스트파일에 쓴 대상자수;  
	 * 		에러일 경우에는 Exception
	 * @throws Exception
	 */
	public int writeListFile() throws Exception {

		// The test row limit is used twice: for setRowCount on the statement and for the line cap
		// in the test-send loop.
		final int iTestMailNo=Config.getTestMailNo();

		iConnection conTarget = null; //get target connection
		iConnection con = null;
		iStatement stmt = null;
		iResultSet rs = null;
		int iKeyFieldIndex = 0;
		ResultSetMetaData rsmd = null;
		StringBuffer sbTmp = null;
		String sTmp = null;
		// Every list line carries this same code in its second column.
		String sRejectCd = "701"; //Reject Code가 필요없는 Element임
		String sFields = null;
		String sTmpEmail = null;
		FileWriter fw = null;
		PrintWriter pw = null;
	    String columName = "";

		Hashtable hFilterList = null;
		
		try {
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " writeListFile");
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  get target db connection : "+ m_sTargetDbSeq);
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "Connector.getConnection(1) start");
			
			// The target connection, chosen by the segment's DBINFO_SEQ, runs the target query.
			// The repository connection is used only for the divide-status update.
			conTarget = Connector.getConnection(m_sTargetDbSeq);

		    con = Connector.getConnection();
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "Connector.getConnection(1) end");
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  createStatement");
			// 1004 and 1008 are the JDBC constants for a scroll-insensitive, updatable result set.
			// The cursor must be scrollable and updatable for deleteRow, firstRow and absolute
			// below.
			stmt = conTarget.createStatement(1004,1008);
			// The row cap set for test sends is removed again in the finally block by
			// resetRowCount before the statement closes.
			if(!m_bRealSend) setRowCount(iTestMailNo, stmt); //테스트 발송이면, 고정된 수만큼만 대상자 추출한다.
			logger.info(" - execute target query...");
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery : "+ m_sTargetQuery);
			rs = stmt.executeQuery(m_sTargetQuery);
      		if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getMetaData()");
			rsmd = rs.getMetaData();
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getColumnCount()");
			int iColCnt = rsmd.getColumnCount();
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  ColumnCount : "+ iColCnt);
			// The header line from getMetaData is the first line of the file; every line after it
			// describes one target.
			sFields = getMetaData(iColCnt, rsmd);
			sbTmp = null;

			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  Fields : "+ sFields);
			// write list file
			logger.info(" - write list file...");
			// The file is truncated (append is false), and the PrintWriter flushes on each
			// println.
			m_sListFile = getListFileName();
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  ListFile : "+ m_sListFile);
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  construct FileWriter");
			fw = new FileWriter(m_sListFile, false);
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  construct PrintWriter");
			pw = new PrintWriter(fw, true);
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  write fields");

			/* 리스트 파일에는 필드 헤더 다음에 대상자 한 명당 한 줄씩 탭으로 구분된 필드를 기록함 */
			
			pw.println(sFields);
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + sFields);
			int iTargetCnt = 0;

			/************************************
			* 재발송, 하나의 리스트를 두번다루는 것으로
 	        * List에 담겨져있는 진짜 대상자와 실제 DB에서 오는 대상자
			*************************************/ 
			if(m_isReSend) {
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + sFields);
				// Resend filtering deletes from the updatable result set every row whose
				// key-column value is not a key of this table, so the writing loops see only the
				// listed targets.
				hFilterList = getFilterRecord();
				logger.info(" # hFilterList.isEmpty() : "+ hFilterList.isEmpty());

				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " m_jJob.getArg(\"_KEY_FIELD_SEQ\")");
				sTmp = m_jJob.getArg("_KEY_FIELD_SEQ");
				try {
				    if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " convert string to integer");
					// _KEY_FIELD_SEQ was stored by getTargetDbInfo from the NVSEMANTIC row with
					// key "K". A missing or non-numeric value fails with "invalid key field
					// index".
					iKeyFieldIndex = Integer.parseInt(sTmp);
				} catch (Exception e) {
					throw new Exception("invalid key field index : " + sTmp);
				}
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " KeyFieldIndex : "+ iKeyFieldIndex);
				logger.info(" - key field index : " + iKeyFieldIndex);

				//실제 target과 List의 MSG_KEY의 Filtering을 통해 최종 Target추출
			    while(rs.next()){
					logger.info(" -[iKeyFieldIndex] rs.getString2("+iKeyFieldIndex+") : "+rs.getString2(iKeyFieldIndex));
					// The lookup uses the value as returned, without trimming, so table keys must
					// match the raw column text.
					if ( !hFilterList.containsKey( rs.getString2( iKeyFieldIndex ))){
						rs.deleteRow();
					}
				}
				
				// The cursor is repositioned by firstRow after the filtering pass, before the
				// writing loops read rows with next().
				boolean flag = rs.firstRow();
				logger.info(" - resend filtering finish... " + flag);
			}

			/*****************************************
			 * DIVIDE JOB SEQ, COUNT 를 받아서, 해당 sequence 만큼만 대상자를 추출함
			 *****************************************/
			int iDivideJobCnt = -1;
			// -1 stays in place for jobs that are not divided, and the divide-status code below
			// only runs for divided jobs.
			int iDivideJobSeq = -1;
			
			//real, test Send 일 경우 고려
			if(m_bRealSend) {
				logger.info("* RejectList Make Start : "+DateUtil.dateToString("yyyy-MM-dd HH:mm:ss",new Date()));
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  write records... (RealSend)");

					// A divided job writes one slice. With a count of 500 and sequence 2,
					// absolute(1000) places the cursor on row 1000, so next() starts at row 1001
					// and the loop stops after 500 lines (rows 1001–1500). Sequence 0 leaves the
					// cursor unmoved and starts at row 1.
					if(m_jJob.isDivideJob()) {
					    iDivideJobCnt = Integer.parseInt(m_jJob.getArg("_DIVIDE_JOB_CNT"));
						iDivideJobSeq = Integer.parseInt(m_jJob.getArg("_DIVIDE_SEND_SEQ"));
						logger.info(" *** iDivideJobCnt: " + iDivideJobCnt);
						logger.info(" *** iDivideJobSeq: " + iDivideJobSeq);
						
						//분할 순번과 건수의 곱이 0 이면 이동하지 않음
						if( iDivideJobSeq*iDivideJobCnt != 0 )
						    rs.absolute( iDivideJobSeq * iDivideJobCnt );
					}
			
				// Index 0 writes the running line number and the reject code; indexes 1 through
				// the column count write the columns. For example, the third target with two
				// columns gives "3\t701\tv1\tv2".
				while(rs.next()){
					for(int i = 0; i <= iColCnt; i++){
						if(i == 0) {
							sTmp = String.valueOf(iTargetCnt+1);
							pw.print(sTmp);
							pw.print("\t");
							pw.print(sRejectCd);
							pw.print("\t");

						}
						else {
							// Only a column named TEXT (any case) keeps its surrounding spaces;
							// every other value is trimmed.
							columName = rsmd.getColumnName(i).toUpperCase();

							if(columName.equals("TEXT")){
								sTmp = rs.getString2(i);
							}
							else{
								sTmp = rs.getString2(i).trim();
							}
							// Every value, including the TEXT column, goes through
							// Util.revisionValue before it is written.
							sTmp = Util.revisionValue(sTmp);
							if (i == iColCnt)
								pw.println(sTmp);
							else {
								pw.print(sTmp);
								pw.print("\t");
							}
							// When the trace is on, every column of each 1000th target (counts 0,
							// 1000, …) is logged, not only one value.
							if(iTargetCnt % 1000 == 0) {
								if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "(" + iTargetCnt + ") " + sTmp);
							}
							sbTmp = null;
						}
					}

					iTargetCnt++;

					// 분할 작업이면 분할 건수만큼만 기록함
					if(m_jJob.isDivideJob() ) {
						// The slice stops exactly at the divide count; any remaining rows stay for
						// the check below.
						if(iTargetCnt == iDivideJobCnt)
						    break;
					}
				}
				logger.info("* RejectList Make End : "+DateUtil.dateToString("yyyy-MM-dd HH:mm:ss",new Date()));
			} else {
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  write records... (TestSend)");
				// An index beyond the column count would never be substituted, so the test send
				// refuses it.
				if(m_iChannelFieldIndex > iColCnt) {
					throw new Exception("invalid field index '" + m_iChannelFieldIndex + "', which is bigger than target column count '" + iColCnt + "'");
				}

				// 대상자 한 건마다 테스트 사용자 수만큼 채널 필드를 바꿔서 기록함
				while (rs.next()) {
					// Each target row is written once per test user, with the channel column
					// replaced by that user's address. iTargetCnt therefore counts lines, not
					// rows.
					for (int i = 0; i < m_saTestUser.length; ++i) {
						for(int h = 0; h <= iColCnt; h++) {

							if( h == 0 ) {
								sTmp = String.valueOf( iTargetCnt + 1);
								pw.print(sTmp);
								pw.print("\t");
								pw.print(sRejectCd);
								pw.print("\t");
							} else {
							    if(h == m_iChannelFieldIndex)
							        sTmp = m_saTestUser[i];
								else {
								    columName = rsmd.getColumnName(h).toUpperCase();

									if(columName.equals("TEXT")){
										sTmp = rs.getString2(h);
									} else {
									    sTmp = rs.getString2(h).trim();
									}
								}
							    
							    sTmp = Util.revisionValue(sTmp);
								
								if (h == iColCnt) {
								    pw.println(sTmp);
								} else {
								    pw.print( sTmp );
									pw.print("\t");
								}
							}
						}
					    ++iTargetCnt;
					}
					if (iTargetCnt >= iTestMailNo * m_saTestUser.length) {
					    break;
					}
				}
			}
			
			/**
			 * 분할 작업인 경우 남은 대상자가 있으면 LW, 없으면 LE 로 분할 상태를 갱신함.
			 * */

			if(m_jJob.isDivideJob()  ) {
				logger.info("... Divide Job ....");
				logger.info(" target count: " + iTargetCnt );
				logger.info(" divide count: " + iDivideJobCnt );
				// rs.next() looks for a row after the slice. For example, with a count of 500 and
				// sequence 2, if 500 lines were written and row 1501 exists, sequence 3 gets "LW";
				// otherwise it gets "LE".
				if( rs.next() && iTargetCnt >= iDivideJobCnt   ) {
				    Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LW", iDivideJobSeq + 1, m_jJob.getNo() );
				} else { 
					Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LE", iDivideJobSeq + 1, m_jJob.getNo() );
				}
			}
			 
			 
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  " + iTargetCnt + " line(s) written");
			logger.info(" - " + iTargetCnt + " line(s) written");

			// The value returned here becomes m_iTargetCount in run().
			return iTargetCnt;

		} finally {

			try { if(rs != null) {if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");rs.close(); } } catch (Exception e) {}
			// The test row cap is reset before the statement closes, while the statement is still
			// open.
			if(stmt != null && !m_bRealSend) resetRowCount(stmt);
			try { if(stmt!= null) {if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  stmt.close()"); stmt.close(); } } catch (Exception e) {}

			try { if(conTarget != null) {if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  free target db connection"); Connector.freeConnection( m_sTargetDbSeq, conTarget ); } } catch (Exception e) {}
			
			try { if(con != null) {if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  free target db connection");Connector.freeConnection( con ); } } catch (Exception e) {}

			rs = null;
			stmt = null;

			try { if(pw != null) {if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  close PrintWriter");pw.close(); } } catch (Exception e) {}
			try { if(fw != null) {if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  close FileWriter");fw.close(); } } catch (Exception e) {}

			pw = null;
			fw = null;
			rsmd = null;
			sbTmp = null;
			sTmp = null;
			sFields = null;
			
			// Because this check sits in the finally block, lbsJobfinish runs for real, non-resend
			// EC interface jobs even when writing the list failed.
			if	( 
				  "R".equals(m_jJob.getSendMode()) && !m_jJob.isResend() &&
				  m_jJob.getInterface() && m_jJob.getClient().equals("EC") ){
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " Job finish update Start!");
				lbsJobfinish();
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " Job finish update end!");
			}
		}
	}
	
	/**
	 * Reads one campaign row (client EM) or ecare row (other clients, excluding ecare status 'P')
	 * and copies its 14 columns into the job: handler, template, segment number, name, user id,
	 * class, channel type and argument values. It returns false when no row matches and rethrows
	 * SQLException after logging it.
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
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName() + " getAdditionalJobInfoFromDb");
			sDbServer = Config.getDbServer();
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName() + "  getAdditionalJobInfoFromDb:iMAS db : "+ sDbServer);
			// Only a Sybase repository takes this path. It raises the text size with "set
			// textsize" first so that long handler and template text is returned, then runs a
			// plain statement with the job number placed in the SQL.
			if (sDbServer.equalsIgnoreCase("SYBASE")) {
			    if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  createStatement");
				stmt = _con.createStatement();
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  execute : set textsize 2000000");
				stmt.execute("set textsize 2000000");
				if(m_jJob.getClient().equals("EM"))
				    sQuery =  "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=" + m_jJob.getNo();

				else
				    sQuery =  "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO=" + m_jJob.getNo() + " and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
				// The configured SQL option is added to the end of the Sybase query.
				sQuery += Config.getSqlOption0();
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:executeQuery() : "+ sQuery);
				rs = stmt.executeQuery(sQuery);
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:rs.next()");
				if (rs.next()) {
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  fetch columns");

					sTmp = rs.getString2(1).trim();
					m_jJob.setHandler(sTmp); 
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  handler fetched");
					sTmp = null;
					
					sTmp = rs.getString2(2).trim();
					m_jJob.setTemplate(sTmp); 
					sTmp = null;
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  template fetched");

					sTmp = rs.getString2(3).trim();
					// An empty segment column becomes segment 0 instead of a parse error.
					if (sTmp.length() > 0) m_jJob.setSegmentNo(Integer.parseInt(sTmp));
					else m_jJob.setSegmentNo(0);
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  segment no : "+ m_jJob.getSegmentNo());

					sTmp = rs.getString2(4).trim();
					try {
						// When DB encoding is configured, the name is re-encoded through that
						// charset's bytes and decoded with the platform default; any conversion
						// error leaves the original text.
						if (Config.useDbEncoding()) sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
					} catch (Exception e) {}
					m_jJob.setName(sTmp);
					sTmp = null;
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  campaign(ecare) name : "+ m_jJob.getName());

					sTmp = rs.getString2(5).trim();
					try {
						if (Config.useDbEncoding()) sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
					} catch (Exception e) {}
					m_jJob.setUserId(sTmp);
					sTmp = null;
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  user id : "+ m_jJob.getUserId());

					sJobClass=rs.getString2(6).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  campaign(ecare) class : "+ sJobClass);
					// The class is normalized: "A" in any case stays "A", and anything else
					// becomes "I".
					m_jJob.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" : "I");

					sChannelType=rs.getString2(7).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  channel type : "+ sChannelType);
					// The channel is normalized to T, F or M (any case), and any other value
					// becomes "S"; for example, "m" gives "M" and "X" gives "S".
					m_jJob.setChannelType(sChannelType.equalsIgnoreCase("T") ? "T":sChannelType.equalsIgnoreCase("F") ? "F":sChannelType.equalsIgnoreCase("M") ? "M":"S");

					sRetmailReceiver=rs.getString2(8).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  retmail receiver : " + sRetmailReceiver);
					m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);

					sTmp=rs.getString2(9).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  sender name : "+ sTmp);
					m_jJob.setArg("_SENDER_NM", sTmp);

					sSenderEmail=rs.getString2(10).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  sender email  : "+ sSenderEmail);
					m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);

					sSenderTel=rs.getString2(11).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  sender tel : "+ sSenderTel);
					m_jJob.setArg("_SENDER_TEL", sSenderTel);

					sReceiverNm=rs.getString2(12).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  receiver nm : "+ sReceiverNm);
					m_jJob.setArg("_RECEIVER_NM", sReceiverNm);	
					
					sRetryCnt=rs.getString2(13).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  retry cnt : "+ sRetryCnt);
					m_jJob.setArg("_RETRY_CNT", sRetryCnt);	

					sReceiveConfirm=rs.getString2(14).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  receiveconfirm : "+ sReceiveConfirm);
					// Column 14 is CAMPAIGN_TYPE in both queries, and it is stored under the
					// _RECE_CON argument.
					m_jJob.setArg("_RECE_CON", sReceiveConfirm);

				} else {
					return false;
				}
			} else {
			    // Other database servers bind the job number through a prepared statement; the
			    // query text is the same as in the Sybase branch.
			    String sCampaignSql;
			    if(m_jJob.getClient().equals("EM"))
			    	sCampaignSql = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=?";
		
				else
				    sCampaignSql = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO and (C.ECARE_NO=? and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";

				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName() + "  getAdditionalJobInfoFromDb:prepareStatement : "+ sCampaignSql);
				pstmt = _con.prepareStatement(sCampaignSql);
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName() + "  getAdditionalJobInfoFromDb:setInt(1,"+m_jJob.getNo()+")");
				pstmt.setInt(1, m_jJob.getNo());
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName() + "  getAdditionalJobInfoFromDb:executeQuery()");
				rs = pstmt.executeQuery();
				
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName() + "  getAdditionalJobInfoFromDb:rs.next()");
				if (rs.next()) {
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName() + "  getAdditionalJobInfoFromDb:fetch columns");
					// In AsciiStream mode the handler and template are read as long strings, and
					// null becomes an empty string. The other mode trims them from getString2.
					if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
					    if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:rs.getLongString(1,\"AsciiStream\")");
						
						sHandler = rs.getLongString(1, "AsciiStream");
					    if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:handler fetched");
						
						if (sHandler == null){
							sHandler = new String("");
							if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  handler is null. replaced into zero-length string");
						}
					    if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:rs.getLongString(2,\"AsciiStream\")");
						
						sTemplate = rs.getLongString(2, "AsciiStream");
					    if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:template fetched");
						
						if (sTemplate == null){
							sTemplate = new String("");
							if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  template is null. replaced into zero-length string");
						}
					} else {
						sHandler = rs.getString2(1).trim();
					    if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName() + "  getAdditionalJobInfoFromDb:handler fetched");
						
						sTemplate = rs.getString2(2).trim();
					    if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName() + "  getAdditionalJobInfoFromDb:template fetched");

					}
					m_jJob.setHandler( sHandler );
					m_jJob.setTemplate( sTemplate );
					
					sTmp = rs.getString2(3).trim();
					if(sTmp.length() > 0) m_jJob.setSegmentNo(Integer.parseInt(sTmp));
					else m_jJob.setSegmentNo(0);

					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName() + "  getAdditionalJobInfoFromDb:segment no : "+ m_jJob.getSegmentNo());

					// Unlike the Sybase branch, this branch applies no DB-encoding conversion to
					// the name or user id.
					m_jJob.setName(rs.getString2(4).trim());
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:campaign(ecare) name : "+ m_jJob.getName());

					m_jJob.setUserId(rs.getString2(5).trim());
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:user id : "+ m_jJob.getUserId());

					sJobClass=rs.getString2(6).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:campaign(ecare) class : "+ sJobClass);
					m_jJob.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" : "I");

					sChannelType=rs.getString2(7).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:channel type : "+ sChannelType);
					m_jJob.setChannelType(sChannelType.equalsIgnoreCase("T") ? "T":sChannelType.equalsIgnoreCase("F") ? "F":sChannelType.equalsIgnoreCase("M") ? "M":"S");

					sRetmailReceiver=rs.getString2(8).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:retmail receiver : " + sRetmailReceiver);
					m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);

					sSenderNm=rs.getString2(9).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:sender name : "+ sSenderNm);
					m_jJob.setArg("_SENDER_NM", sSenderNm);

					sSenderEmail=rs.getString2(10).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:sender email  : "+ sSenderEmail);
					m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);

					sSenderTel=rs.getString2(11).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:sender tel : "+ sSenderTel);
					m_jJob.setArg("_SENDER_TEL", sSenderTel);

					sReceiverNm=rs.getString2(12).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:receiver nm : "+ sReceiverNm);
					m_jJob.setArg("_RECEIVER_NM", sReceiverNm);	
					
					sRetryCnt=rs.getString2(13).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:retry cnt : "+ sRetryCnt);
					m_jJob.setArg("_RETRY_CNT", sRetryCnt);	

					sReceiveConfirm=rs.getString2(14).trim();
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getAdditionalJobInfoFromDb:receiveconfirm : "+ sReceiveConfirm);
					m_jJob.setArg("_RECE_CON", sReceiveConfirm);

				} else {
					return false;
				}
			}
		} catch (SQLException ex) {
			
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "getAdditionalJobInfoFromDb error occurred");
			logger.error(ex.toString(), ex);
			throw ex;
		} finally {
			try { if (rs != null) {if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName() + "  getAdditionalJobInfoFromDb:rs.close()");rs.close(); } } catch (Exception e) {}
			try { if (stmt != null) {if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName() + "  getAdditionalJobInfoFromDb:stmt.close()");stmt.close(); } } catch (Exception e) {}
			try { if (pstmt != null) {if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + getName() + "  getAdditionalJobInfoFromDb:pstmt.close()");pstmt.close(); } } catch (Exception e) {}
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
		// true is reached only when a row was found and copied, since both empty-result paths
		// return false inside the try block.
		return true;
	}

	/**
	 * Builds m_sTargetQuery for the job's segment and stores the target database sequence and
	 * kind. It returns false when the segment row is missing or the assembled query is empty. It
	 * then records the NVSEMANTIC field positions as job arguments and throws SQLException if the
	 * key, name or every channel field is missing.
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
		boolean isRetSend = false;
		try {
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " getTargetDbInfo");
			// Dynamic-target mode also selects DYNAMIC_YN as column 6; otherwise m_bTargetDynamic
			// keeps its earlier value.
			if (Config.useDynamicTargetMode()) {
				sQuery =  "select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND, A.DYNAMIC_YN from NVSEGMENT A, NVDBINFO B where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=? ";
			} else {
				sQuery =  "select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND from NVSEGMENT A, NVDBINFO B where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=? ";
			}
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  prepareStatement : "+ sQuery);
			pstmt = _con.prepareStatement(sQuery);
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  setInt(1,"+m_jJob.getSegmentNo()+")");
			pstmt.setInt(1, m_jJob.getSegmentNo());
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery()");
			rs = pstmt.executeQuery();
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.next()");
			if (rs.next()) {

				m_sTargetDbSeq=rs.getString2(1).trim();
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  TargetDbSeq : "+ m_sTargetDbSeq);

				sSqlHead=rs.getString2(2).trim();
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  SqlHead : "+ sSqlHead);

				sSqlBody=rs.getString2(3).trim();
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  SqlBody : "+ sSqlBody);

				sSqlTail=rs.getString2(4).trim();
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  SqlTail : "+ sSqlTail);

				m_sTargetDbKind=rs.getString2(5).trim();
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  TargetDbKind : "+ m_sTargetDbKind);
				if (Config.useDynamicTargetMode()) {
					// Only "Y" marks a dynamic segment, which makes makeTarget cut the query at
					// its WHERE during an EM resend.
					m_bTargetDynamic = "Y".equals(rs.getString2(6).trim());
					if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  TargetStatic : "+ m_bTargetDynamic);
				}

				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  parenthesizeAfterWhere()");
				// Only the body goes through parenthesizeAfterWhere; the head and tail are used as
				// stored.
				sSqlBody = parenthesizeAfterWhere(sSqlBody);
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  SqlBody(modified) : "+ sSqlBody);
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
				// The first statement is closed here so that pstmt and rs can be reused for the
				// later queries.
				rs.close();
				rs = null;
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");
				pstmt.close();
				pstmt = null;

				// The returned value only chooses DISTINCT. Whether the head is rewritten at all
				// depends on the field m_isReSend.
				isRetSend = isReSend(_con);
				
				//재발송이라면 중복 제거 여부에 따라 SELECT 절을 다시 조합한다
				if(m_isReSend){
				// The head's first 6 characters are taken as the SELECT keyword, and character 6
				// is skipped. For example, "select A.EMAIL, A.NAME" becomes "select DISTINCT
				// A.EMAIL, A.NAME". A head shorter than 7 characters throws
				// StringIndexOutOfBoundsException.
				String tmpSelect = sSqlHead.substring(0,6);
				logger.info("재발송 쿼리 select : " + tmpSelect);

				String tmpAfterSelect = sSqlHead.substring(7);
				logger.info("재발송 쿼리 이후 절 tmpAfterSelect : " + tmpAfterSelect);

				if(isRetSend){
					sSqlHead = tmpSelect+" DISTINCT "+tmpAfterSelect;
				}
				else{
					sSqlHead = tmpSelect+" "+tmpAfterSelect;
				}
				logger.info("재발송 전체 쿼리 sSqlHead : " + sSqlHead);
				}
				
				// The segment rule text is added right after the body.
				sSegmentRule = getSegmentRule(_con);

				// Both strings stay empty in this method, so in the assembled query they add only
				// spaces.
				sFromSql = "";
				sWhereSql = "";
				if (m_bEM) {
				    // isMultidimensional runs for every EM job. The tracking lookup runs only when
				    // isWhere is set, and parentNo must then be numeric. isLink is set to true
				    // when the parent campaign has a tracking link condition of 'Y', and it is
				    // never reset here.
				    String parentNo =isMultidimensional(_con);
					if (isWhere) {
					    String temp2 =
							"select A.TRACKING_YN from NVLINKCONDITION A, NVSCHEDULE B, NVCAMPAIGN C "+
							" where A.SCENARIO_NO=B.SCENARIO_NO AND A.SCHEDULE_SEQ=B.SCHEDULE_SEQ AND B.SUPRACAMPAIGN_NO=C.CAMPAIGN_NO AND A.TRACKING_YN='Y' AND C.CAMPAIGN_NO=?";

						if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + temp2);
						pstmt = _con.prepareStatement(temp2);
						if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  setInt(1,"+parentNo+")");
						pstmt.setInt(1, Integer.parseInt(parentNo));
						if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery()");
						rs = pstmt.executeQuery();
						
						if (rs.next()) isLink = true;
						if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
						rs.close();
						rs =null;
						if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");
						pstmt.close();
						pstmt =null;
					}
				}
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   FromSql : "+ sFromSql);
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   WhereSql(modified) : "+ sWhereSql);
				// The parts go in this order: head, from, body, segment rule, where, tail. There
				// is no space between the segment rule and the where text.
				m_sTargetQuery = new StringBuffer().append(sSqlHead).append(" ").append(sFromSql)
					.append(" ").append(sSqlBody).append(" ").append(sSegmentRule)
					.append(sWhereSql).append(" ").append(sSqlTail).toString();
				
				// Line breaks stored in the segment SQL become spaces, so the query and its log
				// line sit on one line.
				m_sTargetQuery = m_sTargetQuery.replace( '\r', ' ');
				m_sTargetQuery = m_sTargetQuery.replace( '\n', ' ');
				m_sTargetQuery = m_sTargetQuery.trim();
				
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  TargetQuery : "+ m_sTargetQuery);
                
				// error occurred when empty query.
				if (m_sTargetQuery.equals("")) return false;

				// The Sybase option added here is the one makeTarget removes and adds back around
				// its edits.
				if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
				    m_sTargetQuery +=Config.getSqlOption0();
					if (Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq()+ "] " + " TargetQuery(modified) : "+ m_sTargetQuery);
				}
			} else {
				// No segment row makes makeTarget return -1, and run() reports "target db info not
				// found".
				return false;
			}

			/* 
			 * NVSEMANTIC에서 각 필드 키에 해당하는 필드 번호를 가져와 작업 정보에 저장한다.
			 * */
			
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  prepateStatement : select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
			// FIELD_KEY codes map to arguments: K→_KEY_FIELD_SEQ, E→_EMAIL_FIELD_SEQ,
			// N→_NAME_FIELD_SEQ, S→_SMS_FIELD_SEQ, F→_FAX_FIELD_SEQ, T→_MMS_FIELD_SEQ. Other codes
			// are ignored, and a repeated code keeps the last row's value.
			pstmt = _con.prepareStatement("select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  setInt(1,"+m_jJob.getSegmentNo()+")");
			pstmt.setInt(1, m_jJob.getSegmentNo());
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery");
			rs = pstmt.executeQuery();

			boolean bKey, bEmail, bName, bSms, bFax, bMms;
			bKey = bEmail = bName = bSms = bFax = bMms = false;
			
			if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  while rs.next()");
			while (rs.next()) {
				sFieldKey=rs.getString2(1).trim();
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   FIELD_KEY : "+ sFieldKey);

				sFieldSeq=rs.getString2(2).trim();
				if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   FIELD_SEQ : "+ sFieldSeq);

				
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
					m_jJob.setArg("_SMS_FIELD_SEQ",sFieldSeq);
					bSms=true;
				} else if(sFieldKey.equals("F")) {
					m_jJob.setArg("_FAX_FIELD_SEQ",sFieldSeq);
					bFax=true;	
				}  else if(sFieldKey.equals("T")) {
					m_jJob.setArg("_MMS_FIELD_SEQ",sFieldSeq);
					bMms=true;	
				} 
				
			}
			// The segment needs a key field, a name field and at least one channel field;
			// otherwise the job fails with an SQLException naming what is missing.
			if (!bKey)
				throw new SQLException("key field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			if (!bEmail && !bSms && !bFax && !bMms)
				throw new SQLException("email or sms or fax or mms field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			if (!bName)
				throw new SQLException("name field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
		} finally {
			try { if (rs != null) {if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");rs.close(); } } catch (Exception e) {}
			try { if (pstmt != null) {if(Config.isTrace()) logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");pstmt.close(); } } catch (Exception e) {}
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
		return true;
	}
	/**
	 * Moves the channel status from 'LS' to 'LE' for this job's result sequence in the real-time,
	 * non-real-time or batch table chosen by the message type, then commits. Any other message
	 * type leaves the SQL empty. Errors are only logged, so this method never fails writeListFile.
	 */
	private void lbsJobfinish() {

		iConnection conn = null;
		iPreparedStatement pstmt = null;
		String sJobEndSql = "";
		String sChnnelType = null;
		
		// Util.searchChannelType supplies the column prefix placed before _STS and _RESULT_SEQ.
		sChnnelType = Util.searchChannelType(m_jJob.getChannelType());
		
		try {
			conn = Connector.getConnection();
			if( "REAL".equals(m_jJob.getMsgType()) ) {
				sJobEndSql = new StringBuilder("UPDATE UMS_SVC_REAL_INFO SET ").append(sChnnelType).append("_STS = 'LE' WHERE ").append(sChnnelType).append("_STS = 'LS' AND ").append(sChnnelType).append("_RESULT_SEQ = ? ").toString();
			} else if ( "NREAL".equals(m_jJob.getMsgType())) {
				sJobEndSql = new StringBuilder("UPDATE UMS_SVC_NREAL_INFO SET ").append(sChnnelType).append("_STS = 'LE' WHERE ").append(sChnnelType).append("_STS = 'LS' AND ").append(sChnnelType).append("_RESULT_SEQ = ? ").toString();
			} else if ( "BATCH".equals(m_jJob.getMsgType())) {
				sJobEndSql = new StringBuilder("UPDATE UMS_SVC_BATCH_INFO SET ").append(sChnnelType).append("_STS = 'LE' WHERE ").append(sChnnelType).append("_STS = 'LS' AND ").append(sChnnelType).append("_RESULT_SEQ = ? ").toString();
			}

			logger.info("sJobEndSql : " + sJobEndSql);
			logger.info(" m_jJob.getResultSeq() : " + m_jJob.getResultSeq());
			pstmt = conn.prepareStatement(sJobEndSql);
			pstmt.setLong(1, m_jJob.getResultSeq());
			int tmp = pstmt.executeUpdate();
			// The update is committed explicitly on this connection before it is freed.
			conn.commit();
			logger.info(" lbs status(" + tmp + ") update...");
			pstmt.close();
			pstmt = null;
			
		} catch (SQLException ex) {
			logger.error(ex.toString(), ex);
		} catch (Exception e) {
			logger.error(e.toString(), e);
		} finally {
			try { if(pstmt != null) pstmt.close(); } catch (Exception e) {}
			try { if(pstmt != null) pstmt.close(); } catch (Exception e) {}
			// The connection is returned even when the update or commit threw.
			try { if(conn != null) Connector.freeConnection(conn); } catch (Exception e) {}
		}
	}
}
