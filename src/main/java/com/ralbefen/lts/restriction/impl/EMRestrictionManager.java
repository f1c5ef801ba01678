/*
 * Builds a daily list of mail addresses that appear in today's nvsendlog more often than the
 * configured restriction count, and answers restriction checks from it. The constructor starts a
 * RevisionTimer and this thread. Each tick calls commit, which wakes run only when no refresh is
 * running and the trigger condition holds. run then calls work, which replaces the list under the
 * list's own lock, so readers see either the old list or the new one.
 */
package com.ralbefen.lts.restriction.impl;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.util.RevisionTimed;
import com.ralbefen.common.util.RevisionTimer;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.Connector;
import com.ralbefen.lts.restriction.Restriction;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class EMRestrictionManager extends Thread implements Restriction, RevisionTimed {
	static Logger logger = Logger.getLogger(EMRestrictionManager.class);
	private ArrayList<String> list = null;
	private Object m_lock = null;
	/**
	 * True from wake-up until the next wait; read and written only under m_lock.
	 */
	private boolean m_bRun = false;
	/**
	 * Time of the last trigger as yyyyMMddHHmmss; it is null until the first commit, which
	 * therefore always triggers.
	 */
	private String m_dDate = null;
	private String m_squery = null;
	
	/**
	 * RestrictionManager
	 */
	public EMRestrictionManager(){
		list =  new ArrayList<String>();
		m_lock = new Object();
		
		m_squery = getQuery();
		
		Thread timer = new RevisionTimer(this, 60);
		timer.start();
		this.start();
	}
	
	/**
	 * db query 생성
	 * @return
	 */
	private String getQuery(){
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT   customer_email ");
		sb.append("FROM     nvsendlog ");
		sb.append("WHERE    send_dt = ? ");
		sb.append("GROUP BY customer_email ");
		// Example: with a count of 5, an address with 6 rows for the date is selected and one with
		// 5 rows is not.
		sb.append("HAVING   COUNT(customer_email) > "+Config.getRestrictionCnt());
		return sb.toString();
	}
	
	/**
	 * 타이머 tick마다 commit을 호출한다.
	 */
	public void tick(RevisionTimer t) {
		commit(new Date());
	}
	
	/**
	 * 제한 기간이 지났으면 m_lock을 notify하여 작업을 시작시킨다.
	 * @param _dDate
	 */
	public void commit(Date _dDate) {
		if(m_lock==null)return;

		synchronized (m_lock) {
			if(m_bRun==false){
				// m_dDate is compared with DateUtil.minusTime of the tick time, so the next
				// refresh comes when a tick falls exactly one restriction term after the last
				// trigger. Ticks during a running refresh leave m_dDate unchanged.
				if(m_dDate == null || m_dDate.equals(DateUtil.minusTime(_dDate, "", "", Config.getRestrictionTerm(), ""))){
					m_lock.notify();
					m_dDate = DateUtil.dateToString("yyyyMMddHHmmss", _dDate);
				}
			}
		}
		
		_dDate = null;
	}
	
	/**
	 * run
	 */
	public void run(){
		
		while(true){
			// m_bRun is cleared and the wait begins inside one lock, so commit cannot see false
			// while this thread is still working.
			synchronized (m_lock) {
				m_bRun= false;
				try{
					m_lock.wait();
				}catch(Exception e){
					logger.error(" EMRestrictionManager.run(): " + e.toString());
				}
				m_bRun= true;
			}
			work();
		}
	}
	
	/**
	 * db query를 실행시키고 결과를 제한 목록에 넣는다.
	 */
	private void work(){
		iConnection con = null;
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		
		try{
			con = Connector.getConnection();
			pstmt = con.prepareStatement(m_squery);
			// send_dt is matched against today's date written as yyMMdd.
			pstmt.setString(1, DateUtil.dateToString("yyMMdd", new Date()));
			rs = pstmt.executeQuery();
			
			// If the query fails before this block, the previous list stays in place.
			synchronized (list) {
				list.clear();
				while(rs.next()){
					list.add(rs.getString(1));
				}
			}
		}catch(Exception e){
			logger.error("", e);
		}finally{
			try{ if(rs!=null) rs.close(); }catch(Exception e){}
			try{ if(pstmt!=null) pstmt.close(); }catch(Exception e){}
			try{ if(con!=null) Connector.freeConnection(con); }catch(Exception e){}
		}
	}
	public String get(String key) throws Exception {
		// A restricted address reports the restriction count plus one, e.g. "6" for a count of 5,
		// which is the lowest total the query selects; any other address gets null.
		return isSendRestriction(key) ? String.valueOf(Config.getRestrictionCnt() + 1) : null;
	}
	public boolean isSendRestriction(String mailAddr){
		synchronized (list) {
			return (list.contains(mailAddr)?true:false);
		}
	}
	/**
	 * The list changes only through work, so put stores nothing.
	 */
	public void put(String mailAddr, String value) throws Exception {
	}
	
	/**
	 * Prints the current time and the result of DateUtil.minusTime with 10 as its third argument,
	 * after setting the user.timezone property to GMT+09:00.
	 */
	public static void main(String[] args){
		System.setProperty("user.timezone", "GMT+09:00");
		System.out.println(new Date());
		System.out.println(DateUtil.minusTime(new Date(), "0", "0", "10", "0"));
	}
	
}
