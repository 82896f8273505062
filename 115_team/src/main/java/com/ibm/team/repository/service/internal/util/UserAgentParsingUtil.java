package com.ibm.team.repository.service.internal.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * Tells the browser (name and major version) from the User-Agent header of a request, for the
 * usage counters of the web UI.
 */
public final class UserAgentParsingUtil {

    /** The name given to user agents of no known browser. */
    public static final String OTHER = "Other"; //$NON-NLS-1$

    /**
     * Browsers in the order they are tested: a user agent names the engines it is compatible with
     * too (Edge and Opera also say Chrome and Safari, Chrome also says Safari), so the more
     * specific come first. Group 1 of each pattern is the major version.
     */
    private static final Object[][] BROWSERS = {
        { "Edge", Pattern.compile("\\bEdg(?:e|A|iOS)?/(\\d+)") }, //$NON-NLS-1$ //$NON-NLS-2$
        { "Opera", Pattern.compile("\\b(?:OPR|Opera)[/ ](\\d+)") }, //$NON-NLS-1$ //$NON-NLS-2$
        { "Firefox", Pattern.compile("\\b(?:Firefox|FxiOS)/(\\d+)") }, //$NON-NLS-1$ //$NON-NLS-2$
        { "Chrome", Pattern.compile("\\b(?:Chrome|CriOS)/(\\d+)") }, //$NON-NLS-1$ //$NON-NLS-2$
        { "Internet Explorer", Pattern.compile("\\bMSIE (\\d+)") }, //$NON-NLS-1$ //$NON-NLS-2$
        { "Internet Explorer", Pattern.compile("\\bTrident/\\d+.*\\brv:(\\d+)") }, //$NON-NLS-1$ //$NON-NLS-2$
        { "Safari", Pattern.compile("\\bVersion/(\\d+).*\\bSafari/") }, //$NON-NLS-1$ //$NON-NLS-2$
    };

    private UserAgentParsingUtil() {
    }

    /**
     * @param userAgent the value of the User-Agent header
     * @param logger where the result is logged (at debug level)
     * @return the browser and its major version, e.g. "Firefox 115", or {@link #OTHER}
     */
    public static String getBrowser(String userAgent, Log logger) {
        // A null header or one no pattern matches gives OTHER.
        String browser = OTHER;
        if (userAgent != null) {
            // The first matching browser in array order wins: a header naming Chrome/120, Safari
            // and Edg/120 gives "Edge 120".
            for (Object[] candidate : BROWSERS) {
                Matcher matcher = ((Pattern) candidate[1]).matcher(userAgent);
                // find, not matches: the token may stand anywhere in the header.
                if (matcher.find()) {
                    // Only the major version is captured: "Firefox/115.0" gives "Firefox 115".
                    browser = candidate[0] + " " + matcher.group(1); //$NON-NLS-1$
                    break;
                }
            }
        }
        if (logger != null && logger.isDebugEnabled()) {
            // A null header is logged as "null".
            logger.debug("User agent \"" + userAgent + "\" is " + browser); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return browser;
    }
}
