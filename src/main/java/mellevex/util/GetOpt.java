package mellevex.util;

/**
 * Command-line options after POSIX getopt: an option letter followed by ':' in the option string
 * takes an argument (the rest of the word or the next word). "--" or the first word that is not an
 * option ends the options; getNextParameter() then hands out the remaining words.
 */
public class GetOpt {
  private final String[] m_argv;
  private final String m_options;
  private int m_index = 0;
  private int m_charIndex = 0;
  private String m_argument = null;
  private int m_error = 0;

  public GetOpt(String[] argv, String options) {
    m_argv = argv;
    m_options = options;
  }

  /** The next option letter, "?" for an unknown option or a missing argument, null at the end. */
  public String getNextOption() {
    m_argument = null;
    if (m_charIndex == 0) {
      if (m_index >= m_argv.length || !m_argv[m_index].startsWith("-") || m_argv[m_index].length() < 2)
        return null;
      if ("--".equals(m_argv[m_index])) {
        m_index++;
        return null;
      }
      m_charIndex = 1;
    }
    String word = m_argv[m_index];
    char c = word.charAt(m_charIndex++);
    int pos = c == ':' ? -1 : m_options.indexOf(c);
    boolean takesArgument = pos >= 0 && pos + 1 < m_options.length() && m_options.charAt(pos + 1) == ':';
    if (takesArgument) {
      if (m_charIndex < word.length()) {
        m_argument = word.substring(m_charIndex);
      } else if (m_index + 1 < m_argv.length) {
        m_argument = m_argv[++m_index];
      } else {
        m_error++;
        pos = -1;
      }
      nextWord();
    } else if (m_charIndex >= word.length()) {
      nextWord();
    }
    if (pos < 0) {
      if (takesArgument == false)
        m_error++;
      return "?";
    }
    return String.valueOf(c);
  }

  private void nextWord() {
    m_index++;
    m_charIndex = 0;
  }

  /** The argument of the last option, null when it takes none. */
  public String getArgument() {
    return m_argument;
  }

  /** How many unknown options and missing arguments were met. */
  public int getError() {
    return m_error;
  }

  /** The next word after the options, null at the end. */
  public String getNextParameter() {
    if (m_charIndex != 0)
      nextWord();
    return m_index < m_argv.length ? m_argv[m_index++] : null;
  }
}
