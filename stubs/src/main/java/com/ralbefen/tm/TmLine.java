/*
 * Stand-in for the maker's TMS client library: the line helpers shared by the stand-in TmClient and
 * the stand-in TMS (TmsStandIn). Written for the stand-ins; not part of the maker's API.
 */
package com.ralbefen.tm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.Socket;

class TmLine {

  static final String CHARSET = "UTF-8";

  static void close(Socket s) {
    if (s != null) {
      try {
        s.close();
      } catch (IOException e) {
      }
    }
  }

  static BufferedReader reader(Socket s) throws IOException {
    return new BufferedReader(new InputStreamReader(s.getInputStream(), CHARSET));
  }

  static void send(Socket s, String sLine) throws IOException {
    Writer w = new OutputStreamWriter(s.getOutputStream(), CHARSET);
    w.write(sLine + "\n");
    w.flush();
  }

  static String oneLine(String s) {
    return s == null ? "" : s.replace('\r', ' ').replace('\n', ' ');
  }

  /**
   * Writes a text as lines ended by a line ".".
   */
  static void writeBlock(Socket s, String sText) throws IOException {
    StringBuffer sb = new StringBuffer();
    BufferedReader br = new BufferedReader(new StringReader(sText));
    String sLine = null;
    while ((sLine = br.readLine()) != null) {
      if (sLine.startsWith(".")) {
        sb.append('.');
      }
      sb.append(sLine).append('\n');
    }
    sb.append(".");
    send(s, sb.toString());
  }

  /**
   * Reads the lines written by writeBlock.
   */
  static String readBlock(BufferedReader in) throws IOException {
    StringBuffer sb = new StringBuffer();
    String sLine = null;
    while ((sLine = in.readLine()) != null) {
      if (sLine.equals(".")) {
        return sb.toString();
      }
      if (sLine.startsWith(".")) {
        sLine = sLine.substring(1);
      }
      sb.append(sLine).append('\n');
    }
    throw new IOException("text from tms cut off");
  }
}
