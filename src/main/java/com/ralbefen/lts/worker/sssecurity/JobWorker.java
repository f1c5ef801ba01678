/*
 * Runs one send job on its own thread: it builds a tab-separated recipient list file from a
 * segment query and then hands that file to mail servers. The constructors derive job flags, mark
 * the job "W" and raise the shared thread counter. run() then calls preprocess to load job details
 * and record the start, then makeTarget, which reads the query and recipient columns through
 * getTargetDbInfo and writes rows through writeListFile. It then allocates mail servers and sends,
 * retrying with refreshed server info until a send does not return -1. State passes between steps
 * through m_jJob args (such as _EMAIL_FIELD_SEQ and _KEY_FIELD_SEQ) and the target query, DB
 * sequence and DB kind fields, so the call order in run() must be kept.
 */
package com.ralbefen.lts.worker.sssecurity;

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
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/** Job단위로 동작하는 Worker **/
public class JobWorker extends Worker {
	
    /**
     * One logger is shared by every worker instance; the long trace lines throughout the class are
     * only emitted when Config.isTrace() is on, while plain info lines are always written.
     */
    static Logger logger = Logger.getLogger(JobWorker.class);

    /**
     * Wires the job, shared thread counter and spool file into the worker and fixes the send flags
     * before run() starts. The counter is incremented as the last step, so if loading the reject
     * list throws, the count is left unchanged and run(), which does the matching decrement, never
     * starts.
     */
    public JobWorker(Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {
    	m_jJob = _job;
        m_cnt = _cnt;
        m_lsf = _lsf;
        m_alTmpRejectList = new ArrayList<String>();
        
        // A null spool file turns recovery-file use off; any non-null one turns it on.
        if (m_lsf == null) {
            m_bUseRecoverFile = false;
        } else {
            m_bUseRecoverFile = true;
        }
        
        // These flags are read all through run, makeTarget and writeListFile: "S" type means
        // scheduled, "R" send mode means real (not test) sending, and client "EM" picks the
        // campaign tables instead of the ecare tables. A null type, mode or client throws
        // NullPointerException here.
        m_bSchedule = m_jJob.getType().equals("S");
        m_bRealSend = m_jJob.getSendMode().equals("R");
        m_bEM = m_jJob.getClient().equals("EM");

        // Trace-only dump of the job's identifying attributes, prefixed with the class name and
        // result sequence like every other trace line in this class.
        if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+ m_jJob.getResultSeq()+ "] "+"job type : " + m_jJob.getType()); //$NON-NLS-1$ //$NON-NLS-2$
        if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+ m_jJob.getResultSeq()+ "] "+"client : " + m_jJob.getClient()); //$NON-NLS-1$ //$NON-NLS-2$
        if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+ m_jJob.getResultSeq()+ "] "+"send mode : " + m_jJob.getSendMode()); //$NON-NLS-1$ //$NON-NLS-2$
        if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+ m_jJob.getResultSeq()+ "] "+"campaign(ecare) class : " + m_jJob.getJobClass()); //$NON-NLS-1$ //$NON-NLS-2$
        if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+ m_jJob.getResultSeq()+ "] "+"channel type : " + m_jJob.getChannelType()); //$NON-NLS-1$ //$NON-NLS-2$

        //현재 작업중인 상태로 변경한다.
        m_jJob.setStatus("W"); //$NON-NLS-1$

        // RejectManager를 사용하는 경우 RejectList를 가져오도록 한다.
		if (Config.useRejectManager()) {
			// The start message is only logged when the reject manager is on, while the end
			// message below is logged either way.
			logger.info("* RejectList make Start..."); //$NON-NLS-1$
			// Replaces the empty list made above with the reject list for this client;
			// writeListFile later checks each row's trimmed email column against it and marks
			// matches with code 999.
			m_alTmpRejectList = getRejectList(m_jJob.getClient());
		}
		logger.info("* RejectList make End..."); //$NON-NLS-1$

        //스레드 개수를 하나 증가시킨다.
        m_cnt.inc();
    }

    /**
     * Same setup as the other constructor, but it also stores an id (printed in preprocess
     * tracing) and does not load a reject list or create the reject list field here.
     */
    public JobWorker(String id, Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception {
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

        if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+ m_jJob.getResultSeq()+ "] "+"job type : " + m_jJob.getType()); //$NON-NLS-1$ //$NON-NLS-2$
        if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+ m_jJob.getResultSeq()+ "] "+"client : " + m_jJob.getClient()); //$NON-NLS-1$ //$NON-NLS-2$
        if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+ m_jJob.getResultSeq()+ "] "+"send mode : " + m_jJob.getSendMode()); //$NON-NLS-1$ //$NON-NLS-2$
        if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+ m_jJob.getResultSeq()+ "] "+"campaign(ecare) class : " + m_jJob.getJobClass()); //$NON-NLS-1$ //$NON-NLS-2$
        if (Config.isTrace()) logger.info("["+this.getClass().getName()+": "+ m_jJob.getResultSeq()+ "] "+"channel type : " + m_jJob.getChannelType()); //$NON-NLS-1$ //$NON-NLS-2$

        //현재 작업중인 상태로 변경한다.
        m_jJob.setStatus("W"); //$NON-NLS-1$
        
        //스레드 개수를 하나 증가시킨다.
        m_cnt.inc();
    }

    /**
     * Drives the whole job; any exception from any step ends in the catch below, which marks the
     * job "O" and writes FAIL logs. The finally block always decrements the counter once, matching
     * the constructor's increment.
     */
    @Override
    public void run() {
        MtsInfo[] mia = null;
        boolean bInterrupt = false;
        boolean bError = false;
        // Phase marker for failure reporting: 0 before preprocess finishes, 1 while building
        // targets, 2 once servers have been allocated. The catch maps 0 and 1 to MAKE_TARGET and 2
        // to MTS_SEND.
        int iStep = 0; //step1(make target),2(MTS send)
        
        try {
            // Stamped before anything else so both the success and the failure log carry a start
            // time.
            m_dStartTime = new Date();
			//추가적인 JOB 정보 세팅
			preprocess();
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " iStep 1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			iStep = 1;
			
			//작업 상태를 "대상추출" 상태로 변경한다.
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " setJobStatus: W"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Both status calls are made before target building; informService gets -1 in this
			// phase and only receives the sendToMas result on the success path.
			setJobStatus("W"); //$NON-NLS-1$
			informService(-1);
			
			//작업중 인터럽트 체크
			bInterrupt = processInterrupt("MAKE_TARGET"); //$NON-NLS-1$
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " processInterrupt check" + bInterrupt); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// Returning here still runs finally, so the counter is decremented, but no job log is
			// written for an interrupted job.
			if (bInterrupt) return;
			
			//MTS 전송을 위한 대상리스트 파일 생성
			m_iTargetCount = makeTarget();

			//작업중 인터럽트 체크
			bInterrupt = processInterrupt("MAKE_TARGET");
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " processInterrupt check" + bInterrupt); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// An interrupt after the list file is written leaves that file on disk, because
			// finally deletes only files referenced by mia, which is still null at this point.
			if (bInterrupt) return;

			//메일서버의 정보를 가져온다.
			mia = getMasInfo();
			// iMasCount starts at 0 so the first pass uses the server info read just above; a -1
			// from sendToMas makes the next pass rebuild it with refeshMasInfo before allocating
			// again.
			int iMasCount = 0;
			boolean bExceptionChk = true;
			/* MAS 장애가 발생한 경우 MAS 재할당을 위해 전송이 성공할 때까지 반복 */
			while(bExceptionChk){
				/* 메일서버 정보 재구성 */
				if(iMasCount == -1) {
					// Rebuilds server info only after a send attempt returned -1, so the retry can
					// go to different servers.
					mia = refeshMasInfo();
					bExceptionChk = true;
				}
				/* MAS 정보 분배 */
				allocateMas(mia,m_iTargetCount);
				// Set after allocateMas, so an exception thrown inside the first allocation is
				// still reported as a MAKE_TARGET failure.
				iStep = 2;
				//인터럽트 발생시 발송하지 않고 넘긴다.
				m_dListTime = new Date(); //작업중 인터럽트 체크
				// Checked before every send attempt, including retries, so an interrupt stops the
				// loop without sending.
				bInterrupt = processInterrupt("MTS_SEND");
				if (bInterrupt) return;

				/* 파일 첨부 예약 데이터 확인 */
				if (Config.useFileAttach() && !processFileAttach(mia)) {
					// When file attachment is enabled, a false result aborts the whole job through
					// the catch below instead of sending without the attachments.
					throw new Exception("attach-file sending failed");
				}					                		

				/* attach-file 여부 확인 */
				if (!lbsFileAttach(mia)) {
					// A false result here is only logged; sending goes on without attachments.
					logger.info("attach-file not exist");
				}					                				
				
				//MTS로 전송
				iMasCount = sendToMas(mia,m_iTargetCount);
				// Any result other than -1 ends the loop; that same value is later passed to
				// informService.
				if(iMasCount != -1) bExceptionChk = false;
			}
			// Stamped once, after the last (successful) send attempt, not per retry.
			m_dMasSendTime = new Date();
            //작업 상태를 "E" 상태로 변경한다.
            setJobStatus("E");
            informService(iMasCount);
            String tempMasList = "";
            for (int i = 0; i < mia.length; i++) {
            	tempMasList += mia[i];
            }
            /// 로그 남기고
            Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob
                    .getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getRequestTime(),
                    m_dStartTime, m_dListTime,
                    m_dMasSendTime, "SUCCESS", "MTS_SEND", m_jJob.getName(),
                    m_jJob.getRequesterIp(), String.valueOf(m_iSendMasIndex));
             
            //  -- 실제 발송일때
            if (m_bSchedule && m_bRealSend) {
                //예약이면서 실제메일 발송일때 성공리포트를 보낸다.
            	if (Config.isReport()) {
                    // The success report is only sent for jobs that are scheduled, real sends, and
                    // have reporting enabled in Config.
                    report();
            	}
            }
        } catch (Exception e) {
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] " + getName()); //$NON-NLS-1$ //$NON-NLS-2$
            // The exception is logged twice, once with its text as message and once with an empty
            // message.
            logger.error(e.toString(), e);
            bError = true;
            logger.error("", e); //$NON-NLS-1$
            // "O" is the failure status; the error text is also stored on the job for later
            // reporting.
            setJobStatus("O");
			m_jJob.setErrorMsg(e.toString());
			String sStatus = null;
			// The failure stage comes from iStep: 0 or 1 gives MAKE_TARGET, 2 gives MTS_SEND, and
			// when a failing server address was recorded it is appended in parentheses, as
			// MTS_SEND(<server>).
			if (iStep==0||iStep==1) {
				sStatus = "MAKE_TARGET";
			} else {
				sStatus = "MTS_SEND";
				if (m_sErrorMasIp!=null) {
					sStatus = sStatus+"("+m_sErrorMasIp+")";
				}
			}
			// Unlike the success log, the last argument is null because no server index applies to
			// a failed job.
			Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob
                    .getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getRequestTime(),
                    m_dStartTime, m_dListTime,
                    m_dMasSendTime, "FAIL", sStatus, m_jJob.getName(),
                    m_jJob.getRequesterIp(), null);
            // The trailing 3 is passed through to Log.logErr unchanged along with the exception.
            Log.logErr(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob
                    .getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getName(),
                    m_jJob.getRequesterIp(), e, 3);
            sStatus = null;
            // informService is only called when the failure happened after preprocess, i.e. once a
            // status had already been reported.
            if (iStep>0) informService(-1);
        } finally {
            // Runs on every path out of run, including interrupts and failures, so the shared
            // thread count stays balanced.
            m_cnt.dec();
            m_cnt = null;

            //MTS로 리스트파일 전송 완료 후, 애러가 발생하지 않았다면 리스트파일을 삭제한다.
            if (mia!=null&&!bError) {
            	// List files are deleted only after an error-free send; a failed job keeps its
            	// files on disk. The result of delete() is ignored, so a file that cannot be
            	// removed just stays.
            	for (int i = 0;i<mia.length;i++) {
            		if (mia[i].m_sListFile!=null) {
            			File f = null;
            			try {
            				f = new File(mia[i].m_sListFile);
            				f.delete();
            				f = null;
            			} catch (Exception e) {
            				f = null;
            			} finally {
            				f = null;
            			}
            		}
            	}
            }
            // Drops references to the job and query data so a finished worker object holds nothing
            // large.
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
     * Loads the segment query and, for test sends, the recipient column index and test users, then
     * writes the list file. Returns -1 without writing anything when the segment has no query;
     * otherwise returns the number of lines written.
     */
    public int makeTarget() throws Exception {
        iConnection con = null;
        String sTmp = null;
        try {
        	if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"- make target"); //$NON-NLS-1$ //$NON-NLS-2$
	        	// Connection 획득
        		if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " get connection"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        		// This connection is used only for segment and test-user lookups and is freed in
        		// finally before writeListFile opens its own connections.
        		con = Connector.getConnection();
        		if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " get connection ok"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        	
        	// Segment에 대한 정보를 DB로부터 읽어온다
        	boolean bSegment = getTargetDbInfo(con);
            // Logs the values getTargetDbInfo stored in the target DB fields; these are the same
            // fields writeListFile reads.
            if (bSegment) { // has query
				logger.info(" - target db seq : " + m_sTargetDbSeq); //$NON-NLS-1$
				logger.info(" - target db kind : " + m_sTargetDbKind); //$NON-NLS-1$
				logger.info(" - target query : " + m_sTargetQuery); //$NON-NLS-1$
			} else {
				logger.info(" - no target query"); //$NON-NLS-1$
			}
            
            //대상 쿼리가 없으면 -1을 리턴한다.
            if(!bSegment){
            	// Returning inside try still frees the connection in finally; run() stores the -1
            	// as the target count and carries on.
            	return -1;
			}

			// Only test sends need the channel column index and test users: writeListFile replaces
			// that column with each test address.
			if (!m_bRealSend) {
	            // email,fax 수신처필드 인덱스를 읽어온다
	            sTmp = getFieldeSeq();

	            if (sTmp == null) {
	                // The error names the channel by type: M is email, S is sms, F is fax and any
	                // other type is reported as mms.
	                throw new Exception((m_jJob.getChannelType().equals("M")?"email":m_jJob.getChannelType().equals("S")?"sms":m_jJob.getChannelType().equals("F")?"fax":"mms") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	                        + " field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	            }
	            try {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " convert string to integer"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					// The arg holds a 1-based column number as text; for example "3" becomes 3,
					// while a non-numeric value is rethrown with the value in the message.
					m_iChannelFieldIndex = Integer.parseInt(sTmp);
	            } catch (Exception e) {
	                throw new Exception("invalid field index : " + sTmp); //$NON-NLS-1$
	            }
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " ChannelFieldIndex : " + m_iChannelFieldIndex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	            // Same channel-name choice as the error above, logged unconditionally.
	            logger.info(" - " + (m_jJob.getChannelType().equals("M")?"email":m_jJob.getChannelType().equals("S")?"sms":m_jJob.getChannelType().equals("F")?"fax":"mms") + " field index : " + m_iChannelFieldIndex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	
	            // 테스트 수신처를 읽어온다.
	            if (Config.isTraditionalTestuserSelectMode()) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " getTestUsers(con,"+m_jJob.getUserId()+",<m_jJob.getChannelType()>)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	                // Traditional mode looks test users up by the job's user id; a null or empty
	                // result aborts the job.
	                m_saTestUser = Util.getTestUsers(con, m_jJob.getUserId(),
	                        m_jJob.getChannelType());
	                if (m_saTestUser == null || m_saTestUser.length == 0)
	                    throw new Exception("test user not registered in table NVTESTUSER (user_id="
	                            + m_jJob.getUserId() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	            } else {
	                // The other mode looks test users up by job number and a campaign type of "C"
	                // for EM clients or "E" otherwise.
	                String sCampaignType = "E"; //$NON-NLS-1$
	                if (m_bEM) sCampaignType = "C"; //$NON-NLS-1$
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " getTestUsers2(con,"+m_jJob.getNo()+","+sCampaignType+",<m_jJob.getChannelType()>)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	                m_saTestUser = Util.getTestUsers2(con, m_jJob.getNo(), sCampaignType, m_jJob.getChannelType(), m_sTargetDbKind);
	                // Empty results abort here, because the test-send loop in writeListFile writes
	                // one line per test user and would otherwise write nothing.
	                if (m_saTestUser == null || m_saTestUser.length == 0) {
	                    throw new Exception("test user not registered in view V_NVTESTUSER (campaign_no=" //$NON-NLS-1$
	                            + m_jJob.getNo() + ", campaign_type=" + sCampaignType + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	                }
	                sCampaignType = null;
	            }
	            logger.info(" - test users :"); //$NON-NLS-1$
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " TestUsers :"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	            for (int i = 0; i < m_saTestUser.length; i++) {
	                // Only every 1000th test user is logged (indexes 0, 1000, 2000 ...); with
	                // three users only the first one appears.
	                if (i % 1000 == 0) {
	                    logger.info("   " + m_saTestUser[i]); //$NON-NLS-1$
	                    if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  " + m_saTestUser[i]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	                }
	            }
			}
        } finally {
            // Errors while freeing the connection are swallowed so they cannot hide the real
            // result or exception.
            try {
                if (con != null) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " free connection"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    Connector.freeConnection(con);
                }
            } catch (Exception e) {
            }
            sTmp = null;
        }
        
        // 전송리스트파일을 생성한다
		int iCnt = writeListFile();
        // This count becomes m_iTargetCount in run() and is passed to allocateMas and sendToMas.
        return iCnt;
    }

    @Override
    protected String getFieldeSeq() {
    	String sTmp = null;
    	if (m_jJob.getChannelType().equals("M")) {
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " m_jJob.getArg(\"_EMAIL_FIELD_SEQ\")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    		sTmp = m_jJob.getArg("_EMAIL_FIELD_SEQ"); //$NON-NLS-1$
    	} else if (m_jJob.getChannelType().equals("S")) {
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " m_jJob.getArg(\"_SMS_FIELD_SEQ\")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sTmp = m_jJob.getArg("_SMS_FIELD_SEQ"); //$NON-NLS-1$
		} else if (m_jJob.getChannelType().equals("F")) {
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " m_jJob.getArg(\"_FAX_FIELD_SEQ\")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    		sTmp = m_jJob.getArg("_FAX_FIELD_SEQ"); //$NON-NLS-1$
    	} else if (m_jJob.getChannelType().equals("T")) {
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " m_jJob.getArg(\"_MMS_FIELD_SEQ\")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			sTmp = m_jJob.getArg("_MMS_FIELD_SEQ"); //$NON-NLS-1$
    	}
    	return sTmp;
    }
    
    /** Job을 발송준비 하기위한 기반 정보를 구성하는 단계 
     * @throws Exception **/
    public void preprocess() throws Exception {
        // The connection is opened lazily: only when job details must be fetched or a start row
        // must be written.
        iConnection con = null;
        Date dDate = null;
        String sStartDt = null;
        String sStartTm = null;

        try {
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+m_sId + "- preprocess"); //$NON-NLS-1$ //$NON-NLS-2$
            //campaign(ecare), handler, template, segment_no 정보가 없다면 DB에서 읽어온다.
            if (m_jJob.getUserId() == null) {
				// A null user id means the job arrived without its campaign or ecare details, so
				// they are read from the DB before anything else.
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " preprocess:get connection"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                con = Connector.getConnection();
                // A false result means no matching row; the message names a campaign for EM
                // clients and an ecare (which also excludes status 'P') otherwise.
                boolean bGetInfo = getAdditionalJobInfoFromDb(con);
                if (!bGetInfo) {
                    if (m_jJob.getClient().equals("EM")) {
                        throw new Exception("campaign_no or handler or template not exists (campaign_no="
                                + m_jJob.getNo() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                    } else {
                        throw new Exception("ecare_no or handler or template not exists or ecare_sts is 'P' (ecare_no="
                                + m_jJob.getNo() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
            
            // NVECARESENDRESULT 테이블에 시작 정보를 한건 삽입한다.
            // 예약건인 경우 추가하지 않는다.
            if (!m_bSchedule) {
                // Scheduled jobs skip the start row entirely; others record the start as an
                // 8-digit date and a 6-digit time taken from the same Date.
                dDate = new Date();
                sStartDt = DateUtil.dateToString("yyyyMMdd", dDate); //실행일자 //$NON-NLS-1$
                sStartTm = DateUtil.dateToString("HHmmss", dDate); //실행시간 //$NON-NLS-1$
                // Reuses the connection opened for the detail lookup when there was one, so at
                // most one connection is held.
                if (con == null) con = Connector.getConnection();
				// Recovery jobs may already have a start row, so they update first and only insert
				// when the update changed no rows (cnt is 0); normal jobs always insert.
				if (!m_jJob.isRecover()) {
					// 수행 데이터 저장
					Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
				} else {
					//복구 작업인 경우 Update를 수행하고, 갱신된 건이 없으면 삽입한다.
					int cnt = Util.updateNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
					if (cnt == 0) {
						Util.insertIntoNVECARESENDRESULT(con, m_jJob.getNo(), m_jJob.getResultSeq(), sStartDt, sStartTm);
					}
				}
            }
        } catch (Exception ex) {
        	if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+m_jJob.getResultSeq() + "- preprocess error"); //$NON-NLS-1$ //$NON-NLS-2$
            logger.error(ex.toString(), ex);
            // Rethrown unchanged, so run() reports the failure with iStep still 0 as a MAKE_TARGET
            // failure.
            throw ex;
        } finally {
        	if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+m_jJob.getResultSeq() + "- preprocess end"); //$NON-NLS-1$ //$NON-NLS-2$

            // Errors while freeing the connection are swallowed, so they never replace an
            // exception that is already in flight.
            try {
                if (con != null) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+m_jJob.getResultSeq() + "preprocess:free connection"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					Connector.freeConnection(con);
                }
            } catch (Exception e) {
            }
            dDate = null;
            sStartDt = null;
            sStartTm = null;
        }
    }
    
    /**
	 * 대상자 수신처 목록을 가져와서 수신리스트파일을 작성한다.
	 * 출력형식 : <일련번호>\t<제외코드>\t<대상 컬럼1>\t<대상 컬럼2>....
	 * 파일명 : <스풀디렉토리> + lts + <tid> + .lst
	 * @return 작성한 대상자 수
	 * @throws Exception 
	 */
	public int writeListFile() throws Exception {
		// Caps test sends: it limits how many target rows are read and, multiplied by the number
		// of test users, how many lines are written.
		int iTestMailNo = Config.getTestMailNo();
		iConnection conTarget = null;
		iConnection con = null;
		iStatement stmt = null;
		iResultSet rs = null;
		int iKeyFieldIndex = 0; // 열에 대한 색인 저장
		ResultSetMetaData rsmd = null;
		StringBuffer sbTmp = null;
		String sTmp = null;
		// Default reject code for every line; it only changes (to 999) in real sends with the
		// reject manager on and an email found in the reject list.
		String sRejectCd = "701"; 
		String sFields = null;	//LIST 파일 첫 헤드부분
		String sTmpEmail = null;
		FileWriter fw = null;
		PrintWriter pw = null;
		String columName = "";
		Hashtable hFilterList = null;
		try {
            	if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+" writeListFile");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            	if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  get target db connection : " + m_sTargetDbSeq); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$

            	if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"Connector.getConnection(1) start");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            	
				// Two connections are held: the target DB (chosen by the segment's DB sequence)
				// for the segment query, and the main DB for divide-job status updates.
				conTarget = Connector.getConnection(m_sTargetDbSeq);
				con = Connector.getConnection();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"Connector.getConnection(1) end");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  createStatement");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				// A scroll-insensitive, updatable result set is needed because resend filtering
				// deletes rows and moves the cursor back, and divide jobs jump to an absolute row.
				stmt = conTarget.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				// Test sends cap the rows read: "set rowcount" on Sybase and MSSQL, no cap on DB2,
				// setMaxRows for every other kind. The cap is undone in finally because the
				// setting stays with the session of a pooled connection.
				if (!m_bRealSend) {
					// 테스트 발송인 경우
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) { //$NON-NLS-1$
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  execute : set rowcount "+iTestMailNo);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						stmt.execute("set rowcount " + iTestMailNo); //$NON-NLS-1$
					} else if (m_sTargetDbKind.equalsIgnoreCase("MSSQL")) { //$NON-NLS-1$
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  execute : set rowcount "+iTestMailNo);
						stmt.execute("set rowcount " + iTestMailNo); //$NON-NLS-1$
					} else if (m_sTargetDbKind.equalsIgnoreCase("DB2")) { //$NON-NLS-1$
						// nothing to do
					} else {
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  setMaxRows("+iTestMailNo+")");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						stmt.setMaxRows(iTestMailNo);
					}
				}
				logger.info(" - execute target query..."); //$NON-NLS-1$

            	if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  executeQuery : " + m_sTargetQuery);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				rs = stmt.executeQuery(m_sTargetQuery);
            	if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getMetaData()");  //$NON-NLS-1$ //$NON-NLS-2$
				rsmd = rs.getMetaData();

            	if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getColumnCount()");  //$NON-NLS-1$ //$NON-NLS-2$
				// Column numbers here are 1-based, matching the field indexes stored in
				// NVSEMANTIC.
				int iColCnt = rsmd.getColumnCount();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  ColumnCount : "+iColCnt);

            /* 컬럼 명 제목 만 추출 및 고객 Seq 정보 추가 */
				sbTmp = new StringBuffer();
				// Index 0 adds the two fixed columns, indexes 1..n add the query's column labels
				// in upper case. With columns email and name the header becomes
				// "SEQ\tREJCD\tEMAIL\tNAME", with no tab after the last column.
				for (int i = 0; i <= iColCnt; i++) {
					if (i == 0) {
						//SEQ, REJECTCD 컬럼
						sbTmp.append("SEQ");
						sbTmp.append("\t");
						sbTmp.append("REJCD");
						sbTmp.append("\t");
					} else {
						sTmp = rsmd.getColumnLabel(i).toUpperCase();
						sbTmp.append(sTmp);
						if (i < iColCnt) {
							sbTmp.append("\t");
						}
					}
				}
				sFields = sbTmp.toString();
				sbTmp = null;
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  Fields : "+sFields);
				
				logger.info(" - write list file...");
				
				sbTmp = new StringBuffer();
				// The list file path is the spool dir, a separator, "lts", the job tid and ".lst";
				// a tid of 123 gives <spool>/lts123.lst. The path is kept in m_sListFile.
				sbTmp.append(Util.getServerSpoolDir() + File.separator + "lts"); //$NON-NLS-1$
				sbTmp.append(m_jJob.getTid());
				sbTmp.append(".lst"); //$NON-NLS-1$
				m_sListFile = sbTmp.toString();
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  ListFile : "+m_sListFile);
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  construct FileWriter");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// false means an existing file with the same name is overwritten, not appended to.
				fw = new FileWriter(m_sListFile, false);
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  construct PrintWriter");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// Auto-flush is on, so each println pushes the line out to the file.
				pw = new PrintWriter(fw, true);
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  write fields");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				pw.println(sFields);
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ sFields); 

				
				int iTargetCnt = 0;
			/* 재발송 (필터링추가) */
				if(m_isReSend) { 
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ sFields); 
					// Resend filtering keeps only rows whose key column value is a key in this
					// table; the key column comes from the _KEY_FIELD_SEQ arg set by
					// getTargetDbInfo.
					hFilterList = getFilterRecord();
					logger.info(" # hFilterList.isEmpty() : "  + hFilterList.isEmpty() );
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+" m_jJob.getArg(\"_KEY_FIELD_SEQ\")");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					sTmp = m_jJob.getArg("_KEY_FIELD_SEQ");
					try { 	
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " convert string to integer"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						// A missing or non-numeric key index aborts the job with the raw value in
						// the message.
						iKeyFieldIndex = Integer.parseInt(sTmp);
					} catch (Exception e) {
						throw new Exception("invalid key field index : " + sTmp); //$NON-NLS-1$
					}
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " KeyFieldIndex : " + iKeyFieldIndex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					logger.info(" - key field index : " + iKeyFieldIndex); //$NON-NLS-1$
					//필터 목록에 없는 대상은 결과에서 삭제
					while (rs.next()) {
						// Logs the key of every row at info level, so resends over large targets
						// produce one log line per row.
						logger.info(" -[iKeyFieldIndex] rs.getString2("+ iKeyFieldIndex +") : " + rs.getString2(iKeyFieldIndex));
						if (!hFilterList.containsKey(rs.getString2(iKeyFieldIndex))) { 
							// Rows whose key is absent from the filter table are deleted through
							// the updatable result set before any line is written.
							rs.deleteRow();
						}
					}
				    // Moves the cursor back through iResultSet.firstRow once filtering is done,
				    // before the writing loops call next().
				    boolean flag = rs.firstRow();
					logger.info(" - resend filtering finish... " + flag);
				}
			
				/* RealSend	*/
				int iDivideJobCnt = -1;
				// Both stay -1 when the job is not divided; they are only read on divide-job
				// paths.
				int iDivideJobSeq = -1;
				if (m_bRealSend) {
					logger.info("* RejectList Make Start : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  write records... (RealSend)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					
					// 부분발송 처리
					if (m_jJob.isDivideJob()) {
						// A divided job writes one chunk: with _DIVIDE_JOB_CNT 1000 and
						// _DIVIDE_SEND_SEQ 2 the cursor goes to row 2000, so the next() in the
						// loop starts at row 2001 and the chunk ends at row 3000. Sequence 0 skips
						// positioning and starts at row 1.
						iDivideJobCnt = Integer.parseInt(m_jJob.getArg("_DIVIDE_JOB_CNT"));
						iDivideJobSeq = Integer.parseInt(m_jJob.getArg("_DIVIDE_SEND_SEQ"));

						logger.info(" *** iDivideJobCnt: " + iDivideJobCnt);
						logger.info(" *** iDivideJobSeq: " + iDivideJobSeq);

						// 읽어올 데이터의 첫번째 위치 입력. 
						if (iDivideJobSeq*iDivideJobCnt!=0) {
							try {
								// If absolute positioning throws, the code falls back to going to
								// row 1 and stepping forward with next().
								rs.absolute(iDivideJobSeq*iDivideJobCnt);
							} catch (Exception ex) {
								rs.absolute(1);
								for (int iPoint=0; iPoint<iDivideJobSeq*iDivideJobCnt; iPoint++) {
									rs.next();
								}
							}
						}
					}
					
					while (rs.next()) {
						// 발송구분, 제외코드
						if(Config.useRejectManager()) {
				        	//필드 세팅 (코드) 
							sTmp = m_jJob.getArg("_EMAIL_FIELD_SEQ");
				        	// The reject check always reads the column named by _EMAIL_FIELD_SEQ,
				        	// trimmed, and parses that index on each row; a listed address gets
				        	// code 999, every other row gets 701.
				        	sTmpEmail = rs.getString(Integer.parseInt(sTmp)).trim(); 
				    		sRejectCd = "701";
							if (this.m_alTmpRejectList.contains(sTmpEmail)) {
								sRejectCd = "999";
							}
		            	} else {
		            		/*  발송거부 컬럼 및 수신 거부자 필터가 해제상태 */
		            		sRejectCd = "701"; 
		            	}

						// Each row becomes one line: 1-based sequence, reject code, then every
						// column value separated by tabs.
						String tmpValue = "";
						for(int i = 0; i <= iColCnt; i++) {
							if(i == 0) {
								/* 순번 반영 */
								sTmp = String.valueOf(iTargetCnt + 1);
								pw.print(sTmp);
								pw.print("\t");
								/* 거부 구분 코드 */	
								pw.print(sRejectCd);
								pw.print("\t");
							} else {
								// Columns named TEXT keep their leading and trailing whitespace;
								// all other values are trimmed before writing.
								columName = rsmd.getColumnName(i).toUpperCase();
								if (columName.equals("TEXT")) {
									tmpValue = rs.getString2(i);
								} else {
									tmpValue = rs.getString2(i).trim();
								}
								// Every value passes through Util.revisionValue before it is
								// written, in both real and test sends.
								tmpValue = Util.revisionValue(tmpValue);
								// The last column ends the line with println, so each line has
								// exactly iColCnt + 2 fields.
								if(i == iColCnt){
									pw.println(tmpValue);
								} else {
									pw.print(tmpValue);
									pw.print("\t");
								}
								// Traces every column value of every 1000th row (rows 0, 1000,
								// ...), not only one value per row.
								if (iTargetCnt % 1000 == 0) {
									if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"(" + iTargetCnt + ") " + tmpValue); //$NON-NLS-1$ //$NON-NLS-2$
								}
								sbTmp = null;
							}
						}
						// Counted after the whole line is written, so the sequence number on the
						// line is this count plus one.
						iTargetCnt++;
						
						// 부분발송. 원하는 갯수의 데이터만 추출한다.
						if (m_jJob.isDivideJob()&&(iTargetCnt==iDivideJobCnt)) {
							break;
						}
					}
					logger.info("* RejectList Make End : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
				} else {
					/* TestSend */
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ "  write records... (TestSend)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					// The test-send channel index is checked against the real column count before
					// any line is written.
					if (m_iChannelFieldIndex > iColCnt) {
						throw new Exception("invalid field index '" + m_iChannelFieldIndex + "', which is bigger than target column count '" + iColCnt + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					while (rs.next()) { 					
						// 테스트 수신처마다 한 줄씩 작성한다.
						int j=0;
						// Each target row is written once per test user, with the channel column
						// replaced by that user's address, so a row's personal data is reused for
						// every test recipient.
						for (j = 0; j < m_saTestUser.length; j++) {
							String tmpValue = "";
							// 필드구성
							for (int i = 0; i <= iColCnt; i++) {
								if(i == 0){
									sTmp = String.valueOf(iTargetCnt + 1);
									pw.print(sTmp);
									pw.print("\t");
									/* 거부 구분 코드 */	
									pw.print(sRejectCd);
									pw.print("\t");
								} else {
									if (i == m_iChannelFieldIndex) {
										tmpValue = m_saTestUser[j];
									} else {
										columName = rsmd.getColumnName(i).toUpperCase();
										if (columName.equals("TEXT")) {
											tmpValue = rs.getString2(i);
										} else {
											tmpValue = rs.getString2(i).trim();
										}
									}
									tmpValue = Util.revisionValue(tmpValue);
									if(i == iColCnt) {
										pw.println(tmpValue);
									} else {
										pw.print(tmpValue);
										pw.print("\t");
									}
								} // end of if
							}
									
							iTargetCnt++;
						}

						// 테스트 발송수가 만족될때까지 반복
						if (iTargetCnt >= (iTestMailNo * m_saTestUser.length)) {
							break;
						}
					}
				}

				/* 부분발송 : 모든 부분발송의 종료여부 확인 */
				if (m_bRealSend&&m_jJob.isDivideJob()) {
					logger.info("... Divide Job ....");
					logger.info(" target count: " + iTargetCnt );
					logger.info(" divide count: " + iDivideJobCnt );
					
					// rs.next() is evaluated first: if another row exists and the chunk was
					// filled, the next chunk's entry (sequence + 1, e.g. 3 after chunk 2) is set
					// to "LW", otherwise to "LE".
					if (rs.next() && (iTargetCnt >= iDivideJobCnt)) {
						Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LW", (iDivideJobSeq+ 1), m_jJob.getNo());
					} else {
						Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LE", (iDivideJobSeq+ 1), m_jJob.getNo());
					}
				}
				
				if(Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  "+iTargetCnt+" line(s) written");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				logger.info(" - " + iTargetCnt + " line(s) written"); //$NON-NLS-1$ //$NON-NLS-2$
		
				// The count returned is the number of data lines, not counting the header line.
				return iTargetCnt;
			
		} finally {
			// Each resource is released in its own try so one failure cannot stop the rest from
			// being closed.
			try {
				if (rs != null) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  rs.close()");  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
					rs.close();
				}
			} catch (Exception e) {
			}
			
			// 테스트 발송
			if (stmt != null && !m_bRealSend) {
				// Undoes the test-send row cap. For SYBASE both "set rowcount 0" and, through the
				// else of the second check, setMaxRows(0) are run; MSSQL gets only the rowcount
				// reset.
				try {
					if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) { //$NON-NLS-1$
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  set rowcount 0");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						stmt.execute("set rowcount 0"); //$NON-NLS-1$
					}
					if (m_sTargetDbKind.equalsIgnoreCase("MSSQL")) { //$NON-NLS-1$
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  set rowcount 0");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						stmt.execute("set rowcount 0"); //$NON-NLS-1$
					} else if (m_sTargetDbKind.equalsIgnoreCase("DB2")) { //$NON-NLS-1$
						// nothing to do
					} else {
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  setMaxRows(0)");  //$NON-NLS-1$ //$NON-NLS-2$
						stmt.setMaxRows(0);
					}
				} catch (Exception e) {
				}
			}
			try {
			    if (stmt != null) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  stmt.close()");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			        stmt.close();
			    }
			} catch (Exception e) {
			}

			try {
				if (conTarget != null) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  free target db connection"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					// The target connection is returned with the same DB sequence it was taken
					// with.
					Connector.freeConnection(m_sTargetDbSeq, conTarget);
				}
			} catch (Exception e) {
			}
			
			try {
				if (con != null) {
			    	if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  free target db connection"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					Connector.freeConnection(con);
				}
		    } catch (Exception e) {
		    }

			rs = null;
			stmt = null;
			try {
				if (pw != null) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  close PrintWriter");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				    // The PrintWriter is closed before the FileWriter it wraps; errors on either
				    // close are ignored.
				    pw.close();
				}
			} catch (Exception e) {
			}
			try {
				if (fw != null) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  close FileWriter");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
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
			
		// Runs inside finally, so even when writing failed, real non-resend EC jobs that use the
		// interface tables get their interface rows marked finished.
		if ("R".equals(m_jJob.getSendMode()) && !m_jJob.isResend() && m_jJob.getInterface() && m_jJob.getClient().equals("EC")) {
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+ " Job finish update Start!");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			lbsJobfinish();
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+" Job finish update end!");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		}
		
	}

    /**
     * DB에서 캠페인(전자고지)정보를 읽어온다.
     * 조회 컬럼 : handler, template, segment_no, campaign_nm, user_id,
     * campaign_class, channel_type, retmail_receiver, sender_nm, sender_email,
     * sender_tel, receiver_nm, retry_cnt, campaign_type
     * 
     * @param _con 커넥션 객체
     * @return true (정상 처리), false (정보가 없을 경우)
     * @exception SQLException
     *              쿼리 처리 중 오류가 발생한 경우
     */
    public boolean getAdditionalJobInfoFromDb(iConnection _con) throws SQLException {
        // Fills the job's handler, template, segment, name, user id, class, channel and
        // sender/receiver args from one joined row. Returns false when there is no row, and
        // rethrows SQL errors after logging them.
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
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+getName()+" getAdditionalJobInfoFromDb"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// The DB server type picks the path: Sybase uses a plain statement with the job number
			// placed in the SQL text; every other type uses a prepared statement with the number
			// bound as a parameter.
			sDbServer = Config.getDbServer();
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+getName()+"  getAdditionalJobInfoFromDb:iMAS db : " + sDbServer); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
			if (sDbServer.equalsIgnoreCase("SYBASE")) { //$NON-NLS-1$
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  createStatement");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
				stmt = _con.createStatement();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  execute : set textsize 2000000");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				// Raises Sybase's limit on text bytes returned, so long handler and template
				// columns are read in full.
				stmt.execute("set textsize 2000000"); //$NON-NLS-1$
				// EM jobs read the campaign tables; others read the ecare tables and skip any
				// ecare whose status is 'P'.
				if (m_jJob.getClient().equals("EM")) {
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO="+ m_jJob.getNo(); //$NON-NLS-1$
				} else {
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO="+ m_jJob.getNo() + " and (C.ECARE_STS is null or C.ECARE_STS<>'P') )"; //$NON-NLS-1$
				}
				// The configured SQL option text is appended at the end of the Sybase query only.
				sQuery += Config.getSqlOption0();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:executeQuery() : " + sQuery); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				rs = stmt.executeQuery(sQuery);
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:rs.next()");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// Returning from inside try still closes the result set and statement in finally;
			// preprocess turns false into an exception.
			if (!rs.next()) {
				return false;
			}
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  fetch columns");  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$ //$NON-NLS-4$
				sTmp = rs.getString2(1).trim();
				m_jJob.setHandler(sTmp);
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  handler fetched"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				sTmp = null;
				sTmp = rs.getString2(2).trim();
				m_jJob.setTemplate(sTmp);
				sTmp = null;
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  template fetched"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				sTmp = rs.getString2(3).trim();
				
				// An empty segment column maps to segment 0; a non-empty non-numeric value throws
				// NumberFormatException.
				if (sTmp.length() > 0) {
					m_jJob.setSegmentNo(Integer.parseInt(sTmp));
				} else {
					m_jJob.setSegmentNo(0);
				}
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  segment no : " + m_jJob.getSegmentNo()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				sTmp = rs.getString2(4).trim();
				try {
					// When DB encoding is on, the name is turned into bytes in the DB encoding and
					// back into a String with the platform default; any failure is ignored and the
					// value is left as it was.
					if (Config.useDbEncoding()) { //$NON-NLS-1$
						sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));	//$NON-NLS-1$
					}
				} catch (Exception e) {}

				m_jJob.setName(sTmp);
				sTmp = null;
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  campaign(ecare) name : " + m_jJob.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				sTmp = rs.getString2(5).trim();
				try {
					if (Config.useDbEncoding()) { //$NON-NLS-1$
						sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));	//$NON-NLS-1$
					}
				} catch (Exception e) {}

				m_jJob.setUserId(sTmp);
				sTmp = null;
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  user id : " + m_jJob.getUserId()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				sJobClass = rs.getString2(6).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  campaign(ecare) class : " + sJobClass); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				// Job class is normalised to two values: "A" in any case stays "A", anything else
				// becomes "I".
				m_jJob.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" //$NON-NLS-1$ //$NON-NLS-2$
						: "I"); //$NON-NLS-1$
				sChannelType = rs.getString2(7).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  channel type : " + sChannelType); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// Channel type is normalised: T, F and M in any case become upper case, and every
				// other value, including an empty one, becomes S.
				m_jJob.setChannelType(sChannelType.equalsIgnoreCase("T") ? "T" //$NON-NLS-1$ //$NON-NLS-2$
						: sChannelType.equalsIgnoreCase("F") ? "F" //$NON-NLS-1$ //$NON-NLS-2$
						: sChannelType.equalsIgnoreCase("M") ? "M" //$NON-NLS-1$ //$NON-NLS-2$
						: "S"); //$NON-NLS-1$

				sRetmailReceiver = rs.getString2(8).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  retmail receiver : " + sRetmailReceiver); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				// Columns 8 to 14 are stored as job args under fixed keys; _RECE_CON takes its
				// value from the CAMPAIGN_TYPE column.
				m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver); //$NON-NLS-1$

				sTmp = rs.getString2(9).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  sender name : " + sTmp); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				m_jJob.setArg("_SENDER_NM", sTmp); //$NON-NLS-1$

				sSenderEmail = rs.getString2(10).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  sender email  : " + sSenderEmail); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				m_jJob.setArg("_SENDER_EMAIL", sSenderEmail); //$NON-NLS-1$

				sSenderTel = rs.getString2(11).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  sender tel : " + sSenderTel); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				m_jJob.setArg("_SENDER_TEL", sSenderTel); //$NON-NLS-1$

				sReceiverNm = rs.getString2(12).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  receiver nm : " + sReceiverNm); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				m_jJob.setArg("_RECEIVER_NM", sReceiverNm); //$NON-NLS-1$

				sRetryCnt = rs.getString2(13).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  retry cnt : " + sRetryCnt); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				m_jJob.setArg("_RETRY_CNT", sRetryCnt); //$NON-NLS-1$

				sReceiveConfirm = rs.getString2(14).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  receiveconfirm : " + sReceiveConfirm); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				m_jJob.setArg("_RECE_CON", sReceiveConfirm); //$NON-NLS-1$
			} else {
				if (m_jJob.getClient().equals("EM")) {
					// The non-Sybase queries bind the job number as parameter 1 and append no SQL
					// option.
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVTEMPLATE B, NVCAMPAIGN C where A.CAMPAIGN_NO=B.CAMPAIGN_NO and A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=?"; //$NON-NLS-1$
				} else {
					sQuery = "select A.APPSOURCE, B.TEMPLATE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVECMSGHANDLER A, NVECARETEMPLATE B, NVECAREMSG C where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=C.ECARE_NO and (C.ECARE_NO=? and (C.ECARE_STS is null or C.ECARE_STS<>'P') )"; //$NON-NLS-1$
				}
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+getName()+"  getAdditionalJobInfoFromDb:prepareStatement : " + sQuery); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				pstmt = _con.prepareStatement(sQuery);
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+getName()+"  getAdditionalJobInfoFromDb:setInt(1,"+m_jJob.getNo()+")");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				pstmt.setInt(1, m_jJob.getNo());
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+getName()+"  getAdditionalJobInfoFromDb:executeQuery()");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				rs = pstmt.executeQuery();
				
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+getName()+"  getAdditionalJobInfoFromDb:rs.next()");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (!rs.next()) {
				return false;
			}
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+getName()+"  getAdditionalJobInfoFromDb:fetch columns");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// In AsciiStream mode the handler and template are read as long strings,
				// untrimmed, and a null becomes an empty string; otherwise both are read as
				// trimmed strings.
				if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) { //$NON-NLS-1$
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:rs.getLongString(1,\"AsciiStream\")");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					sHandler = rs.getLongString(1, "AsciiStream"); //$NON-NLS-1$
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:handler fetched");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (sHandler == null) {
						sHandler = new String(""); //$NON-NLS-1$
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  handler is null. replaced into zero-length string");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:rs.getLongString(2,\"AsciiStream\")");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					sTemplate = rs.getLongString(2, "AsciiStream"); //$NON-NLS-1$
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:template fetched");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (sTemplate == null) {
						sTemplate = new String(""); //$NON-NLS-1$
						if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  template is null. replaced into zero-length string");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				} else {
					sHandler = rs.getString2(1).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+getName()+"  getAdditionalJobInfoFromDb:handler fetched");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					sTemplate = rs.getString2(2).trim();
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+getName()+"  getAdditionalJobInfoFromDb:template fetched");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				m_jJob.setHandler(sHandler);
				m_jJob.setTemplate(sTemplate);
				sTmp = rs.getString2(3).trim();
				
				if (sTmp.length() > 0) {
					m_jJob.setSegmentNo(Integer.parseInt(sTmp));
				} else {
					m_jJob.setSegmentNo(0);
				}

				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+getName()+"  getAdditionalJobInfoFromDb:segment no : " + m_jJob.getSegmentNo());  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				// From here on the non-Sybase path fills the same fields as the Sybase path, but
				// without re-encoding the name or user id.
				m_jJob.setName(rs.getString2(4).trim());
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:campaign(ecare) name : " + m_jJob.getName());  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				m_jJob.setUserId(rs.getString2(5).trim());
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:user id : " + m_jJob.getUserId());  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				sJobClass = rs.getString2(6).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:campaign(ecare) class : " + sJobClass);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				m_jJob.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" //$NON-NLS-1$ //$NON-NLS-2$
						: "I"); //$NON-NLS-1$
				sChannelType = rs.getString2(7).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:channel type : " + sChannelType);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				m_jJob.setChannelType(sChannelType.equalsIgnoreCase("T") ? "T" //$NON-NLS-1$ //$NON-NLS-2$
						: sChannelType.equalsIgnoreCase("F") ? "F" //$NON-NLS-1$ //$NON-NLS-2$
						: sChannelType.equalsIgnoreCase("M") ? "M" //$NON-NLS-1$ //$NON-NLS-2$
						: "S"); //$NON-NLS-1$

				sRetmailReceiver = rs.getString2(8).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:retmail receiver : " + sRetmailReceiver);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver); //$NON-NLS-1$

				sSenderNm = rs.getString2(9).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:sender name : " + sSenderNm);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				m_jJob.setArg("_SENDER_NM", sSenderNm); //$NON-NLS-1$

				sSenderEmail = rs.getString2(10).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:sender email  : " + sSenderEmail);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				m_jJob.setArg("_SENDER_EMAIL", sSenderEmail); //$NON-NLS-1$
				
				sSenderTel = rs.getString2(11).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:sender tel : " + sSenderTel);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				m_jJob.setArg("_SENDER_TEL", sSenderTel); //$NON-NLS-1$
				
				sReceiverNm = rs.getString2(12).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:receiver nm : " + sReceiverNm);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				m_jJob.setArg("_RECEIVER_NM", sReceiverNm); //$NON-NLS-1$
				
				sRetryCnt = rs.getString2(13).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:retry cnt : " + sRetryCnt);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				m_jJob.setArg("_RETRY_CNT", sRetryCnt); //$NON-NLS-1$
				
				sReceiveConfirm = rs.getString2(14).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  getAdditionalJobInfoFromDb:receiveconfirm : " + sReceiveConfirm);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				m_jJob.setArg("_RECE_CON", sReceiveConfirm); //$NON-NLS-1$
			}				
			
        } catch (SQLException ex) {
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"getAdditionalJobInfoFromDb error occurred");
            logger.error(ex.toString(), ex);
            throw ex;
        } finally {
            try {
                if (rs != null) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+getName()+"  getAdditionalJobInfoFromDb:rs.close()"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stmt != null) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+getName()+"  getAdditionalJobInfoFromDb:stmt.close()"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                	stmt.close();
                }
            } catch (Exception e) {
            }
            try {
                if (pstmt != null) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+getName()+"  getAdditionalJobInfoFromDb:pstmt.close()"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    pstmt.close();
                }
            } catch (Exception e) {
            }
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
            // Nulling the parameter only clears the local reference; the caller still owns and
            // frees the connection.
            _con = null;
        }
        // Only reached when a row was found and every column was read.
        return true;
    }

    /**
     * DB에서 작업 세그먼트(대상자선정쿼리)정보를 읽어온다. 입력된 세그먼트번호로 NVSEGMENT 테이블로부터
     * SQLHEAD, SQLBODY, SQLTAIL 정보를 가져와 쿼리를 구성하고 이를 멤버변수 m_sTargetQuery에 기록한다.
     * 
     * @param _con 커넥션 객체
     * @return true (정상 처리), false (대상 쿼리가 없을 경우)
     * @exception SQLException
     *              쿼리 처리 중 오류가 발생한 경우
     */
    public boolean getTargetDbInfo(iConnection _con) throws SQLException {
        // Builds the target query for the job's segment and records the target DB sequence and
        // kind. It also sets the recipient and key column args used by getFieldeSeq and
        // writeListFile, and can mark the job as interface-based. Returns false when the segment
        // has no row or the final query is empty.
        iPreparedStatement pstmt = null;
        iResultSet rs = null;
        String sSqlHead = null;
        String sSqlBody = null;
        String sSqlTail = null;
        StringBuffer sbSegmentRule = null; // 개인화 대상코드
        String sSegmentRule = null; // 개인화 대상코드
        String sFromSql = null; // 추가 FROM 구문
        String sWhereSql = null; // 추가 WHERE 구문
        String sFieldKey = null;
        String sFieldSeq = null;
        String sQuery = null;

        StringBuffer sbTargetQuery = null; // for resend

        String sChannelType = null; // for resend
        String sChannelName = null; // for resend
        boolean isRetSend = false; //for 재발송 중복제거
        try {
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+" getTargetDbInfo"); //$NON-NLS-1$ //$NON-NLS-2$
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  prepateStatement : select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // Each NVSEMANTIC row maps a field letter to a column number: K key, E email, N name,
            // S sms, F fax, T mms. Other letters are ignored, and a repeated letter keeps the last
            // row's value.
            pstmt = _con.prepareStatement("select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?"); //$NON-NLS-1$
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  setInt(1,"+m_jJob.getSegmentNo()+")");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            pstmt.setInt(1, m_jJob.getSegmentNo());
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  executeQuery");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            rs = pstmt.executeQuery();
            boolean bKey = false;
            boolean bEmail = false;
            boolean bName = false;
            boolean bSms = false;
            boolean bFax = false;
            boolean bMms = false;
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  while rs.next()");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            while (rs.next()) {
                sFieldKey = rs.getString2(1).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"   FIELD_KEY : " + sFieldKey); //$NON-NLS-1$ //$NON-NLS-2$
                sFieldSeq = rs.getString2(2).trim();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"   FIELD_SEQ : " + sFieldSeq); //$NON-NLS-1$ //$NON-NLS-2$
                if (sFieldKey.equals("K")) { //$NON-NLS-1$
                    m_jJob.setArg("_KEY_FIELD_SEQ", sFieldSeq); //$NON-NLS-1$
                    bKey = true;
                } else if (sFieldKey.equals("E")) { //$NON-NLS-1$
                    m_jJob.setArg("_EMAIL_FIELD_SEQ", sFieldSeq); //$NON-NLS-1$
                    bEmail = true;
                } else if (sFieldKey.equals("N")) { //$NON-NLS-1$
                    m_jJob.setArg("_NAME_FIELD_SEQ", sFieldSeq); //$NON-NLS-1$
                    bName = true;
                } else if (sFieldKey.equals("S")) { //$NON-NLS-1$
                    m_jJob.setArg("_SMS_FIELD_SEQ", sFieldSeq); //$NON-NLS-1$
                    bSms = true;
                } else if (sFieldKey.equals("F")) { //$NON-NLS-1$
                    m_jJob.setArg("_FAX_FIELD_SEQ", sFieldSeq); //$NON-NLS-1$
                    bFax = true;
				} else if (sFieldKey.equals("T")) { //$NON-NLS-1$
					m_jJob.setArg("_MMS_FIELD_SEQ", sFieldSeq); //$NON-NLS-1$
					bMms = true;
                }
            }
            // A key column, a name column and at least one channel column are all required; a
            // missing one throws SQLException naming the segment.
            if (!bKey) {
                throw new SQLException("key field not specified in table NVSEMANTIC (segment_no=" //$NON-NLS-1$
                        + m_jJob.getSegmentNo() + ")"); //$NON-NLS-1$
            }
            if (!bEmail && !bSms && !bFax && !bMms) {
                throw new SQLException("email or sms or fax or mms field not specified in table NVSEMANTIC (segment_no=" //$NON-NLS-1$
                        + m_jJob.getSegmentNo() + ")"); //$NON-NLS-1$
            }
            if (!bName) {
                throw new SQLException("name field not specified in table NVSEMANTIC (segment_no=" //$NON-NLS-1$
                        + m_jJob.getSegmentNo() + ")"); //$NON-NLS-1$
            }

            if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  prepareStatement : select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND from NVSEGMENT A, NVDBINFO B where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=?");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            sQuery = "select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND from NVSEGMENT A, NVDBINFO B where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=? "; //$NON-NLS-1$
            // The first result set and statement are closed before the variables are reused for
            // the segment query.
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
            pstmt = _con.prepareStatement(sQuery);
            if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  setInt(1,"+m_jJob.getSegmentNo()+")");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            pstmt.setInt(1, m_jJob.getSegmentNo());
            if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  executeQuery()");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            rs = pstmt.executeQuery();
            if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  rs.next()");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // No segment row means no query; the finally block still closes both objects and
            // makeTarget returns -1.
            if (!rs.next()) {
                // query not created
                return false;
            }
            // These two fields decide which connection writeListFile opens and which row-cap
            // syntax it uses.
            m_sTargetDbSeq = rs.getString2(1).trim();
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  TargetDbSeq : "+m_sTargetDbSeq);
            sSqlHead = rs.getString2(2).trim();
            if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  SqlHead : "+sSqlHead);
            sSqlBody = rs.getString2(3).trim();
            if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  SqlBody : " + sSqlBody);
            sSqlTail = rs.getString2(4).trim();
            if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  SqlTail : " + sSqlTail);
            m_sTargetDbKind = rs.getString2(5).trim();
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  TargetDbKind : " + m_sTargetDbKind);
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  parenthesizeAfterWhere()");  //$NON-NLS-1$ //$NON-NLS-2$
            // The body passes through parenthesizeAfterWhere before assembly, so every later
            // append sees that rewritten body.
            sSqlBody = parenthesizeAfterWhere(sSqlBody);
            if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  SqlBody(modified) : " + sSqlBody);
            if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  rs.close()");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            rs.close();
            rs = null;
            if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  pstmt.close()");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            pstmt.close();
            pstmt = null;
            
           	/** 기존 발송 이력에서 reject 하지 않으면서 중복제거가 필요할 경우 */
			 isRetSend = isReSend(_con);
			 if (m_isReSend) { 
				 // Assumes the head starts with a six-letter keyword followed by one separator
				 // character: "select A.X, B.Y" becomes "select DISTINCT A.X, B.Y", or "select
				 // A.X, B.Y" again without DISTINCT.
				 String tmpSelect = sSqlHead.substring(0, 6);
				 logger.info("재발송 쿼리 select : "+ tmpSelect);
				 String tmpAfterSelect = sSqlHead.substring(7);
				 logger.info("재발송 쿼리 이후 절 tmpAfterSelect : "+ tmpAfterSelect);
			 	 if (isRetSend) {
			 		sSqlHead = tmpSelect + " DISTINCT " + tmpAfterSelect; 
			 	 } else {
			 		sSqlHead = tmpSelect + " " + tmpAfterSelect;
			 	 }
			 	logger.info("재발송 전체 쿼리 sSqlHead : "+ sSqlHead);
			 }

            // 개인화 대상 코드 읽기
            sSegmentRule = getSegmentRule(_con);
            // Both start empty and are not changed below, so they add only spacing to the
            // assembled query.
            sFromSql = "";
            sWhereSql = "";
            if (m_bEM) {
            	//캠페인의 상위 번호를 가져온다.
            	String parentNo = isMultidimensional(_con);
            	if(isWhere){

                    String temp2 = "select A.TRACKING_YN from NVLINKCONDITION A, NVSCHEDULE B, NVCAMPAIGN C "
		                + " where A.SCENARIO_NO=B.SCENARIO_NO AND A.SCHEDULE_SEQ=B.SCHEDULE_SEQ AND B.SUPRACAMPAIGN_NO=C.CAMPAIGN_NO AND A.TRACKING_YN='Y' AND C.CAMPAIGN_NO=?"; //$NON-NLS-1$
        			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+temp2);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        			pstmt = _con.prepareStatement(temp2);
        			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  setInt(1,"+parentNo+")");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        			pstmt.setInt(1, Integer.parseInt(parentNo));
        			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  executeQuery()");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        			rs = pstmt.executeQuery();
        			if (rs.next()) {
        				isLink = true;
        			}
        			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  rs.close()");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        			rs.close();
					rs = null;
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  pstmt.close()");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					pstmt.close();
					pstmt = null;
            	}
        	
        	}
            if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"   FromSql : " + sFromSql);
            if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"   WhereSql(modified) : " + sWhereSql);
            
            // Assembly order is head, from, body, segment rule, where, with single spaces between
            // the first four parts; resend or interface conditions and then the tail are appended
            // after this.
            this.m_sTargetQuery = new StringBuffer().append(sSqlHead).append(" ").append(sFromSql).append(" ").append(sSqlBody).append(" ").append(sSegmentRule).append(sWhereSql).toString();
            // 인터페이스 테이블을 사용하는 쿼리인지 확인
			if ( this.m_sTargetQuery.indexOf("UMS_SVC_") > 0)
			{
				// The interface flag is set when "UMS_SVC_" occurs anywhere after the first
				// character of the query; writeListFile and the branches below depend on it.
				m_jJob.setInterface(true);
			}
			
			/******************************* 재발송 조건 추가  ********************************/
			if(m_jJob.getClient().equals("EC") && m_jJob.isResend()) {
				// Resend for EC jobs restricts the query to the source result and the listed
				// customers; the channel name gives the column prefix, e.g. M gives
				// I.EMAIL_RESULT_SEQ.
				sChannelType = m_jJob.getChannelType();
				logger.info("#sChannelType : " + sChannelType);
				if(sChannelType.equals("M"))
				{
					sChannelName = "EMAIL";
				}
				else if(sChannelType.equals("S"))
				{
					sChannelName = "SMS";
				}
				else if(sChannelType.equals("F"))
				{
					sChannelName = "FAX";
				}
				else if(sChannelType.equals("T"))
				{
					sChannelName = "MMS";
				}
				
				if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
					// On Sybase the option text is removed first (replaceAll treats it as a
					// regular expression) so the new conditions go before it; it is put back at
					// the end afterwards.
					this.m_sTargetQuery = this.m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(), " ");
				}
				sbTargetQuery = new StringBuffer(this.m_sTargetQuery);

				sbTargetQuery.append(" AND I.");
				sbTargetQuery.append(sChannelName.trim());
				sbTargetQuery.append("_RESULT_SEQ = ");
				// The source result sequence is parsed as a long before being placed in the SQL,
				// so a non-numeric value throws instead of being inserted as text.
				sbTargetQuery.append(Long.parseLong(m_jJob.getArg("_SRC_RESULT_SEQ").trim()));
				if (m_jJob.getArg("_CUSACTNO") == null) {
					sbTargetQuery.append(" AND T.CUSCIF IN ('");
					// Single quotes are doubled, then each comma becomes a quoted separator:
					// "A1,B'2" becomes IN ('A1','B''2').
					sbTargetQuery.append(m_jJob.getArg("_CUSCIF").replaceAll("'", "''").replaceAll(",", "','"));
					sbTargetQuery.append("') ");
				} else {
					sbTargetQuery.append(" AND T.CUSCIF IN ('");
					sbTargetQuery.append(m_jJob.getArg("_CUSCIF").replaceAll("'", "''").replaceAll(",", "','"));
					sbTargetQuery.append("') ");
					// When account numbers are given, they are quoted the same way and added as a
					// second IN condition next to the customer list.
					sbTargetQuery.append(" AND T.CUSACTNO IN ('");
					sbTargetQuery.append(m_jJob.getArg("_CUSACTNO").replaceAll("'", "''").replaceAll(",", "','"));
					sbTargetQuery.append("') ");
				}
				
				this.m_sTargetQuery = sbTargetQuery.toString();

				if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
					this.m_sTargetQuery += Config.getSqlOption0();
					
				}

				// Removes this exact current-date condition text, so a resend can match request
				// rows from earlier days.
				this.m_sTargetQuery = this.m_sTargetQuery.replace("AND I.REQDT = CONVERT(CHAR(8), GETDATE(), 112)", "");
				logger.info(" - [edit] resend target query : " + m_sTargetQuery);
			}	
			/******************************* 보안 조건 추가 ********************************/
			else if(m_jJob.getInterface() && m_jJob.getClient().equals("EC")) {
				// Interface-based EC jobs that are not resends are limited to the message keys in
				// getMsgKey; a null or empty key adds no condition.
				if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
					this.m_sTargetQuery = this.m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(), "");
				}
				sbTargetQuery = new StringBuffer(this.m_sTargetQuery);
				logger.info(" m_jJob.getMsgKey() : " + m_jJob.getMsgKey());
				if (m_jJob.getMsgKey() != null && !m_jJob.getMsgKey().equals("")) {
					// Keys pass through toNumberList, so " 5, 7" becomes " AND I.SEQNO IN (5,7) "
					// and a non-numeric key throws.
					sbTargetQuery.append(" AND I.SEQNO IN (");
					sbTargetQuery.append(toNumberList(m_jJob.getMsgKey()));
					sbTargetQuery.append(") ");
				}
				
				this.m_sTargetQuery = sbTargetQuery.toString();
				
				logger.info(" - [edit] target query : " + m_sTargetQuery);
			}
			
            // The tail goes after any added conditions; line breaks then become spaces so the
            // query is one line, and it is trimmed.
            m_sTargetQuery += sSqlTail;
			m_sTargetQuery = m_sTargetQuery.replace('\r', ' ').replace('\n', ' ').trim();
			if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  TargetQuery : " + m_sTargetQuery);
			
			// A query made only of blanks counts as no query, and makeTarget then returns -1.
			if (m_sTargetQuery.equals("")) {
				return false;
			}

			// Sybase queries end with the configured option text.
			if (m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
				m_sTargetQuery += Config.getSqlOption0();
				if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+" TargetQuery(modified) : " + m_sTargetQuery);
			}

			return true;
        } finally {
            // Close errors are swallowed so they cannot replace an exception thrown earlier in the
            // method.
            try {
                if (rs != null) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  rs.close()");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (pstmt != null) {
					if (Config.isTrace()) logger.info("["+this.getClass().getName()+": " + m_jJob.getResultSeq()+ "] "+"  pstmt.close()");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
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
    }

			/** 인터페이스 테이블의 채널 상태를 'LS'에서 'LE'로 갱신한다. */
			private void lbsJobfinish() {
				// Marks the job's interface rows finished: the channel status column goes from
				// 'LS' to 'LE' for this result sequence, in the REAL, NREAL or BATCH table chosen
				// by the job's message type. Errors are only logged, so the caller goes on either
				// way.
				iConnection conn = null;
				iPreparedStatement pstmt = null;
				String sJobEndSql = "";
				String sChnnelType = null;
				
				// The channel's column prefix comes from Util.searchChannelType and is placed in
				// the SQL text; only the result sequence is bound as a parameter.
				sChnnelType = Util.searchChannelType(m_jJob.getChannelType());
				
				try {
					conn = Connector.getConnection();
					
					if ("REAL".equals(m_jJob.getMsgType())) {
						sJobEndSql = "UPDATE UMS_SVC_REAL_INFO SET " + sChnnelType + "_STS = 'LE'" +
						             " WHERE " + sChnnelType + "_STS = 'LS'" +
									 " AND " + sChnnelType + "_RESULT_SEQ = ? ";
					} else if ("NREAL".equals(m_jJob.getMsgType())) {
						sJobEndSql = "UPDATE UMS_SVC_NREAL_INFO SET " + sChnnelType + "_STS = 'LE'" +  
						             " WHERE " + sChnnelType + "_STS = 'LS'" +
									 " AND " + sChnnelType + "_RESULT_SEQ = ? ";
					} else if ("BATCH".equals(m_jJob.getMsgType())) {
						sJobEndSql = "UPDATE UMS_SVC_BATCH_INFO SET " + sChnnelType + "_STS = 'LE'" +  
						             " WHERE " + sChnnelType + "_STS = 'LS'" +
						             " AND " + sChnnelType + "_RESULT_SEQ = ? ";
					}
					
					logger.info("sJobEndSql : " + sJobEndSql);
					logger.info(" m_jJob.getResultSeq() : " + m_jJob.getResultSeq());
					pstmt = conn.prepareStatement(sJobEndSql);
					pstmt.setLong(1, m_jJob.getResultSeq());
					// Only rows still in 'LS' change, so running this again for the same result
					// updates 0 rows; the commit is explicit.
					int tmp = pstmt.executeUpdate();
					conn.commit();
					logger.info(" lbs status(" + tmp + ") update...");
					pstmt.close();
					pstmt = null;

				} catch (SQLException ex) {
					logger.error(ex.toString(), ex);
				} catch (Exception e) {
					logger.error(e.toString(), e);
				} finally {					
					try {
						if (pstmt != null) {
							pstmt.close();
						}
					} catch (Exception ex) {}
					try {
						if (conn != null) {
							Connector.freeConnection(conn);
						}
					} catch (Exception e) {}
				}

			}

			/** 쉼표로 구분된 숫자 목록을 숫자 값으로 다시 구성한다. */
			static String toNumberList(String sValues) {
				// Rebuilds a comma list from parsed longs, which drops spaces and leading zeros: "
				// 12, 034" gives "12,34". Any piece that is not a number, including an empty one,
				// throws NumberFormatException.
				StringBuffer sb = new StringBuffer();
				String[] saValues = sValues.split(",");
				for (int i = 0; i < saValues.length; i++) {
					if (i > 0) sb.append(",");
					sb.append(Long.parseLong(saValues[i].trim()));
				}
				return sb.toString();
			}
}
