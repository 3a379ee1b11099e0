package ro.dalvetec.licensemanager.signature;

/**
 * Checks that an activation was made for a license server.
 */
public final class SignatureMatcher {

  private SignatureMatcher() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @param serverSignature     The signature of this server.
   * @param activationSignature The activation of a license.
   * @return <code>true</code> only when the activation's MAC hash is the server's and, for type
   *         "2", its URL hash is the server's too.
   */
  public static boolean signaturesMatch(ServerSignature serverSignature, ActivationSignature activationSignature) {
    return serverSignature != null && activationSignature != null
        && serverSignature.getMacHash() != null
        && serverSignature.getMacHash().equals(activationSignature.getMacHash())
        && (!"2".equals(activationSignature.getType())
            || serverSignature.getUrlHash() != null
                && serverSignature.getUrlHash().equals(activationSignature.getUrlHash()));
  }
}
