/*
 * Tests the usage database repos against files in a temporary folder. FloatingRepo gets its clock
 * from the field now, and NamedUserRepo gets its license count through licenseChanged. Every repo
 * made is shut down after each test. logs() reads the logs table straight through JDBC on the
 * repo's dbURL, so stored events can be compared as text. The tests cover logging and reloading
 * sessions with stats, banning and revoking named users, the graph reports, month days across
 * daylight saving changes, and the settings together with clearDB.
 */
package ro.dalvetec.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.db.floating.FloatingRepo;
import ro.dalvetec.db.nonfloating.NamedUserRepo;
import ro.dalvetec.db.nonfloating.User;
import ro.dalvetec.licenseservlet.ClientInformation;
import ro.dalvetec.licenseservlet.LicenseInfo;

class UsageDatabaseTest {

  @TempDir
  Path folder;

  /** The clock of the floating repo. */
  private long now;

  /**
   * Every repo made is recorded here so that the AfterEach hook can shut its database down and
   * release the file.
   */
  private final List<AbstractRepo> repos = new ArrayList<>();

  @AfterEach
  void shutDown() {
    for (AbstractRepo repo : repos) {
      repo.shutdownDatabase();
    }
  }

  private FloatingRepo floatingRepo() throws SQLException {
    // The lambda reads the field at each call, so setting now between calls stamps the later
    // events. Within a test, each call opens the same floating database file.
    FloatingRepo repo = new FloatingRepo(folder.resolve("floating").toString(), () -> now);
    repos.add(repo);
    return repo;
  }

  private static ClientInformation client(String sessionID) {
    // The host name carries the session ID, so reloaded sessions can be told apart.
    return new ClientInformation("127.0.0.1", "host-" + sessionID, "00:11:22:33:44:55", sessionID, false);
  }

