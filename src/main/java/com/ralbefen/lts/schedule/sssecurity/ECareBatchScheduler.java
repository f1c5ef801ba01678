/*
 * Runs a worker thread that, each time commit supplies a time, finds the ecare messages whose
 * schedules fall due in that minute, builds a Job for each one and hands it to the JobManager.
 * commit and run share m_lock, m_dDate, m_bPending and m_bRun: commit records the time and wakes
 * the worker, and run waits for a request, clears the flag and calls inspect. inspect runs the
 * server-specific query built once in the constructor and looks up each message's handler and
 * template. It records a send result or status update before queueing each job, and for interface
 * jobs it first claims today's rows in UMS_SVC_BATCH_INFO through checkJob. A failure on one
 * message is logged, and the remaining rows are still processed.
 */
package com.ralbefen.lts.schedule.sssecurity;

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
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Worker thread that stays idle until commit hands it a time, then runs one inspection pass per
 * request.
 */
public class ECareBatchScheduler extends Thread {
    static Logger logger = Logger.getLogger(ECareBatchScheduler.class);

    /**
     * Monitor shared by commit and run; it guards m_dDate, m_bPending and m_bRun, and the worker
     * waits on it between passes.
     */
    private Object m_lock = null;
    private JobManager m_mgr = null;
    /**
     * Time to inspect, written by commit and read by inspect after the lock is released; a second
     * commit before inspect reads it replaces the first value.
     */
    private java.util.Date m_dDate = null;
    private String m_sDbServer = null;
    /**
     * True while the worker is outside the wait loop running inspect; commit then skips notify,
     * because the pending flag alone makes the next loop start a pass at once.
     */
    private boolean m_bRun;
    /**
     * Set by commit and cleared by run when it takes the request, so several commits during one
     * inspect pass lead to a single further pass, using the latest time.
     */
    private boolean m_bPending;
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, so slot 0
     * is never read; for example value 2 gives "MON".
     */
    private static final String m_saWeek[] = {
        "","SUN","MON","TUE","WED","THU","FRI","SAT"};
    /**
     * Indexed by Calendar.MONTH, which starts at 0 for January, so no empty leading slot is needed
     * here.
     */
    private static final String m_saMonth[] = {
        "JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"};
    /**
     * Built once for the chosen server and reused by every inspect pass, which binds 18 parameters
     * into it.
     */
    private String m_sInspectQuery = null;

    /**
     * Accepts only the five exact upper-case server names and throws for anything else, so
     * getInspectQuery is never called with a name it has no branch for.
     */
    public ECareBatchScheduler(JobManager _mgr, String _sDbServer) throws Exception {
        m_mgr = _mgr;
        m_lock = new Object();

        if (!_sDbServer.equals("ORACLE") && !_sDbServer.equals("MSSQL") && !_sDbServer.equals("DB2") &&
        !_sDbServer.equals("SYBASE") && !_sDbServer.equals("INFORMIX")) {
            throw new Exception("invalid db.server '" + _sDbServer + "'");
        }
        m_sDbServer = _sDbServer;

        m_sInspectQuery = getInspectQuery(m_sDbServer);
        logger.info("  ecare scheduler initialized");

        _mgr = null;
        _sDbServer = null;
    }

    /**
     * Queues an inspection for the given time; it only records state under the lock and never runs
     * inspect itself.
     */
    public void commit(java.util.Date _dDate) {
        if (m_lock == null)
            return;
        synchronized (m_lock) {
            m_dDate = _dDate;
            m_bPending = true;
            // Notify is needed only when the worker is parked in wait; while m_bRun is true the
            // worker is inside inspect and will see m_bPending on its next loop.
            if (!m_bRun)
                m_lock.notify();
        }
        _dDate = null;
    }

