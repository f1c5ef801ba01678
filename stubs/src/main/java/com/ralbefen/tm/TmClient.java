/*
 * Stand-in for the maker's TMS client library (com.ralbefen.tm.TmClient), written from its callers
 * (lts tm/TmAdapter.java, LtsStart.java, worker/Worker.java). The maker's library and the TMS are
 * not available and the TMS is not rebuilt: this client talks to the stand-in TMS (TmsStandIn)
 * over a small line protocol of its own.
 *
 * Protocol: TCP, UTF-8 text lines. One connection per request; the TMS answers "OK..." or "ERR <message>".
 *   CONFIG <sid>          -> OK, the config lines, "."  (a line starting with "." is sent with one more ".")
 *   EMS <sid>             -> OK <alive message>, e.g. "OK MAS1=1|MAS2=0"
 *   SERVICE <sid> <info>  -> OK   (informServiceInfo: LtsServiceInfo.toString() on one line)
 *   STATUS <sid> <info>   -> OK   (getServerInfo() on one line, sent on connecting and every minute)
 *   LISTEN <sid>          -> OK, then the connection stays open and carries TMS commands:
 *     the TMS writes one line  stop|suspend|resume|recover|remove <tid>, resume <serverId> <tid>,
 *       resume <workServerId> <failServerId> <tid>, refresh (then config lines and "."), activate,
 *       standby, info, stopserver, failover
 *     the client answers one line  ACK <true|false> <message>  (info: INFO <server info>)
 * getConfig() starts the command thread (run()), which reconnects after a pause when the TMS goes away.
 */
