/*
 * Exports the results of a stored query over HTTP through an export serializer picked from the
 * request, and falls back to an OSLC resource handler or to the base CRUD serialization when no
 * exporter matches. serializeItem picks a descriptor, creates its serializer, then calls
 * setUrlParameters, startDocument, one of the two result paths, and endDocument, in that order.
 * One path runs the query on the query server, with optional filtering, sorting and parameter
 * values. It fetches every page, picks the columns and resolves each page of items with a profile
 * built from those columns. The other path pages through a REST result set by token. Both paths
 * report the name, total and attributes through setQueryParameters before streaming any item.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.links.common.internal.registry.LinkTypeRegistry;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.BaseCrudSerializer;
import com.ibm.team.repository.service.ICrudService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.SortCriteria;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.expression.variables.ParameterVariableContext;
import com.ibm.team.workitem.common.internal.expression.QueryableLinkAttribute;
import com.ibm.team.workitem.common.internal.expression.WorkItemQueryAttributeFactory;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeTypeMapping;
import com.ibm.team.workitem.common.internal.query.rest.dto.ResultRowDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ResultSetDTO;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.internal.rest.IQueryRestService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResult;
import com.ibm.team.workitem.common.query.QueryTypeRegistry;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.json.JSONException;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestCache;
import com.ibm.team.workitem.service.internal.oslc.RequestHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.rest.AttributeHelper;
import com.ibm.team.workitem.service.internal.rest.query.CALMQueries;
import com.ibm.team.workitem.service.internal.rest.query.CALMQuery;
import com.ibm.team.workitem.service.internal.rest.query.JSONExpression;
import com.ibm.team.workitem.service.internal.rest.query.QueryFilterUtil;
import com.ibm.team.workitem.service.internal.util.WorkItemFauxSynchronizer;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the entry point for exporting query results. It determines the
 * content type from the request, using the accept header and the value of the
 * _mediaType query parameter and finds the associated
 * {@link IExportSerializer}. It creates the {@link IExportSerializer} and
 * invokes it as it processes the query results.
 * 
 * @see com.ibm.team.workitem.service.internal.query.IExportSerializer
 * 
 */
@SuppressWarnings("nls")
public class ResultSetSerializer extends BaseCrudSerializer {
	/**
	 * Request parameters for the optional filter; only the first value of each is used, and only
	 * when both are present.
	 */
	private static final String PARAM_FILTER_VALUE = "filterValue"; //$NON-NLS-1$
	private static final String PARAM_FILTER_ATTRIBUTE = "filterAttribute"; //$NON-NLS-1$
	/**
	 * Used as the page size of query results and as maxResults for each REST result-set page.
	 */
	private static final int	PAGE_SIZE				= 100;
	private static final Log fgLogger = 	LogFactory.getLog(ResultSetSerializer.class);
	/**
	 * These services are set once in the constructor and shared by every request this serializer
	 * handles.
	 */
	private final IQueryServer fQueryServer;
	private final IQueryRestService fQueryRestService;
	private final IAuditableCommon fAuditableCommon;
	private final IWorkItemServer fWorkItemServer;

	/**
	 * 
	 * @param repositoryURL
	 *            the base URL for this repository
	 */
	public ResultSetSerializer(IAuditableCommon auditableCommon, IWorkItemServer workItemServer, IQueryServer queryServer,
			IQueryRestService queryRestService, ICrudService crudService, String repositoryURL) {
		super(crudService, repositoryURL);
		fQueryServer = queryServer;
		fQueryRestService = queryRestService;
		fAuditableCommon = auditableCommon;
		fWorkItemServer = workItemServer;
	}

