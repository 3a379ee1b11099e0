package ro.dalvetec.db;

import java.sql.SQLException;
import java.util.List;

/**
 * The usage database of the license server: settings, locked licenses and reports, whatever the
 * kind of license.
 */
public abstract class BaseDBSupport {

  /**
   * Delete the rows of every table.
   */
  public abstract void clearDB() throws SQLException;

  /**
   * @return The session IDs whose licenses are locked.
   */
  public abstract List<String> getLockedLicenses() throws SQLException;

  /**
   * @param sessionID The session ID.
   * @param locked    <code>true</code> to lock the session's license.
   */
  protected abstract void setLockedLicense(String sessionID, boolean locked) throws SQLException;

  /**
   * @return The time of the first event, or now when there is none.
   */
  protected abstract long getFirstEventDate() throws SQLException;

  /**
   * @param timeInterval The month.
   * @return For each hour of the day, the peak usage and the peak rejections over the month.
   */
  public abstract UsageData[][] getMonthlyHourPeakUsageGraph(TimeInterval timeInterval) throws SQLException;

  public abstract String getFromEmailAddress() throws SQLException;

  public abstract String getFromEmailName() throws SQLException;

  /**
   * @return The addresses to send to, split on commas and spaces.
   */
  public abstract String[] getToEmailAddresses() throws SQLException;

  public abstract String getToEmailAddressesString() throws SQLException;

  public abstract void setEmailFromAddress(String email) throws SQLException;

  public abstract void setEmailFromName(String emailName) throws SQLException;

  public abstract void setEmailToAddress(String email) throws SQLException;

  public abstract EmailHost getEmailHost() throws SQLException;

  public abstract void setEmailHostAndPort(EmailHost emailHost) throws SQLException;

  public abstract void allowLicenseLocking(boolean allowLicenseLocking) throws SQLException;

  public abstract boolean isLicenseLockingAllowed() throws SQLException;

  /**
   * @return The rejections in each part of the time interval.
   */
  public abstract UsageData[] getRejectionGraph(TimeInterval timeInterval, Granularity granularity)
      throws SQLException;

  /**
   * @return The peak usage in each part of the time interval.
   */
  public abstract UsageData[] getUsageGraph(TimeInterval timeInterval, Granularity granularity)
      throws SQLException;

  /**
   * @return The days of the month, each with its description and offset from today.
   */
  public abstract TimeIntervalDescription[] getAllDaysForMonth(TimeInterval theMonth);

  /**
   * @return The offsets from today of the days of the month.
   */
  public abstract int[] getDayOffsetsForMonth(TimeInterval month);

  /**
   * Shut the database down, releasing its file.
   */
  public abstract void shutdownDatabase();
}
