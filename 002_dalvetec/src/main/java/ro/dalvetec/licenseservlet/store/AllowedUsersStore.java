package ro.dalvetec.licenseservlet.store;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The names of the users allowed to use the license server.
 */
public class AllowedUsersStore {

  private static final Logger log = LoggerFactory.getLogger(AllowedUsersStore.class);

  private final List<String> allowedUsers = new ArrayList<>();

  /**
   * @param configFile The file with the allowed user names, one a line. Nothing is read when it
   *                   does not exist.
   */
  public AllowedUsersStore(File configFile) {
    if (configFile.exists()) {
      try {
        for (String line : Files.readAllLines(configFile.toPath(), StandardCharsets.UTF_8)) {
          if (!line.trim().isEmpty()) {
            allowedUsers.add(line.trim());
          }
        }
      } catch (IOException e) {
        log.error("Failed to read the allowed users from {}", configFile.getAbsolutePath(), e);
      }
    }
  }

  /**
   * @return The allowed user names.
   */
  public List<String> getAllowedUsers() {
    return allowedUsers;
  }
}
