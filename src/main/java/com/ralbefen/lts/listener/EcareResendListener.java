package com.ralbefen.lts.listener;

import com.ralbefen.common.util.Counter;
import com.ralbefen.lts.JobManager;
import com.ralbefen.lts.broker.sssecurity.EcareResendBroker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Accepts resend connections and hands each one to a new broker thread.
 *
 * @see com.ralbefen.lts.broker.sssecurity.EcareResendBroker
 */
public class EcareResendListener extends Thread {
    static Logger logger = Logger.getLogger(EcareResendListener.class);
    private ServerSocket m_ss = null;
    private JobManager m_mgr = null;
    private Counter m_cnt = null;
	
    /**
     * Creates a listener bound to the given address and port.
     *
     * @param _sIp the ip
     * @param _iPort the port
     * @param _jmMgr the jmmgr
     * @throws java.io.IOException the { @link java.io.IOException}
     * @see com.ralbefen.lts.JobManager
     */
    public EcareResendListener(String _sIp, int _iPort, JobManager _jmMgr) throws IOException {
	this.setName("EcareResendListener");
	// Backlog of 50 pending connections, bound to this one address only. An unresolvable host or a
	// port already in use makes the constructor throw.
	m_ss = new ServerSocket(_iPort, 50, InetAddress.getByName(_sIp));
	// One Counter per listener is handed to every broker, so getThreadCnt reports what all brokers
	// of this listener record in it.
	m_cnt = new Counter();
	m_mgr = _jmMgr;
				
	_sIp = null;
	_jmMgr = null;
    }

    /**
     * Creates a listener bound to the given port on all addresses.
     *
     * @param _iPort the port
     * @param _jmMgr the jmmgr
     * @throws java.io.IOException the { @link java.io.IOException}
     * @see com.ralbefen.lts.JobManager
     */
    public EcareResendListener(int _iPort, JobManager _jmMgr) throws IOException {
	m_ss = new ServerSocket(_iPort, 50);
	m_cnt = new Counter();
	m_mgr = _jmMgr;
				
	_jmMgr = null;
    }
    /**
     * The Overridden method of Thread.run().
     * @see java.lang.Thread
     */
    @Override
    public void run() {
	Socket sock = null;
	EcareResendBroker rbBroker = null;
		
	// Runs until the process ends. Each accepted socket gets its own broker thread, and the loop
	// never waits for a broker to finish.
	while(true) {
	    try {
		sock = m_ss.accept();

		if(sock == null) {
		    continue;
		}
			
		rbBroker = new EcareResendBroker(sock, m_mgr, m_cnt);
		rbBroker.start();
	    }
	    catch(Exception e) {
		// A failed accept or broker setup is only logged, and the loop goes on accepting.
		logger.error("[LTS Realtime Litener] " + e.getMessage(), e);
	    }
				
	    sock = null;
	    rbBroker = null;
	}
    }

    /**
     * Gets the thread cnt.
     *
     * @return the thread cnt
     */
    public int getThreadCnt() {
	return m_cnt.getCount();
    }
	
}
