/*
 * Runs one message-sending job from start to finish. run first fills in missing job details with
 * preprocess. makeTarget then uses getTargetDbInfo to build the target query, edits that query for
 * EC resend or interface jobs, and, for test sends, loads test users; writeListFile runs the query
 * on the target database and writes a tab-separated list file. After that, run allocates MAS
 * entries, handles attachments and calls sendToMas, retrying while it returns -1. The methods
 * share state through instance fields, chiefly m_jJob, m_sTargetQuery, m_sTargetDbSeq,
 * m_sTargetDbKind, m_iChannelFieldIndex, m_saTestUser and m_sListFile, so they depend on this call
 * order. The shared Counter is incremented by each constructor and decremented in run's finally
 * block.
 */
package com.ralbefen.lts.worker.educar;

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
 * Worker subclass bound to a single Job. In its finally block, run clears m_jJob, m_cnt and the
 * query and list fields, so each instance serves one run; a new job needs a new instance.
 */
public class EducarJobWorker extends Worker {
    static Logger logger = Logger.getLogger(EducarJobWorker.class);

    /**
     * 수신거부 리스트를 함께 로드하는 Worker 생성자
     *
     * @param _job
     * @param _cnt
     * @param _lsf
     * @throws Exception
     */
    public EducarJobWorker(Job _job, Counter _cnt, LimitSpoolFile _lsf) throws Exception{
        m_jJob          = _job;
        m_cnt           = _cnt;
        m_lsf           = _lsf;
        // Starts with an empty list, so the contains check in writeListFile has a list to search
        // when Config.useRejectManager() is off and getRejectList is never called.
        m_alTmpRejectList = new ArrayList();

        // m_bUseRecoverFile is true exactly when a LimitSpoolFile was supplied; a null _lsf turns
        // the recover file off.
        if(m_lsf == null) {
            m_bUseRecoverFile = false;
        } else {
            m_bUseRecoverFile = true;
        }
        // The mode flags are fixed here from the job. Type "S" sets m_bSchedule and send mode "R"
        // sets m_bRealSend; any other send mode is treated as a test send throughout makeTarget
        // and writeListFile. Client "EM" sets m_bEM, which picks campaign type "C" over "E" for
        // test users and turns on the link-condition lookup in getTargetDbInfo.
        m_bSchedule     = m_jJob.getType().equals("S");
        m_bRealSend     = m_jJob.getSendMode().equals("R");
        m_bEM           = m_jJob.getClient().equals("EM") ? true : false;

        // The job object is marked "W" as soon as the worker is created, before run executes; run
        // later calls setJobStatus("W") as well.
        m_jJob.setStatus("W");

        // The reject list is loaded inside the constructor, so its database work runs on the
        // thread that creates the worker, not on the worker thread. The "End" line below is logged
        // even when loading is skipped.
        if (Config.useRejectManager())
        {
            logger.info("* RejectList make Start...");
            m_alTmpRejectList = getRejectList(m_jJob.getClient());
        }
        logger.info("* RejectList make End...");

        // Counted only after everything above succeeds. If getRejectList throws, the counter is
        // not incremented, and run's finally block later decrements it once.
        m_cnt.inc();
    }

    /**
     * ID를 지정하는 Worker 생성자
     *
     * @param _job
     * @param _cnt
     * @param _lsf
     * @throws Exception
     */
    public EducarJobWorker(String id, Job _job, Counter _cnt, LimitSpoolFile _lsf)
        throws Exception{
        // Unlike the other constructor, this one stores an id (printed by preprocess in its trace
        // line) and neither creates nor loads m_alTmpRejectList.
        m_sId           = id;
        m_jJob          = _job;
        m_cnt           = _cnt;
        m_lsf           = _lsf;

        if(m_lsf == null) {
            m_bUseRecoverFile = false;
        } else {
            m_bUseRecoverFile = true;
        }
        m_bSchedule     = m_jJob.getType().equals("S");
        m_bRealSend     = m_jJob.getSendMode().equals("R");
        m_bEM           = m_jJob.getClient().equals("EM") ? true : false;

        m_jJob.setStatus("W");

        m_cnt.inc();
    }

    /**
     * Drives the whole job. iStep records progress: 0 until preprocess finishes, 1 while targets
     * are built, 2 once MAS allocation starts. The catch block uses it to pick the failure stage
     * it logs and to decide whether to send the closing informService(-1). Every exit, including
     * an interrupt return, passes through finally, which decrements the counter and clears the
     * fields.
     */
    @Override
    public void run() {
        MtsInfo[] mia           = null;
        boolean bInterrupt      = false, bError = false;
        // iMasCount starts at 0, so the first pass of the send loop uses the getMasInfo result
        // directly; refeshMasInfo is called only after a pass in which sendToMas returned -1.
        int     iMasCount       = 0, iStep = 0;

        try {
            m_dStartTime = new Date();

            // 0. 사전처리
            preprocess();
            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                + " iStep 1");
            }

