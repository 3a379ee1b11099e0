package ro.dalvetec.licenseservlet;

/**
 * The states of the license server.
 */
public enum ActivationStates {
  /** No license, or none activated for this server. */
  NO_VALID_LICENSE,
  /** A license activated for this server is loaded. */
  ACTIVATED
}
