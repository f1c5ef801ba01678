/*
 * A per-connection thread that serves a line-based text protocol over one socket: it greets with
 * 220, reads CRLF lines and answers each command with a numeric code. A client opens a job with
 * "AID:n", adds "name:value" arguments and named data blocks ended by a lone ".", may upload
 * base64 attachment lines after "FILE:name", then sends COMMIT to hand the job to the JobManager,
 * or QUIT to close with 221. The current job (m_jJob), the attachment stream (bos) and the
 * isDataDoing flag carry state between lines, so run and processRequest must see commands in that
 * order. The shared Counter is raised at start and lowered in the finally block, so it tracks live
 * connections. insertJobToDB separately writes a job's arguments and data rows into two tables.
 */
package com.ralbefen.lts.broker;

import com.ralbefen.common.InetUtil.BASE64Decoder;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.util.Counter;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.lts.util.Util;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.JobManager;
import com.ralbefen.lts.LtsStart;
import com.ralbefen.lts.dto.Job;
import com.ralbefen.lts.util.JobIntercepter;
import com.ralbefen.lts.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

public class RealtimeBroker extends Thread {
	static Logger logger = Logger.getLogger(RealtimeBroker.class);

    private Socket m_sock;
    private BufferedReader m_br;
    private PrintWriter m_pw;
    private JobManager m_mgr;
    private Counter m_cnt;
    /**
     * Job being built; null until an AID line, and set back to null after COMMIT so a later COMMIT
     * without a new AID is rejected.
     */
    private Job m_jJob;
    private String m_sLine;
    /**
     * Set by processRequest for each command, but run only sends the numeric code; it is cleared
     * after every line.
     */
    private String m_sRtnMsg;
    private boolean m_bFirstRequest;
    private String m_sRequesterIp;
    /**
     * Last parsed AID, kept only for the QUIT log entry; COMMIT does not clear it.
     */
    private String m_sAID;
    
    /**
     * Open attachment file; created by FILE and closed on the terminating ".", on a decode or
     * write error, or in run's finally block.
     */
    private BufferedOutputStream bos = null;
    private BufferedInputStream bis = null;
    
    /**
     * When true, run treats every incoming line as attachment data instead of a command.
     */
    private boolean isDataDoing = false;
    

    /****************************************************
     *  name : RealtimeBroker
     *  desc : constructor
     ****************************************************/
    public RealtimeBroker(Socket _sock,JobManager _jmMgr,Counter _cnt) {
        setName("RealtimeBroker");
        m_sRequesterIp = null;
        m_sock = null;
        m_br = null;
        m_pw = null;
        m_mgr = null;
        m_cnt = null;
        m_jJob = null;
        m_sLine = null;
        m_sRtnMsg = null;
        m_sAID = null;
        m_sock = _sock;
        m_mgr = _jmMgr;
        m_cnt = _cnt;
        m_bFirstRequest = true;
        _sock = null;
        _jmMgr = null;
        _cnt = null;
    }

