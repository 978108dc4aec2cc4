package mellevex.util;

/**
 * A user preference: its default value, the name of its HTML form field, and the value stored
 * when a submitted form lacks the field (null keeps the current value).
 */
public class SettingInfo {
  public String m_defaultValue;
  public String m_formName;
  public String m_formNull;

  public SettingInfo(String defaultValue, String formName, String formNull) {
    m_defaultValue = defaultValue;
    m_formName = formName;
    m_formNull = formNull;
  }
}
