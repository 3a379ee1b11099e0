package ro.dalvetec.licenseservlet;

import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.licensemanager.base.LicenseMalformedException;
import ro.dalvetec.licensemanager.signature.ActivationSignature;
import ro.dalvetec.licensemanager.util.LicenseFixupUtil;

/**
 * Parses a raw oXygen XML Editor license.
 */
class LicenseParser {
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(LicenseParser.class);
  
  /**
   * Given the date of issue and the validity in days, compute a new date.
   * 
   * @param dateOfIssue The date of issue.
   * @param daysValidity The number of days of validity.
   * @return The expiration date.
   */
  private static Date getExpirationDate(Date dateOfIssue, int  daysValidity) {
    // One day is 86,400,000 ms, and the L suffix keeps the product in long. For example, 365 days
    // gives 31,536,000,000, which is beyond the int range. Days are fixed 24-hour spans, not
    // calendar days.
    return new Date(dateOfIssue.getTime() + 86400000L * daysValidity);
  }

  private final Properties props;

  /**
   * Constructor.
   * 
   * @param licenseText The raw license text.
   * @throws LicenseMalformedException
   */
  LicenseParser(String licenseText)
      throws LicenseMalformedException {
    // Every backslash is doubled (a\b becomes a\\b) so that properties-style escaping reads it
    // back as one literal backslash.
    props = LicenseFixupUtil.getLicenseProperties(licenseText.replace("\\", "\\\\"));
  }

  /** 
   * @param propName Property name whose value will be returned trimmed.
   * @return Returned property value trimmed.
   */
  private String getTrimmedValue(String propName) {
    return PropertiesUtil.getTrimmedValue(props, propName);
  }
  
  /**
   * Read a number from the license or return a default value if the parsing fails.
   * 
   * @param propName       Property name whose value will be returned trimmed.
   * @param defaultValue   Default value if property is not present or it cannot be parsed.
   * @param warnMessage    Warning message if parsing failed.
   * @param logPropValue   <code>true</code> if the property value should be included in the log message.
   * @return A number or <code>defaultValue</code> if not possible to parse.
   */
  private int getNumber(String propName, int defaultValue, String warnMessage, boolean logPropValue) {
    // A missing property makes parseInt(null) throw NumberFormatException, so absence also yields
    // defaultValue. So do decimals and values outside the int range.
    int number = 0;
    String propValue = null;
    try {
      propValue = getTrimmedValue(propName);
      number = Integer.parseInt(propValue);
    } catch (NumberFormatException e) {
      if (warnMessage != null) {
        // Something went wrong parsing the number
        if (logPropValue) {
          log.warn(warnMessage, propValue);
        } else {
          log.warn(warnMessage);
        }
      }
      // But provide the default value
      number = defaultValue; 
    }
    return number;
  }


  /**
   * Get the raw content of the SGN property or null if property is missing.
   * 
   * @return The raw content of the SGN property or null if property is missing.
   */
  String getSGN() {
    return  getTrimmedValue("SGN");
  }

  /**
   * Get the registration name.
   * 
   * @return The registration name or null.
   */
  String getRegistrationName() {
    String licenseRegistrationName = getTrimmedValue("Registration_Name");
    if (licenseRegistrationName != null) {
      // Remove the part introducing the activation code from the registration name.
      int index = licenseRegistrationName.indexOf(" <<");
      // Only a marker after the first character counts, so a name starting with " <<" is kept
      // whole. For example, "Name <<ABC>>" gives "Name".
      if (index > 0) {
        licenseRegistrationName = licenseRegistrationName.substring(0,  index);
      }
    }
    
    return licenseRegistrationName;
  }

  /**
   * Get the activation code.
   * 
   * @return The activation code. 
   */
  ActivationSignature getActivation() {
    ActivationSignature activation = null;
    String registrationName = getTrimmedValue("Registration_Name");
    if (registrationName != null) {
      // The last " <<" is used here, while getRegistrationName cuts at the first one. For example,
      // "N <<x>> <<y>>" gives the name "N" and the activation "y".
      int index = registrationName.lastIndexOf(" <<");
      if (index > 0) {
        // There is an activation string
        String activationPart = registrationName.substring(index + " <<".length());
        // Without a closing ">>" the result stays null, and LicenseStore rejects licenses with no
        // activation.
        if (activationPart.endsWith(">>")) {
          // The activation string starts with " <<" and ends with ">>"
          activation = new ActivationSignature(
            activationPart.substring(0, activationPart.length() - ">>".length())
            .trim());
        }
      }
    }
    return activation;
  }

  /**
   * Get the company from the license.
   * 
   * @return The company from the license.
   */
  String getCompany() {
    return getTrimmedValue("Company");
  }

  /**
   * Get the license category. 
   * 
   * @return The license category.
   */
  String getCategory() {
    // "Corporate-Floating" yields "Corporate". The suffix is read separately by isFloating and
    // getCategoryQualifier.
    String licenseCategory = getTrimmedValue("Category");
    if (licenseCategory != null) {
      // If we encounter categories that look like "Corporate-Floating" we extract 
      // only the first part for further usage.
      licenseCategory = licenseCategory.split("-")[0];
    }
    
    return licenseCategory;
  }

