package ro.dalvetec.licensemanager.signature;

/**
 * The activation code that a license carries, made for one license server.
 * <p>
 * Its text is <code>type:macHash:urlHash</code>: the type ("1" bound to the server's network
 * hardware, "2" bound to its URL too), then the two hashes of {@link ServerSignature}, in the same
 * format as {@link ServerSignature#toString()}. The URL hash may be empty.
 */
public class ActivationSignature {

  /**
   * Separates the parts of the text.
   */
  static final String SEPARATOR = ":";

  private final String text;

  private final String[] parts;

  /**
   * @param text The activation text.
   */
  public ActivationSignature(String text) {
    this.text = text;
    this.parts = text.split(SEPARATOR, -1);
  }

  /**
   * @return The type, e.g. "1" or "2".
   */
  public String getType() {
    return parts[0];
  }

  /**
   * @return The hash of the server's network hardware addresses, or <code>null</code> if missing.
   */
  String getMacHash() {
    return parts.length > 1 ? parts[1] : null;
  }

  /**
   * @return The hash of the server URL, or <code>null</code> if missing.
   */
  String getUrlHash() {
    return parts.length > 2 ? parts[2] : null;
  }

  @Override
  public String toString() {
    return text;
  }
}
