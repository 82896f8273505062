package com.ibm.team.workitem.common.internal.valuesetproviders;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.workitem.api.common.WorkItem;
import com.ibm.team.workitem.api.common.connectors.ConnectorException;
import com.ibm.team.workitem.api.common.connectors.HttpConnectorParameters;
import com.ibm.team.workitem.api.common.connectors.IHttpConnector;
import com.ibm.team.workitem.api.common.connectors.ILog;
import com.ibm.team.workitem.api.common.connectors.IResponse;
import com.ibm.team.workitem.api.common.connectors.IResponseEntry;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.attributeValueProviders.AbstractValueSetProvider;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IFilteredValueSetProvider;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IValueSetProvider2;
import com.ibm.team.workitem.common.internal.scripting.WorkItemAPIType;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * This is a value provider/filter that will return a list of all values returned by a URL
 * executed via HTTP or HTTPS and extract the individual values from the XML data returned using the XPath expressions 
 * provided as parameters.
 * 
 * It supports a set of options for performing basic and form authentication with the server.
 * 
 * It uses the HTTP Connector to do all the work.
 * 
 */
public class HttpFilteredValueSetProvider extends AbstractValueSetProvider<Object> implements IFilteredValueSetProvider<Object> {

	
	/**
	 * This name looks up the connector from the work item common when the input does not supply
	 * one.
	 */
	private static final String HTTP_CONNECTOR = "HttpConnector"; //$NON-NLS-1$

    /**
     * Name of the configuration child holding the HTTP parameters
     */
    public static final String HTTPPARAMS ="httpparams"; //$NON-NLS-1$

    /**
     * This holds the URL of the site we are connecting to. This can have ${...} 
     * variables inserted into it by providing the path to the attribute.
     * 
     */
    public static final String URL_PARAM ="url"; //$NON-NLS-1$

    /**
     * This defines the XPATH we want to use to extract values from using
     * the XML returned in our HTTP request
     */
    public static final String XPATH_PARAM= "xpath"; //$NON-NLS-1$
    
    /**
     * This defines the XPATHs we want to use to extract columns using the XML returned in an HTTP request
     */
    public static final String COLUMNXPATHS_PARAM = "columnxpath"; //$NON-NLS-1$

    /**
     * Specifies unique Id for each column. This is used to map/bind the values of the column with the work item attributes e.g. in the column set provider.
     */
    public static final String COLUMNIDS_PARAM = "columnid"; //$NON-NLS-1$

    /**
     * If form based authentication is to be used specifies the URL to POST to
     * in order to authenticate the client 
     */
    public static final String FORMBASEDURL_PARAM= "formbasedurl"; //$NON-NLS-1$
    /**
     * If form based authentication is to be used specifies the name of the username parameter in the request to
     * authenticate the client
     */
    public static final String FORMBASEDUSER_PARAM= "formbaseduser"; //$NON-NLS-1$
    /**
     * If form based authentication is to be used, specifies the name of the password parameter in the request to 
     * authenticate the client
     */
    public static final String FORMBASEDPASS_PARAM= "formbasedpass"; //$NON-NLS-1$
    
    /**
     * If basic or form based authentication is to be used specifies the alias of the 
     * credentials store item that needs to be used in order to authenticate with the HTTP server.
     */
    public static final String CREDENTIALSID_PARAM = "credentialid"; //$NON-NLS-1$
    
    /**
     * If basic authentication is to be used specifies whether or not it should be used.
     * This key can be set to: true/false or [not present]
     */
    public static final String USEBASIC_PARAM = "usebasic"; //$NON-NLS-1$
    
    /**
     * If form based authentication is to be used specifies whether or not it should be used.
     * This key can be set to: true/false or [not present]
     */
    public static final String USEFORM_PARAM = "useform";
    
    /**
     * If OAuth authentication is to be used specifies whether or not it should be used.
     * This key can be set to: true/false or [not present]
     */
    public static final String USEOAUTH_PARAM = "useoauth";
        
    /**
     * If basic or form based authentication is to be used specifies the user to authenticate with 
     */
    public static final String USERNAME_PARAM = "username"; //$NON-NLS-1$
    
    /**
     * If basic or form based authentication is to be used specifies the password to authenticate with
     */
    public static final String PASSWORD_PARAM = "password"; //$NON-NLS-1$
    
