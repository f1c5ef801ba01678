/*
 * Runs one mail-sending job on its own thread: it loads the job's settings from the database,
 * builds the SQL that selects the job's targets, writes those targets to a tab-separated list
 * file, and hands that file to the MAS servers it is given. run fixes the order: preprocess, then
 * makeTarget (which calls getTargetDbInfo and then writeListFile), then MAS allocation and
 * sending, then status updates and job logging. The job, counter and spool file are kept in fields
 * inherited from Worker. The shared counter is raised at the end of each constructor and lowered
 * once when run ends. run clears the job fields when it finishes, so an instance serves a single
 * run.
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
import com.ralbefen.lts.util.Log;
import com.ralbefen.lts.util.Util;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Thread that carries one Job from preparation to MAS sending; m_jJob, m_cnt, m_lsf, the m_b
 * flags, the timestamps and the target query fields it assigns are not declared here and come from
 * Worker.
 */
public class DivideJobWorker extends Worker {
	static Logger logger = Logger.getLogger(DivideJobWorker.class);
	/**
	 * Set only by the four-argument constructor; preprocess prints it in its trace line, so it
	 * shows as null for workers built with the three-argument constructor.
	 */
	private String m_sId = null;
	
	/**
	 * Filled by getTargetDbInfo from the segment's DBINFO_SEQ; writeListFile uses the same value
	 * both to get and to free the target connection, and run clears it.
	 */
	private String m_sTargetDbSeq = null;  // target db 번호
	
	/**
	 * True exactly when the constructor received a non-null LimitSpoolFile.
	 */
	private boolean m_bUseRecoverFile = false; // recover file 사용 유무
	
	// reject manager 용
	
	private ArrayList m_alTmpRejectList = null;
	
