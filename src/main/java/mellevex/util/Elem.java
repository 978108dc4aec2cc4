package mellevex.util;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * An element of an HTML form.
 */
public interface Elem {
  /** Prints the element; onChangeCallback (may be null) is script run when its value changes. */
  void print(PrintWriter out, String onChangeCallback) throws IOException;
}
