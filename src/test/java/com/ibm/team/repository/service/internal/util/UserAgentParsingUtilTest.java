/*
 * Checks that UserAgentParsingUtil.getBrowser reduces a User-Agent string to a browser name with
 * its major version, and answers UserAgentParsingUtil.OTHER for agents it does not recognise;
 * every call passes null as the second argument.
 */
package com.ibm.team.repository.service.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UserAgentParsingUtilTest {

    @Test
    void namesTheBrowserAndItsMajorVersion() {
        // Only the major part of "115.0" is kept, and the rv:109.0 token earlier in the string is
        // not the version reported.
        assertEquals("Firefox 115", UserAgentParsingUtil.getBrowser(
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/115.0", null));
    }

    @Test
    void browsersThatAlsoNameChromeAndSafariAreToldApart() {
        String chrome = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
        // Chrome's string also names Safari, and Edge's adds Edg after both, so the expected names
        // show that the more specific token wins.
        assertEquals("Chrome 120", UserAgentParsingUtil.getBrowser(chrome, null));
        assertEquals("Edge 120", UserAgentParsingUtil.getBrowser(chrome + " Edg/120.0.2210.91", null));
        assertEquals("Safari 17", UserAgentParsingUtil.getBrowser(
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 14_1) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.1 Safari/605.1.15", null));
        // Internet Explorer 11 is recognised from Trident and rv:11.0, without any MSIE token.
        assertEquals("Internet Explorer 11", UserAgentParsingUtil.getBrowser(
                "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko", null));
    }

    @Test
    void unknownAgentsAreCountedAsOther() {
        // A command-line client matches no browser.
        assertEquals(UserAgentParsingUtil.OTHER, UserAgentParsingUtil.getBrowser("curl/8.4.0", null));
    }
}
