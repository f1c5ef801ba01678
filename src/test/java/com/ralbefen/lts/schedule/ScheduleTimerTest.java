/*
 * Checks that one tick of the LTS schedulers sends every ecare, e-branch and bill due at that tick
 * and leaves the rest alone. The setup builds all rows from a single tick time, so the dates,
 * times, weekdays and months in the schedules agree with the moment the run reaches. The run is
 * then started and the setup waits for the expected jobs. Every test shares the static run created
 * in tick() and closed in stop(), and only reads it: jobs through onlyJobOf and rows through
 * query. No test depends on another having run first.
 */
package com.ralbefen.lts.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.lts.LtsRun;

/**
 * The ecare, e-branch and bill schedulers as the ScheduleTimer ticks them (one LTS run, one tick, LTS time GMT+9):
 * what is due at the tick goes through JobManager and its worker to the MTS stand-in; what is not due or wrong does not.
 */
public class ScheduleTimerTest {

  /**
   * Holds the three sample target rows as they appear in a full-segment job, with tab-separated
   * fields and each row ending in a newline. A job for segment 10 must contain all three, in this
   * order.
   */
  private static final String LIST = "1\t701\tK001\tkim@example.com\tKim\n2\t701\tK002\tlee@example.com\tLee\n3\t701\tK003\tpark@example.com\tPark\n";

  /**
   * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar numbers Sunday as 1. For example,
   * Tuesday (3) gives WEEK[2], "TUE".
   */
  private static final String[] WEEK = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

  /**
   * Indexed directly by Calendar.MONTH, which counts from zero, so January (0) gives "JAN".
   */
  private static final String[] MONTH = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

  private static LtsRun run = null;

  /**
   * Returns one NVECAREMSG insert with ECARE_STS 'R'. _sRelation is pasted in without quotes, so a
   * caller passes an SQL literal such as "NULL" or "'R'", not a bare letter.
   */
  private static String ecare(int _iNo, String _sNm, String _sMode, int _iSegment, int _iSchedule, String _sRelation) {
    return "INSERT INTO NVECAREMSG (ECARE_NO, SEGMENT_NO, ECARE_NM, USER_ID, SENDING_MODE, ECARE_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM,"
        + " SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, ECARE_STS, ECMSCHEDULE_NO, RELATION_TYPE, SERVICE_TYPE) VALUES (" + _iNo
        + ", " + _iSegment + ", '" + _sNm + "', 'admin', '" + _sMode + "', 'I', 'M', 'b@x.com', 'Shop', 'shop@x.com', '02', 'cust', 1, 'E', 'R', "
        + _iSchedule + ", " + _sRelation + ", 'S')";
  }

