package mellevex.taskd;

/**
 * The duplicate id of a collapsible job and its priority: jobs with equal ids collapse into the one with the highest
 * priority (the first queued of them when equal).
 */
public class TaskDuplicate {
  private final String m_id;
  private final int m_priority;

  public TaskDuplicate(String id, int priority) {
    m_id = id;
    m_priority = priority;
  }

  int getPriority() {
    return m_priority;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TaskDuplicate && m_id.equals(((TaskDuplicate) o).m_id);
  }

  @Override
  public int hashCode() {
    return m_id.hashCode();
  }
}
