package mellevex.layout;

import static org.junit.jupiter.api.Assertions.*;

import mellevex.exception.IMException;
import mellevex.layout.datasource.PatientFolderDataSource;

import org.junit.jupiter.api.Test;

class TimeLineTest extends LayoutTestBase {

    @Test
    void oneCellAStudyWithItsState() throws Exception {
        study("1.2", "20240301", "CT", "HEAD", "100", "2", 1);
        study("1.2.999.1", "20240401", "MR", "KNEE", "0", "0", 0);
        sql("INSERT INTO Dcnotes VALUES ('1.1', 'seen')");
        LayoutRoot root = layout("patientfolder",
            "<timeline id=\"tl\" content=\"&lt;b&gt;$$MODY$$&lt;/b&gt; $$BDYP$$\" iframe=\"fr\"/>", "<iframe id=\"fr\"/>");
        PatientFolderDataSource ds = new PatientFolderDataSource(ims, "1.2");
        String html = root.getHtml("", LayoutPart.VIEWING, ds);
        String cell = "', '<b>CT</b> HEAD', \"erad://srv:8080/appendStudy?cStudy=";
        assertTrue(html.contains("'LOCAL_1.2', '1.2', '20240301" + cell + "1.2\");"
            + "\n\ttc.setState(true, 'Study', true, false, true, true, false, true, true);"));
        assertTrue(html.contains("'20230101" + cell + "1.1\");"
            + "\n\ttc.setState(false, 'Study', false, true, true, true, true, false, false);"));
        assertTrue(html.contains("'<b>MR</b> KNEE', false);"
            + "\n\ttc.setState(false, 'Order', false, false, false, false, false, false, false);"));
        assertTrue(html.contains("timeLine.setActual( 'LOCAL_1.2' )") && html.contains("timeLine.iframeID=\"fr\";"));
        assertThrows(RuntimeException.class, () -> TimeLine.substituteFields("a $$MOD$$", ds));

        root.check();
        root.checkErrorMessages();
        LayoutRoot bad = layout("patientfolder", "<timeline id=\"tl\" iframe=\"t2\"/>", "<timeline id=\"t2\"/>", "<iframe id=\"t2\"/>");
        bad.check();
        assertEquals("Duplicate ID: t2", bad.getDescendant("Root").getChildren().get(2).m_serror);
        assertEquals("tl: Invalid Iframe reference: t2", assertThrows(IMException.class, bad::checkErrorMessages).getMessage());
    }
}
