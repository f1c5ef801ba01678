/*
 * Keeps an in-memory list of rejected customer email addresses from the NVREJECT table and
 * refreshes it once a day. The constructor prepares the queries, creates the shared static
 * collections and starts a RevisionTimer. Each tick records the current minute and wakes the run
 * loop through m_lock. The caller must start this thread. run first loads the whole table, then on
 * each wake-up runs an incremental query only when the configured sync time equals the current
 * HHmm.
 */
package com.ralbefen.lts.reject.kfcc;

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

import org.apache.log4j.Logger;

public class RejectManager extends Thread implements RevisionTimed, Rejectable
{
    static Logger logger = Logger.getLogger(RejectManager.class);
    /**
     * Monitor shared by tick and run: tick notifies on it and run waits on it.
     */
    public Object m_lock = null;

    /**
     * Static and reassigned by every constructor call, so all readers see the lists of the most
     * recently built manager.
     */
    public static ArrayList m_alNVREJECT = null;
    public static ArrayList m_alNVECAREREJECT = null;
    public static Hashtable m_htNVECAREREJECT = null;

    /**
     * True until the first full load in run finishes; work checks it to choose the full query over
     * the incremental one.
     */
    private boolean m_bFirst = true;
    private String m_sStartTime = null;
    private String m_sCurrentTime = null;
    /**
     * Start of the next incremental window as yyyyMMddHHmm; work splits it into the date (first 8
     * characters) and the HHmm time.
     */
    private String m_sPreviousSyncTime = null;
    /**
     * Set around each work call in run; the loop skips a sync while it is true.
     */
    private boolean m_bWork = false;
    /**
     * Set only after the incremental query has read every row; run uses it to decide whether to
     * advance m_sPreviousSyncTime.
     */
    private boolean m_bSyncOk = false;

    private static String m_sGetListQueyFromNVREJCT        = "SELECT CUSTOMER_EMAIL FROM NVREJECT ";
    private static String m_sGetListQueyFromNVECAREREJCT   = "SELECT ECARE_NO, CUSTOMER_EMAIL FROM NVECAREREJECT GROUP BY ECARE_NO, CUSTOMER_EMAIL";
    /**
     * Parameters 1 and 3 take the yyyyMMdd date and parameter 2 the HHmm time, so rows from later
     * on the window's day, or from any later day, are selected.
     */
    private static String m_sSyncListQueyFromNVREJCT       = "SELECT CUSTOMER_EMAIL FROM NVREJECT WHERE (REJECT_DT = ? AND REJECT_TM >= ?) OR REJECT_DT > ?  ";
    private static String m_sSyncListQueyFromNVECAREREJCT  = "SELECT ECARE_NO, CUSTOMER_EMAIL FROM NVECAREREJECT WHERE REJECT_DT = ? AND REJECT_TM >= ? GROUP BY ECARE_NO, CUSTOMER_EMAIL ";

    public RejectManager() throws Exception 
    {
        // On Sybase the configured SQL option is appended to each query string; the strings are
        // static, so the change applies to every instance.
        if( Config.getDbServer().toUpperCase().equals("SYBASE") )
        {
            m_sGetListQueyFromNVREJCT       = m_sGetListQueyFromNVREJCT       + Config.getSqlOption0();
            m_sGetListQueyFromNVECAREREJCT  = m_sGetListQueyFromNVECAREREJCT  + Config.getSqlOption0();
            m_sSyncListQueyFromNVREJCT      = m_sSyncListQueyFromNVREJCT      + Config.getSqlOption0();
            m_sSyncListQueyFromNVECAREREJCT = m_sSyncListQueyFromNVECAREREJCT + Config.getSqlOption0();
        }
        m_sStartTime = DateUtil.dateToString("yyyyMMddHHmm", new Date());
        m_sCurrentTime = m_sStartTime;
        m_sPreviousSyncTime = m_sCurrentTime;
        m_lock = new Object();
        m_htNVECAREREJECT = new Hashtable();
        m_alNVREJECT = new ArrayList();
        m_alNVECAREREJECT = new ArrayList();
        // Calls tick on this object on the timer's schedule; a tick that arrives while run is not
        // waiting on m_lock wakes nothing.
        RevisionTimer rt = new RevisionTimer(this, 60);
        rt.start();
    }
    
