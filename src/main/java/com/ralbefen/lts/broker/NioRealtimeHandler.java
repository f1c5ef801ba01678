/*
 * Accepts connections through a MINA stream handler and serves each one on its own thread,
 * speaking a line-based text protocol that builds a Job and hands it to the JobManager. A client
 * sends "AID:n" to start a job, then "name:value" argument lines, bare-keyword data blocks ended
 * by ".", and optional "FILE:name" attachments whose lines are base64-decoded to disk until ".".
 * "COMMIT" queues the job, and "QUIT" ends the session. Most replies are a bare numeric code: 250
 * for success, 500 for errors, 554 for a failed COMMIT, and 221 on QUIT. A Counter shared with the
 * caller tracks live session threads.
 */
package com.ralbefen.lts.broker;

import com.ralbefen.common.InetUtil.BASE64Decoder;
import com.ralbefen.common.util.Counter;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.lts.util.Util;
import com.ralbefen.lts.Config;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.apache.mina.common.IoSession;
import org.apache.mina.handler.StreamIoHandler;

/**
 * NIO실시간 접수기 클래스
 *  
 */
public class NioRealtimeHandler extends StreamIoHandler {
    static Logger logger = Logger.getLogger(NioRealtimeHandler.class);

    private JobManager m_jm;
    private Counter m_cnt;		// 현재 사용중 쓰레드 카운팅

    /**
     * 생성자
     * 
     * @param _jm
     */
    public NioRealtimeHandler(JobManager _jm, Counter _cnt) {
        m_jm = _jm;
        m_cnt = _cnt;
    }
    
    /**
     * IO 다루기
     *
     */
    protected void processStreamIo(IoSession session, InputStream in, OutputStream out) {
        NioRealtimeParser parser;

        parser = new NioRealtimeParser(in, out, m_cnt);
        // The loopback flag is set before start(), so the new thread sees it; only local
        // connections may ask for the status report.
        parser.m_bLoopback = ((InetSocketAddress) session.getRemoteAddress()).getAddress().isLoopbackAddress();
        // The MINA callback returns at once and the parser thread does all blocking reads and
        // writes on the session streams.
        parser.start();
    }	
	
    private class NioRealtimeParser extends Thread {
        private InputStream in;
        private OutputStream out;

        private BufferedReader m_br;
        private PrintWriter m_pw;

        private Job m_jJob;
        private String m_sLine;
        private String m_sRtnMsg;
        private boolean m_bFirstRequest;
        private String m_sRequesterIp;
        private String m_sAID;

        private BufferedOutputStream bos;
        private BufferedInputStream bis;

        private boolean isDataDoing;
        private boolean m_bLoopback;	// 요청자가 이 서버 자신인지 (상태 조회는 여기서만)
        private Counter counter;
        
        public NioRealtimeParser(InputStream in, OutputStream out, Counter _cnt) {
            this.in = in;
            this.out = out;
    	    counter = _cnt;
        }

        public void run() {
            byte[] buf = new byte[1024]; // attach file transfer buffer
            BASE64Decoder b64d = null;

            b64d = new BASE64Decoder();

            // The active-thread counter goes up on entry, and the finally block lowers it on every
            // exit path: QUIT, end of stream or an exception.
            try {
	    		// 현재 사용중 쓰레드 카운팅 증가
                counter.inc();
                m_sRequesterIp = "";
                // The requester IP is still empty here, so connect, close and quit entries are
                // logged with an empty IP.
                Log.logAcc(m_sRequesterIp, "(connected)", null);
		
		// reader , writer 설정
                if (Config.getRealtimeCharset() == "") {
                    m_br = new BufferedReader(new InputStreamReader(in));
                } else {
                    m_br = new BufferedReader(new InputStreamReader(in, Config.getRealtimeCharset()));
                }
                // Auto-flush is off; println flushes after each reply instead.
                m_pw = new PrintWriter(out, false);
		
                println("220 LTS NIO realtime service ready");

                while (true) {
			// A null line means the client closed the stream, which ends the loop and runs the
			// cleanup in finally.
			if ((m_sLine = readln()) == null) {
			    break;
			}
                    // While an attachment is open, every line is file data, so command parsing is
                    // bypassed until the terminating "." line.
                    if (isDataDoing) {
                        try {
                            // Lines in data mode are not trimmed, so only a line that is exactly
                            // "." ends the file.
                            if (m_sLine.equals(".")) { // 파일 끝
                                int iRtnCode = 250;

                                bos.flush();
                                bos.close();
                                logger.info("attach file save is success");
                                isDataDoing = false;
                                println(String.valueOf(iRtnCode));
                            } else {
                                // base64 디코딩 후 파일에 기록
                                buf = b64d.decodeBuffer(m_sLine);
                                // Each line is decoded on its own and appended, so the client must
                                // send whole base64 groups per line.
                                bos.write(buf);
                                bos.flush();
                            }
                        } catch (Exception e) {
                            // A decode or write failure closes the file, leaves data mode and
                            // replies 500, so the session can continue with commands.
                            logger.error(e.toString(), e);
                            bos.close();
                            isDataDoing = false;
                            int iRtnCode = 500;
                            println(String.valueOf(iRtnCode));
                        }
                    } else {
                        // Trimming applies only to command lines, so " QUIT " is accepted.
                        m_sLine = m_sLine.trim();

                        // what's going on?
                        if (m_jJob == null && m_sLine.equals("what's going on") && m_bLoopback) {
                            processBackdoor(m_sLine);
                            continue;
                        }

                        // 리젝트 리셋
                        if (m_sLine.toUpperCase().equals("RESET REJECT")) {
                            // The reply is the text returned by the reject manager, not a numeric
                            // code.
                            println(LtsStart.rejectManager.reset());
                            continue;
                        }

                        int iRtnCode = processRequest(m_sLine);
                        // A 221 reply ends the session after it is sent; all other codes keep the
                        // loop reading.
                        if (iRtnCode == 221)
                        {
                            println(String.valueOf(iRtnCode));
                            break;
                        }      

                        println(String.valueOf(iRtnCode));
                    }
                    // Per-line state is cleared so each request starts fresh.
                    m_sRtnMsg = null;
                    m_sLine = null;
                }
            } catch (Exception e) {
                Log.logAcc(m_sRequesterIp, e.getMessage(), e);
                logger.error(e.toString(), e);
            } finally {
               // Pairs with the increment at the start of run, so the shared count matches the
               // live sessions.
               counter.dec();
		counter = null;
		Log.logAcc(m_sRequesterIp, "(closed)", null);

                try {
                    if (m_pw != null) {
                        m_pw.close();
                    }
                } catch (Exception e) {
                }

                try {
                    if (m_br != null) {
                        m_br.close();
                    }
                } catch (Exception e) {
                }

                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (Exception e) {
                }

                try {
                    if (bis != null) {
                        bis.close();
                    }
                } catch (Exception e) {
                }

                m_pw = null;
                m_br = null;
                bos = null;
                bis = null;

                b64d = null;
                m_sLine = null;
            }
        }

