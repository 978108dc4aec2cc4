/*
 * Points IMEnv.GUI_CONF and the environment at a temporary tree, creates skin directories that
 * each hold a page.css, and checks how skins are set, read back, listed and turned into stylesheet
 * LINK tags. GUI_CONF is a static shared with other tests, so it is restored in finally.
 */
package mellevex.jsputil;

import static mellevex.jsputil.StyleToolbox.*;
import static org.junit.jupiter.api.Assertions.*;

import mellevex.TestEnv;
import mellevex.imsession.IMEnv;
import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(TestEnv.class)
class StyleToolboxTest {
  @TempDir Path dir;

  @Test
  void skinsAndTheirStyleFiles() throws Exception {
    String conf = IMEnv.GUI_CONF;
    IMEnv.GUI_CONF = dir + "/gui.cfg";
    TestEnv.set("DOCUMENT_ROOT", "" + dir, "MAIN_HOME", dir + "/main", "MAIN_DATA", dir + "/main/data", "PRODUCT_TYPE_PREFIX", "Pro");
    try {
      // Blue exists only under data/Stylesheets. The expected skin list leaves out both CVS and
      // Default.
      for (String d : new String[] { "StylesheetsPro/cyan", "StylesheetsPro/Amber", "data/Stylesheets/CVS", "StylesheetsPro/Default",
          "data/Stylesheets/Blue" })
        Files.writeString(Files.createDirectories(dir.resolve("main/" + d)).resolve("page.css"), "");
      setSkinName(null, "Blue");
      assertEquals("Blue", getSkinName(null));
      String part = getStylePart(null, "page");
      // The Default stylesheet is linked first. The missing product-directory Blue file is
      // reported as text, and the data-directory copy is linked instead.
      assertTrue(part.startsWith("<LINK REL=StyleSheet HREF=\"/main/StylesheetsPro/Default/page.css?ver="), part);
      assertTrue(part.contains("main/StylesheetsPro/Blue/page.css does not exist"), part);
      assertTrue(part.contains("HREF=\"/main/data/Stylesheets/Blue/page.css?ver="), part);
      // The expected order puts "cyan" after "Blue", as a case-sensitive ordering would.
      assertArrayEquals(new String[] { "Amber", "Blue", "cyan" }, getAllSkins());
      // An empty name clears the skin, so reading it back gives null.
      setSkinName(null, "");
      assertNull(getSkinName(null));
    } finally {
      IMEnv.GUI_CONF = conf;
    }
  }
}
