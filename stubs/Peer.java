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
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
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

  /**
   * The query string's values and an url-encoded POST body's (a repeated name: its values a line
   * each); of a multipart/form-data body the plain values, and each file's content as a byte[].
   */
  static Properties readForm(HttpExchange exchange) throws IOException {
    Properties form = new Properties();
    parseQuery(exchange.getRequestURI().getRawQuery(), form);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    exchange.getRequestBody().transferTo(body);
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type == null || type.startsWith("application/x-www-form-urlencoded"))
      parseQuery(body.toString(StandardCharsets.UTF_8), form);
    else if (type.startsWith("multipart/form-data"))
      parseMultipart(body.toByteArray(), type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), form);
    return form;
  }

  static void parseQuery(String query, Properties form) {
    if (query == null || query.isEmpty())
      return;
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      name = URLDecoder.decode(name, StandardCharsets.UTF_8);
      value = URLDecoder.decode(value, StandardCharsets.UTF_8);
      String before = form.getProperty(name);
      form.setProperty(name, before == null ? value : before + "\n" + value);
    }
  }

  static void parseMultipart(byte[] body, String boundary, Properties form) {
    Pattern namePattern = Pattern.compile("\\bname=\"([^\"]*)\"");
    for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
      int head = part.indexOf("\r\n\r\n");
      Matcher name = namePattern.matcher(head < 0 ? "" : part.substring(0, head));
      if (!name.find())
        continue;
      byte[] content = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
      if (part.substring(0, head).contains("filename="))
        form.put(name.group(1), content);
      else
        form.setProperty(name.group(1), new String(content, StandardCharsets.UTF_8));
    }
  }

  // ------------------------------------------------------------------------------------------
  // The pages of the task scripts (cases, dotcom, qr) and of StudyAttributes and StudySynchronizer.

  static {
    PAGES.put("/cases/removeFiles.jsp", Peer::removeFiles);
    PAGES.put("/cases/changestudyprp.jsp", Peer::changeStudyPrp);
    PAGES.put("/dotcom/sync2parent.jsp", Peer::syncToParent);
    PAGES.put("/dotcom/proliferate.jsp", Peer::proliferate);
    PAGES.put("/qr/clearArchiveRef.jsp", Peer::clearArchiveRef);
    PAGES.put("/dotcom/setattributes.jsp", Peer::setAttributes);
    PAGES.put("/dotcom/syncstudy.jsp", Peer::syncStudy);
  }

  static File studyDir(String study) {
    return new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study));
  }

  /** Appends a job line to this device's task queue (setting TASK_QUEUE). */
  static void queue(String line) throws IOException {
    Path queue = Paths.get(IMEnvBase.getEnv("TASK_QUEUE"));
    if (queue.getParent() != null)
      Files.createDirectories(queue.getParent());
    Files.write(queue, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  /** Removes the files cFile (one a line) of the study cStudy. */
  static String removeFiles(Properties form, HttpExchange exchange) {
    File dir = studyDir(form.getProperty("cStudy"));
    if (!dir.isDirectory())
      return "#RESULT: FAILED no such study";
    for (String name : form.getProperty("cFile", "").split("\n")) {
      File file = new File(dir, name);
      if (name.contains("..") || file.exists() && !file.delete())
        return "#RESULT: FAILED " + name;
    }
    return "#RESULT: OK";
  }

  /**
   * Applies the operation oper to the study: nuke removes the study, passownership gives up its
   * ownership; completed=true marks the study completed. Answers true, nosuchstudy or false.
   */
  static String changeStudyPrp(Properties form, HttpExchange exchange) throws Exception {
    String study = form.getProperty("study");
    String oper = form.getProperty("oper");
    File dir = studyDir(study);
    if (!dir.isDirectory())
      return "nosuchstudy";
    if ("nuke".equals(oper)) {
      try (var paths = Files.walk(dir.toPath())) {
        paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
      }
      return "true";
    }
    if (!"passownership".equals(oper))
      return "false";
    StoreState state = new StoreState(study);
    state.load();
    state.setMode(StoreState.MODE_SELFLOCK);
    state.modify(new Vector<String>(List.of("--owner", "no")));
    if ("true".equals(form.getProperty("completed")))
      IMProperties.setValueInFile(dir + "/storestate.rec", "Completed", "yes");
    return "true";
  }

  /** Queues the sync of the study cStudy to this device's parent in its own task queue. */
  static String syncToParent(Properties form, HttpExchange exchange) throws Exception {
    String study = form.getProperty("cStudy");
    if (study == null || !studyDir(study).isDirectory())
      return "FAILED no such study";
    queue("dotcom.StudySynchronizerTask -s " + study + " -f");
    return "OK";
  }

  /**
   * Stores the uploaded file cFile as cName under HOME with the date cDate (NEWER: its copy here
   * is newer and stays; no file sent: the copy here is removed), then runs the script cScript
   * (under HOME) with the lines of cParams as its arguments.
   */
  static String proliferate(Properties form, HttpExchange exchange) throws Exception {
    String home = IMEnvBase.getEnv("HOME");
    String name = form.getProperty("cName");
    if (name == null || name.contains(".."))
      return "FAILED bad name " + name;
    File file = new File(home, name);
    byte[] content = (byte[]) form.get("cFile");
    String answer = "OK";
    if (content == null) {
      file.delete();
    } else {
      long date = new SimpleDateFormat("yyyyMMddHHmmss").parse(form.getProperty("cDate")).getTime();
      if (file.lastModified() / 1000 > date / 1000) {
        answer = "NEWER";
      } else {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        file.setLastModified(date);
      }
    }
    String script = form.getProperty("cScript");
    if (script != null) {
      List<String> command = new ArrayList<String>(List.of(new File(home, script).getAbsolutePath()));
      if (form.getProperty("cParams") != null)
        command.addAll(Arrays.asList(form.getProperty("cParams").split("\n")));
      int code = new ProcessBuilder(command).directory(new File(home)).inheritIO().start().waitFor();
      if (code != 0)
        return "FAILED script " + script + " exit code " + code;
    }
    return answer;
  }

  /** Removes the study's reference held by cReference. */
  static String clearArchiveRef(Properties form, HttpExchange exchange) {
    ReferenceCounter.removeReference("STUDYDIR", form.getProperty("cStudy"), form.getProperty("cReference"));
    return "#RESULT: OK";
  }

  /**
   * Stores the attributes a.&lt;KEY&gt; of the study cStudy (its studyattr.rec); cOwner: that
   * device owns the study; cPropagate=true: queues them on to this device's parent.
   */
  static String setAttributes(Properties form, HttpExchange exchange) throws Exception {
    String study = form.getProperty("cStudy");
    File dir = studyDir(study);
    IMProperties attrs = new IMProperties();
    for (String key : form.stringPropertyNames()) {
      if (key.startsWith("a."))
        attrs.setProperty(key.substring(2), form.getProperty(key));
    }
    attrs.recWrite(new File(dir, "studyattr.rec").getPath());
    String owner = form.getProperty("cOwner");
    if (owner != null) {
      IMProperties.setValueInFile(dir + "/storestate.rec", "StudyOwner", "no");
      IMProperties.setValueInFile(dir + "/storestate.rec", "OwnerDevice", owner);
    }
    String parent = DotcomConfig.getConfig() == null ? null : DotcomConfig.selfParent();
    if ("true".equals(form.getProperty("cPropagate")) && parent != null)
      queue("cases.SetStudyAttribute -s " + study + " -H " + parent);
    return "#RESULT: OK";
  }

  /**
   * Stores the worklist row (f.&lt;COLID&gt; values) of the study cStudy: cReplace=true replaces
   * the row, else only the fields sent change; cNumSources goes to the study's state.
   */
  static String syncStudy(Properties form, HttpExchange exchange) throws Exception {
    String study = form.getProperty("cStudy");
    String table = IMEnvBase.getEnv("STUDYTBL");
    Map<String, String> values = new LinkedHashMap<String, String>();
    values.put("STYIUID", study);
    for (Map.Entry<String, String> field : mellevex.imtables.IMBaseFieldManager.DEFAULTFIELDMANAGER.getDBFields().entrySet()) {
      if (form.getProperty("f." + field.getKey()) != null)
        values.put(field.getValue(), form.getProperty("f." + field.getKey()));
    }
    if ("true".equals(form.getProperty("cReplace"))) {
      try (PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + table + " where STYIUID=?")) {
        ps.setString(1, study);
        ps.executeUpdate();
      }
    }
    String marks = "?" + ", ?".repeat(values.size() - 1);
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("merge into " + table + " ("
        + String.join(", ", values.keySet()) + ") key (STYIUID) values (" + marks + ")")) {
      int i = 0;
      for (String value : values.values())
        ps.setString(++i, value);
      ps.executeUpdate();
    }
    if (form.getProperty("cNumSources") != null)
      IMProperties.setValueInFile(studyDir(study) + "/storestate.rec", "NumSources", form.getProperty("cNumSources"));
    return "#RESULT: OK";
  }

  // The RMI page of mellevex.http.RMISubstitute.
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

  // The archives page that RemoteLimitedResult asks.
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
