package ro.dalvetec.db.floating;

import java.sql.SQLException;
import java.util.Map;

import ro.dalvetec.db.UsageStats;
import ro.dalvetec.licenseservlet.ClientInformation;

/**
 * The usage database of floating licenses: who holds a license, per user, host and session.
 */
public interface DBSupport {

  /**
   * Reload the sessions still open, by session ID, and the usage stats.
   */
  void initSessionsMapAndUsageStats(Map<String, ClientInformation> sessionsMap, UsageStats stats) throws SQLException;

  void userGranted(ClientInformation ci, String name, long startTime, int usedLicenses) throws SQLException;

  void userRejected(ClientInformation ci, String name, int usedLicenses) throws SQLException;

  void userReleased(ClientInformation ci, String name, boolean timedOut, int usedLicenses) throws SQLException;
}
