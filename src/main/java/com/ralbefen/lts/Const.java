/*
 * String codes shared across the package, grouped as collection kind, client, send mode, mailing
 * mode, channel, service status, service work step and database column type names. The same letter
 * is reused across groups ("R" is REALTIME, REAL_SEND and SERVICE_READY; "T" is MMS_CHANNEL,
 * TEST_SEND and SERVICE_STOP), so a code means something only when you know which group the field
 * belongs to.
 */
package com.ralbefen.lts;

public class Const {
	/**
	 * Carriage return plus line feed, for text that needs two-byte line ends whatever the
	 * platform.
	 */
	public static final String CRLF = "\r\n";

	// Collection (* receiver input or file)
	public static final String SCHEDULE = "S";

	public static final String REALTIME = "R";

	public static final String NREALTIME = "N";

	public static final String BILL = "B";

	// Client
	public static final String EM = "EM";

	public static final String EC = "EC";

	public static final String EB = "EB";

	public static final String ER = "ER";

	// Sending Mode
	public static final String TEST_SEND = "T";

	public static final String REAL_SEND = "R";

	// Mailing Mode
	public static final String INFO_MAIL = "I";

	public static final String AD_MAIL = "A";

	// Channel Type
	public static final String MAIL_CHANNEL = "M";

	public static final String SMS_CHANNEL = "S";

	public static final String FAX_CHANNEL = "F";

	public static final String MMS_CHANNEL = "T";

	// Service Status
	public static final String SERVICE_READY = "R";

	/**
	 * JobManager.work leaves a job in this status queued and starts no worker for it.
	 * JobManager.recover turns it back into SERVICE_READY so the job runs again.
	 */
	public static final String SERVICE_WORK = "W";

	public static final String SERVICE_END = "E";

	/**
	 * The letter is "O", not "E", because "E" is already SERVICE_END. JobManager.work drops jobs
	 * in this status and in SERVICE_END, SERVICE_SUSPEND and SERVICE_STOP from its queue.
	 */
	public static final String SERVICE_ERROR = "O";

	public static final String SERVICE_SUSPEND = "S";

	public static final String SERVICE_STOP = "T";

	// service work
	public static final String SERVICE_WORK_MAKE_TARGET = "MT";

	public static final String SERVICE_WORK_MAS_SEND = "MS";

	/**
	 * The values in this group match the column type names Oracle reports, such as VARCHAR2, BFILE
	 * and the INTERVAL types.
	 */
	public static final String DB_COLUMN_TYPE_NAME_CHAR = "CHAR";

	public static final String DB_COLUMN_TYPE_NAME_VARCHAR2 = "VARCHAR2";

	public static final String DB_COLUMN_TYPE_NAME_LONG = "LONG";

	public static final String DB_COLUMN_TYPE_NAME_RAW = "RAW";

	public static final String DB_COLUMN_TYPE_NAME_LONG_RAW = "LONG RAW";

	public static final String DB_COLUMN_TYPE_NAME_NUMBER = "NUMBER";

	public static final String DB_COLUMN_TYPE_NAME_FLOAT = "FLOAT";

	public static final String DB_COLUMN_TYPE_NAME_BINARY_FLOAT = "BINARY_FLOAT";

	public static final String DB_COLUMN_TYPE_NAME_BINARY_DOUBLE = "BINARY_DOUBLE";

	public static final String DB_COLUMN_TYPE_NAME_DATE = "DATE";

	public static final String DB_COLUMN_TYPE_NAME_TIMESTAMPTZ = "TIMESTAMPTZ";

	public static final String DB_COLUMN_TYPE_NAME_TIMESTAMPLTZ = "TIMESTAMPLTZ";

	public static final String DB_COLUMN_TYPE_NAME_ROWID = "ROWID";

	public static final String DB_COLUMN_TYPE_NAME_REFCURSOR = "REFCURSOR";

	public static final String DB_COLUMN_TYPE_NAME_BLOB = "BLOB";

	public static final String DB_COLUMN_TYPE_NAME_CLOB = "CLOB";

	public static final String DB_COLUMN_TYPE_NAME_BFILE = "BFILE";

	public static final String DB_COLUMN_TYPE_NAME_INTERVALYM = "INTERVALYM";

	public static final String DB_COLUMN_TYPE_NAME_INTERVALDS = "INTERVALDS";
}
