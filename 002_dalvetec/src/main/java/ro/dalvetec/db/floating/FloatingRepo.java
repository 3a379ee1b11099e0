/*
 * Records floating-license activity in a database reached through dbURL, kept in three tables:
 * users, their license sessions and an event log. The constructor creates the tables if they are
 * absent. userGranted, userRejected and userReleased each open their own connection. Each inserts
 * the user row if it is missing, sets its hasLicense flag, finds or creates the session row where
 * one is needed, and appends a log row. initSessionsMapAndUsageStats rebuilds in-memory session
 * state from users whose session was never released, then refreshes the usage statistics.
 */
package ro.dalvetec.db.floating;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.db.AbstractRepo;
import ro.dalvetec.db.NamedParameterStatement;
import ro.dalvetec.db.SystemTimeProvider;
import ro.dalvetec.db.TimeProvider;
import ro.dalvetec.db.UsageStats;
import ro.dalvetec.licenseservlet.ClientInformation;

public class FloatingRepo extends AbstractRepo implements DBSupport {
  private static final Logger log = LoggerFactory.getLogger(FloatingRepo.class);

  /**
   * Source of the session start and end times and of the reject and release event times; granted
   * events log the caller's startTime instead.
   */
  private TimeProvider timeProvider;
  
  public FloatingRepo(String dbFilePath) throws SQLException {
    this(dbFilePath, new SystemTimeProvider());
  }

  public FloatingRepo(String dbFilePath, TimeProvider timeProvider) throws SQLException {
    super(dbFilePath);
    
    this.timeProvider = timeProvider;
    
    try (Connection dbConn = DriverManager.getConnection(dbURL)) {
      
      try (Statement stmt = dbConn.createStatement()) {
        // users is created first because licenseSessions and logs both reference users(userID) by
        // foreign key; the four-column UNIQUE constraint matches the lookup in getUserID.
        stmt.executeUpdate(
            "CREATE TABLE IF NOT EXISTS users ( " + 
            "userID INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, " +
            "name            varchar     NOT NULL, " + 
            "hostName        varchar     NOT NULL, " + 
            "hostIP          varchar     NOT NULL, " + 
            "macAddress      varchar     NOT NULL, " + 
            "hasLicense      boolean, " +
            "UNIQUE(name, hostName, hostIP, macAddress))");

        // UNIQUE(userID, sessionID) allows one row per user per session. endTime is written equal
        // to startTime on insert and overwritten on release, and initSessionsMapAndUsageStats
        // treats equal values as a session that is still open.
        stmt.executeUpdate(
            "CREATE TABLE IF NOT EXISTS licenseSessions ( " + 
            "lsID INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, " + 
            "userID          INTEGER NOT NULL, " + 
            "sessionID       varchar NOT NULL, " + 
            "startTime       BIGINT NOT NULL, " + 
            "endTime         BIGINT NOT NULL, " + 
            "locked          boolean, " + 
            "UNIQUE(userID, sessionID), " + 
            "FOREIGN KEY (userID) REFERENCES users(userID))");

        // lsID is nullable and has no foreign key, so rejections can log -1. The check constraint
        // allows only the four action names written by the methods below.
        stmt.executeUpdate(
            "CREATE TABLE IF NOT EXISTS logs ( " + 
            "userID       INTEGER NOT NULL, " + 
            "lsID         INTEGER, " + 
            "action       VARCHAR  check(action = 'LIC_GRANTED' or action = 'LIC_REJECTED' or action = 'LIC_RELEASED' or action = 'LIC_TIMEOUT'), " + 
            "eventTime    BIGINT NOT NULL, " + 
            "usedLicenses INTEGER NOT NULL, " +
            "FOREIGN KEY (userID) REFERENCES users(userID))");
      }
    }
  }
  
  @Override
  protected List<String> getAllTableNames() {
    List<String> allTableNames = super.getAllTableNames();
    // Appends this repository's three tables to whatever list the superclass returns.
    allTableNames.addAll(Arrays.asList("licenseSessions", "logs", "users"));
    
    return allTableNames;
  }

