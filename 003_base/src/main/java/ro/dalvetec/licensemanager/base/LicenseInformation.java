package ro.dalvetec.licensemanager.base;

import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import ro.dalvetec.basic.util.Equaler;
import ro.dalvetec.basic.util.NumberParserUtil;
import ro.dalvetec.basic.util.StringListUtil;
import ro.dalvetec.licensemanager.signature.ActivationSignature;

/**
 * License data parsed from a properties file or built directly. The properties constructor and
 * store() use the same keys, so data written by store() can be read back by the properties
 * constructor.
 */
public class LicenseInformation {

  public static final int LICENSE_TYPE_8_DAYS = 8;
  public static final int LICENSE_TYPE_15_DAYS = 15;
  public static final int LICENSE_TYPE_31_DAYS = 31;
  public static final int LICENSE_TYPE_61_DAYS = 61;
  public static final int LICENSE_TYPE_75_DAYS = 75;
  public static final int LICENSE_TYPE_91_DAYS = 91;
  public static final int LICENSE_TYPE_121_DAYS = 121;
  public static final int LICENSE_TYPE_181_DAYS = 181;
  public static final int LICENSE_TYPE_183_DAYS = 183;
  public static final int LICENSE_TYPE_365_DAYS = 365;
  public static final int LICENSE_TYPE_366_DAYS = 366;
  public static final int LICENSE_NFR_366_DAYS = 366;
  public static final int LICENSE_NFR_183_DAYS = 183;

  public static final String SAXON_EE_LICENSED_ENV = "SAXON_EE_LICENSED_ENV";
  public static final String OXYGEN_LICENSED_ENV = "OXYGEN_LICENSED_ENV";
  
  /** 
   * The suffix we use on the used registered name, denoting that this license is for redundancy
   * of a previous one. 
   */
  private static final String REDUNDANCY_MARKER = " - Redundancy";
  
  /**
   * The suffix we use on the category to denote classroom license.
   */
  public static final String CATEGORY_SUFFIX_ACADEMIC_CLASSROOM = "-Classroom";
  
  /**
   * The suffix we use on the category to denote departmental license.
   */
  public static final String CATEGORY_SUFFIX_ACADEMIC_DEPARTMENTAL = "-Departmental";

  /**
   * The suffix we use on the category to denote floating license.
   */
  public static final String CATEGORY_SUFFIX_FLOATING = "-Floating";
  
  /**
   * The suffix we use on the category to denote site license.
   */
  public static final String CATEGORY_SUFFIX_SITE = "-Site";

  /**
   * The suffix we use on the category to denote corporate license.
   */
  public static final String CATEGORY_SUFFIX_CORPORATE = "-Corporate";
  
  /** 
   * The text marking the start of extra information in the name of the registration. 
   */
  private static final String EXTRA_INFO_START = " <<";
  
  /** 
   * The text marking the end of extra information in the name of the registration. 
   */
  private static final String EXTRA_INFO_END = ">>";

  
  int numberOfLicenses;
  int numberOfSites;
  String registrationName;
  String company;
  private LicenseKind licenseKind = LicenseKind.TRIAL;
  int duration;
  Date startDate;
  private Date expireDate;
  String version;
  List<String> components;
  String category;
  String signature;
  
  public static final String LI_REGISTRATION_NAME = "Registration_Name";
  public static final String LI_COMPANY = "Company";
  public static final String LI_CATEGORY = "Category";
  public static final String LI_NUMBER_OF_SITES = "Number_of_Sites";
  public static final String LI_NUMBER_OF_LICENSES = "Number_of_Licenses";
  public static final String PERSONAL_USE_STRING = "Personal Use";
  public static final String LI_VERSION = "Version";
  public static final String LI_COMPONENT = "Component";
  public static final String LI_START_DATE = "Date";
  /** Old style duration */
  public static final String LI_DURATION_OLD = "Duration";
  public static final String LI_TRIAL = "Trial";
  public static final String LI_SUBSCRIPTION = "Subscription";
  public static final String LI_NFR = "Not-For-Resale";
  public static final String LI_DEVELOPMENT = "Development";
  public static final String LI_IS_EVALUATION = "EvaluationOnly";
  public static final String LI_MAINTENANCE = "Maintenance";
  public static final String LI_SIGNATURE = "SGN";

  /** License location, if any. */
  private URL licenseLocation;
  
  /**
   * Link to buy renewal page.
   */
  private static final String BUY_SUBSCRIPTION_RENEWAL_PHP = "http://shop.example/subscription_management/buy_renewal.php";

  /**
   * Additional properties, specifying various attributes like the kind of floating license.
   */
  private Properties additionalProperties;

