package com.ibm.team.workitem.common.model;

import com.ibm.icu.text.BreakIterator;
import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.util.StringTokenizer;

import java.math.BigDecimal;
import java.text.ChoiceFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Assert;
import org.eclipse.osgi.util.NLS;

/**
 * Formats Duration objects.
 * 
 * @see Duration
 */
public class DurationFormat extends Format {

    public static enum Units {
        Week, Day, Hours, Minutes, Seconds, Millis
    }

    private static class NullFieldPosition extends FieldPosition {
        public static NullFieldPosition INSTANCE = new NullFieldPosition();

        public NullFieldPosition() {
            super(0);
        }
    }

    private static class ParseData {
        final String token;
        final String key;

        ParseData(String token, String key) {
            this.token = token;
            this.key = key;
        }
    }

    private abstract static class ParseToken {
        final String token;
        final int index;

        ParseToken(String token, int index) {
            this.token = token;
            this.index = index;
        }
    }

    private static class NumberParseToken extends ParseToken {
        final BigDecimal number;

        NumberParseToken(String token, int index, BigDecimal number) {
            super(token, index);
            this.number = number;
        }
    }

    private static class UnitParseToken extends ParseToken {
        UnitParseToken(String token, int index) {
            super(token, index);
        }
    }

    private static final String BUNDLE_BASE_NAME = "com.ibm.team.workitem.common.internal.DurationFormat"; //$NON-NLS-1$

    /**
     * Returns the duration format for the default locale.
     * 
     * @return The duration format for the default locale.
     * 
     * @see Duration
     */
    @Deprecated
    public static synchronized DurationFormat getInstance() {
        return getInstance(Locale.getDefault());
    }

    /**
     * Returns the duration format with the specified style for the default
     * locale.
     * 
     * @param style
     *            The format style.
     * @return The duration format.
     * 
     * @see Duration
     * @see #STYLE_LONG
     * @see #STYLE_MEDIUM
     * @see #STYLE_SHORT
     */
    @Deprecated
    public static synchronized DurationFormat getInstance(final int style) {
        return getInstance(Locale.getDefault(), style);
    }

    /**
     * Returns the duration format for the specified locale.
     * 
     * @param locale
     *            The format locale.
     * @return The duration format.
     * 
     * @see DurationFormat
     */
    @Deprecated
    public static synchronized DurationFormat getInstance(final Locale locale) {
        Assert.isNotNull(locale);

        return getInstance(locale, STYLE_OPTIMIZED);
    }

    /**
     * Returns the duration format with the specified style for the specified
     * locale.
     * 
     * @param locale
     *            The format locale.
     * @param style
     *            The format style.
     * @return The duration format.
     * 
     * @see DurationFormat
     * @see #STYLE_LONG
     * @see #STYLE_MEDIUM
     * @see #STYLE_SHORT
     */
    @Deprecated
    public static synchronized DurationFormat getInstance(final Locale locale, final int style) {
        Assert.isNotNull(locale);

        return new DurationFormat(locale, style);
    }

    private static final String[] FORMAT_DELIMITERS = new String[] { " ", "," }; //$NON-NLS-1$ //$NON-NLS-2$
    private static final String FORMAT_UNIT_MILLIS = "msUnit"; //$NON-NLS-1$
    private static final String FORMAT_UNIT_SECONDS = "secUnit"; //$NON-NLS-1$
    private static final String FORMAT_UNIT_MINUTES = "minUnit"; //$NON-NLS-1$
    private static final String FORMAT_UNIT_HOURS = "hrUnit"; //$NON-NLS-1$
    private static final String FORMAT_UNIT_DAYS = "dayUnit"; //$NON-NLS-1$
    private static final String FORMAT_UNIT_WEEKS = "weekUnit"; //$NON-NLS-1$
    private static final String[] UNIT_FORMAT_KEYS = new String[] { FORMAT_UNIT_MILLIS, FORMAT_UNIT_SECONDS,
            FORMAT_UNIT_MINUTES, FORMAT_UNIT_HOURS, FORMAT_UNIT_DAYS, FORMAT_UNIT_WEEKS };
    private static final String FORMAT_DAYS = "dayFormat"; //$NON-NLS-1$
    private static final String FORMAT_HOURS = "hrFormat"; //$NON-NLS-1$
    private static final String FORMAT_MILLIS = "msFormat"; //$NON-NLS-1$
    private static final String FORMAT_MINUTES = "minFormat"; //$NON-NLS-1$
    private static final String FORMAT_SECONDS = "secFormat"; //$NON-NLS-1$
    private static final String FORMAT_WEEKS = "weekFormat"; //$NON-NLS-1$
    private static final String[] FORMAT_KEYS = new String[] { FORMAT_MILLIS, FORMAT_SECONDS, FORMAT_MINUTES,
            FORMAT_HOURS, FORMAT_DAYS, FORMAT_WEEKS };
    private static final String FORMAT_SINGLE_UNIT_MILLIS = "singleUnitMsFormat"; //$NON-NLS-1$
    private static final String FORMAT_SINGLE_UNIT_SECONDS = "singleUnitSecFormat"; //$NON-NLS-1$
    private static final String FORMAT_SINGLE_UNIT_MINUTES = "singleUnitMinFormat"; //$NON-NLS-1$
    private static final String FORMAT_SINGLE_UNIT_HOURS = "singleUnitHrFormat"; //$NON-NLS-1$
    private static final String FORMAT_SINGLE_UNIT_DAYS = "singleUnitDayFormat"; //$NON-NLS-1$
    private static final String FORMAT_SINGLE_UNIT_WEEKS = "singleUnitWeekFormat"; //$NON-NLS-1$
    private static final String[] SINGLE_UNIT_FORMAT_KEYS = new String[] { FORMAT_SINGLE_UNIT_MILLIS,
            FORMAT_SINGLE_UNIT_SECONDS, FORMAT_SINGLE_UNIT_MINUTES, FORMAT_SINGLE_UNIT_HOURS, FORMAT_SINGLE_UNIT_DAYS,
            FORMAT_SINGLE_UNIT_WEEKS };
    private static final long SECOND_MILLIS = 1000;
    private static final long MINUTE_MILLIS = SECOND_MILLIS * 60;
    private static final long HOUR_MILLIS = MINUTE_MILLIS * 60;
    private static final long serialVersionUID = 1L;