package com.ralbefen.tm;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public abstract class TmClient extends Thread {

  static Logger logger = Log.getLogger(TmClient.class);

  private static final int CONNECT_TIMEOUT = 5000;

  private static final int READ_TIMEOUT = 30000;

  // pause before connecting again after the TMS went away
  private static final long RETRY_PAUSE = 10000L;

  // how often the server info is sent to the TMS while no command comes
  private static final int STATUS_TERM = 60000;

  private String m_sTmsIp = null;

  private int m_iTmsPort = 0;

  private String m_sServerId = null;

  private volatile String m_sLastEmsMsg = "";

  public TmClient(String tmsIp, int tmsPort, String serverId) {
    super("TmClient");
    m_sTmsIp = tmsIp;
    m_iTmsPort = tmsPort;
    m_sServerId = serverId;
  }

  /**
   * Gets the config text the TMS holds for this server id and starts listening for TMS commands.
   * 
   * @return config text (key=value lines)
   * @throws Exception the TMS cannot be reached or has no config for this server
   */
  public String getConfig() throws Exception {
    String sConfig = null;
    Socket s = open();
    try {
      BufferedReader in = TmLine.reader(s);
      TmLine.send(s, "CONFIG " + m_sServerId);
      checkOk(in.readLine());
      sConfig = TmLine.readBlock(in);
    } finally {
      TmLine.close(s);
    }
    synchronized (this) {
      if (getState() == Thread.State.NEW) {
        setDaemon(true);
        start();
      }
    }
    return sConfig;
  }

  /**
   * @return the alive message of the MAS servers, "NAME=1|NAME2=0"; the last known one (or "")
   *         when the TMS cannot be asked
   */
  public String getEmsMsg() {
    try {
      String sMsg = request("EMS " + m_sServerId);
      m_sLastEmsMsg = sMsg.trim();
    } catch (Exception e) {
      logger.warn("getEmsMsg: " + e + " - using the last one '" + m_sLastEmsMsg + "'");
    }
    return m_sLastEmsMsg;
  }

  /**
   * Sends the state of a job to the TMS. Never throws.
   */
  public void informServiceInfo(LtsServiceInfo info) {
    try {
      request("SERVICE " + m_sServerId + " " + TmLine.oneLine(String.valueOf(info)));
    } catch (Throwable t) {
      logger.warn("informServiceInfo failed: " + t + " - " + info);
    }
  }

  public abstract ServerInfo getServerInfo();

  public abstract void processBeforeServerStop();

  public abstract TmAck suspendService(String serviceId);

  public abstract TmAck stopService(String serviceId);

  public abstract TmAck resumeService(String serviceId);

  public abstract TmAck resumeService(String serverId, String serviceId);

  public abstract TmAck resumeService(String workServerId, String failServerId, String serviceId);

  public abstract TmAck recoverService(String serviceId);

  public abstract TmAck removeService(String serviceId);

  public abstract TmAck refreshConfig(String config);

  public abstract TmAck activate();

  public abstract TmAck standby();

  public abstract void checkLBSFailOver();

  /**
   * Keeps the command connection to the TMS open and answers its commands.
   */
  public void run() {
    while (true) {
      Socket s = null;
      try {
        s = open();
        BufferedReader in = TmLine.reader(s);
        TmLine.send(s, "LISTEN " + m_sServerId);
        checkOk(in.readLine());
        logger.info("command connection to tms " + m_sTmsIp + ":" + m_iTmsPort + " open, sid="
            + m_sServerId);
        s.setSoTimeout(STATUS_TERM);
        sendStatus();
        while (true) {
          String sLine = null;
          try {
            sLine = in.readLine();
          } catch (SocketTimeoutException e) {
            sendStatus();
            continue;
          }
          if (sLine == null) {
            throw new IOException("tms closed the connection");
          }
          if (sLine.trim().length() == 0) {
            continue;
          }
          TmLine.send(s, command(sLine.trim(), in));
        }
      } catch (Throwable t) {
        logger.warn("command connection to tms " + m_sTmsIp + ":" + m_iTmsPort + ": " + t
            + " - connecting again in " + (RETRY_PAUSE / 1000) + " s");
      } finally {
        TmLine.close(s);
      }
      try {
        Thread.sleep(RETRY_PAUSE);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /**
   * Calls the handler for one TMS command.
   * 
   * @return the answer line
   */
  private String command(String sLine, BufferedReader in) throws IOException {
    StringTokenizer st = new StringTokenizer(sLine);
    String sCmd = st.nextToken().toLowerCase();
    String[] args = new String[st.countTokens()];
    for (int i = 0; i < args.length; i++) {
      args[i] = st.nextToken();
    }
    logger.info("tms command: " + sLine);

    // read the config text before anything can fail, to stay in step with the TMS
    String sConfig = null;
    if (sCmd.equals("refresh")) {
      sConfig = TmLine.readBlock(in);
    }

    TmAck ack = null;
    try {
      if (sCmd.equals("info")) {
        return "INFO " + TmLine.oneLine(String.valueOf(getServerInfo()));
      } else if (sCmd.equals("refresh")) {
        ack = refreshConfig(sConfig);
      } else if (sCmd.equals("activate")) {
        ack = activate();
      } else if (sCmd.equals("standby")) {
        ack = standby();
      } else if (sCmd.equals("stopserver")) {
        processBeforeServerStop();
        ack = new TmAck(true, "processBeforeServerStop done");
      } else if (sCmd.equals("failover")) {
        checkLBSFailOver();
        ack = new TmAck(true, "checkLBSFailOver done");
      } else if (sCmd.equals("resume") && args.length == 2) {
        ack = resumeService(args[0], args[1]);
      } else if (sCmd.equals("resume") && args.length == 3) {
        ack = resumeService(args[0], args[1], args[2]);
      } else if (args.length != 1) {
        ack = new TmAck(false, "unknown command or wrong arguments: " + sLine);
      } else if (sCmd.equals("stop")) {
        ack = stopService(args[0]);
      } else if (sCmd.equals("suspend")) {
        ack = suspendService(args[0]);
      } else if (sCmd.equals("resume")) {
        ack = resumeService(args[0]);
      } else if (sCmd.equals("recover")) {
        ack = recoverService(args[0]);
      } else if (sCmd.equals("remove")) {
        ack = removeService(args[0]);
      } else {
        ack = new TmAck(false, "unknown command: " + sLine);
      }
    } catch (Throwable t) {
      logger.error("tms command '" + sLine + "' failed: " + t, t);
      ack = new TmAck(false, "failed: " + t);
    }
    if (ack == null) {
      return "ACK false no answer from the handler";
    }
    return "ACK " + ack.isAccepted() + " " + TmLine.oneLine(ack.getMessage());
  }

  private void sendStatus() {
    try {
      request("STATUS " + m_sServerId + " " + TmLine.oneLine(String.valueOf(getServerInfo())));
    } catch (Throwable t) {
      logger.warn("sending server info to tms failed: " + t);
    }
  }

  /**
   * One request on its own connection.
   * 
   * @return the text after "OK "
   */
  private String request(String sLine) throws IOException {
    Socket s = open();
    try {
      BufferedReader in = TmLine.reader(s);
      TmLine.send(s, sLine);
      return checkOk(in.readLine());
    } finally {
      TmLine.close(s);
    }
  }

  private Socket open() throws IOException {
    Socket s = new Socket();
    try {
      s.connect(new InetSocketAddress(m_sTmsIp, m_iTmsPort), CONNECT_TIMEOUT);
      s.setSoTimeout(READ_TIMEOUT);
      s.setKeepAlive(true);
    } catch (IOException e) {
      TmLine.close(s);
      throw new IOException("cannot connect to tms " + m_sTmsIp + ":" + m_iTmsPort + ": " + e);
    }
    return s;
  }

  /**
   * @return the text after "OK "
   */
  private static String checkOk(String sReply) throws IOException {
    if (sReply == null) {
      throw new IOException("no answer from tms");
    }
    if (sReply.equals("OK")) {
      return "";
    }
    if (sReply.startsWith("OK ")) {
      return sReply.substring(3);
    }
    throw new IOException("tms answered: " + sReply);
  }
}
