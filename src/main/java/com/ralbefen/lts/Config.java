/*
 * Parses a properties-formatted configuration string into static settings and exposes them through
 * static getters, so one configuration is shared by every caller in the class loader. `init` must
 * run before any getter is trusted. It loads the text, sets up log4j and checks the database
 * connection keys. It then reads the scheduler on/off flags, ports and polling intervals, parses
 * the message transfer tables (each table's percents must sum to 100), reads the optional
 * interface, dual-database and embedded-database sections, logs the result and only then sets the
 * done flag. `refreshMemory` later rewrites a small subset of timing and limit values at run time.
 * The two `getJdbcProperties` methods turn the stored values, or one `NVDBINFO` row, into
 * connection-pool properties.
 */
package com.ralbefen.lts;

import com.ralbefen.common.sql.iCodec;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.lts.util.Util;
import com.ralbefen.lts.dto.MtsInfo;
import com.ralbefen.lts.util.LtsUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Has no instance members; every field and method is static. The fields are written by `init`,
 * partly rewritten by `refreshMemory`, and changed otherwise only through
 * `setStandbySchedulerStarted` and the public fields `m_bDbDual` and `m_bJavadb`.
 */
public class Config
{
    /**
     * Obtained when the class loads, before `init` configures log4j. log4j applies a later
     * `configure` call to loggers already obtained, so this logger writes through the file `init`
     * loads.
     */
    static Logger logger = Logger.getLogger(Config.class);

    // 초기화 완료(true) or 안함(false)
    private static boolean m_bInitDone = false;

    // MN context's server root
    private static String m_sServerRoot = null;

    // test mail 번호
    private static int m_iTestMailNo;

    // MTS info cycle string
    private static HashMap<String,String> m_sMtsInfo = new HashMap<String,String>();

    /**
     * Map key under which the single `mts.info` string and its parsed array are kept, next to the
     * per-service keys `EM`, `EC`, `EB` and `ER` in both `m_sMtsInfo` and `m_miaMtsInfo`.
     */
    private static final String m_sDefaultMtsInfo = "default";

    /**
     * `init` sets this true when `mts.info` is given and false when per-service keys are used.
     * While it is true, `getMtsInfo` ignores its argument and always answers from the `default`
     * entry.
     */
    private static boolean m_bDefaultMtsInfo = true;

    // MTS Message Transfer Service info
    private static HashMap<String,MtsInfo[]> m_miaMtsInfo = new HashMap<String,MtsInfo[]>();

    // database server (ORACLE | DB2 | MSSQL | SYBASE | INFORMIX)
    private static String m_sDbServer = null;

    // database jdbc driver
    private static String m_sJdbcDriver = null;

    // database jdbc url
    private static String m_sJdbcUrl = null;

    // database jdbc user
    private static String m_sJdbcUser = null;

    // database jdbc password
    private static String m_sJdbcPassword= null;

    // database jdbc codec
    private static String m_sJdbcCodec = null;

    // database max connection
    private static int    m_iJdbcMaxConn = -1;

    // database init connection
    private static int    m_iJdbcInitConn = -1;

    // database time out
    private static int    m_iJdbcTimeOut = -1;

    // database codec class
    private static com.ralbefen.common.sql.iCodec m_iCodecClass = null;

    // jdbc long Type
    private static String m_sJdbcLongType = null;

    // eM Scheduler start flag
    private static boolean m_bEMarketingScheduler;

    // eC Sceduler start flag
    private static boolean m_bECareScheduler;

    // eR Scheduler start flag
    private static boolean m_bEBRANCHScheduler;

    // MPS interface Scheduler start flag
    private static boolean m_bECRealIfMpsScheduler;

    // Accept Scheduler start flag
    private static boolean m_bECRealIfAcceptScheduler;

    // eB Scheduler start flag
    private static boolean m_bEBillScheduler;

    // eB Re-Send Scheduler start flag
    private static boolean m_bEBillResendScheduler;

    /**
     * Quoted, comma-joined form of `bill.resend.except.code`, for example `250,999` becomes
     * `'250','999'`. It is built only when `bill.auto.resend` is on and otherwise keeps its
     * earlier value, which is null on a first `init`.
     */
    private static String m_sResendCode;

    // test Scheduler start flag
    private static boolean m_bTestScheduler;

    // eM Resend flag
    private static boolean m_bUseEMResend;

    // eC Resend flag
    private static boolean m_bUseECResend;

    // eC Divde flag
    private static boolean m_bUseECDivide;

    // MAILER ID 별로 SEND_KEY_ID_EMAIL 가 만들어지도록 한다
    private static boolean m_bUseMultiSendKeyIdEmail;

    // eC Realtime Sceduler start flag
    private static boolean m_bECareRealtimeScheduler;

    // dynamic target mode flag
    private static boolean m_bUseDynamicTargetMode;

    // eC Realtime Sceduler start flag
    private static boolean m_bECareRealScheduler;

    // eC NRealtime Sceduler start flag
    private static boolean m_bECareNRealScheduler;

    // Realtime Resend flag
    private static boolean m_bUseRealtimeResend;

    // eM, eC Real Listener flag
    private static boolean m_bRealtimeListener;

    // eM, eC Real Sceduler start flag
    private static boolean m_bRealtimeScheduler;

    /**
     * NRealtime Scheduler Mode
     */
    private static String m_sNRealScheduleMode;

    // eM, eC Real Batch Sceduler start flag
    private static boolean m_bRealtimeBatchScheduler;

    // Realtime Port
    private static int m_iRealtimePort;

    // eMarketing Realtime Resend Port
    private static int m_iEMarketingRealtimeResendPort;

    // eCare Realtime Resend Port
    private static int m_iEcareRealtimeResendPort;

    // Scheduler Time
    private static int m_iSchedulingTerm;

    /**
     * Seconds from `realtime.scheduler.term`, default 60. It is a separate setting from
     * `m_iRealtimeSchedulingTerm`, which comes from `realtime.scheduling.term` with default 5.
     */
    private static int m_iRealtimeSchedulerTerm;

    // Realtime Scheduler Monitoring Time
    private static int m_iRealtimeSchedulingTerm;

    // Accept Scheduler Monitoring Time
    private static int m_iAcceptSchedulingTerm;

    // NRealtime Scheduler Monitoring Time
    private static int m_iNRealtimeSchedulingTerm;

    // Maximum Realtime Work Thread
    private static int m_iMaxRealtimeWorkThread;

    // Maximum Schedule Work Thread
    private static int m_iMaxScheduleWorkThread;

    // Recover Schedule Job flag
    private static boolean m_bRecoverScheduleJob;

    // Recover Realtime Job flag
    private static boolean m_bRecoverRealtimeJob;

    /**
     * Set from the `rotate.mts` key; it is on only when the trimmed, lowercased value is `on`.
     */
    private static boolean m_bRotateMas;

    /**
     * From the `cipher` key. When it is true, `getJdbcPassword` runs the stored password through
     * `Util.decrypt` on every call instead of returning it as written.
     */
    private static boolean m_bCipher;

    /**
     * From the `report` key; it is true only for `on` after trimming and lowercasing, and the
     * default is off.
     */
    private static boolean m_bReport;

    /**
     * Holds only 1 or 2, because `init` throws for any other text.
     * `isTraditionalTestuserSelectMode` reports whether it is 1.
     */
    private static int m_iTestuserSelectMode;

    /**
     * Non-negative seconds from `realtime.timeout.sec`, default 60. Zero is accepted; a negative
     * value or a non-number aborts `init`.
     */
    private static int m_iRealtimeTimeoutSec;

    /**
     * From `use.accept.log`, default off. `refreshMemory` can switch it without a restart.
     */
    private static boolean m_bUseAcceptLog;

    /**
     * From `job.trace.log`. It also decides whether `init` reads `job.trace.log.path` at all.
     */
    private static boolean m_jobTraceLog;

    /**
     * Stays null unless `job.trace.log` is on and `job.trace.log.path` holds non-blank text. A
     * blank path is turned back into null.
     */
    private static String m_jobTraceLogPath = null;

    /**
     * From `min.list.loadbalance`, default 1000. A non-number aborts `init`, and `refreshMemory`
     * can rewrite it later.
     */
    private static int m_iListCntForLoadBalancing;

    // sqlrowcnt
    private static int m_iSqlRowCnt;

    // Bind Address
    private static String m_sBindAddress = null;
    // Use Bind  OR Not
    private static boolean m_bUseBindAddress;

    // File Encoding
    private static String m_sFileEncoding = null;
    // Use File Encoding OR Not
    private static boolean m_bUseFileEncoding;

    // db encoding
    private static String m_sDbEncoding = null;

    // Use db encoding OR Not
    private static boolean m_bUseDbEncoding;

    // 강제 Conn Close 할 Time
    private static int m_iConnCloseTime;

    // 강제 Conn Close 할 Time 기능 사용여부
    private static boolean m_bUseConnCloseTime;

    // File Attach
    private static String m_sFileAttach = null;
    // Use File Attach OR Not
    private static boolean m_bUseFileAttach;

    // Use trace OR not
    private static boolean m_bTrace = false;

    // Configure
    private static Properties m_pConfig = null;

    // Attach file path
    private static String m_realFileAttach = null;

    // LTS Start Scheduler Mode (true - Active, false - Standby)
    private static boolean m_bMode = true;

    // Standby Scheduler Started
    private static boolean m_bStandbyScheduler = false;

    // Server spool dir
    private static String m_sSpool = null;

    // Use Failover
    private static boolean m_bFailover = false;

    private static boolean m_bSamsunglife = false;

    // Daily Log 사용 여부
    private static boolean m_bUseDailyLog = false;

    // MN_REJECT DB Table manager 사용 여부
    private static boolean m_bUseRejectManager = false;

    // reject Synctime 값
    private static String m_sRejectSyncTime = null;

    // Interface mode
    private static boolean m_bInterface = false;

    // message seq column
    private static String m_sMsgSeqColumn;

    // message update SQL문
    private static String m_sMsgUpdateSql;

    // file update SQL문
    private static String m_sFileUpdateSql;

    // message complete SQL문
    private static String m_sMsgCompleteSql;

    // 인터페이스 사용 서비스 목록
    private static Hashtable m_hMsgListSeq;

    // 인터페이스 사용 서비스 목록
    private static String m_sMsgSeqList;

    // 인터페이스 사용 서비스 목록
    private static String m_sFileSeqList;

    /**
     * From `divide.send.mode`; true only for `on`.
     */
    private static boolean m_bDivideSend = false;

    /**
     * Either empty or the configured `sql.option` text with one leading space added, for example
     * `X` becomes ` X`, so it can be appended straight onto an SQL string.
     */
    private static String m_sSqlOption;

    /**
     * Same rule as `m_sSqlOption`, applied to the `sql.option0` key.
     */
    private static String m_sSqlOption0;

    // Interface Scheduler Name
    private static String[] m_asInterfaceSchedulerName = null;

    // Interface Scheduler Sleep Time
    private static int[] m_aiSleepTime;

    /**
     * From `site.name`, falling back to the literal default in `init`. `getSiteName` and
     * `getm_sSiteName` both return it.
     */
    private static String m_sSiteName;

    /**
     * 이중화 DB 사용 여부
     */
    public static boolean m_bDbDual = false;

    /**
     * Read only when `db.dual` is on; it must then be present and non-blank, or `init` throws.
     */
    private static String m_sJdbcDriver2 = null;

    /**
     * Second database URL; it is required and must be non-blank when `db.dual` is on.
     */
    private static String m_sJdbcUrl2 = null;

    /**
     * Second database user; it is required and must be non-blank when `db.dual` is on.
     */
    private static String m_sJdbcUser2 = null;

    /**
     * Second database password; when `db.dual` is on only its absence is rejected, so an empty
     * value passes.
     */
    private static String m_sJdbcPassword2 = null;

    /**
     * Second codec name; it is trimmed only and never loaded as a class, unlike `jdbc.codec`.
     */
    private static String m_sJdbcCodec2 = null;

    private static String[] m_asRealtimeBatchSevice = null;

    /**
     * From `use.encryption.make.list`. It also decides whether `printConfig` writes a masked
     * `des.key` line.
     */
    private static boolean m_bUseEncryptList = false;

    /**
     * Trimmed `des.key` value. It is null when the key is missing or blank and is never written to
     * the log in clear.
     */
    private static String m_sDesKey = null;

    /**
     * JavaDB / EmbeddedDB 사용 여부
     */
    public static boolean m_bJavadb = false;

    /**
     * Embedded-database driver class name. It is read only when `javadb` is on and must then be
     * non-blank.
     */
    private static String m_sJdbcDerbyDriver = null;

    /**
     * Embedded-database URL. It is read only when `javadb` is on and must then be non-blank.
     */
    private static String m_sJdbcDerbyUrl = null;

    /**
     * From `dbpool.logpath`, defaulting to the resolved log directory. The value is taken as
     * written, without trimming.
     */
    private static String m_strDBPoolLogPath		= null;

    /**
     * Always the string `true` or `false`: `true` only when `dbpool.compatibility` trims and
     * lowercases to `true`, so `TRUE` also counts.
     */
    private static String m_strDBPoolCompat		    = null;

