/*
 * Static helpers shared across the program: log lines on standard error, HTML, SQL and URL
 * encoding, rebuilding query strings, reading and writing UTF-8 text files, and running shell
 * commands. All logging goes through log, and DEBUG writes only when the DEBUG setting is "true".
 * The one piece of shared state is the atomic counter behind getCounter.
 */
package mellevex.util;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;

/**
 * Common helpers: logging, encoding, text files and commands.
 */
public class Helper {
  private static final AtomicInteger m_counter = new AtomicInteger();

  // ---------------------------------------------------------------- logging

  /** One log line to standard error: time, level, source and message. */
  static void log(String level, String source, String msg) {
    // A new SimpleDateFormat is made on each call because that class is not thread-safe and log is
    // called from many threads.
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    System.err.println(time + " " + level + " [" + source + "] " + msg);
  }

  public static void ERRORLOG(String msg) {
    log("ERROR", "-", msg);
  }

  public static void ERRORLOG(String source, String msg) {
    log("ERROR", source, msg);
  }

  public static void INFOLOG(String msg) {
    log("INFO", "-", msg);
  }

  public static boolean isDebug() {
    // An unset DEBUG setting gives null, which equalsIgnoreCase treats as not equal, so debug
    // stays off.
    return "true".equalsIgnoreCase(IMEnvBase.getEnv("DEBUG"));
  }

  public static void DEBUG(String msg) {
    DEBUG("-", msg);
  }

  public static void DEBUG(String source, String msg) {
    if (isDebug())
      log("DEBUG", source, msg);
  }

  public static String throwable2String(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  public static String toString(Throwable t) {
    return throwable2String(t);
  }

  // ---------------------------------------------------------------- encoding

  public static String htmlEncode(String s) {
    return htmlEncode(s, false, false);
  }

  /**
   * Encodes text for HTML; nbsp also turns spaces into &amp;nbsp;, br turns newlines into &lt;BR&gt;.
   */
  public static String htmlEncode(String s, boolean nbsp, boolean br) {
    if (s == null)
      return "";
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        // A space becomes &nbsp; only when nbsp is set; other whitespace except newline and
        // carriage return passes through unchanged.
        case ' ': sb.append(nbsp ? "&nbsp;" : " "); break;
        case '\n': sb.append(br ? "<BR>" : "\n"); break;
        // With br set, the carriage return is dropped, so "\r\n" becomes a single <BR> rather than
        // a stray character plus <BR>.
        case '\r': if (!br) sb.append(c); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String htmlDecode(String s) {
    if (s == null)
      return null;
    // &amp; is replaced last, so "&amp;lt;" decodes to the text "&lt;" rather than going on to
    // "<".
    return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
        .replace("&nbsp;", " ").replace("&amp;", "&");
  }

  /** Escapes backslashes and single quotes for a quoted SQL (or script) string. */
  public static String sqlEncode(String s) {
    if (s == null)
      return "";
    // Backslashes are doubled before quotes are escaped; the other order would double the
    // backslash just added, so "it's" must become "it\'s" and not "it\\'s".
    return s.replace("\\", "\\\\").replace("'", "\\'");
  }

  public static String URLEncode(String s) {
    // This is form encoding, so a space becomes "+" and other non-alphanumerics except ".-*_"
    // become %XX of their UTF-8 bytes.
    return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  public static boolean equals(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  public static String replaceCaseInsensitively(String s, String what, String with) {
    // Both strings are quoted, so "a.b" only matches that literal text and a "$1" in with is
    // inserted as written.
    return Pattern.compile(Pattern.quote(what), Pattern.CASE_INSENSITIVE).matcher(s)
        .replaceAll(Matcher.quoteReplacement(with));
  }

  public static String props2String(Properties props) {
    StringBuilder sb = new StringBuilder();
    // Keys are sorted, so equal properties always give the same text; defaults of props are
    // included.
    for (String key : new TreeSet<String>(props.stringPropertyNames()))
      sb.append(key).append('=').append(props.getProperty(key)).append('\n');
    return sb.toString();
  }

  /** The request's parameters as a query string, leaving out the names in except. */
  public static String passParamsExcept(HttpServletRequest request, Set<String> except) {
    StringBuilder sb = new StringBuilder();
    for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {
      String name = e.nextElement();
      if (except.contains(name))
        continue;
      // Each value of a repeated parameter becomes its own name=value pair, e.g. a=1&a=2.
      for (String value : request.getParameterValues(name)) {
        if (sb.length() > 0)
          sb.append('&');
        sb.append(URLEncode(name)).append('=').append(URLEncode(value));
      }
    }
    return sb.toString();
  }

  public static String passParamsExcept(IMRequest request, Set<String> except) {
    return passParamsExcept(request.request, except);
  }

  // ---------------------------------------------------------------- misc

  /** A number that is new on each call in this process. */
  public static int getCounter() {
    // The first call returns 1, and the atomic increment keeps concurrent callers from getting the
    // same number.
    return m_counter.incrementAndGet();
  }

  public static String longToDateTime(long time) {
    return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
  }

  /** The file's text, or null when it cannot be read. */
  public static String readTextFile(String fileName) {
    try {
      return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return null;
    }
  }

  public static void writeTextFile(String fileName, String text) {
    try {
      // The file is created or overwritten; a failure is logged, not thrown.
      Files.write(new File(fileName).toPath(), text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      ERRORLOG("Helper.writeTextFile", fileName + ": " + e);
    }
  }

  /** Runs the arguments, joined by spaces, as one /bin/sh -c command line; its output is dropped. */
  public static RunCommandResult runCommandEx(String[] args, Object input) {
    // The shell splits the joined line again, so an argument holding spaces becomes several words
    // unless it carries its own quotes.
    String line = String.join(" ", args);
    try {
      Process p = new ProcessBuilder("/bin/sh", "-c", line).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      // Closing stdin at once makes a command that reads input see end of input instead of
      // waiting.
      p.getOutputStream().close();
      // Standard error is read to its end before waitFor, so a command writing a lot of errors
      // cannot block on a full pipe.
      String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
      return new RunCommandResult(p.waitFor(), err);
    } catch (IOException | InterruptedException e) {
      // A start or wait failure reports exit code -1, with the exception text in place of the
      // error output.
      return new RunCommandResult(-1, e.toString());
    }
  }
}
