/*
 * Stand-in for the maker's TMS client library (com.ralbefen.tm.ServerInfo), written from its callers
 * (lts tm/TmAdapter.java: the return type of getServerInfo()). Each server kind extends it.
 */
package com.ralbefen.tm;

public class ServerInfo {
}