    /**
     * Lowercased `package.type`, or an empty string when the key is absent.
     */
    private static String m_strPackageType			= null;

    /**
     * From `use.groovy`, which defaults to on, unlike most optional features here.
     */
    private static boolean m_bUseGroovy = false;

    /**
     * From `use.mina.nio`, default off.
     */
    private static boolean m_bUseMinaNio = false;

    /**
     * From `use.job.intercepter`, default off.
     */
    private static boolean m_bUseJobIntercepter = false;

    /**
     * Trimmed `realtime.charset`, or an empty string when the key is absent. It stays null only
     * before `init`.
     */
    private static String m_sRealtimeIFcharset = null;

    /**
     * From `em.restriction.use`. `init` reads the restriction mode, term and count only when this
     * is on.
     */
    private static boolean m_bEmRestrictionUse = false;

    /**
     * Null unless restriction is on; the default is then `C`. The comparisons against `C` and `D`
     * are case-sensitive.
     */
    private static String m_sRestrictionMode = null;

    /**
     * Policy count, default 1. When `restriction.cnt` is not a number it also falls back to 1
     * instead of aborting `init`.
     */
    private static int m_iEmRestrictionCnt = 1;

    /**
     * Kept as text. It is set only when the restriction mode is exactly `D`, and then defaults to
     * `10`.
     */
    private static String m_sEmRestrictionTerm = null;

    /**
     * Resolved log directory; `init` creates it on disk and also uses it for the `log4j.root`
     * property and the pool log path.
     */
    private static String m_sLogDir = null;

    /**
     * From `verify.b4.send.use`; true only for `on`, in any case.
     */
    private static boolean m_bVerifyB4Send = false;

    /**
     * True when `use.test.query` is `on` or `true` in any case. The value is not trimmed, so ` on`
     * counts as off.
     */
    private static boolean m_bUseTestQuery = false;

    // LTS의 write list수행 시, 수신자 분류 알고리즘수행
    private static boolean m_bClassifyAlgorithmUseWhenWriteList = false;

    // 대표도메인
    private static HashMap<String, String> m_hMajorDomain = null;

    // DB 테이블 수신거부 사용여부
    private static boolean m_bUseRejectFromDB = false;

    // 개발용 처리 pkg로 실행여부
    private static boolean m_bUseDevMode = false;

    /**
     * 설명 : realtime.charset 설정값을 반환한다.
     *
     * @return character set String
     */
    public static String getRealtimeCharset()
    {
        // Returns an empty string when `realtime.charset` was absent, and null only if `init` has
        // not run.
        return m_sRealtimeIFcharset;
    }

