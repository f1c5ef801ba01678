/*
 * Runs one LTS shared by the class, with the sscard site config plus the campaign and ecare
 * schedulers. Campaign 200 and ecares 101 and 106 are timed to fall due at LtsRun.nextTick(15),
 * and the tests check their jobs and result rows. tick builds the data, starts the run and waits
 * for all three jobs before any test runs, and stop closes the run afterwards. The tests therefore
 * only read a finished state. The interface-mode case uses its own separate run.
 */
package com.ralbefen.lts.schedule.sscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.lts.LtsRun;

/**
 * Site sscard (sample/sites/sscard.conf): the campaign scheduler with its sscard segment templates and ECareSSCardScheduler on
 * the sscard ScheduleTimer, to the common workers and the MTS stand-in (one LTS run, one tick, LTS time GMT+9).
 */
public class SscardTest {

  private static final String LIST = "1\t701\tK001\tkim@example.com\tKim\n2\t701\tK002\tlee@example.com\tLee\n3\t701\tK003\tpark@example.com\tPark\n";

  /**
   * Set in tick and closed in stop; it stays null if tick fails before constructing it.
   */
  private static LtsRun run = null;

  /** a copy of sample ecare 100 on schedule _iSchedule */
  private static String[] ecare(int _iNo, String _sMode, int _iSchedule) {
    // ECARE_STS is always 'R' and the segment is always 10.
    return new String[] {
        "INSERT INTO NVECAREMSG (ECARE_NO, SEGMENT_NO, ECARE_NM, USER_ID, SENDING_MODE, ECARE_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM,"
            + " SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, ECARE_STS, ECMSCHEDULE_NO) SELECT " + _iNo + ", 10, 'ecare " + _iNo
            + "', USER_ID, '" + _sMode + "', ECARE_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM, SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT,"
            + " CAMPAIGN_TYPE, 'R', " + _iSchedule + " FROM NVECAREMSG WHERE ECARE_NO = 100",
        "INSERT INTO NVECMSGHANDLER (ECARE_NO, APPSOURCE, TYPE) SELECT " + _iNo + ", APPSOURCE, TYPE FROM NVECMSGHANDLER WHERE ECARE_NO = 100",
        "INSERT INTO NVECARETEMPLATE (ECARE_NO, SEG, TEMPLATE) SELECT " + _iNo + ", SEG, TEMPLATE FROM NVECARETEMPLATE WHERE ECARE_NO = 100" };
  }

  @BeforeClass
  public static void tick() throws Exception {
    // The next tick as yyyyMMddHHmm in KST. The first eight characters feed the date columns, and
    // the last four plus '00' feed the time columns.
    String sT = LtsRun.kst(LtsRun.nextTick(15), "yyyyMMddHHmm");
    run = new LtsRun(25110);
    run.sampleData();
    run.sql(
        // campaign 200 due at the tick, with a VIP template and then the default one
        "INSERT INTO NVCAMPAIGN (CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, USER_ID, SENDING_MODE, CAMPAIGN_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM,"
            + " SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, CAMPAIGN_STS, SENDSTART_DT, SENDSTART_TM, DIVIDE_SEND_SEQ) VALUES (200,"
            + " 10, 'camp 200', 'admin', 'R', 'I', 'M', 'b@x.com', 'Shop', 'shop@x.com', '02', 'cust', 1, 'E', 'R', '" + sT.substring(0, 8) + "', '"
            + sT.substring(8) + "00', 0)",
        "INSERT INTO NVAPPLICATION (CAMPAIGN_NO, APPSOURCE, TYPE) VALUES (200, 'mail.subject = \"camp 200\"', 'G')",
        "INSERT INTO NVTEMPLATE (CAMPAIGN_NO, SEG, TEMPLATE) VALUES (200, 'VIP', 'Dear VIP $NAME'), (200, NULL, 'Dear $NAME')",
        // daily schedules: 1 invoked at the tick, 2 at 00:00
        "INSERT INTO NVECMSCHEDULE (ECMSCHEDULE_NO, CYCLE_CD, SENDSTART_DT, SENDEND_DT, INVOKE_TM) VALUES (1, '1', '20000101', '20991231', '"
            + sT.substring(8) + "00'), (2, '1', '20000101', '20991231', '0000')",
        "INSERT INTO NVCYCLEITEM (ECMSCHEDULE_NO, CYCLEITEM, CHECK_YN) VALUES (1, 'FULLDAY', 'Y'), (2, 'FULLDAY', 'Y')",
        "INSERT INTO NVTESTUSER (USER_ID, TESTRECEIVER_EMAIL) VALUES ('admin', 'tester@example.com')");
    // 101 due at the tick (with a VIP template too), 102 not due, 106 a test send
    run.sql(ecare(101, "R", 1));
    run.sql(ecare(102, "R", 2));
    run.sql(ecare(106, "T", 2));
    run.sql("INSERT INTO NVECARETEMPLATE (ECARE_NO, SEG, TEMPLATE) VALUES (101, 'VIP', 'Dear VIP $NAME')");
    // The site config file is read as text, and the two scheduler switches are appended after a
    // newline.
    run.start(new String(Files.readAllBytes(Paths.get("sample/sites/sscard.conf"))) + "\nemarketing.scheduler=on\necare.scheduler=on\n");
    // Waits for each of the three expected jobs, then sleeps 3 seconds so that a stray job for 102
    // would be visible to the tests.
    run.jobOf(200, "");
    run.jobOf(101, "");
    run.jobOf(106, "");
    Thread.sleep(3000);
  }

  @AfterClass
  public static void stop() {
    if (run != null) run.close();
  }

