package com.ralbefen.lts.restriction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.lts.LtsRun;

/**
 * The send restriction of campaign real sends (em.restriction.use=on), both managers, each in an LTS run of its own at once:
 * restriction.mode C counts the mails per address in the JCS region DC2 of conf/lts/LTS_restriction.ccf; restriction.mode D
 * restricts the addresses NVSENDLOG holds more than restriction.cnt times today, loaded by its timer. restriction.cnt=1.
 */
public class RestrictionTest {

  private static LtsRun cache = null, db = null;

  /** real send campaign due at yyyyMMddHHmm, with handler and template */
  private static String[] campaign(int _iNo, int _iSegment, String _sStart) {
    // Splits _sStart (yyyyMMddHHmm) into SENDSTART_DT, the first 8 characters, and SENDSTART_TM
    // with "00" seconds added, so a start ending in 0930 gives "093000".
    return new String[] {
        "INSERT INTO NVCAMPAIGN (CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, USER_ID, SENDING_MODE, CAMPAIGN_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER,"
            + " SENDER_NM, SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, CAMPAIGN_STS, SENDSTART_DT, SENDSTART_TM) VALUES (" + _iNo
            + ", " + _iSegment + ", 'camp " + _iNo + "', 'admin', 'R', 'I', 'M', 'b@x.com', 'Shop', 'shop@x.com', '02', 'cust', 1, 'E', 'R', '"
            + _sStart.substring(0, 8) + "', '" + _sStart.substring(8) + "00')",
        "INSERT INTO NVAPPLICATION (CAMPAIGN_NO, APPSOURCE, TYPE) VALUES (" + _iNo + ", 'mail.subject = \"camp\"', 'G')",
        "INSERT INTO NVTEMPLATE (CAMPAIGN_NO, SEG, TEMPLATE) VALUES (" + _iNo + ", NULL, 'Dear $NAME')" };
  }

  @BeforeClass
  public static void start() throws Exception {
    long lTick = LtsRun.nextTick(20);
    // sT1 is one minute after sT, so 301 starts after 300 has raised the counts that 301 then
    // checks.
    String sT = LtsRun.kst(lTick, "yyyyMMddHHmm"), sT1 = LtsRun.kst(lTick + 60000, "yyyyMMddHHmm");
    cache = new LtsRun(24140);
    db = new LtsRun(24150);
    cache.sampleData();
    db.sampleData();
    // segment 20: lee three times, park once
    cache.sql("CREATE TABLE TGT_DUP (USER_KEY VARCHAR2(20), EMAIL VARCHAR2(100), USER_NM VARCHAR2(50))",
        "INSERT INTO TGT_DUP VALUES ('D1', 'lee@example.com', 'Lee'), ('D2', 'lee@example.com', 'Lee'), ('D3', 'lee@example.com', 'Lee'),"
            + " ('D4', 'park@example.com', 'Park')",
        "INSERT INTO NVSEGMENT (SEGMENT_NO, DBINFO_SEQ, SQLHEAD, SQLBODY, SQLTAIL) VALUES (20, 1, 'SELECT USER_KEY, EMAIL, USER_NM FROM TGT_DUP',"
            + " 'WHERE USER_KEY LIKE ''D%''', 'ORDER BY USER_KEY')",
        "INSERT INTO NVSEMANTIC (SEGMENT_NO, FIELD_KEY, FIELD_SEQ) VALUES (20, 'K', 1), (20, 'E', 2), (20, 'N', 3)");
    cache.sql(campaign(300, 20, sT));
    cache.sql(campaign(301, 10, sT1));
    // Mode C reads region DC2 from this file. Without it the start fails, as the last test shows.
    cache.write("conf/lts/LTS_restriction.ccf", new String(Files.readAllBytes(new File("sample/conf/lts/LTS_restriction.ccf").toPath()), "UTF-8"));
    // today lee twice, park once (SEND_DT yyMMdd); the campaign comes a tick after the timer's first load
    String sDay = LtsRun.kst(System.currentTimeMillis(), "yyMMdd");
    db.sql("INSERT INTO NVSENDLOG (CAMPAIGN_NO, CUSTOMER_KEY, CUSTOMER_EMAIL, ERROR_CD, SEND_DT) VALUES (1, 'K002', 'lee@example.com', '000', '" + sDay
        + "'), (2, 'K002', 'lee@example.com', '000', '" + sDay + "'), (2, 'K003', 'park@example.com', '000', '" + sDay + "'),"
        + " (1, 'K001', 'kim@example.com', '000', '000101'), (2, 'K001', 'kim@example.com', '000', '000101')");
    db.sql(campaign(400, 10, sT1));
    String sOn = "emarketing.scheduler=on\nem.restriction.use=on\nrestriction.cnt=1\n";
    cache.start(sOn + "restriction.mode=C\n");
    db.start(sOn + "restriction.mode=D\n");
  }

  @AfterClass
  public static void stop() {
    // A constructor that threw leaves its field null, so each run is checked before it is closed.
    for (LtsRun run : new LtsRun[] { cache, db }) {
      if (run != null) run.close();
    }
  }

  @Test
  public void cacheModeCountsTheMailsOfAnAddressOverCampaignsAndRestrictsThoseOverTheCount() throws Exception {
    // the count is checked before it is raised: restriction.cnt=1 lets two mails through
    assertEquals("D1:701 D2:701 D3:999 D4:701", LtsRun.rejcd(cache.jobOf(300, "")));
    // After 300, lee stands at 2 and is rejected, park at 1 still passes, and kim at 0 passes.
    assertEquals("K001:701 K002:999 K003:701", LtsRun.rejcd(cache.jobOf(301, "")));
  }

  @Test
  public void dbModeRestrictsTheAddressesSentToMoreThanTheCountToday() throws Exception {
    // Lee has two sends today, which is over restriction.cnt=1. Kim's two sends are on another
    // day, and park's single send is not over the count.
    assertEquals("K001:701 K002:999 K003:701", LtsRun.rejcd(db.jobOf(400, "")));
    assertTrue(db.out("lts"), !db.out("lts").contains("tick failed"));
  }

  @Test
  public void aMissingCacheConfigStopsTheStart() throws Exception {
    // This run has no sample data and no copied ccf, so turning the restriction on must end it
    // with exit code 255.
    try (LtsRun run = new LtsRun(24160)) {
      String sOut = run.start("em.restriction.use=on\n");
      assertEquals(sOut, 255, run.ltsExitCode());
      assertTrue(sOut, sOut.contains("Restriction create instance error!"));
      assertTrue(sOut, sOut.contains("conf/lts/LTS_restriction.ccf (No such file or directory)"));
    }
  }
}
