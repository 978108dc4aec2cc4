package mellevex.exception;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/**
 * Base screen-level exception: its message is shown to the user as an HTML page.
 */
public class IMException extends Exception {
  private static final long serialVersionUID = 0;

  /** No argument constructor. */
  public IMException() {
  }

  /** Basic constructor. */
  public IMException(String msg) {
    super(msg);
  }

  /** Title of the error page; null when there is no general title. */
  public String getHtmlTitle() {
    return "Error";
  }

  /** Body of the error page: the encoded message. */
  public String getHtmlMessage(IMSession ses) {
    String msg = getMessage();
    return "<BR><CENTER><H3>" + Helper.htmlEncode(msg == null ? "" : msg, false, true) + "</H3></CENTER>";
  }
}
