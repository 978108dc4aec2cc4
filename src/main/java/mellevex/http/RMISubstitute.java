package mellevex.http;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

/**
 * The call of a project method on another device of the dotcom network, in place of Java RMI:
 * a form POST to the device's RMI page with the class, the method and the serialized arguments.
 * The page invokes the public static method of that name whose first parameter is an RMIContext
 * in its own process and answers with the serialized return value.
 */
public class RMISubstitute {
  /** The RMI page of a device. */
  public static final String PAGE = "/rmi/invoke.jsp";

  /** The context of a call served by the RMI page: the device that made it. */
  public static class RMIContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String m_caller;

    public RMIContext(String caller) {
      m_caller = caller;
    }

    public String toString() {
      return "RMIContext of a call from " + m_caller;
    }
  }

  /**
   * Calls the method on the device.
   * @param device The ID of the device (its Target row)
   * @param className The class of the method
   * @param method The name of the method
   * @param args The arguments after the RMIContext, each Serializable
   * @return The return value of the method
   * @throws IMException when the call fails or the method throws
   */
  public static Object invoke(String device, String className, String method, Object... args) throws IMException {
    String call = className + "." + method + " on " + device;
    try {
      String form = "class=" + URLEncoder.encode(className, StandardCharsets.UTF_8)
          + "&method=" + URLEncoder.encode(method, StandardCharsets.UTF_8)
          + "&caller=" + URLEncoder.encode(DotcomConfig.selfId(), StandardCharsets.UTF_8)
          + "&args=" + URLEncoder.encode(encode(args), StandardCharsets.UTF_8);
      Properties response = new Properties();
      String body = Dotcom.getHttpPage(device, PAGE, form, null, response);
      if (!"200".equals(response.getProperty("HTTP_RESPONSE_CODE")))
        throw new IMException("RMI call " + call + " failed: " + response.getProperty("HTTP_RESPONSE_CODE") + " " + body);
      return decode(body);
    } catch (IOException | SQLException | ClassNotFoundException e) {
      throw new IMException("RMI call " + call + " failed: " + e);
    }
  }

  /** The Base64 text of the serialized value (the form of arguments and answers). */
  public static String encode(Object value) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(value);
    }
    return Base64.getEncoder().encodeToString(bytes.toByteArray());
  }

  /** The value of a text made by encode. */
  public static Object decode(String text) throws IOException, ClassNotFoundException {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
      return in.readObject();
    }
  }
}
