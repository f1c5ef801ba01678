/*
 * Starts one LTS with the sssecurity site config in standby, activates it and lets two campaigns,
 * the conf-file ecare and the resend test ecare go out on one tick before it returns to standby,
 * all inside tick(). The tests only read what that shared run left behind: job texts, database
 * rows and the captured standby reply. list() and ranBy() turn a job's text into its recipient
 * lines and into the worker that ran it.
 */
package com.ralbefen.lts.schedule.sssecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.lts.LtsRun;

/**
 * Site sssecurity (sample/sites/sssecurity.conf, started as standby, then activated and put back to standby): the campaign
 * scheduler on the sssecurity ScheduleTimer with the sssecurity JobWorker and DivideSendJobWorker, ECNRealConfScheduler under
 * the default nrealtime.scheduler.mode, and the sssecurity ECResendScheduler with interface.mode (one LTS run, one tick, GMT+9).
 */
public class SssecurityTest {

  /**
   * Expected rows as list() returns them, SEQ stripped so each begins with a tab; the campaign
   * tests swap LEE's 701 for 999, the REJCD given to lee, whose address is in NVREJECT.
   */
  private static final String KIM = "\t701\tK001\tkim@example.com\tKim\n", LEE = "\t701\tK002\tlee@example.com\tLee\n",
      PARK = "\t701\tK003\tpark@example.com\tPark\n";

  /**
   * Shared by every test; it stays null if the constructor in tick() throws, which is why stop()
   * checks it.
   */
  private static LtsRun run = null;

  private static String sStandby = null;

  /**
   * _sDivide is pasted into the SQL as written, so it must be a literal such as NULL or 'Y'; the
   * first eight characters of _sStart become SENDSTART_DT and its HHmm rest gets 00 appended as
   * seconds.
   */
  private static String campaign(int _iNo, String _sDivide, String _sStart) {
    return "INSERT INTO NVCAMPAIGN (CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, USER_ID, SENDING_MODE, CAMPAIGN_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER,"
        + " SENDER_NM, SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, DIVIDE_SEND, CAMPAIGN_STS, SENDSTART_DT, SENDSTART_TM,"
        + " DIVIDE_CNT, DIVIDE_SEND_SEQ, DIVIDE_INTERVAL) VALUES (" + _iNo + ", 10, 'camp " + _iNo + "', 'admin', 'R', 'I', 'M', 'b@x.com', 'Shop',"
        + " 'shop@x.com', '02', 'cust', 1, 'E', " + _sDivide + ", 'R', '" + _sStart.substring(0, 8) + "', '" + _sStart.substring(8) + "00', 2, 0, 1)";
  }

