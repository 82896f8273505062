package com.ibm.team.workitem.common.internal.util;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.util.ULocale;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.AuditableCommon;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * <p>
 * This class encapsulates all localization information required to locate a translation of
 * a work item client message. Instances are expected to be retrieved using one of the static
 * context creator methods on this class.
 * </p>
 * 
 */
public final class LocalizationContext {
   
    /**
     * If this property is present on the system properties, it instructs the system that
     * a "LONG" time format is to be used when a "FULL" format would be applied otherwise.
     */
    private static final String DATE_FORMAT_OVERRIDE_PROPERTY = "com.ibm.team.workitem.longDateFormat"; //$NON-NLS-1$

    /**
     * Gets a localization context representing the default locale for the current JVM.
     * @return A context instance representing the JVM default locale.
     */
    public static LocalizationContext getDefault() {
        // The JVM default locale is read once, when the context is created, and is not tied to an
        // auditable common or to user preferences.
        return new LocalizationContext(null, false, Collections.singletonList(ULocale.getDefault()));
    }

    /**
     * Creates a localization context from the locale requested by an authenticated user.
     * @param auditableCommon Authenticated auditable common for retrieving the user
     * @param monitor Progress monitor, cannot be <code>null</code>.
     * @return A new localization context matching the authenticated user's preference.
     * @throws TeamRepositoryException Thrown if the user could not be retrieved for some reason.
     */
    public static LocalizationContext createUserContext(IAuditableCommon auditableCommon, IProgressMonitor monitor) throws TeamRepositoryException {
        // No locale is resolved here. The user's locales are fetched on the first getString call,
        // and the empty list makes the formatters and collator fall back to the JVM default.
        return new LocalizationContext(auditableCommon, true, Collections.<ULocale>emptyList());
    }

    /**
     * Creates a localization context from a project area.
     * @param auditableCommon An authenticated auditable common.
     * @param projectArea The project area for which the locale is being requested.
     * @param monitor Progress monitor, cannot be <code>null</code>.
     * @return A new localization context matching the project area's preferred locale, or the default locale.
     * @throws TeamRepositoryException Thrown if the project area cannot be retrieved to get the required information.
     */
    public static LocalizationContext createProjectAreaContext(IAuditableCommon auditableCommon, IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
        // This resolves the full project area from the repository, so it costs a round trip and
        // can throw.
        ULocale locale = findProjectAreaLocale(auditableCommon, projectArea, monitor);

        if (locale != null) {
            return new LocalizationContext(auditableCommon, false, Collections.singletonList(locale));
        }
        
        return getDefault();
    }
    
    /**
     * Creates a localization context from a project area.
     * @param auditableCommon An authenticated auditable common.
     * @param projectArea The project area for which the locale is being requested.
     * @return A new localization context matching the project area's preferred locale, or the default locale.
     */
    public static LocalizationContext createProjectAreaContext(IAuditableCommon auditableCommon, IProjectArea projectArea) {
        ULocale locale = null;

        // The cast requires the ProjectArea implementation class. A null or whitespace-only locale
        // id falls through to the JVM default context.
        String id = ((ProjectArea)projectArea).getLocale();
        if (id != null && id.trim().length() > 0) {
            locale = new ULocale(id);
        }

        if (locale != null) {
            return new LocalizationContext(auditableCommon, false, Collections.singletonList(locale));
        }
        
        return getDefault();
    }

    /**
     * Creates a localization with a list of candidate locales.
     * @param locales The locales to use to define the localization with.
     * @return A new localization context using the specified locales.
     */
    public static LocalizationContext createCustomContext(List<ULocale> locales) {
        // The list is stored by reference, not copied, and its order matters. The first entry
        // drives the formatters and collator, and every entry is tried in turn for messages.
        return new LocalizationContext(null, false, locales);
    }

    /**
     * Creates a localization context for a locale.
     * @param locale The locale.
     * @return A new localization context using the specified locale.
     */
    public static LocalizationContext createCustomContext(Locale locale) {
        return new LocalizationContext(null, false, Collections.singletonList(ULocale.forLocale(locale)));
    }
    
    /**
     * Creates a localization context from a set of locales.
     * @param locales List of nested locales
     * @return A new localization context using the specified locale set.
     */
    public static LocalizationContext createCustomContext(Enumeration<Locale> locales) {
        // Enumeration order is kept, so the first element becomes the primary locale. An empty
        // enumeration gives a context whose formatters use the JVM default.
        List<ULocale> list = new ArrayList<ULocale>();
        while (locales.hasMoreElements()) {
            list.add(ULocale.forLocale(locales.nextElement()));
        }
        return new LocalizationContext(null, false, list);
    }
    