  @BeforeClass
  public static void tick() throws Exception {
    // Every due date and time below comes from this one epoch-millisecond value, so the rows match
    // the tick the schedulers will process.
    long lTick = LtsRun.nextTick(15);
    // Uses the same GMT+9 zone as the kst strings, so the day of week, day of month, week of month
    // and month match sD.
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+09:00"));
    cal.setTimeInMillis(lTick);
    // sT has the form yyyyMMddHHmm. sD is its first eight characters, and sTm is HHmm plus "00"
    // seconds, so a tick at 09:30 gives sTm "093000".
    String sT = LtsRun.kst(lTick, "yyyyMMddHHmm"), sD = sT.substring(0, 8), sTm = sT.substring(8) + "00";
    // One hour (3600000 ms) before the tick. Bill 402's earlier send result uses it for its start
    // and end date and time.
    String sP = LtsRun.kst(lTick - 3600000L, "yyyyMMddHHmm");
    // DAY_OF_WEEK % 7 is the index of the next day: Tuesday gives 3 % 7 = 3, "WED", and Saturday
    // gives 7 % 7 = 0, "SUN". So ecare 207's weekly cycle item never names the tick's weekday.
    String sDow = WEEK[cal.get(Calendar.DAY_OF_WEEK) - 1], sOtherDow = WEEK[cal.get(Calendar.DAY_OF_WEEK) % 7];
    run = new LtsRun(21600);
    run.sampleData();
    // All rows are inserted before start, so the first tick sees them. Schedule 4 takes the tick's
    // day of month, and schedule 8 takes its week of month and weekday. Segments 11 and 12 are
    // copies of segment 10. Only 11 gets an SQLFILTER, which keeps K001 and K003. Ecare 206 is the
    // only number from 201 to 208 left out of NVECMSGHANDLER.
    run.sql(
        // ecares: once, daily, weekly, monthly by day, monthly by week; weekly on another day; relation resend; test send without handler
        ecare(201, "once", "R", 10, 1, "NULL"), ecare(202, "daily", "R", 10, 2, "'N'"), ecare(203, "weekly", "R", 10, 3, "NULL"),
        ecare(204, "monthly", "R", 10, 4, "NULL"), ecare(208, "monthly week", "R", 10, 8, "NULL"), ecare(207, "weekly other day", "R", 10, 7, "NULL"),
        ecare(205, "resend", "R", 11, 1, "'R'"), ecare(206, "no handler", "T", 10, 1, "NULL"),
        "INSERT INTO NVECMSCHEDULE (ECMSCHEDULE_NO, CYCLE_CD, SENDSTART_DT, SENDEND_DT, INVOKE_TM, DAY, SCHE_WEEKNUMBER, WEEKDAY) VALUES (1, '4', '"
            + sD + "', '" + sD + "', '" + sTm + "', NULL, NULL, NULL), (2, '1', '20000101', '20991231', '" + sTm + "', NULL, NULL, NULL),"
            + " (3, '2', '20000101', '20991231', '" + sTm + "', NULL, NULL, NULL), (4, '3', '20000101', '20991231', '" + sTm + "', "
            + cal.get(Calendar.DAY_OF_MONTH) + ", NULL, NULL), (8, '3', '20000101', '20991231', '" + sTm + "', NULL, " + cal.get(Calendar.WEEK_OF_MONTH)
            + ", '" + sDow + "'), (7, '2', '20000101', '20991231', '" + sTm + "', NULL, NULL, NULL)",
        "INSERT INTO NVCYCLEITEM VALUES (1, 'FULLDAY', 'Y'), (2, 'FULLDAY', 'Y'), (3, '" + sDow + "', 'Y'), (4, '" + MONTH[cal.get(Calendar.MONTH)]
            + "', 'Y'), (8, '" + MONTH[cal.get(Calendar.MONTH)] + "', 'Y'), (7, '" + sOtherDow + "', 'Y')",
        "INSERT INTO NVECMSGHANDLER (ECARE_NO, APPSOURCE, TYPE) SELECT X, 'mail.subject = \"ecare ' || X || '\"', 'G' FROM SYSTEM_RANGE(201, 208) WHERE X <> 206",
        "INSERT INTO NVECARETEMPLATE (ECARE_NO, SEG, TEMPLATE) SELECT X, NULL, 'Dear $NAME' FROM SYSTEM_RANGE(201, 208)",
        "INSERT INTO NVSEGMENT (SEGMENT_NO, DBINFO_SEQ, SQLHEAD, SQLBODY, SQLTAIL, SQLFILTER) SELECT S, 1, SQLHEAD, SQLBODY, SQLTAIL,"
            + " CASE WHEN S = 11 THEN 'SELECT USER_KEY FROM TGT_USER WHERE USER_KEY IN (''K001'', ''K003'')' END FROM NVSEGMENT, SYSTEM_RANGE(11, 12) T(S) WHERE SEGMENT_NO = 10",
        "INSERT INTO NVSEMANTIC (SEGMENT_NO, FIELD_KEY, FIELD_SEQ) SELECT S, FIELD_KEY, FIELD_SEQ FROM NVSEMANTIC, SYSTEM_RANGE(11, 12) T(S) WHERE SEGMENT_NO = 10",
        // e-branches due now: 301, and 302 whose send already ended (XE)
        "INSERT INTO NVEBRANCH (EBRANCH_NO, SEGMENT_NO, CAMPAIGN_NM, USER_ID, SENDING_MODE, CAMPAIGN_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM,"
            + " SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, CAMPAIGN_STS, SENDSTART_DT, SENDSTART_TM) VALUES (301, 10, 'branch news',"
            + " 'admin', 'R', 'I', 'm', 'b@x.com', 'Branch', 'br@x.com', '02', 'cust', 1, 'E', 'R', '" + sD + "', '" + sTm + "'), (302, 10, 'branch sent',"
            + " 'admin', 'R', 'I', 'M', 'b@x.com', 'Branch', 'br@x.com', '02', 'cust', 1, 'E', 'R', '" + sD + "', '" + sTm + "')",
        "INSERT INTO NVEBR_APPLICATION (EBRANCH_NO, APPSOURCE, TYPE) VALUES (301, 'mail.subject = \"branch\"', 'G'), (302, 'x', 'G')",
        "INSERT INTO NVEBR_TEMPLATE (EBRANCH_NO, SEG, TEMPLATE) VALUES (301, NULL, 'branch body'), (302, NULL, 'x')",
        "INSERT INTO NVEBR_TRACEINFO (EBRANCH_NO, START_DT, START_TM, END_DT, END_TM) VALUES (301, '" + sD + "', '000000', '20991231', '235959')",
        "INSERT INTO NVEBR_SENDRESULT (EBRANCH_NO, RESULT_SEQ, RESULT_STS, START_DT, START_TM, SEND_CNT, SUCCESS_CNT) VALUES (302, 1, 'XE', '" + sD
            + "', '000000', 3, 3)",
        // bills: 401 on a daily schedule; 402 sent an hour ago (RETRY_TERM 1 h), K001 and K003 failed, K002 got it (250)
        "INSERT INTO NVBILLMSG (BILL_NO, SEGMENT_NO, BILL_NM, USER_ID, SENDING_MODE, BILL_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM, SENDER_EMAIL,"
            + " SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, BILL_PREFACE, ENG_PREFACE, ENG_SENDER_EMAIL, ENG_SENDER_NM, ENG_RETMAIL_RECEIVER,"
            + " ENG_RECEIVER_NM, REJECT_TARGET, BILLSCHEDULE_NO, BILL_STS, RESEND_CNT, RETRY_TERM) VALUES (401, 10, 'bill', 'admin', 'R', 'I', 'M', 'b@x.com',"
            + " 'Card', 'card@x.com', '02', 'cust', 3, 'E', 'Your bill', 'Bill', 'card@x.com', 'Card', 'b@x.com', 'cust', 'N', 1, 'H', 0, 1),"
            + " (402, 12, 'bill again', 'admin', 'R', 'I', 'M', 'b@x.com', 'Card', 'card@x.com', '02', 'cust', 3, 'E', 'Your bill', 'Bill', 'card@x.com',"
            + " 'Card', 'b@x.com', 'cust', 'N', NULL, 'H', 1, 1)",
        "INSERT INTO NVBILLSCHEDULE (BILLSCHEDULE_NO, CYCLE_CD, SENDSTART_DT, SENDEND_DT, INVOKE_TM) VALUES (1, '1', '20000101', '20991231', '" + sTm + "')",
        "INSERT INTO NVBILLCYCLEITEM VALUES (1, 'FULLDAY', 'Y')",
        "INSERT INTO NVBILLHANDLER (BILL_NO, APPSOURCE, TYPE) VALUES (401, 'mail.subject = \"bill\"', 'G'), (402, 'mail.subject = \"bill again\"', 'G')",
        "INSERT INTO NVBILLTEMPLATE (BILL_NO, SEG, TEMPLATE) VALUES (401, NULL, 'bill body'), (402, NULL, 'bill body')",
        "INSERT INTO NVBILLSENDRESULT (BILL_NO, RESULT_SEQ, RESULT_STS, START_DT, START_TM, END_DT, END_TM, SEND_CNT, SUCCESS_CNT, RESEND_RETRY_CNT)"
            + " VALUES (402, 77, 'XE', '" + sP.substring(0, 8) + "', '" + sP.substring(8) + "00', '" + sP.substring(0, 8) + "', '" + sP.substring(8)
            + "30', 3, 1, 1)",
        "INSERT INTO NVBILLSENDLOG (BILL_NO, RESULT_SEQ, CUSTOMER_KEY, ERROR_CD) VALUES (402, 77, 'K001', '550'), (402, 77, 'K002', '250'), (402, 77, 'K003', '421')");
    // use.resend.ec turns on the relation resend that ecare 205 needs, and bill.auto.resend turns
    // on the resend that bill 402 needs.
    run.start("ecare.scheduler=on\nuse.resend.ec=on\nbranch.scheduler=on\nbill.scheduler=on\nbill.auto.resend=on\n");
    // Nine is the count of jobs the tests expect: six ecares (201 to 205 and 208), branch 301, and
    // bills 401 and 402.
    run.waitForJob(9);
  }

