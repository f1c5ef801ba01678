/*
 * Runs one delivery request on its own thread, from target extraction through file transfer. run()
 * calls preprocess() to record the start in NVECARESENDRESULT. It then calls makeTarget(), which
 * uses getTargetDbInfo() to build the target query from segment tables and writeListFile() to
 * stream the query result into a tab-separated list file; after that run() allocates MAS hosts,
 * sends the files, updates the status and logs the outcome. The steps pass state through instance
 * fields: getTargetDbInfo() sets the target DB sequence, DB kind, target query and the
 * _EMAIL_FIELD_SEQ argument that writeListFile() reads later, so it must run first. A shared
 * Counter is raised in each constructor and lowered in run()'s finally block.
 */
package com.ralbefen.lts.worker;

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
import com.ralbefen.lts.util.JobIntercepter;
import com.ralbefen.lts.util.Log;
import com.ralbefen.lts.util.Util;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 배포요청 처리
 */
public class JobWorker extends Worker {
    static Logger logger = Logger.getLogger(JobWorker.class);

	/**
	 * Builds a worker for one job: derives its thread name and mode flags, loads the reject table
	 * when the reject manager is on, and raises the shared counter last, so a constructor that
	 * throws earlier leaves the count unchanged.
	 */
	public JobWorker(Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {

		m_jJob = _job;
		m_cnt = _cnt;
		m_lsf = _lsf;

		String name;
		if (m_jJob.getClient() == "EM") {
			name = "0";
		} else if (m_jJob.getType() == "R") {
			name = "R";
		} else if (m_jJob.getType() == "N") {
			name = "N";
		} else {
			name = "S";
		}
		// The thread name is prefix + client + the result sequence's text from index 11 on. For
		// example, the fallback prefix S, client EC and sequence 123456789012345 give "SEC2345"; a
		// sequence shorter than 11 characters makes substring throw.
		name = name + 
				m_jJob.getClient() +
				String.valueOf(m_jJob.getResultSeq()).substring(11);

		setName(name);

		m_alTmpRejectList = new ArrayList<String>();		
		// The recover-file flag only mirrors whether a spool file was passed in.
		if(m_lsf == null)
			m_bUseRecoverFile = false;
		else
			m_bUseRecoverFile = true;

		// Both S and N job types count as scheduled here. That flag decides whether preprocess()
		// writes a start row and whether run() may call report().
		m_bSchedule = m_jJob.getType().equals("S") ?
				true :
				m_jJob.getType().equals("N") ? true : false;
		// Only send mode "R" is a real send; every other mode takes the test-send path in
		// makeTarget() and writeListFile().
		m_bRealSend = m_jJob.getSendMode().equals("R") ?
				true : false;
		m_bEM = m_jJob.getClient().equals("EM") ?
				true : false;

		if (Config.isTrace()) {
	        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "job type : " + m_jJob.getType());
		}
		if (Config.isTrace()) {
	        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "client : " + m_jJob.getClient());
		}
		if (Config.isTrace()) {
	        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "send mode : " + m_jJob.getSendMode());
		}
		if (Config.isTrace()) {
	        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "campaign(ecare) class : " + m_jJob.getJobClass());
		}
		if (Config.isTrace()) {
	        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "channel type : " + m_jJob.getChannelType());
		}

        m_jJob.setStatus("W");
        if(Config.useRejectManager()){
        	logger.info("* RejectList make Start...");
			// The table is fetched once per worker by client and then consulted for every row in
			// writeListFile(), so rows need no per-address reject lookup.
			this.m_htTmpRejectTable = this.getRejectTable(m_jJob.getClient());
		}
		logger.info("* RejectList make End...");
		// The matching dec() is only in run()'s finally block, so a worker that is built but never
		// run keeps the count raised.
		m_cnt.inc();
	}



	/**
	 * Alternate constructor that also stores an id used in preprocess() trace lines. Unlike the
	 * first constructor, it names the thread from the job's tid, treats only type S as scheduled
	 * and loads no reject table.
	 */
	public JobWorker(String id, Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {
		setName("JW"+_job.getTid());

		m_sId = id;
		m_jJob = _job;
		m_cnt = _cnt;
		m_lsf = _lsf;

		if(m_lsf == null)
			m_bUseRecoverFile = false;
		else
			m_bUseRecoverFile = true;

		m_bSchedule = m_jJob.getType().equals("S") ?
				true : false;
		m_bRealSend = m_jJob.getSendMode().equals("R") ?
				true : false;
		m_bEM = m_jJob.getClient().equals("EM") ?
				true : false;
		if (Config.isTrace()) {
	        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "job type : " + m_jJob.getType());
		}
		if (Config.isTrace()) {
	        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "client : " + m_jJob.getClient());
		}
		if (Config.isTrace()) {
	        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "send mode : " + m_jJob.getSendMode());
		}
		if (Config.isTrace()) {
	        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "campaign(ecare) class : " + m_jJob.getJobClass());
		}
		if (Config.isTrace()) {
	        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "channel type : " + m_jJob.getChannelType());
		}
        m_jJob.setStatus("W");
		// Same counter rule as the first constructor: only run() lowers it.
		m_cnt.inc();
	}
	
	
	/**
	 * Drives the job through its phases, checking for interrupts between them. A return on
	 * interrupt still runs the finally block, which lowers the counter and deletes list files with
	 * the error flag false.
	 */
	@Override
	public void run() {

		MtsInfo[] mia = null;

		boolean bInterrupt = false;
		boolean bError = false;
		// iStep records how far the job got: 0 or 1 logs a failure as MAKE_TARGET, and 2 logs it
		// as MTS_SEND.
		int iStep = 0;
		int iMasCount;
		String sStep;

		try {
			// 배포대상 추출 실행시간 기록 - 매 작업시마다 실행시간 갱신
			m_dStartTime = new Date();
			
			// preprocess : NVECARESENDRESULT에 기록
			preprocess();	

			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " iStep 1");
			}
	        iStep = 1;

	        if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " setJobStatus: " + "W");
	        }
	        // The -1 passed to informService reports the job as still calculating; on success the
	        // MAS count is passed instead.
	        setJobStatus("W");

	        // service 작업상태 보고: 계산중으로 보고
	        informService(-1);

	        // 인터럽트 발생여부 검사
	        bInterrupt = processInterrupt("MAKE_TARGET");
	        if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " processInterrupt check_1 : " + bInterrupt);
	        }
	        if (bInterrupt) {
	        	return;
	        }
	        
			// 배포대상자 추출
	        // target DB에 접속하여 target 쿼리 수행
	        // target reacord 수를 카운트함
	        // 수신거부를 체크하여 lib 리스트파일을 생성함
	        m_iTargetCount = makeTarget();
	        // makeTarget() returns -1 when no segment row exists, and that value is stored on the
	        // job and handed to allocateMas unchanged.
	        m_jJob.setTargetCnt(m_iTargetCount);
			
	        // 인터럽트 발생여부 검사
			bInterrupt = processInterrupt("MAKE_TARGET");
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " processInterrupt check_2 : " + bInterrupt);
	        }
	        if (bInterrupt) {
	        	return;
	        }
			// 발송할 MAS 리스트 할당
			mia = getMasInfo();
			// Allocation depends on the target count, so it must follow makeTarget().
			allocateMas(mia, m_iTargetCount);
			
			iStep = 2;

			// The list time marks the end of target extraction and goes into the job log with the
			// start and MAS-send times.
			m_dListTime = new Date();

			// 인터럽트 발생여부 검사
			bInterrupt = processInterrupt("MTS_SEND");
			if (bInterrupt) {
				return;
			}
			
			// 첨부파일 처리
			if (Config.useFileAttach() && !processFileAttach(mia)) 	throw new Exception("attach-file sending failed");
			
			//LBS
            if (!lbsFileAttach(mia))
            {
                logger.info("attach-file not exist");
            }

			// MTS가 MAS로 파일전송
			iMasCount = sendToMas(mia, m_iTargetCount);
			m_dMasSendTime = new Date();

			// 작업상태: 종료로 변경
			setJobStatus("E");
			// The end time uses minute precision with the twelve-digit yyyyMMddHHmm pattern.
			m_jJob.setEndTime(DateUtil.dateToString("yyyyMMddHHmm", new Date()));
			
			// service 작업완료 보고
			informService(iMasCount);
			
			// MAS 목록 생성
			String tempMasList = "";
			for(int i = 0; i < mia.length; i++){
				tempMasList += mia[i];
			}
			
			// lts 프로세스에 로그 기록
			Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(),
				m_jJob.getClient(), m_jJob.getSendMode(), m_jJob.getJobClass(),
				m_jJob.getChannelType(),
				m_jJob.getRequestTime(), m_dStartTime, m_dListTime, m_dMasSendTime,
				"SUCCESS", "MTS_SEND", m_jJob.getName(), m_jJob.getRequesterIp(), String.valueOf(m_iSendMasIndex));
			
			// 스케줄 실발송 작업의 통계결과 보고
			if (m_bSchedule && m_bRealSend && Config.isReport()) {
				// Statistics are reported only when all three conditions hold: a scheduled job, a
				// real send and reporting enabled.
				report();
			}
		}
		catch (Exception e) {
			// An exception from any phase lands here; the status becomes O and the exception text
			// is kept on the job as its error message.
			logger.error(e.toString(), e);

			bError = true;
			logger.error("", e);
			setJobStatus("O");

			m_jJob.setErrorMsg(e.toString());

			sStep = null;
			// Log 파일 출력
			if (iStep == 0 || iStep == 1) {
				sStep = "MAKE_TARGET";
			}
			else {
				sStep = "MTS_SEND";
				// When a failing MAS address was recorded, it is appended in parentheses after
				// MTS_SEND.
				if (m_sErrorMasIp != null) {
					sStep += "(" + m_sErrorMasIp + ")";
				}
			}

			// lts 프로세스에 로그 기록
			Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(),
					m_jJob.getClient(), m_jJob.getSendMode(), m_jJob.getJobClass(),
					m_jJob.getChannelType(),
					m_jJob.getRequestTime(), m_dStartTime, m_dListTime, m_dMasSendTime,
				"FAIL", sStep, m_jJob.getName(), m_jJob.getRequesterIp(), null);

			// error log 파일 기록
			Log.logErr(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(),
					m_jJob.getClient(), m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(),
					m_jJob.getName(), m_jJob.getRequesterIp(), e, 3);

			sStep = null;

			// service 작업실패 보고
			if (iStep > 0) {
				// No failure report is sent when preprocess() failed, because the service was
				// never told the job had started calculating.
				informService(-1);
			}
		}
		finally {
        	// Runs on success, failure and interrupt alike; afterwards the job and counter fields
        	// are null, so the instance cannot be run again.
        	m_cnt.dec();
        	m_cnt = null;
			// bError is passed so deleteListFiles can treat failed and successful jobs
			// differently.
			deleteListFiles(mia, bError);
			mia = null;

			m_lsf = null;					// 작업복구파일 참조해제
			m_jJob = null;
			m_sTargetDbSeq = null;
			m_sTargetDbKind = null;
			m_sTargetQuery = null;
			m_saTestUser = null;
			m_sListFile = null;
			m_dListTime = null;
			m_dMasSendTime = null;
			counter.dec();
		}

	}
	
	
	
	/**
	 * Resolves the target query on a main DB connection, adjusts it for EC resend and interface
	 * jobs, and loads test users when needed. It then frees that connection and only afterwards
	 * calls writeListFile(), which opens its own connections; it returns -1 without writing
	 * anything when the segment has no target row.
	 */
	public int makeTarget() throws Exception {

		iConnection con = null;						// DB connection
		StringBuffer sbTargetQuery = null;
		int iCnt;

		try {
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "- make target");
			}
			// 메인DB 연결
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " get connection");
			}
			con = Connector.getConnection();
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " get connection ok");
			}

			// 타겟 DB 정보 얻기 및 타겟쿼리 구성
			boolean bSegment = getTargetDbInfo(con);

			
			if (bSegment) {
				logger.info(" - target db seq : " + m_sTargetDbSeq);
				logger.info(" - target db kind : " + m_sTargetDbKind);
				logger.info(" - target query : " + m_sTargetQuery);

				// These arguments expose the segment number and the base query to later steps
				// through the job's argument map.
				m_jJob.setArg("_SEGMENT_NO", String.valueOf(m_jJob.getSegmentNo()));
				m_jJob.setArg("_SEGMENT_QUERY", m_sTargetQuery);
				// EMS_BATCH_INFO를 사용하는 쿼리는 인터페이스 작업으로 처리
				if(m_sTargetQuery.indexOf("EMS_BATCH_INFO") > 0) m_jJob.setInterface(true);
				
				// For an EC resend, the Sybase trailing option is stripped first so extra AND
				// conditions can be appended, then added back at the end; replaceAll treats that
				// option string as a regular expression.
				if(m_jJob.getClient().equals("EC") && m_jJob.isResend()) { // 재발송 request &  발송 대상자 재구성
					if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(), " ");
		            }
					sbTargetQuery = new StringBuffer(m_sTargetQuery);
					sbTargetQuery.append(" AND I.RESULT_SEQ = ");
					// toNumberList rejects non-numeric tokens, so only parsed numbers reach the
					// SQL text here.
					sbTargetQuery.append(toNumberList(m_jJob.getArg("_SRC_RESULT_SEQ")));
					
					if(m_jJob.getArg("_CUSACTNO") == null){  // _CUSACTNO 지정 여부 판별
						sbTargetQuery.append(" AND T.CUSCIF IN ('");
						// Single quotes are doubled and each comma becomes quote-comma-quote, e.g.
						// _CUSCIF "A1,B'2" yields IN ('A1','B''2').
						sbTargetQuery.append(m_jJob.getArg("_CUSCIF").replace("'", "''").replaceAll(",", "','"));
						sbTargetQuery.append("') ");
					}else{
						sbTargetQuery.append(" AND T.CUSCIF IN ('");
						sbTargetQuery.append(m_jJob.getArg("_CUSCIF").replace("'", "''").replaceAll(",", "','"));
						sbTargetQuery.append("') ");
						// When _CUSACTNO is present, rows must match both the customer list and
						// the account list.
						sbTargetQuery.append(" AND T.CUSACTNO IN ('");
						sbTargetQuery.append(m_jJob.getArg("_CUSACTNO").replace("'", "''").replaceAll(",", "','"));
						sbTargetQuery.append("') ");
					}
					m_sTargetQuery = sbTargetQuery.toString();
					if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery += Config.getSqlOption0();
		            }
					// 발송당일 조건 제거
					m_sTargetQuery = m_sTargetQuery.replace("AND SEND_DATE = TO_CHAR(SYSDATE, 'YYYYMMDD')", "");
					// The SEND_DATE condition removed just above is matched by exact text, so a
					// resend can pick up rows from earlier days; that condition written with any
					// other spacing stays in the query.
					logger.info(" - [edit] resend target query : " + m_sTargetQuery);
				}else if(m_jJob.getInterface() && m_jJob.getClient().equals("EC")) { // 인터페이스 작업
					if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(), "");
		            }
					sbTargetQuery = new StringBuffer(m_sTargetQuery);
					logger.info(" m_jJob.getMsgKey() : "+m_jJob.getMsgKey());
					// 대상자 seqno 추출
					if(m_jJob.getMsgKey() != null && m_jJob.getMsgKey().trim().length() > 0) {
						sbTargetQuery.append(" AND I.SEQNO IN (");
						// For example, a key " 10, 20" becomes IN (10,20).
						sbTargetQuery.append(toNumberList(m_jJob.getMsgKey()));
						sbTargetQuery.append(") ");
					}
					m_sTargetQuery = sbTargetQuery.toString();
					if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery += Config.getSqlOption0();
		            }
					logger.info(" - [edit] target query : " + m_sTargetQuery);
				}

			}
			else {
				logger.info(" - no target query");
			}

			// The finally block below still frees the main connection on this early return.
			if (!bSegment) {
				return -1;
			}

			// Test users are loaded for test sends and in dev mode, because both list-writing
			// paths substitute them into the channel column.
			if (!m_bRealSend || Config.useDevMode()) {		
				// 테스트 유저, 테스트 횟수 추출
				getTestUser(con);
				
			}
		}
		finally {
			// Errors while freeing are swallowed so they never hide the method's own result or
			// exception.
			try {
				if (con != null) {
					if (Config.isTrace()) {
				        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " free connection");
					}
					Connector.freeConnection(con);
				}
			}
			catch (Exception e) {}
		}

		// Runs after the main connection is released, so while rows stream only the target
		// connection and a fresh main connection are held.
		iCnt = writeListFile();

		return iCnt;
	}

	/**
	 * Each comma-separated token is trimmed, parsed as a BigDecimal and rewritten in plain
	 * notation, e.g. " 1.0E2, 7" becomes "100,7". A non-numeric or empty token, as in "1,,2",
	 * throws NumberFormatException; null or blank input is returned as is.
	 */
	static String toNumberList(String value) {
		if (value == null || value.trim().length() == 0) {
			return value;
		}
		StringBuilder sb = new StringBuilder();
		for (String token : value.split(",")) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(new BigDecimal(token.trim()).toPlainString());
		}
		return sb.toString();
	}

	/**
	 * Passes the job through JobIntercepter and, for non-scheduled jobs, records the start date
	 * (yyyyMMdd) and time (HHmmss) in NVECARESENDRESULT. Any failure is logged and rethrown, so
	 * run() records a MAKE_TARGET failure at step 0.
	 */
	public void preprocess() throws Exception {

		iConnection con = null;		    // DB connection
		Date dDate = null;

		String sStartDt = null;
        String sStartTm = null;
		try {
			// Job 정보 업데이트
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_sId + "- preprocess");
			}
			// The job reference is replaced by whatever progressJob returns, so every later step
			// works on that object.
			m_jJob = JobIntercepter.progressJob(m_jJob);
			
			// NVECARESENDRESULT에 실행시간 기록
			if (!m_bSchedule) {
        		dDate = new Date();
        		sStartDt = DateUtil.dateToString("yyyyMMdd", dDate);
        		sStartTm = DateUtil.dateToString("HHmmss", dDate);
        		
        		if (con == null) {
        			con = Connector.getConnection();
        		}
        		// A new job inserts its row directly; a recover job first tries to update the
        		// existing row.
        		if(!m_jJob.isRecover()) {
        			Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(),
							sStartDt, sStartTm);
        		}else {
        			// 복구 작업은 기존 행을 갱신하고, 없으면 새로 기록
        			int cnt = Util.updateNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(),
        					sStartDt, sStartTm);
        			// Zero updated rows means the recover job had no row yet, so one is inserted
        			// instead.
        			if(cnt == 0) {
        				Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(),
									sStartDt, sStartTm);
        			}
        		}
        		
			}
			
		}
		catch (Exception ex) {
			if (Config.isTrace()) {
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_jJob.getResultSeq() + "- preprocess error");
			}
			logger.error(ex.toString(), ex);
			throw ex;
		}
		finally {
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_jJob.getResultSeq() + "- preprocess end");
			}
     		// Freeing errors are swallowed so they cannot replace an exception that is already
     		// being rethrown.
     		try {
	            if (con != null) {
	    			if (Config.isTrace()) {
	    		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + m_jJob.getResultSeq() + "preprocess:free connection");
	    			}
	            	Connector.freeConnection(con);
	            }
	        } catch (Exception e) {}
     		dDate = null;
     		sStartDt = null;
     		sStartTm = null;
		}
	}



	/**
	 * Runs the target query and writes one header line plus one tab-separated line per target,
	 * e.g. with three columns row 5 becomes "5<TAB>701<TAB>a<TAB>b<TAB>c". The main connection is
	 * used only to store the final line count. Returns the number of data lines, not counting the
	 * header.
	 */
	public int writeListFile() throws Exception {

		int iTestMailNo = Config.getTestMailNo();		// 테스트 메일 횟수
		iConnection conTarget = null;				// Target DB connection
		iConnection con = null;						// DB connection
		iStatement stmt = null;					// db query statement
		iResultSet rs = null;						// db ResultSet
		ResultSetMetaData rsmd = null;			// db query resultset metadata
		String sTmp = null;                  		// 기타 임시 변수
		// 701 is the code written for rows not marked otherwise; 999 marks an address found in the
		// reject table.
		String sRejectCd = "701";            		// 기본 거부코드 - 일단 이 값으로 입력
		String sFields = null;			     		// header file
		String sTmpEmail = null;
		FileWriter fw = null;				// list file을 쓰기위한
		PrintWriter pw = null;				// list file을 쓰기위한
		
		int iColCnt;

		try {
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " writeListFile");
			}

			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  get target db connection : " + m_sTargetDbSeq);
			}
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "Connector.getConnection(1) start");
			}
			
			conTarget = Connector.getConnection(m_sTargetDbSeq);
			con = Connector.getConnection();
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "Connector.getConnection(1) end");
			}

			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  createStatement");
			}
			stmt = conTarget.createStatement();
			if (!m_bRealSend ) {
				// For test sends, the statement is limited to the configured test mail count; the
				// finally block undoes this with resetRowCount.
				setRowCount(iTestMailNo, stmt);
			}

			// 발송대상자 추출
			logger.info(" - execute target query...");

			//build시 테스트주소 query로 변경
			if(Config.useTestQuery() && m_jJob.getSendMode().equals("T")) {
				// The segment's test query is swapped in only for send mode T with the test query
				// option on; a null or blank test query keeps the original.
				String tmpSql = getTestQuery(m_jJob.getSegmentNo());
				
				if(tmpSql != null && tmpSql.trim().length() > 0) {
					m_sTargetQuery = tmpSql;
					if (Config.isTrace()) {
				        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  testQuest change  "); 
					}
				}
			}
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery : " + m_sTargetQuery);
			}
			rs = stmt.executeQuery(m_sTargetQuery);

			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getMetaData()");
			}
			rsmd = rs.getMetaData();

            if (Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getColumnCount()");
            }
			iColCnt = rsmd.getColumnCount();

            if (Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  ColumnCount : " + iColCnt);
            }
			// The header line is built from the column metadata and written before any data row.
			sFields = getMetaData(iColCnt, rsmd);

            if (Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  Fields : " + sFields);
            }

			// list file 쓰기
			logger.info(" - write list file...");

			m_sListFile = getListFileName();
	        if (Config.isTrace()) {
	            logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  ListFile : " + m_sListFile);
	        }
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  construct FileWriter");
			}
			// Opened with append set to false, so an existing list file with the same name is
			// overwritten.
			fw = new FileWriter(m_sListFile, false);
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  construct PrintWriter");
			}
			// The second argument turns on flushing at each println, which ends every row.
			pw = new PrintWriter(fw, true);

			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  write fields");
			}
			pw.println(sFields);
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + sFields);
			}

			int iTargetCnt = 0;

			// 실제 또는 테스트 발송 구분하여 Target List file Write
			if (m_bRealSend) {

				logger.info("* writeList Make Start : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));

				if (Config.isTrace()) {
			        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  write records... (RealSend)");
				}
				// sDomainValue is filled only when domain classification applies; otherwise it
				// stays empty and adds nothing before the sequence number in the first field.
				String sDomainValue = "";
				int testTarget = 0;
				while (rs.next()) {
					sRejectCd = "701";
					sTmp = m_jJob.getArg("_EMAIL_FIELD_SEQ");
					// The email column index comes from NVSEMANTIC via getTargetDbInfo() and is
					// re-parsed on each row as a 1-based column number; a non-numeric value throws
					// NumberFormatException.
					m_iChannelFieldIndex = Integer.parseInt(sTmp);
					sTmpEmail = rs.getString(m_iChannelFieldIndex).trim();
					// 네이버,다음,기타 도메인 사용자를 구분하기 위해 사용
					if(Config.useClassifyAlgorithmWhenWriteList() && m_jJob.getChannelType().equals("M") && m_jJob.getType().equals("S")) {
						// Domain classification applies only to mail channel M on schedule type S
						// with the option enabled.
						sDomainValue = Util.checkMajorDomain(sTmpEmail);
					}
                    
					//local option 처리를 위해 list에서 관리된 리스트를 기본으로 reject list를 한번만 가져온다.
					if(Config.useRejectManager()){
						// With DB rejection enabled, the job's _REJECT_FROM_DB argument must be Y
						// for the table to be consulted; without DB rejection, the table is used
						// whenever it was loaded.
						if(Config.useRejectFromDB() && m_jJob.getArg("_REJECT_FROM_DB").equalsIgnoreCase("Y"))
	            		{
							if(m_htTmpRejectTable.containsKey(sTmpEmail)) {
								System.out.println("rejected...! " + sTmpEmail);
								sRejectCd = "999";
							}
	            		}
						else if(!Config.useRejectFromDB() && m_htTmpRejectTable !=null  && m_htTmpRejectTable.containsKey(sTmpEmail)){
							System.out.println("rejected...! " + sTmpEmail);
							sRejectCd = "999";	
						}
					}
					
					// A reject-table hit (999) is final; otherwise checkRestriction decides the
					// code, replacing the 701 default.
					if(!sRejectCd.equals("999"))
						sRejectCd = checkRestriction(sTmpEmail);
					
					// 발송대상자 LIST 파일 기록
					 String line=null;
					// Index 0 writes the sequence and reject-code fields and indexes 1 to iColCnt
					// write the columns, so each line has iColCnt + 2 fields.
					for (int i = 0; i <= iColCnt; i++){
						if (i == 0)
						{
							sTmp = new StringBuffer().append(sDomainValue).append(String.valueOf(iTargetCnt + 1)).toString();
							
							pw.print(sTmp);
							pw.print("\t");
							pw.print(sRejectCd);
							pw.print("\t");
						}
						else{

							// 값 앞뒤 공백 제거, CLOB 컬럼은 별도 처리
							if (rsmd.getColumnTypeName(i).equals("CLOB")){
								// CLOB values are read whole and are not trimmed, unlike other
								// columns.
								sTmp = rs.getLongString(i);
							}else{	
								sTmp = rs.getString2(i).trim();
							}
							
				            //revision (Null, Null값 처리)
							sTmp = Util.revisionValue(sTmp);
							
				            // In this branch, encryption runs after revisionValue.
				            if (Config.useEncryptList()) {
								sTmp = Util.getDesEncryptedString(sTmp);
							}
				            
				            // In dev mode the email column is replaced by test users in rotation:
				            // with 3 users, rows get users 0, 1, 2, 0, 1 and so on, because
				            // testTarget wraps to 0 once it reaches the array length.
				            if(Config.useDevMode() && i == m_iChannelFieldIndex){
				            	sTmp = getTestEmail(testTarget++);
				            	if(testTarget >= m_saTestUser.length){
				            		testTarget = 0;
				            	}
				            }
				            
							// Only the last column ends the line, so the file holds one target per
							// line.
							if (i == iColCnt) {
								pw.println(sTmp);
								line = line + sTmp;
							}
							else{
								pw.print(sTmp);
								pw.print("\t");
								line = line + sTmp + "  ";
							}
						}
					}
					// iTargetCnt is checked before it is incremented, so the flush and trace
					// happen at the 1st, 1001st, 2001st row and so on.
					if((iTargetCnt % 1000) == 0){
						pw.flush();
						if (Config.isTrace()) {
					        logger.info("[target count : "+iTargetCnt+"] "+line);
						}
					}
					iTargetCnt++;
				}
				
				logger.info("* writeList Make End : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
			}
			else {
				if (Config.isTrace()) {
			        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  write records... (TestSend)");
				}
				// 테스트발송 대상자 리스트파일 구성 -> 전체필드 구성하도록 로직 수정. 이메일필드는 테스트유저 리스트로 배치해야함
				if (m_iChannelFieldIndex > iColCnt) {
					throw new Exception("invalid field index '" + m_iChannelFieldIndex +
							"', which is bigger than target column count '" + iColCnt + "'");
				}
				// Each target row is repeated once per test user with the channel column set to
				// that user; the reject code stays 701 throughout this branch.
				while (rs.next()) {
					for (int i = 0; i < m_saTestUser.length; i++) {

						// 발송대상자 LIST 파일 기록
						for (int j = 0; j <= iColCnt; j++){
							if (j == 0)
							{
								sTmp = String.valueOf(iTargetCnt + 1);
								pw.print(sTmp);
								pw.print("\t");
								pw.print(sRejectCd);
								pw.print("\t");
							}
							else{

								if (j == m_iChannelFieldIndex) {
									sTmp = m_saTestUser[i];
					            } else {                           		
					            	// 값 앞뒤 공백 제거
					            	sTmp = rs.getString2(j).trim();
					            }
								
					            // 테스트 유저 암호화 처리
					            if (Config.useEncryptList()) {
									sTmp = Util.getDesEncryptedString(sTmp);
								}
					            
				                // 테스트 유저를 받으므로 특수문자처리
					            sTmp = Util.revisionValue(sTmp);
								
								if (j == iColCnt) {
									pw.println(sTmp);
								}
								else{
									pw.print(sTmp);
									pw.print("\t");
								}
							}
						}
						if((iTargetCnt % 1000) == 0){
							pw.flush();
						}
						iTargetCnt++;
						
					}
					
					// Stops once iTestMailNo rows' worth of lines are written, e.g. 2 test mails
					// and 3 users give 6 lines from the first 2 rows. The check runs only after a
					// full row, so lines always come in groups of the user count.
					if(iTargetCnt >= (iTestMailNo*m_saTestUser.length))
						break;
				}
				pw.flush();
			}

			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  " + iTargetCnt + " line(s) written");
			}
			
			// Before being returned, the count is also stored through Util.updateTargetCnt on the
			// main connection.
			logger.info(" - " + iTargetCnt + " line(s) written");

			// 처리건수 기록
			Util.updateTargetCnt(con, m_jJob.getClient(), m_jJob.getNo(), m_jJob.getResultSeq(), iTargetCnt);
			return iTargetCnt;
		}
		finally {
      		// 1. resultset 닫기
      		try {
	            // Cleanup closes the result set, resets the row limit, closes the statement, frees
	            // both connections and then closes the writers; each close and free is wrapped so
	            // its failure does not skip the next.
	            if (rs != null) {
	    			if (Config.isTrace()) {
	    		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
	    			}
	            	rs.close();
	            }
    			
	        } catch (Exception e) {}
      		
      		
      		// 2. speicial column type update to original value
			if (stmt != null && !m_bRealSend) {
				// Runs while the statement is still open, because it must act on the same
				// statement that setRowCount limited.
				resetRowCount(stmt);
			}
      		
			// 3.statement 닫기
      		try {
	            if (stmt != null) {
	    			if (Config.isTrace()) {
	    		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  stmt.close()");
	    			}
	            	stmt.close();
	            }
	        } catch (Exception e) {}
			
			// 4. free target db connection
      		try {
	            if (conTarget != null) {
	    			if (Config.isTrace()) {
	    		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  free target db connection");
	    			}
	    			// The target connection is returned under its own DB sequence, not through the
	    			// main-connection call.
	    			Connector.freeConnection(m_sTargetDbSeq, conTarget);
	            }
	        } catch (Exception e) {}
      		
      		// 5. free mainDB connection
      		try {
	            if (con != null) {
	    			if (Config.isTrace()) {
	    		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  free target db connection");
	    			}
	            	Connector.freeConnection(con);
	            }
	        } catch (Exception e) {}
      		
      		
			rs = null;
			stmt = null;
			try {
      			if (pw != null) {
	    			if (Config.isTrace()) {
	    		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  close PrintWriter");
	    			}
	            	// The PrintWriter is closed before the FileWriter beneath it.
	            	pw.close();
	            }
      		} catch (Exception e) {}
      		try {
	            if (fw != null) {
	    			if (Config.isTrace()) {
	    		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  close FileWriter");
	    			}
	            	fw.close();
	            }
			} catch (Exception e) {}
			
			pw = null;
			fw = null;
			rsmd = null;
			sTmp = null;
			sFields = null;
		}
	}
	
	
	/**
	 * 해당 세그먼트 번호에 따른 target db 연결 정보 추출
	 *
	 * @return boolean	추출성공 여부
	 * @exception SQLException
	 */
	public boolean getTargetDbInfo(iConnection _con) throws SQLException {
		
		// Reads the segment's target DB and query parts, builds m_sTargetQuery and maps semantic
		// field positions into job arguments. Returns false when the segment has no row or the
		// assembled query is empty, and throws SQLException when the key, email or name field is
		// not defined.
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String sSqlHead = null;
		String sSqlBody = null;
		String sSqlTail = null;
		String sSegmentRule = null;
		String sFromSql = null;
		String sWhereSql = null;
		String sFieldKey = null;
		String sFieldSeq = null;
		String sQuery = null;
		boolean isRetSend = false;
		
		try {
			
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " getTargetDbInfo");
			}
			
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  prepareStatement : " +
		        		"select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND " +
		        		"from NVSEGMENT A, NVDBINFO B " +
		        		"where A.DBINFO_SEQ=B.DBINFO_SEQ " +
		        		"and A.SEGMENT_NO=?");
			}
			// 대상 DB연결 정보 (DB_SEQ, Query정보, DB종류)를 추출함
			StringBuilder query = new StringBuilder();
			query.append("select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND ")
					.append("from NVSEGMENT A, NVDBINFO B ")
					.append("where A.DBINFO_SEQ=B.DBINFO_SEQ ")
					.append("and A.SEGMENT_NO=? ");
			sQuery = query.toString();
			pstmt = _con.prepareStatement(sQuery);
			
			
			
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  setInt(1," + m_jJob.getSegmentNo() + ")");
			}
			pstmt.setInt(1, m_jJob.getSegmentNo());
			
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery()");
			}
			rs = pstmt.executeQuery();
			
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.next()");
			}
			// No row for the segment means there is no target query; makeTarget() then returns -1.
			if (!rs.next()) {
				
				return false;
			}
			
			m_sTargetDbSeq = rs.getString2(1).trim();
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  TargetDbSeq : " + m_sTargetDbSeq);
			}
			sSqlHead = rs.getString2(2).trim();
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  SqlHead : " + sSqlHead);
			}
			sSqlBody = rs.getString2(3).trim();
            if (Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  SqlBody : " + sSqlBody);
            }
            sSqlTail = rs.getString2(4).trim();
            if (Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  SqlTail : " + sSqlTail);
            }
            m_sTargetDbKind = rs.getString2(5).trim();
            if (Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  TargetDbKind : " + m_sTargetDbKind);
            }

            if (Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  parenthesizeAfterWhere()");
            }
            // The body passes through parenthesizeAfterWhere before the query is assembled.
            sSqlBody = parenthesizeAfterWhere(sSqlBody);
	            
            if (Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  SqlBody(modified) : " + sSqlBody);
            }
            if (Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
            }
			rs.close();
			rs = null;
			if (Config.isTrace()) {
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");
            }
			// Closed here so the same variables can be reused for the later queries.
			pstmt.close();
			pstmt = null;

			// 재발송 여부 처리 
			isRetSend = isReSend(_con);			
			
			if(m_isReSend) {
				// The first six characters of the head are taken as the SELECT keyword so that
				// DISTINCT can follow it, e.g. "SELECT a, b" becomes "SELECT DISTINCT  a, b". A
				// head shorter than six characters makes substring throw.
				String tmpSelect = sSqlHead.substring(0, 6);
				logger.info("재발송 쿼리 select : " + tmpSelect);
				String tmpAfterSelect = sSqlHead.substring(6);
				logger.info("재발송 쿼리 이후 절 tmpAfterSelect : " + tmpAfterSelect);
					
				// DISTINCT is added only when isReSend returned true; otherwise the head is
				// rebuilt unchanged.
				if(isRetSend) {
					sSqlHead = tmpSelect + " DISTINCT " +  tmpAfterSelect;
				}else {					
					sSqlHead = tmpSelect + tmpAfterSelect;		
				}
				logger.info("재발송 전체 쿼리 sSqlHead : " + sSqlHead);
			}	            
			
			// "세그먼트 룰" 추출하여 from, where쿼리부분을 구성함
			sSegmentRule = getSegmentRule(_con);

			sFromSql = "";
			sWhereSql = "";

					
			// 캠페인과 연계된 링크 트래킹 조건 존재 여부 확인
			if (m_bEM) {
				// For EM jobs, the returned string is parsed as the campaign number for the
				// tracking query, so it must be numeric whenever isWhere is set.
				String isRst = isMultidimensional(_con);
				if(isWhere) {
					String temp2 = "select A.TRACKING_YN from NVLINKCONDITION A, NVSCHEDULE B, NVCAMPAIGN C " +
							" where A.SCENARIO_NO=B.SCENARIO_NO AND A.SCHEDULE_SEQ=B.SCHEDULE_SEQ AND B.SUPRACAMPAIGN_NO=C.CAMPAIGN_NO" +
							" AND A.TRACKING_YN='Y' AND C.CAMPAIGN_NO=?";
					
		            if (Config.isTrace()) {
		            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + temp2);
		            }
		            
					
					
					pstmt = _con.prepareStatement(temp2);
		            if (Config.isTrace()) {
		            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  setInt(1," + isRst + ")");
		            }
					pstmt.setInt(1, Integer.parseInt(isRst));
		            if (Config.isTrace()) {
		            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery()");
		            }
					rs = pstmt.executeQuery();
					// Any row with TRACKING_YN Y sets isLink; no rows leave it as it was.
					if (rs.next()) {
						isLink = true;
					}
		            if (Config.isTrace()) {
		            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
		            }
					rs.close();
					rs = null;
		            if (Config.isTrace()) {
		            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");
		            }
					pstmt.close();
					pstmt = null;
				}//end if
								
			}

			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   FromSql : " + sFromSql);
			}
			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   WhereSql(modified) : " + sWhereSql);
			}
			// Parts are joined with single spaces in the order head, from, body, rule plus where,
			// tail. The from and where parts are empty at this point, so the query is head, body,
			// rule and tail.
			m_sTargetQuery = new StringBuffer().append(sSqlHead).append(" ").
					   			append(sFromSql).append(" ").
					   			append(sSqlBody).append(" ").
					   			append(sSegmentRule).append(sWhereSql).append(" ").
					   			append(sSqlTail).toString();
			// Line breaks become spaces so the query is one line, which lets the literal SEND_DATE
			// replacement in makeTarget() match text that once spanned lines.
			m_sTargetQuery = m_sTargetQuery.replace('\r', ' ').replace('\n', ' ').trim();
   			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  TargetQuery : " + m_sTargetQuery);
   			}

			// The query is empty only when every part was blank, because trim removes the joining
			// spaces.
			if(m_sTargetQuery.equals("")) {
				return false;
			}
			
			// 쿼리문 뒷부분에 db종류별로 정해진 옵션들을 추가함
            if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
				// The Sybase option is kept at the very end of the query; makeTarget() strips and
				// re-appends it when it adds conditions.
				m_sTargetQuery += Config.getSqlOption0();
                if (Config.isTrace()) {
                	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " TargetQuery(modified) : " + m_sTargetQuery);
                }
            }



   			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  prepateStatement : select FIELD_KEY, FIELD_SEQ from "
				        + "NVSEMANTIC where SEGMENT_NO=?");
   			}
			pstmt = _con.prepareStatement("select FIELD_KEY, FIELD_SEQ from "
				        + "NVSEMANTIC where SEGMENT_NO=?");
   			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  setInt(1," + m_jJob.getSegmentNo() + ")");
   			}
			pstmt.setInt(1, m_jJob.getSegmentNo());
   			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery");
   			}
			rs = pstmt.executeQuery();
			boolean bKey = false;
			boolean bEmail = false;
			boolean bName = false;
   			if (Config.isTrace()) {
		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  while rs.next()");
   			}
			// A duplicate key overwrites the earlier argument. S maps to the SMS argument for
			// channel S and to the MMS argument otherwise, F maps to fax, and any other key is
			// ignored.
			while(rs.next()){
				sFieldKey = rs.getString2(1).trim();
	   			if (Config.isTrace()) {
			        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   FIELD_KEY : " + sFieldKey);
	   			}
				sFieldSeq = rs.getString2(2).trim();
	   			if (Config.isTrace()) {
			        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   FIELD_SEQ : " + sFieldSeq);
	   			}
				if(sFieldKey.equals("K")){
					m_jJob.setArg("_KEY_FIELD_SEQ", sFieldSeq);
					bKey	= true;
				} else if(sFieldKey.equals("E")){
					m_jJob.setArg("_EMAIL_FIELD_SEQ", sFieldSeq);
					bEmail	= true;
				}else if(sFieldKey.equals("N")){
					m_jJob.setArg("_NAME_FIELD_SEQ", sFieldSeq);
					bName			= true;
				}else if(sFieldKey.equals("S")){
					if(m_jJob.getChannelType().equalsIgnoreCase("S"))
						m_jJob.setArg("_SMS_FIELD_SEQ", sFieldSeq);
					else
						m_jJob.setArg("_MMS_FIELD_SEQ", sFieldSeq);
				}else if(sFieldKey.equals("F")){
					m_jJob.setArg("_FAX_FIELD_SEQ", sFieldSeq);
				}
			}
			// 키, 이메일, 이름 지정되었는지 확인
			if(!bKey){
				throw new SQLException("key field not specified in table NVSEMANTIC" +
						" (segment_no=" + m_jJob.getSegmentNo() + ")");
			}
			if(!bEmail){
				throw new SQLException("email field not specified in table NVSEMANTIC" +
						" (segment_no=" + m_jJob.getSegmentNo() + ")");
			}
			if(!bName){
				throw new SQLException("name field not specified in table NVSEMANTIC" +
						" (segment_no=" + m_jJob.getSegmentNo() + ")");
			}
			return true;
		}
		finally {
      		// 1. resultset 닫기
      		try {
	            if (rs != null) {
	    			if (Config.isTrace()) {
	    		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
	    			}
	            	rs.close();
	            }
	        } catch (Exception e) {}
      		// 2. statement 닫기
      		try {
	            if (pstmt != null) {
	    			if (Config.isTrace()) {
	    		        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");
	    			}
	            	pstmt.close();
	            }
	        } catch (Exception e) {}
			rs = null;
			pstmt = null;
			sSqlHead = null;
			sSqlBody = null;
			sSqlTail = null;
			sSegmentRule = null;
			sFromSql = null;
			sWhereSql = null;
			sFieldKey = null;
			sFieldSeq = null;
			// Clearing the parameter affects only this method; the caller still holds the
			// connection and frees it in makeTarget().
			_con = null;
		}
	}
	

}
