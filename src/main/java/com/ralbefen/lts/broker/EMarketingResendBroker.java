/*
 * Serves one client socket for a line-based resend protocol. After a 220 greeting, run reads
 * trimmed lines, passes each to processRequest and writes back only the numeric result code, until
 * QUIT (221), end of stream or an error. A KEY line starts a pending Job in m_jJob, later
 * name:value lines add arguments, other lines read a dot-terminated data block, and COMMIT hands
 * the Job to the shared JobManager. The shared Counter is raised on entry and lowered in finally,
 * so it tracks open sessions. From a loopback peer with no pending job, one fixed line returns a
 * status report instead.
 */
package com.ralbefen.lts.broker;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.util.Counter;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.JobManager;
import com.ralbefen.lts.LtsStart;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.util.Log;
import com.ralbefen.lts.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * 실시간 접수 서비스 핸들러.
 */
public class EMarketingResendBroker extends Thread {
	static Logger logger = Logger.getLogger( EMarketingResendBroker.class );
	
	private Socket m_sock = null;
	private BufferedReader m_br = null;
	private PrintWriter m_pw = null;
	private JobManager m_mgr = null;
	private Counter m_cnt = null;
	
	/**
	 * Job being built between a KEY line and COMMIT; while it is null, argument, data and COMMIT
	 * lines are refused.
	 */
	private Job m_jJob = null;
	private String m_sLine = null;
	private String m_sRtnMsg = null;
	private String m_sRequesterIp = null;
	/**
	 * Job number from the last accepted KEY, kept after COMMIT so the QUIT log line can still show
	 * it.
	 */
	private String m_sAID = null;
	
	/**
	 * Taken and released inside the KEY branch of processRequest; null outside it.
	 */
	private iConnection m_con;
	private iPreparedStatement m_pstmt;
	private iResultSet m_rs;
	
	/**
	 * Stores the connection, the job manager that COMMIT feeds and the session counter; clearing
	 * the parameters only affects the local copies.
	 */
	public EMarketingResendBroker( Socket _sock, JobManager _jmMgr, Counter _cnt ) {
		m_sock = _sock;
		m_mgr = _jmMgr;
		m_cnt = _cnt;
		_sock = null;
		_jmMgr = null;
		_cnt = null;
	}
	
	public void run() {
		int iRtnCode = 0;

		try {
			// Incremented inside the try so the decrement in finally always pairs with it.
			m_cnt.inc();
			m_sRequesterIp = m_sock.getInetAddress().getHostAddress();
			Log.logAcc( m_sRequesterIp, "(emarketing resend connected)", null );
			
			//------------------------------------------------------------
			// create reader / writer
			//------------------------------------------------------------
			m_sock.setSoTimeout( Config.getRealtimeTimeoutSec() * 1000 );
			// The timeout set just above is in milliseconds; an idle client makes readLine throw
			// SocketTimeoutException, which ends the loop through the catch below and closes the
			// socket.
			m_br = new BufferedReader( new InputStreamReader( m_sock.getInputStream() ) );
			// No autoflush here; println flushes after each reply.
			m_pw = new PrintWriter( m_sock.getOutputStream(), false );
			
			//------------------------------------------------------------
			// say it hello
			//------------------------------------------------------------
			println( "220 LTS emarketing resend service ready" );
			
			//------------------------------------------------------------
			// do it
			//------------------------------------------------------------
			while( ( m_sLine = readln() ) != null ) {
				m_sLine = m_sLine.trim();
				
				// Checked only while no job is pending and the peer is loopback; otherwise the
				// same text goes to processRequest, where it is a data line and gets 500 without a
				// job.
				if( m_jJob == null && m_sLine.equals( "what's going on" ) && m_sock.getInetAddress().isLoopbackAddress() ) {
					processBackdoor( m_sLine );
					continue;
				}

				// The message processRequest leaves in m_sRtnMsg is not sent; only the code is
				// written, and the message is cleared below.
				iRtnCode = processRequest( m_sLine );
				
				// 221 is written before breaking so the client sees QUIT acknowledged before the
				// socket closes.
				if( iRtnCode == 221 ) {
					println( String.valueOf( iRtnCode ) );
					break;
				}
				
				println( String.valueOf( iRtnCode ) );
				
				m_sRtnMsg = null;
				m_sLine = null;
			}
		} catch( Exception e ) {
			Log.logAcc( m_sRequesterIp, e.getMessage(), e );
			logger.error(e.toString(), e);
		} finally {
			// Runs after a normal end, QUIT or an exception, so the open-session count stays
			// balanced.
			m_cnt.dec();
			m_cnt = null;
			
			Log.logAcc( m_sRequesterIp, "(closed)", null );
			try { if( m_pw != null ) m_pw.close(); } catch( Exception _ex ) {}
			try { if( m_br != null ) m_br.close(); } catch( Exception _ex ) {}
			try { if( m_sock != null ) m_sock.close(); } catch( Exception _ex ) {}
			m_pw = null;
			m_br = null;
			m_sock = null;
			m_sLine = null;
		}
	}
	
