package com.ibm.rqm.oslc.configmanagement.resources;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.configmanagement.util.ConfigurationItemUtil;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.configmanagement.query.ComponentOSLCQuery;
import com.ibm.rqm.oslc.configmanagement.service.IOSLCRequestHandlerService;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.process.deployment.internal.mapping.util.URLRewriterUtils;
import com.ibm.rqm.process.factory.ProjectAreas;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.query.IBaseComponentQueryModel;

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

import org.eclipse.lyo.oslc4j.core.OslcGlobalNamespaceProvider;
import org.eclipse.lyo.oslc4j.core.annotation.OslcService;
import org.eclipse.lyo.oslc4j.core.model.Compact;
import org.eclipse.lyo.oslc4j.core.model.Preview;
import org.eclipse.lyo.oslc4j.core.model.ResponseInfoCollection;

/**
 * ComponentResource class provides the functionality of all end points. It maps all incoming HTTP request URL
 * to it's respective methods. It uses OSlC4j APIs to parse the HTTP request and produce an equivalent response.
 *
 */

@OslcService ("http://open-services.net/ns/config#")
@Path("oslc_config/resources/com.ibm.team.vvc.Component")
public class ComponentResource
{
	private Map<String, String> prefixMap = new HashMap<String, String>();
	private final static ITracer logger = RlmTracer.getTracer("com.ibm.rqm.oslc.service");
	
	/**
	 * Constructor
	 */
	public ComponentResource()
    {

        // Global namespace prefixes are copied in first. Mappings collected from this class's
        // annotations are then added on top, and the query parser uses the merged map to resolve
        // prefixed names in oslc.where and oslc.orderBy.
        prefixMap.putAll(OslcGlobalNamespaceProvider.getInstance().getPrefixDefinitionMap());
        
        OSLCResourceHelper.recursivelyCollectNamespaceMappings(prefixMap, getClass());
    }
	
	// HEAD runs the same lookup and permission checks as GET and returns only the headers. It
	// sends the same ETag, so a client can test freshness without a body.
	@HEAD
	@Path("{itemId}")
	public Response headResource(@PathParam("itemId") final String itemId,
								 @Context final HttpServletRequest request,
			                     @Context final HttpServletResponse response) 
			                            throws TeamRepositoryException {
		
		IOSLCRequestHandlerService oslcRequestHandlerService = 
					(IOSLCRequestHandlerService) request.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		
		IJPIMappingService jpiMappingServiceSvc = 
				(IJPIMappingService) oslcRequestHandlerService.getService(IJPIMappingService.class);
		
		IComponent component = getComponentFromItemId(oslcRequestHandlerService, request.getLocale(), itemId);
		
		OSLCResourceHelper.addOSLCoreVersionHeader(request, response);
		OSLCResourceHelper.addETagHeader(response, component.getStateId(), jpiMappingServiceSvc);
		
		return Response.ok().build();
	}
	
