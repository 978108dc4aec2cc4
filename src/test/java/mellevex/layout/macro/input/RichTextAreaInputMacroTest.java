/*
 * Stores a report's plain text (T), HTML (T_HTML) and checksum (T_CHK) rows, then renders a
 * RichTextAreaInputMacro. With right R in editing mode, the expected output is a rich editor; in
 * viewing mode, or with right O, it is a read-only cleaned-up HTML div. Once the plain text no
 * longer agrees with the checksum, the escaped plain text is shown instead.
 */
package mellevex.layout.macro.input;

import static mellevex.layout.LayoutPart.*;
import static org.junit.jupiter.api.Assertions.*;

import mellevex.layout.LayoutRoot;
import mellevex.layout.LayoutTestBase;
import mellevex.layout.datasource.SingleStudyDataSource;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class RichTextAreaInputMacroTest extends LayoutTestBase {

    @Test
    void editorOrTextByModeRightAndChecksum() throws Exception {
        String sql = "INSERT INTO Dcreport VALUES ('1.1', 'r', ?, ?)";
        sql(sql, "T", "a < b\nc");
        sql(sql, "T_HTML", "<DIV style=margin-left:9px><b>x</b><div>in</div></DIV><div class=report_left>y's</div>");
        // The test expects this checksum to agree with T's text "a < b\nc", so the HTML copy is
        // used.
        sql(sql, "T_CHK", new RichTextAreaInputMacro(null).createChecksum(" a<b  c"));
        LayoutRoot root = layout("report", "<macro id=\"t\" class=\"input.RichTextAreaInputMacro\" field=\"r.T\" width=\"5\"/>");
        SingleStudyDataSource ds = new SingleStudyDataSource(ims, "1.1");
        // Removed first, so the later assertion shows that rendering does not create it.
        Path dump = Path.of("/tmp/cleanUpHTML.txt");
        Files.deleteIfExists(dump);
        // The outer styled DIV is dropped, and class report_left turns into align="left".
        String div = "<DIV class=\"rteIntDiv\"><b>x</b><div>in</div><div align=\"left\">y's</div></DIV>";
        assertTrue(root.getHtml("", EDITING, ds).contains(
            "writeRichText('cF_r_T', '<b>x</b><div>in</div><div align=\"left\">y&#39;s</div>', '', '5', true);"));
        assertTrue(root.getHtml("", VIEWING, ds).contains(div));
        assertFalse(Files.exists(dump), "the report is kept in no shared file");
        // Rewrites the user's record with right O, so editing now renders the read-only div.
        file("doc/user.rec", "RIGHTS=\"O\"");
        assertTrue(root.getHtml("", EDITING, ds).contains(div));
        sql("UPDATE Dcreport SET VAL = 'a < b\nd' WHERE FIELD = 'T'");
        // The changed text no longer agrees with T_CHK, so plain text is shown with "<" escaped
        // and the newline turned into <BR>.
        assertTrue(root.getHtml("", VIEWING, ds).contains("<DIV class=\"rteIntDiv\">a &lt; b<BR>d</DIV>"));
    }
}
