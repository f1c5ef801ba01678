package com.ralbefen.lts.schedule.icc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.lts.LtsRun;
import com.ralbefen.lts.client.TcpipClient;

/**
 * The icc package (sample/sites/icc.conf): the icc EMarketingScheduler on the XV* tables as the ScheduleTimer ticks it, and the
 * icc JobWorker that runs every job, to the MTS stand-in (one LTS run, one tick, LTS time GMT+9).
 */
public class IccTest {

  /**
   * "4 lines" counts the header line and the three rows.
   */
  private static final String LIST = "[LIST] 4 lines\nSEQ\tREJCD\tUSER_KEY\tEMAIL\tUSER_NM\n1\t701\tK001\tkim@example.com\tKim\n"
      + "2\t701\tK002\tlee@example.com\tLee\n3\t701\tK003\tpark@example.com\tPark\n";

  private static LtsRun run = null;

  /**
   * XVCAMPAIGN takes ID_DOMAIN where NVCAMPAIGN has USER_ID. HANDLER_TYPE H1 ties the campaign to
   * the XVAPPLICATION row that has CAMPAIGN_NO NULL.
   */
  private static String campaign(int _iNo, String _sIdDomain, String _sMode, String _sStart) {
    return "INSERT INTO XVCAMPAIGN (CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, ID_DOMAIN, SENDING_MODE, CAMPAIGN_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER,"
        + " SENDER_NM, SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, CAMPAIGN_STS, SENDSTART_DT, SENDSTART_TM, TRACEEND_DT,"
        + " TRACEEND_TM, HANDLER_TYPE) VALUES (" + _iNo + ", 20, 'icc " + _iNo + "', '" + _sIdDomain + "', '" + _sMode + "', 'I', 'M', 'b@x.com',"
        + " 'Shop', 'shop@x.com', '02', 'cust', 1, 'E', 'R', '" + _sStart.substring(0, 8) + "', '" + _sStart.substring(8) + "00', '20991231', '235900', 'H1')";
  }

  @BeforeClass
  public static void tick() throws Exception {
    run = new LtsRun(27100);
    run.sampleData();
    run.sql(
        // 300 due at the tick, 301 a test send (due whenever its SENDING_MODE is T); the handler is chosen by HANDLER_TYPE
        campaign(300, "admin", "R", LtsRun.kst(LtsRun.nextTick(15), "yyyyMMddHHmm")), campaign(301, "tester", "T", "209901010000"),
        "INSERT INTO XVAPPLICATION (CAMPAIGN_NO, HANDLER_TYPE, APPSOURCE) VALUES (NULL, 'H1', 'mail.subject = \"icc\"')",
        "INSERT INTO XVTEMPLATE (CAMPAIGN_NO, SEG, TEMPLATE) VALUES (300, NULL, 'Dear $NAME'), (301, NULL, 'Test $NAME')",
        "INSERT INTO NVTESTUSER (USER_ID, TESTRECEIVER_EMAIL) VALUES ('tester', 't1@test.com')",
        // the segments of the icc worker, for the campaigns (20) and for ecare 100 (10)
        "INSERT INTO XVSEGMENT (SEGMENT_NO, DBINFO_SEQ, SQLHEAD, SQLBODY, SQLTAIL) SELECT S, DBINFO_SEQ, SQLHEAD, SQLBODY, SQLTAIL FROM NVSEGMENT,"
            + " (SELECT 10 S FROM DUAL UNION SELECT 20 FROM DUAL) WHERE SEGMENT_NO = 10",
        "INSERT INTO XVSEMANTIC (SEGMENT_NO, FIELD_KEY, FIELD_SEQ) SELECT S, FIELD_KEY, FIELD_SEQ FROM NVSEMANTIC,"
            + " (SELECT 10 S FROM DUAL UNION SELECT 20 FROM DUAL) WHERE SEGMENT_NO = 10");
    // The file is read by a path relative to the working directory, so the tests must run from the
    // project root.
    run.start(new String(Files.readAllBytes(Paths.get("sample/sites/icc.conf"))));
  }

  @AfterClass
  public static void stop() {
    if (run != null) run.close();
  }

  @Test
  public void aRealtimeEcareRunsTheSegmentOfXvsegment() throws Exception {
    TcpipClient tc = new TcpipClient();
    // Port 27102 is two above the number the run was built with. The greeting starts with 220, and
    // each accepted command answers 250.
    assertTrue(tc.open("127.0.0.1", 27102).startsWith("220"));
    assertEquals("250", tc.setAID("100"));
    assertEquals("250", tc.setArg("ORDER_NO", "I-1"));
    assertEquals("250", tc.commit());
    tc.quit();
    String sJob = run.jobOf(100, "");
    assertNotNull(run.out("lts"), sJob);
    assertTrue(sJob, sJob.contains("TYPE:RREALTIMEecIM\n") && sJob.contains("ORDER_NO:I-1\n"));
    // The handler and template of ecare 100 come from the sample data; this class inserts neither.
    assertTrue(sJob, sJob.contains(LIST + "[HANDLER] 1 lines\nmail.subject = \"Welcome $NAME\"\n[TEMPLATE] 1 lines\nDear $NAME, welcome.\n"));
  }

  @Test
  public void aDueCampaignAndATestSendOfXvcampaignGoToTheMts() throws Exception {
    String sJob = run.jobOf(300, "");
    assertNotNull(run.out("lts"), sJob);
    // _END_DATE is campaign 300's TRACEEND_DT followed by TRACEEND_TM.
    assertTrue(sJob, sJob.contains("TYPE:RSCHEDULEemIM\nPRODUCT_TYPE:ICC\n") && sJob.contains("_END_DATE:20991231235900\n"));
    assertTrue(sJob, sJob.contains(LIST + "[HANDLER] 1 lines\nmail.subject = \"icc\"\n[TEMPLATE] 1 lines\nDear $NAME\n"));
    assertEquals("RW", run.query("SELECT SENDING_MODE || CAMPAIGN_STS FROM XVCAMPAIGN WHERE CAMPAIGN_NO = 300"));
    // Exactly one send result, with status XW.
    assertEquals("1 XW", run.query("SELECT COUNT(*) || ' ' || MAX(RESULT_STS) FROM XVSENDRESULT WHERE CAMPAIGN_NO = 300"));
    // the test send: test.mail.no (2) rows of the segment to the test user, then the campaign turns real
    sJob = run.jobOf(301, "");
    assertNotNull(sJob);
    // "3 lines" is the header and two rows, both to the one test user.
    assertTrue(sJob, sJob.contains("TYPE:TSCHEDULEemIM\n") && sJob.contains("[LIST] 3 lines\nSEQ\tREJCD\tUSER_KEY\tEMAIL\tUSER_NM\n"
        + "1\t701\tK001\tt1@test.com\tKim\n2\t701\tK002\tt1@test.com\tLee\n[HANDLER]"));
    assertEquals("RR", run.query("SELECT SENDING_MODE || CAMPAIGN_STS FROM XVCAMPAIGN WHERE CAMPAIGN_NO = 301"));
    // The test send writes no send result.
    assertEquals("0", run.query("SELECT COUNT(*) FROM XVSENDRESULT WHERE CAMPAIGN_NO = 301"));
  }
}
