package mellevex.tables;

/**
 * What a result is built from: its field manager and its parameters.
 */
public class TableDescriptor {
    private TableParams m_tableParams;
    private FieldManager m_fieldManager;

    public TableDescriptor() {
    }

    public void setTableParams(TableParams tableParams) { m_tableParams = tableParams; }
    public TableParams getTableParams() { return m_tableParams; }

    public void setFieldManager(FieldManager fieldManager) { m_fieldManager = fieldManager; }
    public FieldManager getFieldManager() { return m_fieldManager; }
}
