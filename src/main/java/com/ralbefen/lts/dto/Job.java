/*
 * Holds one job's identity, header codes, arguments, multi-line data blocks and per-segment
 * templates, plus flags that callers set. Identity is the job number, the result sequence and the
 * 31-character TID built from them. toString writes the job as text and newInstance parses that
 * text back, so the two must change together. The text has six header lines (number, sequence,
 * type, client, send mode, status), then key:value argument lines, then data blocks that each end
 * with a dot line. equals and hashCode agree on number, sequence, channel type, client and TID.
 */
package com.ralbefen.lts.dto;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.lts.util.Util;
import com.ralbefen.lts.util.InvalidFormatException;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class Job 
{
	/**
	 * The constructor starts this at "R", and newInstance accepts only R, W, E, S, T or O.
	 */
	private String  m_sStatus = null;
	private int     m_iNo = -1;
	private int     m_iParentNo = -1;
	private int     m_iPsegmentNo = -1;
	private long    m_lResultSeq = -1;
	/**
	 * Built once in the constructor from the job number and result sequence, and never reassigned,
	 * so it always matches those two fields.
	 */
	private String  m_sTid = null;
	private int     m_iSegmentNo = -1;
	private String  m_sType = null;
	private String  m_sClient = null;
	private String  m_sSendMode = null;
	private String  m_sName = null;
	private String  m_sUserId = null;
	private String  m_sJobClass = null;
	private String  m_sChannelType = null;
	private String  m_sHandler = null;
	private String  m_sTemplate = null;
	/**
	 * Single-line arguments, written by toString as key:value lines; setUserId also mirrors the
	 * user id here under _USER_ID.
	 */
	private Properties  m_pArgs = null;
	/**
	 * Named multi-line values, written by toString as a key line, the value, then a line holding
	 * only a dot.
	 */
	private Properties  m_pData = null;
	private boolean m_bRecover = false;
	private String  m_sReqeustTime = null;
	private String  m_sStartTime = null;
	private String  m_sEndTime = null;
	/**
	 * Stays -1 until setTargetCnt is called.
	 */
	private int     m_iTargetCnt = -1;
	private String  m_sRequesterIp = null;
	/**
	 * Starts as an empty string, so getErrorMsg returns null only if setErrorMsg was given null.
	 */
	private String  m_sErrorMsg = "";
	private Hashtable  m_htTemplate = null;
	/**
	 * Segments in the order setSegTemplate was called; a repeated segment is appended again, while
	 * m_htTemplate keeps one entry per key.
	 */
	private ArrayList   m_alSeg = null;
	private boolean m_bAcceptInterface = false; // 전문연동
	private boolean m_bInterface = false;
	private String  m_sMsgType = null;
	private String  m_sMsgKey = null;
	private boolean m_bResend = false;
	private boolean m_bMultiSend = false;
	private boolean m_bDivideSend = false;
	private String  m_sSiteSlot1 = null;
	private boolean m_bSegmentExportLstFile = false;
	private String  m_sSegmentExportLstFileName = null;
	private String  m_sProductType = null; // 제품구분없이 쓰일경우 종류
	private String  m_sResendKey = null;
	private String  m_sEtcInfo = null; // 사용자 임의의 자유문자열을 저장할 필드.
	/** 대량발송(onemas) 모드구분 */
	private boolean m_bOneMasSend = false;		
	/**	onemas 서버 구분자 */
	private int m_iOneMasSend = -1;

	/**
	 * Job 생성자 
	 * 
	 * @param _iNo Job No
	 * @param _lResultSeq 결과 Seq
	 * @param _sType 공정잡타입 Segmant(S)/Result(R)
	 * @param _sClient 요청 클라이언트 EM/EC
	 * @param _sSendMode T / R TemplateMail / ResultMail
	 */
	public Job(int _iNo, long _lResultSeq, String _sType, String _sClient, String _sSendMode)
	{
		m_iNo  = _iNo;
		m_lResultSeq = _lResultSeq;
		// TID = 잡번호 15자리 + 결과 Seq 16자리
		m_sTid = new StringBuffer(31).append(Sprintf.format(m_iNo, 15, '0')).append(Sprintf.format(m_lResultSeq, 16, '0')).toString();
		m_sType = _sType;
		m_sClient = _sClient;
		m_sSendMode = _sSendMode;
		// New jobs start in status R; newInstance overwrites it with the parsed status right after
		// construction.
		m_sStatus = "R";
		m_pArgs = new Properties();
		m_pData = new Properties();
		m_sJobClass = "I";
		m_sChannelType = "M";
		m_bRecover = false;
		m_bResend = false;
		m_bMultiSend = false;
		// The request time carries seconds (14 digits) while the start time stops at minutes (12
		// digits); the end-time placeholder is twelve zeros to match the start-time width.
		m_sReqeustTime = DateUtil.dateToString("yyyyMMddHHmmss", new Date());
		m_sStartTime = DateUtil.dateToString("yyyyMMddHHmm", new Date());
		m_sEndTime = "000000000000";
		m_iTargetCnt = -1;
		m_htTemplate = new Hashtable();
		m_alSeg = new ArrayList();
		
		// Clearing the parameters changes only local copies; the fields already hold the
		// references.
		_sType = null;
		_sClient = null;
		_sSendMode = null;
	}

	/**
	 * 디버그 출력용 문자열
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// Properties enumeration follows hash-table order, so args and data come out in no fixed
		// order; newInstance does not depend on that order.
		Enumeration enu = m_pArgs.keys();
		String sKey = null;
		
		// the form newInstance() reads back (recover spool file)
		buffer.append(m_iNo).append("\n").append(m_lResultSeq).append("\n").append(m_sType);
		// Header fields are joined with \n, args and data with \r\n; BufferedReader.readLine
		// accepts both endings when newInstance reads them back.
		buffer.append("\n").append(m_sClient).append("\n").append(m_sSendMode).append("\n").append(m_sStatus);
		while(enu.hasMoreElements()) {
			buffer.append("\r\n");
			sKey = (String) enu.nextElement();
			buffer.append(sKey).append(":").append(m_pArgs.getProperty(sKey));
		}
		
		enu = m_pData.keys();
		while(enu.hasMoreElements()) {
			// The \r\n written before each entry, and the one after each value, put the dot on a
			// line of its own; key BODY with value hi yields the lines BODY, hi and a dot.
			buffer.append("\r\n");
			sKey = (String) enu.nextElement();
			
			buffer.append(sKey).append("\r\n");
			buffer.append(m_pData.getProperty(sKey)).append("\r\n");
			buffer.append('.');
		}
		
		return buffer.toString();
	}

	/**
	 * Job 문자열객체 생성
	 * 
	 * @param _sJob
	 * @return
	 */
	public static Job newInstance(String _sJob) {
		BufferedReader br = null;
		StringReader sr = null;
		String sTmp = null;
		Job job = null;
		
		String sType = null;
		String sClient = null;
		String sSendMode = null;
		String sStatus = null;
		
		try
		{
			sr = new StringReader(_sJob);
			br = new BufferedReader(sr);
			
			// 첫번째 Line : Job No
			int iNo = Integer.parseInt(br.readLine());
			
			// 두번째 Line : 결과 Seq
			long lResultSeq = Long.parseLong(br.readLine());
			
			String sTypeLine = br.readLine();
			// Header lines must match exactly with no trimming, so a trailing space fails
			// validation.
			if(!sTypeLine.equals("S") && !sTypeLine.equals("R"))
				throw new InvalidFormatException("invalid format : Type '"+sTypeLine+"'");
			
			String sClientLine = br.readLine();
			if(!sClientLine.equals("EM") && !sClientLine.equals("EC"))
				throw new InvalidFormatException("invalid format : Client '"+sClientLine+"'");
			
			String sSendModeLine = br.readLine();
			if(!sSendModeLine.equals("R") && !sSendModeLine.equals("T"))
				throw new InvalidFormatException("invalid format : SendMode '"+sSendModeLine+"'");
			
			String sStatusLine = br.readLine();
			
			if(!sStatusLine.equals("R") && !sStatusLine.equals("W")
				    && !sStatusLine.equals("E") && !sStatusLine.equals("S")
				    && !sStatusLine.equals("T") && !sStatusLine.equals("O"))
				throw new InvalidFormatException("invalid format : Status '"+sStatusLine+"'");
			
			// The constructor sets request and start times to the parse time and rebuilds the TID
			// from the parsed number and sequence, so those times are not restored from the text.
			Job newJob = new Job(iNo, lResultSeq, sTypeLine, sClientLine, sSendModeLine);
			
			newJob.setStatus(sStatusLine);
			String sLine;
			int idx;
			
			// 이후 Line : "key:value" 는 인자, 그 외에는 '.' 줄까지 이어지는 데이터
			while((sLine=br.readLine())!=null) {
				// The split is at the first colon, so a:b:c gives key a and value b:c. A line with
				// no colon, or one starting with a colon, becomes a data key instead.
				idx =  sLine.indexOf(':');
				
				if(idx>0) {
					newJob.setArg(sLine.substring(0, idx), sLine.substring(idx+1));
				}else {
					// readUntilDot reads from br itself, so the loop resumes after whatever lines
					// it consumed.
					newJob.setData(sLine, Util.readUntilDot(br));
				}
			}
			
			return newJob;
		} catch(InvalidFormatException ife) {
			// InvalidFormatException passes through unchanged. Any other exception is wrapped with
			// its toString as the message: a missing header line (readLine returns null, so equals
			// throws NullPointerException) or a non-numeric number or sequence.
			throw ife;
		} catch(Exception e) {
			throw new InvalidFormatException(e.toString());
		} finally {
			// Each close is guarded separately so that a failure while closing cannot replace the
			// result or the exception already being thrown.
			try{ if(sr!=null) sr.close(); } catch(Exception ie) {}
			try{ if(br!=null) br.close(); } catch(Exception ie) {}
			
			br = null;
			sr = null;
			job = null;
			sTmp = null;
		}
	}
	
	/**
	 * @param flag The m_bOneMasSend to set.
	 */
	public void setOneMasSendMode(boolean flag) {
		this.m_bOneMasSend = flag;
	}

	
	/**
	 * 대량발송(onemas)모드인지 리턴
	 * @return Returns the m_bOneMasSend.
	 */
	public boolean isOneMasMode() {
		return m_bOneMasSend;
	}

	/**
	 * @param masNo The m_iOneMas to set.
	 */
	public void setOneMas(int masNo) {
		this.m_iOneMasSend = masNo;
	}
	/**
	 * @return Returns the m_iOneMas.
	 */
	public int getOneMas() {
		return m_iOneMasSend;
	}
	
	public int getPsegmentNo()
	{
	    return m_iPsegmentNo;
	}
	
	public void setPsegmentNo(int _pSegmentNo)
	{
	    m_iPsegmentNo = _pSegmentNo;
	}
	
	public String getResendKey()
	{
	    return m_sResendKey;
	}

	public void setResendKey(String _resendKey)
	{
	    m_sResendKey = _resendKey;
	}
	
	public String getType()
	{
		return m_sType;
	}

	public String getClient()
	{
		return m_sClient;
	}

	public void setSendMode(String _sSendMode)
	{
		m_sSendMode = _sSendMode;
	}

	public String getSendMode()
	{
		return m_sSendMode;
	}

	public void setStatus(String _sStatus)
	{
		m_sStatus = _sStatus;
	}

	public String getStatus()
	{
		return m_sStatus;
	}

	public int getNo()
	{
		return m_iNo;
	}
	
	/** 잡(Job)이 쪼개진 상위 잡번호 설정*/
	public void setParentNo(int _iParentNo)
	{
		m_iParentNo = _iParentNo;
	}
	
	/** 잡(Job)이 쪼개진 상위 잡번호 리턴*/
	public int getParentNo()
	{
		return m_iParentNo;
	}

	public long getResultSeq()
	{
		return m_lResultSeq;
	}

	public void setSegmentNo(int _iSegmentNo)
	{
		m_iSegmentNo = _iSegmentNo;
	}

	public int getSegmentNo()
	{
		return m_iSegmentNo;
	}

	public String getTid()
	{
		return m_sTid;
	}
	
	public void setName(String _sName)
	{
		m_sName = _sName;
		_sName = null;
	}

	public String getName()
	{
		return m_sName;
	}

	public void setUserId(String _sUserId)
	{
		m_sUserId = _sUserId;
		// Mirroring into the args puts the user id into toString output; newInstance restores it
		// only as the _USER_ID arg, not into m_sUserId. A null id throws NullPointerException here
		// because Properties rejects null values.
		setArg("_USER_ID", _sUserId);
		_sUserId = null;
	}

	public String getUserId()
	{
		return m_sUserId;
	}

	public void setJobClass(String _sJobClass)
	{
		m_sJobClass = _sJobClass;
	}

	public String getJobClass()
	{
		return m_sJobClass;
	}

	public void setChannelType(String _sChannelType)
	{
		m_sChannelType = _sChannelType;
	}

	public String getChannelType()
	{
		return m_sChannelType;
	}

	public void setHandler(String _sHandler)
	{
		m_sHandler = _sHandler;
		_sHandler = null;
	}

	public String getHandler()
	{
		return m_sHandler;
	}

	public void setTemplate(String _sTemplate)
	{
		m_sTemplate = _sTemplate;
		_sTemplate = null;
	}

	public String getTemplate()
	{
		return m_sTemplate;
	}

	/** 세그먼트별 Template 정보를 저장한다*/
	public void setSegTemplate(String _sSeg, String _sTemplate)
	{		
		// The list add runs before the put, so a null template makes Hashtable.put throw
		// NullPointerException after the segment is already in m_alSeg.
		m_alSeg.add(_sSeg);		
		m_htTemplate.put(_sSeg, _sTemplate);
		_sTemplate = null;
	}

	public String getSegTemplate(String _sSeg)
	{
		String sTmp = (String) m_htTemplate.get(_sSeg);	
		return sTmp;
	}

	/**
	 * Returns the live table, so a caller's changes alter this job's templates.
	 */
	public Hashtable getSegTemplateList()
	{
		return m_htTemplate;
	}
	
	public int getTemplateCnt()
	{
	   // An empty table reports -1 rather than 0, the same value used for unset numbers such as
	   // m_iTargetCnt; one stored template gives 1.
	   if(m_htTemplate.isEmpty()){
	      return -1;
	   }else{
	      return m_htTemplate.size();
	   }
	}

	/**
	 * Properties is a Hashtable, so a null key or value throws NullPointerException; an existing
	 * key is overwritten.
	 */
	public void setArg(String _sKey, String _sValue)
	{
		m_pArgs.put(_sKey, _sValue);
		_sKey = null;
		_sValue = null;
	}

	/**
	 * Returns the live table; entries a caller adds here are written out by toString.
	 */
	public Properties getArgs()
	{
		return m_pArgs;
	}

	public String getArg(String _sKey)
	{
		return m_pArgs.getProperty(_sKey);
	}

	public void setData(String _sKey, String _sMultiLineValue)
	{
		// Replaces any earlier block stored under the same key; a null key or value throws
		// NullPointerException.
		m_pData.put(_sKey, _sMultiLineValue);
		_sKey = null;
		_sMultiLineValue = null;
	}

	/**
	 * Returns the live table, so a caller's changes alter what toString writes.
	 */
	public Properties getData()
	{
		return m_pData;
	}

	public boolean isRecover()
	{
		return m_bRecover;
	}

	public void setRecover(boolean _bRecover)
	{
		m_bRecover = _bRecover;
	}

	public boolean isResend()
	{
		return m_bResend;
	}
	
	public void setResend(boolean _bResend)
	{
		m_bResend = _bResend;
	}
	public boolean isMultiSend()
	{
		return m_bMultiSend;
	}

	public void setMultiSend(boolean _bMultiSend)
	{
		m_bMultiSend = _bMultiSend;
	}

	
	public boolean isDivideJob() {
		return m_bDivideSend;
	}
	public void setDivideJob(boolean _bDivideSend) {
		m_bDivideSend = _bDivideSend;
	}
	
	public String getRequestTime()
	{
		return m_sReqeustTime;
	}
	
	public String getStartTime()
	{
		return m_sStartTime;
	}

	public void setRequesterIp(String _sIp)
	{
		m_sRequesterIp = _sIp;
	}

	public String getRequesterIp()
	{
		return m_sRequesterIp;
	}

	public String getErrorMsg()
	{
		return m_sErrorMsg;
	}

	public void setErrorMsg(String _sErrorMsg)
	{
		StringUtil util = new StringUtil();
		m_sErrorMsg = _sErrorMsg;
	}
	
	public boolean getInterface() {
		return m_bInterface;
	}
	
	public void setInterface(boolean _bInterface) {
		m_bInterface = _bInterface;
	}
	
	public void setMsgType(String _sMsgType) {
		m_sMsgType = _sMsgType;
	}
	
	public String getMsgType() {
		return m_sMsgType;
	}

	public void setMsgKey(String _sMsgKey) {
		m_sMsgKey = _sMsgKey;
	}
	
	public String getMsgKey() {
		return m_sMsgKey;
	}

	public void setSiteSlot1(String _sSiteSlot1) {
		m_sSiteSlot1 = _sSiteSlot1;
	}
	
	public String getSiteSlot1() {
		return m_sSiteSlot1;
	}

	public void setSegmentExportLstFile(boolean _b) {
		m_bSegmentExportLstFile = _b;
	}
	
	public boolean getSegmentExportLstFile() {
		return m_bSegmentExportLstFile;
	}

	public void setSegmentExportLstFileName(String _n) {
		m_sSegmentExportLstFileName = _n;
	}
	
	public String getSegmentExportLstFileName() {
		return m_sSegmentExportLstFileName;
	}

	public String getProductType()
	{
		return m_sProductType;
	}
	public void setProductType(String _sProductType)
	{
		m_sProductType = _sProductType;
	}
	
	public String getEndTime() {
		return m_sEndTime;
	}

	public void setEndTime(String endTime) {
		this.m_sEndTime = endTime;
	}

	public int getTargetCnt() {
		return m_iTargetCnt;
	}

	public void setTargetCnt(int targetCnt) {
		this.m_iTargetCnt = targetCnt;
	}

	/**
	 * 전문연동모드 여부 설정
	 * @param flag 
	 */
	public void setAcceptInterFaceMode(boolean flag) {
		this.m_bAcceptInterface = flag;
	}
	
	/**
	 * 전문연동모드여부 리턴
	 * @return true : 전문연동모드, false : 일반모드 
	 */
	public boolean isAcceptInterFaceMode() {
		return m_bAcceptInterface;
	}
	
	/**
     * 사용자 임의의 자유문자열
     */
    public String getEtcInfo() {
		return m_sEtcInfo;
	}

	public void setEtcInfo(String etcInfo) {
		this.m_sEtcInfo = etcInfo;
	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals, so equal jobs always hash alike. setChannelType
		// changes the hash, so it must not be called while the job is a key in a hash-based
		// collection.
		final int prime = 31;
		int result = 1;
		result = prime * result + m_iNo;
		// Folds the 64-bit sequence into 32 bits by XOR of its halves; sequence 1 gives 1, and
		// sequence 2^32 gives 0 XOR 1, also 1.
		result = prime * result + (int) (m_lResultSeq ^ (m_lResultSeq >>> 32));
		result = prime * result + ((m_sChannelType == null) ? 0 : m_sChannelType.hashCode());
		result = prime * result + ((m_sClient == null) ? 0 : m_sClient.hashCode());
		result = prime * result + ((m_sTid == null) ? 0 : m_sTid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// plain Job, even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		Job other = (Job) obj;
		if (m_iNo != other.m_iNo)
			return false;
		if (m_lResultSeq != other.m_lResultSeq)
			return false;
		if (m_sChannelType == null) {
			if (other.m_sChannelType != null)
				return false;
		} else if (!m_sChannelType.equals(other.m_sChannelType))
			return false;
		if (m_sClient == null) {
			if (other.m_sClient != null)
				return false;
		} else if (!m_sClient.equals(other.m_sClient))
			return false;
		if (m_sTid == null) {
			if (other.m_sTid != null)
				return false;
		} else if (!m_sTid.equals(other.m_sTid))
			return false;
		return true;
	}
	
}
