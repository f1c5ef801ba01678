/*
 * Stand-in for the maker's TMS client library (com.ralbefen.tm.Log), written from its one
 * caller (lts tm/TmAdapter.java). The maker's library is not available.
 */
package com.ralbefen.tm;

import org.apache.log4j.Logger;

public class Log {

  public static Logger getLogger(Class<?> c) {
    return Logger.getLogger(c);
  }
}
