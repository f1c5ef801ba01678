/*
 * Base thread for schedulers that hold a JobManager and a database server name, and offers a
 * shared lookup of a job's trace window. Subclasses supply the polling query through
 * getInspectQuery, the scan done on each wake in inspect, and the thread body in run.
 */
package com.ralbefen.lts.schedule;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.lts.JobManager;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public abstract class AbstractScheduler extends Thread {

    static Logger logger = Logger.getLogger(AbstractScheduler.class);

    protected JobManager m_mgr	 		= null;
    protected String	 m_sDbServer	 			= null;

    public AbstractScheduler() {
		super();
	}
    
    public AbstractScheduler(Runnable target) {
		super(target);
	}
    public AbstractScheduler(String name) {
		super(name);
	}

	public AbstractScheduler(ThreadGroup group, Runnable target) {
		super(group, target);
	}

	public AbstractScheduler(ThreadGroup group, String name) {
		super(group, name);
	}

	public AbstractScheduler(Runnable target, String name) {
		super(target, name);
	}

	public AbstractScheduler(ThreadGroup group, Runnable target, String name) {
		super(group, target, name);
	}

	public AbstractScheduler(ThreadGroup group, Runnable target, String name,
			long stackSize) {
		super(group, target, name, stackSize);
	}
    

    /**
     * Reads START_DT/START_TM and END_DT/END_TM for one job number from the table picked by
     * _channel: NVTRACEINFO for EM, NVBILLTRACEINFO for EB, NVEBR_TRACEINFO for ER. _channel must
     * not be null. Returns null when no row matches; otherwise only the first row is used. The
     * connection is left open for the caller.
     */
    public String[] getStartEndDate(iConnection _con, int _iNo, String _channel) throws SQLException {
    	iPreparedStatement pstmt = null;
		iResultSet rs = null;

		String[] saSE = null;

		String query = null;
		
		try {
    		query = "SELECT START_DT, START_TM, END_DT, END_TM FROM ";
    		if(_channel.equals("EM")) {
    			query += " NVTRACEINFO WHERE CAMPAIGN_NO=?";
    		} else if(_channel.equals("EB")) {
    			query += " NVBILLTRACEINFO WHERE BILL_NO=?";
    		} else if(_channel.equals("ER")) {
    			query += " NVEBR_TRACEINFO WHERE EBRANCH_NO=?";
    		}
	    	pstmt = _con.prepareStatement(query);

	    	pstmt.setInt(1, _iNo);

	    	rs = pstmt.executeQuery();

	    	if(!rs.next()) {
	    		return null;
	    	}

	    	saSE = new String[2];
	    	// Each element is the trimmed date joined with the time, passed to Sprintf.format with
	    	// 14 and '0'; index 0 is the start and index 1 the end.
	    	saSE[0] = Sprintf.format(rs.getString2("START_DT").trim()+rs.getString2("START_TM"), 14, '0');
	    	saSE[1] = Sprintf.format(rs.getString2("END_DT").trim()+rs.getString2("END_TM"), 14, '0');

	    	return saSE;
    	} finally {
    		// Close failures are swallowed so they cannot hide the query's own result or
    		// exception.
    		try{if(rs!=null) rs.close();  	}catch(Exception e) {}
    		try{if(pstmt!=null) pstmt.close(); 	}catch(Exception e) {}
    	}
    }
    
    protected abstract void inspect();
    
    public abstract String getInspectQuery();
    
    public abstract void run();
    
}
