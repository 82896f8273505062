/*
 * Serves a REST view of local configurations and change sets, reading all data through the local
 * configuration management service. Each GET handler validates its query parameters, packs them
 * into a single-query view bean and passes it to the matching POST handler, so single and bulk
 * requests share one code path. The bulk handlers loop over the queries and return a read-only map
 * from a configuration id, component id or "roots" to a map holding "data" and
 * "totalNumberOfResults". For configuration queries the private Filter class fetches details,
 * drops entries that fail the archive, title, type and page tests, and keeps a count that page
 * removals do not change. Parent lookups and the name uniqueness check call the service directly.
 */
package com.ibm.team.repository.service.internal.vvc.rest;

import com.ibm.juno.server.RestException;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.annotation.Content;
import com.ibm.juno.server.annotation.Messages;
import com.ibm.juno.server.annotation.Param;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.juno.server.labels.ResourceDescription;
import com.ibm.juno.server.labels.ResourceOptions;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.JazzDefaultRestResource;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalVersioningViewRestService;
import com.ibm.team.repository.service.vvc.sdk.internal.FoundationVVCConfigurationManager;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

/**
 * The header links reach the OPTIONS and POST handlers through a method query parameter, which is
 * what the allowMethodParam property turns on.
 */
@Service(requiredServices={ILocalConfigurationManagementService.class, 
		IInternalConfigurationManagementService.class})
@RestResource(path="/localVersionExplorer",
		properties={
			@Property(name="HtmlSerializer.title", value="$L{ResourceDescription}"),
			@Property(name="HtmlSerializer.description", value="$L{description}"),
			@Property(name="HtmlDocSerializer.links", value="{up:'$R{requestParentURI}', options:'?method=OPTIONS', debugOn:'$R{servletURI}/debug/true?method=POST',debugOff:'$R{servletURI}/debug/false?method=POST'}"),
			@Property(name="RestServlet.allowMethodParam", value="true"),
		},
		messages="nls/messages")
public class LocalVersioningViewRestService extends JazzDefaultRestResource implements ILocalVersioningViewRestService {
	private static final long serialVersionUID = 1L;


	// Used both as the result key for top-level listings and as a configurationId value that asks
	// for the top level instead of a configuration's children.
	private static final String ROOTS = "roots";

	/**
	 * string constant cannot be changed because of the nls property file cannot be changed
	 */
	private static final String NLS_badInput_noPageStartEnd = "LocalVersioningViewRestService.badInput.noPageStartEnd"; //$NON-NLS-1$
	/**
	 * string constant cannot be changed because of the nls property file cannot be changed
	 */
	private static final String NLS_badInput_configurationIsNull = "LocalVersioningViewRestService.badInput.configurationIsNull"; //$NON-NLS-1$
	/**
	 * string constant cannot be changed because of the nls property file cannot be changed
     */
	private static final String NLS_badInput_missingParams = "LocalVersioningViewRestService.badInput.missingParams"; //$NON-NLS-1$

	// Answers OPTIONS on every path below this resource with the options the framework builds for
	// it.
	@RestMethod(name="OPTIONS", path="/*")
	public ResourceOptions getOptions(RestRequest req) {
		return new ResourceOptions(this, req);
	}

	@RestMethod(name="GET", path="/")
	public ResourceDescription[] getMainPage(@Messages ResourceBundle nls) {
		// Lists the two child resources, configurations and changesets, with descriptions taken
		// from the localized message bundle.
		String resource = "localVersionExplorer";
		return new ResourceDescription[] {
				new ResourceDescription(resource, "configurations", nls.getString("MethodDescription.getConfigurations")), //$NON-NLS-1$ //$NON-NLS-2$
				new ResourceDescription(resource, "changesets", nls.getString("MethodDescription.getChangeSets")), //$NON-NLS-1$ //$NON-NLS-2$
		};
	}

