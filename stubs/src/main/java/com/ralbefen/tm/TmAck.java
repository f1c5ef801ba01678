/*
 * Stand-in for the maker's TMS client library (com.ralbefen.tm.TmAck), written from its callers
 * (lts tm/TmAdapter.java). The answer a command handler gives back to the TMS.
 */
package com.ralbefen.tm;

public class TmAck {

  private boolean m_bAccepted = false;

  private String m_sMessage = null;

  public TmAck(boolean accepted, String message) {
    m_bAccepted = accepted;
    m_sMessage = message;
  }

  public boolean isAccepted() {
    return m_bAccepted;
  }

  public String getMessage() {
    return m_sMessage;
  }

  public String toString() {
    return "TmAck[accepted=" + m_bAccepted + ", message=" + m_sMessage + "]";
  }
}
