/*
 * Polls every ten seconds for e-care messages on cycle code 5 and turns each into a Job that is
 * handed to the JobManager. The constructor checks the database type, builds the schedule query
 * once and starts the thread. run then loops: it sleeps, stamps the current time into m_dDate and
 * calls inspect. inspect reads messages whose send window covers today, plus every test-mode
 * message, loads each one's handler and template, writes a send result or a test-mode update, and
 * builds the job. In interface mode checkJob first marks pending resend rows and stores their
 * SEQNO list on the job; a failure on one message is logged and the next row is tried.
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
import com.ralbefen.lts.schedule.AbstractScheduler;
import com.ralbefen.lts.util.Log;
import com.ralbefen.lts.util.Util;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class ECResendScheduler extends AbstractScheduler {
	static Logger logger = Logger.getLogger(ECResendScheduler.class);

	/**
	 * Monitor used by commit while it writes m_dDate and notifies; it is created in the
	 * constructor before start().
	 */
	private Object  m_lock = null;
	private Date    m_dDate = null;
	/**
	 * Private and never assigned in this class, so it stays false and commit notifies on every
	 * call.
	 */
	private boolean m_bRun;

	/**
	 * Built once in the constructor from m_sDbServer; it holds two placeholders that inspect binds
	 * to today's yyyyMMdd.
	 */
	private String 	m_sInspectQuery     = null;
	private String[] m_aInspectSqlColNm = null;
	
	public ECResendScheduler(JobManager _mgr, String _sDbServer) throws Exception {
		this.setName("ECResendScheduler");
		m_mgr = _mgr;
		m_lock = new Object();
		logger.info("  Resend scheduler initialized");

		this.m_mgr = _mgr;
		m_lock = new Object();

		// The comparison is case-sensitive, so only these five exact upper-case names pass;
		// "oracle" would throw here.
		if(!_sDbServer.equals("ORACLE") &&!_sDbServer.equals("MSSQL")&&!_sDbServer.equals("DB2") && !_sDbServer.equals("SYBASE") && !_sDbServer.equals("INFORMIX")) {
			throw new Exception("invalid db.server '" + _sDbServer + "'");
		}
		m_sDbServer = _sDbServer;
		// Set before start() so the thread's first inspect already has the query; getInspectQuery
		// returns non-null for every name the check above accepts.
		m_sInspectQuery = this.getInspectQuery();

		start();
		logger.info("  ecare realscheduler initialized");

		_mgr = null;
		_sDbServer = null;
	}

	/**
	 * Stores the date under m_lock and wakes one thread waiting on that monitor; run passes
	 * m_dDate itself on each pass.
	 */
	public void commit(Date _dDate) {
		if(m_lock == null){
			return;
		}
		synchronized(m_lock) {
			m_dDate = _dDate;
			if(!m_bRun){
				m_lock.notify();
			}
		}
		_dDate = null;
	}

	@Override
	public void run() {
		// A do-while, so one pass always runs even when neither mode flag is set at start.
		do {
			try {
				sleep(10000);
				setDate();
				printTime();
				commit(m_dDate);
			} catch (Exception e) {
				logger.error(" ResendScheduler.run(): "+e.toString());
			}
			// Called outside the try, so inspect still runs when sleep, stamping or logging
			// throws.
			inspect();
		} while (Config.isActiveMode() || Config.getStandbySchedulerStarted());
		logger.info(" - ResendScheduler Stop...");
	}

	@Override
	protected void inspect() {
		Calendar calDate = null;
		String sSendStartDt = null;
		String sSendStartTm = null;
		String sSendStartTmHHmm = null;
		String inspectQuery = null;

		iConnection con1 = null;
		iConnection con2 = null;
		iPreparedStatement pstmt1 = null;
		iResultSet rs1 = null;
		boolean bInfoTableInspect = false;

		try {
			calDate = new GregorianCalendar();
			calDate.setTime(m_dDate);

			// Both strings come from the m_dDate stamped by run; the date feeds the query window
			// and the time goes into the send-result row.
			sSendStartDt = DateUtil.dateToString("yyyyMMdd",m_dDate);
			sSendStartTm = DateUtil.dateToString("HHmmss",m_dDate);
			con1 = Connector.getConnection();
			// The second connection carries the per-row lookups and writes while rs1 stays open on
			// con1.
			con2 = Connector.getConnection();
			
            inspectQuery = " SELECT SEQNO, SNDSEQ FROM UMS_SVC_RESEND_INFO WHERE (STATUS IS NULL OR (STATUS <> 'RS' AND STATUS <> 'RE')) ";
            // The schedule query runs only when Util.inspectIFtable2 returns true for this query
            // of resend rows whose STATUS is null or other than RS and RE.
            bInfoTableInspect = Util.inspectIFtable2(con1, inspectQuery);
            
            if (bInfoTableInspect) {

				pstmt1 = con1.prepareStatement(m_sInspectQuery);

				// Both placeholders get today's date, so the first half of the union keeps
				// schedules with SENDSTART_DT <= today <= SENDEND_DT; the test-mode half has no
				// date filter.
				pstmt1.setString(1, sSendStartDt);
				pstmt1.setString(2, sSendStartDt);

				rs1 = pstmt1.executeQuery();
				while (rs1.next()) {
					int iEcareNo=-1;
					String sSegmentNo=null;
					int iSegmentNo=-1;
					String sEcareNm=null;
					String sUserId=null;
					String sSendingMode=null;
					String sEcareClass=null;
					String sChannelType=null;
					String sRetmailReceiver=null;
					String sSenderNm=null;
					String sSenderEmail=null;
					String sSenderTel=null;
					String sReceiverNm=null;
					String sRetryCnt=null;
					String sReceiveConfirm="Y";
					boolean bRealSend=false;
					String[] saHT=null;
					long lResultSeq=-1;
					boolean bInterface = false;
					boolean bOneMasSend = false;
					int iMasIndex = -1;
					String sMasIndex = null;
					Job job=null;

					// Each row has its own try, so one bad row is logged as a failed selection and
					// the loop goes on to the next.
					try {
						iEcareNo = Integer.parseInt(rs1.getString2("ECARE_NO").trim());
						sSegmentNo = rs1.getString2("SEGMENT_NO").trim();
						try {
							iSegmentNo = Integer.parseInt(sSegmentNo);
						} catch(Exception e) {
							throw new Exception("segment_no '" + sSegmentNo + "' is invalid (ecare_no=" + iEcareNo + ")");
						}
						sEcareNm = rs1.getString2("ECARE_NM").trim();
						sUserId = rs1.getString2("USER_ID").trim();
						sSendingMode = rs1.getString2("SENDING_MODE").trim();
						// Only "T", in any case, means a test send; any other value, including an
						// empty one, is a real send.
						if( sSendingMode.equalsIgnoreCase("T") ) {
							bRealSend = false;
						} else {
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
						sReceiveConfirm = rs1.getString2("CAMPAIGN_TYPE").trim();
						sMasIndex = rs1.getString("SEND_SERVER");
						// A null or empty SEND_SERVER leaves single-MAS mode off with index -1; a
						// non-numeric value is logged and gives the same result.
						if( sMasIndex != null && !sMasIndex.equals("") ) {
							try {
								iMasIndex = Integer.parseInt(sMasIndex.trim());
								bOneMasSend = true;
							} catch (Exception e) {
								logger.error(" Mas Index error ["+sMasIndex+"]");
								bOneMasSend = false;
								iMasIndex = -1;
							}
						}

						logger.info(" - Inspect EcareNo : "+iEcareNo);
						saHT = getHandlerTemplate(con2, iEcareNo);
						// getHandlerTemplate returns null when no joined handler and template row
						// exists; a test message is paused in that case before the failure is
						// thrown.
						if(saHT == null) {
							if(!bRealSend) {
								Util.updateNVECAREMSGPause(con2, iEcareNo);
							}
							throw new Exception("handler or template not exist (ecare_no=" + iEcareNo + ")");
						}

						// A real send inserts a send-result row under the new sequence with
						// today's date and time; a test send only calls the Util update on the
						// message row and carries the sequence on the job.
						lResultSeq = Util.getResultSeq();
						if(bRealSend) {
							Util.insertIntoNVECARESENDRESULT(con2, iEcareNo, lResultSeq, sSendStartDt, sSendStartTm);
						} else {
							Util.updateNVECAREMSGReal(con2, iEcareNo);
						}

						job = new Job(iEcareNo, lResultSeq, "S", "EC", bRealSend ? "R" : "T");
						job.setSegmentNo(iSegmentNo);
						job.setName(sEcareNm);
						job.setUserId(sUserId);
						// Any class other than A becomes I, and any channel other than S or F
						// becomes M.
						job.setJobClass(
							sEcareClass.equalsIgnoreCase("A") ? "A" : "I");
						job.setChannelType(
							sChannelType.equalsIgnoreCase("S") ? "S" :
							sChannelType.equalsIgnoreCase("F") ? "F" : "M");
						job.setHandler(saHT[0]);
						job.setTemplate(saHT[1]);
						job.setInterface(Config.useInterfaceMode());
						job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
						job.setArg("_SENDER_NM", sSenderNm);
						job.setArg("_SENDER_EMAIL", sSenderEmail);
						job.setArg("_SENDER_TEL", sSenderTel);
						job.setArg("_RECEIVER_NM", sReceiverNm);
						job.setArg("_RETRY_CNT", sRetryCnt );
						job.setArg("_RECE_CON", sReceiveConfirm);
						job.setOneMasSendMode(bOneMasSend);
						// The index is shifted down by one, so SEND_SERVER "3" gives 2; without
						// single-MAS mode the -1 default becomes -2.
						job.setOneMas( iMasIndex-1 );

						// checkJob always returns true, so in interface mode the job is always
						// added, after checkJob has tagged the resend rows and set the message
						// key.
						if (job.getInterface()) {
							if( checkJob(job) ) {
								logger.info(" - EcareNo : "+iEcareNo);
								logger.info(" - SegmentNo : "+iSegmentNo);
								logger.info(" - EcareName : "+sEcareNm);
								logger.info(" - UserId : "+sUserId);
								logger.info(" - SendingMode : "+(bRealSend?"R":"T"));
								logger.info(" - EcareClass : "+sEcareClass);
								logger.info(" - ChannelType : "+sChannelType);
								logger.info(" - RetmailReceiver : "+sRetmailReceiver);
								logger.info(" - SenderNm : "+sSenderNm);
								logger.info(" - SenderEmail : "+sSenderEmail);
								logger.info(" - SenderTel : "+sSenderTel);
								logger.info(" - ReceiverNm : "+sReceiverNm);
								logger.info(" - RetryCnt : "+sRetryCnt);
								logger.info(" - ReceiveConfirm : "+sReceiveConfirm);

								m_mgr.addJob(job);
								logger.info(" - I/F real job added.. (TID="+job.getTid()+")");
							}
						} else {
							m_mgr.addJob(job);
							logger.info(" - not I/F real job added.. (TID="+job.getTid()+")");
						}

					} catch (Exception e) {
						// A null sSendingMode means the failure came before SENDING_MODE was read,
						// so the mode is logged as null. iEcareNo stays -1 if ECARE_NO failed to
						// parse, and lResultSeq stays -1 if the failure came before a sequence was
						// taken.
						String sSendMode = null;
						if(sSendingMode!=null){
							if(bRealSend){
								sSendMode = "R";
							} else{
								sSendMode = "T";
							}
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
			}
		} catch (Exception e) {
			// Reached on connection, gate or query failures, logged with -1 ids; jobs already
			// added by earlier rows stay queued.
			Log.logErr(-1, -1, "S", "EC", null, null, null, null, null, e, 3);
		} finally {
			// Each close has its own try, so one failure cannot stop the two connections from
			// being released.
			try { if ( rs1  != null ) rs1.close(); }  catch (Exception e) {}
			try { if ( pstmt1 != null ) pstmt1.close(); }  catch (Exception e) {}
			try { if ( con1 != null ) Connector.freeConnection(con1); }  catch (Exception e) {}
			try { if ( con2 != null ) Connector.freeConnection(con2); }  catch (Exception e) {}

			rs1 = null;
			pstmt1 = null;
			calDate = null;
			sSendStartDt = null;
			sSendStartTm = null;
			sSendStartTmHHmm = null;
		}
	}

	/**
	 * Returns the handler source at index 0 and the template at index 1 for one e-care, or null
	 * when the join finds no row.
	 */
	private String[] getHandlerTemplate(iConnection _con, int _iEcareNo) throws SQLException {
		iPreparedStatement pstmt = null;
		iStatement stmt = null;
		iResultSet rs = null;
		String[] saHT = null;
		try {
			saHT = new String[2];
			if (m_sDbServer.equalsIgnoreCase("SYBASE")){
            	stmt = _con.createStatement();
            	// Sybase caps returned text columns at the session textsize, so the cap is raised
            	// before the select to keep long handlers and templates whole; the e-care number
            	// is an int, so it is appended directly to the SQL.
            	stmt.execute("set textsize 2000000");
            	rs = stmt.executeQuery(
            			new StringBuilder()
            			.append("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B ")
            			.append("where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=")
            			.append(_iEcareNo).toString());
             	if(!rs.next()){ return null;}
             	saHT[0] = rs.getString2(1).trim();
             	saHT[1] = rs.getString2(2).trim();
			} else {
				pstmt = _con.prepareStatement("select A.APPSOURCE, B.TEMPLATE from NVECMSGHANDLER A, NVECARETEMPLATE B where A.ECARE_NO=B.ECARE_NO and A.ECARE_NO=?");
				pstmt.setInt(1, _iEcareNo);
				rs = pstmt.executeQuery();
				if(!rs.next()) return null;

				// In AsciiStream mode null columns become empty strings; in the other mode the
				// values are trimmed.
				if (Config.getJdbcLongType().equalsIgnoreCase("AsciiStream")) {
					saHT[0] = rs.getLongString(1,"AsciiStream");
					if(saHT[0] == null) saHT[0] = new String("");
					saHT[1] = rs.getLongString(2,"AsciiStream");
					if(saHT[1] == null) saHT[1] = new String("");
				} else {
					saHT[0] = rs.getString2(1).trim();
					saHT[1] = rs.getString2(2).trim();
				}
			}
			return saHT;
		} finally {
			try { if (rs   != null) rs.close(); }  catch (Exception e) {}
			try { if (pstmt != null) pstmt.close(); }  catch (Exception e) {}
			try { if (stmt != null) stmt.close(); }    catch (Exception e) {}

			rs = null;
			pstmt = null;
			stmt = null;
			// The return value was evaluated before this finally block, so clearing the local does
			// not change the array the caller gets.
			saHT = null;
			_con = null;
		}
	}
	
	@Override
	public String getInspectQuery() {
		return this.getInspectQuery(this.m_sDbServer);
	}

	/**
	 * Both branches build the same SQL, and any other server name returns null. The UNION also
	 * drops rows that match both the dated half and the test-mode half.
	 */
	public String getInspectQuery(String _sDbServer) {
		StringBuffer sb = null;
		try {
			sb = new StringBuffer();

			if (_sDbServer.equals("ORACLE") ||_sDbServer.equals("MSSQL") ||_sDbServer.equals("DB2")) {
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
			} else if (_sDbServer.equals("SYBASE") || _sDbServer.equals("INFORMIX")) {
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
			} else {
				return null;
			}
			return sb.toString();
		} finally {
			sb = null;
			_sDbServer = null;
		}
	}

	/**
	 * Opens its own connection and reads every pending resend SEQNO. For a real job it marks each
	 * row RS with the job's result sequence, then stores the SEQNOs as a comma-separated message
	 * key on the job.
	 */
	private boolean checkJob(Job _job) {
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
	    try {
	    	try {
			    con = Connector.getConnection();
			    pstmt = con.prepareStatement(" SELECT SEQNO, SNDSEQ FROM UMS_SVC_RESEND_INFO WHERE (STATUS IS NULL OR (STATUS <> 'RS' AND STATUS <> 'RE')) ");
			    rs = pstmt.executeQuery();
			    rsmd = rs.getMetaData();
			    // The SQL type of SEQNO chooses later whether the value is bound as a string or as
			    // an int.
			    iColType = rsmd.getColumnType(1);

			    hSeqList = new Hashtable();

			    while(rs.next()) {
			    	++iUpdateCnt;
			    	// Keys "1" to "n" follow read order, so the update loop below walks them by
			    	// counter.
			    	hSeqList.put(String.valueOf(iUpdateCnt),rs.getString(1));
			    	logger.info("   save SEQNO : " + rs.getString(1));
			    }

			    rs.close();
			    rs = null;
			    pstmt.close();
			    pstmt = null;

			    sbUpdateSql = new StringBuffer();
			    sbUpdateSql.append("UPDATE UMS_SVC_RESEND_INFO SET STATUS = 'RS', RESULT_SEQ = ? WHERE SEQNO = ? ");

			    sUpdateSql = sbUpdateSql.toString();
			    logger.info("* UPDATE SQL ----------------");
			    logger.info(sbUpdateSql.toString());
			    logger.info("   - update record cnt : " + iUpdateCnt);

			    pstmt = con.prepareStatement(sUpdateSql);

			    sbTmpSeq = new StringBuffer();
			    bFirst = true;

			    for (int i=1; i<=iUpdateCnt; i++) {
			    	logger.info("   - RESULT_SEQ : " + _job.getResultSeq());
			    	logger.info("   - SEQNO : " + hSeqList.get(String.valueOf(i)));
			    	// Real sends update the row before collecting its SEQNO; test sends collect
			    	// every SEQNO with no update.
			    	if(_job.getSendMode()=="R") {
			    		pstmt.setLong(1, _job.getResultSeq());
			    		if (iColType == java.sql.Types.VARCHAR) {
			    			pstmt.setString(2, String.valueOf(hSeqList.get(String.valueOf(i))));
			    		} else if (iColType == java.sql.Types.NUMERIC) {
			    			pstmt.setInt(2, Integer.parseInt(String.valueOf(hSeqList.get(String.valueOf(i)))));
			    		}
			    		iTmp = pstmt.executeUpdate();

			    		logger.info(" update result : "+(iTmp==1?"success":"failed"));
			    		logger.info("_job.getSendMode() : " + _job.getSendMode());

			    		// Only SEQNOs whose update touched exactly one row join the key; with
			    		// SEQNOs 10, 11 and 12, where 11 updates nothing, the key is "10,12".
			    		if (iTmp==1) {
			    			if(bFirst) {
			    				sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
			    				bFirst = false;
			    			} else {
			    				sbTmpSeq.append(",");
			    				sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
			    			}
			    		}
			    	} else {
			    		if(bFirst) {
			    			sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
			    			bFirst = false;
			    		} else {
			    			sbTmpSeq.append(",");
			    			sbTmpSeq.append(String.valueOf(hSeqList.get(String.valueOf(i))));
			    		}
			    	}
			    	iTmp = 0;
			    }

			    logger.info("* sbTmpSeq.toString() : " + sbTmpSeq.toString());

			    // The key is empty when there were no pending rows.
			    _job.setMsgKey(sbTmpSeq.toString());

			    pstmt.close();
			    pstmt = null;
		    } catch(Exception ex) { logger.error(ex.toString()); }
	    } catch(Throwable e) {}
	    try { if (rs   != null) rs.close(); }     catch (Exception e) {}
	    try { if (pstmt != null) pstmt.close(); } catch (Exception e) {}
	    try { if ( con   != null) Connector.freeConnection(con); } catch (Exception e) {}

	    rs = null;
	    pstmt = null;

	    return true;
	}

	private void setDate() {
		// Stamps the wall-clock time that printTime, commit and inspect read on this pass.
		m_dDate = new Date();
	}

	/**
	 * Logs the current pass time in yyyy-MM-dd HH:mm:ss form.
	 */
	private void printTime(){
		logger.info(new StringBuilder().append("ResendTimer  : ")
			.append(DateUtil.dateToString("yyyy-MM-dd HH:mm:ss",m_dDate)).toString());
	}
}
