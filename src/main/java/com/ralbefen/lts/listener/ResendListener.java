/*
 * Accepts resend connections on a blocking server socket and starts a broker thread for each one.
 * The broker class depends on Config.getSiteName(). Every broker shares this listener's job
 * manager and Counter, and getThreadCnt returns the counter's value. The port is bound in the
 * constructor, and run() loops forever.
 */
package com.ralbefen.lts.listener;

import com.ralbefen.common.util.Counter;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.JobManager;
import com.ralbefen.lts.broker.EMarketingResendBroker;
import com.ralbefen.lts.broker.RealtimeResendBroker;
import com.ralbefen.lts.broker.SingleResendBroker;
import com.ralbefen.lts.broker.citi.ResendBroker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ResendListener extends Thread {
    static Logger logger = Logger.getLogger(ResendListener.class);
    private ServerSocket m_ss = null;
    private JobManager m_mgr = null;
    private Counter m_cnt = null;
	
    public ResendListener(String _sIp, int _iPort, JobManager _jmMgr) throws IOException {
	this.setName("ResendListener");
	m_ss = new ServerSocket(_iPort, 50, InetAddress.getByName(_sIp));
	m_cnt = new Counter();
	m_mgr = _jmMgr;
				
	_sIp = null;
	_jmMgr = null;
    }
	
    /**
     * This constructor binds to all local addresses with the same backlog of 50 and leaves the
     * default thread name.
     */
    public ResendListener(int _iPort, JobManager _jmMgr) throws IOException {
	m_ss = new ServerSocket(_iPort, 50);
	m_cnt = new Counter();
	m_mgr = _jmMgr;
				
	_jmMgr = null;
    }
	
    @Override
    public void run() {
	Socket sock = null;
	RealtimeResendBroker rbBroker = null;
	EMarketingResendBroker erbBroker = null;
	SingleResendBroker srbBroker = null;
	ResendBroker rb =null;
	while(true) {
	    try { 
		sock = m_ss.accept();
		if(sock == null) {
		    continue;
		}
		// the broker type depends on the configured site
		if(Config.getSiteName().equals("sssecurity")) {
		    erbBroker = new EMarketingResendBroker(sock, m_mgr, m_cnt);
		    erbBroker.start();
		}
		else if(Config.getSiteName().equals("scfirstbank")) {
		    rbBroker = new RealtimeResendBroker(sock, m_mgr, m_cnt);
		    rbBroker.start();
		} 
		else if (Config.getSiteName().equals("citibank")){
		    rb = new ResendBroker(sock, m_mgr, m_cnt);
		    rb.start();

		} else {
		    srbBroker = new SingleResendBroker(sock, m_mgr, m_cnt);
		    srbBroker.start();
		}
	    }
	    catch(Exception e) {
		// Unlike the realtime listener, this one drops the exception without logging it and goes
		// back to accept.
		continue;
	    }
	    sock = null;
	    rbBroker = null;
	}
    }

    public int getThreadCnt() {
	return m_cnt.getCount();
    }
	
}
