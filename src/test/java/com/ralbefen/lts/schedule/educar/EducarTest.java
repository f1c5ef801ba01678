/*
 * Starts one LTS run configured as site educar and checks three cases on the EducarJobWorker: a
 * real campaign due at the tick, a test-mode campaign that starts an hour later, and a daily
 * ecare. After start it waits for three jobs, picks each out of mtsJobs by its TID, and checks its
 * content and the status rows. The run is opened in try-with-resources, so it is closed even when
 * an assertion fails.
 */
package com.ralbefen.lts.schedule.educar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralbefen.lts.LtsRun;

/**
 * Site educar: EducarEMarketingScheduler and EducarECareScheduler under the ScheduleTimer, on EducarJobWorker (one LTS run, one
 * tick, LTS time GMT+9).
 */
public class EducarTest {

  /**
   * Unlike the common-worker tests, each job here must carry the SEQ header line, and [HANDLER]
   * must follow directly after the third row.
   */
  private static final String LIST = "SEQ\tREJCD\tUSER_KEY\tEMAIL\tUSER_NM\n1\t701\tK001\tkim@example.com\tKim\n2\t701\tK002\tlee@example.com\tLee\n"
      + "3\t701\tK003\tpark@example.com\tPark\n[HANDLER]";

  /**
   * _sStart has the form yyyyMMddHHmm. Its first eight characters become SENDSTART_DT, and the
   * remaining HHmm plus "00" becomes SENDSTART_TM.
   */
  private static String campaign(int _iNo, String _sUser, String _sMode, String _sStart) {
    return "INSERT INTO NVCAMPAIGN (CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, USER_ID, SENDING_MODE, CAMPAIGN_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER,"
        + " SENDER_NM, SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, CAMPAIGN_STS, SENDSTART_DT, SENDSTART_TM) VALUES (" + _iNo
        + ", 10, 'educar " + _iNo + "', '" + _sUser + "', '" + _sMode + "', 'I', 'M', 'b@x.com', 'Educar', 'edu@x.com', '02', 'cust', 1, 'E', 'R', '"
        + _sStart.substring(0, 8) + "', '" + _sStart.substring(8) + "00')";
  }

  @Test
  public void aDueCampaignATestSendAndADailyEcareGoThroughTheEducarWorker() throws Exception {
    long lTick = LtsRun.nextTick(15);
    // sLater is one hour after the tick. Campaign 901 starts then, yet its test send is expected
    // among the three jobs.
    String sT = LtsRun.kst(lTick, "yyyyMMddHHmm"), sLater = LtsRun.kst(lTick + 3600000, "yyyyMMddHHmm");
    try (LtsRun run = new LtsRun(26300)) {
      run.sampleData();
      run.sql(campaign(900, "admin", "R", sT), campaign(901, "tester", "T", sLater),
          "INSERT INTO NVAPPLICATION (CAMPAIGN_NO, APPSOURCE, TYPE) SELECT CAMPAIGN_NO, 'mail.subject = \"educar ' || CAMPAIGN_NO || '\"', 'G' FROM NVCAMPAIGN",
          "INSERT INTO NVTEMPLATE (CAMPAIGN_NO, SEG, TEMPLATE) SELECT CAMPAIGN_NO, NULL, 'Dear $NAME' FROM NVCAMPAIGN",
          "INSERT INTO NVTESTUSER (USER_ID, TESTRECEIVER_EMAIL) VALUES ('tester', 't1@test.com')",
          "INSERT INTO NVECAREMSG (ECARE_NO, SEGMENT_NO, ECARE_NM, USER_ID, SENDING_MODE, ECARE_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM,"
              + " SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, ECARE_STS, ECMSCHEDULE_NO) VALUES (1000, 10, 'educar ecare', 'admin',"
              + " 'R', 'I', 'M', 'b@x.com', 'Educar', 'edu@x.com', '02', 'cust', 1, 'E', 'R', 1)",
          "INSERT INTO NVECMSCHEDULE (ECMSCHEDULE_NO, CYCLE_CD, SENDSTART_DT, SENDEND_DT, INVOKE_TM) VALUES (1, '1', '20000101', '20991231', '"
              + sT.substring(8) + "00')",
          "INSERT INTO NVCYCLEITEM VALUES (1, 'FULLDAY', 'Y')",
          "INSERT INTO NVECMSGHANDLER (ECARE_NO, APPSOURCE, TYPE) VALUES (1000, 'mail.subject = \"ecare 1000\"', 'G')",
          "INSERT INTO NVECARETEMPLATE (ECARE_NO, SEG, TEMPLATE) VALUES (1000, NULL, 'Dear $NAME')");
      // interface mode on, but ecare 1000 is not in msg.seq.list: it goes out as an ordinary scheduled ecare
      run.start("site.name=educar\nemarketing.scheduler=on\necare.scheduler=on\ninterface.mode=on\nmsg.seq.column=SEQNO\nmsg.seq.list=999\n");
      // The three jobs are campaign 900, campaign 901 and ecare 1000.
      run.waitForJob(3);
      String sReal = null, sTest = null, sEcare = null;
      // A TID is the number padded with zeros to 15 digits, so "000000000000900" matches campaign
      // 900.
      for (String s : run.mtsJobs()) {
        if (s.contains("TID:000000000000900")) sReal = s;
        if (s.contains("TID:000000000000901")) sTest = s;
        if (s.contains("TID:000000000001000")) sEcare = s;
      }
      assertNotNull(run.out("lts"), sReal);
      assertTrue(sReal, sReal.contains("TYPE:RSCHEDULEemIM\n") && sReal.contains(LIST) && sReal.contains("mail.subject = \"educar 900\""));
      assertEquals("W", run.query("SELECT CAMPAIGN_STS FROM NVCAMPAIGN WHERE CAMPAIGN_NO = 900"));
      assertEquals("XW", run.query("SELECT RESULT_STS FROM NVSENDRESULT WHERE CAMPAIGN_NO = 900"));
      // the test send goes to the test user, and the campaign turns real
      assertNotNull(sTest);
      // Every test row carries the test user's email, and only two rows come before [HANDLER].
      assertTrue(sTest, sTest.contains("TYPE:TSCHEDULEemIM\n") && sTest.contains("1\t701\tK001\tt1@test.com\tKim\n2\t701\tK002\tt1@test.com\tLee\n[HANDLER]"));
      // The test send leaves SENDING_MODE and CAMPAIGN_STS both at R.
      assertEquals("RR", run.query("SELECT SENDING_MODE || CAMPAIGN_STS FROM NVCAMPAIGN WHERE CAMPAIGN_NO = 901"));
      // The test send writes no send result row.
      assertNull(run.query("SELECT RESULT_STS FROM NVSENDRESULT WHERE CAMPAIGN_NO = 901"));
      assertNotNull(sEcare);
      assertTrue(sEcare, sEcare.contains("TYPE:RSCHEDULEecIM\n") && sEcare.contains(LIST) && sEcare.contains("mail.subject = \"ecare 1000\""));
      assertEquals("XW", run.query("SELECT RESULT_STS FROM NVECARESENDRESULT WHERE ECARE_NO = 1000"));
      // This log line comes from EducarJobWorker, which shows the site worker built the target
      // query.
      assertTrue(run.out("lts").contains("EducarJobWorker -  - target query"));
    }
  }
}
