/*
 * JUnit 3 tests that open a live Oracle connection and step a scrollable result set over
 * NVSENDLOG. They print the values they reach and the timestamps around the steps instead of
 * asserting on them. getConnection tries the configured URL first. When Config reports a dual
 * database, it retries the secondary URL with the same user and password.
 */
package com.ralbefen.lts.worker;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iDriverManager;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.lts.Config;

import java.sql.ResultSet;
import java.util.Date;

import junit.framework.TestCase;

public class RsNextTest extends TestCase {

	/**
	 * Prints Integer.MAX_VALUE, which is 2147483647; no database is touched.
	 */
	public void testInterMax() throws Exception {
		int iAbsolutePos = 35222;
		int iIntMaxValue = Integer.MAX_VALUE; 
		System.out.println( iIntMaxValue );
	}

	
	/**
	 * The caller owns the returned connection; it is closed here only when an exception escapes,
	 * as flagged through bError.
	 */
	public iConnection getConnection() throws Exception {
		String dbServer = "oracle";
		String jdbcDriver = "oracle.jdbc.OracleDriver";		
		String jdbcUrl = "jdbc:oracle:thin:@203.0.113.10:1521:orcl";		
		String jdbcUser = "DB_USER";		
		String jdbcPassword = "DB_PASSWORD";		
		String jdbcCodec = "";		
		String useProxy = "off";
		boolean bError = false;
		iConnection con = null;

		try {
			Class.forName(jdbcDriver);
			try {
				con = iDriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword, jdbcCodec);
				con.setAutoCommit(true);
			} catch (Exception ex) {
				// A failed first connect is rethrown unless dual database mode is on.
				if (Config.isDbDual()) {
					con = iDriverManager.getConnection(Config.getJdbcUrl2(), jdbcUser, jdbcPassword, jdbcCodec);
					con.setAutoCommit(true);
				} else {
					throw ex;
				}
			}
			return con;
		} catch (Exception e) {
			bError = true;
			throw e;
		} finally {
			try {
				if (bError && con != null) 
					con.close();
			} catch (Exception e) {
			}
			con = null;
		}
	}
	
	public void testRsAbsolute() throws Exception{
		iConnection conn = getConnection();
		String query = "SELECT CUSTOMER_KEY, CUSTOMER_EMAIL, CUSTOMER_NM FROM NVSENDLOG";
		// The scroll-insensitive, updatable mode lets absolute() jump straight to a row.
		iPreparedStatement pstmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		iResultSet rs = pstmt.executeQuery();
		// The timestamps printed before and after absolute() show how long the jump to row 1000000
		// took.
		System.out.println(DateUtil.dateToString("HH:mm:ss.SSS", new Date()));
		rs.absolute(1000000);
		System.out.println(DateUtil.dateToString("HHmmssSSS", new Date()));
		System.out.println(rs.getString("CUSTOMER_KEY"));
		System.out.println(rs.getString("CUSTOMER_EMAIL"));
		System.out.println(rs.getString("CUSTOMER_NM"));		
	}
	
	public void testRsNext() throws Exception{
		iConnection conn = getConnection();
		String query = "SELECT CUSTOMER_KEY, CUSTOMER_EMAIL, CUSTOMER_NM FROM NVSENDLOG";
		iPreparedStatement pstmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		iResultSet rs = pstmt.executeQuery();
		int i = 0;
		// The test i++ <= 100 passes for i from 0 through 100, so next() is called 101 times. This
		// leaves the cursor on row 101 if the table has that many rows; the return of next() is
		// not checked.
		while (i++ <= 100) {
			rs.next();
		}
		System.out.println(rs.getString("CUSTOMER_KEY"));
		System.out.println(rs.getString("CUSTOMER_EMAIL"));
		System.out.println(rs.getString("CUSTOMER_NM"));		
	}
}
