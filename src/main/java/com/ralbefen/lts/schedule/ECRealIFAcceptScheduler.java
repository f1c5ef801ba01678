/*
 * Polls the real-time accept table on a fixed interval and turns pending accept rows into send
 * jobs for the job manager. Each pass runs one query that joins ready messages to pending accept
 * rows whose schedule allows sending at the current date, time and weekday. The rows are grouped
 * by SVC_ID, so each group becomes one Job sharing one result sequence. Accept rows are marked "H"
 * once grouped or "O" on failure through a second connection, then each job receives its handler
 * and templates and is passed to the JobManager. The constructor fixes the database type that
 * shapes the query, so it must finish before any pass runs.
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
import com.ralbefen.lts.dto.TemplateDto;
import com.ralbefen.lts.util.LtsScheduleUtil;
import com.ralbefen.lts.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs as a thread: run repeats inspect, and inspect reads m_dDate, which run sets just before
 * each call.
 */
public class ECRealIFAcceptScheduler extends AbstractScheduler {
	static Logger logger = Logger.getLogger(ECRealIFAcceptScheduler.class);

	private String m_sInspectQuery;
	/**
	 * Time of the current pass; run sets it before each inspect, and inspect resets it each time
	 * it builds a new job.
	 */
	private Date m_dDate = null;
	private LtsScheduleUtil scheduleUtil = null;

	/**
	 * Indexed directly by Calendar.DAY_OF_WEEK, which runs 1 (Sunday) to 7 (Saturday), so slot 0
	 * is never read; Monday gives 2 and "MON".
	 */
	private static final String[] m_saWeek = { "", "SUN", "MON", "TUE", "WED",
			"THU", "FRI", "SAT" };

	public ECRealIFAcceptScheduler(JobManager mgr) throws Exception {
		super.setName("ECRealIFAcceptScheduler");
		this.m_mgr = mgr;

		String sDbServer = Config.getDbServer();
		// Only these five database types are accepted; any other value throws, so no scheduler is
		// built.
		if (sDbServer.equals("ORACLE")
				|| sDbServer.equals("MSSQL")
				|| sDbServer.equals("DB2")
				|| sDbServer.equals("SYBASE")
				|| sDbServer.equals("INFORMIX")) {
			m_sDbServer = sDbServer;
		} else {
			throw new Exception("invalid db.server '" + sDbServer + "'");
		}

		// The query is built once here and reused on every pass; it must follow the m_sDbServer
		// assignment because getInspectQuery branches on it.
		m_sInspectQuery = getInspectQuery();
		scheduleUtil = new LtsScheduleUtil();
	}

	public String getInspectQuery() {
		StringBuffer sbQuery = new StringBuffer();

		sbQuery.append("SELECT ");
		// The join-order hint is added only for Oracle.
		if (m_sDbServer.equals("ORACLE")) {
			sbQuery
					.append(" /*+ rule leading(x e y) use_nl(x e y) */  \n");
		}

		sbQuery
				.append("         E.ECARE_NO         , \n"
						+ "         E.ECARE_NM         , \n"
						+ "         E.USER_ID          , \n"
						+ "         E.RETRY_CNT        , \n"
						+ "         E.SENDING_MODE     , \n"
						+ "         E.ECARE_CLASS      , \n"
						+ "         E.CHANNEL_TYPE     , \n"
						+ "         E.CAMPAIGN_TYPE    , \n"
						+ "         E.SEND_SERVER      , \n"
						+ "         E.RETMAIL_RECEIVER , \n"
						+ "         E.SVC_ID           , \n"
						+ "         X.CHANNEL          , \n");
		// RECV_REJECT is selected only under the same flag that makes inspect read it, so the
		// column list and the reads stay matched.
		if (Config.useRejectFromDB()) {
			sbQuery.append("         X.SEQ, RECV_REJECT   \n");
		} else {
			sbQuery.append("         X.SEQ                \n");
		}
		// Subquery Y keeps schedules of cycle '1' whose date and time window covers now and whose
		// cycle item is FULLDAY, WORKDAY on a day that is not SAT or SUN, or RWORKDAY with no
		// block date for this year and MMdd on channel 'M'; its eight placeholders are bound in
		// that order.
		sbQuery.append("FROM     NVECAREMSG E       , \n"
				+ "         NVREALTIMEACCEPT X , \n"
				+ "         (SELECT DISTINCT A.ECMSCHEDULE_NO ESCHE \n"
				+ "            FROM NVECMSCHEDULE A , \n"
				+ "                 NVCYCLEITEM B \n"
				+ "           WHERE A.ECMSCHEDULE_NO = B.ECMSCHEDULE_NO \n"
				+ "             AND (       CYCLE_CD      = '1' \n"
				+ "                     AND SENDSTART_DT <= ? \n"
				+ "                     AND SENDEND_DT   >= ? \n"
				+ "                     AND START_TM     <= ? \n"
				+ "                     AND END_TM       >= ? \n"
				+ "                     AND (      ( B.CYCLEITEM = 'FULLDAY' AND B.CHECK_YN  = 'Y' ) \n"
				+ "                             OR (       B.CYCLEITEM = 'WORKDAY' \n"
				+ "                                    AND B.CHECK_YN  = 'Y' \n"
				+ "                                    AND 'SAT'      <> ? \n"
				+ "                                    AND 'SUN'      <> ? \n"
				+ "                                ) \n"
				+ "                             OR (       B.CYCLEITEM = 'RWORKDAY' \n"
				+ "                                    AND B.CHECK_YN  = 'Y' \n"
				+ "                                    AND ( SELECT COUNT(*) \n"
				+ "                                          FROM   NVSENDBLOCKDATE \n"
				+ "                                          WHERE  CHK_YEAR = ? \n"
				+ "                                          AND    BLOCK_DT = ? \n"
				+ "                                          AND    CHANNEL_TYPE = 'M' \n"
				+ "                                        ) = 0 \n"
				+ "                                ) \n"
				+ "                         ) \n"
				+ "                 ) \n"
				+ "         ) Y \n"
				+ "WHERE    X.SVC_ID = E.SVC_ID \n"
				+ "     AND Y.ESCHE  = E.ECMSCHEDULE_NO \n"
				+ "     AND (        E.SERVICE_TYPE = 'S' \n"
				+ "              AND E.SUB_TYPE     = 'N' \n"
				+ "         ) \n"
				+ "     AND E.ECARE_STS = 'R' \n"
				+ "     AND X.SEND_FG   = 'R' \n"
				+ "ORDER BY E.SVC_ID , \n" + "         ECARE_NO");

		// Sybase alone gets a configured option string appended after ORDER BY.
		if (m_sDbServer.equals("SYBASE")) {
			sbQuery.append(Config.getSqlOption0());
		}

		return sbQuery.toString();
	}

