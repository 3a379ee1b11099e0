/*
 * Checks that readServerURL takes a URL from a file and returns it only for an accepted form
 * ending in license-servlet, and null otherwise. Also checks that allowsAccess compares the two
 * URLs only when the activation signature is of type 2.
 */
package ro.dalvetec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ro.dalvetec.licensemanager.signature.ActivationSignature;

class ServerURLUtilTest {

  @TempDir
  Path folder;

  private File serverUrlFile(String text) throws Exception {
    return Files.write(folder.resolve("serverurl.txt"), text.getBytes(StandardCharsets.UTF_8)).toFile();
  }

  @Test
  void keepsAUrlEndingInLicenseServlet() throws Exception {
    // The file's line breaks are dropped, so the two lines join into one URL without the trailing
    // "\r\n".
    assertEquals("https://licenses.example.com:8443/license-servlet",
        ServerURLUtil.readServerURL(serverUrlFile("https://licenses.example.com:8443/\nlicense-servlet\r\n")));
    // A missing file gives null rather than an exception.
    assertNull(ServerURLUtil.readServerURL(folder.resolve("missing.txt").toFile()));
  }

  @ParameterizedTest
  @ValueSource(strings = {"http://localhost:8080/license-servlet", "http://127.0.0.1/license-servlet/",
      "https://licenses.example.com/admin", "licenses.example.com/license-servlet", " \n"})
  void refusesOtherUrls(String text) throws Exception {
    // Each of these texts is refused with null, including a blank one.
    assertNull(ServerURLUtil.readServerURL(serverUrlFile(text)));
  }

  @Test
  void comparesUrlsOnlyForType2() {
    String url = "https://licenses.example.com/license-servlet";
    // For type 2, a trailing slash on the second URL still counts as a match.
    assertTrue(ServerURLUtil.allowsAccess(url, url + "/", new ActivationSignature("2:mac:url")));
    assertFalse(ServerURLUtil.allowsAccess(url, "https://other.example.com/license-servlet",
        new ActivationSignature("2:mac:url")));
    // A type 1 signature allows access whatever the URLs are.
    assertTrue(ServerURLUtil.allowsAccess(url, "https://other.example.com/license-servlet",
        new ActivationSignature("1:mac:")));
    // A null second URL is allowed even for type 2.
    assertTrue(ServerURLUtil.allowsAccess(url, null, new ActivationSignature("2:mac:url")));
  }
}
