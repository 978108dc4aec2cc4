package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;

/**
 * Facts of the product installed on this server.
 */
public class DicomSrvToolbox {
  /** The suffix of the product type's folders (setting PRODUCT_TYPE_PREFIX, "" when unset). */
  public static String getProductTypePrefix() {
    String prefix = IMEnvBase.getEnv("PRODUCT_TYPE_PREFIX");
    return prefix == null ? "" : prefix;
  }
}
