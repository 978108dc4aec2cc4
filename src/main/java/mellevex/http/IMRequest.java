/*
 * Wraps a servlet request and reads its parameters by name, optionally falling back to a default
 * when a parameter is absent.
 */
package mellevex.http;

import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of a page request.
 */
public class IMRequest {
  public final HttpServletRequest request;

  public IMRequest(HttpServletRequest request) {
    this.request = request;
  }

  public String getVal(String name) {
    return request.getParameter(name);
  }

  /**
   * The default applies only when the parameter is missing; an empty value is returned as is.
   */
  public String getVal(String name, String def) {
    String value = request.getParameter(name);
    return value == null ? def : value;
  }
}
