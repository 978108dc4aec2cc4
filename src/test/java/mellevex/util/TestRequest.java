package mellevex.util;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

/** A request from the client address with the given parameters, names "H:..." being headers. */
public class TestRequest {
  public static HttpServletRequest make(String remoteAddr, String... namesAndValues) {
    Map<String, String> values = new LinkedHashMap<String, String>();
    for (int i = 0; i < namesAndValues.length; i += 2)
      values.put(namesAndValues[i], namesAndValues[i + 1]);
    return (HttpServletRequest) Proxy.newProxyInstance(TestRequest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
          switch (m.getName()) {
            case "getRemoteAddr": return remoteAddr;
            case "getParameter": return values.get(args[0]);
            case "getParameterValues": return new String[] { values.get(args[0]) };
            case "getParameterNames": return Collections.enumeration(values.keySet().stream().filter(n -> !n.startsWith("H:")).toList());
            case "getHeader": return values.get("H:" + args[0]);
            case "getServerName": return "localhost";
            case "isSecure": return false;
            default: return null;
          }
        });
  }
}