  @BeforeClass
  public static void tick() throws Exception {
    run = new LtsRun(25100);
    run.sampleData();
    // Segment 20 joins TGT_USER to UMS_SVC_RESEND_INFO on SNDSEQ, so with the two interface rows
    // below only K002 and K003 are targets; ecare 106 copies ecare 100 but with SENDING_MODE T and
    // schedule 5.
    run.sql(
        // ecare 106: a test send on cycle-5 schedule 5, on segment 20 that joins the resend interface table as I
        "INSERT INTO NVECMSCHEDULE (ECMSCHEDULE_NO, CYCLE_CD, SENDSTART_DT, SENDEND_DT) VALUES (5, '5', '20000101', '20991231')",
        "INSERT INTO NVCYCLEITEM (ECMSCHEDULE_NO, CYCLEITEM, CHECK_YN) VALUES (5, 'FULLDAY', 'Y')",
        "INSERT INTO NVSEGMENT (SEGMENT_NO, DBINFO_SEQ, SQLHEAD, SQLBODY, SQLTAIL) VALUES (20, 1,"
            + " 'SELECT T.USER_KEY, T.EMAIL, T.USER_NM FROM TGT_USER T, UMS_SVC_RESEND_INFO I', 'WHERE T.USER_KEY = I.SNDSEQ', '')",
        "INSERT INTO NVSEMANTIC (SEGMENT_NO, FIELD_KEY, FIELD_SEQ) SELECT 20, FIELD_KEY, FIELD_SEQ FROM NVSEMANTIC WHERE SEGMENT_NO = 10",
        "INSERT INTO NVECAREMSG (ECARE_NO, SEGMENT_NO, ECARE_NM, USER_ID, SENDING_MODE, ECARE_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM,"
            + " SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, ECARE_STS, ECMSCHEDULE_NO) SELECT 106, 20, 'ecare 106', USER_ID, 'T',"
            + " ECARE_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM, SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, 'R', 5"
            + " FROM NVECAREMSG WHERE ECARE_NO = 100",
        "INSERT INTO NVECMSGHANDLER (ECARE_NO, APPSOURCE, TYPE) SELECT 106, APPSOURCE, TYPE FROM NVECMSGHANDLER WHERE ECARE_NO = 100",
        "INSERT INTO NVECARETEMPLATE (ECARE_NO, SEG, TEMPLATE) SELECT 106, SEG, TEMPLATE FROM NVECARETEMPLATE WHERE ECARE_NO = 100",
        "INSERT INTO NVTESTUSER (USER_ID, TESTRECEIVER_EMAIL) VALUES ('admin', 'tester@example.com')",
        "INSERT INTO UMS_SVC_RESEND_INFO (SEQNO, SNDSEQ) VALUES (1, 'K002'), (2, 'K003')",
        // lee refuses campaigns
        "INSERT INTO NVREJECT (CUSTOMER_EMAIL, REJECT_DT, REJECT_TM) VALUES ('lee@example.com', '20000101', '0000')");
    // Gives the conf-file scheduler one line naming ecare 100, over a window wide enough to cover
    // the tick.
    run.write("conf/lts_realtime_schedule.conf", "20000101,0000,20991231,2359,1,100\n");
    // Standby start keeps the schedulers idle until activate; trace=on is needed because ranBy()
    // and the standby test search trace lines, and msg.seq.column names the SEQNO column of the
    // interface table.
    run.start(new String(Files.readAllBytes(Paths.get("sample/sites/sssecurity.conf")))
        + "\nemarketing.scheduler=on\necare.scheduler=on\nlts.start.mode=standby\ninterface.mode=on\nmsg.seq.column=SEQNO\ntrace=on\nuse.reject.manager=on\n");
    run.tms("activate");
    run.waitFor("tms", "activate -> ");
    // 200 due at the next tick, 204 divided by 2
    String sT = LtsRun.kst(LtsRun.nextTick(15), "yyyyMMddHHmm");
    // Handler and template rows are selected from NVCAMPAIGN, one per campaign row, and the
    // subject is built by concatenation, so campaign 200 gets mail.subject = "camp 200".
    run.sql(campaign(200, "NULL", sT), campaign(204, "'Y'", sT),
        "INSERT INTO NVAPPLICATION (CAMPAIGN_NO, APPSOURCE, TYPE) SELECT CAMPAIGN_NO, 'mail.subject = \"camp ' || CAMPAIGN_NO || '\"', 'G' FROM NVCAMPAIGN",
        "INSERT INTO NVTEMPLATE (CAMPAIGN_NO, SEG, TEMPLATE) SELECT CAMPAIGN_NO, NULL, 'Dear $NAME' FROM NVCAMPAIGN");
    // Both campaign jobs are fetched before standby is sent, so their sends fall inside the active
    // period.
    run.jobOf(200, "");
    run.jobOf(204, "");
    run.tms("standby");
    sStandby = run.waitFor("tms", "[lts1] standby ");
  }

  @AfterClass
  public static void stop() {
    if (run != null) run.close();
  }

  /** the list lines of the job without their SEQ */
  private static String list(String _sJob) {
    String s = _sJob.substring(_sJob.indexOf("[LIST]"), _sJob.indexOf("[HANDLER]"));
    return s.substring(s.indexOf("SEQ\tREJCD")).replaceAll("(?m)^SEQ.*\n", "").replaceAll("(?m)^\\d+\t", "\t");
  }

