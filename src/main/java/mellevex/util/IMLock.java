package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A holder's lock on a local study: the file LOCK_VAR/l_&lt;study&gt;.&lt;name&gt; naming the
 * session that holds it.
 */
public class IMLock {
  private final File m_file;
  private final String m_prefix;

  private IMLock(File file, String prefix) {
    m_file = file;
    m_prefix = prefix;
  }

  /** Takes the lock named name on the study for the session. */
  public static IMLock createLocalStudyLock(String study, IMSession session, String name) {
    File dir = new File(IMEnvBase.getEnv("LOCK_VAR"));
    dir.mkdirs();
    String prefix = "l_" + study + ".";
    IMLock lock = new IMLock(new File(dir, prefix + name), prefix);
    Helper.writeTextFile(lock.m_file.getPath(), "SESSION=\"" + session.COOKIE.getProperty("sessionid") + "\"\n");
    return lock;
  }

  /** Breaks the other holders' locks on the study. */
  public void breakLock() {
    FilenameFilter others = (dir, name) -> name.startsWith(m_prefix) && !name.equals(m_file.getName());
    File[] locks = m_file.getParentFile().listFiles(others);
    if (locks != null) {
      for (File lock : locks)
        lock.delete();
    }
  }

  public void unlock() {
    m_file.delete();
  }
}
