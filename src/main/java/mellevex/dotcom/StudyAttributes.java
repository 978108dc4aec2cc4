package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The attributes of a study (the record file studyattr.rec in the study's folder) as held by a
 * peer device. The peer's page /dotcom/setattributes.jsp stores them; the flag file
 * attrsync_&lt;device&gt;.flag in the study's folder keeps what was last stored there.
 */
public class StudyAttributes {
  /** The outcome of setting the attributes on the device. */
  public enum CheckResult { OK, FAILED }

  private static final String ATTRIBUTES_FILE = "studyattr.rec";

  private final String m_study;
  private final String m_device;
  private final IMScriptContext m_context;
  private final File m_dir;

  /** The attributes of the study for the device; IMException when there is no such study here. */
  public StudyAttributes(String study, String device, IMScriptContext context) throws IMException {
    m_study = study;
    m_device = device;
    m_context = context;
    m_dir = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study));
    if (!m_dir.isDirectory())
      throw new IMException("No such study " + study);
  }

  /** True when the device holds the attributes as they are now. */
  public boolean checkAttributes() throws IMException {
    return isSent(m_dir, flagName(), getForm(false, false));
  }

  /** Forgets what the device holds, so that the next unforced check sends them again. */
  public void removeFlagFile() throws IMException {
    new File(m_dir, flagName()).delete();
  }

  /** setAttributes(unconditional, propagate, false). */
  public CheckResult setAttributes(boolean unconditional, boolean propagate) throws IMException {
    try {
      return setAttributes(unconditional, propagate, false);
    } catch (SQLException e) {
      throw new IMException("Setting attributes of " + m_study + " on " + m_device + " failed: " + e);
    }
  }

  /**
   * Sets the attributes on the device: always when unconditional, else only when they changed
   * since the last set. propagate: the device passes them on to its own parent. asOwner: the
   * device also records this node as the study's owner device (for a consolidation parent).
   */
  public CheckResult setAttributes(boolean unconditional, boolean propagate, boolean asOwner) throws IMException, SQLException {
    String form = getForm(propagate, asOwner);
    if (!unconditional && isSent(m_dir, flagName(), form))
      return CheckResult.OK;
    if (!"#RESULT: OK".equals(send(m_device, "/dotcom/setattributes.jsp", form, m_context))) {
      Helper.ERRORLOG("StudyAttributes", "Setting attributes of " + m_study + " on " + m_device + " failed");
      return CheckResult.FAILED;
    }
    Helper.writeTextFile(new File(m_dir, flagName()).getPath(), form);
    return CheckResult.OK;
  }

  private String flagName() {
    return "attrsync_" + m_device + ".flag";
  }

  /** The request: cStudy, cPropagate, cOwner (this node's id when asOwner) and a.&lt;KEY&gt; values. */
  private String getForm(boolean propagate, boolean asOwner) throws IMException {
    IMProperties attrs = new IMProperties();
    attrs.recRead(new File(m_dir, ATTRIBUTES_FILE).getPath());
    StringBuilder form = new StringBuilder("cStudy=").append(Helper.URLEncode(m_study));
    form.append("&cPropagate=").append(propagate);
    if (asOwner)
      form.append("&cOwner=").append(Helper.URLEncode(DotcomConfig.selfId()));
    for (String key : new TreeSet<String>(attrs.stringPropertyNames()))
      form.append("&a.").append(Helper.URLEncode(key)).append('=').append(Helper.URLEncode(attrs.getProperty(key)));
    return form.toString();
  }

  /** True when the flag file in dir holds form: it was sent already. */
  static boolean isSent(File dir, String flag, String form) {
    return form.equals(Helper.readTextFile(new File(dir, flag).getPath()));
  }

  /** POSTs the form to the device's page with the job's context; the answer's #RESULT line. */
  static String send(String device, String page, String form, IMScriptContext context) throws IMException, SQLException {
    Properties headers = new Properties();
    if (context != null)
      context.addJobContextTo(headers);
    try {
      String answer = Dotcom.getHttpPage(device, page, form, headers, null);
      for (String line : answer.split("\n")) {
        if (line.startsWith("#RESULT: "))
          return line.trim();
      }
      Helper.ERRORLOG("StudyAttributes", device + page + " answered [" + answer + "]");
      return null;
    } catch (IOException e) {
      throw new IMException("Request to " + device + page + " failed: " + e);
    }
  }
}