  @AfterClass
  public static void stop() {
    // run stays null if tick() failed before creating it.
    if (run != null) run.close();
  }

  @Test
  public void ecaresDueThisMinuteOnceDailyWeeklyOrMonthlyAreSent() throws Exception {
    // All five are on segment 10, so each job must carry the full LIST.
    for (int iNo : new int[] { 201, 202, 203, 204, 208 }) {
      String sJob = run.onlyJobOf(iNo);
      assertTrue(iNo + ": " + sJob, sJob != null && sJob.contains("TYPE:RSCHEDULEecIM") && sJob.contains(LIST));
      assertTrue(sJob, sJob.contains("mail.subject = \"ecare " + iNo + "\""));
      // Checks the concatenation of RESULT_STS and TARGET_CNT, meaning status XW with 3 targets.
      assertEquals("XW3", run.query("SELECT RESULT_STS || TARGET_CNT FROM NVECARESENDRESULT WHERE ECARE_NO = " + iNo));
    }
    // Ecare 207's cycle item is the other weekday, so it must have neither a job nor a send result
    // row.
    assertNull(run.onlyJobOf(207));
    assertNull(run.query("SELECT ECARE_NO FROM NVECARESENDRESULT WHERE ECARE_NO = 207"));
  }

  @Test
  public void anEcareRelationResendGoesOnlyToTheKeysOfItsFilter() throws Exception {
    // Ecare 205 is on segment 11, whose filter keeps only K001 and K003.
    String sJob = run.onlyJobOf(205);
    // The two kept rows are numbered 1 and 2 afresh, so K003 appears as row 2.
    assertTrue(sJob, sJob.contains("1\t701\tK001\tkim@example.com\tKim\n2\t701\tK003\tpark@example.com\tPark\n"));
    assertFalse(sJob, sJob.contains("K002"));
    // XW with 2 targets, matching the two filtered keys.
    assertEquals("XW2", run.query("SELECT RESULT_STS || TARGET_CNT FROM NVECARESENDRESULT WHERE ECARE_NO = 205"));
  }

