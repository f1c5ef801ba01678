/*
 * Stand-in that replaces the maker's common library (com.ralbefen.common.sql.iDriverManager),
 * written from its callers in LTS.
 * Callers disagree on the argument order: worker/RsNextTest.java passes (url, user, password, codec),
 * client/AcceptClient.java passes (driver, url, user, password). The first argument tells them apart.
 */
package com.ralbefen.common.sql;

import java.sql.DriverManager;
import java.sql.SQLException;

public class iDriverManager {

	public static iConnection getConnection(String s1, String s2, String s3, String s4) throws SQLException {
		if (s1 != null && s1.startsWith("jdbc:")) {
			// (url, user, password, codec)
			return new iConnection(DriverManager.getConnection(s1, s2, s3), s4);
		}
		// (driver, url, user, password)
		try {
			Class.forName(s1);
		} catch (ClassNotFoundException e) {
			throw new SQLException("jdbc driver not found : " + s1);
		}
		return new iConnection(DriverManager.getConnection(s2, s3, s4), null);
	}
}
