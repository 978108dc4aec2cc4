package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A data source on the database: a study is a row of the study table (its fields named by the
 * field ids of Dcfields), its report values are rows of Dcreport (study, section, field, value).
 */
public abstract class DBLayoutDataSource extends LayoutDataSource {

    protected DBLayoutDataSource(IMSession session) {
        super(session);
    }

    /** The studies whose field colid has the value, newest first, each as field id -> value. */
    protected static List<Map<String, String>> readStudies(String colid, String value) throws IMException, SQLException {
        Connection db = IMEnv.getDB();
        Map<String, String> colids = new HashMap<String, String>();
        Map<String, String> columns = new HashMap<String, String>();
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("SELECT COLID, DBFIELD FROM Dcfields")) {
            while (rs.next()) {
                colids.put(rs.getString(2).toUpperCase(), rs.getString(1));
                columns.put(rs.getString(1), rs.getString(2));
            }
        }
        if (!columns.containsKey(colid))
            throw new IMException("Unknown field " + colid);
        String sql = "SELECT * FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE " + columns.get(colid) + " = ?";
        if (columns.containsKey("DATE"))
            sql += " ORDER BY " + columns.get("DATE") + " DESC";
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> row = new HashMap<String, String>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String id = colids.get(md.getColumnLabel(i).toUpperCase());
                        if (id != null)
                            row.put(id, rs.getString(i));
                    }
                    rows.add(row);
                }
            }
        }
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
