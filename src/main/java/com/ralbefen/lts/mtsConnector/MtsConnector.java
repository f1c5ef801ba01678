/*
 * Runs one job's session with a remote server as a worker thread over a line-based TCP text
 * protocol. run() connects and expects a greeting beginning with 220. It then sends a fixed
 * sequence of command lines and multi-line blocks, and each must be answered by a reply beginning
 * with 250; after an IOException the whole sequence is retried on a fresh socket. When sending
 * ends, a caller blocked in getException() is released, and the thread sends NOOP until
 * setTransaction() picks COMMIT or RSET, then ends with QUIT, the two hand-offs being ordered by
 * m_lock and m_lock2.
 */
package com.ralbefen.lts.mtsConnector;

import com.ralbefen.lts.Config;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MtsConnector extends Thread {
	static Logger logger = Logger.getLogger(MtsConnector.class);
	private Job		m_jJob			= null;
	private String 	m_sIp			= null;
	private int 	m_iPort;			
	private String 	m_sListFile		= null;
	private Socket 	m_sock			= null;
	private BufferedReader m_br		= null;
	private PrintWriter m_pw		= null;
	/**
	 * Last reply line read; each send step overwrites it and run() logs it right after, so each
	 * log line shows the reply to the step just finished.
	 */
	private String m_sLine 			= null;
	/**
	 * Set under m_lock once the send phase ends, whether it succeeded or failed; getException()
	 * waits on m_lock until it is true.
	 */
	private boolean m_bSendDone 	= false;
	private Object m_lock			= null;
	/**
	 * m_lock guards m_bSendDone and m_lock2 guards m_iTransactionFlag; each pairs one waiting
	 * thread with one notifying thread.
	 */
	private Object m_lock2			= null;
	private Exception m_eException	= null;
	/**
	 * -1 until setTransaction() is called, then 1 for commit or 0 for rollback; run() keeps
	 * waiting on m_lock2 while it is negative.
	 */
	private int m_iTransactionFlag 	= -1;
	
	/**
	 * Attempts for the whole send sequence, with m_lRetryTerm milliseconds between them: with 3
	 * and 2000, a job fails after three connection attempts separated by two 2-second pauses.
	 */
	private int 	m_iMaxTry		= 3;
	private long 	m_lRetryTerm	= 2000;
	
	private int m_iTotalCount;
	/**
	 * Sent as _LIST_INDEX and _LIST_OFFSET in every session; the first constructor never sets
	 * them, so it sends 0 for both.
	 */
	private int m_iListIndex;
	private int m_iListOffset;
	private long m_lListTotalCount;
	
	public MtsConnector(Job _job, String _sIp, int _iPort, String _sListFile, int iTotalCount){
		// Thread name is MC followed by the result sequence from index 11 on; a sequence shorter
		// than 11 characters makes substring throw StringIndexOutOfBoundsException, so
		// construction fails.
		this.setName("MC"+String.valueOf(_job.getResultSeq()).substring(11));
		m_jJob		= _job;
		m_sIp		= _sIp;
		m_iPort		= _iPort;
		m_sListFile	= _sListFile;
		m_lock 		= new Object();
		m_lock2 	= new Object();
		_job		= null;
		_sIp		= null;
		_sListFile	= null;
		m_iTotalCount = iTotalCount;
	}
	
	/**
	 * Also takes the list index, offset and list total count; this constructor does not rename the
	 * thread, which keeps its default name.
	 */
	public MtsConnector(Job _job, String _sIp, int _iPort, String _sListFile, 
			int _iIndex, int _iOffset, int iTotalCount, long _lListTotalCount){
		m_jJob		=	_job;
		m_sIp		= 	_sIp;
		m_iPort		= 	_iPort;
		m_sListFile	=	_sListFile;
		m_lock 		= 	new Object();
		m_lock2		=	new Object();
		_job		=	null;
		_sIp		=	null;
		_sListFile	=	null;
		m_iListIndex = 	_iIndex;
		m_iListOffset = _iOffset;
		m_iTotalCount = iTotalCount;
		m_lListTotalCount = _lListTotalCount;
	}
	
	public String getMasIp(){
		return m_sIp;
	}
	
	/**
	 * Blocks the caller until run() ends the send phase, then returns the stored failure or null.
	 * A call made after that returns at once with whatever is stored by then, including a later
	 * COMMIT, RSET or QUIT failure.
	 */
	public Exception getException(){
		synchronized(m_lock){
			if(!m_bSendDone){
				try{m_lock.wait();}catch(InterruptedException ie){}
			}
		}
		return m_eException;
	}
	
	/**
	 * If run() has not yet reached its wait, the flag is already non-negative when run() first
	 * checks it, so the decision is not lost.
	 */
	public void setTransaction(boolean _bCommit){
		synchronized (m_lock2) {
			if(_bCommit)
				m_iTransactionFlag = 1;
			else
				m_iTransactionFlag = 0;
			
			m_lock2.notify();
		}
	}
	
	public void run(){
		try{
			int iTryCount = 1;
			boolean bPass = false;
			
			while(!bPass){
				try{
					// Each attempt opens a new socket and restarts from the greeting, so a retry
					// resends every command and block from the beginning.
					m_sock	= new Socket();
					// Connect and each read give up after 60 seconds; a read timeout is a
					// SocketTimeoutException, which is an IOException and is retried like any
					// other I/O failure.
					m_sock.connect(new InetSocketAddress(m_sIp, m_iPort), 60000);
					m_sock.setSoTimeout(60000);
					
                    // read replies with the configured encoding
					if(Config.useFileEncoding()){
						m_br	= new BufferedReader(new InputStreamReader(m_sock.getInputStream(), Config.getFileEncoding()));
					}else{
						m_br	= new BufferedReader(new InputStreamReader(m_sock.getInputStream()));
					}
					// Autoflush is on and println() flushes too, so each command reaches the peer
					// before its reply is awaited.
					m_pw	= new PrintWriter(m_sock.getOutputStream(), true);

					logger.info("  getConnectionMsg.....");
					getConnectionMsg();
					logger.info("MTS msg : [ "+m_sLine+"]");
					
					logger.info("  sendTid.....");
					sendTid();
					logger.info("MTS msg : [ "+m_sLine+"]");
					
					logger.info("  sendType.....");
					sendType();
					logger.info("MTS msg : [ "+m_sLine+"]");
					
					if (m_jJob.isDivideJob()){
						logger.info("  sendDivideType.....");
						sendDivideType();
						logger.info("MTS msg : [ "+m_sLine+"]");
					}
					
					// Both checks are case-insensitive; a null client or channel type throws
					// NullPointerException, which is not an IOException and so is not retried.
					if (m_jJob.getClient().toUpperCase().equals("EC") || m_jJob.getChannelType().toUpperCase().equals("S")) {
						logger.info("  sendEcareSendType.....");
						sendEcareSendType();
						logger.info("MTS msg : [ "+m_sLine+"]");
					}

					// A null product type skips this step instead of failing.
					if (m_jJob.getProductType() != null && 
							m_jJob.getProductType().toUpperCase().equals("ICC")) {
						logger.info("  sendProductType.....");
						sendProductType();
						logger.info("MTS msg : [ "+m_sLine+"]");
					}
					
                    // Index, offset and total count go out for every job, before any list file.
                    logger.info(" sendList Index...");
                    sendListIndex(m_iListIndex);
                    logger.info(" List index [ "+m_iListIndex +" ]");

                    logger.info(" sendList offset...");
                    sendListOffset(m_iListOffset);
                    logger.info(" List offset [ "+m_iListOffset +" ]");

                    logger.info("  sendTotalCount.....");
                    sendTotalCount(m_iTotalCount);
                    logger.info("MTS msg : [ "+m_sLine+"]");
                    
					// With no list file, no LIST block is sent.
					if(m_sListFile != null){
						logger.info("  sendList....."+m_sListFile);
						sendList();
						logger.info("MTS msg : [ "+m_sLine+"]");
					}
					
					logger.info("  sendArgs.....");
					sendArgs();
					logger.info("MTS msg : [ "+m_sLine+"]");
					
					logger.info("  sendHandler.....");
					sendHandler();
					logger.info("MTS msg : [ "+m_sLine+"]");
					
					if(m_jJob.getTemplate() != null){
						logger.info("  sendTemplate.....");
						sendTemplate();
						logger.info("MTS msg : [ "+m_sLine+"]");
					}
					
					logger.info("  sendSegTemplate.....");
					sendSegTemplate();
					logger.info("MTS msg : [ "+m_sLine+"]");
					
					logger.info("  sendData.....");
					sendData();
					logger.info("MTS msg : [ "+m_sLine+"]");
					
					// KEB일 때 KEB 서비스타입 정보값을 MTS로 전송
					if( Config.getSiteName().equalsIgnoreCase("KEB") && m_jJob.getClient().equals("EM")
					&&	m_jJob.getSiteSlot1()!=null && !m_jJob.getSiteSlot1().equals("")) {
						// Reached only when the configured site name equals KEB in any case, the
						// client is exactly EM and site slot 1 is non-empty.
						logger.info("  sendSiteSlot.....");
						sendKebServiceType(m_jJob.getSiteSlot1());
						logger.info("MTS msg : [ "+m_sLine+"]");
					}
					bPass = true;
				}catch(IOException ioe){
					// Only IOException is retried; on the m_iMaxTry-th failure it is rethrown to
					// the outer catch, which stores it. Other exceptions skip retries entirely.
					if(iTryCount >= m_iMaxTry) throw ioe;
					logger.error("[error] mas send failed(try count="+iTryCount+", mas ip="+m_sIp+"). now retry.. error message : " + ioe.toString());
					Log.logErr(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob.getSendMode(),m_jJob.getJobClass(),m_jJob.getChannelType(), m_jJob.getName(), m_jJob.getRequesterIp(), ioe, 2);
					try{ Thread.sleep(m_lRetryTerm); }catch(Exception e){}
					iTryCount++;
					// Each close is guarded on its own: a connect failing on the first attempt
					// leaves the reader and writer null, and one failing close must not skip the
					// others.
					try{m_br.close();}catch(Exception e){}
					try{m_pw.close();}catch(Exception e){}
					try{m_sock.close();}catch(Exception e){}
				}
			}
			
			// data send complete.
			synchronized(m_lock){
				// Releases a caller blocked in getException(); from here the send phase counts as
				// successful and m_eException stays null.
				m_bSendDone = true;
				m_lock.notify();
			}
			
			// wait for commit, rollback.
			synchronized(m_lock2){
				// Each pass waits up to 5 seconds and then sends NOOP, so the session stays busy
				// while the caller decides. A NOOP also goes out after the wake caused by
				// setTransaction(), before the flag is rechecked; NOOP failures are ignored.
				while(m_iTransactionFlag < 0){
					try{m_lock2.wait(5000);}catch(InterruptedException ie){}
					// send noop(no-operator)
					try{sendNoop();}catch(Exception e){}
				}
			}
			
			// commit or rollback
			if(m_iTransactionFlag == 0)
				sendRset();
			else
				sendCommit();
			
			// QUIT follows both COMMIT and RSET, and its reply must begin with 221, not 250.
			sendQuit();

		}catch(Exception e){
			// A failure in COMMIT, RSET or QUIT also lands here after the caller has already been
			// released, so only a later getException() call sees it.
			m_eException = e;
			// data send complete.
			synchronized(m_lock){
				m_bSendDone = true;
				m_lock.notify();
				}
		}finally{
			// Runs on success and failure alike; m_sIp and m_eException are not cleared, so
			// getMasIp() and getException() still work afterwards.
			try{m_br.close();}catch(Exception e){}
			try{m_pw.close();}catch(Exception e){}
			try{m_sock.close();}catch(Exception e){}
			m_br = null;
			m_pw = null;
			m_sock = null;
			m_jJob = null;
			m_sListFile = null;
			m_sLine = null;
		}
	}
	
	/**
	 * A closed stream yields null, which is treated like any wrong greeting and becomes an
	 * IOException, so the retry loop handles it.
	 */
	private void getConnectionMsg() throws IOException{
		m_sLine = readln();
		if( m_sLine != null && m_sLine.startsWith("220"))
			return;
		throw new IOException("invalid mas reply '"+m_sLine+"'.");
	}
	
	/**
	 * Sends TID:<tid>=<name>, e.g. tid 7 and name job give TID:7=job. As in the other single-line
	 * steps, a reply not beginning with 250 becomes an IOException carrying both the reply and the
	 * sent line.
	 */
	private void sendTid() throws IOException{
		StringBuffer sb = null;
		String sTmp = null;
		try{
			sb = new StringBuffer("TID:");
			sb.append(m_jJob.getTid());
			sb.append("="+m_jJob.getName());
			sTmp = sb.toString();
			println(sTmp);
			m_sLine = readln();
			if(  m_sLine != null && m_sLine.startsWith("250"))
				return;
			throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was '"+sTmp+"'");
		}finally{
			sb = null;
			sTmp = null;
		}
	}

	private void sendListIndex(int iListIndex) throws Exception {
        StringBuffer sb = null;
        String sTmp = null;
        try{
            sb = new StringBuffer("_LIST_INDEX:");
            sb.append(iListIndex);
            sTmp = sb.toString();
            println(sTmp);
            m_sLine = readln();
            if(  m_sLine != null && m_sLine.startsWith("250"))
                return;
            throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was '"+sTmp+"'");
        }finally{
            sb = null;
            sTmp = null;
        }
    }

	private void sendListOffset(int iListOffset) throws Exception {
        StringBuffer sb = null;
        String sTmp = null;
        try{
            sb = new StringBuffer("_LIST_OFFSET:");
            sb.append(iListOffset);
            sTmp = sb.toString();
            println(sTmp);
            m_sLine = readln();
            if(  m_sLine != null && m_sLine.startsWith("250"))
                return;
            throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was '"+sTmp+"'");
        }finally{
            sb = null;
            sTmp = null;
        }
    }

	private void sendTotalCount(int iTotalCount) throws Exception {
        StringBuffer sb = null;
        String sTmp = null;
        try{
            sb = new StringBuffer("_TOTAL_COUNT:");
            sb.append(iTotalCount);
            sTmp = sb.toString();
            println(sTmp);
            m_sLine = readln();
            if(  m_sLine != null && m_sLine.startsWith("250"))
                return;
            throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was '"+sTmp+"'");
        }finally{
            sb = null;
            sTmp = null;
        }
    }

	/**
	 * Fields are joined without separators: send mode, SCHEDULE when the type is S or REALTIME for
	 * any other type, lower-cased client, job class, channel type. Mode R, type S, client EM,
	 * class A and channel S give TYPE:RSCHEDULEemAS.
	 */
	private void sendType() throws IOException{
		StringBuffer sb = null;
		String sTmp = null;
		try{
			sb = new StringBuffer("TYPE:");
			sb.append(m_jJob.getSendMode());
			
			if(m_jJob.getType().equals("S"))
				sb.append("SCHEDULE");
			else
				sb.append("REALTIME");
		
			sb.append(m_jJob.getClient().toLowerCase());
			sb.append(m_jJob.getJobClass());
			sb.append(m_jJob.getChannelType());

			sTmp = sb.toString();
			println(sTmp);
			m_sLine = readln();
			if( m_sLine != null && m_sLine.startsWith("250"))
				return;
			throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was '"+sTmp+"'");
		}finally{
			sb = null;
			sTmp = null;
		}
	}
	
	/**
	 * run() calls this only for divide jobs, so from there it sends DIVIDE_TYPE:Y.
	 */
	private void sendDivideType() throws IOException{
		StringBuffer sb = null;
		String sTmp = null;
		try{
			sb = new StringBuffer("DIVIDE_TYPE:");
			if (m_jJob.isDivideJob()) sb.append("Y");
			else sb.append("N");

			sTmp = sb.toString();
			println(sTmp);
			m_sLine = readln();
			if( m_sLine != null && m_sLine.startsWith("250"))
				return;
			throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was '"+sTmp+"'");
		}finally{
			sb = null;
			sTmp = null;
		}
	}	
	
	
	private void sendEcareSendType() throws IOException{
		StringBuffer sb = null;
		String sTmp = null;
		try{
			sb = new StringBuffer("_ECARE_SEND_TYPE:");
			sb.append(m_jJob.getMsgType());

			sTmp = sb.toString();
			println(sTmp);
			m_sLine = readln();
			if( m_sLine != null && m_sLine.startsWith("250"))
				return;
			throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was '"+sTmp+"'");
		}finally{
			sb = null;
			sTmp = null;
		}
	}

	private void sendProductType() throws IOException{
		StringBuffer sb = null;
		String sTmp = null;
		try{
			sb = new StringBuffer("PRODUCT_TYPE:");
			sb.append(m_jJob.getProductType());

			sTmp = sb.toString();
			println(sTmp);
			m_sLine = readln();
			if( m_sLine != null && m_sLine.startsWith("250"))
				return;
			throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was '"+sTmp+"'");
		}finally{
			sb = null;
			sTmp = null;
		}
	}

	/**
	 * Sends the list file line by line between a LIST line and a lone '.', then reads one reply
	 * for the whole block. A missing file throws FileNotFoundException, an IOException, so that
	 * attempt is retried; the closes are guarded because an early failure leaves the readers null.
	 */
	private void sendList() throws IOException{
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		String sTmp = null;

		try{
			fis = new FileInputStream(m_sListFile);
			if(Config.useFileEncoding()){
				isr = new InputStreamReader(fis, Config.getFileEncoding());
			}else{
				isr = new InputStreamReader(fis);
			}
			br = new BufferedReader(isr);
			
			println("LIST");
			
			while((sTmp=br.readLine()) != null){
				println(sTmp);
			}
			println(".");
			
			m_sLine = readln();
			if( m_sLine != null && m_sLine.startsWith("250"))
				return;
			throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was 'LIST'");
		}finally{
			try{br.close();}catch(Exception e){}
			try{isr.close();}catch(Exception e){}
			try{fis.close();}catch(Exception e){}
			br = null;
			isr = null;
			fis = null;
			sTmp = null;
		}
	}

	/**
	 * Blocks are sent as a header line, the content as it stands, and a lone '.', with one reply
	 * for the whole block.
	 */
	private void sendHandler() throws IOException{
		println("HANDLER");
		println(m_jJob.getHandler());
		println(".");
		m_sLine = readln();
		if( m_sLine != null && m_sLine.startsWith("250"))
			return;
		throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was 'HANDLER'");
	}

	private void sendTemplate() throws IOException{
		println("TEMPLATE");
		println(m_jJob.getTemplate());
		println(".");
		m_sLine = readln();
		if( m_sLine != null && m_sLine.startsWith("250"))
			return;
		throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was 'TEMPLATE'");
	}

	// 세그멘테이션 용 템플릿 전송루틴
	private void sendSegTemplate() throws IOException{

		// One TEMPLATE_<key> block per segment key, in Hashtable enumeration order, which is
		// unspecified; an empty table sends nothing and a null one throws NullPointerException.
		Hashtable htSegTemList = m_jJob.getSegTemplateList();
		Enumeration ev = htSegTemList.keys();
		String sSeg = "";
		while(ev.hasMoreElements()){

			sSeg = (String)ev.nextElement();

			logger.info("# TEMPLATE_"+sSeg+" send...");
			println("TEMPLATE_"+ sSeg);
			println(m_jJob.getSegTemplate(sSeg));
			println(".");
			m_sLine = readln();
			if( m_sLine != null && m_sLine.startsWith("250"))
				continue;
			throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was 'TEMPLATE_"+sSeg+"'");
		}
	}	

	/**
	 * Each argument goes out as one key:value line with its own reply; key and value are logged
	 * only when tracing is on.
	 */
	private void sendArgs() throws IOException{
		Properties p = null;
		Enumeration enu = null;
		String sKey = null;
		String sValue = null;
		try{
			p = m_jJob.getArgs();
			enu = p.keys();
			while(enu.hasMoreElements()){
				sKey = (String)enu.nextElement();
				sValue = p.getProperty(sKey);
				if(Config.isTrace()){
					logger.info(sKey+":"+sValue);
				}
				println((new StringBuffer(sKey)).append(":").append(sValue).toString() );
				m_sLine = readln();
				if( m_sLine != null && m_sLine.startsWith("250"))
					continue;
				throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was '"+(new StringBuffer(sKey)).append(":").append(sValue)+"'");
			}
		}finally{
			p = null;
			enu = null;
			sKey = null;
			sValue = null;
		}
	}

	/**
	 * Each data entry is sent as a key line, a value line and '.', answered by one reply, so a
	 * value is framed as a block rather than joined to its key.
	 */
	private void sendData() throws IOException{
		Properties p = null;
		Enumeration enu = null;
		String sKey = null;
		String sValue = null;
		try{
			p = m_jJob.getData();
			enu = p.keys();
			
			while(enu.hasMoreElements()){
				sKey = (String)enu.nextElement();
				sValue = p.getProperty(sKey);

				println(sKey);
				println(sValue);
				println(".");
				m_sLine = readln();
				if( m_sLine != null && m_sLine.startsWith("250"))
					continue;
				throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was '"+sKey+"'");
			}
		}finally{
			p = null;
			enu = null;
			sKey = null;
			sValue = null;
		}
	}

	/**
	 * Keep-alive called from the wait loop in run(), which ignores its failures.
	 */
	private void sendNoop() throws IOException{
		println("NOOP");
		m_sLine = readln();
		if( m_sLine != null && m_sLine.startsWith("250"))
			return;
		throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was 'NOOP'");
	}
	
	private void sendRset() throws IOException{
		println("RSET");
		m_sLine = readln();
		if( m_sLine != null && m_sLine.startsWith("250"))
			return;
		throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was 'RSET'");
	}

	private void sendCommit() throws IOException{
		println("COMMIT");
		m_sLine = readln();
		if( m_sLine != null && m_sLine.startsWith("250"))
			return;
		throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was 'COMMIT'");
	}

	private void sendKebServiceType(String _kebServiceType) throws Exception {
        StringBuffer sb = null;
        String sTmp = null;
        try{
            sb = new StringBuffer("_KEB_SERVICE_TYPE:");
            sb.append(_kebServiceType);
            sTmp = sb.toString();
            println(sTmp);
            m_sLine = readln();
            if(  m_sLine != null && m_sLine.startsWith("250"))
                return;
            throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was '"+sTmp+"'");
        }finally{
            sb = null;
            sTmp = null;
        }
    }

	private void sendQuit() throws IOException{
		println("QUIT");

		m_sLine = readln();
		if( m_sLine != null && m_sLine.startsWith("221"))
			return;
		throw new IOException("invalid mas reply '"+m_sLine+"'. lbs message was 'QUIT'");
	}
	
	/**
	 * Returns null at end of stream; every caller treats null like a wrong reply.
	 */
	private String readln() throws IOException{
		String line = m_br.readLine();
		return line;
	}

	/**
	 * Writes CRLF explicitly, so the line ending does not depend on the platform separator.
	 * PrintWriter never throws IOException on write, so a broken connection shows up only at the
	 * next readln().
	 */
	private void println(String _sContent){
		m_pw.print(_sContent);
		m_pw.print("\r\n");
		m_pw.flush();
		_sContent = null;
	}
}
