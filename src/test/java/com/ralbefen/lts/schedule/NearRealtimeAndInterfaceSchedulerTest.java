/*
 * Drives the near-realtime, MPS, accept and EC-resend schedulers end to end. Each test builds one
 * LtsRun, loads the sample data and adds schedule, ecare and request rows through SQL. It then
 * starts LTS with a config string that turns on the schedulers it needs, and checks the jobs
 * handed to MTS and the status columns written back to the tables. Every row is inserted before
 * run.start is called. The helpers clone sample ecare 100 under a new number, so each case differs
 * from it only in the fields passed in.
 */
package com.ralbefen.lts.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

import com.ralbefen.lts.LtsRun;
import com.ralbefen.lts.client.AcceptClient;
import com.ralbefen.lts.dto.AcceptDto;

/**
 * The near-realtime schedulers (ECNRealDBScheduler, ECNRealConfScheduler under RealtimeScheduleTimer), the MPS and
 * accept interfaces and the EC resend scheduler, as LtsStart joins them, to the MTS stand-in.
 */
public class NearRealtimeAndInterfaceSchedulerTest {

  /**
   * The full list of segment 10 as it appears in a job: one tab-separated line per target,
   * numbered from 1 with key, email and name. Jobs are checked against it with contains.
   */
  private static final String LIST = "1\t701\tK001\tkim@example.com\tKim\n2\t701\tK002\tlee@example.com\tLee\n3\t701\tK003\tpark@example.com\tPark\n";

  /** a copy of sample ecare 100 (handler and template too, unless _bHandler is false) */
  private static String[] ecare(int _iNo, int _iSegment, String _sMode, int _iSchedule, String _sSubType, String _sSvcId, String _sSendServer,
      boolean _bHandler) {
    // The SQL-literal arguments _sSubType, _sSvcId and _sSendServer are spliced in raw, so callers
    // pass quoted text such as "'R'" or the word NULL. When _bHandler is false the handler copy
    // gets the extra condition AND 1 = 0 and inserts zero rows. ECARE_STS is always 'R' and
    // SERVICE_TYPE 'S'.
    return new String[] {
        "INSERT INTO NVECAREMSG (ECARE_NO, SEGMENT_NO, ECARE_NM, USER_ID, SENDING_MODE, ECARE_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM,"
            + " SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, ECARE_STS, SERVICE_TYPE, SUB_TYPE, ECMSCHEDULE_NO, SVC_ID, SEND_SERVER)"
            + " SELECT " + _iNo + ", " + _iSegment + ", 'ecare " + _iNo + "', USER_ID, '" + _sMode + "', ECARE_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER,"
            + " SENDER_NM, SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, 'R', 'S', " + _sSubType + ", " + _iSchedule + ", "
            + _sSvcId + ", " + _sSendServer + " FROM NVECAREMSG WHERE ECARE_NO = 100",
        "INSERT INTO NVECMSGHANDLER (ECARE_NO, APPSOURCE, TYPE) SELECT " + _iNo + ", APPSOURCE, TYPE FROM NVECMSGHANDLER WHERE ECARE_NO = 100"
            + (_bHandler ? "" : " AND 1 = 0"),
        "INSERT INTO NVECARETEMPLATE (ECARE_NO, SEG, TEMPLATE) SELECT " + _iNo + ", SEG, TEMPLATE FROM NVECARETEMPLATE WHERE ECARE_NO = 100" };
  }

