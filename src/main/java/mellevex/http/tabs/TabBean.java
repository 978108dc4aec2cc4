package mellevex.http.tabs;

import mellevex.imsession.IMEnv;

/**
 * The tabs of the product's pages.
 */
public class TabBean {
    /** Whether the archive tab is offered: ARCHIVE_TAB of the GUI configuration is not "no". */
    public static boolean hasArchive() {
        return !"no".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "ARCHIVE_TAB", "yes"));
    }
}
