package mellevex.util;

/**
 * Splits a value at a delimiter; unlike StringTokenizer it keeps the empty tokens between two
 * delimiters, so parallel lists stay aligned.
 */
public class ValTokenizer {
  private final String m_value;
  private final char m_delim;
  private int m_pos = 0;

  public ValTokenizer(String value, char delim) {
    m_value = value;
    m_delim = delim;
  }

  public boolean hasMoreTokens() {
    return m_pos <= m_value.length();
  }

  public String nextToken() {
    int end = m_value.indexOf(m_delim, m_pos);
    if (end < 0)
      end = m_value.length();
    String token = m_value.substring(m_pos, end);
    m_pos = end + 1;
    return token;
  }
}
