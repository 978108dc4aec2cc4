/*
 * Tests LimitedSQLResult and ConfigFileResult against a fresh in-memory database holding four
 * Dcstudy rows and against a list file under CONF/types.
 */
package mellevex.imtables;

import static mellevex.TestEnv.*;
import static mellevex.imtables.ArchivesFieldManager.ISSUER.LOCAL;
import static mellevex.imtables.ArchivesFieldManager.MODE.*;
import static org.junit.jupiter.api.Assertions.*;
import mellevex.TestEnv;
import mellevex.tables.*;
import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.*;
import org.junit.jupiter.api.io.*;

@ExtendWith(TestEnv.class)
class TablesTest {
  @TempDir
  Path dir;

  @BeforeEach
  void setUp() throws Exception {
    TestEnv.setUp(dir);
    sql("INSERT INTO Dcstudy (STYIUID, ACCESSIONNUM, STUDYDATE) VALUES ('1','A1','20240101'),('2','A2','20230101'),"
        + "('3',NULL,'20240101'),('4','B1','20220101')");
  }

  @Test
  void limitedSqlResultSortsLimitsAndSkipsExcludedSource() {
    ArchivesFieldManager fm = new ArchivesFieldManager(ENTERPRISE_ONLY, LOCAL);
    // Sorted by date descending then id, rows 1 and 3 (both 20240101) come first; the limit of 2
    // drops 2 and 4, so the result is incomplete.
    LimitedSQLResult r = new LimitedSQLResult(fm, params("d_DATE,a_SYUI"), null, 2, "LOC");
    assertEquals("1/LOC 3/LOC", rows(r));
    assertFalse(r.isComplete());
    set("ARCHIVETBL", "NoSuchTable"); // any SQL fails
    fm = new ArchivesFieldManager(OLD_STYLE_ONLY, LOCAL);
    // Without a source filter the query hits the missing table and generateResult returns false.
    assertFalse(new LimitedSQLResult(fm, params("a_SYUI"), null, 4, "@LOC").generateResult());
    // An RSRC filter of LOC rules out the @LOC source, and generateResult then succeeds despite
    // the broken table.
    assertTrue(new LimitedSQLResult(fm, params("a_SYUI", "RSRC", "LOC"), null, 4, "@LOC").generateResult());
  }

  @Test
  void configFileResultListsByPrefixFileOrderFilterAndSort() throws Exception {
    write(dir.resolve("CONF/types/COLR.lst"), "red\nBlue\nblack\n\ngreen\nBrown\n");
    // Matching here is case-sensitive: Blue and Brown do not match the prefix b.
    assertEquals("black", rows(new ConfigFileResult("COLR", "b"), "COLR"));
    // With these two flags the prefix b also matches Blue and Brown, listed in file order.
    assertEquals("black Blue Brown", rows(new ConfigFileResult("COLR", "COLR.lst", "b", false, true), "COLR"));
    // The whole file in file order; the blank line is skipped.
    assertEquals("red Blue black green Brown", rows(new ConfigFileResult("COLR.lst", null, dir + "/CONF/types"), ""));
    // Either pattern may match; still case-sensitive, so only black and red.
    assertEquals("black red", rows(new ConfigFileResult("COLR", params("a_COLR", "COLR", "b*;r*")), "COLR"));
    assertEquals("red black", rows(new ConfigFileResult("COLR", params("d_COLR", "COLR", "b*;r*")), "COLR"));
    // a descending list leaves the cached list as it was
    for (int i = 0; i < 2; i++)
      assertEquals("red green black Brown Blue", rows(new ConfigFileResult("COLR", params("d_COLR")), "COLR"));
    assertEquals("black", rows(new ConfigFileResult("COLR", "b"), "COLR"));
  }
}
