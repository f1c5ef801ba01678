/*
 * Stand-in that replaces the maker's common library (com.ralbefen.common.sql.iConnection),
 * written from its callers in LTS.
 * Thin wrapper around java.sql.Connection. commit()/rollback() do nothing under autocommit,
 * because callers call them unconditionally. Statements are always created forward-only and
 * read-only: iResultSet buffers rows itself, so scrolling and deleteRow() never reach the
 * driver (callers ask for CONCUR_UPDATABLE but never mean to delete rows in the database).
 * A pooled connection (see com.ralbefen.common.dbcp.ConnectionPoolDriver) overrides close().
 */
package com.ralbefen.common.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class iConnection {

	protected Connection m_cConn;
	protected iCodec m_cCodec;

	public iConnection(Connection con) {
		m_cConn = con;
		m_cCodec = null;
	}

	/**
	 * @param sCodec jdbc.codec value; null, "" or a value naming no codec class means no conversion
	 */
	protected iConnection(Connection con, String sCodec) throws SQLException {
		m_cConn = con;
		m_cCodec = iCodec.forName(sCodec);
	}

	protected Connection conn() throws SQLException {
		Connection con = m_cConn;
		if (con == null)
			throw new SQLException("connection already closed");
		return con;
	}

	public iStatement createStatement() throws SQLException {
		return new iStatement(conn().createStatement(), m_cCodec);
	}

	/** The type and concurrency are not passed on: iResultSet scrolls and deletes rows on its own buffer. */
	public iStatement createStatement(int iType, int iConcur) throws SQLException {
		return createStatement();
	}

	public iPreparedStatement prepareStatement(String sql) throws SQLException {
		return new iPreparedStatement(conn().prepareStatement(iCodec.encode(m_cCodec, sql)), sql, m_cCodec);
	}

	/** The type and concurrency are not passed on (see createStatement(int, int)). */
	public iPreparedStatement prepareStatement(String sql, int iType, int iConcur) throws SQLException {
		return prepareStatement(sql);
	}

	public void setAutoCommit(boolean b) throws SQLException {
		conn().setAutoCommit(b);
	}

	public void commit() throws SQLException {
		Connection con = conn();
		if (!con.getAutoCommit())
			con.commit();
	}

	public void rollback() throws SQLException {
		Connection con = conn();
		if (!con.getAutoCommit())
			con.rollback();
	}

	public void close() throws SQLException {
		Connection con = m_cConn;
		m_cConn = null;
		if (con != null)
			con.close();
	}
}
