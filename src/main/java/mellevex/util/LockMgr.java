package mellevex.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Named locks inside this process: lock(name) waits until no other thread holds the name.
 */
public class LockMgr {
  private final Set<String> m_locked = new HashSet<String>();

  public LockMgr() {
  }

  public synchronized void lock(String name) {
    while (m_locked.contains(name)) {
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
    m_locked.add(name);
  }

  public synchronized void release(String name) {
    m_locked.remove(name);
    notifyAll();
  }
}
