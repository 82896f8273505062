/*
 * Handles a request to record one link change in the link index cache, after checking that the
 * caller may create links of the given type between the two ends. executeServiceRequest calls
 * checkPermissions first, which throws to refuse the request. Only when the project, type URL and
 * global configuration are all present, and the type resolves to one in the project's opt-in list
 * from DerivedLinksRestService, does it build a single LinkUpdateEvent and hand it to
 * ILinkIndexService. Every path that does not throw answers 201 Created, whether or not an event
 * was cached.
 */
package com.ibm.rdm.fronting.server.rrs.links.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.links.nls.LinkServiceMessages;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.derivedlinks.internal.DerivedLinksRestService;
import com.ibm.rdm.fronting.server.services.process.permissions.IPermissionsHandler;
import com.ibm.rdm.fronting.server.services.process.permissions.LinkCreatePermissionsHandler;
import com.ibm.rdm.fronting.server.services.process.permissions.PermissionsUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.links.common.service.ILinkIndexService.LinkUpdateEvent;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class UpdateLDXCacheRequest extends OrdinaryServiceRequest<RestParams> {

	private static final long serialVersionUID = 1L;
	/**
	 * The two link ends and the link type URL are fixed in the constructor and read by both
	 * executeServiceRequest and checkPermissions.
	 */
	private String sourceUrl;
	private String targetUrl;
	private String typeUrl;
	private LinkUpdateEvent.EventType eventType;

	
	
	public UpdateLDXCacheRequest(RestParams params, String sourceUrl, String targetUrl,  String typeUrl, LinkUpdateEvent.EventType eventType) {
		super(params);
		this.sourceUrl = sourceUrl;
		this.targetUrl = targetUrl;
		this.typeUrl = typeUrl;
		this.eventType = eventType;
	}
	
	@Override
	protected IServiceResponse executeServiceRequest() {
		// Runs before any lookup, so a refused request throws without touching the cache.
		checkPermissions();
		RMRestResponse serviceResponse = new RMRestResponse();
		
		String projectUrl = params.getProjectContext();
		// Without a project, type URL or global configuration nothing can be cached, yet the
		// response is still 201 Created, the same as on success.
		if (projectUrl == null || typeUrl == null || params.getGlobalConfigurationUri() == null) {
			serviceResponse.setStatusCode(HttpServletResponse.SC_CREATED);
			return serviceResponse;
		}
		
		IProjectTypeSystem typeSystem = ((IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class)).getProjectTypesystem(projectUrl, params.getConfigurationUri());
		if(typeSystem != null) {
			
			// Well-known link types take precedence; only unknown URLs are looked up in the
			// project's type system.
			OSLCLinkType oslcLinkType = OSLCLinkType.findWellKnownType(typeUrl);
			if (oslcLinkType == null)
				oslcLinkType = typeSystem.getOSLCLinkType(typeUrl);
			if (oslcLinkType != null) {
				List<String> associatedLinkTypes = DerivedLinksRestService.getUnsupportedLinkTypesIfOpt_In(params.getProjectContext());
				// Link types outside the opt-in list fall through to the final 201 response with
				// no event cached.
				if (associatedLinkTypes.contains(oslcLinkType.getWellKnownURI())) {
					ILinkIndexService linkIndexService = (ILinkIndexService) Activator.getInstance().getService(ILinkIndexService.class);
					LinkUpdateEvent[] events = new LinkUpdateEvent[1];
					events[0] = new LinkUpdateEvent();
					events[0].eventType = eventType;
					events[0].gcURL =  params.getGlobalConfigurationUri();
					// Converted with sourceUrl and the request params, the same inputs
					// checkPermissions uses for its link type.
					events[0].linkType = DerivedLinksRestService.getCALMLinkTypefromRMLinkType(oslcLinkType.getWellKnownURI(), sourceUrl,
							params);
					// The event records targetUrl as its source and sourceUrl as its target.
					events[0].sourceURL = targetUrl;
					events[0].targetURL = sourceUrl;
					linkIndexService.cacheLinkUpdateEvents(events);
					serviceResponse.setStatusCode(HttpServletResponse.SC_CREATED);
					return serviceResponse;
				}
			}
		}
		serviceResponse.setStatusCode(HttpServletResponse.SC_CREATED);
		return serviceResponse;
	}

	protected void checkPermissions() {
		String project = params.getProjectContext();
		// Starts true, so when the request has no project context, or no type system is found, the
		// cross-project check at the end is skipped.
		boolean isSystemLink = true;
		OSLCLinkType oslcLinkType = null;
		
		if (project != null) {
			
			IProjectTypeSystem typeSystem = ((IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class)).getProjectTypesystem(project, params.getConfigurationUri());
			oslcLinkType = OSLCLinkType.findWellKnownType(typeUrl);
			if (oslcLinkType == null && typeSystem != null)
				oslcLinkType = typeSystem.getOSLCLinkType(typeUrl);
			/*
			 * Links of a type the project type system does not know are
			 * not system links; for those the cross-project check below applies.
			 */
			if (typeSystem != null) {
				isSystemLink = typeSystem.getWellKnownLinkType(typeUrl) != null || typeSystem.getOSLCLinkType(typeUrl) != null;
			}
	
		}
		String objUri = targetUrl;
		// Uses oslcLinkType only when it was resolved; otherwise the requested type URL is used as it is.
		String linkTypeUri = DerivedLinksRestService.getCALMLinkTypefromRMLinkType(oslcLinkType != null ? oslcLinkType.getWellKnownURI() : typeUrl, sourceUrl,
				params);
		String subUri = sourceUrl;
		
		PermissionsUtil.ProcessAreaDetails objProcessAreaDetails = null;
		// Only ends whose URI begins with the front-side URL, a slash and the Resources service
		// name get process area details; for any other end the details stay null and no permission
		// handler runs for it.
		if(objUri.startsWith(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName())) {
			ArtifactParams artParams = (ArtifactParams)params.copy(new ArtifactParams());
			artParams.setURI(objUri);
			artParams.setConceptUri(objUri);
			objProcessAreaDetails =  PermissionsUtil.getProcessAreaDetailsForArtifact(artParams);
		}		
		

		PermissionsUtil.ProcessAreaDetails subProcessAreaDetails = null;

		if(subUri.startsWith(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName())) {
			ArtifactParams artParams = (ArtifactParams)params.copy(new ArtifactParams());
			artParams.setURI(subUri);
			artParams.setConceptUri(subUri);
			subProcessAreaDetails =  PermissionsUtil.getProcessAreaDetailsForArtifact(artParams);
		}	

		
		if(objProcessAreaDetails != null ) {
			IPermissionsHandler handler = new LinkCreatePermissionsHandler(Activator.getInstance(), params.getProjectContext(), params.getConfigurationUri(), 
					objProcessAreaDetails.getProcessArea(), linkTypeUri);
			handler.handlePermissions();
		}
	
		if(subProcessAreaDetails != null) {
			// When both ends resolve to equal process area details, the handler already run for
			// the object end is not repeated.
			if(!subProcessAreaDetails.equals(objProcessAreaDetails)) {
				IPermissionsHandler handler = new LinkCreatePermissionsHandler(Activator.getInstance(), params.getProjectContext(), params.getConfigurationUri(), 
						subProcessAreaDetails.getProcessArea(), linkTypeUri);
				handler.handlePermissions();
			}
		}
				
		if (isSystemLink) {
			return;
		}
		// Both ends need process area details with non-null resource contexts; differing contexts
		// throw a forbidden exception, while any missing value lets the link through.
		if (objProcessAreaDetails != null && subProcessAreaDetails != null) {
			String objProject = objProcessAreaDetails.getResourceContext();
			String subProject = subProcessAreaDetails.getResourceContext();
			if (objProject != null && subProject != null
					&& !objProject.equals(subProject)) {
				throw RRSException.newMethodForbiddenException(RRSNLS.getNLS(LinkServiceMessages.class).Error_Invalid_CrossProjectLink_Request);
			}
		}
	}

}