    /**
     * Refreshes m_sCurrentTime for run's sync-time check and wakes run. notify only reaches a
     * thread already waiting, so a tick during work is not queued, and exceptions are discarded so
     * the timer keeps going.
     */
    public void tick(RevisionTimer t)
    {
        try
        {
            m_sCurrentTime = DateUtil.dateToString("yyyyMMddHHmm", new Date());
            synchronized( m_lock )
            {
                m_lock.notify();                   
            } 
        }
        catch ( Exception e ) {}
    }
        
    public void run() 
    {

        m_sCurrentTime = DateUtil.dateToString("yyyyMMddHHmm", new Date());
        // The first pass loads the whole table at once and makes the incremental window start at
        // this minute.
        if( m_bFirst )
        {
            m_sPreviousSyncTime = m_sCurrentTime;
            m_bWork = true;
            work();
            m_bWork = false;

            m_bFirst = false;
        }

        while(true)
        {
            try {
                synchronized( m_lock ) 
                {
                    m_lock.wait();
                }

                if( !m_bWork )
                {
                    // substring(8) of a yyyyMMddHHmm stamp is HHmm; with a configured sync time of
                    // 0300, the sync runs on the tick whose stamp ends in 0300.
                    if( Config.getRejectSyncTime().equals(m_sCurrentTime.substring(8)) )
                    {
                        m_bWork = true;
                        work();
                        m_bWork = false;

                        // Only a successful sync moves the window start, so after a failure the
                        // next matching time re-reads from the same point.
                        if( m_bSyncOk )
                        {
                            m_sPreviousSyncTime = m_sCurrentTime;
                        }
                    } 
                }
            } 
            catch ( Exception ex ) 
            {
                 logger.error(ex.toString(), ex);
            }
        } 
    }

    /**
     * Appends addresses to m_alNVREJECT over a pooled connection: the full table while m_bFirst is
     * true, otherwise the rows at or after m_sPreviousSyncTime. Errors are logged and leave
     * m_bSyncOk false.
     */
    public void work()
    {
        logger.info(" - RejectManager work........");
        m_bSyncOk = false;

        iConnection con1 = null;
        iPreparedStatement pstmt1 = null;
        iResultSet rs1 = null;

        try 
        {
            con1 = Connector.getConnection();

            if( m_bFirst )
            {
                // first run loads the whole reject list and skips the incremental sync
                pstmt1 = con1.prepareStatement(m_sGetListQueyFromNVREJCT);
                rs1 = pstmt1.executeQuery();

                while( rs1.next() )
                {
                   m_alNVREJECT.add( rs1.getString(1) );
                }
                try { rs1.close(); } catch( Exception e ) {} rs1 = null; 
                try { pstmt1.close(); } catch( Exception e ) {} pstmt1 = null;
                // The early return still passes through finally, which frees the connection.
                return;
            }
            
            pstmt1 = con1.prepareStatement(m_sSyncListQueyFromNVREJCT);
            logger.info(" - PreviousSync Date : " + m_sPreviousSyncTime.substring(0, 8));
            logger.info(" - PreviousSync Time : " + m_sPreviousSyncTime.substring(8));
            pstmt1.setString( 1, m_sPreviousSyncTime.substring(0, 8) );
            pstmt1.setString( 2, m_sPreviousSyncTime.substring(8) );
            pstmt1.setString( 3, m_sPreviousSyncTime.substring(0, 8) );
            rs1 = pstmt1.executeQuery();

            while( rs1.next() )
            {
               // Rows are appended without a duplicate check, so an address rejected again can
               // appear twice.
               m_alNVREJECT.add( rs1.getString(1) );
            }
            m_bSyncOk = true;
            // Handles are set to null after closing so that finally does not close them a second
            // time.
            try { rs1.close(); } catch( Exception e ) {} rs1 = null; 
            try { pstmt1.close(); } catch( Exception e ) {} pstmt1 = null;
        } 
        catch ( Exception ex ) 
        {
            logger.error(ex.toString(), ex);
        }
        finally 
        {
            try { if( rs1 != null ) { rs1.close(); } } catch( Exception e ) {} finally { rs1 = null; }
            try { if( pstmt1 != null ) { pstmt1.close(); } } catch( Exception e ) {} finally { pstmt1 = null; }
            try { if( con1 != null ) { Connector.freeConnection(con1); } } catch( Exception e ) {}
        }
    }
    /**
     * Returns null and changes no state.
     */
    public String reset()
    {
        return null;
    }
}
