package mellevex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Spreads many entries over folders: the relative path "h1/h2/id", h1 and h2 being the first two
 * bytes of the id's MD5 in hex.
 */
public class DirHash {
  public static String getHashed(String id) {
    try {
      byte[] md5 = MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8));
      return String.format("%02x/%02x/%s", md5[0] & 0xff, md5[1] & 0xff, id);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
