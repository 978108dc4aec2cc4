/*
 * Runs task-queue jobs through Taskd.run, or one script directly, against a peer process listening
 * on loopback. A static temporary directory is shared by all tests, with a "node" tree for this
 * JVM and a "peer" tree for the child. The node's database is in memory and the peer's is a file.
 * Target maps peerA and cws to the peer's port and "down" to a port with no listener. Tests share
 * this static state, so each uses its own study UIDs. The counter n keeps every queue and dotcom
 * file name distinct.
 */
package mellevex.taskd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.TestEnv;
import mellevex.imsession.IMEnv;
import mellevex.util.DirHash;
import mellevex.util.UserPreferences;
import java.io.*;
import java.nio.file.*;
import java.sql.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the task scripts run by Taskd against stubs/Peer.java (a child process on loopback). */
class TaskdTest {
  @TempDir
  static Path dir;
  static Process peer;
  /**
   * out and err hold the job list and the log of the last taskd() call.
   */
  static String peerDb, out, err;
  static int n, port;

  @BeforeAll
  static void start() throws Exception {
    port = TestEnv.freePort();
    // A file database, so the tests can open it with DriverManager while the peer uses it.
    peerDb = TestEnv.fileDb(dir.resolve("peer/db"));
    peer = TestEnv.startPeer(port, settings("peer", peerDb));
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections for the life of the
    // JVM.
    System.setProperty("IM_ENV", settings("node", "jdbc:h2:mem:taskd;DB_CLOSE_DELAY=-1" + TestEnv.SCHEMA));
    // The second freePort() gives a port on which nothing is started, so connections to "down"
    // fail.
    IMEnv.getDB().createStatement().execute("insert into Target values ('peerA', '127.0.0.1:" + port
        + "', 'C', 'H'), ('cws', '127.0.0.1:" + port + "', 'P', 'H'), ('down', '127.0.0.1:" + TestEnv.freePort() + "', 'C', 'H')");
  }

  @AfterAll
  static void stop() {
    peer.destroy();
    System.clearProperty("IM_ENV");
  }

  @AfterEach
  void clearDotcom() {
    // Without this, a test that never calls dotcom() would see the record of an earlier test.
    System.clearProperty("DOTCOM_CONF");
  }

  static String settings(String node, String db) throws IOException {
    // TASK_RETRIES 1 allows one retry, which the log check for "retry #1" but not "retry #2"
    // relies on.
    List<String> kv = new ArrayList<>(List.of("TASK_RETRIES", "1", "ORDER_UID_PREFIX", "1.2.999.",
        "USERS_DATA", dir.resolve(node + "/HOME/users").toString())); // under HOME, as in conf/im.env
    // Each directory sits under the node's own tree, e.g. node "peer" gets DATA = dir/peer/DATA,
    // which is why tests write to "peer/DATA/...".
    for (String key : "HOME DATA REFCOUNT_VAR LOCK_VAR TASK_QUEUE".split(" "))
      kv.addAll(List.of(key, dir.resolve(node + "/" + key).toString()));
    return TestEnv.settings(dir.resolve(node + ".env"), db, kv.toArray(new String[0]));
  }

  static Path write(String path, String text) throws IOException {
    return TestEnv.write(dir.resolve(path), text);
  }

  static String read(String path) throws IOException {
    return Files.readString(dir.resolve(path));
  }

  static void dotcom(String conf) throws IOException {
    // Pre-increment gives dotcom1.rec, dotcom2.rec and so on. The counter is shared with the queue
    // file names.
    System.setProperty("DOTCOM_CONF", write("dotcom" + ++n + ".rec", conf).toString());
  }

  /** Taskd on a queue of the lines; out gets the job list, err the log. */
  static int taskd(String... lines) throws Exception {
    Path queue = write("queue" + ++n, String.join("\n", lines));
    ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    // stderr is swapped so the log can be captured. The finally block restores it and sets out and
    // err even when Taskd.run throws.
    System.setErr(new PrintStream(e, true));
    try {
      // The tests expect 0 when every job finished and 1 when one failed.
      return Taskd.run(queue.toString(), new PrintStream(o, true));
    } finally {
      System.setErr(stderr);
      out = o.toString();
      err = e.toString();
    }
  }

