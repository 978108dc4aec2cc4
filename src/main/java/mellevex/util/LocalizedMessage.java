package mellevex.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Texts shown to people, from the messages.properties file on the class path.
 */
public class LocalizedMessage {
  private static Properties m_messages = null;

  /** The text of the key; the key itself when the messages file lacks it. */
  public static synchronized String getSimpleMessage(String key) {
    if (m_messages == null) {
      m_messages = new Properties();
      try (InputStream in = LocalizedMessage.class.getResourceAsStream("/messages.properties")) {
        if (in != null)
          m_messages.load(in);
      } catch (IOException e) {
        Helper.ERRORLOG("LocalizedMessage", "messages.properties: " + e);
      }
    }
    return m_messages.getProperty(key, key);
  }
}
