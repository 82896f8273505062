package com.ibm.rdm.fronting.server.common.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringUtil {

    private static final Log log = LogFactory.getLog(StringUtil.class);
    private static final int MEDIUM_STRING_MAX_CHAR_COUNT = 449;

    /**
     * Returns the supplied {@code sourceString}, trimmed to fit within the supplied {@code maxByteLength} and {@code maxCharCount}.
     * Any unicode character, when encoded to UTF-8, can use a maximum of 4 bytes. Some characters map to a lesser number of
     * bytes depending on their character code. In order to fit within the supplied byte length, this could yield an empty string.
     *
     * @param sourceString The {@code String} that will be returned, trimmed to the highest possible length to fit within the supplied
     *                     configuration.
     * @param maxByteLength The maximum number of bytes that are allowed for the {@code sourceString}. Longer {@code String}s will be
     *                      trimmed.
     * @param maxCharCount The maximum number of characters that are allowed for the {@code sourceString}. Longer {@code String}s
     *                     will be trimmed.
     * @return A trimmed {@code String} that fits within the supplied byte and character count.
     */
    public static String trimUTF8StringToByteLength(String sourceString, long maxByteLength, long maxCharCount){
        if (sourceString == null){
            return sourceString;
        }

        // Nothing to trim when both limits are already met
        if (sourceString.length() <= maxCharCount &&
        		sourceString.getBytes(StandardCharsets.UTF_8).length <= maxByteLength) {
            return sourceString;
        }

        long sourceStringLength = sourceString.length();

        // Need to trim the supplied String to fit within the desired byte length.
        // No character takes more than 4 bytes, so the loop stops once the remaining characters are sure to fit.
        int j;
        // Keeps walking while the remaining characters could exceed the byte budget at 4 bytes
        // each, or the string is over the character limit; maxByteLength is spent on the
        // characters kept so far.
        for (int i = 0; (sourceStringLength - i) * 4 > maxByteLength || sourceStringLength > maxCharCount; i = j) {
            // Get the current character count at the mutable index for this String. Some characters can be more than 1 byte long!
            int charCountAtPoint = Character.charCount(sourceString.codePointAt(i));
            j = i + charCountAtPoint;

            // Now subtract the length of this character in bytes from the overall byte length.
            maxByteLength -= sourceString.substring(i, j).getBytes(StandardCharsets.UTF_8).length;

            // If, during that process, the maxByteLength would overflow to be below zero, then we
            // *definitely* need to trim the String
            if (maxByteLength < 0 || j > maxCharCount) {
                // The take-away here is that i is the index of the first character that no longer fits
                return sourceString.substring(0, i);
            }
        }

        return sourceString;
    }

    /**
     * Returns whether or not the supplied {@link String} may have been truncated at storage (string too large!).
     * This method caters for the supplied {@code sourceString} having too many <b>characters</b> and too many <b>bytes</b>.
     *
     * @param sourceString The {@link String} being queried for possible trimming as a result of it being too large
     *                     to fit in the data store.
     * @return {@code true} should the supplied {@code sourceString} be exactly the medium-small-string character limit long, or
     *          just under or at 900 bytes long. Please always perform other checks in addition to this one, as false positives
     *          are possible.
     */
    public static boolean mayHaveBeenTruncated(final String sourceString){
        if (sourceString == null){
            return false;
        }

        if(sourceString.length() == MEDIUM_STRING_MAX_CHAR_COUNT) {
            return true;
        }

        // Return true should the String be very close to 900 bytes, else return false as it must be smaller
        if(sourceString.getBytes().length > 896 && sourceString.getBytes().length <= 900) {
            return true;
        }

        return false;
    }

    /**
     * Left of the pair is true when the value was shortened; a null input gives false and null.
     */
    public static Pair<Boolean, String> trimToMediumSmallStringLength(String attrValue) {
        if(attrValue == null) {
            return Pair.of(false, null);
        }

        int length = attrValue.length();

        // No constant for 900 - this is the maximum for the medium-small-string
        attrValue = trimUTF8StringToByteLength(attrValue, 900, MEDIUM_STRING_MAX_CHAR_COUNT);

        // Char length is compared, which is enough because trimming only ever removes characters.
        if(length != attrValue.length()) {
            log.debug("truncating string. this needs to be fixed");
            return Pair.of(true, attrValue);
        }

        return Pair.of(false, attrValue);
    }

    public static String trimToSmallStringLength(String attrValue) {
        if (attrValue == null) {
            return null;
        }

        int length = attrValue.length();

        // No constant for 250 - this is the maximum for the small-string
        attrValue = trimUTF8StringToByteLength(attrValue, 250, 250);

        if(length != attrValue.length()) {
            log.debug("truncating string. this needs to be fixed");
        }

        return attrValue;
    }

    /**
     * Returns the value unchanged when it fits 900 UTF-8 bytes and 449 chars, otherwise throws
     * instead of trimming.
     */
    public static String expectLengthWithinLimits(String attributeValue) {
        Pair<Boolean, String> trimming = trimToMediumSmallStringLength(attributeValue);
        if(trimming.getLeft()) {
            throw new IllegalArgumentException("String attribute value is too long");
        }
        return trimming.getRight();
    }
}