    /**
     * Longest formatted Duration.
     * 
     * (value is 0)
     */
    public static final int STYLE_FULL = 0;
    /**
     * Lengthy formatted Duration.
     * 
     * (value is 1)
     */
    public static final int STYLE_LONG = 1;
    /**
     * Medium length formatted Duration.
     * 
     * (value is 2)
     */
    public static final int STYLE_MEDIUM = 2;
    /**
     * Shortest format Duration - most abbreviated.
     * 
     * (value is 3)
     */
    public static final int STYLE_SHORT = 3;
    /**
     * Optimally chooses a format, given a Duration. The default style.
     * 
     * (value is 4)
     * 
     * @see #STYLE_DEFAULT
     */
    public static final int STYLE_OPTIMIZED = 4;
    /**
     * Output that only uses one unit.
     * 
     * (value is 5)
     */
    public static final int STYLE_SINGLE_UNIT = 5;
    /**
     * (value is 6)
     */
    private static final int STYLE_TOTAL_COUNT = 6;
    /**
     * (value is 2)
     */
    private static final int STYLE_PSEUDO_COUNT = 2;
    /**
     * The default format style - {@link #STYLE_OPTIMIZED}.
     * 
     * (value is 4)
     */
    public static final int STYLE_DEFAULT = STYLE_OPTIMIZED;

    /**
     * Millisecond Unit identifier.
     */
    public static final int UNIT_MILLIS = FORMAT_UNIT_MILLIS.hashCode();
    /**
     * Minute Unit identifier.
     */
    public static final int UNIT_MINUTES = FORMAT_UNIT_MINUTES.hashCode();
    /**
     * Second Unit identifier.
     */
    public static final int UNIT_SECONDS = FORMAT_UNIT_SECONDS.hashCode();
    /**
     * Hour Unit identifier.
     */
    public static final int UNIT_HOURS = FORMAT_UNIT_HOURS.hashCode();
    /**
     * Day Unit identifier.
     */
    public static final int UNIT_DAYS = FORMAT_UNIT_DAYS.hashCode();
    /**
     * Week Unit identifier.
     */
    public static final int UNIT_WEEKS = FORMAT_UNIT_WEEKS.hashCode();

    private final Locale fLocale;

    private int fFormatStyle = STYLE_OPTIMIZED;
    private Map<String, List<String>> fUnitFormatData = null;
    private Map<String, List<String>> fFormatData = null;
    private Map<String, String> fSingleUnitFormatData = null;
    private Map<String, String> fParseData = null;
    private int fDefaultUnit = UNIT_HOURS;

    private int fDaysPerWeek = 5;

    private long fMillisPerDay = 8 * HOUR_MILLIS;

    private Units fUpperBoundOutputUnit = Units.Week;

    private String fSingleUnitNoScale = null;

    private String[] fFormatDelimiters = FORMAT_DELIMITERS;
    private String fUnspecifiedString = ""; //$NON-NLS-1$
    private String fInvalidString = ""; //$NON-NLS-1$

    /**
     * Create a duration format for the default locale.
     */
    public DurationFormat() {
        this(Locale.getDefault());
    }

    /**
     * Create the duration format with the specified style for the default
     * locale.
     * 
     * @param style
     *            The format style.
     */
    public DurationFormat(final int style) {
        this(Locale.getDefault(), style);
    }

    /**
     * Create a duration format for the specified locale.
     * 
     * @param locale
     *            The format locale.
     */
    public DurationFormat(final Locale locale) {
        this(locale, STYLE_OPTIMIZED);
    }

    /**
     * Create a duration format with the specified style for the specified
     * locale.
     * 
     * @param locale
     *            The format locale.
     * @param style
     *            The format style.
     */
    public DurationFormat(final Locale locale, final int style) {
        Assert.isNotNull(locale);
        Assert.isLegal(style >= 0 && style < STYLE_TOTAL_COUNT, Messages.getString("DurationFormat.INVALID_FORMAT")); //$NON-NLS-1$
        this.fLocale = locale;
        this.fFormatStyle = style;
    }

    /**
     * Returns the locale of this format.
     * 
     * @return The format locale.
     */
    public Locale getLocale() {
        return fLocale;
    }

    /**
     * Returns the current number format style.
     * 
     * @return The current number format style.
     */
    public final synchronized int getFormatStyle() {
        return fFormatStyle;
    }

