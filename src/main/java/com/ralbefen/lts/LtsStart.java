/*
 * Starts a message-delivery server in a fixed sequence, and each fatal failure along the way ends
 * the JVM through System.exit. It first connects a TmAdapter using the system properties eip,
 * eport and sid, and fetches the central config from it. It then appends the local config file
 * named by the first argument and initialises Config, logging, directories and the DB pool.
 * Depending on Config flags and site name, it then builds job managers, realtime and resend
 * listeners, the schedulers with their timers, and a reject manager. The results are kept in
 * public static fields so other code can reach and later stop them through the stop/end methods.
 */
package com.ralbefen.lts;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.lts.listener.EcareResendListener;
import com.ralbefen.lts.listener.NioRealtimeListener;
import com.ralbefen.lts.listener.RealtimeListener;
import com.ralbefen.lts.listener.ResendListener;
import com.ralbefen.lts.reject.Rejectable;
import com.ralbefen.lts.restriction.Restriction;
import com.ralbefen.lts.restriction.impl.EMRestrictionCacheManager;
import com.ralbefen.lts.restriction.impl.EMRestrictionManager;
import com.ralbefen.lts.schedule.EBRanchScheduler;
import com.ralbefen.lts.schedule.EBillScheduler;
import com.ralbefen.lts.schedule.ECNRealConfScheduler;
import com.ralbefen.lts.schedule.ECNRealDBScheduler;
import com.ralbefen.lts.schedule.ECRealIFAcceptScheduler;
import com.ralbefen.lts.schedule.ECRealIFMPSScheduler;
import com.ralbefen.lts.schedule.ECResendScheduler;
import com.ralbefen.lts.schedule.ECareScheduler;
import com.ralbefen.lts.schedule.EMarketingScheduler;
import com.ralbefen.lts.schedule.RealtimeScheduleTimer;
import com.ralbefen.lts.schedule.ScheduleTimer;
import com.ralbefen.lts.schedule.TestScheduler;
import com.ralbefen.lts.schedule.educar.EducarECareScheduler;
import com.ralbefen.lts.schedule.educar.EducarEMarketingScheduler;
import com.ralbefen.lts.schedule.educar.EducarRealtimeBatchScheduler;
import com.ralbefen.lts.schedule.hanabank.ECareRealtimeScheduler;
import com.ralbefen.lts.schedule.kumholife.KumholifeRealtimeBatchScheduler;
import com.ralbefen.lts.schedule.sscard.ECareSSCardScheduler;
import com.ralbefen.lts.schedule.sssecurity.ECareBatchScheduler;
import com.ralbefen.lts.schedule.sssecurity.ECareNRealScheduler;
import com.ralbefen.lts.schedule.sssecurity.ECareRealScheduler;
import com.ralbefen.lts.tm.TmAdapter;
import com.ralbefen.lts.util.History;
import com.ralbefen.lts.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 프로세스 메인 클래스<br>
 */
public class LtsStart {
	/**
	 * Stays null until main has loaded the config and initialised logging; before that point
	 * failures are reported through System.out.
	 */
	static Logger		logger			= null;

	/**
	 * Captured at the very start of main as yyyyMMddHHmm, so it is set even if start-up later
	 * exits.
	 */
	private static String		m_sStartTime	= null;
	/**
	 * Set to true only as the last step of main; every failing step before it exits the process
	 * instead.
	 */
	private static boolean		m_bStarted		= false;

	/**
	 * Shared adapter to the central server; main supplies the config text from it, and endAdapter
	 * clears it.
	 */
	public static TmAdapter		Adapter		= null;
	/**
	 * Job manager fed by the realtime listener; created only when the realtime listener is
	 * enabled, and also handed to the realtime batch schedulers.
	 */
	public static JobManager	jmRealtime	= null;
	/**
	 * Job manager shared by both resend listeners; built without a recovery spool path.
	 */
	public static JobManager	jmResend	= null;
	/**
	 * Job manager for batch schedulers; created by createJmSchedule only in active mode and only
	 * when one of its listed scheduler flags is on.
	 */
	public static JobManager	jmSchedule	= null;

	public static RealtimeListener		rlListener	= null;
	public static NioRealtimeListener	nrlListener	= null;
	public static ResendListener		rcListener	= null;
	public static EcareResendListener	rsListener	= null;
	public static EMarketingScheduler	emScheduler	= null;
	public static ECareScheduler		ecScheduler	= null;
	/**
	 * Branch scheduler, created only on the default site path.
	 */
	public static EBRanchScheduler		erSchecduler= null;
	public static ECNRealDBScheduler	nRealDBScheduler = null;
	public static ECRealIFMPSScheduler  realIfMpsScheduler = null;
	public static EBillScheduler		ebillScheduler = null;
	public static TestScheduler			testScheduler = null;
	public static ECRealIFAcceptScheduler realAcceptScheduler = null;

