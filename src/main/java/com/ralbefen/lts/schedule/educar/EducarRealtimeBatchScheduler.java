/*
 * Polls the NVSENDMAILQUEUE table on a background thread and turns each unsent row into a Job for
 * JobManager. Each row is first flagged with a new result sequence, then copied into
 * NVSENDMAILHISTORY and deleted from the queue. After that, its message definition is read from
 * NVECAREMSG and its handler source from NVECMSGHANDLER. run sleeps for the configured term,
 * refreshes m_dDate and calls inspect. inspect passes one Connector connection to updateResultSeq,
 * insertSendMailHistory, deleteSendMailQueue and getHandler. Per-row progress is kept in instance
 * fields, logged through Log.logJobTrace after each row, and then cleared.
 */
package com.ralbefen.lts.schedule.educar;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.JobManager;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.util.Log;
import com.ralbefen.lts.util.Util;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * The constructor calls start() itself, so creating an instance begins polling at once; callers
 * must not start it again.
 */
public class EducarRealtimeBatchScheduler extends Thread {

    /**
     * Logger
     */
    static Logger logger = Logger.getLogger(EducarRealtimeBatchScheduler.class);

    /**
     * Receives every Job built in inspect through addJob.
     */
    private JobManager m_mgr = null;

    /**
     * Time of the current cycle. setDate sets it after each sleep and again before each job.
     * commit can overwrite it from outside, but only until the next setDate call.
     */
    private Date m_dDate = null;

    /**
     * Holds the constructor-validated server name; the Sybase commit checks below read
     * Config.getDbServer instead.
     */
    private String m_sDbServer = null;

    /**
     * False while the thread sleeps and true from the moment inspect is entered.
     */
    private boolean m_bRun;

    /**
     * T-SQL statement that raises the session text size limit, so long text columns such as
     * BODY_HTML are not cut off when read.
     */
    private String m_sSql = null;

    /**
     * Built once, with the TOP count taken from Config at construction. The select-list order
     * matters: insertSendMailHistory reads columns 1 to 12 by position, so reordering these
     * columns would break the history insert.
     */
    private String m_sInspectQuery = null;

    /**
     * Per-row trace state: start time, end time, result and position are set while a queue row is
     * handled, logged in the row's finally block, then cleared.
     */
    private Date m_dStartTime = null;

    private Date m_dEndTime = null;

    private String m_sResult = null;

    private String m_sPosition = null;

    /**
     * Accepts only the exact upper-case names listed: "ORACLE" passes but "oracle" throws, and a
     * null name fails with a NullPointerException on equals.
     */
    public EducarRealtimeBatchScheduler(JobManager _mgr, String _sDbServer) throws Exception {
        StringBuffer sbSql = null;

        m_mgr = _mgr;

        if (!_sDbServer.equals("ORACLE") && !_sDbServer.equals("MSSQL") && !_sDbServer.equals("DB2")
                && !_sDbServer.equals("SYBASE") && !_sDbServer.equals("INFORMIX")) {
            throw new Exception(new StringBuilder("invalid db.server '").append(_sDbServer).append("'").toString());
        }
        m_sDbServer = _sDbServer;

        sbSql = new StringBuffer();
        sbSql.append(" set textsize 2000000 ");
        m_sSql = sbSql.toString();
        sbSql = null;

        sbSql = new StringBuffer();
        sbSql.append(" SELECT TOP ");
        sbSql.append(Config.getSqlRowCnt());
        sbSql.append(" SERIAL, SERVICE_ID, CUSTOMER_KEY, TO_NAME, TO_EMAIL, SUBJECT, FROM_NAME, FROM_EMAIL, SECURE_FLAG, SECURE_PWD, INTRO_FILE_NM, BODY_HTML \n");
        sbSql.append("   FROM NVSENDMAILQUEUE \n");
        sbSql.append("  WHERE SEND_FLAG = 'N' ORDER BY SERIAL \n");
        m_sInspectQuery = sbSql.toString();
        sbSql = null;

        // Started only after both SQL strings are built, so run never sees them null.
        start();
        logger.info("  EducarRealtimeBatchScheduler initialized");

        _mgr = null;
        _sDbServer = null;

    }

    /**
     * Overrides the cycle time only until run or inspect calls setDate again.
     */
    public void commit(Date _dDate) {
        m_dDate = _dDate;
        _dDate = null;
    }

