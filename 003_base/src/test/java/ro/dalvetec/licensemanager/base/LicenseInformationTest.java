/*
 * Exercises LicenseInformation on properties that LicenseFixupUtil loads from a license text
 * wrapped in START and END marker lines, with one or more kind lines inserted. The tests check the
 * parsed kind, duration, start and expire dates, the rejection of missing keys and bad numbers,
 * and a store-then-reparse round trip. They also cover the old-style version rules, the display
 * name and buy link, and how SignatureMatcher compares an activation with a server signature.
 */
package ro.dalvetec.licensemanager.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import ro.dalvetec.licensemanager.base.LicenseInformation.LicenseKind;
import ro.dalvetec.licensemanager.signature.ActivationSignature;
import ro.dalvetec.licensemanager.signature.ServerSignature;
import ro.dalvetec.licensemanager.signature.SignatureMatcher;
import ro.dalvetec.licensemanager.util.LicenseFixupUtil;

class LicenseInformationTest {

  private static final long DAY = 24L * 3600 * 1000;

  /** A license text with the given kind lines, as it comes from a file. */
  static Properties license(String... extraLines) throws LicenseMalformedException {
    // Every generated text shares the same base keys (2 licenses, date 01-15-2025, two
    // components). Extra lines come between them and the END marker, so a repeated key such as
    // Date replaces its base value on load.
    return LicenseFixupUtil.getLicenseProperties("----START-LICENSE-KEY----\n"
        + "Registration_Name=John Doe\nCompany=ACME\nCategory=Professional\nComponent=Editor, Author\n"
        + "Version=20\nNumber_of_Licenses=2\nDate=01-15-2025\nSGN=abc\n"
        + String.join("\n", extraLines) + "\n----END-LICENSE-KEY----\n");
  }

  /**
   * Each row gives a kind line, the expected kind, the expected duration and the expected expire
   * offset in days. The Maintenance row expects PERMANENT with duration 365 but an offset of 0, so
   * its expire date equals the start date.
   */
  @ParameterizedTest
  @CsvSource({
      "Duration=-, PERMANENT, 0, 0",
      "Duration=30, TRIAL, 30, 30",
      "EvaluationOnly=true, EVALUATION, 366, 366",
      "Trial=15, TRIAL, 15, 15",
      "Subscription=365, SUBSCRIPTION, 365, 365",
      "Not-For-Resale=soon, NOT_FOR_RESALE, 366, 366",
      "Development=90, DEVELOPMENT, 90, 90",
      "Maintenance=365, PERMANENT, 365, 0"})
  void parsesEachKindWithDurationAndExpireDate(String kindLine, LicenseKind kind, int duration, int expireDays)
      throws Exception {
    LicenseInformation info = new LicenseInformation(license(kindLine));
    assertEquals(kind, info.getLicenseKind());
    assertEquals(duration, info.getDuration());
    assertEquals(LicenseInformation.getDateFormat().parse("01-15-2025"), info.getStartDate());
    // For Trial=15 the expected expire time is the start time plus 15 * 86,400,000 ms.
    assertEquals(info.getStartDate().getTime() + expireDays * DAY, info.getExpireDate().getTime());
    assertEquals(Arrays.asList("Editor", "Author"), info.getComponents());
    assertEquals("20", info.getVersion());
    assertEquals(2, info.getNumberOfLicenses());
    // The markers and every base key must be consumed, so nothing is left over as an additional
    // property.
    assertTrue(info.getAdditionalProperties().isEmpty(), "markers and known keys are dropped");
  }

  @Test
  void personalCategoryNeedsOneLicense() throws Exception {
    // The company is expected to read as PERSONAL_USE_STRING for the Personal category, but only
    // while the license count is 1. A count of 2 is rejected.
    Properties personal = license("Trial=15");
    personal.setProperty("Category", "Personal");
    personal.setProperty("Number_of_Licenses", "1");
    assertEquals(LicenseInformation.PERSONAL_USE_STRING, new LicenseInformation(personal).getCompany());
    personal.setProperty("Number_of_Licenses", "2");
    assertThrows(LicenseMalformedException.class, () -> new LicenseInformation(personal));
  }