	public static ECareBatchScheduler 			ecBatchScheduler = null;
	public static ECareRealScheduler  			ecRealScheduler = null;
	public static ECareNRealScheduler 			ecNRealScheduler = null;
	public static ECareSSCardScheduler 			ecSSCardScheduler = null;
	public static com.ralbefen.lts.schedule.keb.EMarketingScheduler emkebScheduler = null;
	public static com.ralbefen.lts.schedule.hanabank.EMarketingScheduler emHanaScheduler = null;
	public static com.ralbefen.lts.schedule.hanabank.ECareScheduler ecHanaScheduler = null;
	public static ECareRealtimeScheduler  ecRealtimeScheduler = null;

	public static EducarEMarketingScheduler emEducarScheduler = null;
	public static EducarECareScheduler ecEducarScheduler = null;
	public static EducarRealtimeBatchScheduler		rbEducarScheduler		= null;

	public static com.ralbefen.lts.schedule.icc.EMarketingScheduler	emIccScheduler	= null;
	
	/**
	 * Config-driven realtime scheduler; it is used unless the non-realtime mode is "db" on the
	 * default path, where nRealDBScheduler replaces it.
	 */
	public static ECNRealConfScheduler		rScheduler	= null;
	public static KumholifeRealtimeBatchScheduler		rbKumholifeScheduler		= null;
	public static ECResendScheduler 		resndScheduler = null;
	/** reject manager instance */
	public static Rejectable rejectManager	= null;
	/**
	 * restriction manager
	 */
	public static Restriction resMgr  = null;
	
	/**
	 * Declared for the config location but not assigned anywhere in main.
	 */
	public static String		m_sConfigPath	= null;
	
	/**
	 * 서버 시작 시간
	 * @return 시작시간(yyyyMMddHHmm), 서버가 시작되지 않았을 경우 공백 문자열
	 */
	public static String getStartTime()
	{
		// Twelve spaces match the twelve characters of the yyyyMMddHHmm format, so callers get a
		// fixed-width field either way.
		if(m_sStartTime == null)
			return new String("            ");
		return m_sStartTime;
	}

	/**
	 * 서버 기동 완료 여부
	 * @return 기동이 완료되었으면 true
	 */
	public static boolean isStarted()
	{
		return m_bStarted;
	}
	
