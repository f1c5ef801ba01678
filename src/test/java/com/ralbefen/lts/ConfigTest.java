/*
 * Tests Config.init on property text built by config(). A good text sets the server root, reads
 * db.server back upper-cased, lets a later duplicate key override an earlier one, parses mts.info
 * into entries and creates the log directory. A text without server.root, or with a db.server
 * outside the accepted set, is refused with a message that starts with a known prefix.
 */
package com.ralbefen.lts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  /**
   * A null root leaves the server.root line out. Every text carries two mts.info entries, split by
   * the comma.
   */
  private String config(String _sRoot, String _sDbServer) {
    return (_sRoot == null ? "" : "server.root=" + _sRoot + "\n")
        + "db.server=" + _sDbServer + "\njdbc.driver=org.h2.Driver\njdbc.url=jdbc:h2:mem:cfg\n"
        + "jdbc.user=sa\njdbc.password=\njdbc.codec=\ntest.mail.no=2\n"
        + "mts.info=MAS1/127.0.0.1/9500/60,MAS2/127.0.0.1/9501/40\n";
  }

  @Test
  public void initTakesAGoodConfigAndLaterKeysWin() throws Exception {
    String sRoot = m_tmp.getRoot().getPath();
    // realtime.port comes twice, 9100 and then " = 9123" with spaces, and 9123 is expected, so the
    // last occurrence wins and the spaces do not matter.
    Config.init(config(sRoot, "oracle") + "# local file\nrealtime.port=9100\nrealtime.port = 9123\n");
    assertEquals(sRoot, Config.getServerRoot());
    assertEquals("ORACLE", Config.getDbServer());
    assertEquals(9123, Config.getRealtimePort());
    // Both mts.info entries come back, so the length is 2.
    assertEquals(2, Config.getMtsInfo("EC").length);
    assertTrue(new File(sRoot, "log").isDirectory());
  }

  @Test
  public void initRefusesAConfigWithoutServerRootOrWithAnUnknownDbServer() {
    // Each case is root, db server and expected message prefix. H2 is refused as a db.server even
    // though the JDBC driver is H2.
    String[][] cases = { { null, "ORACLE", "server.root not specified" },
        { m_tmp.getRoot().getPath(), "H2", "db.server value must be one of" } };
    for (String[] c : cases) {
      try {
        Config.init(config(c[0], c[1]));
        // fail throws an AssertionError, which the catch of Exception does not take, so an
        // accepted text still fails the test.
        fail("accepted " + c[2]);
      } catch (Exception e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith(c[2]));
      }
    }
  }
}
