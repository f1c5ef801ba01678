/*
 * Stand-in for the maker's TMS client library (com.ralbefen.tm.LtsServiceInfo), written from its
 * caller (lts worker/Worker.java informService()). The state of one job as reported to the TMS.
 */
package com.ralbefen.tm;

public class LtsServiceInfo {

  private String m_sTid = null;

  private String m_sName = null;

  private String m_sSendMode = null;

  private String m_sType = null;

  private String m_sClient = null;

  private String m_sUserId = null;

  private String m_sStartTime = null;

  private String m_sEndTime = null;

  private int m_iMasNo = 0;

  private String m_sStatus = null;

  private int m_iTargetCnt = 0;

  private String m_sChannelType = null;

  private String m_sErrorMsg = null;

  private String m_sEtcInfo = null;

  /**
   * @param masNo -1 when the job failed or was stopped, otherwise the number of MAS used
   */
  public LtsServiceInfo(String tid, String name, String sendMode, String type, String client,
      String userId, String startTime, String endTime, int masNo, String status, int targetCnt,
      String channelType, String errorMsg, String etcInfo) {
    m_sTid = tid;
    m_sName = name;
    m_sSendMode = sendMode;
    m_sType = type;
    m_sClient = client;
    m_sUserId = userId;
    m_sStartTime = startTime;
    m_sEndTime = endTime;
    m_iMasNo = masNo;
    m_sStatus = status;
    m_iTargetCnt = targetCnt;
    m_sChannelType = channelType;
    m_sErrorMsg = errorMsg;
    m_sEtcInfo = etcInfo;
  }

  public String toString() {
    return "LtsServiceInfo[tid=" + m_sTid + ", name=" + m_sName + ", sendMode=" + m_sSendMode
        + ", type=" + m_sType + ", client=" + m_sClient + ", userId=" + m_sUserId + ", startTime="
        + m_sStartTime + ", endTime=" + m_sEndTime + ", masNo=" + m_iMasNo + ", status=" + m_sStatus
        + ", targetCnt=" + m_iTargetCnt + ", channelType=" + m_sChannelType + ", errorMsg="
        + m_sErrorMsg + ", etcInfo=" + m_sEtcInfo + "]";
  }
}
