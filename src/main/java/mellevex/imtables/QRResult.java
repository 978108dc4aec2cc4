package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The studies of a DICOM query/retrieve device, asked with dcmtk's findscu (study root, study
 * level). The device is reached at the HOST (host:port) of its Target row with its id as called AE
 * title and the setting AE_TITLE as calling AE title. A plain filter value is sent as the query
 * key; every filter but RSRC is then applied to the answers, and an answer without a value for a
 * filtered field does not match. RSRC is the device.
 */
public class QRResult extends RowListResult implements Limited {
    /** Field id and DICOM keyword of the keys asked. */
    private static final String[][] KEYS = { { "SYUI", "StudyInstanceUID" }, { "ACCN", "AccessionNumber" },
        { "PAID", "PatientID" }, { "DATE", "StudyDate" }, { "PANM", "PatientName" }, { "MODY", "ModalitiesInStudy" } };

    private final String m_device;
    private final int m_limit;
    private boolean m_isComplete = false;
    private boolean m_cleanupOnClose = true;
    private File m_answers;

    public QRResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields, String device, int limit) {
        super(fieldManager, tableParams, requiredFields);
        m_device = device;
        m_limit = limit;
    }

    /** Whether close() deletes the file of the device's answers (LOGIN_TMP/qr-&lt;device&gt;-n.xml). */
    public void setCleanupOnClose(boolean cleanupOnClose) {
        m_cleanupOnClose = cleanupOnClose;
    }

    public boolean generateResult() {
        m_rows.clear();
        m_isComplete = false;
        Properties filters = m_tableParams.getFilters();
        try {
            String host = getHost();
            if (host == null || host.lastIndexOf(':') < 0) {
                Helper.ERRORLOG("QRResult", "No host:port in Target for device " + m_device);
                return false;
            }
            new File(IMEnvBase.getEnv("LOGIN_TMP")).mkdirs();
            m_answers = new File(IMEnvBase.getEnv("LOGIN_TMP"), "qr-" + m_device + "-" + Helper.getCounter() + ".xml");
            List<String> cmd = new ArrayList<String>(List.of("findscu", "-S", "-aet", IMEnvBase.getEnv("AE_TITLE"),
                    "-aec", m_device, "-k", "QueryRetrieveLevel=STUDY"));
            for (String[] key : KEYS) {
                String filter = filters.getProperty(key[0], "");
                cmd.add("-k");
                cmd.add(key[1] + (filter.matches("[^;!\"]+") ? "=" + filter : ""));
            }
            cmd.addAll(List.of("-Xs", m_answers.getPath(), host.substring(0, host.lastIndexOf(':')),
                    host.substring(host.lastIndexOf(':') + 1)));
            for (int i = 0; i < cmd.size(); i++) {
                cmd.set(i, "'" + cmd.get(i).replace("'", "'\\''") + "'");
            }
            RunCommandResult run = Helper.runCommandEx(cmd.toArray(new String[0]), null);
            if (run.getExitCode() != 0) {
                Helper.ERRORLOG("QRResult", "findscu for " + m_device + " failed: " + run.getError());
                return false;
            }
            if (m_answers.isFile()) {
                NodeList sets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(m_answers)
                        .getElementsByTagName("data-set");
                for (int i = 0; i < sets.getLength(); i++) {
                    addRow((Element) sets.item(i), filters);
                }
            }
        } catch (Exception e) {
            Helper.ERRORLOG("QRResult", Helper.throwable2String(e));
            return false;
        }
        sortRows();
        m_isComplete = m_limit < 1 || m_rows.size() <= m_limit;
        while (!m_isComplete && m_rows.size() > m_limit) {
            m_rows.remove(m_rows.size() - 1);
        }
        m_hasResult = true;
        return true;
    }

    /** Adds the answer as a row if it has a value matching every filter but RSRC. */
    private void addRow(Element set, Properties filters) {
        Map<String, String> row = new HashMap<String, String>();
        NodeList elements = set.getElementsByTagName("element");
        for (String[] key : KEYS) {
            for (int j = 0; j < elements.getLength(); j++) {
                Element element = (Element) elements.item(j);
                if (key[1].equals(element.getAttribute("name")) && element.getTextContent().length() > 0) {
                    row.put(key[0], element.getTextContent());
                }
            }
        }
        for (String field : filters.stringPropertyNames()) {
            String filter = filters.getProperty(field);
            if (!"RSRC".equals(field) && filter.length() > 0 && (row.get(field) == null
                    || !IMType.getTypeForColid(field).isMatching(filter, row.get(field), false))) {
                return;
            }
        }
        row.put("RSRC", m_device);
        m_rows.add(row);
    }

    private String getHost() throws SQLException {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOST from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?")) {
            ps.setString(1, m_device);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public void close() {
        if (m_cleanupOnClose && m_answers != null) {
            m_answers.delete();
        }
    }

    public boolean isComplete() { return m_isComplete; }
    public int getLimit() { return m_limit; }
    public boolean isPostLimit() { return true; }
}
