package mellevex.jsputil;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Whether a client is in a device's local network. A device's &lt;ID&gt;_localIPs.cfg lists the
 * local ranges, one a line: an address, ADDRESS/BITS, or FIRST-LAST; lines starting with # are
 * comments.
 */
public class LocalIp {
  /** Whether the address ip is inside one of the ranges of config (the file's text; null: none). */
  public static boolean isLocalCore(String ip, String config) {
    byte[] client = toBytes(ip);
    if (client == null || config == null)
      return false;
    for (String line : config.split("\n")) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#"))
        continue;
      String[] parts = line.split("\\s*[-/]\\s*", 2);
      byte[] first = toBytes(parts[0]);
      if (first == null || first.length != client.length)
        continue;
      BigInteger low = new BigInteger(1, first);
      BigInteger high = low;
      if (parts.length > 1 && line.contains("/")) {
        if (!parts[1].matches("\\d+"))
          continue;
        BigInteger host = BigInteger.ONE.shiftLeft(Math.max(0, first.length * 8 - Integer.parseInt(parts[1])))
            .subtract(BigInteger.ONE);
        low = low.andNot(host);
        high = low.or(host);
      } else if (parts.length > 1) {
        byte[] last = toBytes(parts[1]);
        if (last == null || last.length != client.length)
          continue;
        high = new BigInteger(1, last);
      }
      BigInteger address = new BigInteger(1, client);
      if (address.compareTo(low) >= 0 && address.compareTo(high) <= 0)
        return true;
    }
    return false;
  }

  /** A numeric address's bytes (4 or 16), null for anything else; no name is looked up. */
  private static byte[] toBytes(String ip) {
    if (ip == null || !ip.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*"))
      return null;
    try {
      return InetAddress.getByName(ip).getAddress();
    } catch (UnknownHostException e) {
      return null;
    }
  }
}
