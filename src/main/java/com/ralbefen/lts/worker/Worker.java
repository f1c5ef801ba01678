/*
 * Base thread for one batch send job: it reads reject lists, resend filters, segment rules and
 * test users from the database, works out from the adapter's EMS message which MAS servers are up,
 * divides the target list among them and drives one MtsConnector thread per server. Most methods
 * read m_jJob, so a subclass must set it before calling them. Some calls must come in order.
 * isReSend sets m_isReSend, which getFilterRecord reads. getMasInfo fills m_aTransactionFlag,
 * which refeshMasInfo reads. m_sListFile must name the written list before allocateMas and
 * splitListFile run, and getTestUser loads m_saTestUser for getTestEmail. Job status changes go
 * through setJobStatus, which keeps the recover file (m_lsf) in step when m_bUseRecoverFile is
 * set.
 */
package com.ralbefen.lts.worker;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.common.util.Counter;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.LimitSpoolFile;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.FileSender;
import com.ralbefen.lts.LtsStart;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.dto.MtsInfo;
import com.ralbefen.lts.mtsConnector.MtsConnector;
import com.ralbefen.lts.reject.kfcc.RejectManager;
import com.ralbefen.lts.restriction.Restriction;
import com.ralbefen.lts.util.Log;
import com.ralbefen.lts.util.Util;
import com.ralbefen.tm.LtsServiceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 발송 관련 정보를 조회하기 위한 용도로 사용하는 클래스 
 */
public abstract class Worker extends Thread implements Wokerable {
	Logger logger = Logger.getLogger(Worker.class);
	
	/**
	 * Shared "job" category logger; sendToMas writes the whole job to it when
	 * Config.isJobTraceLog() is on.
	 */
	static Logger jobLog = Logger.getLogger("job");
	
	/**
	 * Shared by all workers; each constructor call increments it once, and nothing in this class
	 * decrements it.
	 */
	public static Counter counter = new Counter();
	
  	/**
  	 * Nearly every method dereferences this job, so it must be non-null before any of them runs.
  	 */
  	protected volatile Job m_jJob        = null;       //발송하고자하는 배치작업 정보를 저장
    protected volatile boolean       m_bSchedule;       //현재 배치작업이 예약배치인지 즉시배치인지 구분
    protected volatile boolean       m_bRealSend;       //현재 배치작업이 실제 발송작업인지를 나타냄
    protected volatile boolean       m_bEM;             //캠페인(em) 작업인지 여부
    protected volatile String        m_sId        = null;
    protected volatile boolean       m_isReSend   = false;
    /**
     * One flag per MtsInfo entry, sized and filled by getMasInfo; refeshMasInfo reads it and needs
     * at least as many entries as the fresh MtsInfo array.
     */
    protected volatile boolean[]     m_aTransactionFlag = null;
    /**
     * Set by sendToMas to the MAS address of the first connector found holding an exception.
     */
    protected volatile String  m_sErrorMasIp = null;
    /**
     * Stays -1 until a subclass stores the real count; report prints whatever value is here.
     */
    protected volatile int           m_iTargetCount    = -1;  //발송대상건수
    /**
     * This and the next two timestamps are printed by report and passed to Log.logJob by
     * processInterrupt; report computes elapsed times from m_dStartTime.
     */
    protected volatile Date          m_dStartTime      = null;//작업시작시간
    protected volatile Date          m_dListTime       = null;
    protected volatile Date          m_dMasSendTime    = null;
    
    /**
     * When false, setJobStatus only updates the in-memory job and never touches m_lsf.
     */
    protected volatile boolean       m_bUseRecoverFile;    //작업시작 시점부터 recover-file이 사용되었는지 여부를 나타냄
    /**
     * Path of the full target list; allocateMas hands it to the MAS that takes the whole list, and
     * splitListFile reads it and then deletes it.
     */
    protected volatile String        m_sListFile       = null;
    /**
     * Keyed by the job TID: setJobStatus overwrites the entry for statuses W and R and deletes it
     * for any other status.
     */
    protected volatile LimitSpoolFile m_lsf = null;
    
    /**
     * Set to true only by isMultidimensional, when the job has a row in NVSCHEDULE.
     */
    protected volatile boolean isWhere = false;
    protected volatile Counter  m_cnt   = null;
    protected volatile String m_sTargetDbSeq = null;
    /**
     * Compared case-insensitively by resetRowCount and setRowCount, so it must be non-null before
     * either runs; also passed to Util.getTestUsers2.
     */
    protected volatile String m_sTargetDbKind = null;
    protected volatile String m_sTargetQuery = null;
    
    /**
     * Field index of the channel address column, parsed by getTestUser from the job argument that
     * getFieldeSeq returns.
     */
    protected volatile int      m_iChannelFieldIndex = -1;
    
    /**
     * Filled by getTestUser; getTestEmail indexes into it directly.
     */
    protected volatile String[] m_saTestUser        = null;
    /**
     * Written only on the rotation path of allocateMas, where one MAS takes the whole list.
     */
    protected volatile int      m_iSendMasIndex;
    protected volatile boolean isLink = false;
    
    protected volatile ArrayList m_alTmpRejectList = null;	// 발송거부 리스트
    protected volatile Hashtable<String, String> m_htTmpRejectTable = null;	// 발송거부 리스트
    
    /**
     * Shared count store from LtsStart, keyed by trimmed e-mail; checkRestriction reads and
     * updates it.
     */
    protected volatile Restriction resMgr=null;                      // 발송제한 관리

