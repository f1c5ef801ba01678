package com.ralbefen.lts.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.lts.LtsRun;

/**
 * The campaign scheduler as the ScheduleTimer ticks it (one LTS run, one tick, LTS time GMT+9): campaign sends, test sends,
 * divided campaigns and relation resends go through JobManager and their worker to the MTS stand-in; what is not due does not.
 */
public class EMarketingSchedulerTest {

  /**
   * These are recipient lines as list() leaves them, with the SEQ and the 701 code stripped.
   */
  private static final String KIM = "\tK001\tkim@example.com\tKim\n", LEE = "\tK002\tlee@example.com\tLee\n", PARK = "\tK003\tpark@example.com\tPark\n";

  private static LtsRun run = null;

  /** a campaign of segment 10 (TGT_USER: K001 Kim, K002 Lee, K003 Park) starting at yyyyMMddHHmm */
  private static String campaign(int _iNo, String _sUser, String _sMode, String _sRelation, String _sDivide, String _sStart, int _iDivideSeq,
      String _sDivideSts) {
    // _sRelation, _sDivide and _sDivideSts go into the SQL unchanged, so pass "NULL" or a quoted
    // literal such as "'Y'". Every campaign gets DIVIDE_CNT 2 and DIVIDE_INTERVAL 1.
    return "INSERT INTO NVCAMPAIGN (CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, USER_ID, SENDING_MODE, CAMPAIGN_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER,"
        + " SENDER_NM, SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, RELATION_TYPE, DIVIDE_SEND, CAMPAIGN_STS, SENDSTART_DT,"
        + " SENDSTART_TM, DIVIDE_CNT, DIVIDE_SEND_SEQ, DIVIDE_INTERVAL, DIVIDE_JOB_STS) VALUES (" + _iNo + ", 10, 'camp " + _iNo + "', '" + _sUser
        + "', '" + _sMode + "', 'I', 'M', 'b@x.com', 'Shop', 'shop@x.com', '02', 'cust', 1, 'E', " + _sRelation + ", " + _sDivide + ", 'R', '"
        + _sStart.substring(0, 8) + "', '" + _sStart.substring(8) + "00', 2, " + _iDivideSeq + ", 1, " + _sDivideSts + ")";
  }