  /** cycle-1 schedules 1 (FULLDAY), 2 (RWORKDAY) all day every minute; cycle-5 schedule 5 */
  private static final String[] SCHEDULES = {
      "INSERT INTO NVECMSCHEDULE (ECMSCHEDULE_NO, CYCLE_CD, SENDSTART_DT, SENDEND_DT, START_TM, END_TM, TERM_MIN) VALUES (1, '1', '20000101', '20991231',"
          + " '000000', '235959', 1), (2, '1', '20000101', '20991231', '000000', '235959', 1), (5, '5', '20000101', '20991231', NULL, NULL, NULL)",
      "INSERT INTO NVCYCLEITEM (ECMSCHEDULE_NO, CYCLEITEM, CHECK_YN) VALUES (1, 'FULLDAY', 'Y'), (2, 'RWORKDAY', 'Y'), (5, 'FULLDAY', 'Y')",
      "INSERT INTO NVTESTUSER (USER_ID, TESTRECEIVER_EMAIL) VALUES ('admin', 'tester@example.com')" };

  /**
   * Scans every job text MTS has received for TID: followed by the ecare number zero-padded to 15
   * digits; for example 102 gives TID:000000000000102. It returns true on the first match and
   * false if none match, so a negated call proves no job was sent.
   */
  private static boolean hasJob(LtsRun _run, int _iNo) throws Exception {
    for (String s : _run.mtsJobs()) {
      if (s.contains("TID:" + String.format("%015d", _iNo))) return true;
    }
    return false;
  }

  /** waits until the query gives the value */
  private static void waitForRow(LtsRun _run, String _sSql, String _sValue) throws Exception {
    // Polls every 300 ms for at most 60 seconds. The final assertEquals runs even after a timeout,
    // so a failure reports the SQL and the last value read.
    long lEnd = System.currentTimeMillis() + 60000;
    while (!_sValue.equals(_run.query(_sSql)) && System.currentTimeMillis() < lEnd) {
      Thread.sleep(300);
    }
    assertEquals(_sSql, _sValue, _run.query(_sSql));
  }

  /**
   * Builds an accept request for service _sSvcId with fixed channel, date, time and body values.
   * The receiver id is 'U' plus _sSeq, so sequence 0001 gives U0001.
   */
  private static AcceptDto accept(String _sSvcId, String _sSeq, String _sName, String _sEmail) {
    return new AcceptDto(_sSvcId, "M", "M", _sSeq, "20260101", "090000", "0", "0", "N", null, "U" + _sSeq, _sName, _sEmail, "Shop", "shop@example.com",
        "hello", "R", "<p>hello</p>", "s1", "s2", null, null, null, null, 0);
  }

  @Test
  public void dbModeSendsADueEcareEveryTermMinButNotOnABlockedDayAndCountsSegmentRules() throws Exception {
    // Ecares 101 and 103 use schedule 1 (FULLDAY) and must be sent. Ecare 102 uses schedule 2
    // (RWORKDAY), and today is inserted as a block date for channel M, so 102 must produce neither
    // a job nor a send result.
    try (LtsRun run = new LtsRun(22100)) {
      // Today in KST as yyyyMMdd, split into the year and the month-day for the block-date row.
      String sToday = LtsRun.kst(System.currentTimeMillis(), "yyyyMMdd");
      run.sampleData();
      run.sql(SCHEDULES);
      run.sql(ecare(101, 10, "R", 1, "'R'", "NULL", "NULL", true));
      run.sql(ecare(102, 10, "R", 2, "'R'", "NULL", "NULL", true));
      run.sql(ecare(103, 11, "R", 1, "'R'", "NULL", "NULL", true));
      // Segment 11 copies segment 10's SQL and semantics and adds the rule USER_KEY <> 'K003', so
      // ecare 103 should reach only two of the three users.
      run.sql("INSERT INTO NVSENDBLOCKDATE (CHK_YEAR, BLOCK_DT, CHANNEL_TYPE) VALUES ('" + sToday.substring(0, 4) + "', '" + sToday.substring(4) + "', 'M')",
          "INSERT INTO NVSEGMENT (SEGMENT_NO, DBINFO_SEQ, SQLHEAD, SQLBODY, SQLTAIL) SELECT 11, 1, SQLHEAD, SQLBODY, SQLTAIL FROM NVSEGMENT WHERE SEGMENT_NO = 10",
          "INSERT INTO NVSEMANTIC (SEGMENT_NO, FIELD_KEY, FIELD_SEQ) SELECT 11, FIELD_KEY, FIELD_SEQ FROM NVSEMANTIC WHERE SEGMENT_NO = 10",
          "INSERT INTO NVSEGMENTRULE (SEGMENT_NO, RULE_SEQ, LOGICAL_OPR, LEFT_FIELD, RULE_NM, RIGHT_FIELD) VALUES (11, 1, 'AND', 'USER_KEY', '<>', '''K003''')");
      run.start("realtime.scheduler=on\nnrealtime.scheduler.mode=db\n");

      String sJob = run.jobOf(101, LIST);
      assertTrue(sJob, sJob.contains("TYPE:RREALTIMEecIM") && sJob.contains("[TEMPLATE] 1 lines\nDear $NAME, welcome."));
      // MAX over ecare 101's result rows of RESULT_STS joined to TARGET_CNT; status XW with 3
      // targets gives 'XW3'.
      assertEquals("XW3", run.query("SELECT MAX(RESULT_STS || TARGET_CNT) FROM NVECARESENDRESULT WHERE ECARE_NO = 101"));
      sJob = run.jobOf(103, "[LIST] 3 lines");
      // _TOTAL_COUNT must be 2 and no list line may hold K003, so the segment rule was applied
      // both to counting and to listing.
      assertTrue(sJob, sJob.contains("_TOTAL_COUNT:2") && !sJob.contains("\tK003\t"));
      assertFalse(run.out("lts"), run.out("lts").contains("segment counting error"));
      assertFalse(hasJob(run, 102));
      assertNull(run.query("SELECT ECARE_NO FROM NVECARESENDRESULT WHERE ECARE_NO = 102"));
    }
  }

