/*
 * Keeps an in-memory copy of an email blacklist and of per-service-type email reject lists in step
 * with the database. The constructor creates the shared static collections and starts a
 * RevisionTimer whose tick stamps the current minute and notifies m_lock, waking the loop in run.
 * run does a full load through workFirst, then, on each wake-up, repeats the full load until one
 * succeeds. After that, work reloads the whole blacklist and applies reject rows added or released
 * since the previous sync date. Both loaders hold each collection's own monitor while rewriting
 * it.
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <!-- begin-user-doc -->
 * 메모리싱크를 맞추기위한 쓰레드로 최초에 블랙리스트와 리젝트리스트를 모두 로딩한 뒤,
 * 타이머 주기마다 블랙리스트를 다시 읽고 이전 싱크시점 이후에 추가되거나 해제된 리젝트 자료를 반영한다.
 * 
 * <!-- end-user-doc -->
 *
 * @see Rejectable
 */
public class RejectManager_1212 implements RevisionTimed, Rejectable {
	static Logger logger = Logger.getLogger(RejectManager_1212.class);

	/**
	 * 블락킹되는 작업단위의 객체
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	public Object m_lock = null;
	/**
	 * 이메일 블랙리스트
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	public static ArrayList m_alCRM_BLACKLIST = null;
	/**
	 * 서비스유형별 이메일 리젝트리스트
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	public static Hashtable m_htCRM_REJECT = null;
	/**
	 * Stays true until workFirst finishes both queries without an exception, and run uses it to
	 * choose between a full and an incremental load.
	 */
	private boolean m_bFirst = true;
	private String m_sStartTime = null;
	private String m_sCurrentTime = null;
	/**
	 * A yyyyMMddHHmm stamp of which work binds only the first eight characters (yyyyMMdd), so each
	 * incremental pass re-reads every row created since the start of the previous sync's day.
	 */
	private String m_sPreviousSyncTime = null;
	private String m_sBlackListRefreshTime = null;
	private String m_sRejectListRefreshTime = null;

	/**
	 * 이메일블랙리스트 조회용 쿼리
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	private static String m_sGetListQueyFromEMAIL_BLACKLIST = "SELECT CUSTOMER_EMAIL FROM EMAIL_BLACKLIST ";
	/**
	 * 매개변수가 없는 이메일 리젝트 조회용 쿼리
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	private static String m_sGetListQueryFromEMAIL_REJECT = "SELECT SERVICE_TYPE, CUSTOMER_EMAIL FROM EMAIL_REJECT WHERE REJECT_YN='Y' ORDER BY SERVICE_TYPE, CREATE_DT DESC";
	/**
	 * 매개변수가 있는 이메일 리젝트 조회용 쿼리
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	private static String m_sGetAdditinoalListQueryFromEMAIL_REJECT = "SELECT SERVICE_TYPE, CUSTOMER_EMAIL FROM EMAIL_REJECT WHERE CREATE_DT >= ? AND REJECT_YN='Y' ORDER BY SERVICE_TYPE ";
	/**
	 * 삭제대상 이메일 리젝트 조회용 쿼리
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	private static String m_sGetDeleteListQueryFromEMAIL_REJECT = "SELECT SERVICE_TYPE, CUSTOMER_EMAIL FROM EMAIL_REJECT WHERE CREATE_DT >= ? AND REJECT_YN='N' ORDER BY SERVICE_TYPE ";
	/**
	 * 리젝트매니저를 초기화하고 타이머를 시작한다.
	 * @exception Exception 초기화작업 중 에러가 발생할경우
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	public RejectManager_1212() throws Exception {
		super();
		logger.info(" - Acme RejectManager Start..");
		// 쿼리 처리 부분
		if (Config.getDbServer().toUpperCase().equals("SYBASE")) {
			m_sGetListQueyFromEMAIL_BLACKLIST += Config.getSqlOption0();
		}
		
		m_sStartTime = DateUtil.dateToString("yyyyMMddHHmm", new Date());
		m_sCurrentTime = m_sStartTime;
		// Starting the previous sync time equal to the start time gives work a valid
		// twelve-character stamp to cut even before any pass has completed.
		m_sPreviousSyncTime = m_sCurrentTime;
		m_lock = new Object();
		// The collections exist before the timer starts, so the first tick and run always find
		// non-null monitors.
		m_htCRM_REJECT = new Hashtable();
		m_alCRM_BLACKLIST = new ArrayList();
		// The timer calls tick on this object, and the argument 60 sets its interval.
		new RevisionTimer(this, 60).start();
	}
	
	/**
	 * 타이머 주기마다 현재시각을 갱신하고 작업 쓰레드를 깨운다.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param timer 타이머객체
	 */
	public void tick(RevisionTimer timer) {
		try {
			// run copies this value into m_sPreviousSyncTime after the next pass, so it marks the
			// minute of the wake-up, not the end of the work.
			m_sCurrentTime = DateUtil.dateToString("yyyyMMddHHmm", new Date());
			synchronized (m_lock) {
				// notify wakes at most one waiter; if run is still busy with a pass and not
				// waiting, this signal is lost and that tick is skipped.
				m_lock.notify();
			}
		} catch (Exception ex) {
		}
	}
	