  @ParameterizedTest
  @CsvSource({
      "Version, Trial=15, Version",
      "Date, Trial=15, Date",
      "Component, Trial=15, Component",
      "Maintenance, Maintenance=365, Maintenance",
      "SGN, Trial=15;Number_of_Licenses=two, number of licenses",
      "SGN, Trial=many, trial duration",
      "SGN, Subscription=x, subscription",
      "SGN, Duration=x, duration",
      "SGN, Maintenance=x, maintenance",
      "SGN, Trial=15;Date=January 15, date"})
  void refusesMissingKeysAndUnparsableNumbers(String removedKey, String line, String messagePart) throws Exception {
    // Splitting on ";" lets one CSV cell carry several lines. For example,
    // "Trial=15;Number_of_Licenses=two" overrides the base count with an unparsable value.
    Properties properties = license(line.split(";"));
    properties.remove(removedKey);
    LicenseMalformedException e =
        assertThrows(LicenseMalformedException.class, () -> new LicenseInformation(properties));
    // Each row only needs its message fragment to appear, compared case-insensitively.
    assertTrue(e.getMessage().toLowerCase().contains(messagePart.toLowerCase()), e.getMessage());
  }

  @ParameterizedTest
  @CsvSource({"20, Subscription=365, Version, 20", "9, Duration=30, Duration, 30", "9, Duration=-, Duration, -"})
  void storesAndParsesBack(String version, String kindLine, String kindKey, String storedKindValue)
      throws Exception {
    Properties properties = license(kindLine);
    properties.setProperty("Version", version);
    LicenseInformation info = new LicenseInformation(properties);
    Properties stored = new Properties();
    info.store(stored);
    // The default value is the version, so the Version row compares the stored version with itself
    // plus the kind value.
    assertEquals(storedKindValue, stored.getProperty(kindKey, version));
    // Old style repeats the version once per component.
    assertEquals("9".equals(version) ? "9, 9" : "20", stored.getProperty("Version"));
    // Reparsing the stored properties must give an equal object and the same expire date.
    LicenseInformation back = new LicenseInformation(stored);
    assertEquals(info, back);
    assertEquals(info.getExpireDate(), back.getExpireDate());
  }

  @ParameterizedTest
  @CsvSource({
      "9, Editor, true",
      "10, Editor, false",
      "4, SVN-Client, true",
      "5, SVN-Client, false",
      "9, Diff-Tool, false",
      "9, Feedback, false",
      "9, Content-Fusion, false",
      "4, Content-Fusion;SVN-Client, true",
      "beta, Editor, false"})
  void oldStyleRules(String version, String components, boolean oldStyle) {
    // Components are split on ";" so that a row can test a set of components.
    assertEquals(oldStyle, LicenseInformation.isOldStyleLicense(version, Arrays.asList(components.split(";"))));
  }

  @Test
  void namesAndLinks() throws Exception {
    Properties properties = license("Subscription=365");
    properties.setProperty("Registration_Name", "John Doe - Redundancy");
    LicenseInformation info = new LicenseInformation(properties);
    assertNull(info.getActivation());
    // The activation is read back as the same string it was set from.
    info.setActivation(new ActivationSignature("2:aa:bb"));
    assertEquals("2:aa:bb", info.getActivation());
    assertEquals("John Doe", info.getNameForDisplay());
    assertTrue(info.isForRedundancy());
    // The license declares Subscription=365, yet the expected link carries Subscription=366. A
    // trial license gets a link with no query string.
    assertEquals("http://shop.example/subscription_management/buy_renewal.php"
        + "?Category=Professional&Component=[Editor, Author]&Number_of_Licenses=2&Subscription=366",
        info.generateBuyLink());
    assertFalse(new LicenseInformation(license("Trial=15")).generateBuyLink().contains("?"));
  }

  @Test
  void activationMatchesOnlyTheServerItWasMadeFor() {
    ServerSignature server = new ServerSignature("mac1", "url1");
    // A type 1 activation is checked on its MAC hash alone. A type 2 activation must also match
    // the URL, so a server without a URL never matches one.
    assertTrue(SignatureMatcher.signaturesMatch(server, new ActivationSignature("1:mac1:")));
    assertFalse(SignatureMatcher.signaturesMatch(server, new ActivationSignature("1:mac2:url1")));
    assertTrue(SignatureMatcher.signaturesMatch(server, new ActivationSignature("2:mac1:url1")));
    assertFalse(SignatureMatcher.signaturesMatch(server, new ActivationSignature("2:mac1:url2")));
    assertFalse(SignatureMatcher.signaturesMatch(new ServerSignature("mac1", null),
        new ActivationSignature("2:mac1:")));
    assertEquals("mac1:url1", server.toString());
  }
}
