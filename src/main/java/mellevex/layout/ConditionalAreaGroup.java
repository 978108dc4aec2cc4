package mellevex.layout;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;

/**
 * The user profile lookup of conditional layout areas.
 */
public class ConditionalAreaGroup {

    private ConditionalAreaGroup() {
    }

    /**
     * A profile value of the session's user: the record {@code <section>\<key>} in
     * USERS_DATA/&lt;user&gt;/user.rec, or null when there is none.
     */
    public static String getProfileValue(IMSession ims, String section, String key) {
        IMProperties user = new IMProperties();
        user.recRead(IMEnvBase.getEnv("USERS_DATA") + "/" + ims.regID + "/user.rec");
        return user.getProperty(section + "\\" + key);
    }
}
