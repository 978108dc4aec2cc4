/*
 * Fills a patient folder with local studies, an order, a deleted study, a shortcut and archive
 * rows, then renders a timeline whose cell content is a template of study fields. It expects one
 * IMTimelineCell per shown study with its state flags, the folder's own study marked actual and
 * remote archive studies tagged with their device. It also checks that check() reports a duplicate
 * ID and that checkErrorMessages reports an iframe reference that points at a timeline.
 */
package mellevex.layout;

import static org.junit.jupiter.api.Assertions.*;

import mellevex.exception.IMException;
import mellevex.layout.datasource.PatientFolderDataSource;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class TimeLineTest extends LayoutTestBase {

    @Test
    void oneCellAStudyWithItsState() throws Exception {
        // Report status 100, two key images and one attachment, so its state flags differ from
        // those of 1.1.
        study("1.2", "20240301", "CT", "HEAD", "100", "2", 1);
        // The UID starts with ORDER_UID_PREFIX, so this row is expected as an Order cell.
        study("1.2.999.1", "20240401", "MR", "KNEE", "0", "0", 0);
        sql("INSERT INTO Dcnotes VALUES ('1.1', 'seen')");
        // A deleted study and a shortcut, both expected to be absent from the timeline.
        sql("INSERT INTO Dcstudy (STYIUID, STUDYDATE, BODYPART, PATIENTID, STUDYDELETED, DERIVED) VALUES"
            + " ('1.3', '20220101', 'HEAD', 'P1', 'yes', NULL), ('1.4', '20220202', 'HEAD', 'P1', 'no', 'shortcut')");
        // 1.5 exists only in the archive and becomes a Remote cell. 1.1 is also local and appears
        // once. 9.9 belongs to another patient and is left out.
        sql("INSERT INTO Dcarchive (STYIUID, PATIENTID, STUDYDATE) VALUES ('1.5', 'P1', '20210101'), ('1.1', 'P1', '20230101'),"
            + " ('9.9', 'P9', '20210101')");
        file("dotcom.rec", "SELF=\"LOC\"\nLOC.Archive=\"yes\"\n");
        Files.createDirectories(dir.resolve("CONF/types"));
        file("CONF/types/RSRC.lst", "LOC\n@LOC\n");
        LayoutRoot root = layout("patientfolder",
            "<timeline id=\"tl\" content=\"&lt;b&gt;$$MODY$$&lt;/b&gt; $$BDYP$$\" iframe=\"fr\"/>", "<iframe id=\"fr\"/>");
        PatientFolderDataSource ds = new PatientFolderDataSource(ims, "1.2");
        String html = root.getHtml("", LayoutPart.VIEWING, ds);
        // The common tail of a local cell: the substituted content, then an appendStudy link built
        // from the Host srv:8080.
        String cell = "', '<b>CT</b> HEAD', \"erad://srv:8080/appendStudy?cStudy=";
        // 1.2 is the study the folder was opened with, so its first state flag is true. Local cell
        // IDs are prefixed LOCAL_.
        assertTrue(html.contains("'LOCAL_1.2', '1.2', '20240301" + cell + "1.2\");"
            + "\n\ttc.setState(true, 'Study', true, false, true, true, false, true, true);"));
        assertTrue(html.contains("'20230101" + cell + "1.1\");"
            + "\n\ttc.setState(false, 'Study', false, true, true, true, true, false, false);"));
        assertTrue(html.contains("'<b>MR</b> KNEE', false);"
            + "\n\ttc.setState(false, 'Order', false, false, false, false, false, false, false);"));
        // The 1.1 cell is followed directly by the remote 1.5 cell. The archive row has no
        // modality or body part, so that cell's content is "<b></b> ". It carries archiveDevice
        // '@LOC'.
        assertTrue(html.contains("'<b>CT</b> HEAD', \"erad://srv:8080/appendStudy?cStudy=1.1\");\n\ttc.setState(false, 'Study'"
            + ", false, true, true, true, true, false, false);\n\ttimeLine.addObject( tc );\n\ttc = new IMTimelineCell( '@LOC_1.5'"
            + ", '1.5', '20210101', '<b></b> ', false);\n\ttc.setState(false, 'Remote', false, false, false, false, false, false, false);"
            + "\n\ttc.archiveDevice='@LOC';\n\ttimeLine.addObject( tc );\n\taddLoadEvent"));
        assertFalse(html.contains("_1.3'") || html.contains("_1.4'") || html.contains("_9.9'"));
        assertTrue(html.contains("timeLine.setActual( 'LOCAL_1.2' )") && html.contains("timeLine.iframeID=\"fr\";"));
        // $$MOD$$ is not a known field name, so substitution throws.
        assertThrows(RuntimeException.class, () -> TimeLine.substituteFields("a $$MOD$$", ds));

        root.check();
        root.checkErrorMessages();
        // t2 is used by both a timeline and an iframe, and tl's iframe reference names t2.
        LayoutRoot bad = layout("patientfolder", "<timeline id=\"tl\" iframe=\"t2\"/>", "<timeline id=\"t2\"/>", "<iframe id=\"t2\"/>");
        bad.check();
        // The error lands on the third child, the iframe that repeats t2, not on the first use of
        // the ID.
        assertEquals("Duplicate ID: t2", bad.getDescendant("Root").getChildren().get(2).m_serror);
        assertEquals("tl: Invalid Iframe reference: t2", assertThrows(IMException.class, bad::checkErrorMessages).getMessage());
    }
}
