/*
 * Reloads the full list of rejected emails into the static m_alNVREJECT each time a RevisionTimer
 * tick wakes the run loop. The source table is XVREJECT when the package type is ICC and NVREJECT
 * otherwise. Each email is trimmed, and the list is replaced only after all rows have been read.
 */
package com.ralbefen.lts.reject.ibk;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.util.RevisionTimed;
import com.ralbefen.common.util.RevisionTimer;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.reject.Rejectable;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class RejectManager extends Thread implements RevisionTimed, Rejectable {

	static Logger logger = Logger.getLogger(RejectManager.class);	
	public Object	m_lock = null;

	public static ArrayList m_alNVREJECT = null;
    public static ArrayList m_alNVECAREREJECT = null;
    
    public static Hashtable m_htNVECAREREJECT = null;
    
    private static String m_strRejectQuery = "SELECT CUSTOMER_EMAIL FROM NVREJECT";	

	public RejectManager() throws Exception {
		m_lock = new Object();
        m_htNVECAREREJECT = new Hashtable<String, String>();
		m_alNVREJECT = new ArrayList<String>();
		m_alNVECAREREJECT = new ArrayList<String>();
		new RevisionTimer(this, 60).start();
	}

	public void tick(RevisionTimer t) {
		try {
			// A tick that comes while work is running wakes nothing, because no thread is waiting
			// on the lock.
			synchronized(m_lock) {
				m_lock.notify();
			}
		} catch (Exception e) { }
	}

	private boolean m_bWork = false;
	
	public void run() {
	    while (true) {
		    try {
	            synchronized (m_lock) {
	                m_lock.wait();
	            }
			// Skips the pass if a previous one is still marked as working.
			if (!m_bWork) {
				m_bWork = true;
				logger.info(Config.getSiteName() + " - RejectManager work........");
				work();
				m_bWork = false;
			}
		} catch (Exception ex) {
	    	logger.error(ex.toString(),ex);
	    } 
		} 
	}

	public void work() {
		iConnection con = null;
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
			
			try {
				con = Connector.getConnection();

				// The table is chosen again on every pass, so if Config reports a different
				// package type, the next pass reads the other table.
				if(Config.getPackageType().equalsIgnoreCase("ICC"))
					m_strRejectQuery = "SELECT CUSTOMER_EMAIL FROM XVREJECT";
				else
					m_strRejectQuery = "SELECT CUSTOMER_EMAIL FROM NVREJECT";

				// Rows are collected in a local list first, so a failure while reading leaves the
				// previous contents of m_alNVREJECT in place.
				ArrayList<String> alReject = new ArrayList<String>();
				pstmt = con.prepareStatement(m_strRejectQuery);

				rs = pstmt.executeQuery();
					
				while (rs.next()) {
					// A null email makes trim throw; the error is logged and the old list is kept.
					alReject.add(rs.getString(1).trim());
				}				
				m_alNVREJECT.clear();
				m_alNVREJECT.addAll(alReject);
				
			} catch (Exception ex) {
				logger.error(ex.toString(),ex);
			} finally {
				try {
					if (rs != null) { 
						rs.close();
						rs = null; 
					}
				} catch (Exception ex) {}
				
				try {
					if (pstmt != null) { 
						pstmt.close();
						pstmt = null; 
					}
				} catch (Exception ex) {}
				
				// The connection is freed even when the query failed, and close errors are
				// ignored.
				try { if(con != null) Connector.freeConnection(con); } catch (Exception ex) {}
			}
	}
	
	public String reset()
	{
		return null;
	}
	
}
