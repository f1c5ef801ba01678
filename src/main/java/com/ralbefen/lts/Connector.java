package com.ralbefen.lts;

import com.ralbefen.common.dbcp.ConnectionPoolDriver;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.common.xutil.cryption.xCryption;

public class Connector {
	// Attributes
	private static ConnectionPoolDriver pool = null;

	/**
	 * Initailizing.
	 * 
	 * @exception Exception
	 */
	public static void init() throws Exception {
		// The default pool is configured by connInit() before start() is called on it.
		pool = ConnectionPoolDriver.getInstance();
		connInit();
		pool.start();
	}

	/**
	 * ConnectionPoolDriver Initializing.
	 * 
	 * Uses the JDBC settings from Config.
	 * 
	 * @exception Exception
	 */
	public static void connInit() throws Exception {
		String dbPassWord = Config.getJdbcPassword();
		if (Config.getSiteName().equals("citibank")) {
			// For this one site name the configured password is decrypted before use; every other
			// site passes it through unchanged.
			dbPassWord = xCryption.citibank_decrypt(dbPassWord);
		}
		ConnectionPoolDriver.connInit(Config.getJdbcDriver(), Config.getJdbcUrl(), Config.getJdbcUser(), dbPassWord, Config.getJdbcCodec(),
				Config.getMaxConn(), Config.getMaxConn(), null);
	}

	/**
	 * ConnectionPoolDriver Initializing.
	 * 
	 * @param dbSeq This is user db pool No.
	 * 
	 * @exception Exception
	 */
	public static void connInit(String dbSeq) throws Exception {
		// The pool settings for dbSeq are read through a connection from the default pool, so
		// connInit() must have run first.
		iConnection conn = getConnection();

		iStatement sts = null;
		iResultSet rs = null;

		String query = new StringBuilder(" select DRIVER_NM, DRIVER_DSN, DBUSER_ID, DBPASSWORD, ENCODING from NVDBINFO where DBINFO_SEQ= ")
				.append(dbSeq).toString();

		try {
			sts = conn.createStatement();
			rs = sts.executeQuery(query);

			if (rs.next()) {
				String codec = rs.getString("ENCODING");
				// An empty ENCODING is passed on as null, the same as a missing one.
				if (codec != null && codec.equals("")) {
					codec = null;
				}
				String dbPassWord = rs.getString("DBPASSWORD");
				if (Config.getSiteName().equals("citibank")) {
					dbPassWord = xCryption.citibank_decrypt(dbPassWord);
				}
				ConnectionPoolDriver.connInit(rs.getString("DRIVER_NM"), rs.getString("DRIVER_DSN"), rs.getString("DBUSER_ID"), dbPassWord, codec, dbSeq);
			} else {
				// With no NVDBINFO row for dbSeq, no pool is registered and the caller gets this
				// exception.
				throw new Exception(new StringBuilder("DB_SEQ[").append(dbSeq).append("] invalid....").toString());
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (sts != null) {
					sts.close();
				}
			} catch (Exception e) {
			}
			// The lookup connection goes back to the default pool even when the query or the
			// registration fails.
			freeConnection(conn);
		}
	}

	/**
	 * Return a connection from the default pool of ConnectionPoolDriver.
	 * 
	 * @return iConnection
	 * @exception Exception
	 */
	public static iConnection getConnection() throws Exception {
		return ConnectionPoolDriver.getConnection();
	}

	/**
	 * Return the connection from ConnectionPoolDriver with query SEQ infomration in NVDBINFO.
	 * 
	 * @return iConnection
	 * @exception Exception
	 */
	public static iConnection getConnection(String dbSeq) throws Exception {
		// Any failure is taken to mean the pool for dbSeq is not registered yet. It is registered
		// from NVDBINFO and the call is retried once, and a second failure propagates.
		try {
			return ConnectionPoolDriver.getConnection(dbSeq);
		} catch (Exception e) {
			connInit(dbSeq);
			return ConnectionPoolDriver.getConnection(dbSeq);
		}
	}

	/**
	 * Close the given connection.
	 * 
	 * @param con This is connection pool information.
	 */
	public static void freeConnection(iConnection con) {
		freeConnection(null, con);
	}

	/**
	 * Close the given connection.
	 * 
	 * @param dbSeq This is user db pool No.
	 * @param con This is connection pool information
	 */
	public static void freeConnection(String dbSeq, iConnection con) {
		// dbSeq is not used here. A null connection is accepted and close errors are swallowed.
		try {
			if (con != null) {
				con.close();
			}
		} catch (Exception e) {
		}
	}
}