        /**
         * Builds the config, start time, job counts and accept-thread count into one text block;
         * each count section is skipped when its static reference in LtsStart is null. The block
         * ends with a blank line and a "." line, the same terminator readUntilDot uses.
         */
        private void processBackdoor(String _sLine) throws IOException {
            StringBuffer sb;
	    int iTotalScheduleJobCnt = 0;
	    int iWorkingScheduleJobCnt = 0;
	    int iTotalRealtimeJobCnt = 0;
	    int iWorkingRealtimeJobCnt = 0;
	    int iRealtimeAcceptThreadCnt = 0;

            sb = null;
	
            try {
                sb = new StringBuffer();
	    
                // System information
                sb.append("config :").append("\r\n");
                sb.append(Config.getConfigToString()).append("\r\n");
		
                // Real process information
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

        /**
         * Handles one trimmed command line and returns the reply code. IOExceptions are rethrown
         * so run ends the session; any other exception is logged against the current job and
         * turned into 554 for COMMIT or 500 otherwise. The branches are checked in order, so an
         * "AID:" or "FILE:" line is never stored as an argument.
         */
        private int processRequest(String _sLine) throws IOException {
            try {
                int idx = _sLine.indexOf(':');
                String sMessage = null;

                if (_sLine.equalsIgnoreCase("QUIT")) {
                    // do nothing. quit
                    Log.logAcc(m_sRequesterIp, "quit(AID:" + (m_sAID == null ? "N/A"
                            : m_sAID) + ")", null);
                    return 221;
                } else if (_sLine.toUpperCase().startsWith("RECOVER")) {
                    // Takes everything after the 7-character keyword: "RECOVER 123" gives " 123"
                    // with its leading space, and the branch then returns 250.
                    String TID = _sLine.substring(7);
		    int j=-1;
		    
		    m_jm.recover(TID);
                } else if (_sLine.equalsIgnoreCase("COMMIT")) {
                    // COMMIT without an open job is answered 554.
                    if (m_jJob == null) {
                        m_sRtnMsg = "AID not specified";
                        return 554;
                    }
                    if (Config.useJobIntercepter()){
                        String sMode = m_jJob.getArg("MANUAL_MODE");
                        // MANUAL_MODE must be exactly "Y" to pass true to the intercepter; any
                        // other value or absence uses the one-argument form.
                        if ( (sMode != null) && sMode.equals("Y")){
                            m_jm.addJob( JobIntercepter.progressJob(m_jJob, true));
                        }else{
                            m_jm.addJob( JobIntercepter.progressJob(m_jJob));
                        }
                    }else{
                        m_jm.addJob(m_jJob);
                    }
                    m_sRtnMsg = "COMMIT AID:" + m_jJob.getNo();
                    // Clearing the job means the next job needs a new AID line before arguments or
                    // data.
                    m_jJob = null;
                } else if (_sLine.toUpperCase().startsWith("AID") && idx > 0) {
                    int iNo;

                    try {
                        // On a parse failure the reply is 500 and any job already open stays in
                        // place.
                        iNo = Integer.parseInt(_sLine.substring(idx + 1).trim());
                    } catch (Exception e) {
                        m_sRtnMsg = "invalid AID:" + _sLine.substring(idx + 1);
                        return 500;
                    }

                    // A valid AID replaces any open job without committing it, so its arguments
                    // and data are dropped.
                    m_sAID = String.valueOf(iNo);
                    m_jJob = new Job(iNo, Util.getResultSeq(), "R",
                            "EC", "R");
                    m_jJob.setRequesterIp(m_sRequesterIp);
                    m_sRtnMsg = "AID:" + iNo;
                } else if (_sLine.toUpperCase().startsWith("FILE") && idx > 0) {
                    String sFilename = null;
                    String fPath;

                    logger.info("File save started....................");

                    try {
                        if (m_jJob == null) {
                            m_sRtnMsg = "AID not specified";
                            return 500;
                        }

                        // Attach Filename (경로 부분은 제거)
                        sFilename = new File(_sLine.substring(idx + 1).trim()).getName();

                        // set path and filename
                        fPath = Config.getSpool() + Config.getRealFileAttachPath()
                                + File.separator
                                + Sprintf.format(String.valueOf(m_jJob.getNo()),
                                        15, '0');

                        // Debug output
                        logger.info("Attach File Path: " + fPath);
                        logger.info("Attach Filename: " + sFilename);

                        // Make file directory
                        File dir = new File(fPath);

                        // Missing directories, including parents, are created before the file is
                        // opened.
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        // File create
                        bos = new BufferedOutputStream(new FileOutputStream(fPath.trim()
                                + File.separator + sFilename));

                        // From here run treats incoming lines as base64 data until ".", and only
                        // then sends the 250 that closes the transfer.
                        isDataDoing = true;

                        logger.info("Transfer Ok");

                        m_sRtnMsg = "file trans ok : " + sFilename;
                    } catch (Exception e) {
                        // A failure to create the directory or file answers 500 and leaves data
                        // mode off.
                        m_sRtnMsg = "file trans error : " + sFilename;
                        return 500;
                    }
                } else if (idx > 0) {
                    String sName;
                    String sValue;

                    // Arguments need an open job, which only an AID line creates.
                    if (m_jJob == null) {
                        m_sRtnMsg = "AID not specified";
                        return 500;
                    }

                    sName = _sLine.substring(0, idx).trim();
                    sValue = _sLine.substring(idx + 1).trim();
                    m_jJob.setArg(sName, sValue);
                    m_sRtnMsg = new StringBuffer("received argument ").append(sName)
                            .append(":").append(sValue).toString();
                } else {
                    if (m_jJob == null) {
                        m_sRtnMsg = "AID not specified";
                        return 500;
                    }
                    // A line with no colon is a data key; the following lines up to "." become its
                    // value, read here before any reply is sent.
                    m_jJob.setData(_sLine, readUntilDot());
                    m_sRtnMsg = "received data " + _sLine;
                }
                
            } catch (IOException ioe) {
                throw ioe;
            } catch (Exception e) {
                if (m_jJob == null) {
                    Log.logErr(-1, -1L, "R", "EC", "R", null, null, null, m_sRequesterIp, e, 3);
                } else {
                    Log.logJob(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob.getSendMode(), null, null, null, null, null, null, "FAIL", "ACCEPT_REALTIME", m_jJob.getName(), m_sRequesterIp, null);
                    Log.logErr(m_jJob.getNo(), m_jJob.getResultSeq(), m_jJob.getType(), m_jJob.getClient(), m_jJob.getSendMode(), null, null, m_jJob.getName(), m_sRequesterIp, e, 3);
                }

                m_sRtnMsg = "request failed";
                if (_sLine.equalsIgnoreCase("COMMIT")) {
                    return 554;
                } else {
                    return 500;
                }
            } finally {
                _sLine = null;
            }
            // Any branch that does not return early answers 250.
            return 250;
        }

        /**
         * Replies always end in CRLF whatever the platform line separator, and each reply is
         * flushed at once.
         */
        private void println(String _sMsg) throws IOException {
            m_pw.print(_sMsg);
            m_pw.print("\r\n");
            m_pw.flush();
            _sMsg = null;
        }
	    
        private String readln() throws IOException {
            return m_br.readLine();
        }
                    
        /**
         * Joins lines with CRLF and no trailing separator, so "a", "b", "." gives "a\r\nb"; the
         * "." line is consumed and not included. End of stream also ends the block, returning what
         * was read so far.
         */
        private String readUntilDot() throws IOException {
            StringBuffer sb = null;
            String sLine = null;
            boolean bFirst = true;

            try {
                sb = new StringBuffer();

                while ((sLine = readln()) != null) {
                    if (sLine.equals(".")) {
                        break;
                    }

                    if (bFirst) {
                        bFirst = false;
                    } else {
                        sb.append("\r\n");
                    }
                    sb.append(sLine);
                }

                return sb.toString();
            } finally {
                sb = null;
                sLine = null;
            }
        }
    }
}
