package ro.dalvetec.licensemanager.base;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Checks that license properties hold the keys that {@link LicenseInformation} reads.
 */
public final class BasicLicenseInformationValidator {

  /**
   * The keys that give the kind of a license. Without any of them the license is permanent and
   * needs a Maintenance value.
   */
  private static final List<String> KIND_KEYS = Arrays.asList(
      LicenseInformation.LI_DURATION_OLD,
      LicenseInformation.LI_IS_EVALUATION,
      LicenseInformation.LI_TRIAL,
      LicenseInformation.LI_SUBSCRIPTION,
      LicenseInformation.LI_NFR,
      LicenseInformation.LI_DEVELOPMENT);

  private BasicLicenseInformationValidator() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @param properties The license properties.
   * @throws LicenseMalformedException If a required key is missing or empty; the message names it.
   */
  public static void checkLicenseInformation(Properties properties) throws LicenseMalformedException {
    checkPresent(properties, LicenseInformation.LI_START_DATE);
    checkPresent(properties, LicenseInformation.LI_COMPONENT);
    checkPresent(properties, LicenseInformation.LI_VERSION);
    boolean hasKind = false;
    for (String kindKey : KIND_KEYS) {
      hasKind |= properties.getProperty(kindKey) != null;
    }
    if (!hasKind) {
      checkPresent(properties, LicenseInformation.LI_MAINTENANCE);
    }
  }

  private static void checkPresent(Properties properties, String key) throws LicenseMalformedException {
    String value = properties.getProperty(key);
    if (value == null || value.trim().isEmpty()) {
      throw new LicenseMalformedException("Missing license key: " + key);
    }
  }
}
