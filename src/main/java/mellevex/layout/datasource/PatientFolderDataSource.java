package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.ArchivesFieldManager;
import mellevex.imtables.ArchivesResult;
import mellevex.imtables.FieldValueProvider;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.tables.TableParams;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A patient's folder: the studies of the base study's patient in the local worklist and in the
 * archives (ArchivesResult), newest first, as repeated rows.
 */
public class PatientFolderDataSource extends DBLayoutDataSource implements FieldValueProvider {
    private final String m_baseStudy;
    private final Map<String, String> m_base;
    private final List<Map<String, String>> m_rows;
    private int m_pointer = 0;

    public PatientFolderDataSource(IMSession session, String baseStudy) throws IMException, SQLException {
        super(session);
        List<Map<String, String>> base = readStudies("SYUI", baseStudy);
        if (base.isEmpty())
            throw new IMException("No such study: " + baseStudy);
        m_baseStudy = baseStudy;
        m_base = base.get(0);
        String patient = m_base.get("PAID");
        if (patient == null) {
            m_rows = base;
        } else {
            // Not deleted, no shortcuts (no duplicate data), as the study lists show them.
            m_rows = readStudies("PAID", patient, "STDE", "no", "DRVD", "!\"shortcut\"");
            addArchiveStudies(patient);
        }
    }

    /** Adds the patient's studies in the archives that are not among the local rows, newest first. */
    private void addArchiveStudies(String patient) {
        Set<String> local = new HashSet<String>();
        for (Map<String, String> row : m_rows)
            local.add(row.get("SYUI"));
        TableParams params = new TableParams();
        params.setDefaultFields(m_base.keySet().toArray(new String[0]));
        params.getFilters().setProperty("PAID", "\"" + patient + "\"");
        ArchivesResult archives = new ArchivesResult(new ArchivesFieldManager(ArchivesFieldManager.MODE.QR_ARCHIVES,
            ArchivesFieldManager.ISSUER.LOCAL), params, null, true);
        while (archives.next()) {
            if (local.contains(archives.getValue("SYUI")))
                continue;
            Map<String, String> row = new HashMap<String, String>();
            for (String id : m_base.keySet())
                row.put(id, archives.getValue(id));
            row.put("RSRC", archives.getValue("RSRC"));
            m_rows.add(row);
        }
        archives.close();
        m_rows.sort(Comparator.comparing((Map<String, String> row) -> row.get("DATE"),
            Comparator.nullsFirst(Comparator.<String>naturalOrder())).reversed());
    }

    /** The field of the current row. */
    public String getValue(String colid) {
        return m_rows.get(m_pointer).get(colid);
    }

    public String getValue(FieldPointer field) {
        return field.m_ssection == null ? getValue(field.m_sfieldID) : getReportValue(getValue("SYUI"), field);
    }

    /** The field of the base study. */
    public String getBaseValue(String colid) {
        return m_base.get(colid);
    }

    public String getBaseStudy() {
        return m_baseStudy;
    }

    /** Where the current row comes from: LOCAL for the local worklist, else its archive source (RSRC). */
    public String getRecordSource() {
        String source = getValue("RSRC");
        return source == null ? "LOCAL" : source;
    }

    /** A relevant prior: another study of the folder, of the base study's body part, not later than it. */
    public boolean isRelevant(String studyUid) {
        String bodyPart = m_base.get("BDYP");
        String date = m_base.get("DATE");
        for (Map<String, String> row : m_rows) {
            if (studyUid.equals(row.get("SYUI")))
                return !studyUid.equals(m_baseStudy) && bodyPart != null && bodyPart.equals(row.get("BDYP"))
                    && (date == null || row.get("DATE") == null || row.get("DATE").compareTo(date) <= 0);
        }
        return false;
    }

    public int getRepeatCount(String group) {
        return m_rows.size();
    }

    public int getRepeatPointer(String group) {
        return m_pointer;
    }

    public void setRepeatPointer(String group, int pointer) {
        m_pointer = pointer;
    }
}