	/**
	 * Represents a component compact request.
	 * 
	 * @param itemId
	 * 				itemId of the component
	 * @param request 
	 * 				An instance of {@link HttpServletRequest} class.
	 * 
	 * @return An instance of {@link Compact} class.
	 */
	@GET
	@Path("{itemId}")
	@Produces({ "application/x-oslc-compact+xml",
			    "application/x-oslc-compact+json" })
	public Compact getCompact(@PathParam("itemId") final String itemId,
							  @Context final HttpServletRequest request) 
											throws TeamRepositoryException {

		IOSLCRequestHandlerService oslcRequestHandlerService = 
				(IOSLCRequestHandlerService) request.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		
		IServerDescriptionService _serverDescSvc =
				(IServerDescriptionService) oslcRequestHandlerService.getService(IServerDescriptionService.class);
		
		String baseUrl = _serverDescSvc.getPublicUriRoot();

		IComponent component = getComponentFromItemId(oslcRequestHandlerService, request.getLocale(), itemId);
				
		StringBuilder iconUrl = new StringBuilder(UriUtil.trimTrailingSlash(baseUrl));
		iconUrl.append("/");
		iconUrl.append("web/jazz/ui/graphics/config"); //$NON-NLS-1$
		iconUrl.append("/");
		iconUrl.append("component.svg");
		
		URI componentCompactIconUri = URI.create(iconUrl.toString());
		
		StringBuilder previewUrl = new StringBuilder(UriUtil.trimTrailingSlash(baseUrl));
		previewUrl.append("/");
		previewUrl.append("_ajax-modules");
		previewUrl.append("/");
		previewUrl.append("com.ibm.rqm.configmanagement.ComponentCompactRenderer");
		previewUrl.append("?");
		previewUrl.append("itemId");
		previewUrl.append("=");
		// The itemId is appended unencoded. It has already passed UUID parsing in
		// getComponentFromItemId above, so it holds no URI-reserved characters.
		previewUrl.append(itemId);
		// The fragment marks the preview as one that talks to its host page through postMessage.
		previewUrl.append("#");
		previewUrl.append("oslc-core-postMessage-1.0");
		
		URI componentCompactUri = URI.create(previewUrl.toString());
        
        Preview preview = new Preview();
        // The same URI serves as both the preview's about and its document. One Preview object is
        // used for both the small and the large preview.
        preview.setAbout(componentCompactUri);
        preview.setDocument(componentCompactUri);
        preview.setHintHeight("220px");
        preview.setHintWidth("360px");
        
        Compact oslcResource = new Compact();
        oslcResource.setAbout(oslcRequestHandlerService.createItemUri(component));
        oslcResource.setShortTitle(component.getName());
        oslcResource.setTitle(component.getName());
        oslcResource.setIcon(componentCompactIconUri);

        oslcResource.setSmallPreview(preview);
        oslcResource.setLargePreview(preview);

		return oslcResource;
	}
	
	/**
	 * Handles component queries on project or system level.
	 * 
	 * @param projectAreaId
	 * 				itemId of the config management enabled projectArea
	 * @param select
	 * 				properties to populate in resource instances.
	 * @param where
	 * 				oslc search query for fetching resources satisfying certain criteria.
	 * @param searchTerms
	 * 				terms for fetching resources
	 * @param orderBy
	 * 				attribute to order resources with
	 * @param paging
	 * 				paging controls
	 * @param configContext
	 * 				ID of the configuration to query in
	 * @param request 
	 * 				An instance of {@link HttpServletRequest} class.
	 * 
	 * @return ResponseInfoCollection<Component> An instance of {@link ResponseInfoCollection} class.
	 *
	 */
	@GET
	@Produces({ "application/rdf+xml", 
				"application/xml", 
				"application/json" })
	public ResponseInfoCollection<Component> getResources(@QueryParam("projectAreaId") final String projectAreaId,
					                        			  @QueryParam("oslc.select") final String select,
									                      @QueryParam("oslc.where") final String where,
									                      @QueryParam("oslc.searchTerms") final String searchTerms, 
									                      @QueryParam("oslc.orderBy") final String orderBy,
									                      @QueryParam("oslc.paging") final boolean paging,
									                      @QueryParam("oslc_config.context") final String configContext,
									                      @Context final HttpServletRequest request)
										                          throws TeamRepositoryException {

		IOSLCRequestHandlerService oslcRequestHandlerService = 
				(IOSLCRequestHandlerService) request.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		
		// The project area is checked up front only when one is given; a system-level query skips
		// this and relies on the per-component checks below.
		if (StringUtils.isSet(projectAreaId)) {
			//checking if scope projectadmin permission
			checkPermissionHelper(oslcRequestHandlerService, request.getLocale(), projectAreaId);
		}
		
		ComponentOSLCQuery componentQueryHelper = 
				new ComponentOSLCQuery(IBaseComponentQueryModel.IComponentQueryModel.ROOT, oslcRequestHandlerService);
		
		IComponent[] components =
				componentQueryHelper.queryComponents(projectAreaId, select, 
												     where, searchTerms, 
												     orderBy, prefixMap);
		
		List<Component> result = new ArrayList<Component>();
		// Only the first per-component failure is kept. It is thrown only when no component
		// passed, so a caller who can see at least one component gets a partial list rather than
		// an error.
		WebApplicationException firstWebAppExcpetion = null;
		for (IComponent component : components) {
			try {
				// Each component is checked against its own project area, because a query without
				// projectAreaId can return components from several project areas.
				checkPermissionHelper(oslcRequestHandlerService, request.getLocale(), component);
				Component componnetResource =
						OSLCResourceHelper.itemToComponentResource(component, configContext, oslcRequestHandlerService);
				result.add(componnetResource);
			}
			catch(WebApplicationException w) {
				if(firstWebAppExcpetion == null)
					firstWebAppExcpetion = w;
			}
			
		} 
		
		// When the query itself returns no components, the first failure stays null and an empty
		// collection is returned instead of an error.
		if (result.isEmpty() && firstWebAppExcpetion != null)
			throw (firstWebAppExcpetion);
		
		ResponseInfoCollection<Component> responseInfoCollection = 
					new ResponseInfoCollection<Component>(result, null, result.size(), null);

		return responseInfoCollection;
	}
	
