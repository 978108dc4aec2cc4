/*
 * Renders the SaveAndScan and SaveAndUpload button macros in editing mode. The links submit
 * editForm for a single-study source and saveForm for a patient-folder source, and the scan button
 * is dropped for a Linux X11 user agent.
 */
package mellevex.layout.macro.button;

import static mellevex.layout.LayoutPart.EDITING;
import static org.junit.jupiter.api.Assertions.*;

import mellevex.layout.LayoutRoot;
import mellevex.layout.LayoutTestBase;
import mellevex.layout.datasource.PatientFolderDataSource;
import mellevex.layout.datasource.SingleStudyDataSource;

import org.junit.jupiter.api.Test;

class SaveButtonMacrosTest extends LayoutTestBase {

    @Test
    void linksOfSingleStudyAndFolderPages() throws Exception {
        LayoutRoot root = layout("report", "<macro id=\"s\" class=\"button.SaveAndScanButtonMacro\"/>",
            "<macro id=\"u\" class=\"button.SaveAndUploadButtonMacro\"/>");
        String html = root.getHtml("", EDITING, new SingleStudyDataSource(ims, "1.1"));
        // The button label uses &nbsp; between words.
        assertTrue(html.contains("  <A HREF=\"javascript:submitEdit(self.document.editForm,'SaveAndScan');\" ")
            && html.contains("<SPAN CLASS=\"Button\">Save&nbsp;and&nbsp;Scan</SPAN></a>") && html.contains("editForm,'SaveAndUpload');"));
        html = root.getHtml("", EDITING, new PatientFolderDataSource(ims, "1.1"));
        assertTrue(html.contains("saveForm,'SaveAndScan');") && html.contains("saveForm,'SaveAndUpload');"));
        // Host is still sent, because request() always adds it.
        setRequest("H:User-Agent", "Mozilla/5.0 (X11; Linux x86_64)");
        html = root.getHtml("", EDITING, new SingleStudyDataSource(ims, "1.1"));
        // Only the scan button depends on the user agent.
        assertTrue(!html.contains("SaveAndScan") && html.contains("'SaveAndUpload'"));
    }
}
