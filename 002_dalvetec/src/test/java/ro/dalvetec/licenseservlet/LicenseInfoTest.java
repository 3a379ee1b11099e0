/*
 * Checks how LicenseInfo reads a license text made of the LICENSE header plus extra lines, and
 * checks the PropertiesUtil loaders. The first part covers which missing or bad fields make the
 * constructor throw LicenseException. It also covers how the category, seat count, floating flag,
 * maintenance, subscription and trial dates, registration name, activation signature and component
 * display form come out. The second part covers which PropertiesUtil loaders close the stream or
 * reader they read, and which of them let a failing close throw.
 */
package ro.dalvetec.licenseservlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class LicenseInfoTest {

  /**
   * Milliseconds in one day (24 * 60 * 60 * 1000), so an expected date is the start date plus N of
   * these.
   */
  private static final long DAY = 86400000L;

  /**
   * Common header with no license count, Date or SGN line, so each test appends the lines it
   * needs. The registration name carries a type 1 activation signature between << and >>.
   */
  private static final String LICENSE = "----START-LICENSE-KEY----\nRegistration_Name=Jane Roe <<1:0123abcd:>>\n"
      + "Company=ACME\nComponent=Editor-Plugin, Author\nVersion=20\n";

  private static final String DATE_AND_SGN = "Date=01-15-2025\nSGN=abc\n";

  @ParameterizedTest
  @CsvSource({
      "Number_of_Licenses=0;Date=01-15-2025;SGN=abc, Invalid license! License count: 0",
      "Date=01-15-2025;SGN=abc, Invalid license! License count: 0",
      "Number_of_Licenses=3;Date=01-15-2025, The license key must contain a SGN field",
      "Number_of_Licenses=3;Date=soon;SGN=abc, Unparseable date"})
  void refusesLicensesWithoutCountOrSignatureOrDate(String lines, String message) {
    // CSV columns cannot hold line breaks, so ';' stands for one and is replaced before parsing.
    // The second case shows that a missing Number_of_Licenses is reported as a count of 0.
    LicenseException e = assertThrows(LicenseException.class, () -> new LicenseInfo(LICENSE + lines.replace(';', '\n')));
    // Matched by substring, and the actual message is passed as the failure text.
    assertTrue(e.getMessage().contains(message), e.getMessage());
  }

  @Test
  void readsCategoriesDatesAndActivation() throws Exception {
    // Parsed with the same shared date format, so the expected dates line up with the ones
    // LicenseInfo derives from "Date=01-15-2025".
    Date start = DateFormats.COMPLICATED_DF.get().parse("01-15-2025");
    // "Enterprise-Site": the category is the part before the dash, and the site form means
    // unlimited seats. So the count is empty even though Number_of_Licenses=3 is given.
    // Maintenance=365 gives start + 365 days, and without Subscription the subscription date is
    // null.
    LicenseInfo seats = new LicenseInfo(LICENSE + DATE_AND_SGN + "Category=Enterprise-Site\nNumber_of_Licenses=3\nMaintenance=365\n");
    assertEquals("Enterprise", seats.getLicenseCategory());
    assertTrue(seats.hasUnlimitedSeats());
    assertEquals(Optional.empty(), seats.getLicenseCount());
    assertFalse(seats.isFloating());
    assertEquals(new Date(start.getTime() + 365 * DAY), seats.getLicenseMaintenanceDate());
    assertNull(seats.getSubscriptionExpirationDate());
    // The name comes back without the << >> signature suffix.
    assertEquals("Jane Roe", seats.getLicenseRegistrationName());
    assertEquals("1:0123abcd:", seats.getActivationSignature().toString());
    // The display form is the parser's prefix, then the first component with its dashes as spaces.
    String prefix = new LicenseParser("Component=Author").getComponent().replace("Author", "");
    // The prefix is derived from the parser rather than written out, and it must be non-blank so
    // that the next comparison really checks it.
    assertFalse(prefix.trim().isEmpty(), prefix);
    // Only the first component "Editor-Plugin" is shown, as "Editor Plugin"; "Author" is dropped.
    assertEquals(prefix + "Editor Plugin", seats.getLicenseComponent());

    // The signature is cut out of the name, so getActivationSignature gives null. A floating
    // category keeps the count of 3. Subscription=30 and Trial=10 give start + 30 and start + 10
    // days, and without Maintenance that date is null.
    LicenseInfo floating = new LicenseInfo(LICENSE.replace(" <<1:0123abcd:>>", "") + DATE_AND_SGN
        + "Category=Professional-Floating\nNumber_of_Licenses=3\nSubscription=30\nTrial=10\n");
    assertTrue(floating.isFloating());
    assertEquals(Optional.of(3), floating.getLicenseCount());
    assertNull(floating.getActivationSignature());
    assertNull(floating.getLicenseMaintenanceDate());
    assertEquals(new Date(start.getTime() + 30 * DAY), floating.getSubscriptionExpirationDate());
    assertEquals(new Date(start.getTime() + 10 * DAY), floating.getTrialExpirationDate());
  }

  @Test
  void loadsPropertiesAndClosesOnlyWhenAsked(@TempDir Path folder) throws Exception {
    Path file = folder.resolve("a.properties");
    // Written in ISO-8859-1, the encoding Properties.load uses for streams. The value keeps a
    // trailing space after loading.
    Files.write(file, "key =  value \n".getBytes(StandardCharsets.ISO_8859_1));
    // getTrimmedValue strips the space that loading keeps, for both the String and the Path
    // overload.
    assertEquals("value", PropertiesUtil.getTrimmedValue(PropertiesUtil.getProperties(file.toString()), "key"));
    assertEquals("value", PropertiesUtil.getTrimmedValue(PropertiesUtil.getProperties(file), "key"));
    assertNull(PropertiesUtil.getTrimmedValue(new Properties(), "key"));

    // A one-element array, so the anonymous close() can set a flag that the test reads afterwards.
    boolean[] closed = new boolean[1];
    // close() records the call and then throws, which tells a silent close apart from one that
    // passes the failure on.
    InputStream stream = new FilterInputStream(new ByteArrayInputStream("key=1".getBytes(StandardCharsets.ISO_8859_1))) {
      @Override
      public void close() throws IOException {
        closed[0] = true;
        throw new IOException("close failed");
      }
    };
    assertEquals("1", PropertiesUtil.getProperties(stream).getProperty("key"));
    // getProperties(InputStream) leaves the stream open.
    assertFalse(closed[0]);
    // The stream was already read to its end, so nothing more loads. The silent variant closes the
    // stream and swallows the IOException.
    assertEquals(0, PropertiesUtil.getPropertiesAndCloseStreamSilently(stream).size());
    assertTrue(closed[0]);
    // The non-silent variant lets the failing close throw.
    assertThrows(IOException.class, () -> PropertiesUtil.getPropertiesAndCloseStream(stream));

    Reader reader = new FilterReader(new StringReader("key=2")) {
      @Override
      public void close() throws IOException {
        // The reader's close resets the flag to false, so a close here shows up against the true
        // left by the stream.
        closed[0] = false;
        throw new IOException("close failed");
      }
    };
    assertEquals("2", PropertiesUtil.getProperties(reader).getProperty("key"));
    // The flag is still true, so getProperties(Reader) did not close the reader.
    assertTrue(closed[0]);
    assertEquals(0, PropertiesUtil.getPropertiesAndCloseReaderSilently(reader).size());
    assertFalse(closed[0]);
    assertThrows(IOException.class, () -> PropertiesUtil.getPropertiesAndCloseReader(reader));
  }
}