	public void run() {

		logger.info(" ** ECRealIFAcceptScheduler start.....");

		while (true) {
			try {
				// Waits the configured number of seconds before each pass; if the sleep fails, the
				// error is logged and the pass still runs.
				Thread.sleep(Config.getAcceptSchedulerTerm()*1000);
			} catch (Exception e) {
				logger.error(" - ECRealIFAcceptScheduler sleep error..");
			}
			m_dDate = new Date();
			inspect();
			// The loop ends after a pass only when the node is not in active mode and no standby
			// scheduler has started.
			if ((!com.ralbefen.lts.Config.isActiveMode())
					&& (!com.ralbefen.lts.Config.getStandbySchedulerStarted())) {
				break;
			}
		}

		logger.info(" - ECRealIFAcceptScheduler Stop...");
	}

	protected void inspect() {

		logger.info(" ** ECRealIFAcceptScheduler working... "
				+ DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));

		iConnection con = null;
		iConnection con2 = null;
		iPreparedStatement pstmt = null;
		iResultSet rs = null;

		Job job = null;
		Map<String, Job> jobMap = new HashMap<String, Job>();

		Calendar calDate = new GregorianCalendar();
		String sSendStartDt = null;
		String sSendStartTm = null;
		String sYear = null;
		String sDate = null;

