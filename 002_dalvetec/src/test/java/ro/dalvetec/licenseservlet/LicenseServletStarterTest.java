/*
 * Starts LicenseServletStarter on a mocked ServletContext over a temporary web-app folder. The
 * context's attributes are kept in a map, so the test can read back what contextInitialized
 * publishes. That includes the activation state, the license store, the server signature, the
 * allowed users, the usage database and any startup exception. The cases are an empty license
 * folder, licenses activated for another server, an unreadable license, and storing and removing
 * licenses through the store. contextDestroyed runs after each test that started the app.
 */
package ro.dalvetec.licenseservlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.UnavailableException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.db.nonfloating.NamedUserRepo;
import ro.dalvetec.licensemanager.signature.ServerSignature;
import ro.dalvetec.licenseservlet.store.AllowedUsersStore;

class LicenseServletStarterTest {

  /** A license activated for another server. */
  static final String OTHER_SERVERS_LICENSE = "Registration_Name=Jane Roe <<2:0123abcd:4567cdef>>\n"
      + "Company=ACME\nCategory=Professional\nComponent=Editor\nVersion=20\nNumber_of_Licenses=5\n"
      + "Date=01-15-2025\nMaintenance=365\nSGN=abc\n";

  /**
   * A fresh folder for each test, returned as the context's real path of "/".
   */
  @TempDir
  Path webApp;

  /**
   * Backs the mocked setAttribute and getAttribute, so the starter reads back what it wrote.
   */
  private final Map<String, Object> attributes = new HashMap<>();

  private final LicenseServletStarter starter = new LicenseServletStarter();

  /**
   * Set by start(); null means there is nothing to destroy.
   */
  private ServletContextEvent event;

  @AfterEach
  void stop() {
    if (event != null) {
      starter.contextDestroyed(event);
    }
    // Cleared so that a license folder set by one test does not carry over into the next.
    System.clearProperty(FileSystemLayout.LICENSE_FOLDER_PROPERTY);
  }