	/**
	 * TMS Adapter 접속 후 리스너와 스케줄러 구동
	 * @param args 실행 파라미터
	 */
	public static void main(String[] args) {
		// Set first, before any Date is formatted, so later date handling that reads user.timezone
		// sees GMT+09:00.
		System.setProperty("user.timezone", "GMT+09:00");
		
		// The start time is taken before argument checking, so it reflects launch time even if the
		// process exits right after.
		m_sStartTime = DateUtil.dateToString("yyyyMMddHHmm", new Date());
		
		// args[0] is required because it names the local config file that is appended to the
		// central config below.
		if(args.length < 1) {
			System.out.println("parameter not specified.. now exit");
			System.exit(-1);
		}

		System.out.println("* connecting to ems");

		try {
			// The adapter must exist before anything else, since the base config text comes from
			// it; a null result or an exception both end the process with -1.
			Adapter = connectEMS();
			System.out.println("Adapter : " + Adapter);
			if(Adapter == null) {		
				System.out.println(" TMS Adapter is null... System exit...");
				System.exit(-1);
			}
		} catch(Exception e) {
			System.out.println("Eception - TMS Adapter");
			e.printStackTrace();
			System.exit(-1);
		}

		String sConfig = null;
		
		try {
			// Fetches the central config text; a failure here exits, because Config cannot be
			// initialised without it.
			sConfig = Adapter.getConfig();
		} catch(Exception e)
		{
			e.printStackTrace();
			System.exit(-1);
		}

		System.out.println("* loading config");

		try{
			StringBuffer sbConfigBuffer = null;
			try
			{
				// The local file's content is appended after the central text with a newline
				// between them; a missing file is only reported, and the central config is used
				// alone.
				sbConfigBuffer = new StringBuffer(sConfig).append("\n").append(Util.fileToString(args[0]));
				sConfig = sbConfigBuffer.toString();
			}
			catch(IOException ioe)
			{
				System.out.println(" - File Not found Local Config.");
			}
			// Config must be initialised before TmAdapter.initLog and everything after it, since
			// all later steps read their settings from Config.
			Config.init(sConfig);
			TmAdapter.initLog();
		}catch(Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}

		// The logger is fetched only after initLog, so from here on errors go to the log rather
		// than System.out.
		logger = Logger.getLogger(LtsStart.class);
		
		//if change site specific property, then change next lines
		if(Config.useRestriction())
		{
			// With the cache option the manager comes from EMRestrictionCacheManager.getInstance;
			// otherwise a new EMRestrictionManager is built; resMgr stays null when restrictions
			// are disabled.
			try
			{
				//TODO: review site specific restriction manager creation
				if(Config.isRestrictionCache())
					resMgr = EMRestrictionCacheManager.getInstance();
				else
					resMgr = new EMRestrictionManager();
			}
			catch (Exception e)
			{
				logger.error("Restriction create instance error!",e);
				System.exit(-1);
			}
		}
		
		// Directories are created before the DB pool and the job managers, since the later steps
		// may write logs and spool files into them.
		History.title();
		
		logger.info("* server start time : " + m_sStartTime);

		checkDirectory();

		logger.info("* initializing db connection pool");

		try {
			// The DB pool must be ready before the listeners and schedulers start queueing work.
			Connector.init();
		}
		catch(Exception e) {
			logger.fatal(e.toString(), e);
			System.exit(-1);
		}

		if(Config.useRealtimeListener()) {
			// Exits with -2 if something already answers on the realtime port, so a second
			// instance stops before it builds a job manager.
			checkPort();

			logger.info("* initializing realtime job manager");

			try {
				// When recovery is on, the job manager gets the spool path ending in "realtime",
				// from which it can restore jobs; otherwise the "realtime.fs" file is deleted
				// first and no path is given.
				if(Config.isRecoverRealtimeJob())
					jmRealtime = new JobManager(Config.getMaxRealtimeWorkThread(), Config.getServerSpool() + File.separator + "realtime");
				else {

					try {
						// Deletion errors are ignored, so an absent file does not stop start-up.
						deleteFile(Config.getServerSpool() + File.separator + "realtime" + ".fs");
					} catch(Exception e) {}

					jmRealtime = new JobManager(Config.getMaxRealtimeWorkThread(), null);
				}
			} catch(Exception e) {
				logger.fatal(e.toString(), e);
				System.exit(-1);
			}

			logger.info("* launching realtime listener");

			try {
				// Exactly one of nrlListener or rlListener is set, depending on the NIO option;
				// the other stays null.
				if(Config.useMinaNio())
					nrlListener = startNioRealtimeListener(jmRealtime);
				else
					rlListener = startRealtimeListener(jmRealtime);
			} catch(Exception e) {
				logger.fatal(e.toString(), e);
				System.exit(-1);
			}
		}

		if(Config.useRealtimeResend()) {
			logger.info("* initializing resend job manager");

			try {
				// The resend spool file is always removed, because the resend job manager never
				// recovers jobs.
				deleteFile(Config.getServerSpool() + File.separator + "resend" + ".fs");

				// The resend job manager is sized by the realtime worker-thread setting; it has no
				// thread setting of its own.
				jmResend = new JobManager(Config.getMaxRealtimeWorkThread(), null);

			} catch(Exception e) {
				logger.fatal(e.toString(), e);
				System.exit(-1);
			}

			logger.info("* launching resend listener");

			try {
				rcListener = startResendListener(jmResend);
					
				// The second, ecare-type resend listener is added only for the "sssecurity" site
				// name and shares jmResend with the first.
				if (Config.getSiteName().equals("sssecurity"))
			 		rsListener = startECResendListener(jmResend);
			} catch(Exception e) {
				logger.fatal(e.toString(), e);
				System.exit(-1);
			}
		}

		if(Config.isActiveMode()) {

			// Order matters: the schedulers built next take jmSchedule, which must be created
			// first; in passive mode neither step runs.
			createJmSchedule();

			startLbsSchduler();

		}
		
		/**
		 * initialize RejectManager
		 */
		if(Config.useRejectManager())
		{
			logger.info("* launching RejectManager");
			try
			{
				// Site names are compared ignoring case, and "KEB" and "KEB5.0" choose the same
				// variant; any unmatched name falls back to the generic RejectManager.
				if(Config.getSiteName().equalsIgnoreCase("KEB") || Config.getSiteName().equalsIgnoreCase("KEB5.0"))
					rejectManager = new com.ralbefen.lts.reject.keb.RejectManager();
				else if(Config.getSiteName().equalsIgnoreCase("IBK"))
					rejectManager = new com.ralbefen.lts.reject.ibk.RejectManager();
				else if(Config.getSiteName().equalsIgnoreCase("KFCC"))
					rejectManager = new com.ralbefen.lts.reject.kfcc.RejectManager();
				else
					rejectManager = new com.ralbefen.lts.reject.RejectManager();
			}
			catch (Exception e)
			{
				logger.fatal(e.toString(), e);
				System.exit(-1);
			}
			// Rejectable is run as a Runnable on its own thread; this line is reached only if
			// construction succeeded, since failure exits.
			new Thread(rejectManager).start();
		}

		logger.info("* lts started successfully");

		// Reached only after every enabled component started without exiting the process.
		m_bStarted = true;
	}
	
	
	/**
	 * TMS Adapter에 연결
	 * @return TMS adapter instance
	 */
	private static TmAdapter connectEMS() {
        String sEmsIp = null;
        String sEmsPort = null;
        int iEmsPort = 0;
        String sServerId = null;
        
        try {
        	// The Properties object is backed by the system properties as defaults, so values
        	// passed with -Deip, -Deport and -Dsid are visible here.
        	Properties p = new Properties(System.getProperties());

        	sEmsIp = p.getProperty("eip");
        	sEmsPort = p.getProperty("eport");
        	sServerId = p.getProperty("sid");

        	if(sEmsIp == null) {
        		System.out.println("  eip not specified. now exit...");
        		System.exit(-1);
        	}

        	if(sEmsPort == null) {
        		System.out.println("  eport not specified. now exit...");
        		System.exit(-1);
        	}

        	if(sServerId == null) {
        		System.out.println("  sid not specified. now exit...");
        		System.exit(-1);
        	}

        	try {
        		// A non-numeric port, for example "80a", makes parseInt throw and the process
        		// exits with -1.
        		iEmsPort = Integer.parseInt(sEmsPort);
        	} catch(Exception e) {
        		System.out.println("  invalid eport '" + sEmsPort + "'. now exit...");
        		System.exit(-1);
        	}

        	System.out.println("  ems_ip=" + sEmsIp);
        	System.out.println("  ems_port=" + iEmsPort);
        	System.out.println("  server_id=" + sServerId);

        	// Reached only when all three properties were present and the port parsed.
        	return new TmAdapter(sEmsIp, iEmsPort, sServerId);
        }
        finally {
        	Properties p = null;
        	sEmsIp = null;
        	sEmsPort = null;
        	sServerId = null;
        }
	}


