package mellevex.imsession;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the product: a Java system property, else the settings file named by IM_ENV
 * (system property or environment variable), else the process environment.
 */
public class IMEnvBase {
  private static String m_envFile = null;
  private static Properties m_envProps = new Properties();

  public static String getEnv(String name) {
    String value = System.getProperty(name);
    if (value != null)
      return value;
    value = getSettings().getProperty(name);
    if (value != null)
      return value;
    return System.getenv(name);
  }

  private static synchronized Properties getSettings() {
    String file = System.getProperty("IM_ENV");
    if (file == null)
      file = System.getenv("IM_ENV");
    if (file == null)
      file = "conf/im.env";
    if (!file.equals(m_envFile)) {
      Properties props = new Properties();
      try (InputStream in = new FileInputStream(file)) {
        props.load(in);
      } catch (IOException e) {
        // no settings file: system properties and the environment only
      }
      m_envProps = props;
      m_envFile = file;
    }
    return m_envProps;
  }
}