  /**
   * Create a new LicenseInformation from the specified set of properties.
   * @param properties Properties file to get the information from.
   * @throws LicenseMalformedException If license properties file is malformed.
   */
  public LicenseInformation(Properties properties) throws LicenseMalformedException {
    setRegistrationName(properties.getProperty(LI_REGISTRATION_NAME));
    setCompany(properties.getProperty(LI_COMPANY));
    // Check personal category for compatibility with old versions
    if("Personal".equals(properties.getProperty(LI_CATEGORY))) {
      if("1".equals(properties.getProperty(LI_NUMBER_OF_LICENSES))) {
        setCompany(PERSONAL_USE_STRING);
      } else {
        throw new LicenseMalformedException(
            "Number of licenses cannot be different than 1 if license category is Personal");
      }
    }
    
    // Basic validation
    BasicLicenseInformationValidator.checkLicenseInformation(properties);
    
    // Parse signature
    signature = properties.getProperty(LI_SIGNATURE);
    
    DateFormat dateFormat = getDateFormat();
    Date inputDate;
    try {
      // The date must be month-day-year with a four-digit year, US locale; surrounding whitespace
      // is trimmed.
      inputDate = dateFormat.parse(properties.getProperty(LI_START_DATE).trim());
      setStartDate(inputDate, dateFormat);
      // Parse number of licenses/sites
      if(properties.containsKey(LI_NUMBER_OF_LICENSES)) {
        try {
          numberOfLicenses = NumberParserUtil.parseInt(properties.getProperty(LI_NUMBER_OF_LICENSES).trim());
        } catch (ro.dalvetec.basic.util.NumberFormatException e) {
          throw new LicenseMalformedException(
              "Unparsable number of licenses: " + properties.getProperty(LicenseInformation.LI_NUMBER_OF_LICENSES));
        }
      } else if (properties.containsKey(LI_NUMBER_OF_SITES)) {
        try {
          numberOfSites = NumberParserUtil.parseInt(properties.getProperty(LI_NUMBER_OF_SITES).trim());
        } catch (ro.dalvetec.basic.util.NumberFormatException e) {
          throw new LicenseMalformedException(
              "Unparsable number of sites: " + properties.getProperty(LicenseInformation.LI_NUMBER_OF_SITES));
        }
      }
    } catch (ParseException e) {
      throw new LicenseMalformedException("Unparsable date: " + properties.getProperty(LI_START_DATE));
    }
    
    // Set licence kind and duration
    int trialDuration = setLicenseKindAndDuration(properties);
    
    setComponents(StringListUtil.extractStringList(properties.getProperty(LI_COMPONENT), true, false, null));
    // Only the first extracted version is kept; old-style files repeat the same version once per
    // component.
    setVersion(StringListUtil.extractStringList(properties.getProperty(LI_VERSION), true, false, null).get(0));
    setCategory(properties.getProperty(LI_CATEGORY));

    // Initialize expire date based on license type
    setExpireDate(startDate, trialDuration, dateFormat);
    
    // Keep the remaining properties as additional properties
    additionalProperties = new Properties();
    additionalProperties.putAll(properties);
    additionalProperties.remove(LI_REGISTRATION_NAME);
    additionalProperties.remove(LI_COMPANY);
    additionalProperties.remove(LI_CATEGORY);
    additionalProperties.remove(LI_NUMBER_OF_LICENSES);
    additionalProperties.remove(LI_SIGNATURE);
    additionalProperties.remove(LI_START_DATE);
    additionalProperties.remove(LI_COMPONENT);
    additionalProperties.remove(LI_VERSION);
    additionalProperties.remove(LI_COMPANY);
    additionalProperties.remove(LI_DURATION_OLD);
    additionalProperties.remove(LI_TRIAL);
    additionalProperties.remove(LI_SUBSCRIPTION);
    additionalProperties.remove(LI_NFR);
    additionalProperties.remove(LI_DEVELOPMENT);
    additionalProperties.remove(LI_IS_EVALUATION);
    additionalProperties.remove(LI_MAINTENANCE);
    // Marker keys are matched after trimming and upper-casing, so any case is dropped. They are
    // collected first because removing during iteration of the key set would throw
    // ConcurrentModificationException.
    List<Object> keysToRemove = new ArrayList<>();
    for (Object keyObj : additionalProperties.keySet()) {
      String key = ((String) keyObj).trim().toUpperCase();
      if (key.contains("START-LICENSE-KEY") || key.contains("END-LICENSE-KEY")) {
        keysToRemove.add(keyObj);
      }
    }

    // Remove the license key start/end markers.
    for (Object key : keysToRemove) {
      additionalProperties.remove(key);
    }
    
  }

