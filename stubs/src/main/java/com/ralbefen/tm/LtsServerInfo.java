/*
 * Stand-in for the maker's TMS client library (com.ralbefen.tm.LtsServerInfo), written from its
 * caller (lts tm/TmAdapter.java getServerInfo()). The state of the LTS as reported to the TMS.
 */
package com.ralbefen.tm;

public class LtsServerInfo extends ServerInfo {

  private String m_sStartTime = null;

  private int m_iRunningWorkers = 0;

  private int m_iThreadCnt = 0;

  private int m_iQueueSize = 0;

  private long m_lOpenFileDescriptors = 0L;

  private int m_iMaxMemory = 0;

  private long m_lUsedMemory = 0L;

  private double m_dCpuPercent = 0.0;

  private int m_iQueueSize2 = 0;

  private int m_iThreadCnt2 = 0;

  /**
   * @param startTime yyyyMMddHHmm (blank before the start)
   * @param runningWorkers workers running now
   * @param threadCnt working threads
   * @param queueSize jobs queued
   * @param openFileDescriptors open file descriptors, -1 if unknown
   * @param maxMemory maximum heap in MB
   * @param usedMemory heap and non heap in use in MB
   * @param cpuPercent cpu use in percent
   * @param queueSize2 jobs queued (second counter)
   * @param threadCnt2 working threads (second counter)
   */
  public LtsServerInfo(String startTime, int runningWorkers, int threadCnt, int queueSize,
      long openFileDescriptors, int maxMemory, long usedMemory, double cpuPercent, int queueSize2,
      int threadCnt2) {
    m_sStartTime = startTime;
    m_iRunningWorkers = runningWorkers;
    m_iThreadCnt = threadCnt;
    m_iQueueSize = queueSize;
    m_lOpenFileDescriptors = openFileDescriptors;
    m_iMaxMemory = maxMemory;
    m_lUsedMemory = usedMemory;
    m_dCpuPercent = cpuPercent;
    m_iQueueSize2 = queueSize2;
    m_iThreadCnt2 = threadCnt2;
  }

  public String toString() {
    return "LtsServerInfo[startTime=" + m_sStartTime + ", runningWorkers=" + m_iRunningWorkers
        + ", threadCnt=" + m_iThreadCnt + ", queueSize=" + m_iQueueSize + ", openFileDescriptors="
        + m_lOpenFileDescriptors + ", maxMemoryMB=" + m_iMaxMemory + ", usedMemoryMB=" + m_lUsedMemory
        + ", cpuPercent=" + m_dCpuPercent + ", queueSize2=" + m_iQueueSize2 + ", threadCnt2="
        + m_iThreadCnt2 + "]";
  }
}
