/*
 * Collects AcceptDto records and writes them to a database through the prepared statement each
 * record builds for the held connection. Records are either queued with addDto and run in order by
 * execute, or set singly with setDto and run by executeUpdate. Both methods return the summed
 * update count and write one log line for each statement that fails with SQLException. createQuery
 * only returns CREATE TABLE text for NVREALTIMEACCEPT and runs nothing.
 */
package com.ralbefen.lts.client;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iDriverManager;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.lts.dto.AcceptDto;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

public class AcceptClient {

	private iConnection con;

	private ArrayList<AcceptDto> dtos;

	private AcceptDto dto;

	/**
	 * Creates a client with no connection, as main does to build a record without touching a
	 * database.
	 */
	public AcceptClient() {
		dtos = new ArrayList<AcceptDto>();
	}

	public AcceptClient(Connection con) {
		dtos = new ArrayList<AcceptDto>();
		this.con = new iConnection(con);
	}

	/**
	 * Opens a new connection from a driver class name, URL and credentials; any failure passes up
	 * to the caller.
	 */
	public AcceptClient(String driver, String url, String id, String passWd) throws Exception {
		dtos = new ArrayList<AcceptDto>();
		this.con = iDriverManager.getConnection(driver, url, id, passWd);
	}

	/**
	 * The log file is created or truncated before any work, so a fully successful run leaves it
	 * empty. Each record gets its own statement, closed in finally. An SQLException is logged and
	 * the loop goes on, so with three one-row inserts where the second fails, this returns 2 and
	 * writes one log line. Other exceptions stop the loop, but the file is still closed.
	 */
	public int execute(String logPath) throws IOException {
		FileWriter fw = new FileWriter(logPath);

		int cnt = 0;
		iPreparedStatement pstmt = null;
		try {
			for (int i = 0; i < this.dtos.size(); i++) {
				// Resetting here means a failure inside getPreparedStatement logs the exception
				// text rather than the previous record's statement.
				pstmt = null;
				try {
					pstmt = dtos.get(i).getPreparedStatement(con);
					cnt += pstmt.executeUpdate();
				} catch (SQLException e) {
					// The statement's own text is logged when it was built; otherwise the
					// exception is.
					fw.write((pstmt != null ? pstmt.toString() : String.valueOf(e)) + "\r\n");
				} finally {
					closeQuietly(pstmt);
				}
			}
		} finally {
			fw.close();
		}

		return cnt;
	}

	/**
	 * Does the same as one pass of execute, but for the record given to setDto, which is separate
	 * from the queued list.
	 */
	public int executeUpdate(String logPath) throws IOException {
		FileWriter fw = new FileWriter(logPath);

		int cnt = 0;
		iPreparedStatement pstmt = null;
		try {
			pstmt = dto.getPreparedStatement(con);
			cnt += pstmt.executeUpdate();
		} catch (SQLException e) {
			fw.write((pstmt != null ? pstmt.toString() : String.valueOf(e)) + "\r\n");
		} finally {
			closeQuietly(pstmt);
			fw.close();
		}

		return cnt;
	}

	/**
	 * Close errors are swallowed so that they cannot hide the update count or stop the next record
	 * from running.
	 */
	private static void closeQuietly(iPreparedStatement pstmt) {
		if (pstmt != null) {
			try {
				pstmt.close();
			} catch (Exception ignore) {
			}
		}
	}

	public void setDto(AcceptDto dto) {
		this.dto = dto;
	}

	public boolean addDto(AcceptDto dto) {
		return dtos.add(dto);
	}

	/**
	 * Builds the record from the values in AcceptDto constructor order, queues it for execute and
	 * returns the list's add result.
	 */
	public boolean addDto(String svcId, String umsChannelType, String channel, String seq, String reqDt, String reqTm, String tmplType,
					String receiverType, String secuYn, String secuKey, String receiverId, String receiverNm, String receiverEmail,
					String senderNm, String senderEmail, String subject, String sendFg, String html, String slot1, String slot2,
					String attachPath1, String attachPath2, String attachPath3, String securityPath, int attachCnt) {

		AcceptDto dto = new AcceptDto(svcId, umsChannelType, channel, seq, reqDt, reqTm, tmplType, receiverType, secuYn, secuKey,
						receiverId, receiverNm, receiverEmail, senderNm, senderEmail, subject, sendFg, html, slot1, slot2, attachPath1,
						attachPath2, attachPath3, securityPath, attachCnt);
		return this.dtos.add(dto);
	}