  /** The logs as "name action eventTime usedLicenses session". */
  private static List<String> logs(AbstractRepo repo) throws SQLException {
    List<String> logs = new ArrayList<>();
    // The query runs on its own JDBC connection. The LEFT JOIN keeps rejections, which have no
    // session and print as "null", and ordering by time then name keeps simultaneous events in a
    // stable order.
    try (Connection connection = DriverManager.getConnection(repo.dbURL);
        Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery("SELECT u.name, l.action, l.eventTime, l.usedLicenses, s.sessionID "
            + "FROM logs l JOIN users u ON u.userID = l.userID LEFT JOIN licenseSessions s ON s.lsID = l.lsID "
            + "ORDER BY l.eventTime, u.name")) {
      while (rs.next()) {
        logs.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getLong(3) + " " + rs.getInt(4) + " " + rs.getString(5));
      }
    }
    return logs;
  }

  @Test
  void floatingLicensesAreLoggedAndReloaded() throws Exception {
    FloatingRepo repo = floatingRepo();
    now = 1000;
    repo.userGranted(client("s1"), "ann", 1000, 1);
    repo.userGranted(client("s2"), "bob", 1000, 2);
    repo.userRejected(client("s3"), "carl", 2);
    now = 5000;
    repo.userReleased(client("s1"), "ann", false, 1);
    now = 7000;
    repo.userReleased(client("s2"), "bob", true, 0);
    repo.userGranted(client("s4"), "dan", 7000, 1);
    // Bob's release with timedOut true is logged as LIC_TIMEOUT, and carl's rejection has no
    // session.
    assertEquals(Arrays.asList("ann LIC_GRANTED 1000 1 s1", "bob LIC_GRANTED 1000 2 s2", "carl LIC_REJECTED 1000 2 null",
        "ann LIC_RELEASED 5000 1 s1", "bob LIC_TIMEOUT 7000 0 s2", "dan LIC_GRANTED 7000 1 s4"), logs(repo));

    Map<String, ClientInformation> sessions = new HashMap<>();
    UsageStats stats = new UsageStats(0, 0, 0, 0);
    // A second repo over the same file reloads what the first one stored. Only s4 is still open,
    // since s1 and s2 were released.
    floatingRepo().initSessionsMapAndUsageStats(sessions, stats);
    assertEquals(Arrays.asList("s4"), new ArrayList<>(sessions.keySet()));
    assertEquals("host-s4", sessions.get("s4").getHostName());
    assertEquals(7000L, sessions.get("s4").getUsers().get("dan"));
    // Carl's is the one rejection, and ann, bob and dan make 3 grants. Only ann and bob held a
    // license and released it: 4000 ms (1000 to 5000) and 6000 ms (1000 to 7000).
    assertEquals(1, stats.getRejects());
    assertEquals(3, stats.getAcks());
    assertEquals(2, stats.getParticipants());
    assertEquals(4000 + 6000, stats.getHoldTime());
  }

  private static List<String> names(List<User> users) {
    return users.stream().map(user -> user.getName() + (user.isBanned() ? " banned" : "")).collect(Collectors.toList());
  }

  @Test
  void namedUsers() throws Exception {
    NamedUserRepo repo = new NamedUserRepo(folder.resolve("named").toString());
    repos.add(repo);
    // The main license sets the count to 2 through licenseChanged.
    repo.licenseChanged(LicenseInfo.MAIN_LICENSE_KEY, new LicenseInfo("Number_of_Licenses=2\nSGN=x\nDate=01-15-2025\n"));
    repo.userGranted(client("s1"), "Ann", 1000, 1);
    repo.userGranted(client("s2"), "bob", 1000, 2);
    // Users are listed in lower case while the logs keep "Ann" as first granted. Names match
    // whatever their case: "BOB" bans bob, and a rejection for "ann" is logged under Ann.
    assertEquals(Arrays.asList("ann", "bob"), names(repo.getUsers(true)));

    repo.setBannedUser("BOB", true);
    assertEquals(Arrays.asList("ann"), names(repo.getUsers(false)));
    assertEquals(Arrays.asList("ann", "bob banned"), names(repo.getUsers(true)));
    // 2 licenses, 1 unbanned user: the unban goes ahead.
    repo.setBannedUser("bob", false);
    assertEquals(Arrays.asList("ann", "bob"), names(repo.getUsers(false)));
    repo.setBannedUser("bob", true);
    // Without a license the count is 0, and the unban below then does not take: bob stays banned.
    repo.licenseChanged(LicenseInfo.MAIN_LICENSE_KEY, null);
    repo.setBannedUser("bob", false);
    assertEquals(Arrays.asList("ann", "bob banned"), names(repo.getUsers(true)));

    Map<String, List<ClientInformation>> clients = new HashMap<>();
    UsageStats stats = new UsageStats(0, 0, 0, 0);
    // Bob is banned, so only Ann's session s1 is reloaded. acks counts both earlier grants, bob's
    // included.
    repo.initClientsMapAndUsageCounts(clients, stats);
    assertEquals(Arrays.asList("s1"), new ArrayList<>(clients.keySet()));
    assertTrue(clients.get("s1").get(0).getUsers().containsKey("Ann"));
    repo.userRejected(client("s9"), "ann", 2);
    assertTrue(logs(repo).stream().anyMatch(log -> log.matches("Ann LIC_REJECTED \\d+ 2 null")), logs(repo).toString());
    assertEquals(2, stats.getAcks());

    // Revoking ann removes her and her logged events. Of carl and dan, whose licenses are then
    // declared unused, only carl is removed along with his grant; dan and both his grants stay.
    repo.revokeLicense("ann");
    repo.userGranted(client("s3"), "carl", 1000, 1);
    repo.userGranted(client("s4"), "dan", 1000, 1);
    repo.userGranted(client("s5"), "dan", 2000, 2);
    repo.licenseNotUsed("carl");
    repo.licenseNotUsed("dan");
    assertEquals(Arrays.asList("bob banned", "dan"), names(repo.getUsers(true)));
    assertEquals(Arrays.asList("bob LIC_GRANTED 1000 2 s2", "dan LIC_GRANTED 1000 1 s4", "dan LIC_GRANTED 2000 2 s5"), logs(repo));
  }

  @Test
  void reports() throws Exception {
    FloatingRepo repo = floatingRepo();
    // With no events yet, the first event date is about now.
    assertTrue(Math.abs(repo.getFirstEventDate() - System.currentTimeMillis()) < 60000);
    // Real time is used so that the events fall in this month, today and this hour.
    now = System.currentTimeMillis();
    repo.userGranted(client("s1"), "ann", now, 3);
    repo.userRejected(client("s2"), "bob", 3);
    assertEquals(now, repo.getFirstEventDate());

    Calendar today = Calendar.getInstance();
    today.setTimeInMillis(now);
    int day = today.get(Calendar.DAY_OF_MONTH) - 1;
    int hour = today.get(Calendar.HOUR_OF_DAY);
    // The offset lives on the shared enum constant, which the daylight saving test changes, so it
    // is reset before use.
    TimeInterval.MONTH.setOffset(0);
    UsageData[] usageByDay = repo.getUsageGraph(TimeInterval.MONTH, Granularity.DAY);
    UsageData[] rejectionsByDay = repo.getRejectionGraph(TimeInterval.MONTH, Granularity.DAY);
    assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), usageByDay.length);
    // The usage peak is the 3 licenses in use at the grant, against one rejection.
    assertEquals(3, usageByDay[day].getData());
    assertEquals(1, rejectionsByDay[day].getData());
    assertEquals(0, rejectionsByDay[day == 0 ? 1 : 0].getData());
    String dayDescription = today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, java.util.Locale.ENGLISH)
        + " " + (day + 1);
    assertEquals(dayDescription, usageByDay[day].getDescription());

    TimeInterval.DAY.setOffset(0);
    UsageData[] usageByHour = repo.getUsageGraph(TimeInterval.DAY, Granularity.HOUR);
    UsageData[] rejectionsByHour = repo.getRejectionGraph(TimeInterval.DAY, Granularity.HOUR);
    assertEquals(24, usageByHour.length);
    assertEquals(3, usageByHour[hour].getData());
    assertEquals(String.format("%02d:00", hour), usageByHour[hour].getDescription());
    assertEquals(1, rejectionsByHour[hour].getData());

    // There is one row per hour of the day: the month's usage peak, then its rejection peak.
    UsageData[][] peaks = repo.getMonthlyHourPeakUsageGraph(TimeInterval.MONTH);
    assertEquals(24, peaks.length);
    assertEquals(3, peaks[hour][0].getData());
    assertEquals(1, peaks[hour][1].getData());
    assertEquals(0, peaks[(hour + 1) % 24][0].getData());

    TimeIntervalDescription[] days = repo.getAllDaysForMonth(TimeInterval.MONTH);
    assertEquals(usageByDay.length, days.length);
    assertEquals(0, days[day].getOffset());
    assertEquals(dayDescription, days[day].getDescription());
    // The month's first day lies -day from today: on the 10th, day is 9, giving -9.
    assertEquals(-day, repo.getDayOffsetsForMonth(TimeInterval.MONTH)[0]);
  }

  @Test
  void monthsWithADaylightSavingChangeKeepWholeLocalDays() {
    // Bucharest has daylight saving changes. It is made the default zone for the code under test,
    // and the old default is restored in finally for the other tests.
    TimeZone defaultZone = TimeZone.getDefault();
    ZoneId zone = ZoneId.of("Europe/Bucharest");
    TimeZone.setDefault(TimeZone.getTimeZone(zone));
    try {
      LocalDate today = LocalDate.now(zone);
      // A year each way holds both daylight saving changes.
      for (int offset = -12; offset <= 12; offset++) {
        TimeInterval.MONTH.setOffset(offset);
        LocalDate first = today.withDayOfMonth(1).plusMonths(offset);
        assertEquals(ChronoUnit.DAYS.between(today, first), CalendarTimeUtil.getDayOffsetsForMonth(TimeInterval.MONTH)[0], first.toString());
        // Each row holds a day's start and end in milliseconds.
        long[][] days = CalendarTimeUtil.getTimeIntervals(TimeInterval.MONTH, Granularity.DAY);
        assertEquals(first.lengthOfMonth(), days.length, first.toString());
        for (int i = 0; i < days.length; i++) {
          // Each day runs from local midnight to one millisecond before the next, so the 23- and
          // 25-hour days of the changes stay whole, with no gap or overlap.
          assertEquals(first.plusDays(i).atStartOfDay(zone).toInstant().toEpochMilli(), days[i][0], first.plusDays(i).toString());
          assertEquals(first.plusDays(i + 1).atStartOfDay(zone).toInstant().toEpochMilli() - 1, days[i][1]);
        }
      }
    } finally {
      TimeZone.setDefault(defaultZone);
    }
  }

  @Test
  void settings() throws Exception {
    FloatingRepo repo = floatingRepo();
    // A fresh database gives an empty from address and a disabled host.
    assertEquals("", repo.getFromEmailAddress());
    assertFalse(repo.getEmailHost().isEnabled());
    repo.setEmailFromAddress("server@example.com");
    repo.setEmailFromName("License Server");
    // Commas and spaces both separate the addresses.
    repo.setEmailToAddress("a@example.com, b@example.com c@example.com");
    repo.setEmailHostAndPort(new EmailHost("smtp.example.com", 587, true));
    repo.allowLicenseLocking(true);
    repo.userGranted(client("s1"), "ann", 1000, 1);
    repo.setLockedLicense("s1", true);

    assertEquals("server@example.com", repo.getFromEmailAddress());
    assertEquals("License Server", repo.getFromEmailName());
    assertEquals("a@example.com, b@example.com c@example.com", repo.getToEmailAddressesString());
    assertArrayEquals(new String[] {"a@example.com", "b@example.com", "c@example.com"}, repo.getToEmailAddresses());
    EmailHost host = repo.getEmailHost();
    assertEquals("smtp.example.com:587 true", host.getHost() + ":" + host.getPort() + " " + host.isEnabled());
    assertTrue(repo.isLicenseLockingAllowed());
    // The lock set on ann's session s1 comes back with the reloaded session.
    assertEquals(Arrays.asList("s1"), repo.getLockedLicenses());
    Map<String, ClientInformation> sessions = new HashMap<>();
    repo.initSessionsMapAndUsageStats(sessions, new UsageStats(0, 0, 0, 0));
    assertTrue(sessions.get("s1").isLocked());

    // clearDB resets the settings to their defaults and also empties the locks and the logs.
    repo.clearDB();
    assertEquals("", repo.getFromEmailAddress());
    assertEquals(0, repo.getToEmailAddresses().length);
    assertEquals("localhost", repo.getEmailHost().getHost());
    assertFalse(repo.isLicenseLockingAllowed());
    assertTrue(repo.getLockedLicenses().isEmpty());
    assertTrue(logs(repo).isEmpty());
  }
}