  /** Start the web app on a servlet context of the test. */
  private void start() {
    ServletContext context = mock(ServletContext.class);
    when(context.getRealPath("/")).thenReturn(webApp.toString());
    // The mocked attribute setter and getter both go through the attributes map.
    doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1)))
        .when(context).setAttribute(anyString(), any());
    when(context.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
    event = new ServletContextEvent(context);
    starter.contextInitialized(event);
  }

  /** Start and return what was logged. */
  private String startAndLog() {
    // Startup messages go to System.err; the stream is swapped for a buffer and restored in
    // finally, even if start() throws.
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setErr(new PrintStream(log, true));
    try {
      start();
    } finally {
      System.setErr(err);
    }
    return log.toString();
  }

  private static void write(Path file, String text) throws Exception {
    // Licenses sit in subfolders, so the parent folders are created first.
    Files.createDirectories(file.getParent());
    Files.write(file, text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void startsOnAnEmptyLicenseFolderAndOpensTheUsageDatabase() throws Exception {
    Path licenseFolder = webApp.resolve("licenses");
    System.setProperty(FileSystemLayout.LICENSE_FOLDER_PROPERTY, licenseFolder.toString());
    // The blank line is dropped and " bob " is trimmed, giving [ann, bob].
    write(webApp.resolve("licenses/allowedusers.txt"), "ann\n\n bob \n");
    start();

    assertEquals(ActivationStates.NO_VALID_LICENSE, attributes.get("activationState"));
    LicenseStore store = (LicenseStore) attributes.get("param_license_store");
    // The activationCode attribute is a ServerSignature whose text matches the store's signature.
    assertEquals(store.getServerSignature(), assertInstanceOf(ServerSignature.class, attributes.get("activationCode")).toString());
    assertEquals(Arrays.asList("ann", "bob"), ((AllowedUsersStore) attributes.get("allowed_users_store")).getAllowedUsers());
    assertNull(attributes.get("param_startup_exception"));
    assertInstanceOf(NamedUserRepo.class, attributes.get("param_usage_database"));
    // H2 adds the ".mv.db" suffix to the file database named "named-user-usage" in the license
    // folder.
    File database = licenseFolder.resolve("named-user-usage.mv.db").toFile();
    assertTrue(database.exists());

    // The stop shuts the database down, which closes its open connections.
    Connection connection = DriverManager.getConnection("jdbc:h2:file:" + licenseFolder.resolve("named-user-usage") + ";USER=sa");
    starter.contextDestroyed(event);
    // Cleared so that the @AfterEach method does not destroy the context a second time.
    event = null;
    assertThrows(SQLException.class, () -> connection.createStatement().execute("SELECT 1"));
  }

  @Test
  void listsEveryLicenseAndLoadsNoneMadeForAnotherServer() throws Exception {
    // No property is set here, so the default folder inside the web app is used.
    Path licenseFolder = webApp.resolve(FileSystemLayout.DEFAULT_LICENSE_FOLDER);
    write(licenseFolder.resolve("license.txt"), OTHER_SERVERS_LICENSE);
    write(licenseFolder.resolve("team/license.txt"), OTHER_SERVERS_LICENSE);
    // Count 0 makes this license malformed, which is logged without stopping startup.
    write(licenseFolder.resolve("broken/license.txt"), "Registration_Name=Jane Roe\nNumber_of_Licenses=0\n");
    // A folder without license.txt is not logged at all.
    write(licenseFolder.resolve("empty/readme.txt"), "no license here");
    String log = startAndLog();

    assertTrue(log.contains("Added license file: " + licenseFolder.resolve("license.txt")), log);
    assertTrue(log.contains("Added license file: " + licenseFolder.resolve("team/license.txt")), log);
    assertTrue(log.contains("Malformed license received"), log);
    assertFalse(log.contains("empty"), log);
    LicenseStore store = (LicenseStore) attributes.get("param_license_store");
    // Both licenses were listed, but neither the root one nor "team" was loaded.
    assertNull(store.getLicenseInfo());
    assertNull(store.getLicenseInfo("team"));
    assertEquals(ActivationStates.NO_VALID_LICENSE, store.getActivationState());
    assertNull(attributes.get("param_startup_exception"));
  }

  @Test
  void aLicenseThatCannotBeReadStopsTheStore() throws Exception {
    // A license.txt that is a folder cannot be read.
    Files.createDirectories(webApp.resolve(FileSystemLayout.DEFAULT_LICENSE_FOLDER + "/team/license.txt"));
    start();
    // The read failure is published as an UnavailableException, and no store is set. The allowed
    // users store is still set.
    assertInstanceOf(UnavailableException.class, attributes.get("param_startup_exception"));
    assertNull(attributes.get("param_license_store"));
    assertInstanceOf(AllowedUsersStore.class, attributes.get("allowed_users_store"));
  }

  @Test
  void storesOnlyLicensesActivatedForThisServerAndRemovesLicenses() throws Exception {
    Path teamLicense = webApp.resolve(FileSystemLayout.DEFAULT_LICENSE_FOLDER + "/team/license.txt");
    write(teamLicense, OTHER_SERVERS_LICENSE);
    start();
    LicenseStore store = (LicenseStore) attributes.get("param_license_store");
    List<String> events = new ArrayList<>();
    // Records each change as key=info, to count the events fired.
    store.addLicenseChangedListener((key, info) -> events.add(key + "=" + info));

    // Both forms are refused with the same message: signed for another server, and with no
    // signature at all.
    for (String license : Arrays.asList(OTHER_SERVERS_LICENSE, OTHER_SERVERS_LICENSE.replace(" <<2:0123abcd:4567cdef>>", ""))) {
      LicenseException e = assertThrows(LicenseException.class,
          () -> store.storeReceivedLicense("sales", new LicenseInfo(license)));
      assertTrue(e.getMessage().startsWith("This license was already activated on a License Server."), e.getMessage());
    }
    // A refused license leaves no "sales" folder behind.
    assertFalse(Files.exists(teamLicense.resolveSibling("../sales")));
    assertEquals(teamLicense.toFile(), store.getLicenseFile("team"));
    // getLicenseFile maps a key to <license folder>/<key>/license.txt, even when the file does not
    // exist.
    assertEquals(teamLicense.resolveSibling("../sales/license.txt").normalize().toFile(), store.getLicenseFile("sales"));

    // Storing null removes the license file.
    store.storeReceivedLicense("team", null);
    assertFalse(Files.exists(teamLicense));
    assertEquals(ActivationStates.NO_VALID_LICENSE, attributes.get("activationState"));
    // Only the removal fired an event; the refused stores fired none.
    assertEquals(Arrays.asList("team=null"), events);
  }
}
