/*
 * Polls every ten seconds for e-care messages due on the current day and turns each one into a
 * send job. run() sleeps, stamps the current time into m_dDate, passes it through commit(), then
 * calls inspect(). inspect() runs the dialect-specific query built once by getInspectQuery(),
 * binding the day twice. For each row it reads the message settings and loads handler and template
 * through getHandlerTemplate() on a second connection. It then records a send result row for real
 * sends or updates the status for test sends, and hands a Job to the job manager; a failing row is
 * logged and the loop moves on to the next row.
 */
package com.ralbefen.lts.schedule;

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
 * 전자메일 발송을 주기적으로 모니터링하는 클래스로서 10초마다 관제하면서 발송할 시간대의 작업에 대해 처리한다.
 */
public class ECResendScheduler extends AbstractScheduler
{
    /** log */
    static Logger			logger			= Logger.getLogger(ECResendScheduler.class);
    /**
     * Monitor object for commit(); it is created in the constructor, and commit() returns without
     * doing anything while it is still null.
     */
    private Object			m_lock			= null;
	/**
	 * Time of the current polling pass; set by setDate() at each tick and read by inspect() to
	 * derive the yyyyMMdd and HHmmss strings.
	 */
	private Date			m_dDate			= null;
    /**
     * Read under m_lock in commit(); when false, commit() notifies one thread waiting on the lock.
     */
    private boolean			m_bRun;
    /**
     * SQL built once in the constructor from the database type; it has two placeholders, and
     * inspect() binds both to the same day.
     */
    private String			m_sInspectQuery	= null;
    private String[]		m_aInspectSqlColNm	= null;
    /**
     * m_sDbServer must be set before getInspectQuery() runs, because that method reads it, and
     * start() is called only after the query is built.
     */
    public ECResendScheduler(JobManager mgr, String sDbServer) throws Exception {
        setName("ECResendScheduler");
        m_mgr = mgr;
        m_lock = new Object();
        logger.info("  Resend scheduler initialized");

        m_lock = new Object();

        // The match is exact and case-sensitive, so a value such as 'oracle' is rejected with an
        // exception and start() is never reached.
        if(sDbServer.equals("ORACLE") || sDbServer.equals("MSSQL") || sDbServer.equals("DB2") || sDbServer.equals("SYBASE") || sDbServer.equals("INFORMIX"))
        {
            m_sDbServer = sDbServer;
        }
        else
            throw new Exception("invalid db.server '"+sDbServer+"'");

        // Reads the m_sDbServer set just above; for the five accepted types this never yields
        // null.
        m_sInspectQuery = getInspectQuery();

        start();

        logger.info("  ecare realscheduler initialized");

        mgr = null;
        sDbServer = null;
    }
    /**
     * Stores the given time as m_dDate inside the lock; with a null lock it returns before
     * touching m_dDate.
     */
    public void commit(Date dDate) {

		if(m_lock==null) return;

		synchronized(m_lock)
		{
			m_dDate = dDate;
			if(!m_bRun) m_lock.notify();
		}

		dDate = null;
    }
    /**
     * Keeps looping while the process is in active mode or the standby scheduler has been started;
     * once both are false after a pass, it leaves the loop and logs the stop.
     */
    public void run() {
        while(true){
            try {
                // The sleep comes first, so the first inspection happens about ten seconds after
                // start, and each later one ten seconds after the previous pass ends, plus the
                // time inspect() takes.
                sleep(10000L);
                setDate();
                printTime();

                commit(m_dDate);
            }catch(Exception e){
                logger.error(" ResendScheduler.run(): "+e.toString());
            }

            // Runs outside the try above, so a failure there still leads to an inspection using
            // whatever m_dDate already holds.
            inspect();
            if(Config.isActiveMode() || Config.getStandbySchedulerStarted())
                continue;
            else
                break;
        }

        logger.info(" - ResendScheduler Stop...");
    }
    /**
     * Runs one pass: selects due messages, builds and queues a Job per row, and logs per-row
     * failures without stopping the pass; any failure outside the row loop is logged once with
     * ecare number -1.
     */
    protected void inspect()
    {
        Calendar calDate				= null;
        String sSendStartDt = null, sSendStartTm = null, sSendStartTmHHmm = null;
        String inspectQuery = null;
        iConnection con1 = null, con2 = null;
        iPreparedStatement pstmt1 = null;
        iResultSet rs1 = null;
        boolean bInfoTableInspect = false;

        try
        {
            calDate = new GregorianCalendar();
            calDate.setTime(m_dDate);
            // Both strings come from the same tick time, e.g. 09:05:30 gives sSendStartTm
            // '090530'; the date string feeds both query placeholders and the send result row.
            sSendStartDt = DateUtil.dateToString("yyyyMMdd",m_dDate);
            sSendStartTm = DateUtil.dateToString("HHmmss",m_dDate);
            // Two connections: con1 holds the open result set while every per-row lookup and
            // update goes through con2.
            con1=Connector.getConnection();
            con2 = Connector.getConnection();
            pstmt1 = con1.prepareStatement(m_sInspectQuery);
            pstmt1.setString(1, sSendStartDt);
            pstmt1.setString(2, sSendStartDt);
            rs1=pstmt1.executeQuery();
            while(rs1.next())
            {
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
                String sReceiveConfirm = "Y";

                boolean bRealSend = false;
                String[] saHT = null;
                long lResultSeq = -1;
                boolean bInterface = false;
                boolean bOneMasSend = false;
                int iMasIndex = -1;
                String sMasIndex = null;

                Job job = null;
                try
                {
                    // Any parse error here is caught by the per-row catch, so only this row is
                    // skipped and logged.
                    iEcareNo = Integer.parseInt(rs1.getString2("ECARE_NO").trim());
                    sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
                    try
                    {
                        // A non-numeric SEGMENT_NO is rethrown with the message number so the
                        // error log identifies the row.
                        iSegmentNo = Integer.parseInt(sSegmentNo);
                    }catch(Exception e)
                    {
                        throw new Exception("segment_no '"+sSegmentNo+"' is invalid (ecare_no="+iEcareNo+")");
                    }
                    sEcareNm = rs1.getString2("ECARE_NM").trim();
                    sUserId = rs1.getString2("USER_ID").trim();
                    sSendingMode = rs1.getString2("SENDING_MODE").trim();

                    // Only 'T' in any case marks a test send; every other value, including an
                    // empty string, counts as a real send.
                    if(sSendingMode.equalsIgnoreCase("T"))
                    {
                        bRealSend = false;
                    }else
                    {
                        bRealSend = true;
                    }

                    sEcareClass = rs1.getString2("ECARE_CLASS").trim();
                    sChannelType = rs1.getString2("CHANNEL_TYPE").trim();
                    sRetmailReceiver = rs1.getString2("RETMAIL_RECEIVER").trim();
                    sSenderNm = rs1.getString2("SENDER_NM").trim();
                    sSenderEmail = rs1.getString2("SENDER_EMAIL").trim();
                    sSenderTel = rs1.getString2("SENDER_TEL").trim();
                    sReceiverNm = rs1.getString2("RECEIVER_NM").trim();
                    sRetryCnt = rs1.getString2("RETRY_CNT").trim();

                    // 수신확인 기본값 : Y
                    sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();

                    // 특정서버에서 메일이 나가야 한다면..
                    sMasIndex = rs1.getString("SEND_SERVER");
                    // Missing or empty SEND_SERVER leaves one-server mode off with index -1; a
                    // number turns it on, e.g. ' 2 ' becomes 2; anything unparsable is logged and
                    // treated like empty. The do-while(false) body runs exactly once.
                    do
                    {
                        if((sMasIndex == null) || sMasIndex.equals(""))
                        {
                            bOneMasSend = false;
                            iMasIndex = -1;
                        }
                        else
                        {
                            try
                            {
                                iMasIndex = Integer.parseInt(sMasIndex.trim());
                                bOneMasSend = true;
                            }catch(Exception e)
                            {
                                logger.error(" Mas Index error ["+sMasIndex+"]");
                                bOneMasSend = false;
                                iMasIndex = -1;
                            }
                        }
                    }while(false);

                    logger.info(" - Inspect EcareNo : "+iEcareNo);

                    // Uses con2 because con1 still has rs1 open.
                    saHT = getHandlerTemplate(con2, iEcareNo);

                    // A missing handler or template fails the row; for a test send the message is
                    // paused first, then the exception routes the row to the failure log.
                    if(saHT==null)
                    {
                        if(!bRealSend)
                            Util.updateNVECAREMSGPause(con2, iEcareNo);

                        throw new Exception("handler or template not exist (ecare_no="+iEcareNo+")");
                    }

                    // The sequence ties the send result row and the queued job together; it is
                    // fetched before the insert so both use the same value.
                    lResultSeq = Util.getResultSeq();

                    // 실발송이면 발송결과(통계) 등록, 테스트발송이면 상태만 갱신
                    if ( bRealSend ) {
                        Util.insertIntoNVECARESENDRESULT( con2, iEcareNo, lResultSeq, sSendStartDt, sSendStartTm ) ;
                    } else {
                        Util.updateNVECAREMSGReal( con2, iEcareNo );
                    }

                    job = new Job(iEcareNo, lResultSeq, "S", "EC", bRealSend?"R":"T");
                    job.setSegmentNo(iSegmentNo);
                    job.setName(sEcareNm);
                    job.setUserId(sUserId);
                    // Class 'A' in any case becomes 'A'; every other value becomes 'I'.
                    job.setJobClass((sEcareClass.equalsIgnoreCase("A"))? "A":"I");
                    // 'S' and 'F' in any case are kept in upper case; any other channel value,
                    // such as 'm' or an empty string, becomes 'M'.
                    job.setChannelType((sChannelType.equalsIgnoreCase("S"))?"S":(sChannelType.equalsIgnoreCase("F"))?"F":"M");
                    job.setHandler(saHT[0]);
                    job.setTemplate(saHT[1]);
                    job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
                    job.setArg("_SENDER_NM", sSenderNm);
                    job.setArg("_SENDER_EMAIL", sSenderEmail);
                    job.setArg("_SENDER_TEL", sSenderTel);
                    job.setArg("_RECEIVER_NM", sReceiverNm);
                    // An empty retry count defaults to '1'.
                    job.setArg("_RETRY_CNT", (sRetryCnt.equals(""))?"1":sRetryCnt);
                    job.setArg("_RECE_CON", sReceiveConfirm);

                    job.setOneMasSendMode(bOneMasSend);
                    // Passes one less than the parsed number: SEND_SERVER '2' gives 1, while the
                    // empty case gives -2 with one-server mode off.
                    job.setOneMas(iMasIndex-1);

                    // Queuing is the last step, so a row whose earlier steps threw never reaches
                    // the job manager.
                    m_mgr.addJob(job);
                    logger.info(" - not I/F real job added.. (TID="+job.getTid()+")");
                }catch(Exception e)
                {
                    // sSendMode stays null when the failure came before SENDING_MODE was read;
                    // otherwise it is 'R' or 'T', the same as the job would have had.
                    String sSendMode = null;

                    if( sSendingMode != null )
                    {
                        sSendMode = bInterface?"I":(bRealSend?"R":"T");
                    }
                    // lResultSeq is still -1 here if the failure happened before a sequence was
                    // fetched.
                    Log.logJob(iEcareNo, lResultSeq, "S", "EC", sSendMode, sEcareClass, sChannelType, null, null, null, null, "FAIL", "SELECT_SCHEDULE", sEcareNm, null, null);
                    Log.logErr(iEcareNo, lResultSeq, "S", "EC", sSendMode, sEcareClass, sChannelType, sEcareNm, null, e, 3);

                    sSendMode = null;
                }
                finally
                {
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
        }catch(Exception e)
        {
            // Reached for failures outside the row loop, such as a connection or query error; no
            // job fields are known, so -1 and nulls are logged.
            Log.logErr(-1, -1, "S", "EC", null, null, null, null, null, e, 3);
        }
        finally
        {
            // Each close runs in its own try so that a failure in one still lets both connections
            // go back through Connector.freeConnection().
            try{ if(rs1!=null) rs1.close();}catch(Exception e){}
            try{ if(pstmt1!=null) pstmt1.close();}catch(Exception e){}
            try{ if(con1!=null) Connector.freeConnection(con1);}catch(Exception e){}
            try{ if(con2!=null) Connector.freeConnection(con2);}catch(Exception e){}
            rs1=null;
            pstmt1=null;
            calDate = null;
            sSendStartDt = null;
            sSendStartTm = null;
            sSendStartTmHHmm = null;
        }
    }

    /**
     * Returns the handler source and template for one message number as a two-element array, or
     * null when the join of handler and template tables finds no row; inspect() treats null as a
     * failed row.
     */
    private String[] getHandlerTemplate(iConnection con, int i_stepNo) throws SQLException
    {
        iPreparedStatement pstmt = null;
        iStatement stmt = null;
        iResultSet rs = null;
        String[] saHT = null;

        try
        {
            saHT = new String[2];

            // Sybase gets the number inlined into the SQL text; it is an int, so only digits and a
            // sign can appear. The textsize setting first raises the limit on how much data the
            // server returns for text columns.
            if(m_sDbServer.equalsIgnoreCase("SYBASE"))
            {
                stmt = con.createStatement();
                stmt.execute("set textsize 2000000");
                rs = stmt.executeQuery("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B"+
                                        " where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO="+i_stepNo);
                if(rs.next())
                {
                    saHT[0] = rs.getString2(1).trim();
                    saHT[1] = rs.getString2(2).trim();
                    return saHT;
                }
                else
                    return null;
            }
            else
            {
                pstmt = con.prepareStatement("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B"+
                                        " where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=?");
                pstmt.setInt(1,i_stepNo);
                rs = pstmt.executeQuery();

                if(rs.next())
                {
                	// With the AsciiStream long type the columns are read as streams and a null
                	// becomes an empty string, untrimmed; otherwise both values are trimmed.
                	if(Config.getJdbcLongType().equalsIgnoreCase("AsciiStream"))
                	{
                        saHT[0] = rs.getLongString(1,"AsciiStream");
                        if(saHT[0] == null)
                        	saHT[0] = new String("");
                        saHT[1] = rs.getLongString(2,"AsciiStream");
                        if(saHT[1] == null)
                        	saHT[1] = new String("");
                	}
                	else
                	{
	                    saHT[0] = rs.getString2(1).trim();
	                    saHT[1] = rs.getString2(2).trim();
                	}
                    return saHT;
                }
                else
                    return null;
            }
        }
        finally
        {
            // The finally runs after the return value is computed, so clearing saHT here does not
            // change what the caller gets.
            try{ if(rs!=null) rs.close();}catch(Exception e){}
            try{ if(pstmt!=null) pstmt.close();}catch(Exception e){}
            try{ if(stmt!=null) stmt.close();}catch(Exception e){}
            rs = null;
            pstmt = null;
            stmt = null;
            saHT = null;
            con = null;
        }
    }
    /**
     * Public form of the query builder, using the type stored by the constructor.
     */
    public String getInspectQuery()
    {
        return getInspectQuery(m_sDbServer);
    }
    /**
     * Returns null for an unknown type, though the constructor only lets the five handled types
     * through.
     */
    private String getInspectQuery(String sDbServer)
    {
        StringBuffer sb = null;

        try
        {
            sb = new StringBuffer();

            if(sDbServer.equals("ORACLE") || sDbServer.equals("MSSQL") || sDbServer.equals("DB2"))
            {
                sb.append(" select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE, ");
                sb.append(" RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE, SEND_SERVER ");
                sb.append("  from NVECAREMSG XX,  ");
                // The first half selects messages whose schedule has cycle code '5' and a send
                // window bounded by the two placeholders, both set to the same yyyyMMdd day,
                // skipping ECARE_STS 'I' and 'P' and requiring a group number.
                sb.append("  (select distinct A.ECMSCHEDULE_NO ESCHE ");
                sb.append("   from NVECMSCHEDULE A, NVCYCLEITEM B  ");
                sb.append("   where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO  ");
                sb.append("   and CYCLE_CD='5' and SENDSTART_DT<=?  and SENDEND_DT >= ? ");
                sb.append("  ) YY  ");
                sb.append(" where XX.ECMSCHEDULE_NO = YY.ESCHE and XX.ECARE_STS<>'I' and (XX.ECARE_STS is null or XX.ECARE_STS<>'P' ) ");
                sb.append(" and ECAREGRP_NO is not null");
                // The second half adds every test-mode message on a cycle '5' schedule with no
                // date or status filter; UNION drops rows that both halves return.
                sb.append(" union  ");
                sb.append(" select AA.ECARE_NO,AA.SEGMENT_NO,AA.ECARE_NM,AA.USER_ID,AA.SENDING_MODE,AA.ECARE_CLASS,AA.CHANNEL_TYPE,AA.RETMAIL_RECEIVER,AA.SENDER_NM,AA.SENDER_EMAIL,AA.SENDER_TEL,AA.RECEIVER_NM,AA.RETRY_CNT,AA.CAMPAIGN_TYPE,AA.SEND_SERVER  ");
                sb.append(" from NVECAREMSG AA , NVECMSCHEDULE BB ");
                sb.append(" where AA.ECMSCHEDULE_NO = BB.ECMSCHEDULE_NO AND BB.CYCLE_CD='5' AND AA.SENDING_MODE='T' ");
            }
            else if( sDbServer.equals("SYBASE") || sDbServer.equals("INFORMIX"))
            {
                // Same text as the branch above.
                sb.append(" select ECARE_NO,SEGMENT_NO,ECARE_NM,USER_ID,SENDING_MODE,ECARE_CLASS,CHANNEL_TYPE, ");
                sb.append(" RETMAIL_RECEIVER,SENDER_NM,SENDER_EMAIL,SENDER_TEL,RECEIVER_NM,RETRY_CNT,CAMPAIGN_TYPE, SEND_SERVER ");
                sb.append("  from NVECAREMSG XX,  ");
                sb.append("  (select distinct A.ECMSCHEDULE_NO ESCHE ");
                sb.append("   from NVECMSCHEDULE A, NVCYCLEITEM B  ");
                sb.append("   where A.ECMSCHEDULE_NO=B.ECMSCHEDULE_NO  ");
                sb.append("   and CYCLE_CD='5' and SENDSTART_DT<=?  and SENDEND_DT >= ? ");
                sb.append("  ) YY  ");
                sb.append(" where XX.ECMSCHEDULE_NO = YY.ESCHE and XX.ECARE_STS<>'I' and (XX.ECARE_STS is null or XX.ECARE_STS<>'P' ) ");
                sb.append(" and ECAREGRP_NO is not null");
                sb.append(" union  ");
                sb.append(" select AA.ECARE_NO,AA.SEGMENT_NO,AA.ECARE_NM,AA.USER_ID,AA.SENDING_MODE,AA.ECARE_CLASS,AA.CHANNEL_TYPE,AA.RETMAIL_RECEIVER,AA.SENDER_NM,AA.SENDER_EMAIL,AA.SENDER_TEL,AA.RECEIVER_NM,AA.RETRY_CNT,AA.CAMPAIGN_TYPE,AA.SEND_SERVER  ");
                sb.append(" from NVECAREMSG AA , NVECMSCHEDULE BB ");
                sb.append(" where AA.ECMSCHEDULE_NO = BB.ECMSCHEDULE_NO AND BB.CYCLE_CD='5' AND AA.SENDING_MODE='T' ");
            }
            else
                return null;

            return(sb.toString());
        }
        finally
        {
            sb = null;
            sDbServer = null;
        }
    }

    private boolean checkJob(Job job)
    {
        iConnection con = null;
        iPreparedStatement pstmt = null;
        iResultSet rs = null;
        Hashtable hSeqList = null;
        StringBuffer sbUpdateSql = null;
        String sUpdateSql = null;
        StringBuffer sbTmpSeq = null;
        int iColType = 0;
        ResultSetMetaData rsmd = null;
        int iColCnt = -1;
        int idx = -1;
        int iUpdateCnt = 0;
        int iTmp = 0;
        boolean bFirst = true;

        try
        {
            try
            {
                con = Connector.getConnection();

                // (1) 재발송 대상 조회
                pstmt = con.prepareStatement(" SELECT SEQNO, SNDSEQ FROM UMS_SVC_RESEND_INFO WHERE (STATUS IS NULL OR (STATUS <> 'RS' AND STATUS <> 'RE')) ");
                rs = pstmt.executeQuery();
                rsmd = rs.getMetaData();

                iColType = rsmd.getColumnType(1);
                hSeqList = new Hashtable();

                while(rs.next())
                {
                    iUpdateCnt++;
                    hSeqList.put(String.valueOf(iUpdateCnt), rs.getString(1));
                    logger.info("   save SEQNO : " + rs.getString(1));
                }
                rs.close();rs = null;
                pstmt.close();pstmt = null;

                sbUpdateSql = new StringBuffer();
                sbUpdateSql.append("UPDATE UMS_SVC_RESEND_INFO SET STATUS = 'RS', RESULT_SEQ = ? WHERE SEQNO = ? ");
                sUpdateSql = sbUpdateSql.toString();
                logger.info("* UPDATE SQL ----------------");
                logger.info(sbUpdateSql.toString());
                logger.info("   - update record cnt : " + iUpdateCnt);

                pstmt = con.prepareStatement(sUpdateSql);

                sbTmpSeq = new StringBuffer();
                bFirst = true;
                for(int i=1; i<=iUpdateCnt; i++)
                {
                    logger.info("   - RESULT_SEQ : " + job.getResultSeq());
                    logger.info("   - SEQNO : " + hSeqList.get(String.valueOf(i)));
                    if(job.getSendMode() == "R")
                    {
                        // (2) update
                        pstmt.setLong(1, job.getResultSeq());
                        if(iColType == Types.VARCHAR)
                            pstmt.setString(2, String.valueOf(hSeqList.get(String.valueOf(i))));
                        else if(iColType == Types.NUMERIC)
                            pstmt.setInt(2, Integer.parseInt(String.valueOf(hSeqList.get(String.valueOf(i)))));

                        iTmp = pstmt.executeUpdate();
                        logger.info(" update result : " + ( (iTmp==1) ? "success" : "failed"));
                        logger.info("job.getSendMode() : " + job.getSendMode());

                        if(iTmp == 1)
                        {
                            if(bFirst)
                            {
                                sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
                                bFirst = false;
                            }
                            else
                            {
                                sbTmpSeq.append(",");
                                sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
                            }
                        }
                    }
                    else
                    {
                        if(bFirst)
                        {
                            sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
                            bFirst = false;
                        }
                        else
                        {
                            sbTmpSeq.append(",");
                            sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
                        }

                    }
                    iTmp = 0;
                }
                logger.info("* sbTmpSeq.toString() : " + sbTmpSeq.toString());
                job.setMsgKey(sbTmpSeq.toString());
                pstmt.close();pstmt = null;
            }
            catch(Exception ex)
            {
                logger.error(ex.toString());
            }
        }
        catch(Throwable e)
        {}
        finally
        {
            try{ if(rs!=null) rs.close();}catch(Exception e){}
            try{ if(pstmt!=null) pstmt.close();}catch(Exception e){}
            try{ if(con!=null) Connector.freeConnection(con);}catch(Exception e){}
            rs=null;
            pstmt=null;
        }

        return true;
    }

    /**
     * Called at the start of each pass, after the sleep, so m_dDate holds the time of the current
     * pass.
     */
    private void setDate()
    {
        m_dDate = new Date();
    }
    /**
     * Logs m_dDate, the same time the pass will use.
     */
    private void printTime()
	{
		logger.info("ResendTimer  : "+ DateUtil.dateToString("yyyy-MM-dd HH:mm:ss",m_dDate));
	}
}
