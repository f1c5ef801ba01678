package com.ralbefen.lts;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

import com.ralbefen.lts.client.TcpipClient;

/**
 * One LTS run for a test, as the README starts it: an H2 database made from the shipped schema,
 * the TMS stand-in, the MTS stand-in and LtsStart, each in a process of its own, under a new
 * server.root. Ports: TMS base, MTS base+1, realtime base+2, em resend base+3, ec resend base+4.
 */
public class LtsRun implements AutoCloseable {

  public final File m_fRoot;

  public final int m_iPort;

  public final String m_sUrl;

  private List<Process> m_lProcs = new ArrayList<Process>();

  private Process m_pTms = null;

  private Process m_pLts = null;

  public LtsRun(int _iBasePort) throws Exception {
    m_iPort = _iBasePort;
    m_fRoot = Files.createTempDirectory("lts").toFile();
    m_sUrl = "jdbc:h2:" + m_fRoot.getAbsolutePath() + "/db/lts;MODE=Oracle;NON_KEYWORDS=DAY;AUTO_SERVER=TRUE";
    new File(m_fRoot, "conf/lts").mkdirs();
    Files.copy(new File("sample/conf/lts/lts1.properties").toPath(), new File(m_fRoot, "conf/lts/lts1.properties").toPath());
    RunScript.main("-url", m_sUrl, "-user", "sa", "-script", "src/main/resources/sql/lts-schema.sql");
  }

  /** runs the statements on the LTS database */
  public void sql(String... _saSql) throws Exception {
    try (Connection con = DriverManager.getConnection(m_sUrl, "sa", ""); Statement st = con.createStatement()) {
      for (String s : _saSql) {
        st.execute(s);
      }
    }
  }

  /** loads sample/data/ecare.sql (ecare 100, segment 10 on TGT_USER), its NVDBINFO pointed at this run's database */
  public void sampleData() throws Exception {
    RunScript.main("-url", m_sUrl, "-user", "sa", "-script", "sample/data/ecare.sql");
    sql("UPDATE NVDBINFO SET DRIVER_DSN = '" + m_sUrl + "' WHERE DBINFO_SEQ = 1");
  }

  /** sends each line to the port and reads one reply line for it; returns the greeting and the replies joined by '|' */
  public static String request(int _iPort, String... _saLines) throws Exception {
    return request("127.0.0.1", _iPort, _saLines);
  }

  /** the same, to the port on the host */
  public static String request(String _sHost, int _iPort, String... _saLines) throws Exception {
    try (Socket s = new Socket(_sHost, _iPort)) {
      s.setSoTimeout(30000);
      BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
      PrintWriter pw = new PrintWriter(s.getOutputStream(), true);
      StringBuilder sb = new StringBuilder(br.readLine());
      for (String sLine : _saLines) {
        pw.print(sLine + "\r\n");
        pw.flush();
        sb.append('|').append(br.readLine());
      }
      return sb.toString();
    }
  }

  /** a realtime request for ecare 100 through client.TcpipClient; returns the reply to COMMIT */
  public String realtime() throws Exception {
    TcpipClient tc = new TcpipClient();
    tc.open("127.0.0.1", m_iPort + 2);
    tc.setAID("100");
    String sRet = tc.commit();
    tc.quit();
    return sRet;
  }

