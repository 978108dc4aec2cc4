package mellevex.util;

/**
 * The exit code and the output of a command run by Helper.runCommandEx.
 */
public class RunCommandResult {
  private final int m_exitCode;
  private final String m_error;

  public RunCommandResult(int exitCode, String error) {
    m_exitCode = exitCode;
    m_error = error;
  }

  public int getExitCode() {
    return m_exitCode;
  }

  public String getError() {
    return m_error;
  }
}