    /**
     * Format a Duration.
     * 
     * @see Duration
     * @see #format(Duration, StringBuffer)
     * 
     * @param duration
     *            The Duration to format.
     * @return The Duration formatted as a string.
     */
    public final synchronized String format(final Duration duration) {
        return format(duration, new StringBuffer()).toString();
    }

    /**
     * Format a Duration, appending the text to the specified StringBuffer.
     * 
     * @see Duration
     * @see #format(Duration)
     * 
     * @param duration
     *            The Duration to format.
     * @param buffer
     *            The StringBuffer to append the Duration to.
     * @return The StringBuffer, with the Duration appended to it.
     */
    public final synchronized StringBuffer format(final Duration duration, final StringBuffer buffer) {
        return format(duration, buffer, NullFieldPosition.INSTANCE);
    }

    /**
     * Format a Duration, appending the text to the specified StringBuffer.
     * 
     * @see Duration
     * @see #format(Duration)
     * 
     * @param object
     *            The Duration to format.
     * @param buffer
     *            The StringBuffer to append the Duration to.
     * @param position
     *            The return position.
     * @return The StringBuffer, with the Duration appended to it.
     */
    @Override public final synchronized StringBuffer format(final Object object, final StringBuffer buffer,
            final FieldPosition position) {
        if (!(object instanceof Duration)) {
            throw new IllegalArgumentException(Messages.getString("DurationFormat.ARGUMENT_NOT_A_DURATION")); //$NON-NLS-1$
        }

        final Duration duration = (Duration) object;
        if (!duration.isSpecified()) {
            buffer.append(fUnspecifiedString);
            return buffer;
        } else if (!duration.isValid()) {
            buffer.append(fInvalidString);
            return buffer;
        }

        loadFormatData();

        long value = duration.longValue();
        long unitValue = value;
        // Units are ordered largest first, so an ordinal at or below a unit's ordinal means that
        // unit may appear in output; units above the bound get 0 and their time spills into the
        // next allowed unit. With the bound at Hours, 2 days of 8h print as 16 hours.
        int index = fUpperBoundOutputUnit.ordinal();
        // Week and day lengths come from the configurable working calendar rather than 7×24h: with
        // the defaults 5 days of 8h, one week is 144000000 ms.
        long weeks = index <= Units.Week.ordinal() ? unitValue / getWeekMillis() : 0;
        // Each step subtracts what the previous unit consumed, so unitValue ends as the leftover
        // milliseconds below one second.
        unitValue -= weeks * getWeekMillis();
        long days = index <= Units.Day.ordinal() ? unitValue / getDayMillis() : 0;
        unitValue -= days * getDayMillis();
        long hours = index <= Units.Hours.ordinal() ? unitValue / HOUR_MILLIS : 0;
        unitValue -= hours * HOUR_MILLIS;
        long minutes = index <= Units.Minutes.ordinal() ? unitValue / MINUTE_MILLIS : 0;
        unitValue -= minutes * MINUTE_MILLIS;
        long seconds = index <= Units.Seconds.ordinal() ? unitValue / SECOND_MILLIS : 0;
        unitValue -= seconds * SECOND_MILLIS;

        // The single-unit style picks the largest non-zero unit but scales the whole value, not
        // the remainder: 90 minutes gives 1.5 hours.
        if (getFormatStyle() == DurationFormat.STYLE_SINGLE_UNIT) {
            String formatString = FORMAT_SINGLE_UNIT_DAYS;
            // Stays -1 only when every part is zero, which selects the no-scale pattern below.
            long unitVal = -1;

            if (weeks > 0) {
                formatString = FORMAT_SINGLE_UNIT_WEEKS;
                unitVal = getWeekMillis();
            } else if (days > 0) {
                formatString = FORMAT_SINGLE_UNIT_DAYS;
                unitVal = getDayMillis();
            } else if (hours > 0) {
                formatString = FORMAT_SINGLE_UNIT_HOURS;
                unitVal = HOUR_MILLIS;
            } else if (minutes > 0) {
                formatString = FORMAT_SINGLE_UNIT_MINUTES;
                unitVal = MINUTE_MILLIS;
            } else if (seconds > 0) {
                formatString = FORMAT_SINGLE_UNIT_SECONDS;
                unitVal = SECOND_MILLIS;
            } else if (unitValue > 0) {
                formatString = FORMAT_SINGLE_UNIT_MILLIS;
                unitVal = 1;
            }

            if (unitVal > 0) {
                // Dividing as double keeps the fraction, so the bundle pattern decides how many
                // decimals to show.
                double unitAmount = value / (double) unitVal;
                buffer.append(MessageFormat.format(fSingleUnitFormatData.get(formatString),
                        new Object[] { Double.valueOf(unitAmount) }));
            } else {
                // Reached for a zero duration; fSingleUnitNoScale is filled by loadFormatData,
                // which has already run.
                buffer.append(MessageFormat.format(fSingleUnitNoScale, new Object[] { Integer.valueOf(0) }));
            }
        } else if (fFormatStyle == DurationFormat.STYLE_OPTIMIZED) {
            // How many data items do we have?
            int count = 0;

            if (weeks > 0) {
                count++;
            }
            if (days > 0) {
                count++;
            }
            if (hours > 0) {
                count++;
            }
            if (minutes > 0) {
                count++;
            }
            if (seconds > 0) {
                count++;
            }
            if (unitValue > 0) {
                count++;
            }

            // Now we know the count, let's divide it up.
            // We're interested in half the count
            count = count - (count / 2);
            if (count > STYLE_SHORT) {
                count = STYLE_SHORT;
            }

            format(buffer, weeks, days, hours, minutes, seconds, unitValue, count);
        } else {
            // FULL, LONG, MEDIUM or SHORT is used directly as the index into each key's list of
            // four patterns.
            format(buffer, weeks, days, hours, minutes, seconds, unitValue, fFormatStyle);
        }

        return buffer;
    }

