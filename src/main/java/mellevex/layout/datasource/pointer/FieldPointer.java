package mellevex.layout.datasource.pointer;

/**
 * Points at one value of a layout data source: a field of a report section, or of the study itself
 * when the section is null.
 */
public class FieldPointer {
    public final String m_ssection;
    public final String m_sfieldID;

    public FieldPointer(String section, String fieldID) {
        m_ssection = section;
        m_sfieldID = fieldID;
    }
}