    /**
     * <p>
     * Creates a date format instance for formatting and parsing descriptions of dates and times.
     * </p>
     * <p>
     * The formatter returned by this method will not be cached.
     * </p>
     * 
     * @param context The localization context, or <code>null</code> for default.
     * @param dateStyle The DateFormat style for formatting dates, or <code>-1</code> for time-only.
     * @param timeStyle The DateFormat style for formatting times, or <code>-1</code> to omit the time portion.
     * @nooverride This method is not intended to be re-implemented or extended by clients.
     * @nosubclass This class is not intended to be subclassed by clients.
     * @return A new date format instance.
     */
    public static DateFormat createDateTimeFormat(LocalizationContext context, int dateStyle, int timeStyle) {
        // Only the first locale is used for formatting. The remaining locales are fallbacks for
        // message lookup only.
        if (context != null && context.fLocales != null && !context.fLocales.isEmpty()) {
            ULocale locale = context.fLocales.get(0);
    
            // A style of -1 drops that part: the date part when dateStyle is -1, the time part
            // when timeStyle is -1.
            if (dateStyle != -1 && timeStyle != -1) {
                return DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
            } else if (timeStyle != -1) {
                // The FULL-to-LONG swap applies only to time-only formats with a context locale.
                // Combined formats and the default-locale branch use the requested style
                // unchanged.
                if (useLongDateFormat(timeStyle, locale)) {
                    return DateFormat.getTimeInstance(DateFormat.LONG, locale);
                } else {
                    return DateFormat.getTimeInstance(timeStyle, locale);
                }
            } else {
                return DateFormat.getDateInstance(dateStyle, locale);
            }
        } else {
            if (dateStyle != -1 && timeStyle != -1) {
                return DateFormat.getDateTimeInstance(dateStyle, timeStyle);
            } else if (dateStyle != -1) {
                return DateFormat.getDateInstance(dateStyle);
            } else {
                return DateFormat.getTimeInstance(timeStyle);
            }
        }
    }
    
    /**
     * Creates a decimal format instance for formatting and parsing descriptions of values.
     * 
     * @param context The localization context, or <code>null</code> for default.
     * @nooverride This method is not intended to be re-implemented or extended by clients.
     * @nosubclass This class is not intended to be subclassed by clients.
     * @return A new decimal format instance.
     */
    public static NumberFormat createDecimalFormat(LocalizationContext context) {
        NumberFormat format = null;
        if (context != null && context.fLocales != null && !context.fLocales.isEmpty()) {
            ULocale locale = context.fLocales.get(0);
            format = DecimalFormat.getInstance(locale.toLocale());
        }
        else {
            format = DecimalFormat.getInstance();
        }
        
        // Without these limits the default fraction cap would round, e.g. 1.23456 would print as
        // 1.235 with the usual cap of 3.
        format.setMaximumFractionDigits(Integer.MAX_VALUE);
        format.setMaximumIntegerDigits(Integer.MAX_VALUE);
        
        if (format instanceof DecimalFormat) {
            // The NumberFormat may then return BigDecimal instead
            // of a possibly incorrect double conversion.
            ((DecimalFormat)format).setParseBigDecimal(true);
        }
        return format;
    }

    /**
     * This method returns <code>true</code> if a "FULL" time format from ICU for a specific locale
     * should be replaced with a "LONG" format.
     * <br/>
     * This is the case for the Croatian locale. It can also be enabled for all locales by a system
     * property (see {@link #DATE_FORMAT_OVERRIDE_PROPERTY}).
     * 
     * @param timeStyle The style of the time part.
     * @param locale The locale requested by the user. This is a resolved locale.
     * @return <code>true</code> if a "long" style format should be used instead of the requested time format.
     */
    private static boolean useLongDateFormat(int timeStyle, ULocale locale) {
        // Only FULL is ever downgraded; every other style is returned unchanged.
        if (timeStyle != DateFormat.FULL) {
            return false;
        }

        // Both language and country must match. A plain "hr" locale with no country is not
        // affected.
        if ("hr".equals(locale.getLanguage()) && "HR".equals(locale.getCountry())) {  //$NON-NLS-1$//$NON-NLS-2$
            return true;
        }

        /*
         * This is a way to configure long date format for all locales.
         */
        if (System.getProperty(DATE_FORMAT_OVERRIDE_PROPERTY) != null) {
            // Presence alone enables the override. Any value, even "false" or empty, turns it on
            // for all locales.
            return true;
        }
        
        return false;
    }
    