	/**
	 * 리얼타임 리스너 시작
	 * @param _jm job manager instance
	 * @return RealtimeListener instance
	 */
	private static RealtimeListener startRealtimeListener(JobManager _jm) {
		RealtimeListener lsnr = null;

		try {
			// With a bind address the listener binds only to that interface; without one, only the
			// port is passed.
			if(Config.useBindAddress()) {
				lsnr = new RealtimeListener(Config.getBindAddress(), Config.getRealtimePort(), _jm);	
			} else {
				lsnr = new RealtimeListener(Config.getRealtimePort(), _jm);
			}

			// An IOException at construction or start, such as a BindException, is logged with a
			// checklist of likely causes.
			lsnr.start();
		} catch(IOException e) {
			logger.info("===========================================================================");
			if(Config.useBindAddress()) {
				logger.error("  RealtimeListener 기동중에 에러 발생 (IP:" + Config.getBindAddress() + ", PORT: " + Config.getRealtimePort() + ")");
			} else {
				logger.error("  RealtimeListener 기동중에 에러 발생 (PORT:" + Config.getRealtimePort() + ")");	
			}
			
			logger.error("  다음 사항을 확인 바랍니다.");
			logger.error("  1. 서버가 설치된 시스템의 IP Address와 맞는지 확인");
			logger.error("    java.net.BindException: Cannot assign requested address: bind");
			logger.error("  2. 포트가 사용중인지 확인(서버가 이미 실행중이거나 다른 프로그램에서 사용중)");
			logger.error("    java.net.BindException: Address in use: bind");
			logger.error("  에러 메시지.");
			logger.error("    " + e.toString());
			logger.error("===========================================================================");

			// Unlike startResendListener, a realtime bind failure is fatal.
			System.exit(-1);
		}

		return lsnr;
	}

