/*
 * Starts one shared LTS run as site KEB with two campaigns and an ecare due, and waits for their
 * three jobs before any test. The first test checks the campaign jobs for their service type line,
 * and checks that the common ecare job lacks it. The second test opens the resend service socket,
 * sends a resend for sample ecare 100, and waits for a fourth job. Both tests read the same static
 * run, which stop() closes.
 */
package com.ralbefen.lts.schedule.keb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.lts.LtsRun;

/**
 * Site KEB (site.name in capitals, read without case by LtsStart, JobManager and MtsConnector): keb/EMarketingScheduler and the
 * common ECareScheduler under the keb ScheduleTimer, keb/JobWorker, the _KEB_SERVICE_TYPE line, and a resend through
 * keb/EMResendWorker (one LTS run, one tick, LTS time GMT+9).
 */
public class KebTest {

  private static final String LIST = "SEQ\tREJCD\tUSER_KEY\tEMAIL\tUSER_NM\n1\t701\tK001\tkim@example.com\tKim\n2\t701\tK002\tlee@example.com\tLee\n"
      + "3\t701\tK003\tpark@example.com\tPark\n[HANDLER]";

  private static LtsRun run = null;

  /**
   * Like the other sites' campaign helper, but this one also fills KEB_SERVICE_TYPE, which the job
   * must echo as its _KEB_SERVICE_TYPE line.
   */
  private static String campaign(int _iNo, String _sUser, String _sMode, String _sStart, String _sServiceType) {
    return "INSERT INTO NVCAMPAIGN (CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, USER_ID, SENDING_MODE, CAMPAIGN_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER,"
        + " SENDER_NM, SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, CAMPAIGN_STS, SENDSTART_DT, SENDSTART_TM, KEB_SERVICE_TYPE)"
        + " VALUES (" + _iNo + ", 10, 'keb " + _iNo + "', '" + _sUser + "', '" + _sMode + "', 'I', 'M', 'b@x.com', 'KEB', 'keb@x.com', '02', 'cust', 1,"
        + " 'E', 'R', '" + _sStart.substring(0, 8) + "', '" + _sStart.substring(8) + "00', '" + _sServiceType + "')";
  }

  @BeforeClass
  public static void tick() throws Exception {
    long lTick = LtsRun.nextTick(15);
    // sT is the tick and sLater is one hour later, both as yyyyMMddHHmm in LTS time.
    String sT = LtsRun.kst(lTick, "yyyyMMddHHmm"), sLater = LtsRun.kst(lTick + 3600000, "yyyyMMddHHmm");
    run = new LtsRun(26100);
    run.sampleData();
    run.sql(
        // 500 due at the tick, 501 a test send (due in an hour once real), 600 an ecare once at the tick
        campaign(500, "admin", "R", sT, "ebasic"), campaign(501, "tester", "T", sLater, "ecard"),
        "INSERT INTO NVAPPLICATION (CAMPAIGN_NO, APPSOURCE, TYPE) SELECT CAMPAIGN_NO, 'mail.subject = \"keb ' || CAMPAIGN_NO || '\"', 'G' FROM NVCAMPAIGN",
        "INSERT INTO NVTEMPLATE (CAMPAIGN_NO, SEG, TEMPLATE) SELECT CAMPAIGN_NO, NULL, 'Dear $NAME' FROM NVCAMPAIGN",
        "INSERT INTO NVTESTUSER (USER_ID, TESTRECEIVER_EMAIL) VALUES ('tester', 't1@test.com')",
        "INSERT INTO NVECAREMSG (ECARE_NO, SEGMENT_NO, ECARE_NM, USER_ID, SENDING_MODE, ECARE_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM,"
            + " SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, ECARE_STS, ECMSCHEDULE_NO) VALUES (600, 10, 'keb ecare', 'admin', 'R',"
            + " 'I', 'M', 'b@x.com', 'KEB', 'keb@x.com', '02', 'cust', 1, 'E', 'R', 1)",
        "INSERT INTO NVECMSCHEDULE (ECMSCHEDULE_NO, CYCLE_CD, SENDSTART_DT, SENDEND_DT, INVOKE_TM) VALUES (1, '4', '" + sT.substring(0, 8) + "', '"
            + sT.substring(0, 8) + "', '" + sT.substring(8) + "00')",
        "INSERT INTO NVCYCLEITEM VALUES (1, 'FULLDAY', 'Y')",
        "INSERT INTO NVECMSGHANDLER (ECARE_NO, APPSOURCE, TYPE) VALUES (600, 'mail.subject = \"ecare 600\"', 'G')",
        "INSERT INTO NVECARETEMPLATE (ECARE_NO, SEG, TEMPLATE) VALUES (600, NULL, 'Dear $NAME')");
    // use.realtime.resend turns on the resend service used by
    // aResendGoesThroughTheKebResendWorker.
    run.start("site.name=KEB\nuse.realtime.resend=on\nemarketing.scheduler=on\necare.scheduler=on\n");
    // Three jobs: campaign 500, test send 501 and ecare 600.
    run.waitForJob(3);
  }

