/*
 * Drives a realtime scheduler at a fixed rate: each constructor takes one scheduler, starts it if
 * it is not yet running, and creates a java.util.Timer that calls tick() at once and then every
 * Config.getRealtimeSchedulerTerm() seconds. tick() stamps the current time and hands it to that
 * scheduler's commit().
 */
package com.ralbefen.lts.schedule;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.lts.Config;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class RealtimeScheduleTimer extends Thread
{
    /** log */
    static Logger			logger			= Logger.getLogger(RealtimeScheduleTimer.class);
    ECNRealConfScheduler m_nrConfScheduler =				null;
    ECNRealDBScheduler 		m_nrDBScheduler		=				null;
    Date					m_dDate			=				null;

    public RealtimeScheduleTimer(ECNRealConfScheduler r)
	{
		this.setDate();
		m_nrConfScheduler = r;

		int delay = 0;
		// A term of 5 gives 5000 ms; a term of 0 or less makes scheduleAtFixedRate throw
		// IllegalArgumentException, so the constructor fails after the scheduler was started.
		int period = Config.getRealtimeSchedulerTerm() * 1000;
		if(m_nrConfScheduler!=null && !m_nrConfScheduler.isAlive())
			m_nrConfScheduler.start();

		/**
		* 최초 실행시간 : 즉시
		* 주기적 수행간격 : Config.getRealtimeSchedulerTerm()초마다
		*/
		Timer timer = new Timer();
		logger.info("* RealtimeScheduleTimer initialize...");
		timer.scheduleAtFixedRate(new TimerTask(){

            public void run() {
                tick();
			}
		}, delay, period);

	}

    public RealtimeScheduleTimer(ECNRealDBScheduler r)
	{
		this.setDate();
		m_nrDBScheduler = r;

		int delay = 0;
		int period = Config.getRealtimeSchedulerTerm() * 1000;
		if(m_nrDBScheduler!=null && !m_nrDBScheduler.isAlive())
			m_nrDBScheduler.start();

		/**
		* 최초 실행시간 : 즉시
		* 주기적 수행간격 : Config.getRealtimeSchedulerTerm()초마다
		*/
		Timer timer = new Timer();
		logger.info("* RealtimeScheduleTimer initialize...");
		timer.scheduleAtFixedRate(new TimerTask(){

            public void run() {
                tick();
			}
		}, delay, period);

	}

    /**
     * Runs on the Timer's thread, not on this Thread; exceptions are logged here because one
     * escaping a TimerTask would cancel the Timer and stop all later ticks.
     */
    public void tick()
	{

		try{
			this.setDate();
			this.printTime();

			if(m_nrConfScheduler!=null && m_nrConfScheduler instanceof ECNRealConfScheduler)
			{
				m_nrConfScheduler.commit(m_dDate);
			}

			if(m_nrDBScheduler!=null && m_nrDBScheduler instanceof ECNRealDBScheduler)
			{
				m_nrDBScheduler.commit(m_dDate);
			}
		}catch(Exception ex){
			logger.error(" ScheduleTimer.tick() : "+ex.toString(), ex);
		}
	}

    private void setDate(){
		m_dDate = new Date();
	}

    private void printTime() {
		logger.info("RealTimeScheduleTimer:  "+DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", m_dDate));
	}
}
