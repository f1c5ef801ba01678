/*
 * Stand-in for the TMS (the management server that hands LTS its config and sends it commands).
 * The TMS is not rebuilt: this is a small test program written from what LTS asks of it through
 * the stand-in TmClient, speaking the line protocol described in TmLine.java.
 *
 * java -cp <classes> com.ralbefen.tm.TmsStandIn <port> <config folder or file> <alive message>
 *   config: <folder>/<sid>.conf for the sid that asks, or the one file for every sid (read at each request)
 *   alive message: e.g. "MAS1=1|MAS2=1" (0 = that MAS is down)
 * Commands on standard input, sent to every connected LTS (the TmAck is printed):
 *   stop|suspend|resume|recover|remove <TID>, resume <serverId> <TID>,
 *   resume <workServerId> <failServerId> <TID>, refresh <config file>, activate, standby, info,
 *   stopserver, failover, ems <alive message>, list, help, quit
 */
package com.ralbefen.tm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TmsStandIn {

  // how long a command waits for the answer of the LTS
  private static final int ACK_TIMEOUT = 120000;

  private File m_fConfig = null;

  private volatile String m_sAliveMsg = null;

  // sid -> open command connection (LISTEN)
  private Map<String, Listener> m_mListeners = new LinkedHashMap<String, Listener>();

  static class Listener {
    Socket m_socket = null;

    BufferedReader m_in = null;

    Listener(Socket s, BufferedReader in) {
      m_socket = s;
      m_in = in;
    }
  }

  public TmsStandIn(File config, String aliveMsg) {
    m_fConfig = config;
    m_sAliveMsg = aliveMsg;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 3) {
      System.out.println("usage: TmsStandIn <port> <config folder or file> <alive message e.g. MAS1=1|MAS2=1>");
      System.exit(1);
    }
    File fConfig = new File(args[1]);
    if (!fConfig.exists()) {
      System.out.println("config " + fConfig + " not found");
      System.exit(1);
    }
    final TmsStandIn tms = new TmsStandIn(fConfig, args[2]);
    final ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]));
    print("TMS stand-in listening on port " + ss.getLocalPort() + ", config " + fConfig
        + ", alive message '" + args[2] + "'");

    Thread acceptor = new Thread("accept") {
      public void run() {
        while (true) {
          try {
            final Socket s = ss.accept();
            new Thread("request") {
              public void run() {
                tms.serve(s);
              }
            }.start();
          } catch (IOException e) {
            print("accept failed: " + e);
          }
        }
      }
    };
    acceptor.start();

    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
    String sLine = null;
    while ((sLine = stdin.readLine()) != null) {
      sLine = sLine.trim();
      if (sLine.length() == 0) {
        continue;
      }
      if (sLine.equals("quit")) {
        break;
      }
      tms.console(sLine);
    }
    if (sLine != null) {
      System.exit(0);
    }
    // no console (stdin closed): keep serving the LTS
  }

  /**
   * Answers one connection of an LTS.
   */
  void serve(Socket s) {
    boolean bKeep = false;
    String sLine = null;
    try {
      s.setSoTimeout(30000);
      BufferedReader in = TmLine.reader(s);
      sLine = in.readLine();
      if (sLine == null) {
        return;
      }
      String[] part = sLine.split(" ", 3);
      String sCmd = part[0];
      String sSid = part.length > 1 ? part[1] : "";
      String sRest = part.length > 2 ? part[2] : "";
      if (sSid.length() == 0) {
        TmLine.send(s, "ERR no server id");
      } else if (sCmd.equals("CONFIG")) {
        File f = m_fConfig.isDirectory() ? new File(m_fConfig, sSid + ".conf") : m_fConfig;
        if (!f.isFile()) {
          print("[" + sSid + "] CONFIG: " + f + " not found");
          TmLine.send(s, "ERR no config for " + sSid + " (" + f + ")");
        } else {
          TmLine.send(s, "OK");
          TmLine.writeBlock(s, readFile(f));
          print("[" + sSid + "] CONFIG sent: " + f);
        }
      } else if (sCmd.equals("EMS")) {
        String sMsg = m_sAliveMsg;
        TmLine.send(s, "OK " + sMsg);
        print("[" + sSid + "] EMS sent: " + sMsg);
      } else if (sCmd.equals("SERVICE")) {
        TmLine.send(s, "OK");
        print("[" + sSid + "] SERVICE " + sRest);
      } else if (sCmd.equals("STATUS")) {
        TmLine.send(s, "OK");
        print("[" + sSid + "] STATUS " + sRest);
      } else if (sCmd.equals("LISTEN")) {
        s.setSoTimeout(ACK_TIMEOUT);
        Listener old = null;
        synchronized (m_mListeners) {
          old = m_mListeners.put(sSid, new Listener(s, in));
        }
        if (old != null) {
          old.m_socket.close();
        }
        TmLine.send(s, "OK");
        bKeep = true;
        print("[" + sSid + "] command connection open (" + s.getRemoteSocketAddress() + ")");
      } else {
        TmLine.send(s, "ERR unknown request");
        print("unknown request: " + sLine);
      }
    } catch (Throwable e) {
      print("request '" + sLine + "' failed: " + e);
    } finally {
      if (!bKeep) {
        try {
          s.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * One command typed on the console.
   */
  void console(String sLine) {
    String[] part = sLine.split("\\s+");
    String sCmd = part[0].toLowerCase();
    String sSend = sLine;
    String sConfig = null;
    if (sCmd.equals("help")) {
      print("commands: stop|suspend|resume|recover|remove <TID>, resume <serverId> <TID>,"
          + " resume <workServerId> <failServerId> <TID>, refresh <config file>, activate, standby,"
          + " info, stopserver, failover, ems <alive message>, list, quit");
      return;
    } else if (sCmd.equals("ems")) {
      if (part.length != 2) {
        print("usage: ems NAME=1|NAME2=0");
        return;
      }
      m_sAliveMsg = part[1];
      print("alive message is now '" + m_sAliveMsg + "'");
      return;
    } else if (sCmd.equals("list")) {
      synchronized (m_mListeners) {
        print("connected: " + m_mListeners.keySet());
      }
      return;
    } else if (sCmd.equals("refresh")) {
      if (part.length != 2) {
        print("usage: refresh <config file>");
        return;
      }
      try {
        sConfig = readFile(new File(part[1]));
      } catch (IOException e) {
        print("cannot read " + part[1] + ": " + e);
        return;
      }
      sSend = "refresh";
    }

    List<Map.Entry<String, Listener>> targets = null;
    synchronized (m_mListeners) {
      targets = new ArrayList<Map.Entry<String, Listener>>(m_mListeners.entrySet());
    }
    if (targets.isEmpty()) {
      print("no LTS connected");
      return;
    }
    for (Map.Entry<String, Listener> e : targets) {
      String sSid = e.getKey();
      Listener l = e.getValue();
      Socket s = l.m_socket;
      try {
        TmLine.send(s, sSend);
        if (sConfig != null) {
          TmLine.writeBlock(s, sConfig);
        }
        String sReply = l.m_in.readLine();
        if (sReply == null) {
          throw new IOException("connection closed");
        }
        if (sReply.startsWith("ACK ")) {
          String[] ack = sReply.split(" ", 3);
          TmAck tmAck = new TmAck(Boolean.parseBoolean(ack[1]), ack.length > 2 ? ack[2] : "");
          print("[" + sSid + "] " + sLine + " -> " + tmAck);
        } else {
          print("[" + sSid + "] " + sLine + " -> " + sReply);
        }
      } catch (IOException ex) {
        print("[" + sSid + "] " + sLine + " failed: " + ex + " - connection dropped");
        synchronized (m_mListeners) {
          if (m_mListeners.get(sSid) == l) {
            m_mListeners.remove(sSid);
          }
        }
        try {
          s.close();
        } catch (IOException ex2) {
        }
      }
    }
  }

  private static String readFile(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), TmLine.CHARSET);
  }

  static void print(String s) {
    synchronized (System.out) {
      System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + s);
    }
  }
}
