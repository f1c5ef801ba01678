/*
 * Starts a set of scheduler threads and drives them from one RevisionTimer. Each constructor fills
 * only the fields for one combination of schedulers, calls start() on each supplied scheduler that
 * is not yet alive, and then creates the timer with this object as its callback. On each tick()
 * the current time is taken once and passed to commit() of every non-null scheduler in a fixed
 * order. The other scheduler fields stay null, so tick() skips them.
 */
package com.ralbefen.lts.schedule;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.RevisionTimed;
import com.ralbefen.common.util.RevisionTimer;
import com.ralbefen.lts.schedule.educar.EducarECareScheduler;
import com.ralbefen.lts.schedule.educar.EducarEMarketingScheduler;
import com.ralbefen.lts.schedule.sscard.ECareSSCardScheduler;
import com.ralbefen.lts.schedule.sssecurity.ECareBatchScheduler;

import java.util.Date;

import org.apache.log4j.Logger;

public class ScheduleTimer implements RevisionTimed {
	static Logger logger = Logger.getLogger(ScheduleTimer.class);
	EMarketingScheduler m_emScheduler = null;
	ECareScheduler			m_ecScheduler = null;
	EBRanchScheduler		m_erScheduler = null;
	ECareBatchScheduler		m_ecBatchScheduler = null;
	ECResendScheduler m_resndScheduler = null;
	ECareSSCardScheduler		m_ecSSCardScheduler = null;
	EBillScheduler m_ebillScheduler = null;
	com.ralbefen.lts.schedule.keb.EMarketingScheduler m_emKebScheduler = null; 
	com.ralbefen.lts.schedule.hanabank.EMarketingScheduler m_emHanaScheduler = null;
	com.ralbefen.lts.schedule.hanabank.ECareScheduler	m_ecHanaScheduler = null;
	private EducarEMarketingScheduler m_emEducarScheduler;
	private EducarECareScheduler	m_ecEducarScheduler;
	com.ralbefen.lts.schedule.icc.EMarketingScheduler m_emIccScheduler = null;

	/**
	 * Shared by the constructors, tick() and printTime(). It is reset at the start of each tick,
	 * so every commit in one round gets the same Date instance.
	 */
	Date m_dDate = null;
	
	/**
	 * setDate() runs first so m_dDate is never null once the timer exists. The isAlive() check
	 * lets a caller pass a scheduler that is already running without starting it a second time. A
	 * null argument is simply ignored, both here and in tick().
	 */
	public ScheduleTimer(EMarketingScheduler _em, ECareScheduler _ec,ECResendScheduler _resnd ,EBillScheduler _eb,EBRanchScheduler _er)
	{
		setDate();
		m_emScheduler = _em;
		m_ecScheduler = _ec;
		m_ebillScheduler = _eb;
		m_erScheduler = _er;
		m_resndScheduler = _resnd;
		if ( m_emScheduler != null && (!m_emScheduler.isAlive()) )
			m_emScheduler.start();
		if ( m_ecScheduler != null && (!m_ecScheduler.isAlive()) )
			m_ecScheduler.start();
		if ( m_erScheduler != null && (!m_erScheduler.isAlive()) )
			m_erScheduler.start();
		if ( m_ebillScheduler != null && (!m_ebillScheduler.isAlive()) )
			m_ebillScheduler.start();		
		if ( m_resndScheduler != null && (!m_resndScheduler.isAlive()) )
			m_resndScheduler.start();	
		start();
	}
	
	/**
	 * Takes the batch variant in place of ECareScheduler, so m_ecScheduler stays null and tick()
	 * commits to m_ecBatchScheduler instead.
	 */
	public ScheduleTimer(EMarketingScheduler _em, ECareBatchScheduler _ec,ECResendScheduler _resnd)
	{
		setDate();
		m_emScheduler = _em;
		m_ecBatchScheduler = _ec;
		m_resndScheduler = _resnd;
		if ( m_emScheduler != null && (!m_emScheduler.isAlive()) )
			m_emScheduler.start();
		if ( m_ecBatchScheduler != null && (!m_ecBatchScheduler.isAlive()) )
			m_ecBatchScheduler.start();
		if ( m_resndScheduler != null && (!m_resndScheduler.isAlive()) )
			m_resndScheduler.start();	
		start();
	}

	public ScheduleTimer(EMarketingScheduler _em, ECareSSCardScheduler _ec)
	{
		setDate();
		m_emScheduler = _em;
		m_ecSSCardScheduler = _ec;
		if ( m_emScheduler != null && (!m_emScheduler.isAlive()) )
			m_emScheduler.start();
		if ( m_ecSSCardScheduler != null && (!m_ecSSCardScheduler.isAlive()) )
			m_ecSSCardScheduler.start();
		start();
	}
	
