package mellevex.dotcom;

import mellevex.util.IMProperties;

import java.util.Arrays;
import java.util.List;

/**
 * One device of the dotcom hierarchy, as the hierarchy file describes it.
 */
public class DotcomDevice {
  private final DotcomConfig m_config;
  private final String m_id;

  DotcomDevice(DotcomConfig config, String id) {
    m_config = config;
    m_id = id;
  }

  private boolean hasFlag(String flag) {
    List<String> flags = Arrays.asList(m_config.getValue(m_id, "FLAGS", "").split("[\\s,]+"));
    return flags.contains(flag);
  }

  /** A consolidation worklist server: it keeps only the database entries of its children's studies. */
  public boolean isDbOnly() {
    return hasFlag("dbonly");
  }

  public boolean isNoObjectTable() {
    return hasFlag("noobjecttable");
  }

  public boolean hasScheduler() {
    return hasFlag("scheduler");
  }

  public boolean isChild(String id) {
    return m_id.equals(m_config.getValue(id, "PARENT", null));
  }

  public boolean isParent(String id) {
    return id != null && id.equals(m_config.getValue(m_id, "PARENT", null));
  }

  /** The device's own settings (Archive, NO_DELETE, ...). */
  public IMProperties getArchiveSettings() {
    return m_config.getSettings(m_id);
  }

  public IMProperties getLimitSettings() {
    return m_config.getSettings(m_id);
  }
}
