/*
 * Describes how a calendar item repeats and checks its values when it is built. It is only
 * obtainable through the six static factories, one per type, which pass zero for the fields their
 * type does not use and hand everything to the private constructor. The constructor refuses a
 * missing or empty start date and a day-of-week mask outside 0 to 127. Some factories also check a
 * day of month (1 to 31) or a month (1 to 12) first, and every refusal is a
 * RecurrencePatternException. There are no setters, so a built pattern keeps its values.
 */
package com.gallavio.common.pim.calendar;

/**
 * How a calendar item repeats: its type and the values that the type uses.
 * Days of the week are a mask: SU=1, MO=2, TU=4, WE=8, TH=16, FR=32, SA=64.
 */
public class RecurrencePattern {

    /**
     * getType returns one of these strings, so callers compare against the constants; each factory
     * sets exactly one of them.
     */
    public static final String TYPE_DAILY      = "daily";
    public static final String TYPE_WEEKLY     = "weekly";
    public static final String TYPE_MONTHLY    = "monthly";
    public static final String TYPE_MONTH_NTH  = "month-nth";
    public static final String TYPE_YEARLY     = "yearly";
    public static final String TYPE_YEAR_NTH   = "year-nth";

    private String type;
    private int interval;
    /**
     * One bit per weekday as listed in the class comment; for example Monday, Wednesday and Friday
     * give 2 + 8 + 32 = 42, and all seven days give 127.
     */
    private short dayOfWeekMask;
    private short dayOfMonth;
    private short monthOfYear;
    /**
     * Which occurrence of the weekday is meant in the month or year types; it is stored without a
     * range check, and the tests use -1 for the last one.
     */
    private short instance;
    private String startDatePattern;
    private String endDatePattern;
    /**
     * noEndDate and occurrences are both kept as given; the tests show noEndDate true alongside an
     * occurrence count of 5, so one does not clear the other.
     */
    private boolean noEndDate;
    private int occurrences;

    private RecurrencePattern(String type, int interval, short dayOfWeekMask,
                              short dayOfMonth, short monthOfYear, short instance,
                              String startDatePattern, String endDatePattern,
                              boolean noEndDate, int occurrences)
                              throws RecurrencePatternException {
        // The start date is checked before the mask, and an empty string counts as missing; the
        // message names the recurrence type.
        if (startDatePattern == null || startDatePattern.length() == 0) {
            throw new RecurrencePatternException("The start date of a " + type + " recurrence is missing.");
        }
        // Checked for every type, even monthly and yearly, where the factories pass 0; zero is
        // allowed and 128 is refused.
        checkRange("day of week mask", dayOfWeekMask, 0, 127);
        this.type = type;
        this.interval = interval;
        this.dayOfWeekMask = dayOfWeekMask;
        this.dayOfMonth = dayOfMonth;
        this.monthOfYear = monthOfYear;
        this.instance = instance;
        this.startDatePattern = startDatePattern;
        this.endDatePattern = endDatePattern;
        this.noEndDate = noEndDate;
        this.occurrences = occurrences;
    }

    /**
     * Both bounds are inclusive, and the short is compared as an int; the message names the field,
     * the value and the bounds.
     */
    private static void checkRange(String name, short value, int min, int max)
    throws RecurrencePatternException {
        if (value < min || value > max) {
            throw new RecurrencePatternException("The " + name + " [" + value + "] is not between "
                                                 + min + " and " + max + ".");
        }
    }

    /**
     * The argument order differs between factories (here the mask comes last, while in the weekly
     * factory it comes second), so positional calls must follow each signature.
     */
    public static RecurrencePattern getDailyRecurrencePattern(int interval, String startDatePattern,
            String endDatePattern, boolean noEndDate, int occurrences, short dayOfWeekMask)
            throws RecurrencePatternException {
        return new RecurrencePattern(TYPE_DAILY, interval, dayOfWeekMask, (short) 0, (short) 0, (short) 0,
                                     startDatePattern, endDatePattern, noEndDate, occurrences);
    }

    public static RecurrencePattern getWeeklyRecurrencePattern(int interval, short dayOfWeekMask,
            String startDatePattern, String endDatePattern, boolean noEndDate, int occurrences)
            throws RecurrencePatternException {
        return new RecurrencePattern(TYPE_WEEKLY, interval, dayOfWeekMask, (short) 0, (short) 0, (short) 0,
                                     startDatePattern, endDatePattern, noEndDate, occurrences);
    }

    public static RecurrencePattern getMonthlyRecurrencePattern(int interval, short dayOfMonth,
            String startDatePattern, String endDatePattern, boolean noEndDate, int occurrences)
            throws RecurrencePatternException {
        // The day is checked before the constructor runs, so a bad day is reported ahead of a
        // missing start date.
        checkRange("day of month", dayOfMonth, 1, 31);
        return new RecurrencePattern(TYPE_MONTHLY, interval, (short) 0, dayOfMonth, (short) 0, (short) 0,
                                     startDatePattern, endDatePattern, noEndDate, occurrences);
    }

    public static RecurrencePattern getMonthNthRecurrencePattern(int interval, short dayOfWeekMask,
            short instance, String startDatePattern, String endDatePattern, boolean noEndDate,
            int occurrences) throws RecurrencePatternException {
        // Neither the instance nor a day of month is checked here; only the constructor's start
        // and mask checks apply.
        return new RecurrencePattern(TYPE_MONTH_NTH, interval, dayOfWeekMask, (short) 0, (short) 0, instance,
                                     startDatePattern, endDatePattern, noEndDate, occurrences);
    }

    public static RecurrencePattern getYearlyRecurrencePattern(int interval, short dayOfMonth,
            short monthOfYear, String startDatePattern, String endDatePattern, boolean noEndDate,
            int occurrences) throws RecurrencePatternException {
        checkRange("day of month", dayOfMonth, 1, 31);
        // The day is checked first, so when both values are out of range the exception names the
        // day.
        checkRange("month", monthOfYear, 1, 12);
        return new RecurrencePattern(TYPE_YEARLY, interval, (short) 0, dayOfMonth, monthOfYear, (short) 0,
                                     startDatePattern, endDatePattern, noEndDate, occurrences);
    }

    public static RecurrencePattern getYearNthRecurrencePattern(int interval, short dayOfWeekMask,
            short monthOfYear, short instance, String startDatePattern, String endDatePattern,
            boolean noEndDate, int occurrences) throws RecurrencePatternException {
        // Only the month is checked here; the instance is stored as given.
        checkRange("month", monthOfYear, 1, 12);
        return new RecurrencePattern(TYPE_YEAR_NTH, interval, dayOfWeekMask, (short) 0, monthOfYear, instance,
                                     startDatePattern, endDatePattern, noEndDate, occurrences);
    }

    public String getType() {
        return type;
    }

    public int getInterval() {
        return interval;
    }

    public short getDayOfWeekMask() {
        return dayOfWeekMask;
    }

    public short getDayOfMonth() {
        return dayOfMonth;
    }

    public short getMonthOfYear() {
        return monthOfYear;
    }

    public short getInstance() {
        return instance;
    }

    public String getStartDatePattern() {
        return startDatePattern;
    }

    public String getEndDatePattern() {
        return endDatePattern;
    }

    public boolean isNoEndDate() {
        return noEndDate;
    }

    public int getOccurrences() {
        return occurrences;
    }
}
