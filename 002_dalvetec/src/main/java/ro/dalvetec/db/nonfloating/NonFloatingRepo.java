/*
 * Stores per-user data for non-floating licences in a JDBC database: the constructor creates the
 * users, machines, licenseSessions and logs tables, and each public method opens its own
 * connection from dbURL. Grants, rejections and releases each resolve a user ID and a machine ID,
 * then append a log row; grants and releases also reuse or create a session row. A session counts
 * as open while its endTime equals its startTime. initClientsMapAndUsageCounts rebuilds the
 * in-memory client map from the open sessions of unbanned users. Removing a user deletes logs,
 * then sessions, then the user row, as the foreign keys require.
 */
package ro.dalvetec.db.nonfloating;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.db.AbstractRepo;
import ro.dalvetec.db.NamedParameterStatement;
import ro.dalvetec.db.UsageStats;
import ro.dalvetec.licenseservlet.ClientInformation;

/**
 * <p>
 * Manage the non floating licenses: information about machines, users and
 * logs.
 */
public abstract class NonFloatingRepo extends AbstractRepo implements DBSupport {
  /** The log. */
  private static final Logger log = LoggerFactory.getLogger(NonFloatingRepo.class);

  /**
   * Column name of the ban flag in users, also used as the named parameter in setBannedUser.
   */
  private static final String BANNED = "banned";

  /**
   * Column name of the machine key shared by machines, licenseSessions and logs.
   */
  private static final String MACHINE_ID = "machineID";

