package mellevex.tables;

/**
 * Rows of a table query. next() builds the rows on first use (generateResult) and then moves
 * from row to row; getValue reads a field of the current row.
 */
public class Result {
    protected FieldManager m_fieldManager;
    protected TableParams m_tableParams;
    /** Fields the result must hold besides the requested ones; may be null. */
    protected String[] m_requiredFields;
    /** The rows have been built. */
    protected boolean m_hasResult = false;

    public Result(FieldManager fieldManager, TableParams tableParams, String[] requiredFields) {
        m_fieldManager = fieldManager;
        m_tableParams = tableParams;
        m_requiredFields = requiredFields;
    }

    /** Builds the rows; false when that failed. */
    public boolean generateResult() {
        return true;
    }

    /** Moves to the next row; false when there is none or the rows cannot be built. */
    public boolean next() {
        if (!m_hasResult) {
            if (!generateResult()) {
                return false;
            }
            m_hasResult = true;
        }
        return nextRow();
    }

    /** The field's value in the current row, or null. */
    public String getValue(String field) {
        return getFieldValue(field, null);
    }

    /** Frees what the rows hold. */
    public void close() {
    }

    /** The field's value in the current row, or dv when it has none. */
    protected String getFieldValue(String field, String dv) {
        return dv;
    }

    protected boolean nextRow() {
        return false;
    }
}
