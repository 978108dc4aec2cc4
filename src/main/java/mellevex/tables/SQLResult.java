/*
 * Builds one parameterized SELECT over the field manager's table from the TableParams filters,
 * sort and page size, runs it when next() first asks for rows, then walks the result set row by
 * row. Each filter value becomes a bind argument, added in the same order as its placeholder.
 */
package mellevex.tables;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Rows of the field manager's table: the filters, the sort, the page size and createLimitClause()
 * make one SELECT.
 * Filter language: <code>A;B</code> either value, <code>!x</code> not x, <code>""</code> empty,
 * <code>"x"</code> exactly x, <code>*</code> and <code>?</code> wildcards; a missing value counts
 * as empty.
 */
public class SQLResult extends Result {
    /** Rows matching the filters, the limit clause not counted. */
    protected int m_numOfResult = 0;
    /**
     * Owns m_rs; closing the statement also closes its result set, so close() only nulls m_rs.
     */
    private PreparedStatement m_stmt;
    private ResultSet m_rs;

    public SQLResult(TableDescriptor descriptor) {
        this(descriptor.getFieldManager(), descriptor.getTableParams(), null);
    }

    public SQLResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields) {
        super(fieldManager, tableParams, requiredFields);
    }

    /** The LIMIT clause: the page size, when set. */
    protected String createLimitClause() {
        // No params or a page size of zero or less gives no LIMIT clause.
        int pageSize = m_tableParams == null ? -1 : m_tableParams.getPageSize();
        return pageSize > 0 ? " LIMIT " + pageSize : "";
    }

    public boolean generateResult() {
        close();
        List<String> args = new ArrayList<String>();
        // The window count repeats, on every row, how many rows match the WHERE clause before
        // LIMIT cuts them.
        StringBuilder sql = new StringBuilder("SELECT t.*, COUNT(*) OVER () AS IM_NUMOFRESULT FROM "
                + m_fieldManager.getTable() + " t");
        if (m_tableParams != null) {
            Properties filters = m_tableParams.getFilters();
            String glue = " WHERE ";
            // Sorting the field ids fixes the order of the conditions and thus of their bind
            // arguments.
            for (String field : new TreeSet<String>(filters.stringPropertyNames())) {
                String column = m_fieldManager.getDBField(field);
                String filter = filters.getProperty(field);
                // Fields without a column and empty filters are skipped; after the first condition
                // the glue becomes AND.
                if (column != null && filter.length() > 0) {
                    // COALESCE turns a NULL column into '', so the filter "" also matches missing
                    // values.
                    sql.append(glue).append(filterClause("COALESCE(t." + column + ",'')", filter, args));
                    glue = " AND ";
                }
            }
            String[] sort = m_tableParams.getSort();
            glue = " ORDER BY ";
            for (int i = 0; sort != null && i < sort.length; i++) {
                // "d_DATE" sorts DATE descending; any other id sorts ascending, and ids without a
                // column are dropped.
                boolean prefixed = sort[i].startsWith("d_") || sort[i].startsWith("a_");
                String column = m_fieldManager.getDBField(prefixed ? sort[i].substring(2) : sort[i]);
                if (column != null) {
                    sql.append(glue).append("t.").append(column).append(sort[i].startsWith("d_") ? " DESC" : " ASC");
                    glue = ", ";
                }
            }
        }
        sql.append(createLimitClause());
        try {
            // A scrollable result set is needed so beforeFirst() can rewind after the count is
            // read.
            m_stmt = IMEnv.getDB().prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            for (int i = 0; i < args.size(); i++) {
                m_stmt.setString(i + 1, args.get(i));
            }
            m_rs = m_stmt.executeQuery();
            m_numOfResult = 0;
            // The first row is peeked only for the count and then rewound, so nextRow() still
            // starts at it; no rows leaves the count at 0.
            if (m_rs.next()) {
                m_numOfResult = m_rs.getInt("IM_NUMOFRESULT");
                m_rs.beforeFirst();
            }
            m_hasResult = true;
            return true;
        } catch (SQLException e) {
            Helper.ERRORLOG("SQLResult", sql + ": " + Helper.throwable2String(e));
            // On failure nothing stays open and next() returns false.
            close();
            return false;
        }
    }

    /** The condition of one filter on expr; its values are added to args. */
    private static String filterClause(String expr, String filter, List<String> args) {
        List<String> either = new ArrayList<String>(), not = new ArrayList<String>();
        List<String> eitherArgs = new ArrayList<String>(), notArgs = new ArrayList<String>();
        // The limit -1 keeps empty pieces, so "a;" matches "a" or an empty value.
        for (String value : filter.split(";", -1)) {
            boolean negated = value.startsWith("!");
            if (negated) {
                value = value.substring(1);
            }
            String cond = expr + " = ?";
            // A quoted value is compared exactly, wildcards included: "\"x*\"" matches only x*.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            } else if (value.indexOf('*') >= 0 || value.indexOf('?') >= 0) {
                // "~" is escaped first so the escapes added next are not doubled; "a*_b" becomes
                // "a%~_b".
                value = value.replace("~", "~~").replace("%", "~%").replace("_", "~_").replace('*', '%').replace('?', '_');
                cond = expr + " LIKE ? ESCAPE '~'";
            }
            (negated ? not : either).add(negated ? "NOT (" + cond + ")" : cond);
            (negated ? notArgs : eitherArgs).add(value);
        }
        // The ORed conditions precede the negations in the clause, so their arguments come first;
        // "a;!b" gives ((expr = ?) AND NOT (expr = ?)) with args a, b.
        args.addAll(eitherArgs);
        args.addAll(notArgs);
        // With only negations, 1=1 keeps the clause valid.
        String clause = either.isEmpty() ? "1=1" : String.join(" OR ", either);
        return "((" + clause + ")" + (not.isEmpty() ? "" : " AND " + String.join(" AND ", not)) + ")";
    }

    protected boolean nextRow() {
        try {
            // A failed or missing query reads as no further row.
            return m_rs != null && m_rs.next();
        } catch (SQLException e) {
            Helper.ERRORLOG("SQLResult", Helper.throwable2String(e));
            return false;
        }
    }

    protected String getFieldValue(String field, String dv) {
        String column = m_fieldManager.getDBField(field);
        // An unmapped field, a missing result set or a NULL value yields dv.
        if (m_rs == null || column == null) {
            return dv;
        }
        try {
            String value = m_rs.getString(column);
            return value == null ? dv : value;
        } catch (SQLException e) {
            return dv;
        }
    }

    public void close() {
        try {
            if (m_stmt != null) {
                m_stmt.close();
            }
        } catch (SQLException e) {
            Helper.ERRORLOG("SQLResult", Helper.throwable2String(e));
        }
        m_stmt = null;
        m_rs = null;
    }
}
