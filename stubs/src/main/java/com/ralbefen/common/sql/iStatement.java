/*
 * Stand-in that replaces the maker's common library (com.ralbefen.common.sql.iStatement),
 * written from its callers in LTS. Thin wrapper around java.sql.Statement.
 */
package com.ralbefen.common.sql;

import java.sql.SQLException;
import java.sql.Statement;

public class iStatement {

	private final Statement m_sStmt;
	private final iCodec m_cCodec;

	iStatement(Statement stmt, iCodec codec) {
		m_sStmt = stmt;
		m_cCodec = codec;
	}

	public boolean execute(String sql) throws SQLException {
		return m_sStmt.execute(iCodec.encode(m_cCodec, sql));
	}

	public iResultSet executeQuery(String sql) throws SQLException {
		return new iResultSet(m_sStmt.executeQuery(iCodec.encode(m_cCodec, sql)), m_cCodec);
	}

	public void setMaxRows(int iMax) throws SQLException {
		m_sStmt.setMaxRows(iMax);
	}

	public void close() throws SQLException {
		m_sStmt.close();
	}
}
