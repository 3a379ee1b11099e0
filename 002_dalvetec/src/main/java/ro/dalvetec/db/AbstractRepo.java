/*
 * AbstractRepo is an abstract repository over one database file. Most reads and writes, such as
 * locked licenses, email settings, license-locking flags and graph data, are handed to a DbUtil
 * built from that file path. The graph methods first use CalendarTimeUtil to turn a TimeInterval
 * and Granularity into start and end millisecond pairs, then pass them to that DbUtil. clearDB and
 * the two static helpers run SQL directly, either on their own connection or on one the caller
 * supplies.
 */
package ro.dalvetec.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Model for the DB used by the License server.
 */
public abstract class AbstractRepo extends BaseDBSupport {

  /**
   * Common table columns.
   */
  protected static final String ACTION = "action";
  protected static final String HOST_NAME = "hostName";
  protected static final String HOST_IP = "hostIP";
  protected static final String MAC_ADDRESS = "macAddress";
  protected static final String NAME = "name";
  protected static final String USER_ID = "userID";
  protected static final String LS_ID = "lsID";
  protected static final String EVENT_TIME = "eventTime";
  protected static final String END_TIME = "endTime";
  protected static final String START_TIME = "startTime";
  protected static final String USED_LICENSES = "usedLicenses";
  /**
   * USER_ID and SESSION_ID serve both as keys into the stmtParams map and as named parameters in
   * the licenseSessions query in getLicenseSessionID.
   */
  protected static final String SESSION_ID = "sessionID";
  /**
   * The full URL to the database.
   */
  protected final String dbURL;
  /**
   * Every delegating method goes through this instance, and dbURL is read from it, so clearDB's
   * own connections reach the same database.
   */
  protected final DbUtil util;

  /**
   * Constructor.
   *
   * @param dbFilePath Path to the database file.
   */
  protected AbstractRepo(String dbFilePath) throws SQLException {
    // util must be created before dbURL is read from it.
    util = new DbUtil(dbFilePath);
    dbURL = util.getDbURL();
  }

  /**
   * @return A list with all table names.
   */
  protected List<String> getAllTableNames() {
    // Each call builds a new modifiable ArrayList, so an override can call super and add its own
    // tables.
    return new ArrayList<String>(
            Arrays.asList(
                    "emails",
                    "emailHost",
                    "licenseLocking"
            ));
  }

  @Override
  public void clearDB() throws SQLException {
    // A fresh connection and statement are opened for each call and closed by try-with-resources,
    // even when a DELETE fails. A failure stops the loop, and with JDBC's default auto-commit the
    // tables emptied before it stay empty.
    try (Connection dbConn = DriverManager.getConnection(dbURL);
            Statement stmt = dbConn.createStatement()) {
      List<String> tables = getAllTableNames();
      for (String table : tables) {
        // A DELETE with no WHERE clause removes every row but keeps the table and its schema.
        stmt.executeUpdate("DELETE FROM " + table + ';');
      }
    }
  }

  @Override
  public List<String> getLockedLicenses() throws SQLException {
    return util.getLockedLicenses();
  }

  @Override
  protected void setLockedLicense(String sessionID, boolean locked) throws SQLException {
    util.setLockedLicense(sessionID, locked);
  }
  
  /**
   * Get time stamp for the first log.
   *
   * @return The time stamp of the first log.
   * @throws SQLException
   */
  @Override
  protected long getFirstEventDate() throws SQLException {
    return util.getFirstEventDate();
  }

  protected UsageData[] computeActionGraph(long[][] timeIntervals, String action,
          Granularity granularity) throws SQLException {
    return util.computeActionGraph(timeIntervals, action, granularity);
  }

  protected UsageData[] computeUsageGraph(long[][] timeIntervals, Granularity granularity) throws SQLException {
    return util.computeUsageGraph(timeIntervals, granularity);
  }

  @Override
  public UsageData[][] getMonthlyHourPeakUsageGraph(TimeInterval timeInterval)
          throws SQLException {
    return util.getMonthlyHourPeakUsageGraph(timeInterval);
  }

  @Override
  public String getFromEmailAddress() throws SQLException {
    return util.getEmailAddress(Kind.FROM);
  }

  @Override
  public String getFromEmailName() throws SQLException {
    return util.getEmailAddress(Kind.FROM_NAME);

  }

  @Override
  public String[] getToEmailAddresses() throws SQLException {
    return util.getToEmailAddresses();
  }

  @Override
  public String getToEmailAddressesString() throws SQLException {
    // Returns the TO setting as the single stored string, while getToEmailAddresses asks util for
    // an array.
    return util.getEmailAddress(Kind.TO);
  }

  @Override
  public void setEmailFromAddress(String email) throws SQLException {
    util.setEmailAddress(Kind.FROM, email);
  }

  @Override
  public void setEmailFromName(String emailName) throws SQLException {
    util.setEmailAddress(Kind.FROM_NAME, emailName);
  }

  @Override
  public void setEmailToAddress(String email) throws SQLException {
    util.setEmailAddress(Kind.TO, email);
  }