  /**
   * Set license kind and duration, using old and new style detection of license kind.
   * 
   * @param properties Properties corresponding to license.
   * @throws LicenseMalformedException thrown if a duration value is malformed.
   * 
   * @return Trial duration.
   */
  private int setLicenseKindAndDuration(Properties properties) throws LicenseMalformedException {
    LicenseKind licKind = null;
    int durationDays = 0;
    boolean useDurationDays = true;
    
    String durationOld = properties.getProperty(LI_DURATION_OLD);
    String evaluation = properties.getProperty(LI_IS_EVALUATION, "false");
    String trial = properties.getProperty(LI_TRIAL);
    String subscription = properties.getProperty(LicenseInformation.LI_SUBSCRIPTION);
    String nfr = properties.getProperty(LicenseInformation.LI_NFR);
    String development = properties.getProperty(LicenseInformation.LI_DEVELOPMENT);
    String maintenance = properties.getProperty(LicenseInformation.LI_MAINTENANCE);
    // Kind is chosen by the first key present, in this order: old-style Duration, EvaluationOnly,
    // Trial, Subscription, Not-For-Resale, Development, otherwise permanent with Maintenance. A
    // license carrying both Trial and Subscription is therefore read as a trial.
    if (durationOld != null) { 
      durationOld = durationOld.trim();
      // In the old style, "-" means permanent with no duration; any other value must be a number
      // of trial days.
      if("-".equals(durationOld)) {
        licKind = LicenseKind.PERMANENT;
        durationDays = 0;
      } else {
        licKind = LicenseKind.TRIAL;
        try {
          durationDays = NumberParserUtil.parseInt(durationOld);
        } catch (ro.dalvetec.basic.util.NumberFormatException e) {
          throw new LicenseMalformedException(
              "Unparsable license duration: " + properties.getProperty(LicenseInformation.LI_DURATION_OLD));
        }
      }
    } else if (Boolean.parseBoolean(evaluation.trim())) {
      licKind = LicenseKind.EVALUATION;
      durationDays = LICENSE_TYPE_366_DAYS;
    } else if (trial != null) {
      licKind = LicenseKind.TRIAL;
      try {
        durationDays = NumberParserUtil.parseInt(trial.trim());
      } catch (ro.dalvetec.basic.util.NumberFormatException e) {
        throw new LicenseMalformedException("Unparsable trial duration: " + trial);
      }
    } else if (subscription != null) {
      licKind = LicenseKind.SUBSCRIPTION;
      try {
        durationDays = NumberParserUtil.parseInt(subscription.trim());
      } catch (ro.dalvetec.basic.util.NumberFormatException e) {
        throw new LicenseMalformedException("Unparsable license subscription: " + subscription);
      }
    } else if (nfr != null) {
      licKind = LicenseKind.NOT_FOR_RESALE;
      // The 366-day default survives if the value does not parse. Unlike Trial and Subscription, a
      // bad value here does not reject the license.
      durationDays = LicenseInformation.LICENSE_NFR_366_DAYS;
      try {
        durationDays = NumberParserUtil.parseInt(nfr.trim());
      } catch (ro.dalvetec.basic.util.NumberFormatException e) {
        // Use default;
      }
    } else if (development != null) {
      licKind = LicenseKind.DEVELOPMENT;
      durationDays = LicenseInformation.LICENSE_TYPE_366_DAYS;
      try {
        durationDays = NumberParserUtil.parseInt(development.trim());
      } catch (ro.dalvetec.basic.util.NumberFormatException e) {
        // Use default;
      }
    } else {
      // Reached only when no kind key is present, so the Maintenance value must parse or the
      // license is rejected.
      licKind = LicenseKind.PERMANENT;
      try {
        durationDays = NumberParserUtil.parseInt(maintenance.trim());
        // For a permanent license the maintenance days are kept as the duration but are not used
        // for expiry.
        useDurationDays = false;
      } catch (ro.dalvetec.basic.util.NumberFormatException e) {
        throw new LicenseMalformedException("Unparsable license maintenance: " + maintenance);
      }
    }
    
    setLicenseKind(licKind);
    setDuration(durationDays);
    
    // Only the returned value drives the expire date. Example: Maintenance=365 stores duration 365
    // but returns 0, so the expire date equals the start date.
    return useDurationDays ? durationDays : 0;
  }
  
  /**
   * Creates a new LicenseInformation.
   * 
   * @param name Associated user. 
   * @param company Associated company.
   * @param licenseKind The kind of license. One of evaluation, trial, subscription, NFR, development or maintenance
   *  (permanent).
   * @param duration Duration of license, in days.
   * @param startDate Start date.
   * @param components List of component names associated with the version(s).
   * @param version Version numbers.
   * @param category Category of license. 
   * @param numberOfLicenses Number of licenses.
   *  
   * @throws LicenseMalformedException Error.
   */
  @Deprecated
  public LicenseInformation(
      String name,
      String company,
      LicenseKind licenseKind,
      int duration,
      Date startDate,
      List<String> components,
      String version,
      String category,
      int numberOfLicenses
  ) throws LicenseMalformedException {
    // Builds the additional properties from the components, so callers of this form cannot pass
    // their own.
    this(name, company, licenseKind, duration, startDate, components, version, category, numberOfLicenses,
        computeAdditionalPropertiesForFeedback(components, numberOfLicenses));   
  }
  
