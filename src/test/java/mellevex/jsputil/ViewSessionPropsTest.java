/*
 * Saves the study states of a view session and checks what printViewSessionChanges prints for that
 * session after database changes. Nothing is printed until a non-derived study of a recorded
 * patient changes. Then a RefreshPatientFolder line is printed for each non-shortcut study of that
 * patient. A session name containing ".." is refused.
 */
package mellevex.jsputil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.sql.Connection;
import mellevex.TestEnv;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.TestRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(TestEnv.class)
class ViewSessionPropsTest {
  @TempDir
  Path dir;

  /** What printViewSessionChanges prints for the view session. */
  private static String changes(String sessionID) throws Exception {
    // The request carries ViewSessionID, and the session's output goes to a StringWriter so the
    // printed text can be returned.
    IMSession session = new IMSession("doc", "doc", TestRequest.make(null, "ViewSessionID", sessionID));
    StringWriter out = new StringWriter();
    session.out = new PrintWriter(out, true);
    ViewSessionProps.printViewSessionChanges(session);
    return out.toString();
  }

  @Test
  void savedViewSessionTellsWhichPatientFoldersChanged() throws Exception {
    // LOGIN_TMP is the temporary directory, so the saved session file lands there.
    TestEnv.setUp(dir, "LOGIN_TMP", dir.toString());
    Connection db = IMEnv.getDB();
    db.createStatement().execute("insert into Dcstudy (STYIUID, PATIENTID, REPORTSTATUS, DERIVED) values "
        + "('1.1','P1','none',null), ('1.2','P1','none',null), ('1.3','P1','none','shortcut'), ('2.1','P2','none',null)");
    // The parent directory must exist before saveVSP writes the file.
    ViewSessionProps.getVspFile("vs").getParentFile().mkdirs();

    ViewSessionProps vsp = new ViewSessionProps("vs");
    // Records states for one study of P1 (1.1) and one of P2 (2.1).
    vsp.fillStudyStatesMap(new IMSession("doc"), "1.1", false);
    vsp.fillStudyStatesMap(new IMSession("doc"), "2.1", false);
    vsp.saveVSP();
    // With nothing changed, the output is empty. An unknown session name ("none") also prints
    // nothing.
    assertEquals("", changes("vs"));
    assertEquals("", changes("none"));

    // A change of a shortcut or a deleted study does not count; one of a study of P1 refreshes P1's studies
    db.createStatement().execute("update Dcstudy set REPORTSTATUS='final' where STYIUID='1.3'");
    assertEquals("", changes("vs"));
    db.createStatement().execute("delete from Dcstudy where STYIUID='2.1'");
    assertEquals("", changes("vs"));
    // 1.2 is a non-derived study of P1. Both non-shortcut P1 studies, 1.1 and 1.2, are expected,
    // but not the shortcut 1.3.
    db.createStatement().execute("update Dcstudy set REPORTSTATUS='final' where STYIUID='1.2'");
    String printed = changes("vs");
    assertEquals(2, printed.split("\n").length, printed);
    assertEquals(true, printed.contains("# RefreshPatientFolder: 1.1\n") && printed.contains("# RefreshPatientFolder: 1.2\n"));

    // A name that climbs out of the directory is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> ViewSessionProps.readVSP("../vs"));
  }
}
