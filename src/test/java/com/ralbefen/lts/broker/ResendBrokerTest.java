/*
 * Drives resend requests through a running LTS with use.realtime.resend=on and checks the job the
 * MTS process keeps. Each test picks a site with site.name, and the greeting then names the
 * service that answers: single for the default site, citibank, realtime for scfirstbank, and
 * emarketing and ecare for sssecurity. It sends that service's arguments and matches the list
 * lines, so the test shows which recipient and address each site resends to. Interface rows let
 * the sssecurity cases check that only customers of the source result are kept. A final test runs
 * every broker's error replies in turn, restarting LtsStart per site while the TMS and MTS keep
 * running.
 */
package com.ralbefen.lts.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralbefen.lts.LtsRun;

/**
 * Resend requests: ResendListener (EcareResendListener for sssecurity), the site's broker, JobManager and the site's
 * resend worker as LtsStart joins them with use.realtime.resend=on, to the MTS stand-in.
 */
public class ResendBrokerTest {

  /** "" encrypted as the xCryption stand-in's citibank_decrypt reads it (DES, key "citibank", Base64) */
  private static final String CITI_EMPTY_PASSWORD = "Obvr0ndAwX4=";

  /**
   * "2 lines" counts the header line plus one recipient row.
   */
  private static final String LIST = "[LIST] 2 lines\nSEQ\tREJCD\tUSER_KEY\tEMAIL\tUSER_NM\n";

  /** an interface target: C01 was sent in result 1234, C02 in 9999 */
  private static final String[] IF_ROWS = {
      "CREATE TABLE TGT_IF (REQDT VARCHAR2(8), SVCGRPCD VARCHAR2(20), SNDSEQ VARCHAR2(20), CUSCIF VARCHAR2(20), EMAIL VARCHAR2(100))",
      "INSERT INTO TGT_IF VALUES ('20240101', 'G1', '1', 'C01', 'kim@example.com'), ('20240101', 'G1', '2', 'C02', 'lee@example.com')",
      "INSERT INTO UMS_SVC_REAL_INFO (SEQNO, SNDSEQ, REQDT, SVCGRPCD, EMAIL_RESULT_SEQ) VALUES (1, '1', '20240101', 'G1', 1234), (2, '2', '20240101', 'G1', 9999)" };

  /**
   * The NM column is CUSCIF under another name. The list ends at [HANDLER] right after C01, so a
   * match proves C02 was left out.
   */
  private static final String IF_LIST = "[LIST] 2 lines\nSEQ\tREJCD\tCUSCIF\tEMAIL\tNM\n1\t701\tC01\tkim@example.com\tC01\n[HANDLER]";

  @Test
  public void commonSiteResendsOneRecipientToTheAddressOfResendKey() throws Exception {
    // Base 23100, so the em resend port is 23103.
    try (LtsRun run = new LtsRun(23100)) {
      run.sampleData();
      run.start("use.realtime.resend=on\n");
      // The default site answers with SingleResendBroker. RESEND_ID picks the K002 row and
      // RESEND_KEY gives the address it is sent to.
      assertEquals("220 LTS single resend service ready|250|250|250|250|221",
          LtsRun.request(23103, "AID:100", "RESEND_ID:K002", "RESEND_KEY:new@example.com", "COMMIT", "QUIT"));
      String sJob = run.waitForJob(1);
      // K002 keeps its own name but carries the address from RESEND_KEY, and is the only
      // recipient.
      assertTrue(sJob, sJob.contains(LIST + "1\t701\tK002\tnew@example.com\tLee\n[HANDLER] 1 lines\nmail.subject"));
      assertTrue(sJob, sJob.contains("RESEND_ID:K002") && sJob.contains("_RESEND_YN:Y"));
      // The send result counts the one resent recipient, not the three of the segment.
      assertEquals("1", run.query("SELECT TARGET_CNT FROM NVECARESENDRESULT WHERE ECARE_NO = 100"));
    }
  }