    /**
     * Get the number of days per week for this format.
     * 
     * @return The number of days per week for this format.
     */
    public final synchronized int getDaysPerWeek() {
        return fDaysPerWeek;
    }

    /**
     * Get the format delimiters.
     * 
     * @return The format delimiters.
     */
    public final synchronized String[] getFormatDelimiters() {
        String[] temp = new String[fFormatDelimiters.length];
        System.arraycopy(fFormatDelimiters, 0, temp, 0, fFormatDelimiters.length);
        return temp;
    }

    /**
     * Get the number of milliseconds per day for this format.
     * 
     * @return The number of milliseconds per day for this format.
     */
    public final synchronized long getMillisPerDay() {
        return fMillisPerDay;
    }

    /**
     * Get the string to use for invalid durations.
     * 
     * @return The invalid string.
     * 
     * @see #setInvalidString(String)
     */
    public final synchronized String getInvalidString() {
        return fInvalidString;
    }

    /**
     * Returns the string for the current unit and current amount.
     * 
     * @param unit
     *            The unit.
     * @param amount
     *            The current amount.
     * @return String The string for the current unit / amount.
     */
    public final synchronized String getUnitString(final int unit, final double amount) {
        // The optimized and single-unit styles have no pattern slot of their own, so they borrow
        // the SHORT entry; any other style is passed on as the index.
        return getUnitString(unit, amount, fFormatStyle >= STYLE_OPTIMIZED ? STYLE_SHORT : fFormatStyle);
    }

    /**
     * Returns the string for the current unit, current amount and format style.
     * 
     * @param unit
     *            The unit.
     * @param amount
     *            The current amount.
     * @param style
     *            The current duration format style.
     * @return String The string for the current unit / format style.
     */
    public final synchronized String getUnitString(final int unit, final double amount, final int style) {
        loadFormatData();
        final String pattern = getUnitFormatPattern(unit, style);

        if (pattern != null) {
            // The unit entry is a ChoiceFormat pattern, so amount picks the singular or plural
            // form by its limits.
            final ChoiceFormat format = new ChoiceFormat(pattern);
            return format.format(amount);
        }

        // Returned when unit matches no UNIT_ constant, since none of the unit keys has that hash.
        return null;
    }

    /**
     * Get the string to use for unspecified durations.
     * 
     * @return The unspecified string.
     * 
     * @see #setUnspecifiedString(String)
     */
    public final synchronized String getUnspecifiedString() {
        return fUnspecifiedString;
    }

    /**
     * Get the default unit to use if the parse string does not have one.
     * 
     * @return The default unit to use if the parse string does not have one.
     * 
     * @see #setDefaultUnit(int)
     * 
     */
    public synchronized int getDefaultUnit() {
        return fDefaultUnit;
    }

    /**
     * Returns a regular expression matching a number optionally followed by
     * one of the known unit tokens.
     * 
     * @return The validation expression.
     */
    public synchronized String getValidationExpression() {
        loadParseData();
        StringBuilder expr = new StringBuilder(512);

        // Digits with an optional dot or comma fraction, then optional space and one of the unit
        // tokens. Tokens are added as they stand, so a regex metacharacter in a bundle token
        // changes what the expression means.
        expr.append("^\\d*"); //$NON-NLS-1$
        expr.append("((\\.|\\,)\\d+)?\\s*"); //$NON-NLS-1$
        createTokenExpression(expr);
        expr.append("$"); //$NON-NLS-1$
        return expr.toString();

    }

    public final synchronized Duration parse(final String source) throws ParseException {
        final ParsePosition position = new ParsePosition(0);
        Duration result = parse(source, position);
        int index = position.getErrorIndex();

        // Succeeds only when a Duration came back and no error index was set; the message uses the
        // short hour unit as a sample.
        if (result != null && index < 0) {
            return result;
        } else {
            throw new ParseException(NLS.bind(Messages.getString("DurationFormat.NOT_VALID"), //$NON-NLS-1$
                    new Object[] { source, getUnitString(UNIT_HOURS, 1.0, STYLE_SHORT) }), index);
        }
    }

    /**
     * Parse a string.
     * 
     * @see Duration
     * @see #format(Duration, StringBuffer)
     * @see #format(Duration)
     * 
     * @param source
     *            The source string to parse.
     * @param position
     *            If succesful, parsing will start at where the previous parse
     *            left off.
     * @return The parsed duration.
     */
    public final synchronized Duration parse(final String source, final ParsePosition position) {
        return (Duration) parseObject(source, position);
    }