  @Test
  public void confModeMpsAcceptAndEcResendEachSendTheirJob() throws Exception {
    // Conf mode takes its repeat schedule from conf/lts_realtime_schedule.conf, and MPS, accept
    // and EC resend run in the same LTS run.
    try (LtsRun run = new LtsRun(22110)) {
      run.sampleData();
      run.sql(SCHEDULES);
      // Ecare 104 is bound to send server '1', 105 has sub type N and service SVC01 for the accept
      // rows, and 106 is in test mode on cycle-5 schedule 5.
      run.sql(ecare(104, 10, "R", 1, "NULL", "NULL", "'1'", true));
      run.sql(ecare(105, 10, "R", 1, "'N'", "'SVC01'", "NULL", true));
      run.sql(ecare(106, 10, "T", 5, "NULL", "NULL", "NULL", true));
      // 107: a real ecare of an ecare group on the cycle-5 schedule
      run.sql(ecare(107, 10, "R", 5, "NULL", "NULL", "NULL", true));
      run.sql("UPDATE NVECAREMSG SET ECAREGRP_NO = 1 WHERE ECARE_NO = 107");
      // Two MPS requests with SEND_YN NULL: S1 for ecare 100 with two args and S2 for ecare 104
      // with one.
      run.sql("INSERT INTO NVREALTIMEINFO (SEQ, AID, SEND_YN, INPUT_DT, INPUT_TM) VALUES ('S1', 100, NULL, '20260101', '090000'),"
          + " ('S2', 104, NULL, '20260101', '090001')",
          "INSERT INTO NVREALTIMEARGS (SEQ, ARG_NM, ARG_VALUE) VALUES ('S1', 'ORDER_NO', '777'), ('S1', 'CUST_NM', 'Kim'), ('S2', 'ORDER_NO', '778')");
      // The accept rows are written through a direct JDBC connection to the run's database before
      // LTS starts.
      try (Connection con = DriverManager.getConnection(run.m_sUrl, "sa", "")) {
        AcceptClient ac = new AcceptClient(con);
        ac.addDto(accept("SVC01", "0001", "Hong", "hong@example.com"));
        // the second row through the 25-argument form, which must keep its SEND_FG R
        ac.addDto("SVC01", "M", "M", "0002", "20260101", "090000", "0", "0", "N", null, "U0002", "Choi", "choi@example.com", "Shop", "shop@example.com",
            "hello", "R", "<p>hello</p>", "s1", "s2", null, null, null, null, 0);
        // execute must report 2, one per added DTO, logging to accept.log under the run root.
        assertEquals(2, ac.execute(run.m_fRoot + "/accept.log"));
      }
      // Three repeat lines after the comment line. The first is valid for ecare 100, the second's
      // start date has only four digits, and the third names ecare 555.
      run.write("conf/lts_realtime_schedule.conf", "# start,time,end,time,interval,ecare\n20000101,0000,20991231,2359,1,100\n"
          + "2000,0000,20991231,2359,1,100\n20000101,0000,20991231,2359,1,555\n");
      run.start("realtime.scheduler=on\nnrealtime.scheduler.mode=conf\nuse.realtime.if.mps=on\nuse.accept.if=on\nuse.resend.ec=on\n");

      // the file: ecare 100 through the own realtime port, with the timer date; the short date line and the unknown ecare send nothing
      String sJob = run.jobOf(100, "_TIMER_DATE:");
      assertTrue(sJob, sJob.contains("TYPE:RREALTIMEecIM") && sJob.contains(LIST));
      assertTrue(run.out("lts"), run.out("lts").contains("invalid repeat schedule : '2000,0000,20991231,2359,1,100'"));
      // waitFor's result serves only as the assertion message; the condition is that no job for
      // 555 exists.
      assertTrue(run.waitFor("lts", "(ecare_no=555)"), !hasJob(run, 555));

      // MPS: one job per SEQ with its args, also for an ecare bound to MTS 1
      sJob = run.jobOf(100, "ORDER_NO:777");
      assertTrue(sJob, sJob.contains("CUST_NM:Kim") && sJob.contains(LIST));
      assertTrue(run.jobOf(104, "ORDER_NO:778").contains(LIST));
      // Both MPS rows must end with SEND_YN W, joined in SEQ order as 'W,W'.
      waitForRow(run, "SELECT LISTAGG(SEND_YN, ',') WITHIN GROUP (ORDER BY SEQ) FROM NVREALTIMEINFO", "W,W");

      // accept: one job for the service, its rows as the list, the email where _EMAIL_FIELD_SEQ says
      sJob = run.jobOf(105, "[LIST] 3 lines");
      // Cut from the [LIST] marker. Index 0 is the marker line, 1 the column header, and 2 and 3
      // the accept rows in SEQ order; field index 13 of each holds the email.
      String[] saLines = sJob.substring(sJob.indexOf("[LIST]")).split("\n");
      assertEquals(sJob, "RECEIVER_EMAIL", saLines[1].split("\t")[13]);
      assertTrue(sJob, sJob.contains("_EMAIL_FIELD_SEQ:12") && sJob.contains("_NAME_FIELD_SEQ:11"));
      assertEquals("hong@example.com", saLines[2].split("\t")[13]);
      assertEquals("choi@example.com", saLines[3].split("\t")[13]);
      // Both accept rows end with SEND_FG H, concatenated in SEQ order as 'HH'.
      assertEquals("HH", run.query("SELECT LISTAGG(SEND_FG, '') WITHIN GROUP (ORDER BY SEQ) FROM NVREALTIMEACCEPT"));
      // Ecare 105's result row: status XW with the two accept rows as targets.
      assertEquals("XW2", run.query("SELECT RESULT_STS || TARGET_CNT FROM NVECARESENDRESULT WHERE ECARE_NO = 105"));

      // EC resend: the cycle-5 test ecare goes to the test user once
      sJob = run.jobOf(106, "TYPE:TSCHEDULEecIM");
      // Each listed target keeps its key and name but carries the test user's email.
      assertTrue(sJob, sJob.contains("1\t701\tK001\ttester@example.com\tKim\n2\t701\tK002\ttester@example.com\tLee\n"));
      // Test ecare 106 is back in SENDING_MODE R after its send.
      assertEquals("R", run.query("SELECT SENDING_MODE FROM NVECAREMSG WHERE ECARE_NO = 106"));
      // and the group's real ecare goes to its segment
      sJob = run.jobOf(107, "TYPE:RSCHEDULEecIM");
      assertTrue(sJob, sJob.contains(LIST));
    }
  }