  /** One run of the job's script as Taskd makes it. */
  static int run(String line) throws Exception {
    String[] words = line.split(" ");
    // The first word is loaded with Class.forName as the script's class. The remaining words are
    // its arguments.
    IMNetScript script = (IMNetScript) Class.forName(words[0]).getDeclaredConstructor().newInstance();
    Properties params = new Properties();
    assertTrue(script.parseArguments(Arrays.copyOfRange(words, 1, words.length), params));
    // The tests expect -1 here when the script cannot proceed, e.g. for an unreachable device or
    // an unknown owner.
    return script.runCommand(params, 0, null);
  }

  @Test
  void removeFilesFromPeer() throws Exception {
    for (String f : "a b c".split(" "))
      write("peer/DATA/1.1/" + f, f);
    // Only a and b are named, so only c stays in the peer's study directory.
    assertEquals(0, taskd("cases.RemoveFilesFromPeer -s 1.1 -H peerA -u alice a b"));
    assertEquals(List.of("c"), List.of(dir.resolve("peer/DATA/1.1").toFile().list()));
    assertEquals(-1, run("cases.RemoveFilesFromPeer -s 1.1 -H down")); // a request would give 1
  }

  @Test
  void setStudyAttributeSendsOnlyWhenNotInSync() throws Exception {
    // The node's attribute record, which the first run copies to the peer.
    write("node/DATA/2.1/studyattr.rec", "Priority=\"high\"\n");
    assertEquals(0, taskd("cases.SetStudyAttribute -s 2.1 -H peerA"));
    assertEquals("Priority=\"high\"\n", read("peer/DATA/2.1/studyattr.rec"));
    write("peer/DATA/2.1/studyattr.rec", "changed");
    // Without -f the peer's changed record is left as it is. The -f run below sends the node's
    // copy again.
    assertEquals(0, taskd("cases.SetStudyAttribute -s 2.1 -H peerA"));
    assertEquals("changed", read("peer/DATA/2.1/studyattr.rec"));
    assertEquals(0, taskd("cases.SetStudyAttribute -s 2.1 -H peerA -f"));
    assertEquals("Priority=\"high\"\n", read("peer/DATA/2.1/studyattr.rec"));
  }

  @Test
  void setStudyPrp() throws Exception {
    write("peer/DATA/3.1/storestate.rec", "StudyOwner=\"yes\"\n");
    write("node/DATA/3.1/storestate.rec", "StudyOwner=\"yes\"\nDotcomDevices=\"peerA\"\n");
    // The lock file is expected to be gone after ownership is passed.
    Path lock = write("node/LOCK_VAR/r_3.1", "");
    // Both reference files sit under the hashed directory of 3.2. Nuking on peerA is expected to
    // remove the child_peerA one and keep child_peerB.
    Path child = write("node/REFCOUNT_VAR/STUDYDIR/" + DirHash.getHashed("3.2") + "/r", "REFERRER=\"child_peerA\"\n");
    Path other = write("node/REFCOUNT_VAR/STUDYDIR/" + DirHash.getHashed("3.2") + "/o", "REFERRER=\"child_peerB\"\n");
    // The first line writes its option values directly after the option letters.
    assertEquals(0, taskd("cases.SetStudyPrp -s3.1 -o passownership -uHpeerA", "cases.SetStudyPrp -s 3.2 -o nuke -H peerA"));
    assertTrue(read("peer/DATA/3.1/storestate.rec").contains("StudyOwner=\"no\""));
    assertTrue(read("node/DATA/3.1/storestate.rec").contains("StudyOwner=\"no\""));
    assertFalse(Files.exists(lock));
    assertFalse(Files.exists(child));
    assertTrue(Files.exists(other));
  }

  @Test
  void stealOwnershipRestoresTheStateWhenRefused() throws Exception {
    write("node/DATA/4.1/storestate.rec", "StudyOwner=\"no\"\nOwnerDevice=\"peerA\"\n");
    write("peer/DATA/4.1/storestate.rec", "StudyOwner=\"yes\"\n");
    // The peer has no study 4.2, so stealing 4.2 fails and the node's record must stay unchanged.
    String refused = "StudyOwner=\"no\"\nOwnerDevice=\"peerA\"\n"; // the peer has no 4.2
    write("node/DATA/4.2/storestate.rec", refused);
    // One job failed, so the run returns 1, and out lists FINISHED before FAILED.
    assertEquals(1, taskd("cases.StealOwnership -s 4.1", "cases.StealOwnership -s 4.2"));
    assertTrue(out.startsWith("FINISHED") && out.contains("\nFAILED"));
    // After the successful steal, the node's record has StagedDevices="peerA" directly followed by
    // StudyOwner="yes".
    assertTrue(read("node/DATA/4.1/storestate.rec").matches("(?s).*StagedDevices=\"peerA\"\nStudyOwner=\"yes\".*"));
    assertTrue(read("peer/DATA/4.1/storestate.rec").contains("StudyOwner=\"no\""));
    assertEquals(refused, read("node/DATA/4.2/storestate.rec"));
  }

