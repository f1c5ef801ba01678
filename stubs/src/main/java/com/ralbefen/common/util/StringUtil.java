/*
 * Stand-in for the maker's common library (com.ralbefen.common.util.StringUtil).
 * LTS only creates it (dto/Job.java); no member is called.
 */
package com.ralbefen.common.util;

public class StringUtil {
}