    /**
     * 설명 : Initializing Config setting mn context
     *
     * @param _sConfig
     *            - Configurator's parameter
     */
    public static void init(String _sConfig)
    throws IOException, Exception
    {
        // Scratch variable reused for each key read in turn; each value is overwritten before it
        // is next read.
        String sTmp = null;
        StringTokenizer st = null;
        try {
            // 설정 문자열을 프로퍼티로 로드한다.
            m_pConfig = Util.stringToProperties(_sConfig);

            // configure server.root
            m_sServerRoot = m_pConfig.getProperty("server.root");
            // `server.root` is checked first because the default log directory, the log4j file
            // path and the default spool directory are all built from it.
            if(m_sServerRoot == null)
                throw new Exception("server.root not specified");
            m_sServerRoot = m_sServerRoot.trim();
            if(m_sServerRoot.equals(""))
                throw new Exception("server.root invalid");

            // Example: `server.root` `/opt/app` with no `log` key gives `/opt/app/log`. `mkdirs`
            // creates missing parents and reports failure through its return value, which is not
            // checked.
            m_sLogDir = m_pConfig.getProperty("log", m_sServerRoot + "/log");
            (new File(m_sLogDir)).mkdirs();
            // log4j replaces `${...}` references in its properties file with system properties. So
            // these two must be set before `configure` below reads the file.
            System.setProperty("log4j.root", m_pConfig.getProperty(
                    "log4j.root", m_sLogDir));
            System.setProperty("server.root", m_sServerRoot);
            // Example: root `/opt/app` and system property `sid` = `a` load
            // `/opt/app/conf/lts/a.properties` on a `/`-separated system. Without `sid`, the name
            // becomes `null.properties`.
            PropertyConfigurator.configure(m_sServerRoot + File.separator +
                    "conf" + File.separator + "lts" + File.separator +
                    System.getProperty("sid") + ".properties");

            try {
                // A missing key makes `getProperty` return null, so `trim` throws. That is caught
                // here and reported with the same message as a non-numeric value.
                m_iTestMailNo = Integer.parseInt(m_pConfig.getProperty("test.mail.no").trim());
            } catch (Exception e) {
                throw new Exception("test.mail.no invalid or not specified");
            }
            // Zero is rejected, but negative numbers pass this check.
            if(m_iTestMailNo == 0)
                throw new Exception("test.mail.no invalid");

            m_sDbServer = m_pConfig.getProperty("db.server");
            if(m_sDbServer == null)
                throw new Exception("db.server not specified");
            // Uppercased before trimming, so ` sqlserver ` becomes `SQLSERVER`, which the alias
            // step below then maps to `MSSQL`.
            m_sDbServer = m_sDbServer.toUpperCase().trim();
            if(m_sDbServer.equals(""))
                throw new Exception("db.server not specified");

            // `MS-SQL` and `SQLSERVER` are stored as `MSSQL`, so the whitelist check and
            // `getDbServer` callers see one spelling.
            if(m_sDbServer.equals("MS-SQL")) {
                m_sDbServer = "MSSQL";
            } else if(m_sDbServer.equals("SQLSERVER")) {
                m_sDbServer = "MSSQL";
            }

            // After aliasing, only these five names are accepted; anything else aborts `init`.
            if (!m_sDbServer.equals("ORACLE") &&
                    !m_sDbServer.equals("MSSQL") &&
                    !m_sDbServer.equals("DB2") &&
                    !m_sDbServer.equals("INFORMIX") &&
                    !m_sDbServer.equals("SYBASE"))
                throw new Exception("db.server value must be one of "
                        +"ORACLE|DB2|MSSQL|SYBASE|INFORMIX");

            m_sJdbcDriver = m_pConfig.getProperty("jdbc.driver");
            if(m_sJdbcDriver == null)
                throw new Exception("jdbc.driver not specified");
            // Trimmed before the blank check, so a value of only spaces is reported as invalid
            // rather than as not specified.
            m_sJdbcDriver = m_sJdbcDriver.trim();
            if(m_sJdbcDriver.equals(""))
                throw new Exception("jdbc.driver invalid");

            m_sJdbcUrl = m_pConfig.getProperty("jdbc.url");
            if(m_sJdbcUrl == null)
                throw new Exception("jdbc.url not specified");
            m_sJdbcUrl = m_sJdbcUrl.trim();
            if(m_sJdbcUrl.equals(""))
                throw new Exception("jdbc.url invalid");

            m_sJdbcUser = m_pConfig.getProperty("jdbc.user");
            if(m_sJdbcUser == null)
                throw new Exception("jdbc.user not specified");
            m_sJdbcUser = m_sJdbcUser.trim();
            if(m_sJdbcUser.equals(""))
                throw new Exception("jdbc.user invalid");

            // Only absence is rejected, so an empty password passes. It is stored as written and
            // decrypted later in `getJdbcPassword` when `cipher` is on.
            m_sJdbcPassword = m_pConfig.getProperty("jdbc.password");
            if(m_sJdbcPassword == null)
                throw new Exception("jdbc.password not specified");
            m_sJdbcPassword = m_sJdbcPassword.trim();

            m_sJdbcCodec = m_pConfig.getProperty("jdbc.codec");
            if (m_sJdbcCodec == null)
                throw new Exception("jdbc.codec not specified");
            m_sJdbcCodec = m_sJdbcCodec.trim();
            // Three cases. A name starting with `com.` is loaded as a full class name. A name
            // starting with `_` is appended to the `iCodec` class name, so `_X` loads
            // `com.ralbefen.common.sql.iCodec_X`. Any other value leaves `m_iCodecClass`
            // unchanged, which is null on a first `init`.
            if (m_sJdbcCodec.startsWith("com.")) {
                Class cls = Class.forName(m_sJdbcCodec);
                m_iCodecClass = (iCodec) cls.newInstance();
            } else if (m_sJdbcCodec.startsWith("_")) {
                Class cls = Class.forName("com.ralbefen.common.sql.iCodec" + m_sJdbcCodec);
                m_iCodecClass = (iCodec) cls.newInstance();
            }

            // These three values are not trimmed, so ` 10` fails `parseInt` and silently falls
            // back to the default instead of aborting. The defaults are -1 for the two connection
            // counts and 1000 for the time out.
            sTmp = m_pConfig.getProperty("jdbc.max.conn", "-1");
            try {
                m_iJdbcMaxConn = Integer.parseInt(sTmp);
            } catch (Exception e) {
                m_iJdbcMaxConn = -1;
            }
            sTmp = m_pConfig.getProperty("jdbc.init.conn", "-1");
            try {
                m_iJdbcInitConn = Integer.parseInt(sTmp);
            } catch (Exception e) {
                m_iJdbcInitConn = -1;
            }
            sTmp = m_pConfig.getProperty("jdbc.time.out", "1000");
            try {
                m_iJdbcTimeOut = Integer.parseInt(sTmp);
            } catch (Exception e) {
                m_iJdbcTimeOut = 1000;
            }

            // jdbc longType
            try {
                // Because a default is supplied, the lookup never returns null. An absent key
                // yields `CharacterStream`.
                m_sJdbcLongType = m_pConfig.getProperty("jdbc.longtype", "CharacterStream");
                if (m_sJdbcLongType == null)
                    throw new Exception("jdbc.codec not specified");
                m_sJdbcLongType = m_sJdbcLongType.trim();
            } catch(Exception ex) {
                m_sJdbcLongType = "CharacterStream";
            }

            // configure eMarketing's parameters
            sTmp = m_pConfig.getProperty("emarketing.scheduler", "on").trim().toLowerCase();
            // Pattern used for most switches below: the value is trimmed and lowercased, and only
            // `on` enables it. So `ON ` enables, while `true` or `yes` leave it off.
            if(sTmp.equals("on"))
                m_bEMarketingScheduler = true;
            else
                m_bEMarketingScheduler = false;

            // configure eCare's parameters
            sTmp = m_pConfig.getProperty("ecare.scheduler", "on").trim().toLowerCase();
            // Like `emarketing.scheduler`, this one defaults to on when the key is absent.
            if(sTmp.equals("on"))
                m_bECareScheduler = true;
            else
                m_bECareScheduler = false;

            // configure eR's parameters
            sTmp = m_pConfig.getProperty("brach.scheduler", m_pConfig.getProperty("branch.scheduler","off")).trim().toLowerCase();
            // Lookup order is `brach.scheduler`, then `branch.scheduler`, then `off`. When both
            // keys are present, the first one decides.
            if(sTmp.equals("on"))
                m_bEBRANCHScheduler = true;
            else
                m_bEBRANCHScheduler = false;

            // MPS interface scheduler
            sTmp = m_pConfig.getProperty("use.realtime.if.mps", "off").trim().toLowerCase();
            // Default off; `useMpsIFScheduler` returns this flag.
            if(sTmp.equals("on"))
                m_bECRealIfMpsScheduler = true;
            else
                m_bECRealIfMpsScheduler = false;

            // Accept scheduler
            sTmp = m_pConfig.getProperty("use.accept.if", "off").trim().toLowerCase();
            // Default off; `useAcceptScheduler` returns this flag.
            if(sTmp.equals("on"))
                m_bECRealIfAcceptScheduler = true;
            else
                m_bECRealIfAcceptScheduler = false;

            // eB  Scheduler
            sTmp = m_pConfig.getProperty("bill.scheduler", "off").trim().toLowerCase();
            // Default off. It also decides whether the `EB` transfer table is parsed in
            // per-service mode below.
            if(sTmp.equals("on"))
                m_bEBillScheduler = true;
            else
                m_bEBillScheduler = false;

            // eB  Re-Send  Scheduler
            sTmp = m_pConfig.getProperty("bill.auto.resend", "off").trim().toLowerCase();
            // Default off. When it is on, the except-code list below is built.
            if(sTmp.equals("on"))
                m_bEBillResendScheduler = true;
            else
                m_bEBillResendScheduler = false;

            // eB Resend Except code setting
            if (m_bEBillResendScheduler) {
                // Tokens are split on commas without trimming. `250,999` gives `'250','999'`,
                // while `250, 999` gives `'250',' 999'`.
                sTmp = m_pConfig.getProperty("bill.resend.except.code", "250,999");
                String[] saTemp = sTmp.split(",");
                StringBuffer sbTemp = new StringBuffer();
                int n = saTemp.length;
                for(int j = 0; j < n; j++) {
                    if(j == 0)
                        sbTemp.append("'").append(saTemp[j]).append("'");
                    else
                        sbTemp.append(",'").append(saTemp[j]).append("'");
                }
                m_sResendCode = sbTemp.toString();
            }

            // 테스트 Scheduling 사용 여부
            sTmp = m_pConfig.getProperty("use.test.scheduler", "on").trim().toLowerCase();
            // Defaults to on when `use.test.scheduler` is absent.
            if(sTmp.equals("on"))
                m_bTestScheduler = true;
            else
                m_bTestScheduler = false;

            // eMarketing Resend use
            sTmp = m_pConfig.getProperty("use.resend.em", "off").trim().toLowerCase();
            // The resend and divide switches below default to off.
            if(sTmp.equals("on"))
                m_bUseEMResend = true;
            else
                m_bUseEMResend = false;

            // eCare Resend use
            sTmp = m_pConfig.getProperty("use.resend.ec", "off").trim().toLowerCase();
            if(sTmp.equals("on"))
                m_bUseECResend = true;
            else
                m_bUseECResend = false;

            // eCare Divide use
            sTmp = m_pConfig.getProperty("use.divide.ec", "off").trim().toLowerCase();
            if(sTmp.equals("on"))
                m_bUseECDivide = true;
            else
                m_bUseECDivide = false;


            // eCare Realtime Scheduler use
            sTmp = m_pConfig.getProperty("ecare.realtime.scheduler", "on").trim().toLowerCase();
            // Defaults to on, while the `ecare.real` and `ecare.nreal` switches read next default
            // to off.
            if(sTmp.equals("on"))
                m_bECareRealtimeScheduler = true;
            else
                m_bECareRealtimeScheduler = false;

            sTmp = m_pConfig.getProperty("ecare.real.scheduler", "off").trim().toLowerCase();
            if(sTmp.equals("on"))
                m_bECareRealScheduler = true;
            else
                m_bECareRealScheduler = false;

            sTmp = m_pConfig.getProperty("ecare.nreal.scheduler", "off").trim().toLowerCase();
            if(sTmp.equals("on"))
                m_bECareNRealScheduler = true;
            else
                m_bECareNRealScheduler = false;

            // eM, eC Realtime Listener use
            sTmp = m_pConfig.getProperty("realtime.listener", "on").trim().toLowerCase();
            if(sTmp.equals("on"))
                m_bRealtimeListener = true;
            else
                m_bRealtimeListener = false;

            // Realtime Scheduler 사용 Flag
            sTmp = m_pConfig.getProperty("realtime.scheduler", "off").trim().toLowerCase();
            // The realtime scheduler depends on the listener. `realtime.scheduler`=`on` with
            // `realtime.listener`=`off` still stores false.
            if (sTmp.equals("on") && m_bRealtimeListener) {
                m_bRealtimeScheduler = true;
            } else {
                m_bRealtimeScheduler = false;
            }

            // NRealtime Scheduler mode option
            m_sNRealScheduleMode = m_pConfig.getProperty("nrealtime.scheduler.mode", "db").trim().toLowerCase();

            // Realtime Batch Scheduler 사용 Flag
            sTmp = m_pConfig.getProperty("realtime.batch.scheduler", "off").trim().toLowerCase();
            if(sTmp.equals("on"))
                m_bRealtimeBatchScheduler = true;
            else
                m_bRealtimeBatchScheduler = false;

            // configure mts.info
            m_sMtsInfo.put(m_sDefaultMtsInfo, m_pConfig.getProperty("mts.info"));
            // Absent keys are stored as null values. The two checks that follow and the
            // `printConfig` output both rely on those null entries.
            m_sMtsInfo.put("EM", m_pConfig.getProperty("mts.EM.info"));
            m_sMtsInfo.put("EC", m_pConfig.getProperty("mts.EC.info"));
            m_sMtsInfo.put("EB", m_pConfig.getProperty("mts.EB.info"));
            m_sMtsInfo.put("ER", m_pConfig.getProperty("mts.ER.info"));

            // At least one of the five transfer keys must be present.
            if (m_sMtsInfo.get("EM") == null && m_sMtsInfo.get("EC") == null && m_sMtsInfo.get("EB") == null && m_sMtsInfo.get("ER") == null && m_sMtsInfo.get(m_sDefaultMtsInfo) == null) {
                throw new Exception("mts.info not specified..");
            }
            // The single and per-service forms cannot be mixed. For example, `mts.info` together
            // with `mts.EM.info` aborts `init`.
            if ((m_sMtsInfo.get("EM") != null || m_sMtsInfo.get("EC") != null || m_sMtsInfo.get("EB") != null || m_sMtsInfo.get("ER") != null) && m_sMtsInfo.get(m_sDefaultMtsInfo) != null) {
                throw new Exception("mts.info invalid.. *(mts.info or mts.TYPE.info)");
            }
            if (m_sMtsInfo.get(m_sDefaultMtsInfo) != null) {
                m_bDefaultMtsInfo = true;
                // In single-table mode only the `default` entry is parsed, and any per-service
                // strings stay unparsed.
                setMtsTypeInfo(m_sDefaultMtsInfo);
            } else {
                m_bDefaultMtsInfo = false;
                // Per-service tables are parsed only for schedulers that are on. An enabled
                // scheduler with no matching key fails inside `setMtsTypeInfo`, while a key for a
                // disabled scheduler is ignored.
                if (m_bEMarketingScheduler) {
                    setMtsTypeInfo("EM");
                }
                if (m_bECareScheduler) {
                    setMtsTypeInfo("EC");
                }
                if (m_bEBRANCHScheduler) {
                    setMtsTypeInfo("ER");
                }
                if (m_bEBillScheduler) {
                    setMtsTypeInfo("EB");
                }
            }

            sTmp = m_pConfig.getProperty("trace", "off").trim().toLowerCase();
            // Trace output is switched only by `on`. `refreshMemory` can change it later.
            if(sTmp.equals("on"))
                m_bTrace = true;
            else
                m_bTrace = false;

            // Port values are trimmed and parsed as integers. The defaults are 9100 here, 9300 for
            // the eMarketing resend port and 9200 for the eCare resend port.
            sTmp = m_pConfig.getProperty("realtime.port", "9100").trim();
            try {
                m_iRealtimePort = Integer.parseInt(sTmp);
            } catch(NumberFormatException e) {
                throw new Exception("realtime.port invalid");
            }
            // eMarketing Realtime Resend Port
            sTmp = m_pConfig.getProperty("em.realtime.resend.port", "9300").trim();
            try {
                m_iEMarketingRealtimeResendPort = Integer.parseInt(sTmp);
            } catch(NumberFormatException e) {
                throw new Exception("em.realtime.resend.port invalid");
            }

            // eCare Realtime Resend Port
            sTmp = m_pConfig.getProperty("ec.realtime.resend.port", "9200").trim();
            try {
                m_iEcareRealtimeResendPort = Integer.parseInt(sTmp);
            } catch(NumberFormatException e) {
                throw new Exception("ec.realtime.resend.port invalid");
            }
            // configure use.dynamic.target.mode
            sTmp = m_pConfig.getProperty("use.dynamic.target.mode", "off").trim().toLowerCase();
            if(sTmp.equals("on"))
                m_bUseDynamicTargetMode = true;
            else
                m_bUseDynamicTargetMode = false;

            // Default 1800, stored as given. It can be rewritten later through `refreshMemory`.
            sTmp = m_pConfig.getProperty("scheduling.term", "1800").trim();
            try {
                m_iSchedulingTerm = Integer.parseInt(sTmp);
            } catch(NumberFormatException e) {
                throw new Exception("scheduling.term invalid");
            }

            // Default 60 seconds. A non-number aborts `init` with the key name in the message.
            sTmp = m_pConfig.getProperty("realtime.scheduler.term", "60").trim();
            try {
                m_iRealtimeSchedulerTerm = Integer.parseInt(sTmp);
            } catch(NumberFormatException e) {
                throw new Exception("realtime.scheduler.term invalid");
            }

            // ACCEPT Scheduling Monitoring Time (sec)
            sTmp = m_pConfig.getProperty("accept.scheduling.term", "5").trim();
            try {
                m_iAcceptSchedulingTerm = Integer.parseInt(sTmp);
            } catch(NumberFormatException e) {
                throw new Exception("accept.scheduler.term invalid");
            }

            // Realtime Scheduling Monitoring Time (sec)
            sTmp = m_pConfig.getProperty("realtime.scheduling.term", "5").trim();
            // Default 5, while the non-realtime monitoring term read next defaults to 20.
            try {
                m_iRealtimeSchedulingTerm = Integer.parseInt(sTmp);
            } catch(NumberFormatException e) {
                throw new Exception("realtime.scheduling.term invalid");
            }

            // NRealtime Scheduling Monitoring Time (sec)
            sTmp = m_pConfig.getProperty("nrealtime.scheduling.term", "20").trim();
            try {
                m_iNRealtimeSchedulingTerm = Integer.parseInt(sTmp);
            } catch(NumberFormatException e) {
                throw new Exception("nrealtime.scheduling.term invalid");
            }

            // Row count per SQL fetch step as configured, default 100. A non-number aborts `init`.
            sTmp = m_pConfig.getProperty("sql.rowcnt", "100").trim();
            try {
                m_iSqlRowCnt = Integer.parseInt(sTmp);
            } catch(Exception e) {
                throw new Exception("sql.rowcnt invalid");
            }

            // The realtime and schedule worker-thread limits both default to 30.
            sTmp = m_pConfig.getProperty("max.realtime.work.thread", "30").trim();
            try {
                m_iMaxRealtimeWorkThread = Integer.parseInt(sTmp);
            } catch(NumberFormatException e) {
                throw new Exception("max.realtime.work.thread invalid");
            }

            sTmp = m_pConfig.getProperty("max.schedule.work.thread", "30").trim();
            try {
                m_iMaxScheduleWorkThread = Integer.parseInt(sTmp);
            } catch(NumberFormatException e) {
                throw new Exception("max.schedule.work.thread invalid");
            }

            // Job recovery switches, both default off.
            sTmp = m_pConfig.getProperty("recover.schedule.job", "off").trim().toLowerCase();
            if(sTmp.equals("on"))
                m_bRecoverScheduleJob = true;
            else
                m_bRecoverScheduleJob = false;

            sTmp = m_pConfig.getProperty("recover.realtime.job", "off").trim().toLowerCase();
            if(sTmp.equals("on"))
                m_bRecoverRealtimeJob = true;
            else
                m_bRecoverRealtimeJob = false;

            sTmp = m_pConfig.getProperty("rotate.mts", "off").trim().toLowerCase();
            if(sTmp.equals("on"))
                m_bRotateMas = true;
            else
                m_bRotateMas = false;

            // Bind Address 설정
            m_sBindAddress = m_pConfig.getProperty("bind.address");

            if(m_sBindAddress != null) {
                m_sBindAddress = m_sBindAddress.trim();
                if(m_sBindAddress.equals("")) {
                    m_sBindAddress = null;
                }
                else {
                    if(m_sBindAddress.indexOf('.') <= 0)
                        throw new Exception("bind.address invalid");
                }
            }

            // The flag simply mirrors whether an address survived the checks above.
            if(m_sBindAddress != null) {
                m_bUseBindAddress = true;
            }
            else {
                m_bUseBindAddress = false;
            }

            sTmp = m_pConfig.getProperty("cipher", "off").trim().toLowerCase();
            m_bCipher = sTmp.equals("on");

            // Report 사용 여부 설정
            sTmp = m_pConfig.getProperty("report", "off").trim().toLowerCase();
            m_bReport = sTmp.equals("on");

            // Only the exact texts `1` and `2` after trimming are accepted, so `01` aborts `init`.
            sTmp = m_pConfig.getProperty("testuser.select.mode", "1").trim();
            if(sTmp.equals("1"))
                m_iTestuserSelectMode = 1;
            else if(sTmp.equals("2"))
                m_iTestuserSelectMode = 2;
            else
                throw new Exception("testuser.select.mode invalid");

            // Not trimmed, and both `on` and `true` in any case count as enabled.
            sTmp = m_pConfig.getProperty("use.test.query", "off");
            m_bUseTestQuery = (sTmp.toLowerCase().equals("on") || sTmp.toLowerCase().equals("true"));

            sTmp = m_pConfig.getProperty("realtime.timeout.sec", "60").trim();
            try {
                // A negative value throws a bare exception that this method's own catch turns into
                // the same message as a non-numeric value.
                m_iRealtimeTimeoutSec = Integer.parseInt(sTmp);
                if(m_iRealtimeTimeoutSec < 0)
                    throw new Exception();
            }
            catch(Exception e) {
                throw new Exception("realtime.timeout.sec invalid");
            }

            sTmp = m_pConfig.getProperty("use.accept.log", "off").trim().toLowerCase();
            if(sTmp.equals("on"))
                m_bUseAcceptLog = true;
            else
                m_bUseAcceptLog = false;

            sTmp = m_pConfig.getProperty("job.trace.log", "off").trim().toLowerCase();
            if(sTmp.equals("on"))
                m_jobTraceLog = true;
            else
                m_jobTraceLog = false;
            // The path is read only when tracing is on. Otherwise `m_jobTraceLogPath` keeps its
            // earlier value, which is null on a first `init`.
            if ( m_jobTraceLog == true )
            {
                try
                {
                    // Because the default is an empty string the lookup never returns null. A
                    // blank path is stored as null, so callers see null for both the missing and
                    // the blank case.
                    m_jobTraceLogPath = m_pConfig.getProperty("job.trace.log.path", "").trim();
                    if(m_jobTraceLogPath != null) {
                        m_jobTraceLogPath = m_jobTraceLogPath.trim();
                        if(m_jobTraceLogPath.equals("")) {
                            m_jobTraceLogPath = null;
                        }
                    }
                } catch(Exception e) {
                    logger.error(e.toString(), e);
                    m_jobTraceLogPath = null;
                }
            }

            // Blank is treated as unset, and `m_bUseFileEncoding` follows whether a value remains.
            m_sFileEncoding = m_pConfig.getProperty("file.encoding");
            if(m_sFileEncoding != null) {
                m_sFileEncoding = m_sFileEncoding.trim();
                if(m_sFileEncoding.equals("")) {
                    m_sFileEncoding = null;
                }
            }

            if(m_sFileEncoding != null) {
                m_bUseFileEncoding = true;
            }
            else {
                m_bUseFileEncoding = false;
            }

            // Same blank-to-null rule as the file encoding, feeding `m_bUseDbEncoding`.
            m_sDbEncoding = m_pConfig.getProperty("db.encoding");
            if(m_sDbEncoding != null) {
                m_sDbEncoding = m_sDbEncoding.trim();
                if(m_sDbEncoding.equals("")) {
                    m_sDbEncoding = null;
                }
            }

            if(m_sDbEncoding != null) {
                m_bUseDbEncoding = true;
            }
            else {
                m_bUseDbEncoding = false;
            }

            // A missing or blank value stores -1 and switches the feature off. A non-number aborts
            // `init`.
            sTmp = m_pConfig.getProperty("conn.close.time");
            if(sTmp == null) {
                m_iConnCloseTime = -1;
                m_bUseConnCloseTime = false;
            }
            else {
                sTmp = sTmp.trim();
                if(sTmp.equals("")) {
                    m_iConnCloseTime = -1;
                    m_bUseConnCloseTime = false;
                }
                else {
                    try {
                        m_iConnCloseTime = Integer.parseInt(sTmp);
                    } catch (Exception e) {
                        throw new Exception("conn.close.time invalid");
                    }
                    if(m_iConnCloseTime < 30) {
                        m_iConnCloseTime = 10;
                    }
                    // The flag is set whenever a number was parsed.
                    m_bUseConnCloseTime = true;
                }
            }

            // Blank is treated as unset, and `m_bUseFileAttach` follows.
            m_sFileAttach = m_pConfig.getProperty("file.attach");
            if(m_sFileAttach != null) {
                m_sFileAttach = m_sFileAttach.trim();
                if(m_sFileAttach.equals("")) {
                    m_sFileAttach = null;
                }
            }

            if(m_sFileAttach != null) {
                m_bUseFileAttach = true;
            }
            else {
                m_bUseFileAttach = false;
            }

            // attach file source directory
            m_realFileAttach = m_pConfig.getProperty("real.file.attach","").trim();
            // An absent or blank `real.file.attach` falls back to the fixed path
            // `/fileattach/ecare`.
            if(m_realFileAttach.equals("")){
                m_realFileAttach = "/fileattach/ecare";
            }

            // Default 1000. A non-number aborts `init`.
            sTmp = m_pConfig.getProperty("min.list.loadbalance", "1000").trim();
            try {
                m_iListCntForLoadBalancing	 = Integer.parseInt(sTmp);
            } catch(NumberFormatException e) {
                throw new Exception("min.list.loadbalance invalid");
            }

            m_sSpool = m_pConfig.getProperty("spool", "").trim();

            // Example: root `/opt/app` gives spool `/opt/app/spool` on a `/`-separated system.
            if(m_sSpool.equals("")) {
                m_sSpool = m_sServerRoot+File.separator+"spool";
            }

            // LTS Scheduler 모드 체크하는 Flag값
            sTmp = m_pConfig.getProperty("lts.start.mode", "active").trim().toLowerCase();
            // Only the exact text `standby`, after trimming and lowercasing, selects standby. Any
            // other value, including a misspelling, starts in active mode.
            if(sTmp.equals("standby")) {
                m_bMode = false;
            }
            else {
                m_bMode = true;
            }

            // From `failover`, default off.
            sTmp = m_pConfig.getProperty("failover", "off").trim().toLowerCase();
            m_bFailover = sTmp.equals("on");

            sTmp = m_pConfig.getProperty("samsunglife.com", "off").trim().toLowerCase();
            m_bSamsunglife = sTmp.equals("on");

            sTmp = m_pConfig.getProperty("use.daily.log", "off").trim().toLowerCase();
            // From `use.daily.log`, default off.
            m_bUseDailyLog = sTmp.equals("on");

            // From `use.realtime.resend`, default off.
            sTmp = m_pConfig.getProperty("use.realtime.resend", "off").trim().toLowerCase();
            m_bUseRealtimeResend = sTmp.equals("on");

            // MN_REJECT DB 수정 시간 설정
            m_sRejectSyncTime = m_pConfig.getProperty("reject.sync.time", "").trim();

            sTmp = m_pConfig.getProperty("use.reject.manager", "off").trim().toLowerCase();
            // From `use.reject.manager`. `printConfig` and `getConfigToString` show the sync time
            // only when this is on.
            m_bUseRejectManager = sTmp.equals("on");

            // set Interface mode
            sTmp = m_pConfig.getProperty("interface.mode", "off").trim().toLowerCase();
            // Decides whether the interface block below runs.
            m_bInterface = sTmp.equals("on");

            // divide send scheduler mode
            sTmp = m_pConfig.getProperty("divide.send.mode", "off").trim().toLowerCase();
            // From `divide.send.mode`, default off.
            m_bDivideSend = sTmp.equals("on");

            // The interface fields are filled only in this block. With interface mode off they
            // keep earlier values, null on a first `init`, and `getInterfaceFlag` and
            // `getInterfaceType` depend on this block having run.
            if(m_bInterface) {
                logger.info("  interface         : " + m_bInterface);

                // Interface 사용 서비스 목록 설정
                m_sMsgSeqColumn = m_pConfig.getProperty("msg.seq.column");
                // `msg.seq.column` is the one required interface key; its absence or blank text
                // aborts `init`.
                if (m_sMsgSeqColumn == null)
                    throw new Exception("msg.seq.column not specified");
                m_sMsgSeqColumn = m_sMsgSeqColumn.trim();
                if(m_sMsgSeqColumn.equals(""))
                    throw new Exception("msg.seq.column invalid");

                // Member update SQL문
                m_sMsgUpdateSql = m_pConfig.getProperty("msg.update.sql");
                // An absent or empty SQL becomes an empty string with an info message. Text of
                // only spaces skips the message and is trimmed to an empty string.
                if (m_sMsgUpdateSql == null || m_sMsgUpdateSql.equals("")) {
                    logger.info("msg.update.sql not specified");
                    m_sMsgUpdateSql = "";
                }
                else
                    m_sMsgUpdateSql = m_sMsgUpdateSql.trim();

                // File update SQL문
                m_sFileUpdateSql = m_pConfig.getProperty("file.update.sql");
                // Same rule as `msg.update.sql`: absent or empty gives an empty string.
                if (m_sFileUpdateSql == null || m_sFileUpdateSql.equals("")) {
                    logger.info("file.update.sql not specified");
                    m_sFileUpdateSql = "";
                }
                else
                    m_sFileUpdateSql = m_sFileUpdateSql.trim();

                // Member complete SQL문
                m_sMsgCompleteSql = m_pConfig.getProperty("msg.complete.sql");
                // Same rule again; callers receive an empty string rather than null when it is
                // unset.
                if (m_sMsgCompleteSql == null || m_sMsgCompleteSql.equals("")) {
                    logger.info("msg.complete.sql not specified");
                    m_sMsgCompleteSql = "";
                }
                else
                    m_sMsgCompleteSql = m_sMsgCompleteSql.trim();

                // 수신자 목록
                m_sMsgSeqList = m_pConfig.getProperty("msg.seq.list");
                // The two list values follow the same absent-to-empty rule.
                if (m_sMsgSeqList == null || m_sMsgSeqList.equals(""))
                {
                    logger.info("msg.seq.list not specified");
                    m_sMsgSeqList = "";
                }
                else
                    m_sMsgSeqList = m_sMsgSeqList.trim();

                // 발송파일 목록
                m_sFileSeqList = m_pConfig.getProperty("file.seq.list");
                if (m_sFileSeqList == null || m_sFileSeqList.equals(""))
                {
                    logger.info("file.seq.list not specified");
                    m_sFileSeqList = "";
                }
                else
                    m_sFileSeqList = m_sFileSeqList.trim();

                m_hMsgListSeq = new Hashtable();
                // The map returned by `LtsUtil.initMsgType` replaces the one created on the
                // previous line. Its keys are the ones `getInterfaceFlag` and `getInterfaceType`
                // look up.
                m_hMsgListSeq = LtsUtil.initMsgType();
                logger.info(" * Interface service list save... ");
                // Only the keys are logged, one line per key, in the map's iteration order.
                Iterator kIter = m_hMsgListSeq.keySet().iterator();
                Object key;
                while(kIter.hasNext()){
                    key = kIter.next();
                    logger.info(" KEY : "+ key);
                }
            }

            // SQL option값 설정
            m_sSqlOption = m_pConfig.getProperty("sql.option");
            // An absent or empty value becomes an empty string. Otherwise one leading space is
            // prepended, so `X` is stored as ` X`.
            if (m_sSqlOption == null || m_sSqlOption.equals("")) {
                logger.info("sql.option specified");
                m_sSqlOption = "";
            }
            else
                m_sSqlOption = " " + m_sSqlOption.trim();

            // SQL option0값 설정
            m_sSqlOption0 = m_pConfig.getProperty("sql.option0");
            // Same handling as `sql.option`: empty, or the trimmed text behind one leading space.
            if (m_sSqlOption0 == null || m_sSqlOption0.equals("")) {
                logger.info("sql.option0 specified");
                m_sSqlOption0 = "";
            }
            else
                m_sSqlOption0 = " " + m_sSqlOption0.trim();

            // configure eCare Interface's parameters
            sTmp = m_pConfig.getProperty("ecare.interface.scheduler");

            // 형식 : 이름/sleeptime,이름/sleeptime,...
            if (sTmp != null) {
                // Format `name/sleeptime,name/sleeptime`. For example, `A/10,B/20` gives names
                // `[A, B]` and sleep times `[10, 20]`. When the key is absent or blank, both
                // arrays keep their earlier values, null on a first `init`.
                sTmp = sTmp.trim();
                if (!sTmp.equals("")) {
                    StringTokenizer st0 = new StringTokenizer(sTmp, ",");
                    // Both arrays are sized from the full token count before any token is
                    // consumed. `countTokens` does not advance the tokenizer, so both lengths
                    // match the number of entries.
                    m_asInterfaceSchedulerName = new String[st0.countTokens()];
                    m_aiSleepTime = new int[st0.countTokens()];
                    int iIndex = 0;
                    StringTokenizer st1 = null;
                    while (st0.hasMoreTokens()) {
                        String sTmp1 = st0.nextToken().trim();

                        try {
                            st1 = new StringTokenizer(sTmp1, "/");
                            // Each entry must split into exactly two parts. `A` or `A/1/2` abort
                            // `init`, while `A//5` passes because `StringTokenizer` skips empty
                            // tokens.
                            if (st1.countTokens() != 2)
                            {
                                throw new Exception("ecare.interface.scheduler invalid");
                            }
                            m_asInterfaceSchedulerName[iIndex] = st1.nextToken().trim();
                            try {
                                // A non-numeric or non-positive sleep time aborts `init`. The
                                // exception thrown inside is caught by the same catch and rethrown
                                // with the same message.
                                m_aiSleepTime[iIndex] = Integer.parseInt(st1.nextToken().trim());
                                if (m_aiSleepTime[iIndex] <= 0)
                                {
                                    throw new Exception("ecare.interface.scheduler invalid");
                                }
                            }
                            catch (Exception e) {
                                throw new Exception("ecare.interface.scheduler invalid");
                            }
                        } finally {
                            st1 = null;
                        }
                        // Each parsed entry fills the next slot, keeping names and sleep times
                        // index-aligned.
                        iIndex++;
                    }
                }
            }

            m_sSiteName = m_pConfig.getProperty("site.name", "ralbefen");

            // dual database
            sTmp = m_pConfig.getProperty("db.dual", "off").trim().toLowerCase();
            // From `db.dual`. This field is public, so code outside this class may read or change
            // it directly.
            m_bDbDual = sTmp.equals("on");

            // All five second-database keys are read and checked only in dual mode.
            if(m_bDbDual) {
                m_sJdbcDriver2 = m_pConfig.getProperty("jdbc.driver2");
                if(m_sJdbcDriver2 == null)
                    throw new Exception("jdbc.driver2 not specified");
                m_sJdbcDriver2 = m_sJdbcDriver2.trim();
                if(m_sJdbcDriver2.equals(""))
                    throw new Exception("jdbc.driver2 invalid");

                m_sJdbcUrl2 = m_pConfig.getProperty("jdbc.url2");
                if(m_sJdbcUrl2 == null)
                    throw new Exception("jdbc.url2 not specified");
                m_sJdbcUrl2 = m_sJdbcUrl2.trim();
                if(m_sJdbcUrl2.equals(""))
                    throw new Exception("jdbc.url2 invalid");

                m_sJdbcUser2 = m_pConfig.getProperty("jdbc.user2");
                if(m_sJdbcUser2 == null)
                    throw new Exception("jdbc.user2 not specified");
                m_sJdbcUser2 = m_sJdbcUser2.trim();
                if(m_sJdbcUser2.equals(""))
                    throw new Exception("jdbc.user2 invalid");

                m_sJdbcPassword2 = m_pConfig.getProperty("jdbc.password2");
                if(m_sJdbcPassword2 == null)
                    throw new Exception("jdbc.password2 not specified");
                // As with the primary password, only absence is rejected.
                m_sJdbcPassword2 = m_sJdbcPassword2.trim();

                m_sJdbcCodec2 = m_pConfig.getProperty("jdbc.codec2");
                if(m_sJdbcCodec2 == null)
                    throw new Exception("jdbc.codec2 not specified");
                // The second codec name is only trimmed; no class is loaded for it.
                m_sJdbcCodec2 = m_sJdbcCodec2.trim();
            }

            // Encryption List 만들기 기능
            sTmp = m_pConfig.getProperty("use.encryption.make.list", "off").trim().toLowerCase();
            // From `use.encryption.make.list`, default off.
            m_bUseEncryptList = sTmp.equals("on");

            // The key is trimmed, and a blank value is stored as null.
            m_sDesKey = m_pConfig.getProperty("des.key");
            if(m_sDesKey != null) {
                m_sDesKey = m_sDesKey.trim();
                if(m_sDesKey.equals("")) {
                    m_sDesKey = null;
                }
            }

            sTmp = m_pConfig.getProperty("javadb", "off").trim().toLowerCase();
            // From `javadb`. Like `m_bDbDual`, this field is public.
            m_bJavadb = sTmp.equals("on");

            // The embedded driver and URL are required only in this mode.
            if(m_bJavadb) {
                m_sJdbcDerbyDriver = m_pConfig.getProperty("jdbc.derby.driver");
                if(m_sJdbcDerbyDriver == null)
                    throw new Exception("jdbc.derby.driver not specified");
                m_sJdbcDerbyDriver = m_sJdbcDerbyDriver.trim();
                if(m_sJdbcDerbyDriver.equals(""))
                    throw new Exception("jdbc.derby.driver invalid");

                m_sJdbcDerbyUrl = m_pConfig.getProperty("jdbc.derby.url");
                if(m_sJdbcDerbyUrl == null)
                    throw new Exception("jdbc.derby.url not specified");
                m_sJdbcDerbyUrl = m_sJdbcDerbyUrl.trim();
                if(m_sJdbcDerbyUrl.equals(""))
                    throw new Exception("jdbc.derby.url invalid");
            }

            // The default is the resolved log directory, not the `log` key's raw value.
            m_strDBPoolLogPath  = m_pConfig.getProperty("dbpool.logpath", m_sLogDir);
            // Normalised to one of two strings so `getDBPoolCompat` callers can compare against
            // `true` directly.
            sTmp = m_pConfig.getProperty("dbpool.compatibility", "false").trim().toLowerCase();
            if(sTmp.equals("true"))
                m_strDBPoolCompat		  = "true";
            else
                m_strDBPoolCompat		  = "false";

            // package type
            m_strPackageType = m_pConfig.getProperty("package.type", "").trim().toLowerCase();
            // use groovy
            sTmp = m_pConfig.getProperty("use.groovy", "on").trim().toLowerCase();
            // Defaults to on. The second `toLowerCase` has no further effect.
            m_bUseGroovy = sTmp.toLowerCase().equals("on");

            // mina.nio 사용여부
            sTmp = m_pConfig.getProperty("use.mina.nio", "off").trim().toLowerCase();
            m_bUseMinaNio = sTmp.equals("on");

            // use job intercepter. 사용여부
            sTmp = m_pConfig.getProperty("use.job.intercepter", "off").trim().toLowerCase();
            m_bUseJobIntercepter = sTmp.equals("on");

            // From `realtime.charset`, trimmed, with an empty-string default.
            m_sRealtimeIFcharset = m_pConfig.getProperty("realtime.charset", "").trim();

            // 수신자 수신거부 여부
            sTmp = m_pConfig.getProperty("em.restriction.use", "off").trim();
            // The restriction settings below are read only when this is on, so with it off
            // `m_sRestrictionMode` and `m_sEmRestrictionTerm` keep their earlier values, null on a
            // first `init`.
            m_bEmRestrictionUse = sTmp.toLowerCase().equals("on");
            if(m_bEmRestrictionUse) {
                // 발송하는 방식
                m_sRestrictionMode = m_pConfig.getProperty("restriction.mode", "C").trim();
                // Case-sensitive: only an uppercase `D` reads the term. Mode `C` or any other text
                // leaves the term as it was.
                if (m_sRestrictionMode.equals("D")) {
                    // 수신자별 발송된 기간
                    m_sEmRestrictionTerm = m_pConfig.getProperty("restriction.term", "10").trim();
                }

                // 발송한 정책 갯수
                sTmp = m_pConfig.getProperty("restriction.cnt", "1").trim();
                // An unparsable count falls back to 1 instead of aborting `init`.
                try {
                    m_iEmRestrictionCnt = Integer.parseInt(sTmp);
                } catch(Exception e) {
                    m_iEmRestrictionCnt = 1;
                }
            }

            // 발송전 상태 갱신 사용하는지 여부
            sTmp = m_pConfig.getProperty("verify.b4.send.use", "off").trim();
            // From `verify.b4.send.use`; true for `on` in any case.
            m_bVerifyB4Send = sTmp.toLowerCase().equals("on");

            // ======================================================================================================
            // LTS의 write list수행 시, 수신자 분류 알고리즘수행 여부
            sTmp = m_pConfig.getProperty("use.classfy.algorithm.when.write.list", "off").trim();
            // Not lowercased, so only lowercase `on` enables it; `ON` leaves it off.
            m_bClassifyAlgorithmUseWhenWriteList = sTmp.equals("on");
            // 설정파일의 major.domain의 파라미터를 읽어와서 대표도메인이 설정된경우, 해당 대표도메인을 Hashmap에 저장하여 동적으로 사용가능하도록 한다.
            // 대표도메인 구분자 : ,
            sTmp = m_pConfig.getProperty("major.domain", "").trim();
            // Comma-separated tokens, not trimmed, each stored as both key and value, so the map
            // works as a set. `x, y` stores `x` and ` y`. A blank value leaves the map as it was,
            // null on a first `init`.
            if (!sTmp.equals("")) {
                m_hMajorDomain = new HashMap<String,String>();
                StringTokenizer st2 = new StringTokenizer(sTmp, ",");
                while(st2.hasMoreTokens()) {
                    sTmp = st2.nextToken();
                    m_hMajorDomain.put(sTmp, sTmp);
                    logger.info(sTmp);
                }
            }
            // ======================================================================================================
            // DB 테이블 수신거부 사용여부
            sTmp = m_pConfig.getProperty("use.reject.fromdb.table", "off").trim();
            // Case-sensitive like the classify switch: only lowercase `on` after trimming enables
            // it.
            m_bUseRejectFromDB = sTmp.equals("on");

            // 수신자 여러개인경우 키아이디 묶어 보내기
            sTmp = m_pConfig.getProperty("use.multisend.key.idemail", "off").trim().toLowerCase();
            // Accepts `on` or `true` in any case.
            m_bUseMultiSendKeyIdEmail = sTmp.equals("on") || sTmp.equals("true");

            // 개발 모드 여부
            sTmp = m_pConfig.getProperty("operation.mode", "OP");
            // Not trimmed, so only `dev` in any case selects development mode; ` dev` does not.
            m_bUseDevMode = sTmp.toLowerCase().equals("dev");

            // Logging happens before the done flag is set, so the log shows the values even though
            // no later step can fail.
            printConfig();

            // Reached only when every check above passed. Any thrown exception propagates and
            // leaves the flag at its previous value.
            m_bInitDone = true;
        } finally {
            sTmp = null;
            st = null;
        }
    }


