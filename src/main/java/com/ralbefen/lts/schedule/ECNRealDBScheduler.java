/*
 * Runs as a thread that sleeps on a lock until commit hands it a time, then queries the repeat
 * schedules active on that date and queues one Job per schedule whose time window and interval
 * match that minute. The constructor checks the configured database type and builds the query
 * once, so it must finish before the thread starts. The fields m_dDate and m_bRun are shared
 * between commit and the run loop under m_lock. The per-row operand fields are reset with
 * initOperands, filled from each result row and then read by isTime.
 */
package com.ralbefen.lts.schedule;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.JobManager;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.util.JobIntercepter;
import com.ralbefen.lts.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * ECNRealDBScheduler - DB 타입의 작업 실행 스케쥴러
 */
public class ECNRealDBScheduler extends AbstractScheduler
{
    
    static Logger logger = Logger.getLogger(ECNRealDBScheduler.class);
    /**
     * False while the run loop is waiting and true while inspect runs; commit only notifies when
     * this is false.
     */
    private boolean m_bRun = false;
    private Object m_lock = null;
    /**
     * The tick time passed in by commit; every bind value and the time check in inspect are
     * derived from it.
     */
    private Date m_dDate = null;

    // private fields
    private int m_iStartDate;
    /**
     * Start and end times are HHmm read as integers, so "0930" is held as 930.
     */
    private int m_iStartTime;
    private int m_iEndDate;
    private int m_iEndTime;
    /**
     * Repeat period in minutes; isTime divides by it, so a zero here throws ArithmeticException,
     * which the per-row catch in inspect logs.
     */
    private int m_iInterval;
    /**
     * Holds the numeric ECARE_NO of the current row, despite the prefix, and is also used in error
     * logs.
     */
    private int m_strEcareNo;
    private String m_sInspectQuery = null;
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so slot 0 is
     * padding that keeps the names aligned.
     */
    private static final String[] m_saWeek =
    {
        "",
        "SUN",
        "MON",
        "TUE",
        "WED",
        "THU",
        "FRI",
        "SAT"
    };

    /**
     * <pre>
     * 생성자. 초기세팅
     * </pre>
     *
     * @param _mgr
     * @throws Exception
     *
     */
    public ECNRealDBScheduler(JobManager _mgr) throws Exception
    {
        setName("ECNRealDBScheduler");
        m_mgr = _mgr;

        String _sDbServer = Config.getDbServer();

        // Any other db.server value throws here, so no scheduler is built for it.
        if (_sDbServer.equals("ORACLE") == false && _sDbServer.equals("MSSQL") == false && _sDbServer.equals("DB2") == false && _sDbServer.equals("SYBASE") == false
        && _sDbServer.equals("INFORMIX") == false)
        {
            throw new Exception(new StringBuilder("invalid db.server '").append(_sDbServer).append("'").toString());
        }
        logger.info(new StringBuilder("*_sDbServer : ").append(_sDbServer).toString());

        m_sDbServer = _sDbServer;
        // Must come after m_sDbServer is set, because getInspectQuery reads it.
        m_sInspectQuery = getInspectQuery();

        m_lock = new Object();

        logger.info("  nrealtime scheduler initialized");
        _mgr = null;
        _sDbServer = null;
    }

    /**
     * <pre>
     * 작업 매개변수 설정
     * </pre>
     *
     * @param _dDate
     *
     */
    public void commit(Date _dDate)
    {
        if ((m_lock == null))
            return;

        synchronized (m_lock)
        {
            m_dDate = _dDate;

            // A commit that arrives while inspect is running only replaces m_dDate; the loop then
            // waits again and needs a further commit to run.
            if (m_bRun == false)
                m_lock.notify();
        }

        _dDate = null;
    }

    @Override
    public void run()
    {
        logger.info(" ** NRealtimeScheduler start.....");

        while (true)
        {
            try
            {
                synchronized (m_lock)
                {
                    m_bRun = false;
                    // wait releases m_lock until commit calls notify.
                    m_lock.wait();
                    m_bRun = true;
                }
            }
            catch (InterruptedException e)
            {
                // After an interrupt the loop still falls through to inspect with the current
                // m_dDate.
                logger.error(new StringBuilder(" ** RealtimeScheduler.run(): ").append(e.toString()).toString());
            }

                        logger.info(new StringBuilder(" **NRealtimeDBScheduler - ").append(new Date()).toString());
            
            inspect();

            // The loop ends only after an inspect, and only when this node is not active and the
            // standby scheduler has not been started.
            if (Config.isActiveMode() == false && Config.getStandbySchedulerStarted() == false) {
				break;
			}
        }

        logger.info(" - NRealtimeScheduler Stop...");
    }

