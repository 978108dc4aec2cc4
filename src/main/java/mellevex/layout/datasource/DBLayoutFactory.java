package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;

/**
 * Where layouts find their database data.
 */
public class DBLayoutFactory {
    /** The study table (setting STUDYTBL). */
    public static String studyTable = IMEnvBase.getEnv("STUDYTBL");

    /** The field manager of a layout type: every layout reads the study table. */
    public static IMBaseFieldManager getDefaultFieldManager(Object context, String layoutType) {
        return IMBaseFieldManager.DEFAULTFIELDMANAGER;
    }
}
