/*
 * Runs a Runnable under a duplicated TeamServiceContext whose HTTP request reports the given
 * locales, then restores the previous context.
 */
package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.tests.MockHttpRequest;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

@SuppressWarnings("nls")
public class LocaleTestingHelper {

    public static void withClientLocales(Runnable r, final Locale... locales) {
        TeamServiceContext newContext = TeamServiceContext.duplicateContext();
        HttpServletRequest oldRequest = newContext.getHttpServletRequest();
        // With no existing request, a MockHttpRequest serves as the delegate for every call the
        // wrapper does not override.
        if (oldRequest == null) oldRequest = new MockHttpRequest();
        HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(oldRequest) {
            // Builds a new enumeration on each call, in the order the locales were passed; with no
            // locales it is empty.
            @Override public Enumeration getLocales() {
                Vector<Locale> v = new Vector<Locale>(locales.length);
                for (Locale locale : locales) {
                    v.add(locale);
                }
                return v.elements();
            }
        };
        newContext.setHttpServletRequest(wrapper);
        // setCurrent returns the context it replaced, and the finally block puts it back even if r
        // throws.
        TeamServiceContext savedContext = TeamServiceContext.setCurrent(newContext);
        try {
            r.run();
        } finally {
            TeamServiceContext.setCurrent(savedContext);
        }
    }

}