    /**
     * Parse a string.
     * 
     * @see Duration
     * @see #format(Duration, StringBuffer)
     * @see #format(Duration)
     * 
     * @param source
     *            The source string to parse.
     * @param position
     *            If succesful, parsing will start at where the previous parse
     *            left off.
     * @return The parsed duration.
     */
    @Override public final synchronized Object parseObject(String source, final ParsePosition position) {
        Assert.isNotNull(source);
        Assert.isNotNull(position);

        // Word breaks split "3h" style input into number and unit words according to the locale's
        // rules.
        BreakIterator breakIter = BreakIterator.getWordInstance(getLocale());
        NumberFormat numberFormat = NumberFormat.getInstance(getLocale());

        // Strict parsing keeps NumberFormat from taking loose input as a number, so such words
        // fall through to the unit text.
        numberFormat.setParseStrict(true);

        String input = source;
        int previousIndex = position.getIndex();

        // Resuming from a non-zero index parses only the rest. Token indexes are then relative to
        // that substring, while success sets the index to the full source length.
        if (previousIndex != 0 && previousIndex < input.length()) {
            input = input.substring(previousIndex);
        }

        breakIter.setText(input);
        loadParseData();
        List<ParseToken> tokens = new ArrayList<ParseToken>(FORMAT_KEYS.length * 3);
        int start = breakIter.first();
        String unit = ""; //$NON-NLS-1$
        int unitStart = -1;
        boolean lastWordWasNumber = false;
        boolean isWordNumber = false;

        // lastWordWasNumber is updated after every word, whitespace and delimiters too, so only
        // directly adjacent number words are merged.
        for (int end = breakIter.next(); end != BreakIterator.DONE; start = end, end = breakIter.next(), lastWordWasNumber = isWordNumber) {
            isWordNumber = false;
            String word = input.substring(start, end);
            String trimmed = word.trim();

            // Whitespace counts only inside a unit that has already started, so multi-word units
            // such as two-word names keep their inner space; leading space is dropped.
            if (trimmed.length() == 0) // word is just white space, meaningful
                // for units
            {
                if (unit.length() > 0) {
                    unit = unit.concat(String.valueOf(word.charAt(0)));
                }
            } else if (isDelimiter(trimmed)) {
                if (unit.length() > 0) {
                    tokens.add(new UnitParseToken(unit.trim().toLowerCase(getLocale()), unitStart));
                    unit = ""; //$NON-NLS-1$
                    unitStart = -1;
                }
            } else {
                ParsePosition numberParsePosition = new ParsePosition(0);
                Number number = numberFormat.parse(trimmed, numberParsePosition);

                // A word that does not begin with a number is unit text, and consecutive words
                // join into one unit token.
                if (numberParsePosition.getIndex() == 0 || number == null) {
                    unit = unit.concat(trimmed);

                    if (unitStart == -1) {
                        unitStart = start;
                    }
                } else {
                    // A number ends the pending unit, so "2 hours 30 min" alternates number, unit,
                    // number, unit.
                    if (unit.length() > 0) {
                        tokens.add(new UnitParseToken(unit.trim().toLowerCase(getLocale()), unitStart));
                        unit = ""; //$NON-NLS-1$
                        unitStart = -1;
                    }

                    // See if we have two words side-by-side both containing
                    // a number. If we do, we should append that value to
                    // the previous numeric token
                    if (lastWordWasNumber && !tokens.isEmpty()
                            && tokens.get(tokens.size() - 1) instanceof NumberParseToken) {
                        NumberParseToken prevToken = (NumberParseToken) tokens.remove(tokens.size() - 1);

                        // Joins digit groups that the word breaker split apart by shifting the
                        // earlier value one decimal place: 1 then 5 gives 15. The shift is always
                        // ×10, whatever the length of the second piece.
                        tokens.add(new NumberParseToken(prevToken.token.concat(trimmed), prevToken.index, prevToken.number
                                .multiply(BigDecimal.TEN).add(new BigDecimal(number.toString()))));
                    } else {
                        tokens.add(new NumberParseToken(trimmed, start, new BigDecimal(number.toString())));
                    }

                    // Text left after the number in the same word, as in "3h", starts a unit at
                    // the offset where the number ended.
                    if (numberParsePosition.getIndex() < trimmed.length()) {
                        unit = unit.concat(trimmed.substring(numberParsePosition.getIndex()));

                        if (unitStart == -1) {
                            unitStart = start + numberParsePosition.getIndex();
                        }
                    } else {
                        isWordNumber = true;
                    }
                }
            }
        }

        // Flushes a unit still being built when the input ends.
        if (unit.length() > 0 && unitStart >= 0) {
            tokens.add(new UnitParseToken(unit.trim().toLowerCase(getLocale()), unitStart));
        }

        // One token is either a bare number, which takes fDefaultUnit, or a lone unit, which is an
        // error at index 0.
        if (tokens.size() == 1) {
            BigDecimal duration = BigDecimal.ZERO;
            ParseToken token = tokens.iterator().next();

            if (token instanceof UnitParseToken) {
                position.setErrorIndex(0);
                position.setIndex(0);

                return null;
            }

            if (position.getErrorIndex() < 0) {
                final BigDecimal doubleNumber = ((NumberParseToken) token).number;

                // Negative values and values of Long.MAX_VALUE or more are rejected. The range is
                // checked before the unit is applied, so the product may still exceed a long, and
                // longValue() would then wrap.
                if (doubleNumber.compareTo(BigDecimal.ZERO) >= 0 && doubleNumber.compareTo(new BigDecimal(Long.MAX_VALUE)) < 0) {
                    if (fDefaultUnit == UNIT_MILLIS) {
                        duration = duration.add(doubleNumber);
                    } else if (fDefaultUnit == UNIT_SECONDS) {
                        duration = duration.add(doubleNumber.multiply(new BigDecimal(SECOND_MILLIS)));
                    } else if (fDefaultUnit == UNIT_MINUTES) {
                        duration = duration.add(doubleNumber.multiply(new BigDecimal(MINUTE_MILLIS)));
                    } else if (fDefaultUnit == UNIT_HOURS) {
                        duration = duration.add(doubleNumber.multiply(new BigDecimal(HOUR_MILLIS)));
                    } else if (fDefaultUnit == UNIT_DAYS) {
                        duration = duration.add(doubleNumber.multiply(new BigDecimal(getDayMillis())));
                    } else if (fDefaultUnit == UNIT_WEEKS) {
                        duration = duration.add(doubleNumber.multiply(new BigDecimal(getWeekMillis())));
                    }

                    position.setIndex(source.length());
                    // longValue() drops any fraction of a millisecond: 0.0001 hours is 360 ms.
                    return new Duration(duration.longValue());
                }

                position.setIndex(0);
                position.setErrorIndex(0);
            }
        } else {
            // Several tokens must form number, unit pairs. An odd count, including zero tokens
            // from empty input, is an error at index 0.
            if (tokens.size() % 2 == 0) {
                BigDecimal duration = BigDecimal.ZERO;

                for (Iterator<ParseToken> iter = tokens.iterator(); iter.hasNext();) {
                    BigDecimal doubleNumber = null;
                    ParseToken token = iter.next();

                    if (token instanceof NumberParseToken) {
                        doubleNumber = ((NumberParseToken) token).number;
                    } else {
                        // Numbers and units must alternate strictly, so a unit in a number's slot
                        // fails at that unit's position.
                        position.setErrorIndex(token.index);
                        position.setIndex(token.index);

                        return null;
                    }

                    if (iter.hasNext()) {
                        token = iter.next();
                        // Unit text is looked up exactly, lowercased, in the table built from the
                        // bundle; unknown text fails at its position.
                        String data = fParseData.get(token.token);

                        if (data != null) {
                            // Maps are keyed by unit format key, and each UNIT_ constant is that
                            // key's hash, so the code names the unit directly.
                            int code = data.hashCode();

                            if (code == UNIT_MILLIS) {
                                duration = duration.add(doubleNumber);
                            } else if (code == UNIT_SECONDS) {
                                duration = duration.add(doubleNumber.multiply(new BigDecimal(SECOND_MILLIS)));
                            } else if (code == UNIT_MINUTES) {
                                duration = duration.add(doubleNumber.multiply(new BigDecimal(MINUTE_MILLIS)));
                            } else if (code == UNIT_HOURS) {
                                duration = duration.add(doubleNumber.multiply(new BigDecimal(HOUR_MILLIS)));
                            } else if (code == UNIT_DAYS) {
                                duration = duration.add(doubleNumber.multiply(new BigDecimal(getDayMillis())));
                            } else if (code == UNIT_WEEKS) {
                                duration = duration.add(doubleNumber.multiply(new BigDecimal(getWeekMillis())));
                            } else {
                                position.setErrorIndex(token.index);
                                position.setIndex(token.index);

                                return null;
                            }
                        } else {
                            position.setErrorIndex(token.index);
                            position.setIndex(token.index);

                            return null;
                        }
                    } else {
                        break;
                    }
                }

                if (position.getErrorIndex() < 0) {
                    // The sum is range checked, unlike each single part, so a total at or above
                    // Long.MAX_VALUE fails at index 0.
                    if (duration.compareTo(new BigDecimal(Long.MAX_VALUE)) < 0) {
                        position.setIndex(source.length());
                        return new Duration(duration.longValue());
                    } else {
                        position.setIndex(source.length());
                        position.setErrorIndex(0);
                    }
                }
            } else {
                position.setIndex(source.length());
                position.setErrorIndex(0);
            }
        }

        return null;
    }

