package com.ralbefen.lts.reject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralbefen.lts.LtsRun;

/**
 * The reject managers as LtsStart chooses them by site.name, and the workers that read their lists: a reject is written as
 * REJCD 999 in the list the MTS keeps. LTS runs at once (common site, KEB, IBK, KFCC, sssecurity); campaigns come from the
 * campaign scheduler at the tick T (or T+1), realtime requests are ecare 100. Segment 10: K001 kim, K002 lee, K003 park.
 */
public class RejectManagerTest {

  private static LtsRun common = null, keb = null, ibk = null, kfcc = null, kebOff = null, sss = null, kebSync = null;

  /** LTS time (GMT+9) of the tick T, of T+1 minute and of now, as yyyyMMddHHmm */
  private static String sT, sT1;

  /** campaign on segment 10 due at yyyyMMddHHmm */
  private static String campaign(int _iNo, String _sStart, String _sKebServiceType) {
    return "INSERT INTO NVCAMPAIGN (CAMPAIGN_NO, SEGMENT_NO, CAMPAIGN_NM, USER_ID, SENDING_MODE, CAMPAIGN_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER,"
        + " SENDER_NM, SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, CAMPAIGN_STS, SENDSTART_DT, SENDSTART_TM, KEB_SERVICE_TYPE)"
        + " VALUES (" + _iNo + ", 10, 'camp " + _iNo + "', 'admin', 'R', 'I', 'M', 'b@x.com', 'Shop', 'shop@x.com', '02', 'cust', 1, 'E', 'R', '"
        + _sStart.substring(0, 8) + "', '" + _sStart.substring(8) + "00', " + _sKebServiceType + ")";
  }

  private static final String[] HANDLERS = {
      "INSERT INTO NVAPPLICATION (CAMPAIGN_NO, APPSOURCE, TYPE) SELECT CAMPAIGN_NO, 'mail.subject = \"camp\"', 'G' FROM NVCAMPAIGN",
      "INSERT INTO NVTEMPLATE (CAMPAIGN_NO, SEG, TEMPLATE) SELECT CAMPAIGN_NO, NULL, 'Dear $NAME' FROM NVCAMPAIGN" };

  /** NVREJECT kim (campaigns), NVECAREREJECT lee for ecare 100, both long ago */
  private static final String[] NVREJECTS = { "INSERT INTO NVREJECT (CUSTOMER_EMAIL, REJECT_DT, REJECT_TM) VALUES ('kim@example.com', '20000101', '0000')",
      "INSERT INTO NVECAREREJECT (ECARE_NO, CUSTOMER_EMAIL, REJECT_DT, REJECT_TM) VALUES (100, 'lee@example.com', '20000101', '0000')" };