  /**
   * Checks if the current license category is one that is marked as floating.
   * 
   * @return <code>true</code> if this license is floating.
   */
  boolean isFloating() {
    // Reads the raw value because getCategory drops the suffix. The match is case-sensitive.
    String licenseCategory = getTrimmedValue("Category");
    return licenseCategory != null && licenseCategory.endsWith("Floating"); 
  }
  
  /**
   * Get the category qualifier. For example the category qualifier of the
   * "Professional" category is empty string and the qualifier for "Professional -Seat based" is "Seat based".
   * 
   * @return The category qualifier.
   */
  String getCategoryQualifier() {
    // Returns the text after the first dash, untrimmed. For example, "Corporate-Site" gives
    // "Site", which LicenseInfo compares exactly to mark unlimited seats. Returns "" rather than
    // null.
    String licenseCategory = getTrimmedValue("Category");
    if (licenseCategory != null && licenseCategory.contains("-")) {
      // If we encounter categories that look like "Corporate-Floating" we extract 
      // the part after the first dash.
      return licenseCategory.substring(licenseCategory.indexOf("-") + 1);
    }
    return "";
  }

  /**
   * Get the number of licenses.
   * 
   * @return number of licenses.
   */
  int getNumberOfLicenses() {
    // A missing or empty value counts as zero licenses
    String nOfLics = getTrimmedValue("Number_of_Licenses");
    // Writing "0" back into props makes the parse succeed, so a missing or blank count returns 0
    // without the warning. Only non-numeric text logs it. LicenseInfo rejects the 0.
    if (nOfLics == null || nOfLics.isEmpty()) {
      props.setProperty("Number_of_Licenses", "0");
    }
    return getNumber("Number_of_Licenses", 0, "Cannot parse number: {}", true);
  }


  /**
   * Get the licensed component.
   * 
   * @return The licensed component.
   */
  String getComponent() {
    String rawLicenseComponent = getRawComponent();
    // Dashes become spaces behind an escaped prefix. For example, "Eclipse-Plugin,X" gives
    // "&lt;oXygen/> Eclipse Plugin".
    return rawLicenseComponent == null 
        ? getTrimmedValue("Component")
        : "&lt;oXygen/> " + rawLicenseComponent.replace('-', ' ');
  }

  /**
   * Get the raw licensed component
   * 
   * @return the raw licensed component.
   */
  String getRawComponent() {
    String licenseComponent = getTrimmedValue("Component");
    return licenseComponent == null 
        ? null
        : licenseComponent.split(",")[0];
  }

  /**
   * Get the version of the license
   * 
   * @return The version.
   */
  String getVersion() {
    return getTrimmedValue("Version");
  }

  /**
   * Get the license start date.
   * 
   * @return  The license start date.
   * 
   * @throws ParseException
   */
  Date getStartDate() throws ParseException {
    // A ParseException propagates when the Date text does not match the shared format.
    return DateFormats.COMPLICATED_DF.get().parse(getTrimmedValue("Date"));
  }

  /**
   * @return The number of days included in the maintenance or <code>0</code> if not detected.
   */
  int getMaintenanceDays() {
    // No warning is passed, so a missing or non-numeric maintenance value is silently 0.
    return getNumber("Maintenance", 0, null, false);
  }

  /**
   * @return The maintenance expiration date.
   * @throws ParseException
   */
  Date getMaintenanceExpirationDate() throws ParseException {
    int maintenanceDays = getMaintenanceDays(); 
    // Null unless the day count is positive.
    return maintenanceDays > 0 ? getExpirationDate(getStartDate(), maintenanceDays) : null;
  }

  /**
   * @return True if is a subscription-based license.
   */
  boolean isSubscription() {
    // Presence alone decides. "Subscription=" counts as a subscription of 0 days, which expires on
    // the start date.
    return getTrimmedValue("Subscription") != null;
  }

  /**
   * @return The number of days for the subscription.
   */
  int getSubscriptionDays() {
    // The Subscription value itself is the duration in days.
    return isSubscription()
        ? getNumber("Subscription", 0, "Subscription duration could not be parsed: {}. Defaulting to 0.", true)
        : 0;
  }
  
  /**
   * @return The subscription expiration date.
   * 
   * @throws ParseException
   */
  Date getSubscriptionExpirationDate() throws ParseException {
    return isSubscription()
        ? getExpirationDate(getStartDate(), getSubscriptionDays())
        : null;
  }

  /**
   * @return True if it's a trial license.
   */
  boolean isTrial() {
    // Same rule as for subscriptions: presence marks a trial, and the value is its length in days.
    return getTrimmedValue("Trial") != null;
  }

  /**
   * @return The number of days for the trial.
   */
  private int getTrialDays() {
    return isTrial() ? getNumber("Trial", 0, "Trial duration could not be parsed: {}. Defaulting to 0.", true) : 0;
  }

  /**
   * @return The trial expiration date.
   * 
   * @throws ParseException
   */
  Date getTrialExpirationDate() throws ParseException {
    return isTrial()
        ? getExpirationDate(getStartDate(), getTrialDays())
        : null;
  }
}