	/**
	 * Returns 221 for QUIT, 250 for an accepted line, 500 for a bad or out-of-order line and 554
	 * for COMMIT with no job or a failing COMMIT. IOException is rethrown so run ends the session;
	 * other exceptions are logged and become 500 or 554.
	 */
	private int processRequest( String _sLine ) throws IOException {
		int idx;
		
		try {
			idx = _sLine.indexOf( ':' );
			
			if( _sLine.equalsIgnoreCase( "QUIT" ) ) {
				Log.logAcc( m_sRequesterIp, "quit(RESEND_KEY:" + ( m_sAID == null ? "N/A" : m_sAID ) + ")", null );
				return 221;
				
			} else if( _sLine.equalsIgnoreCase( "COMMIT" ) ) {
				if( m_jJob == null ) {
					m_sRtnMsg = "RESEND_KEY not specified";
					return 554;
				}
				
				m_mgr.addJob( m_jJob );
				m_sRtnMsg = "COMMIT RESEND_KEY:" + m_jJob.getNo();
				m_jJob = null;
				
			} else {
				// Any line whose upper-case form starts with KEY and has a colon after its first
				// character is a key line, and a new key replaces a pending job without committing
				// it.
				if( _sLine.toUpperCase().startsWith( "KEY" ) && idx > 0 ) {
					int iNo = -1;
					String sType = "";
					String sMsgType = "";
					String sChannelType = "";
					String sSrcResultSeq = "";
					String sKey = "";
					String inspectQuery = "";
					String sTableName = "";
					String sChannelName = "";
					
					try {
						m_con = Connector.getConnection();

						// key layout: job no [0,15), source result seq [15,31), channel type [32]
						sKey = _sLine.substring( idx + 1 );
		                logger.info("#sKey : " + sKey);
		                logger.info("#sKey.substring(0,15).trim() : " + sKey.substring(0,15).trim());
		                
						// Example: a key whose first 15 characters are twelve spaces then 123
						// gives job 123; a non-numeric field or a key shorter than 33 characters
						// throws, and the catch turns that into 500.
						iNo = Integer.parseInt( sKey.substring( 0, 15 ).trim() );
						logger.info("#iNo : " + iNo);
						
						sSrcResultSeq = sKey.substring( 15, 31 ).trim();
						logger.info("#sSrcResultSeq : " + sSrcResultSeq);
						
						// Character 31 lies between the two fields and is not read; only M, S, F
						// and T map to a channel name, any other value leaves it empty.
						sChannelType = sKey.substring( 32, 33 ).trim();						
						if(sChannelType.equals("M"))
							sChannelName = "EMAIL";
						else if(sChannelType.equals("S"))
							sChannelName = "SMS";
						else if(sChannelType.equals("F"))
							sChannelName = "FAX";
						else if(sChannelType.equals("T"))
							sChannelName = "MMS";							
						logger.info("sSrcResultSeq : " + sSrcResultSeq);

					} catch( Exception e ) {
						logger.error(e.toString(), e);
						
						m_sRtnMsg = "invalid RESEND_KEY:" + _sLine.substring( idx + 1 );
						// Returning here leaves any earlier pending job and m_sAID unchanged.
						return 500;
						
					} finally {
						// Runs on both the success and the 500 path, so the pooled connection is
						// given back either way.
						try { if( m_pstmt != null ) m_pstmt.close();        } catch( Exception _ex ) {}
						try { if( m_con != null )  Connector.freeConnection( m_con );    } catch( Exception _ex ) {}
						m_pstmt = null;
						m_con = null;
					}

					m_sAID = String.valueOf( iNo );
					// A fresh result sequence is taken for each key line.
					m_jJob = new Job( iNo, Util.getResultSeq(), "R", "EM", "R" );
					m_jJob.setRequesterIp( m_sRequesterIp );
					m_jJob.setResend( true );
					// Set before any arguments arrive, so a later SRC_RESULT_SEQ:value line
					// replaces it, since argument names get the same underscore prefix.
					m_jJob.setArg("_SRC_RESULT_SEQ", sSrcResultSeq);
					m_jJob.setMsgType("REAL");
					m_sRtnMsg = "RESEND_KEY:" + iNo;
					return 250;
				}
				
				// idx > 0 requires a non-empty name; a line starting with a colon falls through to
				// the data branch.
				if( idx > 0 ) {
					if( m_jJob == null ) {
						m_sRtnMsg = "RESEND_KEY not specified";
						return 500;
					}
					
					String sName = _sLine.substring( 0, idx ).trim();
					String sValue = _sLine.substring( idx + 1 ).trim();
					
					// Name and value are trimmed, so "CUSKEY : 42" is stored as _CUSKEY with value
					// 42.
					m_jJob.setArg( "_" + sName, sValue );
					logger.info(" m_jJob.getArg(_CUSKEY) : " + m_jJob.getArg( "_CUSKEY" ));
					logger.info(" m_jJob.getArg(_CUSCIF) : " + m_jJob.getArg( "_CUSCIF" ));
					logger.info(" m_jJob.getArg(_CUSACTNO) : " + m_jJob.getArg( "_CUSACTNO" ));
					logger.info(" m_jJob.getArg(_SRC_RESULT_SEQ) : " + m_jJob.getArg( "_SRC_RESULT_SEQ" ));
					
					m_sRtnMsg = new StringBuffer( "received argument " )
					.append( sName )
					.append( ":" )
					.append( sValue )
					.toString();
				} else {
					if( m_jJob == null ) {
						m_sRtnMsg = "RESEND_KEY not specified";
						return 500;
					}
					
					// The line itself names the data and the following lines up to a lone dot form
					// its content; for example BODY, a, b, then a dot gives setData("BODY",
					// "a,b").
					m_jJob.setData( _sLine, readUntilDot() );
					
					m_sRtnMsg = "received data " + _sLine;
				}
			}
		} catch( IOException ioe ) {
			// Rethrown unchanged so run's loop stops and the socket is closed.
			throw ioe;
		} catch( Exception e ) {
			// With no job yet, the error is logged with -1 numbers and the same R, EM, R values
			// the KEY branch gives new jobs.
			if( m_jJob == null ) {
				// 인입작업 시작에 대하여 오류 발생, 잡번호가 없음
				Log.logErr( -1, -1L, "R", "EM", "R", null, null, null, m_sRequesterIp, e, 3 );
				
			} else {
				// 이후 오류 발생 로그를 남김
				Log.logJob( m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob.getSendMode(), null, null, null, null, null, null, "FAIL", "ACCEPT_REALTIME", m_jJob.getName(), m_sRequesterIp, null );
				Log.logErr( m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob.getSendMode(), null, null, m_jJob.getName(), m_sRequesterIp, e, 3 );
			}
			
			m_sRtnMsg =  "request failed";
			
			// A COMMIT that fails inside addJob reports 554, like a COMMIT with no job; any other
			// failure is 500.
			if( _sLine.equalsIgnoreCase( "COMMIT" ) ) {
				return 554;
			}
			
			return 500;
		} finally {
			_sLine = null;
		}
		
		return 250;
	}
	