  /**
   * Computes the additional properties for a Feedback license.
   */
  @Deprecated
  private static Properties computeAdditionalPropertiesForFeedback(List<String> components, int numberOfLicenses) {
    Properties additionalProperties = new Properties();
    // Only a first component of exactly "Feedback" records the count as Number_of_Sites.
    if(components.get(0).equals("Feedback"))  {
      additionalProperties.put(LI_NUMBER_OF_SITES, String.valueOf(numberOfLicenses));
    }
    return additionalProperties;
  }

  /**
   * Creates a new LicenseInformation.
   * @param name Associated user. 
   * @param company Associated company.
   * @param licenseKind The kind of license. One of evaluation, trial, subscription, 
   * 		               NFR, development or maintenance (permanent).
   * @param duration Duration of license, in days.
   * @param startDate Start date.
   * @param components List of component names associated with the version(s).
   * @param version Version numbers.
   * @param category Category of license. 
   * @param numberOfLicenses Number of licenses.
   * @param additionalProperties Additional license properties, specific to various versions. 
   *  
   * @throws LicenseMalformedException Error.
   */
  public LicenseInformation(
      String name, 
      String company, 
      LicenseKind licenseKind, 
      int duration, 
      Date startDate, 
      List<String> components, 
      String version, 
      String category,
      int numberOfLicenses,
      Properties additionalProperties
  ) throws LicenseMalformedException {
    this.additionalProperties = additionalProperties;
    
    // Evaluation is forced to 366 days, overriding the duration argument, before the duration is
    // stored.
    if(licenseKind == LicenseKind.EVALUATION) {
      duration = LicenseInformation.LICENSE_TYPE_366_DAYS;
    }
    
    setRegistrationName(name);
    setCompany(company);
    setLicenseKind(licenseKind);
    setDuration(duration);
    setComponents(components);
    setVersion(version);
    
    // An "SVN-" prefix is dropped, e.g. "SVN-Professional" becomes "Professional".
    if(category.startsWith("SVN-")) {
      category = category.substring("SVN-".length());
    }
    
    setCategory(category);
    // Permanent licenses get no offset, so they expire on their start date.
    setExpireDate(startDate, licenseKind != LicenseKind.PERMANENT ? duration : 0, getDateFormat());
    // For Feedback the count goes to numberOfSites and numberOfLicenses stays 0, so store() will
    // not write Number_of_Licenses.
    if(components.get(0).equals("Feedback")) {
      numberOfSites = numberOfLicenses;
    } else {
      this.numberOfLicenses = numberOfLicenses;
    }
  }
  
  /**
   * Creates a new date format.
   * @return The new date format.
   */
  public static DateFormat getDateFormat()
  {
  	// A new instance each time, because SimpleDateFormat is not safe to share across threads.
  	return new SimpleDateFormat("MM-dd-yyyy", Locale.US);
  }

  /**
   * Set the registered name.
   * @param registrationName The registered name.
   * @throws LicenseMalformedException No name is given.
   */
  private void setRegistrationName(String registrationName) throws LicenseMalformedException
  {
    // Whitespace-only names are rejected the same as null.
    if (registrationName != null) {
      registrationName = registrationName.trim();
    }
    
    if (registrationName != null && registrationName.length() > 0)
    {
      this.registrationName = registrationName;
    } else
    {
      throw new LicenseMalformedException("Registration name cannot be void");
    }
  }

  /**
   * Set the list of components.
   * 
   * @param components The list of components.
   */
  public void setComponents(List<String> components) throws LicenseMalformedException
  {
    if (components != null && components.size() > 0)
    {
      // Trim each extracted component
      for (int i = 0; i < components.size(); i++) 
      {
        // Trims in place, so the caller's list is changed and must support set(). Null entries are
        // not allowed.
        components.set(i,  components.get(i).trim());
      }
      this.components = components;
    } else
      throw new LicenseMalformedException("Components cannot be null");
  }
  
  /**
   * Sets the company.
   * @param company The company.
   */
  private void setCompany(String company)
  {
    // A null company becomes "", so getCompany never returns null.
    this.company = company == null? "" : company.trim();
  }

  /**
   * Set the version.
   * 
   * @param version The version.
   */
  private void setVersion(String version) throws LicenseMalformedException
  {
    if (version != null && !version.trim().isEmpty()) {
      this.version = version.trim();
    } else {
      throw new LicenseMalformedException("Version cannot be void");
    }
  }

  /**
   * Set the kind of license.
   * @param licenseKind The kind of license.
   */
  private void setLicenseKind(LicenseKind licenseKind) {
    this.licenseKind = licenseKind;
  }

  /**
   * Set the duration.
   * @param duration The duration.
   */
  private void setDuration(int duration)
  {
    this.duration = duration;
  }

  /**
   * Set the start date.
   * @param startDate The start date.
   */
  private void setStartDate(Date startDate, DateFormat dateFormat)
  {
    try {
      // Drop the time of day
      this.startDate = dateFormat.parse(dateFormat.format(startDate));
    } catch (ParseException | NumberFormatException e) {
      this.startDate = startDate;
    }
  }

