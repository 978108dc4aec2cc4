/*
 * Renders ReportImagesMacro from the session variables "pics" and "picSizes" and from the
 * request's cSize. The expected output is a size selector, image URLs carrying the chosen size,
 * nothing when cSize is None, a load script when no sizes are known, and nothing in viewer-editing
 * mode. A second macro set to a single interpretation at thumbnail size instead takes its image
 * from the report's figure text.
 */
package mellevex.layout.macro.label;

import static mellevex.layout.LayoutPart.*;
import static org.junit.jupiter.api.Assertions.*;

import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.LayoutTestBase;
import mellevex.layout.datasource.SingleStudyDataSource;

import org.junit.jupiter.api.Test;

class ReportImagesMacroTest extends LayoutTestBase {

    @Test
    void keyImagesAtTheChosenSize() throws Exception {
        // The figure text carries "ID 77", which the single-interpretation macro uses in its frame
        // URL.
        sql("INSERT INTO Dcreport VALUES ('1.1', 'interpretation', 'figure', 'ID 77\nx\nclip a b c d 10 20\n')");
        LayoutRoot root = layout("report", "<macro id=\"s\" class=\"label.ReportImagesMacro\"/>", "<macro id=\"i\" "
            + "class=\"label.ReportImagesMacro\" singleInterpretation=\"true\" useThumbnailSize=\"true\" allowSizeChange=\"false\"/>");
        SingleStudyDataSource ds = new SingleStudyDataSource(ims, "1.1");
        // One line per image in "pics", matching one line per image in "picSizes".
        ims.sessionVariables.setProperty("pics", "/f?a\n/f?a");
        ims.sessionVariables.setProperty("picSizes", "0 0 0 1 2\n0 0 0 3 4");
        LayoutPart s = root.getDescendant("s");
        String html = s.getHtml("", VIEWING, ds, null);
        // With no cSize in the request, the empty option is selected.
        assertTrue(html.startsWith("<FORM>\n  <SELECT NAME=\"imgsize\"") && html.contains("<OPTION VALUE=\"\" selected>"));
        // With no size chosen, the suffix is only r1 or r2 for each image.
        assertTrue(html.contains("<IMG pitty=\"/f?a.r1.jpg\" ") && html.contains("/f?a.r2.jpg"));
        setRequest("cSize", "256x256");
        // The chosen size is placed before the r1 suffix.
        assertTrue(s.getHtml("", VIEWING, ds, null).contains("/f?a.256x256r1.jpg"));
        setRequest("cSize", "None");
        html = s.getHtml("", VIEWING, ds, null);
        assertTrue(html.contains("<OPTION VALUE=\"None\" selected>") && !html.contains("<IMG"));
        // With no arguments, the request carries only the Host header, which drops cSize.
        setRequest();
        ims.sessionVariables.remove("picSizes");
        // Without known sizes, the output ends with a script that loads the images later.
        assertTrue(s.getHtml("", VIEWING, ds, null).endsWith("</FORM>\n<script language=javascript>addLoadEvent(loadImages);</script>"));
        // 128x128 comes from the ThumbSize "128" in the user record that LayoutTestBase writes.
        assertTrue(root.getDescendant("i").getHtml("", VIEWING, ds, null)
            .startsWith("<A><IMG pitty=\"/cases/frame.jsp?f=77.128x128r1.jpg\"  border=0"));
        assertEquals("", s.getHtml("", VIEWEREDITING, ds, null));
    }
}