  @Override
  public EmailHost getEmailHost() throws SQLException {
    return util.getEmailHost();
  }

  @Override
  public void setEmailHostAndPort(EmailHost emailHost) throws SQLException {
    util.setEmailHostAndPort(emailHost);
  }

  @Override
  public void allowLicenseLocking(boolean allowLicenseLocking) throws SQLException {
    util.allowLicenseLocking(allowLicenseLocking);
  }

  @Override
  public boolean isLicenseLockingAllowed() throws SQLException {
    return util.isLicenseLockingAllowed();
  }

  /**
   * Compute the rejection graph for a time interval.
   *
   * @param timeInterval The time interval.
   * @param granularity Granularity of the graph.
   *
   * @return The points in the graph.
   *
   * @throws SQLException
   */
  @Override
  public UsageData[] getRejectionGraph(TimeInterval timeInterval, Granularity granularity)
          throws SQLException {
    // For a MONTH interval with DAY granularity, CalendarTimeUtil yields one pair per day, from
    // local midnight to the millisecond before the next one. The pairs are counted against the
    // LIC_REJECTED action, the same value getUsageStats counts.
    return computeActionGraph(CalendarTimeUtil.getTimeIntervals(timeInterval, granularity),
            "LIC_REJECTED", granularity);
  }

  @Override
  public UsageData[] getUsageGraph(TimeInterval timeInterval, Granularity granularity)
          throws SQLException {
    return computeUsageGraph(CalendarTimeUtil.getTimeIntervals(timeInterval, granularity), granularity);
  }

  @Override
  public TimeIntervalDescription[] getAllDaysForMonth(TimeInterval theMonth) {
    return CalendarTimeUtil.getAllDaysForMonth(theMonth);
  }

  @Override
  public int[] getDayOffsetsForMonth(TimeInterval month) {
    return CalendarTimeUtil.getDayOffsetsForMonth(month);
  }

  /**
   * Get or create a license session ID.
   *
   * @param dbConn The database connection.
   * @param newLSStmt Statement to update a record
   * @param stmtParams Parameters for the update statement
   *
   * @return The license session ID, or -1 if none was found.
   */
  protected static int getLicenseSessionID(Connection dbConn, String newLSStmt, Map<String, Object> stmtParams) throws SQLException {
    // The update or insert runs before the lookup, so a session it has just created can be found
    // by userID and sessionID.
    try (NamedParameterStatement updateStmt = new NamedParameterStatement(dbConn,
            newLSStmt)) {
      updateStmt.setParameters(stmtParams);
      updateStmt.executeUpdate();
    }

    int lsID = -1;
    try (NamedParameterStatement selectStmt = new NamedParameterStatement(dbConn,
            "SELECT lsID FROM licenseSessions WHERE userID = :userID AND sessionID = :sessionID;")) {

      // stmtParams must hold userID as an Integer and sessionID as a String, or these casts throw
      // ClassCastException.
      selectStmt.setInt(USER_ID, (Integer) stmtParams.get(AbstractRepo.USER_ID));
      selectStmt.setString(SESSION_ID, (String) stmtParams.get(AbstractRepo.SESSION_ID));

      try (ResultSet rs = selectStmt.executeQuery()) {
        // Only the first matching row is read, and lsID stays -1 when nothing matches.
        if (rs.next()) {
          lsID = rs.getInt("lsID");
        }
      }
    }
    return lsID;
  }

  /**
   * Compute base usage stats: Failed connections / Acquired connections / Mean
   * usage time.
   *
   * @return The usage stats.
   */
  protected static UsageStats getUsageStats(Statement stmt) throws SQLException {
    // All three queries share one Statement, and JDBC closes a statement's previous ResultSet when
    // it runs a new query. Each result is therefore read completely before the next query starts.
    int rejects = 0;
    try (ResultSet rejectRs = stmt.executeQuery("SELECT COUNT(action) AS rejects FROM logs WHERE action = 'LIC_REJECTED';")) {
      while (rejectRs.next()) {
        rejects = rejectRs.getInt("rejects");
      }
    }
    int acks = 0;
    try (ResultSet ackRs = stmt.executeQuery("SELECT COUNT(action) AS acks FROM logs WHERE action = 'LIC_GRANTED';");) {
      if (ackRs.next()) {
        acks = ackRs.getInt("acks");
      }
    }
    long participants = 0L;
    long holdTime = 0L;
    // Only sessions with a positive duration count. For example, sessions 100 to 400 and 500 to
    // 500 give 1 participant and a holdTime of 300. If no row matches, SUM is NULL and getLong
    // reads it as 0.
    try (ResultSet holdRs = stmt.executeQuery("SELECT COUNT(lsID) as participants, SUM(endTime - startTime) AS holdTime FROM licenseSessions WHERE endTime - startTime > 0;");) {
      if (holdRs.next()) {
        participants = holdRs.getLong("participants");
        holdTime = holdRs.getLong("holdTime");
      }
    }
    // No mean is computed here; the total hold time and the participant count are passed on
    // unchanged.
    return new UsageStats(rejects, acks, participants, holdTime);
  }
  
}
