package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.FieldValueProvider;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * A patient's folder: the studies of the base study's patient in the local worklist, newest first,
 * as repeated rows.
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
        m_rows = m_base.get("PAID") == null ? base : readStudies("PAID", m_base.get("PAID"));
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

    /** Where the current row comes from: the rows are the local worklist's. */
    public String getRecordSource() {
        return "LOCAL";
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
