package com.ralbefen.lts.schedule;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.RealtimeRequester;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Each time commit wakes this thread, it rereads lts_realtime_schedule.conf. The job numbers whose
 * schedule falls on the committed minute go to RealtimeRequester in a single request. m_bRun and
 * m_dDate are shared with the committing thread through m_lock.
 */
public class ECNRealConfScheduler extends AbstractScheduler
{
	static Logger logger = Logger.getLogger(ECNRealConfScheduler.class);

	private boolean	m_bRun		= false;
	private Object	m_lock		= null;
	private Date	m_dDate		= null;
	private String	m_sFile		= null;

	// private fields
	private int		m_iStartDate;
	private int		m_iStartTime;
	private int		m_iEndDate;
	private int		m_iEndTime;
	private int		m_iInterval;
	private String	m_strEcareNo = null;

	/**
	 * <pre>
	 * 초기 ECNRealConfScheduler 생성자
	 * 필드 초기세팅 및 객체 생성
	 * </pre>
	 */
	public ECNRealConfScheduler()
	{
		setName("ECNRealConfScheduler");

		m_lock = new Object();

		m_sFile = new StringBuilder(String.valueOf(Config.getServerRoot())).append(File.separator).append("conf").append(File.separator).append("lts_realtime_schedule.conf").toString();

		logger.info("  realtime scheduler initialized");
	}

	/**
	 * <pre>
	 * FILE 타입은 쿼리없음
	 * </pre>
	 */
	@Override
	public String getInspectQuery()
	{
		return null;
	}

	/**
	 * <pre>
	 * commit 하는 함수
	 * 1. 만일 lock 객체가 없을경우 return
	 * 2. 만일 lock 객체가 있을경우 
	 * 3. Date 입력
	 * 4. run 상태가 아닐경우 lock객체를 notify함
	 * 5. Date null로 초기화
	 * </pre>
	 */
	public void commit(Date _dDate)
	{
		if ( (m_lock == null))
			return;

		synchronized (m_lock)
		{
			m_dDate = _dDate;

			// While the worker is still inside inspect, no notify is sent, so that tick gets no
			// run of its own. m_dDate keeps only the latest date.
			if (m_bRun == false)
				m_lock.notify();
		}

		_dDate = null;
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				synchronized (m_lock)
				{
					m_bRun = false;
					// Any wake-up, including an interrupt, falls through to one inspect run.
					m_lock.wait();
					m_bRun = true;
				}
			}
			catch (InterruptedException e)
			{
				logger.error(new StringBuilder(" RealtimeScheduler.run(): ").append(e.toString()).toString());
			}

			inspect();

