/*
 * Keeps two in-memory reject lists loaded from the database: the emails in NVREJECT, and a map
 * from email to ECARE_NO built from NVECAREREJECT, both held in static Hashtables that other code
 * can read. The constructor starts a RevisionTimer whose tick records the current yyyyMMddHHmm
 * stamp and wakes the run loop through m_lock. The first pass of run clears and fully loads both
 * tables. Later passes run only at the configured sync minutes and add rows stamped since the last
 * successful sync. Each loader locks its table while filling it.
 */
package com.ralbefen.lts.reject;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.RevisionTimed;
import com.ralbefen.common.util.RevisionTimer;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;

import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class RejectManager extends Thread implements RevisionTimed, Rejectable {
	
    static Logger logger = Logger.getLogger(RejectManager.class);	
    /**
     * Monitor shared by tick and run: tick calls notify and run waits on it, so a tick that
     * arrives while run is busy wakes nothing.
     */
    public Object	m_lock = null;
    /**
     * Keys are rejected emails and values are always empty strings, so only membership carries
     * meaning; a duplicate email collapses into one key.
     */
    public static Hashtable<String, String> m_htNVREJECT = null;
    /**
     * Maps each rejected email to its ECARE_NO; a later row for the same email replaces the
     * earlier number.
     */
    public static Hashtable<String, String> m_htNVECAREREJECT = null;
    /**
     * True until the first pass; work checks it to choose full loads over incremental syncs.
     */
    private boolean m_bFirst = true;

    private String m_sStartTime = null;
    private String m_sCurrentTime = null;
    /**
     * Stamp in yyyyMMddHHmm form from which the next incremental sync reads; it moves forward only
     * after a sync that did not fail.
     */
    private String m_sPreviousSyncTime = null;
    
    private boolean m_bWork = false;
    /**
     * Set by work when any load throws, which keeps m_sPreviousSyncTime where it was so the next
     * sync rereads the same window.
     */
    private boolean m_bSyncFail = false;
    
	private static String m_sGetListQueyFromNVREJCT= "SELECT CUSTOMER_EMAIL FROM NVREJECT ";
    private static String m_sGetListQueyFromNVECAREREJCT= "SELECT CUSTOMER_EMAIL, ECARE_NO FROM NVECAREREJECT ";
    /**
     * Parameters are date, time, date: rows on the start date at or after the start time, or on
     * any later date. With a start stamp ending in 1230, a row on that day at 1229 is skipped and
     * one at 1230 is read.
     */
    private static String m_sSyncListQueyFromNVREJCT = "SELECT CUSTOMER_EMAIL FROM NVREJECT WHERE ((REJECT_DT = ? AND REJECT_TM >= ?) OR REJECT_DT > ?)  ";
    private static String m_sSyncListQueyFromNVECAREREJCT = "SELECT CUSTOMER_EMAIL, ECARE_NO FROM NVECAREREJECT WHERE ((REJECT_DT = ? AND REJECT_TM >= ?) OR REJECT_DT > ?) ";
    

	public RejectManager() throws Exception {
		this.setName("RejectManager");
        
		// On a Sybase server the configured option text is appended to all four static queries, so
		// every later query carries it.
		if(Config.getDbServer().toUpperCase().equals("SYBASE")) {
		    m_sGetListQueyFromNVREJCT += Config.getSqlOption0();
		    m_sGetListQueyFromNVECAREREJCT += Config.getSqlOption0();
		    m_sSyncListQueyFromNVREJCT += Config.getSqlOption0();
		    m_sSyncListQueyFromNVECAREREJCT += Config.getSqlOption0();
		}
		
		// All three stamps start at construction time, so the first sync window begins at that
		// minute.
		m_sStartTime = DateUtil.dateToString("yyyyMMddHHmm", new Date());
		m_sCurrentTime = m_sStartTime;
		m_sPreviousSyncTime = m_sCurrentTime;
		
		m_lock = new Object();
        m_htNVECAREREJECT = new Hashtable<String, String>();
        m_htNVREJECT = new Hashtable<String, String>();
		// Started last, so the lock and both tables exist before the first tick can call notify.
		new RevisionTimer(this, 60).start();
	}

	public void tick(RevisionTimer t) {
		try {
	        // Only the minute stamp is recorded here; run reads it after waking to decide whether
	        // this minute is a sync time.
	        m_sCurrentTime = DateUtil.dateToString("yyyyMMddHHmm", new Date());                
			synchronized(m_lock) {
				m_lock.notify();
			}
		} catch (Exception e) { }
	}

	public void run() {
	   
	    m_sCurrentTime = DateUtil.dateToString("yyyyMMddHHmm", new Date());	
	    
	    // The first pass loads everything at once without waiting for a tick or a sync time; work
	    // still sees m_bFirst as true, so it runs the full loads.
	    if(m_bFirst) {
            m_sPreviousSyncTime = m_sCurrentTime;
            m_bWork = true;
            work();
            m_bWork = false;
            m_bFirst = false;
	    }
	    
	    while(true) {
		    try {
	            synchronized (m_lock) {
	                m_lock.wait();
	            }
	            
	            if(!m_bWork) {
		            // substring(8) takes HHmm from the stamp, and the test is a plain substring
		            // search: a stamp ending in 0230 matches whenever the configured sync-time
		            // text contains 0230 anywhere.
		            if(Config.getRejectSyncTime().indexOf(m_sCurrentTime.substring(8)) > -1) {
    	                m_bWork = true;
					    work();
			            m_bWork = false;
			            // A failed sync leaves the old start in place, so rows missed this time
			            // are read on the next sync.
			            if(!m_bSyncFail) m_sPreviousSyncTime = m_sCurrentTime;
		            }
	            }
				
	    	} catch (Exception ex) {
	    	    // Errors are logged and the loop goes back to waiting for the next tick.
	    	    logger.error(ex.toString(), ex);
	    	} 
		} 
	}

	public void work() {
		logger.info(" - RejectManager work........");
		try {
		    // Cleared on each pass so an earlier failure does not keep blocking the sync window
		    // from advancing.
		    m_bSyncFail = false;
            if(m_bFirst) {
                // Cleared before the loads run, so even if they throw, later passes use
                // incremental sync.
                m_bFirst = false;
                setEMRejectFirst();
                setECRejectFirst();
            } else {
                // The EM sync runs before the EC sync; if it throws, the EC sync for this pass is
                // skipped.
                setEMRejectSink();
                setECRejectSink();
            }
		} catch( Exception e ){
		    m_bSyncFail = true;
		    logger.error(e.getMessage(), e);           
		}
	}
	
	private void setEMRejectSink() throws Exception {
		iConnection con = null;
		iPreparedStatement pstmt = null;
		iResultSet rs = null;

		// Obtained before the try, so a failed getConnection leaves nothing to free.
		con = Connector.getConnection();

		try {
		pstmt = con.prepareStatement(m_sSyncListQueyFromNVREJCT);
		
		logger.info(" - PreviousSync Date : "+ m_sPreviousSyncTime.substring(0, 8));
		logger.info(" - PreviousSync Time : "+ m_sPreviousSyncTime.substring(8));
		
		// Positions 1 and 3 both take the yyyyMMdd date and position 2 the HHmm time, matching the
		// query's placeholders.
		pstmt.setString( 1, m_sPreviousSyncTime.substring(0, 8));
		pstmt.setString( 2, m_sPreviousSyncTime.substring(8));
		pstmt.setString( 3, m_sPreviousSyncTime.substring(0, 8));
		
		rs = pstmt.executeQuery();
		
		// Rows are only added here; an email removed from the table stays in the set until a full
		// load through reset.
		synchronized (m_htNVREJECT) {			
			while (rs.next()) {
				// Hashtable rejects null keys, so a null email throws and the pass counts as
				// failed.
				m_htNVREJECT.put(rs.getString(1), "");
			}
		}
		} finally {
			
		// Each close is guarded on its own, so a close error neither hides the query's exception
		// nor stops the connection from being returned.
		try {
			if (rs != null)rs.close();
			rs = null;
		} catch (Exception ex) {
			rs = null;
		} finally {
			rs = null;
		}


		try {
			if (pstmt != null)pstmt.close();
			pstmt = null;
		} catch (Exception ex) {
			pstmt = null;
		} finally {
			pstmt = null;
		}

		try {
			if(con != null) Connector.freeConnection(con);
		} catch (Exception ex) {}
		}
	}
	
    private void setECRejectSink() throws Exception {
        iConnection con = null;
        iPreparedStatement pstmt = null;
        iResultSet rs = null;

        con = Connector.getConnection();

        try {
        pstmt = con.prepareStatement(m_sSyncListQueyFromNVECAREREJCT);
        
        logger.info(" - PreviousSync Date : "+ m_sPreviousSyncTime.substring(0, 8));
        logger.info(" - PreviousSync Time : "+ m_sPreviousSyncTime.substring(8));
        
        pstmt.setString( 1, m_sPreviousSyncTime.substring(0, 8));
        pstmt.setString( 2, m_sPreviousSyncTime.substring(8));
        pstmt.setString( 3, m_sPreviousSyncTime.substring(0, 8));
        
        rs = pstmt.executeQuery();
        synchronized (m_htNVECAREREJECT) {          
            while (rs.next()) {
                // A null ECARE_NO also throws here, because Hashtable refuses null values.
                m_htNVECAREREJECT.put(rs.getString(1), rs.getString(2));
            }
        }
        } finally {
            
        try {
            if (rs != null)rs.close();
            rs = null;
        } catch (Exception ex) {
            rs = null;
        } finally {
            rs = null;
        }

        try {
            if (pstmt != null)pstmt.close();
            pstmt = null;
        } catch (Exception ex) {
            pstmt = null;
        } finally {
            pstmt = null;
        }

        try {
            if(con != null) Connector.freeConnection(con);
        } catch (Exception ex) {}
        }
    }
	
	private void setEMRejectFirst() throws Exception
	{
		iConnection con = null;
		iPreparedStatement pstmt = null;
		iResultSet rs = null;

		con = Connector.getConnection();

		try {
		pstmt = con.prepareStatement(m_sGetListQueyFromNVREJCT);

		rs = pstmt.executeQuery();
		
		synchronized (m_htNVREJECT) {
			// Clearing and refilling under one lock keeps other code that locks this table from
			// seeing it partly rebuilt.
			m_htNVREJECT.clear();
			while (rs.next()) {
				m_htNVREJECT.put(rs.getString(1), "");
			}
		}
		} finally {
			
		try {
			if (rs != null)rs.close();
			rs = null;
		} catch (Exception ex) {
			rs = null;
		} finally {
			rs = null;
		}


		try {
			if (pstmt != null)pstmt.close();
			pstmt = null;
		} catch (Exception ex) {
			pstmt = null;
		} finally {
			pstmt = null;
		}

		try {
			if(con != null) Connector.freeConnection(con);
		} catch (Exception ex) {}
		}

	}
	
	private void setECRejectFirst() throws Exception
    {
        iConnection con = null;
        iPreparedStatement pstmt = null;
        iResultSet rs = null;

        con = Connector.getConnection();

        try {
        pstmt = con.prepareStatement(m_sGetListQueyFromNVECAREREJCT);

        rs = pstmt.executeQuery();
        
        synchronized (m_htNVECAREREJECT) {
            m_htNVECAREREJECT.clear();
            while (rs.next()) {
                m_htNVECAREREJECT.put(rs.getString(1), rs.getString(2));
            }
        }
        } finally {
            
        try {
            if (rs != null)rs.close();
            rs = null;
        } catch (Exception ex) {
            rs = null;
        } finally {
            rs = null;
        }


        try {
            if (pstmt != null)pstmt.close();
            pstmt = null;
        } catch (Exception ex) {
            pstmt = null;
        } finally {
            pstmt = null;
        }

        try {
            if(con != null) Connector.freeConnection(con);
        } catch (Exception ex) {}
        }

    }

    /**
     * Reloads both tables in full and reports the outcome as text; the sync window and m_bFirst
     * are left unchanged.
     */
    public String reset()
    {
        logger.info("Reject Reset call....");
        try {
            setEMRejectFirst();
            setECRejectFirst();
        } catch( Exception e ) {       
            logger.error("");
            // If the EM load fails, the EC load is not attempted.
            return "REJECT RESET FAIL!!";
        } finally {
            logger.info("Reject Reset End....");
        }
        return "REJECT SUCCESS!!";
    }

}
