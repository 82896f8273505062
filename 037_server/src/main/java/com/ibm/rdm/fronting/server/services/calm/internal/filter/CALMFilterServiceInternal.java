/*
 * Answers requests that filter a set of requirement artifacts, such as asking which ones changed
 * since a given point. The last path segment names the filter, and the segment before it names the
 * project area. GET takes its arguments from the request parameter map, and POST parses them from
 * a name=value&... body. Both paths turn those arguments into one argument map: the artifact URLs
 * from "item" and from the members of each "collection", plus the filter's declared parameters.
 * The filter's result map of URL to change status is then written in the format that matches the
 * Accept header.
 */
package com.ibm.rdm.fronting.server.services.calm.internal.filter;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class CALMFilterServiceInternal extends InternalDomainServiceBase {
	public static final String REQUIREMENTS_CHANGED_SINCE = "requirementsChangedSince"; //$NON-NLS-1$
	public static final String REQUIREMENTS_CHANGED_SINCE_FRAGMENT = "/" //$NON-NLS-1$
			+ REQUIREMENTS_CHANGED_SINCE;
	
	private static final String PARAM_ITEM = "item"; //$NON-NLS-1$
	private static final String PARAM_COLLECTION = "collection"; //$NON-NLS-1$
	
	/**
	 * Maps a path segment to its filter factory. It is filled once in the static block, and only
	 * requirementsChangedSince is registered.
	 */
	private static Map<String, FilterFactory> filterFactories = new HashMap<String, FilterFactory>();
	static {
		filterFactories.put(REQUIREMENTS_CHANGED_SINCE, new FilterFactory() {
			public Filter createFilter(
					IInternalHttpServiceExecutionContext context,
					String resourceContextUrl) {
				return new RequirementsChangedSinceFilter(context,
						resourceContextUrl);
			}
		});
	}
	/**
	 * Keyed by the exact Accept value each writer answers to; it is filled once and only read
	 * afterwards.
	 */
	private static Map<String, FilterResultsWriter> filterResultsWriters = new HashMap<String, FilterResultsWriter>();
	static {
		filterResultsWriters.put(AtomFilterResultsWriter.ACCEPT_VALUE, AtomFilterResultsWriter.INSTANCE);
		filterResultsWriters.put(JSONFilterResultsWriter.ACCEPT_VALUE, JSONFilterResultsWriter.INSTANCE);
		filterResultsWriters.put(RDFFilterResultsWriter.ACCEPT_VALUE, RDFFilterResultsWriter.INSTANCE);
	}
	
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
	throws Exception {
		Filter filter = getFilter(context);
		@SuppressWarnings("unchecked")
		Map<?,?> paramMap = (Map<?,?>) context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map"); //$NON-NLS-1$
		doFilter(context, filter, getParameters(context, filter, paramMap));
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
	throws Exception {
		HttpRequest request = context.getRequest();
		// The whole body is read as a string and parsed by the string-based getParameters.
		String params = StreamUtil.inputStreamToString(((BasicHttpEntityEnclosingRequest) request).getEntity().getContent());
		Filter filter = getFilter(context);
		doFilter(context, filter, getParameters(context, filter, params));
	}

	private void doFilter(IInternalHttpServiceExecutionContext context, Filter filter, Map<String, Object> arguments)
	throws Exception {
		@SuppressWarnings("unchecked")
		Collection<String> items = (Collection<String>) arguments.get(PARAM_ITEM);
		// With no items the filter is not called, and an empty map is written.
		Map<String, Filter.ChangeStatus> filteredUrls = items.isEmpty() ? Collections.<String, Filter.ChangeStatus>emptyMap() : filter.filter(items, arguments);
		FilterResultsWriter writer = getFilterResultsWriter(context);
		String results = writer.serializeResults(filteredUrls);
		// The serialized text is sent as UTF-8 bytes.
		byte[] contentBytes = results.getBytes(CharSet.Utf8.toString());
		InputStream contentStream = new ByteArrayInputStream(contentBytes);
		BasicHttpEntity outEntity = new BasicHttpEntity();
		outEntity.setContent(contentStream);
		context.getResponse().addHeader("Content-Type", HttpContentTypes.ApplicationXml.getMimeType());
		context.getResponse().setEntity(outEntity);
	}
	
	private FilterResultsWriter getFilterResultsWriter(IInternalHttpServiceExecutionContext context) throws RRSException {
		Header acceptHeader = context.getRequest().getFirstHeader("Accept");
		if (acceptHeader == null) {
			// use default
			return AtomFilterResultsWriter.INSTANCE;
		}
		// The whole lower-cased Accept value must equal a registered key. A header that lists
		// several types or carries parameters finds no writer and gets 406 Not Acceptable.
		FilterResultsWriter writer = filterResultsWriters.get(acceptHeader.getValue().toLowerCase());
		if (writer == null) {
			throw RRSException.newNotAcceptableException();
		}
		return writer;
	}
	
	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context)
	throws Exception {
		super.doHeadInternal(context);
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context)
	throws Exception {
		super.doPutInternal(context);
	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context)
	throws Exception {
		super.doDeleteInternal(context);
	}

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.CalmFilter;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}

	private Filter getFilter(IInternalHttpServiceExecutionContext context) throws Exception {
		// For example, a path ending ".../_pa1/requirementsChangedSince" picks that filter with
		// the context URL projectAreasUrl + "/_pa1".
		String[] pathFragments = getPathFragmentsFromRequest(context.getRequest());
		int lastFragmentIndex = pathFragments.length - 1;
		String lastPathFragment = pathFragments[lastFragmentIndex];
		FilterFactory factory = filterFactories.get(lastPathFragment);
		if (factory == null) {
			// An unknown filter name is rejected with 400 Bad Request, and the name is included in
			// the message.
			throw RRSException.newBadRequestException(MessageFormat.format(ServerMessages.CALMFilterServiceInternal_noFilter, 
					new Object[] { lastPathFragment }));
		}
		String projectAreasUrl = getJfsProjectAreasURL();
		return factory.createFilter(context, projectAreasUrl + "/"
				+ pathFragments[lastFragmentIndex - 1]);
	}

	private Map<String, Object> getParameters(IInternalHttpServiceExecutionContext context, Filter filter, Map<?,?> paramMap) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// A set, so an artifact named directly and also reached through a collection is passed
		// only once; the list order is not kept.
		Set<String> itemsSet = new HashSet<String>();
		
		String[] items = (String[]) paramMap.get(PARAM_ITEM);
		if (!(items == null || items.length == 0)) {
			itemsSet.addAll(Arrays.asList(items));
		}
		String[] collections = (String[]) paramMap.get(PARAM_COLLECTION);
		if (!(collections == null || collections.length == 0)) {
			// One describe call covers all collections. A collection with no describe result, or
			// with no artifact entries, adds nothing.
			Map<String, DescribeResult> describe = QueryServiceUtil.describe(
					Arrays.asList(collections), context);
			for (String collection : collections) {
				DescribeResult describeResult = describe.get(collection);
				if (describeResult != null) {
					DescribeEntry[] describeEntries = describeResult.getDescribeEntries(RRMCollection.artifact.getLocalName());
					if (describeEntries != null) {
						for (DescribeEntry entry : describeEntries) {
							itemsSet.add(entry.getValue());
						}
					}
				}
			}
		}
		parameters.put(PARAM_ITEM, new ArrayList<String>(itemsSet));
		
		// Only parameters the filter declares are copied. A required one with no value gives 400.
		// A list parameter keeps all its values, and any other keeps only the first.
		for (Parameter param : filter.getParameters().values()) {
			String[] values = (String[]) paramMap.get(param.name);
			if (param.required && (values == null || values.length == 0)) {
				throw RRSException.newBadRequestException(MessageFormat.format(
						ServerMessages.CALMFilterServiceInternal_missingParam,
						new Object[] { param.name }));
			}
			parameters.put(param.name, param.isList ? Arrays.asList(values) : values[0]);
		}
		return parameters;
	}
	
	/**
	 * Parses the body by hand. Values are not URL-decoded, and quotes are kept in the value. For
	 * example, item=a&since="x&y" gives item "a" and since "\"x&y\"", because an '&' inside
	 * unescaped quotes does not end a value.
	 */
	private Map<String, Object> getParameters(IInternalHttpServiceExecutionContext context, Filter filter, String params) throws Exception {
		
		boolean parseName = true;
		boolean parseVal = true;
		boolean inQuotes = false;
		String name = null;
		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		
		StringBuffer val = new StringBuffer();
		// parse the name/value pairs
		for (int i = 0; i < params.length(); i++) {
			if (parseName) {
				// The name runs from the current position to the next '='. Moving i onto the '='
				// makes the loop's increment start the value just after it.
				int nextIndex = params.indexOf('=', i);
				name = params.substring(i, nextIndex);
				i = nextIndex;
				
				parseName = false;
				parseVal = true;
			} else if (parseVal) {				
				// A quote preceded by a backslash does not toggle the quoted state; both
				// characters stay in the value.
				if (params.charAt(i) == '"' && params.charAt(i-1) != '\\')
					inQuotes = !inQuotes;
				
				if (params.charAt(i) == '&' && !inQuotes) {
					putParam(filter, paramMap, name, val.toString());
					
					parseName = true;
					parseVal = false;
					val = new StringBuffer();
					
					continue;
				}
				
				val.append(params.charAt(i));
			}
		}
		
		// Stores the last pair, which has no closing '&'. An empty body stores one entry with a
		// null name and an empty value.
		if (parseVal)
			putParam(filter, paramMap, name, val.toString());

		return getParameters(context, filter, paramMap);
	}

	/**
	 * Repeated names build up in order; for example, item=a&item=b gives {"a","b"}.
	 */
	private void putParam(Filter filter, Map<String, String[]> paramMap, String name, String value) {
		String[] param = paramMap.get(name);
		
		if (param == null)
			param = new String[0];
		
		String[] newParam = new String[param.length + 1];
		System.arraycopy(param, 0, newParam, 0, param.length);
		newParam[newParam.length-1] = value;
		
		paramMap.put(name, newParam);
	}
}
