package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A result kept in a text file, LOGIN_TMP/&lt;class name&gt;.txt: lines #name=value of its meta
 * data, then a line a row, the values of m_fields url-encoded and tab-separated (~ for none).
 * generateResult reads the file when checkTextFile() accepts it, else createTextFile() makes the rows.
 */
public class TextFileResult extends Result {
    protected boolean m_cleanupOnClose = false;
    /** The columns of m_content. */
    protected String[] m_fields;
    protected String[][] m_content = new String[0][];
    protected TextFileMetaData m_metaData;
    private File m_file;
    private TextFileMetaData m_fileMetaData;
    private String[][] m_fileContent;
    private int m_row = -1;

    public TextFileResult(TableDescriptor descriptor) throws IMException {
        this(descriptor.getFieldManager(), descriptor.getTableParams(), null);
        if (m_tableParams == null) {
            throw new IMException("TextFileResult requires TableParams");
        }
    }

    public TextFileResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields) {
        super(fieldManager, tableParams, requiredFields);
    }

    /** Sets the fields, the file and the meta data (with the field manager's name). */
    protected void objectInit() {
        m_fields = getFields(m_tableParams.getFields());
        m_file = new File(IMEnvBase.getEnv("LOGIN_TMP"), getClass().getSimpleName() + ".txt");
        m_metaData = new TextFileMetaData();
        m_metaData.setMetaValue("FieldManager", String.valueOf(m_fieldManager));
    }

    protected void DEBUG(String msg) {
        Helper.DEBUG(getClass().getSimpleName(), msg);
    }

    public boolean generateResult() {
        m_row = -1;
        if (checkTextFile()) {
            DEBUG("reading " + m_file);
            readContent();
        } else if (!createTextFile()) {
            return false;
        }
        m_hasResult = true;
        return true;
    }

    /** The file can be read and holds the same fields made by the same kind of field manager. */
    protected boolean checkTextFile() {
        m_fileMetaData = null;
        List<String[]> rows = new ArrayList<String[]>();
        TextFileMetaData meta = new TextFileMetaData();
        try {
            for (String line : Files.readAllLines(m_file.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("#")) {
                    int eq = line.indexOf('=');
                    meta.setMetaValue(line.substring(1, eq), URLDecoder.decode(line.substring(eq + 1), StandardCharsets.UTF_8));
                } else {
                    String[] row = line.split("\t", -1);
                    for (int i = 0; i < row.length; i++) {
                        row[i] = "~".equals(row[i]) ? null : URLDecoder.decode(row[i], StandardCharsets.UTF_8);
                    }
                    rows.add(row);
                }
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        m_fileMetaData = meta;
        m_fileContent = rows.toArray(new String[0][]);
        return Helper.equals(meta.getMetaValue("FieldManager"), m_metaData.getMetaValue("FieldManager"))
                && Arrays.equals(meta.getFields(), m_fields);
    }

    /** The file was made with the current filters. */
    protected boolean isFilteredCorrectly() {
        return m_fileMetaData != null
                && TextFileMetaData.filtersText(m_tableParams.getFilters()).equals(m_fileMetaData.getMetaValue("FILTERS"));
    }

    /** The file was made with the current sort. */
    protected boolean isSortedCorrectly() {
        String[] sort = m_tableParams.getSort();
        return m_fileMetaData != null && Helper.equals(sort == null ? null : String.join(",", sort), m_fileMetaData.getMetaValue("SORTS"));
    }

    /** Makes the rows when the file cannot be used; false when that failed. */
    protected boolean createTextFile() {
        return false;
    }

    /** Writes the meta data and m_content to the file (replacing it at once). */
    protected void writeContent() {
        try {
            m_file.getParentFile().mkdirs();
            File tmp = File.createTempFile(m_file.getName(), ".tmp", m_file.getParentFile());
            try (PrintWriter wr = new PrintWriter(tmp, StandardCharsets.UTF_8)) {
                for (String name : m_metaData.getValues().stringPropertyNames()) {
                    wr.print("#" + name + "=" + Helper.URLEncode(m_metaData.getMetaValue(name)) + "\n");
                }
                for (String[] row : m_content) {
                    StringBuilder line = new StringBuilder();
                    for (int i = 0; i < row.length; i++) {
                        line.append(i > 0 ? "\t" : "").append(row[i] == null ? "~" : Helper.URLEncode(row[i]));
                    }
                    wr.print(line + "\n");
                }
            }
            Files.move(tmp.toPath(), m_file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Helper.ERRORLOG("TextFileResult", m_file + ": " + Helper.throwable2String(e));
        }
    }

    /** Takes the rows and meta data from the file, as checkTextFile read it. */
    protected void readContent() {
        if (m_fileMetaData == null) {
            checkTextFile();
        }
        if (m_fileMetaData == null) {
            m_content = new String[0][];
            return;
        }
        m_metaData = m_fileMetaData;
        m_content = m_fileContent;
        m_fields = m_metaData.getFields();
    }

    /** The fields asked, the required and the hidden ones, each once. */
    protected String[] getFields(String[] fields) {
        Set<String> all = new LinkedHashSet<String>();
        all.addAll(Arrays.asList(fields == null ? new String[0] : fields));
        all.addAll(Arrays.asList(m_requiredFields == null ? new String[0] : m_requiredFields));
        all.addAll(getHiddenFields());
        return all.toArray(new String[0]);
    }

    /** Fields kept in the rows although not asked for. */
    protected List<String> getHiddenFields() {
        return new ArrayList<String>();
    }

    protected boolean nextRow() {
        return ++m_row < m_content.length;
    }

    protected String getFieldValue(String field, String dv) {
        int column = Arrays.asList(m_fields).indexOf(field);
        String value = m_row >= 0 && m_row < m_content.length && column >= 0 && column < m_content[m_row].length
                ? m_content[m_row][column] : null;
        return value == null ? dv : value;
    }

    /** Deletes the file when m_cleanupOnClose. */
    public void close() {
        if (m_cleanupOnClose && m_file != null) {
            m_file.delete();
        }
    }
}
