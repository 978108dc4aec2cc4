package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * Where a layout gets its values from. A source may repeat its values (rows); the repeat pointer
 * selects the row the values come from. A group name of null means the source's own rows.
 */
public abstract class LayoutDataSource {
    protected final IMSession m_session;

    protected LayoutDataSource(IMSession session) {
        m_session = session;
    }

    public IMSession getSession() {
        return m_session;
    }

    /** The value the pointer points at, or null. */
    public abstract String getValue(FieldPointer field);

    public int getRepeatCount(String group) {
        return 1;
    }

    public int getRepeatPointer(String group) {
        return 0;
    }

    public void setRepeatPointer(String group, int pointer) {
    }

    public boolean isEditable(FieldPointer field) {
        return false;
    }

    /** The name of the form input of the field. */
    public String getFormInputName(FieldPointer field) {
        return "cF_" + (field.m_ssection == null ? "" : field.m_ssection + "_") + field.m_sfieldID;
    }
}
