package ro.dalvetec.basic.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class IOUtil {

  private IOUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @param file        The file to read.
   * @param charsetName The name of the file's charset, e.g. "UTF-8".
   * @return The whole text of the file.
   * @throws IOException If the file cannot be read or the charset is not supported.
   */
  public static String readFile(File file, String charsetName) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), charsetName);
  }
}