  @BeforeClass
  public static void tick() throws Exception {
    long lTick = LtsRun.nextTick(15);
    // sT1 and sT2 lie one and two minutes before the tick, and sLater lies an hour after it.
    String sT = LtsRun.kst(lTick, "yyyyMMddHHmm"), sT1 = LtsRun.kst(lTick - 60000, "yyyyMMddHHmm");
    String sT2 = LtsRun.kst(lTick - 120000, "yyyyMMddHHmm"), sLater = LtsRun.kst(lTick + 3600000, "yyyyMMddHHmm");
    run = new LtsRun(21100);
    run.sampleData();
    run.sql(
        // 200 due, 201 test send, 202 test send without handler, 203 due in an hour, 210 due but already sent (XE)
        campaign(200, "admin", "R", "NULL", "NULL", sT, 0, "NULL"), campaign(201, "tester", "T", "NULL", "NULL", sT, 0, "NULL"),
        campaign(202, "tester", "T", "NULL", "NULL", sT, 0, "NULL"), campaign(203, "admin", "R", "NULL", "NULL", sLater, 0, "NULL"),
        campaign(210, "admin", "R", "NULL", "NULL", sT, 0, "NULL"),
        "INSERT INTO NVSENDRESULT (CAMPAIGN_NO, RESULT_SEQ, RESULT_STS, START_DT, START_TM, SEND_CNT, SUCCESS_CNT) VALUES (210, 1, 'XE', '20000101', '000000', 3, 3)",
        // divided by 2 every minute: 204 starts now, 212 started a minute ago (first chunk sent), 211 two minutes ago (ended), 207 test send
        campaign(204, "admin", "R", "NULL", "'Y'", sT, 0, "NULL"), campaign(212, "admin", "R", "NULL", "'Y'", sT1, 1, "'LW'"),
        campaign(211, "admin", "R", "NULL", "'Y'", sT2, 2, "'LE'"), campaign(207, "tester", "T", "NULL", "'Y'", sT, 0, "NULL"),
        // relation resend to the keys of NVSEGMENT.SQLFILTER
        campaign(205, "admin", "R", "'R'", "NULL", sT, 0, "NULL"),
        "UPDATE NVSEGMENT SET SQLFILTER = 'SELECT USER_KEY FROM TGT_USER WHERE USER_KEY IN (''K002'', ''K003'')' WHERE SEGMENT_NO = 10",
        "INSERT INTO NVAPPLICATION (CAMPAIGN_NO, APPSOURCE, TYPE) SELECT CAMPAIGN_NO, 'mail.subject = \"camp ' || CAMPAIGN_NO || '\"', 'G' FROM NVCAMPAIGN WHERE CAMPAIGN_NO <> 202",
        "INSERT INTO NVTEMPLATE (CAMPAIGN_NO, SEG, TEMPLATE) SELECT CAMPAIGN_NO, NULL, 'Dear $NAME' FROM NVCAMPAIGN",
        "INSERT INTO NVTESTUSER (USER_ID, TESTRECEIVER_EMAIL) VALUES ('tester', 't1@test.com'), ('tester', 't2@test.com')");
    // the campaigns' own reject flag (RECV_REJECT) on: every path, the divided one too, reads it
    run.start("emarketing.scheduler=on\ndivide.send.mode=on\nuse.resend.em=on\nuse.reject.fromdb.table=on\n");
    // Six jobs are due: 200, 201, 204, 212, 207 and 205. Campaigns 202, 203, 210 and 211 must send
    // nothing.
    run.waitForJob(6);
    run.waitFor("lts", "[EM resend & multi Scheduler]");
    // The status and result assertions read the database only after this pause.
    Thread.sleep(3000);
  }

  @AfterClass
  public static void stop() {
    if (run != null) run.close();
  }

  /** the list lines of the job after the header, without their SEQ */
  private static String list(String _sJob) {
    String s = _sJob.substring(_sJob.indexOf("[LIST]"), _sJob.indexOf("[HANDLER]"));
    // Drops the header and the leading "<seq>\t701" of each row. A row with any other reject code
    // keeps its prefix and fails the comparison.
    return s.substring(s.indexOf("SEQ\tREJCD")).replaceAll("(?m)^SEQ.*\n", "").replaceAll("(?m)^\\d+\t701", "");
  }

  private static String sts(int _iNo) throws Exception {
    // Gives mode, status, divide status (or '-') and divide sequence. For example, "RRLW1" is mode
    // R, status R, LW, chunk 1.
    return run.query("SELECT SENDING_MODE || CAMPAIGN_STS || NVL(DIVIDE_JOB_STS, '-') || DIVIDE_SEND_SEQ FROM NVCAMPAIGN WHERE CAMPAIGN_NO = " + _iNo);
  }

  private static String results(int _iNo) throws Exception {
    // Gives the row count, the highest status and the highest TARGET_CNT. "0 - -1" means there is
    // no NVSENDRESULT row.
    return run.query("SELECT COUNT(*) || ' ' || NVL(MAX(RESULT_STS), '-') || ' ' || NVL(MAX(TARGET_CNT), -1) FROM NVSENDRESULT WHERE CAMPAIGN_NO = " + _iNo);
  }

