package ro.dalvetec.db;

/**
 * A time interval with its offset from now and its description, e.g. "Mon 3".
 */
public class TimeIntervalDescription {

  private final TimeInterval timeInterval;

  private final int offset;

  private final String description;

  public TimeIntervalDescription(TimeInterval timeInterval, int offset, String description) {
    this.timeInterval = timeInterval;
    this.offset = offset;
    this.description = description;
  }

  public TimeInterval getTimeInterval() {
    return timeInterval;
  }

  public int getOffset() {
    return offset;
  }

  public String getDescription() {
    return description;
  }
}
