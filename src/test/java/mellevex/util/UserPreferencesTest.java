/*
 * Tests UserPreferences in a temporary tree whose dotcom.rec puts this node, hub, between parent
 * top and child kid: changed saves queue dotcom.Upload jobs to both, load folds legacy files into
 * preferences.cfg, processForm reads request fields, and the gui helpers write HTML to the
 * session's writer.
 */
package mellevex.util;

import static mellevex.util.UserPreferences.*;
import static org.junit.jupiter.api.Assertions.*;

import mellevex.TestEnv;
import mellevex.imsession.IMSession;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.*;
import java.util.stream.Stream;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(TestEnv.class)
class UserPreferencesTest {
  @TempDir Path dir;

  Path file(String name, String text) throws Exception {
    return TestEnv.write(dir.resolve(name), text);
  }

  String read(String name) throws Exception {
    return Files.readString(dir.resolve(name));
  }

  /**
   * Joins the named values with single spaces, in the order given.
   */
  String prefs(UserPreferences up, String... names) {
    return String.join(" ", Stream.of(names).map(up::getPreference).toList());
  }

  @BeforeEach
  void setUp() throws Exception {
    TestEnv.setUp(dir, "CD_VAR", dir + "/CD_VAR", "TASK_QUEUE", dir + "/TASK_QUEUE");
    file("dotcom.rec", "SELF=hub\nhub.PARENT=top\nkid.PARENT=hub\n");
  }

  @Test
  void savesOnlyChangesAndQueuesUploads() throws Exception {
    UserPreferences up = new UserPreferences("jdoe");
    up.load();
    assertEquals("Work List", up.getPreference("default_page"));
    // Saving CD as burn_media_type leaves TASK_QUEUE unwritten, whereas the DVD save below writes
    // it; the test relies on that difference.
    up.setPreference("burn_media_type", "CD");
    up.save();
    assertFalse(Files.exists(dir.resolve("TASK_QUEUE")));
    up.setPreference("burn_media_type", "DVD");
    up.save();
    String cfg = dir + "/USERS_DATA/jdoe/preferences.cfg";
    // Each queued save uploads preferences.cfg to parent top, then to child kid, hub's neighbours
    // in dotcom.rec.
    assertEquals("dotcom.Upload -f " + cfg + " -H top\ndotcom.Upload -f " + cfg + " -H kid\n", read("TASK_QUEUE"));
    up = new UserPreferences("jdoe");
    up.load();
    assertEquals("DVD", up.getPreference("burn_media_type"));
  }

  @Test
  void loadConvertsLegacyFiles() throws Exception {
    Path qv = file("USERS_DATA/ann/quickview.rec", "cSet=\"256x256\"\n");
    file("CD_VAR/dcmmkdir.cfg", "ADDVIEWER_CHECKED=\"false\"\nUNCOMPRESS_CHECKED=\"false\"\n");
    file("USERS_DATA/ann/settings.cfg", "default_page=\"Search\"\nother=\"x\"\n");
    UserPreferences up = new UserPreferences("ann");
    up.load();
    // UNCOMPRESS_CHECKED false comes out as burn_compression AsIs and ADDVIEWER_CHECKED false as
    // burn_add_viewer false; default_page is taken from settings.cfg.
    assertEquals("256x256 false AsIs Search", prefs(up, "qv_thumbnail_size", "burn_add_viewer", "burn_compression", "default_page"));
    assertFalse(Files.exists(qv));
    // Converting moves default_page out of settings.cfg, leaving its other entries, and removes
    // quickview.rec while its upload to kid is still queued.
    assertEquals("other=\"x\"\n", read("USERS_DATA/ann/settings.cfg"));
    assertTrue(read("USERS_DATA/ann/preferences.cfg").contains("qv_thumbnail_size=\"256x256\""));
    assertTrue(read("TASK_QUEUE").contains("ann/quickview.rec -H kid"));
  }

  @Test
  void processFormReadsFieldsByFormName() {
    UserPreferences up = new UserPreferences("jdoe");
    IMSession is = new IMSession("jdoe", "jdoe", TestRequest.make(null, "cUPMediaType", "USB", "cUPDynamicHelp", "true"));
    assertTrue(up.processForm(is));
    // cUPMediaType and cUPDynamicHelp fill burn_media_type and webviewer_dynamic_help; unsent
    // fields read 128x128 and false.
    assertEquals("USB 128x128 false true", prefs(up, "burn_media_type", "qv_thumbnail_size", "burn_add_viewer", "webviewer_dynamic_help"));
    // An unknown preference name in the list makes processForm throw.
    assertThrows(IllegalArgumentException.class, () -> up.processForm(is, new String[] { "burn_omit_sr", "bogus" }));
  }

  @Test
  void printsRowsAndSelects() throws Exception {
    IMSession is = new IMSession("jdoe", "jdoe", null);
    StringWriter html = new StringWriter();
    is.out = new PrintWriter(html);
    guiPrintPageHeaderRow(is, "Burn & View", "pf", new SaveNotification());
    guiPrintSettingRow(is, "Media", SELECT_MEDIA_TYPE, "changed()");
    guiPrintSettingRow(is, "Start", new Elem[] { SELECT_DEFAULT_PAGE, SELECT_MEDIA_COMPRESSION }, null);
    guiPrintPageFooterRow(is, null);
    // Fragments cover the escaped &, the save notice, the submit link for form pf, the onChange
    // with the given script appended, and option markup.
    for (String part : new String[] { "Burn &amp; View", "changes have been saved", "20;\">&nbsp;",
        "HREF=\"javascript:self.document.pf.submit();\"",
        "<SELECT NAME=\"cUPMediaType\" ID=\"up_media_type\" onChange=\"onMediaTypeSelected( true ); changed()\">",
        "<OPTION VALUE=\"Work List\">Work List</OPTION>", "ID=\"up_mc_asis\" STYLE=\"color: GoldenRod;\">As Is<" })
      assertTrue(html.toString().contains(part), part);
  }
}
