/*
 * Sends a local file to a remote TCP service through TcpipClient. It opens the connection and sets
 * the application id and four named arguments. It then reads the whole file into memory, hands its
 * bytes to the client and commits. Every client reply is checked for an expected code prefix, and
 * any failure ends the job with a logged exception.
 */
package com.ralbefen.lts.test;

import com.ralbefen.lts.Config;
import com.ralbefen.lts.client.TcpipClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import org.apache.log4j.Logger;

/**
 * @see 파일소켓 전송
 */
public class FileSocketTransfer{
	
    /**
     * One logger shared by all instances; it records job progress and, when Config.isTrace() is
     * on, each server reply.
     */
    static Logger logger = Logger.getLogger(FileSocketTransfer.class);
	
	/**
	 * param follows the index layout listed in main. Index 4 is both the file name sent to the
	 * server and the last part of the local path.
	 */
	public void FileByteTrans(String[] param){
		logger.info("[FileSocketTransfer]FileByteTrans()");
		TcpipClient tc = null;

        boolean bDebug = Config.isTrace();
        String sRet = null;

		try{
            // STEP 0 : TCPIP Client 생성
            tc = new TcpipClient();
			logger.info("[FileSocketTransfer]TcpipClient생성()");
            // open must answer with a reply starting "220"; every later command must answer with
            // "250", or the job is aborted by throwing.
            sRet = tc.open("203.0.113.10", 9100 );
            if( sRet == null || !sRet.startsWith("220") )
                throw new Exception("method TcpipClient.open() error : "+ sRet);
            if (bDebug)	logger.info(sRet);

            // STEP 1 : 어플리케이션 아이디 설정
           sRet = tc.setAID(param[0]);
            if( sRet == null || !sRet.startsWith("250") )
                throw new Exception("method TcpipClient.setAID() error : "+ sRet);
            if (bDebug)	logger.info("AID : "+ sRet);
            
            sRet = tc.setArg("IUSERID", param[1]);
            if( sRet == null || !sRet.startsWith("250") )
                throw new Exception("method TcpipClient.setArg() error : "+ sRet);
            if (bDebug)	logger.info("IUSERID : "+ sRet);

            sRet = tc.setArg("INAME", param[2]);
            if( sRet == null || !sRet.startsWith("250") )
                throw new Exception("method TcpipClient.setArg() error : "+ sRet);
            if (bDebug)	logger.info("INAME : "+ sRet);

            sRet = tc.setArg("IEMAIL", param[3]);
            if( sRet == null || !sRet.startsWith("250") )
                throw new Exception("method TcpipClient.setArg() error : "+ sRet);
            if (bDebug)	logger.info("IEMAIL : "+ sRet);
            
            sRet = tc.setArg("IFILENAME", param[4]);
            if( sRet == null || !sRet.startsWith("250") )
                throw new Exception("method TcpipClient.setArg() error : "+ sRet);
            if (bDebug)	logger.info("IFILENAME : "+ sRet);
            
            /*-----------------------------------------------------------
        	 * 파일전송 Start
        	 *------------------------------------------------------------*/
        	String samFile = param[5]+param[4];
        	// The file path is param[5] + param[4] with no separator added, so the folder in
        	// param[5] must end with a slash.
        	BufferedInputStream bis = new BufferedInputStream(new FileInputStream(samFile));
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	
        	int count = 0;
        	byte[] buf = new byte[1024];
        	
        	// count starts at 0, so the first pass writes nothing. Each later pass writes the
        	// bytes read on the previous pass, and the loop stops when read returns -1. For
        	// example, a 2500-byte file writes 0, 1024, 1024, then 452.
        	while(count != -1) {
        		baos.write(buf, 0, count);
        		count = bis.read(buf);
        	}
        	baos.flush();
        	
        	/*-----------------------------------------------------------
        	 * 전송할 File Bin쓰기 설정
        	 *------------------------------------------------------------*/        	
        	sRet = tc.setEncodingTransFile(param[4], baos.toByteArray());
            if( sRet == null || !sRet.startsWith("250") )
                throw new Exception("method TcpipClient.setArg() error : "+ sRet);
            if (bDebug)	logger.info("FILE TRANS : "+ sRet);

            // commit comes after all arguments and the file bytes are set, so the server receives
            // a complete request.
            sRet = tc.commit();
            if( sRet == null || !sRet.startsWith("250") )
                throw new Exception("method TcpipClient.commit() error : "+ sRet);
            if (bDebug)	logger.info("COMMIT : "+ sRet);

            tc.quit();
            tc = null;

        	// The streams are closed only on the success path; an earlier exception jumps straight
        	// to the catch.
        	bis.close();
        	bis = null;
        	
        	baos.close();
        	baos = null;
        	
            
			
			logger.info("JOB SUCCESSED---------!");
		}catch(Exception e){
			// The error is logged, not rethrown, so the caller gets no signal that the transfer
			// failed.
			logger.error(e.toString(), e);
		}

	}
	
    public static void main(String[] args) {
    
    	/**
		 * array index 0 = 서비스코드
		 * array index 1 = 유저아이디
		 * array index 2 = 담당자이름
		 * array index 3 = 담당자이메일
    	 * array index 4 = 파일명 
		 * array index 5 = 파일위치 
		 */
		FileSocketTransfer fileSocketTransfer = new FileSocketTransfer();
		
		String[] param = new String[6] ;
		param[0] = "8";
		param[1] = "testuser";
		param[2] = "홍길동";
		param[3] = "testuser@mail.example";
		param[4] = "187CANON.zip";
		// Joined with param[4], this gives the local path c:/Work/187CANON.zip.
		param[5] = "c:/Work/"; 
		fileSocketTransfer.FileByteTrans(param);
		
    }
}
