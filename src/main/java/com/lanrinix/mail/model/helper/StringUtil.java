/*
 * Static helpers for mail display and account setup. They format message dates relative to the
 * current day, format full dates, split an email address into login and host, trim a string back
 * to its last comma, and turn byte counts into sizes with units. Labels and date patterns come
 * from Android string resources.
 */
package com.lanrinix.mail.model.helper;

import android.content.res.Resources;
import android.util.Log;

import com.lanrinix.mail.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Utilities and convenience methods for working with strings
 */
public class StringUtil {

  private static final String TAG = StringUtil.class.getSimpleName();

  private static final Pattern htmlCutPattern = Pattern.compile("\\<.*?\\>");

  private StringUtil() {
  }

  /**
   * Formats a date relative to today: time for today, "yesterday", a relative
   * phrase within the week, otherwise month/day or full date.
   */
  public static String stringFromDate(Date date, Resources resources) {
    // The date is first shifted into the device's default time zone so that its year, month and
    // day match what the user sees.
    Date localDate = getDateInTimeZone(date, TimeZone.getDefault().getID());
    String reformattedStr;
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(localDate);
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DAY_OF_MONTH);

    Date today = Calendar.getInstance().getTime();
    calendar.setTime(today);
    int thisYear = calendar.get(Calendar.YEAR);
    int thisMonth = calendar.get(Calendar.MONTH);
    int thisDay = calendar.get(Calendar.DAY_OF_MONTH);

    if (thisYear == year) {
      // Only the day of the month is compared, and only within the same month, with an absolute
      // difference. A difference of 1 in either direction gives the "yesterday" string, 0 gives
      // the time of day, 2 to 6 gives a relative phrase, and anything else gives month and day.
      if (thisMonth == month && ((Math.abs(day - thisDay)) < 7)) {
        if ((Math.abs(day - thisDay)) == 1) {
          reformattedStr = resources.getString(R.string.date_format_yesterday);
        } else if ((Math.abs(day - thisDay)) == 0) {
          SimpleDateFormat sdf = new SimpleDateFormat(resources.getString(R.string.date_format_hhmm));
          reformattedStr = sdf.format(localDate);
        } else {
          PrettyTime time = new PrettyTime();
          reformattedStr = time.format(localDate);
        }
      } else {
        SimpleDateFormat sdf = new SimpleDateFormat(resources.getString(R.string.date_format_mmdd));
        reformattedStr = sdf.format(localDate);
      }
    } else {
      SimpleDateFormat sdf = new SimpleDateFormat(resources.getString(R.string.date_format_mmddyyyy));
      reformattedStr = sdf.format(localDate);
    }
    return reformattedStr;
  }

  public static String stringFromFullDate(Date date) {
    // Example output: "March 05, 2021 at 02:30 PM". Month names and AM/PM follow the default
    // locale.
    SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy 'at' hh:mm aa");
    return sdf.format(date);
  }

  /**
   * Copies the wall-clock fields as seen in timeZoneId into a calendar in the default zone. The
   * returned instant therefore moves by the difference between the two zones' offsets, and it
   * stays the same when the two zones are equal.
   */
  public static Date getDateInTimeZone(Date currentDate, String timeZoneId) {
    TimeZone tz = TimeZone.getTimeZone(timeZoneId);
    Calendar zoneCal = new GregorianCalendar(tz);
    zoneCal.setTimeInMillis(currentDate.getTime());

    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.YEAR, zoneCal.get(Calendar.YEAR));
    cal.set(Calendar.MONTH, zoneCal.get(Calendar.MONTH));
    cal.set(Calendar.DAY_OF_MONTH, zoneCal.get(Calendar.DAY_OF_MONTH));
    cal.set(Calendar.HOUR_OF_DAY, zoneCal.get(Calendar.HOUR_OF_DAY));
    cal.set(Calendar.MINUTE, zoneCal.get(Calendar.MINUTE));
    cal.set(Calendar.SECOND, zoneCal.get(Calendar.SECOND));
    cal.set(Calendar.MILLISECOND, zoneCal.get(Calendar.MILLISECOND));

    return cal.getTime();
  }

  public static String getHostFromEmail(String email) {
    // When there is no "@", indexOf returns -1, so i is 0 and the whole string is returned.
    int i = email.indexOf("@") + 1;
    return email.substring(i, email.length());
  }

  public static String getLoginFromEmail(String email) {
    // When there is no "@", i is -1 and substring throws StringIndexOutOfBoundsException.
    int i = email.indexOf("@");
    return email.substring(0, i);
  }

  /**
   * Removes characters from the end until the last character is a comma. "a, b, c" becomes "a,
   * b,", and a string with no comma gives "".
   */
  public static String truncateTailAfterComma(String source) {
    StringBuilder builder = new StringBuilder(source);
    if (!builder.toString().contains(",")) {
      return "";
    }
    while (builder.toString().contains(",") && builder.toString().charAt(builder.toString().length() - 1) != ',') {
      builder.deleteCharAt(builder.toString().length() - 1);
    }
    return builder.toString();
  }

  /**
   * Below 1024 the number is shown as bytes, below 1048576 it is divided by 1024, and otherwise it
   * is divided by 1048576, with two decimals each time. Example: 1536 gives "1.50" plus the kbytes
   * label. The decimal separator follows the default locale.
   */
  public static String stringFromSize(int size, Resources resources) {

    String sizeAsString = "";

    if (size < 1024) {
      sizeAsString = size + " " + resources.getString(R.string.attachment_size_bytes);
    } else if (size >= 1024 && size < 1048576) {
      float sizeInKBytes = (float) size / 1024;
      sizeAsString = String.format("%.2f", sizeInKBytes) + " " + resources.getString(R.string.attachment_size_kbytes);
    } else if (size >= 1048576) {
      float sizeInMBytes = (float) size / 1048576;
      sizeAsString = String.format("%.2f", sizeInMBytes) + " " + resources.getString(R.string.attachment_size_mbytes);
    } else {
      Log.wtf(TAG, "Unknown attachment size");
      sizeAsString = resources.getString(R.string.attachment_size_unknown);
    }
    return sizeAsString;
  }
}
