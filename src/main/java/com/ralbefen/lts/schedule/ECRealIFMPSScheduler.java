/*
 * Polls on a fixed interval for unsent real-time info rows joined with their argument rows, and
 * turns them into jobs for the job manager. Each result row carries one argument name and value;
 * rows sharing a SEQ are gathered onto one Job keyed by SEQ and built with the AID of its first
 * row. Each collected job then gets a send-result row or message update, passes through
 * JobIntercepter, has its single-MAS setting read from the message table, and is added to the
 * manager; its SEQ is marked "W" on success or "O" on failure.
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
import com.ralbefen.lts.util.JobIntercepter;
import com.ralbefen.lts.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class ECRealIFMPSScheduler extends AbstractScheduler {
	static Logger logger = Logger.getLogger(ECRealIFMPSScheduler.class);

	/**
	 * Built once by the constructor; it takes no parameters.
	 */
	private String m_sInspectQuery;

	private Date m_dDate;

	public ECRealIFMPSScheduler(JobManager mgr) throws Exception {
		super.setName("ECRealIFMPSScheduler");
		this.m_mgr = mgr;

		String sDbServer = Config.getDbServer();
		if (sDbServer.equals("ORACLE")
				|| sDbServer.equals("MSSQL")
				|| sDbServer.equals("DB2")
				|| sDbServer.equals("SYBASE")
				|| sDbServer.equals("INFORMIX")) {
			m_sDbServer = sDbServer;
		} else {
			throw new Exception("invalid db.server '" + sDbServer + "'");
		}

		m_sInspectQuery = getInspectQuery();

	}

	public String getInspectQuery() {
		StringBuffer sbQuery = new StringBuffer();
		// After the constructor's check this condition holds for every accepted database, so the
		// select is always built.
		if (m_sDbServer.equals("ORACLE")
				|| m_sDbServer.equals("MSSQL")
				|| m_sDbServer.equals("DB2")
				|| m_sDbServer.equals("SYBASE")
				|| m_sDbServer.equals("INFORMIX")) {

			// Only rows with SEND_YN still null are read, ordered by input date and time, then SEQ
			// and AID.
			sbQuery
					.append(
							" SELECT I.SEQ, I.AID, A.ARG_NM, A.ARG_VALUE FROM NVREALTIMEINFO I, NVREALTIMEARGS A ")
					.append(" WHERE ").append(" I.SEQ = A.SEQ ").append(
							" AND I.SEND_YN IS NULL ORDER BY I.INPUT_DT, I.INPUT_TM, I.SEQ, I.AID ");
		}

		if (m_sDbServer.equals("SYBASE")) {
			sbQuery.append(Config.getSqlOption0());
		}

		return sbQuery.toString();
	}

	public void run() {

		logger.info(" ** ECRealIFMPSScheduler start.....");

		while (true) {
			try {
				// Sleeps one configured term in seconds before each pass; the loop ends after a
				// pass when neither active mode nor a started standby scheduler applies.
				Thread.sleep(Config.getRealtimeSchedulingTerm()*1000);
			} catch (Exception e) {
				logger.error(" - ECRealIFMPSScheduler sleep error..");
			}
			m_dDate = new Date();
			inspect();
			if ((!com.ralbefen.lts.Config.isActiveMode())
					&& (!com.ralbefen.lts.Config.getStandbySchedulerStarted())) {
				break;
			}

		}

		logger.info(" - ECRealIFMPSScheduler Stop...");
	}

	protected void inspect() {

		logger.info(" ** ECRealIFMPSScheduler working... "
				+ DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));

		iConnection con = null;
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		String sSendStartDt = null;
		String sSendStartTm = null;
		Map<String, Job> jobMap = null;

		sSendStartDt = DateUtil.dateToString("yyyyMMdd", m_dDate);
		sSendStartTm = DateUtil.dateToString("HHmmss", m_dDate);

		try {
			con = Connector.getConnection();
		} catch (Exception exception) {
			logger.error(" - ECRealIFMPSScheduler error : "
					+ exception.getMessage(), exception);
		}

		// A failed getConnection is only logged above; this null check is what ends the pass.
		if (con == null) {
			logger.error(" - ECRealIFMPSScheduler error : connection is null....");
			return;
		}
		try {
			pstmt = con.prepareStatement(m_sInspectQuery);
			rs = pstmt.executeQuery();
			{
				jobMap = new HashMap<String, Job>();

				while (rs.next()) {
					Job job = null;
					String sSeq = rs.getString("SEQ");
					int sAid = rs.getInt("AID");
					String sKey = null;
					String sValue = null;
					try {
						// The first row of a SEQ creates the job with a new result sequence; later
						// rows of that SEQ only add arguments to it.
						if (jobMap.containsKey(sSeq)) {
							job = (Job) jobMap.get(sSeq);
						} else {
							job = new Job(sAid, Util.getResultSeq(), "N", "EC",
									"R");
						}

						sKey = rs.getString("ARG_NM");
						sValue = rs.getString("ARG_VALUE");

						job.setArg(sKey, sValue);

						jobMap.put(sSeq, job);
					} catch (Exception e) {
						logger
								.error("[create Job Error]",
										e);
						// A failing argument row marks its SEQ and AID with "O".
						Util.updateECRealIFMPS(con, sSeq, sAid, "O");
					}
				}

				Iterator<String> iterator = jobMap.keySet().iterator();
				while (iterator.hasNext()) {
					boolean bOneMasSend = false;
					int iMasIndex = -1;
					String sMasIndex = null;

					String key = iterator.next();
					Job job = (Job) jobMap.get(key);
					try {

						logger.info("job Intercepter -> " + job.getNo());
						// 결과테이블 만들기.
						if (job.getSendMode().equals("R")) {
							Util.insertIntoNVECARESENDRESULT(con, job.getNo(),
									job.getResultSeq(), sSendStartDt,
									sSendStartTm);
						} else {
							Util.updateNVECAREMSGReal(con, job.getNo());
						}
						// The intercepted job replaces the original, and its number drives the
						// SEND_SERVER lookup below.
						job = JobIntercepter.progressJob(job);

						sMasIndex = getSendServer(con, job.getNo());
						// Empty or unparsable SEND_SERVER leaves single-MAS mode off; a value of
						// "2" sets index 1, and none sets -2.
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
						job.setOneMasSendMode(bOneMasSend);
						job.setOneMas(iMasIndex - 1);
						m_mgr.addJob(job);

						// 성공 처리.
						Util.updateECRealIFMPS(con, key, job.getNo(), "W");

					} catch (Exception e) {
						logger.error(" - ECRealIFMPSScheduler error : "
								+ e.getMessage(), e);
						// Any failure for this job marks its SEQ "O" with the job's number; the
						// remaining jobs still run.
						Util.updateECRealIFMPS(con, key, job.getNo(), "O");
					}

				}

			}

		} catch (Exception exception) {
			logger.error(" - ECRealIFMPSScheduler error : "
					+ exception.getMessage(), exception);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignored) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception ignored) {
			}
			try {
				if (con != null)
					Connector.freeConnection(con);
			} catch (Exception ignored) {
			}

			if (jobMap != null)
				jobMap.clear();
			jobMap = null;

		}

	}

	/**
	 * Returns SEND_SERVER of the first message row matching the number, or null when none matches;
	 * query errors are rethrown to the caller, whose catch marks the job "O".
	 */
	private String getSendServer(iConnection con, int iNo) throws Exception {
		iStatement pstmt = null;
		iResultSet rs = null;
		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append(" SELECT SEND_SERVER FROM NVECAREMSG WHERE ECARE_NO = ")
				.append(iNo);
		try {
			pstmt = con.createStatement();
			rs = pstmt.executeQuery(sbQuery.toString());
			if (rs.next()) {
				return rs.getString(1);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}
		}

		return null;

	}

}
