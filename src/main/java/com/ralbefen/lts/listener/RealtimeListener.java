/*
 * Accepts realtime TCP connections on a blocking server socket and starts one RealtimeBroker
 * thread for each connection. Every broker gets the same job manager and the same Counter, and
 * getThreadCnt returns that counter's value. The port is bound in the constructor, and run() then
 * loops forever.
 */
package com.ralbefen.lts.listener;

import com.ralbefen.common.util.Counter;
import com.ralbefen.lts.JobManager;
import com.ralbefen.lts.broker.RealtimeBroker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class RealtimeListener extends Thread {
    static Logger logger = Logger.getLogger(RealtimeListener.class);
    private ServerSocket m_ss = null;
    private JobManager m_mgr = null;
    private Counter m_cnt = null;
	
    public RealtimeListener(String _sIp, int _iPort, JobManager _jmMgr) throws IOException {
	this.setName("RealtimeListener");
	// Up to 50 connections can wait to be accepted. getByName resolves the string, so a host name
	// works as well as an address.
	m_ss = new ServerSocket(_iPort, 50, InetAddress.getByName(_sIp));
	m_cnt = new Counter();
	m_mgr = _jmMgr;
				
	_sIp = null;
	_jmMgr = null;
    }
	
    /**
     * This constructor binds to all local addresses and leaves the default thread name.
     */
    public RealtimeListener(int _iPort, JobManager _jmMgr) throws IOException {
	m_ss = new ServerSocket(_iPort, 50);
	m_cnt = new Counter();
	m_mgr = _jmMgr;
				
	_jmMgr = null;
    }
	
    @Override
    public void run() {
	Socket sock = null;
	RealtimeBroker rbBroker = null;
		
	while(true) {
	    try { 
		sock = m_ss.accept();

		if(sock == null) {
		    continue;
		}
			
		rbBroker = new RealtimeBroker(sock, m_mgr, m_cnt);
		rbBroker.start();
	    }
	    catch(Exception e) {
		// The error is logged and the loop accepts the next connection, so one failed connection
		// does not stop the listener.
		logger.error("[LTS Realtime Litener] " + e.getMessage(), e);
	    }
				
	    sock = null;
	    rbBroker = null;
	}
    }
	
    public int getThreadCnt() {
	return m_cnt.getCount();
    }
	
}
