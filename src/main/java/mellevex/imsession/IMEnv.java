package mellevex.imsession;

import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The product's shared resources: the database connection and the configuration files.
 */
public class IMEnv extends IMEnvBase {
  /** The GUI configuration file (a record file). */
  public static String GUI_CONF = getEnv("CONF") + "/gui.cfg";

  private static Connection m_db = null;
  private static String m_dbUrl = null;

  public static synchronized Connection getDB() throws SQLException {
    String url = getEnv("DB_URL");
    if (m_db == null || m_db.isClosed() || !url.equals(m_dbUrl)) {
      m_db = DriverManager.getConnection(url, getEnv("DB_USER"), getEnv("DB_PASSWORD"));
      m_dbUrl = url;
    }
    return m_db;
  }

  /** A value of a record file, or def when the file or the key is missing. */
  public static String getConfigProperty(String file, String key, String def) {
    IMProperties props = new IMProperties();
    props.recRead(file);
    return props.getProperty(key, def);
  }

  /** The company prefix of the licence files. */
  public static String getCompPrefix() {
    String prefix = getEnv("COMP_PREFIX");
    return prefix == null ? "" : prefix;
  }
}
