package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Requests to the pages of other devices of the dotcom network. A device's address is the HOST
 * of its Target row; PROTOCOL 'S' means https.
 */
public class Dotcom {
  /**
   * Asks the device's page: a POST of args as a form when args is not null, else a GET. Returns
   * the answer's body (also of a non-200 answer); responseHeaders, when given, receive
   * HTTP_RESPONSE_CODE and HTTP_RESPONSE_MESSAGE.
   */
  public static String getHttpPage(String device, String path, String args, Properties headers,
      Properties responseHeaders) throws IOException, SQLException, IMException {
    HttpURLConnection con = open(device, path, headers);
    if (args != null) {
      send(con, "application/x-www-form-urlencoded", args.getBytes(StandardCharsets.UTF_8));
    }
    return answer(con, responseHeaders);
  }

  /** Like getHttpPage, with a multipart/form-data POST of the request's values and files. */
  public static String getMultipartHttpPage(String device, String path, MultipartRequest request,
      Properties headers, Properties responseHeaders) throws IOException, SQLException, IMException {
    HttpURLConnection con = open(device, path, headers);
    send(con, request.getContentType(), request.getBody());
    return answer(con, responseHeaders);
  }

  /**
   * The device to which the saving of the order's results is redirected: the child on the way to
   * the order's SourceDevice (study state). Null when the order has no source, comes from this
   * device or from above it.
   */
  public static String getSaveDeviceForOrder(String orId) throws IMException {
    StoreState ss = new StoreState(orId);
    ss.load();
    String source = ss.getAttribute("SourceDevice");
    if (source == null || "NULL".equals(source) || source.equals(DotcomConfig.selfId()))
      return null;
    DotcomConfig config = DotcomConfig.getConfig();
    if (config.getDevice(source) == null)
      throw new IMException("Device " + source + " not found in hierarchy");
    String towards = config.getServerNameTowards(source);
    return DotcomConfig.selfDevice().isChild(towards) ? towards : null;
  }

  private static HttpURLConnection open(String device, String path, Properties headers)
      throws SQLException, IMException, IOException {
    PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "select HOST, PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
    ps.setString(1, device);
    String url;
    try (ResultSet rs = ps.executeQuery()) {
      if (!rs.next())
        throw new IMException("Unknown device " + device);
      url = ("S".equals(rs.getString("PROTOCOL")) ? "https://" : "http://") + rs.getString("HOST") + path;
    } finally {
      ps.close();
    }
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    if (headers != null) {
      for (String name : headers.stringPropertyNames())
        con.setRequestProperty(name, headers.getProperty(name));
    }
    return con;
  }

  private static void send(HttpURLConnection con, String contentType, byte[] body) throws IOException {
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", contentType);
    try (OutputStream out = con.getOutputStream()) {
      out.write(body);
    }
  }

  private static String answer(HttpURLConnection con, Properties responseHeaders) throws IOException {
    int code = con.getResponseCode();
    if (responseHeaders != null) {
      responseHeaders.setProperty("HTTP_RESPONSE_CODE", String.valueOf(code));
      String message = con.getResponseMessage();
      responseHeaders.setProperty("HTTP_RESPONSE_MESSAGE", message == null ? "" : message);
    }
    InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (in != null) {
      try (in) {
        in.transferTo(body);
      }
    }
    return body.toString(StandardCharsets.UTF_8).trim();
  }
}