	/**
	 * Component retrieval using component's itemId.
	 * 
	 * @param linkHeaderValues
	 * 				value of the link header
	 * @param acceptHeaderValue
	 * 				value of the accept header
	 * @param itemId
	 * 				itemId of the component
	 * @param configContext
	 * 				ID of the configuration to query in
	 * @param request 
	 * 				An instance of {@link HttpServletRequest} class.
	 * @param response 
	 * 				An instance of {@link HttpServletResponse} class.
	 * 
	 * @return An instance of {@link Response} class.
	 */
	@GET
	@Produces({ "application/rdf+xml",
				"application/xml",
				"application/json" })
	@Path("{itemId}")
	public Response getResource(@PathParam("itemId") final String itemId,
								@HeaderParam("Link") final List<String> linkHeaderValues,
								@HeaderParam("Accept") final String acceptHeaderValue,
			                    @QueryParam("oslc_config.context") final String configContext,
								@Context final HttpServletRequest request,
			                    @Context final HttpServletResponse response)
			                    		throws TeamRepositoryException {
		
		// An HTML Accept header is answered by the redirect before any service lookup, so the HTML
		// path does its own lookup and permission check in redirectToHTML.
		if (OSLCResourceHelper.isHtmlRequest(acceptHeaderValue)) {
			return redirectToHTML(itemId, request);
		}
		
		IOSLCRequestHandlerService oslcRequestHandlerService = 
				(IOSLCRequestHandlerService) request.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		
		IJPIMappingService jpiMappingServiceSvc = 
				(IJPIMappingService) oslcRequestHandlerService.getService(IJPIMappingService.class);
		
		IServerDescriptionService _serverDescSvc =
				(IServerDescriptionService) oslcRequestHandlerService.getService(IServerDescriptionService.class);
				
		IComponent component = getComponentFromItemId(oslcRequestHandlerService, request.getLocale(), itemId);
		
		OSLCResourceHelper.addOSLCoreVersionHeader(request, response);
				
		// A POX request gets a 302 to the integration service URI, and gets 406 when no such URI
		// is built. Neither branch sets an ETag header, because that is only added on the OSLC
		// resource path below.
		if (OSLCResourceHelper.isPoxRequest(linkHeaderValues, acceptHeaderValue)) {
			URI integrationServiceUri =
						new Component().getIntegrationServiceUri(_serverDescSvc.getPublicUriRoot(), 
								 	     ConfigurationItemUtil.getProjectAreaHandle(component).
								 	     getItemId().getUuidValue(), itemId, configContext);
			if (integrationServiceUri != null) {
				OSLCResourceHelper.addPoxProfileLinkHeader(response);
				return Response.status(HttpServletResponse.SC_FOUND).
								location(integrationServiceUri).build();
			}
			else {
				return Response.notAcceptable(null).build();
			}
		}
        
		OSLCResourceHelper.addETagHeader(response, component.getStateId(), jpiMappingServiceSvc);
	
		return Response.ok(OSLCResourceHelper.itemToComponentResource(component, configContext, 
													  				  oslcRequestHandlerService)).build();
	}
	
