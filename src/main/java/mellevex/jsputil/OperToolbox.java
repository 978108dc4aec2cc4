package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;

/**
 * Helpers about orders: scheduled studies that have no images yet.
 */
public class OperToolbox {
  /** True when the UID names an order: it starts with the setting ORDER_UID_PREFIX. */
  public static boolean isOrder(String uid) {
    String prefix = IMEnvBase.getEnv("ORDER_UID_PREFIX");
    return uid != null && prefix != null && !prefix.isEmpty() && uid.startsWith(prefix);
  }
}
