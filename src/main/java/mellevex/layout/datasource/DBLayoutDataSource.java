package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A data source on the database: a study is a row of the study table (its fields named by the
 * field ids of the default field manager), its report values are rows of Dcreport (study, section,
 * field, value).
 */
public abstract class DBLayoutDataSource extends LayoutDataSource {

    protected DBLayoutDataSource(IMSession session) {
        super(session);
    }

    /**
     * The studies whose field colid is the value and that meet the filters (pairs of field id and
     * filter), newest first, each as field id -> value.
     */
    protected static List<Map<String, String>> readStudies(String colid, String value, String... filters) throws SQLException {
        IMBaseFieldManager fm = IMBaseFieldManager.DEFAULTFIELDMANAGER;
        Set<String> colids = IMBaseFieldManager.getColidSet(fm.getTable());
        TableParams params = new TableParams();
        params.getFilters().setProperty(colid, "\"" + value + "\"");
        for (int i = 0; i < filters.length; i += 2)
            params.getFilters().setProperty(filters[i], filters[i + 1]);
        params.setDefaultSort(new String[] { "d_DATE" });
        SQLResult result = new SQLResult(fm, params, null);
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        while (result.next()) {
            Map<String, String> row = new HashMap<String, String>();
            for (String id : colids)
                row.put(id, result.getValue(id));
            rows.add(row);
        }
        result.close();
        return rows;
    }

    /** A report value of the study, or null. */
    protected static String getReportValue(String studyUid, FieldPointer field) {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "SELECT VAL FROM Dcreport WHERE STYIUID = ? AND SECTION = ? AND FIELD = ?")) {
            ps.setString(1, studyUid);
            ps.setString(2, field.m_ssection);
            ps.setString(3, field.m_sfieldID);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            Helper.ERRORLOG("Reading " + field.m_ssection + "." + field.m_sfieldID + " of study " + studyUid + " failed: " + e);
            return null;
        }
    }
}