	public int startInsert() {
		return 0;
	}

	public static String createQuery() {
		StringBuffer retStr = new StringBuffer();

		retStr.append("CREATE TABLE NVREALTIMEACCEPT ");
		retStr.append("     ( ");
		retStr.append("             CHANNEL        CHAR(2 BYTE) NOT NULL                , ");  // 채널 M:Mail, S:Sms, W:Web
		retStr.append("             SVC_ID         VARCHAR2(6 BYTE) NOT NULL            , ");  // 클라이언트 ID (메일의 JOBNO와 유사)
		retStr.append("             SEQ            VARCHAR2(16 BYTE) NOT NULL           , ");  // 클라이언트 유일키 시퀀스
		retStr.append("             REQ_DT         VARCHAR2(8 BYTE) NOT NULL            , ");  // 요청일자
		retStr.append("             REQ_TM         VARCHAR2(6 BYTE) NOT NULL            , ");  // 요청시간
		retStr.append("             RESULT_SEQ     NUMBER(16)                           , ");  // 수신결과 RESULT SEQ
		retStr.append("             TMPL_TYPE      CHAR(1 BYTE)                         , ");  // 템플릿종류 (0-파일템플릿, 2-쿼리템플릿, 3-텍스트개별)
		retStr.append("             RECEIVER_TYPE  CHAR(1 BYTE)                         , ");  // 수신자리스트 유형 (0-텍스트개별, 1-파일 3-쿼리개별, 4-전체)
		retStr.append("             SECU_YN        CHAR(1 BYTE)                         , ");  // 해석코드 사용여부
		retStr.append("             SECU_KEY       VARCHAR2(13 BYTE)                    , ");  // 해석 코드
		retStr.append("             RECEIVER_ID    VARCHAR2(50 BYTE)                    , ");  // 수신자 아이디
		retStr.append("             RECEIVER_NM    VARCHAR2(50 BYTE)                    , ");  // 수신자명
		retStr.append("             RECEIVER_EMAIL VARCHAR2(100 BYTE)                   , ");  // 수신자 이메일
		retStr.append("             SENDER_NM      VARCHAR2(50 BYTE)                    , ");  // 발신자명
		retStr.append("             SENDER_EMAIL   VARCHAR2(100 BYTE)                   , ");  // 발신자 이메일
		retStr.append("             SUBJECT        VARCHAR2(255 BYTE)                   , ");  // 메일 제목
		retStr.append("             SEND_FG        CHAR(1 BYTE)                         , ");  // 발송여부(Y,N)
		retStr.append("             DATA LONG                                           , ");  // 메일헤드 + BODY
		retStr.append("             SLOT1            VARCHAR2(100 BYTE)                 , ");  // SLOT1
		retStr.append("             SLOT2            VARCHAR2(100 BYTE)                 , ");  // SLOT2
		retStr.append("             UMS_CHANNEL_TYPE CHAR(1 BYTE)                       , ");  // UMS 연동 채널('S', 'L', 'M') 셋중에하나
		retStr.append("             ATTACH_PATH1     VARCHAR2(1000 BYTE)                , ");  // 첨부파일1
		retStr.append("             ATTACH_PATH2     VARCHAR2(1000 BYTE)                , ");  // 첨부파일2
		retStr.append("             ATTACH_PATH3     VARCHAR2(1000 BYTE)                , ");  // 첨부파일3
		retStr.append("             SECURITY_PATH    VARCHAR2(1000 BYTE)                , ");  // 보안파일
		retStr.append("             ATTACH_COUNT     NUMBER(1) ");  // 첨부파일 개수
		retStr.append("     ) ");

		return retStr.toString();
	}

	/**
	 * Builds a client without a connection and sets one record whose values repeat the field
	 * names; nothing is executed.
	 */
	public static void main(String[] args) {
		AcceptClient client = new AcceptClient();

		AcceptDto dto = new AcceptDto("svcId", "umsChannelType", "channel", "seq", "reqDt", "reqTm", "tmplType", "receiverType",
						"secuYn", "secuKey", "receiverId", "receiverNm", "receiverEmail", "senderNm", "senderEmail", "subject",
						"sendFg", "html", "slot1", "slot2", "attachPath1", "attachPath2", "attachPath3", "securityPath", 0);

		client.setDto(dto);
	}
}
