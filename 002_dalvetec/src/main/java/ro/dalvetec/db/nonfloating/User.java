package ro.dalvetec.db.nonfloating;

/**
 * A named user of the license server.
 */
public class User {

  private final String name;

  private final boolean banned;

  public User(String name, boolean banned) {
    this.name = name;
    this.banned = banned;
  }

  public String getName() {
    return name;
  }

  public boolean isBanned() {
    return banned;
  }
}
