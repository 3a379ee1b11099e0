package ro.dalvetec.licensemanager.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import ro.dalvetec.licensemanager.base.LicenseMalformedException;

/**
 * Reads the text of a license.
 */
public final class LicenseFixupUtil {

  private LicenseFixupUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Load the key=value lines of a license. The marker lines (START-LICENSE-KEY, END-LICENSE-KEY)
   * are loaded as keys too; {@link ro.dalvetec.licensemanager.base.LicenseInformation} drops them.
   *
   * @param licenseText The license text.
   * @return The license properties.
   * @throws LicenseMalformedException If the text cannot be loaded as properties.
   */
  public static Properties getLicenseProperties(String licenseText) throws LicenseMalformedException {
    Properties properties = new Properties();
    try {
      properties.load(new StringReader(licenseText));
    } catch (IOException | IllegalArgumentException e) {
      throw new LicenseMalformedException("Cannot read the license: " + e.getMessage());
    }
    return properties;
  }
}
