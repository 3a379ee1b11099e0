package ro.dalvetec.db;

/**
 * A point of a usage graph.
 */
public class UsageData {

  private final long data;

  private final String description;

  /**
   * @param data        The value.
   * @param description The description of the time it stands for, e.g. "Mon 3" or "07:00".
   */
  public UsageData(long data, String description) {
    this.data = data;
    this.description = description;
  }

  public long getData() {
    return data;
  }

  public String getDescription() {
    return description;
  }
}