  @Override
  public synchronized void initSessionsMapAndUsageStats(Map<String, ClientInformation> sessionsMap, UsageStats stats) throws SQLException {
    try (Connection dbConn = DriverManager.getConnection(dbURL)) {
      try (Statement stmt = dbConn.createStatement()) {
        try (ResultSet rs = stmt.executeQuery(
            "SELECT * FROM users, licenseSessions " + 
            "WHERE users.hasLicense = true AND " + 
            "users.userID = licenseSessions.userID;")) {
          
          while (rs.next()) {
            String name = rs.getString("name");
            String hostName = rs.getString("hostName");
            String host = rs.getString("hostIP");
            String macAddress = rs.getString("macAddress");
            String sessionID = rs.getString("sessionID");
            boolean locked = rs.getBoolean("locked");
            long startTime = rs.getLong("startTime");
            long endTime = rs.getLong("endTime");
            // A session that was never released still has its end time equal to its start time.
            if (endTime == startTime) {
              // Rows that share a sessionID share one ClientInformation, whose host, MAC and
              // locked values come from the first such row. Entries already in the passed map are
              // reused, not replaced.
              ClientInformation ci = sessionsMap.computeIfAbsent(sessionID, sessionsIDKey -> {
                return new ClientInformation(host, hostName, macAddress, sessionID, locked);
              });
              ci.addUser(name, startTime);

              log.info("Name = {}", name);
              log.info("HostName = {}", hostName);
              log.info("Host = {}", host);
              log.info("MacAddress = {}", macAddress);
              log.info("SessionID = {}", sessionID);
              log.info("");
            }
          }
        }
        
        // Runs after the result set above is closed, reusing the same statement for the statistics
        // query.
        stats.update(getUsageStats(stmt));
      }
    }
  }
  
  /**
   * Inserts a session row only when none exists for this user and session, with both times set to
   * the same current time so the new session counts as open. The int result comes from the
   * inherited overload given this SQL and these parameters.
   */
  private int getLicenseSessionID(Connection dbConn, int userID, String sessionID) throws SQLException {
    Map<String, Object> params = new HashMap<>();
    params.put("userID", userID);
    params.put("sessionID", sessionID);
    long time = timeProvider.currentTimeMillis();
    params.put("startTime", time);
    params.put("endTime", time);
    return getLicenseSessionID(dbConn,
        "INSERT INTO licenseSessions (userID, sessionID, startTime, endTime) " + 
        "SELECT :userID, :sessionID, :startTime, :endTime " +
        "WHERE NOT EXISTS (SELECT 1 FROM licenseSessions WHERE " + 
        " userID = :userID AND sessionID = :sessionID);", params);
  }
  
  /**
   * Inserts the user if absent, then reads back its id, which is -1 if no row matches. The UPDATE
   * is needed because the insert's hasLicense value applies only to a newly created row; an
   * existing user's flag is changed here.
   */
  private static int getUserIDAndUpdateState(Connection dbConn, ClientInformation ci, String name, boolean active) throws SQLException {
    insertUser(dbConn, ci, name, active);
    int id = getUserID(dbConn, ci, name);
    if (id != -1) {
      String updateSql = "UPDATE users SET hasLicense = :hasLicense WHERE userID = :userID;";
      try (NamedParameterStatement updateStmt = new NamedParameterStatement(dbConn, updateSql)) {
        updateStmt.setBoolean("hasLicense", active);
        updateStmt.setInt("userID", id);
        updateStmt.executeUpdate();
      }
    }
    return id;
  }

  private static void insertUser(Connection dbConn, ClientInformation ci, String name, boolean active) throws SQLException {
    // WHERE NOT EXISTS makes repeated calls for the same name, host name, IP and MAC add no row,
    // so the UNIQUE constraint on those columns is not violated.
    String query = "INSERT INTO users (name, hostName, hostIP, macAddress, hasLicense) " + 
        "SELECT :name, :hostName, :hostIP, :macAddress, :hasLicense " + 
        "WHERE NOT EXISTS (SELECT 1 FROM users WHERE " + 
        " name = :name AND hostName = :hostName AND hostIP = :hostIP AND macAddress = :macAddress)";
    try (NamedParameterStatement insertStmt = new NamedParameterStatement(dbConn, query)) {
      insertStmt.setString("name", name);
      insertStmt.setString("hostName", ci.getHostName());
      insertStmt.setString("hostIP", ci.getHost());
      insertStmt.setString("macAddress", ci.getMacAddress());
      insertStmt.setBoolean("hasLicense", active);
      insertStmt.executeUpdate();
    }
  }

