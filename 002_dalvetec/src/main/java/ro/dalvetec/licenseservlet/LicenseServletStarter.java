package ro.dalvetec.licenseservlet;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.UnavailableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
      context.setAttribute("param_license_store", new LicenseStore(context));
    } catch (NoSuchAlgorithmException nsae) {
      // UnavailableException has no constructor taking a cause, hence initCause.
      UnavailableException ue = new UnavailableException("Could not compute machine signature.");
      ue.initCause(nsae);
      log.error(ue.getMessage(), ue);
      context.setAttribute("param_startup_exception", ue);
    } catch (IOException e) {
      UnavailableException ue = new UnavailableException(e.getMessage());
      ue.initCause(e);
      log.error(e.getMessage(), e);
      context.setAttribute("param_startup_exception", ue);
    }
    // Runs whether or not the license store was created.
    File allowedUsersConfig = new FileSystemLayout(context).getAllowedUsersConfigFile();
    context.setAttribute("allowed_users_store", new AllowedUsersStore(allowedUsersConfig));
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    log.info("*************** <oXygen/> License Servlet Initializer ended ***************");
  }
}
