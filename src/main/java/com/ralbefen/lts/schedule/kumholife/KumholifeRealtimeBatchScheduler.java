/*
 * Runs as a polling thread that, every configured number of seconds, reads a limited batch of
 * MHS_SEGMENT rows whose ECARE_NO belongs to an NVECAREMSG service in status 'R', and turns each
 * row into a Job for the JobManager. For each row, inspect() reads the service settings and the
 * handler/template pair, and builds the job from those settings plus every segment column. It then
 * copies the row into a history table, deletes it from MHS_SEGMENT and commits, and only then
 * calls addJob. The fields m_dDate, m_sPosition, m_sResult, m_dStartTime and m_dEndTime are shared
 * between the loop and the helpers. Each row's outcome and last step are reported through
 * Log.logJobTrace.
 */
package com.ralbefen.lts.schedule.kumholife;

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

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * 일정한 시간 간격으로 MHS_SEGMENT 테이블을 조회하여, 조회된 행을 이력 테이블로 옮긴 후 job을 생성하여 jobManager에 전달하는 동작을 반복
 */
public class KumholifeRealtimeBatchScheduler extends Thread {

    /**
     * Shared by all instances of the scheduler, because it is static.
     */
    static Logger logger = Logger.getLogger(KumholifeRealtimeBatchScheduler.class);

    /**
     * Receives one job through addJob for each segment row that is moved successfully.
     */
    private JobManager m_mgr = null;

    /**
     * Reference time of the current cycle. setDate() writes it after each completed sleep, and
     * inspect() loads it into a calendar. While it is still null, inspect() fails in its outer
     * catch.
     */
    private Date m_dDate = null;

    private String m_sDbServer = null;

    /**
     * False while the thread sleeps and true while inspect() runs. The shown code only writes it.
     */
    private boolean m_bRun;

    /**
     * SELECT text built once in the constructor. insertSendMailHistory reads result columns by
     * position, so the column order here must not change.
     */
    private String m_sInspectQuery = null;

    /**
     * Set when each segment row starts, and passed to Log.logJobTrace.
     */
    private Date m_dStartTime = null;

    /**
     * Updated only when a row ends in SUCCESS. A failed or empty row reports whatever value an
     * earlier row left here.
     */
    private Date m_dEndTime = null;

    /**
     * Row status for the trace log: "WORK" while a row is in progress, then "SUCCESS" or "FAIL".
     * It stays "WORK" when no service is found.
     */
    private String m_sResult = null;

    /**
     * Last step reached for the current row. Both inspect() and the insert/delete helpers write
     * it, so the trace shows where a row stopped.
     */
    private String m_sPosition = null;

    /**
     * Rejects an unknown db.server before the thread is started. A failed construction therefore
     * leaves no polling thread running.
     */
    public KumholifeRealtimeBatchScheduler(JobManager _mgr, String _sDbServer) throws Exception {
        StringBuffer sbSql = null;

        m_mgr = _mgr;
        // The comparison is case-sensitive: "oracle" is rejected. The accepted value is only
        // stored, and the query text below is identical for every server.
        if (_sDbServer.equals("ORACLE") || _sDbServer.equals("MSSQL") || _sDbServer.equals("DB2") || _sDbServer.equals("SYBASE") || _sDbServer.equals("INFORMIX")) {
            m_sDbServer = _sDbServer;

        } else {
            throw new Exception("invalid db.server '" + _sDbServer + "'");
        }

        //=============================== KUMHOLIFE START
        // ==================================

        sbSql = new StringBuffer();
        // The row limit comes from Config.getSqlRowCnt(). With a value of 100, one cycle handles
        // at most 100 segment rows, and the remainder waits for later cycles.
        sbSql.append(" Select Top ").append(Config.getSqlRowCnt())
        .append("	MSEQ, MHS_C_TYPE, MHS_CR_DT, MHS_CR_TM, MHS_ECARE_NO, ECARE_NO,")
        .append("	MHS_KUMHO_ID, MHS_BR_CD, CUST_NAME, CUST_ID, CUST_ID_KEY, ")
        .append("	CUST_EMAIL, SEND_EMAIL, SEND_NAME, DAT_SCUR_MAIL_LEN, DAT_SCUR_MAIL_KEY, DAT_LEN, ")
        .append("	DATA_1, DATA_2, DATA_3, DATA_4, DATA_5, DATA_6, DATA_7, DATA_8, DATA_9, DATA_10 ")
        .append(" From MHS_SEGMENT")
        .append(" Where ECARE_NO In (Select ECARE_NO From NVECAREMSG Where ECARE_STS = 'R')");

        m_sInspectQuery = sbSql.toString();
        //=============================== KUMHOLIFE END
        // ==================================
        sbSql = null;

        // Starts run() from inside the constructor. The first sleep begins before the
        // "initialized" log line is written.
        start();

        logger.info("  RealtimeBatchScheduler initialized");

        _mgr = null;
        _sDbServer = null;
    }

