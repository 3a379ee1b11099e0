package ro.dalvetec.basic.util;

/**
 * Number parsing that reports failures with a checked exception.
 */
public final class NumberParserUtil {

  private NumberParserUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @param text The text to parse, in decimal.
   * @return The int value.
   * @throws NumberFormatException If the text is <code>null</code> or no int.
   */
  public static int parseInt(String text) throws NumberFormatException {
    try {
      return Integer.parseInt(text);
    } catch (java.lang.NumberFormatException e) {
      throw new NumberFormatException("Not an int: " + text);
    }
  }
}
