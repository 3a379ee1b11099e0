package ro.dalvetec.licenseservlet;

/**
 * A license that cannot be loaded or stored.
 */
public class LicenseException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The message.
   */
  public LicenseException(String message) {
    super(message);
  }

  /**
   * @param message The message.
   * @param cause   The cause.
   */
  public LicenseException(String message, Throwable cause) {
    super(message, cause);
  }
}