	/**
	 * Here only the keb marketing scheduler and the shared ECareScheduler are set. The plain
	 * m_emScheduler stays null, so tick() does not commit to it.
	 */
	public ScheduleTimer(com.ralbefen.lts.schedule.keb.EMarketingScheduler _em, ECareScheduler _ec)
	{
		setDate();
		m_emKebScheduler = _em;
		m_ecScheduler = _ec;
		if ( m_emKebScheduler != null && (!m_emKebScheduler.isAlive()) )
			m_emKebScheduler.start();
		if ( m_ecScheduler != null && (!m_ecScheduler.isAlive()) )
			m_ecScheduler.start();
		start();
	}

	public ScheduleTimer(com.ralbefen.lts.schedule.hanabank.EMarketingScheduler _em, com.ralbefen.lts.schedule.hanabank.ECareScheduler _ec)
	{
		setDate();
		m_emHanaScheduler = _em;
		m_ecHanaScheduler = _ec;
		if ( m_emHanaScheduler != null && (!m_emHanaScheduler.isAlive()) )
			m_emHanaScheduler.start();
		if ( m_ecHanaScheduler != null && (!m_ecHanaScheduler.isAlive()) )
			m_ecHanaScheduler.start();
		start();
	}
	
	public ScheduleTimer(EducarEMarketingScheduler _em, EducarECareScheduler _ec)
	{
		setDate();
		m_emEducarScheduler = _em;
		m_ecEducarScheduler = _ec;
		if ( m_emEducarScheduler != null && (!m_emEducarScheduler.isAlive()) )
			m_emEducarScheduler.start();
		if ( m_ecEducarScheduler != null && (!m_ecEducarScheduler.isAlive()) )
			m_ecEducarScheduler.start();
		start();
	}
	
	/**
	 * Single-scheduler variant: only m_emIccScheduler is set, so each tick commits to that one
	 * scheduler alone.
	 */
	public ScheduleTimer(com.ralbefen.lts.schedule.icc.EMarketingScheduler _em)
	{
		setDate();
		m_emIccScheduler = _em;
		if ( m_emIccScheduler != null && (!m_emIccScheduler.isAlive()) )
			m_emIccScheduler.start();
		start();
	}
	
	/**
	 * Each call makes a new RevisionTimer bound to this object. Every constructor calls it exactly
	 * once, as its last step, after all fields are assigned.
	 */
	private void start() {
		// The 60 is passed to RevisionTimer unchanged. Its meaning is defined by that class.
		RevisionTimer timer = new RevisionTimer(this, 60);
		timer.start();
	}
	
	public void tick(RevisionTimer t) {
		try {
			// The time is refreshed before logging and committing. This way the logged time and
			// the time given to each scheduler in this round match.
			setDate();
			printTime();
			// Commits go in declaration order: em, ec, er, ebill, batch, resend, sscard, keb, hana
			// em, hana ec, educar em, educar ec, icc. With the five-argument constructor, for
			// example, only the first five non-null checks other than batch fire.
			if(m_emScheduler != null) {
				m_emScheduler.commit(m_dDate);
			}
			if(m_ecScheduler != null) {
				m_ecScheduler.commit(m_dDate);
			}
			if(m_erScheduler != null) {
				m_erScheduler.commit(m_dDate);
			}
			if(m_ebillScheduler != null) {
				m_ebillScheduler.commit(m_dDate);
			}
			if(m_ecBatchScheduler != null) {
				m_ecBatchScheduler.commit(m_dDate);
			}
			if(m_resndScheduler != null) {
				m_resndScheduler.commit(m_dDate);
			}
			if(m_ecSSCardScheduler != null) {
				m_ecSSCardScheduler.commit(m_dDate);
			}
			if(m_emKebScheduler != null){
				m_emKebScheduler.commit(m_dDate);
			}
			if(m_emHanaScheduler != null){
				m_emHanaScheduler.commit(m_dDate);
			}
			if(m_ecHanaScheduler != null){
				m_ecHanaScheduler.commit(m_dDate);
			}
			
			if(m_emEducarScheduler!= null){
				m_emEducarScheduler.commit(m_dDate);
			}
			if(m_ecEducarScheduler!= null){
				m_ecEducarScheduler.commit(m_dDate);
			}
			if(m_emIccScheduler != null){
				m_emIccScheduler.commit(m_dDate);
			}

		} catch(Exception ex) {
			// A commit that throws skips every scheduler after it in this round. Those schedulers
			// are called again on the next tick.
			logger.error(" ScheduleTimer.tick() : " + ex.toString(), ex);
		}  finally {
			t = null;
		}
		

	}
	
	private void setDate() {
		m_dDate = new Date();
	}
	
	private void printTime() {
		// Logs m_dDate in year-month-day hour:minute:second form, one line per tick.
		logger.info("Timer:  " + DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", m_dDate));
	}
}
