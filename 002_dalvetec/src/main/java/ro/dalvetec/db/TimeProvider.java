package ro.dalvetec.db;

/**
 * The clock that the usage database stamps its events with.
 */
public interface TimeProvider {

  /**
   * @return The current time, in milliseconds since the epoch.
   */
  long currentTimeMillis();
}