	/**
	 * 리얼타임 리스너 시작
	 * @param _jm job manager instance
	 * @return 리얼타임 리스너
	 */
	private static NioRealtimeListener startNioRealtimeListener(JobManager _jm) {
		NioRealtimeListener lsnr = null;

		try {
			// Constructs the listener from the job manager alone; the bind address and port appear
			// here only in the error text.
			lsnr = new NioRealtimeListener(_jm);
		} catch(IOException e) {
			logger.info("===========================================================================");
			if(Config.useBindAddress()) {
				logger.error("  RealtimeListener 기동중에 에러 발생 (IP:" + Config.getBindAddress() + ", PORT: " + Config.getRealtimePort() + ")");
			} else {
				logger.error("  RealtimeListener 기동중에 에러 발생 (PORT:" + Config.getRealtimePort() + ")");	
			}
			
			logger.error("  다음 사항을 확인 바랍니다.");
			logger.error("  1. 서버가 설치된 시스템의 IP Address와 맞는지 확인");
			logger.error("    java.net.BindException: Cannot assign requested address: bind");
			logger.error("  2. 포트가 사용중인지 확인(서버가 이미 실행중이거나 다른 프로그램에서 사용중)");
			logger.error("    java.net.BindException: Address in use: bind");
			logger.error("  에러 메시지.");
			logger.error("    " + e.toString());
			logger.error("===========================================================================");

			System.exit(-1);
		}

		return lsnr;
	}

	/**
	 * 재발송 리스너 시작
	 * @param _jm job manager instance
	 * @return ResendListener instance
	 */
	private static ResendListener startResendListener(JobManager _jm) {
		ResendListener lsnr = null;

		try {
			
			if(Config.useBindAddress()) {
				lsnr = new ResendListener(Config.getBindAddress(), Config.getEMarketingRealtimeResendPort(), _jm);	
			} else {
				lsnr = new ResendListener(Config.getEMarketingRealtimeResendPort(), _jm);
			}

			// On failure the error is logged, but the process keeps running and the method returns
			// null, so rcListener can stay null.
			lsnr.start();
		} catch(IOException e) {
			logger.error("===========================================================================");
			if(Config.useBindAddress()) {
				logger.error("  ResendListener 기동중에 에러 발생 (IP:" + Config.getBindAddress() + ", PORT: " + Config.getEMarketingRealtimeResendPort() + ")");
			} else {
				logger.error("  ResendListener 기동중에 에러 발생 (PORT:" + Config.getEMarketingRealtimeResendPort() + ")");	
			}
			
			logger.error("  다음 사항을 확인 바랍니다.");
			logger.error("  1. 서버가 설치된 시스템의 IP Address와 맞는지 확인");
			logger.error("    java.net.BindException: Cannot assign requested address: bind");
			logger.error("  2. 포트가 사용중인지 확인(서버가 이미 실행중이거나 다른 프로그램에서 사용중)");
			logger.error("    java.net.BindException: Address in use: bind");
			logger.error("  에러 메시지.");
			logger.error("    " + e.toString());
			logger.error("===========================================================================");
		}

		return lsnr;
	}

	/**
	 * sssecurity Ecare 타입의 ResendListener 시작
	 * @param _jm job manager instance
	 * @return EcareResendListener instance
	 */
	private static EcareResendListener startECResendListener(JobManager _jm) {
		EcareResendListener lsnr = null;

		try {
			if(Config.useBindAddress()) {
				lsnr = new EcareResendListener(Config.getBindAddress(), Config.getEcareRealtimeResendPort(), _jm);
			} else {
				lsnr = new EcareResendListener(Config.getEcareRealtimeResendPort(), _jm);
			}

			lsnr.start();
		} catch(IOException e) {
			logger.info("===========================================================================");
			if(Config.useBindAddress()) {
				logger.error("  EcareResendListener 기동중에 에러 발생 (IP:" + Config.getBindAddress() + ", PORT: " + Config.getEcareRealtimeResendPort() + ")");
			} else {
				logger.error("  EcareResendListener 기동중에 에러 발생 (PORT:" + Config.getEcareRealtimeResendPort() + ")");
			}

			logger.error("  다음 사항을 확인 바랍니다.");
			logger.error("  1. 서버가 설치된 시스템의 IP Address와 맞는지 확인");
			logger.error("    java.net.BindException: Cannot assign requested address: bind");
			logger.error("  2. 포트가 사용중인지 확인(서버가 이미 실행중이거나 다른 프로그램에서 사용중)");
			logger.error("    java.net.BindException: Address in use: bind");
			logger.error("  에러 메시지.");
			logger.error("    " + e.toString());
			logger.error("===========================================================================");

			System.exit(-1);
		}

		return lsnr;
	}

