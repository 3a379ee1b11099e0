package ro.dalvetec.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.licensemanager.signature.ActivationSignature;

/**
 * Utility class for handling license server URLs and validating them.
 *
 */
public class ServerURLUtil {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(ServerURLUtil.class);

  /**
   * Private constructor to prevent instantiation.
   */
  private ServerURLUtil() {
    // Private constructor to prevent instantiation
  }

  /**
   * Reads the server URL from a configuration file.
   *
   * @param serverURLConfigFile The file containing the server URL configuration.
   * @return The server URL if valid, or {@code null} otherwise.
   */
  public static String readServerURL(File serverURLConfigFile) {
    String configuredServerURL = null;
    if (serverURLConfigFile.exists()) {
      String configFileContent = null;
      try {
        // Line breaks are removed before trimming, so a URL wrapped over several lines is joined
        // into one.
        configFileContent = IOUtil.readFile(serverURLConfigFile, "UTF-8").replace("\n", "").replace("\r", "").trim();
        if (!configFileContent.isEmpty()) {
          URL url = new URL(configFileContent);
          if (isValidServerUrl(url)) {
            configuredServerURL = url.toExternalForm();
          } else {
            log.error("Unsupported License Server URL {}", url.toExternalForm());
          }
        }
      } catch (MalformedURLException e) {
        log.error("The server URL read from file {} is not well formed '{}'", serverURLConfigFile.getAbsoluteFile(), configFileContent);
      } catch (IOException e) {
        log.error("Failed to read server URL from file {}", serverURLConfigFile.getAbsolutePath());
      }
    }
    // Null when the file is missing, empty, unreadable, malformed or rejected.
    return configuredServerURL;
  }

  /**
   * Checks if access is allowed for a given server URL based on an activation signature.
   *
   * @param serverURL The server URL to validate.
   * @param accessServerURL The allowed server URL.
   * @param activationSignature The activation signature containing the type.
   * @return {@code true} if access is allowed, {@code false} otherwise.
   */
  public static boolean allowsAccess(String serverURL, String accessServerURL, ActivationSignature activationSignature) {
    // Only signatures of type "2" are restricted; a null accessServerURL allows access. The
    // signature is read only when accessServerURL is non-null, and serverURL must then be
    // non-null.
    if (accessServerURL != null && "2".equals(activationSignature.getType())) {
      if (!serverURL.endsWith("/")) {
        serverURL += "/";
      }
      if (!accessServerURL.endsWith("/")) {
        accessServerURL += "/";
      }
      return serverURL.equals(accessServerURL);
    }
    return true;
  }

  /**
   * Validates the given server URL.
   *
   * @param url The server URL to validate.
   * @return {@code true} if the URL is valid, {@code false} otherwise.
   */
  private static boolean isValidServerUrl(URL url) {
    String host = url.getHost();

    // Check if the host is not localhost or 127.0.0.1
    boolean isHostAllowed = !"localhost".equals(host) && !"127.0.0.1".equals(host);

    // Get the external form of the URL and check for the correct suffix
    String readUrl = url.toExternalForm();
    // The check runs on the whole external form, so a query or fragment after the path makes it
    // fail.
    boolean hasCorrectSuffix = readUrl.endsWith("/license-servlet") || readUrl.endsWith("/license-servlet/");

    return isHostAllowed && hasCorrectSuffix;
  }
}