  @AfterClass
  public static void stop() {
    if (run != null) run.close();
  }

  @Test
  public void campaignsAndEcaresDueAtTheTickGoThroughTheKebWorkerWithTheKebServiceType() throws Exception {
    String sJob = run.onlyJobOf(500);
    assertNotNull(run.out("lts"), sJob);
    assertTrue(sJob, sJob.contains("TYPE:RSCHEDULEemIM\n") && sJob.contains("_KEB_SERVICE_TYPE:ebasic\n") && sJob.contains(LIST));
    assertTrue(sJob, sJob.contains("mail.subject = \"keb 500\""));
    // Campaign 500 keeps sending mode R, and its status moves to W.
    assertEquals("RW", run.query("SELECT SENDING_MODE || CAMPAIGN_STS FROM NVCAMPAIGN WHERE CAMPAIGN_NO = 500"));
    assertEquals("XW", run.query("SELECT RESULT_STS FROM NVSENDRESULT WHERE CAMPAIGN_NO = 500"));
    // the test send goes to the test user and turns the campaign real
    sJob = run.onlyJobOf(501);
    assertNotNull(sJob);
    assertTrue(sJob, sJob.contains("TYPE:TSCHEDULEemIM\n") && sJob.contains("_KEB_SERVICE_TYPE:ecard\n"));
    // Each test row carries the test user's email, and only two rows come before [HANDLER].
    assertTrue(sJob, sJob.contains("1\t701\tK001\tt1@test.com\tKim\n2\t701\tK002\tt1@test.com\tLee\n[HANDLER]"));
    // Test send 501 ends with both sending mode and status at R.
    assertEquals("RR", run.query("SELECT SENDING_MODE || CAMPAIGN_STS FROM NVCAMPAIGN WHERE CAMPAIGN_NO = 501"));
    // the common ecare scheduler's job, on the keb worker: no service type line (EM only)
    sJob = run.onlyJobOf(600);
    assertNotNull(sJob);
    assertTrue(sJob, sJob.contains("TYPE:RSCHEDULEecIM\n") && sJob.contains(LIST) && !sJob.contains("_KEB_SERVICE_TYPE"));
    assertEquals("XW", run.query("SELECT RESULT_STS FROM NVECARESENDRESULT WHERE ECARE_NO = 600"));
    // keb/JobWorker writes this line, the common JobWorker does not
    assertTrue(run.out("lts").contains("JobWorker - * RejectList Make Start"));
  }

  @Test
  public void aResendGoesThroughTheKebResendWorker() throws Exception {
    // Port 26103 is the resend service of this run.
    try (Socket s = new Socket("127.0.0.1", 26103)) {
      BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
      PrintWriter pw = new PrintWriter(s.getOutputStream(), true);
      // The service's greeting line is read before any command is sent.
      StringBuilder sb = new StringBuilder(br.readLine());
      for (String sLine : new String[] { "AID:100", "RESEND_ID:K002", "RESEND_KEY:new@example.com", "COMMIT", "QUIT" }) {
        // print with an explicit "\r\n" sends CRLF. println would use the platform's line
        // separator instead.
        pw.print(sLine + "\r\n");
        pw.flush();
        // Exactly one reply line is read per command, which gives four 250 replies and a final 221
        // for QUIT.
        sb.append('|').append(br.readLine());
      }
      assertEquals("220 LTS single resend service ready|250|250|250|250|221", sb.toString());
    }
    // One job more than the three from the setup, namely this resend.
    run.waitForJob(4);
    // AID 100 is the sample ecare that sampleData provides.
    String sJob = run.onlyJobOf(100);
    assertTrue(sJob, sJob.contains("TYPE:RREALTIMEecIM\n") && sJob.contains("RESEND_ID:K002\n") && sJob.contains("_RESEND_YN:Y\n"));
    // keb/EMResendWorker narrows the target query for EM resends only: this ecare resend goes to the whole segment
    assertTrue(sJob, sJob.contains(LIST + " 1 lines\nmail.subject = \"Welcome $NAME\""));
    assertTrue(run.out("lts").contains("EMResendWorker -  - target query"));
    // The resend also writes an XW send result for ecare 100.
    assertEquals("XW", run.query("SELECT RESULT_STS FROM NVECARESENDRESULT WHERE ECARE_NO = 100"));
  }
}
