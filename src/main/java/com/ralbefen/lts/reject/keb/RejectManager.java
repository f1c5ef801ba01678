/*
 * Keeps an in-memory copy of the email blacklist and of the reject flags for each service type,
 * loaded from the EMAIL_BLACKLIST and EMAIL_REJECT tables. The constructor creates the shared
 * static collections and starts a RevisionTimer, whose tick() wakes the run() loop by notifying
 * m_lock. run() first does a full load through workFirst(). On each later wake it checks whether
 * the time of day begins with the configured sync time. If so, it does a full load until one
 * succeeds, and incremental loads through work() after that. Each load locks a collection while
 * rebuilding it, and printRejectList() logs the resulting sizes.
 */
package com.ralbefen.lts.reject.keb;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.RevisionTimed;
import com.ralbefen.common.util.RevisionTimer;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.reject.Rejectable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * KEB 수신거부 관리(자체DB연동)
 *
 */
public class RejectManager implements RevisionTimed, Rejectable {
	static Logger logger = Logger.getLogger(RejectManager.class);
	/**
	 * Monitor shared by tick() and run(): tick() notifies it and run() waits on it, so each timer
	 * tick lets the loop check the clock again.
	 */
	public Object m_lock = null;
	/**
	 * Static, so every instance shares it and each construction replaces it; the load methods lock
	 * this list object while clearing and refilling it.
	 */
	public static ArrayList   m_alCRM_BLACKLIST = null;
	/**
	 * Maps each SERVICE_TYPE to a HashMap of RejectDTO entries, each stored as both key and value;
	 * the whole table is locked during each load.
	 */
	public static Hashtable   m_htCRM_REJECT = null;

	/**
	 * Stays true until workFirst() finishes without an exception, so after a failed full load the
	 * next scheduled run tries a full load again instead of an incremental one.
	 */
	private boolean m_bFirst = true;

	private String m_sStartTime = null;
	private String m_sCurrentTime = null;
	/**
	 * Lower bound for the incremental query; it moves forward only after a successful load, so the
	 * window of a failed run is covered again next time.
	 */
	private String m_sPreviousSyncTime = null;
	private String m_sBlackListRefreshTime = null;
	private String m_sRejectListRefreshTime = null;

	private static String m_sGetListQueyFromEMAIL_BLACKLIST = "SELECT CUSTOMER_EMAIL FROM EMAIL_BLACKLIST ";

	/**
	 * The ORDER BY groups rows by service type and customer, newest CREATE_DT first; the load
	 * loops rely on this to keep only the first row of each customer.
	 */
	private static String m_sGetListQueryFromEMAIL_REJECT = "SELECT SERVICE_TYPE, CUSTOMER_ID, REJECT_YN FROM EMAIL_REJECT ORDER BY  SERVICE_TYPE ASC, CUSTOMER_ID ASC, CREATE_DT DESC";
	private static String m_sGetAdditinoalListQueryFromEMAIL_REJECT = "SELECT SERVICE_TYPE, CUSTOMER_ID, REJECT_YN FROM EMAIL_REJECT WHERE LAST_MODIFIED_DT >= ? ORDER BY SERVICE_TYPE, CUSTOMER_ID, CREATE_DT DESC ";


	/**
	 * Seeds the current and previous sync times with the start time, creates a new lock and empty
	 * collections, then starts the timer that drives tick().
	 */
	public RejectManager() throws java.lang.Exception {
		logger.info(" - KEB RejectManager Start..");
		
		// Appends to a static query string, so the option text is added once per construction.
		if (Config.getDbServer().toUpperCase().equals("SYBASE")) m_sGetListQueyFromEMAIL_BLACKLIST+=Config.getSqlOption0();
		
		m_sStartTime = DateUtil.dateToString("yyyyMMddHHmmss",new Date());
		m_sCurrentTime = m_sStartTime;
		m_sPreviousSyncTime = m_sCurrentTime;

		m_lock = new Object();

		m_htCRM_REJECT = new Hashtable();
		m_alCRM_BLACKLIST = new ArrayList();

		(new RevisionTimer(this, 60)).start();
	}

	/**
	 * A notify sent while run() is loading rather than waiting is lost, which only delays the time
	 * check to the next tick.
	 */
	public void tick(RevisionTimer t) {
		try {
			m_sCurrentTime = DateUtil.dateToString("yyyyMMddHHmmss",new Date());
			
			synchronized(m_lock) {
				m_lock.notify();
			}
			
		} catch (java.lang.Exception e) {};
	}

	private String m_sCurrentHHmm = null;
	private String m_sPreviousHHmm = null;

