package ro.dalvetec.db;

/**
 * The kinds of email address, each stored as the emails table's check spells it.
 */
public enum Kind {
  FROM("from"),
  FROM_NAME("fromName"),
  TO("to");

  private final String stored;

  Kind(String stored) {
    this.stored = stored;
  }

  @Override
  public String toString() {
    return stored;
  }
}
