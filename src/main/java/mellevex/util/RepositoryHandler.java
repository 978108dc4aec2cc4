package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 * Where the repositories keep a study: the folder of the study under the repository's setting.
 */
public class RepositoryHandler {
  /** The study data repository (setting DATA). */
  public static String DATA = "DATA";

  public static String getLocation(String repository, String uid) {
    return IMEnvBase.getEnv(repository) + "/" + uid;
  }
}