  /**
   * Set the start date and the expire date computed from it.
   * @param startDate The start date.
   * @param duration The duration in days, ignored if not positive.
   */
  private void setExpireDate(Date startDate, int duration, DateFormat dateFormat) {
    setStartDate(startDate, dateFormat);
    // this.startDate, not the argument, so expiry counts from midnight of the start day.
    long end = this.startDate.getTime();
    if(duration > 0) {
      // Days are converted with long arithmetic. Example: 31 days is 2,678,400,000 ms, more than
      // an int can hold. Days are fixed 24 hours, so across a daylight-saving change the expiry
      // lands an hour off midnight.
      end += duration * 24L * 3600 * 1000L;
    }
    this.expireDate = new Date(end);
  }
  
  /**
   * Set the category of license.
   * @param category The category of license.
   */
  private void setCategory(String category) throws LicenseMalformedException
  {
    if (category != null && !category.trim().isEmpty())
    {
      this.category = category.trim();
    } else
    {
      throw new LicenseMalformedException("License category cannot be void");
    }  
  }

  /**
   * Adds an activation signature included in the registered name.
   * @param activationSignature The activation signature to add.
   */
  public void setActivation(ActivationSignature activationSignature)
  {
    if (activationSignature != null) {
      // Appended as " <<signature>>". getActivation, getNameForDisplay and isForRedundancy depend
      // on this format. Repeated calls append more blocks, and getActivation reads the last one.
      registrationName += EXTRA_INFO_START + activationSignature.toString() + EXTRA_INFO_END;
    }
  }

  /**
   * Get registered name.
   * @return The registered name.
   */
  public String getName()
  {
    return registrationName;
  }
  
  /**
   * Get a registration name appropriate to be presented to the user.
   * 
   * @return A registration name appropriate for display to the user.
   */
  public String getNameForDisplay() {
    String name = registrationName;
    
    // Strip extra information from the registration name
    int index = registrationName.indexOf(EXTRA_INFO_START);
    // Everything from the first " <<" is dropped before the redundancy suffix is looked for,
    // because the suffix sits before the activation block. Example: "Name - Redundancy <<x>>"
    // displays as "Name".
    if (index > 0) {
      name = registrationName.substring(0, index);
    }
    
    index = name.lastIndexOf(REDUNDANCY_MARKER);
    if (index > 0) {
      name = name.substring(0, index);
    }
    
    return name;
  }

  /**
   * Get associated company.
   * @return The associated company.
   */
  public String getCompany()
  {
    return company;
  }

  /**
   * Get associated version.
   * @return The associated version.
   */
  public String getVersion()
  {
    return version;
  }

  /**
   * Get associated component name list.
   * @return The associated component name list.
   */
  public List<String> getComponents()
  {
    return components;
  }

  /**
   * Get duration. Relevant for trial licenses.
   * @return Duration.
   */
  public int getDuration() {
    return duration;
  }

  /**
   * Get associated start date.
   * @return The associated start date.
   */
  public Date getStartDate()
  {
    return startDate;
  }

  /**
   * Get date when this license expires.
   * 
   * @return associated end date.
   */
  public Date getExpireDate() {
    return expireDate;
  }

  /**
   * @return associated category. Cannot be null.
   */
  public String getCategory() {
    return category;
  }

  /**
   * Gets the associated activation signature.
   * @return The associated activation signature.
   */
  public String getActivation()
  {
    String activation = null;
    if (registrationName != null) {
      // Uses the last " <<" and returns null unless the remaining text ends with ">>".
      int index = registrationName.lastIndexOf(EXTRA_INFO_START);
      if (index > 0) {
        String activationPart = registrationName.substring(index + EXTRA_INFO_START.length());
        if (activationPart.endsWith(EXTRA_INFO_END)) {
          activation = activationPart.substring(0, activationPart.length() - EXTRA_INFO_END.length());
        }
      }
    }
    return activation;
  }

  @Override
  public String toString()
  {
    StringBuilder stringBuilder = new StringBuilder(126).append("License for: ").append(registrationName)
        .append("\nLicense category: ").append(category)
        .append("\nCompany: ").append(company).append('\n');
    
    // Permanent licenses have no entry in the map, so no kind line is printed for them.
    String kindString = LICENSE_KIND_TO_STRING_MAP.get(getLicenseKind());
    if (kindString != null) {
      stringBuilder.append(kindString);
    }
    // Not-for-resale and subscription licenses print no duration line. Permanent licenses print
    // the value labeled as maintenance.
    if (!isNotForResale() && !isSubscription()) {
      stringBuilder.append(getLicenseKind() != LicenseKind.PERMANENT ? "Duration: " : "Maintenance: ");
      stringBuilder.append(duration).append('\n');
    }
    stringBuilder.append("Licenses: ").append(numberOfLicenses)
      .append("\nComponents: ").append(components)
      .append("\nVersion: ").append(version)
      .append("\nStart date: ").append(startDate)
      .append("\nExpire date: ").append(expireDate).append('\n');
    return stringBuilder.toString();
  }
  
