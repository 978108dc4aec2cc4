/*
 * License exception that counts as expired when its message contains the EXPIRED text. For an
 * expired license, the HTML page body is read from a per-prefix license error file. If that file
 * is missing or cannot be read, a built-in support notice is used instead. Other license failures
 * use the parent's HTML message, and titles always end with the EXPIRED text.
 */
package mellevex.exception;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/** 
 * General Screen-level License related exceptions
 */
public class IMLicenseException extends IMException {
  private static final long serialVersionUID = 0;

  public static final String EXPIRED = "License Expired";
  
  private boolean isExpired = false;

  /** No argument constructor. */
  public IMLicenseException() {
  }

  /** Basic constructor. */
  public IMLicenseException(String msg) {
    super(msg);
    // The message must be non-null, since indexOf is called on it; the no-argument constructor
    // leaves the exception non-expired.
    isExpired = msg.indexOf(EXPIRED) != -1;
  }

  /**
   * {@inheritDoc}
   */
  public String getHtmlTitle() {
    // Example: a parent title of "Error" gives "Error: License Expired", and a null parent title
    // gives just "License Expired".
    String msg = super.getHtmlTitle();
    if (msg == null) {
      msg = "";
    } else {
      msg = msg + ": ";
    }
    return msg + EXPIRED;
  }

  /**
   * {@inheritDoc}
   */
  public String getHtmlMessage(IMSession ses) {
    if (!isExpired) {
      return super.getHtmlMessage(ses);
    }
    String msg = "";

    String serial = IMEnv.getCompPrefix();
    // The path includes the value of IMEnv.getCompPrefix(), so each prefix has its own error file.
    File licErrFile = new File("/imadmin/LicenseError" + serial + ".txt");
    try {
        BufferedReader rd = new BufferedReader(new FileReader(licErrFile));
        try {
            for (String line = rd.readLine(); line != null; line = rd.readLine()) {
                msg = msg + line + "\n";
            }
            rd.close();
        } catch(IOException ioe) {
            // A read failure becomes a FileNotFoundException, so the outer handler replaces any
            // lines already read with the built-in notice.
            throw new FileNotFoundException();
        }
    } catch (FileNotFoundException e) {
        msg = "<BR><BR><BR><BR><CENTER><TABLE BORDER=0><TR><TD><H3>";
        msg += "Your Example PACS user license has expired. Contact<BR>";
        msg += "Example Vendor Inc. support or your sales representative.<BR><BR><BR>" +
               "Example Vendor Inc. support:<BR><BR><font face=\"Courier\">" +
               "&nbsp;&nbsp;&nbsp;(v)&nbsp;555/010-0000&nbsp;&nbsp;or&nbsp;&nbsp;+00 00 000 0000" +
               "<BR>&nbsp;&nbsp;&nbsp;(e)&nbsp;support@vendor.example";
        msg += "</font></H3></TD></TR></TABLE></CENTER></BODY></HTML>";
    }

    return msg;
  }
}
