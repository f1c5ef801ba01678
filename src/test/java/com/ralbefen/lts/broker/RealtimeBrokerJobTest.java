package com.ralbefen.lts.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assume;
import org.junit.Test;

import com.ralbefen.lts.LtsRun;
import com.ralbefen.lts.client.TcpipClient;

/** Realtime requests: listener, broker, JobManager and JobWorker as LtsStart joins them, to the MTS stand-in. */
public class RealtimeBrokerJobTest {

  /** the TID of the last job JobManager took */
  private static String tid(LtsRun _run) throws Exception {
    // The loop keeps overwriting, so the last 31-digit TID printed is the one returned.
    Matcher m = Pattern.compile("getTid\\(\\) : (\\d{31})").matcher(_run.out("lts"));
    String sTid = null;
    while (m.find()) {
      sTid = m.group(1);
    }
    return sTid;
  }

  /** an IPv4 address of this host other than loopback; the test is skipped without one */
  private static String ownAddress() throws Exception {
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress a : Collections.list(ni.getInetAddresses())) {
        if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
      }
    }
    // Marks the test as skipped instead of failed when the host has only loopback addresses.
    Assume.assumeTrue("no address but loopback", false);
    return null;
  }

  @Test
  public void aRequestWithArgsDataAndAFileGoesToTheMts() throws Exception {
    // Base port 20100 puts the realtime listener on 20102.
    try (LtsRun run = new LtsRun(20100)) {
      run.sampleData();
      run.start("realtime.listener=on\n");
      TcpipClient tc = new TcpipClient();
      assertTrue(tc.open("127.0.0.1", 20102).startsWith("220"));
      assertEquals("250", tc.setAID("100"));
      assertEquals("250", tc.setArg("ORDER_NO", "A-1:2"));
      assertEquals("250", tc.setEncodingTransFile("invoice.txt", "total 100".getBytes()));
      assertEquals("250", tc.commit());
      tc.quit();
      String sJob = run.waitForJob(1);
      assertTrue(sJob, sJob.contains("TYPE:RREALTIMEecIM"));
      assertTrue(sJob, sJob.contains("ORDER_NO:A-1:2"));
      // Segment 10 yields three users, K001 to K003, each written as a list line with code 701.
      assertTrue(sJob, sJob.contains("1\t701\tK001\tkim@example.com\tKim\n2\t701\tK002"));
      assertTrue(sJob, sJob.contains("3\t701\tK003\tpark@example.com\tPark"));
      assertTrue(sJob, sJob.contains("[HANDLER] 1 lines\nmail.subject"));
      assertTrue(sJob, sJob.contains("[TEMPLATE] 1 lines\nDear $NAME"));
      // TARGET_CNT matches the three users the segment returned.
      assertEquals("3", run.query("SELECT TARGET_CNT FROM NVECARESENDRESULT WHERE ECARE_NO = 100"));
      assertTrue(run.waitFor("lts", "mas send succeeded").contains("invoice.txt"));
      assertEquals("total 100", new String(java.nio.file.Files.readAllBytes(
          new java.io.File(run.m_fRoot, "mts/000000000000100/files/invoice.txt").toPath())));
      assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(run.m_fRoot, "log/lts/job.log").toPath()))
          .contains("SUCCESS"));
    }
  }

  @Test
  public void theSameRequestThroughMinaWithADataBlock() throws Exception {
    try (LtsRun run = new LtsRun(20110)) {
      run.sampleData();
      run.start("realtime.listener=on\nuse.mina.nio=on\n");
      // The data block is sent as one element, so all its lines and the closing "." go out before
      // the single reply to it is read.
      assertEquals("220 LTS NIO realtime service ready|250|250|250|250|221",
          LtsRun.request(20112, "AID:100", "_COUPON\r\nLine one\r\nline two\r\n.", "ORDER_NO:B-7", "COMMIT", "QUIT"));
      String sJob = run.waitForJob(1);
      assertTrue(sJob, sJob.contains("[DATA _COUPON] 2 lines\nLine one\nline two"));
      assertTrue(sJob, sJob.contains("3\t701\tK003\tpark@example.com\tPark"));
      // a file that can't be made is refused, and the next lines are requests again; the status only from this host
      new java.io.File(run.m_fRoot, "spool/fileattach/ecare/000000000000100/busy").mkdirs();
      assertEquals("220 LTS NIO realtime service ready|250|500|250|221", LtsRun.request(20112, "AID:100", "FILE:busy", "ORDER_NO:1", "QUIT"));
      // From a non-loopback address the status line is treated as an ordinary request and gets
      // 500.
      assertEquals("220 LTS NIO realtime service ready|500|221", LtsRun.request(ownAddress(), 20112, "what's going on", "QUIT"));
    }
  }

  @Test
  public void errorRepliesAndAFailedJob() throws Exception {
    try (LtsRun run = new LtsRun(20120)) {
      run.sampleData();
      run.sql("INSERT INTO NVSEGMENT (SEGMENT_NO, DBINFO_SEQ, SQLHEAD) VALUES (11, 1, 'SELECT USER_KEY FROM TGT_USER')",
          "INSERT INTO NVECAREMSG (ECARE_NO, SEGMENT_NO, ECARE_NM, USER_ID, CHANNEL_TYPE, ECARE_STS) VALUES (101, 11, 'no key field', 'admin', 'M', 'R')",
          "INSERT INTO NVECMSGHANDLER (ECARE_NO, APPSOURCE) VALUES (101, 'x')");
      run.start("realtime.listener=on\n");
      // COMMIT with no job gives 554, a non-numeric AID gives 500, and the argument then has no
      // job to attach to, so it also gets 500.
      assertEquals("220 LTS realtime service ready|554|500|500|221", LtsRun.request(20122, "COMMIT", "AID:x1", "ORDER_NO:1", "QUIT"));
      // Ecare 101 is accepted at COMMIT; its segment lacks a key field, so it fails later in the
      // worker and is logged as FAIL.
      assertEquals("220 LTS realtime service ready|250|250|221", LtsRun.request(20122, "AID:101", "COMMIT", "QUIT"));
      // a file that can't be made is refused, and the next lines are requests again
      new java.io.File(run.m_fRoot, "spool/fileattach/ecare/000000000000100/busy").mkdirs();
      assertEquals("220 LTS realtime service ready|250|500|250|221", LtsRun.request(20122, "AID:100", "FILE:busy", "ORDER_NO:1", "QUIT"));
      run.waitFor("lts", "key field not specified");
      assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(run.m_fRoot, "log/lts/job.log").toPath()))
          .contains("FAIL"));
      // Neither the failed job nor the uncommitted one reaches the MTS.
      assertEquals(0, run.mtsJobs().size());
    }
  }

  @Test
  public void statusDumpAndRejectReset() throws Exception {
    try (LtsRun run = new LtsRun(20130)) {
      run.start("realtime.listener=on\nuse.reject.manager=on\n");
      try (Socket s = new Socket("127.0.0.1", 20132)) {
        BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
        PrintWriter pw = new PrintWriter(s.getOutputStream(), true);
        br.readLine();
        // Both lines are sent together; the dump lines come first and are read until the reply to
        // RESET REJECT, which starts with "REJECT".
        pw.print("what's going on\r\nRESET REJECT\r\n");
        pw.flush();
        StringBuilder sb = new StringBuilder();
        for (String sLine = br.readLine(); !sLine.startsWith("REJECT"); sLine = br.readLine()) {
          sb.append(sLine).append('\n');
        }
        assertTrue(sb.toString(), sb.toString().contains("server start time : "));
        assertTrue(sb.toString(), sb.toString().contains("realtime accept threads : "));
      }
      assertTrue(run.out("lts"), run.out("lts").contains("Reject Reset End"));
      // from another address the line is no command
      assertEquals("220 LTS realtime service ready|500|221", LtsRun.request(ownAddress(), 20132, "what's going on", "QUIT"));
    }
  }

  @Test
  public void aQueuedJobComesBackAfterARestartThroughRecover() throws Exception {
    try (LtsRun run = new LtsRun(20140)) {
      run.sampleData();
      // Maps SLEEP_MS to Thread.sleep so that the segment query stalls for 4 s and the job is
      // still in the worker when LTS is killed.
      run.sql("CREATE ALIAS SLEEP_MS FOR \"java.lang.Thread.sleep\"",
          "UPDATE NVSEGMENT SET SQLBODY = 'WHERE SLEEP_MS(4000) IS NULL' WHERE SEGMENT_NO = 10");
      run.start("realtime.listener=on\nrecover.realtime.job=on\ntrace=on\n");
      assertEquals("220 LTS realtime service ready|250|250|250|221", LtsRun.request(20142, "AID:100", "ORDER_NO:C-3", "COMMIT", "QUIT"));
      run.waitFor("lts", "processInterrupt check_1");
      // The TID has to be read from the output before the kill, since the restart writes a new
      // output.
      String sTid = tid(run);
      run.killLts();
      // Clears the sleep so that the recovered job finishes quickly.
      run.sql("UPDATE NVSEGMENT SET SQLBODY = 'WHERE 1 = 1' WHERE SEGMENT_NO = 10");
      run.startLts("127.0.0.1", "20140", "lts1");
      assertEquals("220 LTS realtime service ready|250|221", LtsRun.request(20142, "RECOVER" + sTid, "QUIT"));
      String sJob = run.waitForJob(1);
      // The recovered job keeps its original TID and the argument it was given before the crash.
      assertTrue(sJob, sJob.startsWith("# MTS") && sJob.contains("TID:" + sTid));
      assertTrue(sJob, sJob.contains("ORDER_NO:C-3"));
      assertTrue(sJob, sJob.contains("3\t701\tK003"));
    }
  }
}