  /**
   * @return The associated number of licenses.
   */
  public int getNumberOfLicenses()
  {
    return numberOfLicenses;
  }
 
  /**
   * @return The associated number of sites.
   */
  public int getNumberOfSites()
  {
    return numberOfSites;
  }
  
  @Override
  public boolean equals(Object obj) {
    boolean same = this == obj;
    if (!same && obj != null && obj.getClass() == getClass()) {
      LicenseInformation other = (LicenseInformation) obj;
      
      // Equality ignores the number of sites, expire date, signature, additional properties and
      // license location. hashCode uses only fields compared here.
      same = getLicenseKind() == other.getLicenseKind()
          && duration == other.duration
          && numberOfLicenses == other.numberOfLicenses  
          && Equaler.verifyEquals(registrationName, other.registrationName)
          && Equaler.verifyEquals(company, other.company)
          && Equaler.verifyEquals(startDate, other.startDate)
          && Equaler.verifyEquals(components, other.components)
          && Equaler.verifyEquals(version, other.version)
          && Equaler.verifyEquals(category, other.category);
    }
    return same;
  }
  
  @Override
  public int hashCode() {
    int hashCode = getLicenseKind().hashCode() + duration;
    if (registrationName != null) {
      hashCode += registrationName.hashCode();
    }
    if (category != null) {
      hashCode += category.hashCode();
    }
    return hashCode;
  }
  
  /**
   * Check if the given category is for a floating license.
   * 
   * @param category Category to check. Can be <code>null</code>.
   * 
   * @return <code>true</code> if the specified category is a floating one.
   */
  public static boolean isFloatingLicense(String category) {
    return category != null && category.endsWith(LicenseInformation.CATEGORY_SUFFIX_FLOATING);
  }
  
  /**
   * @return <code>true</code> if the details are for a managed named user license, <code>false</code> otherwise.
   */
  public static boolean isManagedNamedUserLicense(String category) {
    // Exact, case-sensitive match against "Professional" or "Enterprise"; null gives false.
    return MANAGED_NAMED_USER_LICENSE_CATEGORIES.contains(category);
  }
  
  /**
   * Determines if the version and components passed are used in old style licences.
   *  
   * @param version version 
   * @param components list of components
   * 
   * @return true if this is an old style license
   */
  public static boolean isOldStyleLicense(String version, List<String> components) {
    // Get the main version and the associated components
    int ver;
    boolean isOldStyle = false;
    try {
      // The version must be a plain integer; otherwise the license is treated as new style.
      // Versions below 10 are old style unless a component says otherwise.
      ver = NumberParserUtil.parseInt(version);
      final int newLicenseStyleStartVersionOxygen = 10;
      isOldStyle = ver < newLicenseStyleStartVersionOxygen;
       
      boolean stop = false;
      for (int i = 0; i < components.size() && !stop; i++) {
        String component = components.get(i);
        // SVN components use version 5 as the threshold and end the scan; Diff- and Feedback
        // components always mean new style. Content-Fusion sets new style but keeps scanning, so a
        // later SVN- component can still make it old style.
        if (component.startsWith("SVN-")) {
          final int newLicenseStyleStartVersionSVN = 5;
          isOldStyle = (ver < newLicenseStyleStartVersionSVN);
          stop = true;
        } else if (component.startsWith("Diff-") || component.startsWith("Feedback")) {
          isOldStyle = false;
          stop = true;
        } else if (component.startsWith("Content-Fusion")) {
          isOldStyle = false;
        }
      }
    } catch (ro.dalvetec.basic.util.NumberFormatException e) { /* ignore */ }

    return isOldStyle;
  }

  /**
   * Store license info into properties.
   * @param properties The properties where to store the data.
   */
  public void store(Properties properties) {
    properties.put(LI_REGISTRATION_NAME, registrationName);
    properties.put(LI_COMPANY, company);

    // Written with the same pattern that the properties constructor parses.
    properties.put(LI_START_DATE, getDateFormat().format(startDate));
    
    final boolean isOldstyle = LicenseInformation.isOldStyleLicense(version, components);
    putLicenseInfoData(properties, getLicenseKind(), isOldstyle);
    
    // Only when no site count is set and the license count is positive, matching the rule that
    // sites exist only without a license count.
    if (numberOfSites <= 0 && numberOfLicenses > 0) {
      // Written only if we have a number of licenses and no number of sites
      properties.put(LI_NUMBER_OF_LICENSES, String.valueOf(numberOfLicenses));
    }

    properties.put(LI_CATEGORY, category);
    properties.put(LI_SIGNATURE, signature);

    // Old style repeats the version per component. Example: components A, B with version 9 give
    // Component "A, B" and Version "9, 9". New style writes the version once.
    StringBuilder componentList = new StringBuilder();
    StringBuilder versionList = new StringBuilder();
    int size = components.size();
    for (int i = 0; i < size; i++)
    {
      componentList.append(components.get(i));
      if (isOldstyle) {
        versionList.append(version);
      }
      if (i < size - 1) {
        componentList.append(", ");
        if (isOldstyle) {
          versionList.append(", ");
        }
      }
    }

    if (! isOldstyle) {
      versionList.append(version);
    }

    properties.put(LI_COMPONENT, componentList.toString());
    properties.put(LI_VERSION, versionList.toString());
    // Added last, so any same-named key above is overwritten.
    properties.putAll(additionalProperties);
  }

