package ro.dalvetec.licenseservlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.activation.sysinfo.Guide;
import ro.dalvetec.licensemanager.signature.ActivationSignature;
import ro.dalvetec.licensemanager.signature.ServerSignature;
import ro.dalvetec.licensemanager.signature.SignatureMatcher;
import ro.dalvetec.util.ServerURLUtil;

/**
 * The license store.
 */
public class LicenseStore {

  /**
   * Logger for logging. 
   */
  private static final Logger log = LoggerFactory.getLogger(LicenseStore.class);
  
  /**
   * Infos from the parsed license, for each sub-server, identified by its key.
   */
  private final Map<String, LicenseInfo> licenseInfos = new HashMap<>();
  /**
   * Computed machine signature out of the encryption key.
   */
  private ServerSignature serverSignature;
  /**
   * Current status of the license server.
   */
  private ActivationStates activationState = ActivationStates.NO_VALID_LICENSE;
  /**
   * Absolute path of the license files to store the license, for each sub-server, identified by its key.
   */
  private final Map<String, File> licenseFiles = new HashMap<>();
  /**
   * ServletContext from which we get the necessary information
   */
  private final ServletContext context;
  /**
   * The  license changed listeners
   */
  private final List<LicenseChangedListener> listeners = new CopyOnWriteArrayList<>();
  
  /**
   * The license folder where license files for different Context Roots are placed.
   */
  File licenseFolder;
  
  /**
   * The URL where the clients can access the License Server administration page.
   */
  private String serverURL;

  /**
   * The encryption key
   */
  private String encryptionKey;

  /**
   * Constructs and loads licenses for all Context Roots.
   * 
   * @param context The servlet context.
   * 
   * @throws NoSuchAlgorithmException
   * @throws IOException
   */
  public LicenseStore(ServletContext context) throws NoSuchAlgorithmException, IOException {
        this.context = context;
        // Published before any license is read, so the attribute exists even when no license file
        // is found.
        getServletContext().setAttribute("activationState", activationState);
        
        // Find the license files of the license store
        licenseFolder = new FileSystemLayout(context).getLicenseFolder();
        // Keeps subdirectories and a root "license.txt"; any other file is ignored.
        File[] files = licenseFolder.listFiles(candidateFile -> {
              return candidateFile.isDirectory() || "license.txt".equals(candidateFile.getName());
        });
        
        for (File file : files) {
          // Only the root license.txt passes the filter as a file, so it is the single-tenant
          // license.
          if (file.isFile()) {
            // It's a single tenant license located in the root of the license folder
            licenseFiles.put(LicenseInfo.MAIN_LICENSE_KEY, file);
            log.info("Added license file: {}", file.getAbsolutePath());
          } else if (file.isDirectory()) {
            // Check if we have a license
            File licenseFile = new File(file, "license.txt");
            // A subdirectory's name becomes its key. A subdirectory without license.txt is
            // skipped.
            if (licenseFile.exists()) {
              licenseFiles.put(file.getName(), licenseFile);
              log.info("Added license file: {}", licenseFile.getAbsolutePath());
            }
          } else {
            // Some other file or directory
            log.debug("Unknown file type for: {}", file);
          }
        }

        // Compute the encryption key and server signature
        encryptionKey = context.getRealPath("/");
        serverURL = loadServerURL();
        // Must be computed before the loop below, since readLicense matches each license against
        // it.
        serverSignature = new ServerSignature(Guide.getMacHash(encryptionKey, true), 
            Guide.hash(serverURL, encryptionKey));
        context.setAttribute("activationCode", serverSignature);
        
        for (Map.Entry<String, File> entry : licenseFiles.entrySet()) {
          readLicense(entry.getKey(), entry.getValue());
        }
  }
  