    /**
     * Overrides the cycle date. run() calls setDate() after every sleep that completes, so a value
     * set here lasts only until then.
     */
    public void commit(Date _dDate) {
        m_dDate = _dDate;
        _dDate = null;
    }

    /**
     * The do-while runs at least one sleep-and-inspect cycle. It checks the active/standby flags
     * only after inspect() returns, so a stop takes effect after the current cycle.
     */
    public void run() {
        do {
            m_bRun = false;

            try {
                // The term is given in seconds. For example, a term of 30 sleeps 30000 ms.
                sleep(Config.getRealtimeSchedulingTerm() * 1000);
                setDate();
                printTime();
            } catch (Exception e) {
                // An interrupt or error here skips setDate(), but inspect() still runs with the
                // previous m_dDate.
                logger.error(" RealtimeBatchScheduler.run(): " + e.toString());
            }

            m_bRun = true;
            inspect();
        } while (Config.isActiveMode() || Config.getStandbySchedulerStarted());

        logger.info(" - RealtimeBatchScheduler Stop...");
    }

    /**
     * Opens one pooled connection for the whole cycle and walks the segment rows. Each row is
     * handled in its own try block, so a failure on one row is logged and the loop continues with
     * the next. The connection is released in the outer finally.
     */
    private void inspect() {
        Calendar calDate = null;

        iConnection con1 = null;
        iStatement stmt1 = null;
        iResultSet rs1 = null;

        iPreparedStatement pstmt2 = null;
        iResultSet rs2 = null;

        String sServiceCd = "";

        try {
            calDate = new GregorianCalendar();
            calDate.setTime(m_dDate);

            con1 = Connector.getConnection();
            stmt1 = con1.createStatement();

            // The result set stays open while each row's inserts, deletes and commits run on the
            // same connection.
            rs1 = stmt1.executeQuery(m_sInspectQuery);

            trace(m_sInspectQuery);
            trace(" Realtime Batch Schedule check...");
            //------------------------ Debug Start ---------------------------------

            java.sql.ResultSetMetaData rsmd = rs1.getMetaData();
            // Column names are upper-cased. The job args and the per-row traces later read the
            // segment columns through these names.
            int iColNo = rsmd.getColumnCount();
            String sColNm[] = new String[iColNo];

            trace(">>> Column Name ");
            for (int i = 0; i < iColNo; i++) {
                sColNm[i] = rsmd.getColumnName(i + 1).toUpperCase();
                trace(sColNm[i]);
            }
            //------------------------ Debug End ---------------------------------
            while (rs1.next()) {
                // Each row resets start time, result and position, so the trace entry in the row's
                // finally describes only this row.
                m_dStartTime = new Date();
                m_sResult = "WORK";
                m_sPosition = "START";

                // -1 stays in the failure logs when an error occurs before ECARE_NO or the result
                // sequence has been read.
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
                // Default value, replaced by CAMPAIGN_TYPE when the service row is found.
                String sReceiveConfirm = "Y";


                boolean bRealSend = false;
                String[] saHT = null;
                long lResultSeq = -1;
                Job job = null;

                try {

                    iEcareNo = rs1.getInt("ECARE_NO");



                    m_sPosition = "SERVICE_INFO";
                    // Re-checks ECARE_STS = 'R' for this one ECARE_NO. If the status no longer
                    // matches, the row takes the EMPTY_SVC branch and stays in MHS_SEGMENT.
                    pstmt2 = con1.prepareStatement("SELECT ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE, "
                            + "RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE"
                            + " from NVECAREMSG WHERE ECARE_NO = ? and ECARE_STS = 'R'");

                    pstmt2.setInt(1, iEcareNo);
                    rs2 = pstmt2.executeQuery();


                    if (rs2.next()) { // SERVICE EXIST


                        m_sPosition = "GET_RESULT_SEQ";
                        // The sequence is taken before any parsing. Later failures in this row are
                        // therefore logged with a real sequence instead of -1.
                        lResultSeq = Util.getResultSeq();
                        trace(" - get ResultSeq = " + lResultSeq);

                        sSegmentNo = rs2.getString2("SEGMENT_NO").trim();
                        try {
                            // A blank SEGMENT_NO becomes -1. A non-numeric value such as "A1"
                            // becomes an exception naming the ECARE_NO, and the catch below
                            // records the row as FAIL.
                            if (sSegmentNo == null || sSegmentNo.length() == 0) {
                                iSegmentNo = -1;
                            } else {
                                iSegmentNo = Integer.parseInt(sSegmentNo);
                            }
                        } catch (Exception e) {
                            throw new Exception("segment_no '" + sSegmentNo + "' is invalid (ecare_no=" + iEcareNo + ")");
                        }

                        sEcareNm = rs2.getString2("ECARE_NM").trim();

                        sUserId = rs2.getString2("USER_ID").trim();

                        sSendingMode = rs2.getString2("SENDING_MODE").trim();
                        // Only "T", in either case, means test sending. Any other value, including
                        // an empty one, sends for real.
                        if (sSendingMode.equalsIgnoreCase("T")) {
                            bRealSend = false;
                        } else {
                            bRealSend = true;
                        }

                        sEcareClass = rs2.getString2("ECARE_CLASS").trim();
                        sChannelType = rs2.getString2("CHANNEL_TYPE").trim();
                        sRetmailReceiver = rs2.getString2("RETMAIL_RECEIVER").trim();
                        sSenderNm = rs2.getString2("SENDER_NM").trim();
                        sSenderEmail = rs2.getString2("SENDER_EMAIL").trim();
                        sSenderTel = rs2.getString2("SENDER_TEL").trim();
                        sReceiverNm = rs2.getString2("RECEIVER_NM").trim();
                        sRetryCnt = rs2.getString2("RETRY_CNT").trim();
                        sReceiveConfirm = rs2.getString2("CAMPAIGN_TYPE").trim();

                        logger.info(" - [RealtimeBatchScheduler] Inspect EcareNo : " + iEcareNo);
                        logger.info(" - [RealtimeBatchScheduler] SegmentNo : " + iSegmentNo);
                        logger.info(" - [RealtimeBatchScheduler] EcareName : " + sEcareNm);
                        logger.info(" - [RealtimeBatchScheduler] UserId : " + sUserId);
                        logger.info(" - [RealtimeBatchScheduler] SendingMode : " + (bRealSend ? "R" : "T"));
                        logger.info(" - [RealtimeBatchScheduler] EcareClass : " + sEcareClass);
                        logger.info(" - [RealtimeBatchScheduler] ChannelType : " + sChannelType);
                        logger.info(" - [RealtimeBatchScheduler] RetmailReceiver : " + sRetmailReceiver);
                        logger.info(" - [RealtimeBatchScheduler] SenderNm : " + sSenderNm);
                        logger.info(" - [RealtimeBatchScheduler] SenderEmail : " + sSenderEmail);
                        logger.info(" - [RealtimeBatchScheduler] SenderTel : " + sSenderTel);
                        logger.info(" - [RealtimeBatchScheduler] ReceiverNm : " + sReceiverNm);
                        logger.info(" - [RealtimeBatchScheduler] RetryCnt : " + sRetryCnt);
                        logger.info(" - [RealtimeBatchScheduler] ReceiveConfirm : " + sReceiveConfirm);

                        saHT = getHandlerTemplate(con1, iEcareNo);
                        // With no handler/template row, a test-mode service is paused and a real
                        // one is left as is. Either way the row fails before any insert or delete,
                        // so the segment row remains in MHS_SEGMENT.
                        if (saHT == null) { // HANDLER/TEMPLATE LOST
                            if (!bRealSend) {
                                Util.updateNVECAREMSGPause(con1, iEcareNo);
                            }
                            throw new Exception("handler or template not exist (ecare_no=" + iEcareNo + ")");
                        } 

                        trace("[service data ok]");
                        // The service query objects are closed here, before the history writes
                        // reuse the connection. Setting them to null keeps the finally from
                        // closing them twice.
                        rs2.close();
                        rs2 = null;
                        pstmt2.close();
                        pstmt2 = null;

                        m_sPosition = "CREATE_JOB";
                        // The job's send mode is "R" or "T", the same value that is logged above.
                        job = new Job(iEcareNo, lResultSeq, "R", "EC", bRealSend ? "R" : "T");

                        job.setSegmentNo(iSegmentNo);
                        job.setName(sEcareNm);
                        job.setUserId(sUserId);

                        job.setJobClass("I");

                        // Normalises the channel type case-insensitively to S, F or T, and
                        // anything else becomes M. For example, "f" gives "F", and "E" or "" gives
                        // "M".
                        job.setChannelType(sChannelType.equalsIgnoreCase("S") ? "S" : 
                            (sChannelType.equalsIgnoreCase("F") ? "F" :(sChannelType.equalsIgnoreCase("T") ? "T" : "M")));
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
                        // Every column of the inspect query is copied into the job args under its
                        // upper-cased name. The handler/template can then read segment data such
                        // as DATA_1 to DATA_10.
                        for (int i = 0; i < iColNo; i++) {
                            job.setArg(sColNm[i], rs1.getString(sColNm[i]));
                            trace("  - " + sColNm[i] + " : " + rs1.getString(sColNm[i]));
                        }

                        //============================= KUMHOLIFE START
                        // ==============================
                        //Insert into SendMessage History Table

                        m_sPosition = "INSERT_START";
                        // The history insert and the segment delete are committed here, before
                        // addJob. Once this returns, the row is gone from MHS_SEGMENT. An
                        // exception in addJob is then only logged as FAIL, and the row is not read
                        // again.
                        insertSendMailHistory(con1, rs1, lResultSeq);

                        m_sPosition = "INSERT_END";
                        //============================= KUMHOLIFE END
                        // ==============================

                        m_sPosition = "ADD_JOB";
                        m_mgr.addJob(job);

                        logger.info(" -  RealtimeBatchScheduler job added... (TID=" + job.getTid() + ")");
                       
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

                } catch (Exception e) { // job creation error
                    // sSendMode stays null when the failure happened before SENDING_MODE was read.
                    // The job log then carries no send mode.
                    m_sResult = "FAIL";

                    String sSendMode = null;
                    if (sSendingMode != null) {
                        if (bRealSend) {
                            sSendMode = "R";
                        } else {
                            sSendMode = "T";
                        }
                    }
                    Log.logJob(iEcareNo, lResultSeq, "R", "EC", sSendMode, sEcareClass, sChannelType, null, null, null, null, "FAIL", "SELECT_SCHEDULE",
                            sEcareNm, null, null);
                    Log.logErr(iEcareNo, lResultSeq, "R", "EC", sSendMode, sEcareClass, sChannelType, sEcareNm, null, e, 3);
                    sSendMode = null;

                } finally {
                    // Runs for success, failure and empty service alike. It writes one trace entry
                    // per segment row with the last position reached.
                    Log.logJobTrace(iEcareNo, lResultSeq, 0, m_dStartTime, m_dEndTime, m_sResult, m_sPosition);

                    try {
                        if (rs2 != null) {
                            rs2.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (pstmt2 != null) {
                            pstmt2.close();
                        }
                    } catch (Exception e) {
                    }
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
                }
            }

            // Normal close after the loop. The finally repeats the close for paths that leave the
            // loop early through an exception.
            rs1.close();
            rs1 = null;
            stmt1.close();
            stmt1 = null;
        } catch (Exception e) {
            // Reached when the connection, the main query or the metadata call fails. It is logged
            // with -1 identifiers because no row is known.
            Log.logErr(-1, -1L, "R", "EC", null, null, null, null, null, e, 3);
        } finally {
            try {
                if (rs1 != null) {
                    rs1.close();
                }
            } catch (Exception e) {
            }  // double check...
            try {
                if (rs2 != null) {
                    rs2.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stmt1 != null) {
                    stmt1.close();
                }
            } catch (Exception e) {
            }
            try {
                if (pstmt2 != null) {
                    pstmt2.close();
                }
            } catch (Exception e) {
            }
            try {
                if (con1 != null) {
                    // Hands the connection back to Connector rather than closing it.
                    Connector.freeConnection(con1);
                }
            } catch (Exception e) {
            }

            rs1 = null;
            rs2 = null;
            stmt1 = null;
            pstmt2 = null;
            con1 = null;
            calDate = null;
        }
    }

    /**
     * Joins the handler and template tables on ECARE_NO and uses only the first row returned. It
     * returns null when no row matches, which inspect() treats as a failed row. The same
     * connection is used, and it stays open.
     */
    private String[] getHandlerTemplate(iConnection _con, int _iEcareNo) throws SQLException { // _ecare_no is checked already
        iPreparedStatement pstmt = null;
        iStatement stmt = null;
        iResultSet rs = null;

        String[] saHT = null;

        try {
            saHT = new String[2];
            pstmt = _con.prepareStatement("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B "
                    + "where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=?");
            pstmt.setInt(1, _iEcareNo);
            rs = pstmt.executeQuery();
            if (!rs.next()) { // exception situation
                return null;
            } else {
                // In AsciiStream mode a null column becomes an empty string. The other mode uses
                // getString2 and trims the value.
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
                // The returned array is fixed when this statement runs. Setting saHT to null in
                // the finally does not change what the caller receives.
                return saHT;
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }

            rs = null;
            pstmt = null;
            stmt = null;
            saHT = null;
            _con = null;
        }
    } //end getHandlerTemplate()

    //============================= KUMHOLIFE START
    // ==============================

    /**
     * History Table Insert
     */

    public void insertSendMailHistory(iConnection _con, iResultSet _rs, long _lResult_seq) throws SQLException {
        // Writes one history row for the current segment row, deletes the segment row by MSEQ, and
        // commits. An SQLException rolls back the connection, sets UPDATE_ERR and is rethrown so
        // that inspect() marks the row FAIL.
        iPreparedStatement pstmt = null;
        int iTmp = 0;

        try {
            m_sPosition = "INS_HISTORY";

            // MHS_ECARE_NO "NB1500" sends the row to KHINSURTERMS, and every other value copies it
            // into MHS_SEGMENT_T. trim() requires the column to be non-null.
            if (_rs.getString("MHS_ECARE_NO").trim().equals("NB1500")) {

                // KHINSURTERMS 테이블에 자료 등록
                StringBuffer sbInsertSql = new StringBuffer("insert into KHINSURTERMS")
                .append(" (ACCEPT_DT, CLIENT_CD, CLIENT_NM, CLIENT_EMAIL, CLIENT_SMS, INSUR_INFO, RESULT_SEQ_1) ")
                .append(" VALUES (?,?,?,?,?,?,?)");

                pstmt = _con.prepareStatement(sbInsertSql.toString());

                // The indexes refer to the column order of m_sInspectQuery. For example, 19 and 20
                // are DATA_2 and DATA_3 because DATA_1 is column 18.
                pstmt.setString(1, _rs.getString(3)); //CR_DT
                // A non-numeric CUST_ID throws NumberFormatException. That is not an SQLException,
                // so it skips the rollback here. Nothing has been inserted yet, and inspect()
                // records the row as FAIL.
                pstmt.setInt(2, Integer.parseInt(_rs.getString(10))); //CUST_ID
                pstmt.setString(3, _rs.getString(11)); //CUST_ID_KEY
                pstmt.setString(4, _rs.getString(12)); //CUST_EMAIL
                pstmt.setString(5, _rs.getString(19)); //DATA_2 CLIENT_SMS
                pstmt.setString(6, _rs.getString(20)); //DATA_3 INSUR_INFO
                pstmt.setLong(7, _lResult_seq); //SEQ
            } else {
                // MHS_SEGMENT_T 으로 이관
                StringBuffer sbInsertSql = new StringBuffer("INSERT INTO MHS_SEGMENT_T ")
                .append("(MSEQ, MHS_C_TYPE, MHS_CR_DT, MHS_CR_TM, MHS_ECARE_NO, ECARE_NO,")
                .append("	MHS_KUMHO_ID, MHS_BR_CD, CUST_NAME, CUST_ID, CUST_ID_KEY, ")
                .append("	CUST_EMAIL, SEND_EMAIL, SEND_NAME, DAT_SCUR_MAIL_LEN, DAT_SCUR_MAIL_KEY, DAT_LEN, ")
                .append("	DATA_1, DATA_2, DATA_3, DATA_4, DATA_5, DATA_6, DATA_7, DATA_8, DATA_9, DATA_10 )")
                .append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,")
                .append(" ?,?,?,?,?,?,?,?,?,?)");

                pstmt = _con.prepareStatement(sbInsertSql.toString());

                // Copies all 27 selected columns into the same positions of MHS_SEGMENT_T. The
                // column lists of the two statements must stay aligned.
                pstmt.setString(1, _rs.getString(1)); //MSEQ
                pstmt.setString(2, _rs.getString(2)); //MHS_C_TYPE
                pstmt.setString(3, _rs.getString(3)); //MHS_CR_DT
                pstmt.setString(4, _rs.getString(4)); //MHS_CR_TM
                pstmt.setString(5, _rs.getString(5)); //MHS_ECARE_NO
                pstmt.setInt(6, _rs.getInt(6)); //ECARE_NO
                pstmt.setString(7, _rs.getString(7)); //MHS_KUMHO_ID
                pstmt.setString(8, _rs.getString(8)); //MHS_BR_CD
                pstmt.setString(9, _rs.getString(9)); //CUST_NAME
                pstmt.setString(10, _rs.getString(10)); //CUST_ID
                pstmt.setString(11, _rs.getString(11)); //CUST_ID_KEY
                pstmt.setString(12, _rs.getString(12)); //CUST_EMAIL
                pstmt.setString(13, _rs.getString(13)); //SEND_EMAIL
                pstmt.setString(14, _rs.getString(14)); //SEND_NAME
                pstmt.setInt(15, _rs.getInt(15)); //DAT_SCUR_MAIL_LEN
                pstmt.setString(16, _rs.getString(16)); //DAT_SCUR_MAIL_KEY
                pstmt.setInt(17, _rs.getInt(17)); //DAT_LEN
                pstmt.setString(18, _rs.getString(18)); //DATA_1
                pstmt.setString(19, _rs.getString(19)); //DATA_2
                pstmt.setString(20, _rs.getString(20)); //DATA_3
                pstmt.setString(21, _rs.getString(21)); //DATA_4
                pstmt.setString(22, _rs.getString(22)); //DATA_5
                pstmt.setString(23, _rs.getString(23)); //DATA_6
                pstmt.setString(24, _rs.getString(24)); //DATA_7
                pstmt.setString(25, _rs.getString(25)); //DATA_8
                pstmt.setString(26, _rs.getString(26)); //DATA_9
                pstmt.setString(27, _rs.getString(27)); //DATA_10
            }

            trace(pstmt.toString());
            iTmp = pstmt.executeUpdate();
            trace(" - insert result : " + iTmp);

            m_sPosition = "DEL_QUEUE";
            // Column 1 is MSEQ, the key used for the delete.
            deleteSendMailQueue(_con, _rs.getString(1));
            
            m_sPosition = "DEL_OK";
            // deleteSendMailQueue has already committed both the insert and the delete on this
            // connection. This second commit has nothing left to commit in that case.
            _con.commit();

        } catch (SQLException ex) {
            // Undoes any writes not yet committed. It runs for a failed insert, or after the
            // delete helper has already rolled back and rethrown.
            _con.rollback();
            m_sPosition = "UPDATE_ERR";
            logger.error(ex.toString(), ex);
            throw ex;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
            }
            pstmt = null;
            _con = null;
        }
    }

    /**
     * Deletes the MHS_SEGMENT row with the given MSEQ and commits. Any earlier uncommitted
     * statements on the same connection, such as the history insert, are committed together with
     * it. An SQLException rolls back and is rethrown.
     */
    public void deleteSendMailQueue(iConnection _con, String _svcCd) throws SQLException {
        iPreparedStatement pstmt = null;
        int iTmp = 0;

        try {
            String sDeleteSql = "DELETE FROM MHS_SEGMENT WHERE MSEQ= ?";
            pstmt = _con.prepareStatement(sDeleteSql);            

            pstmt.setString(1, _svcCd);

            trace(pstmt.toString());

            // A count of 0 is only traced. A missing MSEQ does not raise an error.
            iTmp = pstmt.executeUpdate();

            trace(" - delete result : " + iTmp);

            _con.commit();
        } catch (SQLException ex) {
            _con.rollback();

            logger.error(ex.toString(), ex);
            throw ex;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
            }
            pstmt = null;
            _con = null;
        }
    }

    //=============================== KUMHOLIFE END
    // ==================================

    private void setDate() {
        // Stamps the current time as the cycle date. run() calls it after each sleep that
        // completes.
        m_dDate = new Date();
    }

    private void printTime() {
        // Logs the cycle time, and only when tracing is on.
        trace("[KUMHO]RealtimeBatchTimer  : " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", m_dDate));
    }

    private void trace(String _s) {
        // When Config.isTrace() is false, the message string is still built by the caller but is
        // not logged.
        if (Config.isTrace()) {
            logger.info("[RealtimeBatchScheduler] " + _s);
        }
    }
}
