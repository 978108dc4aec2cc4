/*
 * Carries the session's registration ID and builds a plain-text failure report from that ID and
 * the exception message.
 */
package mellevex.exception;

import mellevex.imsession.IMSession;

/**
 * Base non-screen message related exceptions. 
 */
public class IMIfaceException extends Exception {
    static final long serialVersionUID = 0;
    String regID;

    public IMIfaceException(IMSession ses, String msg) {
        super(msg);
        regID = ses.regID;
    }

    public String getFormattedMessage() {
        String msg = super.getMessage();
        // A null or empty message drops the error line, which leaves only the user ID and result
        // lines.
        if (msg != null && msg.equals("") == false) {
            msg = "#ERROR: " + msg + "\n";
        } else {
            msg = "";
        }
        return "#USERID: " + regID + "\n" +
                "#RESULT: " + "FAILED" + "\n" +
                msg;
    }
}
