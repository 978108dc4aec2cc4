package mellevex.layout;

import static mellevex.layout.LayoutPart.*;
import static org.junit.jupiter.api.Assertions.*;

import mellevex.exception.IMException;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.SingleStudyDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayoutRootTest {
    @TempDir
    Path dir;

    static final String TEXT = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<layout type=\"report\">\n"
        + "<areagroup id=\"ReportRoot\">\n"
        + "  <macro id=\"text\" class=\"input.RichTextAreaInputMacro\" field=\"report.TEXT\" mandatory=\"true\"/>\n"
        + "  <areagroup id=\"inner\">\n"
        + "    <iframe id=\"view\" src=\"/v.jsp?a=&quot;1&quot;&amp;b=&lt;2&gt;&#10;\"/>\n"
        + "  </areagroup>\n</areagroup>\n";

    @Test
    void parseWriteAndRenderInEachMode() throws Exception {
        try (LayoutFixture t = new LayoutFixture(dir, "R")) {
            t.study("1.1", "20240101", "CT", "HEAD", "0", "0", 0);
            LayoutRoot root = LayoutRoot.parseFile(t.file("r.xml", TEXT).toString(), "report");
            assertEquals("/v.jsp?a=\"1\"&b=<2>\n", root.getDescendant("view").getProperty("src", null));
            LayoutRoot.writeFile(root, dir + "/w.xml");
            assertEquals(TEXT, Files.readString(dir.resolve("w.xml")));

            LayoutDataSource ds = new SingleStudyDataSource(t.ims, "1.1");
            Object[][] modes = { { VIEWING, "View" }, { EDITING, "Edit" }, { BATCHAPPROVING, "BatchReportSign" },
                { PRINTFRIENDLY, "Printfriendly" }, { XMLEDITING, "XMLEdit" }, { VIEWEREDITING, "ViewerEdit" } };
            for (Object[] m : modes)
                assertTrue(root.getHtml("", (OperatingMode) m[0], ds).contains("LayoutStyles" + m[1] + ".css"), m[1].toString());
            assertTrue(root.getHtml("", VIEWEREDITING, ds).contains("LayoutStylesEdit.css"));
            assertFalse(root.getHtml("", BATCHAPPROVING, ds).contains("LayoutStylesEdit.css"));

            Properties c = new Properties();
            c.setProperty("ID2BFocused", "cF_x");
            c.setProperty("afterPart", "<!--after-->");
            assertTrue(root.getHtml("", EDITING, c, ds).endsWith(
                "<script language=javascript>try {my_getelementbyid(\"cF_x\").focus();} catch (e){}</script><!--after-->"));
            assertFalse(root.getHtml("", VIEWING, c, ds).contains("focus()"));
            t.params.put("state_focused_element", "a\"b");
            assertTrue(root.getHtml("", VIEWING, ds).contains("my_getelementbyid(\"a\\\"b\")"));

            root.writeJSCommands(t.ims);
            assertEquals("<script language=javascript>\n  addMandatoryField('cF_report_TEXT', 'TEXT');\n</script>\n",
                t.out.toString());

            String xml = root.getHtml("", XMLEDITING, ds);
            assertTrue(xml.contains("<form method=post name=\"addChildForm\""));
            assertTrue(xml.contains("<div class=\"xmlEditPart\" id=\"xml_view\">"));
            assertTrue(xml.contains("<input type=hidden name=\"cFileName\" value=\"w.xml\">"));
            assertTrue(xml.contains("field: <input type=text name=\"p_field\" value=\"report.TEXT\">"));
        }
    }

    @Test
    void refusesFaultyFiles() throws Exception {
        try (LayoutFixture t = new LayoutFixture(dir, "")) {
            String bad = t.file("bad.xml", "<xml>\n" + TEXT.substring(TEXT.indexOf('\n') + 1)).toString();
            assertTrue(assertThrows(IMException.class, () -> LayoutRoot.parseFile(bad, "report")).getMessage()
                .startsWith("Incorrect header"));
            for (String line : new String[] { "<table id=\"x\"/>", "<iframe id=\"x\" width=\"1\"/>",
                    "<macro id=\"x\" class=\"button.NoSuchMacro\"/>", "<areagroup id=\"x\">" })
                assertThrows(IMException.class, () -> t.layout("report", line), line);
        }
    }
}