    @Override
    protected void inspect()
    {
        logger.info(new StringBuilder(" ** NRealtimeScheduler working....").append(DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date())).toString());

        Calendar calDate = null;
        // These strings feed the bind values: yyyyMMdd for the date range, yyyy and MMdd for the
        // block-date lookup, and HHmmss for the send-result record.
        String sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
        String sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
        String sYear = DateUtil.dateToString("yyyy", m_dDate);
        String sDate = DateUtil.dateToString("MMdd", m_dDate);
        String sSendStartTmHHmm = null;

        iConnection con1 = null;
        iPreparedStatement pstmt1 = null;

        iResultSet rs1 = null;

        try
        {
            calDate = new GregorianCalendar();
            calDate.setTime(m_dDate);

            sSendStartTmHHmm = sSendStartTm.substring(0, 4);

            // The connection is handed back in the finally block through Connector.freeConnection,
            // even when the query fails.
            con1 = Connector.getConnection();

            pstmt1 = con1.prepareStatement(m_sInspectQuery);
            // Bind order follows the placeholders. Both date slots get today, for SENDSTART_DT <=
            // ? and SENDEND_DT >= ?. Both weekday slots feed the WORKDAY test against SAT and SUN.
            // Year and MMdd count NVSENDBLOCKDATE rows for RWORKDAY.
            pstmt1.setString(1, sSendStartDt);
            pstmt1.setString(2, sSendStartDt);
            pstmt1.setString(3, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
            pstmt1.setString(4, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
            pstmt1.setString(5, sYear);
            pstmt1.setString(6, sDate);

            if (Config.isTrace() == true)
            {
                logger.info(pstmt1);
            }
            rs1 = pstmt1.executeQuery();

            String tmp = null;

            while (rs1.next())
            {
                boolean bOneMasSend = false;
                int iMasIndex = -1;
                String sMasIndex = null;
                String sRejectYn = null;
                int iSegmentNo = -1;

                // Clears the values left by the previous row so they cannot carry over into this
                // one.
                initOperands();

                try
                {
                m_iStartDate = rs1.getInt("SENDSTART_DT");
                m_iEndDate = rs1.getInt("SENDEND_DT");

                tmp = rs1.getString("START_TM");
                // Drops the last two characters, for example "093000" becomes "0930" and then 930;
                // a null or too-short value throws and skips only this row.
                m_iStartTime = Integer.parseInt(tmp.substring(0, tmp.length() - 2));

                tmp = rs1.getString("END_TM");
                m_iEndTime = Integer.parseInt(tmp.substring(0, tmp.length() - 2));

                m_iInterval = rs1.getInt("TERM_MIN");

                // The date range and weekday rules are already applied in SQL, so only the minute
                // window and interval are checked here.
                if (isTime(m_dDate))
                {
                    m_strEcareNo = rs1.getInt("ECARE_NO");

                    sMasIndex = rs1.getString("SEND_SERVER");

                    // A blank SEND_SERVER leaves one-server mode off; a non-numeric value is
                    // logged and falls back to the same defaults.
                    if (sMasIndex != null && sMasIndex.equals("") == false)
                    {
                        try
                        {
                            iMasIndex = Integer.parseInt(sMasIndex.trim());
                            bOneMasSend = true;
                        }
                        catch (Exception e)
                        {
                            logger.error(new StringBuilder(" Mas Index error [").append(sMasIndex).append("]").toString());
                            iMasIndex = -1;
                            bOneMasSend = false;
                        }
                    }

                    // RECV_REJECT is only in the SELECT list when this flag is on, so the read
                    // must use the same condition.
                    if (Config.useRejectFromDB() == true)
                    {
                        sRejectYn = rs1.getString("RECV_REJECT");
                    }

                    logger.info(new StringBuilder("NRealtime ready ecareNo - ").append(m_strEcareNo).toString());

                    Job job = new Job(m_strEcareNo, Util.getResultSeq(), "N", "EC", "R");
                    // 작업처리 Job condition 매개변수 설정
                    job = JobIntercepter.progressJob(con1, job);

                    iSegmentNo = job.getSegmentNo();
                    // When a row has a segment with no targets, or counting fails, continue moves
                    // to the next result row, so no send-result row is inserted and no job is
                    // queued.
                    if (iSegmentNo > 0)
                    {
                        try
                        {
                            if (JobIntercepter.getTargetCount(job.getSegmentNo()) <= 0)
                            {
                                logger.info(new StringBuilder("segmentNo : ").append(iSegmentNo).append(" is target count 0 continue....").toString());
                                continue;
                            }
                        }
                        catch (Exception e)
                        {
                            logger.error(new StringBuilder("segment counting error! ecare_no : ").append(m_strEcareNo).toString(), e);
                            continue;
                        }
                    }

                    if (Config.useRejectFromDB() == true)
                    {
                        // mail reject - DB query시
                        job.setArg("_REJECT_FROM_DB", (sRejectYn == null) ? "N" : sRejectYn.toUpperCase());
                    }

                    // insert nvecaresendresult 
                    Util.insertIntoNVECARESENDRESULT(con1, job.getNo(), job.getResultSeq(), sSendStartDt, sSendStartTm);
                    // Example: SEND_SERVER "2" gives one-server mode on with index 1; with no
                    // SEND_SERVER the mode is off and the index passed is -2.
                    job.setOneMasSendMode(bOneMasSend);
                    job.setOneMas(iMasIndex - 1);
                    // 작업수행
                    m_mgr.addJob(job);
                }
                }
                catch (Exception e)
                {
                    // Failures for one row are logged and the loop goes on with the next row.
                    logger.error(new StringBuilder("nrealtime job error! ecare_no : ").append(m_strEcareNo).toString(), e);
                }
            }

        }
        catch (Exception e)
        {
            // Failures in getting the connection, preparing or running the query end this tick
            // without queuing anything.
            logger.error(e.toString(), e);
        }
        finally
        {

            // Result set, statement and connection are closed in that order, each in its own try,
            // so a failed close does not stop the later ones.
            if (rs1 != null)
            {
                try
                {
                    rs1.close();
                }
                catch (Exception e)
                {
                }
            }

            if (pstmt1 != null)
            {
                try
                {
                    pstmt1.close();
                }
                catch (Exception e)
                {
                }
            }

            try
            {
                if (con1 != null) {
					Connector.freeConnection(con1);
				}
            }
            catch (Exception e)
            {
            }

        }
    }

    /**
     * <pre>
     * 작업 시작/종료 시간 날짜 비교
     * </pre>
     *
     * @param _dNow
     * @return
     *
     */
    private boolean isDate(Date _dNow)
    {
        int iCurDate = Integer.parseInt(DateUtil.dateToString("yyyyMMdd", _dNow));

        // yyyyMMdd integers sort the same way as the dates, so an inclusive range test on them is
        // a date-range test.
        if (m_iStartDate <= iCurDate && iCurDate <= m_iEndDate)
        {
            if (Config.isTrace() == true)
            {
                logger.info("isDate : true");
            }
            return true;
        }
        else
        {
            if (Config.isTrace() == true)
            {
                logger.info("isDate : false");
            }
            return false;
        }
    }

    /**
     * <pre>
     * 작업 시작/종료 시간 시간 비교
     * </pre>
     *
     * @param _dNow
     * @return
     *
     */
    private boolean isTime(Date _dNow)
    {

        int curmin = 0, startmin = 0, endmin = 0, iCurTime = 0;

        iCurTime = Integer.parseInt(DateUtil.dateToString("HHmm", _dNow));

        // When start <= end the window is inclusive on the same day. When start > end it wraps
        // past midnight, for example 2200 to 0200 accepts 2330 and 0100 and rejects 1200.
        if ((m_iStartTime <= m_iEndTime && m_iStartTime <= iCurTime && iCurTime <= m_iEndTime) || (m_iStartTime > m_iEndTime && (iCurTime >= m_iStartTime || iCurTime <= m_iEndTime)))
        {
            ;
        }
        else
        {
            if (Config.isTrace() == true)
            {
                logger.info("isTime : false");
            }
            return false;
        }

        // HHmm is turned into minutes since midnight, for example 930 gives 9*60+30 = 570.
        curmin = (iCurTime / 100) * 60 + (iCurTime % 100);
        startmin = ((m_iStartTime / 100) * 60 + (m_iStartTime % 100));
        endmin = ((m_iEndTime / 100) * 60 + (m_iEndTime % 100));

        // The minute must sit on an interval step counted from start. Start 0900 (540), interval
        // 30: 1030 (630) gives 90 % 30 = 0 and passes, while 1045 gives 15 and fails. In the
        // wrapped case after midnight a day is added: start 2200 (1320), now 0100 (60),
        // 1440-1320+60 = 180, which is on an interval of 60.
        if ((m_iStartTime <= m_iEndTime && (curmin - startmin) % m_iInterval == 0)
                ||
                (m_iStartTime > m_iEndTime && iCurTime < m_iStartTime && (1440 - startmin + curmin) % m_iInterval == 0)
                || (m_iStartTime > m_iEndTime && iCurTime >= m_iStartTime && (curmin - startmin) % m_iInterval == 0)
        )
        {
            if (Config.isTrace() == true)
            {
                logger.info("isTime : true");
            }
            return true;
        }
        else
        {
            if (Config.isTrace() == true)
            {
                logger.info("isTime : false");
            }
            return false;
        }

    }

    /**
     * <pre>
     * 작업 field 초기화
     * </pre>
     *
     */
    private void initOperands()
    {

        // Zero values mean a row that fails to load leaves no stale window behind.
        m_iStartDate = 0;
        m_iStartTime = 0;
        m_iEndDate = 0;
        m_iEndTime = 0;
        m_iInterval = 0;
        m_strEcareNo = 0;
    }

    /**
     * <pre>
     * 작업 DB쿼리 반환
     * </pre>
     *
     * @return DB 작업쿼리
     *
     */
    @Override
    public String getInspectQuery()
    {
        // Depends on m_sDbServer, so it only yields the schedule query once the constructor has
        // set it.
        return getInspectQuery(m_sDbServer);
    }

    /**
     * <pre>
     * DB 종류별 작업 스케쥴 조회 쿼리 생성
     * </pre>
     *
     * @param _sDbServer
     * @return DB 작업쿼리
     *
     */
    private String getInspectQuery(String _sDbServer)
    {
        StringBuffer sb = null;

        try
        {

            StringBuffer sb1 = new StringBuffer();

            // The same SQL text is used for all five accepted servers; any other value leaves the
            // query empty.
            if (_sDbServer.equals("ORACLE") || _sDbServer.equals("MSSQL") || _sDbServer.equals("DB2") || _sDbServer.equals("SYBASE")
            || _sDbServer.equals("INFORMIX"))
            {
                // The column list must match the RECV_REJECT read in inspect, which depends on the
                // same flag.
                if (Config.useRejectFromDB() == true)
                {
                    sb1.append("SELECT ECARE_NO, YY.SENDSTART_DT, YY.SENDEND_DT, YY.START_TM, YY.END_TM, YY.TERM_MIN, XX.SEND_SERVER, XX.RECV_REJECT \n");
                }
                else
                {
                    sb1.append("SELECT ECARE_NO, YY.SENDSTART_DT, YY.SENDEND_DT, YY.START_TM, YY.END_TM, YY.TERM_MIN, XX.SEND_SERVER \n");
                }

                // 작업 스케쥴 조회 쿼리
                sb1.append("  FROM NVECAREMSG XX, \n")
                    .append("      (SELECT DISTINCT A.ECMSCHEDULE_NO ESCHE, A.SENDSTART_DT, A.SENDEND_DT, A.START_TM, A.END_TM, A.TERM_MIN\n")
                    .append("         FROM NVECMSCHEDULE A, NVCYCLEITEM B \n")
                    .append("        WHERE A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO \n")
                    .append("          AND (CYCLE_CD='1' and SENDSTART_DT<=? and SENDEND_DT >= ?  \n")
                    .append("              AND ((B.CYCLEITEM='FULLDAY' and B.CHECK_YN = 'Y') \n")
                    .append("                  OR (B.CYCLEITEM='WORKDAY' and B.CHECK_YN = 'Y' and 'SAT'<>? and 'SUN'<>?) \n")
                    .append("                  OR (B.CYCLEITEM='RWORKDAY' and B.CHECK_YN = 'Y' \n")                        
                    .append("                     AND ( SELECT COUNT(*) FROM   NVSENDBLOCKDATE WHERE  CHK_YEAR = ? AND BLOCK_DT = ? AND CHANNEL_TYPE = 'M' ) = 0 \n")
                    .append("                  )  \n")
                    .append("              )  \n")
                    .append("          )  \n")
                    .append("      ) YY \n")
                    .append(" WHERE XX.ECMSCHEDULE_NO = YY.ESCHE \n")
                    .append("   AND ((XX.SERVICE_TYPE = 'S' AND XX.SUB_TYPE = 'R') AND XX.ECARE_STS = 'R') \n");

            }

            // For Sybase, an option string from the configuration is appended after the query
            // text.
            if (_sDbServer.equals("SYBASE"))
            {
                sb1.append(Config.getSqlOption0());
            }

            return sb1.toString();

        }
        finally
        {
            _sDbServer = null; //NOPMD
        }
    }
}