  /**
   * Creates the four tables when absent, in dependency order: users and machines first, then
   * licenseSessions, then logs. Each FOREIGN KEY clause needs its referenced table to exist
   * already. Times are stored as BIGINT millisecond values.
   */
  public NonFloatingRepo(final String dbFilePath) throws SQLException {
    super(dbFilePath);
    try(final Connection dbConn = DriverManager.getConnection(dbURL);
            final Statement stmt = dbConn.createStatement()) {
      stmt.executeUpdate(
          "CREATE TABLE IF NOT EXISTS users (userID INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, "
              + "name            varchar     NOT NULL, " + "banned          boolean     NOT NULL, "
              + "UNIQUE(name));");
      // A machine row is unique per hostName, hostIP and macAddress triple, which lets
      // getMachineID find at most one row for a given triple.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS machines (" + MACHINE_ID
          + " INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, " + "hostName        varchar     NOT NULL, "
          + "hostIP          varchar     NOT NULL, " + "macAddress      varchar     NOT NULL, "
          + "UNIQUE(hostName, hostIP, macAddress))");
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS licenseSessions ( lsID INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, "
          + "userID          INTEGER NOT NULL, " + "sessionID       varchar NOT NULL, "
          + MACHINE_ID + "       INTEGER NOT NULL, " + "startTime       BIGINT NOT NULL, " + "endTime         BIGINT NOT NULL, "
          + "locked          boolean, " + "UNIQUE(userID, machineID, sessionID), "
          + "FOREIGN KEY (userID) REFERENCES users(userID), "
          + "FOREIGN KEY (machineID) REFERENCES machines(" + MACHINE_ID + "))");
      // In logs, lsID and machineID may be NULL, which lets a rejection be logged without a
      // session. The check constraint on action accepts only the four LIC_ values, so an insert
      // with any other action fails.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS logs (userID       INTEGER NOT NULL, " + "lsID         INTEGER, "
          + MACHINE_ID + "    INTEGER, "
          + "action       varchar(12)  check(action = 'LIC_GRANTED' or action = 'LIC_REJECTED' or " +
          "action = 'LIC_RELEASED' or action = 'LIC_TIMEOUT'), " + "eventTime    BIGINT NOT NULL, "
          + "usedLicenses INTEGER NOT NULL, " + "FOREIGN KEY (userID) REFERENCES users(userID), "
          + "FOREIGN KEY (lsID) REFERENCES licenseSessions(lsID), "
          + "FOREIGN KEY (machineID) REFERENCES machines(" + MACHINE_ID + "))");
    }

  }
 
  /**
   * {@inheritDoc}
   */
  @Override
  protected List<String> getAllTableNames() {
    List<String> allTableNames = super.getAllTableNames();
    
    // Each referencing table is listed ahead of the tables it references: logs, then
    // licenseSessions, then users and machines.
    allTableNames.addAll(Arrays.asList("logs", "licenseSessions", "users", "machines"));
    return allTableNames;
  }
  
  /**
   * Get currently used licenses and add them to the clientsMap Map
   *
   * @throws SQLException if a database access error occurs
   */
  @Override
  public synchronized void initClientsMapAndUsageCounts(final Map<String, List<ClientInformation>> clientsMap,
      final UsageStats stats) throws SQLException {
    try (final Connection dbConn = DriverManager.getConnection(dbURL); final Statement stmt = dbConn.createStatement()) {
      // Joins each session to its user and machine, leaving out sessions whose user is banned.
      try (ResultSet rs = stmt.executeQuery("SELECT * FROM users u, licenseSessions l, machines m "
              + "WHERE u." + BANNED + " = false AND u.userID = l.userID"
              + " AND m." + MACHINE_ID + " = l." + MACHINE_ID + ";")) {
        while (rs.next()) {

          String name = rs.getString("name");
          String hostName = rs.getString("hostName");
          String host = rs.getString("hostIP");
          String macAddress = rs.getString("macAddress");
          String sessionID = rs.getString("sessionID");
          boolean locked = rs.getBoolean("locked");
          long startTime = rs.getLong("startTime");
          long endTime = rs.getLong("endTime");
          
          // Sessions are inserted with startTime equal to endTime, and userReleased later moves
          // endTime, so equality marks a session still in use. Example: start 1000 and end 1000 is
          // restored; start 1000 and end 5000 is skipped.
          if (endTime == startTime) {
            // Clients are grouped by sessionID with one ClientInformation per open row, so two
            // users sharing a sessionID produce a list of two.
            List<ClientInformation> cis = clientsMap.computeIfAbsent(sessionID, sessionIDKey -> new ArrayList<>());
            ClientInformation ci = new ClientInformation(host, hostName, macAddress, sessionID, locked);
            ci.addUser(name, startTime);
            cis.add(ci);
            
            log.info("Name = {}", name);
            log.info("HostName = {}", hostName);
            log.info("Host = {}", host);
            log.info("MacAddress = {}", macAddress);
            log.info("SessionID = {}", sessionID);
            log.info("");
          }

        }
      }

      // Runs after the result set is closed and reuses the same statement to refresh the usage
      // counts.
      stats.update(getUsageStats(stmt));
    }


  }

  /**
   * Adds a session row for this user and sessionID only when none exists, with startTime and
   * endTime both set to now so the row reads as open. The NOT EXISTS test compares userID and
   * sessionID only, so no second row is added for the same pair even from another machine. The
   * statement and parameters go to the getLicenseSessionID overload, whose result is returned.
   */
  private static int getLicenseSessionID(final Connection dbConn, final int userID, final String sessionID, final int machineID)
      throws SQLException {
    Map<String, Object> params = new HashMap<>();
    params.put("userID", userID);
    params.put("sessionID", sessionID);
    params.put(MACHINE_ID, machineID);
    final long time = System.currentTimeMillis();
    params.put("startTime", time);
    params.put("endTime", time);
    return getLicenseSessionID(dbConn, "INSERT INTO licenseSessions (userID, sessionID, machineID, startTime, endTime) "
        + "SELECT :userID, :sessionID, :machineID, :startTime, :endTime WHERE " + "NOT EXISTS (SELECT 1 "
        + "FROM licenseSessions WHERE  userID = :userID"
        + " AND sessionID = :sessionID);", params);
  }

  /**
   * Get the (distinct) list of users in the database.
   *
   * @return list of users
   */
  @Override
  public List<User> getUsers(final boolean includeBanned) throws SQLException {
    final List<User> users = new ArrayList<>();
    try (Connection dbConn = DriverManager.getConnection(dbURL); Statement stmt = dbConn.createStatement()) {
      // Banned users are left out unless includeBanned is true. Rows come back sorted by their
      // stored name.
      try (ResultSet rs = stmt.executeQuery(includeBanned ? "SELECT * FROM users ORDER BY users.name ASC;"
              : "SELECT * FROM users WHERE users.banned = false ORDER BY users.name ASC;")) {
        while (rs.next()) {
          // Names are returned lowercased whatever their stored spelling.
          final String lowerCaseUsername = rs.getString("name").toLowerCase();
          users.add(new User(lowerCaseUsername, rs.getBoolean(BANNED)));
        }
      }
    }
    return users;
  }

  /**
   * Looks up a user by name, ignoring letter case. Returns -1 when no row matches or when the user
   * is banned, and callers treat -1 as the signal to skip all further work.
   */
  private static int getUserID(Connection dbConn, String name) throws SQLException {
    int id = -1;
    String query = "SELECT userID FROM users WHERE lower(name) = lower(:name) AND banned = false;";
    try (NamedParameterStatement selectStmt = new NamedParameterStatement(dbConn, query)) {
      selectStmt.setString("name", name);
      try (ResultSet rs = selectStmt.executeQuery()) {
        if (rs.next()) {
          id = rs.getInt("userID");
        }
      }
    }
    return id;
  }
  

  
  /**
   * The license of the given user was not used in this login session. If the given user has
   * no valid license sessions, remove the user from the database.
   */
  @Override
  public void licenseNotUsed(String name) throws SQLException {
    try (Connection dbConn = DriverManager.getConnection(dbURL)) {
      int userID = getUserID(dbConn, name);

      log.info("{} - {}", name, userID);

      if (userID != -1) {
        int sessionCount = getUserSessionCount(dbConn, userID);

        // A count of 0 or 1 means the user has no session besides this unused one, so all of the
        // user's rows are removed. With 2 or more sessions nothing changes.
        if (sessionCount <= 1) {
          removeAllUserData(name, dbConn, userID);

        }
      } 
    }
  }

  /**
   * Remove the licence belonging to the user with the given name from the database.
   */
  @Override
  public void revokeLicense(String name) throws SQLException {
    try (Connection dbConn = DriverManager.getConnection(dbURL)) {
      int userID = getUserID(dbConn, name);

      log.info("{} - {}", name, userID);

      if (userID != -1) {
        removeAllUserData(name, dbConn, userID);
      }
    }
  }

  /**
   * Logs reference sessions and users, and sessions reference users, so deleting in any other
   * order would break a foreign key. Machine rows are kept even when no longer referenced.
   */
  private static void removeAllUserData(String name, Connection dbConn, int userID) throws SQLException {
    log.info("Removing user: {} with id {}", name, userID);
    deleteUserLogs(dbConn, userID);
    deleteUserLicenseSessions(dbConn, userID);
    deleteUser(dbConn, userID);
  }

  /**
   * Counts every licenseSessions row for the user, open or closed. Returns 0 when there are none.
   */
  private static int getUserSessionCount(final Connection dbConn, final int userID) throws SQLException {
    int sessions = 0;
    String query = "SELECT COUNT(*) as sessions FROM licenseSessions WHERE userID = :userID;";
    try (NamedParameterStatement selectStmt = new NamedParameterStatement(dbConn, query)) {
      selectStmt.setInt("userID", userID);
      try (ResultSet rs = selectStmt.executeQuery()) {
        if (rs.next()) {
          sessions = rs.getInt("sessions");
        }
      }
    }
    return sessions;
  }

  private static void deleteUserLogs(final Connection dbConn, final int userID) throws SQLException {

    try (NamedParameterStatement deleteLogs = new NamedParameterStatement(
        dbConn, "DELETE FROM logs WHERE userID = :userID;")) {
      deleteLogs.setInt("userID", userID);
      deleteLogs.executeUpdate();
      log.info("Deleted user's logs.");
    }
  }

  private static void deleteUserLicenseSessions(final Connection dbConn, final int userID) throws SQLException {
    try (NamedParameterStatement deleteSessions = new NamedParameterStatement(
        dbConn, "DELETE FROM licenseSessions WHERE userID = :userID;")) {
      deleteSessions.setInt("userID", userID);
      deleteSessions.executeUpdate();
      log.info("Deleted user's sessions.");
    }
  }

  private static void deleteUser(final Connection dbConn, final int userID) throws SQLException {

    try (NamedParameterStatement deleteUsers = new NamedParameterStatement(
        dbConn, "DELETE FROM users WHERE userID = :userID;")) {
      deleteUsers.setInt("userID", userID);
      deleteUsers.executeUpdate();
      log.info("Deleted user.");
    }
  }

  /**
   * Inserts the machine only when the exact triple is absent, then reads its ID back, so repeated
   * calls with the same triple return the same ID. Returns -1 if the select finds no row.
   */
  private static int getMachineID(Connection dbConn, String hostName, String hostIP, String macAddress)
      throws SQLException {
    int machineID = -1;
    try (
        NamedParameterStatement updateStmt = new NamedParameterStatement(dbConn,
            "INSERT INTO machines (hostName,hostIP,macAddress)" + "SELECT :hostName, :hostIP, :macAddress"
                + "  WHERE NOT EXISTS (SELECT 1 FROM machines WHERE  "
                + "hostName= :hostName AND hostIP = :hostIP"
                + " AND macAddress = :macAddress);")) {

      updateStmt.setString("hostName", hostName);
      updateStmt.setString("hostIP", hostIP);
      updateStmt.setString("macAddress", macAddress);
      updateStmt.executeUpdate();
    }

    // get machine

    try (NamedParameterStatement selectStmt = new NamedParameterStatement(dbConn,
        "SELECT " + MACHINE_ID + " FROM machines WHERE "
            + "hostName = :hostName AND hostIP = :hostIP AND "
            + "macAddress = :macAddress;")) {
      selectStmt.setString("hostName", hostName);
      selectStmt.setString("hostIP", hostIP);
      selectStmt.setString("macAddress", macAddress);
      try (ResultSet rs = selectStmt.executeQuery()) {
        if (rs.next()) {
          machineID = rs.getInt(MACHINE_ID);
        }
      }
    }
    return machineID;
  }

  /**
   * Number of licences available to users, supplied by the subclass. It limits how many users can
   * be unbanned.
   */
  protected abstract int getLicenseCount();

  /**
   * Change the user status to banned or unbanned.
   */
  @Override
  public void setBannedUser(String name, boolean banned) throws SQLException {
    // Banning always goes ahead; unbanning goes ahead only while the licence count exceeds the
    // number of unbanned users. Example: 5 licences and 4 unbanned users allows the unban, while 5
    // and 5 skips it without any error.
    if (banned || getLicenseCount() > getUsers(false).size()) {
      try (Connection dbConn = DriverManager.getConnection(dbURL)) {
        try (NamedParameterStatement updateStmt = new NamedParameterStatement(dbConn,
            "UPDATE users SET " + BANNED + " = :" + BANNED + " WHERE lower(name) = lower(:name);")) {
          updateStmt.setBoolean(BANNED, banned);
          updateStmt.setString("name", name);
          updateStmt.executeUpdate();
        }

      }
    }
  }

  /**
   * Add the user to the user list if necessary and create a LIC_GRANTED log.
   */
  @Override
  public void userGranted(ClientInformation ci, final String name, final long startTime, final int usedLicenses)
      throws SQLException {
    try (Connection dbConn = DriverManager.getConnection(dbURL)) {
      // Makes sure a user row exists first. If the user is banned, getUserID then returns -1, so
      // no machine, session or log row is written.
      addUserToDB(dbConn, name);

      // get user
      int id = getUserID(dbConn, name);

      if (id != -1) {
        int machineID = getMachineID(dbConn, ci.getHostName(), ci.getHost(), ci.getMacAddress());
        // Reuses the user's row for this sessionID or opens a new one.
        int lsID = getLicenseSessionID(dbConn, id, ci.getSessionID(), machineID);
        
        try (NamedParameterStatement stmt = new NamedParameterStatement(dbConn,
            "INSERT INTO logs (userID," + "lsID," + MACHINE_ID + ",action,eventTime,usedLicenses) "
                + "VALUES ( :userID, :lsID," + " :machineID, 'LIC_GRANTED'," + " :eventTime," + " :usedLicenses );")) {

          stmt.setInt("userID", id);
          stmt.setInt("lsID", lsID);
          stmt.setInt("machineID", machineID);
          // The event time is the caller's startTime, not the time stored in the session row.
          stmt.setLong("eventTime", startTime);
          stmt.setInt("usedLicenses", usedLicenses);
          stmt.executeUpdate();
        }
      }
    }
  }

  /**
   * Looks up the user ignoring case. If the stored spelling differs, it is rewritten to the given
   * one; for example, stored "Alice" and login "alice" leave "alice". Users not found are inserted
   * as unbanned.
   */
  private static void addUserToDB(Connection dbConn, String name) throws SQLException {
    // look for user in database
    boolean isUserPresent = false;
    final String findQuery = "SELECT name FROM users WHERE lower(name) = lower(" + ":name);";
    try (NamedParameterStatement selectStmt = new NamedParameterStatement(dbConn, findQuery)) {
      selectStmt.setString("name", name);

      try (ResultSet rs = selectStmt.executeQuery()) {
        if (rs.next()) {
          final String nameInDb = rs.getString("name");
          if (!name.equals(nameInDb)) {
            replaceStoredUsernameInDB(dbConn, name);
          }
          isUserPresent = true;
        }
      }
    }

    // if not present, add it to the list
    if (!isUserPresent) {
      String query = "INSERT INTO users (name," + BANNED + ") VALUES ( :name, false );";
      try (NamedParameterStatement insertStmt = new NamedParameterStatement(dbConn, query)) {
        insertStmt.setString("name", name);
        insertStmt.executeUpdate();
      }
    }
  }

  /**
   * The WHERE clause compares lowercase forms, so only the letter case of the matching stored name
   * changes.
   */
  private static void replaceStoredUsernameInDB(final Connection dbConn, final String name) throws SQLException {
    try (NamedParameterStatement updateStmt = new NamedParameterStatement(dbConn,
        "UPDATE users SET name = :name WHERE lower(name) = lower(:name);")) {
      updateStmt.setString("name", name);
      updateStmt.executeUpdate();
    }
  }

  /**
   * Create a LIC_REJECTED log.
   *
   * @param name
   *           - user name
   * @throws SQLException
   *            if a database access error occurs
   */
  @Override
  public void userRejected(ClientInformation ci, String name, final int usedLicenses) throws SQLException {
    try (Connection dbConn = DriverManager.getConnection(dbURL)) {
      int id = getUserID(dbConn, name);
      // Rejections are logged only for known, unbanned users. A rejection has no session: its lsID
      // is NULL, since the foreign key on lsID refuses -1.
      if (id != -1) {
        int machineID = getMachineID(dbConn, ci.getHostName(), ci.getHost(), ci.getMacAddress());
        try (NamedParameterStatement stmt = new NamedParameterStatement(dbConn,
            "INSERT INTO logs (userID,"
                + "lsID," + MACHINE_ID + "," + "action,eventTime," + "usedLicenses) VALUES (" + " :userID, NULL,"
                + " :machineID," + " 'LIC_REJECTED', :eventTime, :usedLicenses );")) {
          stmt.setInt("userID", id);
          stmt.setInt("machineID", machineID);
          // A rejection carries the current time, since the method takes no start time.
          stmt.setLong("eventTime", System.currentTimeMillis());
          stmt.setInt("usedLicenses", usedLicenses);
          stmt.executeUpdate();
        }
      }
    }
  }

  /**
   * A session ended; mark the session as released and create a LIC_RELEASED or a LIC_TIMEOUT log.
   */
  @Override
  public void userReleased(ClientInformation ci, String name, final boolean timedOut, final int usedLicenses)
      throws SQLException {
    try (Connection dbConn = DriverManager.getConnection(dbURL)) {
      int id = getUserID(dbConn, name);

      if (id != -1) {
        int machineID = getMachineID(dbConn, ci.getHostName(), ci.getHost(), ci.getMacAddress());
        // If the user has no row for this sessionID, one is created here and then closed by the
        // update below.
        int lsID = getLicenseSessionID(dbConn, id, ci.getSessionID(), machineID);
        
        // One timestamp serves both the log entry and the session's endTime, so the two agree.
        long time = System.currentTimeMillis();
        try (NamedParameterStatement stmt = new NamedParameterStatement(dbConn,
            "INSERT INTO logs (userID," + "lsID," + MACHINE_ID + ",action,eventTime,usedLicenses) "
                + "VALUES ( :userID, :lsID," + " :machineID, :action, :eventTime, :usedLicenses );")) {
          stmt.setInt("userID", id);
          stmt.setInt("lsID", lsID);
          stmt.setInt("machineID", machineID);
          stmt.setString("action", timedOut ? "LIC_TIMEOUT" : "LIC_RELEASED");
          stmt.setLong("eventTime", time);
          stmt.setInt("usedLicenses", usedLicenses);
          stmt.executeUpdate();
        }
        
        // Moving endTime away from startTime marks the session closed, so
        // initClientsMapAndUsageCounts no longer restores it.
        try (NamedParameterStatement stmt = new NamedParameterStatement(dbConn,
            "UPDATE licenseSessions SET endTime = :endTime WHERE lsID = :lsID;")) {
          stmt.setLong("endTime", time);
          stmt.setInt("lsID", lsID);
          stmt.executeUpdate();
        }
      }
    }
  }

  /**
   * Shutdown the database instance.
   */
  @Override
  public void shutdownDatabase() {
    // A shutdown failure is logged and not thrown to the caller.
    try {
      util.shutdownDB();
    } catch (SQLException e) {
      log.error("Failed to shutdown database", e);
    }
  }
}
