package mellevex.jsputil;

import static mellevex.jsputil.AVAILABILITY.*;
import static mellevex.jsputil.RedirectToolbox.*;
import static org.junit.jupiter.api.Assertions.*;

import mellevex.TestEnv;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.DirHash;
import mellevex.util.TestRequest;
import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(TestEnv.class)
class RedirectToolboxTest {
  /**
   * B is kidB's Target address over plain http, DB_B the same host over https.
   */
  static final String B = "http://127.0.0.1:9002", DB_B = "https://127.0.0.1:9002";
  @TempDir Path dir;
  int configs;
  final IMSession near = session("10.1.0.5"); // local to kidA and kidB
  final IMSession far = session("192.0.2.7");

  static IMSession session(String ip, String... params) {
    return new IMSession("u", "u", TestRequest.make(ip, params));
  }

  void sql(String statement) throws Exception {
    IMEnv.getDB().createStatement().execute(statement);
  }

  void hierarchy(String hubFlags, String topFlags) throws Exception {
    String file = "dotcom" + (configs++) + ".rec";
    write(file, "SELF=hub\nhub.PARENT=top\nkidA.PARENT=hub\nkidB.PARENT=hub\ngkid.PARENT=kidB\nhub.FLAGS=" + hubFlags
        + "\ntop.FLAGS=" + topFlags);
    TestEnv.set("DOTCOM_CONF", dir.resolve(file).toString());
  }

  void write(String file, String text) throws Exception {
    TestEnv.write(dir.resolve(file), text);
  }

  @BeforeEach
  void setUp() throws Exception {
    // DICOM_VAR, DATA, REFCOUNT_VAR and VAR all point at the temp directory, so devices/, study
    // folders, OBJECTFILE/ and the .down files all live there.
    TestEnv.setUp(dir, "DICOM_VAR", "" + dir, "DATA", "" + dir, "REFCOUNT_VAR", "" + dir, "VAR", "" + dir);
    // top is type P and both kids type C; the fourth column is S for top and kidB and NULL for
    // kidA.
    sql("insert into Target values ('top', '127.0.0.1:9000', 'P', 'S'),"
        + " ('kidA', '127.0.0.1:9001', 'C', NULL), ('kidB', '127.0.0.1:9002', 'C', 'S')");
    // kidA's file sets a Host line and ServerLocal false and gives a CIDR range; kidB's gives a
    // from-to range.
    write("devices/kidA_localIPs.cfg", "# Host: http://a.example\n# ServerLocal: false\n10.0.0.0/8\n");
    write("devices/kidB_localIPs.cfg", "10.1.0.0 - 10.1.255.255\n");
    readConfig();
  }

  @Test
  void urlsComeFromTargetAndLocalIpFiles() throws Exception {
    hierarchy("dbonly", "");
    // For a client inside kidA's range the URL comes from the file's Host line, not the Target
    // address.
    assertEquals("http://a.example", getURL("kidA", "10.9.9.9", null));
    assertEquals(B, getURL("kidB", "10.1.0.5", null));
    // A client outside kidB's range gets the https address while hub is dbonly, and the plain one
    // once the flag is gone.
    assertEquals(DB_B, getURL("kidB", "192.0.2.7", null));
    assertFalse(isRedirectLocalByDefault(far, "kidB"));

    hierarchy("", "");
    assertEquals(B, getURL("kidB", "192.0.2.7", null));
    assertFalse(isRedirectLocalByDefault(far, "kidA"));
    // Without the flag, a far client goes local by default for kidB but not for kidA.
    assertTrue(isRedirectLocalByDefault(far, "kidB"));
  }

  @Test
  void parentSessionPassesParamsAndFindsReferrer() throws Exception {
    IMSession is = session("10.1.0.5", "sessionid", "s9", "ParentSession", "p", "a", "1", "H:Host", "hub.test");
    // The sessionid becomes ParentSession, replacing the incoming one, the Host header becomes an
    // encoded RefererHost, and other values such as a=1 pass through.
    assertEquals("ParentSession=s9&RefererHost=http%3A%2F%2Fhub.test&a=1", getRedirectParams(is));
    // Here the referring host is top's Target address over https.
    assertEquals("https://127.0.0.1:9000", getReferringHost(is));
    is = session("1.2.3.4", "ParentSession", "p", "H:Referer", "http://up.test:8080/x");
    // A Referer header is cut to scheme, host and port.
    assertEquals("http://up.test:8080", getReferringHost(is));
    is = session("1.2.3.4", "ParentSession", "p", "RefererHost", "https://r.test", "H:Referer", "http://up.test/");
    // An explicit RefererHost wins over the Referer header.
    assertEquals("https://r.test", getReferringHost(is));
    // A session without ParentSession has no referring host.
    assertEquals("", getReferringHost(near));
  }

