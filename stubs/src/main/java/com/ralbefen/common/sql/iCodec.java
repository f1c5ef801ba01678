/*
 * Stand-in that replaces the maker's common library (com.ralbefen.common.sql.iCodec),
 * written from its callers in LTS.
 * Config.java loads jdbc.codec as a class: "com.x.Y" by its full name, "_X" as
 * com.ralbefen.common.sql.iCodec_X; any other value ("" or a charset word) means no codec.
 * The JDBC wrappers decode every string read and encode every string (and SQL text) written.
 */
package com.ralbefen.common.sql;

import java.sql.SQLException;

public abstract class iCodec {

	/** Converts a string read from the database. */
	public abstract String decode(String s);

	/** Converts a string before it is sent to the database. */
	public abstract String encode(String s);

	/**
	 * Resolves a jdbc.codec value the same way Config.java does.
	 * 
	 * @return the codec, or null when the value names no codec class
	 */
	static iCodec forName(String sName) throws SQLException {
		if (sName == null)
			return null;
		String sClass = sName.trim();
		if (sClass.startsWith("_"))
			sClass = "com.ralbefen.common.sql.iCodec" + sClass;
		else if (!sClass.startsWith("com."))
			return null;
		try {
			return (iCodec) Class.forName(sClass).newInstance();
		} catch (Exception e) {
			throw new SQLException("invalid jdbc codec [" + sName + "] : " + e);
		}
	}

	static String decode(iCodec codec, String s) {
		return (codec == null || s == null) ? s : codec.decode(s);
	}

	static String encode(iCodec codec, String s) {
		return (codec == null || s == null) ? s : codec.encode(s);
	}
}
