/*
 * Fakes an HttpServletRequest with a dynamic proxy whose handler answers from a name-value map:
 * names prefixed H: serve getHeader and are hidden from getParameterNames, the rest serve as
 * parameters.
 */
package mellevex.util;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

/** A request from ip with parameters and "H:" headers. */
public class TestRequest {
  public static HttpServletRequest make(String ip, String... kv) {
    Map<String, String> v = new LinkedHashMap<String, String>();
    // kv alternates names and values, so an odd count throws at kv[i + 1]; a repeated name keeps
    // its last value.
    for (int i = 0; i < kv.length; i += 2)
      v.put(kv[i], kv[i + 1]);
    return (HttpServletRequest) Proxy.newProxyInstance(TestRequest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> switch (m.getName()) {
          case "getRemoteAddr" -> ip;
          case "getParameter" -> v.get(args[0]);
          case "getParameterValues" -> new String[] { v.get(args[0]) };
          case "getParameterNames" -> Collections.enumeration(v.keySet().stream().filter(n -> !n.startsWith("H:")).toList());
          case "getHeader" -> v.get("H:" + args[0]);
          case "isSecure" -> false;
          default -> null;
        });
  }
}