		calDate = new GregorianCalendar();
		calDate.setTime(m_dDate);
		// Date strings fill placeholders 1-4; the year and MMdd strings feed the block-date
		// lookup.
		sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
		sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);
		sYear = DateUtil.dateToString("yyyy", m_dDate);
		sDate = DateUtil.dateToString("MMdd", m_dDate);

		// Two connections are taken: con runs the main query and the handler lookup, con2 carries
		// the updates and the template lookup.
		try {
			con = Connector.getConnection();
			con2 = Connector.getConnection();
		} catch (Exception e) {
			logger.error(" - ECRealIFAcceptScheduler error : " + e.getMessage(),
					e);
			Connector.freeConnection(con);
			Connector.freeConnection(con2);
			return;
		}

		if (con == null || con2 == null) {
			logger.error(" - ECRealIFAcceptScheduler error : connection is null....");
			Connector.freeConnection(con);
			Connector.freeConnection(con2);
			return;
		}

		try {
			pstmt = con.prepareStatement(m_sInspectQuery);
			// Bind order must match the placeholders in the query: start date twice, time twice,
			// weekday twice, then year and MMdd.
			pstmt.setString(1, sSendStartDt);
			pstmt.setString(2, sSendStartDt);
			pstmt.setString(3, sSendStartTm);
			pstmt.setString(4, sSendStartTm);
			pstmt.setString(5, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt.setString(6, m_saWeek[calDate.get(Calendar.DAY_OF_WEEK)]);
			pstmt.setString(7, sYear);
			pstmt.setString(8, sDate);

			if (com.ralbefen.lts.Config.isTrace())
				logger.info(pstmt);

			rs = pstmt.executeQuery();

			while (rs.next()) {
				String sSeq = null;
				String sChannel = null;
				String sSvcId = null;
				long lResultSeq = 0;
				int iEcareNo = -1;
				String sEcareNm = null;
				String sUserId = null;

				String sSendingMode = null;
				String sEcareClass = null;
				String sChannelType = null;
				String sCampaignType = null;
				String sRetryCnt = null;
				String sRetmailReceiver = null;

				boolean bOneMasSend = false;
				int iMasIndex = -1;
				String sMasIndex = null;
				
				String sRejectYn = null;

				try {
					sSeq = rs.getString("SEQ").trim();
					sChannel = rs.getString("CHANNEL").trim();
					sSvcId = rs.getString("SVC_ID").trim();
					iEcareNo = Integer.parseInt(rs.getString("ECARE_NO"));

					// Rows arrive sorted by SVC_ID, and only the first row of each SVC_ID reads
					// the message columns and builds a job.
					if (jobMap.containsKey(sSvcId)) {
						// 같은 SVC_ID 로 이미 만든 Job 의 resultSeq 를 그대로 쓴다.
						job = (Job) jobMap.get(sSvcId);
						lResultSeq = job.getResultSeq();
					} else {
						sEcareNm = rs.getString2("ECARE_NM").trim();
						sUserId = rs.getString2("USER_ID").trim();
						sRetryCnt = rs.getString2("RETRY_CNT").trim();
						sSendingMode = rs.getString2("SENDING_MODE").trim();
						sEcareClass = rs.getString2("ECARE_CLASS").trim();
						sChannelType = rs.getString2("CHANNEL_TYPE").trim();
						sCampaignType = rs.getString2("CAMPAIGN_TYPE").trim();
						sRetmailReceiver = rs.getString2("RETMAIL_RECEIVER")
								.trim();
						sMasIndex = rs.getString("SEND_SERVER");

						// A blank SEND_SERVER leaves one-MAS mode off; a number turns it on, and
						// text that does not parse is logged and leaves the mode off.
						if (sMasIndex == null || sMasIndex.equals("")) {

						} else {
							try {
								iMasIndex = Integer.parseInt(sMasIndex.trim());
								bOneMasSend = true;
							} catch (Exception e) {

								logger
										.error(" Mas Index error [" + sMasIndex
												+ "]");
								bOneMasSend = false;
								iMasIndex = -1;

							}
						}
						
						if(Config.useRejectFromDB()){
							sRejectYn = rs.getString("RECV_REJECT");
						}
						
						logger.info(" - sSeq              : " + sSeq);
						logger.info(" - sAid              : " + sSvcId);
						logger.info(" - iEcareNo          : " + iEcareNo);
						logger.info(" - sEcareNm          : " + sEcareNm);
						logger.info(" - sUserId           : " + sUserId);
						logger.info(" - sRetryCnt         : " + sRetryCnt);
						logger.info(" - sSendingMode      : " + sSendingMode);
						logger.info(" - sEcareClass       : " + sEcareClass);
						logger.info(" - sChannelType      : " + sChannelType);
						logger
								.info(" - sCampaignType     : "
										+ sCampaignType);

						// The new result sequence is written onto the accept row before the row is
						// marked "H".
						lResultSeq = Util.getResultSeq();
						logger.info(" - resultSeq         : " + lResultSeq);

						job = new Job(iEcareNo, lResultSeq, "R", "EC", "R");

						// Case-insensitive S, F or T is kept in upper case; anything else becomes
						// "M", so "f" gives "F" and "X" gives "M".
						job.setChannelType(sChannelType
								.equalsIgnoreCase("S") ? "S" : sChannelType
								.equalsIgnoreCase("F") ? "F" : sChannelType
								.equalsIgnoreCase("T") ? "T" : "M");

						Util.updateResultSeqECRealIFAccept(con2, sSvcId, sSeq,
								lResultSeq);
						
						job.setName(sEcareNm);
						job.setUserId(sUserId);
						
						if(Config.useRejectFromDB()){
							// A missing RECV_REJECT becomes "N"; other values are upper-cased.
							job.setArg("_REJECT_FROM_DB", sRejectYn == null ? "N" : sRejectYn.toUpperCase());
						}

						job.setArg("_SVC_ID", String.valueOf(sSvcId));
						job.setArg("_SEQ", sSeq);
						job.setArg("_CHANNEL", sChannel);
						// An empty retry count defaults to "1".
						job.setArg("_RETRY_CNT", sRetryCnt.equals("") ? "1"
								: sRetryCnt);
						job.setArg("_RETMAIL_RECEIVER", sRetmailReceiver);
						job.setArg("_RECE_CON", sCampaignType);

						job.setAcceptInterFaceMode(true);

						// The date and time are refreshed here, so the send-result rows written
						// later carry the time the last job was built, not the poll start.
						m_dDate = new Date();
						sSendStartDt = DateUtil.dateToString("yyyyMMdd",
								m_dDate);
						sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);

						job.setOneMasSendMode(bOneMasSend);
						// The stored index is one less than SEND_SERVER, so "3" gives 2; a blank
						// value gives -1 - 1 = -2 with one-MAS mode off.
						job.setOneMas(iMasIndex - 1);

						jobMap.put(sSvcId, job);
					}

					// Every row, grouped or not, is marked "H" under its group's result sequence.
					Util.updateECRealIFAccept(con2, sSvcId, sSeq, lResultSeq,
							"H");
				} catch (Exception e) {
					logger.error("[ECRealIFAcceptScheduler create Job Error]",
							e);
					// A failed row is marked "O"; if it failed before a sequence was assigned,
					// lResultSeq is still 0.
					Util.updateECRealIFAccept(con2, sSvcId, sSeq, lResultSeq,
							"O");
				}

			}

			// Second phase: each grouped job gets its handler and templates and is handed to the
			// manager.
			Iterator<String> it = jobMap.keySet().iterator();

			String key = null;
			job = null;
			String[] sJobHandler = new String[2];
			List<TemplateDto> alJobTemplate = null;

			while (it.hasNext()) {
				job = null;
				key = (String) it.next();
				job = (Job) jobMap.get(key);

				try {

					sJobHandler = scheduleUtil.getHandler(con, Config
							.getDbServer(), Config.useGroovy(), job
							.getNo(), "EC");
					alJobTemplate = scheduleUtil.getTemplateList(con2, Config
							.getDbServer(), job.getNo(),
							"EC");

					// A missing handler or template list throws into the catch below, which marks
					// the accept row "O".
					if (sJobHandler[0] == null || alJobTemplate == null) {
						throw new Exception(
								"handler or template not exist (ecare_no="
										+ job.getNo() + ")");
					}

					job.setHandler(sJobHandler[0]);

					if (Config.useGroovy()) {
						job.setArg("_HANDLER_TYPE", sJobHandler[1]);
					}

					for (int i = 0; i < alJobTemplate.size(); i++) {
						TemplateDto tmplDto = new TemplateDto();
						tmplDto = (TemplateDto) alJobTemplate.get(i);

						// The "default" segment sets the main template; every other segment is
						// stored under its own name.
						if (tmplDto.getSeg().equals("default")) {
							job.setTemplate(tmplDto.getTemplate());
						} else {
							job.setSegTemplate(tmplDto.getSeg(), tmplDto
									.getTemplate());
						}
					}

					// Send mode "R" inserts a send-result row with the refreshed date and time;
					// any other mode updates the message row instead.
					if (job.getSendMode().equals("R")) {
						Util.insertIntoNVECARESENDRESULT(con2, job.getNo(), job
								.getResultSeq(), sSendStartDt, sSendStartTm);
					} else {
						Util.updateNVECAREMSGReal(con2, job.getNo());
					}

					m_mgr.addJob((Job) (jobMap.get(key)));
					logger.info("Accept Job add ..... : "
							+ ((Job) jobMap.get(key)).getTid());
				} catch (Exception e) {
					logger
							.error("Accept Job add fail..... : "
									+ ((Job) jobMap.get(key)).getTid(), e);
					// The failure mark uses the _SVC_ID and _SEQ args, which hold the first row of
					// the group.
					Util.updateECRealIFAccept(con2, job.getArg("_SVC_ID"), job.getArg("_SEQ"), job.getResultSeq(), "O");
				}

			}

		} catch (Exception e) {
			// A failure in the query or binding ends the whole pass; rows already marked keep
			// their marks.
			logger.error(" - ECRealIFAcceptScheduler error : " + e.getMessage(),
					e);
		} finally {
			// Each close runs in its own try, so one failure does not stop the remaining resources
			// from being released.
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignore) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception ignore) {
			}
			try {
				if (con != null)
					Connector.freeConnection(con);
			} catch (Exception ignore) {
			}
			try {
				if (con2 != null)
					Connector.freeConnection(con2);
			} catch (Exception ignore) {
			}

			// The map is local to this pass, so every pass starts with no groups.
			jobMap.clear();
			jobMap = null;

		}

	}
}
