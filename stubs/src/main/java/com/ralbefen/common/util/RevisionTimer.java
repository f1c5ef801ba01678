/*
 * Stand-in for the maker's common library (com.ralbefen.common.util.RevisionTimer),
 * written from its callers in LTS: calls tick() on its target once a period, aligned
 * to the clock (one tick per clock minute for a period of 60 s), for the life of the process.
 */
package com.ralbefen.common.util;

import org.apache.log4j.Logger;

public class RevisionTimer extends Thread {

  private static Logger logger = Logger.getLogger(RevisionTimer.class);

  private RevisionTimed m_target = null;

  private long m_lPeriod = 0;

  public RevisionTimer(RevisionTimed _target, int _iSeconds) {
    m_target = _target;
    m_lPeriod = _iSeconds * 1000L;
    setName("RevisionTimer-" + _target.getClass().getSimpleName());
  }

  public void run() {
    long lNext = (System.currentTimeMillis() / m_lPeriod + 1) * m_lPeriod;
    while (true) {
      try {
        long lWait = lNext - System.currentTimeMillis();
        if (lWait > 0) {
          Thread.sleep(lWait);
          continue;
        }
        lNext += m_lPeriod;
        m_target.tick(this);
      } catch (InterruptedException ie) {
        return;
      } catch (Throwable t) {
        logger.error("tick failed : " + t.toString(), t);
      }
    }
  }
}
