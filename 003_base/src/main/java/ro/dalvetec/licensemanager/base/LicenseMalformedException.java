package ro.dalvetec.licensemanager.base;

/**
 * A license whose properties are missing or do not parse.
 */
public class LicenseMalformedException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What is wrong with the license.
   */
  public LicenseMalformedException(String message) {
    super(message);
  }
}