	public void run() {

		try {
			// Initial full load outside the schedule; workFirst() already logs its own exceptions,
			// so the loop starts either way.
			workFirst();
		} catch (java.lang.Exception e) {};

		this.printRejectList();
		
		while (true) {
			try  {
				synchronized(m_lock) {
					m_lock.wait();
				}

				m_sCurrentTime = DateUtil.dateToString("yyyyMMddHHmmss",new Date());
				// Drops the yyyyMMdd part and leaves HHmmss; with a sync time of "0315", a wake at
				// "031542" matches and one at "031601" does not, so every wake within that minute
				// matches.
				m_sCurrentHHmm = m_sCurrentTime.substring(8);

				if (!m_sCurrentHHmm.startsWith(Config.getRejectSyncTime())) continue;
				logger.info(m_sCurrentTime+" "+Config.getRejectSyncTime()+"... RejectManager work..."); 

				if (m_bFirst) {
					workFirst();
				} else {
					work();
				}

				m_sPreviousHHmm = m_sCurrentHHmm;
				this.printRejectList();
			} catch (java.lang.Exception ex) {
				logger.error(ex.toString(), ex);
			}
		}
	}

	public void workFirst() {
		logger.info(" - RejectManager work all load........");

		iConnection					con1 = null;
		iPreparedStatement			pstmt1 = null;
		iResultSet					rs1 = null;

		try {
			con1 = Connector.getConnection();

			// Clears before querying, so if the query fails the blacklist stays empty until the
			// next load.
			synchronized(m_alCRM_BLACKLIST) {
				m_alCRM_BLACKLIST.clear();
				pstmt1 = con1.prepareStatement(m_sGetListQueyFromEMAIL_BLACKLIST);
				rs1 = pstmt1.executeQuery();

				while(rs1.next()) {
					m_alCRM_BLACKLIST.add(rs1.getString(1));
				}

				try {rs1.close();} catch (java.lang.Exception e) {} finally {rs1 = null;}
				try {pstmt1.close();} catch (java.lang.Exception e) {} finally{pstmt1 = null;}
			}

			synchronized(m_htCRM_REJECT) {
				m_htCRM_REJECT.clear();

				String sCurrServiceType = "";
				String sPrevServiceType = "";
				String sCurrentId = null;
				String sPreviousId = "";

				HashMap _hCRM_REJECT = null;
				pstmt1 = con1.prepareStatement(m_sGetListQueryFromEMAIL_REJECT);
				rs1 = pstmt1.executeQuery();

				// Rows arrive sorted, so a new service type starts a new inner map and resets the
				// previous id. A repeated customer id within the same service is skipped, so for
				// rows A/N (newest) then A/Y only N is stored.
				while(rs1.next()) {
					sCurrServiceType 	= rs1.getString(1);
					sCurrentId	= rs1.getString(2); // CUSTOMER_ID

					// _hCRMREJECT 에 추가
					if (!sCurrServiceType.equals(sPrevServiceType)) {
						_hCRM_REJECT= null;
						_hCRM_REJECT = new HashMap();
						m_htCRM_REJECT.put(sCurrServiceType, _hCRM_REJECT);
						sPreviousId = "";
					}

					if (!sCurrentId.equals(sPreviousId)) {
						String tmpId  	= rs1.getString(2);
						String tmpRejectYn = rs1.getString(3);
						RejectDTO dto = new RejectDTO(tmpId, tmpRejectYn);
						_hCRM_REJECT.put(dto,dto);
						dto = null;
						tmpId = null;
						tmpRejectYn = null;
					}

					sPreviousId	= sCurrentId;
					sPrevServiceType = sCurrServiceType;
				}

				try {rs1.close();} catch (java.lang.Exception e) {} finally {rs1 = null;}
				try {pstmt1.close();} catch (java.lang.Exception e) {} finally{pstmt1 = null;}

			}

			logger.info(" - RejectManager work END ........");
			// Marks this load as the start of the next incremental window and switches run() to
			// work().
			m_sPreviousSyncTime = m_sCurrentTime;
			m_bFirst = false;
		} catch (java.lang.Exception ex) {
			logger.error(ex.toString(), ex);
		} finally {

			// The in-block closes set these fields to null, so on a normal path these calls throw
			// and the exception is swallowed; only the connection release then has an effect.
			try {rs1.close();} catch (Exception e) {};
			try {pstmt1.close();} catch(Exception e) {};
			try {if (con1 != null) Connector.freeConnection(con1);} catch (java.lang.Exception e) {};

			rs1 = null;
			pstmt1 = null;
		}
	}

