package com.ralbefen.lts.client;

import com.ralbefen.lts.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Base64;

/**
 * Client of the realtime service (broker.RealtimeBroker).
 * Each request is one CRLF line; each method returns the server's reply line ("250", "500", "554", ...).
 */
public class TcpipClient {
	private Socket m_sock = null;
	private BufferedReader m_br = null;
	private Writer m_wr = null;

	/**
	 * Connects and returns the greeting ("220 ..."). May be called again after quit().
	 */
	public String open( String _sHost, int _iPort ) throws IOException {
		String sCharset = Config.getRealtimeCharset();

		m_sock = new Socket( _sHost, _iPort );
		m_br = new BufferedReader( new InputStreamReader( m_sock.getInputStream() ) );
		if( sCharset == null || sCharset.equals( "" ) ) {
			m_wr = new OutputStreamWriter( m_sock.getOutputStream() );
		} else {
			m_wr = new OutputStreamWriter( m_sock.getOutputStream(), sCharset );
		}
		return m_br.readLine();
	}

	public String setAID( String _sAID ) throws IOException {
		return request( "AID:" + _sAID );
	}

	public String setArg( String _sKey, String _sValue ) throws IOException {
		return request( _sKey + ":" + _sValue );
	}

	/**
	 * Sends FILE:<name>; only on 250 sends the data as base64 lines of 76 chars and ".", and returns the reply to ".".
	 */
	public String setEncodingTransFile( String _sName, byte[] _baData ) throws IOException {
		String sRet = request( "FILE:" + _sName );
		if( sRet == null || !sRet.startsWith( "250" ) ) {
			return sRet;
		}

		String sEncoded = Base64.getMimeEncoder().encodeToString( _baData );
		if( sEncoded.length() > 0 ) {
			m_wr.write( sEncoded + "\r\n" );
		}
		return request( "." );
	}

	public String commit() throws IOException {
		return request( "COMMIT" );
	}

	/**
	 * Sends QUIT and closes. Safe when not connected or when open() failed.
	 */
	public String quit() {
		String sRet = null;

		try { if( m_wr != null ) sRet = request( "QUIT" ); } catch( Exception _ex ) {}
		try { if( m_sock != null ) m_sock.close(); } catch( Exception _ex ) {}
		m_sock = null;
		m_br = null;
		m_wr = null;
		return sRet;
	}

	private String request( String _sLine ) throws IOException {
		m_wr.write( _sLine + "\r\n" );
		m_wr.flush();
		return m_br.readLine();
	}
}
