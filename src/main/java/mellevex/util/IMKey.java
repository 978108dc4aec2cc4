package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Study keys: a key opens one study in one session. It is the hex HMAC-SHA256 of
 * "&lt;study&gt;:&lt;session id&gt;" with the secret of the setting STUDY_KEY_SECRET; without a
 * secret no key is valid.
 */
public class IMKey {
    public static boolean checkStudyKey(String study, String sid, String key) {
        String secret = IMEnvBase.getEnv("STUDY_KEY_SECRET");
        if (secret == null || secret.isEmpty() || study == null || sid == null || key == null) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = HexFormat.of().formatHex(mac.doFinal((study + ":" + sid).getBytes(StandardCharsets.UTF_8)));
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), key.toLowerCase().getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            Helper.ERRORLOG("IMKey", Helper.throwable2String(e));
            return false;
        }
    }
}
