/*
 * Checks that StudyFinder resolves studies from request parameters against both the worklist table
 * (Dcstudy) and the archive table (Dcarchive). The dotcom record names this node LOC and flags it
 * as an archive, and RSRC.lst lists "@LOC" as a resource. Lookups go by study UID ("SYUI") or
 * accession number ("ACCN"). The test also covers a list that allows several matches, a lookup
 * that must match one study, and a request with no parameter.
 */
package mellevex.jsputil;

import static org.junit.jupiter.api.Assertions.*;
import mellevex.TestEnv;
import mellevex.util.TestRequest;
import mellevex.exception.*;
import mellevex.imsession.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.*;
import org.junit.jupiter.api.io.*;

@ExtendWith(TestEnv.class)
class StudyFinderTest {
  @TempDir
  Path dir;

  static StudyFinder finder(Map<String, String> pm, boolean archive) throws Exception {
    // Flattens the map into the alternating key/value array that TestRequest.make takes, e.g.
    // {SYUI=1.1;2.1} becomes ["SYUI", "1.1;2.1"].
    String[] kv = pm.entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray(String[]::new);
    return new StudyFinder(new IMSession("u", "u", TestRequest.make(null, kv)), true, archive);
  }

  @Test
  void findsStudiesInWorklistAndArchives() throws Exception {
    TestEnv.setUp(dir);
    TestEnv.write(dir.resolve("dotcom.rec"), "SELF=\"LOC\"\nLOC.Archive=\"yes\"\n");
    TestEnv.write(dir.resolve("CONF/types/RSRC.lst"), "@LOC\n");
    TestEnv.sql("INSERT INTO Dcstudy (STYIUID, ACCESSIONNUM, STUDYDATE, STUDYDELETED) VALUES ('1.1','A1','20240101','no'),"
        + "('1.2','A2','20230101','no'),('1.3','A2','20220101','no')",
        "INSERT INTO Dcarchive (STYIUID, ACCESSIONNUM, STUDYDATE) VALUES ('1.1','A1','20240101'),('2.1','A9','20200101')");
    var loc = finder(Map.of("SYUI", "1.1;2.1"), true).collectStudyLocations();
    // Study 1.1 is in both tables, so the expected list holds null for the local worklist copy
    // first and then "@LOC" for the archive copy.
    assertEquals(Arrays.asList(null, "@LOC"), loc.get("1.1").getLocations());
    assertEquals("A9", loc.get("2.1").getAccessionNumber());
    // A1 matches 1.1 and A2 matches 1.2 and 1.3, so the expected list holds all three UIDs in that
    // order.
    assertEquals(Arrays.asList("1.1", "1.2", "1.3"), finder(Map.of("ACCN", "A1;A2"), false).collectStudyList(false, false));
    // A2 matches two studies, and with the first argument true the lookup is expected to fail with
    // IMMultipleMatchException.
    assertThrows(IMMultipleMatchException.class, () -> finder(Map.of("ACCN", "A2"), false).collectStudyList(true, false));
    // With neither SYUI nor ACCN in the request, the constructor itself throws.
    assertEquals("Missing Parameter.", assertThrows(IMIfaceException.class, () -> finder(Map.of(), true)).getMessage());
  }
}
