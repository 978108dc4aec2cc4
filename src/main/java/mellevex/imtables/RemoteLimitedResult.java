/*
 * Fetches a peer device's rows over HTTP and holds them in memory for the row cursor of
 * RowListResult. generateResult encodes the table parameters as a form, sends it with
 * Dotcom.getHttpPage, and parses each answer line into a row map. The ISCOMPLETE line sets
 * completeness, which the local limit can still take away. A connection error, a non-200 answer or
 * a parse error is logged and makes generateResult return false without setting m_hasResult.
 */
package mellevex.imtables;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The archive rows of a peer device: its page PAGE answers the query with ArchivesResult.writeFor
 * (a line &amp;ISCOMPLETE=..., then a line of &amp;FIELD=value a row). The form sent: FIELDS and
 * SORT (comma lists; the fields also hold the sort fields), F_&lt;field&gt; a filter, MODE (of an ArchivesFieldManager) and PEER (this
 * device, which the peer does not ask back).
 */
public class RemoteLimitedResult extends RowListResult implements Limited {
    public static final String PAGE = "/imtables/archives.jsp";

    private final String m_device;
    private final int m_limit;
    private boolean m_isComplete = false;

    public RemoteLimitedResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields, String device, int limit) {
        super(fieldManager, tableParams, requiredFields);
        m_device = device;
        m_limit = limit;
    }

    public boolean generateResult() {
        m_rows.clear();
        m_isComplete = false;
        String sort = join(m_tableParams.getSort());
        // The sort entries lose their a_ or d_ prefix so that the peer also returns the sort
        // columns. For example, fields {PANM}, no required fields and sort {d_DATE} give
        // "PANM,,DATE"; a null array adds an empty segment.
        String fields = join(m_tableParams.getFields()) + "," + join(m_requiredFields) + "," + sort.replaceAll("\\b[ad]_", "");
        StringBuilder form = new StringBuilder("FIELDS=").append(Helper.URLEncode(fields));
        form.append("&SORT=").append(Helper.URLEncode(sort));
        Properties filters = m_tableParams.getFilters();
        for (String field : filters.stringPropertyNames()) {
            form.append("&F_").append(Helper.URLEncode(field)).append('=').append(Helper.URLEncode(filters.getProperty(field)));
        }
        // Only an ArchivesFieldManager has a mode to pass on; with any other field manager, MODE
        // is left out.
        if (m_fieldManager instanceof ArchivesFieldManager) {
            form.append("&MODE=").append(((ArchivesFieldManager) m_fieldManager).getMode());
        }
        Properties response = new Properties();
        try {
            DotcomConfig dc = DotcomConfig.getConfig();
            // PEER is sent only when a DotcomConfig exists.
            if (dc != null) {
                form.append("&PEER=").append(Helper.URLEncode(dc.getSelfId()));
            }
            String page = Dotcom.getHttpPage(m_device, PAGE, form.toString(), null, response);
            // Any code other than 200, or no code at all, counts as a failure, and the page text
            // is logged.
            if (!"200".equals(response.getProperty("HTTP_RESPONSE_CODE"))) {
                Helper.ERRORLOG("RemoteLimitedResult", m_device + PAGE + ": " + response.getProperty("HTTP_RESPONSE_CODE") + " " + page);
                return false;
            }
            boolean remoteComplete = false;
            for (String line : page.split("\n")) {
                Map<String, String> row = new HashMap<String, String>();
                // The leading & of each line gives an empty first pair, which the eq > 0 check
                // skips. A pair without a name or without = is dropped too.
                for (String pair : line.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        row.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
                // The ISCOMPLETE line is not a row. A blank line gives an empty map and is
                // skipped.
                if (row.containsKey("ISCOMPLETE")) {
                    remoteComplete = "true".equals(row.get("ISCOMPLETE"));
                } else if (!row.isEmpty()) {
                    m_rows.add(row);
                }
            }
            // For example, with limit 50, 60 peer rows and ISCOMPLETE=true, the result is
            // incomplete and keeps the first 50 rows. A limit below 1 trims nothing and keeps the
            // peer's flag.
            m_isComplete = remoteComplete && (m_limit < 1 || m_rows.size() <= m_limit);
            // Rows are dropped from the end in the peer's order, because the rows are not sorted
            // here.
            while (m_limit > 0 && m_rows.size() > m_limit) {
                m_rows.remove(m_rows.size() - 1);
            }
        } catch (Exception e) {
            Helper.ERRORLOG("RemoteLimitedResult", m_device + ": " + Helper.throwable2String(e));
            return false;
        }
        m_hasResult = true;
        return true;
    }

    private static String join(String[] values) {
        return values == null ? "" : String.join(",", values);
    }

    public boolean isComplete() { return m_isComplete; }
    public int getLimit() { return m_limit; }
    public boolean isPostLimit() { return true; }
}
