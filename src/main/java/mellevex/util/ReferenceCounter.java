package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * References that keep an item: one file each under REFCOUNT_VAR/TYPE/&lt;hashed id&gt;/, holding
 * the line REFERRER="&lt;holder&gt;".
 */
public class ReferenceCounter {
  /** Removes the holder's references to the item. */
  public static void removeReference(String type, String id, String holder) {
    File[] refs = new File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/" + type + "/" + DirHash.getHashed(id)).listFiles();
    if (refs == null)
      return;
    for (File ref : refs) {
      IMProperties props = new IMProperties();
      props.recRead(ref.getPath());
      if (holder.equals(props.getProperty("REFERRER")) && !ref.delete())
        Helper.ERRORLOG("ReferenceCounter", "Could not remove " + ref);
    }
  }
}
