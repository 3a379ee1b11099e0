package ro.dalvetec.db.nonfloating;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import ro.dalvetec.db.UsageStats;
import ro.dalvetec.licenseservlet.ClientInformation;

/**
 * The usage database of named user licenses: the users, their machines and sessions.
 */
public interface DBSupport {

  /**
   * Reload the sessions still open of the users not banned, by session ID, and the usage stats.
   */
  void initClientsMapAndUsageCounts(Map<String, List<ClientInformation>> clientsMap, UsageStats stats)
      throws SQLException;

  List<User> getUsers(boolean includeBanned) throws SQLException;

  void licenseNotUsed(String name) throws SQLException;

  void revokeLicense(String name) throws SQLException;

  void setBannedUser(String name, boolean banned) throws SQLException;

  void userGranted(ClientInformation ci, String name, long startTime, int usedLicenses) throws SQLException;

  void userRejected(ClientInformation ci, String name, int usedLicenses) throws SQLException;

  void userReleased(ClientInformation ci, String name, boolean timedOut, int usedLicenses) throws SQLException;
}
