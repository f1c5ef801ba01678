/*
 * Contract for storing, looking up and checking send restrictions by mail address.
 */
package com.ralbefen.lts.restriction;

public interface Restriction 
{
    void put(String mailAddr, String value) throws Exception;
    String get(String key) throws Exception;
    boolean isSendRestriction(String mailAddr);
}