  @Test
  public void aBranchDueNowIsSentOnce() throws Exception {
    String sJob = run.onlyJobOf(301);
    assertTrue(sJob, sJob.contains("TYPE:RSCHEDULEerIM") && sJob.contains(LIST) && sJob.contains("branch body"));
    // The end date is NVEBR_TRACEINFO's END_DT joined to its END_TM for branch 301.
    assertTrue(sJob, sJob.contains("_END_DATE:20991231235959"));
    // The branch was inserted with CAMPAIGN_STS 'R' and must now be 'W'.
    assertEquals("W", run.query("SELECT CAMPAIGN_STS FROM NVEBRANCH WHERE EBRANCH_NO = 301"));
    assertEquals("XW3", run.query("SELECT RESULT_STS || TARGET_CNT FROM NVEBR_SENDRESULT WHERE EBRANCH_NO = 301"));
  }

  @Test
  public void aBillOnItsScheduleIsSent() throws Exception {
    String sJob = run.onlyJobOf(401);
    // Send type 1 marks the scheduled send. Bill 402's resend below carries type 2.
    assertTrue(sJob, sJob.contains("TYPE:RSCHEDULEebIM") && sJob.contains(LIST) && sJob.contains("_BILL_SEND_TYPE:1"));
    assertTrue(sJob, sJob.contains("_BILL_PREFACE:Your bill"));
    // RESEND_CNT was inserted as 0, so "W1" means status W and a count of 1.
    assertEquals("W1", run.query("SELECT BILL_STS || RESEND_CNT FROM NVBILLMSG WHERE BILL_NO = 401"));
    // XW, 3 targets, and RESEND_RETRY_CNT 1.
    assertEquals("XW31", run.query("SELECT RESULT_STS || TARGET_CNT || RESEND_RETRY_CNT FROM NVBILLSENDRESULT WHERE BILL_NO = 401"));
  }

