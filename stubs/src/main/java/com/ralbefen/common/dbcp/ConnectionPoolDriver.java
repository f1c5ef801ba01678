/*
 * Stand-in that replaces the maker's common library (com.ralbefen.common.dbcp.ConnectionPoolDriver),
 * written from its callers in LTS (Connector.java).
 * Named pools of JDBC connections; the pool set up with poolName null is the default pool.
 * Connections are handed out in autocommit mode; close() on one gives it back to its pool.
 * maxPool = most idle connections kept, maxConn = most connections open at once (<= 0: no limit);
 * at the limit getConnection() waits until a connection is given back.
 * getConnection(poolName) throws when that pool is not set up: Connector sets it up and retries.
 */
package com.ralbefen.common.dbcp;

import com.ralbefen.common.sql.iConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConnectionPoolDriver {
	private static final Logger logger = Logger.getLogger(ConnectionPoolDriver.class);

	private static final String DEFAULT_POOL = "";
	private static final ConnectionPoolDriver m_cpdInstance = new ConnectionPoolDriver();
	private static final Map<String, Pool> m_mPools = new HashMap<String, Pool>();

	private ConnectionPoolDriver() {
	}

	public static ConnectionPoolDriver getInstance() {
		return m_cpdInstance;
	}

	/**
	 * Sets up (or sets up again) a pool and checks that a connection can be opened.
	 * 
	 * @param poolName null for the default pool
	 */
	public static void connInit(String driver, String url, String user, String password, String codec, int maxPool, int maxConn,
			String poolName) throws Exception {
		if (driver != null && driver.trim().length() > 0) {
			Class.forName(driver.trim());
		}
		Pool pool = new Pool(poolName == null ? DEFAULT_POOL : poolName, url, user, password, codec, maxPool, maxConn);
		PooledConnection.open(pool).close(); // fail now if the database or the codec is wrong
		Pool old;
		synchronized (m_mPools) {
			old = m_mPools.put(pool.m_sName, pool);
		}
		if (old != null) {
			old.retire();
		}
		logger.info("connection pool [" + pool.m_sName + "] initialized : " + url + " (maxPool=" + maxPool + ", maxConn=" + maxConn + ")");
	}

	/** Sets up a pool without limits. */
	public static void connInit(String driver, String url, String user, String password, String codec, String poolName) throws Exception {
		connInit(driver, url, user, password, codec, -1, -1, poolName);
	}

	/** Nothing to start: connections are opened on demand. */
	public void start() {
		synchronized (m_mPools) {
			logger.info("connection pools ready : " + m_mPools.keySet());
		}
	}

	/** A connection from the default pool. */
	public static iConnection getConnection() throws Exception {
		return getConnection(null);
	}

	/** A connection from the named pool; throws if that pool is not set up. */
	public static iConnection getConnection(String poolName) throws Exception {
		String sName = poolName == null ? DEFAULT_POOL : poolName;
		Pool pool;
		synchronized (m_mPools) {
			pool = m_mPools.get(sName);
		}
		if (pool == null) {
			throw new SQLException("connection pool [" + sName + "] not initialized");
		}
		return PooledConnection.open(pool);
	}

	/** One named pool. All state is guarded by the pool's own monitor. */
	private static class Pool {
		final String m_sName;
		final String m_sUrl;
		final String m_sUser;
		final String m_sPassword;
		final String m_sCodec;
		final int m_iMaxPool;
		final int m_iMaxConn;
		private final LinkedList<Connection> m_lIdle = new LinkedList<Connection>();
		private int m_iOpen = 0; // idle + handed out
		private boolean m_bRetired = false;

		Pool(String sName, String sUrl, String sUser, String sPassword, String sCodec, int iMaxPool, int iMaxConn) {
			m_sName = sName;
			m_sUrl = sUrl;
			m_sUser = sUser;
			m_sPassword = sPassword;
			m_sCodec = sCodec;
			m_iMaxPool = iMaxPool;
			m_iMaxConn = iMaxConn;
		}

		/** An idle connection that still works, or a new one; waits while maxConn connections are out. */
		Connection take() throws SQLException {
			while (true) {
				Connection con = null;
				synchronized (this) {
					long lWaitStart = System.currentTimeMillis();
					while (m_lIdle.isEmpty() && m_iMaxConn > 0 && m_iOpen >= m_iMaxConn) {
						try {
							wait(60000L);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							throw new SQLException("interrupted while waiting for a connection of pool [" + m_sName + "]");
						}
						if (m_lIdle.isEmpty() && m_iOpen >= m_iMaxConn) {
							logger.warn("pool [" + m_sName + "] : all " + m_iMaxConn + " connections in use, waiting for "
									+ (System.currentTimeMillis() - lWaitStart) / 1000 + "s");
						}
					}
					if (!m_lIdle.isEmpty()) {
						con = m_lIdle.removeFirst();
					} else {
						m_iOpen++; // reserve a slot, then connect outside the lock
					}
				}
				if (con == null) {
					try {
						con = DriverManager.getConnection(m_sUrl, m_sUser, m_sPassword);
						con.setAutoCommit(true);
						return con;
					} catch (SQLException e) {
						closeQuietly(con);
						dropped();
						throw e;
					} catch (RuntimeException e) {
						closeQuietly(con);
						dropped();
						throw e;
					}
				}
				if (isUsable(con)) {
					return con;
				}
				logger.info("pool [" + m_sName + "] : dropped a broken idle connection");
				closeQuietly(con);
				dropped();
			}
		}

		/** Takes a connection back: kept idle in autocommit mode, or closed if broken, surplus or retired. */
		void release(Connection con) {
			boolean bKeep = false;
			try {
				if (!con.isClosed()) {
					if (!con.getAutoCommit()) {
						con.rollback();
						con.setAutoCommit(true);
					}
					bKeep = true;
				}
			} catch (Throwable t) {
				logger.info("pool [" + m_sName + "] : dropped a broken connection : " + t);
			}
			synchronized (this) {
				if (bKeep && !m_bRetired && (m_iMaxPool <= 0 || m_lIdle.size() < m_iMaxPool)) {
					m_lIdle.addLast(con);
					notifyAll();
					return;
				}
			}
			closeQuietly(con);
			dropped();
		}

		/** Replaced by a newer pool of the same name: close idle connections, close the rest when given back. */
		void retire() {
			LinkedList<Connection> idle;
			synchronized (this) {
				m_bRetired = true;
				idle = new LinkedList<Connection>(m_lIdle);
				m_iOpen -= m_lIdle.size();
				m_lIdle.clear();
				notifyAll();
			}
			for (Connection con : idle) {
				closeQuietly(con);
			}
		}

		private synchronized void dropped() {
			m_iOpen--;
			notifyAll();
		}

		private static boolean isUsable(Connection con) {
			try {
				if (con.isClosed())
					return false;
			} catch (Throwable t) {
				return false;
			}
			try {
				return con.isValid(5);
			} catch (Throwable t) { // driver older than JDBC 4
				return true;
			}
		}

		private static void closeQuietly(Connection con) {
			if (con == null)
				return;
			try {
				con.close();
			} catch (Throwable t) {
			}
		}
	}

	/** What callers get: close() gives the connection back to its pool, once. */
	private static class PooledConnection extends iConnection {
		private final Pool m_pPool;

		private PooledConnection(Pool pool, Connection con) throws SQLException {
			super(con, pool.m_sCodec);
			m_pPool = pool;
		}

		static PooledConnection open(Pool pool) throws SQLException {
			Connection con = pool.take();
			try {
				return new PooledConnection(pool, con);
			} catch (SQLException e) { // unknown codec class
				pool.release(con);
				throw e;
			}
		}

		public void close() throws SQLException {
			Connection con;
			synchronized (this) {
				con = m_cConn;
				m_cConn = null;
			}
			if (con != null)
				m_pPool.release(con);
		}
	}
}
