/*
 * Starts one LTS run as site hanabank in standby mode, with a campaign and a daily ecare both due
 * at the tick. It sends activate through the tms channel and waits for the accepted
 * acknowledgement, then for two jobs, and checks both jobs and their result rows. Last, it sends
 * standby and waits for both the accepted reply and the log line that shows the schedulers
 * stopping.
 */
package com.ralbefen.lts.schedule.hanabank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralbefen.lts.LtsRun;

/**
 * Site hanabank: hanabank/EMarketingScheduler and hanabank/ECareScheduler under the ScheduleTimer, on the common workers, on a
 * standby server between activate and standby (one LTS run, one tick, LTS time GMT+9).
 */
public class HanabankTest {

  private static final String LIST = "SEQ\tREJCD\tUSER_KEY\tEMAIL\tUSER_NM\n1\t701\tK001\tkim@example.com\tKim\n2\t701\tK002\tlee@example.com\tLee\n"
      + "3\t701\tK003\tpark@example.com\tPark\n[HANDLER]";

  @Test
  public void aDueCampaignAndADailyEcareAreSentAndStandbyStopsTheSchedulers() throws Exception {
    // Only the formatted tick is needed. Its date and its HHmm plus "00" become the campaign start
    // and the ecare's invoke time.
    String sT = LtsRun.kst(LtsRun.nextTick(15), "yyyyMMddHHmm");
    try (LtsRun run = new LtsRun(26200)) {
      run.sampleData();
      run.sql(
          "INSERT INTO NVCAMPAIGN (CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, USER_ID, SENDING_MODE, CAMPAIGN_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM,"
              + " SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, CAMPAIGN_STS, SENDSTART_DT, SENDSTART_TM) VALUES (700, 10, 'hana camp',"
              + " 'admin', 'R', 'I', 'M', 'b@x.com', 'Hana', 'hana@x.com', '02', 'cust', 1, 'E', 'R', '" + sT.substring(0, 8) + "', '" + sT.substring(8) + "00')",
          "INSERT INTO NVAPPLICATION (CAMPAIGN_NO, APPSOURCE, TYPE) VALUES (700, 'mail.subject = \"hana 700\"', 'G')",
          "INSERT INTO NVTEMPLATE (CAMPAIGN_NO, SEG, TEMPLATE) VALUES (700, NULL, 'Dear $NAME')",
          "INSERT INTO NVECAREMSG (ECARE_NO, SEGMENT_NO, ECARE_NM, USER_ID, SENDING_MODE, ECARE_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM,"
              + " SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, ECARE_STS, ECMSCHEDULE_NO) VALUES (800, 10, 'hana ecare', 'admin', 'R',"
              + " 'I', 'M', 'b@x.com', 'Hana', 'hana@x.com', '02', 'cust', 1, 'E', 'R', 1)",
          "INSERT INTO NVECMSCHEDULE (ECMSCHEDULE_NO, CYCLE_CD, SENDSTART_DT, SENDEND_DT, INVOKE_TM) VALUES (1, '1', '20000101', '20991231', '"
              + sT.substring(8) + "00')",
          "INSERT INTO NVCYCLEITEM VALUES (1, 'FULLDAY', 'Y')",
          "INSERT INTO NVECMSGHANDLER (ECARE_NO, APPSOURCE, TYPE) VALUES (800, 'mail.subject = \"ecare 800\"', 'G')",
          "INSERT INTO NVECARETEMPLATE (ECARE_NO, SEG, TEMPLATE) VALUES (800, NULL, 'Dear $NAME')");
      // Starts in standby, so activate is sent before waiting for any job.
      run.start("site.name=hanabank\nlts.start.mode=standby\nemarketing.scheduler=on\necare.scheduler=on\n");
      run.tms("activate");
      // waitFor returns the output that contains the awaited text, and that output must show the
      // request accepted.
      assertTrue(run.waitFor("tms", "activate -> ").contains("activate -> TmAck[accepted=true, message=accepted]"));
      run.waitForJob(2);
      // The checks rely on the list order: index 0 is campaign 700 and index 1 is ecare 800.
      String sJob = run.mtsJobs().get(0);
      assertTrue(sJob, sJob.contains("TID:000000000000700") && sJob.contains("TYPE:RSCHEDULEemIM\n") && sJob.contains(LIST));
      assertTrue(sJob, sJob.contains("mail.subject = \"hana 700\""));
      assertEquals("W", run.query("SELECT CAMPAIGN_STS FROM NVCAMPAIGN WHERE CAMPAIGN_NO = 700"));
      assertEquals("XW3", run.query("SELECT RESULT_STS || TARGET_CNT FROM NVSENDRESULT WHERE CAMPAIGN_NO = 700"));
      sJob = run.mtsJobs().get(1);
      assertTrue(sJob, sJob.contains("TID:000000000000800") && sJob.contains("TYPE:RSCHEDULEecIM\n") && sJob.contains(LIST));
      assertEquals("XW3", run.query("SELECT RESULT_STS || TARGET_CNT FROM NVECARESENDRESULT WHERE ECARE_NO = 800"));
      // the site's schedulers are not the common ones that stopSchduler joins: standby is answered and LTS stays up
      run.tms("standby");
      assertTrue(run.waitFor("tms", "standby -> ").contains("standby -> TmAck[accepted=true, message=accepted]"));
      // A non-null result means the stop message appeared in the LTS log after standby.
      assertNotNull(run.out("lts"), run.waitFor("lts", "ECareRealtimeScheduler Stop..."));
    }
  }
}