  /** the first column of the first row, or null */
  public String query(String _sSql) throws Exception {
    try (Connection con = DriverManager.getConnection(m_sUrl, "sa", ""); Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(_sSql)) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  /** the config text the TMS hands out: the sample's keys pointed at this run */
  public String config() {
    return "server.root=" + m_fRoot.getAbsolutePath() + "\ndb.server=ORACLE\njdbc.driver=org.h2.Driver\njdbc.url=" + m_sUrl
        + "\njdbc.user=sa\njdbc.password=\njdbc.codec=\ntest.mail.no=2\nmts.info=MAS1/127.0.0.1/" + (m_iPort + 1) + "/100"
        + "\nrealtime.port=" + (m_iPort + 2) + "\nem.realtime.resend.port=" + (m_iPort + 3) + "\nec.realtime.resend.port=" + (m_iPort + 4)
        + "\nemarketing.scheduler=off\necare.scheduler=off\nuse.test.scheduler=off\n";
  }

  /** starts the TMS and MTS stand-ins and LtsStart with the local config; waits for the start to end */
  public String start(String _sLocalConfig) throws Exception {
    if (!new File(m_fRoot, "tms/lts1.conf").exists()) write("tms/lts1.conf", config());
    write("lts.conf", _sLocalConfig);
    m_pTms = java("tms", "com.ralbefen.tm.TmsStandIn", String.valueOf(m_iPort), new File(m_fRoot, "tms").getPath(), "MAS1=1");
    java("mts", "com.ralbefen.mts.MtsStandIn", String.valueOf(m_iPort + 1), new File(m_fRoot, "mts").getPath());
    waitFor("tms", "listening");
    waitFor("mts", "listening");
    return startLts("127.0.0.1", String.valueOf(m_iPort), "lts1");
  }

  /** starts LtsStart only; returns what it printed once it started or ended */
  public String startLts(String _sEip, String _sEport, String _sSid) throws Exception {
    List<String> opts = new ArrayList<String>();
    if (_sEip != null) opts.add("-Deip=" + _sEip);
    if (_sEport != null) opts.add("-Deport=" + _sEport);
    if (_sSid != null) opts.add("-Dsid=" + _sSid);
    opts.add("com.ralbefen.lts.LtsStart");
    opts.add(new File(m_fRoot, "lts.conf").getPath());
    m_pLts = java("lts", opts.toArray(new String[0]));
    long lEnd = System.currentTimeMillis() + 30000;
    while (m_pLts.isAlive() && !out("lts").contains("* lts started successfully") && System.currentTimeMillis() < lEnd) {
      Thread.sleep(200);
    }
    return out("lts");
  }

  /** kills LtsStart, as a crash would */
  public void killLts() throws Exception {
    m_pLts.destroyForcibly().waitFor();
  }

  public int ltsExitCode() throws Exception {
    m_pLts.waitFor();
    return m_pLts.exitValue();
  }

  /** types a command at the TMS stand-in */
  public void tms(String _sCommand) throws IOException {
    OutputStream os = m_pTms.getOutputStream();
    os.write((_sCommand + "\n").getBytes(StandardCharsets.UTF_8));
    os.flush();
  }

  /** what a process printed so far */
  public String out(String _sName) throws IOException {
    File f = new File(m_fRoot, _sName + ".out");
    return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
  }

  /** waits until the text shows in what the process printed; returns all of it */
  public String waitFor(String _sName, String _sText) throws Exception {
    long lEnd = System.currentTimeMillis() + 90000;
    while (!out(_sName).contains(_sText)) {
      if (System.currentTimeMillis() > lEnd) {
        throw new AssertionError("no '" + _sText + "' from " + _sName + ":\n" + out(_sName));
      }
      Thread.sleep(200);
    }
    return out(_sName);
  }

  /** the jobs the MTS stand-in kept, one text each */
  public List<String> mtsJobs() throws IOException {
    List<String> l = new ArrayList<String>();
    File[] fa = new File(m_fRoot, "mts").listFiles();
    if (fa != null) {
      Arrays.sort(fa);
      for (File f : fa) {
        if (f.getName().endsWith(".job")) {
          l.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
      }
    }
    return l;
  }

  /** waits for the n-th job at the MTS stand-in */
  public String waitForJob(int _iNo) throws Exception {
    long lEnd = System.currentTimeMillis() + 90000;
    while (mtsJobs().size() < _iNo || !mtsJobs().get(_iNo - 1).endsWith("[END]\n")) { // the stand-in writes the file after making it
      if (System.currentTimeMillis() > lEnd) {
        throw new AssertionError("no job " + _iNo + " at the MTS; LTS printed:\n" + out("lts"));
      }
      Thread.sleep(300);
    }
    return mtsJobs().get(_iNo - 1);
  }

  /** the first job the MTS stand-in kept for the number that holds the text, once written whole; waits up to 150 s */
  public String jobOf(int _iNo, String _sText) throws Exception {
    long lEnd = System.currentTimeMillis() + 150000;
    while (true) {
      for (String s : mtsJobs()) {
        if (s.contains("TID:" + String.format("%015d", _iNo)) && s.contains(_sText) && s.endsWith("[END]\n")) return s;
      }
      if (System.currentTimeMillis() > lEnd) throw new AssertionError("no job " + _iNo + " with '" + _sText + "'; LTS printed:\n" + out("lts"));
      Thread.sleep(300);
    }
  }

  /** the one job the MTS stand-in kept for the number so far, or null; fails when it kept two */
  public String onlyJobOf(int _iNo) throws IOException {
    String sJob = null;
    for (String s : mtsJobs()) {
      if (s.contains("TID:" + String.format("%015d", _iNo))) {
        if (sJob != null) throw new AssertionError("two jobs for " + _iNo);
        sJob = s;
      }
    }
    return sJob;
  }

  /** "KEY:REJCD" of every list line of the job */
  public static String rejcd(String _sJob) {
    StringBuilder sb = new StringBuilder();
    Matcher m = Pattern.compile("(?m)^\\d+\t(\\d{3})\t([^\t]+)\t").matcher(_sJob);
    while (m.find()) {
      sb.append(sb.length() > 0 ? " " : "").append(m.group(2)).append(':').append(m.group(1));
    }
    return sb.toString();
  }

  /** the clock minute of the next scheduler tick at least _iSecs seconds from now */
  public static long nextTick(int _iSecs) {
    long lTick = (System.currentTimeMillis() / 60000 + 1) * 60000;
    return lTick - System.currentTimeMillis() < _iSecs * 1000L ? lTick + 60000 : lTick;
  }

  /** the time in the format, in LTS time (GMT+9) */
  public static String kst(long _lTime, String _sFormat) {
    SimpleDateFormat sdf = new SimpleDateFormat(_sFormat);
    sdf.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
    return sdf.format(new Date(_lTime));
  }

  public void write(String _sFile, String _sText) throws IOException {
    File f = new File(m_fRoot, _sFile);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), _sText.getBytes(StandardCharsets.UTF_8));
  }

  private Process java(String _sName, String... _saArgs) throws IOException {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("-cp");
    cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
    cmd.addAll(Arrays.asList(_saArgs));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    pb.redirectOutput(new File(m_fRoot, _sName + ".out"));
    Process p = pb.start();
    m_lProcs.add(p);
    return p;
  }

  public void close() {
    for (Process p : m_lProcs) {
      p.destroyForcibly();
    }
  }
}
