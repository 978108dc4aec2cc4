package mellevex.jsputil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VIDManagerTest {
  static final String SCHEMA = ";MODE=MySQL;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
  static final String OBJECTS = "insert into Dcobject values ('1.1.1','1.1','IMAGE','N','20240101','120000'),"
      + "('1.1.2','1.1','REPORT','Y','20240102','080000'),('1.2.1','1.2','IMAGE','N','20240103','090000')";
  static final String[] SETTINGS = { "DB_URL", "DOTCOM_CONF", "LOGIN_TMP", "DATA" };

  @TempDir
  Path dir;

  @AfterEach
  void clearSettings() {
    for (String name : SETTINGS)
      System.clearProperty(name);
  }

  private Connection node(String dotcom) throws Exception {
    Files.writeString(dir.resolve("dotcom.rec"), dotcom);
    String[] values = { "jdbc:h2:mem:" + dir.getFileName() + ";DB_CLOSE_DELAY=-1" + SCHEMA,
        dir + "/dotcom.rec", dir + "/login", dir + "/data" };
    for (int i = 0; i < SETTINGS.length; i++)
      System.setProperty(SETTINGS[i], values[i]);
    return IMEnv.getDB();
  }

  private static HashMap<String, String> studies(String... uidsAndTimes) {
    HashMap<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < uidsAndTimes.length; i += 2)
      map.put(uidsAndTimes[i], uidsAndTimes[i + 1]);
    return map;
  }

  @Test
  void normalNodeWritesAndReadsTheViewList() throws Exception {
    node("SELF=\"node\"\n").createStatement().execute(OBJECTS);
    String e11 = FingerPrint.getCurrentFingerprint("1.1").toETag();
    VIDManager.createVIDFile("vl", studies("1.1", "t", "1.2", "t"), false);
    Map<String, FingerPrint> read = VIDManager.readStudyFingerprintsFromVID("vl");
    assertEquals(e11, read.get("1.1").toETag());
    assertEquals(FingerPrint.getCurrentFingerprint("1.2").toETag(), read.get("1.2").toETag());
    assertEquals("1.1.1;IMAGE;N;20240101;120000;\n1.1.2;REPORT;Y;20240102;080000;\n",
        VIDManager.getStudyFingerPrintStringFromVID("vl", "1.1", true));
    assertNull(VIDManager.getStudyFingerPrintStringFromVID("vl", "9.9", true));

    Properties fps = VIDManager.rmiCreateVIDFile(null, "vl2", studies("1.1", "t"), false, false);
    assertTrue(fps.getProperty("1.1").startsWith(e11 + "|1.1.1;"));
    assertEquals(e11, VIDManager.rmiGetFingerPrints(null, new Vector<String>(List.of("1.1"))).get("1.1").toETag());

    // An UNKNOWN CHANGE mark is carried over into the fingerprint read back
    Path vid = dir.resolve("login/vl.vid");
    Files.writeString(vid, Files.readString(vid).replace("[1.2]", "UNKNOWN CHANGE\n[1.2]"));
    FingerPrint marked = FingerPrint.getCurrentFingerprint("1.1");
    marked.add("UNKNOWN CHANGE", "UNKNOWN CHANGE", true, "19700101", "000000");
    assertEquals(marked.toETag(), VIDManager.getStudyFingerPrintFromVID("vl", "1.1", true).toETag());
    assertEquals(e11, VIDManager.getStudyFingerPrintFromVID("vl", "1.1", false).toETag());
    assertEquals(marked.toETag(), VIDManager.readStudyFingerprintsFromVID("vl").get("1.1").toETag());
  }

  @Test
  void dbOnlyNodeCollectsFingerprintsFromTheOwner() throws Exception {
    Path peerEnv = dir.resolve("peer.env");
    Files.writeString(dir.resolve("peer.rec"), "SELF=\"peerA\"\npeerA.PARENT=\"db\"\n");
    Files.writeString(peerEnv, "DB_URL=jdbc:h2:file:" + dir + "/peer" + SCHEMA + "\nDB_USER=sa\nDB_PASSWORD=\n"
        + "OBJECTTBL=Dcobject\nTARGETTBL=Target\nDOTCOM_CONF=" + dir + "/peer.rec\nLOGIN_TMP=" + dir + "/peerlogin\n");
    try (Connection peerDb = DriverManager.getConnection("jdbc:h2:file:" + dir + "/peer" + SCHEMA, "sa", "")) {
      peerDb.createStatement().execute(OBJECTS);
    }
    int port = TestEnv.freePort();
    Process peer = TestEnv.startPeer(port, peerEnv.toString());
    try {
      Connection db = node("SELF=\"db\"\ndb.FLAGS=\"dbonly noobjecttable\"\npeerA.PARENT=\"db\"\n");
      db.createStatement().execute("insert into Target values ('peerA','127.0.0.1:" + port + "','C','H')");
      for (String uid : new String[] { "1.1", "1.2" }) {
        Files.createDirectories(dir.resolve("data/" + uid));
        Files.writeString(dir.resolve("data/" + uid + "/storestate.rec"), "OwnerDevice=\"peerA\"\n");
      }
      FingerPrint fp11 = new FingerPrint();
      fp11.add("1.1.1", "IMAGE", false, "20240101", "120000");
      fp11.add("1.1.2", "REPORT", true, "20240102", "080000");

      Properties fps = VIDManager.rmiCreateVIDFile(null, "vl", studies("1.1", fp11.toETag(), "1.2", "stale"), false, false);
      assertEquals(fp11.toETag(), fps.getProperty("1.1").split("\\|")[0]);
      assertEquals("[1.1]\n1.1.1;IMAGE;N;20240101;120000;\n1.1.2;REPORT;Y;20240102;080000;\n"
          + "[1.2]\n1.2.1;IMAGE;N;20240103;090000;\nUNKNOWN CHANGE\n",
          sortedBlocks(Files.readString(dir.resolve("login/vl.vid"))));
      assertTrue(Files.exists(dir.resolve("peerlogin/vl.vid")));
      assertEquals(fp11.toETag(), VIDManager.rmiGetFingerPrints(null, new Vector<String>(List.of("1.1"))).get("1.1").toETag());
    } finally {
      peer.destroy();
      peer.waitFor();
    }
  }

  /** The file's study blocks in the order of their UIDs. */
  private static String sortedBlocks(String vid) {
    String[] blocks = vid.split("(?=\\[)");
    java.util.Arrays.sort(blocks);
    return String.join("", blocks);
  }

  @Test
  void mergeReplacesPlaceholdersAndMarksChangedTimes() throws Exception {
    node("SELF=\"node\"\n");
    Files.createDirectories(dir.resolve("login"));
    Files.writeString(dir.resolve("login/m.vid"), "[a]\nNA-t1\n[b]\nNA-t2\n[c]\nNA-t3\n");
    Properties content = new Properties();
    content.setProperty("a", "t1|A;\n");
    content.setProperty("b", "t9|B;\n");
    assertTrue(VIDManager.mergeVidContent("m", content));
    assertEquals("[a]\nA;\n[b]\nB;\nUNKNOWN CHANGE\n[c]\nNA-t3\n", Files.readString(dir.resolve("login/m.vid")));
    assertNull(VIDManager.getStudyFingerPrintStringFromVID("m", "c", true));
  }

  @Test
  void fingerprintTextReadsBackWithAndWithoutNewlines() throws Exception {
    FingerPrint fp = new FingerPrint();
    fp.add("1.1.1", "IMAGE", false, "20240101", "120000");
    fp.add("1.1.2", null, true, "20240102", "080000");
    StringWriter text = new StringWriter();
    fp.writeTo(text);
    assertEquals("1.1.1;IMAGE;N;20240101;120000;\n1.1.2;;Y;20240102;080000;\n", text.toString());
    assertEquals(fp.toETag(), FingerPrint.readFrom(new StringReader(text.toString())).toETag());
    assertEquals(fp.toETag(), FingerPrint.readFrom(new StringReader(text.toString().replace("\n", ""))).toETag());
    assertThrows(IOException.class, () -> FingerPrint.readFrom(new StringReader("1.1.1;IMAGE;N;")));
  }
}
