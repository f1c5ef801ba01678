/*
 * Runs LtsStart through LtsRun against the TMS and MTS processes. It checks a full start from the
 * TMS config plus a local file, and that missing or bad start options, an unreachable TMS or a
 * config without server.root each end the process with exit code 255 and a known message.
 */
package com.ralbefen.lts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The start, from LtsStart, against the TMS stand-in, and the errors it stops on. */
public class LtsStartTest {

  @Test
  public void startsWithTheTmsConfigAndTheLocalFile() throws Exception {
    // Base port 20000: TMS 20000, MTS 20001, realtime 20002.
    try (LtsRun run = new LtsRun(20000)) {
      String sOut = run.start("realtime.listener=on\n");
      assertTrue(sOut, sOut.contains("* lts started successfully"));
      assertTrue(sOut, sOut.contains("LTS.jar"));
      assertTrue(run.out("tms"), run.out("tms").contains("CONFIG sent"));
      assertTrue(new File(run.m_fRoot, "spool/lts").isDirectory());
      assertTrue(new File(run.m_fRoot, "log/lts/lts.log").length() > 0);
    }
  }

  @Test
  public void stopsOnAMissingOrBadTmsAddressAndOnAConfigWithoutServerRoot() throws Exception {
    try (LtsRun run = new LtsRun(20010)) {
      run.write("lts.conf", "");
      // Each case is eip, eport, sid and expected message. A null leaves that -D option out, and
      // port 20019 has nothing listening in this run.
      String[][] cases = { { null, "9000", "lts1", "eip not specified" }, { "127.0.0.1", null, "lts1", "eport not specified" },
          { "127.0.0.1", "9000", null, "sid not specified" }, { "127.0.0.1", "x9", "lts1", "invalid eport 'x9'" },
          { "127.0.0.1", "20019", "lts1", "cannot connect to tms" } };
      for (String[] c : cases) {
        String sOut = run.startLts(c[0], c[1], c[2]);
        assertEquals(sOut, 255, run.ltsExitCode());
        assertTrue(sOut, run.out("lts").contains(c[3]));
      }
      // TMS and MTS must run before the TMS config can be the one at fault.
      run.start("");
      // Only the server.root line is removed from the text the TMS hands out, so the next start
      // fails on that alone.
      run.write("tms/lts1.conf", run.config().replaceFirst("server.root=.*\n", ""));
      run.startLts("127.0.0.1", "20010", "lts1");
      assertEquals(255, run.ltsExitCode());
      assertTrue(run.out("lts"), run.out("lts").contains("server.root not specified"));
    }
  }
}
