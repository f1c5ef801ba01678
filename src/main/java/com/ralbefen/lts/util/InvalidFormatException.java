/*
 * Unchecked exception for bad formats, optionally carrying a message; callers need not declare it.
 */
package com.ralbefen.lts.util;

public class InvalidFormatException extends RuntimeException {

  public InvalidFormatException() {
    super();
  }

  /**
   * 
   * @param s String
   */
  public InvalidFormatException(String s) {
    super(s);
    s = null;
  }
}
