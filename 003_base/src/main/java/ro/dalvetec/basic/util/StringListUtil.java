package ro.dalvetec.basic.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text holding a list of values.
 */
public final class StringListUtil {

  private StringListUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Split a list text, e.g. "A, B" gives [A, B].
   *
   * @param listText       The text to split. <code>null</code> gives an empty list.
   * @param trimItems      <code>true</code> to trim each item.
   * @param keepEmptyItems <code>true</code> to keep the items that are empty (after trimming, if
   *                       asked for).
   * @param separators     The characters that separate the items, or <code>null</code> for a comma.
   * @return A new mutable list with the items.
   */
  public static List<String> extractStringList(String listText, boolean trimItems,
      boolean keepEmptyItems, String separators) {
    List<String> items = new ArrayList<>();
    if (listText != null) {
      String itemSeparators = separators == null ? "," : separators;
      StringBuilder item = new StringBuilder();
      for (int i = 0; i <= listText.length(); i++) {
        // The end of the text closes the last item like a separator does.
        if (i == listText.length() || itemSeparators.indexOf(listText.charAt(i)) != -1) {
          String value = trimItems ? item.toString().trim() : item.toString();
          if (keepEmptyItems || !value.isEmpty()) {
            items.add(value);
          }
          item.setLength(0);
        } else {
          item.append(listText.charAt(i));
        }
      }
    }
    return items;
  }
}
