package com.ibm.team.repository.service.db.provider;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A database location read with a parsing template and written out with the JDBC, unique and
 * masked templates.
 * <p>
 * A template is text with variables <code>${name}</code>. Reading the location string with the
 * parsing template gives each variable the text it stands over (the shortest text that lets the
 * rest of the template match; the last variable takes the rest of the string); <code>${*}</code>
 * stands over text that is not kept. Other text, e.g. <code>{password}</code>, must be found as
 * it is. Writing a template replaces each variable by, in this order: the value read for it, a
 * property of that name (given to the call, then to the constructor), or the value of a public
 * getter of the location (<code>${dB2zSchemaName}</code> calls <code>getDB2zSchemaName()</code>);
 * a variable with none of these becomes empty, or is an error where strictness is asked for.
 * <p>
 * A location without a parsing template keeps no values; a missing JDBC, unique or masked
 * template gives the location string itself.
 */
public class BasicJDBCLocation implements IJDBCLocation {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}"); //$NON-NLS-1$
    private static final String ANY = "*"; //$NON-NLS-1$

    private String locationString;
    private Properties properties;
    private String parsingTemplate;
    private String jdbcStringTemplate;
    private String uniqueLocationTemplate;
    private String maskedLocationTemplate;
    private final Map<String, String> values = new HashMap<String, String>();

    public BasicJDBCLocation() {
        super();
    }

    public BasicJDBCLocation(String locationString, String parsingTemplate, String jdbcStringTemplate,
            String uniqueLocationTemplate, String maskedLocationTemplate) throws TeamRepositoryException {
        this(locationString, null, parsingTemplate, jdbcStringTemplate, uniqueLocationTemplate, maskedLocationTemplate);
    }

    public BasicJDBCLocation(String locationString, Properties properties, String parsingTemplate,
            String jdbcStringTemplate, String uniqueLocationTemplate, String maskedLocationTemplate)
            throws TeamRepositoryException {
        this.locationString = locationString;
        this.properties = properties;
        this.parsingTemplate = parsingTemplate;
        this.jdbcStringTemplate = jdbcStringTemplate;
        this.uniqueLocationTemplate = uniqueLocationTemplate;
        this.maskedLocationTemplate = maskedLocationTemplate;
        if (parsingTemplate != null && locationString != null) {
            parse();
        }
    }

    /**
     * Reads the values of the variables of the parsing template from the location string.
     */
    private void parse() throws TeamRepositoryException {
        StringBuilder regex = new StringBuilder();
        List<String> names = new ArrayList<String>();
        Matcher m = VARIABLE.matcher(parsingTemplate);
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(parsingTemplate.substring(last, m.start())));
            String name = m.group(1);
            boolean atEnd = m.end() == parsingTemplate.length();
            if (ANY.equals(name)) {
                // A variable at the very end of the template is greedy and takes the rest of the
                // string; any other is lazy, so it stops at the first text that lets the rest of
                // the template still match.
                regex.append(atEnd ? "(?:.*)" : "(?:.*?)"); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                regex.append(atEnd ? "(.*)" : "(.*?)"); //$NON-NLS-1$ //$NON-NLS-2$
                names.add(name);
            }
            last = m.end();
        }
        regex.append(Pattern.quote(parsingTemplate.substring(last)));
        // DOTALL lets a variable stand over line breaks too. The whole string must match, not just
        // a prefix.
        Matcher location = Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(locationString);
        if (!location.matches()) {
            // The message shows the masked form, so a value after "password=" is not put in the
            // exception text.
            throw new TeamRepositoryException(NLS.bind("The database location \"{0}\" does not have the form \"{1}\"", //$NON-NLS-1$
                    getMaskedForm(locationString), parsingTemplate));
        }
        for (int i = 0; i < names.size(); i++) {
            // ${*} groups do not capture, so group i + 1 is always the i-th named variable. A name
            // used twice keeps the text of its last occurrence.
            values.put(names.get(i), location.group(i + 1));
        }
    }

    /**
     * The location string with the text after "password=" hidden, for messages.
     */
    private static String getMaskedForm(String location) {
        // For example, "user=a;Password=secret;db=x" becomes "user=a;Password=xxxxx;db=x". The
        // match is case-insensitive and ends at the next ';' or at the end of the string.
        return location.replaceAll("(?i)(password=)[^;]*", "$1xxxxx"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String getJDBCString() {
        return fillOrLocation(jdbcStringTemplate);
    }

    @Override
    public String getUniqueLocationString() {
        return fillOrLocation(uniqueLocationTemplate);
    }

    @Override
    public String getMaskedLocationString() {
        return fillOrLocation(maskedLocationTemplate);
    }

    private String fillOrLocation(String template) {
        if (template == null) {
            return locationString;
        }
        try {
            return fill(template, null, false);
        } catch (TeamRepositoryException e) {
            // not strict: cannot happen
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getCustomString(String template, boolean strict) throws TeamRepositoryException {
        return fill(template, null, strict);
    }

    @Override
    public String getCustomString(String template, Properties givenProperties, boolean strict) throws TeamRepositoryException {
        return fill(template, givenProperties, strict);
    }

    @Override
    public String getParsingTemplate() {
        return parsingTemplate;
    }

    /**
     * @return the location string this location was made from
     */
    public String getLocationString() {
        return locationString;
    }

    /**
     * @return the value read for the variable of the parsing template, or null
     */
    public String getValue(String name) {
        return values.get(name);
    }

    private String fill(String template, Properties givenProperties, boolean strict) throws TeamRepositoryException {
        StringBuilder result = new StringBuilder();
        Matcher m = VARIABLE.matcher(template);
        int last = 0;
        while (m.find()) {
            // This is m.start(): it copies the text between the previous variable and this one
            // unchanged.
            result.append(template, last, m.end() - m.group().length());
            String name = m.group(1);
            String value = valueOf(name, givenProperties);
            if (value == null) {
                if (strict) {
                    throw new TeamRepositoryException(NLS.bind("The database location has no value for \"{0}\" in \"{1}\"", name, template)); //$NON-NLS-1$
                }
                // A missing value leaves nothing in its place, so the text around it is joined
                // directly.
                value = ""; //$NON-NLS-1$
            }
            result.append(value);
            last = m.end();
        }
        result.append(template.substring(last));
        return result.toString();
    }

    private String valueOf(String name, Properties givenProperties) {
        // Values read from the location come first, so neither property set nor a getter can
        // override them.
        String value = values.get(name);
        if (value == null && givenProperties != null) {
            value = givenProperties.getProperty(name);
        }
        if (value == null && properties != null) {
            value = properties.getProperty(name);
        }
        // An empty name would fail on charAt(0), and ${*} has no getter, so neither is looked up.
        if (value == null && name.length() > 0 && !ANY.equals(name)) {
            value = getterValue(name);
        }
        return value;
    }

    /**
     * The value of the public getter named after the variable, declared by a location class.
     */
    private String getterValue(String name) {
        // For example, "dB2zSchemaName" gives "getDB2zSchemaName".
        String methodName = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1); //$NON-NLS-1$
        try {
            Method method = getClass().getMethod(methodName);
            // Only non-static String getters declared by this class or a subclass count. This
            // keeps ${class} from calling Object.getClass().
            if (!BasicJDBCLocation.class.isAssignableFrom(method.getDeclaringClass())
                    || Modifier.isStatic(method.getModifiers()) || method.getReturnType() != String.class) {
                return null;
            }
            return (String) method.invoke(this);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            // A getter that cannot be called, or that throws, counts as no value rather than an
            // error.
            return null;
        }
    }

    @Override
    public String toString() {
        return getMaskedLocationString();
    }
}
