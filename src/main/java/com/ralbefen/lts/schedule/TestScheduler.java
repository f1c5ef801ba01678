/*
 * Polls the database every four seconds for e-care messages and campaigns whose SENDING_MODE is
 * 'T', turns each row into a test Job and hands it to the JobManager. The constructor checks the
 * database server name and builds the polling query once. run() then alternates sleeping and
 * calling inspect() until the configuration says the scheduler should stop. inspect() reads the
 * polling result on one connection while a second connection serves every per-row lookup and
 * update (handler, templates, dates, survey, verification flag), so the open result set is never
 * disturbed. A failing row is logged and skipped, and the loop moves on to the next row.
 */
package com.ralbefen.lts.schedule;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.JobManager;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.dto.TemplateDto;
import com.ralbefen.lts.util.Log;
import com.ralbefen.lts.util.LtsScheduleUtil;
import com.ralbefen.lts.util.Util;

import java.util.List;

import org.apache.log4j.Logger;

public class TestScheduler extends AbstractScheduler {
    /**
     * One logger shared by every instance; all progress, warnings and row failures go through it.
     */
    static Logger logger = Logger.getLogger(TestScheduler.class);

    /**
     * Built once in the constructor from m_sDbServer and reused unchanged on every poll.
     */
    private String m_sInpectQuery;	
	/**
	 * Created in the constructor and used by inspect() to fetch the handler and template list for
	 * each row over con2.
	 */
	private LtsScheduleUtil scheduleUtil=null;
	
    /**
     * m_mgr and m_sDbServer are inherited fields. The server name must match one of five values
     * exactly and case-sensitively, so "oracle" is rejected with an exception. A null name fails
     * on equals() before any field but m_mgr is set.
     */
    public TestScheduler(JobManager _mgr, String _sDbServer) throws Exception {
        super();			 		
        setName("TestScheduler");
		
        m_mgr = _mgr;
		
        if (_sDbServer.equals("ORACLE") || _sDbServer.equals("MSSQL")
            || _sDbServer.equals("DB2") || _sDbServer.equals("SYBASE") || _sDbServer.equals("INFORMIX")) {
            m_sDbServer = _sDbServer;
        } else {
            throw new Exception("invalid db.server '" + _sDbServer + "'");
        }

        // Must run after m_sDbServer is assigned, because the query suffix is chosen from that
        // field.
        m_sInpectQuery = getInspectQuery();
		scheduleUtil=new LtsScheduleUtil();

		logger.info("  Test scheduler initialized");		
        _mgr = null;
        _sDbServer = null;
    }

    /**
     * Public entry point for the polling SQL; it delegates to the private builder using the
     * validated server name.
     */
    @Override
    public String getInspectQuery() {
        return getInspectQuery(m_sDbServer);
    }