    /**
     * Uses the history table as a claim: inserting the (ecare number, invoke time) pair either
     * succeeds, giving false, or throws, giving true. Any failure counts as a duplicate, not only
     * a repeated key, for example a failed connection.
     */
    public boolean isDuplicate(int iEcareNo, String sInvokeTime) {
        iConnection con1 = null;
        iPreparedStatement pstmt1 = null;

        try {
            con1 = Connector.getConnection();
            pstmt1 = con1.prepareStatement("INSERT INTO NVECAREINVOKEHISTORY(ECARE_NO, INVOKE_TIME) VALUES(?,?)");
            pstmt1.setInt(1, iEcareNo);
            pstmt1.setString(2, sInvokeTime);
            trace(pstmt1.toString());
            pstmt1.executeUpdate();
        } catch (Exception ex) {
            logger.error(ex.toString());
            return true;
        } finally {
            try { if (pstmt1 != null) pstmt1.close(); } catch (Exception e) {}
            // The connection goes back to the pool whether the insert succeeded or not.
            try { if (con1 != null) Connector.freeConnection(con1); } catch (Exception e) {}
            pstmt1 = null; 
        }

        return false;
    }

    /**
     * Loops one pass per request until the mode check after a pass ends the thread.
     */
    public void run() {
        while (true)
        {
            // m_lock 객체를 가지고 있으면서 wait() => 타 쓰레드는 m_lock 을 획득할 수 없는 상태
            synchronized (m_lock) {
                m_bRun = false;
                try {
                    // The flag is checked again after every wake-up, so a spurious wake-up starts
                    // no pass, and a commit made before the first wait is not lost.
                    while (!m_bPending) {
                        m_lock.wait(); // 획득한 m_lock 객체를 내어놓고 wait() 
                    }
                } catch (Exception e) {
                    logger.error(" ECareScheduler.run(): " + e.toString());
                }
                m_bPending = false;
                m_bRun = true;
            }
            // inspect runs outside the lock, so commit can record the next time meanwhile without
            // blocking.
            inspect();
            // After a pass the thread stops only when the node is neither active nor running the
            // standby scheduler; otherwise it returns to waiting.
            if (!Config.isActiveMode() && !Config.getStandbySchedulerStarted())
                break;
        }

        logger.info(" - ECareScheduler Stop...");
    }

