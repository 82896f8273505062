/*
 * Answers filter requests for requirement artifacts. The last path segment picks a filter factory,
 * and the segment before it names a requirements collection under the configured project areas
 * URL. The artifacts to check come from "item" parameters and from "collection" parameters, which
 * are expanded through describe queries, module structures or materialized views. The filter's
 * declared arguments are read from the query string on GET, or from the query string plus a
 * name=value body on POST. The filter's change map is written by a serializer chosen from the
 * Accept header and becomes the response stream, while HEAD, PUT and DELETE are passed unchanged
 * to the IRestClient service.
 */
package com.ibm.rdm.fronting.server.services.calm;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.ibm.icu.text.MessageFormat;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.services.RMRestService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.MaterializedViewExecutor;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.calm.internal.filter.AtomFilterResultsWriter;
import com.ibm.rdm.fronting.server.services.calm.internal.filter.Filter;
import com.ibm.rdm.fronting.server.services.calm.internal.filter.FilterFactory;
import com.ibm.rdm.fronting.server.services.calm.internal.filter.FilterResultsWriter;
import com.ibm.rdm.fronting.server.services.calm.internal.filter.JSONFilterResultsWriter;
import com.ibm.rdm.fronting.server.services.calm.internal.filter.Parameter;
import com.ibm.rdm.fronting.server.services.calm.internal.filter.RDFFilterResultsWriter;
import com.ibm.rdm.fronting.server.services.calm.internal.filter.RequirementsChangedSinceFilter;
import com.ibm.rdm.fronting.server.services.calm.internal.filter.RequirementsChangedSinceFilter06;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CALMFilterService extends RMRestService {

	/**
	 * Path segment that selects the requirements-changed-since filter, and the key of its factory
	 * in filterFactories.
	 */
	public static final String REQUIREMENTS_CHANGED_SINCE = "requirementsChangedSince"; //$NON-NLS-1$
	public static final String REQUIREMENTS_CHANGED_SINCE_FRAGMENT = "/" + REQUIREMENTS_CHANGED_SINCE; //$NON-NLS-1$
	
	public static final String URL_PATH_DELIMITER = "/"; //$NON-NLS-1$
	
	/**
	 * Request parameter carrying artifact URLs; the combined, de-duplicated URL list is stored
	 * under this same key in the argument map handed to the filter.
	 */
	private static final String PARAM_ITEM = "item"; //$NON-NLS-1$
	/**
	 * Request parameter naming collections, modules or materialized views whose member artifacts
	 * are added to the items.
	 */
	private static final String PARAM_COLLECTION = "collection"; //$NON-NLS-1$
	
	//
	// Filter factories 
	//
	private static Map<String, FilterFactory> filterFactories = new HashMap<String, FilterFactory>();
	static {
		// The version check runs each time createFilter is called, not when the class loads, so
		// the variant follows the repository state at request time.
		filterFactories.put(REQUIREMENTS_CHANGED_SINCE, new FilterFactory() {

			public Filter createFilter(RestParams restParams,
					String requirementsCollectionUrl) {
				
				if (RepositoryVersion.is06Aware()) {
					return new RequirementsChangedSinceFilter06 (restParams);
				} else {
					// Only this variant receives the requirements collection URL built in
					// getFilter.
					return new RequirementsChangedSinceFilter (restParams,
							requirementsCollectionUrl);
				}
				
			}
			
		});
	}

	//
	// Filter result writers
	//
	private static Map<String, FilterResultsWriter> filterResultsWriters;
	static {
		// Keys are lower-case media types, and getFilterResultsWriter lower-cases the whole Accept
		// header with Locale.ROOT before the lookup. So "Text/JSON" matches "text/json", but a
		// header listing several types or carrying parameters does not match any key and gets a
		// not-acceptable error.
		filterResultsWriters = new HashMap<String, FilterResultsWriter>();
		filterResultsWriters.put("application/atom+xml", AtomFilterResultsWriter.INSTANCE); //$NON-NLS-1$
		filterResultsWriters.put("text/json", JSONFilterResultsWriter.INSTANCE); //$NON-NLS-1$
		filterResultsWriters.put("application/xml", RDFFilterResultsWriter.INSTANCE); //$NON-NLS-1$
	}
	
    @Override
    public IServiceResponse doGet(RestParams restParams) {
		RMRestResponse restResponse = new RMRestResponse();
		Filter filter = getFilter(restParams);
		doFilter(restParams, restResponse, filter, getParameters(restParams, filter));
		restResponse.setStatusCode(200);
		return restResponse;
    }
    
	@Override
	public IServiceResponse doPost(RestParams restParams) {
		RMRestResponse restResponse = new RMRestResponse();
		try {
			String input = StreamUtil.inputStreamToString(restParams.getStream());
			
			Filter filter = getFilter(restParams);
			doFilter(restParams,  restResponse, filter, getParameters(restParams, filter, input));
		} catch (Exception e) {
			throw RMThrowables.propagate(e);
		}
		
		return restResponse;
	}
   
	/**
	 * This method will cause the filter method to be invoked, serialize the results, and set them in the given restResponse.
	 * @param restParams
	 * @param restResponse
	 * @param filter
	 * @param arguments
	 */
	private void doFilter(RestParams restParams, RMRestResponse restResponse, Filter filter, Map<String, Object>arguments) {
		
		// The writer is resolved before filtering, so an unsupported Accept header fails before
		// any filter work is done.
		try {
			FilterResultsWriter resultsWriter = getFilterResultsWriter(restParams);
			
			// getParameters always stores an ArrayList<String> under PARAM_ITEM, so this cast
			// matches and the value is never null.
			@SuppressWarnings("unchecked")
			Collection<String> artifactUrls = (Collection<String>) arguments.get(PARAM_ITEM);
			
			// If there are no artifacts to filter, there's no point in filtering.
			Map<String, Filter.ChangeStatus> changedArtifacts = artifactUrls.isEmpty() ? Collections.<String, Filter.ChangeStatus>emptyMap() : filter.filter(artifactUrls, arguments);
			// Serialized text is encoded as UTF-8 bytes and served from memory.
			byte[] serializedResults = resultsWriter.serializeResults(changedArtifacts).getBytes(CharSet.Utf8.toString()); 
		
			InputStream stream = new ByteArrayInputStream(serializedResults);
			
			restResponse.setContentType(HttpContentTypes.ApplicationXml.getMimeType());
			restResponse.setStream(stream);
		} catch (Throwable e) {
			throw RMThrowables.propagate(e);
		}
	}
	
	private FilterResultsWriter getFilterResultsWriter(
			RestParams restParams) throws RRSException {
		String acceptHeaderValue = restParams.getAccept();
		
		// A missing or empty Accept header falls back to the Atom writer.
		if (null == acceptHeaderValue || 
				acceptHeaderValue.length() <= 0) {
			
			return AtomFilterResultsWriter.INSTANCE;
		} else {
			FilterResultsWriter resultsWriter = filterResultsWriters.get(restParams.getAccept().toLowerCase(Locale.ROOT));
			
			if (resultsWriter == null) {
				// No writer for the requested media type.
				throw RRSException.newNotAcceptableException();
			}
			
			return resultsWriter;
		}		
	}
	
	@Override
	public IServiceResponse doHead(RestParams restParams) {
		
		// HEAD is not handled locally; the request is forwarded as is.
		IRestClient restClient = Activator.getInstance().getService(IRestClient.class);

		IServiceResponse response = restClient.head(restParams);

		return response;
	}

	@SuppressWarnings("deprecation")
	@Override
	public IServiceResponse doPut(RestParams restParams) {
		
		IRestClient restClient = Activator.getInstance().getService(IRestClient.class);

		IServiceResponse response = restClient.put(restParams);

		return response;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public IServiceResponse doDelete(RestParams restParams) {

		IRestClient restClient = Activator.getInstance().getService(IRestClient.class);

        IServiceResponse response = restClient.delete(restParams);
		
		return response;
	}
	
	/**
	 * Returns a Filter based on the given request parameters.
	 * @param restParams The protocol-specific parameters from the client.
	 * @return the Filter.
	 */
	private Filter getFilter(RestParams restParams) {
		// Example: path "/x/proj1/requirementsChangedSince" splits into [..., "proj1",
		// "requirementsChangedSince"]. The factory comes from the last entry, and the collection
		// URL becomes the project areas URL + "/proj1". String.split drops trailing empty strings,
		// so a trailing slash does not change the result.
		String [] pathFragments = restParams.getURI().path.split(URL_PATH_DELIMITER);

		int lastFragmentIndex = pathFragments.length - 1;
		String lastPathFragment = pathFragments[lastFragmentIndex];
		FilterFactory factory = filterFactories.get(lastPathFragment);
		if (null == factory) {
			throw RRSException.newBadRequestException(MessageFormat.format(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).CALMFilterServiceInternal_noFilter, lastPathFragment));
		}
		
		String projectAreasUrl = Config.getInstance().getJFSProjectAreasUrl();
		// The filter gets its own RestParams carrying the request URI, filled from the incoming
		// request through init.
		RestParams queryRestParams = (RestParams) restParams.init(new RestParams().setURI(restParams.getURI()));
		return factory.createFilter(queryRestParams, projectAreasUrl + URL_PATH_DELIMITER + pathFragments[lastFragmentIndex - 1]);
	}
	
	/**
	 * Returns a map containing all of the parameters to be passed into the filter method.
	 * @param restParam
	 * @param filter
	 * @return
	 */
	private Map<String, Object> getParameters(RestParams restParam, Filter filter) {
		return getParameters(restParam, filter, restParam.getURI().getAllParams());
	}
	
	/**
	 * Builds the filter's argument map: a de-duplicated item list under PARAM_ITEM, then one entry
	 * for each parameter the filter declares.
	 */
	private Map<String, Object> getParameters(RestParams restParam, Filter filter, ListMultimap<String,String> formParameters) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		
		// artifact URIs can be specified as parameters, or as collections that enumerate the artifacts in the collection.
		// configuration URIs are specified as parameters.
		Set<String> itemsSet = new HashSet<String>();
		List<String> paramValues = null;
		List<String> collections = null;
		
		// Guava ListMultimap.get returns an empty list, not null, for an absent key.
		paramValues = formParameters.get(PARAM_ITEM);
		collections = formParameters.get(PARAM_COLLECTION);
		
		if (paramValues!=null && paramValues.size()>0) {
			itemsSet.addAll(paramValues);
		}
		
		// Support for collections of items
		if (collections!=null && collections.size()>0) {
			// If any of the collections are old-style. Convert them to current uris
			convertLegacyUris(collections);
			
			// One describe call covers every collection up front; materialized views are expanded
			// separately in the loop.
			Map<String, DescribeResult> describe = QueryServiceUtil.describe(collections, (QueryParams) restParam.init(new QueryParams())).getDescribeResultMap();
			
			for (String collection : collections) {
				if (OSLC20ContentHandler.isMaterializedViewURI(collection)) {
					MaterializedViewExecutor exec = new MaterializedViewExecutor(collection, restParam);
					ViewQueryResults results = exec.executeToRetrieveStructure();
					for (ViewQuerySolution result : results) {
						// Each solution's R1 binding holds the URI of one artifact in the view's
						// structure.
						Binding r1Binding = (Binding)result.get("R1"); //$NON-NLS-1$
						// Multiple r1Bindings can point to the same URI, which is why "itemsSet" is a set.
						String url = r1Binding.getUri();
						itemsSet.add(url);

					}
				}
				else {
					DescribeResult describeResult = describe.get(collection);				
					if (describeResult!=null) {
						DescribeEntry artifactFormat = describeResult.getFirstDescribeEntry(RRMType.WellKnownAttributeDefinition.ArtifactFormat.getResource().getLocalName());
						// A collection whose artifact format value ends with "#" plus the module
						// format name is treated as a module and expanded from its stored
						// structure instead of its describe entries.
						if (artifactFormat!=null && artifactFormat.getValue().endsWith("#"+RRMType.ArtifactFormats.Module.getName())) { //$NON-NLS-1$
							// is module
							FakeContext context = FakeContext.fakeContext(restParam);
							IModuleStorage moduleStorage = ModuleStorage.create(context);
							try {
								com.ibm.rdm.fronting.server.common.modules.Binding structure = moduleStorage.getModuleStructureStorage().getModuleStructure(collection, false).getRoot();
								List<String> urls = structure.toUrlsDepthFirst();
								// Drops the first URL of the depth-first list, so only the entries
								// after it are added to the items.
								urls = urls.subList(1, urls.size());
								itemsSet.addAll(urls);
							} catch (Exception e) {
								// Checked exceptions from module storage are wrapped unchecked;
								// the outer callers propagate them.
								throw new RuntimeException(e);
							}
						} else {
							// For ordinary collections, members come from the artifact describe
							// entries. A collection with no describe result adds nothing.
							DescribeEntry[] describeEntries = describeResult.getDescribeEntries(RRMCollection.artifact.getLocalName());
							if (describeEntries!=null) {
								for (DescribeEntry entry : describeEntries) {
									itemsSet.add(entry.getValue());
								}
							}
						}
					}
				}
			}	
		}
		// The HashSet removes duplicates gathered from items and collections; the resulting list
		// order is unspecified.
		parameters.put(PARAM_ITEM, new ArrayList<String>(itemsSet));

		// A required parameter with no value stops the request with a bad-request error before the
		// filter runs.
		for (Parameter param : filter.getParameters().values()) {
			List<String> values = formParameters.get(param.name);
			// A required parameter must appear at least once in the given parameters. Optional ones
			// may be absent.
			if (param.required) {
				if (values == null || values.size() == 0) {
					throw RRSException.newBadRequestException(MessageFormat.format(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).CALMFilterServiceInternal_missingParam, param.name));
				}
			}

			// List parameters get the whole value list. Single parameters get the first value, so
			// with since=a&since=b the filter sees "a". On POST, URI values come before body
			// values, so a URI value wins.
			parameters.put(param.name, param.isList ? values : (values == null || values.isEmpty() ? null : values.get(0)));
		}

		return parameters;
	}
	
	/**
	 * Materialized-view URIs are unwrapped to their view URI, mapped from legacy to current form,
	 * and wrapped again. Other URIs are mapped directly. A URI with no legacy mapping is kept
	 * unchanged through Optional.or.
	 */
	private void convertLegacyUris(List<String> uris) {
		IPublicUriMapper publicUriMapper = (IPublicUriMapper)Activator.getInstance()
				.getService(IPublicUriMapper.class);		
		
		ListIterator<String> i = uris.listIterator();
		while(i.hasNext()) {
			String convertedUri;
			String uri = i.next();
			if (OSLC20ContentHandler.isMaterializedViewURI(uri)) {
				uri = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(uri).toString();
				convertedUri = OSLC20ContentHandler.convertViewURIToMaterializedViewURI(publicUriMapper.getCurrentFromLegacyUriCorrelator().get(uri).or(uri)).toString();
			} else {
				convertedUri = publicUriMapper.getCurrentFromLegacyUriCorrelator().get(uri).or(uri);			
			}
			i.set(convertedUri);
		}	
	}
	
	/**
	 * Parses the request body into name/value pairs, then returns the filter parameters taken from the request URI and the body.
	 * @param restParams The protocol-specific parameters from the client.
	 * @return the parameters
	 */
	private Map<String, Object> getParameters(RestParams restParams, Filter filter, String input) {
		// Parses a body of the form name=value&name2=value2. No URL decoding is done, and quote
		// characters stay in the stored value.
		final char AMPERSAND = '&';
		final char EQUALS = '=';
		final char QUOTE = '"';
		
		boolean parsingName = true;
		boolean parsingVal = true;
		boolean inQuotes = false;

		String name = null;
		// The returned parameters come from the request URI together with the body pairs, which
		// follow the URI's values of the same name.
		ListMultimap<String,String> formParameters = ArrayListMultimap.create(restParams.getURI().getAllParams());
		StringBuffer val = new StringBuffer();
		
		// syntax:  name=value[&name2=value2...]
		for (int i = 0; i < input.length(); i ++) {
			if (parsingName) {
				// A name runs from the current position to the next '='.
				int nextIndex = input.indexOf(EQUALS, i);
				name = input.substring(i, nextIndex);
				// Moves i to the '=' so that the loop's increment lands on the first value
				// character.
				i = nextIndex; 
				parsingName = false;
				parsingVal = true;
			} else {
				if (parsingVal) {
					// An & inside an unescaped quoted value does not end the value.
					if (input.charAt(i) == QUOTE && input.charAt(i - 1) != '\\') {
						inQuotes = !inQuotes;
					}
				
					// An unquoted '&' closes the current pair and switches back to name parsing
					// with an empty buffer.
					if (input.charAt(i) == AMPERSAND && !inQuotes) { 
						formParameters.put(name, val.toString());
						
						parsingVal = false;
						parsingName = true;
						val = new StringBuffer();
					} else {
						val.append(input.charAt(i));
					}
				}
			}
		}
		
		// The last name/value pair has no closing &, so store it here
		if (parsingVal) {
			formParameters.put(name, val.toString());
		}
		return getParameters(restParams, filter, formParameters);
	}
	
	/**
	 * Identifies this service as the CALM filter service.
	 */
	@Override
	public RRCConstants.Service getServiceInfo() {
		return RRCConstants.Service.CalmFilter;
	}

}
