/*
 * Tests the installer entry point in two ways: by calling its static helpers directly, and by
 * starting it as a separate JVM in a temporary install folder with typed answers on its input.
 * shiroUsersFile finds the users file path inside EntryPoint's class bytes and prepares its
 * folders. runInstaller runs the process and returns its merged output. The tests cover Java
 * version parsing, keystore creation, and whether the Shiro users placeholder is replaced, kept or
 * never asked for.
 */
package com.valtevik.webapp.allplatforms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EntryPointTest {

  @TempDir
  Path installFolder;

  @Test
  void onlyJavaNewerThan17GoesOn() {
    // getJavaMajorVersion returns a double: the first two numbers for "1.x" strings, so 1.7.0_40
    // gives 1.7, and the first number for later ones, so 11.0.2 gives 11.0; "17-ea" shows that a
    // suffix after the number is dropped.
    assertEquals(1.7, EntryPoint.getJavaMajorVersion("1.7.0_40"));
    assertEquals(1.8, EntryPoint.getJavaMajorVersion("1.8.0_292"));
    assertEquals(11.0, EntryPoint.getJavaMajorVersion("11.0.2"));
    assertEquals(17.0, EntryPoint.getJavaMajorVersion("17-ea"));
    // 1.7.0_40 yields exactly 1.7, so a strict greater-than-1.7 check turns it away.
    assertFalse(EntryPoint.getJavaMajorVersion("1.7.0_40") > 1.7);
  }

  @Test
  void makesAVerifiedKeystoreAndKeepsAnExistingOne() throws Exception {
    File keystoreFile = installFolder.resolve("web-author.keystore").toFile();
    EntryPoint.generateKeystore(keystoreFile);
    new KeystoreVerifier(keystoreFile).canLoadWithoutPassword();
    KeyStore keyStore = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(keystoreFile)) {
      // The keystore is read back as JKS with this store password, to reach the certificate under
      // the alias web-author.
      keyStore.load(in, "changeit".toCharArray());
    }
    X509Certificate certificate = (X509Certificate) keyStore.getCertificate("web-author");
    assertEquals(2048, ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength());
    // toDays truncates, so the span must lie between 3650 and 3651 days: 3650 × 86,400,000 ms
    // gives 3650.
    long validDays = TimeUnit.MILLISECONDS.toDays(
        certificate.getNotAfter().getTime() - certificate.getNotBefore().getTime());
    assertEquals(3650, validDays);

    // A second call on a file that already exists must leave its bytes alone, even when they are
    // not a keystore.
    byte[] existing = "kept as it is".getBytes(StandardCharsets.US_ASCII);
    Files.write(keystoreFile.toPath(), existing);
    EntryPoint.generateKeystore(keystoreFile);
    assertArrayEquals(existing, Files.readAllBytes(keystoreFile.toPath()));
  }

  @Test
  void asksForTheAdminAccountInATerminal() throws Exception {
    Path usersFile = shiroUsersFile();
    // The placeholder line is what makes the installer ask for the admin account and write it in
    // its place.
    Files.write(usersFile, "[main]\n${installer:shiroUsernameConfig}\n".getBytes(StandardCharsets.US_ASCII));
    // An empty name, then passwords that differ, then good answers, typed in a pseudo-terminal.
    String output = runInstaller(true, "\nadmin\nsecret1\nsecret2\nsecret\nsecret\n");

    assertTrue(output.contains("Administrator user name cannot be empty !"), output);
    assertTrue(output.contains("Passwords do not match, try again !"), output);
    assertTrue(Files.exists(installFolder.resolve("tomcat/conf/web-author.keystore")));
    String written = new String(Files.readAllBytes(usersFile), StandardCharsets.ISO_8859_1);
    assertTrue(written.startsWith("[main]"), written);
    assertFalse(written.contains("${installer"), written);
    Properties users = new Properties();
    try (InputStream in = Files.newInputStream(usersFile)) {
      users.load(in);
    }
    // The value reads "hash, role". The Shiro hash holds no commas, so the split puts the hash
    // first and the role second.
    String[] hashAndRole = users.getProperty("user.admin").split(",");
    assertEquals("admin", hashAndRole[1].trim());
    // The hash is salted, so it cannot be compared as text. passwordsMatch hashes the typed
    // password again with the stored salt and iterations.
    assertTrue(new DefaultPasswordService().passwordsMatch("secret", hashAndRole[0].trim()));
  }

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void asksNothingWithoutThePlaceholder(boolean fileExists) throws Exception {
    Path usersFile = shiroUsersFile();
    byte[] content = "[users]\nuser.jane=hash, admin\n".getBytes(StandardCharsets.US_ASCII);
    if (fileExists) {
      Files.write(usersFile, content);
    }
    // No terminal: a prompt would fail here.
    String output = runInstaller(false, "");
    // No prompt is printed, and the users file exists only when the test wrote it.
    assertFalse(output.contains("Admin user name"), output);
    assertEquals(fileExists, Files.exists(usersFile));
    if (fileExists) {
      assertArrayEquals(content, Files.readAllBytes(usersFile));
    }
  }

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void leavesThePlaceholderWhenTheAnswersEnd(boolean inTerminal) throws Exception {
    Path usersFile = shiroUsersFile();
    byte[] content = "[main]\n${installer:shiroUsernameConfig}\n".getBytes(StandardCharsets.US_ASCII);
    Files.write(usersFile, content);
    // No terminal to ask the name at, or a terminal whose input ends at the password prompt.
    String output = runInstaller(inTerminal, inTerminal ? "admin\n" : "");
    // Either way the installer reports that the account is not set up, still exits with 0, and
    // leaves the file as it was, byte for byte.
    assertTrue(output.contains("the account is not set up"), output);
    assertArrayEquals(content, Files.readAllBytes(usersFile));
  }

  /**
   * @return The Shiro users file that EntryPoint names, under the install folder, its folder made.
   */
  private Path shiroUsersFile() throws Exception {
    // The path is found as literal text among EntryPoint.class's bytes, read as ISO-8859-1 so that
    // each byte becomes one character.
    String classText = new String(Files.readAllBytes(
        Paths.get(EntryPoint.class.getResource("EntryPoint.class").toURI())), StandardCharsets.ISO_8859_1);
    // [ -~] is printable ASCII and *? is lazy, so the shortest run from tomcat/work/ to
    // shiro-users.ini is taken.
    Matcher matcher = Pattern.compile("tomcat/work/[ -~]*?shiro-users\\.ini").matcher(classText);
    assertTrue(matcher.find());
    Path usersFile = installFolder.resolve(matcher.group());
    Files.createDirectories(usersFile.getParent());
    Files.createDirectories(installFolder.resolve("tomcat/conf"));
    return usersFile;
  }

  /**
   * Start the installer from the install folder, as a user does, and wait for its exit code 0.
   */
  private String runInstaller(boolean inTerminal, String typed) throws Exception {
    // The child uses the running JVM's java binary and the test's class path.
    String java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
    String command = "'" + java + "' -cp '" + System.getProperty("java.class.path") + "' "
        + EntryPoint.class.getName();
    // script -qec runs the command quietly in a pseudo-terminal and returns the command's exit
    // code, with its transcript sent to /dev/null. Plain sh gives no terminal.
    ProcessBuilder builder = inTerminal
        ? new ProcessBuilder("script", "-qec", command, "/dev/null")
        : new ProcessBuilder("sh", "-c", command);
    // Relative paths such as tomcat/conf resolve in the install folder. stderr is merged into the
    // returned output.
    Process process = builder.directory(installFolder.toFile()).redirectErrorStream(true).start();
    // Closing stdin after the typed answers gives the installer end of input when it asks for
    // more.
    try (OutputStream in = process.getOutputStream()) {
      in.write(typed.getBytes(StandardCharsets.US_ASCII));
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    try (InputStream out = process.getInputStream()) {
      for (int read = out.read(buffer); read != -1; read = out.read(buffer)) {
        output.write(buffer, 0, read);
      }
    }
    // A hung installer fails the test after 60 seconds instead of blocking it.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, process.exitValue(), output.toString());
    return output.toString();
  }
}
