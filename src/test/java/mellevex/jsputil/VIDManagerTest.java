/*
 * Writes view-list files (LOGIN_TMP/<name>.vid) and reads them back as per-study fingerprints
 * built from Dcobject rows. Each study has a "[uid]" header followed by one line per object. The
 * first test runs on a normal node. The second runs on a db-only node that gets the objects from a
 * peer child process owning the studies. The third merges received content into a file of
 * placeholder blocks.
 */
package mellevex.jsputil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import mellevex.TestEnv;
import mellevex.imsession.IMEnv;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(TestEnv.class)
class VIDManagerTest {
  /**
   * Two objects of study 1.1 (an image and a report flagged Y) and one of study 1.2. The column
   * order matches the written line format, e.g. "1.1.1;IMAGE;N;20240101;120000;".
   */
  static final String OBJECTS = "insert into Dcobject values ('1.1.1','1.1','IMAGE','N','20240101','120000'),"
      + "('1.1.2','1.1','REPORT','Y','20240102','080000'),('1.2.1','1.2','IMAGE','N','20240103','090000')";

  @TempDir
  Path dir;

  /**
   * Sets up the environment and this node's dotcom record before the first IMEnv use in a test,
   * and returns that node's database.
   */
  private Connection node(String dotcom) throws Exception {
    TestEnv.setUp(dir);
    TestEnv.write(dir.resolve("dotcom.rec"), dotcom);
    return IMEnv.getDB();
  }

