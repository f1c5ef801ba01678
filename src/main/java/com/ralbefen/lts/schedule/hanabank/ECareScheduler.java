/*
 * Runs database-driven send scheduling on its own thread: each time a moment is committed, it
 * finds the messages due at that minute, plus every message in test sending mode, and queues one
 * job per message on the job manager. The constructor checks the database name and builds the
 * matching schedule query once. commit records the moment and wakes the thread, and run then calls
 * inspect. inspect binds the date, time, weekday and month parts to the query, reads the handler
 * and template for each row through getHandlerTemplate, writes the pre-send state, and adds the
 * built Job. A failure on one row is logged and does not stop the rows after it.
 */
package com.ralbefen.lts.schedule.hanabank;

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

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class ECareScheduler extends Thread {
    static Logger logger = Logger.getLogger(ECareScheduler.class);

    /**
     * Monitor shared by commit and run; m_dDate, m_bPending and m_bRun are written while holding
     * it.
     */
    private Object          m_lock      = null;
    private JobManager      m_mgr       = null;
    /**
     * Moment of the latest commit; inspect derives every query parameter from it.
     */
    private Date            m_dDate     = null;
    private String          m_sDbServer = null;
    /**
     * True while the worker thread is inside inspect, false while it is waiting; commit only
     * notifies when this is false.
     */
    private boolean         m_bRun;
    /**
     * Set by commit and cleared by run once it accepts the request, so a commit that arrives
     * during an inspection is not lost but triggers one more pass.
     */
    private boolean         m_bPending;

    /**
     * Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so
     * slot 0 is a blank filler; for example Monday gives 2 and maps to "MON".
     */
    private static final String[] m_saWeek  = {"", "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
    /**
     * Indexed by Calendar.MONTH, which is zero-based, so January is 0 and December is 11.
     */
    private static final String[] m_saMonth = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

    /**
     * Built once in the constructor for the chosen database and reused by every inspect call with
     * 18 positional parameters.
     */
    private String m_sInspectQuery = null;

    /**
     * Accepts only the five exact, case-sensitive names listed below; any other value throws
     * before the query is built, so m_sInspectQuery is never null for a constructed scheduler.
     */
    public ECareScheduler(JobManager _mgr, String _sDbServer) throws Exception {
        m_mgr = _mgr;
        m_lock = new Object();
        if (_sDbServer.equals("ORACLE") || 
            _sDbServer.equals("MSSQL") ||
            _sDbServer.equals("DB2") || 
            _sDbServer.equals("SYBASE") || 
            _sDbServer.equals("INFORMIX"))
        {
            m_sDbServer = _sDbServer;
            m_sInspectQuery = getInspectQuery(m_sDbServer);
        }
        else {
            throw new Exception("invalid db.server '" + _sDbServer + "'");
        }
        logger.info("  hana ecare scheduler initialized");

        _mgr = null;
        _sDbServer = null;
    }

    /**
     * Nothing happens when m_lock is null. Several commits that arrive during one inspection
     * collapse into a single extra pass that uses the last date given.
     */
    public void commit(Date _dDate) {
        if (m_lock == null)
            return;

        synchronized (m_lock) {
            m_dDate = _dDate;
            m_bPending = true;
            // While inspect is running the thread is not waiting, so the pending flag alone is
            // enough; run sees it on its next loop before it waits again.
            if (!m_bRun) {
                m_lock.notify();
            }
        }

        _dDate = null;
    }

    @Override
    public void run() {
        // The thread never ends by itself; each pass waits for a pending commit, resets the flags
        // under the lock, and then inspects outside the lock so commit is not blocked during
        // database work.
        while (true) {
            synchronized (m_lock) {
                try {
                    m_bRun = false;
                    // The loop re-checks the flag after each wake-up, so spurious wake-ups go back
                    // to waiting.
                    while (!m_bPending) {
                        m_lock.wait();
                    }
                } catch (Exception e) {
                    logger.error(" ECareScheduler.run(): " + e.toString());
                }

                m_bPending = false;
                m_bRun = true;
            }
            inspect();
        }

    }

    /**
     * Queries the due schedules for m_dDate and turns each returned row into a queued Job. Errors
     * before or during the query are logged once with ids -1, and each row has its own try so a
     * bad row is skipped.
     */
    private void inspect() {
        Calendar     calDate         = null;
        String      sSendStartDt    = null;
        String      sSendStartTm    = null;
        String      sSendStartTmHHmm = null;

        iConnection       con1            = null;
        iConnection       con2            = null;
        iPreparedStatement pstmt1          = null;
        iResultSet         rs1             = null;

        try {
            calDate = new GregorianCalendar();
            calDate.setTime(m_dDate);

            sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);     // YYYYMMDD
            sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);          // HHMMSS
            // Only hour and minute are kept; for 09:30:15 the time string is "093015", which gives
            // "0930", and the bound pattern "0930%" matches any INVOKE_TM that starts with 0930.
            sSendStartTmHHmm = sSendStartTm.substring(0, 4);                        // HHMM

            con1 = Connector.getConnection();
            // A second connection carries the handler lookups and status writes, so con1 only
            // holds the result set that is being read.
            con2 = Connector.getConnection();

            pstmt1 = con1.prepareStatement(m_sInspectQuery);
            // Parameters 1–2 match one-off schedules (cycle 4) on the exact start date and invoke
            // minute.
            pstmt1.setString(1, sSendStartDt);
            pstmt1.setString(2, sSendStartTmHHmm + "%");
            // Parameters 3–7 match cycle 1: the date must lie in the send range, and the weekday
            // is bound twice so that WORKDAY items match only when it is neither SAT nor SUN,
            // while FULLDAY items match every day.
            pstmt1.setString(3, sSendStartDt);
            pstmt1.setString(4, sSendStartDt);
            pstmt1.setString(5, sSendStartTmHHmm + "%");
            pstmt1.setString(6, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
            pstmt1.setString(7, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
            // Parameters 8–11 match cycle 2 items whose CYCLEITEM equals the weekday name.
            pstmt1.setString(8, sSendStartDt);
            pstmt1.setString(9, sSendStartDt);
            pstmt1.setString(10, sSendStartTmHHmm + "%");
            pstmt1.setString(11, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
            // Parameters 12–18 match cycle 3 items whose CYCLEITEM equals the month name, and
            // which also match either the day of month or both the week-of-month number and the
            // weekday.
            pstmt1.setString(12, sSendStartDt);
            pstmt1.setString(13, sSendStartDt);
            pstmt1.setString(14, sSendStartTmHHmm + "%");
            pstmt1.setString(15, m_saMonth[calDate.get(Calendar.MONTH)]);
            pstmt1.setInt   (16, calDate.get(Calendar.DAY_OF_MONTH));
            pstmt1.setInt   (17, calDate.get(Calendar.WEEK_OF_MONTH));
            pstmt1.setString(18, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);

            rs1 = pstmt1.executeQuery();
            while (rs1.next()) {
                int     iEcareNo        = -1;
                String  sSegmentNo      = null;
                int     iSegmentNo      = -1;
                String  sEcareNm        = null;
                String  sUserId         = null;
                String  sSendingMode    = null;
                String  sEcareClass     = null;
                String  sChannelType    = null;
                String  sRetmailReceiver = null;
                String  sSenderNm       = null;
                String  sSenderEmail    = null;
                String  sSenderTel      = null;
                String  sReceiverNm     = null;
                String  sRetryCnt       = null;
                String  sReceiveConfirm = "Y";

                boolean bRealSend       = false;
                String[] saHT           = null;
                long    lResultSeq      = -1;
                Job     job             = null;

                try {
                    /*
                     * 1. PROPERTIES 정의
                     */
                    iEcareNo        = Integer.parseInt(rs1.getString2("ECARE_NO").trim());
                    // SEGMENT_NO is read as text first so that the error message can show the
                    // value that failed to parse.
                    sSegmentNo      = rs1.getString2("SEGMENT_NO").trim();
                    try {
                        iSegmentNo      = Integer.parseInt(sSegmentNo);
                    } catch (Exception e) {
                        throw new Exception("segment_no '" + sSegmentNo + "' is invalid (ecare_no=" + iEcareNo + ")");
                    }
                    sEcareNm        = rs1.getString2("ECARE_NM").trim();
                    sUserId         = rs1.getString2("USER_ID").trim();
                    sSendingMode    = rs1.getString2("SENDING_MODE").trim();
                    // Comparison ignores case, so "t" is also a test send.
                    if (sSendingMode.equalsIgnoreCase("T")) {
                        bRealSend = false;  // SendingMode 'T'면 테스트 발송임, 그 외 값이면 모두 실발송으로 간주
                    }
                    else {
                        bRealSend = true;
                    }
                    sEcareClass     = rs1.getString2("ECARE_CLASS").trim();
                    sChannelType    = rs1.getString2("CHANNEL_TYPE").trim();
                    sRetmailReceiver = rs1.getString2("RETMAIL_RECEIVER").trim();
                    sSenderNm       = rs1.getString2("SENDER_NM").trim();
                    sSenderEmail    = rs1.getString2("SENDER_EMAIL").trim();
                    sSenderTel      = rs1.getString2("SENDER_TEL").trim();
                    sReceiverNm     = rs1.getString2("RECEIVER_NM").trim();
                    sRetryCnt       = rs1.getString2("RETRY_CNT").trim();
                    // The CAMPAIGN_TYPE column supplies the receive-confirm value; the default "Y"
                    // is only kept if reading the column throws.
                    sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();

                    logger.info(" - [EcareScheduler] EcareNo : " + iEcareNo);
                    logger.info(" - [EcareScheduler] SegmentNo : " + iSegmentNo);
                    logger.info(" - [EcareScheduler] EcareName : " + sEcareNm);
                    logger.info(" - [EcareScheduler] UserId : " + sUserId);
                    logger.info(" - [EcareScheduler] SendingMode : " + (bRealSend?"R":"T"));
                    logger.info(" - [EcareScheduler] EcareClass : " + sEcareClass);
                    logger.info(" - [EcareScheduler] ChannelType : " + sChannelType);
                    logger.info(" - [EcareScheduler] RetmailReceiver : " + sRetmailReceiver);
                    logger.info(" - [EcareScheduler] SenderNm : " + sSenderNm);
                    logger.info(" - [EcareScheduler] SenderEmail : " + sSenderEmail);
                    logger.info(" - [EcareScheduler] SenderTel : " + sSenderTel);
                    logger.info(" - [EcareScheduler] ReceiverNm : " + sReceiverNm);
                    logger.info(" - [EcareScheduler] RetryCnt : " + sRetryCnt);
                    logger.info(" - [EcareScheduler] ReceiveConfirm : " + sReceiveConfirm);

                    /*
                     * 2. 발송에 필요한 핸들러, 템플릿 조회
                     */
                    saHT = getHandlerTemplate(con2, iEcareNo);
                    // A null result means no joined handler and template row exists for this
                    // ECARE_NO, so no job can be built.
                    if (saHT == null) {
                        if (!bRealSend) {
                            // Sending Model 이 테스트 모드에서의 처리
                            // Handler 없으면 무조건 'P' update
                            Util.updateNVECAREMSGPause(con2, iEcareNo);
                        }
                        // Throwing here sends the row to the per-row catch, which logs it as a
                        // failed schedule selection.
                        throw new Exception("handler or template not exist (ecare_no=" + iEcareNo + ")");
                    }

                    /*
                     * 3. 사전처리. RESULT_SEQ 생성, 상태값 변경 등
                     */
                    lResultSeq = Util.getResultSeq();

                    // run time log 기록
                    if (bRealSend) {
                        // Real sends record a send-result row keyed by the new result sequence and
                        // the inspection date and time; test sends only update the message row.
                        Util.insertIntoNVECARESENDRESULT(con2, iEcareNo, lResultSeq, 
                            sSendStartDt, sSendStartTm);
                    }
                    else {
                        Util.updateNVECAREMSGReal(con2, iEcareNo);
                    }

                    /*
                     * 4. JOB 생성
                     */
                    job = new Job(iEcareNo, lResultSeq, "S", "EC", (bRealSend?"R":"T"));
                    job.setSegmentNo(iSegmentNo);
                    job.setName(sEcareNm);
                    job.setUserId(sUserId);
                    // Any class other than "A" (ignoring case) becomes "I".
                    job.setJobClass((sEcareClass.equalsIgnoreCase("A") ? "A" : "I"));
                    // Any channel other than "S" (ignoring case) becomes "M".
                    job.setChannelType((sChannelType.equalsIgnoreCase("S") ? "S" : "M"));
                    // saHT[0] holds the handler source (APPSOURCE) and saHT[1] holds the template.
                    job.setHandler(saHT[0]);
                    job.setTemplate(saHT[1]);
                    /* job argument */
                    job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
                    job.setArg("_SENDER_NM", sSenderNm);
                    job.setArg("_SENDER_EMAIL", sSenderEmail);
                    job.setArg("_SENDER_TEL", sSenderTel);  
                    job.setArg("_RECEIVER_NM", sReceiverNm);
                    job.setArg("_RETRY_CNT", sRetryCnt);
                    job.setArg("_RECE_CON", sReceiveConfirm);

                    /*
                     * 5. 생성된 JOB을 JobManager 큐에 입력
                     */
                    m_mgr.addJob(job);

                    logger.info(" - job added.. (TID=" + job.getTid() + ")");

                } catch (Exception e) {
                    // sSendingMode is still null when the row failed before SENDING_MODE was read;
                    // the mode is then logged as null rather than guessed.
                    String sSendMode = null;

                    if (sSendingMode != null) {
                        if (bRealSend) {
                            sSendMode = "R";
                        } else {
                            sSendMode = "T";
                        }
                    }

                    // iEcareNo stays -1 if ECARE_NO could not be parsed, and lResultSeq stays -1
                    // if the failure came before a sequence was taken, so log entries can carry
                    // these markers.
                    Log.logJob(iEcareNo, lResultSeq, "S", "EC", sSendMode, sEcareClass, sChannelType,
                             null, null, null, null, "FAIL", "SELECT_SCHEDULE", sEcareNm, null, null);
                    
                    Log.logErr(iEcareNo, lResultSeq, "S", "EC", sSendMode, sEcareClass, sChannelType,
                             sEcareNm, null, e, 3);
                    sSendMode = null;
                }
                finally {
                    sSegmentNo      = null;
                    sEcareNm        = null;
                    sUserId         = null;
                    sSendingMode    = null;
                    sEcareClass     = null;
                    sChannelType    = null;
                    sRetmailReceiver = null;
                    sSenderNm       = null;
                    sSenderEmail    = null;
                    sSenderTel      = null;
                    sReceiverNm     = null;
                    sRetryCnt       = null;
                    saHT            = null;
                    job             = null;
                }
            }
        } catch (Exception e) {
            Log.logErr(-1, -1, "S", "EC", null, null, null, null, null, e, 3);
        }
        finally {
            // Each close sits in its own try so that a failing close cannot stop the later ones
            // and both pooled connections are always handed back.
            try { if (rs1 != null)   rs1.close();   } catch (Exception ex) { }
            try { if (pstmt1 != null) pstmt1.close(); } catch (Exception ex) { }
            try { if (con1 != null) Connector.freeConnection(con1); } catch (Exception ex) { }
            try { if (con2 != null) Connector.freeConnection(con2); } catch (Exception ex) { }

            rs1 = null;
            pstmt1 = null;
            con1 = null;
            con2 = null;
            calDate = null;

            sSendStartDt = null;
            sSendStartTm = null;
            sSendStartTmHHmm = null;
        }
    }

    /**
     * Returns {handler source, template} from the first joined row for the given ECARE_NO, or null
     * when there is no row; only the first row is read. The caller owns the connection, and only
     * the statements and result set opened here are closed.
     */
    private String[] getHandlerTemplate(iConnection _con, int _iEcareNo) throws SQLException {
        iPreparedStatement pstmt  = null;
        iStatement         stmt   = null;
        iResultSet         rs     = null;
        String[]         saHT   = null;

        try {
            saHT = new String[2];

            // The name check ignores case here, although the constructor only accepts the exact
            // upper-case names.
            if (m_sDbServer.equalsIgnoreCase("SYBASE")) {
                stmt = _con.createStatement();
                // Sybase limits the size of text values returned by a query unless textsize is
                // raised, so it is set for this connection before the large APPSOURCE and TEMPLATE
                // columns are read.
                stmt.execute("set textsize 2000000");
                // The id is an int, so appending it straight into the SQL text can only add digits
                // and an optional sign.
                rs = stmt.executeQuery("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=" + _iEcareNo);
                if (rs.next()) {
                    saHT[0] = rs.getString2(1).trim();
                    saHT[1] = rs.getString2(2).trim();
                }
                else {
                    return null;
                }
            }
            else {
                pstmt = _con.prepareStatement("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=?");
                pstmt.setInt(1, _iEcareNo);
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    // In AsciiStream mode the long columns are read as streams and a null column
                    // becomes an empty string, so callers always get two non-null entries in this
                    // branch.
                    if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
                        saHT[0] = rs.getLongString(1, "AsciiStream");
                        if (saHT[0] == null) {
                            saHT[0] = new String("");
                        }
                        saHT[1] = rs.getLongString(2, "AsciiStream");
                        if (saHT[1] == null) {
                            saHT[1] = new String("");
                        }
                    }
                    else {
                        saHT[0] = rs.getString2(1).trim();
                        saHT[1] = rs.getString2(2).trim();
                    }
                }
                else {
                    return null;
                }
            }
        } finally {
            try { if (rs != null) rs.close(); } catch (Exception e) {}
            try { if (pstmt != null) pstmt.close(); } catch (Exception e) {}
            try { if (stmt != null) stmt.close(); } catch (Exception e) {}

            rs = null;
            pstmt = null;
            stmt = null;
            _con = null;
        }

        return saHT;
    }


    /**
     * Both variants select the same fourteen columns and use the same 18 placeholders in the same
     * order, so inspect binds the same way for every database. Names other than the five accepted
     * ones give null.
     */
    private String getInspectQuery(String _sDbServer) {
        StringBuffer    sb = null;
        try {
            sb = new StringBuffer();
            // 현재 일시의 스케줄에 해당하는 메시지와 테스트 발송 메시지를 함께 조회
            if (_sDbServer.equals("ORACLE") || _sDbServer.equals("MSSQL") || _sDbServer.equals("DB2")) {
                sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE from NVECAREMSG XX, ");
                sb.append(" (select distinct A.ECMSCHEDULE_NO ESCHE from NVECMSCHEDULE A, NVCYCLEITEM B ");
                sb.append("  where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO and ");
                sb.append("  ((CYCLE_CD='4' and SENDSTART_DT=? and INVOKE_TM like ? ) or ");
                sb.append("   (CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_TM like ? and ");
                // CHECK_YN = 'Y' marks a cycle item as selected; unchecked items never match.
                sb.append("    ((B.CYCLEITEM='FULLDAY' and CHECK_YN = 'Y') or ");
                sb.append("     (B.CYCLEITEM='WORKDAY' and CHECK_YN = 'Y' and 'SAT'<>? and 'SUN'<>?) ");
                sb.append("    ) ) or ");
                sb.append("   (CYCLE_CD='2' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");
                sb.append("    B.CYCLEITEM=? and B.CHECK_YN='Y') or ");
                sb.append("   ((CYCLE_CD='3' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");
                sb.append("     B.CYCLEITEM=? and B.CHECK_YN='Y') and ");
                // DAY is compared to the day of month, and SCHE_WEEKNUMBER with WEEKDAY are
                // compared to the week of month and day name.
                sb.append("    (DAY=? or (SCHE_WEEKNUMBER=? and WEEKDAY=?)) ) ");
                sb.append("  )");
                sb.append(" ) YY ");
                sb.append("where XX.ECMSCHEDULE_NO = YY.ESCHE and XX.ECARE_STS<>'I' and (XX.ECARE_STS is null or XX.ECARE_STS<>'P' )");
                sb.append("union ");
                sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE from NVECAREMSG AA ");
                // Test-mode rows have no schedule, date or status condition, so they are returned
                // on every inspection.
                sb.append("where AA.SENDING_MODE='T'");
            }
            else if (_sDbServer.equals("SYBASE") || _sDbServer.equals("INFORMIX")) {
                // This variant reaches the same result without a derived table: a single select
                // with OR keeps test-mode rows and filters scheduled rows by status and an IN
                // subquery over the matching schedule numbers.
                sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE from NVECAREMSG XX ");
                sb.append("where XX.SENDING_MODE='T' OR ");
                // The null check comes first because a comparison with a null ECARE_STS is not
                // true, so a null status would otherwise exclude the row.
                sb.append(" ( (XX.ECARE_STS is null or XX.ECARE_STS<>'P' ) and XX.ECARE_STS<>'I' and  XX.ECMSCHEDULE_NO in ");
                sb.append("  (select distinct A.ECMSCHEDULE_NO from NVECMSCHEDULE A, NVCYCLEITEM B ");
                sb.append("   where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO and ");
                sb.append("   ((CYCLE_CD='4' and SENDSTART_DT=? and INVOKE_TM like ? ) or ");
                sb.append("    (CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_TM like ? and ");
                sb.append("     ((B.CYCLEITEM='FULLDAY' and CHECK_YN = 'Y') or ");
                sb.append("      (B.CYCLEITEM='WORKDAY' and CHECK_YN = 'Y' and 'SAT'<>? and 'SUN'<>?) ");
                sb.append("     ) ) or ");
                sb.append("    (CYCLE_CD='2' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");
                sb.append("     B.CYCLEITEM=? and B.CHECK_YN='Y') or ");
                sb.append("    ((CYCLE_CD='3' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");
                sb.append("      B.CYCLEITEM=? and B.CHECK_YN='Y') and ");
                sb.append("     (DAY=? or (SCHE_WEEKNUMBER=? and WEEKDAY=?)) ) ");
                sb.append("   )");
                sb.append("  )");
                sb.append(" )");
            }
            else return null;

            return sb.toString();

        } finally {
            sb = null;
            _sDbServer = null;
        }
    }
}