  @Test
  void closestHostIsOwnerThenStagedChild() throws Exception {
    hierarchy("", "");
    // kidA owns s1; gkid and kidB have it staged.
    write("s1/storestate.rec", "OwnerDevice=\"kidA\"\nStagedDevices=\"gkid kidB\"\n");
    assertEquals("kidA", getClosestRedirectHostForStudy(near, "s1"));
    assertNull(getClosestRedirectHostForStudy(far, "s1"));
    assertNull(getRedirectForStudy(near, "s1"));

    // A kidA.down file makes the owner unusable, so the staged child kidB is chosen instead.
    write("kidA.down", "");
    assertEquals("kidB", getClosestRedirectHostForStudy(near, "s1"));
    Files.delete(dir.resolve("kidA.down"));

    // A reference whose REFERRER is forward_kidA also sends the choice past kidA to kidB.
    write("OBJECTFILE/" + DirHash.getHashed("s1") + "/r", "REFERRER=\"forward_kidA\"\n");
    assertEquals("kidB", getClosestRedirectHostForStudy(near, "s1"));
  }

  @Test
  void orderAttachmentGoesTowardsItsSource() throws Exception {
    hierarchy("", "");
    String[] sources = { "", "hub", "nowhere", "top", "gkid" };
    for (int i = 0; i < sources.length; i++)
      write("o" + i + "/storestate.rec", i == 0 ? "StudyOwner=\"yes\"" : "SourceDevice=" + sources[i]);
    for (String refusal : new String[] { "o0:Pre-existing order", "o2:Device nowhere not found", "o3:top is higher" })
      assertTrue(assertThrows(IMException.class, () -> getOrderAttachmentRedirect(near, refusal.split(":")[0]))
          .getMessage().startsWith(refusal.split(":")[1]));
    // A source that is hub itself needs no redirect; gkid, below kidB, sends the attachment to
    // kidB's address.
    assertNull(getOrderAttachmentRedirect(near, "o1"));
    assertEquals(B, getOrderAttachmentRedirect(near, "o4"));

    assertEquals(B, getRedirectForOrder(near, "o4"));
    // A study without a state file gives an empty redirect.
    assertEquals("", getRedirectForOrder(near, "missing"));
  }

  @Test
  void dbOnlyHubRedirectsToChildOwnerAndScheduler() throws Exception {
    sql("insert into Dcstudy (STYIUID, ORDERNUM) values ('s1', 'ORD1'), ('s2', '')");
    write("s1/storestate.rec", "OwnerDevice=\"kidB\"\n");
    hierarchy("scheduler", "");
    // A scheduler flag on hub gives LOCAL; no flag, a dbonly hub under a scheduler top, or a study
    // with an empty order number all give NONE.
    assertEquals(LOCAL, getSchedulerAvailability("s1"));
    hierarchy("", "");
    assertEquals(NONE, getSchedulerAvailability("s1"));
    hierarchy("dbonly", "scheduler");
    assertEquals(NONE, getSchedulerAvailability("s1"));
    hierarchy("dbonly", "");
    assertEquals(NONE, getSchedulerAvailability("s2"));
    // A far client reaches s1's owner kidB through the https address.
    assertEquals(DB_B, getAttachmentRedirect(far, "s1"));
    assertNull(getAttachmentRedirect(far, "s2"));
    assertEquals(DB_B, getRedirectForStudy(far, "s1"));
    assertEquals(B, getRedirectToOwner(near, "s1", true));
    write("s2/storestate.rec", "OwnerDevice=\"gkid\"\n");
    // An owner two levels down (gkid) gives no direct owner redirect.
    assertNull(getRedirectToOwner(near, "s2", true));
  }
}
