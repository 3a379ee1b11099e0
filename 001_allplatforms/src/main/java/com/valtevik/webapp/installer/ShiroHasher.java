package com.valtevik.webapp.installer;

import org.apache.shiro.authc.credential.DefaultPasswordService;

/**
 * Hashes passwords for the Shiro users file.
 */
public final class ShiroHasher {

  private ShiroHasher() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @param password The password as typed.
   * @return The salted, iterated hash in the form that Shiro's password service matches, e.g.
   *         <code>$shiro1$SHA-256$500000$salt$hash</code>.
   */
  public static String shiroDigestPassword(String password) {
    return new DefaultPasswordService().encryptPassword(password);
  }
}
