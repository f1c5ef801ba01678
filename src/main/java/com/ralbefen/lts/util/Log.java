/*
 * Writes tab-separated operational records to named log4j loggers: job reports to "job", job
 * errors to "error" and/or the class logger, accepted connections to "accept", and schedule traces
 * to the class logger. Each method turns null text fields into "N/A" and builds one line in a
 * StringBuffer. Any exception inside a method is caught and logged to the class logger, so logging
 * never throws into the caller. logAcc writes only while Config reports the accept log as enabled.
 */
package com.ralbefen.lts.util;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.lts.Config;

import java.util.Date;

import org.apache.log4j.Logger;

public class Log {

  /**
   * Receives each method's own failures and the mode 1 and 3 output of logErr.
   */
  static Logger logger = Logger.getLogger(Log.class);

  // Job : Job report
  private static Logger m_lLogJob = Logger.getLogger("job");

  // Err : Job error
  private static Logger m_lLogErr = Logger.getLogger("error");

  // Acc : Accept
  private static Logger m_lLogAcc = Logger.getLogger("accept");

  /**
   * log4j returns the same Logger instance for the same name, so this is the same logger as
   * logger, and logJobTrace lines go to its appenders.
   */
  private static Logger m_lLogEducar = Logger.getLogger(Log.class);

  /**
   * 
   * @param no int
   * @param resultSeq long
   * @param type String
   * @param client String
   * @param sendMode String
   * @param jobClass String
   * @param channelType String
   * @param requestTm String
   * @param start Date
   * @param list Date
   * @param send Date
   * @param result String
   * @param position String
   * @param name String
   * @param requesterIp String
   * @param masList String
   */
  public static void logJob(int no, long resultSeq, String type, String client,
      String sendMode, String jobClass, String channelType, String requestTm, Date start,
      Date list, Date send, String result, String position, String name, String requesterIp,
      String masList) {
    StringBuffer sb = null;
    String sJobClass = null;
    String sStartDtTm = null;
    String sListElapsedTm = null;
    String sSendElapsedTm = null;
    try {

      if (type == null) {
        type = "N/A";
      }
      if (client == null) {
        client = "N/A";
      }
      if (sendMode == null) {
        sendMode = "N/A";
      }
      if (result == null) {
        result = "N/A";
      }
      if (position == null) {
        position = "N/A";
      }
      if (name == null) {
        name = "N/A";
      }
      // Matches case-insensitively but always emits upper case, e.g. "i" becomes "I" and "x"
      // becomes "N/A".
      if (jobClass == null) {
        sJobClass = "N/A";
      } else if (jobClass.equalsIgnoreCase("I")) {
        sJobClass = "I";
      } else if (jobClass.equalsIgnoreCase("A")) {
        sJobClass = "A";
      } else {
        sJobClass = "N/A";
      }
      sb = new StringBuffer();

      // Both elapsed times are measured from start, not from each other. Without a start, all
      // three time columns are "N/A".
      if (start == null) {
        sStartDtTm = "N/A";
        sListElapsedTm = "N/A";
        sSendElapsedTm = "N/A";
      } else {
        sStartDtTm = DateUtil.dateToString("yyyyMMddHHmmss", start);
        if (list == null) {
          sListElapsedTm = "N/A";
        } else {
          sListElapsedTm = Util.getElapsedHHmmss(start, list);
        }
        if (send == null) {
          sSendElapsedTm = "N/A";
        } else {
          sSendElapsedTm = Util.getElapsedHHmmss(start, send);
        }
      }

      // -1 marks "no value" for no and resultSeq. resultSeq is passed to Sprintf.format with width
      // 16 and pad '0'.
      sb.append((no == -1) ? "N/A" : String.valueOf(no));
      sb.append('\t').append((resultSeq == -1) ? "N/A" : Sprintf.format(resultSeq, 16, '0'));
      sb.append('\t');
      // "S" and "R" are compared case-sensitively. The requester IP appears only for "R", in
      // parentheses, and any other type is written as given.
      if (type.equals("S")) {
        sb.append("SCHEDULE").append('\t');
      } else if (type.equals("R")) {
        sb.append("REALTIME(").append(requesterIp == null ? "N/A" : requesterIp).append(")\t");
      } else {
        sb.append(type).append('\t');
      }

      // requestTm and masList get no "N/A" substitution; StringBuffer writes a null String as
      // "null".
      sb.append(client).append('\t').append(sendMode);
      sb.append('\t').append(sJobClass);
      sb.append('\t').append(channelType == null ? "N/A" : channelType);
      sb.append('\t').append(requestTm);
      sb.append('\t').append(sStartDtTm);
      sb.append('\t').append(sListElapsedTm);
      sb.append('\t').append(sSendElapsedTm);
      sb.append('\t').append(result);
      sb.append('\t').append(position);
      sb.append('\t').append(name);
      sb.append('\t').append(masList);

      // One info line with 15 columns, in the order no, resultSeq, type, client, sendMode, class,
      // channel, requestTm, start, list elapsed, send elapsed, result, position, name, masList.
      m_lLogJob.info(sb.toString());
      sb = null;
      sJobClass = null;
      sStartDtTm = null;
      sListElapsedTm = null;
      sListElapsedTm = null;
      type = null;
      client = null;
      sendMode = null;
      jobClass = null;
      start = null;
      list = null;
      send = null;
      position = null;
      result = null;
      name = null;

    } catch (Exception e) {
      // Swallowed after logging, so a failed report never interrupts the job that called it.
      logger.error(e.toString(), e);
    } finally {
      sb = null;
      sJobClass = null;
      sStartDtTm = null;
      sListElapsedTm = null;
      sListElapsedTm = null;
      type = null;
      client = null;
      sendMode = null;
      jobClass = null;
      start = null;
      list = null;
      send = null;
      position = null;
      result = null;
      name = null;

    }
  }

