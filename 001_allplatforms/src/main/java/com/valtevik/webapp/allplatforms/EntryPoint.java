package com.valtevik.webapp.allplatforms;

import com.valtevik.webapp.installer.ShiroHasher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class EntryPoint {
  /* 
   * This is the default keystore password
   */
  private static final String DEFAULT_KEYSTORE_PASSWORD = "changeit";

  /**
   * Admin user name.
   */
  private static  String adminUsername = null;
  
  /**
   * Admin password.
   */
  private static  String adminPassword = null;
  
  

  /**
   * The main entry point.
   * 
   * @param args Program arguments, not used.
   */
  public static void main(String[] args) {
    // Stays 1 only when the Java version check fails; HTTPS setup errors do not change it.
    int code = 1;
    double majorVersion = getJavaMajorVersion(System.getProperty("java.version"));
    // "1.8.0_292" gives 1.8 and "11.0.2" gives 11.0, so Java 8 and later pass. Older runtimes exit
    // with 1 and touch no files.
    if (majorVersion > 1.7) {
      try {
        final File keystoreFile = new File("tomcat/conf/web-author.keystore");
     // We don't regenerate this file if it exists.
        generateKeystore(keystoreFile);
        verifyKeystore(keystoreFile);
      } catch (IOException | InterruptedException | IllegalStateException e) {
        // An IllegalStateException comes from verifyKeystore, e.g. when keytool made no keystore.
        log("Failed to configure HTTPS " + e.getMessage());
      }
      
      // Runs even when keystore generation failed.
      handleShiroUsersSettings();
      
      // No error code.
      code = 0;
    }
    System.exit(code);
  }

  private static void verifyKeystore(File keystoreFile) {
    KeystoreVerifier keystoreVerifier = new KeystoreVerifier(keystoreFile);
    keystoreVerifier.canLoadWithoutPassword();
  }

  /**
   * Use keytool to generate our certificate. The alias is web-author and the key algorithm RSA.
   * The validity period is 10 years and the key size is 2048 bits.
   *
   * @param jksFile the keystore to be generated
   * @throws IOException
   * @throws InterruptedException
   */
  static void generateKeystore(File jksFile) throws IOException, InterruptedException {
    // An existing keystore is kept as is and never regenerated.
    if (jksFile.exists()) {
      return;
    }

    // Uses the keytool of the running Java installation; the file name needs ".exe" on Windows.
    String keytoolPath = new File(System.getProperty("java.home"),
        "bin/keytool" + (System.getProperty("os.name").startsWith("Windows") ? ".exe" : ""))
            .getAbsolutePath();
    // -dname and -noprompt keep keytool from asking questions. The store and key share one
    // password.
    ProcessBuilder processBuilder = new ProcessBuilder(keytoolPath, "-genkey", "-alias",
        "web-author", "-keyalg", "RSA", "-keystore", jksFile.getAbsolutePath(), "-storepass",
        DEFAULT_KEYSTORE_PASSWORD, "-keypass", DEFAULT_KEYSTORE_PASSWORD, "-dname", "CN=CA",
        "-validity", "3650", "-keysize", "2048", "-noprompt", "-deststoretype", "JKS");


    // After this merge, all keytool output comes through getInputStream.
    processBuilder.redirectErrorStream(true);

    Process keytoolProcess = processBuilder.start();

    int errCode = keytoolProcess.waitFor();

    // A non-zero exit only prints the output and does not throw. A missing keystore is then
    // reported by verifyKeystore.
    if (errCode != 0) {
      printStream(keytoolProcess.getInputStream());
      printStream(keytoolProcess.getErrorStream());
    }
  }

  /**
   * Print the Input Stream.
   * 
   * @param is   Input stream.
   * 
   * @throws IOException
   */
  private static void printStream(InputStream is)
      throws IOException {
    try (BufferedReader br =
        new BufferedReader(new InputStreamReader(is));) {
      String line = null;

      while ((line = br.readLine()) != null) {
        log(line);
      }
    }
  }
  
  /**
   * Extract the Java major version.
   * 
   * @param javaVersionSystemPropertyValue   Java version system variable value.
   * 
   * @return The java major version as double, for example: 1.7
   */
  static double getJavaMajorVersion(String javaVersionSystemPropertyValue) {
    double currentJavaVersion;
    // Old format takes three characters: "1.7.0_40" gives 1.7, and "9.0.1" gives 9.0.
    if (javaVersionSystemPropertyValue.matches("\\d[.]\\d.*")) {// Java version old format (ex. 1.7.0_40)
      currentJavaVersion = Double.parseDouble(javaVersionSystemPropertyValue.substring(0, 3));
    } else {
      // Java version new format (ex. 11.0.2), keep only the leading digits
      javaVersionSystemPropertyValue = javaVersionSystemPropertyValue.replaceAll("[^\\d].*$", "");
      // "17-ea" gives 17.0. A value starting with a non-digit leaves nothing to parse, so
      // parseDouble throws NumberFormatException.
      currentJavaVersion = Double.parseDouble(javaVersionSystemPropertyValue);
    }
    return currentJavaVersion;
  }
  
 
  
  /**
   * Write the administrator credentials in the Apache Shiro configuration file.
   * The administrator will have the admin role. 
   */
  private static void handleShiroUsersSettings() {
    File shiroSettingsFile = new File("tomcat/work/Catalina/localhost/oxygen-xml-web-author/shiro-users.ini");
    String settingFileNewContent = getNewShiroSettingsContent(shiroSettingsFile);
    // A missing file or a file without the placeholder gives null, so the file is not written and
    // no credentials are asked for.
    if (settingFileNewContent != null) {
      replaceFileContent(shiroSettingsFile, settingFileNewContent);
    }
  }



  /**
   * Write the given content in the configuration file.
   * 
   * @param shiroSettingsFile       File where the content will be inserted.
   * @param settingFileNewContent   The content that will replace the content from the file.
   */
  private static void replaceFileContent(File shiroSettingsFile,
      String settingFileNewContent) {
    File temp = null;
    boolean renameTemp = false;

    BufferedWriter writer = null;
    try {
      // Content goes to a sibling ".temp" file first, so a failed write leaves the original file
      // untouched.
      temp = new File(shiroSettingsFile.getParentFile(), shiroSettingsFile.getName() + ".temp");
      FileOutputStream fileOutputStream = new FileOutputStream(temp);
      try{
        // Properties.store output is pure ASCII, so this encoding keeps the entry as produced.
        writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "ISO-8859-1"));
      } catch (UnsupportedEncodingException e) {
        fileOutputStream.close();
      }
      writer.write(settingFileNewContent);
      // Set only after the whole content was handed to the writer.
      renameTemp = true;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          renameTemp = false;
          e.printStackTrace();
        } finally {
          // Decided after close, because close flushes the buffer; a failed close discards the
          // temp file.
          if (!renameTemp) {
            temp.delete();
          } else {
            // File.renameTo may not replace an existing target, so the old file is deleted first.
            shiroSettingsFile.delete();
            temp.renameTo(shiroSettingsFile);
          }
        }
      }
    }
  }

  
  
  /**
   * Create the content of the new configuration file using the given configuration file
   * as template.
   * 
   * @param shiroSettingsFile   File to be used as template.
   * @return The new content, or <code>null</code> if no placeholder was replaced.
   */
  private static String getNewShiroSettingsContent(File shiroSettingsFile) {
    String adminShiroUsernameConfig = "${installer:shiroUsernameConfig}";
    BufferedReader reader = null;
    StringBuilder settingFileNewContent = new StringBuilder();
    boolean saveNewContent = false;

    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(shiroSettingsFile)));
      String currentLine = null;
      while ((currentLine = reader.readLine()) != null) {
        // The credential prompts run only when a line holds the placeholder. Answers are cached,
        // so repeated placeholders prompt once.
        if (currentLine.indexOf(adminShiroUsernameConfig) != -1) {
          String adminShiroUser = getShiroAdminConfig();
          currentLine = currentLine.replace(adminShiroUsernameConfig, adminShiroUser);
          saveNewContent = true;
        }
        // Lines are rejoined with the platform separator, whatever the file used before.
        settingFileNewContent.append(currentLine).append(System.getProperty("line.separator"));
      }
    } catch (FileNotFoundException e) {
    } catch (Exception e) {
      // Any read failure discards the partial content, so the file is left unchanged.
      saveNewContent = false;
      log(e.getMessage());
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          log(e.getMessage());
        }
      }
    }

    return saveNewContent ? settingFileNewContent.toString() : null;
  }
  
  /**
   * Get the admin user config for the shiro configuration file. 
   * For example: user.admin1=&lt;hashed password&gt;, admin
   * 
   * @return  The shiro specific user config. 
   */
  private static String getShiroAdminConfig() {
    String shiroAdminUsername = getAdminUsername();
    String shiroAdminPassword = getAdminPassword();
    Properties props = new Properties();
    props.setProperty("user." + shiroAdminUsername, shiroAdminPassword + ", admin");
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      // store escapes special characters in the key and value. It always writes a timestamp
      // comment line before "user.<name>=<hash>, admin".
      props.store(baos, null);
    } catch (IOException e) {
     
    }
    
    return baos.toString();
  }
  
  /**
   * Ask the user for the administrator user name, until a non-empty ASCII one is given.
   * 
   * @return The trimmed administrator user name.
   */
  private static String getAdminUsername() {
    // The name is cached in a static field, so the prompt appears at most once per run.
    if (adminUsername == null) {
      log("Set up administrator account");
      
      if (isWindows()) {
        log("NOTE: On Windows, avoid using spaces or special characters in the username and password.\n");
      }
      
      while(adminUsername == null || adminUsername.isEmpty()) {
        adminUsername = System.console() != null ? System.console().readLine("Admin user name:") : null;
        // No terminal, or its input ended: the file is left unchanged.
        if (adminUsername == null) {
          throw new IllegalStateException("No administrator user name typed at a terminal, the account is not set up.");
        }
        // A name of spaces alone is empty once trimmed.
        if (adminUsername.trim().isEmpty()) {
          log("Administrator user name cannot be empty !");
          adminUsername = null;
        } else if (adminUsername != null && ! adminUsername.matches("^[\\x00-\\x7F]+$")) {
          log("The username contains invalid characters. Please insert a new username.");
          adminUsername = null;
        } 
      }

      // Trim user name, to avoid unnecessary spaces.
      adminUsername = adminUsername.trim();
    }
    
    return adminUsername;
  }
  
  /**
   * Check the password. It must be non-empty and the two typed passwords must match.
   * 
   * @return The hashed administrator password.
   */
  private static String getAdminPassword() {
    if (adminPassword == null) {
      boolean validPassword = false;
      do {
        char[] typedPassword = System.console().readPassword("Password:");
        if (typedPassword == null) {
          throw new IllegalStateException("No administrator password typed at a terminal, the account is not set up.");
        }
        adminPassword = new String(typedPassword);
        // The "+" also rejects an empty password, which gets the invalid-characters message.
        if (! adminPassword.matches("^[\\x00-\\x7F]+$")) {
          // Invalid characters
          log("The password contains invalid characters. Please insert a new password.");
          adminPassword = null;
        } else {
          char[] typedConfirmation = System.console().readPassword("Confirm password:");
          if (typedConfirmation == null) {
            throw new IllegalStateException("No administrator password typed at a terminal, the account is not set up.");
          }
          String confirmPassword = new String(typedConfirmation);
          if (adminPassword.equals(confirmPassword)) {
            // From here the cached field holds the hash, not the typed text.
            adminPassword = ShiroHasher.shiroDigestPassword(adminPassword);
            validPassword = true;
          } else {
            log("Passwords do not match, try again !");
          }
        }
      } while (!validPassword);
    }

    return adminPassword;
  }

  
  /**
   * Check is current OS is Windows.
   * 
   * @return <code>true</code> if current OS is Windows.
   */
  private static boolean isWindows() {
    boolean isWindows = false;
  	String osName = System.getProperty("os.name").toLowerCase();
  	if (osName != null && (osName.indexOf("win") != -1)) {
  	  isWindows = true;
  	}
  	
  	return isWindows;
  }
  
  /**
   * Print the message in the console.
   * 
   * @param message   Message that will be print
   */
  private static void log(String message) {
    System.out.println(message);
  }
}