    /**
     * Loops forever. An exception from sleep, setDate or printTime is logged, and inspect still
     * runs for that cycle.
     */
    public void run() {
        for(;;) {
            m_bRun = false;
            try {
                // The term is in seconds, so a term of 5 sleeps 5000 ms.
                sleep(Config.getRealtimeSchedulingTerm() * 1000);
                setDate();
                printTime();
            } catch (Exception e) {
                logger.error(new StringBuilder(" EducarRealtimeBatchScheduler.run(): ").append(e.toString()).toString());
            }
            m_bRun = true;
            // Runs on this thread, so the gap between two polls is the sleep term plus the time
            // inspect takes.
            inspect();
        }
    }

    /**
     * 메일 큐 테이블(NVSENDMAILQUEUE)을 조회하여, 작업을 수행합니다. 작업은 JobManager 를 이용해서 수행합니다.
     */
    @SuppressWarnings("unused")
    private void inspect() {
        Calendar calDate = null;
        StringBuffer sbSql = null;

        iConnection con1 = null;
        iStatement stmt1 = null;
        iResultSet rs1 = null;

        iPreparedStatement pstmt2 = null;
        iResultSet rs2 = null;

        String sServiceCd = "";
        int iScheduleSeq = 0;

        Connection javadbCon = null;

        try {
            calDate = new GregorianCalendar();
            calDate.setTime(m_dDate);

            // Obtained fresh each cycle and handed back with freeConnection in the outer finally
            // block.
            con1 = Connector.getConnection();
            // When Config enables JavaDB, a Derby connection is opened as well, so result rows can
            // be mirrored into it.
            if (Config.useJavaDB()) {
                javadbCon = Util.getDerbyConnection();
            }

            // m_sSql 실행 set textsize 2000000
            stmt1 = con1.createStatement();
            // Executed on the same statement before the queue query, so the text size limit
            // applies when BODY_HTML is read.
            stmt1.execute(m_sSql);
            rs1 = stmt1.executeQuery(m_sInspectQuery);
            trace(m_sInspectQuery);
            trace(" Realtime Batch Schedule check...");

            // Column names are upper-cased once per cycle; later they are used as job argument
            // keys and for the BODY_HTML and SECURE_PWD checks.
            ResultSetMetaData rsmd = rs1.getMetaData();
            int iColNo = rsmd.getColumnCount();
            String[] sColNm = new String[iColNo];

            trace(">>> Column Name ");
            for (int i = 0; i < iColNo; ++i) {
                sColNm[i] = rsmd.getColumnName(i + 1).toUpperCase();
            }
            logger.info(">>>Start===========================================<<<");

            // Each row gets its own try block, so one failing row is logged as FAIL and the loop
            // continues with the next one.
            while (rs1.next()) {
                m_dStartTime = new Date();
                m_sResult = "WORK";
                m_sPosition = "START";

                ++iScheduleSeq;

                int iEcareNo = -1;
                String sSegmentNo = null;
                int iSegmentNo = -1;
                String sEcareNm = null;
                String sUserId = null;
                String sSendingMode = null;
                String sEcareClass = null;
                String sChannelType = null;
                String sRetmailReceiver = null;
                String sSenderNm = null;
                String sSenderEmail = null;
                String sSenderTel = null;
                String sReceiverNm = null;
                String sRetryCnt = null;
                String sReceiveConfirm = "Y"; // 기본값
                boolean bRealSend = false;
                String[] saHT = null;
                long lResultSeq = -1;
                Job job = null;

                String sSerial = rs1.getString("SERIAL");

                try {
                    // A single result sequence ties together the queue update, the history row,
                    // the send-result row and the Job.
                    lResultSeq = Util.getResultSeq();

                    m_sPosition = "UPDATE_START";
                    // updateResultSeq logs SQL errors instead of throwing them, so processing goes
                    // on even if this flag update fails.
                    updateResultSeq(con1, lResultSeq, Integer.parseInt(sSerial));
                    m_sPosition = "UPDATE_END";

                    // 큐테이블에있는 데이터를 히스토리로 인서트.
                    m_sPosition = "INSERT_START";
                    // Must run while rs1 is still on this row, because it reads the row's columns
                    // by position. It also deletes the queue row, so from here on the row will not
                    // be picked up again.
                    insertSendMailHistory(con1, rs1, lResultSeq);
                    m_sPosition = "INSERT_END";

                    sServiceCd = rs1.getString("SERVICE_ID");
                    trace("  - Realtime Schedule job exist...      sServiceCd = " + sServiceCd);

                    // A non-numeric SERVICE_ID throws NumberFormatException here, which sends the
                    // row to the FAIL path.
                    iEcareNo = Integer.parseInt(sServiceCd);

                    m_sPosition = "GET_SVC";
                    // Only a message whose ECARE_STS is 'R' is found. Otherwise the else branch
                    // runs: the row has already been moved to history, no Job is made, and the
                    // trace keeps the result WORK.
                    pstmt2 = con1.prepareStatement("SELECT ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,"
                            + "ECARE_CLASS,CHANNEL_TYPE, RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,"
                            + "RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE from NVECAREMSG WHERE ECARE_NO = ? and ECARE_STS = 'R'");
                    pstmt2.setInt(1, iEcareNo);

                    rs2 = pstmt2.executeQuery();

                    if (rs2.next()) {

                        // A blank SEGMENT_NO becomes -1; text that is not a number is reported
                        // with the ecare number.
                        sSegmentNo = rs2.getString2("SEGMENT_NO").trim();
                        try {
                            if (sSegmentNo != null && !sSegmentNo.equals("")) {
                                iSegmentNo = Integer.parseInt(sSegmentNo);
                            } else {
                                iSegmentNo = -1;
                            }
                        } catch (Exception e) {
                            throw new Exception(new StringBuilder("segment_no '").append(sSegmentNo)
                                    .append("' is invalid (ecare_no=").append(iEcareNo).append(")").toString());
                        }
                        sEcareNm = rs2.getString2("ECARE_NM").trim();
                        sUserId = rs2.getString2("USER_ID").trim();
                        sSendingMode = rs2.getString2("SENDING_MODE").trim();
                        // "T", in any case, means a test send; any other value, blank included,
                        // means a real send.
                        if (sSendingMode.equalsIgnoreCase("T"))
                            bRealSend = false;
                        else
                            bRealSend = true;
                        sEcareClass = rs2.getString2("ECARE_CLASS").trim();
                        sChannelType = rs2.getString2("CHANNEL_TYPE").trim();
                        sRetmailReceiver = rs2.getString2("RETMAIL_RECEIVER").trim();
                        sSenderNm = rs2.getString2("SENDER_NM").trim();
                        sSenderEmail = rs2.getString2("SENDER_EMAIL").trim();
                        sSenderTel = rs2.getString2("SENDER_TEL").trim();
                        sReceiverNm = rs2.getString2("RECEIVER_NM").trim();
                        sRetryCnt = rs2.getString2("RETRY_CNT").trim();
                        sReceiveConfirm = rs2.getString2("CAMPAIGN_TYPE").trim();

                        trace(" - [RealtimeBatchScheduler] Inspect EcareNo : " + iEcareNo);
                        trace(" - [RealtimeBatchScheduler] SegmentNo : " + iSegmentNo);
                        trace(" - [RealtimeBatchScheduler] EcareName : " + sEcareNm);
                        trace(" - [RealtimeBatchScheduler] UserId : " + sUserId);
                        trace(" - [RealtimeBatchScheduler] SendingMode : " + (bRealSend ? "R" : "T"));
                        trace(" - [RealtimeBatchScheduler] EcareClass : " + sEcareClass);
                        trace(" - [RealtimeBatchScheduler] ChannelType : " + sChannelType);
                        trace(" - [RealtimeBatchScheduler] RetmailReceiver : " + sRetmailReceiver);
                        trace(" - [RealtimeBatchScheduler] SenderNm : " + sSenderNm);
                        trace(" - [RealtimeBatchScheduler] SenderEmail : " + sSenderEmail);
                        trace(" - [RealtimeBatchScheduler] SenderTel : " + sSenderTel);
                        trace(" - [RealtimeBatchScheduler] ReceiverNm : " + sReceiverNm);
                        trace(" - [RealtimeBatchScheduler] RetryCnt : " + sRetryCnt);
                        trace(" - [RealtimeBatchScheduler] ReceiveConfirm : " + sReceiveConfirm);

                        // The handler comes from NVECMSGHANDLER, while the template is taken from
                        // the queue row's BODY_HTML, not from the message table.
                        saHT = new String[2];
                        saHT[0] = getHandler(con1, iEcareNo);
                        saHT[1] = rs1.getString("BODY_HTML");

                        // When the handler or template is missing, a test-mode message is paused
                        // first, then the exception sends the row to the FAIL path.
                        if (saHT[0] == null || saHT[1] == null) {
                            if (!bRealSend) {
                                Util.updateNVECAREMSGPause(con1, iEcareNo);
                            }
                            throw new Exception(new StringBuilder("handler or template not exist (ecare_no=")
                                    .append(iEcareNo).append(")").toString());
                        }

                        trace("[service data ok]");

                        rs2.close();
                        rs2 = null;
                        pstmt2.close();
                        pstmt2 = null;

                        // Refreshed so that the send start date and time reflect this job;
                        // 14:05:09 gives a time of "140509".
                        setDate();

                        String sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
                        String sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);

                        // The send-result row is written before the Job is queued, so it exists
                        // even if addJob fails.
                        Util.insertIntoNVECARESENDRESULT(con1, iEcareNo, lResultSeq, sSendStartDt,sSendStartTm);

                        if (Config.useJavaDB()) {
                            Util.insertDerbyIntoSENDRESULT(javadbCon, "EC", iEcareNo, lResultSeq, sSendStartDt,
                                    sSendStartTm);
                        }

                        job = new Job(iEcareNo, lResultSeq, "R", "EC", bRealSend ? "R" : "T");
                        job.setSegmentNo(iSegmentNo);
                        job.setName(sEcareNm);
                        job.setUserId(sUserId);
                        job.setJobClass("I");

                        // channel type
                        job.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S"
                                : sChannelType.equalsIgnoreCase("F") ? "F"
                                        : sChannelType.equalsIgnoreCase("T") ? "T" : "M");

                        // handler
                        job.setHandler(saHT[0]);
                        job.setTemplate(saHT[1]);

                        job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
                        job.setArg("_SENDER_NM", sSenderNm);
                        job.setArg("_SENDER_EMAIL", sSenderEmail);
                        job.setArg("_SENDER_TEL", sSenderTel);
                        job.setArg("_RECEIVER_NM", sReceiverNm);
                        job.setArg("_RETRY_CNT", sRetryCnt);
                        job.setArg("_RECE_CON", sReceiveConfirm);

                        trace("* _SENDER_NM : " + job.getArg("_SENDER_NM"));
                        trace("* _SENDER_EMAIL : " + job.getArg("_SENDER_EMAIL"));
                        trace("* _SENDER_TEL : " + job.getArg("_SENDER_TEL"));
                        trace("* _RECEIVER_NM : " + job.getArg("_RECEIVER_NM"));
                        trace("* _RETRY_CNT : " + job.getArg("_RETRY_CNT"));
                        trace("* _RECE_CON : " + job.getArg("_RECE_CON"));

                        trace(">>> Input Column Info");

                        // Every queried column except BODY_HTML becomes a job argument under its
                        // upper-case name. SECURE_PWD is masked only in the trace; its real value
                        // is still passed to the Job.
                        for (int i = 0; i < iColNo; ++i) {
                            if(!sColNm[i].equals("BODY_HTML")){
                                job.setArg(sColNm[i], rs1.getString(sColNm[i]));
                                // 비밀번호 값은 로그에 남기지 않음
                                trace("  - " + sColNm[i] + " : "
                                        + (sColNm[i].equals("SECURE_PWD") ? "****" : rs1.getString(sColNm[i])));
                            }
                        }

                        // The position is set after addJob, so if addJob throws, the trace still
                        // shows GET_SVC.
                        m_mgr.addJob(job);
                        m_sPosition = "ADD_JOB";
                        m_dEndTime = new Date();
                        m_sResult = "SUCCESS";

                    } else {
                        m_sPosition = "EMPTY_SVC";
                        trace(" [empty service data]");

                        rs2.close();
                        rs2 = null;
                        pstmt2.close();
                        pstmt2 = null;
                    }

                } catch (Exception e) {
                    m_sResult = "FAIL";
                    // Sets SEND_FLAG to 'Y' again, with this result sequence. If the queue row was
                    // already deleted, the update matches zero rows.
                    updateResultSeq(con1, lResultSeq, Integer.parseInt(sSerial));
                    String sSendMode = null;
                    // The send mode is reported only once SENDING_MODE was read; before that it is
                    // logged as null.
                    if (sSendingMode != null) {
                        sSendMode = bRealSend ? "R" : "T";
                    }
                    Log.logErr(iEcareNo, lResultSeq, "R","EC", sSendMode, sEcareClass, sChannelType, sEcareNm, null, e, 3);
                    sSendMode = null;
                } finally {
                    // The end time is non-null only on SUCCESS, because it is set only after
                    // addJob.
                    Log.logJobTrace(iEcareNo, lResultSeq, iScheduleSeq, m_dStartTime, m_dEndTime, m_sResult,
                            m_sPosition);

                    if (rs2 != null) try { rs2.close(); } catch (Exception e) { }
                    if (pstmt2 != null) try { pstmt2.close(); } catch (Exception e) { }
                    rs2 = null;
                    pstmt2 = null;

                    sSegmentNo = null;
                    sEcareNm = null;
                    sUserId = null;
                    sSendingMode = null;
                    sEcareClass = null;
                    sChannelType = null;
                    sRetmailReceiver = null;
                    sSenderNm = null;
                    sSenderEmail = null;
                    sSenderTel = null;
                    sReceiverNm = null;
                    sRetryCnt = null;
                    saHT = null;
                    job = null;

                    m_dStartTime = null;
                    m_dEndTime = null;
                    m_sResult = null;
                    m_sPosition = null;
                }
            }

