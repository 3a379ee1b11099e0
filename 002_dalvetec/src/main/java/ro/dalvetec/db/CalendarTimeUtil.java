package ro.dalvetec.db;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

final class CalendarTimeUtil {

  private static final int LAST_HOUR_OF_DAY = 23;
  private static final int LAST_MINUTE_OF_HOUR = 59;
  private static final int LAST_SECOND_OF_MINUTE = 59;
  private static final int LAST_MILLISECOND = 999;

  /**
   * Compute the start and end date for the given time unit;
   *
   * @param timeInterval Time interval
   * @param calendar A {@link Calendar} in which we consider having computed the
   * current day.
   *
   * @return The start and end timestamp.
   */
  private static long[] computeStartEnd(TimeInterval timeInterval, Calendar calendar) {
    // Mutates the given calendar. Only MONTH and DAY are handled; any other interval returns {0,
    // 0}, which getTimeIntervals treats as no range.
    long start = 0;
    long end = 0;
    if (TimeInterval.MONTH == timeInterval) {
      // Calendar is lenient, so a month offset past either end of the year rolls into the adjacent
      // year.
      calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + timeInterval.getOffset());
      calendar.set(Calendar.DAY_OF_MONTH, 1);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      start = calendar.getTimeInMillis();

      // End is the last millisecond of the period, so end + 1 - start is its length.
      calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
      calendar.set(Calendar.HOUR_OF_DAY, LAST_HOUR_OF_DAY);
      calendar.set(Calendar.MINUTE, LAST_MINUTE_OF_HOUR);
      calendar.set(Calendar.SECOND, LAST_SECOND_OF_MINUTE);
      calendar.set(Calendar.MILLISECOND, LAST_MILLISECOND);
      end = calendar.getTimeInMillis();
    } else if (TimeInterval.DAY == timeInterval) {
      calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + timeInterval.getOffset());
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      start = calendar.getTimeInMillis();

      calendar.set(Calendar.HOUR_OF_DAY, LAST_HOUR_OF_DAY);
      calendar.set(Calendar.MINUTE, LAST_MINUTE_OF_HOUR);
      calendar.set(Calendar.SECOND, LAST_SECOND_OF_MINUTE);
      calendar.set(Calendar.MILLISECOND, LAST_MILLISECOND);
      end = calendar.getTimeInMillis();
    }
    return new long[]{start, end};
  }

  /**
   * Get the time description for a timestamp.
   *
   * @param time Time stamp.
   * @param granularity If <code>Granularity.DAY</code> then a 3 letter name of
   * the week day followed by the day number
   * @return The description, e.g. "Mon 3".
   */
  public static String getTimeDescription(long time, Granularity granularity) {
    StringBuilder description = new StringBuilder();
    Calendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(time);
    if (Granularity.DAY == granularity) {
      description.append(calendar.getDisplayName(
              Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH))
              .append(' ').append(calendar.get(Calendar.DAY_OF_MONTH));
    } else if (Granularity.HOUR == granularity) {
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      // Pads single-digit hours, e.g. 7 gives "07:00". Other granularities give an empty string.
      if (hour < 10) {
        description.append('0');
      }
      description.append(hour).append(":00");
    }
    return description.toString();
  }
  
  /**
   * Compute offsets for days in a month.
   *
   * @param month Month for which the offsets are computes.
   *
   * @return An array with offsets.
   */
  public static int[] getDayOffsetsForMonth(TimeInterval month) {
    long currentTime = System.currentTimeMillis();
    Calendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(currentTime);

    // Day is set to 1 so a day the target month lacks, such as the 31st, cannot spill into the
    // month after.
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + month.getOffset());
    // Milliseconds in a day.
    int firstOffset = (int) Math.round((calendar.getTimeInMillis() - currentTime) / 86400000.0);
    // firstOffset is whole days from now to the first of the month, rounded so that a daylight
    // saving change between them, an hour more or less, does not count. E.g. on the 15th with
    // offset 0 it is -14, so a 30-day month gives -14 to 15.
    int noOfDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

    int[] days = new int[noOfDays];
    for (int i = 0; i < days.length; i++) {
      days[i] = firstOffset + i;
    }
    return days;
  }

  /**
   * Get all days with descriptions for a month.
   *
   * @param theMonth Time interval for the month.
   * @return The array of all the days in the month.
   */
  public static TimeIntervalDescription[] getAllDaysForMonth(TimeInterval theMonth) {
    int[] offsets = getDayOffsetsForMonth(theMonth);
    TimeIntervalDescription[] days = new TimeIntervalDescription[offsets.length];
    long initialTime = System.currentTimeMillis();
    Calendar calendar = new GregorianCalendar();
    for (int i = 0; i < days.length; i++) {
      // Reset to the same instant each pass so offsets are applied from now, not accumulated.
      calendar.clear();
      calendar.setTimeInMillis(initialTime);
      calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + offsets[i]);
      StringBuilder sb = new StringBuilder().append(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH))
              .append(' ').append(calendar.get(Calendar.DAY_OF_MONTH));
      days[i] = new TimeIntervalDescription(TimeInterval.DAY, offsets[i], sb.toString());
    }
    return days;
  }

  /**
   * Compute the time intervals.
   *
   * @param timeInterval Time interval
   * @param granularity Granularity of the graph.
   * @return An array of unix times representing bounds of time intervals.
   */
  public static long[][] getTimeIntervals(TimeInterval timeInterval, Granularity granularity) {
    long[][] timeIntervals = null;
    long start = 0;
    long end = 0;
    Calendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(System.currentTimeMillis());    
    long[] startEnd = computeStartEnd(timeInterval, calendar);
    if (startEnd[0] != 0 && startEnd[1] != 0) {
      start = startEnd[0];
      end = startEnd[1];
      if (Granularity.DAY == granularity) {
        if (timeInterval != TimeInterval.DAY) {
          // E.g. a 30-day month gives 30 slots, each from a local midnight to the millisecond
          // before the next one, so a day with a daylight saving change is an hour shorter or
          // longer.
          int intervals = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
          timeIntervals = new long[intervals][2];
          long time = start;
          calendar.setTimeInMillis(start);
          for (int i = 0; i < intervals; i++) {
            timeIntervals[i][0] = time;
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            time = calendar.getTimeInMillis();
            timeIntervals[i][1] = time - 1;
          }
        }
      } else if (Granularity.HOUR == granularity) {
        // Hours in the day: 24, or 25 or 23 on a daylight saving change. Exactly 24 slots are
        // always produced.
        int intervals = (int) ((end + 1 - start) / 3600000L);
        timeIntervals = new long[24][2];
        long time = start;
        for (int i = 0; i < 24; i++) {
          // On a 25-hour day slot 3 spans 7200000 ms; on a 23-hour day it spans 1 ms.
          timeIntervals[i][0] = time;
          // Days with a daylight saving change have 25 or 23 hours.
          if (intervals == 25 && i == 3) {
            time += 7200000L;
          } else if (intervals == 23 && i == 3) {
            time += 1;
          } else {
            time += 3600000L;
          }
          timeIntervals[i][1] = time - 1;
        }
      }
    }
    return timeIntervals;
  }

  private CalendarTimeUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
