package mellevex.tables;

import java.util.Properties;

/**
 * Parameters of a result: fields, filters (field id -> filter), sort (d_ or a_ plus field id)
 * and page size. A value not set falls back to its default.
 */
public class TableParams {
    private String[] m_fields;
    private String[] m_defaultFields;
    private String[] m_sort;
    private String[] m_defaultSort;
    private int m_pageSize = 0;
    private int m_defaultPageSize = -1;
    private Properties m_filters = new Properties();

    public TableParams() {
    }

    /** The filters; never null. */
    public Properties getFilters() { return m_filters; }

    public void setFilters(Properties filters) { m_filters = filters == null ? new Properties() : filters; }

    public String[] getSort() { return m_sort != null ? m_sort : m_defaultSort; }

    public void setDefaultSort(String[] sort) { m_defaultSort = sort; }

    public String[] getFields() { return m_fields != null ? m_fields : m_defaultFields; }

    public void setFields(String[] fields) { m_fields = fields; }

    public void setDefaultFields(String[] fields) { m_defaultFields = fields; }

    /** Rows a page; zero or less means all rows. */
    public int getPageSize() { return m_pageSize != 0 ? m_pageSize : m_defaultPageSize; }

    public void setPageSize(int pageSize) { m_pageSize = pageSize; }

    public void setDefaultPageSize(int pageSize) { m_defaultPageSize = pageSize; }
}
