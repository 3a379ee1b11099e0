package ro.dalvetec.licenseservlet;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.UnavailableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.db.BaseDBSupport;
import ro.dalvetec.db.floating.FloatingRepo;
import ro.dalvetec.db.nonfloating.NamedUserRepo;
import ro.dalvetec.licenseservlet.store.AllowedUsersStore;

/**
 * Used to initialize some services or objects that we will use
 * during the execution of the servlet.
 */
public class LicenseServletStarter implements ServletContextListener, BaseServletConstants{

  /**
   * Logger for logging. 
   */
  private static final Logger log = LoggerFactory.getLogger(LicenseServletStarter.class);

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    log.info("*************** <oXygen/> License Servlet Initializer started ***************");
    ServletContext context = sce.getServletContext();
    // On failure "param_license_store" stays unset and "param_startup_exception" holds the cause,
    // so readers must check both.
    try {
      LicenseStore licenseStore = new LicenseStore(context);
      context.setAttribute("param_license_store", licenseStore);
      context.setAttribute("param_usage_database", openUsageDatabase(licenseStore));
    } catch (NoSuchAlgorithmException nsae) {
      // UnavailableException has no constructor taking a cause, hence initCause.
      UnavailableException ue = new UnavailableException("Could not compute machine signature.");
      ue.initCause(nsae);
      log.error(ue.getMessage(), ue);
      context.setAttribute("param_startup_exception", ue);
    } catch (IOException | SQLException e) {
      UnavailableException ue = new UnavailableException(e.getMessage());
      ue.initCause(e);
      log.error(e.getMessage(), e);
      context.setAttribute("param_startup_exception", ue);
    }
    // Runs whether or not the license store was created.
    File allowedUsersConfig = new FileSystemLayout(context).getAllowedUsersConfigFile();
    context.setAttribute("allowed_users_store", new AllowedUsersStore(allowedUsersConfig));
  }

  /**
   * Open the usage database in the license folder: for floating licenses when the main license is
   * floating, else for named users, whose license count follows the store's main license.
   *
   * @param licenseStore The license store.
   * @return The usage database.
   * @throws SQLException If the database cannot be opened.
   */
  private static BaseDBSupport openUsageDatabase(LicenseStore licenseStore) throws SQLException {
    File licenseFolder = licenseStore.licenseFolder;
    LicenseInfo mainLicense = licenseStore.getLicenseInfo();
    if (mainLicense != null && mainLicense.isFloating()) {
      return new FloatingRepo(new File(licenseFolder, "floating-usage").getAbsolutePath());
    }
    NamedUserRepo namedUserRepo = new NamedUserRepo(new File(licenseFolder, "named-user-usage").getAbsolutePath());
    licenseStore.addLicenseChangedListener(namedUserRepo);
    return namedUserRepo;
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    Object usageDatabase = sce.getServletContext().getAttribute("param_usage_database");
    if (usageDatabase instanceof BaseDBSupport) {
      ((BaseDBSupport) usageDatabase).shutdownDatabase();
    }
    log.info("*************** <oXygen/> License Servlet Initializer ended ***************");
  }
}