    /**
     * Parses the comma-separated string stored under `type` into `MtsInfo` entries, each built
     * from one token with `/` as its separator. It then requires their `m_iPercent` values to sum
     * to exactly 100; for example, 70 and 30 pass while 70 and 20 throw.
     */
    private static void setMtsTypeInfo(String type) throws Exception {
        StringTokenizer st = null;
        try {
            // A null string, meaning the key for this type is absent, makes the tokenizer
            // constructor throw. That failure and any `MtsInfo` parse failure are rethrown as
            // `mts.info invalid`, with the original exception as cause.
            st = new StringTokenizer(m_sMtsInfo.get(type), ",");
            // The array is sized by the token count and stored before it is filled. Empty tokens
            // between commas are skipped, so they add no entries.
            m_miaMtsInfo.put(type, new MtsInfo[st.countTokens()]);
            for(int i = 0; i < m_miaMtsInfo.get(type).length; i++)
                m_miaMtsInfo.get(type)[i] = new MtsInfo(st.nextToken(), "/");
        } catch (Exception e) {
            throw new Exception("mts.info invalid", e);
        }

        // The parsed array stays in `m_miaMtsInfo` even when this sum check fails, but `init` then
        // aborts.
        int iSum = 0;
        for(int i = 0; i < m_miaMtsInfo.get(type).length; i++)
            iSum += m_miaMtsInfo.get(type)[i].m_iPercent;
        if(iSum != 100)
            throw new Exception("mts.info's percent invalid ");
    }


