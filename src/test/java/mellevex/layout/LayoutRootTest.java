/*
 * Parses a report layout, checks that entities in attributes are decoded, writes the file back
 * byte for byte, and renders it in every operating mode. It also checks focus scripts, the
 * mandatory-field JavaScript and the XML-editing forms. The second test expects IMException for a
 * missing XML declaration and for faulty elements.
 */
package mellevex.layout;

import static mellevex.layout.LayoutPart.*;
import static org.junit.jupiter.api.Assertions.*;

import mellevex.exception.IMException;
import mellevex.layout.datasource.SingleStudyDataSource;

import java.nio.file.Files;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class LayoutRootTest extends LayoutTestBase {
    /**
     * No closing </layout> tag appears here, and writeFile must reproduce exactly this text,
     * including the encoding declaration and the re-escaped src.
     */
    static final String TEXT = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<layout type=\"report\">\n"
        + "<areagroup id=\"ReportRoot\">\n"
        + "  <macro id=\"text\" class=\"input.RichTextAreaInputMacro\" field=\"r.T\" mandatory=\"true\"/>\n"
        + "  <areagroup id=\"inner\">\n    <iframe id=\"view\" src=\"/v?a=&quot;1&quot;&amp;b=&lt;2&gt;&#10;\"/>\n"
        + "  </areagroup>\n</areagroup>\n";

    @Test
    void parseWriteAndRender() throws Exception {
        LayoutRoot root = LayoutRoot.parseFile(file("r.xml", TEXT).toString(), "report");
        // &quot;, &amp;, &lt;, &gt; and &#10; come back as ", &, <, > and a newline.
        assertEquals("/v?a=\"1\"&b=<2>\n", root.getDescendant("view").getProperty("src", null));
        LayoutRoot.writeFile(root, dir + "/w.xml");
        assertEquals(TEXT, Files.readString(dir.resolve("w.xml")));

        SingleStudyDataSource ds = new SingleStudyDataSource(ims, "1.1");
        // Pairs each mode with its stylesheet suffix. The loop steps by 2 and casts the even
        // entries.
        Object[] modes = { VIEWING, "View", EDITING, "Edit", BATCHAPPROVING, "BatchReportSign", PRINTFRIENDLY,
            "Printfriendly", XMLEDITING, "XMLEdit", VIEWEREDITING, "ViewerEdit" };
        for (int i = 0; i < modes.length; i += 2)
            assertTrue(root.getHtml("", (OperatingMode) modes[i], ds).contains("LayoutStyles" + modes[i + 1] + ".css"));
        // Viewer editing pulls in the Edit stylesheet as well, but batch approving does not.
        assertTrue(root.getHtml("", VIEWEREDITING, ds).contains("LayoutStylesEdit.css"));
        assertFalse(root.getHtml("", BATCHAPPROVING, ds).contains("LayoutStylesEdit.css"));

        Properties c = new Properties();
        c.setProperty("ID2BFocused", "cF_x");
        c.setProperty("afterPart", "<!--after-->");
        // ID2BFocused produces a focus script, and afterPart is appended after it as the very last
        // text.
        assertTrue(root.getHtml("", EDITING, c, ds).endsWith("(\"cF_x\").focus();} catch (e){}</script><!--after-->"));
        setRequest("state_focused_element", "a\"b");
        // The focused element comes from the request, and its quote is backslash-escaped inside
        // the JavaScript string.
        assertTrue(root.getHtml("", VIEWING, ds).contains("my_getelementbyid(\"a\\\"b\")"));
        root.writeJSCommands(ims);
        // The macro field r.T becomes the control name cF_r_T, registered as mandatory because of
        // mandatory="true".
        assertEquals("<script language=javascript>\n  addMandatoryField('cF_r_T', 'T');\n</script>\n", out.toString());

        String xml = root.getHtml("", XMLEDITING, ds);
        assertTrue(xml.contains("name=\"addChildForm\"") && xml.contains("class=\"xmlEditPart\" id=\"xml_view\""));
        // The file name offered is w.xml, where the root was last written, not r.xml, which it was
        // parsed from.
        assertTrue(xml.contains("name=\"cFileName\" value=\"w.xml\">") && xml.contains("name=\"p_field\" value=\"r.T\">"));
    }

    @Test
    void refusesFaultyFiles() throws Exception {
        // Drops the first line, the XML declaration.
        String bad = file("bad.xml", TEXT.substring(TEXT.indexOf('\n') + 1)).toString();
        assertThrows(IMException.class, () -> LayoutRoot.parseFile(bad, "report"));
        // Each of these is expected to be refused: a table element, an iframe with a width
        // attribute, an unknown macro class and an unclosed areagroup.
        for (String line : new String[] { "<table id=\"x\"/>", "<iframe id=\"x\" width=\"1\"/>",
                "<macro id=\"x\" class=\"button.NoSuchMacro\"/>", "<areagroup id=\"x\">" })
            assertThrows(IMException.class, () -> layout("report", line), line);
    }
}
