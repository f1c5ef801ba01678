/*
 * Sends one realtime request for ecare 100 with an ORDER_NO argument to the scfirstbank site
 * config and checks that the job carries the argument and all three sample targets, and that the
 * send result reads XW for three targets.
 */
package com.ralbefen.lts.worker.scfirstbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.ralbefen.lts.LtsRun;
import com.ralbefen.lts.client.TcpipClient;

/** scfirstbank (sample/sites/scfirstbank.conf): a realtime ecare through JobManager's scfirstbank branch and the common JobWorker. */
public class ScfirstbankTest {

  @Test
  public void aRealtimeEcareGoesThroughTheCommonJobWorker() throws Exception {
    try (LtsRun run = new LtsRun(27300)) {
      run.sampleData();
      run.start(new String(Files.readAllBytes(Paths.get("sample/sites/scfirstbank.conf"))));
      TcpipClient tc = new TcpipClient();
      // The listener greets with 220 and answers each accepted command with 250; the port is the
      // run's port plus 2.
      assertTrue(tc.open("127.0.0.1", 27302).startsWith("220"));
      assertEquals("250", tc.setAID("100"));
      assertEquals("250", tc.setArg("ORDER_NO", "S-1"));
      assertEquals("250", tc.commit());
      tc.quit();
      String sJob = run.waitForJob(1);
      assertTrue(sJob, sJob.contains("TYPE:RREALTIMEecIM\n") && sJob.contains("ORDER_NO:S-1\n"));
      assertTrue(sJob, sJob.contains("[LIST] 4 lines\nSEQ\tREJCD\tUSER_KEY\tEMAIL\tUSER_NM\n1\t701\tK001\tkim@example.com\tKim\n"
          + "2\t701\tK002\tlee@example.com\tLee\n3\t701\tK003\tpark@example.com\tPark\n[HANDLER] 1 lines\nmail.subject"));
      // Result status XW concatenated with target count 3.
      assertEquals("XW3", run.query("SELECT RESULT_STS || TARGET_CNT FROM NVECARESENDRESULT WHERE ECARE_NO = 100"));
    }
  }
}