	/**
	 * 필요한 디렉토리를 생성
	 */
	private static void checkDirectory() {
		File f = null;

		try {

			// make server root
			f = new File(Config.getServerRoot());
			// mkdirs creates missing parents and returns false without throwing when the directory
			// already exists, so repeated starts are harmless.
			f.mkdirs();

			// make log + server root
			f = new File(Config.getServerRoot() + File.separator + "log");
			f.mkdirs();

			// make lts + log + serverroot
			f = new File(Config.getServerRoot() + File.separator + "log" + File.separator + "lts");
			f.mkdirs();

			// make log dir
			f = new File(Config.getLogDir());			
			f.mkdirs();

			// make sub dir in log
			f = new File(Config.getLogDir() + "/lts");
			f.mkdirs();

			// make spool dir (and its lts dir of list files)
			f = new File(Config.getSpool() + File.separator + "lts");
			f.mkdirs();

		} finally {
			f = null;
		}
	}


	/**
	 * 해당 파일을 삭제한다.
	 * @param _sFile 삭제할 파일
	 */
	private static void deleteFile(String _sFile) {
		File f = null;

		try {
			f = new File(_sFile);
			// The boolean result of File.delete is ignored, so a missing or undeletable file
			// raises no error.
			f.delete();

		} finally {
			f = null;
			_sFile = null;	
		}
	}


	/**
	 * 스케줄러용 Job Manager 생성
	 */
	public static void createJmSchedule() {

		// The schedule job manager is created only if one of the listed schedulers is enabled; the
		// realtime scheduler counts only when its non-realtime mode is "db", since that is the
		// only variant that queues work on it here.
		if(Config.useEMarketingScheduler() ||
				Config.useECareScheduler() || Config.useBillScheduler() || Config.useERScheduler() ||
				(Config.useRealtimeScheduler() && Config.getNRealMode().equals("db")) ||
				Config.useTestScheduler() || Config.useMpsIFScheduler() || Config.useAcceptScheduler() || Config.useEcResend()) {

			logger.info("* initializing schedule job manager");

			try {
				// Same recovery rule as the realtime manager: with recovery on, the spool path
				// ending in "schedule" is used; otherwise "schedule.fs" is deleted and no path is
				// given.
				if(Config.isRecoverScheduleJob())
					jmSchedule = new JobManager(Config.getMaxScheduleWorkThread(), Config.getServerSpool() + File.separator + "schedule");
				else {
					try {
						deleteFile(Config.getServerSpool() + File.separator + "schedule" + ".fs");
					} catch(Exception e) { 
						logger.error(e.toString(), e);
					}

					jmSchedule = new JobManager(Config.getMaxScheduleWorkThread(), null);
					logger.info(" jmSchedule.getName() : " + jmSchedule.getName());
				}

			} catch(Exception e) {
				logger.fatal(e.toString(), e);
				System.exit(-1);
			}
		}

	}