    /****************************************************
     *  name : run
     *  desc : RealtimeBroker.run()
     ****************************************************/
    public void run() {
    	
    	// decodeBuffer returns a fresh array for each line, so buf is simply replaced and its
    	// initial size never limits a line.
    	byte[] buf = new byte[1024];
    	BASE64Decoder b64d = null;
    	b64d = new BASE64Decoder();
    	
        try {
            // Paired with m_cnt.dec() in finally, so the count drops even when the connection ends
            // with an exception.
            m_cnt.inc();
            m_sRequesterIp = m_sock.getInetAddress().getHostAddress();
            Log.logAcc(m_sRequesterIp, "(connected)",null);
            // Seconds to milliseconds, e.g. 30 becomes 30000; a read idle longer than this throws,
            // reaches the outer catch and ends the connection.
            m_sock.setSoTimeout(Config.getRealtimeTimeoutSec() * 1000);
            // An empty configured charset means the platform default encoding is used.
            if ("".equals(Config.getRealtimeCharset())) {
                m_br = new BufferedReader(new InputStreamReader(m_sock.getInputStream()));
            } else {
                m_br = new BufferedReader(new InputStreamReader(m_sock.getInputStream(),Config.getRealtimeCharset()));
            }
            // Autoflush is off; println flushes after every reply.
            m_pw = new PrintWriter(m_sock.getOutputStream(), false);
            println("220 LTS realtime service ready");
            // The loop ends on end of stream (readLine returns null), after QUIT, or when any
            // exception escapes.
            while ((m_sLine = readln()) != null) {
            	
            	// Attachment mode: lines are not trimmed here, so only an exact "." ends the file
            	// and any other line is decoded as base64.
            	if(isDataDoing){
            		try {
            			if(m_sLine.equals(".")){
            				int iRtnCode = 250;
	           				 bos.flush();
	        	    		 bos.close();
	        	    		 logger.info("attach file save is success");
	        	    		 isDataDoing = false;//DATA 전환 Flag 종료
	        	    		 println(String.valueOf(iRtnCode));
            			} else {
            				// Each line is decoded and written on its own and flushed, so bytes
            				// reach the file as they arrive.
            				buf = b64d.decodeBuffer(m_sLine);
            				bos.write(buf);
            				bos.flush();
            			}
            		} catch(Exception e) {
            			logger.error(e.toString(), e);
            			bos.close();
            			isDataDoing = false;
                        int iRtnCode = 500;
                        println(String.valueOf(iRtnCode));
            		}
            		
            	} else {
	            	// Only command mode trims lines; attachment lines are used as received.
	            	m_sLine = m_sLine.trim();
	            	
	                // The status dump is offered only to a loopback client with no job open;
	                // continue skips the numeric reply because processBackdoor writes its own
	                // dot-terminated text.
	                if ((m_jJob == null) && (m_sLine.equals("what's going on")) && m_sock.getInetAddress().isLoopbackAddress()) {
	                    processBackdoor(m_sLine);
	                    continue;
	                }
	                
	                // Accepted case-insensitively at any point in command mode, even with a job
	                // open; the reply is the reset result text, not a code.
	                if(m_sLine.toUpperCase().equals("RESET REJECT")) {
	                	println(LtsStart.rejectManager.reset());
	                	continue;
	                }
	                
	                // On 221 the reply is sent before leaving the loop, so the client still sees
	                // the close code.
	                int iRtnCode = processRequest(m_sLine);
	                if (iRtnCode == close) {
	                    println(String.valueOf(iRtnCode));
	                    break;
	                }
	                println(String.valueOf(iRtnCode));
            	}
                m_sRtnMsg = null;
                m_sLine = null;
            }
        } catch (Exception e) {
            Log.logAcc(m_sRequesterIp, e.getMessage(),e);
            logger.error(e.toString(), e );
        } finally {
            m_cnt.dec();
            m_cnt = null;
            Log.logAcc(m_sRequesterIp, "(closed)",null);
            try { if (m_pw != null) m_pw.close(); } catch (Exception ex) { }
            try { if (m_br != null) m_br.close(); } catch (Exception ex) { }
            try { if (bos != null) bos.close(); } catch (Exception ex) { }
            try { if(bis != null) bis.close(); } catch (Exception ex) { }
            try { if (m_sock != null) m_sock.close(); } catch (Exception ex) { }
            m_pw = null;
            m_br = null;
            bos = null;
            bis = null;
            m_sock = null;
            b64d = null;
            m_sLine = null;
        }
    }

