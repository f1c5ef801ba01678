/*
 * Sends realtime requests carrying only an AID to a server with the job intercepter on and checks
 * the jobs that reach MTS. Sender, segment, handler and template in each job must come from the
 * ecare's database rows, and the held ecare 101 must be refused at COMMIT unless MANUAL_MODE is Y.
 */
package com.ralbefen.lts.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralbefen.lts.LtsRun;
import com.ralbefen.lts.client.TcpipClient;

/**
 * use.job.intercepter=on: a realtime request that carries only its AID is filled from the database by JobIntercepter before
 * it is queued; an ecare held ('P') is refused at COMMIT, unless MANUAL_MODE=Y sends it as a resend.
 */
public class JobIntercepterTest {

  /**
   * Opens the realtime listener at the run's port plus 2 and returns the COMMIT reply code;
   * _saArgs are name and value pairs, so an odd count throws when the last name has no value.
   */
  private static String commit(LtsRun _run, String _sAid, String... _saArgs) throws Exception {
    TcpipClient tc = new TcpipClient();
    tc.open("127.0.0.1", _run.m_iPort + 2);
    tc.setAID(_sAid);
    for (int i = 0; i < _saArgs.length; i += 2) {
      tc.setArg(_saArgs[i], _saArgs[i + 1]);
    }
    String sRet = tc.commit();
    tc.quit();
    return sRet;
  }

  @Test
  public void aRequestWithOnlyItsAidGetsItsJobFromTheDatabaseBeforeItIsQueued() throws Exception {
    try (LtsRun run = new LtsRun(24170)) {
      run.sampleData();
      run.sql("INSERT INTO NVECAREMSG (ECARE_NO, SEGMENT_NO, ECARE_NM, USER_ID, SENDING_MODE, ECARE_CLASS, CHANNEL_TYPE, RETMAIL_RECEIVER,"
          + " SENDER_NM, SENDER_EMAIL, SENDER_TEL, RECEIVER_NM, RETRY_CNT, CAMPAIGN_TYPE, ECARE_STS) VALUES (101, 10, 'held mail', 'admin', 'R',"
          + " 'I', 'M', 'desk-bounce@example.com', 'Desk', 'desk@example.com', '02-111-1111', 'member', 2, 'E', 'P')",
          "INSERT INTO NVECMSGHANDLER (ECARE_NO, APPSOURCE, TYPE) VALUES (101, 'mail.subject = \"Held\"', 'G')",
          "INSERT INTO NVECARETEMPLATE (ECARE_NO, SEG, TEMPLATE) VALUES (101, NULL, 'Held template')");
      run.start("realtime.listener=on\nuse.job.intercepter=on\n");
      assertEquals("250", commit(run, "100"));
      String sJob = run.waitForJob(1);
      // None of these values were sent in the request; they are ecare 100's sample rows.
      assertTrue(sJob, sJob.contains("TID:000000000000100") && sJob.contains("=welcome mail\n"));
      assertTrue(sJob, sJob.contains("_SENDER_EMAIL:shop@example.com\n") && sJob.contains("_SEGMENT_NO:10\n"));
      assertTrue(sJob, sJob.contains("[HANDLER] 1 lines\nmail.subject = \"Welcome $NAME\"\n[TEMPLATE] 1 lines\nDear $NAME, welcome.\n"));
      // held: refused before it is queued
      assertEquals("554", commit(run, "101"));
      assertTrue(run.out("lts"), run.out("lts").contains("ecare_sts is 'P' (ecare_no=101)"));
      // MANUAL_MODE=Y: taken as a resend, whatever its status
      assertEquals("250", commit(run, "101", "MANUAL_MODE", "Y"));
      sJob = run.waitForJob(2);
      assertTrue(sJob, sJob.contains("TID:000000000000101") && sJob.contains("=held mail\n"));
      assertTrue(sJob, sJob.contains("_SENDER_EMAIL:desk@example.com\n") && sJob.contains("_RETRY_CNT:2\n"));
      assertTrue(sJob, sJob.contains("[HANDLER] 1 lines\nmail.subject = \"Held\"\n[TEMPLATE] 1 lines\nHeld template\n"));
      // Only two jobs arrive: the refused 101 never reached the queue.
      assertEquals(2, run.mtsJobs().size());
    }
  }
}
