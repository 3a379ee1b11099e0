/*
 * Gives a TimeProvider the system's wall-clock milliseconds since the epoch.
 */
package ro.dalvetec.db;

/**
 * The system clock.
 */
public class SystemTimeProvider implements TimeProvider {

  @Override
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
