package mellevex.imtables;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The entries of a list file (a non-blank line an entry) as ConfigFileResult keeps them: the
 * user's list in the user path (default ConfigFileResult.getUserTypeConfDir()) when it exists,
 * else the system list in the default path (default ConfigFileResult.getSystemTypeConfDir()).
 * The list is read again when its file changes; no file gives no entries.
 */
public class CacheElement {
    /** Case insensitive order of entries. */
    public static Comparator<String> COMPARATORIC = String.CASE_INSENSITIVE_ORDER;

    private final String m_config;
    private final String m_defaultPath;
    private final String m_userPath;
    private String m_stamp;
    private String[] m_us, m_cs, m_ci;

    public CacheElement(String config, String defaultPath, String userPath) {
        m_config = config;
        m_defaultPath = defaultPath;
        m_userPath = userPath;
    }

    private synchronized void load() {
        File file = new File(m_userPath != null ? m_userPath : ConfigFileResult.getUserTypeConfDir(), m_config);
        if (!file.isFile()) {
            file = new File(m_defaultPath != null ? m_defaultPath : ConfigFileResult.getSystemTypeConfDir(), m_config);
        }
        String stamp = file.getAbsolutePath() + " " + file.lastModified() + " " + file.length();
        if (stamp.equals(m_stamp)) {
            return;
        }
        List<String> entries = new ArrayList<String>();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    entries.add(line.trim());
                }
            }
        } catch (IOException e) {
            // no list: no entries
        }
        m_us = entries.toArray(new String[0]);
        m_cs = m_us.clone();
        Arrays.sort(m_cs);
        m_ci = m_us.clone();
        Arrays.sort(m_ci, COMPARATORIC);
        m_stamp = stamp;
    }

    /** In file order; each getter hands out a copy, which the caller may reorder. */
    public synchronized String[] getUSContent() {
        load();
        return m_us.clone();
    }

    /** Sorted, case insensitive. */
    public synchronized String[] getCIContent() {
        load();
        return m_ci.clone();
    }

    /** Sorted, case sensitive. */
    public synchronized String[] getCSContent() {
        load();
        return m_cs.clone();
    }
}
