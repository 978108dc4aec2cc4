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

  // issue 4: the archives page that RemoteLimitedResult asks
  static {
    PAGES.put(mellevex.imtables.RemoteLimitedResult.PAGE, Peer::archives);
  }

  /** Answers another device's archive query (form of RemoteLimitedResult) with ArchivesResult.writeFor. */
  static String archives(Properties form, HttpExchange exchange) throws Exception {
    mellevex.tables.TableParams params = new mellevex.tables.TableParams();
    params.setFields(java.util.Arrays.stream(form.getProperty("FIELDS", "").split(",")).filter(f -> !f.isEmpty()).toArray(String[]::new));
    String sort = form.getProperty("SORT", "");
    params.setDefaultSort(sort.isEmpty() ? null : sort.split(","));
    Properties filters = new Properties();
    for (String name : form.stringPropertyNames()) {
      if (name.startsWith("F_"))
        filters.setProperty(name.substring(2), form.getProperty(name));
    }
    params.setFilters(filters);
    mellevex.tables.TableDescriptor descriptor = new mellevex.tables.TableDescriptor();
    descriptor.setTableParams(params);
    descriptor.setFieldManager(new mellevex.imtables.ArchivesFieldManager(mellevex.imtables.ArchivesFieldManager.MODE.valueOf(
        form.getProperty("MODE", "QR_ARCHIVES")), mellevex.imtables.ArchivesFieldManager.ISSUER.LOCAL));
    java.io.StringWriter answer = new java.io.StringWriter();
    new mellevex.imtables.ArchivesResult(descriptor, form.getProperty("PEER")).writeFor(answer);
    return answer.toString();
  }
}
