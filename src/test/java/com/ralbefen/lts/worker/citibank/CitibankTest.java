/*
 * Runs the citibank site config with a one-shot schedule due at the next tick for two billing
 * ecares and checks what each leaves. Ecare 201 must reach MTS as a MAIL_TYPE S job with all three
 * sample targets and a send result whose ACCOUNT_YM is the month after the tick. Ecare 202 must
 * fail in its branch with an H2 TO_DATE error and leave no result row, so exactly one job is sent.
 */
package com.ralbefen.lts.worker.citibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

import com.ralbefen.lts.LtsRun;

/**
 * citibank (sample/sites/citibank.conf, encrypted DB passwords): a scheduled ecare through the ECareScheduler's citibank branch
 * (MAIL_TYPE S, the billing month in NVECARESENDRESULT.ACCOUNT_YM) and the common JobWorker, to the MTS stand-in (one tick, GMT+9).
 */
public class CitibankTest {

  /**
   * Both ecares use schedule 1 and SERVICE_TYPE B; only ACCOUNT_DT differs, and it is inserted as
   * a number.
   */
  private static String ecare(int _iNo, int _iAccountDt) {
    return "INSERT INTO NVECAREMSG (ECARE_NO, SEGMENT_NO, ECARE_NM, USER_ID, SENDING_MODE, ECARE_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER, SENDER_NM,"
        + " SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, ECARE_STS, ECMSCHEDULE_NO, SERVICE_TYPE, ACCOUNT_DT) VALUES (" + _iNo
        + ", 10, 'statement', 'admin', 'R', 'I', 'M', 'b@x.com', 'Bank', 'bank@x.com', '02', 'cust', 1, 'E', 'R', 1, 'B', " + _iAccountDt + ")";
  }

  @Test
  public void aScheduledBillingEcareIsSentWithItsAccountMonth() throws Exception {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+09:00"));
    cal.setTimeInMillis(LtsRun.nextTick(15));
    String sT = LtsRun.kst(cal.getTimeInMillis(), "yyyyMMddHHmm");
    cal.add(Calendar.MONTH, 1);
    // sNextMonth is the tick's month plus one in GMT+9 with Calendar rolling the year, so a tick
    // in month 12 expects month 01 of the next year.
    String sNextMonth = LtsRun.kst(cal.getTimeInMillis(), "yyyyMM");
    try (LtsRun run = new LtsRun(27200)) {
      run.sampleData();
      // Schedule 1 runs on the tick's date only, with INVOKE_TM set to the tick's HHmm plus 00
      // seconds; the NVCYCLEITEM insert fills its columns by position.
      run.sql("UPDATE NVDBINFO SET DBPASSWORD = 'Obvr0ndAwX4='",
          // account day 0: today is past it, so the month after; account day 31: never past it, the branch H2 can't run (TO_DATE(SYSDATE))
          ecare(201, 0), ecare(202, 31),
          "INSERT INTO NVECMSCHEDULE (ECMSCHEDULE_NO, CYCLE_CD, SENDSTART_DT, SENDEND_DT, INVOKE_TM) VALUES (1, '4', '" + sT.substring(0, 8) + "', '"
              + sT.substring(0, 8) + "', '" + sT.substring(8) + "00')",
          "INSERT INTO NVCYCLEITEM VALUES (1, 'FULLDAY', 'Y')",
          "INSERT INTO NVECMSGHANDLER (ECARE_NO, APPSOURCE, TYPE) VALUES (201, 'mail.subject = \"statement\"', 'G'), (202, 'x', 'G')",
          "INSERT INTO NVECARETEMPLATE (ECARE_NO, SEG, TEMPLATE) VALUES (201, NULL, 'Dear $NAME'), (202, NULL, 'x')");
      run.start(new String(Files.readAllBytes(Paths.get("sample/sites/citibank.conf"))) + "ecare.scheduler=on\n");
      String sJob = run.waitForJob(1);
      assertTrue(sJob, sJob.contains("TID:000000000000201") && sJob.contains("TYPE:RSCHEDULEecIM\n") && sJob.contains("MAIL_TYPE:S\n"));
      assertTrue(sJob, sJob.contains("[LIST] 4 lines\nSEQ\tREJCD\tUSER_KEY\tEMAIL\tUSER_NM\n1\t701\tK001\tkim@example.com\tKim\n"
          + "2\t701\tK002\tlee@example.com\tLee\n3\t701\tK003\tpark@example.com\tPark\n[HANDLER] 1 lines\nmail.subject = \"statement\"\n"));
      // XW with target count 3 and the month after the tick for ecare 201.
      assertEquals("XW 3 " + sNextMonth, run.query("SELECT RESULT_STS || ' ' || TARGET_CNT || ' ' || ACCOUNT_YM FROM NVECARESENDRESULT WHERE ECARE_NO = 201"));
      // Ecare 202 leaves only this H2 error and no result row, so MTS gets one job.
      run.waitFor("lts", "Function \"TO_DATE\": Invalid date format");
      assertNull(run.query("SELECT ECARE_NO FROM NVECARESENDRESULT WHERE ECARE_NO = 202"));
      assertEquals(1, run.mtsJobs().size());
    }
  }
}