    /** 
     * <table border="1">
     * <tr><td>CHANNEL</td>			<td>실시간 채널 구분 (EC, EM)</td>					</tr>
     * <tr><td>CAMPAIGN_NO</td>		<td>캠페인 번호</td>									</tr>
     * <tr><td>SEGMENT_NO</td>		<td>발송대상테이블 말잇값</td>							</tr>
     * <tr><td>CAMPAIGN_NM</td>		<td>캠페인 명</td>									</tr>
     * <tr><td>USER_ID</td>			<td>사용자 아이디</td>								</tr>
     * <tr><td>CAMPAIGN_CLASS</td>	<td>캠페인 종류 (A: Action, I: Interaction)</td>	</tr>
     * <tr><td>CHANNEL_TYPE</td>		<td>채널 종류 (S: SMS, F: FAX, M: Email)</td>		</tr>
     * <tr><td>RETMAIL_RECEIVER</td>	<td>RTN-PATH</td>									</tr>
     * <tr><td>SENDER_NM</td>		<td>FROM-TEXT</td>									</tr>
     * <tr><td>SENDER_EMAIL</td>		<td>FROM-PATH</td>									</tr>
     * <tr><td>SENDER_TEL</td>		<td>FAX또는 SMS 발신번호 														</td>	</tr>
     * <tr><td>RECEIVER_NM</td>		<td>Field명 Mapping 테이블명</td>							</tr>
     * <tr><td>RETRY_CNT</td>			<td>SEND by ? times when fail</td>					</tr>
     * <tr><td>SURVEY_NO</td>			<td>SURVEY 번호</td>								</tr>
     * </table>
     * @param dbServer String
     * @return String
     */
    private String getInspectQuery(String dbServer) {
        // inspect() reads the columns by position: 1 is the channel literal, 2 the number, 3 the
        // segment, and so on up to 17, the survey. Both UNION branches must therefore keep the
        // same 17 columns in the same order. UNION also drops duplicate rows. The suffix below is
        // chosen from the m_sDbServer field.
        StringBuffer sbQuery = new StringBuffer();

        sbQuery.append("SELECT 'EC'            , \n");
        sbQuery.append("       ECARE_NO        , \n");
        sbQuery.append("       SEGMENT_NO      , \n");
        sbQuery.append("       ECARE_NM        , \n");
        sbQuery.append("       USER_ID         , \n");
        sbQuery.append("       SENDING_MODE    , \n");
        sbQuery.append("       ECARE_CLASS     , \n");
        sbQuery.append("       CHANNEL_TYPE    , \n");
        sbQuery.append("       RETMAIL_RECEIVER, \n");
        sbQuery.append("       SENDER_NM       , \n");
        sbQuery.append("       SENDER_EMAIL    , \n");
        sbQuery.append("       SENDER_TEL      , \n");
        sbQuery.append("       RECEIVER_NM     , \n");
        sbQuery.append("       RETRY_CNT       , \n");
        sbQuery.append("       CAMPAIGN_TYPE   , \n");
        sbQuery.append("       RELATION_TYPE   , \n");
        sbQuery.append("       SURVEY_NO         \n");
        sbQuery.append("FROM   NVECAREMSG AA \n");
        sbQuery.append("WHERE  AA.SENDING_MODE='T' \n");
        sbQuery.append(" \n");
        // The first branch tags e-care rows with 'EC' and the second tags campaign rows with 'EM'.
        // inspect() uses that tag to pick tables, dates and updates.
        sbQuery.append("UNION \n");
        sbQuery.append(" \n");
        sbQuery.append("SELECT 'EM'            , \n");
        sbQuery.append("       CAMPAIGN_NO     , \n");
        sbQuery.append("       SEGMENT_NO      , \n");
        sbQuery.append("       CAMPAIGN_NM     , \n");
        sbQuery.append("       USER_ID         , \n");
        sbQuery.append("       SENDING_MODE    , \n");
        sbQuery.append("       CAMPAIGN_CLASS  , \n");
        sbQuery.append("       CHANNEL_TYPE    , \n");
        sbQuery.append("       RETMAIL_RECEIVER, \n");
        sbQuery.append("       SENDER_NM       , \n");
        sbQuery.append("       SENDER_EMAIL    , \n");
        sbQuery.append("       SENDER_TEL      , \n");
        sbQuery.append("       RECEIVER_NM     , \n");
        sbQuery.append("       RETRY_CNT       , \n");
        sbQuery.append("       CAMPAIGN_TYPE   , \n");
        sbQuery.append("       RELATION_TYPE   , \n");
        sbQuery.append("       SURVEY_NO         \n");
        sbQuery.append("FROM   NVCAMPAIGN \n");
        sbQuery.append("WHERE  SENDING_MODE = 'T' ");        

        // The suffix is appended after the second WHERE, so it ends the whole UNION statement. For
        // SYBASE it is a configured option. For DB2 it is "with ur", an uncommitted-read isolation
        // clause. The other servers get no suffix.
        if (m_sDbServer.toUpperCase().equals("SYBASE")) {
            sbQuery.append(" " + Config.getSqlOption0());
        } else if (m_sDbServer.toUpperCase().equals("DB2")) {
            sbQuery.append(" with ur ");            
        }

        return sbQuery.toString();
    }

    @Override
    public void run() {		
        // The sleep comes first, so the first inspection runs about four seconds after start. An
        // interrupted sleep is only logged and the loop carries on. The stop check follows
        // inspect(), so at least one inspection always runs.
        while (true) {
            try {
                Thread.sleep(4000);
            } catch (Exception e) {
                logger.info("sleep error" + e.getMessage());
            }

            inspect();

            // The loop keeps running while either active mode is on or the standby scheduler has
            // been started. It ends only when both are false.
            if (!Config.isActiveMode() && !Config.getStandbySchedulerStarted()) {
                break;
            }
        }
        logger.info(" - Test Scheduler Stop...");        
    }