  @Test
  void studySynchronizerTask() throws Exception {
    // The node's parent cws is flagged dbonly and maps to the peer's port.
    dotcom("SELF=\"node\"\nnode.PARENT=\"cws\"\ncws.FLAGS=\"dbonly\"\n");
    write("node/DATA/5.1/studyattr.rec", "Priority=\"low\"\n");
    IMEnv.getDB().createStatement().execute("insert into Dcstudy (STYIUID, PATIENTNAME) values ('5.1', 'Doe^J')");
    try (Connection db = DriverManager.getConnection(peerDb, "sa", "")) {
      // The node row has a patient name and the peer row an order number. After the -n 2 run, the
      // peer row holds both.
      db.createStatement().execute("insert into Dcstudy (STYIUID, ORDERNUM) values ('5.1', 'O1')");
      assertEquals(0, taskd("dotcom.StudySynchronizerTask -s 5.1 -n 2"));
      assertTrue(read("peer/DATA/5.1/storestate.rec").contains("OwnerDevice=\"node\""));
      assertEquals("Priority=\"low\"\n", read("peer/DATA/5.1/studyattr.rec"));
      assertEquals("Doe^J O1", row(db));
      // With -y the peer's row is replaced by the node's, so ORDERNUM reads back as null.
      assertEquals(0, taskd("dotcom.StudySynchronizerTask -s 5.1 -y")); // replaces the row
      assertEquals("Doe^J null", row(db));
    }
    // Without the dbonly flag on the parent, the script is expected to return -1.
    dotcom("SELF=\"node\"\nnode.PARENT=\"cws\"\n");
    assertEquals(-1, run("dotcom.StudySynchronizerTask -s 5.1"));
  }

  static String row(Connection db) throws SQLException {
    // Reads the first row of 5.1. The result of next() is not checked.
    ResultSet rs = db.createStatement().executeQuery("select PATIENTNAME, ORDERNUM from Dcstudy where STYIUID='5.1'");
    rs.next();
    return rs.getString(1) + " " + rs.getString(2);
  }

  @Test
  void syncFromChildTask() throws Exception {
    // This node now acts as cws, flagged dbonly, with peerA as its child.
    dotcom("SELF=\"cws\"\ncws.FLAGS=\"dbonly\"\npeerA.PARENT=\"cws\"\n");
    write("node/DATA/6.1/storestate.rec", "OwnerDevice=\"peerA\"\n");
    write("peer/DATA/6.1/storestate.rec", "StudyOwner=\"yes\"\n");
    write("node/DATA/6.2/storestate.rec", "OwnerDevice=\"NULL\"\n");
    write("node/DATA/6.3/storestate.rec", "OwnerDevice=\"gone\"\n");
    // The target address ends in /gone, and the test expects the peer to answer Not Found.
    IMEnv.getDB().createStatement().execute("insert into Target values ('gone', '127.0.0.1:" + port + "/gone', 'C', 'H')");
    assertEquals(0, taskd("dotcom.SyncFromChildTask -s 6.1"));
    // The job line is tab-separated and holds the study UID and the owner device.
    assertTrue(out.contains("\t6.1\tpeerA\t"));
    // The peer's queue is expected to receive a synchronizer job with -f.
    assertTrue(read("peer/TASK_QUEUE").contains("dotcom.StudySynchronizerTask -s 6.1 -f\n"));
    // An owner device of "NULL" gives -1.
    assertEquals(-1, run("dotcom.SyncFromChildTask -s 6.2"));
    assertEquals(1, taskd("dotcom.SyncFromChildTask -s 6.3")); // the device has no such page
    assertTrue(err.contains("IMException: Not Found"));
  }