    /**
     * The attribute that specifies if invalid certificates should be ignored (true/false).
     */
    public static final String IGNORECERTIFICATES_PARAM = "ignorecertificates"; //$NON-NLS-1$
    
    /**
     * Separator used between column XPaths and Ids
     */
    public static final String SEPARATOR = "|";  //$NON-NLS-1$

    /**
     * The attribute to specify the format (optional)
     */
    public static final String FORMAT_PARAM = "format"; //$NON-NLS-1$

    /**
     * Specifies whether or not the values are filtered by their labels
     */
    public static final String FILTER_PARAM = "filterByLabel"; //$NON-NLS-1$

    /**
     * Optional sorting hint which specifies that the filtered values should also get sorted by their label.
     */
    public static final String SORT_PARAM = "sortByLabel"; //$NON-NLS-1$

    /**
     * Attribute name for the set filter (e.g. "${filter}")
     */
    public static final String FILTER_PROPERTY = "filter"; //$NON-NLS-1$

    /**
     * Parameter substitutions, named, e.g. ${com.ibm.team.workitem.attribute.projectArea.label} 
     */
    private static final Pattern NAMED_PARAMETER_PATTERN = Pattern.compile("\\$\\{([^\\}]*)\\}");  //$NON-NLS-1$

    /**
     * Parameter substitutions, enumerated, e.g. ${1} 
     */
    private static final Pattern ENUMERATED_PARAMETER_PATTERN = Pattern.compile("\\$\\{([0-9]*)\\}");  //$NON-NLS-1$

    /**
     * Attributes of an attribute, either label or value
     */
    private static final String LABEL_PROPERTY = "label"; //$NON-NLS-1$
    private static final String VALUE_PROPERTY = "value"; //$NON-NLS-1$

	/**
	 * Default maximum number of returned entries.
	 * Note, this value must be a string, since it is used as a default value when reading the configuration.
	 */
	public static final String DEFAULT_MAX_NUMBER_OF_ENTRIES = "150"; //$NON-NLS-1$
	
	public static final String MAX_NUMBER_OF_ENTRIES = "maxNumberOfEntries";  //$NON-NLS-1$
	
	public List<Object> getFilteredValueSet(IAttribute attribute, IWorkItem workItem, IWorkItemCommon workItemCommon, IConfiguration configuration, String filter, IProgressMonitor monitor)
			throws TeamRepositoryException {
		
		// A filtered request never forces the current attribute value into the result.
		return getValueSet(new IValueSetProvider2.ValueSetProviderInput(attribute, workItem, configuration, false, workItemCommon)
			.setFilter(filter), monitor);
	}