	/**
	 * Retrieve configurations of a component.
	 * 
	 * @param itemId
	 * 				itemId of the component
	 * @param request 
	 * 				An instance of {@link HttpServletRequest} class.
	 * @param response 
	 * 				An instance of {@link HttpServletResponse} class.
	 * 
	 * @return An instance of {@link Configurations} class.
	 * 
	 */
	@GET
	@Path("{itemId}/configurations")
	@Produces({ "application/rdf+xml",
				"application/xml",
				"application/json" })
	public Configurations getConfigurations(@PathParam("itemId") final String itemId,
											@Context final HttpServletRequest request,
											@Context final HttpServletResponse response)
													 					throws TeamRepositoryException {
		
		IOSLCRequestHandlerService oslcRequestHandlerService = 
				(IOSLCRequestHandlerService) request.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		
		IQualityManagerConfigurationService vvcSvc = 	
				(IQualityManagerConfigurationService) oslcRequestHandlerService.getService(IQualityManagerConfigurationService.class);
		
		// The container's about URI is the request URL as received, so it matches whatever host
		// and path the client used.
		Configurations configuration = new Configurations(URI.create(request.getRequestURL().toString()));
		
		IComponent component = getComponentFromItemId(oslcRequestHandlerService, request.getLocale(), itemId);
		
		IConfiguration[] configurations = 
				vvcSvc.getConfigurationsForComponent(component);
		
		// Both a null array and null entries from the service are skipped, so the container may
		// end up with no members.
		if (configurations != null) {
			for (IConfiguration conf : configurations) {
				if (conf != null)
					configuration.addMember(oslcRequestHandlerService.createItemUri(conf));
			}
		}
		
		OSLCResourceHelper.addOSLCoreVersionHeader(request, response);
		
		return configuration;
	}
	
	@GET
	@Produces("text/html")
	@Path("{itemId}")
	public Response redirectToHTML(@PathParam("itemId") final String itemId, 
								   @Context final HttpServletRequest request)
			                                                     throws TeamRepositoryException {
		
		IOSLCRequestHandlerService oslcRequestHandlerService = 
				(IOSLCRequestHandlerService) request.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		
		IServerDescriptionService _serverDescSvc =
				(IServerDescriptionService) oslcRequestHandlerService.getService(IServerDescriptionService.class);
		
		IComponent component = getComponentFromItemId(oslcRequestHandlerService, request.getLocale(), itemId);

		// The original query string is carried over to the web UI location. The redirect is a 307.
		Location componentLocation = 
				Location.itemLocation(component, _serverDescSvc.getPublicUriRoot(), request.getQueryString(), null);
		
		return Response.temporaryRedirect(componentLocation.toAbsoluteUri()).build();
	}
	
