/*
 * Static helpers for formatting and parsing dates and numbers, for rendering coordinates and
 * counting lines, and for picking the oldest or youngest file name by a timestamp embedded in the
 * name. Date helpers build a new SimpleDateFormat in the default locale on each call through sdf,
 * and the shorter overloads delegate to the fullest form with DATE_FORMAT, TIME_FORMAT or the
 * current time as defaults. Parsers catch every exception and return a caller-supplied default, so
 * null, blank or malformed input never throws. The file-name helpers reuse asDate with
 * DATE_FORMAT_IN_FILE to compare timestamps.
 */
package pl.com.rennemex.java;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LibJava {
    /**
     * Patterns for sdf; DATE_FORMAT is the default for asDate, asCalendar, isDate and
     * getDateAsString, and TIME_FORMAT is what sdf() with no argument uses.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_2 = "dd.MM.yyyy";
    public static final String TIME_FORMAT_2 = "dd.MM.yyyy HH:mm:ss";
    public static final String DATE_FORMAT_3 = "dd-MM-yyyy";
    public static final String TIME_FORMAT_3 = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String TIME_FORMAT_4 = "yyyy.MM.dd HH:mm:ss.SSS";
    public static final String DATE_FORMAT_FULL = "EEEE, dd MMMM yyyy";
    public static final String DATE_TIME_FORMAT = "EEEE, dd MMMM yyyy";
    public static final String DATE_TIME_FORMAT_FULL = "EEEE, dd MMMM yyyy, HH:mm";
    public static final String TIME_FORMAT_FULL = "yyyy_MM_dd_HH_mm_ss_SSS";
    public static final String DATE_FORMAT_IN_FILE = "yyyy.MM.dd.HH.mm.ss.SSS";
    /**
     * Derived as 60*60*1000, 24 hours and 30 days in milliseconds; the 30-day value exceeds the
     * int range, so all four are long literals.
     */
    public static final long oneHourInMilliseconds = 3600000L;
    public static final long oneDayInMilliseconds = 86400000L;
    public static final long thirtyDaysInMilliseconds = 2592000000L;
    public static final long tenMinutesInMilliseconds = 600000L;

    public LibJava() {
    }

    public static boolean isPhoneNumberValid(String phoneNumber) {
        return true;
    }

    public static String getMonthName(Calendar cal) {
        // "MMMM" gives the full month name and "EEEE" below gives the full weekday name, both in
        // the default locale's language.
        SimpleDateFormat monthDate = new SimpleDateFormat("MMMM", Locale.getDefault());
        return monthDate.format(cal.getTime());
    }

    public static String getMonthDay(Calendar cal) {
        SimpleDateFormat monthDate = new SimpleDateFormat("dd", Locale.getDefault());
        return monthDate.format(cal.getTime());
    }

    public static String getYear(Calendar cal) {
        SimpleDateFormat yearDate = new SimpleDateFormat("yyyy", Locale.getDefault());
        return yearDate.format(cal.getTime());
    }

    public static String getWeekdayName(Calendar cal) {
        SimpleDateFormat dayDate = new SimpleDateFormat("EEEE", Locale.getDefault());
        return dayDate.format(cal.getTime());
    }

    /**
     * A fresh instance per call means no formatter is shared between threads, since
     * SimpleDateFormat keeps mutable state while formatting and parsing.
     */
    public static SimpleDateFormat sdf() {
        return sdf(TIME_FORMAT);
    }

    public static SimpleDateFormat sdf(String format) {
        return new SimpleDateFormat(format, Locale.getDefault());
    }

    public static String getTimeNowAsString() {
        return sdf().format(Calendar.getInstance().getTime());
    }

    public static String getTimeNowAsString(String format) {
        return sdf(format).format(Calendar.getInstance().getTime());
    }

    public static Calendar asCalendar(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    /**
     * An unparseable string yields the current time, so callers cannot tell a failed parse from a
     * real date.
     */
    public static Calendar asCalendar(String date) {
        return asDate(date, DATE_FORMAT, Calendar.getInstance());
    }

    public static Calendar asCalendar(String date, String format) {
        return asDate(date, format, Calendar.getInstance());
    }

    public static Calendar asCalendar(String date, String format, Calendar defaultValue) {
        return asDate(date, format, defaultValue);
    }

    public static Calendar setToDayStart(Calendar date) {
        if (date == null) {
            date = Calendar.getInstance();
        }

        // The passed calendar is changed in place and returned, and null means now.
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date;
    }

    /**
     * Sets the last millisecond of the day, 23:59:59.999, mutating the argument in place just as
     * setToDayStart does.
     */
    public static Calendar setToDayEnd(Calendar date) {
        if (date == null) {
            date = Calendar.getInstance();
        }

        date.set(Calendar.HOUR_OF_DAY, 23);
        date.set(Calendar.MINUTE, 59);
        date.set(Calendar.SECOND, 59);
        date.set(Calendar.MILLISECOND, 999);
        return date;
    }

    public static String getDateAsString(Long milliseconds) {
        return getDateAsString(milliseconds, DATE_FORMAT);
    }

    public static String getDateAsString(Calendar date) {
        return getDateAsString(date, DATE_FORMAT);
    }

    /**
     * A null value formats the current time, unlike the three-argument overload, which returns
     * defaultValue instead.
     */
    public static String getDateAsString(Long milliseconds, String format) {
        Calendar calendar = Calendar.getInstance();
        if (milliseconds != null) {
            calendar.setTimeInMillis(milliseconds);
        }

        return sdf(format).format(calendar.getTime());
    }

    public static String getDateAsString(Long milliseconds, String format, String defaultValue) {
        if (milliseconds == null) {
            return defaultValue;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(milliseconds);
            return sdf(format).format(calendar.getTime());
        }
    }

    public static String getDateAsString(Calendar calendar, String format) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        return sdf(format).format(calendar.getTime());
    }

    public static String getTimeAsString(Long milliseconds) {
        return getTimeAsString(milliseconds, TIME_FORMAT);
    }

    public static String getTimeAsString(Long milliseconds, String format) {
        Calendar calendar = Calendar.getInstance();
        if (milliseconds != null) {
            calendar.setTimeInMillis(milliseconds);
        }

        return sdf(format).format(calendar.getTime());
    }

    public static Calendar asDate(String in) {
        return asDate(in, DATE_FORMAT, Calendar.getInstance());
    }

    public static Calendar asDate(String in, String format) {
        return asDate(in, format, Calendar.getInstance());
    }

    /**
     * A fresh calendar is parsed into and replaces defaultValue only after parse succeeds; a null
     * or empty format falls back to TIME_FORMAT. Parsing is lenient and reads only a leading
     * match, so out-of-range days roll into the next month and trailing text is ignored; null
     * input throws inside the try and also returns the default.
     */
    public static Calendar asDate(String in, String format, Calendar defaultValue) {
        Calendar day = Calendar.getInstance();

        try {
            if (format != null && !format.isEmpty()) {
                day.setTime(sdf(format).parse(in));
            } else {
                day.setTime(sdf().parse(in));
            }

            defaultValue = day;
        } catch (Exception e) {
            // unparseable input falls back to the default value
        }

        return defaultValue;
    }

    public static boolean isDate(String in) {
        return isDate(in, DATE_FORMAT);
    }

    /**
     * Unlike asDate, leniency is turned off here, so a day number past the month's end fails and
     * returns false; trailing text after a valid date is still accepted.
     */
    public static boolean isDate(String in, String format) {
        try {
            SimpleDateFormat dateFormat;
            if (format != null && !format.isEmpty()) {
                dateFormat = sdf(format);
            } else {
                dateFormat = sdf();
            }

            dateFormat.setLenient(false);
            dateFormat.parse(in);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar ts = asCalendar(time1);
        Calendar ts2 = asCalendar(time2);
        // Compared in the default time zone.
        return ts.get(Calendar.YEAR) == ts2.get(Calendar.YEAR) && ts.get(Calendar.MONTH) == ts2.get(Calendar.MONTH)
                && ts.get(Calendar.DAY_OF_MONTH) == ts2.get(Calendar.DAY_OF_MONTH);
    }

    public static String asNumber(String value) {
        // Unparseable text becomes 0.0 and prints as zero with two decimals.
        return asNumber(asDouble(value, 0.0));
    }

    public static String asNumber(double numero) {
        return asNumber(numero, 2);
    }

    /**
     * Setting both minimum and maximum fraction digits fixes the decimal count; with 2, 0.125
     * becomes 0.12 by HALF_EVEN, while grouping and separators follow the default locale.
     */
    public static String asNumber(double numero, int minimumDigits) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(minimumDigits);
        nf.setMaximumFractionDigits(minimumDigits);
        nf.setRoundingMode(RoundingMode.HALF_EVEN);
        return nf.format(numero);
    }

    /**
     * Plain spaces are stripped and a comma becomes a dot, so the result uses a dot separator in
     * locales that print a decimal comma; 3.5 with "#0.00" gives "3.50".
     */
    public static String asString(double value, String format) {
        return (new DecimalFormat(format)).format(value).replaceAll(" ", "").replace(',', '.');
    }

    /**
     * Null input (NPE on trim) and values outside the int range, such as 2147483648, both return
     * defaultValue.
     */
    public static int asInteger(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long asLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The boxed default lets callers pass null to detect failure.
     */
    public static Long asLong(String value, Long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * All whitespace is removed and a comma is read as the decimal point, so " 1 234,5 " parses as
     * 1234.5.
     */
    public static double asDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value.trim().replaceAll("\\s", "").replace(',', '.'));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static double asRoundedDouble(String value) {
        return asRoundedDouble(value, 0.0, 2);
    }

    public static double asRoundedDouble(String value, double defaultValue) {
        return asRoundedDouble(value, defaultValue, 2);
    }

    public static double asRoundedDouble(double value) {
        return asRoundedDouble(value, 2);
    }

    /**
     * BigDecimal.valueOf goes through the double's shortest decimal string, so 2.345 is rounded as
     * 2.345, not as its binary expansion. Ties round away from zero (HALF_UP): 2.345 gives 2.35
     * and 0.125 gives 0.13.
     */
    public static double asRoundedDouble(double value, int decimalPlaces) {
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(decimalPlaces, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Same rounding as the double overload, applied after parsing; "2,345" parses as 2.345 and
     * returns 2.35, and the default value is rounded too.
     */
    public static double asRoundedDouble(String value, double defaultValue, int decimalPlaces) {
        BigDecimal bd = BigDecimal.valueOf(asDouble(value, defaultValue));
        bd = bd.setScale(decimalPlaces, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Formats with exactly two decimals and then shows a comma separator, so 1234.5 becomes
     * "1234,50".
     */
    public static String asDoubleForEdit(double value) {
        return asString(value, "#0.00").replace('.', ',');
    }

    public static String asDoubleForEdit(String value) {
        return asDoubleForEdit(asDouble(value, 0.0));
    }

    public static BigDecimal asBigDecimal(String source) {
        return asBigDecimal(source, BigDecimal.ZERO);
    }

    /**
     * Whitespace is removed and a comma becomes the point before parsing with unlimited precision,
     * so "1 000,25" gives 1000.25; any failure, including null, returns defaultValue.
     */
    public static BigDecimal asBigDecimal(String source, BigDecimal defaultValue) {
        try {
            return new BigDecimal(source.trim().replaceAll("\\s", "").replace(',', '.'), MathContext.UNLIMITED);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns null when the value is a valid number or is null or blank, and otherwise returns the
     * parser's message. Inner spaces are not removed here, so "1 000" returns a message even
     * though asBigDecimal accepts it.
     */
    public static String isNumber(String value) {
        if (value != null && !value.trim().isEmpty()) {
            try {
                new BigDecimal(value.trim().replace(',', '.'));
                return null;
            } catch (NumberFormatException e) {
                return e.getMessage();
            }
        } else {
            return null;
        }
    }

    /**
     * Whitespace runs collapse to one replaceBy, which is placed only between tokens because
     * groupNo counts them. Trailing whitespace is dropped by split, but leading whitespace yields
     * an empty first token: " a  b " with "_" gives "_a_b".
     */
    public static String replaceAllBlanks(String text, String replaceBy) {
        StringBuilder sb = new StringBuilder();
        int groupNo = 1;
        String[] split = text.split("\\s+");

        for(int index = 0; index < split.length; ++index) {
            String s = split[index];
            sb.append(s).append(groupNo < split.length ? replaceBy : "");
            ++groupNo;
        }

        return sb.toString();
    }

    /**
     * Each coordinate is first rounded to whole arcseconds so seconds never show 60; 52.5 gives
     * 189000, then 52 degrees, remainder 1800, 30 minutes and 0 seconds, so "52°30'0"N". The
     * hemisphere comes from the sign of arcSeconds, not of DD, so -0.5 becomes 0°30'0"S even
     * though DD is 0. The catch returns both values in decimal form with five places.
     */
    public static String getLocationInDegree(double latitude, double longitude) {
        try {
            String ret = "N";
            int arcSeconds = (int)Math.round(latitude * 3600.0D);
            int DD = arcSeconds / 3600;
            int RR = Math.abs(arcSeconds % 3600);
            int MM = RR / 60;
            int SS = RR % 60;
            if (arcSeconds < 0) {
                ret = "S";
            }

            ret = Math.abs(DD) + "°" + MM + "'" + SS + "\"" + ret;
            ret = ret + " ";
            arcSeconds = (int)Math.round(longitude * 3600.0D);
            DD = arcSeconds / 3600;
            RR = Math.abs(arcSeconds % 3600);
            MM = RR / 60;
            SS = RR % 60;
            ret = ret + Math.abs(DD) + "°" + MM + "'" + SS + "\"";
            if (arcSeconds >= 0) {
                ret = ret + "E";
            } else {
                ret = ret + "W";
            }

            return ret;
        } catch (Exception e) {
            return String.format(Locale.getDefault(), "%8.5f, %8.5f", latitude, longitude);
        }
    }

    /**
     * One more than the number of line breaks, so a trailing break counts as an extra line; "\r\n"
     * counts once because that alternative is tried first, so "a\r\nb\n" gives 3.
     */
    public static int countLines(String text) {
        if (text != null && !text.isEmpty()) {
            int result = 1;
            Pattern pattern = Pattern.compile("(\r\n)|(\r)|(\n)");
            Matcher matcher = pattern.matcher(text);

            while (matcher.find()) {
                ++result;
            }

            return result;
        } else {
            return 0;
        }
    }

    /**
     * Only names with exactly two underscores count. The third part is cut at its last '.', if it
     * has one, and parsed as yyyy.MM.dd.HH.mm.ss.SSS. An unparseable date becomes the
     * current time. On ties the first name listed wins.
     */
    public static String findTheOldestFileName(List<String> list) {
        String oldestFileName = null;
        Calendar oldest = null;
        Iterator<String> iterator = list.iterator();

        while(iterator.hasNext()) {
            String fileName = iterator.next();
            String[] fileParts = fileName.split("_");
            String fileDate = null;
            // split drops trailing empty strings, so a name ending in "_" has only two parts and
            // is skipped.
            if (fileParts.length == 3 && !fileParts[2].isEmpty()) {
                fileDate = fileParts[2];
            }

            if (fileDate != null) {
                // Drops the extension after the last dot before the timestamp is parsed.
                if (fileDate.lastIndexOf('.') != -1)
                    fileDate = fileDate.substring(0, fileDate.lastIndexOf('.'));
                Calendar toCheck = asDate(fileDate, DATE_FORMAT_IN_FILE);
                // asDate without a default uses the current time, so a name with an unparseable
                // timestamp compares as now.
                if (oldest == null || toCheck.before(oldest)) {
                    oldestFileName = fileName;
                    oldest = toCheck;
                }
            }
        }

        return oldestFileName;
    }

    /**
     * Looks only at names with exactly three '_'-separated parts whose middle part equals logName
     * ignoring case and whose third part is longer than 6 characters. The last four characters of
     * that part are cut off without checking for a dot, so it suits a four-character suffix such
     * as ".log". An unparseable timestamp becomes the current time and so tends to win. The strict
     * after-test keeps the first of equal timestamps, and null is returned when nothing matches.
     */
    public static String getTheYoungestFileName(List<String> list, String logName) {
        String youngestFileName = null;
        Calendar youngest = null;
        Iterator<String> iterator = list.iterator();

        while(iterator.hasNext()) {
            String fileName = iterator.next();
            String[] fileParts = fileName.split("_");
            String fileDate = null;
            if (fileParts.length == 3 && fileParts[2].length() > 6) {
                String currentLogName = fileParts[1];
                fileDate = fileParts[2].substring(0, fileParts[2].length() - 4);
                Calendar toCheck = asDate(fileDate, DATE_FORMAT_IN_FILE);
                if (currentLogName.equalsIgnoreCase(logName)) {
                    boolean isYounger = youngest == null;
                    if (!isYounger) {
                        isYounger |= youngest.before(toCheck);
                    }

                    if (isYounger) {
                        youngestFileName = fileName;
                        youngest = toCheck;
                    }
                }
            }
        }

        return youngestFileName;
    }
}
