package ro.dalvetec.licenseservlet;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.licensemanager.base.LicenseMalformedException;
import ro.dalvetec.licensemanager.signature.ActivationSignature;

/**
 * The license
 */
public class LicenseInfo {

  /**
   * Logger
   */
  private static final Logger log = LoggerFactory.getLogger(LicenseInfo.class);
  
  /**
   * Main license key. Used for single tenant license servers.
   */
  public static final String MAIN_LICENSE_KEY = "/";

  /**
   * List of unlimited seats classes.
   */
  private static final Set<String> UNLIMITED_LICENSES = new HashSet<>(Arrays.asList("Corporate", "Site"));

  /**
   * Text of the license.
   */
  private final String licenseText;

  /**
   * The category of the license: Authors, Professional, Enterprise,
   * Corporate, Academic,this license refers to.
   */
  private String licenseCategory;

  /**
   * The user registration name.
   */
  private String licenseRegistrationName;

  /**
   * Company
   */
  private String licenseCompany;

  /**
   * Licensed component for the related category(Oxygen, Eclipse,
   * Netbeans, Intellij, Framework, DITA Open Toolkit)
   */
  private String licenseComponent;

  /**
   * License date.
   */
  private Date licenseDate;

  /**
   * When maintenance expires for the license.
   */
  private Date licenseMaintenanceDate;

  /**
   * How many days of maintenance will be offered.
   */
  private int licenseMaintenance;

  /**
   * How many licenses were purchased.
   */
  private int licenseCount;

  /**
   * Version of the product the license was issued to.
   */
  private String licenseVersion;

  /**
   * The activation code encoded in the licence
   */
  private ActivationSignature activationSignature;

  /**
   * SGN field
   */
  private String signature;

  private boolean isSubscription;
  /**
   * End date of the subscription in case this is a subscription license
   */
  private Date subscriptionExpirationDate;
  
  /**
   * Is license trial?
   */
  private boolean isTrial;
  private Date trialExpirationDate;
  private boolean isFloating;

  private String rawLicenseComponent;
  
  /**
   * Days for which subscription is valid.
   */
  private int subscriptionDays;
  
  /**
   * The category qualifier.
   */
  private String categoryQualifier;
  
  /**
   * Construct a new license.
   * 
   * @param licenseText          License text.
   *
   * @throws LicenseException If the license could not be loaded. 
   */
  public LicenseInfo(final String licenseText) throws LicenseException {
    this.licenseText = licenseText;
    try {
      parseLicenseContent();
    } catch (LicenseMalformedException | ParseException e) {
      throw new LicenseException(e.getMessage(), e);
    }
  }

  /**
   * Parse the license content and set data on the class.
   * 
   * @throws LicenseException         If parsing fails because the license content is somehow not valid
   * @throws LicenseMalformedException If parsing fails because the license is malformed.
   * @throws ParseException If parsing fails because we can't parse the start date.
   */
  private void parseLicenseContent() throws LicenseException, LicenseMalformedException, ParseException {
    final LicenseParser licenseParser = new LicenseParser(licenseText);
    
    log.debug("License file loaded... \n{}", licenseText);

    activationSignature = licenseParser.getActivation();
    licenseCategory = licenseParser.getCategory();
    this.isFloating = licenseParser.isFloating();
    log.debug("License category: {}", licenseCategory);

    licenseCount = licenseParser.getNumberOfLicenses();
    if (licenseCount <= 0) {
      log.error("Invalid license! License count: {}", licenseCount);
      throw new LicenseException("Invalid license! License count: " + licenseCount);
    }
    log.debug("Number of licenses: {}", licenseCount);

    licenseVersion = licenseParser.getVersion();

    licenseRegistrationName = licenseParser.getRegistrationName();
    log.debug("Registration name: {}", licenseRegistrationName);

    licenseCompany = licenseParser.getCompany();
    log.debug("Company: {}", licenseCompany);

    licenseComponent = licenseParser.getComponent();
    rawLicenseComponent = licenseParser.getRawComponent();
    log.debug("Licensed component: {}", licenseComponent);

    licenseMaintenance = licenseParser.getMaintenanceDays();
    licenseDate = licenseParser.getStartDate();

    if (licenseMaintenance > 0) {
      licenseMaintenanceDate = licenseParser.getMaintenanceExpirationDate();
      log.debug("License maintenance until: {}", licenseMaintenanceDate);
    }

    signature = licenseParser.getSGN();
    if (signature == null) {
      // Could not find an SGN field.
      log.debug("Invalid license! SGN field is missing!");
      throw new LicenseException("Invalid license: The license key must contain a SGN field.");
    }

    isSubscription = licenseParser.isSubscription();
    
    if (isSubscription) {
      subscriptionDays = licenseParser.getSubscriptionDays();
      subscriptionExpirationDate = licenseParser.getSubscriptionExpirationDate();
      log.debug("Subscription active until: {}", subscriptionExpirationDate);
    }

    isTrial = licenseParser.isTrial();
    if (isTrial) {
      trialExpirationDate = licenseParser.getTrialExpirationDate();
      log.debug("Trail active until: {}", trialExpirationDate);
    }

    categoryQualifier = licenseParser.getCategoryQualifier();
  }

