package mellevex.util;

import mellevex.exception.IMException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The state of a study: storestate.rec in the study's folder (StudyOwner, OwnerDevice,
 * StagedDevices, DotcomDevices...; "NULL" means none). The file is locked by creating
 * storestate.rec.lock beside it.
 */
public class StoreState {
  /** modify() takes and releases the file lock itself. */
  public static final int MODE_SELFLOCK = 1;

  private final File m_file;
  private final File m_lockFile;
  private final File m_backupFile;
  private IMProperties m_attributes = new IMProperties();
  private int m_mode = 0;
  private boolean m_locked = false;

  public StoreState(String uid) {
    File dir = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, uid));
    m_file = new File(dir, "storestate.rec");
    m_lockFile = new File(dir, "storestate.rec.lock");
    m_backupFile = new File(dir, "storestate.rec.bak");
  }

  public void load() throws IMException {
    if (!m_file.isFile())
      throw new IMException("No study state: " + m_file);
    m_attributes = new IMProperties();
    m_attributes.recRead(m_file.getPath());
  }

  public String getAttribute(String name) {
    return m_attributes.getProperty(name);
  }

  public String getAttribute(String name, String def) {
    return m_attributes.getProperty(name, def);
  }

  public String getOwnerDevice() {
    return getAttribute("OwnerDevice");
  }

  /** The devices of DotcomDevices; none for a missing or "NULL" value. */
  public String[] getDotcomDevices() {
    return devices(getAttribute("DotcomDevices", "NULL")).toArray(new String[0]);
  }

  public void setMode(int mode) {
    m_mode = mode;
  }

  /**
   * Changes the state by options: --owner yes|no (yes: this node owns the study, no owner device
   * is left), --setstaged DEVICE (adds the device to StagedDevices); then writes the file.
   */
  public void modify(Vector<String> params) throws IMException {
    boolean selfLock = m_mode == MODE_SELFLOCK;
    try {
      if (selfLock && !lock())
        throw new IMException("Study state is locked: " + m_file);
    } catch (IOException e) {
      throw new IMException("Study state could not be locked: " + e);
    }
    try {
      for (int i = 0; i < params.size(); i++) {
        String option = params.get(i);
        if (i + 1 >= params.size())
          throw new IMException("Missing value of " + option);
        String value = params.get(++i);
        if ("--owner".equals(option)) {
          m_attributes.setProperty("StudyOwner", value);
          if ("yes".equals(value))
            m_attributes.setProperty("OwnerDevice", "NULL");
        } else if ("--setstaged".equals(option)) {
          List<String> staged = devices(getAttribute("StagedDevices", "NULL"));
          if (!staged.contains(value))
            staged.add(value);
          m_attributes.setProperty("StagedDevices", String.join(" ", staged));
        } else {
          throw new IMException("Unknown study state option " + option);
        }
      }
      m_attributes.recWrite(m_file.getPath());
    } finally {
      if (selfLock)
        unlock();
    }
  }

  private static List<String> devices(String value) {
    List<String> list = new ArrayList<String>();
    if (!"NULL".equals(value)) {
      for (StringTokenizer st = new StringTokenizer(value, " ,"); st.hasMoreTokens();)
        list.add(st.nextToken());
    }
    return list;
  }

  /** Takes the file lock; false when it is held already. */
  public boolean lock() throws IOException {
    if (!m_lockFile.createNewFile())
      return false;
    m_locked = true;
    return true;
  }

  public void unlock() {
    if (m_locked)
      m_lockFile.delete();
    m_locked = false;
  }

  public void backup() throws IMException {
    try {
      Files.copy(m_file.toPath(), m_backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new IMException("Study state could not be backed up: " + e);
    }
  }

  public void restore() {
    try {
      Files.move(m_backupFile.toPath(), m_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      load();
    } catch (IOException | IMException e) {
      Helper.ERRORLOG("StoreState", "Study state could not be restored: " + e);
    }
  }
}