    /**
     * 테스트발송 조건이 되는 캠페인이나 이클래어를 DB로부터 찾는다.
     * 찾은후, 테스트발송 Job을 만들어 JobManager에 전달한다.
     */
    @Override
    protected void inspect() {
        // Two connections are used because rs1 stays open across the whole loop while each row
        // issues further queries and updates. Those run on con2.
        iConnection con1 = null;
        iConnection con2 = null;
        iStatement sts = null;
        iResultSet rs1 = null;		

		
        try {
            con1 = Connector.getConnection();
            con2 = Connector.getConnection();			
			
            sts = con1.createStatement();
            rs1 = sts.executeQuery(m_sInpectQuery);
			
            // Each row is handled inside its own try, so one bad row only produces a failure log
            // and does not stop the others.
            while (rs1.next()) {
                String channel = null;
				
                int iNo = -1;
                String sSegmentNo = null;
                int iSegmentNo = -1;				
                String sCampaignNm = null;
                String sUserId = null;
                String sCampaignClass = null;
                String sChannelType = null;
                String sRetmailReceiver = null;
                String sSenderNm = null;
                String sSenderEmail = null;
                String sSenderTel = null;
                String sReceiverNm = null;
                String sRetryCnt = null;
                boolean bRealSend = false;

                String[] sJobHandler = new String[2];
                List<TemplateDto> alJobTemplate = null;
                String[] saSE = null;
                long lResultSeq = -1;
                // The "Y" default is overwritten by column 15 for every row that gets that far.
                String sReceiveConfirm = "Y";
                String relationType=null;
				
                int iSurveyNo=-1;
                String sSurveyNo = null;
				
                Job job = null;				
				
                try {
                    // Any exception in this block, for example a non-numeric number in column 2,
                    // goes to the row's catch. There iNo is still -1 if the parse never completed.
                    channel = rs1.getString2(1).trim();
					
                    iNo = Integer.parseInt(rs1.getString2(2).trim());
                    sSegmentNo = rs1.getString2(3).trim();

                    // The parse error is rewrapped so the failure log shows both the bad segment
                    // text and the campaign number.
                    try {
                        iSegmentNo = Integer.parseInt(sSegmentNo);
                    } catch (Exception ex) {
                        throw new Exception("segment_no '" + sSegmentNo + "' is invalid (campaign_no=" + iNo + ")");
                    }
					
                    sCampaignNm = rs1.getString2(4).trim();
                    sUserId = rs1.getString2(5).trim();					
                    // Column 6 (SENDING_MODE) is not read; the WHERE clause already limits it to
                    // 'T'.
                    sCampaignClass = rs1.getString2(7).trim();
                    sChannelType = rs1.getString2(8).trim();					
                    sRetmailReceiver = rs1.getString2(9).trim();
                    sSenderNm = rs1.getString2(10).trim();
                    sSenderEmail = rs1.getString2(11).trim();
                    sSenderTel = rs1.getString2(12).trim();
                    sReceiverNm = rs1.getString2(13).trim();
                    sRetryCnt = rs1.getString2(14).trim();								
                    sReceiveConfirm = rs1.getString2(15).trim();
                    relationType = rs1.getString2(16).trim();
                    // The survey number is not trimmed. A null or empty value leaves iSurveyNo at
                    // -1, and no survey is attached further down.
                    sSurveyNo = rs1.getString2(17);
					
                    if ((sSurveyNo!=null)&&!sSurveyNo.equals("")){
                        try{
                            iSurveyNo=Integer.parseInt(sSurveyNo);								 
                        } catch (Exception ex) {
                            throw new Exception("survey_no '" + sSurveyNo + "' is incalid (campaign_no=" + iNo + ")");																
                        }
                    }
					
                    // A negative segment such as "-3" only logs a warning and skips the row; no
                    // failure log is written. The finally block still clears the locals.
                    if (iSegmentNo < 0) {
                        logger.warn("[warning] campaign_no " + iNo + " has a segment_no with negative value of '" + iSegmentNo + "'. check it please..");
                        continue;
                    }
                    
					
					
                    logger.info("[inspect()] : ");					
					
                    logger.info(" - Channal : " + channel);					
                    logger.info(" - CampaignNo : " + iNo);
                    logger.info(" - SegmentNo : " + iSegmentNo);
                    logger.info(" - CampaignName : " + sCampaignNm);
                    logger.info(" - UserId : " + sUserId);
                    logger.info(" - CampaignClass : " + sCampaignClass);
                    logger.info(" - ChannelType : " + sChannelType);
                    logger.info(" - RetmailReceiver : " + sRetmailReceiver);
                    logger.info(" - SenderNm : " + sSenderNm);
                    logger.info(" - SenderEmail : " + sSenderEmail);
                    logger.info(" - SenderTel : " + sSenderTel);
                    logger.info(" - ReceiverNm : " + sReceiverNm);
                    logger.info(" - RetryCnt : " + sRetryCnt);
                    logger.info(" - ReceiveConfrim : " + sReceiveConfirm);
                    logger.info(" - RelationType : " + relationType);
					
                    logger.info("[inspect()] : ");
					
                    // 채널별 핸들러와 템플릿 목록을 가져온다.
                    sJobHandler = scheduleUtil.getHandler(con2,Config.getDbServer(),Config.useGroovy(),iNo,channel);
                    alJobTemplate = scheduleUtil.getTemplateList(con2,Config.getDbServer(),iNo,channel);					

                    // A missing handler or template list becomes a row failure, and no job is
                    // created.
                    if (sJobHandler[0] == null || alJobTemplate == null) {
                        throw new Exception("handler or template not exist (AID=" + iNo + ")");
                    }
					
					
                    // Start and end dates are fetched only for campaigns. For 'EC' rows saSE stays
                    // null, so _START_DATE and _END_DATE are never set.
                    if (channel.equals("EM")) {
                        saSE = getStartEndDate(con2, iNo, channel);
                    }

                    // The sequence is taken before the job exists, and the catch block logs it
                    // too. If a row fails before this line, the failure is logged with -1.
                    lResultSeq = Util.getResultSeq();
					
                    if (channel.equals("EM")) {
                        Util.updateNVCAMPAIGN_SendingModeReal( con2, iNo );
                    } else if (channel.equals("EC")) {
                        Util.updateNVECAREMSGReal( con2, iNo );
                    }
					
                    // bRealSend is never changed from false here, so the send mode passed is "T".
                    // Any channel tag other than "EM" becomes client "EC".
                    job = new Job(iNo, lResultSeq, "S", (channel.equals("EM") ? "EM" : "EC"), (bRealSend ? "R" : "T"));					
					
                    job.setSegmentNo(iSegmentNo);
                    job.setName(sCampaignNm);
                    job.setUserId(sUserId);
					
                    // Values are normalised case-insensitively. Class "a" becomes "A" and anything
                    // else becomes "I". Channel type "s", "f" or "t" maps to S, F or T, and any
                    // other value, for example "x", becomes "M".
                    job.setJobClass((sCampaignClass.equalsIgnoreCase("A") ? "A" : "I"));
                    job.setChannelType((sChannelType.equalsIgnoreCase("S") ? "S" : 
                        (sChannelType.equalsIgnoreCase("F") ? "F" : (sChannelType.equalsIgnoreCase("T") ? "T" : "M"))));					
					
                    job.setHandler(sJobHandler[0]);
					
                    // A template whose segment is "default" becomes the job's main template. Every
                    // other entry is stored as a segment template under its segment name.
                    for (int i = 0 ; i < alJobTemplate.size(); i++) {
                        TemplateDto tmplDto = alJobTemplate.get(i);						
                        if (tmplDto.getSeg().equals("default")) {
                            job.setTemplate(tmplDto.getTemplate());
                        } else {
                            job.setSegTemplate(tmplDto.getSeg(), tmplDto.getTemplate());
                        }
                    }

                    // Only for the "sscard" site and only for campaigns, segment templates are
                    // also loaded directly from NVTEMPLATE, with upper-cased segment names.
                    if( Config.getSiteName().equals("sscard") ) {
                        logger.info("* add SegTemplate campaign_no : " + iNo);
                        if( channel.equals("EM") ) 
                            addSegTemplate(con2, job, iNo);
                    }

					

                    // The handler type is passed to the job only when Groovy is in use, so the
                    // later log line prints whatever getArg returns without it.
                    if (Config.useGroovy()) job.setArg("_HANDLER_TYPE", sJobHandler[1]);					
                    job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
                    job.setArg("_SENDER_NM", sSenderNm);
                    job.setArg("_SENDER_EMAIL", sSenderEmail);
                    job.setArg("_SENDER_TEL", sSenderTel);
                    job.setArg("_RECEIVER_NM", sReceiverNm);
                    // An empty retry count defaults to "1"; otherwise the text from the row is
                    // passed through unchanged.
                    job.setArg("_RETRY_CNT", (sRetryCnt.equals("") ? "1" : sRetryCnt));
                    job.setArg("_RECE_CON", sReceiveConfirm);
                    if (saSE != null) {
                        job.setArg("_START_DATE", saSE[0]);
                        job.setArg("_END_DATE", saSE[1]);
                    }					
					
                    // Relation type "R" or "L" marks the job for multi-send; any other value
                    // leaves the job's default.
                    if(relationType.equals("R") || relationType.equals("L"))
                        job.setMultiSend(true);

                    // With a survey number, the job gets that number as an argument. It also gets
                    // the survey template, after Util.surveyAppendCode has processed it with the
                    // handler type.
                    if(iSurveyNo !=-1){
                        logger.info("-----------------------------------------");
                        logger.info("SURVEY put!! surveyNo = " + iSurveyNo);				
                        job.setArg("_SURVEY_NO",String.valueOf(iSurveyNo));
                        job.setData("_SURVEY" , Util.surveyAppendCode(Util.getSurveyTem(con2,iSurveyNo),sJobHandler[1]));
                        logger.info("-----------------------------------------");
                    }
	
					
                    logger.info("===========================================================");
                    logger.info(" Config.useVerifyB4Send() : " + Config.useVerifyB4Send());					
                    logger.info(" Client : " + job.getClient());
                    // 이메일 사전 수신동의 프로세스 사용여부 설정
                    if(job.getClient().equals("EC") && Config.useVerifyB4Send()) {
                        String b4send = getVerifyB4Send(con2, job.getNo());
                        logger.info("_VERIFY_B4_SEND : " + b4send);
                        job.setArg("_VERIFY_B4_SEND", b4send);
                    }
                    logger.info("===========================================================");
                    
                    //- job 객체생성후 realMode로 업데이트 한다.
                    if (job.getClient().equals("EC")) {
                        Util.updateNVECAREMSGReal( con2, iNo );
                    } else {
                        Util.updateNVCAMPAIGN_SendingModeReal( con2, iNo  );
                    }

                    // From here the job belongs to the JobManager; this method keeps no reference
                    // to it.
                    m_mgr.addJob(job);

                    logger.info(" - job added.. (TID=" + job.getTid() + ")");
                    logger.info(" - HANDLER_TYPE : " + job.getArg("_HANDLER_TYPE"));
					
                } catch (Exception e) {

                    // The failure is recorded twice, as a job log row with status "FAIL" at stage
                    // "SELECT_SCHEDULE" and as an error log carrying the exception. Both use mode
                    // "T" and client "EM".
                    String sSendMode = null;
                    sSendMode = "T";

                    Log.logJob( iNo, lResultSeq, "S", "EM", sSendMode , sCampaignClass, sChannelType, null, null, null, null, "FAIL", "SELECT_SCHEDULE", sCampaignNm, null, null);
                    Log.logErr( iNo, lResultSeq, "S", "EM", sSendMode, 
                        sCampaignClass, sChannelType, sCampaignNm, null, e, 3 );
                    sSendMode = null;
                } finally {
                    // This runs for every row, including rows skipped by continue and rows that
                    // failed, so nothing from one row carries into the next.
                    sSegmentNo = null;
                    sCampaignNm = null;
                    sUserId = null;
                    sCampaignClass = null;
                    sChannelType = null;
                    sRetmailReceiver = null;
                    sSenderNm = null;
                    sSenderEmail = null;
                    sSenderTel = null;
                    sReceiverNm = null;
                    sRetryCnt = null;
                    sJobHandler = null;
                    alJobTemplate = null;
                    saSE = null;
                    job = null;
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            // Each close sits in its own try so one failure cannot stop the others. Both
            // connections are returned to Connector even if closing the statement or result set
            // throws.
            try {
                if (sts != null) sts.close();
            } catch (Exception ignore) {}
            try {
                if (rs1 != null) rs1.close();
            } catch (Exception ignore) {}
            try {
                if (con1 != null) Connector.freeConnection(con1);
            } catch (Exception ignore) {}
            try {
                if (con2 != null) Connector.freeConnection(con2);
            } catch (Exception ignore) {}
        }
    }

    /**
     * 이메일 사전 수신동의 프로세스 발송여부를 조회한다. 해당 이클래어가 없으면 N.
     */
    private String getVerifyB4Send(iConnection con, int ecareNo) throws Exception {
        // The e-care number is bound as a parameter rather than concatenated into the SQL.
        String query = " SELECT VERIFY_B4_SEND FROM NVECAREMSG WHERE ECARE_NO = ? ";

        iPreparedStatement pstmt = null;
        iResultSet rs = null;
        try {
            pstmt = con.prepareStatement(query);
            pstmt.setInt(1, ecareNo);

            rs = pstmt.executeQuery();
            // Only the first matching row is read. When there is no row the method returns "N". A
            // SQL error propagates to inspect(), where that row then fails.
            if(rs.next()) {
                return rs.getString(1);
            }
            else {
                return "N";
            }

        } finally {
            try {
                if (rs != null) rs.close();
            } catch (Exception ignore) {}
            try {
                if (pstmt != null) pstmt.close();
            } catch (Exception ignore) {}
        }
    }

	

    /**
     * The campaign number is an int, so the concatenated SQL can only contain digits there. Errors
     * are logged and not rethrown, so inspect() still adds the job without these extra templates.
     */
    private void addSegTemplate (iConnection _con, Job _job, int _iCampaignNo ) {
        iStatement stmt = null;
        String sSegTemplateQuery = null ;
        iResultSet rs = null;
        String sSeg = null;
        String sTmp = null;

        sSegTemplateQuery = "select T.SEG, T.TEMPLATE from NVTEMPLATE T, NVCAMPAIGN C where T.CAMPAIGN_NO= C.CAMPAIGN_NO and ( C.CAMPAIGN_NO = " + _iCampaignNo + ")";

        try {
            stmt = _con.createStatement();
			
            logger.info("  getSegTemplateInfoFromDb:getTemplate executeQuery() : " + sSegTemplateQuery);
			
            rs = stmt.executeQuery(sSegTemplateQuery);

            logger.info("  getSegTemplateInfoFromDb:rsTemplate.next()");
			
            while (rs.next()) {								
                // Segment names are upper-cased and trimmed before they are used as keys for
                // setSegTemplate.
                sSeg = rs.getString2(1);
                sSeg = sSeg.toUpperCase().trim();
				
                if (!sSeg.equals("") && (sSeg != null)) {
                    // When the configured JDBC long type is "AsciiStream", the template is read as
                    // a long string and a null result becomes an empty string. Otherwise it is
                    // read with getString2 and trimmed.
                    if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
                        sTmp = rs.getLongString(2,"AsciiStream");
                        if (sTmp == null) sTmp = new String("");
                    } else {
                        sTmp = rs.getString2(2).trim();
                    }
                } else {
                    logger.info("  seg is null. replaced into zero-length string");
                }
				

                _job.setSegTemplate(sSeg, sTmp);				
            }

            // The result set and statement are closed here and set to null, so the finally block
            // does not close them a second time.
            rs.close();
            rs = null;
			
            stmt.close();
            stmt = null;
            
        } catch (Exception e) {
            logger.error(e.toString(), e); 
        } finally {
            try {
                if (rs != null) rs.close();
            } catch (Exception ignore) {}
            try {
                if (stmt != null) stmt.close();
            } catch (Exception ignore) {}			
            rs = null;
            stmt = null;
            _con = null;
        }        
    }
}
