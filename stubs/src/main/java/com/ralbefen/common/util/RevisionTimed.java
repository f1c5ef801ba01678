/*
 * Stand-in for the maker's common library (com.ralbefen.common.util.RevisionTimed),
 * written from its callers in LTS.
 */
package com.ralbefen.common.util;

public interface RevisionTimed {

  void tick(RevisionTimer _timer);
}
