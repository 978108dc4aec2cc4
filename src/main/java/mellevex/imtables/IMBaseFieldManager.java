package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.util.Helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Field manager of the study table: each field id maps to the column named for it in the fields
 * table (Dcfields: COLID, DBFIELD).
 */
public class IMBaseFieldManager implements FieldManager {
    /** The field manager of the study table (setting STUDYTBL). */
    public static IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager("Dcfields", null);

    private final String m_fieldsTable;
    private final String m_studyTable;
    private Map<String, String> m_columns;
    private Connection m_columnsDB;

    /** A null study table means the setting STUDYTBL. */
    protected IMBaseFieldManager(String fieldsTable, String studyTable) {
        m_fieldsTable = fieldsTable;
        m_studyTable = studyTable;
    }

    public String getTable() {
        return m_studyTable != null ? m_studyTable : IMEnvBase.getEnv("STUDYTBL");
    }

    /**
     * Field id -> column of every field of the fields table; read again whenever the database
     * connection changes.
     */
    public synchronized Map<String, String> getDBFields() throws SQLException {
        Connection db = IMEnv.getDB();
        if (m_columns == null || db != m_columnsDB) {
            Map<String, String> columns = new HashMap<String, String>();
            try (PreparedStatement ps = db.prepareStatement("SELECT COLID, DBFIELD FROM " + m_fieldsTable);
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.put(rs.getString(1).trim(), rs.getString(2));
                }
            }
            m_columns = Collections.unmodifiableMap(columns);
            m_columnsDB = db;
        }
        return m_columns;
    }

    public String getDBField(String fieldId) {
        try {
            return getDBFields().get(fieldId);
        } catch (SQLException e) {
            Helper.ERRORLOG("IMBaseFieldManager", Helper.throwable2String(e));
            return null;
        }
    }

    /**
     * The field ids of the fields table (Dcfields) whose columns are in the table.
     * @param table A table of the database
     */
    public static Set<String> getColidSet(String table) throws SQLException {
        Set<String> columns = new HashSet<String>();
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM " + table + " WHERE 1=0")) {
            ResultSetMetaData meta = ps.executeQuery().getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnName(i).toUpperCase());
            }
        }
        Set<String> colids = new TreeSet<String>();
        for (Map.Entry<String, String> field : DEFAULTFIELDMANAGER.getDBFields().entrySet()) {
            if (columns.contains(field.getValue().toUpperCase())) {
                colids.add(field.getKey());
            }
        }
        return colids;
    }
}
