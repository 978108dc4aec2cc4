/*
 * Checks the texts the exception types give users: the interface error lines naming user, result
 * and error, and how the license exception picks between its own expired text and the general HTML
 * message.
 */
package mellevex.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.imsession.IMSession;
import org.junit.jupiter.api.Test;

class ExceptionMessageTest {
  private final IMSession session = new IMSession("jdoe", "John Doe", null);

  @Test
  void interfaceErrorTextNamesUserAndError() {
    assertEquals("#USERID: jdoe\n#RESULT: FAILED\n#ERROR: Missing Parameter.\n",
        new IMIfaceException(session, "Missing Parameter.").getFormattedMessage());
    // An empty message leaves out the #ERROR line entirely.
    assertEquals("#USERID: jdoe\n#RESULT: FAILED\n",
        new IMMultipleMatchException(session, "").getFormattedMessage());
  }

  @Test
  void expiredLicenceShowsLicenceText() {
    IMLicenseException e = new IMLicenseException("Site: " + IMLicenseException.EXPIRED);
    assertEquals("Error: License Expired", e.getHtmlTitle());
    assertTrue(e.getHtmlMessage(session).contains("user license has expired"));
  }

  @Test
  void otherLicenceErrorFallsBackToGeneralMessage() {
    // Without the EXPIRED marker the license exception renders like a plain IMException, and the
    // test shows that message is HTML-encoded.
    IMLicenseException e = new IMLicenseException("Too many <users>");
    assertEquals(new IMException("Too many <users>").getHtmlMessage(session), e.getHtmlMessage(session));
    assertTrue(e.getHtmlMessage(session).contains("Too many &lt;users&gt;"));
  }
}