    /**
     * 설명 : 설정값을 문자열로 반환한다.
     */
    public static String getConfigToString() {
        // Builds a multi-line report with CRLF line endings. It masks the primary password as
        // asterisks when one is set, omits the DES key, and adds the reject and interface sections
        // only when those features are on.
        StringBuffer sb = null;
        try {
            sb = new StringBuffer();
            sb.append("  server.root              : "+ m_sServerRoot).append("\r\n");
            sb.append("  log                      : "+ m_sLogDir).append("\r\n");
            sb.append("  test.mail.no             : "+ m_iTestMailNo).append("\r\n");
            sb.append("  mts.info                 : "+ m_sMtsInfo).append("\r\n");
            sb.append("  db.server                : "+ m_sDbServer).append("\r\n");
            sb.append("  jdbc.driver              : "+ m_sJdbcDriver).append("\r\n");
            sb.append("  jdbc.url                 : "+ m_sJdbcUrl).append("\r\n");
            sb.append("  jdbc.user                : "+ m_sJdbcUser).append("\r\n");
            // Only presence is shown; an empty password still prints the mask because only null
            // prints nothing.
            sb.append("  jdbc.password            : "+ (m_sJdbcPassword == null ? "" : "********")).append("\r\n");
            sb.append("  jdbc.codec               : "+ m_sJdbcCodec).append("\r\n");
            sb.append("  jdbc.longtype            : "+ m_sJdbcLongType).append("\r\n");
            sb.append("  cipher                   : "+ ((m_bCipher) ? "on" : "off")).append("\r\n");
            sb.append("  emarketing.scheduler     : "+ ((m_bEMarketingScheduler) ? "on" : "off")).append("\r\n");
            sb.append("  ecare.scheduler          : "+ ((m_bECareScheduler) ? "on" : "off")).append("\r\n");
            sb.append("  ecare.realtime.scheduler : "+ ((m_bECareRealtimeScheduler) ? "on" : "off")).append("\r\n");
            sb.append("  ecare.real.scheduler     : "+ ((m_bECareRealScheduler) ? "on" : "off")).append("\r\n");
            sb.append("  ecare.nreal.scheduler    : "+ ((m_bECareNRealScheduler) ? "on" : "off")).append("\r\n");
            sb.append("  realtime.listener        : "+ ((m_bRealtimeListener) ? "on" : "off")).append("\r\n");
            sb.append("  realtime.scheduler       : "+ ((m_bRealtimeScheduler) ? "on" : "off")).append("\r\n");
            sb.append("  realtime.scheduler.mode  : "+ m_sNRealScheduleMode).append("\r\n");
            sb.append("  realtime.batch.scheduler : "+ ((m_bRealtimeBatchScheduler) ? "on" : "off")).append("\r\n");
            sb.append("  realtime.port            : "+ m_iRealtimePort).append("\r\n");
            sb.append("  em.realtime.resend.port     : "+ m_iEMarketingRealtimeResendPort).append("\r\n");
            sb.append("  ec.realtime.resend.port     : "+ m_iEcareRealtimeResendPort).append("\r\n");
            sb.append("  scheduling.term          : "+ m_iSchedulingTerm).append("\r\n");
            sb.append("  realtime.scheduler.term : "+ m_iRealtimeSchedulerTerm).append("\r\n");
            sb.append("  realtime.scheduling.term : "+ m_iRealtimeSchedulingTerm).append("\r\n");
            sb.append("  nrealtime.scheduling.term : "+ m_iNRealtimeSchedulingTerm).append("\r\n");
            sb.append("  max.schedule.work.thread : "+ m_iMaxScheduleWorkThread).append("\r\n");
            sb.append("  max.realtime.work.thread : "+ m_iMaxRealtimeWorkThread).append("\r\n");
            sb.append("  recover.schedule.job     : "+ ((m_bRecoverScheduleJob) ? "on" : "off")).append("\r\n");
            sb.append("  recover.realtime.job     : "+ ((m_bRecoverRealtimeJob) ? "on" : "off")).append("\r\n");
            sb.append("  rotate.mts               : "+ ((m_bRotateMas) ? "on" : "off")).append("\r\n");
            sb.append("  bind.address             : "+ ((m_bUseBindAddress) ? m_sBindAddress : "")).append("\r\n");
            sb.append("  file.encoding            : "+ ((m_bUseFileEncoding) ? m_sFileEncoding : "")).append("\r\n");
            sb.append("  db.encoding              : "+ ((m_bUseDbEncoding) ? m_sDbEncoding : "")).append("\r\n");
            sb.append("  conn.close.time          : "+ ((m_bUseConnCloseTime) ? String.valueOf(m_iConnCloseTime) : "")).append("\r\n");
            sb.append("  testuser.select.mode     : "+ m_iTestuserSelectMode).append("\r\n");
            sb.append("  realtime.timeout.sec     : "+ m_iRealtimeTimeoutSec).append("\r\n");
            sb.append("  use.accept.log           : "+ ((m_bUseAcceptLog) ? "on" : "off")).append("\r\n");
            sb.append("  job.trace.log            : "+ ((m_jobTraceLog)? "on" : "off")).append("\r\n");
            sb.append("  job.trace.log.path       : "+m_jobTraceLogPath).append("\r\n");
            sb.append("  real.file.attach         : "+m_realFileAttach).append("\r\n");
            sb.append("  min.list.loadbalance     : "+ m_iListCntForLoadBalancing).append("\r\n");
            sb.append("  sql.rowcnt               : "+m_iSqlRowCnt).append("\r\n");
            // The reject section is printed only when the reject manager is on.
            if (m_bUseRejectManager) {
                sb.append("  use.reject.manager         : "+ ((m_bUseRejectManager) ? "on" : "off")).append("\r\n");
                sb.append("  reject.sync.time          : "+m_sRejectSyncTime).append("\r\n");
            }
            // The interface section is printed only in interface mode.
            if (m_bInterface) {
                sb.append("  interface            : "+ ((m_bInterface) ? "on" : "off")).append("\r\n");
                sb.append("    - msg.seq.column   : "+ m_sMsgSeqColumn).append("\r\n");
                sb.append("    - msg.update.sql   : "+ m_sMsgUpdateSql).append("\r\n");
                sb.append("    - file.update.sql   : "+ m_sFileUpdateSql).append("\r\n");
                sb.append("    - msg.complete.sql   : "+ m_sMsgCompleteSql).append("\r\n");
                sb.append("    - msg.seq.list      : "+ m_sMsgSeqList).append("\r\n");
                sb.append("    - file.seq.list     : "+ m_sFileSeqList).append("\r\n");
            }
            sb.append("  lts.start.mode           : "+ (m_bMode?"active" : "standby")).append("\r\n");
            sb.append("  failover                 : "+ (m_bFailover ? "on" : "off")).append("\r\n");
            sb.append("  spool                    : "+m_sSpool).append("\r\n");
            sb.append("  sql.option               : "+m_sSqlOption).append("\r\n");
            sb.append("  sql.option0              : "+m_sSqlOption0).append("\r\n");
            sb.append("  m_sSiteName              : "+m_sSiteName).append("\r\n");
            sb.append("  use.groovy               : "+m_bUseGroovy ).append("\r\n");
            sb.append("  use.job.intercepter      : " + m_bUseJobIntercepter).append("\r\n");

            sb.append("  use.realtime.if.mps      : "+m_bECRealIfMpsScheduler).append("\r\n");
            sb.append("  use.accept.if            : "+m_bECRealIfAcceptScheduler).append("\r\n");

            // The buffer is cleared in `finally` only after the string has been produced, so the
            // returned text is unaffected.
            return sb.toString();
        } finally {
            sb = null;
        }
    }