	@Override
	public void serializeItem(HttpServletRequest request,
			HttpServletResponse response, Location location, IItem item)
			throws IOException {

		// Only query descriptors are exported; any other item goes straight to the base
		// serialization at the end.
		if (item instanceof IQueryDescriptor) {
			IQueryDescriptor query = (IQueryDescriptor) item;

			// The query type decides the item type, which selects both the exporter and the
			// attribute factory used for columns.
			IItemType itemType = QueryTypeRegistry.getQueryType(query.getQueryType()).getQueryItemType();
			ExportSerializerDescriptor<Object> descriptor = findSerializer(itemType, request, location);
			// With no matching exporter the descriptor is served as a resource instead.
			if (descriptor == null) {
				serializeResource(request, response, location, item);
				return;
			}
			IExportSerializer<Object> serializer = descriptor.createSerializer();
			// A descriptor whose createSerializer returns null also falls through to the base
			// serialization.
			if (serializer != null) {
				try {
					// The status is set before startDocument, so it is in place before the
					// serializer writes anything.
					response.setStatus(HttpServletResponse.SC_OK);
					// Parameters come from the decoded location rather than from the servlet
					// request, so encoded values are read the same way the location was built.
					Map<String, String[]> queryParameters = getQueryParameters(location);
					serializer.setUrlParameters(queryParameters);
					serializer.startDocument(request, response, descriptor, query);
					// The global identifier marks a query whose rows come from the REST result-set
					// service rather than from running the descriptor's expression.
					if (query.getItemId().equals(CALMQuery.GLOBAL_IDENTIFIER)) {
						serializeCALMQueryResults(serializer, query, queryParameters, itemType);
					} else {
						serializeQueryResults(serializer, query, queryParameters, itemType, HttpUtil.isRequestFromBrowser(request));
					}
					serializer.endDocument();
				} catch (TeamRepositoryException e) {
					fgLogger.error(e.getMessage(), e);
					serializeError(request, response, e,
							ResourceUtils.getHttpStatus(e));
				}
				return;
			}
		}
		super.serializeItem(request, response, location, item);
	}

	private Map<String, String[]> getQueryParameters(Location location) {
		// Without a property path the location's own parsed parameters are returned unchanged.
		if (location.hasPropertyPath()) {
			String urlString = location.toAbsoluteUri().toString();
			String queryString = null;
			try {
				// Must decode the whole string.
				urlString = LocationUtil.decode(urlString);
	
				int startIndex = urlString.indexOf('?');
				// The check is > 0, so a '?' at position 0 or no '?' at all leaves queryString
				// null and the fallback below is used.
				if (startIndex > 0) {
					queryString = urlString.substring(startIndex + 1);
				}
			} catch (UnsupportedEncodingException e) {
				// fall back to the parameters of the location
			}
			// A failed decode also leaves queryString null, so both cases fall back to
			// location.getQueryParms().
			if (queryString != null) {
				// parse the query string to deal with encoded bytes
				return LocationUtil.parseQueryParameters(queryString);
			}
		}
		return location.getQueryParms();
	}

	/**
	 * Serves the descriptor through a registered resource handler when one exists for its
	 * attribute type, and otherwise through the base serialization.
	 */
	private void serializeResource(HttpServletRequest request,
			HttpServletResponse response, Location loc, IItem item)
			throws IOException {
		if (ResourceUtils.avoidClash(request)) {
			super.serializeItem(request, response, loc, item);
		} else {
			try {
				// The request cache is cleared before and, in the finally block, after handling,
				// so every call starts and ends with an empty cache even if handleGET throws.
				RequestCache.clearCache(); 
				IResource res = null;
				String type = AttributeTypeMapping.getAttributeType(item);
				if (type != null)
					res = ResourceHandlerRegistry.getInstance()
							.getResource(type, item);
				// A null attribute type or no registered resource both lead to the base
				// serialization.
				if (res == null) {
					super.serializeItem(request, response, loc, item);
				} else {
					ResourceRequest rrequest = new ResourceRequest(request);
					RequestHandler handler = new RequestHandler(
							((IAuditableServer) fQueryServer.getAuditableCommon()).getRequestRepositoryURI());
					handler.handleGET(res, rrequest, response);
				}
			} finally {
				RequestCache.clearCache(); 
			}
		}
	}

