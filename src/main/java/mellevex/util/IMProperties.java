/*
 * Keeps a flat record file of KEY="VALUE" lines as a java.util.Properties: recRead merges the
 * file's records into the table and recWrite rewrites the whole file from the table in key order.
 * setValueInFile and removeValueFromFile change one key by reading the whole file, editing the
 * table and writing it all back.
 */
package mellevex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.TreeSet;

/**
 * Properties kept in a record file: one KEY="VALUE" a line.
 */
public class IMProperties extends java.util.Properties {
  private static final long serialVersionUID = 0;

  public IMProperties() {
  }

  /** Adds the records of the file; a missing file adds nothing. */
  public void recRead(String fileName) {
    // A missing file raises FileNotFoundException, an IOException, so it is caught below and adds
    // nothing; a read error partway keeps the records read before it.
    try (BufferedReader rd = new BufferedReader(new FileReader(fileName))) {
      for (String line = rd.readLine(); line != null; line = rd.readLine()) {
        int eq = line.indexOf('=');
        // Skips lines without '=', lines starting with '=' (empty key) and comments; "#A=1" has eq
        // 1 but is still skipped.
        if (eq <= 0 || line.startsWith("#"))
          continue;
        String value = line.substring(eq + 1).trim();
        // Quotes are stripped only when they wrap the whole trimmed value: NAME = "a b" gives key
        // NAME and value a b, while a lone " stays as it is.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
          value = value.substring(1, value.length() - 1);
        setProperty(line.substring(0, eq).trim(), value);
      }
    } catch (IOException e) {
      // no file: no records
    }
  }

  /** Writes all records to the file, sorted by key. */
  public void recWrite(String fileName) {
    File file = new File(fileName);
    if (file.getParentFile() != null)
      file.getParentFile().mkdirs();
    try (PrintWriter wr = new PrintWriter(new FileWriter(file))) {
      // The TreeSet gives a stable key order, so the same records always write the same file.
      for (String key : new TreeSet<String>(stringPropertyNames()))
        wr.println(key + "=\"" + getProperty(key) + "\"");
    } catch (IOException e) {
      // Write failures are only logged, so callers cannot tell whether the file changed.
      Helper.ERRORLOG("IMProperties.recWrite", fileName + ": " + e);
    }
  }

  public static void setValueInFile(String fileName, String key, String value) {
    // For a missing file this writes a new file holding only this key.
    IMProperties props = new IMProperties();
    props.recRead(fileName);
    props.setProperty(key, value);
    props.recWrite(fileName);
  }

  public static void removeValueFromFile(String fileName, String key) {
    IMProperties props = new IMProperties();
    props.recRead(fileName);
    // The file is rewritten even when the key was absent, and is created if it did not exist.
    props.remove(key);
    props.recWrite(fileName);
  }
}