            // Closed here on the normal path; the outer finally block covers the error path.
            rs1.close();
            rs1 = null;
            stmt1.close();
            stmt1 = null;

            logger.info(">>>End+++++++++++++++++++++++++++++++++++++++++++++<<<");

        } catch (Exception e) {
            logger.error(e.toString());
            // A failure outside the per-row loop has no row context, so -1 is logged for the ecare
            // number and the result sequence.
            Log.logErr(-1, -1L, "R", "EC", null, null, null, null, null, e, 3);
        } finally {
            if (rs1 != null) try { rs1.close(); } catch (Exception e) { }
            if (rs2 != null) try { rs2.close(); } catch (Exception e) { }
            if (stmt1 != null) try { stmt1.close(); } catch (Exception e) { }
            if (pstmt2 != null) try { pstmt2.close(); } catch (Exception e) { }
            if (con1 != null) try { Connector.freeConnection(con1); } catch (Exception e) { }
            if(javadbCon != null) try { Util.closeDerbyConnection(javadbCon); } catch(Exception e){}

            rs1 = null;
            rs2 = null;
            stmt1 = null;
            pstmt2 = null;
            con1 = null;
            calDate = null;
        }
    }

    /**
     * 에큐어 번호로 NVECMSGHANDLER 테이블에서 핸들러 소스를 검색하여 리턴합니다. 없으면 null 을 리턴합니다.
     */
    private String getHandler(iConnection _con, int _iEcareNo) throws SQLException {
        iPreparedStatement pstmt = null;
        iStatement stmt = null;
        iResultSet rs = null;
        String sHandler = null;

        try {
            stmt = _con.createStatement();
            // Raised again on this statement because APPSOURCE can be a long text column.
            stmt.execute("set textsize 2000000");
            // The ecare number is an int, so only digits are concatenated. Config.getSqlOption is
            // appended to the end of the query, and only the first matching row is used.
            rs = stmt.executeQuery(new StringBuilder(
                    "select A.APPSOURCE from NVECMSGHANDLER A where A.ECARE_NO=").append(_iEcareNo).append(
                    Config.getSqlOption()).toString());

            if (!rs.next()) {
                return null;
            }

            sHandler = rs.getString2(1).trim();
            rs.close();
            rs = null;
            return sHandler;
        } finally {

            if (rs != null) try { rs.close(); } catch (Exception e) { }
            if (pstmt != null) try { pstmt.close(); } catch (Exception e) { }
            if (stmt != null) try { stmt.close(); } catch (Exception e) { }

            rs = null;
            pstmt = null;
            stmt = null;
            _con = null;
        }
    }

    /**
     * The third parameter is the queue row's SERIAL. SQL errors are logged and swallowed, and the
     * method returns normally.
     */
    public void updateResultSeq(iConnection _con, long _lResult_seq, int _svcCd) {
        iPreparedStatement pstmt = null;
        int iTmp = 0;
        try {
            String sDeleteSql = "UPDATE NVSENDMAILQUEUE SET SEND_FLAG = ?, RESULT_SEQ = ? WHERE SERIAL= ?";
            pstmt = _con.prepareStatement(sDeleteSql);
            pstmt.setString(1, "Y");
            pstmt.setLong(2, _lResult_seq);
            pstmt.setInt(3, _svcCd);
            trace(pstmt.toString());
            iTmp = pstmt.executeUpdate();
            trace(" - update result : " + iTmp);
        } catch (SQLException ex) {
            logger.error(ex.toString(), ex);
            return;
        } finally {
            // Runs even after the return in the catch block. Only a Config server name equal to
            // SYBASE, in any case, gets an explicit commit here.
            if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
                try { _con.commit(); } catch (Exception ignore) { }
            }
            if (pstmt != null) try { pstmt.close(); } catch (Exception e) { }
            pstmt = null;
            _con = null;
        }

    }

    /**
     * On failure it rolls back and rethrows, and then the Sybase commit in the finally block still
     * runs.
     */
    public void deleteSendMailQueue(iConnection _con, int _svcCd) throws SQLException {
        iPreparedStatement pstmt = null;
        int iTmp = 0;
        try {
            String sDeleteSql = "DELETE FROM NVSENDMAILQUEUE WHERE SERIAL= ?";
            pstmt = _con.prepareStatement(sDeleteSql);
            pstmt.setInt(1, _svcCd);
            trace(pstmt.toString());
            iTmp = pstmt.executeUpdate();
            trace(" - delete result : " + iTmp);
        } catch (SQLException ex) {
            _con.rollback();
            logger.error(ex.toString(), ex);
            throw ex;
        } finally {
            if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
                try { _con.commit(); } catch (Exception ignore) { }
            }
            if (pstmt != null) try { pstmt.close(); } catch (Exception e) { }
            pstmt = null;
            _con = null;
        }

    }

    /**
     * Parameters 2 to 13 come from result-set positions 1 to 12, in the order of m_sInspectQuery.
     * SERIAL and SERVICE_ID are read as ints, and the rest as strings.
     */
    public void insertSendMailHistory(iConnection _con, iResultSet _rs, long _lResult_seq) throws SQLException {
        iPreparedStatement pstmt = null;
        int iTmp = 0;
        try {
            StringBuffer sbInsertSql = new StringBuffer("INSERT INTO NVSENDMAILHISTORY ")
                    .append("(RESULT_SEQ, SERIAL, SERVICE_ID, CUSTOMER_KEY, TO_NAME, TO_EMAIL, ")
                    .append("SUBJECT, FROM_NAME, FROM_EMAIL, SECURE_FLAG, SECURE_PWD, INTRO_FILE_NM, BODY_HTML)")
                    .append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
            pstmt = _con.prepareStatement(sbInsertSql.toString());
            pstmt.setLong(1, _lResult_seq);
            pstmt.setInt(2, _rs.getInt(1));
            pstmt.setInt(3, _rs.getInt(2));
            pstmt.setString(4, _rs.getString(3));
            pstmt.setString(5, _rs.getString(4));
            pstmt.setString(6, _rs.getString(5));
            pstmt.setString(7, _rs.getString(6));
            pstmt.setString(8, _rs.getString(7));
            pstmt.setString(9, _rs.getString(8));
            pstmt.setString(10, _rs.getString(9));
            pstmt.setString(11, _rs.getString(10));
            pstmt.setString(12, _rs.getString(11));
            pstmt.setString(13, _rs.getString(12));
            trace(pstmt.toString());
            iTmp = pstmt.executeUpdate();
            trace(" - insert result : " + iTmp);

            // Writes the shared position field, so a failure during the delete is traced as
            // DELETE_START.
            m_sPosition = "DELETE_START";
            // The delete runs inside this try block. If it fails, deleteSendMailQueue's rollback
            // and Sybase commit run first, then this method's rollback and commit, and the
            // exception reaches inspect's per-row catch.
            deleteSendMailQueue(_con, _rs.getInt(1));
            m_sPosition = "DELETE_END";

        } catch (SQLException ex) {
            _con.rollback();
            logger.error(ex.toString(), ex);
            throw ex;
        } finally {
            if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
                try { _con.commit(); } catch (Exception ignore) { }
            }
            if (pstmt != null) try { pstmt.close(); } catch (Exception e) { }
            pstmt = null;
            _con = null;
        }
    }

    /**
     * Called by run after each sleep and by inspect before each job.
     */
    private void setDate() {
        m_dDate = new Date();
    }

    private void printTime() {
        trace("[educar]RealtimeBatchTimer  : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", m_dDate));
    }

    /**
     * Logs only when Config.isTrace is on, but callers still build their message strings either
     * way.
     */
    private void trace(String _s) {
        if (Config.isTrace()) {
            logger.info(new StringBuilder("[EducarRealtimeBatchScheduler] ").append(_s).toString());
        }
    }
}