  @Test
  public void aBadRowIsMarkedOrSkippedAndTheOthersStillGo() throws Exception {
    // Good and bad rows are mixed. Ecares 98 and 99 have no handler and bracket 101 by number, and
    // MPS row S3 names ecare 555. Accept row 0003 (SVC02, ecare 107) has no email, and 0004
    // (SVC03) belongs to ecare 109, which has no handler. Test ecare 108 has no handler either.
    try (LtsRun run = new LtsRun(22120)) {
      run.sampleData();
      run.sql(SCHEDULES);
      // near-realtime: 98 and 99 have no handler, one of them comes before 101 in the scan
      run.sql(ecare(98, 10, "R", 1, "'R'", "NULL", "NULL", false));
      run.sql(ecare(101, 10, "R", 1, "'R'", "NULL", "NULL", true));
      run.sql(ecare(99, 10, "R", 1, "'R'", "NULL", "NULL", false));
      run.sql(ecare(107, 10, "R", 1, "'N'", "'SVC02'", "NULL", true));
      run.sql(ecare(108, 10, "T", 5, "NULL", "NULL", "NULL", false));
      run.sql(ecare(109, 10, "R", 1, "'N'", "'SVC03'", "NULL", false));
      run.sql("INSERT INTO NVREALTIMEINFO (SEQ, AID, SEND_YN, INPUT_DT, INPUT_TM) VALUES ('S3', 555, NULL, '20260101', '090000')",
          "INSERT INTO NVREALTIMEARGS (SEQ, ARG_NM, ARG_VALUE) VALUES ('S3', 'ORDER_NO', '779')",
          "INSERT INTO NVREALTIMEACCEPT (CHANNEL, SVC_ID, SEQ, REQ_DT, REQ_TM, SEND_FG, RECEIVER_ID, RECEIVER_NM) VALUES ('M', 'SVC02', '0003', '20260101',"
              + " '090000', 'R', 'U3', 'No Mail'), ('M', 'SVC03', '0004', '20260101', '090000', 'R', 'U4', 'Hong')");
      run.start("realtime.scheduler=on\nnrealtime.scheduler.mode=db\nuse.realtime.if.mps=on\nuse.accept.if=on\nuse.resend.ec=on\n");

      assertTrue(run.jobOf(101, LIST).contains("TYPE:RREALTIMEecIM"));
      // Both handlerless ecares must be named in the log.
      assertTrue(run.out("lts"), run.out("lts").contains("(ecare_no=98)") && run.out("lts").contains("(ecare_no=99)"));
      // Failing requests are marked O: MPS row S3 and accept rows 0003 and 0004.
      waitForRow(run, "SELECT SEND_YN FROM NVREALTIMEINFO WHERE SEQ = 'S3'", "O");
      waitForRow(run, "SELECT SEND_FG FROM NVREALTIMEACCEPT WHERE SEQ = '0003'", "O");
      // the accept row of an ecare without handler
      waitForRow(run, "SELECT SEND_FG FROM NVREALTIMEACCEPT WHERE SEQ = '0004'", "O");
      // Test ecare 108 must end with SENDING_MODE P.
      waitForRow(run, "SELECT SENDING_MODE FROM NVECAREMSG WHERE ECARE_NO = 108", "P");
      // None of the bad ecares may have a job, nor ecare 107, whose only accept row failed.
      for (int iNo : new int[] { 98, 99, 107, 108, 109, 555 }) {
        assertFalse(String.valueOf(iNo), hasJob(run, iNo));
      }
    }
  }
}
