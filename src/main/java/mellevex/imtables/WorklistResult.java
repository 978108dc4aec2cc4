/*
 * Lists worklist studies from the study table through SQLResult with the default field manager. It
 * also tests single studies against the worklist's accession numbers.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * A user's worklist: the studies of the study table (STUDYTBL) that the parameters' filters select.
 */
public class WorklistResult extends SQLResult {
    private Set<String> m_accessions;

    public WorklistResult(TableParams tableParams) {
        super(IMBaseFieldManager.DEFAULTFIELDMANAGER, tableParams, null);
    }

    /** Whether the study's accession number is one of the worklist's (read once, on first call). */
    public boolean isInAccessList(String study) {
        // The first call reads this result through to its end and closes it, so its rows cannot be
        // iterated again. Later calls only use the cached set.
        if (m_accessions == null) {
            m_accessions = new HashSet<String>();
            while (next()) {
                String accession = getValue("ACCN");
                if (accession != null && accession.length() > 0) {
                    m_accessions.add(accession);
                }
            }
            close();
        }
        // The column names for ACCN and SYUI are looked up through the field manager, and the
        // study UID is bound as a parameter.
        String sql = "select " + m_fieldManager.getDBField("ACCN") + " from " + m_fieldManager.getTable()
                + " where " + m_fieldManager.getDBField("SYUI") + "=?";
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
            ps.setString(1, study);
            try (ResultSet rs = ps.executeQuery()) {
                // The answer is false when no row has the UID, when the accession is not in the
                // set, or when an SQL error was logged.
                return rs.next() && m_accessions.contains(rs.getString(1));
            }
        } catch (SQLException e) {
            Helper.ERRORLOG("WorklistResult", Helper.throwable2String(e));
            return false;
        }
    }
}
