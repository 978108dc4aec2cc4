package mellevex.layout;

import static org.junit.jupiter.api.Assertions.*;

import mellevex.exception.IMException;
import mellevex.layout.datasource.PatientFolderDataSource;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimeLineTest {
    @TempDir
    Path dir;

    @Test
    void oneCellAStudyWithItsState() throws Exception {
        try (LayoutFixture t = new LayoutFixture(dir, "")) {
            t.study("1.2", "20240301", "CT", "HEAD", "100", "2", 1);
            t.study("1.1", "20230101", "CT", "HEAD", "0", "0", 0);
            t.study("ORDER1", "20240401", "MR", "KNEE", "0", "0", 0);
            t.sql("INSERT INTO Dcnotes VALUES ('1.1', 'seen')");
            LayoutRoot root = t.layout("patientfolder",
                "<timeline id=\"tl\" content=\"&lt;b&gt;$$MODY$$&lt;/b&gt; $$BDYP$$\" iframe=\"fr\"/>", "<iframe id=\"fr\"/>");
            PatientFolderDataSource ds = new PatientFolderDataSource(t.ims, "1.2");
            String html = root.getHtml("", LayoutPart.VIEWING, ds);
            assertTrue(html.contains("'LOCAL_1.2', '1.2', '20240301', '<b>CT</b> HEAD', \"erad://srv:8080/appendStudy?cStudy=1.2\");"
                + "\n\ttc.setState(true, 'Study', true, false, true, true, false, true, true);"), html);
            assertTrue(html.contains("'1.1', '20230101', '<b>CT</b> HEAD', \"erad://srv:8080/appendStudy?cStudy=1.1\");"
                + "\n\ttc.setState(false, 'Study', false, true, true, true, true, false, false);"));
            assertTrue(html.contains("'<b>MR</b> KNEE', false);"
                + "\n\ttc.setState(false, 'Order', false, false, false, false, false, false, false);"));
            assertTrue(html.contains("timeLine.setActual( 'LOCAL_1.2' )") && html.contains("timeLine.iframeID=\"fr\";"));
            assertThrows(RuntimeException.class, () -> TimeLine.substituteFields("a $$MOD$$", ds));

            root.check();
            root.checkErrorMessages();
            LayoutRoot bad = t.layout("patientfolder", "<timeline id=\"tl\" iframe=\"tl2\"/>", "<timeline id=\"tl2\"/>",
                "<iframe id=\"tl2\"/>");
            bad.check();
            List<LayoutPart> parts = bad.getChildren().get(0).getChildren();
            assertEquals("Duplicate ID: tl2", parts.get(2).m_serror);
            assertEquals("tl: Invalid Iframe reference: tl2", assertThrows(IMException.class, bad::checkErrorMessages).getMessage());
        }
    }
}