	private String m_sCurrentHHmm = null;
	private String m_sPreviousHHmm = null;
	
	/**
	 * 쓰레드 수행부분
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	public void run() {
		m_sCurrentTime = DateUtil.dateToString("yyyyMMddHHmm", new Date());
		m_sCurrentHHmm = m_sCurrentTime.substring(8);
		try {
			// The first full load runs at once, before any tick; workFirst catches its own errors
			// and leaves m_bFirst true, so a failure here is retried on the next wake-up.
			workFirst();
		} catch (Exception ex) {
		}
		printRejectList();
		while (true) {
			try {
				synchronized (m_lock) {
					m_lock.wait();
				}
				logger.info("... RejectManager work...");
				if (m_bFirst) {
					workFirst();
				} else {
					work();
				}
				// Because workFirst and work catch their own exceptions, the sync time advances
				// even after a failed pass, and the next incremental window starts from this
				// minute.
				m_sPreviousSyncTime = m_sCurrentTime;
				m_sPreviousHHmm = m_sCurrentHHmm;
				printRejectList();
			} catch (Exception ex) {
				logger.error(ex.toString(), ex);
			}
		}
	}
	
	/**
	 * 최초 메모리로딩
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	public void workFirst() {
		logger.info(" - RejectManager work all load........");
		iConnection con = null;
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			con = Connector.getConnection();
			// Clearing and refilling under the list's monitor means code synchronizing on the same
			// list never sees it half loaded.
			synchronized (m_alCRM_BLACKLIST) {
				m_alCRM_BLACKLIST.clear();
				pstmt = con.prepareStatement(m_sGetListQueyFromEMAIL_BLACKLIST);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					m_alCRM_BLACKLIST.add(rs.getString(1));
				}
				try {
					rs.close();
				} catch (Exception ex) {
				}
				rs = null;
				try {
					pstmt.close();
				} catch (Exception ex) {
				}
				pstmt = null;
			}
			ArrayList _alCRM_REJECT = null;
			String sPrevServiceType = "";
			String sCurrServiceType = "";
			synchronized (m_htCRM_REJECT) {
				m_htCRM_REJECT.clear();
				pstmt = con.prepareStatement(m_sGetListQueryFromEMAIL_REJECT);
				rs = pstmt.executeQuery();
				// Rows arrive sorted by SERVICE_TYPE, so a new list is put only when the type
				// changes; rows (A,x),(A,y),(B,z) give {A:[x, y], B:[z]}, and repeated emails are
				// kept.
				while (rs.next()) {
					sCurrServiceType = rs.getString(1);
					if (sCurrServiceType.equals(sPrevServiceType) == false) {
						_alCRM_REJECT = null;
						_alCRM_REJECT = new ArrayList();
						m_htCRM_REJECT.put(sCurrServiceType, _alCRM_REJECT);
					}
					logger.info("[Reject][SERVICE_TYPE:EMAIL] " + sCurrServiceType + ":" + rs.getString(2));
					_alCRM_REJECT.add(rs.getString(2));
					sPrevServiceType = sCurrServiceType;
				}
				try {
					rs.close();
				} catch (Exception ex) {
				}
				rs = null;
				try {
					pstmt.close();
				} catch (Exception ex) {
				}
				pstmt = null;
			}
			// Reached only when both queries succeed, which is what switches run over to
			// incremental work.
			m_sPreviousSyncTime = m_sCurrentTime;
			m_bFirst = false;
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception ex) {
			}
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception ex) {
			}
			try {
				if (con != null) {
					// The connection goes back to Connector on every path, including after an
					// exception.
					Connector.freeConnection(con);
				}
			} catch (Exception ex) {
			}
			rs = null;
			pstmt = null;
		}
	}
	
	/**
	 * 쓰레드작업에 의한 메모리 로딩
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	public void work() {
		logger.info(" - RejectManager work........");
		iConnection con = null;
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			con = Connector.getConnection();
			
			synchronized (m_alCRM_BLACKLIST) {
				// Only the reject table is loaded incrementally; the blacklist is always rebuilt
				// in full.
				m_alCRM_BLACKLIST.clear();
				pstmt = con.prepareStatement(m_sGetListQueyFromEMAIL_BLACKLIST);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					m_alCRM_BLACKLIST.add(rs.getString(1));
				}
				try {
					rs.close();
				} catch (Exception ex) {
				}
				rs = null;
				try {
					pstmt.close();
				} catch (Exception ex) {
				}
				pstmt = null;
			}
			ArrayList _alCRM_REJECT = null;
			String sPrevServiceType = "";
			String sCurrServiceType = "";
			String temp;
			synchronized(m_htCRM_REJECT) {
				pstmt = con.prepareStatement(m_sGetAdditinoalListQueryFromEMAIL_REJECT);
				pstmt.setString(1, m_sPreviousSyncTime.substring(0, 8));
				rs = pstmt.executeQuery();
				while (rs.next()) {
					sCurrServiceType = rs.getString(1);
					if (sCurrServiceType.equals(sPrevServiceType) == false) {
						_alCRM_REJECT = null;
						// An existing list for the type is reused and extended; a type first seen
						// in this window gets a new list.
						_alCRM_REJECT = (ArrayList)m_htCRM_REJECT.get(sCurrServiceType);
						if (_alCRM_REJECT == null) {
							_alCRM_REJECT = new ArrayList();
							m_htCRM_REJECT.put(sCurrServiceType, _alCRM_REJECT);
						}
						logger.info("[Reject][add][SERVICE_TYPE] " + sCurrServiceType);
					}
					temp = rs.getString(2);
					// Since the date bound re-reads the same day's rows on every pass, this check
					// keeps an email that is already present from being added again.
					if (!_alCRM_REJECT.contains(temp)) {
						logger.info("[Reject][add][SERVICE_TYPE:EMAIL] " + sCurrServiceType + ":" + rs.getString(2));
						_alCRM_REJECT.add(temp);
					}
					sPrevServiceType = sCurrServiceType;
				}
				try {
					rs.close();
				} catch (Exception ex) {
				}
				rs = null;
				try {
					pstmt.close();
				} catch (Exception ex) {
				}
				pstmt = null;
			}
			
			// 삭제명단을 읽는다.
			synchronized(m_htCRM_REJECT) {
				// Grouping state is reset so the first deletion row always triggers a fresh lookup
				// of its type.
				_alCRM_REJECT = null;
				sPrevServiceType = "";
				sCurrServiceType = "";
				pstmt = con.prepareStatement(m_sGetDeleteListQueryFromEMAIL_REJECT);
				pstmt.setString(1, m_sPreviousSyncTime.substring(0, 8));
				rs = pstmt.executeQuery();
				while (rs.next()) {
					sCurrServiceType = rs.getString(1);
					if (sCurrServiceType.equals(sPrevServiceType) == false) {
						_alCRM_REJECT = null;
						try {
							_alCRM_REJECT = (ArrayList)m_htCRM_REJECT.get(sCurrServiceType);
						} catch (NullPointerException npe) {
							continue;
						}
						// 적재되지 않은 서비스유형은 건너뛴다.
						if (_alCRM_REJECT == null) {
							continue;
						}
						logger.info("[Reject][add][SERVICE_TYPE] " + sCurrServiceType);
					}
					logger.info("[Reject][del][SERVICE_TYPE:EMAIL] " + sCurrServiceType + ":" + rs.getString(2));
					// ArrayList.remove drops only the first matching entry; because additions ran
					// first, an email with both a Y row and an N row in the window ends up
					// removed.
					_alCRM_REJECT.remove(rs.getString(2));
					sPrevServiceType = sCurrServiceType;
				}
				try {
					rs.close();
				} catch (Exception ex) {
				}
				rs = null;
				try {
					pstmt.close();
				} catch (Exception ex) {
				}
				pstmt = null;
			}
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception ex) {
			}
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception ex) {
			}
			try {
				if (con != null) {
					Connector.freeConnection(con);
				}
			} catch (Exception ex) {
			}
			rs = null;
			pstmt = null;
		}
	}
	
	/**
	 * 메모리에 적재한 정보셋을 찍는다.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
	public void printRejectList() {
		// Local references are taken once, so the dump reflects whichever collections the static
		// fields held at this moment.
		ArrayList blackList = m_alCRM_BLACKLIST;
		Hashtable rejectMap = m_htCRM_REJECT;
		StringBuffer sb = new StringBuffer();
		sb.append("[printRejectList]\n");
		if (blackList != null) {
			sb.append("m_alCRM_BLACKLIST\n");
			for (int cnt = 0; cnt < blackList.size(); cnt++) {
				sb.append(blackList.get(cnt)).append("\n");
			}
		}
		if (rejectMap != null) {
			sb.append("m_htCRM_REJECT\n");
			Set keySet = rejectMap.keySet();
			Iterator it = keySet.iterator();
			Object key;
			for (; it.hasNext(); ) {
				key = it.next();
				sb.append("[").append(key).append("]");
				// Each list is printed through its own toString, for example a line [A][x, y].
				sb.append(rejectMap.get(key)).append("\n");
			}
		}
		logger.info(sb.toString());
		sb.setLength(0);
		sb = null;
	}
	
	/**
	 * 별도의 리셋작업은 하지 않는다.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */			
	public String reset() {
		// No reset work is done: the method changes no state and returns null.
		return null;
	}
}
