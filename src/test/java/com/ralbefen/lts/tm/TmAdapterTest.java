/*
 * Each test starts its own LTS on a separate port with sample data, sends TMS commands through
 * run.tms and checks the replies and status reports in the TMS output, plus LTS trace and MTS jobs
 * where a command should change what is sent. The commands covered are info and the job commands,
 * stop on a running job, refresh of the config, and activate and standby on a standby server.
 */
package com.ralbefen.lts.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralbefen.lts.LtsRun;
import com.ralbefen.lts.client.TcpipClient;

/** The TMS commands, typed at the TMS stand-in, through TmClient and TmAdapter into a running LTS. */
public class TmAdapterTest {

  /** ecare 100 as a test send to the test user of its owner, picked up by TestScheduler within seconds */
  private static void testSend(LtsRun _run) throws Exception {
    _run.sql("INSERT INTO NVTESTUSER (USER_ID, TESTRECEIVER_EMAIL) VALUES ('admin', 'tester@example.com')",
        "UPDATE NVECAREMSG SET SENDING_MODE = 'T' WHERE ECARE_NO = 100");
  }

  @Test
  public void serverInfoJobReportsAndTheAcksOfJobCommands() throws Exception {
    try (LtsRun run = new LtsRun(20200)) {
      run.sampleData();
      testSend(run);
      run.start("ecare.scheduler=on\nuse.test.scheduler=on\n");
      String sTms = run.waitFor("tms", "status=E");
      assertTrue(sTms, sTms.contains("SERVICE LtsServiceInfo[tid=000000000000100"));
      assertTrue(sTms, sTms.contains("sendMode=T, type=S, client=EC, userId=admin"));
      assertTrue(run.waitForJob(1).contains("tester@example.com"));
      run.tms("info");
      assertTrue(run.waitFor("tms", "info -> INFO LtsServerInfo[startTime=20"), true);
      run.tms("suspend T1");
      run.tms("resume T1");
      run.tms("recover T1");
      run.tms("remove T1");
      sTms = run.waitFor("tms", "remove T1 -> ");
      // All four replies are checked in sTms, the output returned by the wait on the last one, so
      // the refused suspend, resume and recover and the accepted remove must all be in it.
      assertTrue(sTms, sTms.contains("suspend T1 -> TmAck[accepted=false, message=service cannot be suspended]"));
      assertTrue(sTms, sTms.contains("resume T1 -> TmAck[accepted=false, message=service cannot be resumed]"));
      assertTrue(sTms, sTms.contains("recover T1 -> TmAck[accepted=false, message=service cannot be recover]"));
      assertTrue(sTms, sTms.contains("remove T1 -> TmAck[accepted=true, message=command accepted]"));
    }
  }

  @Test
  public void stopEndsARunningJobAtItsNextCheck() throws Exception {
    try (LtsRun run = new LtsRun(20210)) {
      run.sampleData();
      testSend(run);
      // CREATE ALIAS maps an H2 function onto Thread.sleep; it returns NULL, so the WHERE keeps
      // every row but each costs three seconds, holding the job in status W long enough to stop
      // it.
      run.sql("CREATE ALIAS SLEEP_MS FOR \"java.lang.Thread.sleep\"",
          "UPDATE NVSEGMENT SET SQLBODY = 'WHERE SLEEP_MS(3000) IS NULL' WHERE SEGMENT_NO = 10");
      run.start("ecare.scheduler=on\nuse.test.scheduler=on\n");
      // The 31-digit tid of the running job is taken from its status W report and used as the stop
      // argument.
      Matcher m = Pattern.compile("tid=(\\d{31}), .*status=W").matcher(run.waitFor("tms", "status=W"));
      assertTrue(m.find());
      run.tms("stop " + m.group(1));
      assertTrue(run.waitFor("tms", "-> TmAck").contains("stop " + m.group(1) + " -> TmAck[accepted=true, message=command accepted]"));
      assertTrue(run.waitFor("tms", "status=T").contains("tid=" + m.group(1)));
      assertTrue(run.out("lts").contains("job stopped by ems.. TID=" + m.group(1)));
      // The stopped job never reaches MTS.
      assertEquals(0, run.mtsJobs().size());
    }
  }

  @Test
  public void refreshPutsTheNewConfigInForce() throws Exception {
    try (LtsRun run = new LtsRun(20220)) {
      run.sampleData();
      // The realtime listener is at the run's port plus 2, here 20222.
      run.start("realtime.listener=on\n");
      TcpipClient tc = new TcpipClient();
      tc.open("127.0.0.1", 20222);
      tc.setAID("100");
      tc.commit();
      tc.quit();
      run.waitForJob(1);
      // The check_1 trace line is absent before refresh and present after it, which shows the
      // refreshed trace.conf took effect.
      assertFalse(run.out("lts").contains("processInterrupt check_1"));
      run.write("trace.conf", "trace=on\ntest.mail.no=2\n");
      run.tms("refresh " + run.m_fRoot + "/trace.conf");
      assertTrue(run.waitFor("tms", "-> TmAck").contains("TmAck[accepted=true, message=config refreshed]"));
      tc.open("127.0.0.1", 20222);
      tc.setAID("100");
      tc.commit();
      tc.quit();
      run.waitForJob(2);
      assertTrue(run.out("lts").contains("processInterrupt check_1"));
    }
  }

  @Test
  public void aStandbyServerSchedulesOnlyBetweenActivateAndStandby() throws Exception {
    try (LtsRun run = new LtsRun(20230)) {
      run.sampleData();
      testSend(run);
      String sOut = run.start("lts.start.mode=standby\necare.scheduler=on\nuse.test.scheduler=on\n");
      // A standby start does not initialize the schedulers at all.
      assertFalse(sOut, sOut.contains("* initializing schedulers"));
      run.tms("activate");
      assertTrue(run.waitFor("tms", "activate -> ").contains("activate -> TmAck[accepted=true, message=accepted]"));
      assertTrue(run.waitForJob(1).contains("tester@example.com"));
      run.tms("standby");
      assertTrue(run.waitFor("tms", "standby -> ").contains("standby -> TmAck[accepted=true, message=accepted]"));
      run.waitFor("lts", "Test Scheduler Stop");
      testSend(run);
      // Eight seconds without a second MTS job shows the re-armed test send was not picked up
      // after standby.
      Thread.sleep(8000);
      assertEquals(1, run.mtsJobs().size());
    }
  }
}
