package mellevex.util;

/**
 * A problem report of a job: an id that names the problem, its severity, a count and the message.
 */
public class DrWatson {
  private final String m_id;
  private final int m_severity;
  private final int m_count;
  private final String m_message;

  public DrWatson(String id, int severity, int count, String message) {
    m_id = id;
    m_severity = severity;
    m_count = count;
    m_message = message;
  }

  public String toString() {
    return "DrWatson[" + m_id + "] severity " + m_severity + " count " + m_count + ": " + m_message;
  }
}