	/**
     * From IValueSetProvider2
     */
	@Override
	public List<Object> getValueSet(IValueSetProvider2.ValueSetProviderInput input, IProgressMonitor monitor) throws TeamRepositoryException {
		// Step 1, check if a connector has been provided
		final IHttpConnector connector = input.getConnector() != null ? input.getConnector() : (IHttpConnector) input.getWorkItemCommon().getDataConnector(HTTP_CONNECTOR);

		// Step 2, read the configuration
		IConfiguration conf = input.getConfiguration().getChild(HTTPPARAMS);
		// An empty format means the response columns are concatenated rather than substituted into
		// a template.
		String format = readString(conf, FORMAT_PARAM, ""); //$NON-NLS-1$
		boolean filterByLabel = readBoolean(conf, FILTER_PARAM, false);
		boolean sortByLabel = readBoolean(conf, SORT_PARAM, false);
				
		// The filter text is substituted into the URL and XPath here, before the cache lookup. It
		// therefore reaches the server as well as the local filtering below.
		HttpConnectorParameters params = readParameters(conf, input.getWorkItem(), input.getFilter(), input.getWorkItemCommon());
        params.log = input.getLog();
		
		// Step 3, try to find the result in the cache.
		HttpFilteredValueSetProviderCacheManager cacheManager = new HttpFilteredValueSetProviderCacheManager();
		// The cached or fetched list is only read below. Filtering always builds a separate list.
		List<Object> unfilteredResult = cacheManager.getCachedValueSet(params, format, sortByLabel, input.getWorkItemCommon(), monitor);
		// Step 4, if there was no result in the cache, fetch it from the server
        if (unfilteredResult == null) {
            unfilteredResult = fetchAndFormatData(connector, input.getLog(), format, sortByLabel, params);
            cacheManager.addValueSetToCache(params, format, sortByLabel, input.getWorkItemCommon(), unfilteredResult, monitor);
        }
		
		// Step 5, since now we have a List<Object> finally filter for the specified characters
		Pattern regEx = null;
		// Local filtering needs both a non-empty filter and filterByLabel. Otherwise every value
		// passes, up to the entry cap.
		if (input.getFilter() != null && input.getFilter().length() > 0 && filterByLabel) {
		    // a regular expression pattern is used where the first character "^" matches the beginning of the line,
		    // so only values starting with the filter text match.
			regEx = Pattern.compile("^" + Pattern.quote(input.getFilter()), Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
			log(input.getLog(), NLS.bind(Messages.getString("HttpFilteredValueSetProvider_FILTERING"), input.getFilter())); //$NON-NLS-1$
		}
		
		final List<Object> filteredResult = new ArrayList<Object>();
		final IAttribute attribute = input.getAttribute();
		

        Object currentlySelectedValue = null;
        if (input.isReturnCurrentValueInValueSet()) {
	        // Without an attribute there is no current value to keep.
	        currentlySelectedValue = attribute != null ? attribute.getValue(input.getAuditableCommon(), input.getWorkItem(), monitor) : null;
	        if (currentlySelectedValue != null) {
	            // add the current value first such that it is always part of the result.
	            for (Object obj : unfilteredResult) {
	                // The current value is added only if it appears among the fetched values. It
	                // bypasses the label filter and counts toward the cap.
	                if (obj.equals(currentlySelectedValue)) {
	                    filteredResult.add(obj);
                        break;
                    }
                }
	        }
        }
        
		// The cap includes the current value. With a cap of 150 and the current value already
		// added, at most 149 more are taken. A cap of 0 or less adds nothing here.
		for (Iterator<Object> iter = unfilteredResult.iterator(); iter.hasNext() && filteredResult.size() < params.maxNumberOfEntries;) {
			Object line = iter.next();
			// the currently selected value has already been added.  This will be skipped here.
			if (currentlySelectedValue == null || !line.equals(currentlySelectedValue)) {
				if (regEx != null) {
					// check with the regex
					Matcher matcher = regEx.matcher(line.toString());
					// The pattern is anchored with "^" and is case-insensitive, so filter "ab"
					// matches "Abc" but not "cab".
					if (matcher.find()) {
						filteredResult.add(line);
					}
				}
				else {
					filteredResult.add(line);
				}
			}
		}

		return filteredResult;
	}

    /**
	 * Fetch data from HTTP server and format into string
	 * 
	 * @param connector
	 * @param log
	 * @param format
	 * @param sortByLabel
	 * @param params
	 * @return List 
	 * @throws TeamRepositoryException
	 */
	 private List<Object> fetchAndFormatData(IHttpConnector connector, ILog log, String format, boolean sortByLabel, HttpConnectorParameters params) throws TeamRepositoryException {
         List<Object> result = new LinkedList<Object>();
         // send request over HTTP
         IResponse values = null;
         try {
             log(log, Messages.getString("HttpFilteredValueSetProvider_RETRIEVING_VALUES")); //$NON-NLS-1$
             values = connector.get(params);

             while (values.hasNext()) {
                 IResponseEntry entry = values.next();
                 String line = ""; //$NON-NLS-1$
                 // Columns are joined with no separator, e.g. columns "12" and "Open" give
                 // "12Open".
                 if (format.length() == 0) {
                     for (int i = 0; i < entry.size(); i++) {
                         line += entry.getByPosition(i);
                     }
                 }
                 else {
                     String[] entries = new String[entry.size()];
                     for (int i = 0; i < entry.size(); i++) {
                         entries[i] = entry.getByPosition(i);
                     }
                     // Placeholders are zero-based: ${0} is the first column.
                     line = substituteEnumeratedAttributes(format, entries);
                 }
                 result.add(line);
             }

             // Zero and several values both use the plural message.
             if (result.size() != 1) {
                 log(log, NLS.bind(Messages.getString("HttpFilteredValueSetProvider_RETRIEVED_N_VALUES"), result.size())); //$NON-NLS-1$
             }
             else {
                 log(log, Messages.getString("HttpFilteredValueSetProvider_RETRIEVED_1_VALUE")); //$NON-NLS-1$
             }

             if (sortByLabel) {
                 Collections.sort(result, new Comparator<Object>() {
                     @Override
                     public int compare(Object o1, Object o2) {
                         // This is a case-sensitive, code-unit comparison, not locale-aware, so
                         // "Zeta" sorts before "alpha".
                         return o1.toString().compareTo(o2.toString());
                     }
                 });
             }

             return result;
         }
         catch (ConnectorException e) {
             // A connector failure propagates before the cache is written, so nothing is cached
             // for that request.
             throw new TeamRepositoryException(e);
         }
     }
	 
     /**
     * Substitute enumerated parameters, for example ${1}
     */
    private static String substituteEnumeratedAttributes(String str, String[] parameters) {
        Matcher matcher = ENUMERATED_PARAMETER_PATTERN.matcher(str);
        StringBuffer builder = new StringBuffer();
        while (matcher.find()) {
            try {
                // The pattern also matches "${}" and over-long digit strings. Both throw
                // NumberFormatException and are kept verbatim.
                int index = Integer.valueOf(matcher.group(1));
                // quoteReplacement keeps "$" and "\" in column values literal.
                matcher.appendReplacement(builder, Matcher.quoteReplacement(parameters[index]));
            } catch (NumberFormatException e) {
                matcher.appendReplacement(builder, "$0"); //$NON-NLS-1$
            } catch (ArrayIndexOutOfBoundsException e) {
                // An index beyond the available columns fails the whole request, e.g. ${2} with
                // two columns.
                throw new IllegalArgumentException(NLS.bind(Messages.getString("HttpFilteredValueSetProvider_INVALID_PARAMETER"), matcher.group(1))); //$NON-NLS-1$
            }
        }
        matcher.appendTail(builder);
        return builder.toString();
    }

    /**
     * Substitute named parameters, for example ${com.ibm.team.workitem.attribute.projectArea.label}
     */
    private static String substituteNamedAttributes(String str, IWorkItem workItem, String filter, IWorkItemCommon workItemCommon, boolean isUrl) throws TeamRepositoryException {
        // A missing template such as an unset XPath becomes an empty string, not null.
        if (str == null) return ""; //$NON-NLS-1$
        WorkItem workItemAccess;
        if (workItem == null) {
            /*
             * Without a work item, all attributes resolve to empty strings.
             */
            workItemAccess = new WorkItem() {
                public Object getValue(String attributeId) {
                    return ""; //$NON-NLS-1$
                }

                public Object getLabel(String attributeId)
                {
                   return ""; //$NON-NLS-1$
                }

                public boolean isAttributeSet(String attributeId) {
                    return false;
                }
            };
        } else {
            workItemAccess = new WorkItemAPIType(workItem, workItemCommon, null);
        }
        // A placeholder's name may contain dots; only "}" ends it.
        Matcher matcher = NAMED_PARAMETER_PATTERN.matcher(str);
        StringBuffer builder = new StringBuffer();
        while (matcher.find()) {
            String property = matcher.group(1);

            if (property.equals(FILTER_PROPERTY)) {
                // The filter is URI-encoded whether the target is the URL or the XPath. An absent
                // filter becomes empty.
                matcher.appendReplacement(builder, filter == null ? "" : UriUtil.encode(filter)); //$NON-NLS-1$
                continue;
            }

            // The last dot splits the attribute id from the modifier. For example, "a.b.label"
            // gives id "a.b" and modifier "label". A name with no dot is left verbatim.
            int delimeter = property.lastIndexOf('.');
            if (delimeter < 0) {
                matcher.appendReplacement(builder, "$0"); //$NON-NLS-1$
                continue;
            }
            String attributeID = property.substring(0, delimeter);
            String mod = property.substring(delimeter + 1);
            
            if (mod.equals(LABEL_PROPERTY)) {
                Object label = workItemAccess.getLabel(attributeID);
                // Labels are URI-encoded in the URL and inserted literally everywhere else.
                if (isUrl) {
                    matcher.appendReplacement(builder, label != null ? UriUtil.encode(label.toString()) : ""); //$NON-NLS-1$
                }
                else {
                    matcher.appendReplacement(builder, label != null ? Matcher.quoteReplacement(label.toString()) : ""); //$NON-NLS-1$
                }
            } else if (mod.equals(VALUE_PROPERTY)) {
                Object value = workItemAccess.getValue(attributeID);
                // Values are URI-encoded in the URL and inserted literally everywhere else.
                if (isUrl) {
                    matcher.appendReplacement(builder, value != null ? UriUtil.encode(value.toString()) : ""); //$NON-NLS-1$
                }
                else {
                    matcher.appendReplacement(builder, value != null ? Matcher.quoteReplacement(value.toString()) : ""); //$NON-NLS-1$
                }
            }
            else {
                // Unknown modifiers such as ".id" leave the placeholder unchanged in the output.
                matcher.appendReplacement(builder, "$0"); //$NON-NLS-1$
            }
        }
        matcher.appendTail(builder);
        return builder.toString();
    }

	private static HttpConnectorParameters readParameters(IConfiguration conf, IWorkItem workItem, String filter, IWorkItemCommon workItemCommon) throws TeamRepositoryException {
		HttpConnectorParameters httpParams = new HttpConnectorParameters();
		
		String url = readString(conf, URL_PARAM, null);
        String xpath = readString(conf, XPATH_PARAM, null);
        
        // Only the URL and XPath get named substitution. All other settings are read literally.
        httpParams.url = substituteNamedAttributes(url, workItem, filter, workItemCommon, true);
        httpParams.xpath = substituteNamedAttributes(xpath, workItem, filter, workItemCommon, false);
        // An absent key yields an array with one empty element, while an empty value yields null.
        httpParams.columnXpaths = readStringArray(conf, COLUMNXPATHS_PARAM, SEPARATOR);
        httpParams.columnIds = readStringArray(conf, COLUMNIDS_PARAM, SEPARATOR);
    	
        httpParams.formBasedAuthenticationLoginURL = readString(conf, FORMBASEDURL_PARAM, null);
        httpParams.formBasedAuthenticationUsernameInputName = readString(conf, FORMBASEDUSER_PARAM, null);
        httpParams.formBasedAuthenticationPasswordInputName = readString(conf, FORMBASEDPASS_PARAM, null);
        httpParams.credentialsId = readString(conf, CREDENTIALSID_PARAM, null);
        httpParams.useBasicAuthentication = readBoolean(conf, USEBASIC_PARAM, false);
        httpParams.useFormAuthentication = readBoolean(conf, USEFORM_PARAM, false);
        httpParams.useOAuth = readBoolean(conf, USEOAUTH_PARAM, false);
        httpParams.userName = readString(conf, USERNAME_PARAM, null);
        // The password defaults to an empty string rather than null.
        httpParams.password = readString(conf, PASSWORD_PARAM, ""); //$NON-NLS-1$
        httpParams.ignoreInvalidCertificates = readBoolean(conf, IGNORECERTIFICATES_PARAM, false);   
    	
        httpParams.maxNumberOfEntries = readMaxNumberOfEntries(conf);
        
		return httpParams;
	}

	private static int readMaxNumberOfEntries(IConfiguration conf) {
		try {
			// A non-numeric value falls back to 150. Negative numbers are accepted as given.
			return Integer.parseInt(readString(conf, HttpFilteredValueSetProvider.MAX_NUMBER_OF_ENTRIES, DEFAULT_MAX_NUMBER_OF_ENTRIES));
		} catch (NumberFormatException e) {
			return Integer.parseInt(DEFAULT_MAX_NUMBER_OF_ENTRIES);
		}
	}

	/**
	 * Reads a String from the key <code>key</code> in configuration <code>conf</code>.
	 * <code>defaultValue</code> is returned if there's no value for the key, or if the value
	 * is an empty String.
	 */
	private static String readString(IConfiguration conf, String key, String defaultValue) {
		// An empty string is treated the same as an absent key.
		String val = conf.getString(key);
        if (val == null) val = defaultValue;
        else if (val.length() == 0) return defaultValue;
        return val;
	}

	private static boolean readBoolean(IConfiguration conf, String key, boolean defaultValue) {
		String val = conf.getString(key);
        // Only "true", in any case, counts as true. Any other present value, e.g. "yes", is false
        // rather than the default.
        if (val != null) return val.toLowerCase(Locale.ROOT).equals("true"); //$NON-NLS-1$
        return defaultValue;
	}

	private static String[] readStringArray(IConfiguration conf, String key, String separator) {
		String val = conf.getString(key);
        if (val == null) val = ""; //$NON-NLS-1$
        else if (val.length() == 0) return null;
        return val.split(Pattern.quote(separator));
	}
	
	private void log(ILog log, String message) {
		// Without a log, messages are silently dropped.
		if (log != null)
			log.log(this.getClass().getSimpleName(), message, null);
	}

}