  /**
   * @return The license text to send to the client side of the application.
   */
  public String getLicenseTextToSend() {
    // The license must have no new lines
    return licenseText
        .replace("\r", "")
        .replace('\n', '\u000B');
  }

  /**
   * @return The license text to store in a file.
   */
  public String getLicenseTextToStore() {
    return licenseText;
  }

  /**
   * @return The activation code embedded in the license
   */
  public ActivationSignature getActivationSignature() {
    return activationSignature;
  }

  /**
   * @return <code>true</code> if this license is a subscription
   */
  public boolean isSubscription() {
    return isSubscription;
  }

  /**
   * @return The end date of the subscription in case this is a subscription license
   */
  public Date getSubscriptionExpirationDate() {
    return subscriptionExpirationDate;
  }

  /**
   * @return the license signature
   */
  public String getSignature() {
    return signature;
  }

  /**
   * @return the licenseRegistrationName
   */
  public String getLicenseRegistrationName() {
    return licenseRegistrationName;
  }

  /**
   * @return the licenseCompany
   */
  public String getLicenseCompany() {
    return licenseCompany;
  }

  /**
   * @return the licenseCategory
   */
  public String getLicenseCategory() {
    return licenseCategory;
  }

  /**
   * @return the number of licenses for this license or an empty optional for an unlimited number.
   */
  public Optional<Integer> getLicenseCount() {
    if (hasUnlimitedSeats()) {
      return Optional.empty();
    }
    return Optional.of(licenseCount);
  }

  /**
   * @return true if this has unlimited seats
   */
  public boolean hasUnlimitedSeats() {
    return UNLIMITED_LICENSES.contains(categoryQualifier);
  }

  /**
   * @return the number of licenses as it appears in the license file.
   */
  public int getRawNumberOfLicenses() {
    return licenseCount;
  }

  /**
   * @return true if this license is a trial (not a full license)
   */
  public boolean isTrial() {
    return isTrial;
  }

  /**
   * @return true if the license is floating
   */
  public boolean isFloating() {
    return isFloating;
  }

  /**
   * @return the trialExpirationDate
   */
  public Date getTrialExpirationDate() {
    return trialExpirationDate;
  }

  /**
   * @return the rawLicenseComponent
   */
  public String getRawLicenseComponent() {
    return rawLicenseComponent;
  }

  public String getLicenseVersion() {
    return licenseVersion;
  }

  public Date getLicenseDate() {
    return licenseDate;
  }

  public String getLicenseComponent() {
    return licenseComponent;
  }

  public int getLicenseMaintenance() {
    return licenseMaintenance;  
  }

  public Date getLicenseMaintenanceDate() {
    return licenseMaintenanceDate;
  }

  public int getSubscriptionDays() {
    return subscriptionDays;
  }
}