    /**
     * Set the number of days per week.
     * 
     * @param days
     *            The number of days per week.
     */
    public synchronized void setDaysPerWeek(final int days) {
        // Limited to 1 to 7 because a week is fDaysPerWeek working days.
        Assert.isLegal(days > 0 && days <= 7, Messages.getString("DurationFormat.INVALID_DAYS")); //$NON-NLS-1$
        this.fDaysPerWeek = days;
    }

    /**
     * Set the format delimiters.
     * 
     * @param delimiters
     *            The format delimiters.
     */
    public synchronized void setFormatDelimiters(String[] delimiters) {
        Assert.isNotNull(delimiters);
        Collection<String> temp = new ArrayList<String>(delimiters.length);

        for (String delimiter : delimiters) {
            // Each element is still compared with the whole array.
            if (delimiter != null && !"".equals(delimiters)) { //$NON-NLS-1$
                temp.add(delimiter);
            }
        }

        // At least one delimiter must remain; format always joins parts with the first one.
        Assert.isLegal(!temp.isEmpty(), Messages.getString("DurationFormat.DELIMITERS_NOT_LEGAL")); //$NON-NLS-1$
        fFormatDelimiters = temp.toArray(new String[temp.size()]);
    }

    /**
     * Set the duration format style.
     * 
     * @param style
     *            The duration format style.
     * 
     * @see #STYLE_FULL
     * @see #STYLE_LONG
     * @see #STYLE_MEDIUM
     * @see #STYLE_SHORT
     */
    public synchronized void setFormatStyle(final int style) {
        Assert.isLegal(style >= 0 && style < STYLE_TOTAL_COUNT, Messages.getString("DurationFormat.INVALID_STYLE")); //$NON-NLS-1$
        fFormatStyle = style;
    }