  @Test
  public void aDueCampaignCarriesItsSegmentTemplates() throws Exception {
    String sJob = run.jobOf(200, "");
    assertTrue(sJob, sJob.contains("TYPE:RSCHEDULEemIM\n") && sJob.contains(LIST));
    // The default template comes first as [TEMPLATE], then the VIP one as [TEMPLATE_VIP]. The NULL
    // SEG must not produce an empty [TEMPLATE_] section.
    assertTrue(sJob, sJob.contains("[TEMPLATE] 1 lines\nDear $NAME\n[TEMPLATE_VIP] 1 lines\nDear VIP $NAME\n[END]") && !sJob.contains("[TEMPLATE_]"));
    // Joins campaign and result rows: campaign status W, result XW, 3 targets, giving "W XW 3".
    assertEquals("W XW 3", run.query("SELECT C.CAMPAIGN_STS || ' ' || R.RESULT_STS || ' ' || R.TARGET_CNT FROM NVCAMPAIGN C, NVSENDRESULT R"
        + " WHERE C.CAMPAIGN_NO = R.CAMPAIGN_NO AND C.CAMPAIGN_NO = 200"));
  }

  @Test
  public void theEcareSchedulerSendsTheDueEcareWithItsSegmentTemplatesAndTheTestSendToTheTestUser() throws Exception {
    String sJob = run.jobOf(101, "");
    assertTrue(sJob, sJob.contains("TYPE:RSCHEDULEecIM\n") && sJob.contains(LIST));
    // the default template goes again as segment 9999
    assertTrue(sJob, sJob.contains("[TEMPLATE] 1 lines\nDear $NAME, welcome.\n[TEMPLATE_VIP] 1 lines\nDear VIP $NAME\n"
        + "[TEMPLATE_9999] 1 lines\nDear $NAME, welcome.\n[END]"));
    assertEquals("XW 3", run.query("SELECT RESULT_STS || ' ' || TARGET_CNT FROM NVECARESENDRESULT WHERE ECARE_NO = 101"));
    sJob = run.jobOf(106, "");
    // Test ecare 106 is listed with the test user's email in place of each target's, followed
    // directly by its handler.
    assertTrue(sJob, sJob.contains("TYPE:TSCHEDULEecIM\n")
        && sJob.contains("1\t701\tK001\ttester@example.com\tKim\n2\t701\tK002\ttester@example.com\tLee\n[HANDLER]"));
    assertEquals("R", run.query("SELECT SENDING_MODE FROM NVECAREMSG WHERE ECARE_NO = 106"));
    // No job may carry ecare 102's padded TID.
    for (String s : run.mtsJobs()) {
      assertFalse(s.contains("TID:" + String.format("%015d", 102)));
    }
    assertEquals("0", run.query("SELECT COUNT(*) FROM NVECARESENDRESULT WHERE ECARE_NO = 102"));
  }

  @Test
  public void inInterfaceModeAnEcareGoesToTheRowsOfItsService() throws Exception {
    // A separate run is used because interface mode and the msg.seq settings are part of the start
    // config.
    String sT = LtsRun.kst(LtsRun.nextTick(15), "yyyyMMddHHmm");
    try (LtsRun ifRun = new LtsRun(25120)) {
      ifRun.sampleData();
      // 103 due at the tick: its service SVC1 has row 7 in EMS_BATCH_INFO, its segment reads the row as I
      ifRun.sql("INSERT INTO NVECMSCHEDULE (ECMSCHEDULE_NO, CYCLE_CD, SENDSTART_DT, SENDEND_DT, INVOKE_TM) VALUES (1, '1', '20000101', '20991231', '"
          + sT.substring(8) + "00')", "INSERT INTO NVCYCLEITEM (ECMSCHEDULE_NO, CYCLEITEM, CHECK_YN) VALUES (1, 'FULLDAY', 'Y')");
      ifRun.sql(ecare(103, "R", 1));
      ifRun.sql("UPDATE NVECAREMSG SET SEGMENT_NO = 13, SERVICE_CD = 'SVC1' WHERE ECARE_NO = 103",
          "INSERT INTO NVSEGMENT (SEGMENT_NO, DBINFO_SEQ, SQLHEAD, SQLBODY) VALUES (13, 1, 'SELECT T.USER_KEY, T.EMAIL, T.USER_NM FROM TGT_USER T,"
              + " (SELECT SEQ SEQNO FROM EMS_BATCH_INFO) I', 'WHERE T.USER_KEY = ''K001''')",
          "INSERT INTO NVSEMANTIC (SEGMENT_NO, FIELD_KEY, FIELD_SEQ) VALUES (13, 'K', 1), (13, 'E', 2), (13, 'N', 3)",
          "INSERT INTO EMS_BATCH_INFO (SEQ, SVCGRPCD, SEND_DATE) VALUES (7, 'SVC1', '" + sT.substring(0, 8) + "')");
      ifRun.start(new String(Files.readAllBytes(Paths.get("sample/sites/sscard.conf")))
          + "\necare.scheduler=on\ninterface.mode=on\nmsg.seq.column=SEQNO\nmsg.seq.list=103\n");
      String sJob = ifRun.jobOf(103, "");
      // SQLBODY limits segment 13 to K001, so the list has that single line before [HANDLER].
      assertTrue(sJob, sJob.contains("TYPE:RSCHEDULEecIM\n") && sJob.contains("\n1\t701\tK001\tkim@example.com\tKim\n[HANDLER]"));
      // After the send, the STATUS of batch row 7 must read LS.
      assertEquals("LS", ifRun.query("SELECT STATUS FROM EMS_BATCH_INFO WHERE SEQ = 7"));
    }
  }
}