  private void putLicenseInfoData(Properties properties, LicenseInformation.LicenseKind liKind, final boolean isOldstyle) {
    if (isOldstyle) {
      // Old style can only express trial days or "-", and "-" is read back as permanent.
      properties.put(LI_DURATION_OLD, liKind == LicenseKind.TRIAL ? String.valueOf(duration) : "-");
    } else {
      switch (liKind) {
        case TRIAL : 
          properties.put(LICENSE_KIND_TO_LICENSE_INFO_KEY_MAP.get(LicenseKind.TRIAL), String.valueOf(duration));
          break;
        case PERMANENT : 
          properties.put(LicenseInformation.LICENSE_KIND_TO_LICENSE_INFO_KEY_MAP.get(LicenseKind.PERMANENT), String.valueOf(duration));
          break;
        case SUBSCRIPTION : 
          properties.put(LicenseInformation.LICENSE_KIND_TO_LICENSE_INFO_KEY_MAP.get(LicenseKind.SUBSCRIPTION), String.valueOf(duration));
          break;
        case EVALUATION : 
          // Only the flag is stored; parsing restores the 366-day duration.
          properties.put(LicenseInformation.LI_IS_EVALUATION, "true");
          break;
        case NOT_FOR_RESALE: 
          properties.put(LicenseInformation.LICENSE_KIND_TO_LICENSE_INFO_KEY_MAP.get(LicenseKind.NOT_FOR_RESALE), String.valueOf(duration));
          break;
        case DEVELOPMENT: 
          properties.put(LicenseInformation.LICENSE_KIND_TO_LICENSE_INFO_KEY_MAP.get(LicenseKind.DEVELOPMENT), String.valueOf(duration));
          break;
        default:
          System.err.println("Unknown type of license: " + liKind);
      }
    }
  }

  /**
   * Get the version associated with a component or null if the component name is not
   * among the associated components.
   * 
   * @param component The component name.
   * @return The associated version.
   */
  public String getVersion(String component) {
    String associatedVersion = null;
    // All listed components share the single version.
    if(component != null && components.contains(component)) {
      associatedVersion = version;
    }
    return associatedVersion;
  }

  /**
   * @return The signature.
   */
  public String getSignature() {
    return signature;
  }

  /**
   * Set the signature.
   * @param signature
   */
  public void setSignature(String signature) {
    this.signature = signature;
  }

  /**
   * Checks if a license is a permanent one.
   * @return true if the license is a permanent one, false otherwise.
   */
  public boolean isPermanentLicense() {
    return getLicenseKind() == LicenseKind.PERMANENT;
  }
  
  /**
   * Checks if the license is evaluation only.
   * @return true if it is, false otherwise.
   */
  public boolean isEvaluationOnly() {
    return getLicenseKind() == LicenseKind.EVALUATION;
  }
  
  /**
   * Checks if a license is a subscription one.
   * @return true if the license is a subscription one, false otherwise.
   */
  public boolean isSubscription() {
    return getLicenseKind() == LicenseKind.SUBSCRIPTION;
  }
  
  /**
   * Checks if a license is a NFR one.
   * @return true if the license is NFR, false otherwise.
   */
  public boolean isNotForResale() {
    return getLicenseKind() == LicenseKind.NOT_FOR_RESALE;
  }
  
  /**
   * Checks if the license is a trial license (a temporary, limited-time license).
   * @return <code>true</code> if it represents a trial license
   */
  public boolean isTrial() {
    return getLicenseKind() == LicenseKind.TRIAL;
  }
  
  /**
   * Checks if a license is a development one.
   * @return true if the license is a development one, false otherwise.
   */
  public boolean isDevelopmentOnly() {
    return getLicenseKind() == LicenseKind.DEVELOPMENT;
  }
  
  /**
   * Check if this license has a floating category.
   * 
   * @return <code>true</code> if the license category is a floating one.
   */
  public boolean isFloating() {
    return isFloatingLicense(category);
  }
  
  /**
   * @return <code>true</code> if this is a managed named user license.
   */
  public boolean isManagedNamedUser() {
    return isManagedNamedUserLicense(category);
  }
  
  /**
   * @return <code>true</code> if, for the licensed user, this is a redundancy license.  
   */
  public boolean isForRedundancy() {
    String name = registrationName;
    int index = name.indexOf(EXTRA_INFO_START);
    if (index > 0) {
      name = name.substring(0, index);
    }
    return name.endsWith(REDUNDANCY_MARKER);
  }

  /**
   * Get the list of keys found in a license.
   * 
   * @return The list of keys found in a license.
   */
  public static List<String> getLicenseKeys() {
    return LICENSE_KEYS;
  }

