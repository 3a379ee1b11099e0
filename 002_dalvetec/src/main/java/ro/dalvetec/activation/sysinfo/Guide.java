package ro.dalvetec.activation.sysinfo;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Hashes that identify this machine.
 */
public final class Guide {

  private Guide() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Hash this machine's network hardware addresses, sorted so that the order in which the system
   * lists them does not matter.
   *
   * @param key          The key mixed into the hash.
   * @param physicalOnly <code>true</code> to leave out the loopback and virtual interfaces.
   * @return The hash, in hex.
   * @throws NoSuchAlgorithmException If the digest is not available.
   * @throws SocketException          If the network interfaces cannot be listed.
   */
  public static String getMacHash(String key, boolean physicalOnly) throws NoSuchAlgorithmException, SocketException {
    List<String> addresses = new ArrayList<>();
    // Null when the machine has no network interface.
    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    for (NetworkInterface networkInterface : interfaces == null
        ? Collections.<NetworkInterface>emptyList() : Collections.list(interfaces)) {
      byte[] address = networkInterface.getHardwareAddress();
      if (address != null && address.length > 0
          && !(physicalOnly && (networkInterface.isLoopback() || networkInterface.isVirtual()))) {
        addresses.add(toHex(address));
      }
    }
    Collections.sort(addresses);
    return hash(String.join(",", addresses), key);
  }

  /**
   * @param text The text to hash, e.g. the server URL.
   * @param key  The key mixed into the hash.
   * @return The hash, in hex, or <code>null</code> when the text is <code>null</code>.
   * @throws NoSuchAlgorithmException If the digest is not available.
   */
  public static String hash(String text, String key) throws NoSuchAlgorithmException {
    if (text == null) {
      return null;
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    digest.update(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
    return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
  }

  private static String toHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
