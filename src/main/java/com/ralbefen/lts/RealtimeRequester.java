/*
 * Background thread that sends each job id in a list to a realtime service at a fixed host and
 * port, as a separate request that carries the timer date.
 */
package com.ralbefen.lts;

import com.ralbefen.lts.client.TcpipClient;

import org.apache.log4j.Logger;

public class RealtimeRequester extends Thread {
	static Logger logger = Logger.getLogger( RealtimeRequester.class );
	
	private String m_sIp = null;
	private int m_iPort;
	private String[] m_saJob = null;
	private String m_sTimerDate = null;
	
	public RealtimeRequester( String _sIp, int _iPort, String[] _saJob, String _sTimerDate ) {
		setName( "RealtimeRequester" );
		
		m_sIp = _sIp;
		m_iPort = _iPort;
		m_saJob = _saJob;
		m_sTimerDate = _sTimerDate;
		
		_sIp = null;
		_saJob = null;
		_sTimerDate = null;
	}
	
	/**
	 * Requests each job of the list from the realtime service, passing the timer date.
	 */
	public void run() {
		TcpipClient tc = null;

		try {
			tc = new TcpipClient();
			
			// Each job opens its own connection, so a failed job is only logged and the loop goes
			// on to the next one.
			for( int i=0; i<m_saJob.length; i++ ) {
				try {
					tc.open( m_sIp, m_iPort );
					tc.setAID( m_saJob[i] );
					tc.setArg( "_TIMER_DATE", m_sTimerDate );
					tc.commit();
				} catch( Exception e ) {
					logger.error( "[error] repeat schedule failed. AID=" + m_saJob[i], e );
				} finally {
					// Quitting in finally ends every job's connection, whether or not its commit
					// succeeded.
					try { tc.quit(); } catch( Exception _ex ) {}
				}
			}
		} finally {
			tc = null;
			m_sIp = null;
			m_saJob = null;
		}
	}
}
