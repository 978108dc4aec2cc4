package mellevex;

import mellevex.imsession.*;
import mellevex.tables.*;
import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.extension.*;

/** Settings as system properties (cleared after each test), a new in-memory database, table helpers. */
public class TestEnv implements AfterEachCallback {
  public static final String SCHEMA = ";MODE=MySQL;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
  static final List<String> SET = new ArrayList<>();
  static int n;

  public static void setUp(Path d, String... kv) {
    set("DB_URL", "jdbc:h2:mem:t" + ++n + ";DB_CLOSE_DELAY=-1" + SCHEMA,
        "DOTCOM_CONF", d + "/dotcom.rec");
    for (String s : "LOGIN_TMP CONF DICOM_VAR DATA USERS_DATA".split(" "))
      set(s, d + "/" + s);
    set(kv);
  }

  public static void set(String... kv) {
    for (int i = 0; i < kv.length; i += 2) {
      System.setProperty(kv[i], kv[i + 1]);
      SET.add(kv[i]);
    }
  }

  public void afterEach(ExtensionContext c) {
    SET.forEach(System::clearProperty);
    SET.clear();
  }

  public static void sql(String... sql) throws Exception {
    for (String s : sql)
      IMEnv.getDB().createStatement().execute(s);
  }

  public static Path write(Path f, String text) throws IOException {
    Files.createDirectories(f.getParent());
    return Files.writeString(f, text);
  }

  /** The URL of an H2 file database that several processes open at once. */
  public static String fileDb(Path db) {
    return "jdbc:h2:file:" + db + ";AUTO_SERVER=TRUE" + SCHEMA;
  }

  /** Writes a settings file (IM_ENV): the database db, the table names and the settings kv; returns its path. */
  public static String settings(Path file, String db, String... kv) throws IOException {
    StringBuilder s = new StringBuilder("DB_URL=" + db + "\nDB_USER=sa\nDB_PASSWORD=\nTARGETTBL=Target\nSTUDYTBL=Dcstudy\nOBJECTTBL=Dcobject\n");
    for (int i = 0; i < kv.length; i += 2)
      s.append(kv[i]).append('=').append(kv[i + 1]).append('\n');
    return write(file, s.toString()).toString();
  }

  /** A loopback port that is free now. */
  public static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** Starts stubs/Peer.java (the peer stand-in) on the port with the settings file; returns once it listens. */
  public static Process startPeer(int port, String settings) throws IOException {
    Process peer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), "stubs/Peer.java", "" + port, settings)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
    return peer;
  }

  public static TableParams params(String sort, String... filters) {
    TableParams tp = new TableParams();
    tp.setDefaultFields(new String[] { "SYUI", "RSRC" });
    tp.setDefaultSort(sort.split(","));
    for (int i = 0; i < filters.length; i += 2)
      tp.getFilters().setProperty(filters[i], filters[i + 1]);
    return tp;
  }

  public static String rows(Result r, String... field) {
    String s = "";
    while (r.next())
      s += " " + (field.length > 0 ? r.getValue(field[0]) : r.getValue("SYUI") + "/" + r.getValue("RSRC"));
    r.close();
    return s.trim();
  }
}