    private static ULocale findProjectAreaLocale(IAuditableCommon auditableCommon, IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
        // A full profile is requested so the locale property is loaded on the resolved item.
        IProjectArea item = (IProjectArea)auditableCommon.resolveAuditable(projectArea, ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), monitor);
        String id = ((ProjectArea)item).getLocale();
        if (id != null && id.trim().length() > 0) {
            return new ULocale(id);
        }
        return null;
    }
    
    private final IAuditableCommon fAuditableCommon;
    private final boolean fUseUserLocales;
    /**
     * This field stays null until getUserLocales fills it on first use, and it is reused after
     * that.
     */
    private List<ULocale> fUserLocales;
    private final List<ULocale> fLocales;
    
    private LocalizationContext(IAuditableCommon auditableCommon, boolean useUserLocales, List<ULocale> locales) {
        fAuditableCommon = auditableCommon;
        fUseUserLocales = useUserLocales;
        fLocales = locales;
    }

    /**
     * <p>
     * Gets a localized message within this context, using the specified message bundle.
     * </p>
     * <p>
     * The bundle name follows the standard resource bundle name mangling rules. For example,
     * the bundle name may be <i>fully.qualified.bundles.MyMessages</i>, or if the bundle is in
     * the same package as the class, simply <i>MyMessages</i>.
     * </p>
     * <p>
     * The bundle name passed to this method must not be <code>null</code>.
     * </p>
     * <p>
     * Bundles will be loaded using the classloader for the <i>messages</i> class.
     * </p>
     * 
     * @param messages The base package to use for loading messages.
     * @param bundleName The name of the NL4K bundle providing translations.
     * @param key The key against which to perform the message lookup.
     * @return Returns the value against the message key from the specified bundle.
     *         If no message can be found, an internal message indicating this will be
     *         returned instead.
     * @nooverride This method is not intended to be re-implemented or extended by clients.
     * @nosubclass This class is not intended to be subclassed by clients.
     */
    public String getString(Class<?> messages, String bundleName, String key) {
        // Lookup order is: user locales, then the JVM default (both only for user contexts), then
        // the context locales, then the root bundle, and finally the "!key!" marker. The first
        // bundle whose language matches wins.
        if (fUseUserLocales) {
            for(ULocale locale : getUserLocales()) {
                 try {
                     return getString(messages, bundleName, key, locale);
                 } catch (MissingResourceException e) {
                     // Ignore.
                 }
            }
            
            try {
                return getString(messages, bundleName, key, ULocale.getDefault());
            } catch (MissingResourceException e) {
                // Ignore.
            }
        }
        
        for(ULocale locale : fLocales) {
            try {
                return getString(messages, bundleName, key, locale);
            } catch (MissingResourceException e) {
                // Ignore.
            }
        }
        
        try {
            // Empty language, country and variant give the root locale. Its empty language skips
            // the language check in the helper, so whatever bundle is found is accepted.
            return getString(messages, bundleName, key, new ULocale("", "", "")); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        } catch (MissingResourceException e) {
            // A missing key is made visible in the output rather than failing, e.g. key "Title"
            // returns "!Title!".
            return new StringBuilder(String.valueOf('!')).append(key).append('!').toString(); //$NON-NLS-1$
        }
    }
    
    private List<ULocale> getUserLocales() {
        if (fUserLocales == null) {
            // getPeer reaches the AuditableCommon implementation that holds the user's locales.
            // Only user contexts get here, and they carry the auditable common passed at creation.
            IAuditableCommon auditableCommon = (IAuditableCommon)fAuditableCommon.getPeer(IAuditableCommon.class);
            fUserLocales = ((AuditableCommon)auditableCommon).getUserLocales();
        }
        return fUserLocales;
    }

    private String getString(Class<?> messages, String bundleName, String key, ULocale locale) {
        ClassLoader classLoader= messages.getClassLoader();
        // getBundle may fall back to the JVM default locale or the base bundle, so the returned
        // bundle's locale can differ from the one requested.
        ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName, locale.toLocale(), classLoader);
        // This rejects a fallback bundle in another language so the caller tries its next
        // candidate. For example, if "de" is requested and a "fr" bundle comes back, the lookup
        // fails instead of returning French text.
        if (!"".equals(locale.getLanguage())  && !resourceBundle.getLocale().getLanguage().equals(locale.getLanguage())) { //$NON-NLS-1$
            // English requests accept the base bundle, so base-bundle text is served for English.
            if (Locale.ENGLISH.getLanguage().equals(locale.getLanguage()) &&
                "".equals(resourceBundle.getLocale().getLanguage())) { //$NON-NLS-1$
                return resourceBundle.getString(key);
            }
            // This exception only signals the caller's loop to move on to the next locale.
            throw new MissingResourceException(null, messages.getName(), key);
        }
        return resourceBundle.getString(key);
    }
    
    /**
     * Gets a Collator for this context
     * @return A Collator for this context.
     * @see ULocale
     */
    public Collator getCollator() {
        // Only the first locale defines the sort order. With no locales, the JVM default collator
        // is used.
        if (fLocales != null && !fLocales.isEmpty()) {    
            ULocale locale = fLocales.get(0);
            return Collator.getInstance(locale);
        }
        else {
            return Collator.getInstance();
        }
    }


}