	@RestMethod(name={"GET"}, path="/configurations")
    public Map<String, Map<String, Object>> getConfigurations (RestRequest req,
			@Param("includeArchived") boolean includeArchived,
			@Param("configurationId") String configurationId, @Param("componentId") String componentUri,
			@Param("validTypes") String _validTypes,
			@Param("pageStart") Integer pageStart, @Param("pageEnd") Integer pageEnd) 
					throws TeamRepositoryException {
		// Rejects a request that gives only one page bound; the XOR passes when both or neither
		// are present, so pageStart=0 alone yields 400 while pageStart=0&pageEnd=20 passes.
		if (pageStart == null ^ pageEnd == null) {
			throw new RestException (HttpServletResponse.SC_BAD_REQUEST, req.getMessage (
					NLS_badInput_noPageStartEnd), new Object [0]);
		}
		LocalVersioningRestResourceBeans.ConfigurationViewBean filterBean = 
				new LocalVersioningRestResourceBeans.ConfigurationViewBean();
		
		// construct the view bean that is going to be passed in to the bulk getter mehtod
		filterBean.setIncludeArchived(includeArchived);
		filterBean.setComponentId(componentUri);

		// need to set these attributes only if needed (it is used in getBulkConfiguration
		if (pageStart != null && pageEnd != null) {
			// Without both bounds the bean keeps its own page values; the Filter treats a pageEnd
			// of 0 as the whole list.
			filterBean.setPageStart(pageStart);
			filterBean.setPageEnd(pageEnd);
		}
		
		if (_validTypes != null && !_validTypes.isEmpty()) {
			// Comma-separated type names are split, trimmed and lowercased, while a single name
			// without a comma is passed on unchanged.
			filterBean.setValidTypes(tokenizeInputString(_validTypes,true));
		}
		
		// Leaving the id unset, or sending "roots", makes the bulk handler list top-level
		// configurations instead of children.
		if (configurationId != null) {
			filterBean.setConfigurationId(configurationId);
		}
		
		// construct the container for all queries
		LocalVersioningRestResourceBeans.ConfigurationViewBeans vbs = 
				new LocalVersioningRestResourceBeans.ConfigurationViewBeans();
		// A mutable list is installed first so the single query can be added to it.
		vbs.setQueries(new ArrayList<LocalVersioningRestResourceBeans.ConfigurationViewBean>());
		vbs.viewBeans.add(filterBean);
		
		// Delegating to the POST handler gives GET and POST the same filtering and result shape.
		return getBulkConfigurations (vbs);
	}
	
	@RestMethod(name={"POST"}, path="/configurations")
	public Map<String, Map<String, Object>> getBulkConfigurations (@Content LocalVersioningRestResourceBeans.ConfigurationViewBeans vbs) 
				throws TeamRepositoryException {
		// Each query adds one entry keyed by its id, so two queries with the same key leave only
		// the later result.
		Map<String, Map<String, Object>> resultsMap = new HashMap<String, Map<String, Object>>(vbs.viewBeans.size());
		String id;
		for (LocalVersioningRestResourceBeans.ConfigurationViewBean vb : vbs.getQueries()) {
			Collection<String> response;
			// Asking for archived entries only still requires loading archived children, so either
			// flag turns archived loading on; getChildren receives the negated flag.
			boolean includeArchived = vb.getIncludeArchived() || vb.getArchivedOnly();
			// if a configuration id is provided, get the children of the configuration only
			if (vb.getConfigurationId() != null && !ROOTS.equals(vb.getConfigurationId())) {
				id = vb.getConfigurationId();
				Collection<String> children = getLocalConfigurationManagementService().getChildren(vb.getConfigurationId(), !includeArchived);
				// A first filter pass over the direct children decides which of them the
				// grandchild expansion below will look at.
				Filter f = new Filter(getLocalConfigurationManagementService(), children, vb);
				f.applyFilters();
				// if Stream is not among the requested types do not compute grand children
				final List<String> validTypes = vb.getValidTypes();
				// When types are requested and stream is not among them, the first-pass result is
				// returned as is and no grandchildren are fetched.
				if (validTypes != null && !validTypes.isEmpty() && !validTypes.contains(DefaultLocalVersioningRestService.CONFIG_NAME_STREAM)) {
					Map<String, Object> configResults = new HashMap<String, Object>(2);
					configResults.put("data",f.filteredConfigs); //$NON-NLS-1$
					configResults.put("totalNumberOfResults", f.totalCount); //$NON-NLS-1$
					resultsMap.put(id, configResults);
					continue;
				}
				// Grandchildren go into a LinkedHashSet first and the children are appended, so
				// duplicates collapse and the combined set is filtered and paged again below as
				// one list.
				response = getGrandChildren(includeArchived, f);
				response.addAll(children);
			} else if (vb.getComponentId() != null) {
				// otherwise get all top level configurations
				final boolean isRootRequestForComponent = ROOTS.equalsIgnoreCase(vb.getConfigurationId());
				id = isRootRequestForComponent ? ROOTS : vb.getComponentId(); 
				response = getTopLevelConfigurations(vb.getComponentId());
			} else {
				// Neither a configuration nor a component was given, so top-level configurations
				// are fetched with a null component.
				id = ROOTS;
				response = getTopLevelConfigurations(null);
			}
			Filter f = new Filter(getLocalConfigurationManagementService(), response, vb);
			// The result map reads f.filteredConfigs rather than this return value; for empty
			// input that field is a fresh empty list.
			response = f.applyFilters();
			Map<String, Object> configResults = new HashMap<String, Object>(2);
			configResults.put("data",f.filteredConfigs); //$NON-NLS-1$
			configResults.put("totalNumberOfResults", f.totalCount); //$NON-NLS-1$
			resultsMap.put(id, configResults);
		}
		return Collections.unmodifiableMap(resultsMap);
	}
	