  /** true when the worker class ran the job (the worker names itself in its trace lines) */
  private static boolean ranBy(String _sJob, String _sWorker) throws Exception {
    // The TID runs from after TID: to the first '=' of the job text; past its first 15 digits (the
    // campaign or ecare number) the rest, parsed as a long to drop leading zeros, is the number
    // the worker prints in its trace.
    String sTid = _sJob.substring(_sJob.indexOf("TID:") + 4, _sJob.indexOf('='));
    // The package prefix keeps sssecurity.JobWorker from matching sssecurity.DivideSendJobWorker.
    return run.out("lts").contains("[com.ralbefen.lts.worker.sssecurity." + _sWorker + ": " + Long.parseLong(sTid.substring(15)) + "]");
  }

  @Test
  public void aDueCampaignGoesThroughTheSssecurityJobWorkerAndADividedOneThroughDivideSendJobWorkerBothWithTheRejectList() throws Exception {
    String sJob = run.jobOf(200, "");
    assertTrue(sJob, sJob.contains("TYPE:RSCHEDULEemIM\n") && sJob.contains("[HANDLER] 1 lines\nmail.subject = \"camp 200\"\n"));
    assertEquals(KIM + LEE.replace("701", "999") + PARK, list(sJob));
    assertTrue(ranBy(sJob, "JobWorker"));
    assertEquals("W XW", run.query("SELECT C.CAMPAIGN_STS || ' ' || R.RESULT_STS FROM NVCAMPAIGN C, NVSENDRESULT R WHERE C.CAMPAIGN_NO = R.CAMPAIGN_NO AND C.CAMPAIGN_NO = 200"));
    sJob = run.jobOf(204, "");
    assertTrue(sJob, sJob.contains("DIVIDE_TYPE:Y\n"));
    // With DIVIDE_CNT 2 the first part holds two of the three targets, and DIVIDE_SEND_SEQ has
    // moved from 0 to 1.
    assertEquals(KIM + LEE.replace("701", "999"), list(sJob));
    assertTrue(ranBy(sJob, "DivideSendJobWorker"));
    assertEquals("LW1", run.query("SELECT DIVIDE_JOB_STS || DIVIDE_SEND_SEQ FROM NVCAMPAIGN WHERE CAMPAIGN_NO = 204"));
  }

  @Test
  public void theConfFileSchedulerSendsItsEcareUnderTheDefaultMode() throws Exception {
    String sJob = run.jobOf(100, "");
    assertTrue(sJob, sJob.contains("TYPE:RREALTIMEecIM\n") && sJob.contains("_TIMER_DATE:"));
    // This ecare list keeps LEE at 701 although lee is in NVREJECT.
    assertEquals(KIM + LEE + PARK, list(sJob));
    assertTrue(ranBy(sJob, "JobWorker"));
  }

  @Test
  public void theResendSchedulerSendsItsTestEcareToThePendingInterfaceRowsOnce() throws Exception {
    String sJob = run.jobOf(106, "");
    assertTrue(sJob, sJob.contains("TYPE:TSCHEDULEecIM\n"));
    assertEquals("\t701\tK002\ttester@example.com\tLee\n\t701\tK003\ttester@example.com\tPark\n", list(sJob));
    assertTrue(ranBy(sJob, "JobWorker"));
    assertEquals("R", run.query("SELECT SENDING_MODE FROM NVECAREMSG WHERE ECARE_NO = 106"));
    int iJobs = 0;
    for (String s : run.mtsJobs()) {
      // Counts MTS jobs whose TID starts with 106 padded to 15 digits, 000000000000106, so a
      // second send would fail the test.
      if (s.contains("TID:" + String.format("%015d", 106))) iJobs++;
    }
    assertEquals(1, iJobs);
  }

  @Test
  public void standbyStopsTheSchedulersAndLtsStaysUp() throws Exception {
    assertTrue(sStandby, sStandby.contains("standby -> TmAck[accepted=true, message=accepted]"));
    assertTrue(run.out("lts"), run.out("lts").contains("rScheduler.isAlive() (false)"));
  }
}
