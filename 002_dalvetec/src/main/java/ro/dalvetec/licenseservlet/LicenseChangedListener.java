package ro.dalvetec.licenseservlet;

/**
 * Told when the license of a context root changes.
 */
public interface LicenseChangedListener {

  /**
   * @param key            The context root key, {@link LicenseInfo#MAIN_LICENSE_KEY} for the single
   *                       tenant.
   * @param newLicenseInfo The new license, or <code>null</code> when it was removed.
   */
  void licenseChanged(String key, LicenseInfo newLicenseInfo);
}
