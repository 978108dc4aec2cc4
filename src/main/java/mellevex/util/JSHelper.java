package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * HTML bits that pages print for their JavaScript: script includes and button links.
 */
public class JSHelper {
  /** Prints a script tag for the file (an URL path under DOCUMENT_ROOT), with ?ver= when it exists. */
  public static void printJsInclude(PrintWriter out, String jsFile) throws IOException {
    File file = new File(IMEnvBase.getEnv("DOCUMENT_ROOT") + jsFile);
    String ver = file.exists() ? "?ver=" + file.lastModified() : "";
    out.println("<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" + jsFile + ver + "\"></SCRIPT>");
  }

  /**
   * A link running the script code, shown as the button image /main/images/&lt;buttonName&gt;.gif;
   * width and height are left out when 0.
   */
  public static String getJsButtonLink(IMSession session, String jsCode, String buttonName, int width,
      int height, String altText) throws IOException {
    String alt = Helper.htmlEncode(altText);
    StringBuilder sb = new StringBuilder();
    sb.append("<A HREF=\"javascript:").append(Helper.htmlEncode(jsCode)).append("\" onMouseOver=\"window.status='")
        .append(alt).append("'; return true\" onMouseOut=\"window.status=''; return true\">");
    sb.append("<IMG SRC=\"/main/images/").append(buttonName).append(".gif\" ALT=\"").append(alt)
        .append("\" BORDER=0");
    if (width > 0)
      sb.append(" WIDTH=").append(width);
    if (height > 0)
      sb.append(" HEIGHT=").append(height);
    return sb.append("></A>").toString();
  }

  /**
   * A button face with the localized text of textKey and the image named by the text of iconKey
   * (none when that text is empty); a disabled button gets the class ButtonDisabled.
   */
  public static String getJsLocalizedButton(String textKey, String iconKey, boolean disabled) {
    String icon = LocalizedMessage.getSimpleMessage(iconKey);
    StringBuilder sb = new StringBuilder();
    sb.append("<SPAN CLASS=\"").append(disabled ? "ButtonDisabled" : "Button").append("\">");
    if (icon.length() > 0)
      sb.append("<IMG SRC=\"").append(icon).append("\" BORDER=0>");
    sb.append(Helper.htmlEncode(LocalizedMessage.getSimpleMessage(textKey), true, false));
    return sb.append("</SPAN>").toString();
  }
}
