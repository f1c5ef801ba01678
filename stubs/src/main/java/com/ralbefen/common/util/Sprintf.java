/*
 * Stand-in for the maker's common library (com.ralbefen.common.util.Sprintf),
 * written from its callers in LTS: left-pads a value to a width; longer values stay as they are.
 */
package com.ralbefen.common.util;

public class Sprintf {

  public static String format(String _s, int _iWidth, char _cPad) {
    StringBuilder sb = new StringBuilder();
    String s = (_s == null) ? "" : _s;
    for (int i = s.length(); i < _iWidth; i++) {
      sb.append(_cPad);
    }
    return sb.append(s).toString();
  }

  public static String format(int _i, int _iWidth, char _cPad) {
    return format(String.valueOf(_i), _iWidth, _cPad);
  }

  public static String format(long _l, int _iWidth, char _cPad) {
    return format(String.valueOf(_l), _iWidth, _cPad);
  }
}
