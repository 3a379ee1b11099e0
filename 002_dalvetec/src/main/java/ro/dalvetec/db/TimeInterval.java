package ro.dalvetec.db;

/**
 * A time interval counted from now: this month or today, moved by its offset (-1 is the month or
 * day before).
 */
public enum TimeInterval {
  MONTH,
  DAY;

  private int offset;

  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }
}