	/**
	 * Looks up an exporter in three steps, each tried only if the previous one found nothing: the
	 * "exporter" id from the location, then the first _mediaType request parameter, then the
	 * representation requested by the request. Returns null when none match.
	 */
	private ExportSerializerDescriptor<Object> findSerializer(IItemType type, HttpServletRequest request,
			Location location) {
		// The exporter id is read from the location's parameters, while _mediaType below is read
		// from the servlet request.
		Map<String, String[]> parameters = location.getQueryParms();
		ExportSerializerDescriptor<Object> serializer = null;
		final String[] exporterId = parameters.get("exporter"); //$NON-NLS-1$
		if (exporterId != null && exporterId.length > 0) {
			serializer = ExportSerializerRegistry.getInstance().getDescriptorById(type, exporterId[0]);
		}
		if (serializer == null) {
			final String[] contentType = request.getParameterValues("_mediaType"); //$NON-NLS-1$
			if (contentType != null && contentType.length > 0) {
				serializer = ExportSerializerRegistry.getInstance().getDescriptorByContentType(type, contentType[0]);
			}
		}
		if (serializer == null) { // try and find it looking at the accept
			final String contentType = getContentType(request);
			serializer =
					ExportSerializerRegistry.getInstance().getDescriptorByContentType(type, contentType);
		}
		return serializer;
	}

