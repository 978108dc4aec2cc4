package mellevex.util;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The note in a page's header that the page's settings were saved.
 */
public class SaveNotification {
  public void print(PrintWriter out) throws IOException {
    out.print("<SPAN CLASS=\"SaveNotification\">" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage("SAVE_NOTIFICATION"))
        + "</SPAN>");
  }
}
