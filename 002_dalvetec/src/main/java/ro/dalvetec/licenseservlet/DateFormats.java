package ro.dalvetec.licenseservlet;

import java.text.DateFormat;

import ro.dalvetec.licensemanager.base.LicenseInformation;

/**
 * Date formats, one per thread since a DateFormat is not safe to share.
 */
public final class DateFormats {

  /**
   * The format of a license's Date key, the one that {@link LicenseInformation} reads.
   */
  public static final ThreadLocal<DateFormat> COMPLICATED_DF = ThreadLocal.withInitial(LicenseInformation::getDateFormat);

  private DateFormats() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
