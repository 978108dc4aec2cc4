package mellevex.imtables;

import static mellevex.TestEnv.*;
import static mellevex.imtables.ArchivesFieldManager.ISSUER.LOCAL;
import static mellevex.imtables.ArchivesFieldManager.MODE.*;
import static org.junit.jupiter.api.Assertions.*;
import mellevex.TestEnv;
import mellevex.tables.*;
import mellevex.types.*;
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
        + "('3',NULL,'20240101'),('4','B1','20220101')", "INSERT INTO Dcarchive (STYIUID, STUDYDATE) VALUES ('1','20240101'),('5','20210101')");
  }

  @Test
  void filterLanguageIsTheSameInSqlAndInMemory() {
    String[] cases = { "A1;A2", "1 2", "!A1", "2 3 4", "\"\"", "3", "A*", "1 2", "?1", "1 4", "!\"\";!A1", "2 4", "A*;!A2", "1" };
    for (int i = 0; i < cases.length; i += 2) {
      assertEquals(cases[i + 1], rows(new SQLResult(IMBaseFieldManager.DEFAULTFIELDMANAGER, params("a_SYUI", "ACCN", cases[i]), null), "SYUI"));
      String mem = "";
      for (String v : "1A1 2A2 3 4B1".split(" "))
        mem += IMType.getTypeFor("").isMatching(cases[i], v.substring(1), false) ? " " + v.charAt(0) : "";
      assertEquals(cases[i + 1], mem.trim());
    }
  }

  @Test
  void limitedSqlResultSortsLimitsAndSkipsExcludedSource() {
    ArchivesFieldManager fm = new ArchivesFieldManager(ENTERPRISE_ONLY, LOCAL);
    LimitedSQLResult r = new LimitedSQLResult(fm, params("d_DATE,a_SYUI"), null, 2, "LOC");
    assertEquals("1/LOC 3/LOC", rows(r));
    assertFalse(r.isComplete());
    r = new LimitedSQLResult(fm, params("a_DATE,d_SYUI"), null, 4, "LOC");
    assertEquals("4 2 3 1", rows(r, "SYUI"));
    assertTrue(r.isComplete());
    set("ARCHIVETBL", "NoSuchTable"); // any SQL fails
    fm = new ArchivesFieldManager(OLD_STYLE_ONLY, LOCAL);
    assertFalse(new LimitedSQLResult(fm, params("a_SYUI"), null, 4, "@LOC").generateResult());
    assertTrue(new LimitedSQLResult(fm, params("a_SYUI", "RSRC", "LOC"), null, 4, "@LOC").generateResult());
  }

  @Test
  void mergeKeepsOneRowPerStudyCompleteWhenEveryPartIs() {
    TableParams tp = params("d_DATE,a_SYUI");
    for (int limit : new int[] { 1, 0 }) {
      Result[] parts = { new LimitedSQLResult(new ArchivesFieldManager(ENTERPRISE_ONLY, LOCAL), tp, null, 0, "LOC"),
          new LimitedSQLResult(new ArchivesFieldManager(OLD_STYLE_ONLY, LOCAL), tp, null, limit, "@LOC") };
      LimitedMergeResult m = new LimitedMergeResult(parts, null, tp, new String[] { "SYUI" });
      assertEquals("1/LOC 3/LOC 2/LOC 4/LOC" + (limit == 0 ? " 5/@LOC" : ""), rows(m));
      assertEquals(limit == 0, m.isComplete());
    }
  }

  @Test
  void configFileResultListsByPrefixFileOrderFilterAndSort() throws Exception {
    write(dir.resolve("CONF/types/COLR.lst"), "red\nBlue\nblack\n\ngreen\nBrown\n");
    assertEquals("black", rows(new ConfigFileResult("COLR", "b"), "COLR"));
    assertEquals("black Blue Brown", rows(new ConfigFileResult("COLR", "COLR.lst", "b", false, true), "COLR"));
    assertEquals("red Blue black green Brown", rows(new ConfigFileResult("COLR.lst", null, dir + "/CONF/types"), ""));
    assertEquals("black red", rows(new ConfigFileResult("COLR", params("a_COLR", "COLR", "b*;r*")), "COLR"));
    assertEquals("red black", rows(new ConfigFileResult("COLR", params("d_COLR", "COLR", "b*;r*")), "COLR"));
    // a descending list leaves the cached list as it was
    for (int i = 0; i < 2; i++)
      assertEquals("red green black Brown Blue", rows(new ConfigFileResult("COLR", params("d_COLR")), "COLR"));
    assertEquals("black", rows(new ConfigFileResult("COLR", "b"), "COLR"));
  }
}