    /****************************************************
     *  name : processRequest
     *  desc : processRequest
     ****************************************************/
    private int processRequest(String _sLine) throws IOException {
        try {
        	int idx = _sLine.indexOf(':');
            String sMessage = null;
            if (_sLine.equalsIgnoreCase("QUIT")) {
                Log.logAcc(m_sRequesterIp, "quit(AID:" + ((m_sAID == null)? "N/A" : m_sAID) + ")",null);
                return close;
            }
            if (_sLine.toUpperCase().startsWith("RECOVER")) {
            	int j=-1;
                // The prefix is matched case-insensitively but substring(7) keeps the original
                // text, e.g. "recover 12" passes " 12"; the result is 250 whether or not a job is
                // open.
                m_mgr.recover(_sLine.substring(7));
            } else if (_sLine.equalsIgnoreCase("COMMIT")) {
                // COMMIT without a job answers 554, not 500.
                if (m_jJob == null) {
                    m_sRtnMsg = "AID not specified";
                    return invalid;
                }

                // With the intercepter enabled, only an exact "Y" in MANUAL_MODE selects the
                // two-argument progressJob call.
                if(Config.useJobIntercepter()) {
                	String sMode = m_jJob.getArg("MANUAL_MODE");
                	if (sMode!=null && sMode.equals("Y")) {
                		m_mgr.addJob(JobIntercepter.progressJob(m_jJob, true));
                	} else {
                		m_mgr.addJob(JobIntercepter.progressJob(m_jJob));
                	}
                }else
                	m_mgr.addJob(m_jJob);
                	
                
                // The job number is reported, then the job is dropped so each commit needs a fresh
                // AID line.
                m_sRtnMsg = "COMMIT AID:" + m_jJob.getNo();
                m_jJob = null;
            } else if (_sLine.toUpperCase().startsWith("AID") && idx > 0) {
                int iNo;
                try {
                    // "AID: 42" yields 42; "AID:x" fails with 500. A new AID replaces any
                    // uncommitted job without committing it.
                    iNo = Integer.parseInt(_sLine.substring(idx + 1).trim());
                } catch (Exception e) {
                    m_sRtnMsg = "invalid AID:" + _sLine.substring(idx + 1);
                    return failed;
                }
                m_sAID = String.valueOf(iNo);
                m_jJob = new Job(iNo, Util.getResultSeq(), "R", "EC", "R");
                m_jJob.setRequesterIp(m_sRequesterIp);
                m_sRtnMsg = "AID:" + iNo;
            } else if(_sLine.toUpperCase().startsWith("FILE") && idx > 0){
            
            	logger.info("File save started....................");
            	
            	String sFilename = null;
            	String fPath = null;
           	 try{
            		if (m_jJob == null) {
                        m_sRtnMsg = "AID not specified";
                        return failed;
                    }
            		
            		// keep only the last path element so the file stays inside the attach directory
            		sFilename = new File(_sLine.substring(idx + 1).trim()).getName();
            		
            		// Directory is spool plus attach path plus a folder named from the job number
            		// run through Sprintf.format with width 15 and fill '0', so each job's
            		// attachments share one folder.
            		fPath = Config.getSpool()+Config.getRealFileAttachPath()+File.separator+Sprintf.format(String.valueOf(m_jJob.getNo()), 15, '0');

            		logger.info("Attach File Path: "+fPath);
            		logger.info("Attach Filename: "+sFilename);
            		
            		File dir = new File(fPath);
            		// If mkdirs fails, opening the stream below throws and the catch reports
            		// failure.
            		if(!dir.exists()){
            			dir.mkdirs();
            		}
            		
            		// FileOutputStream truncates an existing file of the same name, so re-sending
            		// a name overwrites it.
            		bos = new BufferedOutputStream(new FileOutputStream(new StringBuilder(fPath.trim()).append(File.separator).append(sFilename).toString()));
            		// From the next line on, run feeds lines into bos until ".".
            		isDataDoing = true;  // 데이터로 전환 Flag
            		
            		logger.info("Transfer Ok");
            		
            		m_sRtnMsg = "file trans ok : "+sFilename;
           	 } catch(Exception e) {
           		 m_sRtnMsg = "file trans error : "+sFilename;
           		 return failed;
           	}
            	
            } else if (idx > 0) {
                if (m_jJob == null) {
                    m_sRtnMsg = "AID not specified";
                    return failed;
                }
                // Split at the first colon only, e.g. "TITLE: a:b" gives name "TITLE" and value
                // "a:b".
                String sName = _sLine.substring(0, idx).trim();
                String sValue = _sLine.substring(idx + 1).trim();
                m_jJob.setArg(sName, sValue);
                m_sRtnMsg = "received argument " + sName + ":" + sValue;
            } else {
                if (m_jJob == null) {
                    m_sRtnMsg = "AID not specified";
                    return failed;
                }
                // readUntilDot reads the following lines straight from the socket, so those lines
                // get no reply of their own; one reply follows the whole block.
                m_jJob.setData(_sLine, readUntilDot());
                m_sRtnMsg = "received data " + _sLine;
            }
        } catch (IOException ioe) {
            // I/O errors are rethrown so run ends the connection instead of answering 500.
            throw ioe;
        } catch (Exception e) {
            // Without a job, the error is logged with -1 placeholders for the job number and
            // result sequence.
            if (m_jJob == null) {
                Log.logErr(-1, -1L, "R", "EC", "R", null, null, null, m_sRequesterIp, e, 3);
            } else {
                    Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(),
                            m_jJob.getClient(), m_jJob.getSendMode(), null, null, null,
                            null, null, null, "FAIL", "ACCEPT_REALTIME",
                            m_jJob.getName(), m_sRequesterIp,null);
                Log.logErr(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(),
                        m_jJob.getClient(), m_jJob.getSendMode(), null, null, m_jJob.getName(), m_sRequesterIp,
                        e, 3);
            }
            m_sRtnMsg = "request failed";
            // A failed COMMIT reports 554, matching a COMMIT with no job; every other failure is
            // 500.
            if (_sLine.equalsIgnoreCase("COMMIT"))
                return invalid;
            return failed;
        } finally {
            _sLine = null;
        }
        return success;
    }
    
    /****************************************************
     *  name : insertJobToDB
     *  desc : insertJobToDB
     ****************************************************/
    public void insertJobToDB(Job _job) {
    	iConnection conn = null;
    	iPreparedStatement pstmt = null;
    	iPreparedStatement pstmt2 = null;
    	
    	try {
    		conn = Connector.getConnection();

    		Properties pArgs = _job.getArgs();
    		Enumeration eKeys = pArgs.keys();
    		StringBuffer sb = new StringBuffer();
    		while(eKeys.hasMoreElements()) {
    			String name = String.valueOf(eKeys.nextElement());
    			String value = pArgs.getProperty(name);
    			sb.append(name).append(":").append(value).append("/");
    		}
    		// Removes the trailing "/"; with no arguments the column gets "".
    		String sArgs = sb.length() > 0 ? sb.substring(0, sb.length()-1) : "";
    		pArgs=null;
            eKeys=null;
            sb=null;
    		
    		pstmt = conn.prepareStatement("INSERT INTO NVREALTIMERESENDINFO(USER_ID, ECARE_NO, RESULT_SEQ, ECARE_NM, INVOKE_TIME, ARGS) VALUES(?,?,?,?,?,?) ");
    		pstmt.setString(1, _job.getUserId());
    		pstmt.setInt(2, _job.getNo());
    		pstmt.setString(3, _job.getTid().substring(15));
    		pstmt.setString(4, _job.getName());
			pstmt.setString(5, _job.getRequestTime());
			pstmt.setString(6, sArgs);
			
			pstmt.executeUpdate();

			pstmt2 = conn.prepareStatement("INSERT INTO NVREALTIMERESENDDATAS(USER_ID, ECARE_NO, RESULT_SEQ, DATA_NAME, DATA_VALUE) VALUES(?,?,?,?,?) ");
			
			Properties pDatas = _job.getData();
			Enumeration eDataKeys = pDatas.keys();
			while(eDataKeys.hasMoreElements()) {
    			String name = String.valueOf(eDataKeys.nextElement());
    			String value = pDatas.getProperty(name);
    			pstmt2.setString(1, _job.getUserId());
        		pstmt2.setInt(2, _job.getNo());
        		pstmt2.setString(3, _job.getTid().substring(15));
        		pstmt2.setString(4, name);
        		pstmt2.setString(5, value);
        		pstmt2.executeUpdate();
			}
			eDataKeys=null;
	        pDatas=null;
    		
    	} catch(Exception ex) {
    		logger.error(ex.toString(), ex);
		}finally {
            try { if (pstmt != null)  pstmt.close(); } catch(Exception e) { } 
            try { if (pstmt2 != null)  pstmt2.close(); } catch(Exception e) { } 
			try { if (conn != null) Connector.freeConnection(conn); } catch(Exception e) { } 
	        pstmt=null;
	        pstmt2=null;
        }
    }


    /****************************************************
     *  name : processBackdoor
     *  desc : processBackdoor
     ****************************************************/
    private void processBackdoor(String _sLine) throws IOException {
        StringBuffer sb = null;
        int iTotalScheduleJobCnt = 0;
        int iWorkingScheduleJobCnt = 0;
        int iTotalRealtimeJobCnt = 0;
        int iWorkingRealtimeJobCnt = 0;
        int iRealtimeAcceptThreadCnt = 0;
        try {
            sb = new StringBuffer();
            sb.append("config :").append("\r\n");
            sb.append(Config.getConfigToString()).append("\r\n");
            sb.append("\r\n");
            sb.append("server start time : ").append(LtsStart.getStartTime()).append("\r\n");
            if (LtsStart.jmSchedule != null) {
                iTotalScheduleJobCnt = LtsStart.jmSchedule.getTotalJobCnt();
                iWorkingScheduleJobCnt = LtsStart.jmSchedule.getWorkingThreadCnt(); 
                sb.append("total schedule jobs : ").append(iTotalScheduleJobCnt).append("\r\n");
                sb.append("working schedule jobs : ").append(iWorkingScheduleJobCnt).append("\r\n");
            }
            if (LtsStart.jmRealtime != null) {
                iTotalRealtimeJobCnt = LtsStart.jmRealtime.getTotalJobCnt();
                iWorkingRealtimeJobCnt = LtsStart.jmRealtime.getWorkingThreadCnt(); 
                sb.append("total realtime jobs : ").append(iTotalRealtimeJobCnt).append("\r\n");
                sb.append("working realtime jobs : ").append(iWorkingRealtimeJobCnt).append("\r\n");
            }
            if (LtsStart.rlListener != null) {
                iRealtimeAcceptThreadCnt = LtsStart.rlListener.getThreadCnt();
                sb.append("realtime accept threads : " + iRealtimeAcceptThreadCnt).append("\r\n");
            }
            sb.append("\r\n").append(".").append("\r\n");
            println(sb.toString());
        } finally {
            sb = null;
            _sLine = null;
        }
    }

    /****************************************************
     *  name : println
     *  desc : println
     ****************************************************/
    private void println(String _sMsg) throws IOException {
        m_pw.print(_sMsg);
        m_pw.print("\r\n");
        m_pw.flush();
        _sMsg = null;
    }

    /****************************************************
     *  name : readln
     *  desc : readln
     ****************************************************/
    private String readln() throws IOException {
        return m_br.readLine();
    }

    /****************************************************
     *  name : readUntilDot
     *  desc : readUntilDot
     ****************************************************/
    private String readUntilDot() throws IOException {
        StringBuffer sb = null;
        String sLine = null;
        boolean bFirst = true;
        try {
            sb = new StringBuffer();
            while ((sLine = readln()) != null && !sLine.equals(".")) {
                if (bFirst)
                    bFirst = false;
                else
                    sb.append("\r\n");
                sb.append(sLine);
            }
            return sb.toString();
        } finally {
            sb = null;
            sLine = null;
        }
    }

    /**
     * Reply codes: 554 for COMMIT without a job or a failed COMMIT, 500 for other failures, 250
     * for success, 221 for QUIT.
     */
    private final static int invalid = 554;
    private final static int failed = 500;
    private final static int success = 250;
    private final static int close = 221;

}
