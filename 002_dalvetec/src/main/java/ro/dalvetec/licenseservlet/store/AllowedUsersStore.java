package ro.dalvetec.licenseservlet.store;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.basic.util.StringListUtil;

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
        // Each line break separates a name; the names are trimmed and blank lines left out.
        allowedUsers.addAll(StringListUtil.extractStringList(IOUtil.readFile(configFile, "UTF-8"), true, false, "\r\n"));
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
