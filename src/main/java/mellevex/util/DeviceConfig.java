package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 * A DICOM device's settings: the record file DICOM_VAR/devices/&lt;device&gt;.rec.
 */
public class DeviceConfig {
  private final IMProperties m_settings = new IMProperties();

  public DeviceConfig(String device) {
    m_settings.recRead(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + device + ".rec");
  }

  /** At most this many rows a query of the device answers (QR_LIMIT); 0 is no limit. */
  public int getQueryRetrieveLimit() {
    try {
      return Integer.parseInt(m_settings.getProperty("QR_LIMIT", "0"));
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