  @Test
  public void aDueCampaignIsSentOnceToItsRecipients() throws Exception {
    String sJob = run.onlyJobOf(200);
    assertNotNull(run.out("lts"), sJob);
    assertTrue(sJob, sJob.contains("TYPE:RSCHEDULEemIM\n"));
    assertEquals(KIM + LEE + PARK, list(sJob));
    assertTrue(sJob, sJob.contains("[HANDLER] 1 lines\nmail.subject = \"camp 200\"\n[TEMPLATE] 1 lines\nDear $NAME\n"));
    assertEquals("RW-0", sts(200));
    assertEquals("1 XW 3", results(200));
    // already in NVSENDRESULT: not sent again, its status taken from the result
    assertNull(run.onlyJobOf(210));
    // The XE row was inserted without a TARGET_CNT, hence -1.
    assertEquals("RE-0", sts(210));
    assertEquals("1 XE -1", results(210));
  }

  @Test
  public void aTestSendGoesToTheTestUsersOnlyAndTurnsTheCampaignReal() throws Exception {
    String sJob = run.onlyJobOf(201);
    assertNotNull(run.out("lts"), sJob);
    assertTrue(sJob, sJob.contains("TYPE:TSCHEDULEemIM\n"));
    // Two segment keys times two test users gives four lines; K003 is not among them.
    assertEquals("\tK001\tt1@test.com\tKim\n\tK001\tt2@test.com\tKim\n\tK002\tt1@test.com\tLee\n\tK002\tt2@test.com\tLee\n", list(sJob));
    assertEquals("RR-0", sts(201));
    assertEquals("0 - -1", results(201));
  }

  @Test
  public void aTestSendWithoutHandlerIsPausedAndACampaignDueLaterWaits() throws Exception {
    assertNull(run.onlyJobOf(202));
    // 202 was left out of the NVAPPLICATION insert, so it is paused (P) instead of sent.
    assertEquals("PR-0", sts(202));
    assertTrue(run.out("lts"), run.out("lts").contains("handler or template not exist (campaign_no=202)"));
    assertNull(run.onlyJobOf(203));
    assertEquals("RR-0", sts(203));
    assertEquals("0 - -1", results(203));
  }

  @Test
  public void aDividedCampaignSendsOneChunkPerIntervalUntilItEnds() throws Exception {
    String sJob = run.onlyJobOf(204);
    assertNotNull(run.out("lts"), sJob);
    assertTrue(sJob, sJob.contains("DIVIDE_TYPE:Y\n") && sJob.contains("_REJECT_FROM_DB:N\n"));
    // With DIVIDE_CNT 2, the first chunk is Kim and Lee, TARGET_CNT is 2, and the sequence moves
    // to 1.
    assertEquals(KIM + LEE, list(sJob));
    assertEquals("RRLW1", sts(204));
    assertEquals("1 XW 2", results(204));
    sJob = run.onlyJobOf(212);
    assertNotNull(sJob);
    // At sequence 1 the last chunk holds only Park, and the campaign ends as LE at sequence 2.
    assertEquals(PARK, list(sJob));
    assertEquals("RRLE2", sts(212));
    // ended: no empty chunk
    assertNull(run.onlyJobOf(211));
    assertEquals("RRLE2", sts(211));
    assertEquals("0 - -1", results(211));
    // a divided test send goes to the test users
    sJob = run.onlyJobOf(207);
    assertNotNull(sJob);
    assertTrue(sJob, sJob.contains("TYPE:TSCHEDULEemIM\n"));
    assertEquals("\tK001\tt1@test.com\tKim\n\tK001\tt2@test.com\tKim\n\tK002\tt1@test.com\tLee\n\tK002\tt2@test.com\tLee\n", list(sJob));
    assertEquals("R", sts(207).substring(0, 1));
  }

  @Test
  public void aRelationResendGoesOnlyToTheKeysOfTheSegmentFilter() throws Exception {
    String sJob = run.onlyJobOf(205);
    assertNotNull(run.out("lts"), sJob);
    // SQLFILTER keeps only K002 and K003.
    assertEquals(LEE + PARK, list(sJob));
    assertEquals("RW-0", sts(205));
    assertEquals("1 XW 2", results(205));
  }
}
