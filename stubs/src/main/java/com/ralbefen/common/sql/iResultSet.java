/*
 * Stand-in that replaces the maker's common library (com.ralbefen.common.sql.iResultSet),
 * written from its callers in LTS.
 * Rows are read from the driver as callers step through them and are kept in a client-side buffer
 * (each column read once with getString, CLOBs read completely). This lets callers re-read a column,
 * and lets the resend filter work on any statement, forward-only ones included:
 *   while (rs.next()) if (...) rs.deleteRow();   // drops the row from THIS result set only
 *   rs.firstRow();                                // back to before the first remaining row
 *   rs.absolute(n);                               // next() then gives remaining row n+1
 * The whole result stays in memory until close(), like a scroll-insensitive JDBC result set.
 */
package com.ralbefen.common.sql;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class iResultSet {

	private ResultSet m_rsSet;
	private final iCodec m_cCodec;
	private ResultSetMetaData m_rsmdMeta = null;
	private int m_iColCnt = -1;
	private int[] m_aiColType = null;
	private Map<String, Integer> m_mColIndex = null;

	/** Rows read so far; a deleted row is a null slot. A cell holds a String, null, or the SQLException its read gave. */
	private final List<Object[]> m_lRows = new ArrayList<Object[]>();
	/** Index of the current row in m_lRows; -1 = before the first row, m_lRows.size() = after the last. */
	private int m_iPos = -1;
	private boolean m_bExhausted = false;
	private boolean m_bWasNull = false;

	iResultSet(ResultSet rs, iCodec codec) {
		m_rsSet = rs;
		m_cCodec = codec;
	}

	// ---- cursor ------------------------------------------------------------

	public boolean next() throws SQLException {
		for (int i = m_iPos + 1; i < m_lRows.size(); i++) {
			if (m_lRows.get(i) != null) {
				m_iPos = i;
				return true;
			}
		}
		if (fetch()) {
			m_iPos = m_lRows.size() - 1;
			return true;
		}
		m_iPos = m_lRows.size();
		return false;
	}

	/** Drops the current row from this result set (the database is not touched). */
	public void deleteRow() throws SQLException {
		currentRow();
		m_lRows.set(m_iPos, null);
	}

	/**
	 * Moves before the first remaining row, so that the next call to next() returns it.
	 * 
	 * @return true if any row remains
	 */
	public boolean firstRow() throws SQLException {
		int iLive = 0;
		for (int i = 0; i < m_lRows.size(); i++) {
			Object[] row = m_lRows.get(i);
			if (row != null)
				m_lRows.set(iLive++, row);
		}
		m_lRows.subList(iLive, m_lRows.size()).clear();
		m_iPos = -1;
		return iLive > 0 || fetch();
	}

	/** Like JDBC: moves to remaining row n (1-based; negative counts from the end; 0 = before the first row). */
	public boolean absolute(int row) throws SQLException {
		if (row < 0) {
			while (fetch())
				;
			int iCnt = 0;
			for (Object[] r : m_lRows)
				if (r != null)
					iCnt++;
			row = iCnt + 1 + row;
			if (row <= 0) {
				m_iPos = -1;
				return false;
			}
		}
		m_iPos = -1;
		for (int i = 0; i < row; i++) {
			if (!next())
				return false;
		}
		return row > 0;
	}

	public boolean wasNull() throws SQLException {
		return m_bWasNull;
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		meta();
		return m_rsmdMeta;
	}

	public void close() throws SQLException {
		m_lRows.clear();
		m_iPos = -1;
		m_bExhausted = true;
		ResultSet rs = m_rsSet;
		m_rsSet = null;
		if (rs != null)
			rs.close();
	}

	// ---- getters -----------------------------------------------------------

	public String getString(int col) throws SQLException {
		Object[] row = currentRow();
		if (col < 1 || col > row.length)
			throw new SQLException("invalid column index : " + col);
		Object o = row[col - 1];
		if (o instanceof SQLException)
			throw new SQLException(((SQLException) o).getMessage(), (SQLException) o);
		m_bWasNull = (o == null);
		return (String) o;
	}

	public String getString(String col) throws SQLException {
		return getString(findColumn(col));
	}

	/** getString with SQL NULL returned as "". The value is not trimmed. */
	public String getString2(int col) throws SQLException {
		String s = getString(col);
		return s == null ? "" : s;
	}

	public String getString2(String col) throws SQLException {
		return getString2(findColumn(col));
	}

	/** The whole value of a LONG or CLOB column; null for SQL NULL. */
	public String getLongString(int col) throws SQLException {
		return getString(col);
	}

	/** The stream type (always "AsciiStream" in LTS) does not matter: the value is already read completely. */
	public String getLongString(int col, String sStreamType) throws SQLException {
		return getString(col);
	}

	public int getInt(int col) throws SQLException {
		String s = getString(col);
		if (s == null)
			return 0;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			try {
				return new BigDecimal(s.trim()).intValue();
			} catch (NumberFormatException e2) {
				throw new SQLException("column " + col + " is not a number : " + s);
			}
		}
	}

	public int getInt(String col) throws SQLException {
		return getInt(findColumn(col));
	}

	public long getLong(String col) throws SQLException {
		int idx = findColumn(col);
		String s = getString(idx);
		if (s == null)
			return 0L;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			try {
				return new BigDecimal(s.trim()).longValue();
			} catch (NumberFormatException e2) {
				throw new SQLException("column " + col + " is not a number : " + s);
			}
		}
	}

	// ---- internals ---------------------------------------------------------

	private Object[] currentRow() throws SQLException {
		if (m_iPos < 0 || m_iPos >= m_lRows.size())
			throw new SQLException("no current row");
		Object[] row = m_lRows.get(m_iPos);
		if (row == null)
			throw new SQLException("current row was deleted");
		return row;
	}

	private void meta() throws SQLException {
		if (m_rsmdMeta != null)
			return;
		if (m_rsSet == null)
			throw new SQLException("result set already closed");
		m_rsmdMeta = m_rsSet.getMetaData();
		m_iColCnt = m_rsmdMeta.getColumnCount();
		m_aiColType = new int[m_iColCnt];
		for (int i = 0; i < m_iColCnt; i++)
			m_aiColType[i] = m_rsmdMeta.getColumnType(i + 1);
	}

	private int findColumn(String sName) throws SQLException {
		if (m_mColIndex == null) {
			meta();
			Map<String, Integer> map = new HashMap<String, Integer>();
			for (int i = m_iColCnt; i >= 1; i--) { // the first column of a name wins, as in JDBC
				map.put(m_rsmdMeta.getColumnName(i).toUpperCase(), i);
			}
			for (int i = m_iColCnt; i >= 1; i--) {
				map.put(m_rsmdMeta.getColumnLabel(i).toUpperCase(), i);
			}
			m_mColIndex = map;
		}
		Integer idx = m_mColIndex.get(sName == null ? null : sName.toUpperCase());
		if (idx == null)
			throw new SQLException("invalid column name : " + sName);
		return idx.intValue();
	}

	/** Reads the next row from the driver into the buffer. */
	private boolean fetch() throws SQLException {
		if (m_bExhausted || m_rsSet == null)
			return false;
		if (!m_rsSet.next()) {
			m_bExhausted = true;
			return false;
		}
		meta();
		Object[] row = new Object[m_iColCnt];
		// in column order: Oracle LONG columns can only be read that way
		for (int i = 0; i < m_iColCnt; i++) {
			try {
				row[i] = iCodec.decode(m_cCodec, readColumn(i + 1));
			} catch (SQLException e) {
				row[i] = e; // thrown when (if ever) the caller reads this column
			}
		}
		m_lRows.add(row);
		return true;
	}

	private String readColumn(int col) throws SQLException {
		int iType = m_aiColType[col - 1];
		if (iType == Types.CLOB || iType == Types.NCLOB) {
			Reader r = m_rsSet.getCharacterStream(col);
			if (r == null)
				return null;
			try {
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[8192];
				int n;
				while ((n = r.read(buf)) > 0)
					sb.append(buf, 0, n);
				return sb.toString();
			} catch (java.io.IOException e) {
				throw new SQLException("failed to read column " + col + " : " + e, e);
			} finally {
				try {
					r.close();
				} catch (java.io.IOException e) {
				}
			}
		}
		return m_rsSet.getString(col);
	}
}