    /**
     * Selects the messages due at m_dDate, builds and queues a job for each, and logs failures per
     * row without stopping the pass.
     */
    private void inspect() {
    	Calendar calDate = null;
        String sSendStartDt = null;
        String sSendStartTm = null;
        String sSendStartTmHHmm = null;
        iConnection con1 = null;
        iConnection con2 = null;
        iPreparedStatement pstmt1 = null;
        iResultSet rs1 = null;
        
        try {
        	calDate = new GregorianCalendar();
        	calDate.setTime(this.m_dDate);
            sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
            sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
            // Worked example: a time of 09:30:15 gives "093015" here and the prefix "0930", which
            // is bound below as the LIKE pattern "0930%" so any INVOKE_TM stored within that
            // minute matches.
            sSendStartTmHHmm = sSendStartTm.substring(0, 4);

            // Two connections are used: con1 holds the open schedule cursor while con2 serves the
            // per-row lookups and writes.
            con1 = Connector.getConnection();
            con2 = Connector.getConnection();

            //트랜젝션 대상 스케줄을 검색한다.
            pstmt1 = con1.prepareStatement(m_sInspectQuery);
            // Parameters follow the markers in getInspectQuery: 1-2 for CYCLE_CD 4, matched on
            // today's date and minute; 3-7 for CYCLE_CD 1, where the weekday is bound twice so
            // WORKDAY items are skipped on SAT and SUN; 8-11 for CYCLE_CD 2, whose cycle item must
            // equal today's weekday; 12-18 for CYCLE_CD 3, matched on month abbreviation plus
            // either day of month or week number and weekday.
            pstmt1.setString(1, sSendStartDt);
            pstmt1.setString(2, sSendStartTmHHmm+"%");
            pstmt1.setString(3, sSendStartDt);
            pstmt1.setString(4, sSendStartDt);
            pstmt1.setString(5, sSendStartTmHHmm+"%");
            pstmt1.setString(6, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
            pstmt1.setString(7, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
            pstmt1.setString(8, sSendStartDt);
            pstmt1.setString(9, sSendStartDt);
            pstmt1.setString(10, sSendStartTmHHmm+"%");
            pstmt1.setString(11, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
            pstmt1.setString(12, sSendStartDt);
            pstmt1.setString(13, sSendStartDt);
            pstmt1.setString(14, sSendStartTmHHmm+"%");
            pstmt1.setString(15, m_saMonth[calDate.get(Calendar.MONTH)]);
            pstmt1.setInt(16, calDate.get(Calendar.DAY_OF_MONTH));
            // WEEK_OF_MONTH depends on the Calendar's first-day-of-week and minimal-days settings,
            // which come from the default locale, so the number compared with SCHE_WEEKNUMBER
            // follows that locale.
            pstmt1.setInt(17, calDate.get(Calendar.WEEK_OF_MONTH));
            pstmt1.setString(18, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
            
            trace(pstmt1.toString());
            rs1 = pstmt1.executeQuery();
            
            // Each row has its own try block, so a bad row is logged as FAIL and the loop carries
            // on with the next one.
            while (rs1.next()) {
                int iEcareNo=-1;
                String sSegmentNo = null;
                int iSegmentNo=-1;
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
                String sReceiveConfirm = "Y";
                String sServiceCd = null;
                boolean bRealSend = false;
                String saHT[] = null;
                long lResultSeq=-1L;
                boolean bInterface=false;
                Job job = null;

                try {
                    // -- 필수 항목 --	
                    iEcareNo = Integer.parseInt(rs1.getString2("ECARE_NO").trim());
                    sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
                    try { iSegmentNo = Integer.parseInt(sSegmentNo); }
                    catch (Exception ex) {throw new Exception("segment_no '" + sSegmentNo + "' is invalid (ecare_no=" + iEcareNo + ")");}

                    sEcareNm = rs1.getString2("ECARE_NM").trim();
                    sUserId = rs1.getString2("USER_ID").trim();
                    sSendingMode = rs1.getString2("SENDING_MODE").trim();
                    // Only "T", in either case, means test sending; any other value, including an
                    // empty one, is treated as real sending.
                    if (sSendingMode.equalsIgnoreCase("T")) bRealSend = false;
                    else bRealSend = true;
                    sEcareClass = rs1.getString2("ECARE_CLASS").trim();
                    sChannelType = rs1.getString2("CHANNEL_TYPE").trim();

                    // -- 선택 항목 --
                    sRetmailReceiver = rs1.getString2("RETMAIL_RECEIVER").trim();
                    sSenderNm = rs1.getString2("SENDER_NM").trim();
                    sSenderEmail = rs1.getString2("SENDER_EMAIL").trim();
                    sSenderTel = rs1.getString2("SENDER_TEL").trim();
                    sReceiverNm = rs1.getString2("RECEIVER_NM").trim();
                    sRetryCnt = rs1.getString2("RETRY_CNT").trim();
//                  -- 기본값 --
                    sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();
                    sServiceCd = rs1.getString2("SERVICE_CD").trim();
                    
                    logger.info(" - [EcareScheduler] EcareNo : " + iEcareNo);
                    logger.info(" - [EcareScheduler] SegmentNo : " + iSegmentNo);
                    logger.info(" - [EcareScheduler] EcareName : " + sEcareNm);
                    logger.info(" - [EcareScheduler] UserId : " + sUserId);
                    logger.info(" - [EcareScheduler] SendingMode : " + (bRealSend ? "R":"T"));
                    logger.info(" - [EcareScheduler] EcareClass : " + sEcareClass);
                    logger.info(" - [EcareScheduler] ChannelType : " + sChannelType);
                    logger.info(" - [EcareScheduler] RetmailReceiver : " + sRetmailReceiver);
                    logger.info(" - [EcareScheduler] SenderNm : " + sSenderNm);
                    logger.info(" - [EcareScheduler] SenderEmail : " + sSenderEmail);
                    logger.info(" - [EcareScheduler] SenderTel : " + sSenderTel);
                    logger.info(" - [EcareScheduler] ReceiverNm : " + sReceiverNm);
                    logger.info(" - [EcareScheduler] RetryCnt : " + sRetryCnt);
                    logger.info(" - [EcareScheduler] ReceiveConfirm : " + sReceiveConfirm);
                    logger.info(" - [EcareScheduler] ServiceCd : " + sServiceCd);

                    // Without both a handler and a template no job is built; the exception below
                    // sends the row to the failure log.
                    saHT = getHandlerTemplate(con2, iEcareNo);
                    if (saHT == null) {
                        if (!bRealSend) Util.updateNVECAREMSGPause(con2,iEcareNo);	// stage DB에만 현황 반영시킨다.
                        throw new Exception("handler or template not exist (ecare_no=" + iEcareNo + ")");
                    }

                    // The result sequence is taken only after the lookup succeeded, so an earlier
                    // failure is logged with -1.
                    lResultSeq = Util.getResultSeq();

                    job = new Job(iEcareNo, lResultSeq, "S", "EC", (bRealSend ? "R":"T"));
                    job.setSegmentNo(iSegmentNo);
                    job.setName(sEcareNm);
                    job.setUserId(sUserId);
                    // Any class other than "A" or "a" becomes "I".
                    job.setJobClass(sEcareClass.equalsIgnoreCase("A") ? "A":"I");
                    // S, F and T in either case become their upper-case letter; anything else, for
                    // example "E" or an empty value, becomes "M".
                    job.setChannelType(sChannelType.equalsIgnoreCase("S")?"S":sChannelType.equalsIgnoreCase("F")?"F":sChannelType.equalsIgnoreCase("T")?"T":"M");
                    job.setHandler(saHT[0]);
                    job.setTemplate(saHT[1]);

                    // While interface mode is on, every job is marked as an interface job; the
                    // per-ecare flag is only written to the log.
                    if (Config.useInterfaceMode()) {
                    	logger.info(" Config.getInterfaceFlag(iEcareNo) :" + Config.getInterfaceFlag(iEcareNo));
                    	bInterface = true;
                        job.setInterface(bInterface);
                    }

                    job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
                    job.setArg("_SENDER_NM", sSenderNm);
                    job.setArg("_SENDER_EMAIL", sSenderEmail);
                    job.setArg("_SENDER_TEL", sSenderTel);
                    job.setArg("_RECEIVER_NM", sReceiverNm);
                    job.setArg("_RETRY_CNT", sRetryCnt);
                    job.setArg("_RECE_CON", sReceiveConfirm);
                    job.setArg("_SERVICE_CD", sServiceCd);
                    
                    // Interface jobs pass through checkJob first, which claims today's batch rows
                    // and sets the message key; the job is recorded and queued only when it
                    // returns true.
                    if(job.getInterface()) {
                    	if (checkJob(job)) {
                    		// The send-result row or status update is written before addJob, so it
                    		// already exists when the manager takes the job.
                    		if (bRealSend) Util.insertIntoNVECARESENDRESULT(con2, iEcareNo, lResultSeq, sSendStartDt, sSendStartTm);
                    		else Util.updateNVECAREMSGReal(con2, iEcareNo);	// stage DB에만 현황 반영시킨다.
                    		m_mgr.addJob(job);
                    		logger.info(" - msg job added.. (TID=" + job.getTid() + ")");
                    	}
                    	else {
                    		logger.info(" - [ECareScheduler] invalid job...");
                    	}
                    } else {
                    	if (bRealSend) Util.insertIntoNVECARESENDRESULT(con2, iEcareNo, lResultSeq, sSendStartDt, sSendStartTm);
                    	else Util.updateNVECAREMSGReal(con2, iEcareNo);	// stage DB에만 현황 반영시킨다.
                    	m_mgr.addJob(job);
                    	logger.info(" - job added... (TID=" + job.getTid() + ")");
                    }
                } catch (Exception e) {
                    // sSendMode stays null when the failure came before SENDING_MODE was read, and
                    // lResultSeq is still -1 when it came before a sequence was taken.
                    String sSendMode = null;
                    if (sSendingMode != null) {
                        if (bRealSend) sSendMode = "R";
                        else sSendMode = "T";   
                    }
                    Log.logJob(iEcareNo, lResultSeq, "S", "EC", sSendMode, sEcareClass, sChannelType, null, null, null, null, "FAIL", "SELECT_SCHEDULE", sEcareNm, null, null);
                    Log.logErr(iEcareNo, lResultSeq, "S", "EC", sSendMode, sEcareClass, sChannelType, sEcareNm, null, e, 3);
                    sSendMode = null;
                } finally {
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
        } catch (Exception e) {
            // Reached when a failure happens outside the per-row handling, such as getting a
            // connection or running the query; the pass ends and is logged with ecare number -1.
            Log.logErr(-1, -1L, "S", "EC", null, null, null, null, null, e, 3);
        } finally {
            // The cursor and statement are closed before both connections return to the pool.
            try { if (rs1 != null) rs1.close(); } catch (Exception e) {}
            try { if (pstmt1 != null) pstmt1.close(); } catch (Exception e) {}
            try { if (con1 != null) Connector.freeConnection(con1); } catch (Exception e) {}
            try { if (con2 != null) Connector.freeConnection(con2); } catch (Exception e) {}
            rs1 = null;
            pstmt1 = null;
            calDate = null;
            sSendStartDt = null;
            sSendStartTm = null;
            sSendStartTmHHmm = null;
        }
    }
    
    /**
     * Returns {handler source, template} for one ecare number from the first joined row, or null
     * when the join yields no row for it.
     */
    private String[] getHandlerTemplate(iConnection _con, int _iEcareNo) throws SQLException {
        iPreparedStatement pstmt = null;
        iStatement stmt = null;
        iResultSet rs = null;
        String[] saHT = null;

        try {
            saHT = new String[2];
            // On Sybase the text size is raised first so long text columns are read past the
            // driver's default limit; the ecare number is an int joined into the SQL, followed by
            // the configured option suffix.
            if (m_sDbServer.equalsIgnoreCase("SYBASE")) {
                stmt = _con.createStatement();
                stmt.execute("set textsize 2000000");
                rs = stmt.executeQuery("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B " +
                "where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO="+_iEcareNo+Config.getSqlOption0());
                if (rs.next() == false) return null;

                saHT[0] = rs.getString2(1).trim();
                saHT[1] = rs.getString2(2).trim();
            } else {
                pstmt = _con.prepareStatement("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=?");
                pstmt.setInt(1, _iEcareNo);
                rs = pstmt.executeQuery();
                if (rs.next() == false) return null;

                // With AsciiStream configured, long columns are read as streams and a null becomes
                // "" rather than null; the other branch trims plain string values.
                if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
                    saHT[0] = rs.getLongString(1,"AsciiStream");
                    if (saHT[0] == null)
                        saHT[0] = new String("");
                    saHT[1] = rs.getLongString(2,"AsciiStream");
                    if (saHT[1] == null)
                        saHT[1] = new String("");
                } else {
                    saHT[0] = rs.getString2(1).trim();
                    saHT[1] = rs.getString2(2).trim();
                }
            }
            return saHT;
        } finally {
            try { if (rs != null) rs.close(); } catch (Exception e) {}
            try { if (pstmt != null) pstmt.close(); } catch (Exception e) {}
            try { if (stmt != null) stmt.close(); } catch (Exception e) {}
            rs = null;
            pstmt = null;
            stmt = null;
            // Clearing saHT here does not change what the caller receives, because the return
            // value was already evaluated before finally runs.
            saHT = null;
            _con = null;
        }
    }

    /**
     * Builds the due-schedule query; both branches hold the same SQL text, and only Sybase gets
     * the getSqlOption0 suffix.
     */
    private String getInspectQuery(String _sDbServer) {
        StringBuffer sb = null;

        try {
            sb = new StringBuffer();
            // The first part joins messages to the distinct schedule numbers due now and keeps
            // only messages with a group and a non-null ECARE_STS other than 'I' and 'P', since a
            // null status fails the <>'I' test. The second part adds every test-mode message whose
            // schedule cycle code is neither 5 nor 6, with no date or time condition. UNION drops
            // rows found by both parts.
            if (_sDbServer.equals("ORACLE")||_sDbServer.equals("MSSQL")||_sDbServer.equals("DB2")) {
                sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,SERVICE_CD from NVECAREMSG XX, ");
                sb.append(" (select distinct A.ECMSCHEDULE_NO ESCHE from NVECMSCHEDULE A, NVCYCLEITEM B ");
                sb.append("  where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO and ");
                sb.append("  ((CYCLE_CD='4' and SENDSTART_DT=? and INVOKE_TM like ? ) or ");//	1, 2
                sb.append("   (CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_TM like ? and ");//	(3, 4, 5)
                sb.append("    ((B.CYCLEITEM='FULLDAY' and CHECK_YN = 'Y') or ");
                sb.append("     (B.CYCLEITEM='WORKDAY' and CHECK_YN = 'Y' and 'SAT'<>? and 'SUN'<>?) ");//	(6, 7)
                sb.append("    ) ) or ");
                sb.append("   (CYCLE_CD='2' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");//	(8, 9, 10)
                sb.append("    B.CYCLEITEM=? and B.CHECK_YN='Y') or ");// 11
                sb.append("   ((CYCLE_CD='3' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");// 12, 13, 14
                sb.append("     B.CYCLEITEM=? and B.CHECK_YN='Y') and ");//	15
                sb.append("    (DAY=? or (SCHE_WEEKNUMBER=? and WEEKDAY=?)) ) ");//	16, 17, 18
                sb.append("  )");
                sb.append(" ) YY ");
                sb.append("where XX.ECMSCHEDULE_NO = YY.ESCHE and XX.ECARE_STS<>'I' and (XX.ECARE_STS is null or XX.ECARE_STS<>'P' )");
                sb.append(" and ECAREGRP_NO is not null ");
                sb.append(" union ");
                sb.append(" select AA.ECARE_NO,AA.SEGMENT_NO,AA.ECARE_NM,AA.USER_ID,AA.SENDING_MODE,AA.ECARE_CLASS,AA.CHANNEL_TYPE,AA.RETMAIL_RECEIVER,AA.SENDER_NM,AA.SENDER_EMAIL,AA.SENDER_TEL,AA.RECEIVER_NM,AA.RETRY_CNT,AA.CAMPAIGN_TYPE,SERVICE_CD  ");
                sb.append(" from NVECAREMSG AA , NVECMSCHEDULE BB ");
                sb.append(" where AA.ECMSCHEDULE_NO = BB.ECMSCHEDULE_NO AND BB.CYCLE_CD<>'5' AND BB.CYCLE_CD<>'6' AND AA.SENDING_MODE='T' AND ECAREGRP_NO is not null ");
            } else if (_sDbServer.equals("SYBASE")||_sDbServer.equals("INFORMIX")) {
                sb.append("select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE,RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE,SERVICE_CD from NVECAREMSG XX, ");
                sb.append(" (select distinct A.ECMSCHEDULE_NO ESCHE from NVECMSCHEDULE A, NVCYCLEITEM B ");
                sb.append("  where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO and ");
                sb.append("  ((CYCLE_CD='4' and SENDSTART_DT=? and INVOKE_TM like ? ) or ");//	1, 2
                sb.append("   (CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ? and INVOKE_TM like ? and ");//	(3, 4, 5)
                sb.append("    ((B.CYCLEITEM='FULLDAY' and CHECK_YN = 'Y') or ");
                sb.append("     (B.CYCLEITEM='WORKDAY' and CHECK_YN = 'Y' and 'SAT'<>? and 'SUN'<>?) ");//	(6, 7)
                sb.append("    ) ) or ");
                sb.append("   (CYCLE_CD='2' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");//	(8, 9, 10)
                sb.append("    B.CYCLEITEM=? and B.CHECK_YN='Y') or ");// 11
                sb.append("   ((CYCLE_CD='3' and SENDSTART_DT<=? and SENDEND_DT>=? and INVOKE_TM like ? and ");// 12, 13, 14
                sb.append("     B.CYCLEITEM=? and B.CHECK_YN='Y') and ");//	15
                sb.append("    (DAY=? or (SCHE_WEEKNUMBER=? and WEEKDAY=?)) ) ");//	16, 17, 18
                sb.append("  )");
                sb.append(" ) YY ");
                sb.append("where XX.ECMSCHEDULE_NO = YY.ESCHE and XX.ECARE_STS<>'I' and (XX.ECARE_STS is null or XX.ECARE_STS<>'P' )");
                sb.append(" and ECAREGRP_NO is not null ");
                sb.append("union ");
                sb.append(" select AA.ECARE_NO,AA.SEGMENT_NO,AA.ECARE_NM,AA.USER_ID,AA.SENDING_MODE,AA.ECARE_CLASS,AA.CHANNEL_TYPE,AA.RETMAIL_RECEIVER,AA.SENDER_NM,AA.SENDER_EMAIL,AA.SENDER_TEL,AA.RECEIVER_NM,AA.RETRY_CNT,AA.CAMPAIGN_TYPE,SERVICE_CD   ");
                sb.append(" from NVECAREMSG AA , NVECMSCHEDULE BB ");
                sb.append(" where AA.ECMSCHEDULE_NO = BB.ECMSCHEDULE_NO AND BB.CYCLE_CD<>'5' AND BB.CYCLE_CD<>'6' AND AA.SENDING_MODE='T' AND ECAREGRP_NO is not null ");
            }

            if (_sDbServer.equals("SYBASE"))
                sb.append(Config.getSqlOption0());

            return sb.toString();
        } finally {
            sb = null;
            _sDbServer = null;
        }
    }
    
    /**
     * Claims today's unsent batch rows for the job's service code and stores their SEQNO values as
     * the job's message key; returns whether the job should be queued.
     */
    private boolean checkJob(Job _job)
    {
        iConnection con = null;
        iConnection con2 = null;
        iPreparedStatement pstmt = null;
        iResultSet rs = null;
        Hashtable hSeqList = null;
        StringBuffer sbUpdateSql = null;
        String sUpdateSql = null;
        StringBuffer sbTmpSeq = null;
        int iColType = 0;
        ResultSetMetaData rsmd = null;
        int iUpdateCnt = 0; // 배치 조회 건수
        int iTmp = 0;       // update 결과 변수
        boolean bFirst = true;
        String  sSvcGrpcd = "";
        
        StringBuffer  sbQuery = null;   
        String sQuery = ""; // ms query
        String sChnnelType = null;
        
        try {
            _job.setMsgType("BATCH");
            con = Connector.getConnection();
            con2 = Connector.getConnection();
            sChnnelType = Util.searchChannelType(_job.getChannelType());
            
           // mssql select
            sbQuery = new StringBuffer();
            // SET ROWCOUNT caps the select at Config.getSqlRowCnt() rows; it takes rows whose
            // channel status column is still null, whose REQDT equals today as yyyyMMdd (style
            // 112), and whose SVCGRPCD equals the job's service code.
            sbQuery.append("SET ROWCOUNT ").append(Config.getSqlRowCnt()).append(" ")
                   .append(" SELECT SEQNO, SNDSEQ FROM UMS_SVC_BATCH_INFO WHERE ")
                   .append(sChnnelType).append("_STS IS NULL ").append(" AND REQDT = CONVERT(CHAR(8), GETDATE(), 112) AND SVCGRPCD = ? ");   
            sQuery = sbQuery.toString();
            
            if(m_sDbServer.equals("SYBASE")) 
                sQuery += Config.getSqlOption();
            
            pstmt = con.prepareStatement(sQuery);
            
            trace("[chk job] _job.getArg(_SERVICE_CD) : " + _job.getArg("_SERVICE_CD"));
            pstmt.setString(1, _job.getArg("_SERVICE_CD"));       
            trace(pstmt.toString());
            
            rs = pstmt.executeQuery();
            rsmd = rs.getMetaData();
            // The SEQNO column type decides below whether it is bound as a string or as a long in
            // the update.
            iColType = rsmd.getColumnType(1);
            
            hSeqList = new Hashtable();
            
            while (rs.next()) {
                iUpdateCnt++;
                trace("   * iUpdateCnt : "+iUpdateCnt);
                // Keys "1" to "n" keep the select order, since Hashtable has no order of its own;
                // the update loop reads them back by index.
                hSeqList.put(String.valueOf(iUpdateCnt), rs.getString(1));
                trace("   * SEQNO : "+rs.getString(1));
                // Only the last row's SNDSEQ is kept, and it is used only for tracing.
                sSvcGrpcd = rs.getString(2);
                trace("   * sSvcGrpcd : "+sSvcGrpcd);
            }
            rs.close(); rs = null;
            pstmt.close(); pstmt = null;
            
            // ms sql control to a 0 line      
            pstmt = con.prepareStatement("SET ROWCOUNT 0");                    
            pstmt.execute();
            pstmt.close(); pstmt = null;
            
            sbUpdateSql = new StringBuffer();
            // With a channel prefix P this reads UPDATE UMS_SVC_BATCH_INFO SET P_STS = 'LS',
            // P_RESULT_SEQ = ? WHERE SEQNO = ? AND SVCGRPCD = ?.
            sbUpdateSql.append("UPDATE UMS_SVC_BATCH_INFO SET ").append(sChnnelType).append("_STS = 'LS', ")
                       .append(sChnnelType).append("_RESULT_SEQ = ? WHERE SEQNO = ? AND SVCGRPCD = ?");
            
            sUpdateSql = sbUpdateSql.toString();
            pstmt = con2.prepareStatement(sUpdateSql);
            trace(pstmt.toString());
            
            sbTmpSeq = new StringBuffer();
            bFirst = true;
             
            for(int i = 1 ; i <= hSeqList.size(); i++) {   
                trace("   - RESULT_SEQ : "+_job.getResultSeq());
                trace("   - SEQNO : "+hSeqList.get(String.valueOf(i)));
                trace("   - SVCGRPCD : "+_job.getArg("_SERVICE_CD"));

                // Real send: each row is updated and committed on its own, and only rows whose
                // update changed something join the key list.
                if(_job.getSendMode() == "R") {
                    trace(" # REAL_SEND ");   
                    pstmt.setLong(1, _job.getResultSeq());

                    if (iColType == Types.VARCHAR) {
                        pstmt.setString(2, String.valueOf(hSeqList.get(String.valueOf(i))));
                    } else if (iColType == Types.NUMERIC) {
                        pstmt.setLong(2, Long.parseLong(String.valueOf(hSeqList.get(String.valueOf(i)))));
                    }
                    pstmt.setString(3, _job.getArg("_SERVICE_CD"));
                    
                    trace(" update result... ");
                    iTmp = pstmt.executeUpdate();
                    
                    try {
                        con2.commit();
                    } catch(Exception e) {
                        logger.error(e.toString(),e);
                    }
                    trace(" update commit... ");
                    logger.info(" update result : "+iTmp);
                    logger.info("_job.getSendMode() : "+_job.getSendMode());                                
                    
                    if (iTmp != 0) {
                        if (bFirst) {
                            sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
                            bFirst = false;
                        } else {
                            sbTmpSeq.append(",");
                            sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
                        }
                        // This increment keeps a successful count non-zero; the value left after
                        // the last row decides the return value.
                        iTmp++; // update ok  
                    }
                } else {
                    // _job.getSendMode() == "T"
                    trace(" # TEST_SEND ");
                    // Test send: no row is updated, every selected SEQNO joins the key list, and
                    // iTmp is set to -1.
                    if (bFirst) {
                        sbTmpSeq.append( String.valueOf(hSeqList.get(String.valueOf(i))) );
                        bFirst = false;
                    } else {
                        sbTmpSeq.append(",");
                        sbTmpSeq.append( String.valueOf(hSeqList.get(String.valueOf(i))) );
                    }
                    iTmp = -1;
                }
            }
            
            trace("* sbTmpSeq.toString() : " + sbTmpSeq.toString());
            con2.commit();
            // The message key is the comma-joined SEQNO list, for example rows 101, 102 and 105
            // give "101,102,105"; it is empty when no row was selected.
            _job.setMsgKey(sbTmpSeq.toString());
            trace(" _job.getMsgKey : " + _job.getMsgKey());
            
            pstmt.close(); pstmt = null;
        } catch (Exception ex) {
            // Any failure returns false, so inspect does not queue the job; per-row commits
            // already made stay in place.
            logger.info(ex.toString());
            return false;
        } finally {
            try { if (rs != null) rs.close(); } catch (Exception e) {}
            try { if (pstmt != null) pstmt.close(); } catch (Exception e) {}
            try { if (con != null) Connector.freeConnection(con); } catch (Exception e) {}
            try { if (con2 != null) Connector.freeConnection(con2); } catch (Exception e) {}
            rs = null;
            pstmt = null; 
        }
        
        trace(" * [BATCH] make service seq list (update end) : " + iTmp);
        // Worked example: test mode with three rows leaves -1, giving true, and no rows leaves 0,
        // giving false; in real mode only the last row counts, so a last update count of 1 becomes
        // 2 and gives true, while 0 gives false.
        return iTmp != 0;
    }
    
    /**
     * Writes to the info log only when tracing is switched on in Config.
     */
    private void trace(String _s) {
        if (Config.isTrace())
            logger.info("[ECareScheduler] " + _s);
    }

}
