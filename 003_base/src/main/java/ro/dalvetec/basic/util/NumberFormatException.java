package ro.dalvetec.basic.util;

/**
 * A text that is not a number. Checked, so that callers must handle it.
 */
public class NumberFormatException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The message.
   */
  public NumberFormatException(String message) {
    super(message);
  }
}
