/*
 * Runs ArchivesResult against two live processes on free ports: a peer started by TestEnv on a
 * shared H2 file database, and the stubs/qr-device process acting as the Q/R device. It checks the
 * rows each mode lists and their source, how a device limit marks the result incomplete, the
 * writeFor output, the filter language, and then a dotcom configuration that adds local studies
 * and archive rows.
 */
package mellevex.imtables;

import static mellevex.TestEnv.*;
import static mellevex.imtables.ArchivesFieldManager.MODE.*;
import static org.junit.jupiter.api.Assertions.*;
import mellevex.TestEnv;
import mellevex.tables.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.sql.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.*;
import org.junit.jupiter.api.io.*;

@ExtendWith(TestEnv.class)
class ArchivesResultTest {
  @TempDir
  Path dir;
  Process peer, qr;

  static Process start(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    // Tries up to 300 times, sleeping 100 ms after each failed connect, so about 30 seconds; the
    // liveness check makes a crashed process fail at once instead of waiting out the loop.
    for (int i = 0; i < 300; i++, Thread.sleep(100)) {
      // The port is the next-to-last argument: for the Q/R call below that is qp.
      try (Socket s = new Socket("127.0.0.1", Integer.parseInt(cmd[cmd.length - 2]))) {
        break;
      } catch (IOException e) {
        assertTrue(p.isAlive());
      }
    }
    return p;
  }

  static ArchivesResult ar(ArchivesFieldManager.MODE mode, TableParams tp) {
    return new ArchivesResult(new ArchivesFieldManager(mode, ArchivesFieldManager.ISSUER.LOCAL), tp, null, false);
  }

  @AfterEach
  void stop() {
    peer.destroy();
    qr.destroy();
  }

  @Test
  void listsArchivesBySourceAndReusesTheFileForTheSameQuery() throws Exception {
    String db = fileDb(dir.resolve("pdb")), pp = "" + TestEnv.freePort(), qp = "" + TestEnv.freePort();
    // The rows go in before the peer starts, and SHUTDOWN closes this connection's database so the
    // peer process can open the file.
    DriverManager.getConnection(db, "sa", "").createStatement().execute(
        "INSERT INTO Dcstudy (STYIUID, PATIENTID, STUDYDATE, MODALITY) VALUES ('1.2.3.1','P1','20240105','CT'),('7.7.1','P7','20200101','MR'); SHUTDOWN");
    write(dir.resolve("p.rec"), "SELF=\"PEER\"\nPEER.NO_DELETE=\"true\"\n");
    write(dir.resolve("types/RSRC.lst"), "PEER\n");
    peer = TestEnv.startPeer(Integer.parseInt(pp), settings(dir.resolve("p.env"), db, "LOGIN_TMP", "" + dir, "CONF", "" + dir, "DOTCOM_CONF", dir + "/p.rec"));
    qr = start("stubs/qr-device", dir + "/qr", qp, "QR");
    TestEnv.setUp(dir);
    // QR is registered as type Q and PEER as type C, each at its own loopback port.
    sql("INSERT INTO Target VALUES ('QR','127.0.0.1:" + qp + "','Q',NULL),('PEER','127.0.0.1:" + pp + "','C',NULL)",
        "INSERT INTO DevServ VALUES ('QR','QR_P')");

    // no dotcom config
    String all = "1.2.3.1/QR 1.2.3.2/QR 1.2.3.3/QR 7.7.1/PEER";
    assertEquals(all, rows(ar(QR_ARCHIVES, params("d_DATE,a_SYUI"))));
    ArchivesResult r;
    assertEquals("1.2.3.1/PEER 7.7.1/PEER", rows(ar(AUTORETRIEVES, params("d_DATE,a_SYUI"))));
    for (String limit : new String[] { "2", "0" }) { // "0" reuses the file of "2"
      write(dir.resolve("DICOM_VAR/devices/QR.rec"), "QR_LIMIT=\"" + limit + "\"\n");
      r = ar(QR_ARCHIVES, params("d_DATE,a_SYUI", "PAID", "P*"));
      assertEquals("1.2.3.1/QR 1.2.3.2/QR 7.7.1/PEER", rows(r));
      assertFalse(r.isComplete());
    }
    // With a sort differing from the limited queries, all four rows return and the result is
    // complete.
    r = ar(QR_ARCHIVES, params("d_DATE", "PAID", "P*"));
    assertEquals(all, rows(r));
    assertTrue(r.isComplete());
    StringWriter out = new StringWriter();
    ar(QR_ARCHIVES, params("d_DATE", "SYUI", "1.2.3.3;7.7.1")).writeFor(out);
    // writeFor prints the completeness line first, then one line per row; the two SYUI values
    // separated by ';' each match.
    assertEquals("&ISCOMPLETE=true\n&SYUI=1.2.3.3&RSRC=QR\n&SYUI=7.7.1&RSRC=PEER\n", out.toString());
    assertEquals("7.7.1/PEER", rows(ar(QR_ARCHIVES, params("d_DATE", "MODY", "MR")))); // the Q/R device has no modalities
    // the filter language, in memory (the Q/R rows) and in SQL (the peer's): either, wildcard, empty, not
    assertEquals("1.2.3.1/PEER 1.2.3.2/QR 1.2.3.3/QR", rows(ar(QR_ARCHIVES, params("d_DATE", "ACCN", "ACC?;\"\";!ACC1", "SYUI", "!7.7.1"))));

    // dotcom config
    write(dir.resolve("dotcom.rec"), "SELF=\"LOC\"\nLOC.NO_DELETE=\"true\"\nLOC.Archive=\"readonly\"\nPEER.PARENT=\"LOC\"\n");
    write(dir.resolve("CONF/types/RSRC.lst"), "LOC\n@LOC\nQR@LOC\nPEER\n");
    sql("INSERT INTO Dcstudy (STYIUID, STUDYDATE) VALUES ('5.5.1','20190101')", "INSERT INTO Dcarchive VALUES ('5.5.2',0,0,'20180101',0,0,0)");
    // Adds 5.5.1 from Dcstudy under LOC and 5.5.2 from Dcarchive under @LOC after the earlier
    // rows.
    assertEquals(all + " 5.5.1/LOC 5.5.2/@LOC", rows(ar(EP_ARCHIVES, params("d_DATE"))));
    // An RSRC filter of LOC;PEER drops the QR and @LOC sources.
    assertEquals("1.2.3.1/PEER 7.7.1/PEER 5.5.1/LOC", rows(ar(EP_ARCHIVES, params("d_DATE", "RSRC", "LOC;PEER"))));
  }
}
