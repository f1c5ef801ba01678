package com.ralbefen.lts;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Each site's sample config (every sample/sites/*.conf) starts LtsStart, with a TMS text that, like sample/tms/lts1.conf, leaves
 * the scheduler flags at their defaults.
 */
public class SiteStartTest {

  @Test
  public void everySiteSampleConfigStarts() throws Exception {
    File[] fa = new File("sample/sites").listFiles((d, n) -> n.endsWith(".conf"));
    assertTrue(fa != null && fa.length > 0);
    Arrays.sort(fa);
    // Each site run gets its own ten ports, so a run still ending cannot hold the ports of the
    // next one.
    int iPort = 25500;
    for (File f : fa) {
      try (LtsRun run = new LtsRun(iPort)) {
        // Removes the three scheduler lines, so the scheduler settings come from the site file and
        // the defaults.
        run.write("tms/lts1.conf", run.config().replaceAll("(?m)^(emarketing|ecare|use\\.test)\\.scheduler=off\n", ""));
        String sOut = run.start(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        assertTrue(f.getName() + ":\n" + sOut, sOut.contains("* lts started successfully"));
      }
      iPort += 10;
    }
  }
}