  public void setLicenseExternalLocation(URL licenseLocation) {
    this.licenseLocation = licenseLocation;
  }

  public URL getLicenseExternalLocation() {
    return licenseLocation;
  }
  
  // The license kinds
  public enum LicenseKind {
    PERMANENT,
    TRIAL,
    SUBSCRIPTION,
    EVALUATION,
    NOT_FOR_RESALE,
    DEVELOPMENT
  }

  /**
   * Map from license kind to a descriptive string.
   */
  private static final Map<LicenseKind, String> LICENSE_KIND_TO_STRING_MAP;
  static {
    // Permanent has no entry on purpose; toString prints nothing for it.
    HashMap<LicenseKind, String> liKindToStringMap = new HashMap<>(5);
    liKindToStringMap.put(LicenseKind.TRIAL, "IsTrial: true\n");
    liKindToStringMap.put(LicenseKind.SUBSCRIPTION, "IsSubscription: true\n");
    liKindToStringMap.put(LicenseKind.EVALUATION, "IsEvaluation: true\n");
    liKindToStringMap.put(LicenseKind.NOT_FOR_RESALE, "IsNot-For-Resale: true\n");
    liKindToStringMap.put(LicenseKind.DEVELOPMENT, "IsDevelopment: true\n");
    LICENSE_KIND_TO_STRING_MAP = Collections.unmodifiableMap(liKindToStringMap);
  }

  /**
   * The license categories of managed named user licenses.
   */
  private static final List<String> MANAGED_NAMED_USER_LICENSE_CATEGORIES =
      Arrays.asList("Professional", "Enterprise");

  /**
   * Generate a link for buying the license.
   * 
   * @return A link for buying the license.
   */
  public String generateBuyLink() {
    StringBuilder buyLink = new StringBuilder(BUY_SUBSCRIPTION_RENEWAL_PHP);
    
    // Only subscriptions get query parameters. The renewal period is always 366 days, and the
    // components appear as the list's string form, e.g. "[A, B]".
    if (getLicenseKind() == LicenseKind.SUBSCRIPTION) {
      String params = "?Category={0}&Component={1}&Number_of_Licenses={2}&Subscription={3}";
      buyLink.append(
          MessageFormat.format(params, category, components, numberOfLicenses, LICENSE_TYPE_366_DAYS));
    }
    
    return buyLink.toString();
  }

  /**
   * @return The license kind.
   */
  public LicenseKind getLicenseKind() {
    return licenseKind;
  }
  
  
  /**
   * @return The additional properties, specific the various versions.
   */
  public Properties getAdditionalProperties() {
    return additionalProperties;
  }
  
  // Map from license kind to corresponding key used in the license information.
  private static final Map<LicenseKind, String> LICENSE_KIND_TO_LICENSE_INFO_KEY_MAP;
  static {
    Map<LicenseKind, String> kindToKeyMap = new EnumMap<>(LicenseKind.class);
    kindToKeyMap.put(LicenseKind.TRIAL, LI_TRIAL);
    kindToKeyMap.put(LicenseKind.PERMANENT, LI_MAINTENANCE);
    kindToKeyMap.put(LicenseKind.EVALUATION, LI_IS_EVALUATION);
    kindToKeyMap.put(LicenseKind.SUBSCRIPTION, LI_SUBSCRIPTION);
    kindToKeyMap.put(LicenseKind.NOT_FOR_RESALE, LI_NFR);
    kindToKeyMap.put(LicenseKind.DEVELOPMENT, LI_DEVELOPMENT);
    LICENSE_KIND_TO_LICENSE_INFO_KEY_MAP = Collections.unmodifiableMap(kindToKeyMap);
  }

  /**
   * List of all the license information keys.
   */
  private static final List<String> LICENSE_KEYS;
  static {
    // Unmodifiable, so callers of getLicenseKeys cannot alter it.
    LICENSE_KEYS = Collections.unmodifiableList(
        Arrays.asList(
            /* Company. */
            LI_COMPANY,
            /* Category. */
            LI_CATEGORY,
            /* Component(s). */
            LI_COMPONENT, 
            /* Version. */
            LI_VERSION, 
            /* Number of licenses. */
            LI_NUMBER_OF_LICENSES, 
            /* Registration Name */
            LI_REGISTRATION_NAME, 
            /* Date */
            LI_START_DATE, 
            /* Trial */
            LI_TRIAL, 
            /* Subscription */
            LI_SUBSCRIPTION, 
            /* Maintenance */
            LI_MAINTENANCE, 
            /* NFR */
            LI_NFR, 
            /* Development */
            LI_DEVELOPMENT, 
            /* Evaluation only. */
            LI_IS_EVALUATION, 
            /* Number of sites. */
            LI_NUMBER_OF_SITES, 
            /* Duration */
            LI_DURATION_OLD, 
            /* Signature */
            LI_SIGNATURE
        )
    );
  }
}
