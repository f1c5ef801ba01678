/*
 * Holds send-restricted mail addresses in the JCS cache region DC2, behind a single shared
 * instance. getInstance reads the cache configuration file under the server root and passes it to
 * getInstance(Properties), which builds the instance once under a class lock. Every read and write
 * locks on the region object. An address counts as restricted whenever any value is stored for it.
 */
package com.ralbefen.lts.restriction.impl;

import com.ralbefen.lts.Config;
import com.ralbefen.lts.restriction.Restriction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.jcs.JCS;
import org.apache.jcs.engine.control.CompositeCacheManager;
import org.apache.log4j.Logger;

/**
 * 발송 제한 대상 메일 주소를 JCS 캐시(DC2 region)로 관리하는 CacheManager
 */
public class EMRestrictionCacheManager implements Restriction {
	static Logger logger = Logger.getLogger(EMRestrictionCacheManager.class);
	private static Restriction instance;
	/**
	 * Handle to the DC2 region; it is also the monitor that serializes put, get and
	 * isSendRestriction.
	 */
	public JCS RestCache;
	
	/**
	 * 주어진 cache properties로 JCS를 구성한다.
	 * @throws Exception
	 */
	private EMRestrictionCacheManager(Properties props) throws Exception
	{
		try
		{
			// The composite manager is configured from props before the region is requested, so
			// DC2 is built with the file's settings.
			CompositeCacheManager ccm = CompositeCacheManager.getUnconfiguredInstance();
		    ccm.configure(props);
		    RestCache = JCS.getInstance("DC2");
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	public static Restriction getInstance() throws Exception{
		// The unlocked check lets a racing caller load the file as well; the locked check in
		// getInstance(Properties) keeps only the first instance and ignores later props.
		if(instance == null){
			Properties props = new Properties();
			try{
				// A missing or unreadable file ends the call with its IOException and leaves
				// instance null, so the next call tries again.
				props.load(new FileInputStream(Config.getServerRoot()+File.separator+"conf"+File.separator+"lts"+File.separator+"LTS_restriction.ccf"));
			}catch(IOException e){
				throw e;
			}
			
			return getInstance(props);
		}
		return instance;
	}
	
	public static Restriction getInstance(Properties props) throws Exception{
		synchronized(EMRestrictionCacheManager.class) {
			if(instance == null){
				instance = new EMRestrictionCacheManager(props);
			}
		}
		return instance;
	}

	/**
	 * cache key=mailAddr, value=data
	 * @param mailAddr
	 * @param value
	 * @throws Exception
	 */
	public void put(String mailAddr, String value) throws Exception
	{
		try
		{
			synchronized(RestCache) {
	    		RestCache.put(mailAddr, value);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * cache key=mailAddr, value=data
	 * @param key
	 * @return getValue
	 * @throws Exception
	 */
	public String get(String key) throws Exception
	{
		String returnStr = null;
		synchronized(RestCache) {
			// Returns null when the key is absent; the cast relies on put storing only Strings.
			returnStr = (String)RestCache.get(key);
		}
		return returnStr;
	}
	
	/**
	 * cache key=mailAddr, value=data
	 * @param mailAddr
	 * @return boolean
	 */
	public boolean isSendRestriction(String mailAddr)
	{
		String returnData = null;
		synchronized(RestCache) {
            returnData = (String)RestCache.get(mailAddr);
            // Only the presence of a value matters; its content is not inspected.
            if (returnData != null) {
            	return true;
            }
		}
        return false;
	}
	
	/**
	 * test
	 */
	public static void main(String[] args) throws Exception
	{
		// Manual check: stores two entries five seconds apart, then prints both lookups every two
		// seconds for up to 1000 rounds to show how long they stay cached. The printed i*2 counts
		// only the two-second sleeps.
		Restriction manager = EMRestrictionCacheManager.getInstance();
		String tmp = null;
		manager.put("1", "홍길동");
		
		try{
			Thread.sleep(5000);
		}catch(Exception e){}
		manager.put("2", "킹왕짱~");
		
		System.out.println("======================");
		int i = 1;
		while(i <= 1000)
		{
			try{
				Thread.sleep(2*1000);
			}catch(Exception e){}
			
			tmp = manager.get("1");
			System.out.print((i*2)+"sec ==> " + tmp);
			
			tmp = manager.get("2");
			System.out.println(" , " + tmp);
			
			i++;
		}
		System.out.println("======================");
	}
}
