package mellevex.imtables;

import mellevex.util.Helper;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Meta data of a TextFileResult's file: named values, among them FIELDS (the columns), SORTS and
 * FILTERS of the query that made the rows.
 */
public class TextFileMetaData {
    private final Properties m_values = new Properties();

    public void setMetaValue(String name, String value) {
        m_values.setProperty(name, value);
    }

    /** The value, or null. */
    public String getMetaValue(String name) {
        return m_values.getProperty(name);
    }

    public void setFields(String[] fields) {
        setMetaValue("FIELDS", String.join(",", fields));
    }

    String[] getFields() {
        String fields = getMetaValue("FIELDS");
        return fields == null || fields.isEmpty() ? new String[0] : fields.split(",");
    }

    public void setSorts(String[] sorts) {
        setMetaValue("SORTS", String.join(",", sorts));
    }

    public void setFilters(Properties filters) {
        setMetaValue("FILTERS", filtersText(filters));
    }

    /** The filters as one text: field=value pairs (url-encoded) in field order. */
    static String filtersText(Properties filters) {
        StringBuilder text = new StringBuilder();
        for (String field : new TreeSet<String>(filters.stringPropertyNames())) {
            text.append('&').append(Helper.URLEncode(field)).append('=').append(Helper.URLEncode(filters.getProperty(field)));
        }
        return text.toString();
    }

    /** The values by name. */
    Properties getValues() {
        return m_values;
    }
}
