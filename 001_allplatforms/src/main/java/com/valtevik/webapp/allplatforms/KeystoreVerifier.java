/*
 * Checks that a keystore file can be opened without its password and yields a certificate. The
 * constructor stores the file; canLoadWithoutPassword loads it with a null password, reads the
 * certificate under the first alias, and reports a failed load or a missing certificate as an
 * IllegalStateException.
 */
package com.valtevik.webapp.allplatforms;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class KeystoreVerifier {

  private File keystoreFile;

  public KeystoreVerifier(File keystoreFile) {
    this.keystoreFile = keystoreFile;
  }

  public void canLoadWithoutPassword() {

    KeyStore ks = loadKeystore();
    X509Certificate cert = getCertificate(ks);
    if (cert == null) {
      throw new IllegalStateException("Could not extract certificate from keystore " + keystoreFile
          + " Make sure the certificates can be extracted without providing a password"
          + " by using the following command 'keytool.exe -list -v -keystore <kestore-file>'");
    }
  }

  private KeyStore loadKeystore() {
    try (InputStream keystore = new FileInputStream(keystoreFile);) {
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      // A null password loads the entries without checking the store's integrity, which is what
      // lets this run without knowing the password.
      ks.load(keystore, null);
      return ks;
    } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
      throw new IllegalStateException(e);
    }
  }
  
  private X509Certificate getCertificate(KeyStore keyStore) {
    try {
      Enumeration<String> aliases = keyStore.aliases();
      String keyAlias = null;
      // Only the first alias the store enumerates is checked; an empty store leaves keyAlias null.
      if (aliases.hasMoreElements()) {
        keyAlias = aliases.nextElement();
      }

      return (X509Certificate) keyStore.getCertificate(keyAlias);
    } catch (KeyStoreException e) {
      throw new IllegalStateException(e);
    }
  }
}