	@RestMethod(name={"GET"}, path="/changesets")
	public Map<String, Map<String, Object>> getChangeSets (RestRequest req, 
			@Param("configurationUri") String configurationId, @Param("validUserIds") String userIds,
			@Param("validStates") String changeSetStates, @Param("pageStart") Integer pageStart, 
			@Param("pageEnd") Integer pageEnd) throws TeamRepositoryException {
		LocalVersioningRestResourceBeans.ChangeSetViewBean filterBean = 
				new LocalVersioningRestResourceBeans.ChangeSetViewBean();
		// configurationId must be provided
		if (configurationId == null) {
			// Checked here for a clear 400; the bulk handler repeats the check for POST bodies.
			throw new RestException (HttpServletResponse.SC_BAD_REQUEST, req.getMessage (
					NLS_badInput_configurationIsNull, new Object[0]), new Object[0]);
		}
		// construct the view bean that is going to be passed in to the bulk getter mehtod
		filterBean.setParentConfigurationId(configurationId);
		if (userIds != null && !userIds.isEmpty()) {
			filterBean.setValidUserIds(tokenizeInputString(userIds, false)); 
		}
		if (changeSetStates != null && !changeSetStates.isEmpty()) {
			filterBean.setValidStates(tokenizeInputString(changeSetStates, true));
		}

		// Either page bound may be set on its own here, since the bulk handler clamps the bounds
		// instead of requiring a pair.
		if (pageStart != null) {
			filterBean.setPageStart(pageStart);
		}
		if (pageEnd != null) {
			filterBean.setPageEnd(pageEnd);
		}

		// construct the container for all queries
		LocalVersioningRestResourceBeans.ChangeSetViewBeans vbs = 
				new LocalVersioningRestResourceBeans.ChangeSetViewBeans();
		// An immutable single-element list is enough because the bulk handler only reads the
		// queries.
		vbs.setQueries(Collections.singletonList(filterBean));
		return getBulkChangeSets(req, vbs);
	}
	
