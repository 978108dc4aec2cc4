package mellevex.imsession;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.util.IMProperties;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;

/**
 * One user's session: who is logged in, where the request came from and where pages are written.
 * The user's rights are the letters of RIGHTS in USERS_DATA/<user>/user.rec.
 */
public class IMSession {
  public String regID;
  public String regIP;
  public String _sid;
  public PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out), true);
  public HttpServletRequest request;
  public IMRequest imRequest;
  public Properties sessionVariables = new Properties();
  public Properties COOKIE = new Properties();
  /** "http://" and "https://" with the request's host; httpn_host is the one the request came by. */
  public String http_host;
  public String https_host;
  public String httpn_host;
  public String httpx_host;
  /** The session was opened from a parent device's page. */
  public boolean isParentSession;

  /** A session without a request, for the user regID. */
  public IMSession(String regID) throws IMException, SQLException {
    this(regID, regID, null);
  }

  /**
   * A session of the user regID (name as shown to people), opened by request (may be null).
   */
  public IMSession(String regID, String name, HttpServletRequest request) {
    this.regID = regID;
    this.request = request;
    if (request == null) {
      http_host = "http://localhost";
      https_host = "https://localhost";
      httpn_host = http_host;
    } else {
      imRequest = new IMRequest(request);
      regIP = request.getRemoteAddr();
      String host = request.getHeader("Host");
      if (host == null)
        host = request.getServerName();
      http_host = "http://" + host;
      https_host = "https://" + host;
      httpn_host = request.isSecure() ? https_host : http_host;
      isParentSession = request.getParameter("ParentSession") != null;
      _sid = request.getParameter("sessionid");
    }
    httpx_host = httpn_host;
    if (_sid == null)
      _sid = "01" + System.currentTimeMillis();
    COOKIE.setProperty("sessionid", _sid);
  }

  public boolean hasRight(String right) {
    IMProperties user = new IMProperties();
    user.recRead(IMEnvBase.getEnv("USERS_DATA") + "/" + regID + "/user.rec");
    return user.getProperty("RIGHTS", "").contains(right);
  }

  public boolean isLinux() {
    String agent = request == null ? null : request.getHeader("User-Agent");
    return agent != null && agent.contains("Linux");
  }
}
