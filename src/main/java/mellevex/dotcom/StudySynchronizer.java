package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends a study's worklist row (its STUDYTBL row, by the field ids of Dcfields) to a consolidation
 * parent, whose page /dotcom/syncstudy.jsp stores it. The flag file dbsync_&lt;device&gt;.flag in
 * the study's folder keeps what was last sent.
 */
public class StudySynchronizer {
  /**
   * Sends the row of the study to the device: only when it changed since the last send unless
   * forced. studyForced: the device replaces its row as a whole (fields empty here are cleared
   * there), else it takes only the fields that have a value here. numSources (may be null): how
   * many sources the study has; the device notes it in the study's state.
   */
  public static void syncQuery(String device, String study, boolean forced, boolean studyForced, String numSources)
      throws SQLException, IMException {
    StringBuilder form = new StringBuilder("cStudy=").append(Helper.URLEncode(study));
    form.append("&cReplace=").append(studyForced);
    if (numSources != null)
      form.append("&cNumSources=").append(Helper.URLEncode(numSources));
    Map<String, String> fields = new TreeMap<String, String>(IMBaseFieldManager.DEFAULTFIELDMANAGER.getDBFields());
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?")) {
      ps.setString(1, study);
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        throw new IMException("No worklist row of study " + study);
      for (Map.Entry<String, String> field : fields.entrySet()) {
        String value = rs.getString(field.getValue());
        if (value != null)
          form.append("&f.").append(field.getKey()).append('=').append(Helper.URLEncode(value));
      }
    }

    File dir = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study));
    String flag = "dbsync_" + device + ".flag";
    if (!forced && StudyAttributes.isSent(dir, flag, form.toString()))
      return;
    if (!"#RESULT: OK".equals(StudyAttributes.send(device, "/dotcom/syncstudy.jsp", form.toString(), null)))
      throw new IMException("Synchronizing study " + study + " to " + device + " failed");
    if (dir.isDirectory())
      Helper.writeTextFile(new File(dir, flag).getPath(), form.toString());
  }
}