    /**
     * Set the number of milliseconds per day. Used to perform calculations
     * involving days, i.e. the week unit
     * 
     * @param hours
     *            The new number of milliseconds per day.
     */
    public synchronized void setMillisPerDay(final long hours) {
        // Parameter is milliseconds despite the name; 1 ms up to one 24h day (86400000) is
        // accepted.
        Assert.isLegal(hours > 0 && hours <= 86400000, Messages.getString("DurationFormat.INAVLID_HOURS")); //$NON-NLS-1$
        fMillisPerDay = hours;
    }

    /**
     * Set the string to use for invalid durations.
     * 
     * @param invalid
     *            The string to use for invalid durations.
     * 
     * @see #getInvalidString()
     */
    public synchronized void setInvalidString(final String invalid) {
        Assert.isNotNull(invalid);
        fInvalidString = invalid;
    }

    /**
     * Set a default unit to use if the parse string does not have one.
     * 
     * @param unit
     *            The default unit to use for parsing.
     * 
     * @see #getDefaultUnit()
     * 
     */
    public synchronized void setDefaultUnit(final int unit) {
        Assert.isLegal(unit == UNIT_WEEKS || unit == UNIT_DAYS || unit == UNIT_HOURS || unit == UNIT_MINUTES
                || unit == UNIT_SECONDS || unit == UNIT_MILLIS, "Unit must be one of the UNIT_XXX constants"); //$NON-NLS-1$
        fDefaultUnit = unit;
    }

    /**
     * Set the maximum unit for format output
     * 
     * @param unit
     *            The highest unit to output
     * 
     */
    public synchronized void setUpperBoundOutputUnit(final Units unit) {
        fUpperBoundOutputUnit = unit;
    }

    /**
     * Set the string to use for unspecified durations.
     * 
     * @param unspecified
     *            The string to use for unspecified durations.
     * 
     * @see #getUnspecifiedString()
     */
    public synchronized void setUnspecifiedString(final String unspecified) {
        Assert.isNotNull(unspecified);
        fUnspecifiedString = unspecified;
    }

    /**
     * Loaded lazily once per instance, on the first format or parse. Changing the locale later is
     * impossible because fLocale is final.
     */
    private synchronized void loadFormatData() throws IllegalArgumentException {
        if (fFormatData == null) {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, getLocale());

            if (bundle == null) {
                bundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, Locale.US);
            }

