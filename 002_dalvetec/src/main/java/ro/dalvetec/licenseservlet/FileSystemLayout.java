package ro.dalvetec.licenseservlet;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * Where the license server keeps its files: the license folder holds license.txt for the single
 * tenant, one subfolder per context root with its own license.txt, serverurl.txt and
 * allowedusers.txt.
 * <p>
 * The license folder is the system property {@value #LICENSE_FOLDER_PROPERTY} when set, else
 * {@value #DEFAULT_LICENSE_FOLDER} in the web application.
 */
public class FileSystemLayout {

  /**
   * The system property that points the license folder at another folder.
   */
  public static final String LICENSE_FOLDER_PROPERTY = "license.folder";

  /**
   * The license folder, relative to the web application's folder, when the property is not set.
   */
  static final String DEFAULT_LICENSE_FOLDER = "WEB-INF/license";

  private final File licenseFolder;

  /**
   * @param context The servlet context.
   */
  public FileSystemLayout(ServletContext context) {
    String folder = System.getProperty(LICENSE_FOLDER_PROPERTY);
    licenseFolder = folder != null ? new File(folder) : new File(context.getRealPath("/"), DEFAULT_LICENSE_FOLDER);
    // The license store lists this folder, so it must exist.
    licenseFolder.mkdirs();
  }

  /**
   * @return The license folder.
   */
  public File getLicenseFolder() {
    return licenseFolder;
  }

  /**
   * @return The file holding the URL where clients reach the license server.
   */
  public File getServerUrlConfigFile() {
    return new File(licenseFolder, "serverurl.txt");
  }

  /**
   * @return The file holding the names of the allowed users, one a line.
   */
  public File getAllowedUsersConfigFile() {
    return new File(licenseFolder, "allowedusers.txt");
  }
}
