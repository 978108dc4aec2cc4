package mellevex.taskd;

import java.util.Properties;

/**
 * The context a job runs in (its job id and user); scripts pass it to peers as request headers.
 */
public class IMScriptContext {
  /** Request header naming the job on whose behalf a peer is called. */
  private static final String JOB_HEADER = "X-IM-Job";
  /** Request header naming the user of that job. */
  private static final String USER_HEADER = "X-IM-User";

  private final String m_jobId;
  private final String m_user;

  public IMScriptContext(String jobId, String user) {
    m_jobId = jobId;
    m_user = user;
  }

  /** Puts the job id and the user into the request headers. */
  public void addJobContextTo(Properties headers) {
    headers.setProperty(JOB_HEADER, m_jobId);
    headers.setProperty(USER_HEADER, m_user);
  }
}
