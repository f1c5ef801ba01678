/*
 * Binds a MINA socket acceptor to the configured realtime port and attaches a NioRealtimeHandler
 * that gets the job manager and a new counter. All the work happens in the constructor, and the
 * acceptor is held only in a local variable.
 */
package com.ralbefen.lts.listener;

import com.ralbefen.common.util.Counter;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.JobManager;
import com.ralbefen.lts.broker.NioRealtimeHandler;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoAcceptorConfig;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

public class NioRealtimeListener {
	static Logger logger = Logger.getLogger(NioRealtimeListener.class);
	private JobManager m_mgr;
	private Counter m_cnt;
	
	public NioRealtimeListener(JobManager _jmMgr) throws IOException {
		logger.info(" * Launching NioMinaLBSListener");
		
		m_mgr = _jmMgr;
		
		m_cnt = new Counter();
		IoAcceptor  acceptor = new SocketAcceptor();
		IoAcceptorConfig config = new SocketAcceptorConfig();		
		config.getFilterChain(); 
		((SocketSessionConfig) config.getSessionConfig()).setReuseAddress(true);
		
		// If Config.useBindAddress() is true, the acceptor listens only on the configured bind
		// address; otherwise it listens on all local addresses.
		try {
		    if (!Config.useBindAddress())
			 acceptor.bind(new InetSocketAddress(Config.getRealtimePort()), new NioRealtimeHandler(m_mgr,m_cnt),(IoServiceConfig)config); 
		    else
			acceptor.bind(new InetSocketAddress(Config.getBindAddress(), Config.getRealtimePort()), new NioRealtimeHandler(m_mgr,m_cnt),(IoServiceConfig)config); 
		    logger.info("Listening on port " + Config.getRealtimePort());
			
		}
		catch(Exception e) {
		    logger.error("ltsListener.run(): ", e);
		    // Any failure to bind, such as the port already being in use, ends the whole JVM with
		    // status -1.
		    System.exit(-1);
		}
				
	}

}
