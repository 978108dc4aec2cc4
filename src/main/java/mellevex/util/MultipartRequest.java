/*
 * Builds a multipart/form-data body in memory: addParam queues name, value and type in order,
 * getContentType gives the header naming the boundary, and getBody writes one part per queued
 * value followed by the closing delimiter. The boundary is fixed when the object is made, so the
 * header and the body must come from the same instance.
 */
package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The values of a multipart/form-data request: plain values (type 0) and files (type 1: the value
 * names the file whose content is sent).
 */
public class MultipartRequest {
  private final String m_boundary = "----mellevex" + System.currentTimeMillis() + Helper.getCounter();
  private final List<String[]> m_params = new ArrayList<String[]>();

  public MultipartRequest() {
  }

  public void addParam(String name, String value, int type) {
    // The type is kept as its decimal text; only "1" marks a file and any other number a plain
    // value.
    m_params.add(new String[] { name, value, String.valueOf(type) });
  }

  public String getContentType() {
    return "multipart/form-data; boundary=" + m_boundary;
  }

  /** The request's body. */
  public byte[] getBody() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (String[] param : m_params) {
      StringBuilder head = new StringBuilder("--").append(m_boundary).append("\r\n");
      head.append("Content-Disposition: form-data; name=\"").append(param[0]).append('"');
      boolean isFile = "1".equals(param[2]);
      if (isFile)
        head.append("; filename=\"").append(new File(param[1]).getName()).append('"')
            .append("\r\nContent-Type: application/octet-stream");
      head.append("\r\n\r\n");
      out.write(head.toString().getBytes(StandardCharsets.UTF_8));
      // File content is read whole when the body is built, not when added; a missing file makes
      // getBody throw an IOException.
      out.write(isFile ? Files.readAllBytes(new File(param[1]).toPath()) : param[1].getBytes(StandardCharsets.UTF_8));
      out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
    // With no values queued the body is just this closing delimiter.
    out.write(("--" + m_boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }
}
