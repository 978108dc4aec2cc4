package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The rows of several results as one: a row for each value of the unique fields (the first
 * result holding it gives the row), in the requested sort. It is complete only when every part
 * was built and every limited part is complete.
 */
public class LimitedMergeResult extends RowListResult {
    private final Result[] m_results;
    private final String[] m_uniqueFields;
    private boolean m_isComplete = false;
    private final StringBuilder m_debug = new StringBuilder();

    public LimitedMergeResult(Result[] results, FieldManager fieldManager, TableParams tableParams, String[] uniqueFields) {
        super(fieldManager, tableParams, null);
        m_results = results;
        m_uniqueFields = uniqueFields;
    }

    /** Reads and closes every part. The fields kept: the requested, unique and sort fields and RSRC. */
    public boolean generateResult() {
        Set<String> fields = new LinkedHashSet<String>(Arrays.asList(m_uniqueFields));
        fields.add("RSRC");
        if (m_tableParams.getFields() != null) {
            fields.addAll(Arrays.asList(m_tableParams.getFields()));
        }
        for (String sort : m_tableParams.getSort() == null ? new String[0] : m_tableParams.getSort()) {
            fields.add(sort.startsWith("d_") || sort.startsWith("a_") ? sort.substring(2) : sort);
        }
        Map<String, Map<String, String>> unique = new LinkedHashMap<String, Map<String, String>>();
        m_isComplete = true;
        m_debug.setLength(0);
        for (Result result : m_results) {
            boolean built = result.generateResult();
            int count = 0;
            while (built && result.next()) {
                Map<String, String> row = new HashMap<String, String>();
                StringBuilder key = new StringBuilder();
                for (String field : fields) {
                    row.put(field, result.getValue(field));
                }
                for (String field : m_uniqueFields) {
                    key.append(row.get(field)).append('\n');
                }
                unique.putIfAbsent(key.toString(), row);
                count++;
            }
            boolean complete = built && (!(result instanceof Limited) || ((Limited) result).isComplete());
            m_isComplete &= complete;
            m_debug.append(result.getClass().getSimpleName()).append(": ").append(built ? count + " rows" : "failed")
                    .append(complete ? "" : ", incomplete").append('\n');
            result.close();
        }
        m_rows.clear();
        m_rows.addAll(unique.values());
        sortRows();
        m_hasResult = true;
        return true;
    }

    public boolean isComplete() {
        return m_isComplete;
    }

    /** A line for each part read: its rows and completeness. */
    public String getDebug() {
        return m_debug.toString();
    }
}
