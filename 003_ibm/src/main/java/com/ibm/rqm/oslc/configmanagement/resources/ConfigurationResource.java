/*
 * Serves OSLC configuration resources (streams and baselines) over JAX-RS. It handles querying,
 * reading as RDF, compact, plain-XML or HTML redirect, creating, updating, archiving, and listing
 * a configuration's selections, baselines and streams. Every handler takes the per-request
 * IOSLCRequestHandlerService from a servlet request attribute and gets the other services through
 * it. Lookups by item id go through getConfigurationFromItemId, which turns bad ids, missing or
 * archived items and failed project checks into WebApplicationException statuses by way of
 * checkPermission. Besides the logger, the only instance state is the namespace prefix map built
 * in the constructor and passed to the OSLC query. Before calling the configuration service, the
 * creation handlers make sure the thread's service context has a current configuration.
 */
package com.ibm.rqm.oslc.configmanagement.resources;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.configmanagement.util.ConfigurationItemUtil;
import com.ibm.rqm.history.common.model.query.BaseTrsChangeEventQueryModel;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.configmanagement.query.ConfigurationOSLCQuery;
import com.ibm.rqm.oslc.configmanagement.repo.StreamRepository;
import com.ibm.rqm.oslc.configmanagement.service.IOSLCRequestHandlerService;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.process.deployment.internal.mapping.util.URLRewriterUtils;
import com.ibm.rqm.process.factory.ProjectAreas;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.repository.service.vvc.query.IBaseConfigurationQueryModel;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.OslcGlobalNamespaceProvider;
import org.eclipse.lyo.oslc4j.core.annotation.OslcService;
import org.eclipse.lyo.oslc4j.core.model.Compact;
import org.eclipse.lyo.oslc4j.core.model.Preview;
import org.eclipse.lyo.oslc4j.core.model.ResponseInfoCollection;

@OslcService("http://open-services.net/ns/config#")
@Path("oslc_config/resources/com.ibm.team.vvc.Configuration")
public class ConfigurationResource
{
	/**
	 * Page size for the paged selections endpoint. Page n starts at item 10000*(n-1), so page 3
	 * starts at item 20000. A page that comes back holding exactly this many items gets a next
	 * link.
	 */
	private static final int DEFAULT_SELECTIONS_PAGING_SIZE =10000;


	private static final ITracer logger = RlmTracer.getTracer("com.ibm.rqm.oslc.service");
	
	/**
	 * Maps namespace prefixes to namespace URIs. It is built once per instance and handed to the
	 * OSLC query so that prefixed names in oslc.select and oslc.where can be resolved.
	 */
	private Map<String, String> prefixMap;

	public ConfigurationResource()
	{
		
		// Starts from a copy of the global OSLC prefix definitions, so entries added for this
		// resource do not touch the provider's own map.
		Map<String, String> namespaceMappings = new HashMap<String, String>();
		namespaceMappings.putAll(OslcGlobalNamespaceProvider.getInstance()
				.getPrefixDefinitionMap());
		
		// Lets the helper add further mappings found from this class before the map is stored in
		// the field.
		OSLCResourceHelper.recursivelyCollectNamespaceMappings(namespaceMappings, getClass());
		
		prefixMap = namespaceMappings;
	}
	
	/**
	 * A GET on the dialog path redirects to the creation dialog without any prefilled values.
	 */
	@GET
	@Produces({"application/xml",
		"application/json",
		"text/html"})
	@Path("creationDialog")
	public Response redirectToDialog(@Context final HttpServletRequest request,
			@Context final HttpServletResponse response) throws TeamRepositoryException
	{
		
		// The request handler service is set on the request as an attribute before the handler
		// runs. Every handler in this class depends on that attribute being present.
		IOSLCRequestHandlerService requestHandlerSvc = (IOSLCRequestHandlerService) request
				.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);

		IServerDescriptionService svc = requestHandlerSvc.getService(IServerDescriptionService.class);
		String publicRepositoryURL = svc.getPublicUriRoot();

		// Builds the delegated creation dialog address under the public root. The fragment selects
		// the OSLC postMessage dialog protocol, so the dialog reports its result to the window
		// that opened it.
		StringBuilder creationUrlStr = new StringBuilder(String.valueOf(publicRepositoryURL));
		creationUrlStr.append("/");
		creationUrlStr.append("_ajax-modules");
		creationUrlStr.append("/");
		creationUrlStr.append("com.ibm.rqm.configmanagement.CreateConfiguration");
		creationUrlStr.append("#oslc-core-postMessage-1.0");

		URI creationDailogURI = URI.create(creationUrlStr.toString());

