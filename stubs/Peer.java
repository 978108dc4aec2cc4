/*
 * Stand-in for a peer device of the dotcom network: another node of this product, whose pages are
 * not part of this project. It serves, on loopback, the pages that this project's scripts and
 * classes call, each doing the real work on the peer's own data (its own settings file, and so its
 * own database and folders), with this project's classes where they do that work.
 *
 * Start: java -cp 'target/classes:target/lib/*' stubs/Peer.java <port> <settings file>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Peer {
  /** A page: the request's form values and headers in, the body of the answer out. */
  interface Page {
    String serve(Properties form, HttpExchange exchange) throws Exception;
  }

  static final Map<String, Page> PAGES = new HashMap<String, Page>();

  public static void main(String[] args) throws Exception {
    System.setProperty("IM_ENV", args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 16);
    server.createContext("/", Peer::handle);
    server.start();
    System.out.println("Peer listening on 127.0.0.1:" + server.getAddress().getPort());
  }

  static void handle(HttpExchange exchange) throws IOException {
    int code = 200;
    String body;
    try {
      Page page = PAGES.get(exchange.getRequestURI().getPath());
      if (page == null) {
        code = 404;
        body = "no such page";
      } else {
        body = page.serve(readForm(exchange), exchange);
      }
    } catch (Exception e) {
      code = 500;
      body = e.toString();
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** The query string's values and an url-encoded POST body's. */
  static Properties readForm(HttpExchange exchange) throws IOException {
    Properties form = new Properties();
    parseQuery(exchange.getRequestURI().getRawQuery(), form);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    exchange.getRequestBody().transferTo(body);
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type == null || type.startsWith("application/x-www-form-urlencoded"))
      parseQuery(body.toString(StandardCharsets.UTF_8), form);
    return form;
  }

  static void parseQuery(String query, Properties form) {
    if (query == null || query.isEmpty())
      return;
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      form.setProperty(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
  }

  // ---- issue 6: the RMI page of mellevex.http.RMISubstitute ----
  static {
    PAGES.put(mellevex.http.RMISubstitute.PAGE, Peer::rmiInvoke);
  }

  /** Invokes the named public static method, whose first parameter is an RMIContext, in this process. */
  static String rmiInvoke(Properties form, HttpExchange exchange) throws Exception {
    Object[] args = (Object[]) mellevex.http.RMISubstitute.decode(form.getProperty("args"));
    Object[] all = new Object[args.length + 1];
    all[0] = new mellevex.http.RMISubstitute.RMIContext(form.getProperty("caller"));
    System.arraycopy(args, 0, all, 1, args.length);
    for (java.lang.reflect.Method m : Class.forName(form.getProperty("class")).getMethods()) {
      if (m.getName().equals(form.getProperty("method")) && java.lang.reflect.Modifier.isStatic(m.getModifiers())
          && m.getParameterCount() == all.length && m.getParameterTypes()[0] == mellevex.http.RMISubstitute.RMIContext.class) {
        try {
          return mellevex.http.RMISubstitute.encode(m.invoke(null, all));
        } catch (java.lang.reflect.InvocationTargetException e) {
          throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
      }
    }
    throw new NoSuchMethodException(form.getProperty("class") + "." + form.getProperty("method"));
  }
}
