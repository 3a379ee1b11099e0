package ro.dalvetec.licensemanager.signature;

/**
 * The machine signature of a license server: the hash of its network hardware addresses and the
 * hash of its URL.
 */
public class ServerSignature {

  private final String macHash;

  private final String urlHash;

  /**
   * @param macHash The hash of the server's network hardware addresses.
   * @param urlHash The hash of the server URL, <code>null</code> when no URL is set.
   */
  public ServerSignature(String macHash, String urlHash) {
    this.macHash = macHash;
    this.urlHash = urlHash;
  }

  String getMacHash() {
    return macHash;
  }

  String getUrlHash() {
    return urlHash;
  }

  /**
   * @return The signature shown to the admin: <code>macHash:urlHash</code>, the URL hash empty when
   *         none is set.
   */
  @Override
  public String toString() {
    return macHash + ActivationSignature.SEPARATOR + (urlHash == null ? "" : urlHash);
  }
}
