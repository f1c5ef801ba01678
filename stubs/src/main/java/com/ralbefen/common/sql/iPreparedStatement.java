/*
 * Stand-in that replaces the maker's common library (com.ralbefen.common.sql.iPreparedStatement),
 * written from its callers in LTS. Thin wrapper around java.sql.PreparedStatement that remembers
 * the bound values, so toString() (logged by callers on failure) shows the SQL and its values.
 */
package com.ralbefen.common.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

public class iPreparedStatement {

	private final PreparedStatement m_psStmt;
	private final String m_sSql;
	private final iCodec m_cCodec;
	private final Map<Integer, Object> m_mParams = new TreeMap<Integer, Object>();

	iPreparedStatement(PreparedStatement pstmt, String sql, iCodec codec) {
		m_psStmt = pstmt;
		m_sSql = sql;
		m_cCodec = codec;
	}

	public boolean execute() throws SQLException {
		return m_psStmt.execute();
	}

	public iResultSet executeQuery() throws SQLException {
		return new iResultSet(m_psStmt.executeQuery(), m_cCodec);
	}

	public int executeUpdate() throws SQLException {
		return m_psStmt.executeUpdate();
	}

	public void setString(int idx, String value) throws SQLException {
		m_psStmt.setString(idx, iCodec.encode(m_cCodec, value));
		m_mParams.put(idx, value == null ? null : "'" + value + "'");
	}

	public void setInt(int idx, int value) throws SQLException {
		m_psStmt.setInt(idx, value);
		m_mParams.put(idx, value);
	}

	public void setLong(int idx, long value) throws SQLException {
		m_psStmt.setLong(idx, value);
		m_mParams.put(idx, value);
	}

	public void setNull(int idx, int sqlType) throws SQLException {
		m_psStmt.setNull(idx, sqlType);
		m_mParams.put(idx, null);
	}

	public void close() throws SQLException {
		m_psStmt.close();
	}

	/** The SQL text followed by the bound values, e.g. "insert ... values (?,?) [1=5, 2='abc']". */
	public String toString() {
		StringBuilder sb = new StringBuilder(String.valueOf(m_sSql)).append(" [");
		boolean bFirst = true;
		for (Map.Entry<Integer, Object> e : m_mParams.entrySet()) {
			if (!bFirst)
				sb.append(", ");
			sb.append(e.getKey()).append('=').append(e.getValue());
			bFirst = false;
		}
		return sb.append(']').toString();
	}
}
