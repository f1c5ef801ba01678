package com.ralbefen.lts.dto;

import java.util.StringTokenizer;

/**
 * One server entry parsed from a delimited line; isUse decides whether it takes a share of
 * sending.
 */
public class MtsInfo {
	/**	MTS server name	                      */		
	public String m_strName = null;
	/** MTS server IP address	            */
	public String m_strIp = null;
	/** MTS server port number 	            */
	public int m_iPort = 0;			
	/** MTS server sending percent          */
	public int m_iPercent = 0;	
	/** MTS server alive or ping 	        */
	public boolean m_bAlive = false;	

	/** 총생성 라인수 */
	public int m_iTotalLine= 0;

	/** MTS 리스트 파일명 	            */
    public String m_sListFile = null;	    
    /** 해당 MTS 서버의 리스트상의 시작 부분 	            */
    public int m_iListIndex = 0;	
    /** 해당 list의 offset */
    public int m_iListOffset = 0;	
        
    /**
     * 현재 리스트 카운트
     */
    public int m_iListTotalCount = 0;	

    /**
	 * <pre>
	 * MTS 사용여부 리턴
	 * Alive 상태이고 비율이 0보다 큰 경우에만 사용
	 * </pre>
	 */
	public boolean isUse() {
		boolean bRet = false;
		
		// A percent of 0 or below excludes even an alive server.
		if (m_bAlive && m_iPercent > 0) {
			bRet = true;
			
		}
		return bRet;
	}
	
	/**
	 * <pre>
	 * MtsInfo 생성자
	 * </pre>
	 * @param _strMas MtsInfo
	 * @param _sDelim 구분자
	 */
	public MtsInfo(String _strMas, String _sDelim)
	{
		// Tokens are name, IP, port, percent in that order. Fewer throw NoSuchElementException, a
		// non-numeric port or percent throws NumberFormatException, and extra tokens are ignored.
		StringTokenizer st = new StringTokenizer(_strMas, _sDelim);

		try {
			m_strName  = st.nextToken().trim();
			m_strIp    = st.nextToken().trim();
			m_iPort    = Integer.parseInt(st.nextToken().trim());
			m_iPercent = Integer.parseInt(st.nextToken().trim());
			m_bAlive = false;
		} finally {
			st = null;
		}		
	}
	
	/**
	 * <pre>
	 * 입력 클래스와 동일값을 가지는 객체를 반환
	 * </pre>
	 * @param _mi 입력 클래스
	 */
	public MtsInfo(MtsInfo _mi) {
		// Name and IP must be non-null. List index, offset and counts are not copied and start at
		// 0.
		m_strName  = new String(_mi.m_strName);
		m_strIp    = new String(_mi.m_strIp);
		m_iPercent = _mi.m_iPercent;
		m_iPort    = _mi.m_iPort;
		m_bAlive   = _mi.m_bAlive;
		if (_mi.m_sListFile != null) {
		    m_sListFile = new String(_mi.m_sListFile);
		} else {
		    m_sListFile = null;
		}
	}
}
