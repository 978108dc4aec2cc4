package mellevex.util;

/**
 * A named logger of one facility; its lines go where Helper's do.
 */
public class Syslog {
  private final String m_name;
  private final String m_facility;

  public Syslog(String name, int option, String facility) {
    m_name = name;
    m_facility = facility;
  }

  /** Logs msg with a syslog level (0 emergency ... 7 debug); debug lines only when DEBUG is set. */
  public void syslog(int level, String msg) {
    if (level >= 7 && !Helper.isDebug())
      return;
    Helper.log(level <= 3 ? "ERROR" : level >= 7 ? "DEBUG" : "INFO", m_name + "@" + m_facility, msg);
  }

  public static void debugLog(String source, String msg) {
    Helper.DEBUG(source, msg);
  }
}