	/**
	 * POST call that creates a new component.
	 * 
	 * @param projectAreaId
	 * 				id of config management enabled processArea
	 * @param component
	 * 				An instance of {@link Component} class.
	 * @param request 
	 * 				An instance of {@link HttpServletRequest} class.
	 * @param response 
	 * 				An instance of {@link HttpServletResponse} class.
	 * 
	 * @return An instance of {@link Response} class.
	 * 
	 */
	@POST
	@Consumes({ "application/rdf+xml",
				"application/xml",
				"application/json" })
	@Produces({ "application/rdf+xml",
				"application/xml",
				"application/json" })
	public Response addResource(@QueryParam("projectAreaId") final String projectAreaId,
							    final Component component,
								@Context final HttpServletRequest request,
			                    @Context final HttpServletResponse response)
			                    		throws TeamRepositoryException {
		// Validations before we can process request
		
		if (! StringUtils.isSet(projectAreaId)) {       //parameter(index 0) missing in the request
			// projectAreaId is required because the component is created inside that project area,
			// which is also where permission is checked.
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		
		if (component == null) {                                  //the service provider cannot, or will not, parse the request entity
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		
		IOSLCRequestHandlerService oslcRequestHandlerService = 
				(IOSLCRequestHandlerService) request.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		
		IQualityManagerConfigurationService vvcSvc = 	
				(IQualityManagerConfigurationService) oslcRequestHandlerService.getService(IQualityManagerConfigurationService.class);
		
		IJPIMappingService jpiMappingServiceSvc = 
				(IJPIMappingService) oslcRequestHandlerService.getService(IJPIMappingService.class);
		
		IProjectArea projectAreaItem = 
				resolveProjectArea(oslcRequestHandlerService, projectAreaId);
		
		checkPermission(oslcRequestHandlerService, request.getLocale(), projectAreaItem);
		
		// Unlike update, the title is passed to createComponent without trimming here.
		IComponent itemComponent = vvcSvc.createComponent(projectAreaItem, component.getTitle(), component.getDescription());
		
		URI location = oslcRequestHandlerService.createItemUri(itemComponent);
		
		OSLCResourceHelper.addOSLCoreVersionHeader(request, response);
		OSLCResourceHelper.addETagHeader(response, itemComponent.getStateId(), jpiMappingServiceSvc);

		// Creation answers 200 with a Location header naming the new component's URI.
		return Response.ok().location(location).build();
	}
	
	/**
	 * Update existing component.
	 * 
	 * @param ifMatchHeader
	 * 				value of the ifMatch header
	 * @param itemId
	 * 				itemId of the component to be updated.
	 * @param cmComponent
	 * 				An instance of {@link Component} class.
	 * @param request 
	 * 				An instance of {@link HttpServletRequest} class.
	 * @param response 
	 * 				An instance of {@link HttpServletResponse} class.
	 * 
	 * @return An instance of {@link Response} class.
	 * 
	 */
	@PUT
	@Consumes({ "application/rdf+xml", 
				"application/xml",
				"application/json" })
	@Produces({ "application/rdf+xml",
				"application/xml",
				"application/json" })
	@Path("{itemId}")
	public Response updateResource(@HeaderParam("If-Match") final String ifMatchHeader,
								   @PathParam("itemId") final String itemId,
								   final Component cmComponent,
								   @Context final HttpServletRequest request,
								   @Context final HttpServletResponse response) 
			                                       throws TeamRepositoryException {
		
		if (cmComponent == null) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}

		IOSLCRequestHandlerService oslcRequestHandlerService = 
				(IOSLCRequestHandlerService) request.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		
		IQualityManagerConfigurationService vvcSvc = 	
				(IQualityManagerConfigurationService) oslcRequestHandlerService.getService(IQualityManagerConfigurationService.class);
		
		IJPIMappingService jpiMappingServiceSvc = 
				(IJPIMappingService) oslcRequestHandlerService.getService(IJPIMappingService.class);
		
		IComponent itemComponent = getComponentFromItemId(oslcRequestHandlerService, request.getLocale(), itemId);
		URI sourceComponentURI = 
				oslcRequestHandlerService.createItemUri(itemComponent);
		
		URI targetComponentURI = cmComponent.getAbout();
		
		// check on equality of itemId and cmComponent's about attribute, if not equal, handle accordingly
		if (targetComponentURI != null && targetComponentURI.equals(sourceComponentURI)) {
			// an If-Match header, when given, must match the current state
			if (StringUtils.isSet(ifMatchHeader)) {
				String componentStateETag = URLRewriterUtils.getCompoundETag(jpiMappingServiceSvc, 
																			 itemComponent.getStateId().getUuidValue());
				if (!componentStateETag.equals(ifMatchHeader)) {
					return Response.status(HttpServletResponse.SC_PRECONDITION_FAILED).build();
				}
			}
			// Changes go to a working copy, and updateComponent returns the saved item. Its new
			// state id, not the old one, goes into the ETag header.
			IComponent itemComponentWcopy = (IComponent) itemComponent.getWorkingCopy();
			// The title is passed through trimToMediumString before it becomes the name. The
			// description is set as given.
			itemComponentWcopy.setName(Util.trimToMediumString(cmComponent.getTitle()));
			itemComponentWcopy.setDescription(cmComponent.getDescription());			
			
			IComponent updateywodateyComponent =
					vvcSvc.updateComponent(itemComponentWcopy);
			
			OSLCResourceHelper.addOSLCoreVersionHeader(request, response);
			OSLCResourceHelper.addETagHeader(response, updateywodateyComponent.getStateId(), jpiMappingServiceSvc);
			
			return Response.ok().location(sourceComponentURI).build();
		}
		else {
			return Response.status(HttpServletResponse.SC_CONFLICT).build();
		}
	}
	
	/**
	 * Delete call that archive an existing component.
	 * 
	 * @param itemId
	 * 				itemId of the component to be archived.
	 * @param request 
	 * 				An instance of {@link HttpServletRequest} class.
	 * @param response 
	 * 				An instance of {@link HttpServletResponse} class.
	 * 
	 * @return An instance of {@link Response} class.
	 * 
	 */
	@DELETE
	@Path("{itemId}")
	public Response deleteResource(@PathParam("itemId") final String itemId,
								   @Context final HttpServletRequest request,
									@Context final HttpServletResponse response) 
											                 throws TeamRepositoryException{
		
		IOSLCRequestHandlerService oslcRequestHandlerService = 
				(IOSLCRequestHandlerService) request.getAttribute(IOSLCRequestHandlerService.SERVICE_RESOLVER_REQ_ATTR);
		
		IQualityManagerConfigurationService vvcSvc = 	
				(IQualityManagerConfigurationService) oslcRequestHandlerService.getService(IQualityManagerConfigurationService.class);
		
		IComponent itemComponent = getComponentFromItemId(oslcRequestHandlerService, request.getLocale(), itemId);
		
		OSLCResourceHelper.addOSLCoreVersionHeader(request, response);
		
		//make the default stream the active configuration when none is set
		IConfiguration activeConfiguration =
				vvcSvc.getActiveConfiguration();
		
		// An active configuration must be set before archiving. When none is set, the default
		// stream of the component's project area is made active.
		if (activeConfiguration == null) {
			activeConfiguration =
					vvcSvc.getDefaultStream(ConfigurationItemUtil.getProjectAreaHandle(itemComponent), null);
			vvcSvc.setActiveConfiguration(activeConfiguration);
		}
			
		// When archiving fails, the response is a plain 400 with no body.
		if (vvcSvc.archiveComponent(itemComponent)) {
			return Response.ok().build();
		}
		else {
			return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
		}
	}
	
	// helper method - calls checkPermission method
	protected void checkPermissionHelper (final IOSLCRequestHandlerService oslcRequestHandlerService,
			final Locale clientLocale,
			final IComponent component) throws TeamRepositoryException {
		
		// The component's own project area id is used, so access follows where the component
		// lives, not any project named in the request.
		checkPermissionHelper(oslcRequestHandlerService, clientLocale, component.getProjectAreaId().getUuidValue());
	}
	
	// helper method - finds ProjectArea object with given UUID loads and calls checkPermission
	protected void checkPermissionHelper (final IOSLCRequestHandlerService oslcRequestHandlerService,
			final Locale clientLocale,
			final String projectAreaUUID) throws TeamRepositoryException {
		
		IProjectArea projectAreaItem = resolveProjectArea(oslcRequestHandlerService, projectAreaUUID);
		
		checkPermission(oslcRequestHandlerService, clientLocale, projectAreaItem);
	}
	
	protected IProjectArea resolveProjectArea (final IOSLCRequestHandlerService oslcRequestHandlerService,
			final String projectAreaUUID) throws TeamRepositoryException {
		
		//finding right ProjectArea from the given projectAreaId
		IRepositoryItemService repositoryItemSvc = 
				(IRepositoryItemService) oslcRequestHandlerService.getService(IRepositoryItemService.class);
		
		try {
			ProjectAreaRepository project_area_repo = ProjectAreaRepository.make(repositoryItemSvc);
			IProjectAreaHandle prjHandle = ProjectAreas.makeHandle(projectAreaUUID);
			// The empty array is passed as the set of properties to read.
			return project_area_repo.read(prjHandle, new String[0]);
		}
		catch(IllegalArgumentException e){
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		catch(ItemNotFoundException i){
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
	}
	
	// helper method
	protected void checkPermission (final IOSLCRequestHandlerService requestHandlerSvc,
			final Locale clientLocale,
			final IProjectArea projArea) {
		
		// The order of the checks decides the status. Config management not being enabled (412) is
		// reported before an archived project area (404), and both come before the permission
		// check (403).
		if (! requestHandlerSvc.isCmEnabled(projArea)) {
			
			final Response.StatusType postConditionFailed = Response.Status.PRECONDITION_FAILED;
			
			OslcUtils.logMessage(postConditionFailed.getStatusCode(), 
					null,
					"CALM_OSLC_CM_NOT_ENABLED_INFO",
					projArea.getName());
			
			throw new WebApplicationException(Response.Status.PRECONDITION_FAILED);
		}
		if (projArea.isArchived()) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		
		try {
			requestHandlerSvc.checkProjAreaPermissions(projArea.getItemId());
		}
		catch (TeamRepositoryException permissionExp) {
			// The repository exception is kept as the cause of the 403 so the permission failure
			// is not lost.
			throw new WebApplicationException(permissionExp, Response.Status.FORBIDDEN);
		}
	}
	
	// Resolves a path itemId to a live component the caller may use. A malformed UUID gives 400,
	// an unknown or archived item gives 404, and a project area without config management gives
	// 412. A permission failure gives 403, and every handler that takes an itemId relies on this
	// mapping.
	protected IComponent getComponentFromItemId(final IOSLCRequestHandlerService oslcRequestHandlerService,
												final Locale clientLocale,
												final String componentItemId)
												                throws TeamRepositoryException {
		
		//finding right component from the given Component itemId
		IRepositoryItemService _itemSvc = 
				(IRepositoryItemService) oslcRequestHandlerService.getService(IRepositoryItemService.class);
		
		try {
			UUID itemId = UUID.valueOf(componentItemId);
			IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(itemId, null);

			// The full state is checked first so a handle that already carries it is used without
			// a fetch; only when it is null does the repository get queried.
			IComponent component = (IComponent) componentHandle.getFullState();
			if (component == null) {
					component = (IComponent) _itemSvc.fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
			}
			
			// The archive check runs before the permission check, so an archived component is
			// reported as not found whatever the caller's rights are.
			if (component.isArchived())
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			
			//checking component project Admin permission(it must have config mgmt enabled on it)
			checkPermissionHelper(oslcRequestHandlerService, clientLocale, component);
			
			return component;
			
		}
		catch(IllegalArgumentException e){
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		catch(ItemNotFoundException i){
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		
	}
}