  @Test
  public void citibankResendRunsTheConditionOfNvcndsqlToTheGivenAddress() throws Exception {
    try (LtsRun run = new LtsRun(23110)) {
      run.sampleData();
      // The NVCNDSQL row is ecare 100, type C, seq 1, with a FROM part and an extra AND condition
      // on K002. The segment head is given its select list so that FROM part can follow it.
      run.sql("UPDATE NVDBINFO SET DBPASSWORD = '" + CITI_EMPTY_PASSWORD + "'",
          "UPDATE NVSEGMENT SET SQLHEAD = 'SELECT USER_KEY, EMAIL, USER_NM' WHERE SEGMENT_NO = 10",
          "INSERT INTO NVCNDSQL VALUES (100, 'C', 1, 'FROM TGT_USER', 'AND USER_KEY = ''K002'' ', NULL)");
      // The same encrypted value is set as jdbc.password so that the citibank site can read it.
      run.start("use.realtime.resend=on\nsite.name=citibank\njdbc.password=" + CITI_EMPTY_PASSWORD + "\n");
      // RESEND_TYPE and QUERY_SEQ select the NVCNDSQL row, and SEND_EMAIL_ADDR gives the address.
      assertEquals("220 LTS citibank resend service ready|250|250|250|250|250|221", LtsRun.request(23113, "AID:100", "RESEND_TYPE:C",
          "QUERY_SEQ:1", "SEND_EMAIL_ADDR:new@example.com", "COMMIT", "QUIT"));
      String sJob = run.waitForJob(1);
      // The query in the job joins the segment's own condition with the AND clause of the NVCNDSQL
      // row before the ORDER BY.
      assertTrue(sJob, sJob.contains("WHERE USER_KEY LIKE 'K%' AND USER_KEY = 'K002' ORDER BY USER_KEY\n"));
      assertTrue(sJob, sJob.contains(LIST + "1\t701\tK002\tnew@example.com\tLee\n[HANDLER] 1 lines\nmail.subject"));
    }
  }

  @Test
  public void scfirstbankResendRunsResendconditionAsItCame() throws Exception {
    try (LtsRun run = new LtsRun(23120)) {
      run.sampleData();
      run.start("use.realtime.resend=on\nsite.name=scfirstbank\n");
      // RESENDCONDITION is a complete SELECT, and the job lists exactly its one row.
      assertEquals("220 LTS realtime resend service ready|250|250|250|221", LtsRun.request(23123, "AID:100",
          "RESENDCONDITION:SELECT USER_KEY, EMAIL, USER_NM FROM TGT_USER WHERE USER_KEY = 'K003'", "COMMIT", "QUIT"));
      String sJob = run.waitForJob(1);
      assertTrue(sJob, sJob.contains(LIST + "1\t701\tK003\tpark@example.com\tPark\n[HANDLER] 1 lines\nmail.subject"));
    }
  }

  @Test
  public void sssecurityEmarketingResendSendsTheCampaignToTheKeysOfCuskey() throws Exception {
    try (LtsRun run = new LtsRun(23130)) {
      run.sampleData();
      // campaign 301 on segment 11, which joins the interface table
      run.sql(IF_ROWS);
      // Segment 11 joins UMS_SVC_REAL_INFO and TGT_IF, borrows segment 10's field keys, and is the
      // segment of campaign 301.
      run.sql("INSERT INTO NVSEGMENT (SEGMENT_NO, DBINFO_SEQ, SQLHEAD) VALUES (11, 1, 'SELECT T.CUSCIF, T.EMAIL, T.CUSCIF NM FROM UMS_SVC_REAL_INFO I, TGT_IF T')",
          "INSERT INTO NVSEMANTIC (SEGMENT_NO, FIELD_KEY, FIELD_SEQ) SELECT 11, FIELD_KEY, FIELD_SEQ FROM NVSEMANTIC WHERE SEGMENT_NO = 10",
          "INSERT INTO NVCAMPAIGN (CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, CHANNEL_TYPE) VALUES (301, 11, 'if mail', 'M')",
          "INSERT INTO NVAPPLICATION VALUES (301, 'mail.subject = \"If\"', 'G')", "INSERT INTO NVTEMPLATE VALUES (301, NULL, 'Hello $NM')");
      // Segment 10 loses its tail, its K field is named USER_KEY, and campaign 300 is put on it.
      run.sql("UPDATE NVSEGMENT SET SQLTAIL = NULL WHERE SEGMENT_NO = 10",
          "UPDATE NVSEMANTIC SET FIELD_NM = 'USER_KEY' WHERE SEGMENT_NO = 10 AND FIELD_KEY = 'K'",
          "INSERT INTO NVCAMPAIGN (CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, CHANNEL_TYPE) VALUES (300, 10, 'news mail', 'M')",
          "INSERT INTO NVAPPLICATION VALUES (300, 'mail.subject = \"News\"', 'G')", "INSERT INTO NVTEMPLATE VALUES (300, NULL, 'Hello $NAME')");
      run.start("use.realtime.resend=on\nsite.name=sssecurity\n");
      // The key is 15 digits of campaign, 000000000000300 for 300, then 16 of source result seq,
      // 0000000000000001, then a space and the channel type M at index 32. That is why the job
      // shows _SRC_RESULT_SEQ 0000000000000001 and the em type.
      assertEquals("220 LTS emarketing resend service ready|250|250|250|221",
          LtsRun.request(23133, "KEY:0000000000003000000000000000001 M", "CUSKEY:K001,K003", "COMMIT", "QUIT"));
      String sJob = run.waitForJob(1);
      assertTrue(sJob, sJob.contains("TYPE:RREALTIMEemIM") && sJob.contains("_SRC_RESULT_SEQ:0000000000000001"));
      // "3 lines" is the header plus the two CUSKEY rows, K001 and K003. K002 from the segment is
      // not listed.
      assertTrue(sJob, sJob.contains("[LIST] 3 lines\nSEQ\tREJCD\tUSER_KEY\tEMAIL\tUSER_NM\n1\t701\tK001\tkim@example.com\tKim\n"
          + "2\t701\tK003\tpark@example.com\tPark\n[HANDLER] 1 lines\nmail.subject = \"News\""));
      // on the interface segment only the CUSKEY rows of the source result
      assertEquals("220 LTS emarketing resend service ready|250|250|250|221",
          LtsRun.request(23133, "KEY:0000000000003010000000000001234 M", "CUSKEY:C01,C02", "COMMIT", "QUIT"));
      // This is the second job file by sorted name, for key 000000000000301 plus source seq
      // 0000000000001234.
      sJob = run.waitForJob(2);
      // C01's real-info row has EMAIL_RESULT_SEQ 1234 and C02's has 9999, so only C01 passes.
      assertTrue(sJob, sJob.contains(IF_LIST));
    }
  }