		// Answers 301 with the dialog URL as Location, so the client follows it straight to the
		// dialog.
		return Response.status(Response.Status.MOVED_PERMANENTLY).location(creationDailogURI).build();
	}
	
	@POST
	@Consumes({"application/json", "text/json"})
	@Produces({"application/rdf+xml",
		"application/xml",
		"application/json",
		"text/html"})
	@Path("creationDialog")
	public Response prefillingConfiguration(final JSONObject resource,
			@Context final HttpServletRequest request,
			@Context final HttpServletResponse response) throws TeamRepositoryException
	{
		// Each prefill value stays null when its key is absent from the JSON body. Only non-null
		// values are turned into query parameters below.
		Boolean mutable = null;
		String parentUrl =null;
		String title = null;
		String describ = null;
		try 
		{
			if(resource.has("oslc_config:mutable")){
				mutable = resource.getBoolean("oslc_config:mutable");
			}
			if(resource.has("prov:wasDerivedFrom"))
			{
				parentUrl = resource.getString("prov:wasDerivedFrom");
			}
			if(resource.has("dcterms:title"))
			{
				title = resource.getString("dcterms:title");
			}
			if(resource.has("dcterms:description"))
			{
				describ = resource.getString("dcterms:description");
			}
		} catch (JSONException e) {
			// Any JSON type mismatch, such as a mutable value that is not a boolean, is reported
			// as 500.
			throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
		}	
		IOSLCRequestHandlerService requestHandlerSvc = (IOSLCRequestHandlerService) request
				.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);

		IServerDescriptionService svc = requestHandlerSvc.getService(IServerDescriptionService.class);
		String publicRepositoryURL = svc.getPublicUriRoot();

		StringBuilder creationUrlStr = new StringBuilder(String.valueOf(publicRepositoryURL));
		creationUrlStr.append("/");
		creationUrlStr.append("_ajax-modules");
		creationUrlStr.append("/");
		creationUrlStr.append("com.ibm.rqm.configmanagement.CreateConfiguration");
		
		// Parameters are joined with & only after the first one. For example, mutable true plus a
		// title gives mutable=true&title= followed by the encoded title.
		StringBuilder parmeters = new StringBuilder("");
		if(mutable!=null){
			parmeters.append("mutable="+mutable);
		}
		if(parentUrl!=null)
		{
			if(parmeters.length()>0)
				parmeters.append("&");
			// The parent URL is resolved to a configuration handle, and only that handle's UUID
			// goes into the dialog, as pid. A URL that resolves to another item type fails at this
			// cast.
			IConfigurationHandle pConfig = (IConfigurationHandle) requestHandlerSvc.resolveItemUri(URI.create(parentUrl));
			String pid = pConfig.getItemId().getUuidValue();
			parmeters.append("pid="+pid);
		}
		if(title!=null){
			if(parmeters.length()>0)
				parmeters.append("&");
			// Title and description are free text, so they are encoded. The mutable flag and pid
			// are a boolean and a UUID and are appended as they are.
			parmeters.append("title="+UriUtil.encode(title));
		}
		if(describ!=null){
			if(parmeters.length()>0)
				parmeters.append("&");
			parmeters.append("description="+ UriUtil.encode(describ));
		}
		// The protocol fragment goes after the query string, so the dialog receives both the
		// prefill values and the protocol choice.
		if(parmeters.length()>0)
			creationUrlStr.append("?").append(parmeters).append("#oslc-core-postMessage-1.0");
		
		
		URI creationDailogURI = URI.create(creationUrlStr.toString());
		
		// Returns 201 Created with the prefilled dialog URL as Location, for the client to open.
		return Response.created(creationDailogURI).build();
	}

	@GET
	@Produces({"application/rdf+xml",
		"application/xml",
		"application/json"})
	public ResponseInfoCollection<Configuration> getResources(
			@QueryParam("projectAreaId") final String projectAreaId,
			@QueryParam("oslc.select") final String select,
			@QueryParam("oslc.where") final String where,
			@QueryParam("oslc.searchTerms") final String searchTerms,
			@QueryParam("oslc.orderBy") final String orderBy,
			@QueryParam("oslc.paging") final boolean paging,
			@QueryParam("oslc_config.context") final String configContext,
			@Context final HttpServletRequest request) throws TeamRepositoryException
	{
		IOSLCRequestHandlerService requestHandlerSvc = (IOSLCRequestHandlerService) request
				.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);

		// A project area filter is checked up front. A missing, archived,
		// configuration-management-disabled or forbidden project then fails the whole request
		// before any query runs.
		if (projectAreaId != null && projectAreaId.length() > 0)
		{
		
			checkPermissionHelper(requestHandlerSvc, request.getLocale(), projectAreaId);
		}
		
		// The query runs over the configuration query model. The prefix map resolves the names
		// used in select and where.
		ConfigurationOSLCQuery querySupport = new ConfigurationOSLCQuery(
				IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT, requestHandlerSvc);

		IConfiguration[] configurations = querySupport.queryConfigurations(projectAreaId, select,
				where, searchTerms, orderBy, prefixMap);

		List<Configuration> array = new ArrayList<Configuration>();
		WebApplicationException firstWebApplicationException = null;

		// Each returned configuration is checked on its own. One that fails its project checks is
		// dropped from the result instead of failing the request, and conversion uses the
		// requested configuration context.
		for (IConfiguration configuration : configurations)
		{
			try 
			{
				checkPermissionHelper(requestHandlerSvc, request.getLocale(), configuration);
				array.add(OSLCResourceHelper.itemToConfigurationResource(configuration,
						configContext, requestHandlerSvc));
					
			} 
			catch (WebApplicationException exp) 
			{
				if (firstWebApplicationException == null)
				{
					// Saves the first WebApplicationException
					firstWebApplicationException = exp;
				}
			}
		}

		// This way, a result where every item was rejected reports the status of the first
		// rejection, for example 403 or 412, instead of an empty collection. A partly rejected
		// result is returned without error.
		if (array.isEmpty() && firstWebApplicationException != null)
		{
			// If nothing left in the array and we do have an exception, just throw it.
			throw firstWebApplicationException;
		}
		
		// XXX We could support creating nextPage, but it is probable difficult
		// to support since we did RQM permission filtering after OSLC querying.
		// Each time you get a page you would want the next page to have a fill set,
		// but since we filtered out configurations after the OSLC query, it is possible
		// that the page would always have fewer and fewer.
		return 
				new ResponseInfoCollection<Configuration>(array, null, array.size(), null);
	}
	
	@GET
	@Produces({"application/rdf+xml",
		"application/xml",
		"application/json"})
	@Path("{itemId}/selections/nopaging")
	public Selections getSelections(@PathParam("itemId") final String itemId,
			@Context final HttpServletRequest request,
			@Context final HttpServletResponse response) throws TeamRepositoryException
	{
		IOSLCRequestHandlerService requestHandlerSvc = (IOSLCRequestHandlerService) request
				.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);

		// Resolving through getConfigurationFromItemId applies the id, archive and permission
		// checks before any selection is read.
		IConfiguration config = getConfigurationFromItemId(requestHandlerSvc, request.getLocale(),
				itemId);

		IRepositoryItemService repositoryItemSerivce = requestHandlerSvc
				.getService(IRepositoryItemService.class);
	
		// The component is fetched in full because the project area handle is read from it, and
		// each version URI below needs that handle.
		IComponent component = (IComponent) repositoryItemSerivce.fetchItem(config.getComponent(),
				IRepositoryItemService.COMPLETE);
		
		
		IProjectAreaHandle projectAreaHandle = ConfigurationItemUtil.getProjectAreaHandle(component);

		// Loads every current item of the configuration into one list. The paged endpoint below
		// offers the same data in bounded pages.
		List<IItemHandle> items = requestHandlerSvc.getCurrentResourcesInConfiguration(config);

		// The subject of the collection is the request URL itself.
		Selections selections = new Selections(URI.create(request.getRequestURL().toString()));
		
		IServerDescriptionService svc = requestHandlerSvc.getService(IServerDescriptionService.class);
		String publicRepositoryURL = svc.getPublicUriRoot();
		
		
		// Each current item becomes a version resource URI tied to this configuration, its project
		// area and the public root.
		for (IItemHandle item : items)
		{
			URI resourceURI = OSLCResourceHelper.createVersionResourceURI(repositoryItemSerivce,
					item,projectAreaHandle, config, publicRepositoryURL);
			selections.addSelects(resourceURI);
		}

		OSLCResourceHelper.addOSLCoreVersionHeader(request, response);
		
		// The ETag is the highest change-event order recorded for this configuration. It therefore
		// moves forward when new events of the tracked change types are recorded.
		Long etag  = getSelectionsEtag(requestHandlerSvc,config);
			
		response.setHeader("ETag", String.valueOf(etag));
		
		
		return selections;
	}
	
	@GET
	@Produces({"application/rdf+xml",
		"application/xml",
		"application/json"})
	@Path("{itemId}/selections")
	public Response getPagingSelections(
			@HeaderParam("User-Agent") final String userAgent,
			@PathParam("itemId") final String itemId,
			@QueryParam("pageno") final Integer pageno,
			@Context final HttpServletRequest request,
			@Context final HttpServletResponse response) throws TeamRepositoryException, IOException
	{
		long startTime = System.currentTimeMillis();
		String requestUrl =  request.getRequestURL().toString();
		String queryStr = request.getQueryString();
		// A pageno of 0 or below is served as page 1. The trace output still shows the value that
		// was sent.
		int localPageSize = DEFAULT_SELECTIONS_PAGING_SIZE;
		int localPageno = 1;
		if(pageno!=null && pageno>0)
				localPageno = pageno;
		
		// The first-page URI is the request URL with pageno forced to 1, keeping every other query
		// parameter.
		URI firstPage =getPagingURI( requestUrl, queryStr, 1);
		
		// A request without pageno gets 303 See Other to page 1, so every paged response the
		// client reads carries an explicit page number.
		if(pageno == null){
			return Response.status(303).location(firstPage).build();
		}else{
		
			IOSLCRequestHandlerService requestHandlerSvc = (IOSLCRequestHandlerService) request
				.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);

			IConfiguration config = getConfigurationFromItemId(requestHandlerSvc, request.getLocale(),
							itemId);
	
			IRepositoryItemService repositoryItemSerivce = requestHandlerSvc
							.getService(IRepositoryItemService.class);
		
			IComponent component = (IComponent) repositoryItemSerivce.fetchItem(config.getComponent(),
					IRepositoryItemService.COMPLETE);
			
			
			IProjectAreaHandle projectAreaHandle = ConfigurationItemUtil.getProjectAreaHandle(component);
		
			Selections selections = null;
		
			IServerDescriptionService svc = requestHandlerSvc.getService(IServerDescriptionService.class);
			String publicRepositoryURL = svc.getPublicUriRoot();
		  	
		  	// Trace-only timing and page details; the work below does not depend on these blocks.
		  	if(logger.isTraceEnabled()){
		  		StringBuffer buffer = new StringBuffer(" -start-");
		  		buffer.append("Configuration=").append(config.getName()).
		  			append(",PageNo=").append(pageno).
		  			append(",Time=").append(System.currentTimeMillis() - startTime).append("ms");
		  		logger.trace(ConfigurationResource.class, "getPagedSelections",buffer.toString());
		  	}
		  	
		  	URI about = URI.create(requestUrl);
		  	selections = new Selections(about);
			// Zero-based offset of the first item on the page. For example, page 2 gives
			// 10000*(2-1) = 10000.
			int start = (int)localPageSize*(localPageno-1);
			
			// Fetches at most one page of current items starting at the offset, passing the
			// client's User-Agent along to the fetch.
			List<IItemHandle> items = requestHandlerSvc.getPagedCurrentResourcesInConfiguration(config, start, localPageSize,  
					userAgent);	
			if(logger.isTraceEnabled()){
		  		StringBuffer buffer = new StringBuffer();
		  		buffer.append("Configuration=").append(config.getName()).
		  			append(",PageNo=").append(pageno).
		  			append(",items returned=").append(items.size());
		  		logger.trace(ConfigurationResource.class, "getPagedSelections",buffer.toString());
		  	}
			 
			for (IItemHandle item : items)
			{
				URI resourceURI = OSLCResourceHelper.createVersionResourceURI(repositoryItemSerivce,
							item,projectAreaHandle, config, publicRepositoryURL);
				selections.addSelects(resourceURI);
		
			}
			
			OSLCResourceHelper.addOSLCoreVersionHeader(request, response);
			
			Long etag = getSelectionsEtag(requestHandlerSvc,config);
			response.setHeader("ETag", String.valueOf(etag));
			
			URI nextPage = null;
			// A full page means more items may follow, so a next link is built with pageno+1. A
			// shorter page ends the chain, and then no next link is sent.
			if(items.size()==localPageSize){
				int nextPageno = localPageno+1;
				nextPage = getPagingURI(requestUrl, queryStr, nextPageno);
				
				if(logger.isTraceEnabled()){
			  		StringBuffer buffer = new StringBuffer();
			  		buffer.append("Configuration=").append(config.getName()).append("- Next page:").append(nextPage.toString());
			  		logger.trace(ConfigurationResource.class, "getPagedSelections",buffer.toString());
			  	}
				
			}
			if(logger.isTraceEnabled()){
		  		StringBuffer buffer = new StringBuffer(" - completed-");
		  		buffer.append("Configuration=").append(config.getName()).
		  			append(",PageNo=").append(pageno).
		  			append(",Time=").append(System.currentTimeMillis() - startTime).append("ms");
		  		logger.trace(ConfigurationResource.class, "getPagedSelections",buffer.toString());
		  	}
			
			// The page's collection goes in the body. The first and next links, the LDP page type
			// and the ETag go in the Link header.
			return Response.ok(selections).header("Link",getLinkInHeader(about,firstPage,nextPage,etag)).build();
		}
	}
	// Link		Link: </tr3p/selections/nopaging>; rel="first",</tr3p/selections?pageno=2>; rel="next",
	// <http://www.w3.org/ns/ldp#Page>; rel="type",</tr3c/selections>;rel="canonical";etag="xxxxxxxxxxxxxxxxxxxxxx=$1e53271feb06522"

	private String getLinkInHeader( URI about,URI firstPage, URI nextPage, Long etag){
		// Builds the Link header value in a fixed order: first, the optional next, the LDP Page
		// type, then the canonical collection with the ETag as a quoted etag parameter. For
		// example, with etag 42 and no next page it ends with rel="canonical";etag="42".
		StringBuilder link = new StringBuilder();
		link.append("<").append(firstPage.toString()).append(">; rel=\"first\",");
		if(nextPage!=null)
			link.append("<")
				.append(nextPage.toString())
				.append(">; rel=\"next\",");
		link.append("<http://www.w3.org/ns/ldp#Page>; rel=\"type\",")
			.append("<").append(about.toString())
			.append(">;rel=\"canonical\";etag=\"").append(String.valueOf(etag)).append("\"");
		return link.toString();
	}
	
	/**
	 * Rebuilds the request URL with pageno set to the given number, keeping every other parameter
	 * and each of its values. For example, the query a=1&pageno=2 with pageno 3 gives a=1 and
	 * pageno=3, in whatever order the parameter map yields its keys.
	 */
	private URI getPagingURI( String requestUrl, String queryStr, Integer pageno){
		Map<String,String[]> paraMap = URLUtil.resolveParameterMap(queryStr);
		if(pageno!=null)
			paraMap.put("pageno", new String[]{String.valueOf(pageno) });
		
		
		queryStr="";
		
		for(String key : paraMap.keySet()){
			String[] values =  paraMap.get(key);
			for(String val: values){
				queryStr += key+"="+val+"&";
			}
		}
		
		// Drops the trailing & that the loop leaves after the last pair.
		queryStr = queryStr.substring(0,queryStr.length()-1);
		
  		URI pagingUri = URI.create(requestUrl+"?"+queryStr);

  		return pagingUri;
	}

	
	/**
	 * Computes the selections ETag as a single number: the highest order value among change events
	 * that concern this configuration. Both selection endpoints send it, and the paged one also
	 * places it in the Link header.
	 */
	private Long getSelectionsEtag(IOSLCRequestHandlerService requestHandlerSvc,
				IConfigurationHandle configHandle )  throws TeamRepositoryException{
		 IQueryService queryService = (IQueryService)requestHandlerSvc.getService(IQueryService.class);
	     BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;
	     IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(queryModel);
	     List<Object> queryParameters = new ArrayList<Object>();
	     // Adds one argument per item-handle placeholder, in the order the placeholders are
	     // created below. The first binds the event on the configuration itself, the second binds
	     // events on items recorded in it.
	     queryParameters.add(configHandle);
	     queryParameters.add(configHandle);
	     // Matches events whose item is this configuration.
	     IPredicate predicate1 = queryModel.eventItem()._isTypeOf(IConfiguration.ITEM_TYPE);
	    predicate1 = predicate1._and(queryModel.eventItem()._eq(query.newItemHandleArg()));
	    // Matches events whose item is not a configuration but which were recorded in this
	    // configuration.
	    IPredicate predicate2 = queryModel.eventItem()._isTypeOf(IConfiguration.ITEM_TYPE)._not();
	    predicate2 = predicate2._and(queryModel.configuration()._eq(query.newItemHandleArg()));
	    // Either kind of event counts only when its change type is one of the three listed codes.
	    IPredicate predicate3 = queryModel.changeType()._in(new Number[]{0x05,0x06,0x07});
	     query.filter(predicate1._or(predicate2)._and(predicate3));
	     // Selecting max(order) makes the result a single row with a single column.
	     query.select(query.max(queryModel.order()));
	     int pageSize = 2048;
	     IDataQueryPage resultPage = queryService.queryData(query, queryParameters.toArray(),pageSize);
	     // Reads that single aggregate value from the first row.
	     return resultPage.getRow(0).getLong(0);
	}
	
	@GET
	@Produces({"application/rdf+xml",
		"application/xml",
		"application/json"})
	@Path("{itemId}")
	public Response getResource(@PathParam("itemId") final String itemId,
			@HeaderParam("Link") final List<String> linkHeaderValues,
			@HeaderParam("Accept") final String acceptHeaderValue,
			@QueryParam("oslc_config.context") final String configContext,
			@Context final HttpServletRequest request,
			@Context final HttpServletResponse response)
					throws TeamRepositoryException
	{
		// Clients asking for HTML are redirected to the web location of the item instead of
		// receiving RDF.
		if(OSLCResourceHelper.isHtmlRequest(acceptHeaderValue))
		{
			return redirectToHTML(itemId, request);
		}
		
		// Resolve services 
		
		IOSLCRequestHandlerService oslcRequestHandlerService = (IOSLCRequestHandlerService) request
				.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);

		IJPIMappingService jpiMappingService = oslcRequestHandlerService
				.getService(IJPIMappingService.class);
		
		IServerDescriptionService serverDescriptionService = oslcRequestHandlerService
				.getService(IServerDescriptionService.class);

		IQualityManagerConfigurationService qualityManagerConfigurationService = 
				oslcRequestHandlerService
				.getService(IQualityManagerConfigurationService.class);
		
		// Get the configuration
		
		IConfiguration configuration = getConfigurationFromItemId(
				oslcRequestHandlerService, request.getLocale(), itemId);
		
		// Response 
		
		OSLCResourceHelper.addOSLCoreVersionHeader(request, response);
		
		// Plain-XML clients are sent with 302 to the integration service URI. That URI is built
		// from the public root, the owning project area's UUID, the item id and the requested
		// context. If no URI can be formed, the answer is 406.
		if(OSLCResourceHelper.isPoxRequest(linkHeaderValues, acceptHeaderValue))
		{
			// POX request; redirect to the integration service URI.
			
			Configuration configurationResource = OSLCResourceHelper.
					itemToEmptyConfigurationResource(configuration);

			URI integrationServiceUri = configurationResource.getIntegrationServiceUri(
					serverDescriptionService.getPublicUriRoot(),
					qualityManagerConfigurationService.
							getProjectAreaHandle(configuration)
							.getItemId().getUuidValue(),
					itemId,
					configContext);
							
			if (integrationServiceUri != null)
			{
				// Marks the response with the POX profile link before redirecting.
				OSLCResourceHelper.addPoxProfileLinkHeader(response);
				return Response.status(302).location(integrationServiceUri).build();
			}
			
			return Response.notAcceptable(null).build();
		}
		else
		{
			// RDF request for the LDPR resource
		
			OSLCResourceHelper.addETagHeader(response, configuration.getStateId(), jpiMappingService);
			
			// RDF clients get the full resource, after an ETag derived from the item's state id
			// has been set on the response.
			return Response.ok(OSLCResourceHelper.
						itemToConfigurationResource(configuration, configContext, oslcRequestHandlerService))
						.build();
		}
		
	}
	
	/**
	 * Central lookup used by every item endpoint. It maps failures to HTTP statuses: a malformed
	 * UUID gives 400, an unknown item 404, an archived configuration 404, and checkPermission
	 * gives 412, 404 or 403.
	 */
	protected IConfiguration getConfigurationFromItemId(IOSLCRequestHandlerService oslcRequestHandlerService,
			Locale clientLocale, String configurationItemId)
			throws TeamRepositoryException
	{
		IRepositoryItemService repositoryItemService = oslcRequestHandlerService
				.getService(IRepositoryItemService.class);
		IConfiguration configuration;
		try
		{
			// UUID.valueOf throws IllegalArgumentException on a malformed id, which is caught
			// below and answered with 400.
			UUID configurationItemUuid = UUID.valueOf(configurationItemId);
			IConfigurationHandle configurationHandle = (IConfigurationHandle) IConfiguration.ITEM_TYPE
					.createItemHandle(configurationItemUuid, null);
			
			// "full state" of the handle may already have the state. 
			// Otherwise, a repo call is needed to fetch the complete state
			configuration = (IConfiguration) configurationHandle.getFullState();
			if(configuration == null)
			{				
				configuration = (IConfiguration) repositoryItemService.fetchItem(configurationHandle,
						IRepositoryItemService.COMPLETE);	
			}				
			
			// Archived configurations are reported as not found rather than returned.
			if (configuration.isArchived())
			{
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
			// A WebApplicationException from the permission check passes straight through the
			// catch clauses below.
			checkPermissionHelper(oslcRequestHandlerService, clientLocale, configuration);
		} catch (IllegalArgumentException e)
		{
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		} catch (ItemNotFoundException e)
		{
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}

		return configuration;
	}

	
	/**
	 * Runs the project checks for the project area that owns a configuration. If the project area
	 * or configuration cannot be found, the answer is 404.
	 */
	protected void checkPermissionHelper(IOSLCRequestHandlerService requestHandlerSvc,
			Locale clientLocale, IConfigurationHandle configHandle)
			throws TeamRepositoryException
	{
		IQualityManagerConfigurationService qmConfigService = requestHandlerSvc
				.getService(IQualityManagerConfigurationService.class);

		try 
		{
			IProjectArea projAreaH = qmConfigService.getProjectArea(configHandle);
			checkPermission(requestHandlerSvc, clientLocale, projAreaH);
		} 
		catch (ItemNotFoundException e) 
		{
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		

	}
	
	/**
	 * Runs the same checks for a project area given as UUID text. Lookup errors map to 400 or 404
	 * through resolveProjectArea.
	 */
	protected void checkPermissionHelper(IOSLCRequestHandlerService oslcRequestHandlerService,
			Locale clientLocale, String projectAreaUUID)
			throws TeamRepositoryException
	{
		checkPermission(oslcRequestHandlerService, clientLocale,
				resolveProjectArea(oslcRequestHandlerService, projectAreaUUID));
	}
	
	/**
	 * Reads a project area by UUID through the project area repository. An unparsable UUID gives
	 * 400 and an unknown one gives 404.
	 */
	protected IProjectArea resolveProjectArea(IOSLCRequestHandlerService oslcRequestHandlerService,
			String projectAreaUUID) throws TeamRepositoryException
	{
		IRepositoryItemService repositoryItemService = oslcRequestHandlerService
				.getService(IRepositoryItemService.class);
		try
		{
			ProjectAreaRepository projectRepository = ProjectAreaRepository
					.make(repositoryItemService);
			
			IProjectAreaHandle handle = ProjectAreas.makeHandle(projectAreaUUID);
			return projectRepository.read(handle, new String[0]);
		}
		catch (IllegalArgumentException e)
		{
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		catch (ItemNotFoundException e)
		{
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
	}
	
	/**
	 * Runs three checks in order and stops at the first failure. Configuration management must be
	 * enabled for the project (412 with a localized error body), the project must not be archived
	 * (404), and the caller must hold project permissions (403).
	 */
	protected void checkPermission(IOSLCRequestHandlerService requestHandlerSvc,
			Locale clientLocale, IProjectArea projectArea) 
	{
		if (!requestHandlerSvc.isCmEnabled(projectArea)) {

			// The message is logged before the error body is built, so it is recorded even when
			// building the body fails.
			OslcUtils.logMessage(Response.Status.PRECONDITION_FAILED.getStatusCode(), null,
					"CALM_OSLC_CM_NOT_ENABLED_INFO", new Object[] { projectArea.getName() });
			
			try {
				// The 412 response carries an error document built for the client's locale and the
				// public root.
				throw new WebApplicationException(Response.status(Response.Status.PRECONDITION_FAILED)
						.entity(OslcUtils.createErrorResponseContent(
								Response.Status.PRECONDITION_FAILED.getStatusCode(),
								((IServerDescriptionService) requestHandlerSvc.getService(IServerDescriptionService.class)).getPublicUriRoot(), 
								clientLocale, null,
								"CALM_OSLC_CM_NOT_ENABLED_INFO", new Object[] { projectArea.getName() }))
						.build());
			} catch (IOException i) {
				// If the error body cannot be built, a bare 412 without a body is sent instead.
				logger.trace(ConfigurationResource.class, "checkPermission", "Error resolving error response content.", i);
				throw new WebApplicationException(Response.Status.PRECONDITION_FAILED);
			}
		}

		if (projectArea.isArchived()) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}

		try {
			// Any repository exception from the permission check is treated as a denial and
			// becomes 403, with the original exception attached as the cause.
			requestHandlerSvc.checkProjAreaPermissions(projectArea.getItemId());
		} catch (TeamRepositoryException permissionExp) {
			throw new WebApplicationException(permissionExp, Response.Status.FORBIDDEN);
		}
	}
	

	@HEAD
	@Path("{itemId}")
	public Response headResource(@PathParam("itemId") final String itemId,
			@Context final HttpServletRequest request,
			@Context final HttpServletResponse response)
					throws TeamRepositoryException
	{
		IOSLCRequestHandlerService oslcRequestHandlerService = (IOSLCRequestHandlerService) request
				.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);

		IJPIMappingService jpiMappingService = oslcRequestHandlerService
				.getService(IJPIMappingService.class);

		// Uses the same lookup and checks as GET, so HEAD returns the same status and ETag with no
		// body.
		IConfiguration configuration = getConfigurationFromItemId(
				oslcRequestHandlerService, request.getLocale(), itemId);
	
		
		OSLCResourceHelper.addOSLCoreVersionHeader(request, response);

		OSLCResourceHelper.addETagHeader(response, configuration.getStateId(), jpiMappingService);
		
		return Response.ok().build();
	}
		
	/**
	 * Returns the OSLC compact representation used for link previews: the item URI, its title, an
	 * icon and one preview dialog.
	 */
	@GET
	@Path("{itemId}")
	@Produces({"application/x-oslc-compact+xml",
		"application/x-oslc-compact+json"})
	public Compact getCompact(@PathParam("itemId") final String itemId,
			@Context final HttpServletRequest request)
			throws TeamRepositoryException
	{
		//
		// Set up parameters
		//
		IOSLCRequestHandlerService oslcRequestHandlerService = (IOSLCRequestHandlerService) request
				.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		IServerDescriptionService svc = oslcRequestHandlerService.getService(IServerDescriptionService.class);
		String publicRepositoryUrl = svc.getPublicUriRoot();
		
		IConfiguration configuration = getConfigurationFromItemId(
				oslcRequestHandlerService, request.getLocale(), itemId);
		
		// Trims any trailing slash from the public root so the joined path has single separators.
		StringBuilder iconUriString = new StringBuilder(UriUtil.trimTrailingSlash(publicRepositoryUrl));
		iconUriString.append("/");
		iconUriString.append("web/jazz/ui/graphics/config");
		iconUriString.append("/");

		// Streams get the stream icon and baselines get the baseline icon. A configuration that is
		// neither keeps the folder path with no file name.
		if (configuration.isStreamOrAggregateStream())
		{
			iconUriString.append("stream.svg");
		}
		else if (configuration.isBaselineOrAggregateBaseline())
		{
			iconUriString.append("baseline.svg");
		}

		URI iconUri = URI.create(iconUriString.toString());

		// The preview URL opens the compact renderer for this item id inside the postMessage
		// dialog protocol.
		StringBuilder previewUriString = new StringBuilder(UriUtil.trimTrailingSlash(publicRepositoryUrl));
		previewUriString.append("/");
		previewUriString.append("_ajax-modules");
		previewUriString.append("/");
		previewUriString.append("com.ibm.rqm.configmanagement.ConfigurationCompactRenderer");
		previewUriString.append("?");
		previewUriString.append("itemId");
		previewUriString.append("=");
		previewUriString.append(itemId);
		previewUriString.append("#oslc-core-postMessage-1.0");

		URI previewUri = URI.create(previewUriString.toString());
		
		//
		// Set up the response
		//
		Preview preview = new Preview();
		preview.setAbout(previewUri);
		preview.setDocument(previewUri);
		// Size hints are 220px high by 360px wide. The same preview object is used as both the
		// small and the large preview.
		preview.setHintHeight("220px");
		preview.setHintWidth("360px");

		Compact compact = new Compact();
		// The about URI is the configuration's item URI, not the compact URL that was requested.
		compact.setAbout(oslcRequestHandlerService.createItemUri(configuration));
		compact.setShortTitle(configuration.getName());
		compact.setTitle(configuration.getName());
		compact.setIcon(iconUri);
		compact.setSmallPreview(preview);
		compact.setLargePreview(preview);

		return compact;
	}
	
	@GET
	@Produces("text/html")
	@Path("{itemId}")
	public Response redirectToHTML(@PathParam("itemId") final String itemId,
			@Context final HttpServletRequest request) throws TeamRepositoryException
	{
		IOSLCRequestHandlerService requestHandlerSvc = (IOSLCRequestHandlerService) request
				.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		IConfiguration config = getConfigurationFromItemId(
				requestHandlerSvc, request.getLocale(), itemId);
		IServerDescriptionService svc = requestHandlerSvc.getService(IServerDescriptionService.class);
		
		// Builds the item's web location from the public root and keeps the incoming query string.
		Location location = Location.itemLocation(config, svc.getPublicUriRoot(), request.getQueryString(), null);
		
		// Answers 307, which keeps the request method on redirect.
		return Response.temporaryRedirect(location.toAbsoluteUri()).build();
	}

	@POST
	@Consumes({"application/rdf+xml",
		"application/xml",
		"application/json"})
	@Produces({"application/rdf+xml",
		"application/xml",
		"application/json"})
	public Response addResource(@QueryParam("projectAreaId") final String projectAreaId,
			Configuration resource,
			@Context final HttpServletRequest request,
			@Context final HttpServletResponse response)
					throws TeamRepositoryException
	{
		// A request with no body is rejected with 400 before any service is touched.
		if (resource == null)
		{
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		
		// Only the first wasDerivedFrom value is used as the parent; any further values are
		// ignored.
		URI[] wasDF = resource.getWasDerivedFroms();
		URI parentUrl = null;
		if(wasDF.length>0){
			parentUrl = wasDF[0];
		}
		
		IOSLCRequestHandlerService requestHandlerSvc = (IOSLCRequestHandlerService) request.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);

		IRepositoryItemService itemSvc = (IRepositoryItemService) requestHandlerSvc.getService(IRepositoryItemService.class);
		IQueryService queryService = (IQueryService) requestHandlerSvc.getService(IQueryService.class);
		IQualityManagerConfigurationService qmConfigService = requestHandlerSvc
				.getService(IQualityManagerConfigurationService.class);
		
		IServerDescriptionService svc = requestHandlerSvc.getService(IServerDescriptionService.class);
		String publicRepositoryURL = svc.getPublicUriRoot();
		
		// Creates an unsaved configuration from the title and description. The branches below
		// decide what kind it becomes and save it.
		IConfiguration configuration = com.ibm.rqm.configmanagement.util.ConfigurationItemUtil.createConfiguration(resource.getTitle(), resource.getDescription(),publicRepositoryURL);
		
		IConfigurationHandle pConfig = null;
		
		if(parentUrl!=null){
			pConfig = (IConfigurationHandle) requestHandlerSvc.resolveItemUri(parentUrl);
		}
		
		// With a parent, the project checks run on the parent's project area, and the
		// projectAreaId query parameter is not used.
		if(pConfig!=null)
		{
			
			IProjectArea projectArea =qmConfigService.getProjectArea(pConfig);
			checkPermission(requestHandlerSvc, request.getLocale(), projectArea);
			
			// Installs the project's default stream as the thread's current configuration when
			// none is set, before any create call runs.
			IConfiguration currentconfig = TeamServiceContext.getCurrent().getConfiguration();
			if(currentconfig == null)
			{
				currentconfig = qmConfigService.getDefaultStream(projectArea, null);
				TeamServiceContext.getCurrent().setConfiguration(currentconfig);
			}
			// A body typed as the OSLC config Stream type becomes a stream whose parent is set to
			// the parent handle. Any other body becomes a baseline of the parent.
			if(resource.isRdfType(URI.create("http://open-services.net/ns/config#Stream"))){
				
				StreamRepository streamRepo = StreamRepository.make(itemSvc,queryService, qmConfigService);
				
				((com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration)configuration).setParent(pConfig);
				
				// The stream repository's create returns only a handle, so the saved item is
				// fetched to read its state id below.
				IConfigurationHandle created = streamRepo.create(configuration);
				
				configuration = streamRepo.fetch(created);
				
			}else{
				configuration = qmConfigService.createBaseline(configuration, pConfig, false,false);
			}
			
		}
		else
		{
			// Without a parent, a root stream is created in the project area named by
			// projectAreaId, after the same project checks.
			IProjectArea projectArea = resolveProjectArea(requestHandlerSvc, projectAreaId);
			checkPermission(requestHandlerSvc, request.getLocale(), projectArea);
			configuration = qmConfigService.createRootStream(configuration, projectArea, null);
		}
				
		// Answers 201 with the new item's URI as Location and an ETag taken from its saved state
		// id.
		URI about = requestHandlerSvc.createItemUri(configuration);
		
		IJPIMappingService mappingService = (IJPIMappingService) requestHandlerSvc.getService(
				IJPIMappingService.class);
		
		OSLCResourceHelper.addOSLCoreVersionHeader(request, response);
		
		UUID stateId = configuration.getStateId();
		OSLCResourceHelper.addETagHeader(response, stateId, mappingService);
				
		return Response.created(about).build();
	}

	@PUT
	@Consumes({"application/rdf+xml",
		"application/xml",
		"application/json"})
	@Produces({"application/rdf+xml",
		"application/xml",
		"application/json"})
	@Path("{itemId}")
	public Response updateResource(@HeaderParam("If-Match") final String ifMatch,
			@PathParam("itemId") final String itemId,
			Configuration resource,
			@Context final HttpServletRequest request,
			@Context final HttpServletResponse response)
					throws TeamRepositoryException
	{
		if (resource == null)
		{
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		IOSLCRequestHandlerService requestHandlerSvc = (IOSLCRequestHandlerService) request
				.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		UUID configurationId;
		try
		{
			// Parses the id first, so a malformed id is answered with 400 before any lookup.
			configurationId = UUID.valueOf(itemId);
		}
		catch(IllegalArgumentException e)
		{
			throw new WebApplicationException(Response.Status.BAD_REQUEST);		
		}
		IConfiguration config = getConfigurationFromItemId(
				requestHandlerSvc, request.getLocale(), configurationId.getUuidValue());
		URI about = requestHandlerSvc.createItemUri(config);
		// The body's about URI must equal this item's URI exactly as text. A missing or different
		// subject gives 409 and nothing is changed.
		if(resource.getAbout()==null || !resource.getAbout().toString().equals(about.toString()))
		{
			return Response.status(Response.Status.CONFLICT).build();
		}

		IJPIMappingService mappingService = (IJPIMappingService) requestHandlerSvc.getService(
				IJPIMappingService.class);
		
		
		UUID stateId = config.getStateId();
		// Forms the current compound ETag from the state id, to compare against If-Match.
		String etag = URLRewriterUtils.getCompoundETag(mappingService, stateId.getUuidValue());
		
		// A request without If-Match skips the concurrency check. A non-matching value gives 412
		// and nothing is written.
		if(ifMatch!=null && !(etag.equals(ifMatch))){
			return Response.status(Response.Status.PRECONDITION_FAILED).build();
		}
		
		// Edits go to a working copy. Only the name and description are taken from the body, and
		// the name is passed through the trim helper first.
		config = (IConfiguration) config.getWorkingCopy();
		config.setName(Util.trimToMediumString(resource.getTitle()));
		config.setDescription(resource.getDescription());
		
		IQualityManagerConfigurationService cmSrv = requestHandlerSvc
				.getService(IQualityManagerConfigurationService.class);
		
		// The configuration returned by the service carries the new state id, which is used for
		// the response ETag.
		config = cmSrv.updateConfiguration(config);
		
		OSLCResourceHelper.addOSLCoreVersionHeader(request, response);
		
		stateId = config.getStateId();
		OSLCResourceHelper.addETagHeader(response, stateId, mappingService);
				
        // Returns 200 with Location set to the item URI.
        return Response.ok().location(about).build();
	}
	
	@DELETE
	@Path("{itemId}")
	public Response deleteResource(@PathParam("itemId") final String itemId,
			@Context final HttpServletRequest request,
			@Context final HttpServletResponse response)
					throws TeamRepositoryException
	{
		IOSLCRequestHandlerService oslcRequestHandlerService = (IOSLCRequestHandlerService) request
				.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		IQualityManagerConfigurationService qualityManagerConfigurationService = 
				oslcRequestHandlerService
				.getService(IQualityManagerConfigurationService.class);
		IConfiguration configuration = getConfigurationFromItemId(
				oslcRequestHandlerService, request.getLocale(), itemId);
		
		OSLCResourceHelper.addOSLCoreVersionHeader(request, response);
		
		// Installs the project's default stream as the active configuration when none is set,
		// before archiving.
		IConfiguration currentConfiguration = qualityManagerConfigurationService.getActiveConfiguration();
		if(currentConfiguration == null)
		{
			currentConfiguration = qualityManagerConfigurationService
					.getDefaultStream(qualityManagerConfigurationService.getProjectArea(configuration), null);
			qualityManagerConfigurationService.setActiveConfiguration(currentConfiguration);
		}
		
		// Deleting means archiving, so later lookups of this id give 404 through
		// getConfigurationFromItemId. If archiving reports false, the answer is 400.
		if(qualityManagerConfigurationService.archiveConfiguration(configuration)){
			return Response.ok().build();
		}else{
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
	}
	
	@GET
	@Path("{itemId}/baselines")
	@Produces({"application/rdf+xml",
		"application/xml",
		"application/json"})	
	public Baselines getBaselinesOfStream(@PathParam("itemId") final String itemId,
			@Context final HttpServletRequest request,
			@Context final HttpServletResponse response) throws TeamRepositoryException
	{
		IOSLCRequestHandlerService requestHandlerSvc = (IOSLCRequestHandlerService) request
				.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		
		// Called only for its checks: a 400, a 404 or a failed project check stops the listing.
		// The returned configuration is not used.
		getConfigurationFromItemId(requestHandlerSvc, request.getLocale(), itemId);
		
	    // Members are all the children the configuration service reports for this id; no filtering
	    // by kind happens here.
	    UUID[] baselineUUIDs = getChildrenConfigUUIDs(itemId, requestHandlerSvc);
		
		Baselines baselines = new Baselines(URI.create(request.getRequestURL().toString()));
		IServerDescriptionService svc = requestHandlerSvc.getService(IServerDescriptionService.class);
		String publicRepositoryURL = svc.getPublicUriRoot();
		
		for (int i = 0; i < baselineUUIDs.length; i++)
		{
			// Each UUID is wrapped in a configuration handle only to build its URI; the child
			// items themselves are not fetched.
			IItemHandle configH = IConfiguration.ITEM_TYPE.createItemHandle(baselineUUIDs[i],null);
			URI baselineURI = ConfigurationItemUtil.createItemUri(configH, publicRepositoryURL);
			baselines.addMember(baselineURI);
		}
		
		OSLCResourceHelper.addOSLCoreVersionHeader(request, response);

		return baselines;
	}

	@GET
	@Path("{itemId}/streams")
	@Produces({"application/rdf+xml",
		"application/xml",
		"application/json"})
	public Streams getStreamsOfBaseline(@PathParam("itemId") final String itemId,
			@Context final HttpServletRequest request,
			@Context final HttpServletResponse response) throws TeamRepositoryException
	{
		IOSLCRequestHandlerService requestHandlerSvc = (IOSLCRequestHandlerService) request
				.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		
		// Same checks as the baselines listing. The member list comes from the same children
		// lookup.
		getConfigurationFromItemId(requestHandlerSvc, request.getLocale(), itemId);
		
	    UUID[] streamUUIDs = getChildrenConfigUUIDs(itemId, requestHandlerSvc);
		
		Streams streams = new Streams(URI.create(request.getRequestURL().toString()));
		IServerDescriptionService svc = requestHandlerSvc.getService(IServerDescriptionService.class);
		String publicRepositoryURL = svc.getPublicUriRoot();
		
		for (int i = 0; i < streamUUIDs.length; i++)
		{
			IItemHandle configH = IConfiguration.ITEM_TYPE.createItemHandle(streamUUIDs[i],null);
			URI streamURI = ConfigurationItemUtil.createItemUri(configH,publicRepositoryURL);
			streams.addMember(streamURI);					
		}
		
		OSLCResourceHelper.addOSLCoreVersionHeader(request, response);

		return streams;
	}
	
	/**
	 * Parses the id, answering 400 if it is malformed, and returns every child configuration UUID
	 * the service reports. Both the baselines and the streams listings use it.
	 */
	protected UUID[] getChildrenConfigUUIDs(String itemId,
			IOSLCRequestHandlerService requestHandlerSvc)
			throws TeamRepositoryException
	{
		UUID configurationId;
		try
		{
			configurationId = UUID.valueOf(itemId);
		}
		catch(IllegalArgumentException e)
		{
			throw new WebApplicationException(Response.Status.BAD_REQUEST);		
		}
		
		IQualityManagerConfigurationService qmConfigService = requestHandlerSvc
				.getService(IQualityManagerConfigurationService.class);
		UUID[] baselineUUIDs = qmConfigService.getAllChildrenOfConfiguration(configurationId);
		
		return baselineUUIDs;
	}

	@POST
	@Path("{itemId}/baselines")
	@Consumes({"application/rdf+xml",
		"application/xml",
		"application/json"})
	@Produces({"application/rdf+xml",
		"application/xml",
		"application/json"})	
	public Response addBaseline(@PathParam("itemId") final String itemId, Baseline newResource,
			@Context final HttpServletRequest request,
			@Context final HttpServletResponse response)
					throws TeamRepositoryException
	{
		if (newResource == null)
		{
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		
		IOSLCRequestHandlerService requestHandlerSvc = (IOSLCRequestHandlerService) request
				.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);

		IConfiguration parentConfig = getConfigurationFromItemId(
				requestHandlerSvc, request.getLocale(), itemId);

		// A baseline can only be taken from a stream or aggregate stream; any other kind of parent
		// gives 400.
		if (parentConfig == null || !parentConfig.isStreamOrAggregateStream()) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		
		IQualityManagerConfigurationService qmConfigService = requestHandlerSvc
				.getService(IQualityManagerConfigurationService.class);
	
		// Makes sure the thread has a current configuration, falling back to the default stream of
		// the parent's project.
		IConfiguration currentconfig = TeamServiceContext.getCurrent().getConfiguration();
		if(currentconfig == null)
		{
			IProjectArea projectArea =qmConfigService.getProjectArea(parentConfig);
			currentconfig = qmConfigService.getDefaultStream(projectArea, null);
			TeamServiceContext.getCurrent().setConfiguration(currentconfig);
		}

		IServerDescriptionService svc = requestHandlerSvc.getService(IServerDescriptionService.class);
		String publicRepositoryURL = svc.getPublicUriRoot();
		
		IConfiguration baselineWorkingCopy = com.ibm.rqm.configmanagement.util.ConfigurationItemUtil.createConfiguration(newResource.getTitle(), newResource.getDescription(),publicRepositoryURL);
		// The baseline is created synchronously, so the response can point at it and carry its
		// ETag.
		IConfiguration newBaseline = qmConfigService.createBaseline(
				baselineWorkingCopy, parentConfig, false,false);
		
		URI about = requestHandlerSvc.createItemUri(newBaseline);
		
		OSLCResourceHelper.addOSLCoreVersionHeader(request, response);
		
		IJPIMappingService mappingService = (IJPIMappingService) requestHandlerSvc.getService(
				IJPIMappingService.class);
		
		UUID stateId = newBaseline.getStateId();
		OSLCResourceHelper.addETagHeader(response, stateId, mappingService);
				
		return Response.created(about).build();
	}

	@POST
	@Path("{itemId}/streams")
	@Consumes({"application/rdf+xml",
		"application/xml",
		"application/json"})
	@Produces({"application/rdf+xml",
		"application/xml",
		"application/json"})	
	public Response addStream(@PathParam("itemId") final String itemId,
			Stream newResource,
			@Context final HttpServletRequest request,
			@Context final HttpServletResponse response)
					throws TeamRepositoryException
	{
		if (newResource == null)
		{
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		
		IOSLCRequestHandlerService requestHandlerSvc = (IOSLCRequestHandlerService) request
				.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		
		IConfiguration parentConfig = getConfigurationFromItemId(
				requestHandlerSvc, request.getLocale(), itemId);
		
		// A stream can only be created from a baseline or aggregate baseline; any other kind of
		// parent gives 400.
		if (parentConfig == null || !parentConfig.isBaselineOrAggregateBaseline()) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}


		IQualityManagerConfigurationService qmConfigService = requestHandlerSvc
				.getService(IQualityManagerConfigurationService.class);
		
		IConfiguration currentconfig = TeamServiceContext.getCurrent().getConfiguration();
		if(currentconfig == null)
		{
			IProjectArea projectArea =qmConfigService.getProjectArea(parentConfig);
			currentconfig = qmConfigService.getDefaultStream(projectArea, null);
			TeamServiceContext.getCurrent().setConfiguration(currentconfig);
		}
		IServerDescriptionService svc = requestHandlerSvc.getService(IServerDescriptionService.class);
		String publicRepositoryURL = svc.getPublicUriRoot();
		
		IConfiguration newStreamWorkingCopy = com.ibm.rqm.configmanagement.util.ConfigurationItemUtil.createConfiguration(newResource.getTitle(), newResource.getDescription(),publicRepositoryURL);
		// Starts the stream creation asynchronously. No state of the new stream is available to
		// this method, so the response sends no ETag.
		qmConfigService.createStreamAsync(
				newStreamWorkingCopy, parentConfig, false);
		
		// The stream is created asynchronously; the response points to the creation activity.
		StringBuilder activityUrlStr = new StringBuilder(UriUtil.trimTrailingSlash(publicRepositoryURL));
		activityUrlStr.append("/");
		activityUrlStr.append("oslc_config");
		activityUrlStr.append("/");
		activityUrlStr.append("resources");
		activityUrlStr.append("/");
		activityUrlStr.append("activity");
		activityUrlStr.append("/");
		// The activity URL names the parent's UUID and the working copy's item id, read after the
		// asynchronous creation was started.
		activityUrlStr.append(parentConfig.getItemId().getUuidValue());
		activityUrlStr.append("/");
		activityUrlStr.append(newStreamWorkingCopy.getItemId().getUuidValue());

		URI activityAbout = URI.create(activityUrlStr.toString());
		
		OSLCResourceHelper.addOSLCoreVersionHeader(request, response);

		Response.ResponseBuilder respb =  Response.created(activityAbout);
		 // The builder starts as 201 so that Location is set. The status is then replaced with 202
		 // Accepted, and the Location header stays in place.
		 respb.status(Response.Status.ACCEPTED);
		return respb.build();
	}
}