  /**
   * 
   * @param no int
   * @param resultSeq long
   * @param type String
   * @param client String
   * @param sendMode String
   * @param jobClass String
   * @param channelType String
   * @param name String
   * @param requesterIp String
   * @param e Exception
   * @param mode int
   */
  public static void logErr(int no, long resultSeq, String type, String client, String sendMode,
      String jobClass, String channelType, String name, String requesterIp, Exception e, int mode) {
    StringBuffer sb = null;
    String sJobClass = null;
    try {

      if (type == null) {
        type = "N/A";
      }
      if (client == null) {
        client = "N/A";
      }
      if (sendMode == null) {
        sendMode = "N/A";
      }
      if (name == null) {
        name = "N/A";
      }
      if (jobClass == null) {
        sJobClass = "N/A";
      } else if (jobClass.equalsIgnoreCase("I")) {
        sJobClass = "I";
      } else if (jobClass.equalsIgnoreCase("A")) {
        sJobClass = "A";
      } else {
        sJobClass = "N/A";
      }

      sb = new StringBuffer();

      // Unlike logJob, the line starts with a tab, which leaves its first column empty.
      sb.append('\t').append((no == -1) ? "N/A" : String.valueOf(no));
      sb.append('\t').append((resultSeq == -1) ? "N/A" : Sprintf.format(resultSeq, 16, '0'));
      sb.append('\t');
      if (type.equals("S")) {
        sb.append("SCHEDULE").append('\t');
      } else if (type.equals("R")) {
        sb.append("REALTIME(").append(requesterIp == null ? "N/A" : requesterIp).append(")\t");
      } else {
        sb.append(type).append('\t');
      }
      sb.append(client).append('\t').append(sendMode);
      sb.append('\t').append(sJobClass);
      sb.append('\t').append(channelType == null ? "N/A" : channelType);

      sb.append('\t').append(name);
      // mode 1 writes to the class logger, mode 2 to "error", and mode 3 to both. Any other mode
      // builds the line but writes nothing.
      if ((mode == 1) || (mode == 3)) {
        logger.error(sb.toString());
        if (e != null) {
          // Here the exception goes out as a second entry with an empty message, not attached to
          // the line above.
          logger.error("", e);
        }

      }
      // On the "error" logger the exception is attached to the same entry as the line.
      if ((mode == 2) || (mode == 3)) {
        if (e != null) {
          m_lLogErr.error(sb.toString(), e);
        } else {
          m_lLogErr.error(sb.toString());
        }

      }
    } catch (Exception ex) {
      logger.error(ex.toString(), ex);
    } finally {
      sb = null;
      sJobClass = null;
      type = null;
      client = null;
      sendMode = null;
      jobClass = null;
      name = null;
      e = null;
    }
  }