    /**
     * 설명 : 설정값을 로그로 출력한다.
     */
    public static void printConfig() {
        // Writes the same kind of report to the log at info level. The primary password is not
        // logged at all here.
        logger.info("  server.root                  : "+ m_sServerRoot);
        logger.info("  log                          : "+ m_sLogDir);
        logger.info("  test.mail.no                 : "+ m_iTestMailNo);
        // The map's own string form is logged, so absent per-service keys appear as `EM=null` and
        // similar.
        logger.info("  mts.info                     : "+ m_sMtsInfo);
        logger.info("  db.server                    : "+ m_sDbServer);
        logger.info("  jdbc.driver                  : "+ m_sJdbcDriver);
        logger.info("  jdbc.url                     : "+ m_sJdbcUrl);
        logger.info("  jdbc.user                    : "+ m_sJdbcUser);
        logger.info("  jdbc.codec                   : "+ m_sJdbcCodec);
        logger.info("  jdbc.longtype                : "+ m_sJdbcLongType);
        logger.info("  cipher                       : "+ ((m_bCipher) ? "on" : "off"));
        logger.info("  emarketing.scheduler         : "+ ((m_bEMarketingScheduler) ? "on" : "off"));
        logger.info("  ecare.scheduler              : "+ ((m_bECareScheduler) ? "on" : "off"));
        logger.info("  ecare.realtime.scheduler          : "+ ((m_bECareRealtimeScheduler) ? "on" : "off"));
        logger.info("  ecare.real.scheduler         : "+ ((m_bECareRealScheduler) ? "on" : "off"));
        logger.info("  ecare.nreal.scheduler        : "+ ((m_bECareNRealScheduler) ? "on" : "off"));
        logger.info("  use.dynamic.target.mode      : "+ ((m_bUseDynamicTargetMode) ? "on" : "off"));
        logger.info("  realtime.listener            : "+ ((m_bRealtimeListener) ? "on" : "off"));
        logger.info("  realtime.scheduler           : "+ ((m_bRealtimeScheduler) ? "on" : "off"));
        logger.info("  realtime.scheduler.mode      : "+ m_sNRealScheduleMode);
        logger.info("  realtime.port                : "+ m_iRealtimePort);
        logger.info("  realtime.batch.scheduler     : "+ ((m_bRealtimeBatchScheduler) ? "on" : "off"));
        logger.info("  em.realtime.resend.port      : "+ m_iEMarketingRealtimeResendPort);
        logger.info("  ec.realtime.resend.port      : "+ m_iEcareRealtimeResendPort);
        logger.info("  scheduling.term              : "+ m_iSchedulingTerm);
        logger.info("  realtime.scheduler.term      : "+ m_iRealtimeSchedulerTerm);
        logger.info("  realtime.scheduling.term     : "+ m_iRealtimeSchedulingTerm);
        logger.info("  nrealtime.scheduling.term    : "+ m_iNRealtimeSchedulingTerm);
        logger.info("  max.schedule.work.thread     : "+ m_iMaxScheduleWorkThread);
        logger.info("  max.realtime.work.thread     : "+ m_iMaxRealtimeWorkThread);
        logger.info("  recover.schedule.job         : "+ ((m_bRecoverScheduleJob) ? "on" : "off"));
        logger.info("  recover.realtime.job         : "+ ((m_bRecoverRealtimeJob) ? "on" : "off"));
        logger.info("  rotate.mts                   : "+ ((m_bRotateMas) ? "on" : "off"));
        logger.info("  bind.address                 : "+ ((m_bUseBindAddress) ? m_sBindAddress : ""));
        logger.info("  file.encoding                : "+ ((m_bUseFileEncoding) ? m_sFileEncoding : ""));
        logger.info("  db.encoding                  : "+ ((m_bUseDbEncoding) ? m_sDbEncoding : ""));
        logger.info("  conn.close.time              : "+ ((m_bUseConnCloseTime) ? String.valueOf(m_iConnCloseTime) : "") );
        logger.info("  testuser.select.mode         : "+ m_iTestuserSelectMode);
        logger.info("  realtime.timeout.sec         : "+ m_iRealtimeTimeoutSec);
        logger.info("  use.accept.log               : "+ ((m_bUseAcceptLog) ? "on" : "off"));
        logger.info("  job.trace.log                : "+ ((m_jobTraceLog)? "on" : "off"));
        logger.info("  job.trace.log.path           : "+m_jobTraceLogPath);
        logger.info("  real.file.attach             : "+m_realFileAttach);
        logger.info("  sql.rowcnt                   : "+m_iSqlRowCnt);
        logger.info("  site.name                    : "+m_sSiteName);

        // The DES key line appears only when encrypted list making is on, and then only masked.
        if (useEncryptList()) {
            // 키 값 자체는 로그에 남기지 않는다
            logger.info("  des.key                      : "+(m_sDesKey == null ? "" : "********"));
        }

        if (m_bUseFileAttach)
            logger.info("  file.attach              : "+ m_sFileAttach);

        logger.info("  min.list.loadbalance         : "+ m_iListCntForLoadBalancing);
        // Optional features are logged only when on, so their absence from the log means off.
        if (m_bUseRealtimeResend)
            logger.info("  use.realtime.resend          : "+ ((m_bUseRealtimeResend) ? "on" : "off"));
        if (m_bUseRejectManager) {
            logger.info("  use.reject.manager           : "+ ((m_bUseRejectManager) ? "on" : "off"));
            logger.info("  reject.sync.time             : "+m_sRejectSyncTime);
        }
        logger.info("  lts.start.mode               : "+ (m_bMode?"active" : "standby"));
        logger.info("  failover                     : "+ (m_bFailover ? "on" : "off"));
        logger.info("  spool                        : "+m_sSpool);
        logger.info("  sql.option                   : "+ m_sSqlOption);
        logger.info("  sql.option0                  : "+ m_sSqlOption0);

        if (m_bInterface)
            logger.info("  interface.mode           : "+ ((m_bInterface) ? "on" : "off"));

        // The embedded-database values are logged only in `javadb` mode.
        if(m_bJavadb) {
            logger.info("  jdbc.derby.Driver            : "+m_sJdbcDerbyDriver);
            logger.info("  jdbc.derby.url               : "+m_sJdbcDerbyUrl);
        }

        logger.info("  dbpool.logpath               : "+m_strDBPoolLogPath);
        logger.info("  dbpool.compatibility         : "+m_strDBPoolCompat);

        logger.info("  package.type                 : "+m_strPackageType);
        logger.info("  use.groovy                   : "+m_bUseGroovy);
        logger.info("  use.mina.nio                 : "+m_bUseMinaNio);
        logger.info("  use.job.intercepter          : " + m_bUseJobIntercepter);

        logger.info("  use.realtime.if.mps          : "+m_bECRealIfMpsScheduler);
        logger.info("  use.accept.if                : "+m_bECRealIfAcceptScheduler);

        logger.info("  use.dev.mode                 : "+m_bUseDevMode);
    }

    /**
     * Seconds from `accept.scheduling.term`, default 5; `refreshMemory` can change it.
     */
    public static int getAcceptSchedulerTerm() {
        return m_iAcceptSchedulingTerm;
    }

    public static boolean useEmResend() {
        return m_bUseEMResend;
    }

    public static boolean useEcResend() {
        return m_bUseECResend;
    }

    public static boolean useBillScheduler() {
        return m_bEBillScheduler;
    }

    public static boolean useAcceptScheduler() {
        return m_bECRealIfAcceptScheduler;
    }

    public static boolean useMpsIFScheduler() {
        return m_bECRealIfMpsScheduler;
    }

    public static String getNRealMode() {
        return m_sNRealScheduleMode;
    }

    public static boolean useJobIntercepter() {
        return m_bUseJobIntercepter;
    }

    public static boolean useMinaNio() {
        return m_bUseMinaNio;
    }

    /**
     * 설명 : 초기화 완료 여부
     */
    public static boolean initDone() {
        // True only after a complete, successful `init`; callers can use it to wait for
        // configuration.
        return m_bInitDone;
    }

    public static boolean useGroovy() {
        return m_bUseGroovy;
    }

    public static String getServerRoot() {
        return m_sServerRoot;
    }

    public static int getTestMailNo() {
        return m_iTestMailNo;
    }

    public static MtsInfo[] getMtsInfo(String type) {
        // In single-table mode the argument is ignored. In per-service mode `type` must be one
        // whose table `init` parsed, one of `EM`, `EC`, `ER` or `EB` with its scheduler on.
        return (m_bDefaultMtsInfo) ? getMtsTypeInfo("default") : getMtsTypeInfo(type);
    }