  @BeforeClass
  public static void start() throws Exception {
    long lTick = LtsRun.nextTick(45);
    sT = LtsRun.kst(lTick, "yyyyMMddHHmm");
    sT1 = LtsRun.kst(lTick + 60000, "yyyyMMddHHmm");
    common = new LtsRun(24100);
    keb = new LtsRun(24110);
    ibk = new LtsRun(24120);
    kfcc = new LtsRun(24130);
    kebOff = new LtsRun(24190);
    sss = new LtsRun(24140);
    kebSync = new LtsRun(24200);
    for (LtsRun run : new LtsRun[] { common, keb, ibk, kfcc, kebOff, sss, kebSync }) {
      run.sampleData();
    }
    common.sql(NVREJECTS);
    common.sql(campaign(200, sT, "NULL"));
    common.sql(HANDLERS);
    ibk.sql(NVREJECTS);
    ibk.sql(campaign(200, sT1, "NULL"));
    ibk.sql(HANDLERS);
    kfcc.sql(NVREJECTS);
    kfcc.sql(campaign(200, sT, "NULL"));
    kfcc.sql(HANDLERS);
    sss.sql(NVREJECTS);
    sss.sql(campaign(200, sT, "NULL"));
    sss.sql(HANDLERS);
    keb.sql("INSERT INTO EMAIL_BLACKLIST (CUSTOMER_EMAIL) VALUES ('kim@example.com')",
        "INSERT INTO EMAIL_REJECT (SERVICE_TYPE, CUSTOMER_ID, CUSTOMER_EMAIL, REJECT_YN, CREATE_DT, LAST_MODIFIED_DT) VALUES"
            + " ('NEWS', 'K002', 'lee@example.com', 'Y', '20000101000000', '20000101000000'),"
            + " ('NEWS', 'K003', 'park@example.com', 'N', '20000101000000', '20000101000000')",
        campaign(200, sT1, "'NEWS'"), campaign(201, sT1, "'OTHER'"), campaign(202, sT1, "NULL"));
    keb.sql(HANDLERS);
    kebOff.sql("INSERT INTO EMAIL_BLACKLIST (CUSTOMER_EMAIL) VALUES ('kim@example.com')", campaign(200, sT1, "'NEWS'"));
    kebOff.sql(HANDLERS);
    String sOn = "realtime.listener=on\nemarketing.scheduler=on\nuse.reject.manager=on\n";
    common.start(sOn + "reject.sync.time=" + sT.substring(8) + "\n");
    // ecare 100 before T, then a reject added after the start, which the sync at T picks up
    assertEquals("250", common.realtime());
    jobs(common, 100, 1);
    String sNow = LtsRun.kst(System.currentTimeMillis(), "yyyyMMddHHmm");
    common.sql("INSERT INTO NVECAREREJECT (ECARE_NO, CUSTOMER_EMAIL, REJECT_DT, REJECT_TM) VALUES (100, 'park@example.com', '" + sNow.substring(0, 8)
        + "', '" + sNow.substring(8) + "')");
    keb.start(sOn + "site.name=KEB\nreject.sync.time=" + sT.substring(8) + "\n");
    // a KEB reject of the service NEWS, changed after the start: the sync at T adds it to the loaded ones
    sNow = LtsRun.kst(System.currentTimeMillis(), "yyyyMMddHHmmss");
    keb.sql("INSERT INTO EMAIL_REJECT (SERVICE_TYPE, CUSTOMER_ID, CUSTOMER_EMAIL, REJECT_YN, CREATE_DT, LAST_MODIFIED_DT) VALUES ('NEWS', 'K009',"
        + " 'z@example.com', 'Y', '" + sNow + "', '" + sNow + "')");
    ibk.start(sOn + "site.name=IBK\n");
    kfcc.start(sOn + "site.name=KFCC\n");
    sss.start(sOn + "site.name=sssecurity\n");
    kebOff.start("realtime.listener=on\nemarketing.scheduler=on\nsite.name=KEB\n");
    // no reject.sync.time: a KEB sync every minute
    kebSync.sql("INSERT INTO EMAIL_BLACKLIST (CUSTOMER_EMAIL) VALUES ('kim@example.com')",
        "INSERT INTO EMAIL_REJECT (SERVICE_TYPE, CUSTOMER_ID, CUSTOMER_EMAIL, REJECT_YN, CREATE_DT, LAST_MODIFIED_DT) VALUES"
            + " ('NEWS', 'K002', 'lee@example.com', 'Y', '20000101000000', '20000101000000')");
    kebSync.start(sOn + "site.name=KEB\n");
  }

  @AfterClass
  public static void stop() {
    for (LtsRun run : new LtsRun[] { common, keb, ibk, kfcc, kebOff, sss, kebSync }) {
      if (run != null) run.close();
    }
  }

  /** the jobs the MTS kept for the number, oldest first; waits for n of them */
  private static List<String> jobs(LtsRun _run, int _iNo, int _iCount) throws Exception {
    long lEnd = System.currentTimeMillis() + 150000;
    while (true) {
      List<String> l = new ArrayList<String>();
      for (String s : _run.mtsJobs()) {
        if (s.contains("TID:" + String.format("%015d", _iNo)) && s.endsWith("[END]\n")) l.add(s);
      }
      if (l.size() >= _iCount) return l;
      if (System.currentTimeMillis() > lEnd) throw new AssertionError("no job " + _iNo + " #" + _iCount + "; LTS printed:\n" + _run.out("lts"));
      Thread.sleep(300);
    }
  }

  private static String line(LtsRun _run, String _sLine) throws Exception {
    try (Socket s = new Socket("127.0.0.1", _run.m_iPort + 2)) {
      s.setSoTimeout(30000);
      BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
      PrintWriter pw = new PrintWriter(s.getOutputStream(), true);
      br.readLine();
      pw.print(_sLine + "\r\n");
      pw.flush();
      return br.readLine();
    }
  }

  @Test
  public void commonSiteRejectsEcareAndCampaignAddressesSyncsAtTheSyncTimeAndResetsOnRequest() throws Exception {
    // ecare: NVECAREREJECT only
    assertEquals("K001:701 K002:999 K003:701", LtsRun.rejcd(jobs(common, 100, 1).get(0)));
    // campaign: NVREJECT only
    assertEquals("K001:999 K002:701 K003:701", LtsRun.rejcd(jobs(common, 200, 1).get(0)));
    common.waitFor("lts", "RejectManager -  - PreviousSync Time");
    Thread.sleep(2000);
    assertEquals("250", common.realtime());
    assertEquals("K001:701 K002:999 K003:999", LtsRun.rejcd(jobs(common, 100, 2).get(1)));
    // RESET REJECT reloads the whole lists
    common.sql("DELETE FROM NVECAREREJECT WHERE CUSTOMER_EMAIL = 'lee@example.com'",
        "INSERT INTO NVECAREREJECT (ECARE_NO, CUSTOMER_EMAIL, REJECT_DT, REJECT_TM) VALUES (100, 'kim@example.com', '20000101', '0000')");
    assertEquals("REJECT SUCCESS!!", line(common, "RESET REJECT"));
    assertEquals("250", common.realtime());
    assertEquals("K001:999 K002:701 K003:999", LtsRun.rejcd(jobs(common, 100, 3).get(2)));
  }

