package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * The values of one study: its fields and its report fields. Report fields are editable for a
 * user with the reporting right R.
 */
public class SingleStudyDataSource extends DBLayoutDataSource {
    private final Map<String, String> m_study;

    public SingleStudyDataSource(IMSession session, String studyUid) throws IMException, SQLException {
        super(session);
        List<Map<String, String>> rows = readStudies("SYUI", studyUid);
        if (rows.isEmpty())
            throw new IMException("No such study: " + studyUid);
        m_study = rows.get(0);
    }

    public String getValue(FieldPointer field) {
        return field.m_ssection == null ? m_study.get(field.m_sfieldID) : getReportValue(m_study.get("SYUI"), field);
    }

    public boolean isEditable(FieldPointer field) {
        return field.m_ssection != null && m_session.hasRight("R");
    }
}
