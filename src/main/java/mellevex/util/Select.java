package mellevex.util;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A drop-down list of a form; the page's script selects the current value.
 */
public class Select implements Elem {
  String m_name;
  Option[] m_options;
  String m_id;
  String m_onChange;

  public Select(String name, Option[] options) {
    this(name, options, null, null);
  }

  /** id: the element's id; onChange: script run when a choice is made (both may be null). */
  public Select(String name, Option[] options, String id, String onChange) {
    m_name = name;
    m_options = options;
    m_id = id;
    m_onChange = onChange;
  }

  /** Prints the list; its onChange runs its own script, then onChangeCallback. */
  public void print(PrintWriter out, String onChangeCallback) throws IOException {
    String onChange = m_onChange == null ? onChangeCallback
        : onChangeCallback == null ? m_onChange : m_onChange + "; " + onChangeCallback;
    out.println("<SELECT NAME=\"" + Helper.htmlEncode(m_name) + "\"" + attribute("ID", m_id)
        + attribute("onChange", onChange) + ">");
    for (Option option : m_options)
      out.println(option.toHtml());
    out.println("</SELECT>");
  }

  /** NAME="value" with a leading space, or "" for a null value. */
  static String attribute(String name, String value) {
    return value == null ? "" : " " + name + "=\"" + Helper.htmlEncode(value) + "\"";
  }
}
