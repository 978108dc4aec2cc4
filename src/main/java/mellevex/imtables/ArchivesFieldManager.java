package mellevex.imtables;

import mellevex.imsession.IMEnvBase;

/**
 * Field manager of archive queries. Its mode says which archives are asked; the old-style archive
 * is the table named by the setting ARCHIVETBL, every other mode reads the study table.
 */
public class ArchivesFieldManager extends IMFieldManager {
    /** Which archives a query asks. */
    public enum MODE {
        /** The Q/R devices (service QR_P) and the dotcom peers. */
        QR_ARCHIVES,
        /** The dotcom peers only. */
        EP_ARCHIVES,
        /** The Q/R devices that also retrieve automatically (ARtv), and the dotcom peers. */
        AUTORETRIEVES,
        /** This device's enterprise archive (its study table). */
        ENTERPRISE_ONLY,
        /** This device's old-style archive. */
        OLD_STYLE_ONLY
    }

    /** Who asks. */
    public enum ISSUER {
        /** A user of this device. */
        LOCAL
    }

    private final MODE m_mode;
    private final ISSUER m_issuer;

    public ArchivesFieldManager(MODE mode, ISSUER issuer) {
        super("Dcfields", "Dctypes", mode == MODE.OLD_STYLE_ONLY ? IMEnvBase.getEnv("ARCHIVETBL") : null);
        m_mode = mode;
        m_issuer = issuer;
    }

    public MODE getMode() {
        return m_mode;
    }

    /** Names the kind of rows: results of equal names may share a file (see TextFileResult). */
    public String toString() {
        return "ArchivesFieldManager " + m_mode + " " + m_issuer;
    }
}