  @Test
  public void sssecurityEcareResendKeepsTheCustomersOfTheSourceResult() throws Exception {
    try (LtsRun run = new LtsRun(23140)) {
      run.sampleData();
      run.sql(IF_ROWS);
      // Ecare 100's segment 10 becomes the interface join, with body and tail cleared.
      run.sql("UPDATE NVSEGMENT SET SQLHEAD = 'SELECT T.CUSCIF, T.EMAIL, T.CUSCIF NM FROM UMS_SVC_REAL_INFO I, TGT_IF T', SQLBODY = NULL, SQLTAIL = NULL WHERE SEGMENT_NO = 10");
      run.start("use.realtime.resend=on\nsite.name=sssecurity\n");
      // The ecare key is 15 digits of ecare, 100, then 16 of source seq, 1234, with no channel
      // suffix. It goes to the ec resend port, base+4.
      assertEquals("220 LTS ecare resend service ready|250|250|250|221",
          LtsRun.request(23144, "KEY:0000000000001000000000000001234", "CUSKEY:C01,C02", "COMMIT", "QUIT"));
      String sJob = run.waitForJob(1);
      // C02 was asked for too, but its EMAIL_RESULT_SEQ is not the key's source result seq
      assertTrue(sJob, sJob.contains(IF_LIST));
    }
  }

  @Test
  public void errorRepliesOfEachBroker() throws Exception {
    // Base 23150: em resend on 23153, ec resend on 23154.
    try (LtsRun run = new LtsRun(23150)) {
      run.sampleData();
      run.start("use.realtime.resend=on\n");
      // COMMIT without AID, a bad AID, an argument without AID, a COMMIT that JobIntercepter fails (no ecare 999)
      assertEquals("220 LTS single resend service ready|554|500|500|250|554|221",
          LtsRun.request(23153, "COMMIT", "AID:x1", "RESEND_ID:K1", "AID:999", "COMMIT", "QUIT"));
      // then per site: COMMIT without a job, a bad AID or short KEY, an argument without a job
      // (the emarketing key needs the channel type at [32], so 31 chars are short there)
      String[][] cases = {
          { "site.name=citibank\njdbc.password=" + CITI_EMPTY_PASSWORD, "23153", "AID:x1", "RESEND_TYPE:C", "citibank" },
          { "site.name=scfirstbank", "23153", "AID:x1", "RESENDCONDITION:x", "realtime" },
          { "site.name=sssecurity", "23153", "KEY:0000000000003000000000000000001", "CUSKEY:K1", "emarketing" },
          { null, "23154", "KEY:000000000000100", "CUSKEY:K1", "ecare" } };
      // For a non-null config only LtsStart restarts with that site's config. The null case keeps
      // the sssecurity process and uses its ecare port, where a 15-digit KEY is short of the 31
      // digits needed.
      for (String[] c : cases) {
        if (c[0] != null) {
          run.killLts();
          run.write("lts.conf", "use.realtime.resend=on\n" + c[0] + "\n");
          run.startLts("127.0.0.1", "23150", "lts1");
        }
        // For each broker: COMMIT without a job gets 554, a bad AID or short KEY gets 500, and an
        // argument without a job gets 500.
        assertEquals("220 LTS " + c[4] + " resend service ready|554|500|500|221",
            LtsRun.request(Integer.parseInt(c[1]), "COMMIT", c[2], c[3], "QUIT"));
      }
      // Even the AID:999 COMMIT, refused with 554 after JobIntercepter failed, sent nothing to the
      // MTS.
      assertEquals(0, run.mtsJobs().size());
    }
  }
}
