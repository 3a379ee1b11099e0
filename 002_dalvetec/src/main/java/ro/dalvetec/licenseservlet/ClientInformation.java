package ro.dalvetec.licenseservlet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A client session of the license server: the machine it comes from and its users.
 */
public class ClientInformation {

  private final String host;

  private final String hostName;

  private final String macAddress;

  private final String sessionID;

  private final boolean locked;

  /**
   * The users of the session, with the time each one started.
   */
  private final Map<String, Long> users = new LinkedHashMap<>();

  /**
   * @param host       The host IP.
   * @param hostName   The host name.
   * @param macAddress The MAC address.
   * @param sessionID  The session ID.
   * @param locked     <code>true</code> if the session's license is locked.
   */
  public ClientInformation(String host, String hostName, String macAddress, String sessionID, boolean locked) {
    this.host = host;
    this.hostName = hostName;
    this.macAddress = macAddress;
    this.sessionID = sessionID;
    this.locked = locked;
  }

  /**
   * @param name      The user name.
   * @param startTime When the user started, in milliseconds.
   */
  public void addUser(String name, long startTime) {
    users.put(name, startTime);
  }

  public String getHost() {
    return host;
  }

  public String getHostName() {
    return hostName;
  }

  public String getMacAddress() {
    return macAddress;
  }

  public String getSessionID() {
    return sessionID;
  }

  public boolean isLocked() {
    return locked;
  }

  /**
   * @return The users of the session, each with its start time.
   */
  public Map<String, Long> getUsers() {
    return users;
  }
}
