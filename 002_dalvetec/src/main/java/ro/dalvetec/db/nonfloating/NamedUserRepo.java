package ro.dalvetec.db.nonfloating;

import java.sql.SQLException;

import ro.dalvetec.licenseservlet.LicenseChangedListener;
import ro.dalvetec.licenseservlet.LicenseInfo;

/**
 * The usage database of named user licenses, whose license count follows the main license of the
 * license store that it listens to.
 */
public class NamedUserRepo extends NonFloatingRepo implements LicenseChangedListener {

  private volatile int licenseCount;

  /**
   * @param dbFilePath Path to the database file.
   */
  public NamedUserRepo(String dbFilePath) throws SQLException {
    super(dbFilePath);
  }

  /**
   * @return The main license's number of licenses, 0 without one.
   */
  @Override
  protected int getLicenseCount() {
    return licenseCount;
  }

  @Override
  public void licenseChanged(String key, LicenseInfo newLicenseInfo) {
    if (LicenseInfo.MAIN_LICENSE_KEY.equals(key)) {
      licenseCount = newLicenseInfo == null ? 0 : newLicenseInfo.getRawNumberOfLicenses();
    }
  }
}
