package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A result whose rows are kept in memory, a map of field id to value a row.
 */
abstract class RowListResult extends Result {
    protected List<Map<String, String>> m_rows = new ArrayList<Map<String, String>>();
    private int m_row = -1;

    RowListResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields) {
        super(fieldManager, tableParams, requiredFields);
    }

    protected boolean nextRow() {
        return ++m_row < m_rows.size();
    }

    protected String getFieldValue(String field, String dv) {
        String value = m_row >= 0 && m_row < m_rows.size() ? m_rows.get(m_row).get(field) : null;
        return value == null ? dv : value;
    }

    /** Sorts the rows by the requested sort: d_ descending, a_ ascending; a missing value is lowest. */
    protected void sortRows() {
        String[] sort = m_tableParams == null ? null : m_tableParams.getSort();
        Comparator<Map<String, String>> order = (a, b) -> 0;
        for (int i = 0; sort != null && i < sort.length; i++) {
            boolean desc = sort[i].startsWith("d_");
            String field = desc || sort[i].startsWith("a_") ? sort[i].substring(2) : sort[i];
            Comparator<Map<String, String>> byField = Comparator.comparing(row -> row.get(field),
                    Comparator.nullsFirst(Comparator.<String>naturalOrder()));
            order = order.thenComparing(desc ? byField.reversed() : byField);
        }
        m_rows.sort(order);
        m_row = -1;
    }
}