  @Test
  void uploadKeepsANewerCopyAndReleasesTheReference() throws Exception {
    dotcom("SELF=\"node\"\npeerA.PARENT=\"node\"\n");
    UserPreferences prefs = new UserPreferences("alice");
    prefs.setPreference("burn_media_type", "DVD");
    // The save is expected to add an upload line to node/TASK_QUEUE, and that queue's text is then
    // run as the job list.
    prefs.save(); // queues the upload of the preferences to the neighbour
    assertEquals(0, taskd(read("node/TASK_QUEUE")));
    assertTrue(read("peer/HOME/users/alice/preferences.cfg").contains("burn_media_type=\"DVD\""));
    Path file = write("node/HOME/conf/u.txt", "new");
    Path older = write("node/HOME/n.txt", "old");
    // An old modification time makes this copy older than the peer's freshly written n.txt, which
    // must therefore stay.
    older.toFile().setLastModified(1000000000000L);
    write("peer/HOME/n.txt", "peer's");
    // The script writes its arguments to ran.txt in the peer's HOME. -r runs it and each -a adds
    // one argument.
    write("peer/HOME/note.sh", "#!/bin/sh\necho \"$@\" > ran.txt\n").toFile().setExecutable(true);
    // The uploadto_peerA reference under UPLOAD/hash(u1) is released by -R UPLOAD -I u1.
    Path ref = write("node/REFCOUNT_VAR/UPLOAD/" + DirHash.getHashed("u1") + "/r", "REFERRER=\"uploadto_peerA\"\n");
    assertEquals(0, taskd("dotcom.Upload -f " + file + " -H peerA -r " + dir.resolve("node/HOME/note.sh")
        + " -a one -a two -R UPLOAD -I u1", "dotcom.Upload -f " + older + " -H peerA"));
    assertEquals("new", read("peer/HOME/conf/u.txt"));
    assertEquals("one two\n", read("peer/HOME/ran.txt"));
    assertFalse(Files.exists(ref));
    assertEquals("peer's", read("peer/HOME/n.txt"));
  }

  @Test
  void clearArchiveRefOnPeer() throws Exception {
    Path ref = write("peer/REFCOUNT_VAR/STUDYDIR/" + DirHash.getHashed("8.1") + "/r", "REFERRER=\"archive_get\"\n");
    assertEquals(0, taskd("qr.ClearArchiveRefOnPeer -s 8.1 -H peerA -r archive_get"));
    assertFalse(Files.exists(ref));
    assertEquals(0, run("qr.ClearArchiveRefOnPeer -s 8.1 -H down")); // a request would give 1
  }

  @Test
  void taskdRetriesReportsCollapsesAndListsJobs() throws Exception {
    // Four jobs: the first has an unknown option -x. The other three all target the unreachable
    // "down", the third with -t 1 and the fourth with -u.
    assertEquals(1, taskd("cases.SetStudyPrp -s 9.1 -x", "cases.SetStudyPrp -s 9.1 -o nuke -H down",
        "cases.SetStudyPrp -s 9.1 -o nuke -H down -t 1", "cases.SetStudyPrp -s 9.1 -o nuke -H down -u"));
    String[] lines = out.split("\n");
    assertTrue(lines[0].startsWith("FAILED\t"));
    // Each job line is status, title, study UID, device and description, separated by tabs.
    assertEquals("FAILED\tSetting dotcom property for study on peer\t9.1\tdown\tSetting dotcom property (nuke) of study 9.1 on down", lines[1]);
    assertTrue(lines[2].startsWith("FINISHED\t")); // collapsed into the job before
    assertTrue(lines[3].startsWith("FAILED\t")); // -u: another job
    assertTrue(err.contains("retry #1") && !err.contains("retry #2"));
    // The log tag is built from the lower-case script name, the study UID, the operation, the
    // device and "failed".
    assertTrue(err.contains("DrWatson[setstudyprp.9.1.nuke.down.failed]"));
  }

  @Test
  void jobsSharingAResourceNeverRunAtOnce() throws Exception {
    // The script appends "start", sleeps one second and then appends "end".
    write("peer/HOME/slow.sh", "#!/bin/sh\necho start >> log\nsleep 1\necho end >> log\n").toFile().setExecutable(true);
    String job = "dotcom.Upload -f " + write("node/HOME/s.txt", "s") + " -H peerA -r slow.sh";
    assertEquals(0, taskd(job, job));
    // Two identical jobs that share a resource leave no interleaved lines in the log, so they ran
    // one after the other.
    assertEquals("start\nend\nstart\nend\n", read("peer/HOME/log"));
  }
}