  @Test
  public void kebRejectsBlacklistedAddressesAndCustomersRejectingTheCampaignsService() throws Exception {
    // realtime jobs go through the KEB worker too; its lists are for campaigns
    assertEquals("250", keb.realtime());
    assertEquals("K001:701 K002:701 K003:701", LtsRun.rejcd(jobs(keb, 100, 1).get(0)));
    // after the sync at T added K009 to NEWS: K002 (Y) still rejected for NEWS, K003 (N) not
    assertEquals("K001:999 K002:999 K003:701", LtsRun.rejcd(jobs(keb, 200, 1).get(0)));
    assertTrue(keb.out("lts"), keb.out("lts").contains("[NEWS] total size :3"));
    assertEquals("K001:999 K002:701 K003:701", LtsRun.rejcd(jobs(keb, 201, 1).get(0)));
    // no service type: a reject of any service
    assertEquals("K001:999 K002:999 K003:701", LtsRun.rejcd(jobs(keb, 202, 1).get(0)));
    // without use.reject.manager no list is loaded, and campaigns go to all
    assertEquals("K001:701 K002:701 K003:701", LtsRun.rejcd(jobs(kebOff, 200, 1).get(0)));
  }

  /** the number of list prints in the text */
  private static int prints(String _sOut) {
    return _sOut.split("\\[printRejectList\\]", -1).length - 1;
  }

  /** what LTS printed from its n-th list print (0 the first) on, once there is one */
  private static String print(LtsRun _run, int _iNth) throws Exception {
    long lEnd = System.currentTimeMillis() + 150000;
    while (true) {
      String[] sa = _run.out("lts").split("\\[printRejectList\\]", -1);
      if (sa.length > _iNth + 1) return sa[_iNth + 1];
      if (System.currentTimeMillis() > lEnd) throw new AssertionError("no list print #" + _iNth + "; LTS printed:\n" + _run.out("lts"));
      Thread.sleep(300);
    }
  }

  @Test
  public void aKebSyncThatFailsKeepsTheBlacklistAndTheNextOneReadsTheChangesSinceTheLastGoodOne() throws Exception {
    print(kebSync, 0);
    kebSync.sql("ALTER TABLE EMAIL_BLACKLIST RENAME TO EMAIL_BLACKLIST_AWAY");
    String sNow = LtsRun.kst(System.currentTimeMillis(), "yyyyMMddHHmmss");
    kebSync.sql("INSERT INTO EMAIL_REJECT (SERVICE_TYPE, CUSTOMER_ID, CUSTOMER_EMAIL, REJECT_YN, CREATE_DT, LAST_MODIFIED_DT) VALUES ('NEWS', 'K003',"
        + " 'park@example.com', 'Y', '" + sNow + "', '" + sNow + "')");
    // the print after the failed sync still has kim on the blacklist
    String sOut = kebSync.waitFor("lts", "\"EMAIL_BLACKLIST\" not found");
    int iFailed = prints(sOut.substring(0, sOut.indexOf("\"EMAIL_BLACKLIST\" not found")));
    assertTrue(print(kebSync, iFailed), print(kebSync, iFailed).contains("m_alCRM_BLACKLIST\n total size :1\n"));
    kebSync.sql("ALTER TABLE EMAIL_BLACKLIST_AWAY RENAME TO EMAIL_BLACKLIST");
    int iNext = prints(kebSync.out("lts"));
    assertTrue(print(kebSync, iNext), print(kebSync, iNext).contains("[NEWS] total size :2\n"));
  }

  @Test
  public void ibkAndKfccWorkersReadTheListsOfTheirSitesManagers() throws Exception {
    for (LtsRun run : new LtsRun[] { ibk, kfcc }) {
      assertEquals("250", run.realtime());
      assertEquals("K001:701 K002:999 K003:701", LtsRun.rejcd(jobs(run, 100, 1).get(0)));
      assertEquals("K001:999 K002:701 K003:701", LtsRun.rejcd(jobs(run, 200, 1).get(0)));
    }
  }

  @Test
  public void theSssecurityWorkerReadsTheCommonManagersCampaignRejects() throws Exception {
    assertEquals("K001:999 K002:701 K003:701", LtsRun.rejcd(jobs(sss, 200, 1).get(0)));
  }
}
