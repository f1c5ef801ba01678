/*
 * Runs one send job on its own thread: it fills in missing job details from the database, builds
 * the target query from the segment tables, and writes the query result to a tab-separated list
 * file. It then hands that file to the distribution servers, retrying with refreshed server info
 * whenever sending returns -1. The Job object, the target-database fields, the test-user array and
 * the channel field index are instance state that one method sets and a later method reads, so the
 * steps must run in the order run() calls them. The shared Counter is incremented at construction
 * and decremented once when run() ends. List files are deleted only after a successful run.
 */
package com.ralbefen.lts.worker.icc;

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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * One instance handles exactly one Job. run() clears its references in its finally block, so an
 * instance cannot be run a second time.
 */
public class JobWorker extends Worker {
	static Logger logger = Logger.getLogger(JobWorker.class);

	/**
	 * Derives three flags from the job's codes. Type "S" means scheduled, send mode "R" means real
	 * send, and client "EM" selects the campaign variant of the queries. Every other value means
	 * the opposite. A null type, send mode or client makes equals throw, so the constructor fails
	 * and the counter is never incremented. The reject list is loaded here, before the thread
	 * starts, and only when the reject manager is enabled.
	 */
	public JobWorker(Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {
		setName("ICCJW" + _job.getTid());
	
		m_jJob = _job;
		m_cnt = _cnt;
		m_lsf = _lsf;
		// The list is created before the optional load. With the reject manager disabled it stays
		// empty, so the contains check in the real-send loop of writeListFile always fails and
		// every row keeps reject code 701.
		m_alTmpRejectList = new ArrayList();
		// Whether recovery files are used depends only on whether a spool file object was passed
		// in.
		if (m_lsf == null) {
			m_bUseRecoverFile = false;
		} else {
			m_bUseRecoverFile = true;
		}
		m_bSchedule = m_jJob.getType().equals("S");
		m_bRealSend = m_jJob.getSendMode().equals("R");
		m_bEM = m_jJob.getClient().equals("EM");
	
		if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "job type : " + m_jJob.getType());
		if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"client : " + m_jJob.getClient());
		if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"send mode : " + m_jJob.getSendMode());
		if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"campaign(ecare) class : " + m_jJob.getJobClass());
		if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"channel type : " + m_jJob.getChannelType());
	
		// The status is set on the in-memory Job before the thread runs. run() repeats it through
		// setJobStatus once preprocessing succeeds.
		m_jJob.setStatus("W");
	
		if(Config.useRejectManager())
		{
			logger.info("* RejectList make Start...");
			// Reject list entries are matched later against the trimmed value of the email column
			// of each real-send row.
			m_alTmpRejectList = getRejectList(m_jJob.getClient());
		}
		logger.info("* RejectList make End...");
	
		// The increment comes last, so only fully constructed workers are counted. run() performs
		// the single matching decrement in its finally block.
		m_cnt.inc();
	}

	/**
	 * Same setup as the first constructor, except that it also stores an id, which preprocess
	 * writes into its trace line. It neither creates nor loads the reject list.
	 */
	public JobWorker(String id, Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {
		setName("ICCJW" + _job.getTid());

		m_sId = id;
		m_jJob = _job;
		m_cnt = _cnt;
		m_lsf = _lsf;

		if (m_lsf == null) {
			m_bUseRecoverFile = false;
		} else {
			m_bUseRecoverFile = true;
		}
		m_bSchedule = m_jJob.getType().equals("S");
		m_bRealSend = m_jJob.getSendMode().equals("R");
		m_bEM = m_jJob.getClient().equals("EM");

		if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "job type : " + m_jJob.getType());
		if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"client : " + m_jJob.getClient());
		if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"send mode : " + m_jJob.getSendMode());
		if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"campaign(ecare) class : " + m_jJob.getJobClass());
		if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"channel type : " + m_jJob.getChannelType());

		m_jJob.setStatus("W");

		m_cnt.inc();
	}

	/**
	 * Drives the whole job: preprocess, set status W, makeTarget, then a send loop, then status E
	 * and a success log. iStep records how far the job got: 0 until preprocess returns, 1 while
	 * the target is built, 2 once servers are allocated. The catch block uses it to label the
	 * failure stage. Interrupt checks return early, but the finally block still decrements the
	 * counter.
	 */
	@Override
	public void run() {
		// Declared outside the try so the finally block can find the list file names recorded on
		// each server entry.
		MtsInfo[] mia = null;
		int iMasCount;
		boolean bInterrupt = false;
		boolean bError = false;
		int iStep = 0;

		try {
			m_dStartTime = new Date();
			// Must run first. It may fill the user id, segment number, channel type and template
			// that makeTarget and the trace lines rely on.
			preprocess();
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" iStep 1" );
			iStep = 1;
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" setJobStatus: W" );				
			setJobStatus("W");
			informService(-1);

			// The same "MAKE_TARGET" check runs before and after the target is built. An interrupt
			// at either point returns while mia is still null, so no list file is deleted.
			bInterrupt = processInterrupt("MAKE_TARGET");
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" processInterrupt check" + bInterrupt );
			if (bInterrupt) return;

			// Holds -1 when no XVSEGMENT row exists or the assembled query is empty. In that case
			// no list file is written.
			m_iTargetCount = makeTarget();
			bInterrupt = processInterrupt("MAKE_TARGET");
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" processInterrupt check" + bInterrupt );
			if (bInterrupt) return;

			// Loop protocol: on the first pass iMasCount is 0, so the initially fetched server
			// info is used. Each -1 from sendToMas makes the next pass call refeshMasInfo before
			// allocating again. The loop ends only with a result other than -1, or with an
			// exception.
			mia = getMasInfo();
			iMasCount = 0;
			boolean bExceptionChk = true;
			while (bExceptionChk) {
				if (iMasCount == -1) {
					mia = refeshMasInfo();
					bExceptionChk = true;
				}

				// After allocation iStep becomes 2. Any failure from here on is logged with stage
				// MTS_SEND rather than MAKE_TARGET.
				allocateMas(mia, m_iTargetCount);
				iStep = 2;
				m_dListTime = new Date();

				bInterrupt = processInterrupt("MTS_SEND");
				if (bInterrupt) return;
				
				// 첨부파일 처리
				if ( Config.useFileAttach() && (processFileAttach(mia) != true) ){        	 
					// Short-circuit logic: processFileAttach is called only when attachment is
					// enabled, and a false result aborts the job. In every other case, with
					// attachment disabled or succeeded, lbsFileAttach runs next, and its false
					// result is only logged.
					throw new Exception("attach-file sending failed");
				}
				else if ( !lbsFileAttach(mia) ){   
					logger.info("attach-file not exist");
				}
				
				// The return value is reused. It decides whether the loop repeats and is later
				// passed to informService and compared with -1.
				iMasCount = sendToMas(mia, m_iTargetCount);
				if (iMasCount != -1) bExceptionChk = false;
			}

			// Reached only after a successful send. The three timestamps are start, list
			// completion and send completion, in that order.
			m_dMasSendTime = new Date();
			setJobStatus("E");
			informService(iMasCount);
			String tempMasList = "";
			for(int i=0;i<mia.length;i++)
			{
				tempMasList+=mia[i];
			}
			// The success record includes the index of the server that received the job.
			Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getRequestTime(), m_dStartTime, m_dListTime, m_dMasSendTime, "SUCCESS", "MTS_SEND", m_jJob.getName(), m_jJob.getRequesterIp(), String.valueOf(m_iSendMasIndex));

			// A report is produced only for scheduled real sends with reporting enabled. Test
			// sends and on-demand jobs never report.
			if (m_bSchedule && m_bRealSend && Config.isReport()) report();
		} catch (Exception e) {
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +getName());
			logger.error(e.toString(),e);
			bError = true;
			logger.error("", e);
			// On any failure the status becomes "O" and the exception text is stored on the job,
			// before the fail logs are written.
			setJobStatus("O");
			m_jJob.setErrorMsg(e.toString());
			String sStatus = null;
			// Stage label example: an exception inside preprocess or makeTarget leaves iStep at 0
			// or 1 and gives "MAKE_TARGET". An exception in sendToMas after allocation gives
			// "MTS_SEND", plus the server address in parentheses when m_sErrorMasIp is set.
			if (iStep == 0 || iStep == 1) {
				sStatus = "MAKE_TARGET";
			} else {
				sStatus = "MTS_SEND";
				if (m_sErrorMasIp != null) {
					sStatus += "(" + m_sErrorMasIp + ")";
				}
			}

			Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getRequestTime(), m_dStartTime, m_dListTime, m_dMasSendTime, "FAIL", sStatus, m_jJob.getName(), m_jJob.getRequesterIp(), null);
			Log.logErr(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getName(), m_jJob.getRequesterIp(), e, 3);
			sStatus = null;
			// Sent only when iStep > 0, that is, when the informService(-1) call after preprocess
			// has already been made. A failure inside preprocess sends no notification.
			if (iStep > 0) informService(-1);
		} finally {
			// The single decrement paired with the increment in the constructor. It runs on
			// success, on failure and on an interrupt return.
			m_cnt.dec();
			m_cnt = null;

			// List files are removed only when the run did not fail and server info was obtained.
			// After a failure they stay on disk.
			if (mia != null && !bError) {
				File f = null;
				for (int i = 0; i < mia.length; i++) {
					// File.delete reports failure through its return value, which is ignored. A
					// failing entry does not stop deletion of the others.
					if (mia[i].m_sListFile != null) try { f = new File(mia[i].m_sListFile); f.delete(); f = null; } catch (Exception e) { f = null; }
				}
			}
			mia = null;
			m_lsf = null;
			// Dropping the Job and query state releases memory held by a finished worker. After
			// this point any further use of the instance would hit nulls.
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
	 * Uses one connection to resolve the segment query and, for test sends, the channel field
	 * index and the test-user list. It then frees the connection and calls writeListFile, which
	 * opens its own connections. It returns -1 without writing a file when getTargetDbInfo returns
	 * false, and otherwise returns the number of lines written.
	 */
	public int makeTarget() throws Exception {
		boolean bSegment;
		String sTmp = null;
		iConnection con = null;
		StringBuffer sbTargetQuery = null;
		String sChannelType = null;
		String sChannelName = null;
		
		try {
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"- make target");
			
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" get connection");
			con = Connector.getConnection();
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" get connection ok");
			// getTargetDbInfo also fills m_sTargetDbSeq, m_sTargetDbKind, m_sTargetQuery and the
			// _KEY/_EMAIL/_NAME field-sequence args that writeListFile needs.
			bSegment = getTargetDbInfo(con); // iMAS내 옵션 테이블로부터 발송그룹DB정보를 가져옴
			
			if (bSegment) {
				logger.info(" - target db seq : " + m_sTargetDbSeq);
				logger.info(" - target db kind : " + m_sTargetDbKind);
				logger.info(" - target query : " + m_sTargetQuery);
				

				// 타겟쿼리가 EMS_BATCH_INFO를 조회하면 interface job으로 설정
				if(m_sTargetQuery.indexOf("EMS_BATCH_INFO")>0){
					// Any occurrence of the table name after the first character marks the job as
					// an interface job. That selects the second rewrite branch below and the LE
					// status update at the end of writeListFile.
					m_jJob.setInterface(true);
				}

				// Resend of an EC job: narrows the query to the source result sequence and to the
				// listed customer ids. The Sybase option suffix is removed first, so the appended
				// AND clauses land before it, and it is re-appended afterwards.
				if ( m_jJob.getClient().equals("EC") && m_jJob.isResend()) { // 재발송 모드.
					if( m_sTargetDbKind.equalsIgnoreCase("SYBASE") ){
						m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(), " ");
					}
						
					sbTargetQuery = new StringBuffer(m_sTargetQuery);
					sbTargetQuery.append(" AND I.RESULT_SEQ = ");
					// Example: _SRC_RESULT_SEQ "1234" appends " AND I.RESULT_SEQ = 1234".
					// numericList only validates the value and returns it unchanged, so a
					// non-numeric item aborts the job with a NumberFormatException instead of
					// reaching the SQL.
					sbTargetQuery.append(numericList(m_jJob.getArg("_SRC_RESULT_SEQ")));

					// Both branches filter on CUSCIF. When account numbers were supplied, the else
					// branch adds a CUSACTNO filter as well.
					if (m_jJob.getArg("_CUSACTNO") == null) {
						sbTargetQuery.append(" AND T.CUSCIF IN ('");
						// Example: _CUSCIF "A1,B'2" becomes " AND T.CUSCIF IN ('A1','B''2') ",
						// which gives one quoted literal per comma-separated item.
						sbTargetQuery.append(quotedList(m_jJob.getArg("_CUSCIF")));
						sbTargetQuery.append("') ");

					} else {
						sbTargetQuery.append(" AND T.CUSCIF IN ('");
	
	
						sbTargetQuery.append(quotedList(m_jJob.getArg("_CUSCIF")));
						sbTargetQuery.append("') ");
	
						sbTargetQuery.append(" AND T.CUSACTNO IN ('");
	
						sbTargetQuery.append(quotedList(m_jJob.getArg("_CUSACTNO")));
						sbTargetQuery.append("') ");
					}					

					m_sTargetQuery = sbTargetQuery.toString();

					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery += Config.getSqlOption0();
					}

					// Only this exact text is removed, so a resend is not limited to today's send
					// date. A condition written with different spacing or case stays in the query.
					m_sTargetQuery = m_sTargetQuery.replace("AND SEND_DATE = TO_CHAR(SYSDATE, 'YYYYMMDD')", "");
					logger.info(" - [edit] resend target query : " + m_sTargetQuery);
				}
				// 재발송 아닌 경우
				else if(m_jJob.getInterface() && m_jJob.getClient().equals("EC")){
					// 일부 쿼리에 대한 SQL최적화(쿼리 순서변경)
					if( m_sTargetDbKind.equalsIgnoreCase("SYBASE") ){
						// Interface (non-resend) EC jobs strip the option with an empty string,
						// whereas the resend branch replaces it with a space. It is re-appended
						// after the SEQNO filter.
						m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(), "");
					}
					sbTargetQuery = new StringBuffer(m_sTargetQuery);
					
					logger.info(" m_jJob.getMsgKey() : "+ m_jJob.getMsgKey());
										
					// The filter is added only for a non-empty message key. Example: key "10,11"
					// appends " AND I.SEQNO IN (10,11) ".
					if (m_jJob.getMsgKey() != null && !m_jJob.getMsgKey().equals("")) {
						sbTargetQuery.append(" AND I.SEQNO IN (");
						sbTargetQuery.append(numericList(m_jJob.getMsgKey()));
						sbTargetQuery.append(") ");	
					}
					
					m_sTargetQuery = sbTargetQuery.toString();
					
					// 옵션쿼리가 존재할 경우 SQL문 하단에 추가
					if( m_sTargetDbKind.equalsIgnoreCase("SYBASE") ){
						// Keeps the option text at the very end of the statement, after any
						// appended filters.
						m_sTargetQuery += Config.getSqlOption0();
					}
					logger.info(" - [edit] target query : " + m_sTargetQuery);
				}				
			} 
			else {
				logger.info(" - no target query");
			}
			
			// The connection is still freed by the finally block before -1 is returned.
			if (bSegment == false) return -1; 
			// Test sends need to know which column carries the recipient address, because
			// writeListFile overwrites that column with each test user's address.
			if (m_bRealSend == false) { // test send
				sTmp = getFieldeSeq(); 
				if (sTmp == null) { // XVSEMANTIC 테이블서 필드값을 가져 올 시 오류 발생 시
					if (m_jJob.getChannelType().equals("M")) { 
						sChannelType="email";
					} else if (m_jJob.getChannelType().equals("S")) {
						sChannelType="sms";
					} else {
						sChannelType="fax";
					}
					throw new Exception(sChannelType + " field not specified in table XVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")"); }
				try {
					if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" convert string to integer");
					// A non-numeric value is reported as "invalid field index" rather than
					// surfacing as a raw NumberFormatException.
					m_iChannelFieldIndex = Integer.parseInt(sTmp);
				} catch (Exception e) {
					throw new Exception("invalid field index : " + sTmp);
				}
	
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" ChannelFieldIndex : " + m_iChannelFieldIndex);
				if (m_jJob.getChannelType().equals("M")){
					sChannelName = "email";
				} else if (m_jJob.getChannelType().equals("S")) {	
					sChannelName = "sms";
				} else {
					sChannelName = "fax";
				}
				logger.info(" - " + sChannelName + " field index : " + m_iChannelFieldIndex);
	
				// Two sources of test users exist. The traditional mode looks them up by the job's
				// user id. The other mode looks them up by job number and campaign type, where "C"
				// is used for EM jobs and "E" for all others. An empty or null result aborts the
				// job in either mode.
				if (Config.isTraditionalTestuserSelectMode()) {
					if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" getTestUsers(con,"+m_jJob.getUserId()+",<m_jJob.getChannelType()>)");
					m_saTestUser = Util.getTestUsers(con, m_jJob.getUserId(), m_jJob.getChannelType());
					
					if (m_saTestUser == null || m_saTestUser.length == 0) throw new Exception("test user not registered in table NVTESTUSER (user_id=" + m_jJob.getUserId() + ")");
				} else {
					String sCampaignType;
	
					if (m_bEM) {
						sCampaignType = "C";
					} else {
						sCampaignType = "E";
					}
	
					if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" getTestUsers2(con,"+m_jJob.getNo()+","+sCampaignType+",<m_jJob.getChannelType()>)");
					m_saTestUser = Util.getTestUsers2(con, m_jJob.getNo(), sCampaignType, m_jJob.getChannelType(), m_sTargetDbKind);
					sCampaignType = null;
					if (m_saTestUser == null || m_saTestUser.length == 0) throw new Exception("test user not registered in view V_NVTESTUSER (campaign_no=" + m_jJob.getNo() + ", campaign_type=" + sCampaignType + ")");
				}
	
				logger.info(" - test users :");
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" TestUsers :");
				// Only entries at indexes 0, 1000, 2000 and so on are logged, which keeps the log
				// short for long lists.
				for (int i = 0; i < m_saTestUser.length; i++) {
					if (i % 1000 == 0) {
						logger.info("   " + m_saTestUser[i]);
						if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  " + m_saTestUser[i]);
					}
				}
			}
		} finally {
			// Freed in finally, so the connection returns to the pool on success, on the -1 return
			// and on every exception. Failures while freeing it are swallowed.
			try { if (con != null) { if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" free connection"); Connector.freeConnection(con); } } catch (Exception ignorable) { }
			sTmp = null;
		}

		// Runs only after the finally block has released this method's connection. The count
		// becomes m_iTargetCount in run().
		int iCnt = writeListFile();
		return iCnt; // 타겟 
	}

	/**
	 * Loads campaign or ecare details only when the job arrived without a user id. Such jobs get
	 * their handler, template, segment, name, class, channel and sender args filled from the
	 * database. A false result becomes an exception whose text depends on the client. The
	 * exception is logged and rethrown, so run() records it at stage MAKE_TARGET.
	 */
	public void preprocess() throws Exception {
		iConnection con = null;
		Date dDate = null;
		String sStartDt = null;
		String sStartTm = null;

		try {
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +m_sId + "- preprocess");
			
			// user id가 없으면 DB에서 job 부가정보를 조회
			if (m_jJob.getUserId() == null) {
				// The connection is opened only on this branch. Jobs that already carry a user id
				// never touch the database here.
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" preprocess:get connection");
				con = Connector.getConnection();
				// 각 세부사항 데이터체크
				boolean bGetInfo = getAdditionalJobInfoFromDb(con);
				if (!bGetInfo) {
					// An EM client gets the campaign message. Every other client gets the ecare
					// message, which also covers an ecare excluded because of status 'P'.
					if (m_jJob.getClient().equals("EM"))
						throw new Exception("campaign_no or handler or template not exists (campaign_no=" + m_jJob.getNo() + ")");
					else
						throw new Exception("ecare_no or handler or template not exists or ecare_sts is 'P' (ecare_no=" + m_jJob.getNo() + ")");
				}
			}
		}
		catch (Exception ex)
		{
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +m_jJob.getResultSeq() + "- preprocess error");
			logger.error(ex.toString(),ex);
			throw ex;
		}
		finally {
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +m_jJob.getResultSeq() + "- preprocess end");
			try { if (con != null) { if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +m_jJob.getResultSeq() + "preprocess:free connection"); Connector.freeConnection(con); } } catch (Exception ignorable) { }
			dDate = null;
			sStartDt = null;
			sStartTm = null;
		}
	}

	/**
	 * Runs m_sTargetQuery on the target database named by m_sTargetDbSeq. It writes a header line
	 * and then one tab-separated line per recipient to "lts<tid>.lst" in the spool directory, and
	 * returns the number of recipient lines. A second connection to the main database is used only
	 * to update the divide-job status. For test sends the row count is capped beforehand and the
	 * cap is lifted again in finally.
	 */
	public int writeListFile() throws Exception {
	
		int iTestMailNo = Config.getTestMailNo(); 
		iConnection conTarget = null;
		iConnection con = null;
		iStatement stmt = null;
		iResultSet rs = null;
		int iColCnt;
		int iKeyFieldIndex = 0;
		ResultSetMetaData rsmd = null;
		StringBuffer sbTmp = null;
		String sTmp = null;
		// Default reject code for every line. Only the real-send loop switches it to 999 for
		// addresses found in the reject list.
		String sRejectCd = "701";
		String sFields = null;
		String sTmpEmail = null;
		FileWriter fw = null; 
		PrintWriter pw = null; 
		int iTargetCnt; 
		String columName = "";
		Hashtable hFilterList = null;
		try {
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" writeListFile");
	
			// Create Connection
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  get target db connection : " + m_sTargetDbSeq);
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"Connector.getConnection(1) start");
			conTarget = Connector.getConnection(m_sTargetDbSeq);
			con = Connector.getConnection();
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"Connector.getConnection(1) end");
	
			// Search Rows
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  createStatement");
			stmt = conTarget.createStatement();
			if (m_bRealSend == false) {
				if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
					if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  execute : set rowcount " + iTestMailNo);
					// Sybase and SQL Server cap rows with the session setting "set rowcount". DB2
					// gets no cap. Every other kind uses setMaxRows. In each case at most
					// getTestMailNo() source rows are read for a test send.
					stmt.execute("set rowcount " + iTestMailNo);
				} 
				else if (m_sTargetDbKind.equalsIgnoreCase("MSSQL")) { 
					if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  execute : set rowcount " + iTestMailNo);
					stmt.execute("set rowcount " + iTestMailNo);
				}
				else if (m_sTargetDbKind.equalsIgnoreCase("DB2")) {
					//do nothing
				}
				else {// 그 외 DB
					if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  setMaxRows(" + iTestMailNo + ")");
					stmt.setMaxRows(iTestMailNo);
				}
			}
			logger.info(" - execute target query...");
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  executeQuery : " + m_sTargetQuery);
			rs = stmt.executeQuery(m_sTargetQuery);
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getMetaData()");
			rsmd = rs.getMetaData();
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getColumnCount()");
			iColCnt = rsmd.getColumnCount();
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  ColumnCount : " + iColCnt);
			// Generate Header
			sbTmp = new StringBuffer();
			// Index 0 emits the two generated columns, each followed by a tab. Indexes 1 to n emit
			// the uppercased column labels with tabs between them and none at the end. Example:
			// labels id and email give "SEQ\tREJCD\tID\tEMAIL".
			for (int i = 0; i <= iColCnt ; i++) {
				if (i == 0) { //Generate SEQ
					sbTmp.append("SEQ"); 
					sbTmp.append("\t"); 
					sbTmp.append("REJCD");
					sbTmp.append("\t"); 
				} 
				else {//Origin Table Column
					sTmp = rsmd.getColumnLabel(i).toUpperCase();
					sbTmp.append(sTmp);
					if (i < iColCnt) {
						sbTmp.append("\t");
					}
				}
			}
			sFields = sbTmp.toString();
			sbTmp = null;
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  Fields : " + sFields);
			
			logger.info(" - write list file...");
			sbTmp = new StringBuffer();
			// Example: spool directory "spool" and tid 77 give "spool" + separator + "lts77.lst".
			// The name depends only on the tid, so it is unique per job only as far as tids are.
			sbTmp.append(Util.getServerSpoolDir() + File.separator + "lts"); // 파일명 앞에 lts 접두어
			sbTmp.append(m_jJob.getTid());
			sbTmp.append(".lst");
	
			m_sListFile = sbTmp.toString();
			
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  ListFile : " + m_sListFile);
			// File Open
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  construct FileWriter");
			// Opening with append false truncates any file left under the same name.
			fw = new FileWriter(m_sListFile, false);
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  construct PrintWriter");
			// With autoflush on, output is flushed at each println, which means once per finished
			// line.
			pw = new PrintWriter(fw, true);
	
			// Write Header
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  write fields");
			pw.println(sFields);
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +sFields);
			
			iTargetCnt = 0; 
			
			// resend filtering
			if (m_isReSend) {
				// Resend filtering: the key column index comes from the _KEY_FIELD_SEQ arg set by
				// getTargetDbInfo. Rows whose key value is not a key in the table returned by
				// getFilterRecord are deleted from the result set. The cursor is then moved back
				// by firstRow before the writing loops.
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +sFields);
				hFilterList = getFilterRecord();
				logger.info(" # hFilterList.isEmpty() : " + hFilterList.isEmpty() );
			
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" m_jJob.getArg(\"_KEY_FIELD_SEQ\")");
				sTmp = m_jJob.getArg("_KEY_FIELD_SEQ");
				try {
					if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" convert string to integer");
					iKeyFieldIndex = Integer.parseInt(sTmp);
				} catch (Exception e) {
					throw new Exception("invalid key field index : " + sTmp);
				}	
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" KeyFieldIndex : " + iKeyFieldIndex);
				logger.info(" - key field index : " + iKeyFieldIndex);
				
				// remove rows whose key is not in the filter list
				while (rs.next()) {
					logger.info(" -[iKeyFieldIndex] rs.getString2("+iKeyFieldIndex+") : " + rs.getString2(iKeyFieldIndex) );
					// Containment is tested on the untrimmed key text, so surrounding spaces in
					// the column value make a row count as absent.
					if (!hFilterList.containsKey(rs.getString2(iKeyFieldIndex)) ) {
						rs.deleteRow();
					}
				} // while
				boolean flag = rs.firstRow();
				logger.info(" - resend filtering finish... "+ flag );
			} //if - filtering

			int iDivideJobCnt = -1;
			int iDivideJobSeq = -1;
			if (m_bRealSend) { // real send
				logger.info("* RejectList Make Start : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new java.util.Date()));
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  write records... (RealSend)");
				if (m_jJob.isDivideJob()) {
					// 분할 발송 대상 범위 조절
					iDivideJobCnt = Integer.parseInt(m_jJob.getArg("_DIVIDE_JOB_CNT"));
					// Both divide args must be present and numeric. Otherwise parseInt throws and
					// the job fails while building the list.
					iDivideJobSeq = Integer.parseInt(m_jJob.getArg("_DIVIDE_SEND_SEQ"));
					
					logger.info(" *** iDivideJobCnt: " + iDivideJobCnt);
					logger.info(" *** iDivideJobSeq: " + iDivideJobSeq);
					
					// Positions the cursor so that the following next() reads row seq*cnt+1.
					// Example: cnt 500, seq 2 gives absolute(1000), and the loop writes rows 1001
					// to 1500. With seq 0 the product is 0, the call is skipped, and reading
					// starts at the first row.
					if (iDivideJobSeq * iDivideJobCnt != 0) {
						rs.absolute(iDivideJobSeq * iDivideJobCnt);
					}
				}
				while (rs.next()) {
					//타겟쿼리 이후 수신거부 체크
					sTmp = m_jJob.getArg("_EMAIL_FIELD_SEQ");
					// The channel index is re-read from _EMAIL_FIELD_SEQ on every row. For real
					// sends this overrides any value set by makeTarget, so the email column is
					// always the one checked against the reject list.
					m_iChannelFieldIndex = Integer.parseInt(sTmp);
					sTmpEmail = rs.getString(m_iChannelFieldIndex).trim();
					sRejectCd = "701";
					//리젝리스트에 있는 email 에 따른 리젝 코드 설정(수신거부의 경우 999)
					if(m_alTmpRejectList.contains(sTmpEmail)){
						// Example: if the trimmed email column value equals an entry of the reject
						// list, the line gets REJCD 999 instead of 701.
						sRejectCd = "999";
					}
					// Line layout: SEQ is the 1-based running count, then the reject code, then
					// every result column. Each result column passes through Util.revisionValue,
					// and only the last one ends the line.
					for (int i = 0; i <= iColCnt; i++) {
						if (i == 0) { //Generate SEQ
							sTmp = String.valueOf(iTargetCnt + 1);
							pw.print(sTmp);
							pw.print("\t");
							pw.print(sRejectCd); //REJECTCODE
							pw.print("\t");
						}
					else { //Origin Table Column
						// The decision uses getColumnName, while the header uses getColumnLabel. A
						// column whose name is TEXT keeps its leading and trailing whitespace, and
						// all other columns are trimmed.
						columName = rsmd.getColumnName(i).toUpperCase();
						if (columName.equals("TEXT")) {
							sTmp = rs.getString2(i);
						}
						else {
							sTmp = rs.getString2(i).trim();
						}
						sTmp = Util.revisionValue(sTmp);
	
						if (i == iColCnt) {
							pw.println(sTmp);
						} 
						else {
							pw.print(sTmp);
							pw.print("\t");
						}
						
						// For trace output, every column of every 1000th line (counts 0, 1000, and
						// so on) is logged.
						if (iTargetCnt % 1000 == 0 && Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"(" + iTargetCnt + ") " + sTmp);
						sbTmp = null;
						}
					} // for iColCnt
					iTargetCnt++;
					
					// A divide job stops after exactly iDivideJobCnt lines. A non-divide job reads
					// to the end of the result set.
					if (m_jJob.isDivideJob() && iTargetCnt == iDivideJobCnt) break;
				}
				logger.info("* RejectList Make End : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new java.util.Date()));
			}//if(Real Send)
			else { 
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  write records... (TestSend)");
				//Testsend
				if (m_iChannelFieldIndex > iColCnt) {
					// The test address replaces column m_iChannelFieldIndex, so that index must
					// lie within the result's columns.
					throw new Exception("invalid field index '" + m_iChannelFieldIndex + "', which is bigger than target column count '" + iColCnt + "'");
				}
				// Each source row is written once per test user, with the channel column replaced
				// by that user's address. SEQ counts output lines, not source rows. Example: test
				// mail number 3 and 2 test users give 2 lines per row, and the loop stops after 6
				// lines.
				while (rs.next()) {
					for (int i = 0 ; i < m_saTestUser.length; i++) {
						for (int j = 0; j <= iColCnt; j++) {
							if (j == 0) { //Generate SEQ
								sTmp = String.valueOf(iTargetCnt + 1); 
								pw.print(sTmp); 
								pw.print("\t"); 
								pw.print(sRejectCd); //REJECTCODE
								pw.print("\t"); 
						} 
						else {
							if (j == m_iChannelFieldIndex) {//Test email
								sTmp = m_saTestUser[i]; 
							} 
							else {//Origin Table Column
								columName = rsmd.getColumnName(j).toUpperCase();
								if(columName.equals("TEXT")){
									sTmp = rs.getString2(j);
								}
								else {
									sTmp = rs.getString2(j).trim();
								}
							}
							sTmp = Util.revisionValue(sTmp);
							if (j == iColCnt) {
								pw.println(sTmp); 
							} 
							else {
								pw.print(sTmp); pw.print("\t"); 
							}
						}
						}//for iColCnt
						iTargetCnt++; 
					}//for TestUser Length
					// Secondary stop that matches the row cap set on the statement. It also
					// applies to DB2, where no cap is set.
					if(iTargetCnt >= (iTestMailNo*m_saTestUser.length)){
						break;
					}
				}
			}

			// After a divide job, the status of the next divide sequence (seq + 1) is set on the
			// main connection. "LW" is used when another row follows and a full chunk was written,
			// "LE" otherwise. Example: cnt 500 with 1200 rows gives seq 0 → LW, seq 1 → LW, seq 2
			// → 200 lines → LE.
			if (m_jJob.isDivideJob()) {
				logger.info("... Divide Job ....");
				logger.info(" target count: " + iTargetCnt);
				logger.info(" divide count: " + iDivideJobCnt);
				
				if (rs.next() && iTargetCnt >= iDivideJobCnt) {
					Util.updateXVCAMPAIGNDIVIDEINFO_STS(con, "LW", iDivideJobSeq + 1, m_jJob.getNo());
				}
				else {
					Util.updateXVCAMPAIGNDIVIDEINFO_STS(con, "LE", iDivideJobSeq + 1, m_jJob.getNo());
				}
			}

			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  " + iTargetCnt + " line(s) written");
			logger.info(" - " + iTargetCnt + " line(s) written");
	
			// Free Connection
		} finally {
			// Cleanup runs on success and on failure. Each close is wrapped separately, so one
			// failing close does not skip the rest.
			try { if (rs != null) { if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  rs.close()"); rs.close();} } catch (Exception ignorable) { }
			// "set rowcount" stays in effect for the session, and the connection goes back to the
			// pool. The cap is therefore lifted before release, so later queries on the same
			// connection are not limited.
			if (stmt != null && m_bRealSend == false) {
				try {
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  set rowcount 0"); stmt.execute("set rowcount 0");
					}
					if (m_sTargetDbKind.equalsIgnoreCase("MSSQL")) {
						if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  set rowcount 0"); stmt.execute("set rowcount 0");
					}
					else if (m_sTargetDbKind.equalsIgnoreCase("DB2")) {
						//do nothing
					}
					else {
						if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  setMaxRows(0)"); stmt.setMaxRows(0);
					} 
				} catch (Exception ignorable) {

				}
			}
			try { if (stmt != null) { if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  stmt.close()"); stmt.close(); } } catch (Exception ignorable) { }
			try { if (conTarget != null) { if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  free target db connection"); Connector.freeConnection(conTarget); } } catch (Exception ignorable) { }
			try { if (con != null) { if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  free target db connection"); Connector.freeConnection(con); } } catch (Exception ignorable) { }
			rs = null; 
			stmt = null; 
			try { if (pw != null) { if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  close PrintWriter"); pw.close(); } } catch(Exception ignorable) { }
			try { if (fw != null) { if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  close FileWriter"); fw.close(); } } catch(Exception ignorable) { }
			pw = null; 
			fw = null; 
			rsmd = null; 
			sbTmp = null; 
			sTmp = null; 
			sFields = null;
			
			// interface job의 리스트 생성 완료 상태(LE) 갱신
			if("R".equals(m_jJob.getSendMode()) && m_jJob.isResend() == false && m_jJob.getInterface() && m_jJob.getClient().equals("EC") ){
				// The LE update is in finally, so it runs for real, non-resend EC interface jobs
				// even when writing the list failed. lbsJobfinish logs its own errors instead of
				// throwing.
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" Job finish update Start!");
				lbsJobfinish();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" Job finish update end!");
			}
		}
		return iTargetCnt; 
	}

	/**
	 * Reads one row joining handler, template and header tables for the job number. Campaign
	 * tables are used for EM jobs, and ecare tables otherwise, where status 'P' is excluded. The
	 * row's fourteen columns are copied into the Job and its args. It returns false when no row
	 * matches. A Sybase main database gets a literal query with the option suffix, and any other
	 * kind gets a prepared statement bound with setInt. SQLExceptions are logged and rethrown.
	 */
	public boolean getAdditionalJobInfoFromDb(iConnection _con) throws SQLException {

		logger.info("*** getAdditionalJobInfoFromDb *** ");
		String sDbServer = null;
		iPreparedStatement pstmt = null;
		iStatement stmt = null;
		iResultSet rs = null;
		iResultSet rsTemplate = null;		
		String sQuery = null;
		String sSegTemplateQuery = null;
		String sJobClass = null;
		String sChannelType = null;
		String sHandler = null;
		String sTemplate = null;
		String sSeg = null;
		String sTmp = null;
		String sRetmailReceiver = null;
		String sSenderNm = null;
		String sSenderEmail = null;
		String sSenderTel = null;
		String sReceiverNm = null;
		String sRetryCnt = null;
		String sReceiveConfirm = null;
		try {
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +getName() + " getAdditionalJobInfoFromDb");
			sDbServer = Config.getDbServer();
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +getName() + "  getAdditionalJobInfoFromDb:iMAS db : " + sDbServer);
			// The branch depends on the main database kind, Config.getDbServer(), not on the
			// target database of the segment.
			if (sDbServer.equalsIgnoreCase("SYBASE")) {
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  createStatement");
				stmt = _con.createStatement();
				// 버퍼 증가.
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  execute : set textsize 2000000");
				// Sybase limits how much text or image data a select returns. Raising the limit
				// keeps long handler and template texts from being cut off.
				stmt.execute("set textsize 2000000");
				
				if (m_jJob.getClient().equals("EM")) {
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS" +
							 ", C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL" +
							 ", C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE" +
							 " from XVAPPLICATION A, XVTEMPLATE B, XVCAMPAIGN C where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=" + m_jJob.getNo();
					
					sSegTemplateQuery = "select T.SEG, T.TEMPLATE from XVTEMPLATE T, XVCAMPAIGN C where T.CAMPAIGN_NO=C.CAMPAIGN_NO and T.CAMPAIGN_NO=" + m_jJob.getNo();
				} else {
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS" +
							 ", C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL" +
							 ", C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE" + 
							 " from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO and "
							 + "( C.ECARE_NO=" + m_jJob.getNo() + " and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
					
					sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVECARETEMPLATE T, NVECAREMSG C where T.ECARE_NO=C.ECARE_NO and "
						 + "( C.ECARE_NO=" + m_jJob.getNo() + " and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
				}
				sQuery += Config.getSqlOption0();
				sSegTemplateQuery += Config.getSqlOption0();

				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:getInfo executeQuery() : " + sQuery);
				rs = stmt.executeQuery(sQuery);
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:rs.next()");
				// The finally block still closes the statement and result set on this early
				// return.
				if (!rs.next()) return false;

				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  fetch columns");
				
				// handler
				sTmp = rs.getString2(1).trim();
				m_jJob.setHandler(sTmp);
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  handler fetched");
				sTmp = null;

				// template
				sTmp = rs.getString2(2).trim();
				m_jJob.setTemplate(sTmp);
				sTmp = null;
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  template fetched");

				// segment no
				sTmp = rs.getString2(3).trim();
				// An empty segment number becomes 0. getTargetDbInfo then looks up segment 0,
				// which normally finds no row and makes makeTarget return -1.
				if(sTmp.length() > 0){
					m_jJob.setSegmentNo(Integer.parseInt(sTmp));
				} else {
					m_jJob.setSegmentNo(0);
				}

				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  segment no : " + m_jJob.getSegmentNo());
				// campaign(ecare) name
				sTmp = rs.getString2(4).trim();
				try{
					if( Config.useDbEncoding() ){
						// Converts the name to bytes in the configured database encoding and
						// decodes them with the platform default charset. Any encoding error is
						// swallowed and leaves the trimmed value.
						sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
					}
				}catch(Exception wue){}
				
				m_jJob.setName(sTmp);
				sTmp = null;
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  campaign(ecare) name : " + m_jJob.getName());

				// user id
				sTmp = rs.getString2(5).trim();
				try{
					if( Config.useDbEncoding() ){
						sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
					}
				}catch(Exception wue){}				
				m_jJob.setUserId(sTmp);
				sTmp = null;
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  user id : " + m_jJob.getUserId());

				// campaign(ecare) class
				sJobClass = rs.getString2(6).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  campaign(ecare) class : " + sJobClass);
				// The class is normalized to exactly "A" or "I". Example: "a" becomes "A", and any
				// other value, including an empty one, becomes "I".
				m_jJob.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" : "I");

				// channel type
				sChannelType = rs.getString2(7).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  channel type : " + sChannelType);
				// The channel type is normalized to "S", "F" or "M". Example: "s" becomes "S", "f"
				// becomes "F", and "x" becomes "M". makeTarget and the test-user lookup depend on
				// these three codes.
				m_jJob.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : (sChannelType.equalsIgnoreCase("F") ? "F" : "M"));
				
				// retmail receiver
				sRetmailReceiver = rs.getString2(8).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  retmail receiver : " + sRetmailReceiver);
				// argument에 바인딩한다.
				m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
				
				// Sender_nm
				sTmp = rs.getString2(9).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  sender name : " + sTmp);
				// argument에 바인딩한다.
				m_jJob.setArg("_SENDER_NM", sTmp);
				
				// Sender_email
				sSenderEmail = rs.getString2(10).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  sender email  : " + sSenderEmail);
				// argument에 바인딩한다.
				m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);
				// Sender_tel
				sSenderTel = rs.getString2(11).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  sender tel : " + sSenderTel);
				// argument에 바인딩한다.
				m_jJob.setArg("_SENDER_TEL", sSenderTel);
				
				// Receiver_nm
				sReceiverNm = rs.getString2(12).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  receiver nm : " + sReceiverNm);
				// argument에 바인딩한다.
				m_jJob.setArg("_RECEIVER_NM", sReceiverNm);
				
				// Retry_Cnt
				sRetryCnt = rs.getString2(13).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  retry cnt : " + sRetryCnt);
				// argument에 바인딩한다.
				m_jJob.setArg("_RETRY_CNT", sRetryCnt);
				
				// Receive_confirm
				sReceiveConfirm = rs.getString2(14).trim();
				// The value stored under _RECE_CON is the fourteenth column of the select list.
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  receiveconfirm : " + sReceiveConfirm);
				// argument에 바인딩한다.
				m_jJob.setArg("_RECE_CON", sReceiveConfirm);
				
			}
			else{
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  createStatement");
				stmt = _con.createStatement();
	
				// These queries bind the job number as a parameter, unlike the Sybase branch,
				// which concatenates it into the SQL text.
				if (m_jJob.getClient().equals("EM")) {
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS" +
							", C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL" +
							", C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE" +
							" from XVAPPLICATION A, XVTEMPLATE B, XVCAMPAIGN C where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=?";
					
					sSegTemplateQuery = "select T.SEG, T.TEMPLATE from XVTEMPLATE T, XVCAMPAIGN C where T.CAMPAIGN_NO=C.CAMPAIGN_NO and T.CAMPAIGN_NO=" + m_jJob.getNo();
				} else {
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS" +
							", C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL" +
							", C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE " +
							"from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C" +
							" where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO and " +
							"(C.ECARE_NO=? and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
					
					sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVECARETEMPLATE T, NVECAREMSG C where T.ECARE_NO=C.ECARE_NO and C.ECARE_NO=" + m_jJob.getNo();
				}
				
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +getName() + "  getAdditionalJobInfoFromDb:prepareStatement : " + sQuery);
				pstmt = _con.prepareStatement(sQuery);
				
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +getName() + "  getAdditionalJobInfoFromDb:setInt(1," + m_jJob.getNo() + ")");
				pstmt.setInt(1, m_jJob.getNo());
				
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +getName() + "  getAdditionalJobInfoFromDb:executeQuery()");
				rs = pstmt.executeQuery();
				
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +getName() + "  getAdditionalJobInfoFromDb:rs.next()");
				if (!rs.next()) return false;
				
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +getName() + "  getAdditionalJobInfoFromDb:fetch columns");
				// When long columns are read as an ASCII stream, a null handler or template is
				// replaced by an empty string. The other path uses getString2 with trim, without
				// that substitution.
				if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
					// handler: start
					if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:rs.getLongString(1,\"AsciiStream\")");
					sHandler = rs.getLongString(1, "AsciiStream");
					if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:handler fetched");
					if (sHandler == null) {
						sHandler = new String("");
						if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  handler is null. replaced into zero-length string");
					}

					if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:rs.getLongString(2,\"AsciiStream\")");
					sTemplate = rs.getLongString(2, "AsciiStream");
					if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:template fetched");
					if (sTemplate == null) {
						sTemplate = new String("");
						if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  template is null. replaced into zero-length string");
					}
				} else {
					sHandler = rs.getString2(1).trim();
					if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +getName() + "  getAdditionalJobInfoFromDb:handler fetched");
					sTemplate = rs.getString2(2).trim();
					if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +getName() + "  getAdditionalJobInfoFromDb:template fetched");
				}

				m_jJob.setHandler(sHandler);
				m_jJob.setTemplate(sTemplate);
	
				// segment no
				sTmp = rs.getString2(3).trim();
				// Same empty-to-0 rule as the Sybase branch.
				if (sTmp.length() > 0) {
					m_jJob.setSegmentNo(Integer.parseInt(sTmp));
				} else {
					m_jJob.setSegmentNo(0);
				}
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +getName() + "  getAdditionalJobInfoFromDb:segment no : " + m_jJob.getSegmentNo());
	
				// campaign(ecare) name
				m_jJob.setName(rs.getString2(4).trim());
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:campaign(ecare) name : " + m_jJob.getName());
	
				// user id
				m_jJob.setUserId(rs.getString2(5).trim());
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:user id : " + m_jJob.getUserId());
	
				// campaign(ecare) class
				sJobClass = rs.getString2(6).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:campaign(ecare) class : " + sJobClass);
				m_jJob.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" : "I");

				// channel type
				sChannelType = rs.getString2(7).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:channel type : " + sChannelType);
				m_jJob.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : (sChannelType.equalsIgnoreCase("F") ? "F" : "M"));
				
				// retmail receiver
				sRetmailReceiver = rs.getString2(8).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:retmail receiver : " + sRetmailReceiver);
				// argument에 바인딩한다.
				m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
				
				// Sender_nm
				sSenderNm = rs.getString2(9).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:sender name : " + sSenderNm);
				// argument에 바인딩한다.
				m_jJob.setArg("_SENDER_NM", sSenderNm);
				
				// Sender_email
				sSenderEmail = rs.getString2(10).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:sender email  : " + sSenderEmail);
				// argument에 바인딩한다.
				m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);
				// Sender_tel
				sSenderTel = rs.getString2(11).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:sender tel : " + sSenderTel);
				// argument에 바인딩한다.
				m_jJob.setArg("_SENDER_TEL", sSenderTel);
				
				// Receiver_nm
				sReceiverNm = rs.getString2(12).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:receiver nm : " + sReceiverNm);
				// argument에 바인딩한다.
				m_jJob.setArg("_RECEIVER_NM", sReceiverNm);
				
				// Retry_Cnt
				sRetryCnt = rs.getString2(13).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:retry cnt : " + sRetryCnt);
				// argument에 바인딩한다.
				m_jJob.setArg("_RETRY_CNT", sRetryCnt);
				
				// Receive_confirm
				sReceiveConfirm = rs.getString2(14).trim();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  getAdditionalJobInfoFromDb:receiveconfirm : " + sReceiveConfirm);
				// argument에 바인딩한다.
				m_jJob.setArg("_RECE_CON", sReceiveConfirm);
			
			}
		} catch (SQLException ex) {
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"getAdditionalJobInfoFromDb error occurred");
			logger.error(ex.toString(),ex);
			throw ex;
		} finally {
			try { if (rs != null) { if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +getName() + "  getAdditionalJobInfoFromDb:rs.close()"); rs.close(); } } catch (Exception ignorable) { }
			try { if (rsTemplate != null) { if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +getName() + "  getAdditionalJobInfoFromDb:rs.close()"); rsTemplate.close(); } } catch (Exception ignorable) { }
			try { if (stmt != null) { if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +getName() + "  getAdditionalJobInfoFromDb:stmt.close()"); stmt.close(); } } catch (Exception ignorable) { }
			try { if (pstmt != null) { if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +getName() + "  getAdditionalJobInfoFromDb:pstmt.close()"); pstmt.close(); } } catch (Exception ignorable) { }
			sDbServer = null;
			pstmt = null;
			stmt = null;
			rs = null;
			rsTemplate = null;
			sQuery = null;
			sSegTemplateQuery = null;
			sHandler = null;
			sTemplate = null;
			sTmp = null;
			sRetmailReceiver = null;
			sSenderNm = null;
			sSenderEmail = null;
			_con = null;
		}
		// Reached only after all fourteen columns were copied. Any trim on a null column value
		// would have thrown before this point.
		return true;
	}

	/**
	 * Assembles m_sTargetQuery from the SQLHEAD, SQLBODY and SQLTAIL of the job's XVSEGMENT row
	 * and records the target database seq. It then maps XVSEMANTIC field keys to job args: K, E
	 * and N are required, while S and F are optional. Other keys are ignored, and a repeated key
	 * keeps its last value. It returns false when the segment row is missing or the assembled
	 * query is empty, and throws SQLException when a required field is absent.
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
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" getTargetDbInfo");
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  prepareStatement : select DBINFO_SEQ, SQLHEAD, SQLBODY, SQLTAIL from XVSEGMENT where SEGMENT_NO=?");
			sQuery = "select DBINFO_SEQ, SQLHEAD, SQLBODY, SQLTAIL from XVSEGMENT where SEGMENT_NO=? ";
			pstmt = _con.prepareStatement(sQuery);
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  setInt(1," + m_jJob.getSegmentNo() + ")");
			pstmt.setInt(1, m_jJob.getSegmentNo());
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  executeQuery()");
			rs = pstmt.executeQuery();

			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  rs.next()");
			// Without a segment row, the returned false makes makeTarget return -1, so no list
			// file is written.
			if (!rs.next()) return false;
	
			// dbinfo seq
			m_sTargetDbSeq = rs.getString2(1).trim();
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  TargetDbSeq : " + m_sTargetDbSeq);
	
			sSqlHead = rs.getString2(2).trim();
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  SqlHead : " + sSqlHead);
	
			sSqlBody = rs.getString2(3).trim();
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  SqlBody : " + sSqlBody);
	
			sSqlTail = rs.getString2(4).trim();
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  SqlTail : " + sSqlTail);
	
			// 발송그룹DB종류	
			m_sTargetDbKind = Config.getDbServer(); 
			// The database kind is taken from the main configuration for every segment. All
			// SYBASE, MSSQL and DB2 branches later compare against this value.
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  TargetDbKind : " + m_sTargetDbKind);
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  parenthesizeAfterWhere()");
			// Only the body is rewritten by parenthesizeAfterWhere. The head and tail are used as
			// stored.
			sSqlBody = parenthesizeAfterWhere(sSqlBody);
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  SqlBody(modified) : " + sSqlBody);
	
			// The first statement is closed and nulled before the fields query reuses the
			// variables, so the finally block closes only the second pair.
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  rs.close()"); rs.close(); rs = null;
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  pstmt.close()"); pstmt.close(); pstmt = null;
			
			// Called for both query shapes. Its result decides whether DISTINCT is inserted when
			// m_isReSend is set.
			isRetSend = isReSend(_con);
			
			// 재발송 쿼리 변경
			if (m_isReSend) {
				// Assumes the head starts with a six-character keyword and one separator
				// character. The separator at index 6 is dropped and replaced below. A head
				// shorter than 7 characters throws StringIndexOutOfBoundsException.
				String tmpSelect = sSqlHead.substring(0, 6);
				logger.info("재발송 쿼리 select : " +tmpSelect);
				
				String tmpAfterSelect = sSqlHead.substring(7);
				logger.info("재발송 쿼리 이후 절 tmpAfterSelect : " +tmpAfterSelect);
				
				// Example: head "select A.KEY, A.MAIL" becomes "select DISTINCT A.KEY, A.MAIL".
				// Without DISTINCT it becomes "select A.KEY, A.MAIL", with the separator
				// normalized to a single space.
				if (isRetSend) {
					sSqlHead = tmpSelect+" DISTINCT "+tmpAfterSelect;
				} else {
					sSqlHead = tmpSelect + " " + tmpAfterSelect;
				}
				
				logger.info("재발송 전체 쿼리 sSqlHead : " +sSqlHead);
			}
			
			// The three parts are joined with single spaces in head, body, tail order.
			m_sTargetQuery = new StringBuffer()
				.append(sSqlHead).append(" ")
				.append(sSqlBody).append(" ")
				.append(sSqlTail).toString();
			// Line breaks in the stored SQL become spaces, so the statement and its log lines stay
			// on one line.
			m_sTargetQuery = m_sTargetQuery.replace('\r', ' ').replace('\n', ' ').trim();
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  TargetQuery : " + m_sTargetQuery);
			// An empty result is possible only when the head, body and tail are all blank after
			// trimming.
			if (m_sTargetQuery.equals("")) return false;

			// The Sybase option suffix is appended here. Both rewrite branches in makeTarget
			// remove it and re-append it after adding their filters.
			if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
				m_sTargetQuery += Config.getSqlOption0();
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +" TargetQuery(modified) : " + m_sTargetQuery);
			}
	
			// XVSEMANTIC 정보 조회		
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  prepateStatement : select FIELD_KEY, FIELD_SEQ from XVSEMANTIC where SEGMENT_NO=?");
			pstmt = _con.prepareStatement("select FIELD_KEY, FIELD_SEQ from XVSEMANTIC where SEGMENT_NO=?");
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  setInt(1," + m_jJob.getSegmentNo() + ")");
			pstmt.setInt(1, m_jJob.getSegmentNo());
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  executeQuery");
			rs = pstmt.executeQuery(); // XVSEMANTIC 테이블의 필드값들
			// 발송과 테스트발송의 정합성 및 발송준비 매개변수를 위하여  각각의 key에 따른 필드값의 정보를 설정
			boolean bKey = false;
			boolean bEmail = false;
			boolean bName = false;
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  while rs.next()");
			// Example: rows (K, 1), (E, 3), (N, 2) set _KEY_FIELD_SEQ "1", _EMAIL_FIELD_SEQ "3"
			// and _NAME_FIELD_SEQ "2". writeListFile later reads these as result-set column
			// indexes.
			while (rs.next()) {
				sFieldKey = rs.getString2(1).trim();// 테이블에서 불러온 FIELD_KEY값
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"   FIELD_KEY : " + sFieldKey);
				sFieldSeq = rs.getString2(2).trim(); // 테이블에서 불러온 FIELD_SEQ값
				if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"   FIELD_SEQ : " + sFieldSeq);
				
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
				} else if (sFieldKey.equals("F")) {
					m_jJob.setArg("_FAX_FIELD_SEQ", sFieldSeq);
				}
			}
			// Checked in the order key, email, name, so the message names the first missing one.
			if (bKey == false) throw new SQLException("key field not specified in table XVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			if (bEmail == false) throw new SQLException("email field not specified in table XVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			if (bName == false) throw new SQLException("name field not specified in table XVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			return true;
		} finally {
			try { if (rs != null) { if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  rs.close()"); rs.close(); } } catch (Exception ignorable) { }
			try { if (pstmt != null) { if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " +"  pstmt.close()"); pstmt.close(); } } catch (Exception ignorable) { }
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
	 * Doubles each single quote and turns each comma into "','", which gives the inside of a
	 * quoted IN list. Example: "A1,B'2" becomes "A1','B''2". The input must not be null.
	 */
	private static String quotedList(String sList) {
		return sList.replaceAll("'", "''").replaceAll(",", "','");
	}

	/**
	 * Splits on commas, keeping empty trailing items, and parses every non-blank trimmed item as a
	 * BigDecimal only to validate it. A bad item throws NumberFormatException. Valid input is
	 * returned unchanged, spaces included. Example: "12, 7" returns "12, 7", and "12,x" throws. A
	 * null input returns null.
	 */
	private static String numericList(String sList) {
		if (sList == null) return null;
		String[] saItems = sList.split(",", -1);
		for (int i = 0; i < saItems.length; i++) {
			String sItem = saItems[i].trim();
			if (sItem.length() > 0) {
				new java.math.BigDecimal(sItem);
			}
		}
		return sList;
	}

	/**
	 * Moves the job's row in the interface table chosen by message type (REAL, NREAL or BATCH)
	 * from status LS to LE. The column prefix comes from Util.searchChannelType and the row is
	 * matched on the result sequence. The update is committed explicitly. Every exception is
	 * logged and swallowed, so the caller's finally block always completes.
	 */
	private void lbsJobfinish() {
		iConnection conn = null;
		iPreparedStatement pstmt = null;
		String sJobEndSql = "";
		String sChnnelType = null;
		
		sChnnelType = Util.searchChannelType(m_jJob.getChannelType());
	
		try{
			conn = Connector.getConnection();
  
			// For a prefix P the statement reads "UPDATE <table> SET P_STS = 'LE' WHERE P_STS =
			// 'LS' AND P_RESULT_SEQ = ?". Only rows still at LS change, so running it again
			// updates nothing.
			if ("REAL".equals(m_jJob.getMsgType())) {
				sJobEndSql = "UPDATE UMS_SVC_REAL_INFO SET " +sChnnelType+ "_STS = 'LE' WHERE "+sChnnelType+"_STS = 'LS' AND "+sChnnelType+"_RESULT_SEQ = ? ";
			} else if ("NREAL".equals(m_jJob.getMsgType())) {
				sJobEndSql = "UPDATE UMS_SVC_NREAL_INFO SET " +sChnnelType+ "_STS = 'LE' WHERE "+sChnnelType+"_STS = 'LS' AND "+sChnnelType+"_RESULT_SEQ = ? ";
			} else if ("BATCH".equals(m_jJob.getMsgType())) {
				sJobEndSql = "UPDATE UMS_SVC_BATCH_INFO SET " +sChnnelType+ "_STS = 'LE' WHERE "+sChnnelType+"_STS = 'LS' AND "+sChnnelType+"_RESULT_SEQ = ? ";
			}  
			logger.info("sJobEndSql : " + sJobEndSql);
			logger.info(" m_jJob.getResultSeq() : " + m_jJob.getResultSeq());
			pstmt = conn.prepareStatement(sJobEndSql);
			// The result sequence is bound as a long. The logged update count shows how many rows
			// moved to LE, which is 0 when none was at LS.
			pstmt.setLong(1, m_jJob.getResultSeq());
			
			int tmp = pstmt.executeUpdate();
			conn.commit();
			logger.info(" lbs status("+tmp+") update..." );
			pstmt.close(); 
			pstmt = null;     
		}catch(SQLException ex){
			logger.error(ex.toString(),ex);        
		}catch(Exception ex){
			logger.error(ex.toString(),ex);
		}finally{					
			try { if (pstmt != null) pstmt.close(); } catch (Exception ignorable) { }		
			try { if (pstmt != null) pstmt.close(); } catch (Exception ignorable) { }		
			try { if (conn != null) Connector.freeConnection(conn); } catch (Exception ignorable) { }
		}
	}
	
	public static void main(String[] args){
		
		byte[] byteReadFileData;             //파일을 읽어 저장할 바이트 배열
		int iHtmlFileSize;                   //HTML 파일의 크기

		File fileHtml = new File("c:/aaa/servlet.log"); 
		long lHtmlFileSize = fileHtml.length();    //파일의 길이(long 타입 변수)
		
		String strHtmlFileLength= String.valueOf(lHtmlFileSize);  //long 타입 변수를 스트링타입으로 변환

		iHtmlFileSize = Integer.parseInt(strHtmlFileLength);   //스트링타입을 인트타입으로 변환

		String abc ="aaa";
		byteReadFileData = new byte[iHtmlFileSize];
		
		
		
	}	
}
