/*
 * Stand-in for the maker's common library (com.ralbefen.common.util.DateUtil),
 * written from its callers in LTS. It also serves the callers of com.imas.xure.lib.Util.DateUtil.
 */
package com.ralbefen.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

  public static String dateToString(String _sPattern, Date _dDate) {
    return new SimpleDateFormat(_sPattern).format(_dDate);
  }

  public static Date addTime(Date _dDate, String _sDay, String _sHour, String _sMin, String _sSec) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(_dDate);
    cal.add(Calendar.DATE, toInt(_sDay));
    cal.add(Calendar.HOUR_OF_DAY, toInt(_sHour));
    cal.add(Calendar.MINUTE, toInt(_sMin));
    cal.add(Calendar.SECOND, toInt(_sSec));
    return cal.getTime();
  }

  /** the time that far before _dDate, as yyyyMMddHHmmss */
  public static String minusTime(Date _dDate, String _sDay, String _sHour, String _sMin, String _sSec) {
    Date d = addTime(_dDate, "-" + toInt(_sDay), "-" + toInt(_sHour), "-" + toInt(_sMin), "-" + toInt(_sSec));
    return dateToString("yyyyMMddHHmmss", d);
  }

  private static int toInt(String _s) {
    return (_s == null || _s.trim().length() == 0) ? 0 : Integer.parseInt(_s.trim());
  }
}
