/*
 * Stand-in for the maker's common library (com.ralbefen.common.util.Counter),
 * written from its callers in LTS: a thread-safe counter of running threads.
 */
package com.ralbefen.common.util;

public class Counter {

  private int m_iCount = 0;

  public synchronized void inc() {
    m_iCount++;
  }

  public synchronized void dec() {
    m_iCount--;
  }

  public synchronized int getCount() {
    return m_iCount;
  }
}