  /**
   * Pairs alternate arguments into UID → time, e.g. studies("1.1", "t") gives {1.1=t}. An odd
   * argument count would run past the end on i + 1.
   */
  private static HashMap<String, String> studies(String... uidsAndTimes) {
    HashMap<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < uidsAndTimes.length; i += 2)
      map.put(uidsAndTimes[i], uidsAndTimes[i + 1]);
    return map;
  }

  @Test
  void normalNodeWritesAndReadsTheViewList() throws Exception {
    node("SELF=\"node\"\n").createStatement().execute(OBJECTS);
    // Taken before any file is written, as the reference for the values read back.
    String e11 = FingerPrint.getCurrentFingerprint("1.1").toETag();
    VIDManager.createVIDFile("vl", studies("1.1", "t", "1.2", "t"), false);
    Map<String, FingerPrint> read = VIDManager.readStudyFingerprintsFromVID("vl");
    assertEquals(e11, read.get("1.1").toETag());
    assertEquals(FingerPrint.getCurrentFingerprint("1.2").toETag(), read.get("1.2").toETag());
    // The Y/N flag of each object appears as the third field of its line.
    assertEquals("1.1.1;IMAGE;N;20240101;120000;\n1.1.2;REPORT;Y;20240102;080000;\n",
        VIDManager.getStudyFingerPrintStringFromVID("vl", "1.1", true));
    // A UID that is not in the file gives null rather than an empty block.
    assertNull(VIDManager.getStudyFingerPrintStringFromVID("vl", "9.9", true));

    // Each property value is "etag|block text", which the next assertion splits by prefix.
    Properties fps = VIDManager.rmiCreateVIDFile(null, "vl2", studies("1.1", "t"), false, false);
    assertTrue(fps.getProperty("1.1").startsWith(e11 + "|1.1.1;"));
    assertEquals(e11, VIDManager.rmiGetFingerPrints(null, new Vector<String>(List.of("1.1"))).get("1.1").toETag());

    // An UNKNOWN CHANGE mark is carried over into the fingerprint read back
    Path vid = dir.resolve("LOGIN_TMP/vl.vid");
    // Puts the mark at the end of 1.1's block by inserting it before the next header. This relies
    // on 1.2's block following 1.1's in the file.
    Files.writeString(vid, Files.readString(vid).replace("[1.2]", "UNKNOWN CHANGE\n[1.2]"));
    FingerPrint marked = FingerPrint.getCurrentFingerprint("1.1");
    // The expected result is the current fingerprint plus one extra entry whose type is UNKNOWN
    // CHANGE and whose flag is true.
    marked.add("UNKNOWN CHANGE", "UNKNOWN CHANGE", true, "19700101", "000000");
    assertEquals(marked.toETag(), VIDManager.getStudyFingerPrintFromVID("vl", "1.1", true).toETag());
    // With false, the mark is ignored and the plain fingerprint comes back.
    assertEquals(e11, VIDManager.getStudyFingerPrintFromVID("vl", "1.1", false).toETag());
    assertEquals(marked.toETag(), VIDManager.readStudyFingerprintsFromVID("vl").get("1.1").toETag());
  }

  @Test
  void dbOnlyNodeCollectsFingerprintsFromTheOwner() throws Exception {
    // The peer's own dotcom record: it is peerA, a child of "db".
    Files.writeString(dir.resolve("peer.rec"), "SELF=\"peerA\"\npeerA.PARENT=\"db\"\n");
    // A file database, so this JVM can seed it while the peer process opens the same data.
    String peerDb = TestEnv.fileDb(dir.resolve("peer"));
    try (Connection db = DriverManager.getConnection(peerDb, "sa", "")) {
      db.createStatement().execute(OBJECTS);
    }
    int port = TestEnv.freePort();
    // The peer gets its own settings, dotcom record and LOGIN_TMP. It is destroyed and waited for
    // in finally.
    Process peer = TestEnv.startPeer(port, TestEnv.settings(dir.resolve("peer.env"), peerDb,
        "DOTCOM_CONF", dir + "/peer.rec", "LOGIN_TMP", dir + "/peerlogin"));
    try {
      // This node is "db", flagged dbonly and noobjecttable. Its own Dcobject is empty, so object
      // data must come from the peer.
      Connection db = node("SELF=\"db\"\ndb.FLAGS=\"dbonly noobjecttable\"\npeerA.PARENT=\"db\"\n");
      // Maps peerA to the loopback port the peer listens on.
      db.createStatement().execute("insert into Target values ('peerA','127.0.0.1:" + port + "','C','H')");
      for (String uid : new String[] { "1.1", "1.2" }) {
        // Names peerA as the owner of both studies, which is where their fingerprints are fetched
        // from.
        TestEnv.write(dir.resolve("DATA/" + uid + "/storestate.rec"), "OwnerDevice=\"peerA\"\n");
      }
      FingerPrint fp11 = new FingerPrint();
      fp11.add("1.1.1", "IMAGE", false, "20240101", "120000");
      fp11.add("1.1.2", "REPORT", true, "20240102", "080000");

      // 1.1 is passed with its current etag and 1.2 with "stale". Only 1.2's block is expected to
      // end with UNKNOWN CHANGE.
      Properties fps = VIDManager.rmiCreateVIDFile(null, "vl", studies("1.1", fp11.toETag(), "1.2", "stale"), false, false);
      assertEquals(fp11.toETag(), fps.getProperty("1.1").split("\\|")[0]);
      assertEquals("[1.1]\n1.1.1;IMAGE;N;20240101;120000;\n1.1.2;REPORT;Y;20240102;080000;\n"
          + "[1.2]\n1.2.1;IMAGE;N;20240103;090000;\nUNKNOWN CHANGE\n",
          sortedBlocks(Files.readString(dir.resolve("LOGIN_TMP/vl.vid"))));
      // The file is also expected in the peer's own LOGIN_TMP.
      assertTrue(Files.exists(dir.resolve("peerlogin/vl.vid")));
      assertEquals(fp11.toETag(), VIDManager.rmiGetFingerPrints(null, new Vector<String>(List.of("1.1"))).get("1.1").toETag());
    } finally {
      peer.destroy();
      peer.waitFor();
    }
  }

  /** The file's study blocks in the order of their UIDs. */
  private static String sortedBlocks(String vid) {
    // The lookahead splits before each "[" and keeps the bracket with its block, e.g.
    // "[1.2]x[1.1]y" becomes "[1.2]x" and "[1.1]y" and then sorts to "[1.1]y[1.2]x". A "[" inside
    // a line would split there too.
    String[] blocks = vid.split("(?=\\[)");
    java.util.Arrays.sort(blocks);
    return String.join("", blocks);
  }

  @Test
  void mergeReplacesPlaceholdersAndMarksChangedTimes() throws Exception {
    node("SELF=\"node\"\n");
    // Each block holds only a placeholder line "NA-<time>".
    TestEnv.write(dir.resolve("LOGIN_TMP/m.vid"), "[a]\nNA-t1\n[b]\nNA-t2\n[c]\nNA-t3\n");
    Properties content = new Properties();
    // Values are "time|text". a's time t1 equals its placeholder time, so its text simply replaces
    // the placeholder. b's t9 differs from t2, so UNKNOWN CHANGE is appended. c gets no content
    // and keeps its placeholder.
    content.setProperty("a", "t1|A;\n");
    content.setProperty("b", "t9|B;\n");
    assertTrue(VIDManager.mergeVidContent("m", content));
    assertEquals("[a]\nA;\n[b]\nB;\nUNKNOWN CHANGE\n[c]\nNA-t3\n", Files.readString(dir.resolve("LOGIN_TMP/m.vid")));
    // A block that still holds only its placeholder reads back as null.
    assertNull(VIDManager.getStudyFingerPrintStringFromVID("m", "c", true));
  }
}