	@RestMethod(name={"POST"}, path="/changesets")
	public Map<String, Map<String, Object>> getBulkChangeSets (RestRequest req, 
			@Content LocalVersioningRestResourceBeans.ChangeSetViewBeans vbs) throws TeamRepositoryException {
		Map<String, Map<String, Object>> resultsMap = new HashMap<String, Map<String, Object>>();
		for (LocalVersioningRestResourceBeans.ChangeSetViewBean vb : vbs.getQueries()) {
			String parentConfigurationId = vb.getParentConfigurationId();
			List<String> userIds = vb.getValidUserIds();
			List<String> states = vb.getValidStates();
		
			// configurationId must be provided
			if (parentConfigurationId == null) {
				// A query without a parent id aborts the whole request with 400, discarding
				// results already gathered for earlier queries.
				throw new RestException (HttpServletResponse.SC_BAD_REQUEST, req.getMessage (
						NLS_badInput_configurationIsNull, new Object[0]), new Object[0]);
			}
			// State names are mapped through ChangeSetState.getByName; unknown names and repeats
			// are dropped, and an empty list is passed when none remain.
			List<ChangeSetState> stateInfo = new ArrayList<ChangeSetState>(1);
			if (states != null && !states.isEmpty()) {
				for (String state : states) {
					if (state != null) {
						ChangeSetState result = ChangeSetState.getByName(state);
						if (result != null && !stateInfo.contains(result)) {
							stateInfo.add(result);
						}
					}
				}
			}
			List<String> response = getLocalConfigurationManagementService()
					.getChangeSets(parentConfigurationId, userIds, stateInfo);
			Map<String, Object> configResults = new HashMap<String, Object>(2);
			// The total is taken before paging, so it counts every matching change set, not just
			// the returned page.
			configResults.put("totalNumberOfResults", response.size()); //$NON-NLS-1$
			// An empty result skips page validation, so even a negative pageStart returns an empty
			// list here.
			if (response.isEmpty()) {
				configResults.put("data", response); //$NON-NLS-1$
			} else {
				int pageStart = vb.getPageStart();
				int pageEnd = vb.getPageEnd();
				if (pageStart < 0) {
					throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "pageStart must be >= 0"); //$NON-NLS-1$
				}
				// A pageEnd of 0 means the whole list; an end past the size is clamped. A
				// pageStart beyond pageEnd gives an empty page.
				if (pageEnd == 0 || pageEnd > response.size()) { // if page end is not supplied default to no paging
					pageEnd = response.size();
				}
				if (pageStart > pageEnd) {
					pageStart = pageEnd;
				}
				// With 10 change sets, pageStart 3 and pageEnd 0 return items 3 to 9; pageStart 12
				// with pageEnd 20 clamps pageEnd to 10 and then pageStart to 10, giving an empty
				// page. The page is a read-only view over the service's list.
				configResults.put("data", Collections.unmodifiableList(response.subList(pageStart, pageEnd))); //$NON-NLS-1$	
			}
			// Keyed by parent id, so a repeated id in one request keeps only the last query's
			// result.
			resultsMap.put(parentConfigurationId, Collections.unmodifiableMap(configResults));
		}
		return Collections.unmodifiableMap(resultsMap);
	}
	
	// Collects the children of those stream and baseline children that the first filter pass
	// dropped; children still in filteredConfigs are not expanded.
	private Collection<String> getGrandChildren(boolean includeArchived, Filter f) 
			throws TeamRepositoryException {
		Collection<String> response = new LinkedHashSet<String>();
		// no children, so there are no grand children either
		if (f.configurations.isEmpty()) {
			return response;
		}
		Map<String, IConfigurationDetails> configurationDetails = 
				getLocalConfigurationManagementService().getConfigurationDetails(f.configurations);
		// Only children present in the returned details map are visited.
		for (Map.Entry<String, IConfigurationDetails> entry : configurationDetails.entrySet()) {
			final String childType = entry.getValue().getTypeName();
			final String child = entry.getKey();
			if (!f.filteredConfigs.contains(child)) {
				if (DefaultLocalVersioningRestService.CONFIG_NAME_STREAM.equals(childType) || 
						DefaultLocalVersioningRestService.CONFIG_NAME_BASELINE.equals(childType)) {
					// The set absorbs grandchildren shared by several children.
					response.addAll(getLocalConfigurationManagementService().getChildren(child, !includeArchived));
				}
			}
		}
		return response;
	}

	@RestMethod(name={"GET"}, path="/parent")
	public String getParentWorkspace (@Param("configurationUri") String configurationUri) 
			throws TeamRepositoryException {
		// Both parent endpoints share doGetParent, so workspace and snapshot requests behave the
		// same.
		return doGetParent(configurationUri);
	}

	@RestMethod(name={"GET"}, path="/parentSnapshot")
	public String getParentSnapshot (@Param("configurationUri") String configurationUri) 
			throws TeamRepositoryException {
		return doGetParent(configurationUri);
	}

	public String doGetParent(String configurationUri) throws TeamRepositoryException {
		if (configurationUri == null) {
			// Null is rejected with a fixed English message instead of a localized one.
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "Invalid: parameter configuration is null");
		}
		return getLocalConfigurationManagementService().getParent(configurationUri);
	}

	@RestMethod(name={"GET"}, path="/configuration")
	public boolean isConfigurationNameUnique(RestRequest req,
			@Param("configurationName") String configurationName,
			@Param("componentId") String componentId,
			@Param("parentConfigurationId") String parentConfigurationId,
			@Param("types") String types) 
					throws TeamRepositoryException {
		// The name and types are required, plus at least one of componentId or
		// parentConfigurationId to fix the component.
		if (configurationName == null || (componentId == null && parentConfigurationId == null) || types == null) {
			throw new RestException (HttpServletResponse.SC_BAD_REQUEST, req.getMessage (
					NLS_badInput_missingParams, new Object[0]), new Object[0]);
		}
		boolean result = true;
		String componentUri = componentId;
		
		// if componentUri is null, use parent configuration to get the component URI
		// if both are provided, use componentUri
		if (componentUri == null) {
			// The component is derived from the parent configuration only when no componentId was
			// sent.
			componentUri = getLocalConfigurationManagementService().getComponent(parentConfigurationId);
		}
		// The types string is split on commas and lowercased only when it holds a comma; a lone
		// type is compared exactly as sent.
		List<String> typesList = tokenizeInputString(types, true);
		// The answer is the AND over the recognised types, and && skips further service calls once
		// one check fails: for "stream,baseline" with a taken stream name, the baseline check
		// never runs. Unrecognised types are ignored, so a list with none of them yields true.
		for (String type : typesList) {
			if (type.equals(DefaultLocalVersioningRestService.CONFIG_NAME_STREAM)) {
				result = result && getLocalConfigurationManagementService()
						.isStreamNameUnique(configurationName, componentUri);
			} else if (type.equals(DefaultLocalVersioningRestService.CONFIG_NAME_BASELINE)) {
				result = result && getLocalConfigurationManagementService()
						.isBaselineNameUnique(configurationName, componentUri);
			}
		}
		return result;
	}

	@Override
	protected Class[] getDebugClasses() {
		// Supplies the classes the inherited debug support works with for this resource.
		return new Class[] { LocalVersioningViewRestService.class, FoundationVVCConfigurationManager.class };
	}	

	/**
	 * Used to filter search queries. This removes configuration types from the fetched list that do not match
	 * the search criteria.
	 */
	private static class Filter {
		/**
		 * Each instance is single-use: filteredConfigs starts null and applyFilters fills it once
		 * and returns the cached list on later calls.
		 */
		public Filter(ILocalConfigurationManagementService localService, 
				Collection<String> configurations, LocalVersioningRestResourceBeans.ConfigurationViewBean bean) {
			localConfigurationManagementService = localService;
			this.configurations = configurations;
			this.bean = bean;
			filteredConfigs = null;
		}

		int totalCount = 0;
		private final ILocalConfigurationManagementService localConfigurationManagementService;
		Collection<String> configurations; 
		Collection<String> filteredConfigs;
		LocalVersioningRestResourceBeans.ConfigurationViewBean bean;

		private Collection<String> applyFilters() throws TeamRepositoryException {
			if (filteredConfigs != null) {
				return filteredConfigs;
			}
			int configurationSize = configurations.size();
			// The field is set before the empty check, so callers reading it see an empty list
			// rather than null.
			filteredConfigs = new ArrayList<String>(configurationSize);

			if (configurations.isEmpty()) {
				return configurations;
			}

			// Details are fetched in one call; a configuration missing from this map is treated as
			// gone below.
			Map<String, IConfigurationDetails> configDetails = localConfigurationManagementService
					.getConfigurationDetails(configurations);

			int currentLocation = 0;
			int pageStart = bean.getPageStart();
			int pageEnd = bean.getPageEnd();
			// Bounds are validated only for non-empty input, since the empty case returned above.
			if (pageStart < 0) {
				throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "pageStart must be >= 0");
			}
			if (pageEnd < 0) {
				throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "pageEnd must be >= 0");
			}

			// The page end is clamped against the raw input size, before any entry is filtered
			// out.
			if (pageEnd == 0 || pageEnd > configurationSize) {
				pageEnd = configurationSize;
			}
			
			// The count starts at the raw size and is lowered in cases 2 to 5 and in the type
			// check below, but not for missing configurations or page removals, so paging never
			// changes it.
			totalCount = configurationSize;
			filteredConfigs.addAll(configurations);
			 
			// remove configurations that do not satisfy the filter
			Iterator<String> iter = filteredConfigs.iterator();
			while (iter.hasNext()) {
				String configuration = iter.next();
				// Null entries stay in the result whatever the page and take up no page position.
				if (configuration == null) { 
					continue;
				}
				
				IConfigurationDetails config = configDetails.get(configuration);
				// case 1: configuration no longer exists
				if (config == null) {
					// Unlike the cases below, this removal leaves totalCount unchanged.
					iter.remove();
					continue;
				}
				
				// case 2: configuration is archived, but was not meant to be included in the query
				if (!bean.getIncludeArchived() && 
						!bean.getArchivedOnly() && 
						config.isArchived()) {
					iter.remove();
					totalCount--;
					continue;
				}
				
				// case 3: configuration found in above case is not an archived configuration and we only want archived
				if (bean.getArchivedOnly() && 
						!config.isArchived()) {
					iter.remove();
					totalCount--;
					continue;
				}

				// case 4: configuration does not have the valid search term in its name
				if (bean.getSearchTerm() != null) {
					if (config.getTitle() != null && !config.getTitle().toUpperCase().contains(bean.getSearchTerm().toUpperCase())) {
						iter.remove();
						totalCount--;
						continue;
					}
				}

				// case 5: configuration does not contain a valid type
				List<String> validTypes = bean.getValidTypes();
				if (validTypes != null && !validTypes.isEmpty() && !validTypes.contains(config.getTypeName())) {
					iter.remove();
					totalCount--;
					continue;
				}
				
				// outside the requested page; the entry must not be removed a second time below
				boolean outsidePage = currentLocation < pageStart || currentLocation >= pageEnd;
				if (outsidePage) {
					iter.remove();
				}

				// With no type list only baselines and streams count; an entry the page test
				// already removed is not removed again, since a second iter.remove would throw
				// IllegalStateException.
				if (bean.validTypes == null) {
					if (!config.isBaseline() && !config.isStream()) {
						totalCount--;
						if (!outsidePage) {
							iter.remove();
						}
						continue;
					}
				} else {
					// With a type list present, a type outside it lowers the count, but the loop
					// does not continue, so the entry still advances currentLocation.
					if (!bean.validTypes.contains(config.getTypeName())) {
						totalCount--;
						if (!outsidePage) {
							iter.remove();
						}
					}
				}
				
				// currentLocation advances only for entries that survived every check, so page
				// positions count matching configurations and not raw ones. With pageStart 2 and
				// pageEnd 4, the third and fourth matches are kept.
				++currentLocation;
			}

			return filteredConfigs;
		}
	}

	private ILocalConfigurationManagementService getLocalConfigurationManagementService () {
		// The service is looked up from the base resource on every call; it is among the classes
		// the @Service annotation lists as required.
		return getService(ILocalConfigurationManagementService.class);
	}

	// StringTokenizer skips empty tokens, so "a,,b" yields a and b; without a comma the input
	// comes back as one element, untrimmed and in its original case. Both results are read-only.
	private List<String> tokenizeInputString(String inputString, boolean converToLowerCase) {
		List<String> results;
		if (inputString.contains(",")) { //$NON-NLS-1$
			StringTokenizer tokenizer = new StringTokenizer(inputString, ","); //$NON-NLS-1$
			results = new LinkedList<String>();
			while (tokenizer.hasMoreElements()) {
				if (converToLowerCase) {
					results.add(tokenizer.nextToken().trim().toLowerCase());
				} else {
					results.add(tokenizer.nextToken().trim());
				}
			}
		} else {
			results = Collections.singletonList(inputString);
		}
		return Collections.unmodifiableList(results);
	}

	private Collection<String> getTopLevelConfigurations(String componentUri) throws TeamRepositoryException {
		Collection<String> configIds = null;
		// Passes the component id through unchanged, including null for the unscoped roots
		// listing.
		configIds = getLocalConfigurationManagementService().getTopLevelConfigurations(componentUri);
		return configIds;
	}
}