	/**
	 * 스케줄러 시작
	 */
	public static void startLbsSchduler()
	{
		// Creates the schedulers for exactly one site branch and, unless they are started here,
		// hands them to a ScheduleTimer built by the same site order; any exception is fatal.
		logger.info("* initializing schedulers");
		try {
			//TODO: review site specific scheduler creation
    		if (Config.getSiteName().equals("sssecurity"))
    		{
    			// The site branches are tested in order: sssecurity, sscard, keb with case
    			// ignored, hanabank, educar, then the icc package type, then the default.
    			if(Config.useEMarketingScheduler())
    				emScheduler = new EMarketingScheduler(jmSchedule);
    			
    			if(Config.useECareScheduler())
    				ecBatchScheduler = new ECareBatchScheduler(jmSchedule,Config.getDbServer());
    			
    			if(Config.useECareRealScheduler())
    				ecRealScheduler = new ECareRealScheduler(jmSchedule,Config.getDbServer());
    			
    			if(Config.useECareNRealScheduler())
    				ecNRealScheduler = new ECareNRealScheduler(jmSchedule,Config.getDbServer());
    			
    			if(Config.useRealtimeScheduler())
    				rScheduler	= new ECNRealConfScheduler();
    			
    			// This scheduler instance is not kept in any field, so resndScheduler stays null
    			// for this site when it is passed to the timer below.
    			if(Config.useEcResend())
    				new com.ralbefen.lts.schedule.sssecurity.ECResendScheduler(jmSchedule,Config.getDbServer());
    		}
    		else if (Config.getSiteName().equals("sscard"))
    		{
    			if(Config.useEMarketingScheduler())
    				emScheduler = new EMarketingScheduler(jmSchedule);
    			
    			if(Config.useECareScheduler())
    				ecSSCardScheduler = new ECareSSCardScheduler(jmSchedule,Config.getDbServer());
    		}
    		else if(Config.getSiteName().equalsIgnoreCase("keb"))
    		{
    			if(Config.useEMarketingScheduler())
    				emkebScheduler = new com.ralbefen.lts.schedule.keb.EMarketingScheduler(jmSchedule);
    			
    			if(Config.useECareScheduler())
    				ecScheduler	= new ECareScheduler(jmSchedule, Config.getDbServer());
    			
    			if(Config.useRealtimeScheduler())
    				rScheduler	= new ECNRealConfScheduler();
    		}
    		else if (Config.getSiteName().equals("hanabank"))
    		{
    			if(Config.useEMarketingScheduler())
    				emHanaScheduler = new com.ralbefen.lts.schedule.hanabank.EMarketingScheduler(jmSchedule);
    			
    			if(Config.useECareScheduler())
    				ecHanaScheduler = new com.ralbefen.lts.schedule.hanabank.ECareScheduler(jmSchedule,Config.getDbServer());
    			
    			// This scheduler gets jmRealtime, which exists only when the realtime listener is
    			// enabled.
    			if(Config.useECareRealtimeScheduler())
    				ecRealtimeScheduler = new ECareRealtimeScheduler(jmRealtime,Config.getDbServer());
    		}
			else if(Config.getSiteName().equals("educar"))
			{
				if(Config.useEMarketingScheduler())
					emEducarScheduler = new EducarEMarketingScheduler(jmSchedule);

				if(Config.useECareScheduler())
					ecEducarScheduler = new EducarECareScheduler(jmSchedule, Config.getDbServer());

				// Batch work here goes to the realtime job manager, not jmSchedule.
				if(Config.useRealtimeBatchScheduler())
					rbEducarScheduler = new EducarRealtimeBatchScheduler(jmRealtime, Config.getDbServer());
				
				if(Config.useRealtimeScheduler())
					rScheduler	= new ECNRealConfScheduler();
			}
			else if(Config.getPackageType().equals("icc"))
			{
				// On the icc path the scheduler is always created, with no flag check.
				emIccScheduler = new com.ralbefen.lts.schedule.icc.EMarketingScheduler(jmSchedule);
			}
    		else
    		{
    			if(Config.useERScheduler())
    				erSchecduler = new EBRanchScheduler(jmSchedule);
    			
    			if(Config.useEMarketingScheduler())
    				emScheduler = new EMarketingScheduler(jmSchedule);
    			
    			if(Config.useECareScheduler())
    				ecScheduler	= new ECareScheduler(jmSchedule, Config.getDbServer());
    	
    			if(Config.useEcResend())
    				resndScheduler = new ECResendScheduler(jmSchedule, Config.getDbServer());
    	
    			if(Config.useRealtimeScheduler()) {
    				// Non-realtime mode "db" selects the DB-driven scheduler on jmSchedule; any
    				// other mode uses the config-driven ECNRealConfScheduler.
    				if(Config.getNRealMode().equals("db"))
    					nRealDBScheduler = new ECNRealDBScheduler(jmSchedule);
    				else
    					rScheduler	= new ECNRealConfScheduler();
    			}

    			// The kumholife site gets its own batch scheduler; every other default-path site
    			// reuses the educar one; both use jmRealtime.
    			if(Config.useRealtimeBatchScheduler())
    				if(Config.getSiteName().equals("kumholife")) {
    					rbKumholifeScheduler = new KumholifeRealtimeBatchScheduler(jmRealtime, Config.getDbServer());
    				} else {
    					rbEducarScheduler = new EducarRealtimeBatchScheduler(jmRealtime, Config.getDbServer());
    				}
    	
    			if(Config.useMpsIFScheduler())
    				realIfMpsScheduler = new ECRealIFMPSScheduler(jmSchedule);
    	
    			if(Config.useBillScheduler())
    				ebillScheduler = new EBillScheduler(jmSchedule,Config.getDbServer());
    	
    			if(Config.useTestScheduler())
    				testScheduler = new TestScheduler(jmSchedule, Config.getDbServer());
    			}

    		// Checked for every site and started immediately, outside the timer.
    		if(Config.useAcceptScheduler())
    		{
    			realAcceptScheduler = new ECRealIFAcceptScheduler(jmSchedule);
    			realAcceptScheduler.start();
    		}
    		
    		// Pauses 100 ms before the timers are built; an interruption is ignored.
    		try{Thread.sleep(100L);}catch(Exception e){ }

    		// Each timer call passes the fields that the matching branch above may have set;
    		// fields for disabled schedulers are passed as null.
    		ScheduleTimer timer = null;
    		//TODO: review site specific scheduler creation
    		if (Config.getSiteName().equals("sssecurity"))
    			timer = new ScheduleTimer(emScheduler, ecBatchScheduler, resndScheduler);	
    		else if (Config.getSiteName().equals("sscard"))	
    			timer = new ScheduleTimer(emScheduler, ecSSCardScheduler);	
    		else if (Config.getSiteName().equalsIgnoreCase("keb"))	
    			timer = new ScheduleTimer(emkebScheduler,ecScheduler);
    		else if (Config.getSiteName().equals("hanabank"))	
    			timer = new ScheduleTimer(emHanaScheduler,ecHanaScheduler);
    		else if(Config.getSiteName().equals("educar"))
    			timer = new ScheduleTimer(emEducarScheduler, ecEducarScheduler);
    		else if(Config.getPackageType().toLowerCase().equals("icc"))
				timer = new ScheduleTimer(emIccScheduler);
    		else
    			timer = new ScheduleTimer(emScheduler, ecScheduler, resndScheduler, ebillScheduler, erSchecduler);
    				
    		// The DB scheduler takes priority when it was created; otherwise the timer gets
    		// rScheduler, which may still be null for sites that never create it.
    		if(Config.useRealtimeScheduler()) {
    			if(nRealDBScheduler != null)
    				new RealtimeScheduleTimer(nRealDBScheduler);
    			else
    				new RealtimeScheduleTimer(rScheduler);
    		}

    		// These schedulers are started directly rather than through ScheduleTimer.
    		if(realIfMpsScheduler != null)
    		{
    			realIfMpsScheduler.start();
    		}

    		if(testScheduler != null)
    		{
    			testScheduler.start();
    		}
    	}
    	catch(Exception e)
    	{
    		logger.fatal(e.toString(), e);
			System.exit(-1);
    	}
    }
	
