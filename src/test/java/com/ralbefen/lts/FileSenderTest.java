package com.ralbefen.lts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * file.attach: the files NVMULTIPARTFILE names for the job go through FileSender to the MTS before the list; the MTS stand-in
 * keeps them beside the job. A file that isn't there fails the job before anything is sent.
 */
public class FileSenderTest {

  @Test
  public void theAttachedFilesGoToTheMtsBeforeTheJobAndAMissingOneFailsTheJob() throws Exception {
    try (LtsRun run = new LtsRun(24180)) {
      run.sampleData();
      run.sql("INSERT INTO NVMULTIPARTFILE (CAMPAIGN_NO, FILE_ALIAS) VALUES (100, 'terms.txt')");
      // The file sits under file.attach in a folder named by the campaign number padded to 15
      // digits, as in the TID: 100 becomes 000000000000100.
      run.write("attach/000000000000100/terms.txt", "terms and conditions\n");
      run.start("realtime.listener=on\nfile.attach=" + new File(run.m_fRoot, "attach").getPath() + "\n");
      assertEquals("250", run.realtime());
      String sJob = run.waitForJob(1);
      assertTrue(sJob, sJob.contains("TID:000000000000100"));
      File f = new File(run.m_fRoot, "mts/000000000000100/files/terms.txt");
      assertEquals("terms and conditions\n", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
      // 21 bytes is "terms and conditions\n" in UTF-8. The file line must come before "committed",
      // which shows the files are sent ahead of the job.
      int iAt = run.out("mts").indexOf("file terms.txt (21 bytes)");
      assertTrue(run.out("mts"), iAt >= 0 && iAt < run.out("mts").indexOf("committed"));
      // a file that isn't there
      run.sql("INSERT INTO NVMULTIPARTFILE (CAMPAIGN_NO, FILE_ALIAS) VALUES (100, 'missing.txt')");
      assertEquals("250", run.realtime());
      run.waitFor("lts", "attach-file sending failed");
      assertTrue(run.out("lts"), run.out("lts").contains("missing.txt (No such file or directory)"));
      // Gives the failed job time to reach the MTS if it were sent anyway. The count must stay at
      // the first job only.
      Thread.sleep(1000);
      assertEquals(1, run.mtsJobs().size());
    }
  }
}