	private void serializeCALMQueryResults(
			IExportSerializer<Object> serializer, IQueryDescriptor query,
			Map<String, String[]> parameters, IItemType itemType) throws TeamRepositoryException, IOException {
		// The query is looked up by its id and the project area UUID; when nothing is found the
		// method returns and the document is closed with no items.
		CALMQuery calmQuery = CALMQueries.getCALMQuery(query.getId(), query.getProjectArea().getItemId().getUuidValue());
		if (calmQuery == null)
			return;

		// get result set of work items ids
		ResultSetDTO rs;
		IQueryRestService.ParmsGetResultSet parms = new IQueryRestService.ParmsGetResultSet();
		parms.itemId = calmQuery.getScopedItemId();
		// The first page starts at index 0 with no token; later pages pass the token returned by
		// the previous page.
		parms.startIndex = 0;
		parms.maxResults = PAGE_SIZE;

		rs = fQueryRestService.postGetResultSet(parms);
		
	  	IQueryableAttributeFactory factory = QueryableAttributes.getFactory(itemType);
	  	List<IQueryableAttribute> attributes = new ArrayList<IQueryableAttribute>();
	  	// The default columns are copied into a new list, so adding the link column below leaves
	  	// the shared default list unchanged.
	  	List<String> columnIdentifiers = new ArrayList<String>(AttributeHelper.DEFAULT_COLUMNS);
	  	
	  	if (calmQuery.getItemLinkType() != null)
	  	  {
	  	  	ILinkType linkType = LinkTypeRegistry.INSTANCE.getLinkType(calmQuery.getItemLinkType());
	  	  	// With a link type, a column is added for the link's target end point, so linked items
	  	  	// are exported with each row.
	  	  	String linkAttributeId = QueryableLinkAttribute.createIdentifier(linkType.getTargetEndPointDescriptor());
	  	  	columnIdentifiers.add(linkAttributeId);
	  	  }
	  	  
	  	rs.getHeaders();
	  	for (String columnId : columnIdentifiers) {
			IQueryableAttribute attribute = factory.findAttribute(
			    query.getProjectArea(), columnId, fQueryServer.getAuditableCommon(), null);
			
			// Column identifiers the factory cannot resolve are dropped without error.
			if (attribute != null)
				attributes.add(attribute);
		}
	  	// The profile lists only the chosen attributes, so resolveAuditables loads just what the
	  	// exporter will write.
	  	ItemProfile<IAuditable> profile = factory.computeProfile(attributes);
		// The total count is taken from the first page and announced before any item is streamed.
		serializer.setQueryParameters(query.getName(), rs.getTotalCount(), attributes);
	  	  	
		while (rs != null) {
			// collect the item IDs for the current result set
			List<ResultRowDTO> rows = rs.getRows();
			List<IAuditableHandle> handles = new ArrayList<IAuditableHandle>();
			for (ResultRowDTO resultRowDTO : rows) {
				// Every row id is turned into a work item handle, whatever the query's item type.
				handles.add((IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(UUID.valueOf(resultRowDTO.getItemId()), null));
			}
			
			List<IAuditable> resolvedAuditables = fQueryServer.getAuditableCommon().resolveAuditables(
					handles, profile, null);

			// stream out the work item objects
			for (IAuditable workItem : resolvedAuditables) {
				serializer.serialize(workItem);
			}

			// The next page starts right after the rows just read, e.g. startIndex 100 with 100
			// rows gives 200.
			int currentPos = rs.getStartIndex() + rows.size();
			// get next result set
			if (rs.getToken() != null && (rs.getStartIndex() + rs.getLimit() < rs.getTotalCount())) {
				parms = new IQueryRestService.ParmsGetResultSet();
				parms.itemId = calmQuery.getScopedItemId();
				parms.startIndex = currentPos;
				parms.maxResults = PAGE_SIZE;
				parms.token = rs.getToken();
				rs = fQueryRestService.postGetResultSet(parms);
			} else {
				rs = null;
			}
		}
	}

	/**
	 * Builds one expression per parameter name. A value holding attributeExpressions is parsed as
	 * a full expression, and any other value is parsed as a single attribute expression. A null
	 * value maps the name to a null expression. A JSONException is logged and that name is left
	 * out of the map.
	 */
	private Map<String, Expression> deserializeParameterValues(
			IQueryDescriptor query, JSONObject parameterValues) throws TeamRepositoryException {

		Map<String, Expression> result = new HashMap<String, Expression>();
		for (Object curName : parameterValues.keySet()) {
			JSONObject cur = (JSONObject) parameterValues.get(curName);
			// A new JSONExpression is built for each name, always for the work item query type and
			// the query's project area.
			JSONExpression jsonExpression = new JSONExpression(
					(IAuditableServer) fQueryServer.getAuditableCommon(),
					query.getProjectArea(),
					QueryTypeRegistry.getQueryType("com.ibm.team.workitem.workItemType"));
			Expression o = null;
			if (cur != null) {
				if (cur.containsKey(Term.Identifiers.attributeExpressions.name())) {
					o = jsonExpression.createExpression(cur.toString());
				} else {
					try {
						o = jsonExpression.createAttributeExpression(
								new com.ibm.team.workitem.service.internal.json.JSONObject(cur)).createExpression();						
					} catch (JSONException e) {
						WorkItemServicePlugin.getDefault().log(e.getMessage(), e);
						continue;
					}
				}
			}

			result.put((String) curName, o);
		}

		return result;
	}

  private void serializeQueryResults(IExportSerializer<Object> serializer, IQueryDescriptor query,
      Map<String, String[]> parameters, IItemType itemType) throws TeamRepositoryException, IOException {
    serializeQueryResults(serializer, query, parameters, itemType, false);
  }

  /**
   * Applies the filter first and the sort second, each of which may replace the descriptor with a
   * new one. Parameter values are then set on the descriptor that is actually run. All pages are
   * fetched before columns are chosen, and each page is resolved and streamed in order.
   */
  @SuppressWarnings({ "cast", "unchecked" })
	private void serializeQueryResults(IExportSerializer<Object> serializer, IQueryDescriptor query,
			Map<String, String[]> parameters, IItemType itemType, boolean isWebClient) throws TeamRepositoryException, IOException {
		fgLogger.debug("ResultSetSerializer#serializeQueryResults - START - serializing query: " + query.getName()); 
		String[] filterAttributes = parameters.get(PARAM_FILTER_ATTRIBUTE);
		String[] filterValue = parameters.get(PARAM_FILTER_VALUE);

		// The filter is applied only when both filterAttribute and filterValue are present and
		// non-empty; the result is a new query whose name is bound into the filtered label.
		if (filterAttributes != null && filterAttributes.length > 0 && filterValue != null
				&& filterValue.length > 0) {
			Expression filtered = QueryFilterUtil.createFilteredExpression(fQueryServer.getAuditableCommon(), query.getProjectArea(),
					query.getExpression(), filterAttributes[0], filterValue[0], false);
			String name = NLS
					.bind(Messages
							.getClientString("ResultSetSerializer.LABEL_FILTERED"), query.getName()); //$NON-NLS-1$
			query = fQueryServer.createQuery(query.getProjectArea(), "com.ibm.team.workitem.workItemType", name, filtered);
		}

		// Sorting wraps the expression of the current, possibly filtered, query, so filter and
		// sort combine.
		query = adaptSortCriteria(query, parameters);

		// Parameter values are applied only when the query declares parameter variables; an empty
		// jsonParameterValues string is ignored.
		if (query.hasParameterVariables() && parameters.containsKey("jsonParameterValues")) {
			String jsonParmValues = parameters.get("jsonParameterValues")[0];

			if (jsonParmValues != null && jsonParmValues.length() > 0) {
				StringReader reader = new StringReader(jsonParmValues);
				try {
					JSONObject parameterValues = JSONObject.parse(reader);
					Map<String, Expression> expressions = deserializeParameterValues(query, parameterValues);
					query.setParameterValues(new ParameterVariableContext(expressions));
				} finally {
					reader.close();
				}
			}
		}

		IQueryResult<IResult> qr = fQueryServer.getQueryResults(query);
		// A limit of Integer.MAX_VALUE lets the loop below drain the whole result in pages of 100.
		qr.setPageSize(PAGE_SIZE);
		qr.setLimit(Integer.MAX_VALUE);

		List<List<IResult>> allResults = new ArrayList<List<IResult>>();

  	// All pages are held in memory before any item is serialized, so the total and the column set
  	// are known first.
  	while (qr.hasNext(null)) {
  		allResults.add(qr.nextPage(null));
  	}

  	IQueryableAttributeFactory factory = QueryableAttributes.getFactory(itemType);
  	List<String> columns = getColumns(parameters, query, factory, isWebClient);
  	final List<IQueryableAttribute> attributes = new ArrayList<IQueryableAttribute>();
  	for (String column : columns) {
  		IQueryableAttribute attribute = factory.findAttribute(query.getProjectArea(), column, fQueryServer.getAuditableCommon(), null);

  		if (attribute != null)
  			attributes.add(attribute);
  	}
  	// The reported total is the query's result size, announced before the first item is written.
  	serializer.setQueryParameters(query.getName(), qr.getResultSize(null).getTotal(), attributes);

		// One synchronizer is shared by every item in this export.
		WorkItemFauxSynchronizer fauxSynchronizer = new WorkItemFauxSynchronizer(fAuditableCommon,fWorkItemServer); 
    ItemProfile<IAuditable> profile = factory.computeProfile(attributes);
    for (List<IResult> aResult : allResults) {
      // Each page is resolved in one batch call with the column-based profile, then streamed item
      // by item.
      List<IAuditable> resolvedAuditables = resolve(aResult, profile);

  		fgLogger.debug("ResultSetSerializer#serializeQueryResults - serializing " + resolvedAuditables.size() +  " items");
      for (IAuditable resolvedAuditable : resolvedAuditables) {
        resolvedAuditable = massageIfWorkItem(resolvedAuditable, fauxSynchronizer);
        serializer.serialize(resolvedAuditable);
      }
		}
		fgLogger.debug("ResultSetSerializer#serializeQueryResults - END serializing query: " + query.getName()); 
  }
  
  /**
   * Work items are replaced by the synchronizer's result, which fills in attributes they lack;
   * every other auditable is returned as is.
   */
  private IAuditable massageIfWorkItem(IAuditable resolvedAuditable, WorkItemFauxSynchronizer synchronizer) {
    if (resolvedAuditable instanceof IWorkItem) {
      IWorkItem workItem = (IWorkItem) resolvedAuditable;
      return synchronizer.addAndInitializeMissingAttributes(workItem);
    }
    return resolvedAuditable;
  }

	/**
	 * Pairs each sortId with the sortOrder at the same index; a missing order gives
	 * parseBoolean(null), which is false. For sortId=[a,b] and sortOrder=[true] the criteria are
	 * (a,true) and (b,false). Without sortId the query is returned unchanged.
	 */
	private IQueryDescriptor adaptSortCriteria(IQueryDescriptor query,
			  	Map<String, String[]> parameters) {
				List<SortCriteria> sortCriteria;
				String[] sortIds = parameters.get("sortId"); 
				String[] sortOrder = parameters.get("sortOrder");

  	if (sortIds != null) {
  		sortCriteria = new ArrayList<SortCriteria>();
  		for (int i = 0; i < sortIds.length; i++) {
  			String o = sortOrder != null && i < sortOrder.length ? sortOrder[i] : null;
  			sortCriteria.add(new SortCriteria(sortIds[i], Boolean.parseBoolean(o)));
  		}
  		Expression sortExpression = QueryUtils.createSortedStatement(query.getExpression(), sortCriteria);
  		query = fQueryServer.createQuery(query.getProjectArea(), "com.ibm.team.workitem.workItemType", query.getName(), sortExpression);
  	}
		return query;
	}

	/**
	 * Casts each result's item to a handle and resolves the whole page in one call with the given
	 * profile.
	 */
	private List<IAuditable> resolve(List<IResult> aResult, ItemProfile<IAuditable> profile) throws TeamRepositoryException {
		List<IAuditableHandle> handles = new ArrayList<IAuditableHandle>(aResult.size());
		for (IResult result : aResult) {
			handles.add((IAuditableHandle) result.getItem());
		}
		return fQueryServer.getAuditableCommon().resolveAuditables(
				handles, profile, null);
	}

	private String getContentType(HttpServletRequest request) {
		// Used only when neither the exporter id nor _mediaType found a descriptor.
		HttpUtil.MediaType mediaType = ServerHttpUtil.getRequestedRepresentation(request);
		return mediaType.toString();
	}

	/**
	 * Picks the columns in order of precedence. "col" parameters come first, each URI-decoded.
	 * Next are the column identifiers stored in the query expression. For a browser request with
	 * the work item factory, the shared default columns are used. Otherwise the factory's export
	 * attribute set is used.
	 */
	private List<String> getColumns(Map<String, String[]> parameters, IQueryDescriptor query,
	    IQueryableAttributeFactory factory, boolean isWebClient) {
		final String[] columns = parameters.get("col"); //$NON-NLS-1$
		if (columns != null && columns.length > 0) {
			ArrayList<String> cols = new ArrayList<String>(columns.length);
			for (String column : columns) {
				cols.add(UriUtil.decode(column));
			}
			return cols;
		} else {
			List<String> queryColumns = QueryUtils.getColumnIdentifiers(query.getExpression());
			if (!queryColumns.isEmpty())
				return queryColumns;
			else if(isWebClient && (factory instanceof WorkItemQueryAttributeFactory)) {
			  return AttributeHelper.DEFAULT_COLUMNS;
			} else {
				return factory.getDefaultAttributeSet(IQueryableAttributeFactory.AttributeSet.EXPORT);	
			}
			
		}
	}
}
