/*
 * Runs LTS with only use.test.scheduler on and checks that campaigns and ecares in test mode 'T'
 * are sent to the NVTESTUSER rows of their USER_ID. Each test loads the sample data, adds
 * test-mode rows and test users through SQL, starts the run and reads the jobs handed to MTS. The
 * first case also checks that every sending mode returns to R and that no send-result rows are
 * written.
 */
package com.ralbefen.lts.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.ralbefen.lts.LtsRun;

/** The test-send scheduler, on alone: every campaign or ecare in test mode goes to the test users within seconds. */
public class TestSchedulerTest {

  @Test
  public void campaignsAndEcaresInTestModeGoToTheTestUsersOnly() throws Exception {
    try (LtsRun run = new LtsRun(21110)) {
      run.sampleData();
      // Shared column list for both campaign rows; 208 has RELATION_TYPE NULL and 209 has 'R'.
      String sCols = " (CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, USER_ID, SENDING_MODE, CAMPAIGN_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM,"
          + " SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, RELATION_TYPE, CAMPAIGN_STS, SENDSTART_DT, SENDSTART_TM) VALUES ";
      run.sql(
          // 208 due next year, 209 a relation campaign (MultiSendJobWorker, keys of SQLFILTER), ecare 100 of the sample data
          "INSERT INTO NVCAMPAIGN" + sCols + "(208, 10, 'camp 208', 'tester', 'T', 'I', 'M', 'b@x.com', 'Shop', 'shop@x.com', '02', 'cust', 1, 'E',"
              + " NULL, 'R', '20991231', '120000'), (209, 10, 'camp 209', 'tester', 'T', 'I', 'M', 'b@x.com', 'Shop', 'shop@x.com', '02', 'cust', 1,"
              + " 'E', 'R', 'R', '20991231', '120000')",
          "INSERT INTO NVAPPLICATION (CAMPAIGN_NO, APPSOURCE, TYPE) VALUES (208, 'mail.subject = \"208\"', 'G'), (209, 'mail.subject = \"209\"', 'G')",
          "INSERT INTO NVTEMPLATE (CAMPAIGN_NO, SEG, TEMPLATE) VALUES (208, NULL, 'Dear $NAME'), (209, NULL, 'Dear $NAME')",
          "UPDATE NVSEGMENT SET SQLFILTER = 'SELECT USER_KEY FROM TGT_USER WHERE USER_KEY IN (''K002'', ''K003'')' WHERE SEGMENT_NO = 10",
          "UPDATE NVECAREMSG SET SENDING_MODE = 'T', USER_ID = 'tester' WHERE ECARE_NO = 100",
          "INSERT INTO NVTESTUSER (USER_ID, TESTRECEIVER_EMAIL) VALUES ('tester', 't1@test.com'), ('tester', 't2@test.com')");
      run.start("use.test.scheduler=on\n");
      // Waits for three jobs, then sleeps 5 seconds so that an unexpected fourth job would show up
      // in the size check.
      run.waitForJob(3);
      Thread.sleep(5000);
      List<String> lJobs = run.mtsJobs();
      assertEquals(3, lJobs.size());
      // Each of the first two target keys is paired with both test emails, giving rows numbered 1
      // to 4.
      String sTwoRows = "1\t701\tK001\tt1@test.com\tKim\n2\t701\tK001\tt2@test.com\tKim\n3\t701\tK002\tt1@test.com\tLee\n4\t701\tK002\tt2@test.com\tLee\n";
      // Ecare 100's job comes first; the check is that TID: is followed at its own position by the
      // 15-digit number.
      assertTrue(lJobs.get(0), lJobs.get(0).startsWith("TID:000000000000100", lJobs.get(0).indexOf("TID:")));
      assertTrue(lJobs.get(0), lJobs.get(0).contains("TYPE:TSCHEDULEecIM\n") && lJobs.get(0).contains(sTwoRows));
      assertTrue(lJobs.get(1), lJobs.get(1).contains("TYPE:TSCHEDULEemIM\n") && lJobs.get(1).contains(sTwoRows));
      assertTrue(lJobs.get(2), lJobs.get(2).contains("TID:000000000000209"));
      // Relation campaign 209 takes its keys, K002 and K003, from SQLFILTER, and each gets one
      // test email in turn.
      assertTrue(lJobs.get(2), lJobs.get(2).contains("1\t701\tK002\tt1@test.com\tLee\n2\t701\tK003\tt2@test.com\tPark\n[HANDLER]"));
      // Every campaign and ecare must be back in SENDING_MODE R, so the sum of the two counts is
      // 0.
      assertEquals("0", run.query("SELECT (SELECT COUNT(*) FROM NVCAMPAIGN WHERE SENDING_MODE <> 'R') + (SELECT COUNT(*) FROM NVECAREMSG WHERE SENDING_MODE <> 'R') FROM DUAL"));
      assertEquals("0", run.query("SELECT (SELECT COUNT(*) FROM NVSENDRESULT) + (SELECT COUNT(*) FROM NVECARESENDRESULT) FROM DUAL"));
    }
  }

  @Test
  public void anSmsCampaignInTestModeGoesToTheTestUsersPhone() throws Exception {
    try (LtsRun run = new LtsRun(21120)) {
      run.sampleData();
      // Segment 12 adds a constant TEL column mapped to semantic S. The test user's
      // TESTRECEIVER_TEL must replace it in the list line, while the target's key, email and name
      // stay.
      run.sql("INSERT INTO NVSEGMENT (SEGMENT_NO, DBINFO_SEQ, SQLHEAD) VALUES (12, 1, 'SELECT USER_KEY, EMAIL, USER_NM, ''010'' TEL FROM TGT_USER')",
          "INSERT INTO NVSEMANTIC (SEGMENT_NO, FIELD_KEY, FIELD_SEQ) VALUES (12, 'K', 1), (12, 'E', 2), (12, 'N', 3), (12, 'S', 4)",
          "INSERT INTO NVCAMPAIGN (CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, USER_ID, SENDING_MODE, CAMPAIGN_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM,"
              + " SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, CAMPAIGN_STS, SENDSTART_DT, SENDSTART_TM) VALUES (210, 12, 'camp 210',"
              + " 'tester', 'T', 'I', 'S', 'b@x.com', 'Shop', 'shop@x.com', '02', 'cust', 1, 'E', 'R', '20991231', '120000')",
          "INSERT INTO NVAPPLICATION (CAMPAIGN_NO, APPSOURCE, TYPE) VALUES (210, 'sms.text = \"210\"', 'G')",
          "INSERT INTO NVTEMPLATE (CAMPAIGN_NO, SEG, TEMPLATE) VALUES (210, NULL, 'Dear $NAME')",
          "INSERT INTO NVTESTUSER (USER_ID, TESTRECEIVER_EMAIL, TESTRECEIVER_TEL) VALUES ('tester', 't1@test.com', '010-1111-2222')");
      run.start("use.test.scheduler=on\n");
      String sJob = run.waitForJob(1);
      assertTrue(sJob, sJob.contains("\tK001\tkim@example.com\tKim\t010-1111-2222\n"));
    }
  }
}
