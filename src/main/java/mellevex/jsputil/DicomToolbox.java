package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Facts of the DICOM devices in the Target table.
 */
public class DicomToolbox {
  /** "https" when the device's Target row has PROTOCOL 'S', else "http". */
  public static String getDefaultRedirProtocol(String id) throws SQLException {
    PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "select PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
    ps.setString(1, id);
    try (ResultSet rs = ps.executeQuery()) {
      return rs.next() && "S".equals(rs.getString("PROTOCOL")) ? "https" : "http";
    } finally {
      ps.close();
    }
  }
}