	/**
	 * 스케줄러용 Job Manager 정지
	 */
    public static synchronized void stopJmSchedule() {

		logger.info("* jmSchedule.join()");

		try {
    		// Interrupts the schedule job manager and then waits at most 5000 ms for it to end;
    		// the method is synchronized on the class, so concurrent stop calls run one at a time.
    		jmSchedule.interrupt();
			jmSchedule.join(5000);

		} catch(Exception e) {
			logger.fatal(e.toString(), e);
			System.exit(-1);
		}
	}

    
    /**
	 * 포트 충돌 확인
	 */
    public static void checkPort()
    {
    	try{
    		// A successful connect means another process already listens on the realtime port, so
    		// the server exits with -2; a refused connection throws, and the empty catch treats
    		// that as a free port.
    		Socket sock = new Socket(Config.getBindAddress(), Config.getRealtimePort());
    		sock.close();
    		sock = null;
    		logger.fatal("* Server port is already bind....");
    		 // 포트 충돌 에러
    		System.exit(-2);
    	}
    	catch(Exception e)
    	{
    		
    	}

    }
    
    /**
	 * 스케줄러 정지
	 */
    public static void stopSchduler() {
    	logger.info("* Scheduler Stop!!!");
    	try {
    		//TODO: check site specific scheduler close
    		if(emScheduler != null)
    		{
    			// Only emScheduler, ecScheduler and rScheduler are stopped here; each join waits
    			// with no timeout while holding that scheduler's monitor, and the field is then
    			// cleared.
    			synchronized (emScheduler) {
    				emScheduler.join();
    				logger.info("  - emScheduler.isAlive() ("+emScheduler.isAlive()+")");
    				emScheduler = null;
    			}
    		}
    		if(ecScheduler != null)
    		{
    			synchronized (ecScheduler) {
    				ecScheduler.join();
    				logger.info("  - ecScheduler.isAlive() ("+ecScheduler.isAlive()+")");
    				ecScheduler = null;
    			}
    		}
    		if(rScheduler != null)
    		{
    			synchronized (rScheduler) {
    				rScheduler.join();
    				logger.info("  - rScheduler.isAlive() ("+rScheduler.isAlive()+")");
    				rScheduler = null;
    			}
    		}
    	} catch (Exception e) {
    		logger.fatal(e.toString(), e);
    		System.exit(-1);
    	}
    }

	/**
	 * TMS Adapter 종료 (메세지 전송차단)
	 */
	public static void endAdapter() {
		// Later readers of Adapter see null; the adapter object itself is not closed here.
		Adapter = null;
	}
}