    private static MtsInfo[] getMtsTypeInfo(String type) {
        // Returns a new array on each call, whose elements are built with `MtsInfo`'s one-argument
        // constructor from the stored entries. If no table exists for `type`, the map lookup
        // yields null and the length access throws.
        MtsInfo[] mia = null;
        try {
            mia = new MtsInfo[m_miaMtsInfo.get(type).length];
            for(int i = 0; i < m_miaMtsInfo.get(type).length; i++)
                mia[i] = new MtsInfo(m_miaMtsInfo.get(type)[i]);
            return mia;
        } finally {
            // Clearing the local in `finally` does not affect the array already chosen as the
            // return value.
            mia = null;
        }
    }

    /**
     * 설명 : MTS Message Transfer Service를 위한 jdbc properties
     */
    public static Properties getJdbcProperties() {
        // Builds pool settings from the primary connection values.
        Properties prop = new Properties();
        prop.setProperty("drivers", getJdbcDriver());
        // Example: log directory `/opt/app/log` gives `/opt/app/log/lts/dbPool.log` on a
        // `/`-separated system.
        prop.setProperty("logfile",getLogDir() + File.separator + "lts" + File.separator +  "dbPool.log");
        prop.setProperty("jdbc.url", getJdbcUrl());
        prop.setProperty("jdbc.user", getJdbcUser());
        // Goes through `getJdbcPassword`, so the pool receives the decrypted password when
        // `cipher` is on.
        prop.setProperty("jdbc.password", getJdbcPassword());
        // Both pool-size keys get the same value, which is -1 when `jdbc.max.conn` was absent or
        // not a number.
        prop.setProperty("jdbc.maxpool", Integer.toString(getMaxConn()));
        prop.setProperty("jdbc.maxconn", Integer.toString(getMaxConn()));
        prop.setProperty("jdbc.init", Integer.toString(getInitConn()));
        // `jdbc.expiry` receives the time out already multiplied by 1000, for example 1000000 for
        // the default 1000.
        prop.setProperty("jdbc.expiry", Long.toString(getJdbcTimeOut().longValue()));

        return prop;
    }

    /**
     * Looks up connection details for one registered target database in `NVDBINFO` over a
     * connection from `Connector`. It returns pool properties whose keys are prefixed with the
     * given sequence text. It never throws: on any failure it logs the error and returns what it
     * had set so far, often an empty `Properties`.
     */
    public static Properties getJdbcProperties(String targetDbSeq) {
        Properties prop = new Properties();
        iConnection con = null;
        iStatement sts = null;
        iResultSet rs = null;
        String query = null;
        try {
            // Parsing to `long` means only a number is placed into the query text. A null or
            // non-numeric argument fails here and ends in the catch below with an empty result.
            long lDbInfoSeq = Long.parseLong(targetDbSeq.trim());
            // The parsed number is concatenated into the query, so `7` queries `DBINFO_SEQ= 7`.
            query =" select DRIVER_NM, DRIVER_DSN, DBUSER_ID, DBPASSWORD from NVDBINFO where DBINFO_SEQ= "+ lDbInfoSeq;
            // The connection comes from `Connector`'s pool and is handed back through
            // `Connector.freeConnection` in `finally`, not closed directly.
            con = Connector.getConnection();
            sts = con.createStatement();
            rs = sts.executeQuery(query);
            if(rs.next()) {
                prop.setProperty("drivers", rs.getString("DRIVER_NM"));
                prop.setProperty("logfile",getLogDir() + File.separator + "lts"+File.separator+"dbPool.log");
                // Keys use the argument exactly as passed, while the query used the trimmed
                // number. ` 7` therefore looks up row 7 but writes keys such as ` 7.url`.
                prop.setProperty(targetDbSeq +".url", rs.getString("DRIVER_DSN"));
                prop.setProperty(targetDbSeq +".user", rs.getString("DBUSER_ID"));
                // The password is stored exactly as read from the table; it is not passed through
                // `Util.decrypt`.
                prop.setProperty(targetDbSeq +".password", rs.getString("DBPASSWORD"));
                // Pool sizes and expiry come from the primary settings, the same values
                // `getJdbcProperties()` uses.
                prop.setProperty(targetDbSeq +".maxpool", Integer.toString(getMaxConn()));
                prop.setProperty(targetDbSeq +".maxconn", Integer.toString(getMaxConn()));
                prop.setProperty(targetDbSeq +".init", Integer.toString(getInitConn()));
                prop.setProperty(targetDbSeq +".expiry", Long.toString(getJdbcTimeOut().longValue()));
            } else {
                // An unknown sequence throws here, and the catch below turns that into a logged
                // error with an empty result.
                throw new SQLException("unregistered tartget db pool '" + targetDbSeq + "'");
            }
        } catch (Exception e) {
            // Any failure in the steps above ends here, so callers must check the returned
            // properties rather than rely on an exception.
            logger.error(e.toString(), e);
            // 조회 실패 시 그때까지 설정된 값만 반환한다
        } finally {
            // Closes the result set, then the statement, then returns the connection. Each step
            // has its own try so one failure does not skip the rest.
            try{ if(rs != null) rs.close();
            } catch(Exception sqe){}
            try{ if(sts != null)	sts.close();
            } catch(Exception sqe){}
            try{ if(con != null)		Connector.freeConnection(con);

            } catch(Exception sqe){}
        }
        return prop;
    }

    public static Long getJdbcTimeOut() {
        // Multiplies the configured value by 1000 as a `long`, for example 1000 becomes 1000000.
        // The `long` multiplier keeps large values from overflowing `int`.
        return m_iJdbcTimeOut * 1000L;
    }

    public static int getInitConn() {
        // Returns -1 when `jdbc.init.conn` was absent or not a number.
        return m_iJdbcInitConn;
    }

    public static int getMaxConn() {
        // Returns -1 when `jdbc.max.conn` was absent or not a number.
        return m_iJdbcMaxConn;
    }

    public static String getDbServer() {
        // Always one of `ORACLE`, `MSSQL`, `DB2`, `INFORMIX` or `SYBASE` after a successful
        // `init`.
        return m_sDbServer;
    }

    public static String getJdbcDriver() {
        return m_sJdbcDriver;
    }

    public static String getJdbcUrl() {
        return m_sJdbcUrl;
    }

    public static String getJdbcUser() {
        return m_sJdbcUser;
    }

    public static String getJdbcPassword() {
        // Decrypts on every call when `cipher` is on, so the stored field always keeps the
        // configured form.
        return (isCipher()) ? Util.decrypt(m_sJdbcPassword) : m_sJdbcPassword;
    }

    public static String getJdbcCodec() {
        return m_sJdbcCodec;
    }

    public static iCodec getJdbcCodecClass() {
        // Null when `jdbc.codec` started with neither `com.` nor `_`.
        return m_iCodecClass;
    }

    public static String getJdbcLongType() {
        return m_sJdbcLongType;
    }

    public static int getRealtimePort() {
        return m_iRealtimePort;
    }

    /**
     * 설명 : eMarketing Realtime Resend port return
     */
    public static int getEMarketingRealtimeResendPort() {
        return m_iEMarketingRealtimeResendPort;
    }

    /**
     * 설명 : eCare Realtime Resend port return
     */
    public static int getEcareRealtimeResendPort() {
        return m_iEcareRealtimeResendPort;
    }

    public static int getSchedulingTerm() {
        return m_iSchedulingTerm;
    }

    public static int getRealtimeSchedulerTerm() {
        return m_iRealtimeSchedulerTerm;
    }


    public static int getRealtimeSchedulingTerm() {
        return m_iRealtimeSchedulingTerm;
    }

    public static int getNRealtimeSchedulingTerm() {
        return m_iNRealtimeSchedulingTerm;
    }

    public static int getMaxRealtimeWorkThread() {
        return m_iMaxRealtimeWorkThread;
    }

    public static int getMaxScheduleWorkThread() {
        return m_iMaxScheduleWorkThread;
    }

    public static boolean isRecoverScheduleJob() {
        return m_bRecoverScheduleJob;
    }

    public static boolean isRecoverRealtimeJob() {
        return m_bRecoverRealtimeJob;
    }

    public static boolean isRotateMas() {
        return m_bRotateMas;
    }

    public static boolean isCipher() {
        return m_bCipher;
    }

    /**
     * report사용 여부
     *
     */
    public static boolean isReport() {
        return m_bReport;
    }

    public static boolean isTraditionalTestuserSelectMode() {
        // True for select mode 1 and false for mode 2, the only two values `init` accepts.
        if(m_iTestuserSelectMode == 1)
            return true;
        else
            return false;
    }

    public static int getRealtimeTimeoutSec() {
        return m_iRealtimeTimeoutSec;
    }

    public static boolean isUseAcceptLog() {
        return m_bUseAcceptLog;
    }


    /**
     * jobTraceLog 사용 여부
     *
     */
    public static boolean isJobTraceLog() {
        return m_jobTraceLog;
    }

    /**
     * Bind Address 사용 유무를 Return한다.
     *
     */
    public static boolean useBindAddress() {
        return m_bUseBindAddress;
    }

    /**
     * 설정한 Bind Address를 Return한다.
     *
     */
    public static String getBindAddress() {
        // Null when `bind.address` was absent or blank; `useBindAddress` tells the same thing as a
        // boolean.
        return m_sBindAddress;
    }

    /**
     * File Encoding 사용 유무를 Return한다.
     *
     */
    public static boolean useFileEncoding() {
        return m_bUseFileEncoding;
    }

    /**
     * 설정한 File Encoding를 Return한다.
     *
     */
    public static String getFileEncoding() {
        // Null when `file.encoding` was absent or blank.
        return m_sFileEncoding;
    }

    /**
     * 설명 : Site Name 정보를 Return한다.
     *
     * @return m_sSiteName
     */
    public static String getSiteName() {
        return m_sSiteName;
    }

    /**
     * 설명 : Job Trace Log 경로를 Return한다.
     *
     * @return m_jobTraceLogPath
     */
    public static String getJobTraceLogPath() {
        return m_jobTraceLogPath;
    }


    /**
     * DB Encoding를 return한다.
     *
     */
    public static String getDbEncoding() {
        // Null when `db.encoding` was absent or blank.
        return m_sDbEncoding;
    }

    /**
     * DB Encoding 사용 유무를 return한다.
     *
     */
    public static boolean useDbEncoding() {
        return m_bUseDbEncoding;
    }

    /**
     * 강제로 Close할 Connection 기능 사용 유무
     *
     */
    public static boolean useConnCloseTime() {
        return m_bUseConnCloseTime;
    }

    /**
     * 강제로 Close할 Connection 시간
     *
     */
    public static int getConnCloseTime() {
        // Returns -1 when the feature is off, so check `useConnCloseTime` first.
        return m_iConnCloseTime;
    }

    /**
     * File Attach 사용 유무를 Return한다.
     *
     */
    public static boolean useFileAttach() {
        return m_bUseFileAttach;
    }

    /**
     * 설정한 File Attach를 Return한다.
     *
     */
    public static String getFileAttach() {
        return m_sFileAttach;
    }

    /**
     * eMarketing Scheduler 사용 유무를 return한다.
     *
     */
    public static boolean useEMarketingScheduler() {
        return m_bEMarketingScheduler;
    }

    /**
     * eCare Scheduler 사용 유무를 return한다.
     *
     */
    public static boolean useECareScheduler() {
        return m_bECareScheduler;
    }

    /**
     * eR Scheduler 사용 유무를 return한다.
     *
     */
    public static boolean useERScheduler() {
        return m_bEBRANCHScheduler;
    }


    /**
     * eCare Sub-Scheduler 사용 유무를 return한다.
     *
     */
    public static boolean useECareRealtimeScheduler() {
        return m_bECareRealtimeScheduler;
    }

    /**
     * eCare Sub-Scheduler 사용 유무를 return한다.
     *
     */
    public static boolean useECareRealScheduler() {
        return m_bECareRealScheduler;
    }

    /**
     * eCare Sub-Scheduler 사용 유무를 return한다.
     *
     */
    public static boolean useECareNRealScheduler() {
        return m_bECareNRealScheduler;
    }

    /**
     * Realtime Listener 사용 유무를 return한다.
     *
     */
    public static boolean useRealtimeListener() {
        return m_bRealtimeListener;
    }

    /**
     * Realtime Sub-Scheduler 사용 유무를 return한다.
     *
     */
    public static boolean useRealtimeScheduler() {
        // Can be true only when the realtime listener is also on, because `init` requires both.
        return m_bRealtimeScheduler;
    }

    /**
     * Realtime Batch Scheduler 사용 유무를 return한다.
     *
     */
    public static boolean useRealtimeBatchScheduler() {
        return m_bRealtimeBatchScheduler;
    }

    /**
     * 동적타겟 사용 유무를 return한다.
     *
     */
    public static boolean useDynamicTargetMode() {
        return m_bUseDynamicTargetMode;
    }

    /**
     * trace의 on off 여부를 return한다.
     *
     */
    public static boolean isTrace() {
        return m_bTrace;
    }

    /**
     * m_sSpool 의 정보를 return한다.
     *
     */
    public static String getSpool(){
        // This getter and `getServerSpool` return the same field.
        return m_sSpool;
    }

    /**
     * m_sSpool 의 정보를 return한다.
     *
     */
    public static String getServerSpool(){
        return m_sSpool;
    }