	public void work() {

		logger.info(" - RejectManager work........");

		iConnection					con1 = null;
		iPreparedStatement			pstmt1 = null;
		iResultSet					rs1 = null;

		try {
			con1 = Connector.getConnection();

			synchronized(m_alCRM_BLACKLIST) {
				// Queries before clearing, so unlike workFirst() a failed query keeps the previous
				// blacklist.
				pstmt1 = con1.prepareStatement(m_sGetListQueyFromEMAIL_BLACKLIST);
				rs1 = pstmt1.executeQuery();
				m_alCRM_BLACKLIST.clear();
				while(rs1.next()) {
					m_alCRM_BLACKLIST.add(rs1.getString(1));
				}

				try {rs1.close();} catch (java.lang.Exception e) {} finally {rs1 = null;}
				try {pstmt1.close();} catch (java.lang.Exception e) {} finally{pstmt1 = null;}
			}

			synchronized(m_htCRM_REJECT) {

				String sCurrServiceType = "";
				String sPrevServiceType = "";
				String sCurrentId = null;
				String sPreviousId = "";

				HashMap _hCRM_REJECT = null;
				// 마지막 동기화 이후 변경된 레코드
				pstmt1 = con1.prepareStatement(m_sGetAdditinoalListQueryFromEMAIL_REJECT);
				// Binds the last sync time as a yyyyMMddHHmmss string; because of >=, a row
				// stamped at exactly that time is read again on the next run.
				pstmt1.setString(1, m_sPreviousSyncTime);

				rs1 = pstmt1.executeQuery();

				while(rs1.next()) {
					sCurrServiceType 	= rs1.getString(1);
					sCurrentId	= rs1.getString(2); // CUSTOMER_ID

					// _hCRMREJECT 에 추가
					if (!sCurrServiceType.equals(sPrevServiceType)) {
						_hCRM_REJECT= null;
						// Reuses the existing inner map for a known service type, so only changed
						// customers are written; whether an older entry is replaced depends on how
						// RejectDTO defines equality.
						_hCRM_REJECT = m_htCRM_REJECT.containsKey(sCurrServiceType) ? (HashMap)m_htCRM_REJECT.get(sCurrServiceType) : new HashMap();
						m_htCRM_REJECT.put(sCurrServiceType, _hCRM_REJECT);
						sPreviousId = "";
					}

					if (!sCurrentId.equals(sPreviousId)) {
						String tmpId  	= rs1.getString(2);
						String tmpRejectYn = rs1.getString(3);
						RejectDTO dto = new RejectDTO(tmpId, tmpRejectYn);
						_hCRM_REJECT.put(dto,dto);
						dto = null;
						tmpId = null;
						tmpRejectYn = null;
					}

					sPreviousId	= sCurrentId;
					sPrevServiceType = sCurrServiceType;
				}

				try {rs1.close();} catch (java.lang.Exception e) {} finally {rs1 = null;}
				try {pstmt1.close();} catch (java.lang.Exception e) {} finally{pstmt1 = null;}
			}
			// Reached only when the load did not throw; m_sCurrentTime here is the value set in
			// run() or by a later tick().
			m_sPreviousSyncTime = m_sCurrentTime;
		} catch (java.lang.Exception ex) {
			logger.error(ex.toString(), ex);
		} finally {

			try {rs1.close();} catch (Exception e) {};
			try {pstmt1.close();} catch(Exception e) {};
			try {if (con1 != null) Connector.freeConnection(con1);} catch (java.lang.Exception e) {};

			rs1 = null;
			pstmt1 = null;
		}
	}

	/**
	 * Logs only sizes, the blacklist count and the entry count for each service type, and reads
	 * the static fields without locking.
	 */
	public void printRejectList() {
		ArrayList _al = null;
		Hashtable _ht = null;

		_al = m_alCRM_BLACKLIST;
		_ht = m_htCRM_REJECT;
		
		StringBuffer sb = new StringBuffer();

		sb.append("[printRejectList]\n");
		if (_al != null) {
			sb.append("m_alCRM_BLACKLIST\n");
			int t = _al.size();
			sb.append(" total size :").append(_al.size()).append("\n");
		}

		if (_ht != null) {
			sb.append("m_htCRM_REJECT\n");
			Set s = _ht.keySet();
			Iterator i = s.iterator();

			while (i.hasNext()) {
				Object key = i.next();
				sb.append("[").append(key).append("]");
				HashMap temp = (HashMap)_ht.get(key);
				int t = temp.size();
				sb.append(" total size :").append(temp.size()).append("\n");
			}
		}

		logger.info(sb.toString());
		sb.setLength(0);
		sb = null;
	}

	/**
	 * Always returns null and changes no state.
	 */
	public String reset(){return null;}
}