	/**
	 * Writes a status block of the configuration, the server start time and the counts of each
	 * static manager and listener that is set; sections whose object is null are left out.
	 */
	private void processBackdoor( String _sLine ) throws IOException {
		StringBuffer sb = null;
		int iTotalScheduleJobCnt = 0;
		int iWorkingScheduleJobCnt = 0;
		int iTotalRealtimeJobCnt = 0;
		int iWorkingRealtimeJobCnt = 0;
		int iRealtimeAcceptThreadCnt = 0;
		
		try {
			sb = new StringBuffer();
			sb.append( "config :" ).append( "\r\n" );
			sb.append( Config.getConfigToString() ).append( "\r\n" );
			sb.append( "\r\n" );
			
			sb.append( "server start time : " ).append( LtsStart.getStartTime() ).append( "\r\n" );
			
			if( LtsStart.jmSchedule != null ) {
				iTotalScheduleJobCnt = LtsStart.jmSchedule.getTotalJobCnt();
				iWorkingScheduleJobCnt = LtsStart.jmSchedule.getWorkingThreadCnt();
				
				sb.append( "total schedule jobs : " ).append( iTotalScheduleJobCnt ).append( "\r\n" );
				sb.append( "working schedule jobs : " ).append( iWorkingScheduleJobCnt ).append( "\r\n" );
			}
			
			if( LtsStart.jmRealtime != null ) {
				iTotalRealtimeJobCnt = LtsStart.jmRealtime.getTotalJobCnt();
				iWorkingRealtimeJobCnt = LtsStart.jmRealtime.getWorkingThreadCnt();
				
				sb.append( "total realtime jobs : " ).append( iTotalRealtimeJobCnt ).append( "\r\n" );
				sb.append( "working realtime jobs : " ).append( iWorkingRealtimeJobCnt ).append( "\r\n" );
			}
			
			if( LtsStart.rlListener != null ) {
				iRealtimeAcceptThreadCnt = LtsStart.rlListener.getThreadCnt();
				
				sb.append( "realtime accept threads : " ).append( iRealtimeAcceptThreadCnt ).append( "\r\n" );
			}

			// A line holding only a dot closes the block, the same end marker readUntilDot uses
			// for data.
			sb.append( "\r\n" ).append( "." ).append( "\r\n" );
			
			println( sb.toString() );
		} finally {
			sb = null;
			_sLine = null;
		}
	}
	
	/**
	 * Every reply ends in CRLF and is flushed at once. PrintWriter does not throw on a write
	 * failure; it sets its error flag instead.
	 */
	private void println( String _sMsg ) throws IOException {
		m_pw.print( _sMsg );
		m_pw.print( "\r\n" );
		m_pw.flush();
		
		_sMsg = null;
	}
	
	private String readln() throws IOException {
		return m_br.readLine();
	}
	
	/**
	 * Joins lines with commas until a line exactly equal to a dot; spaces around the dot keep it
	 * as data. End of stream also stops and returns what was read, and an immediate dot gives an
	 * empty string.
	 */
	private String readUntilDot() throws IOException {
		StringBuffer sb = null;
		String sLine = null;
		boolean bFirst = true;
		
		try {
			sb = new StringBuffer();
			
			while( ( sLine = readln() ) != null ) {
				if( sLine.equals( "." ) ) {
					break;
				}
				
				if( bFirst ) {
					bFirst = false;
					sb.append( sLine );
				} else {
					sb.append( "," ).append( sLine );
				}
			}
			
			return sb.toString();
		} finally {
			sb = null;
			sLine = null;
		}
	}
}
