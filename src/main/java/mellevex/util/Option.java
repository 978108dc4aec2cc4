package mellevex.util;

/**
 * One choice of a Select: the value sent with the form, the text shown, and optionally the
 * element's id and CSS style.
 */
public class Option {
  String m_value;
  String m_label;
  String m_id;
  String m_style;

  public Option(String value, String label) {
    this(value, label, null, null);
  }

  public Option(String value, String label, String id) {
    this(value, label, id, null);
  }

  public Option(String value, String label, String id, String style) {
    m_value = value;
    m_label = label;
    m_id = id;
    m_style = style;
  }

  String toHtml() {
    return "<OPTION VALUE=\"" + Helper.htmlEncode(m_value) + "\"" + Select.attribute("ID", m_id)
        + Select.attribute("STYLE", m_style) + ">" + Helper.htmlEncode(m_label) + "</OPTION>";
  }
}