  /**
   * Accept 로그를 기록한다.
   * 
   * @param ip
   * @param msg
   * @param e
   */
  public static void logAcc(String ip, String msg, Exception e) {

    // Checked before any work, so a disabled accept log costs only this call.
    if (!Config.isUseAcceptLog()) {
      return;
    }

    StringBuffer sb = null;
    try {

      sb = new StringBuffer();

      // Two columns, ip and msg, each "N/A" when null. A given exception is attached at info
      // level, not at error.
      sb.append((ip == null) ? "N/A" : ip).append('\t');
      sb.append((msg == null) ? "N/A" : msg);

      if (e != null) {
        m_lLogAcc.info(sb.toString(), e);
      } else {
        m_lLogAcc.info(sb.toString());
      }
    } catch (Exception ex) {
      logger.error(ex.toString(), ex);
    } finally {
      sb = null;
      ip = null;
      msg = null;
      e = null;
    }
  }

  /**
   * Schedule 시작, 종료, ResultSeq,Real 시작 종료를 기록한다.
   * 
   * @param no
   * @param resultSeq
   * @param seq
   * @param start
   * @param end
   * @param result
   * @param position
   */
  public static void logJobTrace(int no, long resultSeq, int seq, Date start, Date end,
      String result, String position) {
    StringBuffer sb = null;
    String sStartDtTm = null;
    String sEndDtTm = null;
    String sSchduleElapsedTm = null;
    try {
      if (result == null) {
        result = "N/A";
      }
      if (position == null) {
        position = "N/A";
      }

      sb = new StringBuffer();

      // The elapsed column needs both start and end, and is "N/A" when either is missing.
      if (start == null) {
        sStartDtTm = "N/A";
        sSchduleElapsedTm = "N/A";
      } else {
        sStartDtTm = DateUtil.dateToString("yyyyMMddHHmmss", start);
        sEndDtTm = DateUtil.dateToString("yyyyMMddHHmmss", end);
        if (end == null) {
          sSchduleElapsedTm = "N/A";
        } else {
          sSchduleElapsedTm = Util.getElapsedHHmmss(start, end);
        }
      }

      // Eight columns: no, resultSeq, seq, start, end, elapsed, result and position.
      sb.append((no == -1) ? "N/A" : String.valueOf(no));
      sb.append('\t').append((resultSeq == -1) ? "N/A" : Sprintf.format(resultSeq, 16, '0'));
      sb.append('\t').append((no == 0) ? "N/A" : String.valueOf(seq));
      sb.append('\t').append(sStartDtTm);
      sb.append('\t').append(sEndDtTm);
      sb.append('\t').append(sSchduleElapsedTm);
      sb.append('\t').append(result);
      sb.append('\t').append(position);
      // Written at info to the logger shared with logger.
      m_lLogEducar.info(sb.toString());

      sb = null;
      sStartDtTm = null;
      sSchduleElapsedTm = null;
      start = null;
      end = null;
      position = null;
      result = null;

    } catch (Exception e) {
      logger.error(e.toString(), e);
    } finally {
      sb = null;
      sStartDtTm = null;
      sSchduleElapsedTm = null;
      start = null;
      end = null;
      position = null;
      result = null;

    }
  }

}