    /**
     * LTS Scheduler의 사용 모드는 무엇인지(true:active  false:standby)
     *
     */
    public static boolean isActiveMode(){
        // False only when `lts.start.mode` was exactly `standby`.
        return m_bMode;
    }

    /**
     * LoadBalancing시 기준이 되는 갯수
     *
     * @return m_iListCntForLoadBalancing
     */
    public static int getListCntForLoadBalancing(){
        return m_iListCntForLoadBalancing;
    }

    public static boolean getStandbySchedulerStarted(){
        // Not set by `init`; it starts false and changes only through
        // `setStandbySchedulerStarted`.
        return m_bStandbyScheduler;
    }

    public static boolean getFailover(){
        return m_bFailover;
    }

    public static boolean isSamsunglife(){
        return m_bSamsunglife;
    }

    public static void setStandbySchedulerStarted(boolean _bScheduler){
        // The only setter for this flag. Other code reads it back through
        // `getStandbySchedulerStarted`.
        m_bStandbyScheduler = _bScheduler;

    }

    /**
     * 설명 : 첨부파일 실제 경로를 Return한다.
     *
     * @return m_realFileAttach
     */
    public static String getRealFileAttachPath()   {
        return m_realFileAttach;
    }

    /**
     * Daily Log 사용 유무를 Return 한다.
     *
     */
    public static boolean isUseDailyLog() {
        return m_bUseDailyLog;
    }

    /**
     * 서비스 발송 쿼리시 추가 옵션 파라메터
     *
     * @return m_sSqlOption
     */
    public static String getSqlOption() {
        return m_sSqlOption;
    }

     /**
      * 서비스 발송 쿼리시 추가 옵션 파라메터 (option0)
      *
      * @return m_sSqlOption0
      */
     public static String getSqlOption0() {
         return m_sSqlOption0;
     }

    /**
     * 설명 : Site Name 정보를 Return한다.
     *
     * @return m_sSiteName
     */
    public static String getm_sSiteName() {
        // Returns the same field as `getSiteName`.
        return m_sSiteName;
    }

    /**
     * RealTime Resend 사용 유무를 Return 한다.
     *
     */
    public static boolean useRealtimeResend() {
        return m_bUseRealtimeResend;
    }

    /**
     * SqlRowCnt
     */
    public static int getSqlRowCnt() {
        return m_iSqlRowCnt;
    }

    /**
     * 설명 : RejectManager 사용 유무를 Return 한다.
     */
    public static boolean useRejectManager() {
        return m_bUseRejectManager;
    }

    public static boolean useInterfaceMode() {
        // When this returns false, the interface fields and the message map may still be null.
        return m_bInterface;
    }

    /**
     * 설명 : 전달받은 메시지 시퀀스가 인터페이스를 사용할지 여부를 결정한다.
     */
    public static boolean getInterfaceFlag(int _seq) {
        // Map keys are strings, so the number is converted first, for example 12 becomes `12`. The
        // map exists only after `init` ran with interface mode on.
        String tmp = String.valueOf(_seq);
        return m_hMsgListSeq.containsKey(tmp);
    }

    /**
     * 설명 : 전달받은 메세지 시퀀스에 해당하는 인터페이스 타입을 넘겨받는다.
     */
    public static String getInterfaceType(String _seq) {
        // Returns the stored value's string form. Call `getInterfaceFlag` first, because an absent
        // key gives null here and `toString` then throws.
        return m_hMsgListSeq.get(_seq).toString();
    }

    public static String getMsgSeqColumn() {
        return m_sMsgSeqColumn;
    }

    public static String getMsgUpdateSql() {
        return m_sMsgUpdateSql;
    }

    public static String getFileUpdateSql() {
        return m_sFileUpdateSql;
    }

    public static String getMsgCompleteSql() {
        return m_sMsgCompleteSql;
    }

    public static String getMsgSeqList() {
        return m_sMsgSeqList;
    }

    public static String getFileSeqList() {
        return m_sFileSeqList;
    }

    /**
     * 설명 : Reject Synctime 값 return
     */
    public static String getRejectSyncTime() {
        return m_sRejectSyncTime;
    }

    public static boolean isDivideSend() {
        return m_bDivideSend;
    }

    /**
     * 설명 : Interface Scheduler Name return
     */
    public static String[] getInterfaceSchedulerNames() {
        // Index-aligned with `getInterfaceSchdulerSleepTime`: entry i names the scheduler whose
        // sleep time is at index i. Null when `ecare.interface.scheduler` was absent or blank.
        return m_asInterfaceSchedulerName;
    }

    /**
     * 설명 : Interface Scheduler Sleep Time return
     */
    public static int[] getInterfaceSchdulerSleepTime() {
        // Each value is a positive integer, as `init` rejects zero and negatives.
        return m_aiSleepTime;
    }

    public static String[] getRealtimeBatchService() {
        return m_asRealtimeBatchSevice;
    }

    public static boolean useEncryptList() {
        return m_bUseEncryptList;
    }

    public static String getDesKey() {
        // Null when `des.key` was absent or blank.
        return m_sDesKey;
    }


    /**
     * 이중화용 Parameter
     */

    public static boolean isDbDual() {
        return m_bDbDual;
    }

    public static String getJdbcUrl2() {
        return m_sJdbcUrl2;
    }

    public static String getJdbcDerbyDriver() {
        return m_sJdbcDerbyDriver;
    }

    public static String getJdbcDerbyUrl() {
        return m_sJdbcDerbyUrl;
    }

    /**
     * Derby SQL Driver 사용여부
     *
     */
    public static boolean useJavaDB() {
        return m_bJavadb;
    }

    public static String getDBPoolLogPath() {
        return m_strDBPoolLogPath;
    }

    public static String getDBPoolCompat() {
        return m_strDBPoolCompat;
    }

    public static String getPackageType() {
        return m_strPackageType;
    }

    /**
     * refreshMemory의 경우에 해당 사용기능들을 적용하기 위함.
     * 특정 파라메터들에 대한 값을 다시 읽어 적용한다.
     */
    public static void refreshMemory(String _sConfig) {
        // Rewrites only trace, row count, test mail number, the scheduling terms, the thread
        // limits, the test-query and accept-log switches, and the load-balance count, leaving
        // every other setting as `init` left it. It takes the same kind of configuration string as
        // `init`.
        logger.info("* refreshMemory");

        Properties pConfig = null;
        String	sTmp = null;
        try {
            pConfig = new Properties();
            // Loaded with `Properties.load` from the string's bytes in the platform's default
            // charset, whereas `init` goes through `Util.stringToProperties`.
            pConfig.load(new ByteArrayInputStream(_sConfig.getBytes()));
            sTmp = pConfig.getProperty("trace", "off").trim().toLowerCase();
            m_bTrace = sTmp.equals("on");

            sTmp = pConfig.getProperty("sql.rowcnt", "100").trim().toLowerCase();
            // Parsing failures are not caught one by one. The first bad number stops the method
            // with earlier fields already updated and later ones unchanged, and the error is only
            // logged.
            m_iSqlRowCnt = Integer.parseInt(sTmp);

            // Unlike `init`, an absent `test.mail.no` here falls back to 1 instead of aborting.
            m_iTestMailNo = Integer.parseInt(pConfig.getProperty("test.mail.no", "1").trim());

            sTmp = pConfig.getProperty("scheduling.term", "1800").trim();
            m_iSchedulingTerm = Integer.parseInt(sTmp);

            sTmp = pConfig.getProperty("realtime.scheduler.term", "60").trim();
            m_iRealtimeSchedulerTerm = Integer.parseInt(sTmp);

            sTmp = pConfig.getProperty("accept.scheduling.term", "5").trim();
            m_iAcceptSchedulingTerm = Integer.parseInt(sTmp);

            sTmp = pConfig.getProperty("realtime.scheduling.term", "5").trim();
            m_iRealtimeSchedulingTerm = Integer.parseInt(sTmp);

            sTmp = pConfig.getProperty("nrealtime.scheduling.term", "20").trim();
            m_iNRealtimeSchedulingTerm = Integer.parseInt(sTmp);

            sTmp = pConfig.getProperty("max.realtime.work.thread", "30").trim();
            m_iMaxRealtimeWorkThread = Integer.parseInt(sTmp);

            sTmp = pConfig.getProperty("max.schedule.work.thread", "30").trim();
            m_iMaxScheduleWorkThread = Integer.parseInt(sTmp);

            sTmp = pConfig.getProperty("use.test.query", "off");
            m_bUseTestQuery = (sTmp.toLowerCase().equals("on") || sTmp.toLowerCase().equals("true"));

            sTmp = pConfig.getProperty("use.accept.log", "off").trim().toLowerCase();
            if(sTmp.equals("on"))
                m_bUseAcceptLog = true;
            else
                m_bUseAcceptLog = false;

            sTmp = pConfig.getProperty("min.list.loadbalance", "1000").trim();
            m_iListCntForLoadBalancing = Integer.parseInt(sTmp);

            // The refreshed values are logged only after every assignment succeeded.
            logger.info("======================================================");
            logger.info("=================  refreshMemory  ====================");
            logger.info("======================================================");

            logger.info(" * trace                       : "+ m_bTrace);
            logger.info(" * sql.rowcnt                  : "+ m_iSqlRowCnt);
            logger.info(" * test.mail.no                : "+ m_iTestMailNo);
            logger.info(" * scheduling.term             : "+ m_iSchedulingTerm);
            logger.info(" * realtime.scheduler.term     : "+ m_iRealtimeSchedulerTerm);
            logger.info(" * accept.scheduling.term      : "+ m_iAcceptSchedulingTerm);
            logger.info(" * nrealtime.scheduling.term   : "+ m_iNRealtimeSchedulingTerm);
            logger.info(" * max.realtime.work.thread    : "+ m_iMaxRealtimeWorkThread);
            logger.info(" * max.schedule.work.thread    : "+ m_iMaxScheduleWorkThread);
            logger.info(" * use.test.query              : "+ m_bUseTestQuery);
            logger.info(" * use.accept.log              : "+ m_bUseAcceptLog);
            logger.info(" * min.list.loadbalance        : "+ m_iListCntForLoadBalancing);

            logger.info("======================================================");
        } catch(Exception ex) {
            logger.error(ex.toString(), ex);
        }

    }

    public static String getBillResendCode() {
        // Null unless `bill.auto.resend` was on at `init`.
        return m_sResendCode;
    }

    // eB 자동 재발송 사용 여부
    public static boolean useBillAutoResend() {
        return m_bEBillResendScheduler;
    }

    // eC realtime service divide process
    public static boolean useEcDivide() {
        return m_bUseECDivide;
    }

    /**
     * 수신거부 사용여부
     *
     */
    public static boolean useRestriction() {
        return  m_bEmRestrictionUse;
    }

    /**
     * 수신거부 Cache 모드
     *
     */
    public static boolean isRestrictionCache() {
        // True only for an uppercase `C`. The mode is set only when `em.restriction.use` was on at
        // `init`, so check `useRestriction` first.
        return m_sRestrictionMode.equals("C");
    }

    /**
     * 수신거부 Cache 기준갯수
     *
     */
    public static int getRestrictionCnt() {
        // Defaults to 1 and also falls back to 1 when `restriction.cnt` is not a number.
        return m_iEmRestrictionCnt;
    }

    /**
     * 수신거부 대상 기간
     *
     */
    public static String getRestrictionTerm() {
        // Stays null unless the restriction mode is `D`; it is kept as text, default `10`.
        return m_sEmRestrictionTerm;
    }

    /**
     * 테스트 발송 모듈 사용
     *
     */
    public static boolean useTestScheduler() {
        return m_bTestScheduler;
    }

    /**
     * LTS로그 디렉토리
     *
     * @return
     */
    public static String getLogDir() {
        return m_sLogDir;
    }

    /**
     * 발송이전 상태를 갱신 사용하는지 여부
     *
     * @return  true -사용 , false - 미사용
     */
    public static boolean useVerifyB4Send() {
        return m_bVerifyB4Send;
    }

    /**
     * 테스트 쿼리 기능 사용유무
     * @return
     */
    public static boolean useTestQuery() {
        return m_bUseTestQuery;
    }

     // LTS의 write list수행 시, 수신자 분류 알고리즘수행 여부
    public static boolean useClassifyAlgorithmWhenWriteList() {
        return m_bClassifyAlgorithmUseWhenWriteList;
    }

    /**
     * 대표도메인 목록을 HashMap형태로 제공
     * @return
     */
    public static HashMap<String,String> getMajorDomain()  {
        // Returns the live map, null when `major.domain` was blank. Each key equals its value, so
        // callers use it as a set of domain names.
        return m_hMajorDomain;
    }

    public static boolean useMultiSendKeyIdEmail() {
        return m_bUseMultiSendKeyIdEmail;
    }

    /**
     * DB 테이블 수신거부 사용여부
     * @return
     */
    public static boolean useRejectFromDB() {
        return m_bUseRejectFromDB ;
    }

    public static boolean useDevMode() {
        // True when `operation.mode` was `dev` in any case; the default `OP` gives false.
        return m_bUseDevMode;
    }

}