    /**
     * The worker counter is incremented first, so every construction is counted. resMgr is copied
     * from LtsStart only when restriction is on; otherwise it stays null, which is safe only
     * because checkRestriction returns before touching it in that case.
     */
    public Worker() {
		counter.inc();

		if (Config.useRestriction()) {
			try {
				this.resMgr =  LtsStart.resMgr;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

	}
	
    /**
     * 해당 세그먼트의 테스트조건을 읽어오는 메소드
     * @param segmentNo 세그먼트 아이디 
     * @return 테스트 조건
     * @throws Exception
     */
    protected String getTestQuery(int segmentNo)
    	throws Exception {
    	
    	// On Sybase the configured SQL option string is appended to the end of the query.
    	String selectQuery = " SELECT TESTQUERY FROM NVSEGMENT WHERE SEGMENT_NO = ? ";
    	String retStr = null;
    	
    	if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
    		selectQuery += Config.getSqlOption0();
    	}
    	
    	iConnection  con   = null;         //DB connection
    	iPreparedStatement pstmt = null;
    	iResultSet         rs = null;         //result set
    	
    	try {
    		con = Connector.getConnection();
    		pstmt = con.prepareStatement(selectQuery);
        	pstmt.setInt(1, segmentNo);
        	rs = pstmt.executeQuery();
        	// Only the first matching row is read; with no row the method returns null.
        	if (rs.next()) {
        		retStr = rs.getString(1);
        	}
    	} finally {
    		// Each close is wrapped on its own, so one failure cannot stop the later releases, and
    		// the connection goes back through Connector rather than being closed.
    		try { if(rs!=null)    rs.close();           } catch(Exception e) {}
    		try { if(pstmt!=null) pstmt.close();           } catch(Exception e) {}
    		try { if(con!=null)  Connector.freeConnection(con); } catch(Exception e){ }
    		
    	}
    	return retStr;
    }
	
    /**
     * 수신자 e-mail에 대한 발송제한(Restriction)을 체크하여 결과를 반환한다.<br/>
     * 동일한 e-mail에 대해 설정된 제한횟수를 넘어 발송된 경우 제한된다.<br/>
     * <ul><li> 999 : 해당 e-mail의 발송횟수가 제한값을 넘어 발송을 하지 못하는 경우</li>
     * 	   <li> 701 : 그 밖의 경우(에러 포함)</li>
     * </ul>
     * @param sTmpEmail 체크할 수신자 e-mail
     * @return 위의 코드 중 하나
     */
    protected String checkRestriction(String sTmpEmail) {
    	// 701 is the default code; it is returned when restriction is off, when the job is not an
    	// EM job with send mode R, when the recipient is still under the limit, and on any error.
    	String sRejectCd = "701";
    	if (Config.useRestriction() == false) return sRejectCd;
    	// Counting applies only to EM jobs with send mode R; every other job returns 701 without
    	// reading or changing resMgr.
    	if (m_jJob.getClient().equals("EM") && m_jJob.getSendMode().equals("R")) {
    		try {
    			String tmpInt = (String)resMgr.get(sTmpEmail.trim());
    			int iTmp = -1;
    			// Worked example with a limit of 3: the first send stores "1" and then 2, 3 and 4
    			// are stored on the next three calls. The fifth call finds 4, which is above 3,
    			// and returns 999 without raising the count again.
    			if (tmpInt != null) {
    				iTmp = Integer.parseInt(tmpInt);
	    			if (iTmp <= Config.getRestrictionCnt()) {
	    				resMgr.put((String)sTmpEmail.trim(), String.valueOf(iTmp+1));
	    			} else {
	    				if (Config.isTrace())
	    					logger.info("[" + sTmpEmail + "] is restriction .... ");
	    				sRejectCd = "999";
	    			}
	    		}
	    		else {
	    			// First sighting of this address: counting starts at "1" and the call returns
	    			// 701.
	    			resMgr.put((String)sTmpEmail.trim(), "1");
	    		}
    		}
    		catch(NumberFormatException e) {
    			logger.error("restriction parseInt error ....." + sTmpEmail);
    			sRejectCd = "701";
    		}
    		catch(Exception e) {
    			logger.error("",e);
    			sRejectCd = "701";
    		}
    	}	
    	return sRejectCd;
    }

 /**
   * 해당 수신거부 리스트를 읽어와서 반환한다.<br/>
   * @param _type 캠페인(EM)인지 이캐어(EC)인지 가르기 위한 구분자
   * @return 수신거부 리스트
   */
    protected ArrayList getRejectList(String _type) {
        
        iConnection  conn     = null;
        iPreparedStatement pstmt    = null;
        iResultSet         rsReject = null;
        // Starts empty, so an unknown _type or an exception caught below returns an empty list or
        // whatever rows were added before the failure.
        ArrayList alRejectList = new ArrayList();      //reject list
        String sListSql = "";

        try
        {
            conn = Connector.getConnection();
            
            if (_type.equals("EM"))	
            {	  
            	// For the user id "ebasic" the list comes from NVEBASICREJECT. Every other EM user
            	// takes the list that the current LtsStart.rejectManager keeps in memory.
            	if (m_jJob.getUserId().equals("ebasic"))
        		{        
        			sListSql = "SELECT CUSTOMER_EMAIL FROM NVEBASICREJECT WHERE USER_ID = ? ";
        			if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
        				sListSql += Config.getSqlOption0();
        			}
        			pstmt = conn.prepareStatement(sListSql);
        			pstmt.setString(1, m_jJob.getUserId());
        			rsReject = pstmt.executeQuery();
        			makeRejectList(rsReject, alRejectList);
        		}
            	else
            	{
            		// The IBK case hands back the static list itself, so callers that change it
            		// change the shared list. The generic RejectManager case returns a new list
            		// built from the table keys, and any other manager falls back to the KFCC
            		// static list.
            		alRejectList = (LtsStart.rejectManager instanceof com.ralbefen.lts.reject.ibk.RejectManager) ? com.ralbefen.lts.reject.ibk.RejectManager.m_alNVREJECT
            				: (LtsStart.rejectManager instanceof com.ralbefen.lts.reject.RejectManager) ? new ArrayList(com.ralbefen.lts.reject.RejectManager.m_htNVREJECT.keySet()) : RejectManager.m_alNVREJECT;
            	}
            }
            else if (_type.equals("EC")) 
            {	            		
        		sListSql = "SELECT CUSTOMER_EMAIL FROM NVECAREREJECT WHERE ECARE_NO = ? ";
        		if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
        			sListSql += Config.getSqlOption0();
        		}
        		pstmt = conn.prepareStatement(sListSql);
        		// E-care rejects are looked up by the job number as the ECARE_NO.
        		pstmt.setInt(1, m_jJob.getNo());
        		rsReject = pstmt.executeQuery();
        		makeRejectList(rsReject, alRejectList);
            }
        }
        catch(SQLException e)
        {
            logger.error(e.toString(), e);
        }
        catch(Exception e)
        {
            logger.error(e.toString(), e);
        }
        finally
        {  
            try { if(rsReject!=null) rsReject.close();           } catch(Exception e) {}
            try { if(pstmt!=null)    pstmt.close();              } catch(Exception e) {}
            try { if(conn!=null)     Connector.freeConnection(conn); } catch(Exception e){ }
        }        
        return alRejectList;
    }
    /**
     * 발송대상자중 수신거부대상자 여부를 판단하기 위한 테이블을 반환한다.
     * @param type 캠페인인지 이캐어인지 가르기 위한 구분자
     * @return 수신거부대상자들을 저장한 테이블
     */
    @SuppressWarnings("unchecked")
	protected Hashtable<String, String> getRejectTable(String type) {
    	
    	// IBK, KFCC : their reject managers fill lists, which getRejectList reads
    	if (LtsStart.rejectManager instanceof com.ralbefen.lts.reject.ibk.RejectManager || LtsStart.rejectManager instanceof RejectManager) {
    		// Builds a new table on every call, keyed by each reject entry with an empty-string
    		// value, so membership tests use containsKey.
    		Hashtable<String, String> htReject = new Hashtable<String, String>();
    		for (Object o : getRejectList(type)) htReject.put((String)o, "");
    		return htReject;
    	}
    	// For the generic manager the shared static tables are returned as they are; any type
    	// other than "EM" gets the e-care table.
    	if (type.equals("EM"))
          return com.ralbefen.lts.reject.RejectManager.m_htNVREJECT;
        else
          return com.ralbefen.lts.reject.RejectManager.m_htNVECAREREJECT;    	
    	
    }
    
   /**
   * 내부적으로 수신거부 리스트를 만든다.<br/>
   * @param rsReject 수신거부대상을 조회한 결과셋
   * @param alRejectList 수신거부대상을 넣을 리스트
   */
    private void makeRejectList(iResultSet rsReject, ArrayList alRejectList) throws SQLException {    
        
    	// Each value is trimmed before it is added, so the lists hold addresses without
    	// surrounding blanks.
    	while(rsReject.next())
        {        	
            alRejectList.add(rsReject.getString(1).trim());
        }       
        
    }
    // 시스템 메시지 작업이면 서비스 정보를 어댑터에 알린다
    protected void informService(int _iMasNo) {
        // Only jobs of type "S" are reported; processInterrupt passes -1 as the MAS number.
        if (m_jJob.getType().equals("S")) {
            LtsStart.Adapter.informServiceInfo(new LtsServiceInfo(m_jJob.getTid(),  //jobId
                                                         m_jJob.getName(),  //jobName
                                                         m_jJob.getSendMode(),//sendMode
                                                         m_jJob.getType(),    //jobType
                                                         m_jJob.getClient(),  //client
                                                         m_jJob.getUserId(),  //userId
                                                         m_jJob.getStartTime(),//startTime
                                                         m_jJob.getEndTime(),
                                                         _iMasNo,             //masNo
                                                         m_jJob.getStatus(),
                                                         m_jJob.getTargetCnt(),
                                                         m_jJob.getChannelType(),
                                                         m_jJob.getErrorMsg(),
                                                         m_jJob.getEtcInfo()));
        }
    }

    /**
      * 발송이 되지 않아야 하는 수신자 리스트를 반환한다 발송대상에서 제외시키기 위해서 사용된다.<br/>
      * 재발신 작업일 때 상위 캠페인의 발송로그에서 채널별 조건으로 조회한다.<br/>
      * @return 발송이 되지 않아야 하는 수신자들의 테이블
      */
    protected Hashtable getFilterRecord(){
        iConnection conn      = null;
        iPreparedStatement pstmt    = null;
        iResultSet         rsFilter = null;
        
        String sFilterQuery = null; 
        Hashtable hTmpList = null;
        iPreparedStatement iPstmt = null;
        iResultSet rs = null;
        
        // Stays empty when NVSCHEDULE has no row for this job; parseInt then throws below, the
        // generic catch logs it, and the method returns null because hTmpList is not yet created.
        String sParentNo = "";        
        try
        {
        	conn = Connector.getConnection();
        	String temp = "select SUPRACAMPAIGN_NO from NVSCHEDULE where CAMPAIGN_NO=?";
        	if (Config.isTrace())
        		logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + temp);
        	iPstmt = conn.prepareStatement(temp);
        	if (Config.isTrace())
        		logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  setInt(1," + m_jJob.getNo() + ")");
			iPstmt.setInt(1, m_jJob.getNo());
			
			if (Config.isTrace())
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery()");
			rs = iPstmt.executeQuery();	       			
    		if (rs.next()) {
    			sParentNo = rs.getString2("SUPRACAMPAIGN_NO").trim();
    		}
    		
    		if (Config.isTrace())
    			logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
    		rs.close(); rs = null;
    		if (Config.isTrace())
    			logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  iPstmt.close()");
    		iPstmt.close(); iPstmt = null;
    		
    		logger.info("sParentNo : " + sParentNo);
    		// The parent number is stored on the job; the filter query below binds it, so send-log
    		// rows are read from the parent campaign and not from this job.
    		m_jJob.setParentNo(Integer.parseInt(sParentNo));
    			        	
            // The filter query is chosen only for resend jobs (m_isReSend, set by isReSend), by
            // channel: M, S and F each exclude a different set of error codes.
            if (m_isReSend == true) {
            	if ("M".equals(m_jJob.getChannelType()))
                    sFilterQuery = "SELECT CUSTOMER_KEY , CUSTOMER_NM , CUSTOMER_EMAIL FROM NVSENDLOG WHERE CAMPAIGN_NO = ? AND ERROR_CD NOT IN ('250','550','800')";
            	else if ("S".equals(m_jJob.getChannelType()))
                	sFilterQuery = "SELECT CUSTOMER_KEY , CUSTOMER_NM , CUSTOMER_EMAIL FROM NVSENDLOG WHERE CAMPAIGN_NO = ? AND ERROR_CD NOT IN ('100','309')";
            	else if ("F".equals(m_jJob.getChannelType()))
                	sFilterQuery = "SELECT CUSTOMER_KEY , CUSTOMER_NM , CUSTOMER_EMAIL FROM NVSENDLOG WHERE CAMPAIGN_NO = ? AND ERROR_CD NOT IN ('001')";
            	}
        	
        	pstmt = conn.prepareStatement(sFilterQuery);
        	
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getFilterRecord:" + "setInt(1," + m_jJob.getParentNo() + ")");
        	logger.info("  getFilterRecord:" + "setInt(1," + m_jJob.getParentNo() + ")");
            pstmt.setInt(1, m_jJob.getParentNo());
            
            if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getFilterRecord:" + "executeQuery()");
            logger.info("  getFilterRecord:" + "executeQuery()" );
            
            rsFilter = pstmt.executeQuery();
            logger.info(" - rsFilter.wasNull() : " + rsFilter.wasNull());
            // The table is created only after the query runs, so any failure before this point
            // makes the method return null rather than an empty table.
            hTmpList = new Hashtable();
            while(rsFilter.next())
            {
            
                if (Config.isTrace())
                    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " rsFilter_ID : " + rsFilter.getString(1));
                if (Config.isTrace())
                    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " rsFilter_NAME : " + rsFilter.getString(2));
                if (Config.isTrace())
                    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " rsFilter_EMAIL : " + rsFilter.getString(3));
                // Keyed by CUSTOMER_KEY with the e-mail as value; a repeated key keeps the last
                // row. Hashtable rejects null keys and values, so a null in either column throws,
                // the catch logs it, and the rows read so far are returned.
                hTmpList.put(rsFilter.getString(1), rsFilter.getString(3));
               
            }
        }
        catch(SQLException e)
        {
            logger.error(e.toString(), e);
        }
        catch(Exception e)
        {
            logger.error(e.toString(), e);
        }
        finally
        {        	
        	
        	try { if(rs!=null){
	        				if (Config.isTrace())
	    	                    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getFilterRecord:" + "rs.close()");
        					rs.close();
        				} 
	    	}catch(Exception e) {}
	    	try { if(iPstmt!=null){
	    					if (Config.isTrace())
	    	                    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getFilterRecord:" + "stmt.close()");
	    					iPstmt.close();
	    				} 
	    	}catch(Exception e) {}
        	
            try { if(pstmt!=null){
            				if (Config.isTrace())
                                logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getFilterRecord:" + "stmt.close()");
                            pstmt.close();
            			} 
            
            	} catch(Exception e) {
            	
            }
            try { if(conn!=null){
            		if (Config.isTrace())
            			logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  getFilterRecord:" + "free connection");
                    Connector.freeConnection(conn);
            	}
            } catch(Exception e){ }
        }        
        
        return hTmpList;
    }
    /**
     * 사용자가 배치작업을 임의로 중지시키는 등의 명령을 했는지 여부를 판단하기 위한 메소드<br/>
     * 작업에 아무런 상태변화가 없으면 false를 반환한다.<br/>
     * 작업을 중지시키는 명령을 받은 경우는 true를 반환한다.<br/>
     * @param _sStep 현재 배치작업의 어떤 단계를 실행하고 있는지를 알려주기 위한 스트링
     * @return 배치작업을 중지시키는 사용자 명령을 받았는지 여부
     */
    protected boolean processInterrupt(String _sStep) {
        // Stays false when the adapter has no command for this TID or the command starts with none
        // of the three known prefixes.
        boolean isAcceptCommand = false;
        
		String s  = null;
		try {
			// The command is looked up by the job TID and tested only by its prefix, so text after
			// "stop", "suspend" or "remove" is ignored.
			s = LtsStart.Adapter.getInterrupt(m_jJob.getTid());

			if (s != null) {

				if (s.startsWith("stop")) {
					// Status T with no recover-file entry kept, since setJobStatus deletes the
					// entry for any status other than W and R.
					setJobStatus("T");
					informService(-1);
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
							"STOP", 
							_sStep, 
							m_jJob.getName(),
							m_jJob.getRequesterIp(),
							null);
					logger.info(" - job stopped by ems.. TID=" + m_jJob.getTid());
					if (Config.isTrace())
						logger.info("[" + getClass().getName() + ": "
								+ m_jJob.getResultSeq() + "] "
								+ " - job stopped by ems");
					isAcceptCommand = true;
				} else if (s.startsWith("suspend")) {
					// Suspend sets status S, which also removes the recover-file entry, then
					// reports the job to the adapter and logs a SUSPEND record.
					setJobStatus("S");
					informService(-1);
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
							"SUSPEND", 
							_sStep, 
							m_jJob.getName(),
							m_jJob.getRequesterIp(),
							null);
					logger.info(" - job suspended by ems.. TID="
							+ m_jJob.getTid());
					if (Config.isTrace())
						logger.info("[" + getClass().getName() + ": "
								+ m_jJob.getResultSeq() + "] "
								+ " - job suspended by ems");
					isAcceptCommand = true;
				} else if (s.startsWith("remove")) {
					// Remove sets the same status T as stop, but it does not inform the adapter or
					// write a job log record.
					setJobStatus("T");
					logger.info(" - job removed by ems.. TID="
							+ m_jJob.getTid());
					if (Config.isTrace())
						logger.info("[" + getClass().getName() + ": "
								+ m_jJob.getResultSeq() + "] "
								+ " - job removed by ems");
					isAcceptCommand = true;
				}
			}
		} finally {
			// Runs whether or not an exception escapes; exceptions from the adapter or from
			// logging are not caught here.
			s = null;
		}
        return isAcceptCommand;
    }
    
    /**
     * ADAPTER에서 받은 EMS 메시지로 각 MAS의 기동 여부를 설정한 MAS 정보를 조회하는 메소드<br/>
     * @return MAS의 정보를 담고 있는 MtsInfo 객체 배열
     */
    protected MtsInfo[] getMasInfo(){
        String EmsMsg   = null;
        MtsInfo[] mia = null;
        StringTokenizer st = null;
        String sTmp     = null;
        String ServerId = null;
        
    	try {
	        if (Config.isTrace())
	            logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "- getMasInfo");
	        EmsMsg = LtsStart.Adapter.getEmsMsg();
	        if (Config.isTrace())
	            logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " EmsMsg : " + EmsMsg);
	        if (Config.isTrace())
	            logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " Config.getMasInfo()");
	        // A fresh MtsInfo array comes from Config for this client each time; the alive flags
	        // set below are written into that array.
	        mia = Config.getMtsInfo(m_jJob.getClient());
	        
	        // A new flag array is made on every call, so any flags from an earlier call are
	        // dropped.
	        m_aTransactionFlag = new boolean[mia.length];
	        // The message is a list of name=value tokens split on '|'. For "MAS1=0|MAS2=1", MAS1
	        // is marked dead and MAS2 alive. Each token must contain '=', and the text after it
	        // must parse as an integer.
	        st = new StringTokenizer(EmsMsg, "|");
	        while(st.hasMoreTokens())
	        {
	            sTmp = st.nextToken();
	            // lastIndexOf is used, so only the last '=' separates the name from the value.
	            int idx = sTmp.lastIndexOf('=');
	            ServerId = sTmp.substring(0, idx).trim();
	            int iOnOff = Integer.parseInt(sTmp.substring(idx + 1).trim());
	            
	            for(int i = 0; i < mia.length; i++)
	            {
	                // Each flag is set to true as the scan passes its index, up to the entry that
	                // matches; entries no token's scan reaches keep their default false.
	                m_aTransactionFlag[i] = true;
	                if (mia[i].m_strName.equalsIgnoreCase(ServerId))
	                {
	                    // Only the value 0 marks a server down; any other integer marks it alive.
	                    // Servers named in no token keep the alive flag from Config.
	                    if (iOnOff == 0)
	                    {
	                        mia[i].m_bAlive = false;
	                        break;
	                    }
	                    mia[i].m_bAlive = true;
	                    break;
	                }
	            }
	        }
	        for(int j = 0; j < m_aTransactionFlag.length; j++)
	            logger.info("* MAS[" + j + "] TransactionFlag : " + m_aTransactionFlag[j]);
    	} finally {
    		EmsMsg = null;
    		sTmp = null;
    		ServerId = null;
    		st = null;
    	}
        return mia;
    }
    
    /**
     * 인자로 넘어오는 mia에 대해 새로운 MtsConnector 객체를 생성하여 vector에 넣어두는 작업과<br/>
     * 해당 MtsConnector를 별도의 쓰레드로 실행시키는 작업을 하는 메소드
     * @param mia MAS 정보를 담고 있는 객체 배열
     * @param iTargetCnt 총 발송대상 수
     * @param vMc 새로운 객체를 넣어두기 위한 백터
     * @param mc MtsConnector 객체
     * @return 마지막으로 생성한 MtsConnector 객체
     * @see #sendToMas(MtsInfo[], int)
     */
    private MtsConnector startMasConnector(MtsInfo[] mia, int iTargetCnt,Vector vMc,MtsConnector mc) {
        // Only entries whose isUse() is true get a connector; each one is started at once and
        // added to vMc in array order.
        for(int i = 0; i < mia.length; i++)
        {
        	if(mia[i].isUse()) {
	            if (Config.isTrace())
	                logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " execute MasConnector[" + i + "]");
	            try{
	            mc = new MtsConnector(m_jJob, mia[i].m_strIp, mia[i].m_iPort, mia[i].m_sListFile,
	                            mia[i].m_iListIndex, mia[i].m_iListOffset, iTargetCnt, mia[i].m_iListTotalCount);
	            }
	            catch(Exception e2){
	            	logger.error(e2.toString(),e2);
	            	resetMasConnectors(vMc);
	            	throw new RuntimeException(e2);
	            }
	            mc.start();
	            vMc.add(mc);
        	}
        }
        // Returns the last connector created, or the mc passed in if no entry is in use.
        return mc;
    }

    // 이미 기동된 MAS 커넥터들에 리셋을 보내고 종료를 기다린다
    private void resetMasConnectors(Vector vMc) {
        for (int i = 0; i < vMc.size(); i++) {
            MtsConnector c = (MtsConnector)vMc.get(i);
            // setTransaction(false) comes before join; the sendToMas reset path gives the same
            // order.
            c.setTransaction(false);
            if (c.isAlive())
                try { c.join(); } catch (InterruptedException e1) { }
        }
    }
    
    /**
     * 현재 기동되어 있는 MAS를 대상으로 발송명령어를 전송하는 메소드<br/>
     * 모든 MAS 커넥터에 예외가 없으면 커밋하고, 예외가 있으면 리셋한 후 그 예외를 던진다.<br/>
     * @param mia 서버정보 
     * @param sendSum 발송자 수
     * @return 발송에 사용한 MAS 커넥터 수
     * @throws Exception
     * @see #getMasInfo()
     * @see #startMasConnector(MtsInfo[], int, Vector, MtsConnector)
     */
    protected int sendToMas(MtsInfo[] mia, int sendSum)
        throws Exception
    {    	
        Vector   vMc  = null;	//MTS 커넥터 벡터
        MtsConnector mc   = null;	//MTS 커넥터
        Exception e   = null;	//예외체크

        try {

	        if (Config.isTrace())
	            logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "- sendToMas");
	        logger.info(" - mas send...");
	        if (Config.isJobTraceLog())
	            jobLog.info("[JobWorker] " + m_jJob.toString());
	        
	        vMc  = new Vector();
	        // In one-MAS mode only the chosen index is started, unless that entry is not in use;
	        // then every entry in use is started as in normal mode.
	        if(m_jJob.isOneMasMode()){
	        	// The bounds check allows getOneMas() to equal mia.length.
	        	if (mia.length >= m_jJob.getOneMas()) {
	        		logger.info("!_mia[m_jJob.getOneMas()].isUse() : " + !mia[m_jJob.getOneMas()].isUse());
	        		if(!mia[m_jJob.getOneMas()].isUse())
	        		{
	        			mc = startMasConnector(mia, sendSum, vMc, mc);
	        		}
	        		else
	        		{
	        			if (Config.isTrace())
	        				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " ** execute MasConnector[" + m_jJob.getOneMas() + "] .....");
	        			try{
		        			mc = new MtsConnector(m_jJob, mia[m_jJob.getOneMas()].m_strIp, mia[m_jJob.getOneMas()].m_iPort, 
		        					mia[m_jJob.getOneMas()].m_sListFile, mia[m_jJob.getOneMas()].m_iListIndex, mia[m_jJob.getOneMas()].m_iListOffset, 
		        					sendSum, mia[m_jJob.getOneMas()].m_iListTotalCount);
	        			}catch(Exception e2){
	            			logger.error(e2.toString(),e2);
	            			// vMc is still empty here, so the reset loop does nothing and the
	            			// constructor's exception is rethrown as it is.
	            			resetMasConnectors(vMc);
	            			throw e2;
	            		} 
		                mc.start();
		                vMc.add(mc);
	        		}
	        	}
	        	else{
	        		mc = startMasConnector(mia, sendSum, vMc, mc);
	        	}
	        }
	        else	        	
	        	mc = startMasConnector(mia, sendSum, vMc, mc);
	        
	        // First phase: poll each started connector for an early exception and stop at the
	        // first one found, recording its MAS address.
	        int iSize = vMc.size();
	        for(int i = 0; i < iSize; i++)
	        {
	        	mc = (MtsConnector)vMc.get(i);
	            if (Config.isTrace()) {
	                logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " get execption of MasConnector[" + i + "]");
	            }
	            e = mc.getException();
	            if (Config.isTrace()) {
	                logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  exception : " + e);
	            }
	            if(e != null)
	            {
	                m_sErrorMasIp = mc.getMasIp();
	                break;
	            }
	        }
	        
	        // Commit phase: every connector is told to commit, then all are joined, then each is
	        // checked again, and the first exception found is thrown.
	        if(e == null)
	        {
	        	
	            for(int i = 0; i < iSize; i++)
	            {
	            	mc = (MtsConnector)vMc.get(i);
	                if (Config.isTrace())
	                    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " send commit to MasConnector[" + i + "]");
	            	mc.setTransaction(true);
	            }
	            	
	            for(int i = 0; i < iSize ; i++)
	            {
	            	mc = (MtsConnector)vMc.get(i);
	                if(mc != null)
	                {
	                    if (Config.isTrace())
	                        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " join MasConnector[" + i + "]");
	                    try { mc.join(); } catch (InterruptedException e1) { }
	                }
	            }
	            
	            for(int i = 0; i < iSize; i++)
	            {
	            	mc = (MtsConnector)vMc.get(i);
	                if(mc != null)
	                {
	                    if (Config.isTrace())
	                        logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " getException() of MasConnector[" + i + "]");
	                    e = mc.getException();
	                    if(e != null)
	                    {
	                        m_sErrorMasIp = mc.getMasIp();
	                        if (Config.isTrace())
	                            logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " exception found in MasConnector[" + i + "].. now throw it");
	                        throw e;
	                    }
	                }
	            }
	            
	            logger.info(" - mas send succeeded");
	            // The number of connectors used; with no MAS in use the loops do nothing, no
	            // exception is seen, and 0 is returned.
	            return iSize;
	        }
	        
	        // Reset phase: reached only when an early exception was seen. Every connector is told
	        // to roll back, the live ones are joined, and the exception is thrown.
	        for(int i = 0; i < iSize; i++)
	        {
	        	mc = (MtsConnector)vMc.get(i);
	            if(mc != null)
	            {
	              if (Config.isTrace())
	                    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " send rset to MasConnector[" + i + "]");
	            	mc.setTransaction(false);
	            }
	        }
	        
	        for(int i = 0; i < iSize; i++)
	        {
	        	mc = (MtsConnector)vMc.get(i);
	            if(mc != null && mc.isAlive())
	            {
	                if (Config.isTrace())
	                    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " join MasConnector[" + i + "]");
	                try { mc.join(); } catch (InterruptedException e1) { }
	            }
	        }
	        
	        throw e;
        } finally {
        	// Clears the shared vector on every exit; clearing the locals does not change a value
        	// already chosen for return.
        	if (vMc != null)
        		vMc.removeAllElements();
        	vMc = null;
        	mc = null;
        	e = null;
        	mia = null;
        }
    }
   /**
    * 작업 결과를 지정한 report 형태로 파일로 출력하는 메소드
    */
    protected void report() {
        
    	PrintWriter pw = null;
    	Properties p = null;
    	Enumeration enu = null;
    	String sKey = null;
    	
    	try {
    		// Opened with append false, so each run replaces the report file lts<TID>.report in
    		// the log directory.
    		pw = new PrintWriter(new FileWriter(Config.getLogDir() + File.separator + "lts" +
                                    m_jJob.getTid() + ".report", false));
            
            pw.println(DateUtil.dateToString("yyyyMMdd HHmmss", new Date()));
            pw.println("campaign(ecare) no : " + m_jJob.getNo());
            pw.println("result seq : " + m_jJob.getResultSeq());
            pw.println("client : " + ((m_bEM) ? "em" : "ec"));
            pw.println("target count : " + m_iTargetCount);
            pw.println("start time : " + DateUtil.dateToString("yyyyMMdd HHmmss", m_dStartTime));
            // Both elapsed times are measured from m_dStartTime, so the two figures add up and are
            // not separate stage times.
            pw.println("making list done time : " + DateUtil.dateToString("yyyyMMdd HHmmss", m_dListTime) + " (" + Util.getElapsedHHmmss(m_dStartTime, m_dListTime) + " elapsed)");
            pw.println("mts send done time : " + DateUtil.dateToString("yyyyMMdd HHmmss", m_dMasSendTime) + " (" + Util.getElapsedHHmmss(m_dStartTime, m_dMasSendTime) + " elapsed)");
            pw.println("maximum memory used : " + LtsStart.Adapter.getMaxMemory() + " kb");
            pw.println("current memory used : " + LtsStart.Adapter.getMemory() + " kb");
            pw.println("system properties :");
            p = System.getProperties();
            enu = p.keys();
            while(enu.hasMoreElements()) {
                sKey = (String)enu.nextElement();
                pw.println(" " + sKey + "=" + p.getProperty(sKey));
            }

        } catch(Exception e) {
        	logger.error(e.toString(), e);
        } finally {
        	try { if(pw!=null) pw.close();} catch (Exception e) {}
        	pw = null;
        	p = null;
        	enu = null;
        	sKey = null;
        }
    }
    
    /**
     * 작업의 상태를 변경하는 메소드
     * @param _sSts 작업의 상태변경 정보
     */
    protected void setJobStatus(String _sSts) {
    	try {
	        // The status is always set on the job; the recover-file work below happens only when
	        // m_bUseRecoverFile is true.
	        m_jJob.setStatus(_sSts);
	        
	        if (m_bUseRecoverFile == false)
	            return;
	        // W and R rewrite the job's full text under its TID; every other status (T, S and so
	        // on) deletes the entry, so only jobs in those two states stay recoverable.
	        if (_sSts.equals("W") || _sSts.equals("R"))
	            try { m_lsf.overwrite(m_jJob.getTid(), m_jJob.toString().getBytes()); }
	            catch (Exception e) {
	                logger.error("failed to write job to recover file");
	                logger.error(e.toString(), e);
	            }
	        else
	            try { m_lsf.delete(m_jJob.getTid()); }
	            catch (Exception e) {
	                logger.error("failed to delete job from recover file");
	                logger.error(e.toString(), e);
	            }
    	} finally {
    		_sSts = null;
    	}
    }
    
    /**
     * 입력받은 명령문에서 첫 "where" 뒤의 조건 전체를 괄호로 감싸 주는 메소드<br/>
     * "where" 문자열이 없으면 입력받은 명령문을 그대로 반환한다.<br/>
     * <pre> 
     * ex) 'select * from aa where A.GB=1' 을
     *     'select * from aa  WHERE ( A.GB=1)' 이 되도록 변경해 주는 기능을 한다.
     * </pre>
     * @param _str 입력받은 실행 명령문
     * @return where문 뒤에 괄호를 만들어주도록 변경된 명령문이 반환된다.
     */
    protected String parenthesizeAfterWhere(String _str) {
        
        // A plain case-insensitive substring search, so the first five letters "where" found
        // anywhere, even inside another word, are taken as the keyword.
        int idx = _str.toUpperCase().indexOf("WHERE");
        if (idx < 0)
            return _str;
        // The prefix keeps its own trailing space before " WHERE (", which gives the double space
        // in the example; idx + 5 skips the matched letters, and everything after them is wrapped
        // in the brackets.
        return  new StringBuffer(_str.substring(0, idx)).append(" WHERE (").
                          append(_str.substring(idx + 5)).append(")").toString();
    }
    
    
    // 재발신 작업 여부를 조회하는 메소드
    protected boolean isReSend(iConnection _con) throws SQLException {
        
         boolean returnBoolean = false;
         // Only campaigns whose RELATION_TYPE is 'R' can match; the caller owns the connection and
         // must release it.
         iPreparedStatement pstmt = _con.prepareStatement("select A.RETMAIL_SEND_YN from NVCAMPAIGN A "
                 + "where A.CAMPAIGN_NO=? and A.RELATION_TYPE='R'");
      
         if (Config.isTrace())
             logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  setInt(1," + m_jJob.getNo() + ")");
         pstmt.setInt(1, m_jJob.getNo());
         
         if (Config.isTrace())
             logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery()");
         iResultSet rs = pstmt.executeQuery();
         
         if (rs.next()) {
        	 // Any matching row marks the job as a resend, whatever the flag; the method returns
        	 // true only when RETMAIL_SEND_YN is "Y".
        	 m_isReSend = true;
        	 // null 체크 순서 보장
        	 if("Y".equals(rs.getString2(1)))
        		 returnBoolean = true;
         }
         
         if (Config.isTrace())
             logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
         rs.close(); rs = null;
         if (Config.isTrace())
             logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");
         pstmt.close(); pstmt = null;
         return returnBoolean;
    }
 
   /**
     * 세그먼트 규칙(NVSEGMENTRULE)을 읽어 조건 문자열로 만들어 반환하는 메소드<br/>
     * @param _con 데이터베이스 커넥션 객체
     * @return 괄호로 묶인 세그먼트 조건 문자열(규칙이 없으면 빈 문자열)
     * @throws SQLException
     */
    protected String getSegmentRule(iConnection _con) throws SQLException {
        
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  prepareStatement : " + "select LOGICAL_OPR, LEFT_FIELD, RULE_NM, RIGHT_FIELD, RULE_SEQ from NVSEGMENTRULE where SEGMENT_NO=? order by RULE_SEQ");
        String sQuery = "select LOGICAL_OPR, LEFT_FIELD, RULE_NM, RIGHT_FIELD, RULE_SEQ "
            + "from NVSEGMENTRULE "
            + "where SEGMENT_NO=? "
            + "order by RULE_SEQ";
        
    	// The caller owns _con; this method closes only the statement and result set it opened.
    	iPreparedStatement pstmt = _con.prepareStatement(sQuery);
        
    	if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  setInt(1," + m_jJob.getSegmentNo() + ")");
    	pstmt.setInt(1, m_jJob.getSegmentNo());
        
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery()");
        iResultSet rs = pstmt.executeQuery();
        
        StringBuffer sbSegmentRule = new StringBuffer();
        boolean bParenthesized = false;
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  while rs.next()");
        // Rows come in RULE_SEQ order. Each row adds its LOGICAL_OPR and then "(LEFT RULE RIGHT)",
        // and the first row's operator goes before the single opening bracket.
        while(rs.next() == true){
            sbSegmentRule.append(rs.getString2("LOGICAL_OPR").trim());
            if (bParenthesized == false) {
                sbSegmentRule.append(" ( ");
                bParenthesized = true;
            }
            sbSegmentRule.append(" (").append(rs.getString2("LEFT_FIELD").trim()).append(' ')
                       .append(rs.getString2("RULE_NM").trim()).append(' ')
                       .append(rs.getString2("RIGHT_FIELD").trim()).append(") ");
        }
        
        // Worked example: rows ("", A, =, 1) and (AND, B, >, 2) give "(  (A = 1) AND (B > 2)  )"
        // after the trim; with no rows the result is "".
        if (bParenthesized)
            sbSegmentRule.append(" ) ");
        String sSegmentRule = sbSegmentRule.toString().trim();
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  SegmentRule : " + sSegmentRule);
        sbSegmentRule = null;
        
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
        rs.close(); rs = null;
        if (Config.isTrace())
            logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");
        pstmt.close(); pstmt = null;
        
        return sSegmentRule;
    }
   
    /**
     * 현재 캠페인의 상위 캠페인 번호(SUPRACAMPAIGN_NO)를 조회하고, 있으면 isWhere변수를 설정해 준다
     * @param _con 데이터베이스 커넥션 객체
     * @return 상위 캠페인 번호(없으면 null)
     * @throws SQLException
     */
    protected String isMultidimensional(iConnection _con) throws SQLException {
    	String parentNo = null;
    	String temp = "select SUPRACAMPAIGN_NO from NVSCHEDULE where CAMPAIGN_NO=?";
    	if (Config.isTrace())
    		logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + temp);
    	iPreparedStatement pstmt = _con.prepareStatement(temp);
    	if (Config.isTrace())
    		logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  setInt(1," + m_jJob.getNo() + ")");
    	pstmt.setInt(1, m_jJob.getNo());
    	if (Config.isTrace())
    		logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  executeQuery()");
    	iResultSet rs = pstmt.executeQuery();
    	// Only the first row is used; isWhere is set as soon as a row exists, even if its parent
    	// number is blank.
    	if (rs.next()) {
    		parentNo = rs.getString2("SUPRACAMPAIGN_NO").trim();
    		isWhere = true;
    	}
    	if (Config.isTrace())
    		logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
       rs.close(); rs = null;   		
       if (Config.isTrace())
                logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");
       pstmt.close(); pstmt = null;
      
       return parentNo;
    }
    /**
     * 단일 MAS 모드이거나 수신자 수가 설정된 부하분산 기준값 이하인 경우에는 부하분산을 실시하지 않는다.<br/>
     * 그 외에는 각 MAS의 percent에 따라 대상을 나누고, 사용할 MAS가 2개 이상이면 리스트 파일을 분할한다.<br/>
     * @param mia 메시지서버 설정정보값
     * @param iCnt 총 발송건수
     * @return 부하분산 적용여부를 반환
     * @throws Exception
     */
    protected boolean allocateMas(MtsInfo[] mia, int iCnt)
    	throws Exception 
    {
        // Counts servers whose alive flag is set; the percent of every dead server is added into
        // iInvalidPercent and its own percent is cleared to 0.
        int iAliveCnt = 0;  //현재 발송가능한 mas의 갯수
        int iInvalidPercent = 0;    //현재 발송가능하지 않은 MAS의 percent 합
        int iQuota;     //현재 실행가능한 mas들 나누어 가져야 하는 percent
        int iRest;      //나누고 남는 percent양
        boolean bFirst = true;
        int iListIndex  = 1;
        int iListOffset = 0;
        int iLineCntSum = 0;
        boolean bLoadBalance = false;
        int iUseCnt = 0;
        
		try {
			if (Config.isTrace())
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "- allocateMas");
			if (Config.isTrace())
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " TargetCount : " + iCnt);

			for (int i = 0; i < mia.length; i++) {
				if (mia[i].m_bAlive)
					iAliveCnt++;
				else {
					iInvalidPercent += mia[i].m_iPercent;
					mia[i].m_iPercent = 0;
				}
			}

			if (Config.isTrace())
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " AliveMasCount : " + iAliveCnt);

			// With no live server nothing can be sent, so the job fails here before any list is
			// assigned.
			if (iAliveCnt == 0)
				throw new Exception("running mas not exists.");

			logger.info(" - isOneMasMode : " + m_jJob.isOneMasMode());
			if(m_jJob.isOneMasMode()){
				// One-MAS mode always returns false. If the chosen server is alive it takes 100%
				// and the whole list, with list index 0 and offset iCnt.
				if(mia[m_jJob.getOneMas()].m_bAlive)
				{
					if (Config.isTrace())
						logger.info("_mia[" + m_jJob.getOneMas() + "].m_iPercent = 100");
					mia[m_jJob.getOneMas()].m_iPercent = 100;
					mia[m_jJob.getOneMas()].m_sListFile = m_sListFile;	
					mia[m_jJob.getOneMas()].m_iListIndex = iListOffset;
					mia[m_jJob.getOneMas()].m_iListOffset = iCnt;
					mia[m_jJob.getOneMas()].m_iListTotalCount = iCnt;
						
				}
				else{
					int cnt = 0;
					// If the chosen server is dead, the scan stops after the first live one, which
					// gets 100% and the whole list. Entries before it get the same index values
					// but percent 0, and entries after it are left untouched.
					for (int i = 0; i < mia.length && cnt<1; i++) {
						if(mia[i].m_bAlive){
							if (Config.isTrace())
								logger.info("MAS INDEX [" + m_jJob.getOneMas() + "] is not alive..");
							if (Config.isTrace())
								logger.info("_mia[" + i + "].m_iPercent = 100");
							mia[i].m_iPercent = 100;
							mia[i].m_sListFile = m_sListFile;	
							cnt++;
						}
						else {
							iInvalidPercent += mia[i].m_iPercent;
							mia[i].m_iPercent = 0;
						}
						mia[i].m_iListIndex = iListOffset;
						mia[i].m_iListOffset = iCnt;
						mia[i].m_iListTotalCount = iCnt;
					}
				}
				return false;
			}

			//대상 건수가 부하분산 기준값 이하이면 단일 mas 사용(rotation방식)
			if (iCnt <= Config.getListCntForLoadBalancing()) {
				if (Config.isTrace())
					logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " getMasRotationIndex()");
				// At or under the configured threshold, one server picked by
				// Util.getMasRotationIndex takes the whole list. All other entries get 0% and 0
				// lines, and the method returns false.
				int idx = com.ralbefen.lts.util.Util.getMasRotationIndex(mia);
				m_iSendMasIndex = idx;
				if (Config.isTrace())
					logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " MasRotationIndex : " + idx);

				for (int i = 0; i < mia.length; i++) {
					mia[i].m_iPercent = 0;
					mia[i].m_iTotalLine = 0;
				}

				mia[idx].m_iPercent   = 100;
				mia[idx].m_iTotalLine = iCnt;

				if (iCnt >= 0)
					mia[idx].m_sListFile = m_sListFile;

				// 로그 남기기
				logger.info(" - mas allocation info");
				if (Config.isTrace())
					logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " mas allocation info");
				for (int i = 0; i < mia.length; i++) {
					if (Config.isTrace())
						logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
								+ (new StringBuffer("  ").append(mia[i].m_strName).append('(').append(mia[i].m_strIp).append(") : ")
										.append(mia[i].m_iTotalLine).append('(').append(mia[i].m_iPercent).append("%)").toString()));
					logger.info((new StringBuffer("   ").append(mia[i].m_strName).append('(').append(mia[i].m_strIp).append(") : ")
									.append(mia[i].m_iTotalLine).append('(').append(mia[i].m_iPercent).append("%)").toString()));
				}

				// The whole-list server gets index 0 and offset iCnt, the same values as in
				// one-MAS mode.
				mia[idx].m_iListIndex = iListOffset;
				mia[idx].m_iListOffset = iCnt;
				mia[idx].m_iListTotalCount = iCnt;
				return bLoadBalance; // 현재로는 false return
			}

			//MTS 부하분산(round apply algorithm)방식
			if (iInvalidPercent > 0) {
				iQuota = iInvalidPercent / iAliveCnt;
				iRest = iInvalidPercent % iAliveCnt;
				for (int i = 0; i < mia.length; i++) {
					if(mia[i].m_bAlive) {
						mia[i].m_iPercent += iQuota;
						if (bFirst) {
							mia[i].m_iPercent += iRest;
							bFirst = false;
						}
					}
				}
			}

			//mas 별 총 라인수 구하고 list 위치 구하기
			for (int i = 0; i < mia.length; i++) {
				mia[i].m_iTotalLine = iCnt * mia[i].m_iPercent / 100;
				iLineCntSum += mia[i].m_iTotalLine;

				mia[i].m_iListIndex   = iListIndex;
				iListOffset           = iLineCntSum;
				iListIndex            = iListOffset + 1;
				mia[i].m_iListOffset = iListOffset;
				mia[i].m_iListTotalCount = iCnt;
			}

			// Integer division can drop lines; the shortfall goes to the last live server. With
			// iCnt 10 and percents 33/33/34 the shares are 3/3/3, and the last live one is raised
			// to 4 so the total is 10.
			if (iLineCntSum != iCnt) {
				for (int i = mia.length - 1; i >= 0; i--) {
					if(mia[i].m_bAlive) {
						mia[i].m_iTotalLine  += (iCnt - iLineCntSum);
						mia[i].m_iListOffset += (iCnt - iLineCntSum);
						mia[i].m_iListTotalCount = iCnt;
						break;
					}
				}
			}


			//사용할 mas 갯수 구하기
			for (int i = 0; i < mia.length; i++) {
				if (mia[i].isUse())
					iUseCnt++;
			}
			if (iUseCnt >= 2) //2개 이상이면 부하분산
				bLoadBalance = true;
			else
				bLoadBalance = false;

			//실제 부하분산인 경우 mas별 리스트 파일로 분할
			if (bLoadBalance) {
				for (int i = 0; i < mia.length; i++) {
					if (mia[i].isUse()) {
						// Each server in use gets its own file, lts<TID>_<index>.lst in the server
						// spool directory; splitListFile then fills these files in array order.
						mia[i].m_sListFile = new StringBuffer(Util.getServerSpoolDir() + File.separator + "lts")
								.append(m_jJob.getTid()).append('_')
								.append(i)
								.append(".lst").toString();
					}
				}
				splitListFile(mia);
			} else {
				for (int i = 0; i < mia.length; i++) {
					if (mia[i].isUse()) {
						mia[i].m_sListFile = m_sListFile;
						break;
					}
				}
			}

			//logging mas allocation info for load balancing
			logger.info(" - mas allocation info");
			if (Config.isTrace())
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " mas allocation info");
			for (int i = 0; i < mia.length; i++) {
				if (Config.isTrace())
					logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] "
						+ (new StringBuffer("  ").append(mia[i].m_strName).append('(').append(mia[i].m_strIp).append(") : ")
								.append(mia[i].m_iTotalLine).append('(').append(mia[i].m_iPercent).append("%)").toString()));
				logger.info((new StringBuffer("   ").append(mia[i].m_strName).append('(').append(mia[i].m_strIp).append(") : ")
								.append(mia[i].m_iTotalLine).append('(').append(mia[i].m_iPercent).append("%)").toString()));
			}

			return bLoadBalance;
		} finally {
			// Clearing the parameter does not affect the caller's array, which keeps all the
			// values written above.
			mia = null;
		}
	}

	/**
	 * list file을 읽어서 리스트 파일이 지정된 mas마다 각각의 라인 수만큼 나누어 쓴다.<br/>
	 * 분할이 끝나면 원본 list file은 삭제한다.<br/>
	 * 
	 * @param _mia
	 *            각각의 MAS의에 대해 들어가야할 수신자 개수 정보
	 * @throws IOException
	 */
	protected void splitListFile(MtsInfo[] _mia)
		throws IOException {
		
		FileInputStream fis       = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		
		String sFields   = null;
		String sLine     = null;
		FileWriter fw     = null;
		PrintWriter pw   = null;
		
		try {
			if (Config.isTrace()) {
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  splitListFile");
			}
			
			if (m_sListFile == null)
				throw new IOException("list file name is null");
			
			if (Config.isTrace()) {
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  construct FileInputStream");
			}
			fis = new FileInputStream(m_sListFile);
			if (Config.useFileEncoding()) {
                if (Config.isTrace()) {
                    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  construct InputStreamReader w/ " + Config.getFileEncoding());
                }
                isr = new InputStreamReader(fis, Config.getFileEncoding());
            } else {
                if (Config.isTrace()) {
                    logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  construct InputStreamReader");
                }
                isr = new InputStreamReader(fis);
            }
			if (Config.isTrace()) {
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  construct BufferedReader");
			}
			br = new BufferedReader(isr);
			if (Config.isTrace()) {
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  readLine");
			}
			// The first line holds the field names and is copied to the top of every part file; a
			// list with no lines at all is refused.
			sFields = br.readLine();
			if (Config.isTrace()) {
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  Fields : " + sFields);
			}
			if (sFields == null)
				throw new IOException("list file does not contain field names");
			 
			// Parts are written in array order from one shared reader, so each server's
			// m_iTotalLine lines follow the previous server's lines, matching the index ranges set
			// by allocateMas.
			for(int i = 0; i < _mia.length; i++) {
				if(_mia[i].m_sListFile != null) {
					int iWrittenLines;
					
					if (Config.isTrace()) {
						logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  now write list file for mas[" + i + "]");
					}
					if (Config.isTrace()) {
						logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   construct FileWriter(" + _mia[i].m_sListFile + ")");
					}
					fw = new FileWriter(_mia[i].m_sListFile, false);
					if (Config.isTrace()) {
						logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   construct PrintWriter()");
					}
					pw = new PrintWriter(fw, true);
					if (Config.isTrace()) {
						logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   write fields");
					}
					pw.println(sFields);
					
					// Writing stops early if the source runs out; the count of lines actually
					// written is only logged.
					for(iWrittenLines = 0; iWrittenLines < _mia[i].m_iTotalLine; iWrittenLines++) {
						sLine = br.readLine();
						if(sLine == null)
							break;
						pw.println(sLine);
					}
					if (Config.isTrace()) {
						logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   " + iWrittenLines + " line(s) written");
					}
					if (Config.isTrace()) {
						logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   close PrintWriter");
					}
					pw.close(); pw = null;
					if (Config.isTrace()) {
						logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "   close FileWriter");
					}
					fw.close(); fw = null;
				}
			}
		} finally {
			try { if(br!=null) {
				if (Config.isTrace()) {
					logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  close BufferedReader");
				}
				br.close(); }
				} catch (Exception e) {}
			try { if(isr!=null) { 
				if (Config.isTrace()) {
					logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  close InputStreamReader");
				}
				isr.close(); }
				} catch (Exception e) {}
			try { if(fis!=null) {
				if (Config.isTrace()) {
					logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  close FileInputStream");
				}
				fis.close(); }
				} catch (Exception e){}
			br = null;
			isr = null;
			fis = null;
			sFields = null;
			sLine = null;
			try {if(pw != null) {
				if (Config.isTrace()) {
					logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  close PrintWriter");
				}
				pw.close(); }
				} catch(Exception ex) {}
			try {if(fw != null) {
				if (Config.isTrace()) {
					logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  close FileWriter");
				}
				fw.close(); }
				} catch(Exception ex) {}

			pw	= null;
			fw	= null;
			_mia = null;
		}
		
		// Deletion runs only after a normal return from the block above; if an IOException
		// escapes, the original list file stays on disk. A failed delete is ignored.
		File f = null;
		try {
			if (Config.isTrace()) {
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  delete original list file");
			}
			f = new File(m_sListFile);
			f.delete();
			f = null;
		} catch (Exception e) {
		} finally {
			f = null;			
		}
	}
    
    /**
     * 테스트 발송시 테스트 메일 발송을 하기 위한 필드의 정보를 얻어오는 메소드
     * @return 테스트 필드 index string
     */
    protected String getFieldeSeq() {
    	    	
    	String sTmp = null;
    	
    	// Returns the job argument naming the address field for channels M, S, F and T; any other
    	// channel type returns null, which getTestUser turns into an error.
    	if(m_jJob.getChannelType().equals("M")) { // 이메일
			if (Config.isTrace()) {
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " m_jJob.getArg(\"_EMAIL_FIELD_SEQ\")");
			}
			sTmp = (m_jJob.getArg("_EMAIL_FIELD_SEQ"));
    	}else if(m_jJob.getChannelType().equals("S")) { // 에스엠에스
			if (Config.isTrace()) {
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " m_jJob.getArg(\"_SMS_FIELD_SEQ\")");
			}
			sTmp = (m_jJob.getArg("_SMS_FIELD_SEQ"));
    	}else if(m_jJob.getChannelType().equals("F")) { // 팩스
			if (Config.isTrace()) {
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " m_jJob.getArg(\"_FAX_FIELD_SEQ\")");
			}
			sTmp = (m_jJob.getArg("_FAX_FIELD_SEQ"));
    	}else if(m_jJob.getChannelType().equals("T")) { // 멀티 미디어
			if (Config.isTrace()) {
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " m_jJob.getArg(\"_MMS_FIELD_SEQ\")");
			}
    		sTmp = (m_jJob.getArg("_MMS_FIELD_SEQ")); // 멀티미디어
    	}
    	return sTmp;
    }
    /**
     * e-care 첨부파일 디렉토리의 파일들을 MAS로 전송하고, 전송한 파일은 삭제한다.
     * @param mia  MTS를 접속하기 위한 서버 정보값(IP,PORT)
     * @return 파일 전송에 실패하면 false를 반환한다
     */
    public boolean lbsFileAttach(com.ralbefen.lts.dto.MtsInfo[] mia) {
    	String sEcareNo = null;
    	String sDirectory = null;
    	String sFullFileInfo = null;
    	File f = null;
		File dir = null;
		String[] sendFiles = null;
		FileSender fs = new FileSender();	
    	sEcareNo = Sprintf.format(m_jJob.getNo(), 15, '0');
    	// Attachments are read from the configured spool attach path, in a subdirectory named
    	// after the job number formatted by Sprintf.
    	sDirectory = Config.getServerSpool() + Config.getRealFileAttachPath();
		
		dir = new File(sDirectory+File.separator+sEcareNo);
		//파일 정보 확인 후 전송
		if(dir.exists()) {
			sendFiles = dir.list();
			// An empty directory, or no directory at all, counts as success and nothing is sent.
			if(sendFiles.length == 0) {
				return true;
			}

			for (int i=0, n=sendFiles.length ; i<n ; i++) {
				sFullFileInfo = sDirectory+File.separator+sEcareNo+File.separator+sendFiles[i];
				logger.info("Info of attached file : " + sFullFileInfo);
				f = new File(sFullFileInfo);
				if(f.exists()) {
					try {
						// Each file is deleted only after fileSendToMAS reports success. The first
						// failure returns false at once, leaving that file and any later files in
						// place.
						if (!fs.fileSendToMAS(sDirectory, sendFiles[i], sEcareNo, mia))
							throw new Exception("file not exist");
						f.delete();
						f = null;
					} catch (Exception e) {
						logger.error(e.toString(), e);
						return false;
					} finally {
						f = null;
					}
				}
			}
		}
		return true;    
    }
	/**
     * FILE-MULTIPART 기능을 수행한다
     * @param _mia MTS를 접속하기 위한 서버 정보값(IP,PORT)
     * @throws SQLException
     * @throws Exception
     * @return DB 조회나 파일 전송에 실패하면 false를 반환한다
     */
    protected boolean processFileAttach(MtsInfo[] _mia) 
    	throws SQLException, Exception {

    	boolean isOKFileAttach = false;//FILE-ATTACH 작업이 성공했는지 실패했는지를 결정하는 Flag
        new Object();
        
        iConnection con = null; //DB 작업을 위해 필요한 변수
        iPreparedStatement pstmt = null;
        iResultSet rs = null;

        try {
        	logger.info(" - Processing of file-sending to MAS is started ");
			if (Config.isTrace())
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "processFileAttach");
			// Aliases are gathered from NVMULTIPARTFILE by campaign number before anything is
			// sent, so the result set is fully read first.
			Vector vFile = new Vector();
			con = Connector.getConnection();
			//벡터에 저장
			String tmpQuery = "select FILE_ALIAS from NVMULTIPARTFILE where CAMPAIGN_NO = ?";
			pstmt = con.prepareStatement(tmpQuery);	
            pstmt.setInt(1,m_jJob.getNo());
            rs = pstmt.executeQuery();
			
			while(rs.next()) {
                //remember attached file-name
                vFile.addElement(rs.getString2("FILE_ALIAS"));
            }   
            
			if (Config.isTrace())
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "get FILE_ALIAS from nvmultipartfile");
			logger.info(" - total file count : " + vFile.size());
			
            for(int i = 0; i < vFile.size(); i++) {              
            	logger.info("- file sending : " +vFile.elementAt(i).toString());
                FileSender fs = new FileSender();
                // Each alias is sent from Config.getFileAttach(), with the job number as text; the
                // first failed send throws and ends the loop.
                if (!fs.fileSendToMAS(Config.getFileAttach(), vFile.elementAt(i).toString().trim(), String.valueOf(m_jJob.getNo()), _mia)) {
                	throw new Exception("file sending failed");
                }                                
            }
            isOKFileAttach = true;
            
            logger.info(" - Processing of file-sending to MAS is terminated ");
            
        } catch(Exception e){
        	isOKFileAttach = false;
            logger.error("JobWorker "+e.toString());
        } finally{
            try { if (rs != null) {
            			if (Config.isTrace())
            			logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  rs.close()");
            				rs.close();
            				} } catch (Exception e) {}      
            try { if (pstmt != null) {
            			if (Config.isTrace())
            			logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  pstmt.close()");
            				pstmt.close();
            } } catch (Exception e) {}                 
            try { if (con != null) {
            			if (Config.isTrace())
            			logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " free connection");
            				Connector.freeConnection(con);
                } }
            catch (Exception e) {}
            rs = null;
            pstmt = null;
        }
       return isOKFileAttach;
    }
    
    /**
     * ADAPTER에서 EMS 메시지를 다시 받아, 트랜잭션이 끝나지 않은 MAS를 살아있는 것으로 갱신한다.<br/>
     * 주의) adapter.getEmsMsg()는 1번만..<br/>
     * @return 수정된 MTS 정보를 반환(갱신할 MAS가 없으면 null)
     */
    protected MtsInfo[] refeshMasInfo() {
        String EmsMsg   = null;
        MtsInfo[] mia = null;
        StringTokenizer st = null;
        String sTmp     = null;
        String ServerId = null;
        int iAliveMasCnt = 0;
        
        try {
			if (Config.isTrace())
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "- refeshMasInfo");
	        
	        EmsMsg = LtsStart.Adapter.getEmsMsg();
	        if (Config.isTrace())
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " EmsMsg : " + EmsMsg);
			if (Config.isTrace())
				logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " refesh : Config.getMasInfo()");
			// A fresh MtsInfo array comes from Config; only servers named in the new EMS message
			// whose transaction flag is false are marked alive.
			mia = Config.getMtsInfo(m_jJob.getClient());
	        st = new StringTokenizer(EmsMsg, "|");
	        while(st.hasMoreTokens())
	        {
	            sTmp = st.nextToken();
	            
	            int idx = sTmp.lastIndexOf('=');
	            ServerId = sTmp.substring(0, idx).trim(); //mas 서버 이름
	            // The count restarts at the array length for every token and drops by one when
	            // that token's server has a false flag. If it reaches 0, null is returned at once.
	            iAliveMasCnt = mia.length;
	            for(int i = 0; i < mia.length; i++){	            
	                // Indexes m_aTransactionFlag by the new array's positions, so getMasInfo must
	                // have run first with an array at least as long.
	                logger.info((new StringBuilder("- MAS[")).append(i).append("] ").append("RefreshTransactionFlag : ").append(m_aTransactionFlag[i]).toString());
	                
	                if (!mia[i].m_strName.equalsIgnoreCase(ServerId)) continue;
	                
	                if (!m_aTransactionFlag[i]) {
	                	logger.info(new StringBuilder("- ").append(i).append(". ").append(mia[i].m_strName).append(" ").append("isAlive : ").append(mia[i].m_bAlive).toString());
	                	mia[i].m_bAlive = true;
	                	iAliveMasCnt -= 1;
	                }
	                break;
	            }
	            logger.info((new StringBuilder("- iAliveMasCnt = ")).append(iAliveMasCnt).toString());
	            
	            if (iAliveMasCnt == 0) 
	            	return null;
	        }
	        // The finally block clears the local mia after this value is chosen, which does not
	        // change what the caller receives.
	        return mia;
        } finally {
        	EmsMsg = null;
        	sTmp = null;
        	ServerId = null;
        	st = null;
        	mia = null;
        }
    }
    /**
     * 초기화 rowcount 
     */
    protected void resetRowCount(iStatement stmt) {
    	try {
    		// Sybase runs "set rowcount 0" here and then, because the MSSQL test below is a
    		// separate if, also falls into the final else and gets setMaxRows(0).
    		if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
				if (Config.isTrace())logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+  "  set rowcount 0");
				stmt.execute("set rowcount 0");	
	        }
    		// MSSQL clears the row count with the same SQL; DB2 is skipped; every other kind
    		// resets the statement's max rows to 0. Any exception is swallowed.
    		if(m_sTargetDbKind.equalsIgnoreCase("MSSQL")) {
				if (Config.isTrace())logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+  "  set rowcount 0");
				stmt.execute("set rowcount 0");	
	        }else if(m_sTargetDbKind.equalsIgnoreCase("DB2")){
	        	// DO NOT
	        }else{
				if (Config.isTrace())logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+  "  setMaxRows(0)");
	        	stmt.setMaxRows(0);
	        }	
        }
    	catch(Exception e) {
    	
        }
    }
    /**
     * Caps the rows returned for a test send at iTestMailNo: Sybase and MSSQL use "set rowcount",
     * DB2 gets no cap, and every other kind uses setMaxRows. resetRowCount undoes this.
     */
    protected void setRowCount(int iTestMailNo,iStatement stmt) throws SQLException {
		if(m_sTargetDbKind.equalsIgnoreCase("SYBASE")) {
			if (Config.isTrace())logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+  "  execute : set rowcount " + iTestMailNo);
			stmt.execute("set rowcount " + iTestMailNo);
        }
		else if(m_sTargetDbKind.equalsIgnoreCase("MSSQL")) {
			if (Config.isTrace())logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+  "  execute : set rowcount " + iTestMailNo);
			stmt.execute("set rowcount " + iTestMailNo);
        }
        else if(m_sTargetDbKind.equalsIgnoreCase("DB2")){
        	// not defined
        }
        else{
			if (Config.isTrace())logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] "+  "  setMaxRows(" + iTestMailNo + ")");
        	stmt.setMaxRows(iTestMailNo);
        }
	}
    /**
     * Builds the tab-separated header line for the list file: two fixed columns, SEQ and REJCD,
     * then the upper-cased column labels from 1 to iColCnt. With labels a and b this gives
     * "SEQ\tREJCD\tA\tB"; with iColCnt 0 the line ends in a tab.
     */
    protected String getMetaData(int iColCnt, ResultSetMetaData rsmd) throws SQLException {
    	StringBuffer sbTmp = new StringBuffer();
    	for (int i = 0; i <= iColCnt; i++) {
			if (i == 0) {
				sbTmp.append("SEQ");
				sbTmp.append("\t");
				sbTmp.append("REJCD");
				sbTmp.append("\t");
			}
			else {
				String sTmp = rsmd.getColumnLabel(i).toUpperCase();
				sbTmp.append(sTmp);
				// No tab follows the last label, so the line has no trailing separator when there
				// is at least one column.
				if (i < iColCnt)
					sbTmp.append("\t");
			}
		}
    	
    	return sbTmp.toString();
    	
    }
    /**
     * On error the list files are kept; otherwise each list file named in mia is deleted, and a
     * failed delete is ignored.
     */
    protected void deleteListFiles(MtsInfo[] mia, boolean bError) {
    	if (mia == null)  return;
    	if (bError) return;
    	
    	int i = 0;
    	File f = null;
        while (true) {
        	if (i >= mia.length) break;
            if(mia[i].m_sListFile != null) {
	        	try {
	        		f = new File(mia[i].m_sListFile);
	                f.delete();
	        	} catch (Exception e) {
	        	} finally {
	        		f = null;
	        	}
            }
            i++;
        }
        	
    }
    
    protected String getListFileName() {
    	
		StringBuffer sbTmp = new StringBuffer();
		// The string "lts" is appended directly to the spool directory string, then a separator,
		// then the file name lts<TID>.lst.
		sbTmp.append(Util.getServerSpoolDir()+ "lts" + File.separator);
		sbTmp.append("lts" + m_jJob.getTid());
		sbTmp.append(".lst");
		return sbTmp.toString();
    	
    }
    /**
     * 테스트 발송시 지정된 순번의 테스트 사용자 주소를 반환한다.<br/>
     * @param testerCnount 테스트 사용자 순번
     * @return 테스트 사용자 주소(테스트 사용자가 없으면 빈 문자열)
     */
    protected String getTestEmail(int testerCnount) {
    	// The caller must pass an index from 0 to m_saTestUser.length - 1; no bounds check is made
    	// here.
    	String sTmp = null;
    	// 테스트 사용자가 없으면 빈 문자열을 반환한다
    	if(m_saTestUser == null || m_saTestUser.length <= 0) {
    		sTmp = "";
    	}
    	else {
    		logger.info("[개발 모드] email 주소변경 : " + m_saTestUser[testerCnount]);		// 수신자 email 주소를 테스트 사용자 주소로 변경해 준다
			sTmp = m_saTestUser[testerCnount];
    	}
    	return sTmp;
    	
    }
    /**
     * 테스트 메일 발송할 계정(사용자)를 가져오기 위해 사용되는 메소드<br/>
     * @param con DB connection
     * @throws SQLException SQL 예외처리를 위한 throw
     * @throws Exception 테스트 사용자 예외처리를 위한 throw
     */
    protected void getTestUser(iConnection con)
    	throws Exception, SQLException{
    	
        // The channel's address field must be set as a job argument and must parse as an integer;
        // either failure throws and names the channel.
        String sTmp = getFieldeSeq();
        if(sTmp == null) {
        	throw new Exception(((m_jJob.getChannelType().equals("M")) ? "email"
        		: ((m_jJob.getChannelType().equals("S")) ? "sms"
        		: ((m_jJob.getChannelType().equals("T") ? "mms" : "fax"))))
                + " field not specified in table NVSEMANTIC " + "(segment_no="
                + m_jJob.getSegmentNo() + ")");
        }
        try {
        	if (Config.isTrace())
        		logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " convert string to integer");
            m_iChannelFieldIndex = Integer.parseInt(sTmp); 
        }
        catch(Exception e) {
        	throw new Exception("invalid field index : "  + sTmp);
        }
        if (Config.isTrace())
        	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " ChannelFieldIndex : " + m_iChannelFieldIndex);
        logger.info(" - "
            + ((m_jJob.getChannelType().equals("M")) ? "email"
            		: ((m_jJob.getChannelType().equals("S")) ? "sms"
            		: ((m_jJob.getChannelType().equals("T") ? "mms" : "fax"))))
            + " field index : " + m_iChannelFieldIndex);
        
        // The classic mode looks up test users by user id and channel; the other mode looks them
        // up by job number, campaign type, channel and target DB kind. Both throw when the result
        // is null or empty.
        if(Config.isTraditionalTestuserSelectMode()){//기존에 NVTESTUSER에서 조회하는 방식
            if (Config.isTrace())
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " getTestUsers(con," + m_jJob.getUserId() + ",<m_jJob.getChannelType()>)");
            if ((m_saTestUser = Util.getTestUsers(con, m_jJob.getUserId(), m_jJob.getChannelType())) == null
                || m_saTestUser.length == 0)
            throw new Exception("test user not registered in table NVTESTUSER " +
                                "(user_id=" + m_jJob.getUserId() + ")");
        }
        else{//view에 의해서 조회하는 방식
        	// The campaign type is C for a campaign job, E for client "EC" and B for any other
        	// client.
        	String sCampaignType = m_bEM ? "C" : ((m_jJob.getClient().equals("EC")) ? "E" : "B");
        	
            if (Config.isTrace())
            	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " getTestUsers2(con,"+m_jJob.getNo()+"," + sCampaignType + ",<m_jJob.getChannelType()>)");
            if ((m_saTestUser = Util.getTestUsers2(con, m_jJob.getNo(),sCampaignType, m_jJob.getChannelType(),m_sTargetDbKind)) == null
                || m_saTestUser.length == 0)
            	throw new Exception("test user not registered in view V_NVTESTUSER " +
            						"(campaign_no="+m_jJob.getNo()+", campaign_type=" + sCampaignType + ")");
            sCampaignType = null;
        }
        logger.info(" - test users :");
        if (Config.isTrace())
        	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + " TestUsers :");
        for(int i = 0; i < m_saTestUser.length; i++)
        {
            // Only every thousandth test user is logged (indexes 0, 1000, 2000 and so on), which
            // keeps long lists out of the log.
            if (i % 1000 == 0) {
                logger.info("   " + m_saTestUser[i]);
                if (Config.isTrace())
                	logger.info("[" + getClass().getName() + ": " + m_jJob.getResultSeq() + "] " + "  " + m_saTestUser[i]);
            }
        }
    }
}
