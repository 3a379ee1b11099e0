package ro.dalvetec.licenseservlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Utilities for loading properties files.
 */
public final class PropertiesUtil {

  /**
   * Private constructor to prevent instantiation.
   */
  private PropertiesUtil() {
    // Also stops reflective instantiation.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Load the properties from the properties file with the given file path.
   *
   * @param filePath The input file path.
   * @return The properties object that contains the properties read from the file.
   */
  public static Properties getProperties(String filePath) throws IOException {
    // A relative path resolves against the process working directory.
    return getProperties(Paths.get(filePath));
  }

  /**
   * Load the properties from the properties file with the given file path.
   *
   * @param filePath The input file path.
   * @return The properties object that contains the properties read from the file.
   */
  public static Properties getProperties(Path filePath) throws IOException {
    // The stream opened here is always closed. A close failure is ignored; a load failure
    // propagates.
    return getPropertiesAndCloseStreamSilently(Files.newInputStream(filePath));
  }

  /**
   * Load the properties from the properties input stream.
   *
   * @param inStream The input stream.
   * @return The properties object that contains the properties read from the input stream.
   */
  public static Properties getProperties(InputStream inStream) throws IOException {
    final Properties props = new Properties();
    // The stream stays open and the caller owns it. Bytes are read as ISO 8859-1, per
    // Properties.load(InputStream).
    props.load(inStream);
    return props;
  }
  
  /**
   * Load the properties from the properties input stream and close the stream.
   *
   * @param inStream The input stream.
   * @return The properties object that contains the properties read from the input stream.
   */
  public static Properties getPropertiesAndCloseStream(InputStream inStream) throws IOException {
    final Properties props = new Properties();
    // Closes the stream. A close error propagates if loading succeeded and is suppressed if
    // loading failed.
    try(InputStream is = inStream) {
      props.load(inStream);
    }
    return props;
  }

  /**
   * Load the properties from the properties input stream and close the stream.
   *
   * @param inStream The input stream.
   * @return The properties object that contains the properties read from the input stream.
   */
  public static Properties getPropertiesAndCloseStreamSilently(InputStream inStream) throws IOException {
    final Properties props = new Properties();
    try {
      // Close errors are swallowed; load errors still propagate.
      props.load(inStream);
    } finally {
      try {
        inStream.close();
      } catch (IOException ignore) { 
        // Ignored
      }
    }
    return props;
  }

  /**
   * Load the properties from the reader.
   *
   * @param reader Reader.
   * @return The loaded properties.
   */
  public static Properties getProperties(Reader reader) throws IOException {
    final Properties props = new Properties();
    // The caller picks the charset through the reader, which stays open.
    props.load(reader);
    return props;
  }

  /**
   * Load the properties from the reader and close the reader.
   *
   * @param reader Reader.
   * @return The loaded properties.
   */
  public static Properties getPropertiesAndCloseReader(Reader reader) throws IOException {
    final Properties props = new Properties();
    // Closing behaves as in getPropertiesAndCloseStream.
    try (Reader r = reader) {
      props.load(reader);
    }
    return props;
  }

  /**
   * Load the properties from the reader and close the reader.
   *
   * @param reader Reader.
   * @return The loaded properties.
   */
  public static Properties getPropertiesAndCloseReaderSilently(Reader reader) throws IOException {
    final Properties props = new Properties();
    try {
      // As above, only close errors are swallowed.
      props.load(reader);
    } finally {
      try {
        reader.close();
      } catch (IOException ignore) { 
        // Ignored
      }
    }
    return props;
  }
  
  /**
   * @param props    The props object.
   * @param propName Property name whose value will be returned trimmed.
   * @return Returned property value trimmed.
   */
  public static String getTrimmedValue(Properties props, String propName) {
    // Null when the name is absent from props and its defaults. trim strips leading and trailing
    // characters up to U+0020.
    String propVal = props.getProperty(propName);
    if (propVal != null) {
      propVal = propVal.trim();
    }
    return propVal;
  }
}