            if (bundle != null) {
                Map<String, List<String>> result = new HashMap<String, List<String>>(FORMAT_KEYS.length);

                for (String key : FORMAT_KEYS) {
                    // Missing keys throw MissingResourceException from ResourceBundle; an empty
                    // value is reported as a missing key here.
                    String values = bundle.getString(key);

                    if (values != null && values.length() > 0) {
                        result.put(key, parseFormatData(key, values));
                    } else {
                        throw new IllegalArgumentException(NLS.bind(Messages.getString("DurationFormat.KEY_MISSING"), //$NON-NLS-1$
                                new Object[] { key }));
                    }
                }

                fFormatData = result;
                fUnitFormatData = new HashMap<String, List<String>>(UNIT_FORMAT_KEYS.length);

                for (String key : UNIT_FORMAT_KEYS) {
                    String values = bundle.getString(key);

                    if (values != null && values.length() > 0) {
                        fUnitFormatData.put(key, parseFormatData(key, values));
                    } else {
                        throw new IllegalArgumentException(NLS.bind(Messages.getString("DurationFormat.KEY_MISSING"), //$NON-NLS-1$
                                new Object[] { key }));
                    }
                }

                fSingleUnitFormatData = new HashMap<String, String>(SINGLE_UNIT_FORMAT_KEYS.length);

                for (String key : SINGLE_UNIT_FORMAT_KEYS) {
                    fSingleUnitFormatData.put(key, bundle.getString(key));
                }

                // Sets the zero-duration pattern for the single-unit style.
                fSingleUnitNoScale = bundle.getString("singleUnitNoScale"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Builds a map from every lowercased unit form, singular and plural, across all styles, to its
     * unit key.
     */
    private synchronized Map<String, String> loadParseData() throws IllegalArgumentException {
        if (fParseData == null) {
            loadFormatData();

            Map<String, List<String>> format = fUnitFormatData;
            List<ParseData> collection = new ArrayList<ParseData>(format.size() * 16);

            for (Map.Entry<String, List<String>> entry : format.entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();

                for (String value : values) {
                    computeParseMap(collection, key, value);
                }
            }

            // Longest tokens first
            Collections.sort(collection, new Comparator<ParseData>() {
                public int compare(final ParseData a, final ParseData b) {
                    return b.token.length() - a.token.length();
                }
            });

            Map<String, String> result = new LinkedHashMap<String, String>(collection.size());

            for (ParseData data : collection) {
                result.put(data.token, data.key);
            }

            fParseData = result;
        }

        return fParseData;
    }

    /**
     * Only non-zero parts are printed, largest first, joined by the first delimiter. An all-zero
     * value prints "0" with the hour pattern so the output is never empty.
     */
    private void format(final StringBuffer buffer, final long week, final long days, final long hours,
            final long minutes, final long seconds, final long millis, final int format) {
        String delimiter = ""; //$NON-NLS-1$

        if (week != 0 || days != 0 || hours != 0 || minutes != 0 || seconds != 0 || millis != 0) {
            if (week > 0) {
                format(week, getFormatPattern(FORMAT_WEEKS, format), buffer, delimiter, format);
                delimiter = fFormatDelimiters[0];
            }

            if (days > 0) {
                format(days, getFormatPattern(FORMAT_DAYS, format), buffer, delimiter, format);
                delimiter = fFormatDelimiters[0];
            }

            if (hours > 0) {
                format(hours, getFormatPattern(FORMAT_HOURS, format), buffer, delimiter, format);
                delimiter = fFormatDelimiters[0];
            }

            if (minutes > 0) {
                format(minutes, getFormatPattern(FORMAT_MINUTES, format), buffer, delimiter, format);
                delimiter = fFormatDelimiters[0];
            }

            if (seconds > 0) {
                format(seconds, getFormatPattern(FORMAT_SECONDS, format), buffer, delimiter, format);
                delimiter = fFormatDelimiters[0];
            }

            if (millis > 0) {
                format(millis, getFormatPattern(FORMAT_MILLIS, format), buffer, delimiter, format);
            }
        } else {
            format(0, getFormatPattern(FORMAT_HOURS, format), buffer, delimiter, format);
        }
    }

    private long getDayMillis() {
        return getMillisPerDay();
    }

    private String getFormatPattern(final String key, final int format) {
        // format is the style index 0 to 3; parseFormatData guarantees exactly four entries per
        // key.
        return fFormatData.get(key).get(format);
    }

    private String getUnitFormatPattern(final int unit, final int format) {
        for (Iterator iter = fUnitFormatData.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>) iter.next();

            if (unit == entry.getKey().hashCode()) {
                return entry.getValue().get(format);
            }
        }

        return null;
    }

    private void createTokenExpression(final StringBuilder expr) {
        expr.append('(');
        boolean addDelimiter = true;

        for (String token : fParseData.keySet()) {
            if (!addDelimiter) {
                expr.append('|');
            }

            addDelimiter = false;
            expr.append(token);
        }

        expr.append(")?"); //$NON-NLS-1$
    }

    private long getWeekMillis() {
        // Derived from the current settings each time, so setDaysPerWeek and setMillisPerDay
        // affect the next format or parse.
        return getDayMillis() * fDaysPerWeek;
    }

    private void computeParseMap(final Collection<ParseData> result, final String key, final String values) {
        ChoiceFormat format = new ChoiceFormat(values);

        // Only the text choices become parse tokens; the numeric limits are ignored.
        for (Object unit : format.getFormats()) {
            if (unit instanceof String) {
                result.add(new ParseData(((String) unit).toLowerCase(getLocale()), key));
            }
        }
    }

    private boolean isDelimiter(final String token) {
        for (String delimiter : fFormatDelimiters) {
            // Compared with trimmed words, so a whitespace-only delimiter never matches; spaces
            // are handled as whitespace in parsing.
            if (delimiter.equalsIgnoreCase(token)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each bundle value holds one slash-separated pattern per style from FULL to SHORT, so exactly
     * four are required (STYLE_PSEUDO_COUNT + 2).
     */
    private List<String> parseFormatData(final String key, final String values) {
        StringTokenizer tokenizer = new StringTokenizer(values, "/"); //$NON-NLS-1$
        int tokens = tokenizer.countTokens();

        if (tokens != STYLE_PSEUDO_COUNT + 2) {
            throw new IllegalArgumentException(NLS.bind(Messages.getString("DurationFormat.WRONG_NUMBER_OF_STYLES"), //$NON-NLS-1$
                    new Object[] { key }));
        }

        List<String> result = new ArrayList<String>(tokens);

        while (tokenizer.hasMoreTokens()) {
            result.add(tokenizer.nextToken().trim());
        }

        return result;
    }

    private void format(final long value, final String pattern, final StringBuffer buffer, final String delimiter,
            final int format) {
        ChoiceFormat choiceFormat = new ChoiceFormat(pattern);

        buffer.append(delimiter);

        String formatString = choiceFormat.format(value);

        // The short style removes all whitespace from the chosen pattern before filling it, giving
        // "3h" style output. The space in the returned text is removed, not the space inside the
        // argument.
        if (format == STYLE_SHORT) {
            StringBuilder temp = new StringBuilder(formatString.length());

            for (char c : formatString.toCharArray()) {
                if (!Character.isWhitespace(c)) {
                    temp.append(c);
                }
            }

            formatString = temp.toString();
        }

        // The ChoiceFormat output is itself a MessageFormat pattern, filled with the same value.
        buffer.append(MessageFormat.format(formatString, new Object[] { Long.valueOf(value) }));
    }
}
