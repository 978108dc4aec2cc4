package mellevex.jsputil;

import java.util.Map;

/**
 * The product's tabs.
 */
public class TabToolbox {
  /** The pages a user may choose to start on: name to URL. */
  public static final Map<String, String> STARTPAGESMAP = Map.of(
      "Work List", "/cases/worklist.jsp",
      "Search", "/cases/search.jsp",
      "Preferences", "/pref/preferences.jsp");
}