            iStep = 1;
            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + " setJobStatus: W");
            }

            // Status and a first informService(-1) go out before the interrupt check, so an
            // interrupted job has already reported the waiting state.
            setJobStatus("W");
            informService(-1);

            // interruption check_1
            bInterrupt = processInterrupt("MAKE_TARGET");
            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + " processInterrupt check_1 : " + bInterrupt);
            }
            if(bInterrupt) {
                return;
            }

            // 1. 타겟DB에서 타겟리스트 생성하고 그 건수 반환
            m_iTargetCount = this.makeTarget();

            // interruption check_2
            bInterrupt = processInterrupt("MAKE_TARGET");
            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + " processInterrupt check_2 : " + bInterrupt);
            }
            if(bInterrupt) {
                return;
            }

            // 2. 가용 MAS 리스트 구축
            mia = getMasInfo();

            // 전송 실패(-1) 시 MAS 정보를 갱신하고 재시도
            boolean bExceptionChk = true;

            // Repeats allocation, attachment handling and sending until sendToMas returns a value
            // other than -1, or until an exception leaves the loop. Every retry calls
            // refeshMasInfo first and allocates the targets again to the new array.
            while (bExceptionChk)
            {
                if (iMasCount == -1)
                    mia = refeshMasInfo();

                // 3. 타겟할당
                allocateMas(mia, m_iTargetCount);

                iStep = 2;
                // Overwritten on every retry, so the success log shows the time of the last
                // allocation pass.
                m_dListTime = new Date();

                bInterrupt = processInterrupt("MTS_SEND");
                if(bInterrupt) return;

                // With file attach enabled, a false result from processFileAttach becomes an
                // exception. Because iStep is already 2, the failure is logged as "MTS_SEND".
                if(Config.useFileAttach()) {
                    if(!processFileAttach(mia)) {
                        throw new Exception("attach-file sending failed");
                    };
                }
                // 첨부파일 처리
                if(!lbsFileAttach(mia))
                    logger.info("attach-file not exist");

                // 4. 각 MAS에 리스트 전송과 동시에 MAS에 전송요청
                iMasCount = sendToMas(mia, m_iTargetCount);
                if (iMasCount != -1)
                {
                    bExceptionChk = false;
                }
            }
            m_dMasSendTime= new Date();

            // 5. 정상종료에 대한 처리
            setJobStatus("E");
            informService(iMasCount);
            String tempMasList = "";
            for (int i = 0; i < mia.length; i++)
            {
                tempMasList += mia[i];
            }
            Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob.getSendMode(), m_jJob.getJobClass(),
                        m_jJob.getChannelType(), m_jJob.getRequestTime(), m_dStartTime, m_dListTime, m_dMasSendTime, "SUCCESS",
                        "MTS_SEND", m_jJob.getName(), m_jJob.getRequesterIp(), String.valueOf(m_iSendMasIndex));

            // A report is produced only for scheduled, real-send jobs with reporting enabled; test
            // sends and non-scheduled jobs never report.
            if(m_bSchedule && m_bRealSend && Config.isReport()) report();
        } catch(Exception e) {
            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + getName());
            }
            logger.error(e.toString(), e);
            bError = true;
            logger.error("", e);

            // 작업상태 설정처리
            setJobStatus("O");

            m_jJob.setErrorMsg(e.toString());

            String sStatus= null;

            // Picks the failure stage. A failure in preprocess or makeTarget (iStep 0 or 1) is
            // logged as "MAKE_TARGET". A later failure is logged as "MTS_SEND", with the failing
            // MAS in parentheses when m_sErrorMasIp has been set.
            if((iStep == 0 || iStep == 1)) {
                sStatus = "MAKE_TARGET";
            } else {
                sStatus = "MTS_SEND";
                if(m_sErrorMasIp != null) {
                    sStatus += "(" + m_sErrorMasIp + ")";
                }
            }

            // 5. 에러로그 출력
            Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(),
                    m_jJob.getSendMode(), m_jJob.getJobClass(), m_jJob.getChannelType(),
                    m_jJob.getRequestTime(), m_dStartTime, m_dListTime, m_dMasSendTime,
                    "FAIL", sStatus, m_jJob.getName(), m_jJob.getRequesterIp(),null);

            // Alongside the job log, the error log gets the job identity and the exception itself.
            Log.logErr(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob.getSendMode(),
                    m_jJob.getJobClass(), m_jJob.getChannelType(), m_jJob.getName(),
                    m_jJob.getRequesterIp(), e, 3);
            sStatus = null;
            // 6. 작업 종료 통보
            if(iStep > 0) {
                informService(-1);
            }
        } finally {
            // The decrement runs on every path, so the shared counter stays balanced with the
            // increment in the constructor.
            m_cnt.dec();
            m_cnt = null;

            // Per-MAS list files are removed only when run did not end in an error, that is, on
            // success or on an interrupt after mia was built. The delete result is ignored. The
            // worker's own m_sListFile is only set to null here, not deleted.
            if(mia != null && !bError) {
                File f = null;
                for(int i=0; i<mia.length; i++) {
                    if(mia[i].m_sListFile != null) {
                        try {
                            f = new File(mia[i].m_sListFile);
                            f.delete();
                            f = null;
                        } catch(Exception e) {
                            f = null;
                        } finally {
                            f = null;
                        }
                    }
                }
            }
            mia = null;

            // Clearing these fields leaves the instance unusable for another run, because later
            // methods dereference m_jJob.
            m_lsf           = null;
            m_jJob          = null;

            m_sTargetDbSeq  = null;
            m_sTargetDbKind = null;
            m_sTargetQuery  = null;

            m_saTestUser    = null;
            m_sListFile     = null;

            m_dListTime     = null;             //타겟리스트생성완료시간
            m_dMasSendTime  = null;             //MAS전송요청끝난시간
        }
    }

    /**
     * Builds the target list for the job and returns the number of list lines. It returns -1 when
     * no segment query exists. It opens a default connection for getTargetDbInfo and the test-user
     * lookups, and releases it in finally before writeListFile opens its own connections. That
     * makes the order fixed: target info, then query edits, then test users, then the list file.
     */
    public int makeTarget() throws Exception {
        iConnection con         = null;
        String sTmp             = null;

        StringBuffer sbTargetQuery  = null;

        String sChannelType     = null;             //작업의 채널타입
        String sChannelName     = null;             //채널이름(sms, email, mms) - 에러시 출력용

        try{
            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "- make target");
            }

            // 1. DB Connection 얻기
            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + " get connection");
            }

            con = Connector.getConnection();

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + " get connection ok");
            }

            // 2. 작업에 대한 target정보를 db에 쿼리해서 얻는다

            boolean bSegment = getTargetDbInfo(con);
            // getTargetDbInfo has already set m_sTargetDbSeq, m_sTargetDbKind and m_sTargetQuery
            // when it returns true; the branches below only edit m_sTargetQuery.
            if(bSegment) {
                logger.info(" - target db seq : " + m_sTargetDbSeq);
                logger.info(" - target db kind : " + m_sTargetDbKind);

                //재발송, Interface 작업인 경우, 타겟쿼리 재생성
                logger.info(" - target query : " + m_sTargetQuery);
                // The job is marked as an interface job when EMS_BATCH_INFO appears in the query
                // after its first character; a match at index 0 does not count.
                if (m_sTargetQuery.indexOf("EMS_BATCH_INFO") > 0)
                    m_jJob.setInterface(true);

                // Resend branch for EC jobs. On Sybase the trailing SQL option (appended by
                // getTargetDbInfo) is removed first and added back after the new conditions, so it
                // stays at the end of the query. replaceAll treats the trimmed option text as a
                // regular expression and puts a space in its place.
                if(this.m_jJob.getClient().equals("EC") && this.m_jJob.isResend()) {

                    if(this.m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
                        this.m_sTargetQuery = this.m_sTargetQuery.replaceAll(Config.getSqlOption0().trim()," ");
                    }

                    sbTargetQuery = new StringBuffer(m_sTargetQuery);
                    sbTargetQuery.append(" AND I.RESULT_SEQ = ");
                    // _SRC_RESULT_SEQ goes through toNumberList, so any non-numeric item throws
                    // NumberFormatException before the query runs.
                    sbTargetQuery.append(toNumberList(m_jJob.getArg("_SRC_RESULT_SEQ")));

                    // Builds the CUSCIF list (and the CUSACTNO list when that argument exists) by
                    // doubling single quotes and turning each comma into a quote-comma-quote.
                    // Example: _CUSCIF "A1,B'2" becomes IN ('A1','B''2'). Spaces are kept, so "A1,
                    // B2" gives 'A1',' B2'.
                    if (m_jJob.getArg("_CUSACTNO") == null) {
                        sbTargetQuery.append(" AND T.CUSCIF IN ('");
                        sbTargetQuery.append(m_jJob.getArg("_CUSCIF").replaceAll("'", "''").replaceAll(",","','"));
                        sbTargetQuery.append("') ");
                    } else {
                        sbTargetQuery.append(" AND T.CUSCIF IN ('");
                        sbTargetQuery.append(m_jJob.getArg("_CUSCIF").replaceAll("'", "''").replaceAll(",","','"));
                        sbTargetQuery.append("') ");
                        sbTargetQuery.append(" AND T.CUSACTNO IN ('");
                        sbTargetQuery.append(m_jJob.getArg("_CUSACTNO").replaceAll("'", "''").replaceAll(",","','"));
                        sbTargetQuery.append("') ");
                    }

                    this.m_sTargetQuery = sbTargetQuery.toString();


                    if(this.m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
                        m_sTargetQuery += Config.getSqlOption0();
                    }

                    // Removes this exact condition text, so the resend query is no longer limited
                    // to the current date. A condition written any other way stays in the query.
                    this.m_sTargetQuery = this.m_sTargetQuery.replace("AND SEND_DATE = TO_CHAR(SYSDATE, 'YYYYMMDD')","");
                    logger.info(" - [edit] resend target query : " + m_sTargetQuery);
                }
                //Interface 작업일경우 타겟쿼리 재생성
                else if(m_jJob.getInterface() && m_jJob.getClient().equals("EC")) {

                    if(this.m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
                        this.m_sTargetQuery = this.m_sTargetQuery.replaceAll(Config.getSqlOption0().trim(),"");
                    }

                    sbTargetQuery = new StringBuffer(m_sTargetQuery);

                    logger.info(" m_jJob.getMsgKey() : " + m_jJob.getMsgKey());
                    // The SEQNO filter is added only when the message key is non-null and
                    // non-empty. Its comma-separated numbers pass through toNumberList, so "4, 9"
                    // becomes I.SEQNO IN (4,9).
                    if (m_jJob.getMsgKey() != null && !"".equals(m_jJob.getMsgKey())) {
                        sbTargetQuery.append(" AND I.SEQNO IN (");
                        sbTargetQuery.append(toNumberList(m_jJob.getMsgKey()));
                        sbTargetQuery.append(") ");
                    }

                    this.m_sTargetQuery = sbTargetQuery.toString();

                    if(this.m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
                        m_sTargetQuery += Config.getSqlOption0();
                    }

                    logger.info(" - [edit] target query : " + m_sTargetQuery);
                }
            } else {
                logger.info(" - no target query");
            }

            //m_sTargetQuery가 발견되지 않은 경우 리턴
            if(!bSegment) {
                return -1;
            }

            // 3. 시험발송 및 테스트사용자 선별기능만 작동하는 경우 테스트 사용자 얻는다.
            //=============================iMAS  업무구분====================================//
            if(!m_bRealSend) {
                // 1) field seq 얻기
                sTmp = getFieldeSeq ();

                // 해당 channel에 대한 field가 설정되어 있지않다면 에러처리
                if(sTmp == null) {
                    throw new Exception(
                        	(m_jJob.getChannelType().equals("M") ? "email" : (m_jJob.getChannelType().equals("S") ? "sms" :
                        		(m_jJob.getChannelType().equals("T") ? "mms" : "fax")))+" field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
                }

                // 2) integer형 변형
                try {
                	if(Config.isTrace()) {
                		logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                + " convert string to integer");
                	}
                    // The parsed index is used later by writeListFile to pick the column it
                    // replaces with each test user. A non-integer value is reported as an invalid
                    // field index.
                    m_iChannelFieldIndex = Integer.parseInt(sTmp);
                } catch(Exception e) {
                    throw new Exception("invalid field index : " + sTmp);
                }

                if(Config.isTrace()) {
                	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + " ChannelFieldIndex : " + m_iChannelFieldIndex);
            	}

                logger.info(" - " + (m_jJob.getChannelType().equals("M") ? "email" : (m_jJob.getChannelType().equals("S") ? "sms" :
            		(m_jJob.getChannelType().equals("T") ? "mms" : "fax"))) + " field index : " + m_iChannelFieldIndex);

                // 3) 테스트사용자 리스트 분석
                // 3-1) 종래 시험 선별 방식을 쓸경우(SMS, MMS 구분)
                if(Config.isTraditionalTestuserSelectMode()) {
                	if(Config.isTrace()) {
                		logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                    + " getTestUsers(con,"+ m_jJob.getUserId() +",<m_jJob.getChannelType()>)");
                	}
                    m_saTestUser = Util.getTestUsers(con, m_jJob.getUserId(), m_jJob.getChannelType());

                    if(m_saTestUser == null || m_saTestUser.length == 0)
                        throw new Exception("test user not registered in table NVTESTUSER (user_id=" + m_jJob.getUserId() + ")");
                }
                // 3-2) 자유로운 시험 선별기능을 통한 선별방식을 쓸경우(EM, EC 구분)
                else {
                    String sCampaignType = m_bEM ? "C" : "E";
                    if(Config.isTrace()) {
                    	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                + " getTestUsers2(con,"+ m_jJob.getNo() +"," + sCampaignType + ",<m_jJob.getChannelType()>)");
                    }
                    m_saTestUser = Util.getTestUsers2(con, m_jJob.getNo(), sCampaignType, m_jJob.getChannelType(), m_sTargetDbKind);

                    if(m_saTestUser == null || m_saTestUser.length == 0)
                        throw new Exception("test user not registered in view V_NVTESTUSER (campaign_no=" + m_jJob.getNo() + ", campaign_type=" + sCampaignType +")");

                    sCampaignType = null;
                }

                logger.info(" - test users :");
                if(Config.isTrace()) {
                	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + " TestUsers :");
                }
                // Only every thousandth test user is logged (indexes 0, 1000, 2000 and so on),
                // which keeps the log short for long lists.
                for(int i=0; i<m_saTestUser.length; i++) {
                    if(i%1000 == 0) {
                        logger.info("   " + m_saTestUser[i]);
                        if(Config.isTrace()) {
                        	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                    + "  " + m_saTestUser[i]);
                        }
                    }
                }
            }
      	}finally {
            // Errors while freeing the connection are swallowed, so they never hide an exception
            // thrown from the try block.
            try{if(con != null) {
            	if(Config.isTrace()) {
            		logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + " free connection");
            	}
            	Connector.freeConnection(con);
            }} catch (Exception ignore1) {}
            sTmp = null;
        }

        // 4. 리스트파일 만들기과 그 라인수 얻기
        int iCnt = writeListFile();

        return iCnt;
    }

    // 쉼표로 구분된 숫자 목록을 SQL 숫자 목록으로 변환
    private static String toNumberList(String s) {
        if (s == null) {
            return s;
        }
        String[] items = s.split(",");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) sb.append(",");
            sb.append(Long.parseLong(items[i].trim()));
        }
        return sb.toString();
    }

    // 작업 부가정보가 없으면 DB에서 조회
    public void preprocess() throws Exception {
        iConnection con         = null;

        Date dDate          = null;
        String sStartDt     = null;
        String sStartTm     = null;

        try{
            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + m_sId + "- preprocess");
            }

            // 1. DB Connection 얻기
            if(m_jJob.getUserId() == null) {
                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + " preprocess:get connection");
                }
                con = Connector.getConnection();

                boolean bGetInfo = getAdditionalJobInfoFromDb(con);

                if(!bGetInfo) {
                    if(m_jJob.getClient().equals("EM")) {
                        throw new Exception("campaign_no or handler or template not exists (campaign_no=" + m_jJob.getNo() + ")");
                    } else {
                        throw new Exception("ecare_no or handler or template not exists or ecare_sts is 'P' (ecare_no=" + m_jJob.getNo() + ")");
                    }
                }
            }
   		} catch(Exception ex) {
            if(Config.isTrace()) {
            	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + m_jJob.getResultSeq() + "- preprocess error");
            }
        	logger.error(ex.toString(), ex);
            throw ex;
        } finally {
            if(Config.isTrace()) {
            	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + m_jJob.getResultSeq() + "- preprocess end");
            }

            try{if(con != null) {
            	if(Config.isTrace()) {
            		logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + m_jJob.getResultSeq() + "preprocess:free connection");
            	}
            	Connector.freeConnection(con);
            }} catch (Exception ignore1) {}

            dDate   = null;
            sStartDt= null;
            sStartTm= null;
        }
    }

    /**
     * Runs m_sTargetQuery on the target database and writes a header line plus one tab-separated
     * line per target to the list file. It returns the number of data lines. A second, default
     * connection is used only for the divide-job status update. Test sends limit the rows read;
     * the finally block undoes that limit before closing the statement.
     */
    public int writeListFile() throws Exception {
        // 작업이 실제 타당한 작업인지 알아보기 위한 시험발송건수 설정
        int iTestMailNo = Config.getTestMailNo();

        iConnection conTarget       = null;
        iConnection con             = null;

        iStatement stmt         = null;
        iResultSet rs           = null;

        int iKeyFieldIndex      = 0;

        ResultSetMetaData rsmd  = null;

        StringBuffer sbTmp      = null;
        String sTmp             = null;

        String sRejectCd        = "701";
        String sFields          = null;
        String sTmpEmail        = null;

        FileWriter fw           = null;
        PrintWriter pw          = null;

        String columName        = "";

        Hashtable hFilterList = null;

        try {
            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + " writeListFile");
            }

            // 1. 타겟 DB 에 Connection 얻기
            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  get target db connection : " + m_sTargetDbSeq);
            }

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "Connector.getConnection(1) start");
            }

            // The target connection comes from the pool keyed by m_sTargetDbSeq and must be
            // returned with that same key; con comes from the default pool.
            conTarget = Connector.getConnection(m_sTargetDbSeq);
            con = Connector.getConnection();

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "Connector.getConnection(1) end");
            }

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  createStatement");
            }
            stmt = conTarget.createStatement();

        // Only test sends are limited. Sybase and MSSQL use a session "set rowcount", DB2 gets no
        // limit, and every other kind uses setMaxRows on the statement.
        if(!m_bRealSend) { // 시험발송인 경우 max상태 결정
            if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
                    if(Config.isTrace()) {
                        logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                + "  execute : set rowcount " + iTestMailNo);
                    }

                    stmt.execute("set rowcount " + iTestMailNo);
            } else if(m_sTargetDbKind.equalsIgnoreCase("MSSQL")) {
                    if(Config.isTrace()) {
                        logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                + "  execute : set rowcount " + iTestMailNo);
                    }

                    stmt.execute("set rowcount " + iTestMailNo);
            }else if(m_sTargetDbKind.equalsIgnoreCase("DB2")) {
            } else {
                    if(Config.isTrace()) {
                        logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                + "  setMaxRows(" + iTestMailNo + ")");
                    }

                    stmt.setMaxRows(iTestMailNo);
            }
        } // end if(!m_bRealSend)

        logger.info(" - execute target query...");

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  executeQuery : " + m_sTargetQuery);
            }

        rs = stmt.executeQuery(m_sTargetQuery);

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  getMetaData()");
            }
            rsmd = rs.getMetaData();

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  getColumnCount()");
            }
            int iColCnt = rsmd.getColumnCount();

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  ColumnCount : " + iColCnt);
            }

            // 2. 컬럼이름들 얻기
            sbTmp = new StringBuffer();
            // Index 0 writes the two fixed columns, SEQ and REJCD, and indexes 1 to iColCnt write
            // the upper-cased column labels. Example: labels email, name, id give
            // "SEQ\tREJCD\tEMAIL\tNAME\tID". Data lines follow the same layout, so result column i
            // ends up in file column i+2.
            for(int i=0; i<=iColCnt; i++) {
                if(i == 0) {
                    sbTmp.append("SEQ");
                    sbTmp.append("\t");
                    sbTmp.append("REJCD");
                    sbTmp.append("\t");
                } else {
                    sTmp = rsmd.getColumnLabel(i).toUpperCase();

                    sbTmp.append(sTmp);
                    if(i < iColCnt) sbTmp.append("\t");
                }
            }
            sFields = sbTmp.toString();

            sbTmp = null;

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  Fields : " + sFields);
            }

            logger.info(" - write list file...");

            sbTmp = new StringBuffer();
            // The path is the server spool directory plus "lts", the job's tid and ".lst".
            // FileWriter with false overwrites any file already there, and PrintWriter with
            // autoflush flushes on each println.
            sbTmp.append(Util.getServerSpoolDir() + File.separator + "lts");
            sbTmp.append(m_jJob.getTid());
            sbTmp.append(".lst");
            m_sListFile = sbTmp.toString();

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  ListFile : " + m_sListFile);
            }


            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  construct FileWriter");
            }
            fw = new FileWriter(m_sListFile, false);

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  construct PrintWriter");
            }

            pw = new PrintWriter(fw, true);

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  write fields");
            }

            pw.println(sFields);

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + sFields);

            }

            // 3. 로우 쓰기
            int iTargetCnt  = 0;
        //=============================iMAS  업무구분====================================//
        if (m_isReSend) { // 재발송 일때 필터 목록에 없는 로우 제거
                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + sFields);
                }

                hFilterList = getFilterRecord();

                logger.info(" # hFilterList.isEmpty() : " + hFilterList.isEmpty());

                // 1) key field seq 얻기
                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + " m_jJob.getArg(\"_KEY_FIELD_SEQ\")");
                }
                sTmp = m_jJob.getArg("_KEY_FIELD_SEQ");

                // 2) integer형 변형
                try {
                    if(Config.isTrace()) {
                        logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                + " convert string to integer");
                    }
                    iKeyFieldIndex = Integer.parseInt(sTmp);
                } catch(Exception e) {
                    throw new Exception("invalid key field index : " + sTmp);
                }

                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + " KeyFieldIndex : " + iKeyFieldIndex);
                }

                logger.info(" - key field index : " + iKeyFieldIndex);

                boolean flag = false;

                while(rs.next()) {
                    logger.info(" -[iKeyFieldIndex] rs.getString2("+iKeyFieldIndex+") : " + rs.getString2(iKeyFieldIndex));
                    if(!hFilterList.containsKey(rs.getString2(iKeyFieldIndex))) {

                        rs.deleteRow();
                    }
                }
                flag = rs.firstRow();

                logger.info(" - resend filtering finish... " + flag);
        }

            // 분할작업여부 체크.
            int iDivideJobCnt = -1;
            int iDivideJobSeq = -1;

            if(m_bRealSend) {              // 실제 발송인경우
                logger.info("* RejectList Make Start : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));

                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + "  write records... (RealSend)");
                }

                if (m_jJob.isDivideJob()) {
                    iDivideJobCnt = Integer.parseInt(m_jJob.getArg("_DIVIDE_JOB_CNT"));
                    iDivideJobSeq = Integer.parseInt(m_jJob.getArg("_DIVIDE_SEND_SEQ"));

                    logger.info(" *** " + "iDivideJobCnt: " + iDivideJobCnt);
                    logger.info(" *** " + "iDivideJobSeq: " + iDivideJobSeq);

                    // Skips the rows that earlier parts of the job cover. Example: count 1000 and
                    // sequence 2 call absolute(2000), so the first row read here is the 2001st.
                    // Sequence 0 skips nothing.
                    if(iDivideJobSeq*iDivideJobCnt != 0){  // 분할작업 대상자 조회..
                     rs.absolute(iDivideJobSeq*iDivideJobCnt);
                    }
                }

                while(rs.next()) {
                    sRejectCd = "701";

                    // The email column index is parsed from _EMAIL_FIELD_SEQ on every row and
                    // overwrites m_iChannelFieldIndex, whatever the channel type. The trimmed
                    // value is looked up in the reject list: a match writes REJCD "999", otherwise
                    // "701".
                    sTmp = m_jJob.getArg("_EMAIL_FIELD_SEQ");
                     // integer형 변형
                     m_iChannelFieldIndex = Integer.parseInt(sTmp);
                     sTmpEmail = rs.getString(m_iChannelFieldIndex).trim() ;

                     if(m_alTmpRejectList.contains(sTmpEmail)) {
                            sRejectCd = "999";
                     }
                    for(int i=0; i<=iColCnt; i++) {
                        if(i == 0) {
                            // SEQ is the 1-based line number among the lines written so far.
                            sTmp= String.valueOf(iTargetCnt+1);
                            pw.print(sTmp);
                            pw.print("\t");
                            pw.print(sRejectCd);
                            pw.print("\t");
                        } else {
                            // Each value is trimmed and passed through Util.revisionValue, and
                            // only then encrypted when list encryption is on. The last column ends
                            // the line with println.
                            sTmp = rs.getString2(i).trim();

                            sTmp = Util.revisionValue(sTmp);

                            if(Config.useEncryptList()){
                                sTmp = Util.getDesEncryptedString(sTmp);
                            }

                            if(i == iColCnt) {
                                pw.println(sTmp);
                            } else {
                                pw.print(sTmp);
                                pw.print("\t");
                            }

                            // Trace logging covers targets 0, 1000, 2000 and so on, with one log
                            // entry per column of each such row.
                            if(iTargetCnt%1000 == 0 && Config.isTrace()) {
                                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                         + "(" + iTargetCnt + ") " + sTmp);
                            }

                            sbTmp = null;
                        }
                    }

                    iTargetCnt++;
                    // A divide job stops after writing exactly iDivideJobCnt lines, leaving the
                    // rest of the rows for the next part.
                    if (m_jJob.isDivideJob() && iTargetCnt == iDivideJobCnt) break;  // 분할작업 대상자 셋팅
                }
                logger.info("* RejectList Make End : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
            } else {        // 시험발송인경우
                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + "  write records... (TestSend)");
                }

                // Rejects a channel index past the last result column before any row is written;
                // the index comes from makeTarget's field lookup.
                if(m_iChannelFieldIndex > iColCnt) {
                    throw new Exception("invalid field index '" + m_iChannelFieldIndex + "', which is bigger than target column count '" + iColCnt + "'");
                }

                // Each source row becomes one line per test user, with the channel column replaced
                // by that user. REJCD keeps its initial "701". Example: iTestMailNo 3 and two test
                // users stop the loop after 6 lines, that is, three source rows.
                while(rs.next()) {
                    for(int i=0; i<m_saTestUser.length; i++){
                        for(int j=0;j<=iColCnt; j++) {
                            if(j == 0) {
                                sTmp= String.valueOf(iTargetCnt+1);
                                pw.print(sTmp);
                                pw.print("\t");
                                pw.print(sRejectCd);
                                pw.print("\t");
                            } else {
                                if(j == m_iChannelFieldIndex) {
                                    sTmp = m_saTestUser[i];
                                } else {
                                    sTmp = rs.getString2(j).trim();
                                }
                            // In this branch encryption runs before Util.revisionValue, the
                            // reverse of the real-send order.
                            if(Config.useEncryptList()){
                                sTmp = Util.getDesEncryptedString(sTmp);
                            }
                                sTmp = Util.revisionValue(sTmp);

                                if(j == iColCnt) {
                                    pw.println(sTmp);
                                } else {
                                    pw.print(sTmp);
                                    pw.print("\t");
                                }
                            }
                        }
                        iTargetCnt++;
                    }
                    if(iTargetCnt >= iTestMailNo*m_saTestUser.length) break;
                }
            }

            //분할 작업일경우 분할작업 상태 처리.
            if (m_jJob.isDivideJob()) {
                logger.info("... Divide Job ....");
                logger.info(" target count: " + iTargetCnt);
                logger.info(" divide count: " + iDivideJobCnt);
                if(rs.next() && iTargetCnt >= iDivideJobCnt){
                    Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LW", iDivideJobSeq+1, m_jJob.getNo());               // 다음 작업이 있으면
                }else{
                    Util.updateCAMPAIGNDIVIDEINFO_STS(con, "LE", iDivideJobSeq+1, m_jJob.getNo());               // 다음 작업이 없으면
                }
            }

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + "  " + iTargetCnt + " line(s) written");
            }
            logger.info(" - " + iTargetCnt + " line(s) written");

            return iTargetCnt;
        }finally {
            try{if(rs != null) {
                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + "  rs.close()");
                }
                rs.close();
                }
            } catch (Exception ignore1) {}

            // Undoes the test-send row limit before the statement is closed. For SYBASE the first
            // if runs, and then the following if/else chain reaches its else branch too, so
            // setMaxRows(0) is also called. Errors here are ignored.
            if(stmt != null && !m_bRealSend) {
                try {
                if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
                        if(Config.isTrace()) {
                            logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                    + "  set rowcount 0");
                        }

                        stmt.execute("set rowcount 0");
                }
                if(m_sTargetDbKind.equalsIgnoreCase("MSSQL")) {
                        if(Config.isTrace()) {
                            logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                    + "  set rowcount 0");
                        }

                        stmt.execute("set rowcount 0");
                }else if(m_sTargetDbKind.equalsIgnoreCase("DB2")) {
                } else {
                        if(Config.isTrace()) {
                            logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                    + "  setMaxRows(0)");
                        }

                        stmt.setMaxRows(0);
                }
                } catch (Exception ignore1) {}
            }

            try{if(stmt != null) {
                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + "  stmt.close()");
                	}
                	stmt.close();
                }
            } catch(Exception ignore1) {}


            // Each resource is released in its own try, so a failure closing one does not stop the
            // others from being released.
            try{if(conTarget != null) {
                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + "  free target db connection");
                	}
                	Connector.freeConnection(m_sTargetDbSeq, conTarget);
                }
            } catch(Exception ignore1) {}

            try{if(con != null) {
                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + "  free target db connection");
                }
                Connector.freeConnection(con);
            }} catch(Exception ignore1) {}

            rs          = null;
            stmt        = null;

            // The PrintWriter is closed before its FileWriter; on the paths that reach the return,
            // every line has been written by then.
            try{if(pw != null) {
            	if(Config.isTrace()) {
            		logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + "  close PrintWriter");
            	}
            	pw.close();
            }} catch(Exception ignore1) {}

            try{if(fw != null) {
            	if(Config.isTrace()) {
            		logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + "  close FileWriter");
            	}
            	fw.close();
            }} catch(Exception ignore1) {}
            pw          = null;
            fw          = null;

            rsmd        = null;
            sbTmp       = null;
            sTmp        = null;
            sFields     = null;
        }
    }

    /**
     * Loads the job's templates and its main settings row and copies them into m_jJob. It returns
     * true when the settings row exists, false otherwise. On a Sybase server it uses plain
     * statements with the job number built into the SQL. On other servers the settings query is a
     * prepared statement with the number bound, while the template query is still built as text.
     */
    public boolean getAdditionalJobInfoFromDb(iConnection _con)
        throws SQLException
    {
        String sDbServer        = null;

        iPreparedStatement pstmt    = null;
        iStatement stmt             = null;
        iResultSet rs               = null;
        iResultSet rsTemplate       = null;

        String sQuery           = null;
        String sSegTemplateQuery= null;

        String sJobClass        = null;
        String sChannelType     = null;

        String sHandler         = null;
        String sTemplate        = null;
        String sSeg             = null;

        String sTmp             = null;

        String sRetmailReceiver = null;
        String sSenderNm        = null;
        String sSenderEmail     = null;
        String sSenderTel       = null;
        String sReceiverNm      = null;
        String sRetryCnt        = null;
        String sReceiveConfirm  = null;

        try {
            if(Config.isTrace()) {
            	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + getName() + " getAdditionalJobInfoFromDb");
            }

            // 1. 쿼리문장
            sDbServer = Config.getDbServer();
            if(Config.isTrace()) {
            	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + getName() + "  getAdditionalJobInfoFromDb:iMAS db : " + sDbServer);
            }

  	            // The two branches read the same 13 columns in the same order: handler, segment
  	            // number, name, user id, class, channel type, return-mail receiver, sender name,
  	            // sender email, sender tel, receiver name, retry count, and CAMPAIGN_TYPE.
  	            if(sDbServer.equalsIgnoreCase("SYBASE")) {

	                 if(Config.isTrace()) {
	                      logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
	                             + "  createStatement");
	                 }
	                 stmt = _con.createStatement();

	                 if(Config.isTrace()) {
	                      logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
	                             + "  execute : set textsize 2000000");
	                 }

	                 // Raises the Sybase session limit on returned text size, so long handler and
	                 // template texts are read in full up to that size.
	                 stmt.execute("set textsize 2000000");

	                 if(m_jJob.getClient().equals("EM")) {
	                 	sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVCAMPAIGN C where A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=" + m_jJob.getNo();
	                 	sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVTEMPLATE T, NVCAMPAIGN C where T.CAMPAIGN_NO=C.CAMPAIGN_NO and T.CAMPAIGN_NO=" + m_jJob.getNo();
	                 } else {
	                 	sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVECMSGHANDLER A, NVECAREMSG C where A.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO=" + m_jJob.getNo() + " and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
	                 	sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVECARETEMPLATE T, NVECAREMSG C where T.ECARE_NO=C.ECARE_NO and ( C.ECARE_NO=" + m_jJob.getNo() + " and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
	                 }

	                 sQuery = sQuery + Config.getSqlOption0();
	                 sSegTemplateQuery = sSegTemplateQuery + Config.getSqlOption0();

	                 if(Config.isTrace()) {
	                 	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
	                                + "  getAdditionalJobInfoFromDb:getTemplate executeQuery() : " + sSegTemplateQuery);
	                 }
	                 rsTemplate = stmt.executeQuery(sSegTemplateQuery);
	
	                 if(Config.isTrace()) {
	                 	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
	                                + "  getAdditionalJobInfoFromDb:rsTemplate.next()");
	                 }
	                 // A template row with an empty SEG becomes the job's default template. Any
	                 // other SEG is trimmed, upper-cased and stored as a segment-specific
	                 // template.
	                 while(rsTemplate.next()) {
	                 	sSeg = rsTemplate.getString2(1);
	
	                 	sTmp = rsTemplate.getString2(2).trim();
                        
                        if (sSeg.equals("") | sSeg == null) {
                            m_jJob.setTemplate(sTmp);
                        }
                        else {
                            sSeg= sSeg.toUpperCase().trim();
                            m_jJob.setSegTemplate(sSeg, sTmp);
                        }
	                 }
	
	                 rsTemplate.close();
	                 rsTemplate= null;

                	 if(Config.isTrace()) {
                     	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                     + "  getAdditionalJobInfoFromDb:getInfo executeQuery() : " + sQuery);
                     }
	                 rs = stmt.executeQuery(sQuery);
	
	                 if(Config.isTrace()) {
	                 	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
	                                + "  getAdditionalJobInfoFromDb:rs.next()");
	                 }
	                 if(rs.next()) {
	                 	if(Config.isTrace()) {
	                 		logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
	                                + "  fetch columns");
	                 	}
	
	                 	// handler
	                 	sTmp = rs.getString2(1).trim();
	
                	 	m_jJob.setHandler(sTmp);
	
	                 	if(Config.isTrace()) {
	                 		logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
	                                + "  handler fetched");
	                 	}
	                 	sTmp = null;
	
	                 	if(Config.isTrace()) {
	                 		logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
	                                + "  template fetched");
	                 	}
	                 	// segment_no
	                 	sTmp = rs.getString2(2).trim();
	                 	// An empty segment number is stored as 0. Any other non-numeric text
	                 	// throws NumberFormatException, which this method's catch does not log.
	                 	if(sTmp.length() > 0) {
	                 		m_jJob.setSegmentNo(Integer.parseInt(sTmp));
	                 	} else {
	                 		m_jJob.setSegmentNo(0);
	                 	}
	
	                 	if(Config.isTrace()) {
	                 		logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
	                                + "  segment no : " + m_jJob.getSegmentNo() );
	                 	}
                
	                 	sTmp = rs.getString2(3).trim();

	                 	// DB 인코딩 변환
						try {
							// When DB encoding is on, the text is re-encoded with the configured
							// charset and decoded with the platform default. If that fails, the
							// original string is kept. Only the Sybase branch does this, and only
							// for the name and user id.
							if (Config.useDbEncoding())
								sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
						} catch(Exception e) {}

	                 	m_jJob.setName(sTmp);
	                 	sTmp = null;
	
	                 	if(Config.isTrace()) {
	                 		logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
	                                + "  campaign(ecare) name : " + m_jJob.getName() );
	                 	}
	
	                 	sTmp = rs.getString2(4).trim();
                     	// DB 인코딩 변환
						try {
							if (Config.useDbEncoding())
								sTmp = new String(sTmp.getBytes(Config.getDbEncoding()));
						} catch(Exception e) {}
	                 	m_jJob.setUserId(sTmp);
	                 	sTmp = null;
	
	                 	if(Config.isTrace()) {
	                 		logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
	                                + "  user id : " + m_jJob.getUserId());
	                 	}
	
	                 	sJobClass = rs.getString2(5).trim();
	
	                 	if(Config.isTrace()) {
	                 		logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
	                                + "  campaign(ecare) class : " + sJobClass);
	                 	}
	                 	// Class "A" (any case) is stored as "A" and anything else as "I". Channel
	                 	// type keeps S, T or F (any case) and maps every other value to "M".
	                 	m_jJob.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" : "I");
	
	                 	sChannelType = rs.getString2(6).trim();
	
	                 	if(Config.isTrace()) {
	                 		logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
	                                + "  channel type : " + sChannelType);
	                 	}
	                 	m_jJob.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : (sChannelType.equalsIgnoreCase("T") ?
                                 "T" : (sChannelType.equalsIgnoreCase("F") ? "F" : "M")));
	                 
	                 	sRetmailReceiver = rs.getString2(7).trim();
	
	                 	if(Config.isTrace()) {
	                 		logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
	                                + "  retmail receiver : " + sRetmailReceiver);
	                 	}
	                 	m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
	
	                 	sTmp = rs.getString2(8).trim();
	
	                 	if(Config.isTrace()) {
	                 		logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
	                                + "  sender name : " + sTmp);
	                 	}
	                 	m_jJob.setArg("_SENDER_NM", sTmp);
	
	                 	sSenderEmail = rs.getString2(9).trim();
	
	                 	if(Config.isTrace()) {
	                 		logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
	                                + "  sender email  : " + sSenderEmail);
	                 	}
	                 	m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);
		
	                 	sSenderTel = rs.getString2(10).trim();
		
	                 	if(Config.isTrace()) {
	                 		logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
	                                + "  sender tel : " + sSenderTel);
	                 	}	
		                m_jJob.setArg("_SENDER_TEL", sSenderTel);

	                 	sReceiverNm = rs.getString2(11).trim();
	
	                 	if(Config.isTrace()) {
	                 		logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
	                                + "  receiver nm : " + sReceiverNm);
	                 	}
	                	m_jJob.setArg("_RECEIVER_NM", sReceiverNm);

	                 	sRetryCnt = rs.getString2(12).trim();
	
	                 	if(Config.isTrace()) {
	                 		logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
	                                + "  retry cnt : " + sRetryCnt);
	                 	}
	                 	m_jJob.setArg("_RETRY_CNT", sRetryCnt);

	                 	sReceiveConfirm = rs.getString2(13).trim();
	
	                 	if(Config.isTrace()) {
	                 		logger.info("[" + this.getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
	                                + "  receiveconfirm : " + sReceiveConfirm);
	                 	 }
	                 	// Column 13, CAMPAIGN_TYPE in the select list, is stored under the
	                 	// argument key _RECE_CON.
	                 	m_jJob.setArg("_RECE_CON", sReceiveConfirm);

	                 	return true;
	                 } else {
	                 	return false;
	                 }
                } else {
                	 if(Config.isTrace()) {
                          logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                 + "  createStatement");
                     }
                     stmt = _con.createStatement();

                     if(m_jJob.getClient().equals("EM")) {
                     	sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.CAMPAIGN_NM, C.USER_ID, C.CAMPAIGN_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVAPPLICATION A, NVCAMPAIGN C where A.CAMPAIGN_NO=C.CAMPAIGN_NO and A.CAMPAIGN_NO=?";
                     	sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVTEMPLATE T, NVCAMPAIGN C where T.CAMPAIGN_NO=C.CAMPAIGN_NO and T.CAMPAIGN_NO=" + m_jJob.getNo();
                     } else {
                     	sQuery = "select A.APPSOURCE, C.SEGMENT_NO, C.ECARE_NM, C.USER_ID, C.ECARE_CLASS, C.CHANNEL_TYPE, C.RETMAIL_RECEIVER, C.SENDER_NM, C.SENDER_EMAIL, C.SENDER_TEL, C.RECEIVER_NM, C.RETRY_CNT, C.CAMPAIGN_TYPE from NVECMSGHANDLER A, NVECAREMSG C where A.ECARE_NO=C.ECARE_NO and (C.ECARE_NO=? and (C.ECARE_STS is null or C.ECARE_STS<>'P') )";
                     	sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVECARETEMPLATE T, NVECAREMSG C where T.ECARE_NO=C.ECARE_NO and C.ECARE_NO="	+ m_jJob.getNo();
                     }

                     if(Config.isTrace()) {
                      	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                      + "  getAdditionalJobInfoFromDb:getTemplate executeQuery() : " + sSegTemplateQuery);
                      }
                     rsTemplate = stmt.executeQuery(sSegTemplateQuery);

                     if(Config.isTrace()) {
                      	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                 + "  getAdditionalJobInfoFromDb:rsTemplate.next()");
                     }
                     while(rsTemplate.next()) {
                      	sSeg = rsTemplate.getString2(1);

                      	// When the JDBC long type is AsciiStream, the template is read as a stream
                      	// and a null value becomes an empty string. Otherwise it is read with
                      	// getString2 and trimmed.
                      	if(Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")){
                      		if(Config.isTrace()) {
                               	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                                   + "  getAdditionalJobInfoFromDb:rsTemplate.getLongString(2,\"AsciiStream\")");
                            }
                      		sTmp = rsTemplate.getLongString(2,"AsciiStream");
                      		if(sTmp == null){
                                	sTmp = new String("");
                                	if(Config.isTrace()) {
                                         	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                                   + "  template is null. replaced into zero-length string");
                                	}
                                }
                      	}else{
                      		sTmp = rsTemplate.getString2(2).trim();
                      	}

                      	if(sSeg.equals("") | sSeg == null) {
                      		m_jJob.setTemplate(sTmp);
                      		if(Config.isTrace()) {
                                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                                   + getName() + "  getAdditionalJobInfoFromDb:template fetched");
                            }
                        }else {
                        	sSeg= sSeg.toUpperCase().trim();
                        	m_jJob.setSegTemplate(sSeg, sTmp);
                        	if(Config.isTrace()) {
                               	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                                  + getName() + "  getAdditionalJobInfoFromDb:segTemplate fetched");
                            }
                        }
                     }

                     rsTemplate.close();
                     rsTemplate= null;

                 	 if(Config.isTrace()) {
                     	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                      + getName() + "  getAdditionalJobInfoFromDb:prepareStatement : " + sQuery);
                     }
                 	 pstmt = _con.prepareStatement(sQuery);

                 	 if(Config.isTrace()) {
                     	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                              + getName() + "  getAdditionalJobInfoFromDb:setInt(1," + m_jJob.getNo() + ")");
                     }
                 	 pstmt.setInt(1, m_jJob.getNo());

                 	 if(Config.isTrace()) {
                     	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                              + getName() + "  getAdditionalJobInfoFromDb:executeQuery()");
                     }
                 	 rs = pstmt.executeQuery();

                 	 if(Config.isTrace()) {
                     	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                              + getName() + "  getAdditionalJobInfoFromDb:rs.next()");
                     }
                 	 if(rs.next()) {
                 	 	if(Config.isTrace()) {
                     		logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                              + getName() + "  getAdditionalJobInfoFromDb:fetch columns");
                     	}

                     	// The handler is read the same way as the template: as an AsciiStream with
                     	// null replaced by "", or as a trimmed string.
                     	if(Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")){
                     		if(Config.isTrace()) {
                         		logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                 + "  getAdditionalJobInfoFromDb:rs.getLongString(1,\"AsciiStream\")");
                            }
                           	sHandler = rs.getLongString(1,"AsciiStream");
                            if(Config.isTrace()) {
                            	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                  		+ "  getAdditionalJobInfoFromDb:handler fetched");
                            }
                           	if(sHandler == null){
                            	sHandler = new String("");
                           	    if(Config.isTrace()) {
                                	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                  + "  handler is null. replaced into zero-length string");
                          	    }
                           	}
                     	}else{
                     		// handler
                     		sHandler = rs.getString2(1).trim();
                     		if(Config.isTrace()) {
                            	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                     + getName() + "  getAdditionalJobInfoFromDb:handler fetched");
                            }
                     	}
                     	m_jJob.setHandler(sHandler);

                     	sTmp = m_jJob.getTemplate();
                     	sTmp = m_jJob.getSegTemplate("AAAA");

                     	// segment_no
                     	sTmp = rs.getString2(2).trim();
                     	if(sTmp.length() > 0) {
                     		m_jJob.setSegmentNo(Integer.parseInt(sTmp));
                     	} else {
                     		m_jJob.setSegmentNo(0);
                     	}

                     	if(Config.isTrace()) {
                            logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                   + getName() + "  getAdditionalJobInfoFromDb:segment no : " + m_jJob.getSegmentNo() );
                        }

                     	m_jJob.setName(rs.getString2(3).trim());

                     	if(Config.isTrace()) {
                            logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + "  getAdditionalJobInfoFromDb:campaign(ecare) name : " + m_jJob.getName() );
                        }

                     	m_jJob.setUserId(rs.getString2(4).trim());

                     	if(Config.isTrace()) {
                            logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                              + "  getAdditionalJobInfoFromDb:user id : " + m_jJob.getUserId() );
                        }

                     	sJobClass = rs.getString2(5).trim();
                     	if(Config.isTrace()) {
                            logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + "  getAdditionalJobInfoFromDb:campaign(ecare) class : " + sJobClass );
                        }
                        m_jJob.setJobClass(sJobClass.equalsIgnoreCase("A") ? "A" : "I");

                     	sChannelType = rs.getString2(6).trim();

                     	if(Config.isTrace()) {
                            logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                     + "  getAdditionalJobInfoFromDb:channel type : " + sChannelType );
                        }

                     	m_jJob.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : (sChannelType.equalsIgnoreCase("T") ? "T" : (sChannelType.equalsIgnoreCase("F") ? "F" : "M")));

                     	sRetmailReceiver = rs.getString2(7).trim();
                     	if(Config.isTrace()) {
                            logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + "  getAdditionalJobInfoFromDb:retmail receiver : " + sRetmailReceiver );
                         }
                         m_jJob.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);

                         sSenderNm = rs.getString2(8).trim();
                     	if(Config.isTrace()) {
                            logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + "  getAdditionalJobInfoFromDb:sender name : " + sSenderNm );
                        }
                        m_jJob.setArg("_SENDER_NM", sSenderNm);

                        sSenderEmail = rs.getString2(9).trim();
                     	if(Config.isTrace()) {
                            logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + "  getAdditionalJobInfoFromDb:sender email  : " + sSenderEmail );
                        }
                        m_jJob.setArg("_SENDER_EMAIL", sSenderEmail);
                        
                        sSenderTel = rs.getString2(10).trim();
                     	if(Config.isTrace()) {
                            logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + "  getAdditionalJobInfoFromDb:sender tel : " + sSenderTel );
                         }
                        m_jJob.setArg("_SENDER_TEL", sSenderTel);

                        sReceiverNm = rs.getString2(11).trim();
                        if(Config.isTrace()) {
                            logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + "  getAdditionalJobInfoFromDb:receiver nm : " + sReceiverNm );
                        }
                        m_jJob.setArg("_RECEIVER_NM", sReceiverNm);

                        sRetryCnt = rs.getString2(12).trim();
                     	if(Config.isTrace()) {
                            logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + "  getAdditionalJobInfoFromDb:retry cnt : " + sRetryCnt );
                        }
                        m_jJob.setArg("_RETRY_CNT", sRetryCnt);
                        
                        sReceiveConfirm = rs.getString2(13).trim();
                     	if(Config.isTrace()) {
                            logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + "  getAdditionalJobInfoFromDb:receiveconfirm : " + sReceiveConfirm );
                         }
                        m_jJob.setArg("_RECE_CON", sReceiveConfirm);
                     	return true;
                 	 } else {
                 		return false;
                 	}
                 }
        } catch (SQLException ex) {
            if(Config.isTrace()) {
            	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "getAdditionalJobInfoFromDb error occurred");
            }
            logger.error(ex.toString(), ex);
            throw ex;
        } finally {
            try{if(rs != null) {
            	if(Config.isTrace()) {
                	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + getName() + "  getAdditionalJobInfoFromDb:rs.close()");
                }
                rs.close();
            }} catch (Exception ignore1) {}

            try{if(rsTemplate != null) {
            	if(Config.isTrace()) {
                	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + getName() + "  getAdditionalJobInfoFromDb:rs.close()");
                }
                rsTemplate.close();
            }} catch(Exception ignore1) {}

            try{if(stmt != null) {
            	if(Config.isTrace()) {
                	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + getName() + "  getAdditionalJobInfoFromDb:stmt.close()");
                }
                stmt.close();
            }} catch(Exception ignore1) {}

            try{if(pstmt != null) {
            	if(Config.isTrace()) {
                	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + getName() + "  getAdditionalJobInfoFromDb:pstmt.close()");
                }
                pstmt.close();
            }} catch(Exception ignore1) {}

            sDbServer           = null;

            pstmt               = null;
            stmt                = null;
            rs                  = null;
            rsTemplate          = null;

            sQuery              = null;
            sSegTemplateQuery   = null;

            sHandler            = null;
            sTemplate           = null;
            sTmp                = null;

            sRetmailReceiver    = null;
            sSenderNm           = null;
            sSenderEmail        = null;

            // Clears only the local parameter; the caller still holds the connection and releases
            // it.
            _con                = null;
        }
    }

    /**
     * Reads the segment definition for the job's segment number and builds m_sTargetQuery from it,
     * recording the target DB sequence and kind. It also stores the key, email, name, SMS or MMS,
     * and fax column indexes as job arguments. It returns false when no segment row exists or the
     * query is empty, and throws SQLException when the key, email or name mapping is missing.
     */
    public boolean getTargetDbInfo(iConnection _con)
        throws SQLException
    {
        iPreparedStatement pstmt    = null;
        iResultSet rs               = null;

        String sSqlHead         = null;
        String sSqlBody         = null;
        String sSqlTail         = null;

        StringBuffer sbSegmentRule = null;
        String sSegmentRule     = null;

        String sFromSql         = null;
        String sWhereSql        = null;

        String sFieldKey        = null;
        String sFieldSeq        = null;

        String sQuery           = null;

        boolean isRetSend       = false;

        try {
            if(Config.isTrace()) {
            	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + " getTargetDbInfo");
            }

            // 1. 대상자 쿼리문장얻기
            if(Config.isTrace()) {
            	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                		+ "  prepareStatement : select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND from NVSEGMENT A, NVDBINFO B where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=?");
            }

            sQuery = "select A.DBINFO_SEQ, A.SQLHEAD, A.SQLBODY, A.SQLTAIL, B.DBKIND from NVSEGMENT A, NVDBINFO B where A.DBINFO_SEQ=B.DBINFO_SEQ and A.SEGMENT_NO=? ";
            pstmt = _con.prepareStatement(sQuery);

            if(Config.isTrace()) {
            	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  setInt(1," + m_jJob.getSegmentNo() + ")");
            }
            pstmt.setInt(1, m_jJob.getSegmentNo());

            if(Config.isTrace()) {
            	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  executeQuery()");
            }
            rs = pstmt.executeQuery();

            if(Config.isTrace()) {
            	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  rs.next()");
            }
            // Only the first matching row is used; no row means there is no target query, and
            // makeTarget then returns -1.
            if(rs.next()) {
                // target DBSEQ
                m_sTargetDbSeq = rs.getString2(1).trim();
                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + "  TargetDbSeq : " + m_sTargetDbSeq);
                }

                // SQL HEAD
                sSqlHead = rs.getString2(2).trim();
                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + "  SqlHead : " + sSqlHead);
                }
                // SQL BODY
                sSqlBody = rs.getString2(3).trim();
                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + "  SqlBody : " + sSqlBody);
                }
                // SQL TAIL
                sSqlTail = rs.getString2(4).trim();
                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + "  SqlTail : " + sSqlTail);
                }
                // targetjdbc설정정보
                m_sTargetDbKind = rs.getString2(5).trim();
                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + "  TargetDbKind : " + m_sTargetDbKind);
                }
           	} else {
                return false;
            }

            if(Config.isTrace()) {
            	logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + "  parenthesizeAfterWhere()");
            }
            rs.close(); rs = null;
            pstmt.close(); pstmt = null;

            // 세그먼트 1, 2번은 스케줄의 WHERE절을 SQL BODY에 덧붙임
            if (m_jJob.getSegmentNo() == 1 || m_jJob.getSegmentNo() == 2) {
                String query = "select WHERESQL from NVSCHEDULE where CAMPAIGN_NO=?";
                pstmt = _con.prepareStatement(query);
                pstmt.setInt(1, m_jJob.getNo());
                rs = pstmt.executeQuery();

                if(rs.next()) {
                    if(Config.isTrace()) {
                        logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                 + "   fetch columns");
                    }
                    sWhereSql = rs.getString2("WHERESQL").trim();
                    if(Config.isTrace()) {
                        logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                 + "   WhereSql : " + sWhereSql);
                    }
                }
                StringBuffer sbSqlBody = new StringBuffer(sSqlBody);
                sbSqlBody.append(" ");
                sbSqlBody.append(sWhereSql);
                sSqlBody = sbSqlBody.toString();

                rs.close(); rs = null;
                pstmt.close(); pstmt = null;
            }


            sSqlBody = parenthesizeAfterWhere(sSqlBody);

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                         + "  SqlBody(modified) : " + sSqlBody);
            }

            // 2. 정상적이고 허용된 범위의 대상자 쿼리 작성
            //=============================iMAS  업무구분====================================//
            // 재발송 여부 확인
            isRetSend = isReSend(_con);

            // For resend jobs the head is split after its first six characters, so it must start
            // with a six-letter keyword such as select; a shorter head throws
            // StringIndexOutOfBoundsException. If isReSend returned true, DISTINCT is inserted:
            // "select A.EMAIL" becomes "select DISTINCT  A.EMAIL". Otherwise the head is rebuilt
            // unchanged.
            if (m_isReSend) {
                String tmpSelect = sSqlHead.substring(0, 6);          // 타겟쿼리 head부분 select 만 따옴.
                logger.info("재발송 쿼리 select : " + tmpSelect);
                String tmpAfterSelect = sSqlHead.substring(6);        // select 만 제외한 나머지..
                logger.info("재발송 쿼리 이후 절 tmpAfterSelect : " + tmpAfterSelect);

                if (isRetSend) {
                    sSqlHead = tmpSelect +" DISTINCT "+ tmpAfterSelect;   // select distinct
                } else {
                    sSqlHead = tmpSelect + tmpAfterSelect;                // 타겟쿼리 다시조립.
                }
                logger.info("재발송 전체 쿼리 sSqlHead : " + sSqlHead);
            }

            sSegmentRule = getSegmentRule(_con);

            sFromSql	= "";
            sWhereSql= "";

            // EM jobs look up tracked link conditions for the parent campaign returned by
            // isMultidimensional, but only when isWhere is set. parentNo must parse as an int. A
            // matching row sets isLink to true; this code never sets it back to false.
            if (this.m_bEM){
                String parentNo = isMultidimensional(_con);
                if (isWhere) {
                    String temp2 = "select A.TRACKING_YN from NVLINKCONDITION A, NVSCHEDULE B, NVCAMPAIGN C "
                            + " where A.SCENARIO_NO=B.SCENARIO_NO AND A.SCHEDULE_SEQ=B.SCHEDULE_SEQ"
                            + " AND B.SUPRACAMPAIGN_NO=C.CAMPAIGN_NO AND A.TRACKING_YN='Y' AND C.CAMPAIGN_NO=?";

                    if(Config.isTrace()) {
                        logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                + temp2);
                    }
                    pstmt = _con.prepareStatement(temp2);
                    if(Config.isTrace()) {
                        logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                + "  setInt(1," + parentNo + ")");
                    }
                    pstmt.setInt(1, Integer.parseInt(parentNo));

                    if(Config.isTrace()) {
                        logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                + "  executeQuery()");
                    }
                    rs = pstmt.executeQuery();


                    if(rs.next()) {
                         isLink = true;
                    }

                    if(Config.isTrace()) {
                        logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                + "  rs.close()");
                    }
                    rs.close(); rs = null;
                    if(Config.isTrace()) {
                        logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                                + "  pstmt.close()");
                    }
                    pstmt.close(); pstmt = null;
                }
            }

            //      1) 타겟 쿼리 시작부분
            //          (1) SQL HEAD
            //      2) 타겟 쿼리 중간부분
            //          (1) FROM 이전 + from 절
            //      3) 타겟 쿼리 끝 부분
            //          (1) SQL BODY
            //          (2) SQL TAIL
            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "   FromSql : " + sFromSql);
            }

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "   WhereSql(modified) : " + sWhereSql);
            }




            // The query is head, from part, body, segment rule, where part and tail, with single
            // spaces between them. There is no space between the segment rule and the where part,
            // and both sFromSql and sWhereSql are empty here. Example: head "select A.EMAIL", body
            // "from T where (x=1)" and an empty rule and tail give "select A.EMAIL  from T where
            // (x=1)" after trimming.
            this.m_sTargetQuery = new StringBuffer(
                )
                .append(sSqlHead)
                .append(" ")
                .append(sFromSql)
                .append(" ")
                .append(sSqlBody)
                .append(" ")
                .append(sSegmentRule)
                .append(sWhereSql)
                .append(" ")
                .append(sSqlTail)
                .toString();


            // 개행 문자 제거
            this.m_sTargetQuery = this.m_sTargetQuery.replace('\r', ' ').replace('\n', ' ');
            // Line breaks are replaced by spaces and the ends trimmed, so a definition made only
            // of blanks ends up as "" and the method returns false.
            this.m_sTargetQuery = this.m_sTargetQuery.trim();

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  TargetQuery : " + m_sTargetQuery);
            }
            if("".equals(this.m_sTargetQuery)) {
                return false;
            }

            // For Sybase targets the SQL option goes at the very end. makeTarget's resend and
            // interface edits strip it and append it again for this reason.
            if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {

                m_sTargetQuery += Config.getSqlOption0();

                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + " TargetQuery(modified) : " + m_sTargetQuery);
                }
            }

            // 3. 대상자 테이블 key/field mapping 설정얻기
            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  prepateStatement : select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
            }
            // Reads the field mappings for the segment. K, E and N store the key, email and name
            // column indexes. S stores _SMS_FIELD_SEQ for SMS jobs and _MMS_FIELD_SEQ for any
            // other channel type, and F stores the fax index. Other keys are ignored.
            pstmt = _con.prepareStatement("select FIELD_KEY, FIELD_SEQ from NVSEMANTIC where SEGMENT_NO=?");
            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  setInt(1," + m_jJob.getSegmentNo() + ")");
            }
            pstmt.setInt(1, m_jJob.getSegmentNo());

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  executeQuery");
            }
            rs = pstmt.executeQuery();

            boolean bKey    = false;
            boolean bEmail  = false;
            boolean bName   = false;

            if(Config.isTrace()) {
                logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                        + "  while rs.next()");
            }

            while(rs.next()) {
                // FIELD_KEY
                sFieldKey = rs.getString2(1).trim();
                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + "   FIELD_KEY : " + sFieldKey);
                }
                // FIELD_SEQ
                sFieldSeq = rs.getString2(2).trim();
                if(Config.isTrace()) {
                    logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                            + "   FIELD_SEQ : " + sFieldSeq);
                }

                if(sFieldKey.equals("K")) {
                    m_jJob.setArg("_KEY_FIELD_SEQ", sFieldSeq);
                    bKey = true;
                } else if(sFieldKey.equals("E")) {
                    m_jJob.setArg("_EMAIL_FIELD_SEQ", sFieldSeq);
                    bEmail = true;
                } else if(sFieldKey.equals("N")) {
                    m_jJob.setArg("_NAME_FIELD_SEQ", sFieldSeq);
                    bName = true;
                } else if(sFieldKey.equals("S")) {
                    if(m_jJob.getChannelType().equalsIgnoreCase("S")) {
                        m_jJob.setArg("_SMS_FIELD_SEQ", sFieldSeq);
                    } else {
                        m_jJob.setArg("_MMS_FIELD_SEQ", sFieldSeq);
                    }
                } else if(sFieldKey.equals("F")) {
                    m_jJob.setArg("_FAX_FIELD_SEQ", sFieldSeq);
                }
            }

            // The checks run in the order key, email, name, so only the first missing mapping is
            // reported. m_sTargetQuery and the target DB fields are already set when one of them
            // throws.
            if(!bKey) {
                throw new SQLException("key field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
            } else if(!bEmail) {
                throw new SQLException("email field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
            } else if(!bName) {
                throw new SQLException("name field not specified in table NVSEMANTIC (segment_no=" + m_jJob.getSegmentNo() + ")");
            }

            return true;
        } finally {
            try{if(rs != null) {
            	if(Config.isTrace()) {
            		logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                             + "  rs.close()");
            	}
            	rs.close();
            }} catch(Exception ignore1) {}
            try{if(pstmt != null) {
            	if(Config.isTrace()) {
            		logger.info("[" + this.getClass().getName() + ": " +  m_jJob.getResultSeq() + "] "
                             +"  pstmt.close()");
            	}
            	pstmt.close();
            }} catch(Exception ignore1) {}

            rs          = null;
            pstmt       = null;

            sSqlHead    = null;
            sSqlBody    = null;
            sSqlTail    = null;

            sbSegmentRule = null;
            sSegmentRule= null;

            sFromSql    = null;
            sWhereSql   = null;

            sFieldKey   = null;
            sFieldSeq   = null;

            _con        = null;
        }
    }
}
