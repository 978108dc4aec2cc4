package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The dotcom hierarchy: the record file named by the setting DOTCOM_CONF, holding SELF and, per
 * device, &lt;ID&gt;.PARENT, &lt;ID&gt;.FLAGS and the device's settings (&lt;ID&gt;.Archive, ...).
 */
public class DotcomConfig {
  private static DotcomConfig m_config = null;

  private final String m_file;
  private final long m_modified;
  private final IMProperties m_props = new IMProperties();

  private DotcomConfig(File file) {
    m_file = file.getPath();
    m_modified = file.lastModified();
    m_props.recRead(m_file);
  }

  /** The hierarchy, or null when there is no hierarchy file. */
  public static synchronized DotcomConfig getConfig() {
    String name = IMEnvBase.getEnv("DOTCOM_CONF");
    File file = name == null ? null : new File(name);
    if (file == null || !file.isFile())
      return null;
    if (m_config == null || !m_config.m_file.equals(file.getPath()) || m_config.m_modified != file.lastModified())
      m_config = new DotcomConfig(file);
    return m_config;
  }

  private static DotcomConfig getConfigOrFail() throws IMException {
    DotcomConfig config = getConfig();
    if (config == null)
      throw new IMException("No dotcom configuration");
    return config;
  }

  public static String selfId() throws IMException {
    return getConfigOrFail().getSelfId();
  }

  /** This device; null when the hierarchy does not name it. */
  public static DotcomDevice selfDevice() throws IMException {
    DotcomConfig config = getConfigOrFail();
    return config.getDevice(config.getSelfId());
  }

  public static String selfParent() throws IMException {
    DotcomConfig config = getConfigOrFail();
    return config.getValue(config.getSelfId(), "PARENT", null);
  }

  public static boolean isParentDbOnly() throws IMException {
    DotcomDevice parent = getConfigOrFail().getDevice(selfParent());
    return parent != null && parent.isDbOnly();
  }

  public String getSelfId() {
    return m_props.getProperty("SELF");
  }

  String getValue(String id, String key, String def) {
    return m_props.getProperty(id + "." + key, def);
  }

  IMProperties getSettings(String id) {
    IMProperties settings = new IMProperties();
    for (String key : m_props.stringPropertyNames()) {
      if (key.startsWith(id + "."))
        settings.setProperty(key.substring(id.length() + 1), m_props.getProperty(key));
    }
    return settings;
  }

  /** The device, or null when the hierarchy does not hold it. */
  public DotcomDevice getDevice(String id) {
    if (id == null)
      return null;
    if (id.equals(getSelfId()))
      return new DotcomDevice(this, id);
    for (String key : m_props.stringPropertyNames()) {
      if (key.startsWith(id + ".") || key.endsWith(".PARENT") && id.equals(m_props.getProperty(key)))
        return new DotcomDevice(this, id);
    }
    return null;
  }

  /**
   * The neighbour of this device on the way to the device id: the child whose subtree holds it,
   * else the parent (null at the top of the hierarchy).
   */
  public String getServerNameTowards(String id) {
    String self = getSelfId();
    for (String hop = id; hop != null; hop = getValue(hop, "PARENT", null)) {
      String parent = getValue(hop, "PARENT", null);
      if (self.equals(parent))
        return hop;
      if (self.equals(hop))
        break;
    }
    if (self.equals(id))
      return self;
    return getValue(self, "PARENT", null);
  }

  /** The devices next to this one: its parent (if any), then its children sorted by id. */
  public List<String> getNeighbours() {
    List<String> ids = new ArrayList<String>();
    String parent = getValue(getSelfId(), "PARENT", null);
    if (parent != null)
      ids.add(parent);
    for (String key : new TreeSet<String>(m_props.stringPropertyNames())) {
      if (key.endsWith(".PARENT") && getSelfId().equals(m_props.getProperty(key)))
        ids.add(key.substring(0, key.length() - ".PARENT".length()));
    }
    return ids;
  }

  /** Whether a device above this one runs a scheduler. */
  public boolean hasSchedulerAbove() {
    for (String id = getValue(getSelfId(), "PARENT", null); id != null; id = getValue(id, "PARENT", null)) {
      if (new DotcomDevice(this, id).hasScheduler())
        return true;
    }
    return false;
  }
}
