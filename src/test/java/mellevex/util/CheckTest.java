/*
 * Drives Check in a temporary environment with study-key secret s3: checkRights for two users with
 * different RIGHTS records, then hasAccess for a worklisted study and for two studies given keys.
 */
package mellevex.util;

import static org.junit.jupiter.api.Assertions.*;
import mellevex.TestEnv;
import mellevex.imsession.*;
import mellevex.imtables.*;
import java.nio.file.*;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.*;
import org.junit.jupiter.api.io.*;

@ExtendWith(TestEnv.class)
class CheckTest {
  @TempDir
  Path dir;

  @Test
  void checksRightsAndAccess() throws Exception {
    TestEnv.setUp(dir, "STUDY_KEY_SECRET", "s3");
    TestEnv.write(dir.resolve("USERS_DATA/u/user.rec"), "RIGHTS=\"TR\"\n");
    TestEnv.write(dir.resolve("USERS_DATA/o/user.rec"), "RIGHTS=\"O\"\n");
    IMSession is = new IMSession("u");
    assertNotNull(Check.checkRights(is, false, false));
    assertNull(Check.checkRights(is, true, false));
    assertNull(Check.checkRights(new IMSession("o"), false, false));

    // Study 1.2 shares accession A1 with worklisted 1.1 under patient P2; 1.3 shares neither.
    TestEnv.sql("INSERT INTO Dcstudy (STYIUID, ACCESSIONNUM, PATIENTID) VALUES ('1.1','A1','P1'),('1.2','A1','P2'),('1.3','A3','P2')");
    TestEnv.write(dir.resolve("DATA/1.2/x"), "");
    TestEnv.write(dir.resolve("DATA/1.3/x"), "");
    WorklistResult wl = new WorklistResult(TestEnv.params("a_SYUI", "PAID", "P1")); // study 1.1, accession A1
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec("s3".getBytes(), "HmacSHA256"));
    // The valid key is the lowercase hex HMAC-SHA256, under the same s3 secret, of the study UID,
    // a colon and the session id.
    String key = HexFormat.of().formatHex(mac.doFinal(("1.3:" + is._sid).getBytes()));
    assertNotNull(new Check("1.1", null).hasAccess(is, wl, false));
    assertNull(new Check("1.1", null).hasAccess(is, wl, true));
    Check c = new Check("1.2", "bad");
    assertNull(c.hasAccess(is, wl, false));
    assertNull(c.getKey());
    assertNull(new Check("1.3", key).hasAccess(is, wl, false));
    // Dropping the first hex digit and appending 0 keeps the 64-character length but spoils the
    // value.
    assertNotNull(new Check("1.3", key.substring(1) + "0").hasAccess(is, wl, false));
  }
}
