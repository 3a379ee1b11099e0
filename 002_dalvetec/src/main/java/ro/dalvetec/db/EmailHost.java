package ro.dalvetec.db;

/**
 * The mail server that the license server sends email through.
 */
public class EmailHost {

  private final String host;

  private final int port;

  private final boolean enabled;

  /**
   * The default: SMTP on this machine, not enabled.
   */
  public EmailHost() {
    this("localhost", 25, false);
  }

  public EmailHost(String host, int port, boolean enabled) {
    this.host = host;
    this.port = port;
    this.enabled = enabled;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
