package ro.dalvetec.basic.util;

/**
 * Null-safe equality.
 */
public final class Equaler {

  private Equaler() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @param first  The first object. Can be <code>null</code>.
   * @param second The second object. Can be <code>null</code>.
   * @return <code>true</code> if both are <code>null</code> or the first equals the second.
   */
  public static boolean verifyEquals(Object first, Object second) {
    return first == null ? second == null : first.equals(second);
  }
}