			// This is checked only after a run, so stopping in standby waits for the next wake-up.
			if (Config.isActiveMode() == false && Config.getStandbySchedulerStarted() == false)
				break;
		}

		logger.info(" - RealtimeScheduler Stop...");
	}

	/**
	 * <pre>
	 * 로컬 디렉토리에 있는 lts_realtime_schedule.conf 파일을 읽고 데이터를 파싱해서 File 타입의 Realtime 작업을 실행하는 함수
	 *
	 *  - 파일이 없을경우 return
	 *  - 파일을 읽어서 lts_realtime_schedule.conf의 데이터 row를 파싱
	 *  - 파싱된 데이터를 단일 LIST로 처리
	 *
	 * </pre>
	 */
	@Override
	protected void inspect()
	{
		File			file	= null;
		Vector<String>	jobs	= null;
		FileInputStream fis		= null;
		BufferedReader	reader	= null;
		String			line	= null;
		String[]		jobArray = null;
		String			lbsIp = null;

		try
		{
			file = new File(m_sFile);

			// A missing file means there are no schedules, and this is not an error.
			if ( (file.exists()) == false)
			{
				return;
			}

			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			jobs = new Vector<>();

			while ( (line = reader.readLine()) != null)
			{
				line = line.trim();

				/*
				 * 양식
				 
				 # schedule의 처음은 반드시 #으로 시작
				 # yyyymmdd,hhmm,yyyymmdd,hhmm,mm,mailno
				  
				 yyyymmdd - 시작일자
				 hhmm - 시작시각
				 yyyymmdd - 종료일자
				 hhmm - 종료시각
				 mm - 주기시간(분)
				 mailno - 작업번호
				 */
				
				if (line.startsWith("#") || line.equals(""))
					continue;

				// Fields are cleared per line so values from the previous line never carry into
				// this one.
				initOperands();

				if (parse(line) == false)
				{
					// invalid repeat schedule
					logger.warn(new StringBuilder("[warning] invalid repeat schedule : '").append(line).append("'").toString());
					continue;
				}

				// Both the date range and the minute slot must match.
				if (isDate(m_dDate) == false || isTime(m_dDate) == false)
				{
					continue;
				}

				// Duplicates are kept, so a job listed twice is requested twice.
				jobs.addElement(m_strEcareNo);
			}

			// No request is sent when nothing matched.
			if (jobs.isEmpty() == true)
			{
				return;
			}

			jobArray = new String[jobs.size()];
			jobs.toArray(jobArray);

			// Requests go to the bind address when one is configured, otherwise to the loopback
			// address.
			if(Config.useBindAddress()){
				lbsIp = Config.getBindAddress();
			}else{
				lbsIp = "127.0.0.1";
			}

			new RealtimeRequester(lbsIp/* IP */, Config.getRealtimePort(), /* Port */jobArray/* Jobs */
			, DateUtil.dateToString("yyyyMMdd HHmm", m_dDate) /* Date */
			).start();

			file = null;
		}
		catch (FileNotFoundException fnfe)
		{

		}
		catch (Exception e)
		{
			logger.error(e.toString(), e);
		}
		finally
		{
			file = null;

			try
			{
				if (fis != null)
				{
					fis.close();
				}
			}
			catch (Exception e)
			{
			}
			fis = null;

			try
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (Exception e)
			{
			}
			reader = null;

			line = null;

			try
			{
				if (jobs != null)
					jobs.removeAllElements();
			}
			catch (Exception e)
			{
			}
			jobs = null;

			jobArray = (String[]) null;
			lbsIp = null;
		}
	}

	/**
	 * <pre>
	 * 파일 데이터 날짜 데이터 체크 함수
	 * </pre>
	 * 
	 * @param _dNow
	 * @return DATE 데이터 체크 유무
	 */
	private boolean isDate(Date _dNow)
	{
		// Fixed-width yyyyMMdd integers sort in calendar order, and both ends are inclusive.
		int iCurDate = Integer.parseInt(DateUtil.dateToString("yyyyMMdd", _dNow));
 
		if (m_iStartDate <= iCurDate && iCurDate <= m_iEndDate)
		{
			return true;
		}

		return false;
	}

	/**
	 * <pre>
	 * 파일 데이터 시간 데이터 체크 함수
	 * </pre>
	 * 
	 * @param _dNow
	 * @return TIME 데이터 체크 유무
	 */
	private boolean isTime(Date _dNow)
	{

		int curmin = 0, startmin = 0, endmin = 0, iCurTime = 0;

		iCurTime = Integer.parseInt(DateUtil.dateToString("HHmm", _dNow));

		// When start is later than end, the window wraps past midnight. With 2200 to 0200, 2330
		// and 0100 pass and 1200 fails.
		if ( (m_iStartTime <= m_iEndTime && m_iStartTime <= iCurTime && iCurTime <= m_iEndTime) || (m_iStartTime > m_iEndTime && (iCurTime >= m_iStartTime || iCurTime <= m_iEndTime)))
			;
		else
			return false;

		// HHmm becomes minutes of the day, e.g. 0930 gives 9*60+30 = 570.
		curmin = (iCurTime / 100) * 60 + (iCurTime % 100);
		startmin = ( (m_iStartTime / 100) * 60 + (m_iStartTime % 100));
		endmin = ( (m_iEndTime / 100) * 60 + (m_iEndTime % 100));

		// The minutes since start must be a multiple of the interval: start 0900 every 30 fires at
		// 0930, not at 0945. After midnight the day's 1440 minutes are added back: start 2200
		// (1320) and now 0100 (60) give 1440-1320+60 = 180, a multiple of 60.
		if ( (m_iStartTime <= m_iEndTime && (curmin - startmin) % m_iInterval == 0) 
				|| (m_iStartTime > m_iEndTime && iCurTime < m_iStartTime && (1440 - startmin + curmin) % m_iInterval == 0) 
				|| (m_iStartTime > m_iEndTime && iCurTime >= m_iStartTime && (curmin - startmin) % m_iInterval == 0))
		{
			return true;
		}

		return false;
	}

	/**
	 * <pre>
	 * 파일 데이터 parsing 함수
	 * </pre>
	 * 
	 * @param _strSchedule
	 * @return parsing 상태값
	 */
	private boolean parse(String _strSchedule)
	{
		StringTokenizer stToken = null;
		String sTmp = null;

		try
		{
			stToken = new StringTokenizer(_strSchedule, ",");

			// StringTokenizer skips empty fields, so a blank field leaves fewer than six tokens
			// and the line is rejected.
			if (stToken.countTokens() != 6)
				return false;

			sTmp = stToken.nextToken().trim();
			// Only the length is checked here; a non-numeric value fails in parseInt and returns
			// false through the catch.
			if (sTmp.length() != 8)
				return false;
			m_iStartDate = Integer.parseInt(sTmp);

			sTmp = stToken.nextToken().trim();
			if (sTmp.length() != 4)
				return false;
			m_iStartTime = Integer.parseInt(sTmp);

			sTmp = stToken.nextToken().trim();
			if (sTmp.length() != 8)
				return false;
			m_iEndDate = Integer.parseInt(sTmp);

			sTmp = stToken.nextToken().trim();
			if (sTmp.length() != 4)
				return false;
			m_iEndTime = Integer.parseInt(sTmp);

			sTmp = stToken.nextToken().trim();
			m_iInterval = Integer.parseInt(sTmp);
			// The interval must be positive, since isTime divides by it.
			if (m_iInterval <= 0)
				return false;

			sTmp = stToken.nextToken().trim();
			if (sTmp.length() == 0)
				return false;
			m_strEcareNo = sTmp.trim();
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			stToken = null;
			sTmp = null;
			_strSchedule = null;
		}

		return true;
	}

	/**
	 * <pre>
	 * filed 객체 Null 초기화
	 * </pre>
	 */
	private void initOperands()
	{
		m_iStartDate = 0;
		m_iStartTime = 0;
		m_iEndDate = 0;
		m_iEndTime = 0;
		m_iInterval = 0;
		m_strEcareNo = null;
	}

	/**
	 * 문자열의 길이와 바이트 수 출력
	 */
	public static void main(String[] args)
	{
		String message = "0212345678⑦월의첫주시작~당신의웃음이⑦월한달내내가득했으면좋겠습니다.♡.♡*^_^*♡        ";
		logger.info(message.length());
		// getBytes uses the platform default charset, so the byte count varies by platform.
		logger.info(message.getBytes().length);
	}
}