	/**
	 * Reject keys for the job's client, built in the constructors only when
	 * Config.useRejectManager() is on; otherwise it stays null. writeListFile checks each trimmed
	 * email against it with containsKey.
	 */
	private Hashtable m_htTmpRejectTable = null;
	
	
	/**
	 * Prepares a job for run: names the thread, derives the schedule, real-send and EM flags from
	 * the job, marks the job "W", loads the reject table if enabled and finally raises the shared
	 * counter. A null job, counter or client/type/send mode value makes it throw before the
	 * counter is raised.
	 */
	public DivideJobWorker(Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {
		m_jJob = _job;
		m_cnt = _cnt;
		m_lsf = _lsf;
		
		// The suffix keeps the result seq's decimal digits from index 11 onward, so
		// 123456789012345 gives "2345"; a seq of exactly 11 digits gives an empty suffix and a
		// shorter seq throws StringIndexOutOfBoundsException.
		String name = (m_jJob.getClient() == "EM") ? "0" : ((m_jJob.getType()=="R") ? "R" : (m_jJob.getType()=="N") ? "N" : "S");
		name += m_jJob.getClient() + String.valueOf(m_jJob.getResultSeq()).substring(11);
		
		// 쓰레드 이름 = 작업 종류(1) + 클라이언트 + result seq 12번째 자리 이후
		setName(name);
		
		m_alTmpRejectList = new ArrayList();
		
		// Only the presence of the spool file matters here; its contents are not read in this
		// class.
		if (m_lsf == null) {
			m_bUseRecoverFile = false;
		} else {
			m_bUseRecoverFile = true;
		}

		// These three flags steer the rest of the class: m_bSchedule skips the send-result row in
		// preprocess and allows report in run, m_bRealSend picks the real or test branch in
		// writeListFile, and m_bEM selects the campaign side.
		m_bSchedule = m_jJob.getType().equals("S");
		m_bRealSend = m_jJob.getSendMode().equals("R");
		m_bEM = m_jJob.getClient().equals("EM");
		
		if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "job type : " + m_jJob.getType());
		if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "client : " + m_jJob.getClient());
		if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " +"send mode : " + m_jJob.getSendMode());
		if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "campaign(ecare) class : " + m_jJob.getJobClass());
		if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "channel type : " + m_jJob.getChannelType());		
		
		// The job starts as "W"; run sets "E" on success or "O" on failure.
		m_jJob.setStatus("W");
		

		// Built once per worker, before any target row is read, so writeListFile can check every
		// address against an in-memory table instead of querying per row.
		if (Config.useRejectManager()) {
			logger.info("* RejectList make Start...");
			m_htTmpRejectTable = getRejectTable(m_jJob.getClient());
		}
		logger.info("* RejectList make End...");
		

		// Must stay the last step: if anything above throws, the counter is never raised, and
		// run's finally, which lowers it, only runs for a fully built worker.
		m_cnt.inc();
	}
	

	/**
	 * Variant that names the thread "DVJW" plus the job's tid and keeps an id for tracing. It
	 * loads the reject table before storing the counter and spool file. Unlike the three-argument
	 * constructor, it leaves the temporary reject list null.
	 */
	public DivideJobWorker(String id, Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {
		setName("DVJW" + _job.getTid());
		
		m_sId = id;
		m_jJob = _job;
		
		// The job must already carry its client here, since the reject table is chosen by client.
		if (Config.useRejectManager()) {
			logger.info("* RejectList make Start...");
			m_htTmpRejectTable = getRejectTable(m_jJob.getClient());
		}
		logger.info("* RejectList make End...");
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
		if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "client : " + m_jJob.getClient());
		if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " +"send mode : " + m_jJob.getSendMode());
		if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "campaign(ecare) class : " + m_jJob.getJobClass());
		if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "channel type : " + m_jJob.getChannelType());		
		
		m_jJob.setStatus("W");

		// Balanced by m_cnt.dec() in run's finally block.
		m_cnt.inc();
	}
	

	/**
	 * Drives the whole job and never lets an exception escape. iStep records how far it got, so a
	 * failure is logged as MAKE_TARGET (steps 0 and 1) or MTS_SEND (step 2, with the failing MAS
	 * IP when one was recorded). An interrupt found at a checkpoint returns early without logging;
	 * the finally block still lowers the counter, removes list files and drops all job state.
	 */
	public void run() {
		
		MtsInfo[] mia = null;  // 할당 받은 MAS information
		
		boolean bInterrupt = false;
		boolean bError = false;  // 오류 발생 여부
		int iStep = 0;  // 오류 발생 단계 (0:시작 안함, 1:타겟 생성, 2:mts 전송)
		
		try 
		{
			m_dStartTime = new Date();

			preprocess();   // 발송 전처리 수행
			
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": "+m_jJob.getResultSeq()+ "] " + " iStep 1");
			// From here on a failure also triggers informService(-1) in the catch block, so the
			// service hears about the job once it has been announced.
			iStep = 1;
			
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": "+m_jJob.getResultSeq()+ "] " + " setJobStatus: W");
			setJobStatus("W");
			// -1 is passed both when the job starts and when it fails; only the success path
			// passes the real MAS result.
			informService(-1);

			// Checked before and after target creation, so a job interrupted while the list is
			// built stops before any MAS is allocated.
			bInterrupt = processInterrupt("MAKE_TARGET");
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": "+m_jJob.getResultSeq()+ "] " + " processInterrupt check" + bInterrupt);
			if (bInterrupt) return;
			
			//대상자 생성
			m_iTargetCount = makeTarget();
			
			// m_iTargetCount may be -1 here when the segment had no usable query; that value is
			// passed unchanged to allocateMas and sendToMas.
			bInterrupt = processInterrupt("MAKE_TARGET");
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": "+m_jJob.getResultSeq()+ "] " + " processInterrupt check" + bInterrupt);
			if (bInterrupt) return;
			
			//MAS 정보 얻기
			mia = getMasInfo();
			// sendToMas returns -1 when sending failed; the loop then refreshes the MAS info and
			// repeats allocation, attachment handling and sending until a value other than -1
			// comes back.
			int iMasCount = 0;
			boolean bExceptionChk = true;
			
			// The first pass uses the MAS list from getMasInfo; only later passes call
			// refeshMasInfo, because iMasCount is -1 only after a failed send.
			while(bExceptionChk){
				//MAS 전송이 실패했을 경우 MAS 정보를 다시 얻는다
				if(iMasCount==-1){
					mia = refeshMasInfo();
					bExceptionChk = true;
				}
				
				allocateMas(mia, m_iTargetCount);  // 타겟 수에 따라 MAS 할당
				// Set after allocation, so from this point any exception is reported under
				// MTS_SEND.
				iStep = 2;
				m_dListTime = new Date();  // 대상자목록 생성 종료 시간
				
				bInterrupt = processInterrupt("MTS_SEND");
				if (bInterrupt) return;
				
				// With file attachment enabled a failed attachment send aborts the job, while the
				// lbsFileAttach result below is only logged.
				if (Config.useFileAttach()) {
					if (!processFileAttach(mia)) throw new Exception("attach-file sending failed");
				}
				if (!lbsFileAttach(mia)) {
					logger.info("attach-file not exist");
				}
				// The loop's exit depends only on this return value; an exception from it leaves
				// the loop through the catch block.
				iMasCount = sendToMas(mia, m_iTargetCount);
				
				if(iMasCount!=-1){
					bExceptionChk = false;
				} 
			}			
			// Stamped only after a successful send; on failure it keeps its previous value in the
			// log entry.
			m_dMasSendTime = new Date();  // MAS 전송 종료 시간
			
			// 정상 완료 후 작업 상태를 자동으로 업데이트
			setJobStatus("E");
	
			// Receives the final non-negative result of sendToMas, unlike the -1 passed at start
			// and on failure.
			informService(iMasCount);
			
			String tempMasList = "";
			for(int i=0; i<mia.length; i++){
				tempMasList += mia[i];
			}
			
		
			// Success entry; the last argument records m_iSendMasIndex, while the failure entry
			// passes null there.
			Log.logJob(
					m_jJob.getNo(), 
					m_jJob.getResultSeq(), 
					m_jJob.getType(), 
					m_jJob.getClient(), 
					m_jJob.getSendMode(), 
					m_jJob.getJobClass(), 
					m_jJob.getChannelType(), 
					m_jJob.getRequestTime(), 
					m_dStartTime, 
					m_dListTime,
					m_dMasSendTime, 
					"SUCCESS", 
					"MTS_SEND", 
					m_jJob.getName(),
					m_jJob.getRequesterIp(),
					String.valueOf(m_iSendMasIndex));
			
			// Reports are produced only for scheduled, real-send jobs and only when reporting is
			// enabled in Config.
			if (m_bSchedule && m_bRealSend && Config.isReport()) report();
							
		}catch(Exception e){
			if (Config.isTrace()) logger.info("[" + this.getClass().getName() + ": "+m_jJob.getResultSeq()+ "] " + getName());
			logger.error(e.toString(), e);
			bError = true;
			logger.error("", e);
			// "O" is set before the logs are written, so the job's status is updated even if
			// logging itself throws.
			setJobStatus("O");

			m_jJob.setErrorMsg(e.toString());

			String sStatus = null;
			// Steps 0 and 1 both count as target creation, because preprocess and makeTarget run
			// before iStep becomes 2.
			if (iStep == 0 || iStep == 1) {
				sStatus = "MAKE_TARGET";
			} else {
				sStatus = "MTS_SEND";
				
				if (m_sErrorMasIp != null) {
					sStatus += "(" + m_sErrorMasIp + ")";
				}
			}
	
			Log.logJob(
					m_jJob.getNo(), 
					m_jJob.getResultSeq(), 
					m_jJob.getType(), 
					m_jJob.getClient(), 
					m_jJob.getSendMode(), 
					m_jJob.getJobClass(), 
					m_jJob.getChannelType(), 
					m_jJob.getRequestTime(), 
					m_dStartTime, 
					m_dListTime,
					m_dMasSendTime, 
					"FAIL", 
					sStatus, 
					m_jJob.getName(), 
					m_jJob.getRequesterIp(), null);

			Log.logErr(
					m_jJob.getNo(), 
					m_jJob.getResultSeq(), 
					m_jJob.getType(), 
					m_jJob.getClient(), 
					m_jJob.getSendMode(), 
					m_jJob.getJobClass(), 
					m_jJob.getChannelType(), 
					m_jJob.getName(),
					m_jJob.getRequesterIp(), 
					e, 
					3);
			sStatus = null;
			// Skipped when preprocess failed, since then informService was never called for this
			// job.
			if (iStep > 0) informService(-1);
		}finally{
			// Runs on success, failure and early return alike, so the counter raised in the
			// constructor always comes back down.
			m_cnt.dec();
			
			m_cnt = null;
			
			// bError tells deleteListFiles whether the run failed; mia is still null here when the
			// run stopped before getMasInfo.
			deleteListFiles(mia, bError);
			
			// After this the worker no longer holds its job, so none of its methods can be called
			// again on it.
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
	 * Resolves the segment's target database and query on a main-database connection, edits the
	 * query for EC resends and EC interface jobs, loads test users when needed, frees that
	 * connection and then writes the list file. It returns the number of rows written, or -1 when
	 * the segment has no row or an empty query.
	 */
	public int makeTarget() throws Exception
	{
		iConnection con = null;
		StringBuffer sbTargetQuery = null;
		
		try{
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "- make target");
	
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + " get connection");
			con = Connector.getConnection();
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + " get connection ok");
			// target db, target query, semantic key 찾기
			boolean bSegment = getTargetDbInfo(con);
			
			
			// The segment number and the final query are also stored as job arguments, so later
			// steps can read them from the job.
			if (bSegment) {
				m_jJob.setArg("_SEGMENT_NO", String.valueOf(m_jJob.getSegmentNo()));
				m_jJob.setArg("_SEGMENT_QUERY", m_sTargetQuery);
				
				logger.info(" - target db seq : " + m_sTargetDbSeq);
				logger.info(" - target db kind : " + m_sTargetDbKind);
				logger.info(" - target query : " + m_sTargetQuery);
				
				// Queries that name a UMS_SVC_ table mark the job as an interface job; a match at
				// position 0 is not counted, which cannot happen when the query starts with its
				// select head.
				if(m_sTargetQuery.indexOf("UMS_SVC_") >0){
					m_jJob.setInterface(true);
				} 
				
				//재발송 세그먼트 수정
				if(m_jJob.getClient().equals("EC") && m_jJob.isResend()){
					
					//subSQL Option을 제거한다.
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						// The Sybase option string is stripped before filters are appended and
						// added back afterwards, so it always ends the query; replaceAll treats
						// the trimmed option as a regular expression.
						m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(), " ");
					}
					
					sbTargetQuery = new StringBuffer(m_sTargetQuery);
					sbTargetQuery.append(" AND I.RESULT_SEQ = ");
					// Parsing to long means only a number is appended; a missing _SRC_RESULT_SEQ
					// throws NullPointerException and a non-numeric one NumberFormatException.
					sbTargetQuery.append(Long.parseLong(m_jJob.getArg("_SRC_RESULT_SEQ").trim()));
					
					// CUSACTNO wins when present, otherwise CUSCIF is used. Quotes are doubled and
					// commas become quoted separators, so "A1,B2" becomes IN ('A1','B2').
					if(m_jJob.getArg("_CUSACTNO") == null ){
						sbTargetQuery.append(" AND T.CUSCIF IN ('");
						sbTargetQuery.append(m_jJob.getArg("_CUSCIF").replace("'", "''").replaceAll(",", "','"));
						sbTargetQuery.append("') ");
					}else{
						sbTargetQuery.append(" AND T.CUSACTNO IN ('");
						sbTargetQuery.append(m_jJob.getArg("_CUSACTNO").replace("'", "''").replaceAll(",", "','"));
						sbTargetQuery.append("') ");
					}
					
					m_sTargetQuery = sbTargetQuery.toString();
					
					// Sybase Option을 붙인다.
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						// Added at the end so the option follows the appended filters, as it did
						// in getTargetDbInfo.
						m_sTargetQuery = m_sTargetQuery + Config.getSqlOption0();
					}
					
					logger.info(" - [edit] resend target query : " + m_sTargetQuery);
				}else if(m_jJob.getInterface() && m_jJob.getClient().equals("EC")){
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
						m_sTargetQuery = m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(), "");
					}
					sbTargetQuery =  new StringBuffer(m_sTargetQuery);
					logger.info(" m_jJob.getMsgKey() : " + m_jJob.getMsgKey());
					// Without message keys the query is rebuilt unchanged apart from moving the
					// Sybase option to the end.
					if(m_jJob.getMsgKey()!= null && !m_jJob.getMsgKey().equals("")){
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
			} else {
				logger.info(" - no target query");
			}
		
			
			// Returned only after the finally block frees the connection; writeListFile is not
			// called for such a job.
			if (bSegment == false) return -1;
	
			// 테스트 발송이거나 dev 모드인 경우 test user 정보를 가져온다
			if (!m_bRealSend || Config.useDevMode()) getTestUser(con);
		} finally {
			try { 
				if(con!=null) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + " free connection");
					Connector.freeConnection(con);
				 }
			} catch (Exception e) { }
		}
		
		// writeListFile opens its own connections, so it runs after the main connection here has
		// been freed.
		int iCnt = writeListFile();
		return iCnt;
	}


	/**
	 * Completes the job from the database when no user id is set, failing with an exception naming
	 * the campaign or ecare number if no row matches. Non-scheduled jobs then record their start
	 * in NVECARESENDRESULT. One connection is opened at most, shared by both steps and freed in
	 * finally.
	 */
	public void preprocess() throws Exception
	{
		iConnection con = null;
		Date dDate = null;
		String sStartDt = null, sStartTm = null;
		
		try {
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + m_sId + "- preprocess");
			// user id 등 작업 정보얻기
			// user id가 null일때만 처리하도록 합니다.
			if(m_jJob.getUserId()==null){
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + " preprocess:get connection");
				// Opened only when job info must be fetched; the send-result step below reuses it
				// or opens one itself.
				con = Connector.getConnection();
				
				boolean bGetInfo = getAdditionalJobInfoFromDb(con);
				// false means no row matched the number, so the job cannot proceed; the message
				// differs for EM campaigns and other ecare jobs.
				if (bGetInfo == false) {
					if (m_jJob.getClient().equals("EM")) {
						throw new Exception("campaign_no or handler or template not exists (campaign_no=" + m_jJob.getNo() + ")");
					} else {
						throw new Exception("ecare_no or handler or template not exists or ecare_sts is 'P' (ecare_no=" + m_jJob.getNo() + ")");
					}
				}
			}
	
			// 예약 작업이 아닌 경우 NVECARESENDRESULT에 row를 추가한다.
			// 예약 작업은 NVECARESENDRESULT에 row를 추가하지 않는다.
			if (!m_bSchedule) {
				// Date and time come from one Date, so the two strings always describe the same
				// instant.
				dDate = new Date();
				sStartDt = DateUtil.dateToString("yyyyMMdd", dDate);
				sStartTm = DateUtil.dateToString("HHmmss", dDate);
				
				// Covers the case where the job already had a user id and no connection was opened
				// above.
				if (con == null) con = Connector.getConnection();
				if (!m_jJob.isRecover()) {
					Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
				// recover job인 경우엔 update하고, 갱신된 row가 없으면 insert한다
				} else {
					// A recovered job may already have its row; updating first and inserting only
					// when no row changed keeps one row per job number and result seq.
					int cnt = Util.updateNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
					if (cnt == 0) Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
				}
			}
		} catch (Exception ex) {
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + m_jJob.getResultSeq() + "- preprocess error");
			logger.error(ex.toString(), ex);
			// Rethrown so run records the failure at step 0, after this method has logged it.
			throw ex;
		} finally {
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + m_jJob.getResultSeq() + "- preprocess end");
			try { 
				if( con != null ){
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + m_jJob.getResultSeq() + "preprocess:free connection");
					Connector.freeConnection(con); 
				}
			} catch(Exception e){ }
			
			dDate = null;
			sStartDt = null;
			sStartTm = null;
		}
	}


	// return value : 추출한 타겟 개수
	public int writeListFile() throws Exception
	{
		// Runs the target query on the target database and writes the list file: a header line,
		// then one tab-separated line per target holding a 1-based sequence number, a reject code
		// and every column. Real sends write one line per row, skipping earlier slices for divided
		// jobs; test sends repeat each row once per test user. It then records the row count on
		// the main database and returns it. All connections, statements and writers are closed in
		// finally, which also finishes EC interface jobs.
		int iTestMailNo = Config.getTestMailNo();
		iConnection conTarget = null;
		iConnection con = null;
		iStatement stmt = null;
		iResultSet rs = null;
		ResultSetMetaData rsmd = null;
		String sTmp = null;
		// Default code for every line; in real sends it is reset per row and may be replaced by
		// "999" or by checkRestriction.
		String sRejectCd = "701";
		
		String sFields = null;
		String sTmpEmail = null;
		
		FileWriter fw = null;
		PrintWriter pw = null;
		
		// 대문자로 변환한 column명
		String columName = "";
		int iColCnt = 0;
		
		try{
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + " writeListFile");
			
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  get target db connection : " + m_sTargetDbSeq);
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "Connector.getConnection(1) start");
			
			//파일에 생성될 대상자들 데이터를 위한 컨넥션 얻기 
			conTarget = Connector.getConnection(m_sTargetDbSeq);
			
			//분할 작업 상태 및 타겟 수 업데이트를 위한 기본 DB 컨넥션 얻기
			con = Connector.getConnection();
			
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "Connector.getConnection(1) end");
			
			// target db를 사용하여 statement 및 resultset 얻기 (absolute() 이동을 위해 scroll 가능한 statement 사용)
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  createStatement");
			// 1004 and 1008 are the java.sql.ResultSet values of TYPE_SCROLL_INSENSITIVE and
			// CONCUR_UPDATABLE; a scrollable result set lets absolute() skip earlier slices. Test
			// sends also cap the row count on this statement, and finally undoes that cap.
			stmt = conTarget.createStatement(1004, 1008);
	
			// test mode인 경우 row count를 제한
			if (!m_bRealSend) setRowCount(iTestMailNo, stmt);  // row count 설정
			
			logger.info(" - execute target query...");
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  executeQuery : " + m_sTargetQuery);
			rs = stmt.executeQuery(m_sTargetQuery);
			
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getMetaData()");
			rsmd = rs.getMetaData();
			
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getColumnCount()");
			// Columns are numbered 1 to iColCnt; index 0 of the write loops stands for the two
			// leading fields, sequence number and reject code.
			iColCnt = rsmd.getColumnCount();
			
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  ColumnCount : " + iColCnt);
			
			// field 이름 생성
			sFields = getMetaData(iColCnt, rsmd);
			
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  Fields : " + sFields);
			
			logger.info(" - write list file...");
			
			// list 파일 이름 생성
			m_sListFile = getListFileName();
			
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  ListFile : " + m_sListFile);
			
			// list 파일 작성
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  construct FileWriter");
			// false truncates any earlier file with the same name instead of appending to it.
			fw = new FileWriter(m_sListFile, false);
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  construct PrintWriter");
			pw = new PrintWriter(fw, true);
			
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  write fields");
			// The header comes from getMetaData for these columns, so each data line below has two
			// fields more than the columns: the sequence number and the reject code.
			pw.println(sFields);  // 첫줄은 fields 이름
			
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + sFields);
			
			int iTargetCnt = 0;
			
			
					// for DivideJob
					int iDivideJobCnt = -1;
					// Both stay -1 unless this is a divided real-send job; the LW/LE update after
					// the loops adds 1 to the slice seq.
					int iDivideJobSeq = -1;
					
					if (m_bRealSend) {
						
						
						logger.info("* RejectList Make Start : " +DateUtil.dateToString("yyyy-MM-dd HH:mm:ss",new Date()));
							
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  write records... (RealSend)");
						// _DIVIDE_JOB_CNT is the slice size and _DIVIDE_SEND_SEQ the 0-based slice
						// number; both must be integers or parseInt throws.
						if (m_jJob.isDivideJob()) {
							iDivideJobCnt = Integer.parseInt(m_jJob.getArg("_DIVIDE_JOB_CNT"));
							iDivideJobSeq = Integer.parseInt(m_jJob.getArg("_DIVIDE_SEND_SEQ"));
							logger.info( " *** iDivideJobCnt: " + iDivideJobCnt );
							logger.info( " *** iDivideJobSeq: " + iDivideJobSeq );
							// Slice 0 (or a size of 0) starts at the first row, so no move is
							// needed.
							if (!(iDivideJobSeq * iDivideJobCnt == 0)) {
								// 이전 분할 작업이 처리한 대상자만큼 건너뛴다
								try {
									// absolute(n) puts the cursor on row n, so the next() below
									// reads row n+1: slice size 500 and seq 2 give absolute(1000),
									// and row 1001 is written first.
									rs.absolute(iDivideJobSeq * iDivideJobCnt);
								} catch (Exception e) {
									// Fallback for drivers that reject absolute(): calling next()
									// n times leaves the cursor on the same row.
									for (int iPoint = 0; iPoint < iDivideJobSeq * iDivideJobCnt; iPoint++)
										rs.next();
								}
							}
						}
						// Index of the next test address used in dev mode; it wraps to 0 after the
						// last test user.
						int testTarget = 0;
						while (rs.next()) {
							// get email address
							sTmp = m_jJob.getArg("_EMAIL_FIELD_SEQ");
							// Parsed on every row from the semantic mapping that getTargetDbInfo
							// stored; the same index selects which column dev mode replaces.
							m_iChannelFieldIndex = Integer.parseInt(sTmp);
							sTmpEmail = rs.getString(m_iChannelFieldIndex).trim();

							// Reset per row so a rejection of one address does not carry over to
							// the next.
							sRejectCd = "701";
							
							//-- Reject Manager를 사용할경우--//														
							if(Config.useRejectManager()){
								// reject from db
								if (Config.useRejectFromDB() && m_jJob.getArg("_REJECT_FROM_DB").equalsIgnoreCase("Y")) {
									// Used only when the job asks for DB rejection with "Y"; when
									// DB rejection is enabled but the job does not ask, no
									// reject-table check is made.
									if ( m_htTmpRejectTable.containsKey(sTmpEmail) ) {
										//reject
										System.out.println("rejected...! " + sTmpEmail);
										sRejectCd = "999";
										
									}
								} else {									
									// The null check covers the case where the table was never
									// built for this worker.
									if (!Config.useRejectFromDB() && m_htTmpRejectTable != null && m_htTmpRejectTable.containsKey(sTmpEmail)) {
										//reject
										System.out.println("rejected...! " + sTmpEmail);
										sRejectCd = "999";
										
									}
								}
							}
							// 수신거부 확인
							if (!sRejectCd.equals("999")) {
								// Rows already marked "999" keep that code; all other rows take
								// the code returned by checkRestriction.
								sRejectCd = checkRestriction(sTmpEmail);
							}
							
							String line = null;	// trace 로그용 한 줄
							// For a row with two columns "a" and "b" at target 0, the written line
							// is "1\t701\ta\tb".
							for (int i = 0; i <= iColCnt; i++) {
								if (i == 0) {
									sTmp = String.valueOf(iTargetCnt+1);
									pw.print(sTmp);
									pw.print("\t");
									pw.print(sRejectCd);
									pw.print("\t");
								} else {									
									// rs.getString2() 를 사용해야 함
									columName = rsmd.getColumnName(i).toUpperCase();
									// TEXT columns keep their surrounding whitespace; all other
									// columns are trimmed.
									if (columName.equals("TEXT")) {
										sTmp = rs.getString2(i);
									} else {
										sTmp = rs.getString2(i).trim();
									}
									// Applied after trimming, so every written column value goes
									// through Util.revisionValue.
									sTmp = Util.revisionValue(sTmp);
									
									// dev 모드인 경우 email 값을 test user로 치환
									if (Config.useDevMode() && i == m_iChannelFieldIndex) {
										// In dev mode the real address is never written: with
										// three test users the addresses cycle 0, 1, 2, 0 and so
										// on. m_saTestUser was loaded by makeTarget because dev
										// mode is on.
										sTmp = getTestEmail(testTarget++);
										if (testTarget >= m_saTestUser.length) testTarget = 0;
									}
			
									// print tab
									if (i == iColCnt) {
										
										// Only the last column ends the line; earlier ones are
										// followed by a tab.
										pw.println(sTmp);
										line += sTmp;
									} else {							
										pw.print(sTmp);
										pw.print("\t");
										line += sTmp + "  ";
		
									}
								}
							}
							
							// Checked before the increment, so the flush and trace happen at
							// targets 1, 1001, 2001 and so on.
							if ((iTargetCnt % 1000) == 0){
								pw.flush();  // 주기적으로 버퍼 비움
								
								if (Config.isTrace()) logger.info("[target count : " + iTargetCnt +"] " + line);
							}
							iTargetCnt++;
							// A divided job stops after exactly one slice of rows.
							if (m_jJob.isDivideJob() && iTargetCnt == iDivideJobCnt) break;
							
						}

						logger.info("* RejectList Make End : " +DateUtil.dateToString("yyyy-MM-dd HH:mm:ss",new Date()));
						
						
	
					} else {
						
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  write records... (TestSend)");
						// The replaced column must exist among the query's columns, or test lines
						// could not be written.
						if (m_iChannelFieldIndex > iColCnt) {
							throw new Exception("invalid field index '" + m_iChannelFieldIndex + "', which is bigger than target column count '" + iColCnt + "'" );
						}
						
						// Each source row produces one line per test user, with the channel column
						// set to that user's address and the reject code left at "701".
						while (rs.next()) {
	
							// write 테스트 메일번호 * 테스트 메일링 개수(m_saTestUser.length) records
							for (int i = 0; i < m_saTestUser.length; i++) {
								for (int j = 0; j <= iColCnt; j++) {  // 타겟 db의 field 개가 iColCnt
									if (j == 0) {
										sTmp = String.valueOf(iTargetCnt+1);
										
										pw.print(sTmp);
										pw.print("\t");
										pw.print(sRejectCd);
										pw.print("\t");
									} else {
										// email address 값은 지정된 값으로 치환
										if (j == m_iChannelFieldIndex) {
										
											// The real address is never read in test sends; the
											// test address takes its place.
											sTmp = m_saTestUser[i];
										} else {
											columName = rsmd.getColumnName(j).toUpperCase();
											if (columName.equals("TEXT")) {
												sTmp = rs.getString2(j);
											} else {
												sTmp = rs.getString2(j).trim();
											}
											
										}
										sTmp = Util.revisionValue(sTmp);
										
										// print tab
										if (j == iColCnt) {
											pw.println(sTmp);
										} else {
											pw.print(sTmp);
											pw.print("\t");
										}
									}
								}
								
								if ((iTargetCnt % 1000) == 0) pw.flush();  // 주기적으로 버퍼 비움
								iTargetCnt++;
							}
							
							// With a test mail number of 2 and 3 test users the loop stops after 2
							// source rows and 6 lines.
							if (iTargetCnt >= (iTestMailNo * m_saTestUser.length)) break;
						}
						
						
						pw.flush();
					}
			
			// for Divide Job : 남은 대상자가 있으면 LW, 없으면 LE
			if (m_jJob.isDivideJob()) {
				logger.info("... Divide Job ....");
				logger.info(" target count: " + iTargetCnt);
				logger.info(" divide count: " + iDivideJobCnt);
				// "LW" is stored when a full slice was written and at least one row follows it,
				// "LE" otherwise; either way it is stored for slice seq+1. The check reads one row
				// past the slice, which is not written.
				if (rs.next() && iTargetCnt >= iDivideJobCnt) {
					Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LW", iDivideJobSeq+1, m_jJob.getNo());
				} else {
					Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LE", iDivideJobSeq+1, m_jJob.getNo());
				}
			}
			
			// TMS TARGET 카운트 업데이트	
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  " + iTargetCnt + " line(s) written");
			logger.info(" - " + iTargetCnt + " line(s) written");
			// The count stored is the number of data lines written, including rejected ones, and
			// the same value is returned to makeTarget.
			Util.updateTargetCnt(con, m_jJob.getClient(), m_jJob.getNo(), m_jJob.getResultSeq(), iTargetCnt);
	
			return iTargetCnt;
		}finally{
			
			// Every close is wrapped on its own so one failure does not stop the others.
			try { if(rs!=null) {if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  rs.close()");rs.close(); }} catch(Exception e){ }
			if(stmt!=null && !m_bRealSend) {
				// Undoes the test-send row cap before the statement is closed.
				resetRowCount(stmt);  // row count 원상복구
			}
			try { if(stmt!=null) {if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  stmt.close()");stmt.close();} } catch(Exception e){ }
			// The target connection is freed with its database seq, while the main connection
			// below is freed to the default pool.
			try { if(conTarget!=null){if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  free target db connection");Connector.freeConnection(m_sTargetDbSeq, conTarget);} } catch(Exception e){ }
			try { if(con!=null){if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  free target db connection");Connector.freeConnection(con);} } catch(Exception e){ }
			rs = null;
			stmt = null;
	
			// Closing the PrintWriter also flushes any remaining buffered lines to the list file.
			try { if(pw!=null){if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  close PrintWriter");pw.close();} } catch(Exception e){ }
			try { if(fw!=null){if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  close FileWriter");fw.close(); } } catch(Exception e){ }
			
			pw = null;
			fw = null;
			
			rsmd = null;
			sTmp = null;
			sFields = null;
			

			// Because this sits in finally, EC interface real sends that are not resends run
			// lbsJobfinish even when writing failed.
			if ("R".equals(m_jJob.getSendMode()) && !m_jJob.isResend() && m_jJob.getInterface() && m_jJob.getClient().equals("EC")) {
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + " Job finish update Start!");
				lbsJobfinish();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + " Job finish update end!");
			}
		}
	}
	
	
	//작업 정보 (user id, handler, template 등) 가져오기
	public boolean getAdditionalJobInfoFromDb(iConnection _con) throws SQLException
	{
		// Reads handler, template, segment number, name, user id, class, channel type and sender
		// and receiver settings for the job's campaign (EM) or ecare into the job. It returns
		// false when no row matches, which for ecare also covers status 'P', and true after one
		// row is copied. The caller owns the connection; only statements and result sets are
		// closed here. SQL errors are logged and rethrown.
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
		
		try{
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + getName() + " getAdditionalJobInfoFromDb");
			
			sDbServer = Config.getDbServer();
			
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + getName() + "  getAdditionalJobInfoFromDb:iMAS db : " + sDbServer);
			
			// for Sybase
			if (sDbServer.equalsIgnoreCase("SYBASE")) {
				
	
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  createStatement");
				// The Sybase path uses a plain statement with the job number written into the
				// query text, which lets the option from Config be appended at the end.
				stmt = _con.createStatement();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  execute : set textsize 2000000");
				// Raises Sybase's limit on returned text size, so long handler and template
				// columns are not cut short.
				stmt.execute("set textsize 2000000");
				
				if (m_jJob.getClient().equals("EM"))
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO="+m_jJob.getNo();
				else
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO="+m_jJob.getNo()+" and (C.ECARE_STS is null or C.ECARE_STS<>'P') )" ;
				// Appended after the where clause, the same place getTargetDbInfo puts it.
				sQuery += Config.getSqlOption0();
	   
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:executeQuery() : " + sQuery);
				rs = stmt.executeQuery(sQuery);
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:rs.next()");
				// Only the first matching row is used.
				if (rs.next()) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  fetch columns");
					sTmp = rs.getString2(1).trim();
					m_jJob.setHandler(sTmp);
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  handler fetched");
					sTmp = null;
					
					sTmp = rs.getString2(2).trim();
					m_jJob.setTemplate(sTmp);
					sTmp = null;
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  template fetched");
					sTmp = rs.getString2(3).trim();
					// An empty segment number is stored as 0 instead of being parsed.
					if (sTmp.length() > 0) {
						m_jJob.setSegmentNo(Integer.parseInt(sTmp));
					} else {
						m_jJob.setSegmentNo(0);
					}
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  segment no : " + m_jJob.getSegmentNo());
					sTmp = rs.getString2(4).trim();
					// 한글 처리
					try{
						// When DB encoding is on, the name is re-encoded with that encoding and
						// decoded with the platform default; any error keeps the text as read.
						if (Config.useDbEncoding())
						sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
					}catch(Exception e){}
					m_jJob.setName(sTmp);
					sTmp = null;
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  campaign(ecare) name : " + m_jJob.getName());
					
					sTmp = rs.getString2(5).trim();
					// 한글 처리
					try{
						if (Config.useDbEncoding())
					 	sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
					}catch(Exception e){}
					m_jJob.setUserId(sTmp);
					sTmp = null;
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  user id : " + m_jJob.getUserId());
					sJobClass = rs.getString2(6).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  campaign(ecare) class : " + sJobClass);
					// Any class other than "A" in any case is stored as "I".
					m_jJob.setJobClass(
						sJobClass.equalsIgnoreCase("A") ? 
							"A":
							"I"
					);
	
					sChannelType = rs.getString2(7).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  channel type : " + sChannelType);
					// "S" and "F" are kept, in upper case; every other channel value is stored as
					// "M".
					m_jJob.setChannelType(
						sChannelType.equalsIgnoreCase("S") ?
							"S":
							sChannelType.equalsIgnoreCase("F") ?
								"F":
								"M"
					);
	
					// 추가 property를 arg map에 넣는다
					sRetmailReceiver = rs.getString2(8).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  retmail receiver : " + sRetmailReceiver);
					m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
					sTmp = rs.getString2(9).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  sender name : " + sTmp);
					m_jJob.setArg("_SENDER_NM", sTmp);
					sSenderEmail = rs.getString2(10).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  sender email  : " + sSenderEmail);
					m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);
					sSenderTel = rs.getString2(11).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  sender tel : " + sSenderTel);
					m_jJob.setArg("_SENDER_TEL", sSenderTel);
					sReceiverNm = rs.getString2(12).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  receiver nm : " + sReceiverNm);
					m_jJob.setArg("_RECEIVER_NM", sReceiverNm);
					sRetryCnt = rs.getString2(13).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  retry cnt : " + sRetryCnt);
					// An empty retry count is stored as "1".
					m_jJob.setArg("_RETRY_CNT", sRetryCnt.equals("") ? "1" : sRetryCnt);
					sReceiveConfirm = rs.getString2(14).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  receiveconfirm : " + sReceiveConfirm);
					// Column 14 is CAMPAIGN_TYPE and is stored under _RECE_CON.
					m_jJob.setArg("_RECE_CON", sReceiveConfirm);
				} else {
					// The finally block still closes the statement and result set.
					return false;
				}
			// 그 외 DB
			} else {
				
				if (m_jJob.getClient().equals("EM"))
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=?";
				else
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO and (C.ECARE_NO=? and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + getName() + "  getAdditionalJobInfoFromDb:prepareStatement : " + sQuery);
				// Other databases bind the job number through a prepared statement instead of
				// writing it into the query.
				pstmt = _con.prepareStatement(sQuery);
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + getName() + "  getAdditionalJobInfoFromDb:setInt(1,"+m_jJob.getNo()+")");
				pstmt.setInt(1, m_jJob.getNo());
	
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + getName() + "  getAdditionalJobInfoFromDb:executeQuery()");
				rs = pstmt.executeQuery();
	
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + getName() + "  getAdditionalJobInfoFromDb:rs.next()");
				if (rs.next()) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + getName() + "  getAdditionalJobInfoFromDb:fetch columns");
					// Long text columns are read as ASCII streams when Config says so; a null
					// handler or template then becomes an empty string.
					if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:rs.getLongString(1,\"AsciiStream\")");
						sHandler = rs.getLongString(1, "AsciiStream");
						
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:handler fetched");
						if (sHandler == null){ 
							sHandler = new String(""); 
							if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  handler is null. replaced into zero-length string");
						}
						
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:rs.getLongString(2,\"AsciiStream\")");
						sTemplate = rs.getLongString(2, "AsciiStream");
						
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:template fetched");
						if (sTemplate == null) {
							sTemplate = new String("");
							if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  template is null. replaced into zero-length string");
						}
					} else {
						// Here the columns are read as plain strings and trimmed.
						sHandler = rs.getString2(1).trim();
						
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + getName() + "  getAdditionalJobInfoFromDb:handler fetched");
						sTemplate = rs.getString2(2).trim();
						
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + getName() +"  getAdditionalJobInfoFromDb:template fetched");
					}
					
					m_jJob.setHandler(sHandler);
					m_jJob.setTemplate(sTemplate);
				
					sTmp = rs.getString2(3).trim();
					if (sTmp.length() > 0) {
						m_jJob.setSegmentNo(Integer.parseInt(sTmp));
					} else {
						m_jJob.setSegmentNo(0);
					}
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + getName() + "  getAdditionalJobInfoFromDb:segment no : " + m_jJob.getSegmentNo());
					m_jJob.setName(rs.getString2(4).trim());
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:campaign(ecare) name : " + m_jJob.getName());
					m_jJob.setUserId(rs.getString2(5).trim());
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:user id : " + m_jJob.getUserId());
	
					sJobClass = rs.getString2(6).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:campaign(ecare) class : " + sJobClass);
					m_jJob.setJobClass(
						sJobClass.equalsIgnoreCase("A") ? 
							"A":
							"I"
					);
	
					sChannelType = rs.getString2(7).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:channel type : " + sChannelType);
					m_jJob.setChannelType(
					sChannelType.equalsIgnoreCase("S") ?
						"S":
						sChannelType.equalsIgnoreCase("F") ?
							"F":
							"M"
					);
	
					// 추가 property를 arg map에 넣는다
					sRetmailReceiver = rs.getString2(8).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:retmail receiver : " + sRetmailReceiver);
					m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
					sSenderNm = rs.getString2(9).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:sender name : " + sSenderNm);
					m_jJob.setArg("_SENDER_NM", sSenderNm);
					sSenderEmail = rs.getString2(10).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:sender email  : " + sSenderEmail);
					m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);
					sSenderTel = rs.getString2(11).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:sender tel : " + sSenderTel);
					m_jJob.setArg("_SENDER_TEL", sSenderTel);
					sReceiverNm = rs.getString2(12).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:receiver nm : " + sReceiverNm);
					m_jJob.setArg("_RECEIVER_NM", sReceiverNm);
					sRetryCnt = rs.getString2(13).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:retry cnt : " + sRetryCnt);
					m_jJob.setArg("_RETRY_CNT", sRetryCnt.equals("") ? "1" : sRetryCnt);
					sReceiveConfirm = rs.getString2(14).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  getAdditionalJobInfoFromDb:receiveconfirm : " + sReceiveConfirm);
					m_jJob.setArg("_RECE_CON", sReceiveConfirm);
					
				} else {
					return false;
				}
			}
			
		}catch(SQLException ex) {
			
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "getAdditionalJobInfoFromDb error occurred");
			logger.error(ex.toString(), ex);
			
			// Rethrown so preprocess, and then run, record the failure.
			throw ex;
		} finally {
			try { if(rs!=null){if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + getName() + "  getAdditionalJobInfoFromDb:rs.close()");rs.close(); }} catch(Exception e){ }
			try { if(stmt!=null) {if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + getName() + "  getAdditionalJobInfoFromDb:stmt.close()");stmt.close(); }} catch(Exception e){ }
			try { if(pstmt!=null) {if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + getName() + "  getAdditionalJobInfoFromDb:pstmt.close()");pstmt.close(); }} catch(Exception e){ }
			sDbServer = null;
			pstmt = null;
			stmt = null;
			rs = null;
			sQuery = null;
			sHandler =null;
			sTemplate = null;
			sTmp = null;
			sRetmailReceiver = null;
			sSenderNm = null;
			sSenderEmail = null;
			
			// Only clears the local parameter; the caller's connection stays open.
			_con = null;
		}
		// Reached only after a row was copied, since both no-row branches return false earlier.
		return true;
	} 


	//타겟 db와 쿼리문 구성 정보가져오기
	public boolean getTargetDbInfo(iConnection _con) throws SQLException
	{
		// Looks up the segment's target database, database kind and SQL parts, assembles the
		// target query, and records which result columns hold the key, email, name, SMS and fax.
		// It returns false when the segment has no row or the assembled query is empty. It throws
		// SQLException when the key, email or name column is not mapped.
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

		try{
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + " getTargetDbInfo");
	
			// get target db seq, sql
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  prepareStatement : select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND from NVSEGMENT A, NVDBINFO B where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=?");
			sQuery = "select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND from NVSEGMENT A, NVDBINFO B where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=? ";
			pstmt = _con.prepareStatement(sQuery);
	
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  setInt(1,"+m_jJob.getSegmentNo()+")");
			pstmt.setInt(1, m_jJob.getSegmentNo());
			
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  executeQuery()");
			rs = pstmt.executeQuery();
	
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  rs.next()");
			// Only the first matching segment row is read.
			if (rs.next()) {
				// target db 접속정보 읽기
				m_sTargetDbSeq = rs.getString2(1).trim();
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  TargetDbSeq : " + m_sTargetDbSeq);
				sSqlHead = rs.getString2(2).trim();
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  SqlHead : " + sSqlHead);
				sSqlBody = rs.getString2(3).trim();
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  SqlBody : " + sSqlBody);
				sSqlTail = rs.getString2(4).trim();
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  SqlTail : " + sSqlTail);
				m_sTargetDbKind = rs.getString2(5).trim();
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  TargetDbKind : " + m_sTargetDbKind);
	
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  parenthesizeAfterWhere()");
				// The body is passed through parenthesizeAfterWhere before it is joined with the
				// other parts.
				sSqlBody = parenthesizeAfterWhere(sSqlBody);
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  SqlBody(modified) : " + sSqlBody);
	
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  rs.close()");
				// Closed and cleared before getSegmentRule runs on the same connection; the
				// nulling keeps the finally block from closing them again.
				rs.close(); rs = null;
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  pstmt.close()");
				pstmt.close(); pstmt = null;
				
				sSegmentRule = getSegmentRule(_con);
				
				sFromSql = "";
				sWhereSql = "";
	
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "   FromSql : " + sFromSql);
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "   WhereSql(modified) : " + sWhereSql);
				
				// Joins head, from part, body, segment rule, where part and tail with single
				// spaces; the from and where parts are empty strings here, so the query is head,
				// body, rule and tail.
				m_sTargetQuery = new StringBuffer().append(sSqlHead).append(" ").append(sFromSql).append(" ").append(sSqlBody).append(" ").append(sSegmentRule).append(sWhereSql)
						.append(" ").append(sSqlTail).toString();

				
				// Line breaks become spaces so the query is a single line, and trimming lets an
				// all-blank query fail the empty check.
				m_sTargetQuery = m_sTargetQuery.replace('\r', ' ');
				m_sTargetQuery = m_sTargetQuery.replace('\n', ' ');
				m_sTargetQuery = m_sTargetQuery.trim();
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  TargetQuery : " + m_sTargetQuery);
	
				// An empty query means the job has nothing to select; makeTarget then returns -1.
				if (m_sTargetQuery.equals("")) return false;
	
				// Sybase 인 경우 Option을 붙인다.
				if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
					// Appended after trimming, so the option always ends the query.
					m_sTargetQuery = m_sTargetQuery + Config.getSqlOption0();
					
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + " TargetQuery(modified) : " + m_sTargetQuery);
				}
			} else {
				return false;
			}
	
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " +"  prepateStatement : select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
			pstmt = _con.prepareStatement("select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
			
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  setInt(1,"+m_jJob.getSegmentNo()+")");
			pstmt.setInt(1, m_jJob.getSegmentNo());
			
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  executeQuery");
			rs = pstmt.executeQuery();
	
			boolean bKey = false;
			boolean bEmail = false;
			boolean bName = false;
			
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  while rs.next()");
			// Each key letter maps to a job argument; unknown letters are ignored and a repeated
			// letter keeps the last row's value.
			while (rs.next()) {
				sFieldKey = rs.getString2(1).trim();
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "   FIELD_KEY : " + sFieldKey);
				sFieldSeq = rs.getString2(2).trim();
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "   FIELD_SEQ : " + sFieldSeq);
	
				if (sFieldKey.equals("K")) {
					m_jJob.setArg("_KEY_FIELD_SEQ", sFieldSeq);
					bKey = true;
				} else if (sFieldKey.equals("E")) {
					m_jJob.setArg("_EMAIL_FIELD_SEQ", sFieldSeq);
					bEmail = true;
				} else if (sFieldKey.equals("N")) {
					m_jJob.setArg("_NAME_FIELD_SEQ", sFieldSeq);
					bName = true;
				}else if (sFieldKey.equals("S")) {
					m_jJob.setArg("_SMS_FIELD_SEQ", sFieldSeq);
				}else if (sFieldKey.equals("F")) {
					m_jJob.setArg("_FAX_FIELD_SEQ", sFieldSeq);
				}
			}
			
			// Key, email and name mappings are required, while SMS and fax are optional.
			if (bKey == false) throw new SQLException("key field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			if (bEmail == false) throw new SQLException("email field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			if (bName == false) throw new SQLException("name field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
			return true;
		} finally {
			try { if(rs!=null) { if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  rs.close()");rs.close(); }} catch(Exception e){ }
			try { if(pstmt!=null){if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+m_jJob.getResultSeq()+"] " + "  pstmt.close()");pstmt.close(); }} catch(Exception e){ }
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
			
			_con = null;
		}
	}
	

	/**
	 * Marks the remaining targets of this result seq as finished, moving the channel's status
	 * column from "LS" to "LE" in the REAL, NREAL or BATCH info table chosen by the job's message
	 * type. It commits on its own connection and logs instead of throwing, so writeListFile's
	 * finally block always completes.
	 */
	public void lbsJobfinish(){
		
		iConnection conn = null;
		iPreparedStatement pstmt = null;
		String sJobEndSql = "";
		String sChnnelType = null;
		// The channel prefix is inserted into the column names, so the table must have columns
		// named <prefix>_STS and <prefix>_RESULT_SEQ.
		sChnnelType = Util.searchChannelType(m_jJob.getChannelType());
		
		
		try {
			conn = Connector.getConnection();
			// Any other message type leaves the SQL empty; whatever the prepare or execute then
			// throws is caught and logged below.
			if("REAL".equals(m_jJob.getMsgType())){
				// 나머지 대상들의 상태값 업데이트
				sJobEndSql = "UPDATE UMS_SVC_REAL_INFO SET "+sChnnelType+"_STS = 'LE' WHERE "+ sChnnelType+ "_STS = 'LS' AND "+sChnnelType+"_RESULT_SEQ = ? ";
			} else if("NREAL".equals(m_jJob.getMsgType())){
				sJobEndSql = "UPDATE UMS_SVC_NREAL_INFO SET "+ sChnnelType+"_STS = 'LE' WHERE "+sChnnelType+"_STS = 'LS' AND "+sChnnelType+"_RESULT_SEQ = ? ";
			} else if("BATCH".equals(m_jJob.getMsgType())){
				sJobEndSql = "UPDATE UMS_SVC_BATCH_INFO SET "+ sChnnelType+"_STS = 'LE' WHERE "+sChnnelType+"_STS = 'LS' AND "+sChnnelType+"_RESULT_SEQ = ? ";
			}
			logger.info("sJobEndSql : "+sJobEndSql);
			logger.info(" m_jJob.getResultSeq() : "+m_jJob.getResultSeq());
			// Only the result seq is bound; the table and column names are already in the text.
			pstmt = conn.prepareStatement(sJobEndSql);
			pstmt.setLong(1, m_jJob.getResultSeq());
			int tmp = pstmt.executeUpdate();
			// Committed here because this update runs on a connection of its own, separate from
			// the one writeListFile used.
			conn.commit();
			logger.info(" lbs status("+tmp+") update...");
			pstmt.close();
			pstmt = null;
		} catch (SQLException ex) {
			// Errors are only logged, so a failed status update does not fail the job.
			logger.error(ex.toString(), ex);
		} catch (Exception e) {
			logger.error(e.toString(), e);
		} finally {
			try { if(pstmt != null) pstmt.close(); }catch (Exception e){}
			try { if(pstmt != null) pstmt.close(); }catch (Exception e){}
			try { if(conn != null) Connector.freeConnection(conn); }catch (Exception e){}
		}
	}

}
