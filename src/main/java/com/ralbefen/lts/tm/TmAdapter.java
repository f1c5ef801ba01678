/*
 * Connects this server to the tms by subclassing TmClient and answering its commands and metric
 * requests. Stop commands for a service id go into a table as "stop,<epoch millis>"; getInterrupt
 * removes and returns an entry, and clearOldInterrupt drops entries at least three days old.
 * getServerInfo reads memory from Runtime and the platform MBeans, and job and thread counts from
 * the LtsStart managers. activate and standby start or stop the schedule manager and scheduler and
 * set the Config flag to match. initLog must run before writeErrorLog, because tmsErr is null
 * until then.
 */
package com.ralbefen.lts.tm;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.lts.Config;
import com.ralbefen.lts.LtsStart;
import com.ralbefen.lts.worker.Worker;
import com.ralbefen.tm.Log;
import com.ralbefen.tm.LtsServerInfo;
import com.ralbefen.tm.ServerInfo;
import com.ralbefen.tm.TmAck;
import com.ralbefen.tm.TmClient;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class TmAdapter extends TmClient {

  static Logger logger = Log.getLogger(TmAdapter.class);

  /**
   * Stays null until initLog assigns the "tmsErr" logger.
   */
  static Logger tmsErr = null;

  /**
   * Set on first use by getServerInfo and kept after that.
   */
  private Runtime m_runtime = null;

  /**
   * Maps a service id to "stop,<millis>". Only stopService writes entries, so every value holds a
   * comma followed by a numeric timestamp.
   */
  private Hashtable m_hInterruptedJobs = null;

  /**
   * Guards the put-then-prune in stopService and the key scan in clearOldInterrupt, so a prune
   * never runs between those two steps of another stop.
   */
  private Object m_lock = null;

  // interrupt entries older than three days are purged
  private static long m_lOld = 3 * 24 * 60 * 60 * 1000;

  /**
   * Size in megabytes, refreshed by each getServerInfo call. getMaxMemory and getMemory return 0
   * until the first call.
   */
  private int m_iMaxMemory = 0;

  private int lUsedMemory = 0;

  public TmAdapter(String emsIp, int emsPort, String serverId) {
    super(emsIp, emsPort, serverId);
    this.setName("TmAdapter");
    m_hInterruptedJobs = new Hashtable();
    m_lock = new Object();
    emsIp = null;
    serverId = null;
  }

  public static void initLog() {
    tmsErr = Logger.getLogger("tmsErr");
  }

  /**
   * Writes one line of the form "yyyyMMdd<TAB>HHmmss<TAB><mode><TAB><throwable>". The method is
   * synchronized on this adapter, so concurrent calls do not interleave.
   */
  public final synchronized void writeErrorLog(Throwable throwable, String mode) {
    StringBuffer sb = null;

    try {
      sb = new StringBuffer();
      sb.append(DateUtil.dateToString("yyyyMMdd\tHHmmss\t", new Date()));
      sb.append(mode).append("\t");
      sb.append(String.valueOf(throwable));
      // With a null throwable the text column reads "null" and no stack trace is attached.
      if (throwable != null) {
        tmsErr.error(sb.toString(), throwable);
      } else {
        tmsErr.error(sb.toString());
      }
    } catch (Throwable t) {
      // This also catches the NullPointerException thrown when initLog has not yet run, so the
      // failure goes to the class logger and not to the caller.
      logger.error(t.toString(), t);
    } finally {
      sb = null;
      throwable = null;
    }
  }

  public int getMaxMemory() {
    return m_iMaxMemory;
  }

  public int getMemory() {
    return lUsedMemory;
  }

  /**
   * 
   * @param serviceId String
   * @return String
   */
  public String getInterrupt(String serviceId) {
    // Consumes the pending stop: a second call for the same id returns null, as does an id with no
    // entry.
    return (String) m_hInterruptedJobs.remove(serviceId);
  }

  public ServerInfo getServerInfo() {
    if (m_runtime == null) {
      m_runtime = Runtime.getRuntime();
    }
    // Converts whole bytes to megabytes by integer division, e.g. 536,870,912 bytes / 1024 / 1024
    // = 512.
    lUsedMemory = (int) (m_runtime.totalMemory() / 1024 / 1024);

    long openFileDesCnt = 0l;
    double percentCpu = 0.0;
    m_iMaxMemory = (int) (m_runtime.maxMemory() / 1024 / 1024);
    long useMemory = 0l;
    try {
      percentCpu = 0.0;
    } catch (Exception e1) {
      percentCpu = 0.0;
      logger.error("jvmMetrics error " + e1.getMessage(), e1);
    }

    try {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
      // OpenFileDescriptorCount is read by name through the MBean server. If the attribute is
      // missing or the read fails, the error is swallowed and the count reports -1.
      ObjectName name = new ObjectName("java.lang:type=OperatingSystem");

      Object s2 = null;
      try {
        s2 = server.getAttribute(name, "OpenFileDescriptorCount");
      } catch (Exception e) {
      }
      MemoryUsage mUsage;
      MemoryUsage nmUsage;
      mUsage = mem.getHeapMemoryUsage();
      nmUsage = mem.getNonHeapMemoryUsage();
      if (s2 != null) {
        openFileDesCnt = ((Long) s2).longValue();
      } else {
        openFileDesCnt = -1;
      }

      // Each pool is truncated to megabytes before the sum, e.g. 100.9 MB heap + 30.9 MB non-heap
      // gives 100 + 30 = 130.
      useMemory = mUsage.getUsed() / 1024 / 1024 + nmUsage.getUsed() / 1024 / 1024;

      mUsage = null;
      nmUsage = null;

    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }

    // Counts working threads of the realtime and schedule managers only. Any manager that is not
    // created yet adds nothing.
    int iThread = 0;

    if (LtsStart.jmRealtime != null) {
      iThread += LtsStart.jmRealtime.getWorkingThreadCnt();
    }

    if (LtsStart.jmSchedule != null) {
      iThread += LtsStart.jmSchedule.getWorkingThreadCnt();
    }
    if (m_runtime == null) {
      m_runtime = Runtime.getRuntime();
    }
    int queueSize = 0;
    if (LtsStart.jmRealtime != null) {
      queueSize = queueSize + LtsStart.jmRealtime.getTotalJobCnt();
    }

    if (LtsStart.jmSchedule != null) {
      queueSize = queueSize + LtsStart.jmSchedule.getTotalJobCnt();
    }

    int jobCount = 0;
    if (LtsStart.jmRealtime != null) {
      jobCount = jobCount + LtsStart.jmRealtime.getWorkingThreadCnt();
    }

    if (LtsStart.jmResend != null) {
      jobCount += LtsStart.jmResend.getWorkingThreadCnt();
    }

    if (LtsStart.jmSchedule != null) {
      jobCount += LtsStart.jmSchedule.getWorkingThreadCnt();
    }
    // queueSize and iThread are each passed twice, in the positions this constructor expects.
    return new LtsServerInfo(LtsStart.getStartTime(), Worker.counter.getCount(), iThread, queueSize,
        openFileDesCnt, m_iMaxMemory, useMemory, percentCpu, queueSize, iThread);
  }

  public void processBeforeServerStop() {
    logger.info("'stop server' message received from tms...");
  }

  /**
   * 
   * @param serviceId String
   * @return TmAck
   */
  public TmAck suspendService(String serviceId) {
    try {
      logger.info("suspend message from tms.. TID=" + serviceId);
      // Suspend is always refused; nothing is recorded.
      return new TmAck(false, "service cannot be suspended");
    } finally {

      serviceId = null;
    }
  }

  /**
   * 
   * @param serviceId String
   * @return TmAck
   */
  public TmAck stopService(String serviceId) {
    try {

      logger.info("stop message from tms.. TID=" + serviceId);
      // The entry is keyed by service id, so a repeat stop for the same id overwrites it and
      // refreshes its timestamp.
      synchronized (m_lock) {
        m_hInterruptedJobs.put(serviceId, "stop," + System.currentTimeMillis());
        // Pruning on every stop keeps the table from growing with entries that getInterrupt never
        // consumes.
        clearOldInterrupt();
      }
      return new TmAck(true, "command accepted");
    } finally {

      serviceId = null;

    }
  }

  /**
   * 
   * @param serviceId String
   * @return TmAck
   */
  public TmAck resumeService(String serviceId) {
    logger.info("resume message from tms.. TID=" + serviceId);
    return new TmAck(false, "service cannot be resumed");
  }

  public TmAck resumeService(String serverId, String serviceId) {
    return null;
  }

  /**
   * 
   * @param serviceId String
   * @return TmAck
   */
  public TmAck recoverService(String serviceId) {
    logger.info("recover message from tms.. TID=" + serviceId);
    return new TmAck(false, "service cannot be recover");
  }

  /**
   * 
   * @param serviceId String
   * @return TmAck
   */
  public TmAck removeService(String serviceId) {
    try {
      logger.info("remove message from tms.. TID=" + serviceId);
      // Acknowledged as accepted, but nothing is stored or stopped here.
      return new TmAck(true, "command accepted");
    } finally {

      serviceId = null;
    }
  }

  /**
   * 
   * @param config String
   * @return TmAck
   */
  public TmAck refreshConfig(String config) {
    logger.info(" refresh config message from tms... ");
    try {
      // Any exception becomes a false ack; the previous configuration handling is left to Config.
      Config.refreshMemory(config);
    } catch (Exception ex) {
      logger.error(ex.toString(), ex);
      return new TmAck(false, "config refresh failed");
    }
    return new TmAck(true, "config refreshed");
  }

  public TmAck activate() {
    // Creates the schedule manager before the scheduler starts, and sets the flag only after both
    // calls return.
    LtsStart.createJmSchedule();

    LtsStart.startLbsSchduler();
    Config.setStandbySchedulerStarted(true);

    return new TmAck(true, "accepted");
  }

  public TmAck standby() {
    // Clears the flag first, then stops the scheduler before its manager, the reverse of activate.
    Config.setStandbySchedulerStarted(false);

    LtsStart.stopSchduler();
    LtsStart.stopJmSchedule();
    return new TmAck(true, "accepted");
  }

  public void checkLBSFailOver() {

    // Acts only when failover is enabled and this node is in active mode. It shuts scheduling down
    // and then ends the JVM.
    if (Config.getFailover() && Config.isActiveMode()) {

      Config.setStandbySchedulerStarted(false);
      LtsStart.stopSchduler();
      LtsStart.stopJmSchedule();

      logger.info("... " + System.getProperty("sid") + " Server will be Exit");

      // Exit status -1. Nothing after this line runs.
      System.exit(-1);
    }
  }

  public TmAck resumeService(String workServerId, String failServerId, String serviceId) {

    return new TmAck(false, "okey");
  }

  /**
   * Removes every entry whose timestamp is at least m_lOld (259,200,000 ms) old. Null values and
   * values without a comma are skipped.
   */
  private void clearOldInterrupt() {
    long lNow = System.currentTimeMillis();
    Enumeration enu = null;
    String sKey = null;
    String sTmp = null;
    int idx = -1;
    long lJob = 0L;

    synchronized (m_lock) {
      enu = m_hInterruptedJobs.keys();
      while (enu.hasMoreElements()) {
        sKey = (String) enu.nextElement();
        sTmp = (String) m_hInterruptedJobs.get(sKey);

        if (sTmp == null) {
          continue;
        }
        idx = sTmp.indexOf(',');
        if (idx < 0) {
          continue;
        }
        // Reads the millis after the comma, e.g. "stop,1000" gives 1000.
        lJob = Long.parseLong(sTmp.substring(idx + 1));

        // Kept while younger than three days. At now = 1000 + 259,200,000 the difference equals
        // m_lOld, so the entry is removed.
        if (lNow - lJob < m_lOld) {
          continue;
        }
        m_hInterruptedJobs.remove(sKey);
      }
    }
  }
}
