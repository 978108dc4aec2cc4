package mellevex.jsputil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.DirHash;
import mellevex.util.TestRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RedirectToolboxTest {
  static final String[] SETTINGS = { "DB_URL", "DOTCOM_CONF", "DICOM_VAR", "DATA", "REFCOUNT_VAR", "VAR" };
  @TempDir
  Path dir;
  int configs = 0;
  final IMSession near = session("10.1.0.5"); // local to childA and childB
  final IMSession far = session("192.0.2.7");

  static IMSession session(String ip, String... params) {
    return new IMSession("u", "u", TestRequest.make(ip, params));
  }

  @BeforeEach
  void setUp() throws Exception {
    for (String name : SETTINGS)
      System.setProperty(name, dir.toString());
    System.setProperty("DB_URL", "jdbc:h2:mem:redirect;MODE=MySQL;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute("delete from Target");
      st.execute("delete from Dcstudy");
      st.execute("insert into Target values ('top', '127.0.0.1:9000', 'P', 'S'), ('childA', '127.0.0.1:9001', 'C', NULL),"
          + " ('childB', '127.0.0.1:9002', 'C', 'S')");
    }
    Files.createDirectories(dir.resolve("devices"));
    Files.writeString(dir.resolve("devices/childA_localIPs.cfg"), "# Host: http://a.example\n# ServerLocal: false\n10.0.0.0/8\n");
    Files.writeString(dir.resolve("devices/childB_localIPs.cfg"), "10.1.0.0 - 10.1.255.255\n");
    RedirectToolbox.readConfig();
  }

  @AfterEach
  void clearSettings() {
    for (String name : SETTINGS)
      System.clearProperty(name);
  }

  void hierarchy(String hubFlags, String topFlags) throws Exception {
    Path file = dir.resolve("dotcom" + (configs++) + ".rec");
    Files.writeString(file, "SELF=hub\nhub.PARENT=top\nchildA.PARENT=hub\nchildB.PARENT=hub\ngrandC.PARENT=childB\n"
        + "hub.FLAGS=" + hubFlags + "\ntop.FLAGS=" + topFlags + "\n");
    System.setProperty("DOTCOM_CONF", file.toString());
  }

  void state(String uid, String records) throws Exception {
    Files.createDirectories(dir.resolve(uid));
    Files.writeString(dir.resolve(uid + "/storestate.rec"), records);
  }

  @Test
  void urlsComeFromTargetAndLocalIpFiles() throws Exception {
    hierarchy("dbonly", "");
    assertEquals("http://a.example", RedirectToolbox.getURL("childA", "10.9.9.9", null));
    assertEquals("http://127.0.0.1:9002", RedirectToolbox.getURL("childB", "10.1.0.5", null));
    assertEquals("https://127.0.0.1:9002", RedirectToolbox.getURL("childB", "192.0.2.7", null));
    assertNull(RedirectToolbox.getURL(null, "10.1.0.5", null));
    assertTrue(RedirectToolbox.isRedirectLocalByDefault(near, "childB"));
    assertFalse(RedirectToolbox.isRedirectLocalByDefault(far, "childB"));

    hierarchy("", "");
    assertEquals("http://127.0.0.1:9002", RedirectToolbox.getURL("childB", "192.0.2.7", null));
    assertFalse(RedirectToolbox.isRedirectLocalByDefault(far, "childA"));
    assertTrue(RedirectToolbox.isRedirectLocalByDefault(far, "childB"));
    assertTrue(RedirectToolbox.isRedirectLocalByDefault(far, null));
  }

  @Test
  void parentSessionPassesParamsAndFindsReferrer() throws Exception {
    IMSession is = session("10.1.0.5", "sessionid", "s9", "ParentSession", "p", "a", "1", "H:Host", "hub.test");
    assertEquals("ParentSession=s9&RefererHost=http%3A%2F%2Fhub.test&a=1", RedirectToolbox.getRedirectParams(is));
    assertEquals("https://127.0.0.1:9000", RedirectToolbox.getReferringHost(is));
    is = session("10.1.0.5", "ParentSession", "p", "H:Referer", "http://up.test:8080/cases/x.jsp");
    assertEquals("http://up.test:8080", RedirectToolbox.getReferringHost(is));
    is = session("10.1.0.5", "ParentSession", "p", "RefererHost", "https://r.test", "H:Referer", "http://up.test/");
    assertEquals("https://r.test", RedirectToolbox.getReferringHost(is));
    assertEquals("", RedirectToolbox.getReferringHost(near));
  }

  @Test
  void closestHostIsOwnerThenStagedChild() throws Exception {
    hierarchy("", "");
    state("s1", "OwnerDevice=\"childA\"\nStagedDevices=\"grandC childB\"\n");
    assertEquals("childA", RedirectToolbox.getClosestRedirectHostForStudy(near, "s1"));
    assertNull(RedirectToolbox.getClosestRedirectHostForStudy(far, "s1"));
    assertEquals("childA", RedirectToolbox.getClosestRedirectHostForStudy(far, "s1", true));
    assertNull(RedirectToolbox.getRedirectForStudy(near, "s1"));

    Files.createFile(dir.resolve("childA.down"));
    assertEquals("childB", RedirectToolbox.getClosestRedirectHostForStudy(near, "s1"));
    Files.delete(dir.resolve("childA.down"));

    Path refs = Files.createDirectories(dir.resolve("OBJECTFILE/" + DirHash.getHashed("s1")));
    Files.writeString(refs.resolve("r"), "REFERRER=\"forward_childA\"\n");
    assertEquals("childB", RedirectToolbox.getClosestRedirectHostForStudy(near, "s1"));
    assertNull(RedirectToolbox.getClosestRedirectHostForStudy(session("10.2.0.1"), "s1"));
  }

  @Test
  void dbOnlyHubRedirectsToChildOwner() throws Exception {
    hierarchy("dbonly", "");
    state("s1", "OwnerDevice=\"childB\"\nStagedDevices=\"NULL\"\n");
    state("s2", "OwnerDevice=\"grandC\"\nStagedDevices=\"NULL\"\n");
    assertEquals("https://127.0.0.1:9002", RedirectToolbox.getRedirectForStudy(far, "s1"));
    assertEquals("http://127.0.0.1:9002", RedirectToolbox.getRedirectToOwner(near, "s1", true));
    assertNull(RedirectToolbox.getRedirectToOwner(near, "s2", true));
  }

  @Test
  void orderAttachmentGoesTowardsItsSource() throws Exception {
    hierarchy("", "");
    state("o0", "OwnerDevice=\"childA\"\n");
    state("o1", "SourceDevice=\"hub\"\n");
    state("o2", "SourceDevice=\"nowhere\"\n");
    state("o3", "SourceDevice=\"top\"\n");
    state("o4", "SourceDevice=\"grandC\"\n");
    assertEquals("Pre-existing order", assertThrows(IMException.class,
        () -> RedirectToolbox.getOrderAttachmentRedirect(near, "o0")).getMessage());
    assertNull(RedirectToolbox.getOrderAttachmentRedirect(near, "o1"));
    assertTrue(assertThrows(IMException.class, () -> RedirectToolbox.getOrderAttachmentRedirect(near, "o2"))
        .getMessage().contains("not found"));
    assertTrue(assertThrows(IMException.class, () -> RedirectToolbox.getOrderAttachmentRedirect(near, "o3"))
        .getMessage().contains("higher"));
    assertEquals("http://127.0.0.1:9002", RedirectToolbox.getOrderAttachmentRedirect(near, "o4"));

    assertEquals("http://127.0.0.1:9002", RedirectToolbox.getRedirectForOrder(near, "o4"));
    assertEquals("", RedirectToolbox.getRedirectForOrder(near, "o1"));
    assertEquals("", RedirectToolbox.getRedirectForOrder(near, "o3"));
    assertEquals("", RedirectToolbox.getRedirectForOrder(near, "missing"));
  }

  @Test
  void schedulerAvailabilityDecidesAttachmentRedirect() throws Exception {
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute("insert into Dcstudy (STYIUID, ORDERNUM) values ('s1', 'ORD1'), ('s2', '')");
    }
    state("s1", "OwnerDevice=\"childB\"\n");
    hierarchy("scheduler", "");
    assertEquals(AVAILABILITY.LOCAL, RedirectToolbox.getSchedulerAvailability("s1"));
    hierarchy("", "");
    assertEquals(AVAILABILITY.NONE, RedirectToolbox.getSchedulerAvailability("s1"));
    hierarchy("dbonly", "scheduler");
    assertEquals(AVAILABILITY.NONE, RedirectToolbox.getSchedulerAvailability("s1"));
    hierarchy("dbonly", "");
    assertEquals(AVAILABILITY.REDIRECT, RedirectToolbox.getSchedulerAvailability("s1"));
    assertEquals(AVAILABILITY.NONE, RedirectToolbox.getSchedulerAvailability("s2"));
    assertEquals("https://127.0.0.1:9002", RedirectToolbox.getAttachmentRedirect(far, "s1"));
    assertNull(RedirectToolbox.getAttachmentRedirect(far, "s2"));
  }
}