  /**
   * Add a listener to license change events.
   * 
   * @param listener The listener.
   */
  public void addLicenseChangedListener(LicenseChangedListener listener) {
    // The listener is added before the replay, and the replay goes to every listener. Existing
    // listeners therefore get repeated events and must tolerate them. Keys cleared by
    // storeReceivedLicense are replayed with null.
    this.listeners.add(listener);

    // Fire the current events
    if (!licenseInfos.isEmpty()) {
      for (Map.Entry<String, LicenseInfo> entry : licenseInfos.entrySet()) {
        fireLicenseChangedEvent(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Store the received license at a given key.
   * 
   * @param key The key for the Context Root whose license should be stored.
   * 
   * @param newLicenseInfo The license recevied
   * 
   * @throws LicenseException
   */
  public void storeReceivedLicense(String key, LicenseInfo newLicenseInfo) throws LicenseException {
    // Removal keeps the key with a null value. The file is deleted after memory is cleared, so a
    // failed delete leaves the license on disk for the next start. For an unknown key
    // getLicenseFile also creates the tenant folder.
    if (newLicenseInfo == null) {
      // No new license
      setTheCurrentLicense(key, null);

      File licenseFile = getLicenseFile(key);
      if (licenseFile != null) {
        if (licenseFile.exists() && !licenseFile.delete()) {
          throw new LicenseException("License file cannot be deleted !");
        }
      }
    } else {
      // Licenses without an activation code are refused here, as in readLicense.
      if (newLicenseInfo.getActivationSignature() == null 
          || !matchesMachineSignature(newLicenseInfo.getActivationSignature())) {
        // Reject licenses activated for another server
        String errorMessage = "This license was already activated on a License Server. That License Server's Machine Signature does not match the current server's Machine Signature<br/>."
            + "<a href=\"https://docs.example/doc/help.php?product=editor&platform=standalone&pageId=floating-license-servlet-setup\">Read documentation</a> or contact <a href=\"mailto:support@vendor.example\">support@vendor.example</a> for more details.";
        throw new LicenseException(errorMessage);
      }
      
      // Replace the current license with the received one
      try (FileOutputStream licenseOutputStream = new FileOutputStream(getLicenseFile(key));
          PrintWriter pw = new PrintWriter(licenseOutputStream);) {
        pw.print(newLicenseInfo.getLicenseTextToStore());
        pw.flush();
        // Forces the bytes to the device before memory is updated.
        licenseOutputStream.getFD().sync();
      } catch (IOException e) {
        log.error("Error while flushing the license to disk", e);
      }
      
      // Store the current license to memory
      setTheCurrentLicense(key, newLicenseInfo);
    }
  }

  /**
   * Set the license for a Context Root.
   * 
   * @param key The key for the Context Root.
   * @param newLicenseInfo The license
   */
  private void setTheCurrentLicense(String key, LicenseInfo newLicenseInfo) {
    licenseInfos.put(key, newLicenseInfo);
    // There is one state for the whole store, reflecting the last change to any key. Removing one
    // tenant's license reports NO_VALID_LICENSE even if others remain.
    activationState = newLicenseInfo == null ? ActivationStates.NO_VALID_LICENSE : ActivationStates.ACTIVATED;
    getServletContext().setAttribute("activationState", activationState);
    System.setProperty("com.valtevik.license.server.state", activationState.toString().toLowerCase());
    
    fireLicenseChangedEvent(key, newLicenseInfo);
  }

  /**
   * Fire the license changed event
   * 
   * @param key The Context Root whose license changed.
   * @param newLicenseInfo The new license
   */
  private void fireLicenseChangedEvent(String key, LicenseInfo newLicenseInfo) {
    for (LicenseChangedListener listener : listeners) {
      // A listener exception propagates to the caller and skips later listeners.
      listener.licenseChanged(key, newLicenseInfo);
    }    
  }

  /**
   * 
   * @return The servlet context
   */
  private ServletContext getServletContext() {
    return context;
  }
  
  /**
   * Loads the server URL.
   * 
   * @return The server URL
   */
  private String loadServerURL() {
    File serverURLConfigFile = new FileSystemLayout(context).getServerUrlConfigFile();
    return ServerURLUtil.readServerURL(serverURLConfigFile);
  }

  /**
   * Check if the given server signature matches with the Licence Server signature
   * 
   * @param licenseActivationCode  The activation signature to be tested.
   * @return <code>true</code> if the given activation signature matches the Licence Server signature.
   */
  private boolean matchesMachineSignature(ActivationSignature licenseActivationCode) {
    return SignatureMatcher.signaturesMatch(serverSignature, licenseActivationCode);
  }

  /** 
   * Read a license and parse the information from it. 
   * 
   * @param key      The context root key whose license we need to read.
   * @param file     The license file.
   * @throws IOException 
   */
  private void readLicense(String key, File file) throws IOException {
    String licenseText = getLicenseTextFromDisk(file);
    
    // We set the license only if it was successfully parsed and the activation code is correct.
    LicenseInfo licenseInfoFromLocalFile = null;
    // An empty text, as from a missing file, leaves the key without an entry. A parse failure is
    // logged with the full text and does not stop the other keys.
    if (!licenseText.isEmpty()) {
      try {
        licenseInfoFromLocalFile = new LicenseInfo(licenseText);
      } catch (LicenseException e) {
        log.error("Malformed license received: " + licenseText, e);
      }
    }
    if (licenseInfoFromLocalFile != null) {
      // Check if the activation code from the license, if any, matches the current Licence Server
      if (licenseInfoFromLocalFile.getActivationSignature() != null
          && matchesMachineSignature(licenseInfoFromLocalFile.getActivationSignature())) {
        setTheCurrentLicense(key, licenseInfoFromLocalFile);
      }
    }
  }
  
  /**
   * Get the unparsed license text from disk.
   * 
   * @param licenseFile  The license file from disk.
   * @return The unparsed license text from disk.
   * 
   * @throws IOException
   */
  public String getLicenseTextFromDisk(File licenseFile) throws IOException {
    // Every line gains '\n', so CRLF becomes LF and a final newline is always added. Bytes are
    // decoded with the platform default charset.
    StringBuilder result = new StringBuilder(4000);
    if (licenseFile != null && licenseFile.exists()) {
      BufferedReader in = null;
      try {
        in = new BufferedReader(new InputStreamReader(Files.newInputStream(licenseFile.toPath())));
        String line = in.readLine();
        while (line != null) {
          result.append(line).append('\n');
          line = in.readLine();
        }
      } catch (FileNotFoundException e) {
        // No license on disk ?
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            // Ignored
          }
        }
      }
    }
    return result.toString();
  }

  /**
   * @return The computed server signature from the meta-info of the server 
   */
  public String getServerSignature() {
    return serverSignature.toString();
  }
  
  /** 
   * @return The absolute path of the license file for the main Context Root
   */
  public File getLicenseFile() {
    // Null when no root license file exists and none was stored yet.
    return licenseFiles.get(LicenseInfo.MAIN_LICENSE_KEY);
  }
  
  /**
   * Get the license file for a Context Root.
   * 
   * @param key The contexte root key
   * 
   * @return The license file.
   */
  public File getLicenseFile(String key) {
    // Paths are created once and cached. Key "team" maps to licenseFolder/team/license.txt, and
    // the main key to licenseFolder/license.txt. The tenant folder is made here even if no license
    // is written later.
    File file = licenseFiles.get(key);
    if (file == null) {
      // No license file known yet for this key
      if (!LicenseInfo.MAIN_LICENSE_KEY.equals(key)) {
        // Not the single tenant license 
        file = new File(licenseFolder, key);
        // Make sure the new license folder exists
        file.mkdir();
      } else {
        // The case of the single tenant 
        file = licenseFolder;
      }
      // Add the license name
      file = new File(file, "license.txt");
      licenseFiles.put(key, file);
    }
    return file;
  }

  /**
   * @return The activation state of the specified Licence Server
   */
  public ActivationStates getActivationState() {
    return activationState;
  }

  /**
   * Get the single tenant license.
   * 
   * @return The license.
   */
  public LicenseInfo getLicenseInfo() {
    return licenseInfos.get(LicenseInfo.MAIN_LICENSE_KEY);
  }
  
  /**
   * Get the license for a Context Root
   * 
   * @param key The Context Root key
   * 
   * @return The license info
   */
  public LicenseInfo getLicenseInfo(String key) {
    return licenseInfos.get(key);
  }

  /**
   * Determines if the associated Licence Server's machine signature matches the server URL
   * @param accessServerURL  The server URL used to access the Settings page
   * @return <code>true</code> if the given server URL matches the associated Licence Server machine signature as well as the one saved 
   *         in the serverurl.txt file from the Licence Server config folder.
   */
  public boolean allowsAccess(String accessServerURL) {
    // Requires a single-tenant license, since getLicenseInfo() returns null otherwise.
    ActivationSignature licenseActivationCode = getLicenseInfo().getActivationSignature();
    return ServerURLUtil.allowsAccess(serverURL, accessServerURL, licenseActivationCode);
  }
}