  private static int getUserID(Connection dbConn, ClientInformation ci, String name) throws SQLException {
    // Stays -1 when no user matches the four identifying columns.
    int id = -1;
    String query = "SELECT userID FROM users WHERE name = :name AND hostName = :hostName AND hostIP = :hostIP AND macAddress = :macAddress;";
    try (NamedParameterStatement selectStmt = new NamedParameterStatement(dbConn, query)) {
      selectStmt.setString("name", name);
      selectStmt.setString("hostName", ci.getHostName());
      selectStmt.setString("hostIP", ci.getHost());
      selectStmt.setString("macAddress", ci.getMacAddress());
      try (ResultSet rs = selectStmt.executeQuery()) {
        if (rs.next()) {
          id = rs.getInt("userID");
        }
      }
    }
    return id;
  }
  
  @Override
  public void userGranted(ClientInformation ci, String name, long startTime, int usedLicenses) throws SQLException {
    try (Connection dbConn = DriverManager.getConnection(dbURL)) {
      int id = getUserIDAndUpdateState(dbConn, ci, name, true);
      int lsID = getLicenseSessionID(dbConn, id, ci.getSessionID());
      
      if (id != -1) {
        try (NamedParameterStatement stmt = new NamedParameterStatement(dbConn, 
            "INSERT INTO logs (userID,lsID,action,eventTime,usedLicenses) " + 
                "VALUES ( :userID, :lsID, 'LIC_GRANTED', :eventTime, :usedLicenses );")) {
          stmt.setInt("userID", id);
          stmt.setInt("lsID", lsID);
          stmt.setLong("eventTime", startTime);
          stmt.setInt("usedLicenses", usedLicenses);
          stmt.executeUpdate();
        }
      }
    }
  }

  @Override
  public void userRejected(ClientInformation ci, String name, int usedLicenses) throws SQLException {
    try (Connection dbConn = DriverManager.getConnection(dbURL)) {
      int id = getUserIDAndUpdateState(dbConn, ci, name, false);
      
      if (id != -1) {
        try (NamedParameterStatement stmt = new NamedParameterStatement(dbConn, 
            "INSERT INTO logs (userID,lsID,action,eventTime,usedLicenses) " + 
                "VALUES ( :userID, -1, 'LIC_REJECTED', :eventTime, :usedLicenses );")) {
          stmt.setInt("userID", id);
          stmt.setLong("eventTime", timeProvider.currentTimeMillis());
          stmt.setInt("usedLicenses", usedLicenses);
          stmt.executeUpdate();
        }
      }
    }
  }

  @Override
  public void userReleased(ClientInformation ci, String name, boolean timedOut, int usedLicenses) throws SQLException {
    try (Connection dbConn = DriverManager.getConnection(dbURL)) {
      int id = getUserIDAndUpdateState(dbConn, ci, name, false);
      int lsID = getLicenseSessionID(dbConn, id, ci.getSessionID());

      if (id != -1) {
        // One timestamp serves as both the log's eventTime and the session's endTime, so the two
        // always match.
        long time = timeProvider.currentTimeMillis();
        try (NamedParameterStatement stmt = new NamedParameterStatement(dbConn, 
            "INSERT INTO logs (userID,lsID,action,eventTime,usedLicenses) " + 
              "VALUES ( :userID, :lsID, :action, :eventTime, :usedLicenses );")) {
          stmt.setInt("userID", id);
          stmt.setInt("lsID", lsID);
          // timedOut true logs LIC_TIMEOUT; false logs LIC_RELEASED. Both values pass the table's
          // check constraint.
          stmt.setString("action", (timedOut ? "LIC_TIMEOUT" : "LIC_RELEASED"));
          stmt.setLong("eventTime", time);
          stmt.setInt("usedLicenses", usedLicenses);
          stmt.executeUpdate();
        }
        
        // Setting endTime later than startTime marks the session as closed, so
        // initSessionsMapAndUsageStats no longer restores it.
        try (NamedParameterStatement stmt = new NamedParameterStatement(dbConn, 
            "UPDATE licenseSessions SET endTime = :endTime WHERE lsID = :lsID;")) {
          stmt.setLong("endTime", time);
          stmt.setInt("lsID", lsID);
          stmt.executeUpdate();
        }
      }
    }
  }

  @Override
  public void shutdownDatabase() {
    try {
      util.shutdownDB();
    } catch (SQLException e) {
      log.error("Failed to shutdown database", e);
    }
  }
}