  @Test
  public void aBillWhoseLastSendFailedInPartIsResentToTheFailedKeys() throws Exception {
    String sJob = run.onlyJobOf(402);
    // K001 and K003 are the keys that logged 550 and 421 in result 77. K002, which logged 250,
    // must be absent.
    assertTrue(sJob, sJob.contains("_BILL_SEND_TYPE:2") && sJob.contains("K001\tkim@example.com") && sJob.contains("K003\tpark@example.com"));
    assertFalse(sJob, sJob.contains("K002"));
    assertEquals("W2", run.query("SELECT BILL_STS || RESEND_CNT FROM NVBILLMSG WHERE BILL_NO = 402"));
    // RESULT_SEQ 77 is the earlier send row, so it is excluded. The new row must show XW, 2
    // targets and RESEND_RETRY_CNT 2.
    assertEquals("XW22", run.query("SELECT RESULT_STS || TARGET_CNT || RESEND_RETRY_CNT FROM NVBILLSENDRESULT WHERE BILL_NO = 402 AND RESULT_SEQ <> 77"));
  }

  @Test
  public void aTestEcareWithoutHandlerIsPausedAndASentBranchTakesItsResultStatus() throws Exception {
    // Neither change produces a job, so waitForJob gives no guarantee they are written yet. The
    // loop polls every 200 ms for up to 10 seconds.
    long lEnd = System.currentTimeMillis() + 10000;
    while (!"PE".equals(run.query("SELECT E.SENDING_MODE || B.CAMPAIGN_STS FROM NVECAREMSG E, NVEBRANCH B WHERE E.ECARE_NO = 206 AND B.EBRANCH_NO = 302"))
        && System.currentTimeMillis() < lEnd) {
      Thread.sleep(200);
    }
    // After the loop, separate checks show which of the two values failed to change.
    assertEquals("P", run.query("SELECT SENDING_MODE FROM NVECAREMSG WHERE ECARE_NO = 206"));
    assertEquals("E", run.query("SELECT CAMPAIGN_STS FROM NVEBRANCH WHERE EBRANCH_NO = 302"));
    assertNull(run.onlyJobOf(206));
    assertNull(run.onlyJobOf(302));
    // Branch 302 still has only the XE row from the setup, so no new send result was added.
    assertEquals("1", run.query("SELECT COUNT(*) FROM NVEBR_SENDRESULT WHERE EBRANCH_NO = 302"));
  }
}
