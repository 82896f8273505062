/*
 * Checks, before a link is created, whether the caller may create a link of the requested type
 * from sourceUrl to targetUrl, and whether a matching derived link already runs the other way.
 * executeServiceRequest calls checkPermissions first. That method resolves the link type and maps
 * it to a link type URI. It then asks LinkCreatePermissionsHandler about the process areas of the
 * target and source artifacts, and refuses links of non-system types that cross projects. Next,
 * for link types that are not well known, the request scans the source's derived links when the
 * project has opted-in unsupported types. It returns a bare 200 response unless one of these steps
 * throws.
 */
package com.ibm.rdm.fronting.server.rrs.links.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.links.nls.LinkServiceMessages;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.derivedlinks.internal.DerivedLinksRestService;
import com.ibm.rdm.fronting.server.services.links.ILinkQueryUtil;
import com.ibm.rdm.fronting.server.services.process.permissions.IPermissionsHandler;
import com.ibm.rdm.fronting.server.services.process.permissions.LinkCreatePermissionsHandler;
import com.ibm.rdm.fronting.server.services.process.permissions.PermissionsUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.List;

public class CheckLDXHasLinksISR extends OrdinaryServiceRequest<RestParams> {

  private static final long serialVersionUID = 1L;
  /**
   * Set only by the constructor and read by both methods; sourceUrl and targetUrl must be non-null
   * because checkPermissions calls startsWith on them.
   */
  private String sourceUrl = null;
  private String targetUrl = null;
  private String typeUrl = null;

  public CheckLDXHasLinksISR(RestParams params_, String sourceUrl_, String targetUrl_, String typeUrl_) {
    super(params_);
    this.sourceUrl = sourceUrl_;
    this.targetUrl = targetUrl_;
    this.typeUrl = typeUrl_;
  }

  protected IServiceResponse executeServiceRequest() {
    // Runs before any lookup, so a permission or cross-project failure ends the request before the
    // derived-link scan.
    checkPermissions();
    RMRestResponse rtn = new RMRestResponse();
    String projectUrl = this.params.getProjectContext();
    IProjectTypeSystem projectTypeSystem = (IProjectTypeSystem)Activator.getInstance().
        getService(IProjectTypeSystemProvider.class).getProjectTypesystem(projectUrl, this.params.getConfigurationUri());
    // Without a type system for the project and configuration, the duplicate scan is skipped and
    // the request still returns 200.
    if (projectTypeSystem != null) {
      OSLCLinkType type = OSLCLinkType.findWellKnownType(typeUrl);
      // Only types that are not well known go on to the derived-link comparison.
      if (type == null) {
        type = projectTypeSystem.getOSLCLinkType(typeUrl);
        // The scan needs both a project context and a global configuration URI; without either, no
        // duplicate can be reported.
        if (this.params.getProjectContext() != null && this.params.getGlobalConfigurationUri() != null) {
          // does the project have any derived links that map to the same link type?
          List<String> unsupportedLinkTypes = DerivedLinksRestService.getUnsupportedLinkTypesIfOpt_In(this.params.getProjectContext());
          // A null or empty list means the project has no opted-in unsupported types, so there is
          // nothing to compare against.
          if (unsupportedLinkTypes != null && unsupportedLinkTypes.size() > 0) {
          	
						ILinkQueryUtil linkQueryUtil = (ILinkQueryUtil) ServiceManager.getService(this, ILinkQueryUtil.class);
						List<ClientLink> derivedLinks =  linkQueryUtil.getDerivedLinks(this.sourceUrl, this.params, false, unsupportedLinkTypes);
						if (derivedLinks != null && derivedLinks.size() > 0) {
							for (ClientLink dl : derivedLinks) {
								if (dl.getLinkTypeUrl().equals(this.typeUrl)) {
									// Matches a derived link of the same type that runs in the
									// reverse direction; for source A and target B, a derived link
									// B to A is reported as a duplicate. Each derived link must
									// have at least one source URL and one target URL, because
									// only the first of each is read.
									if (dl.getSourceURLs().get(0).equals(this.targetUrl) && dl.getTargetURLs().get(0).equals(this.sourceUrl))
										throw RRSException.newForbiddenException(RRSNLS.getNLS(LinkServiceMessages.class).Error_Link_Duplicate);
								}
							}
						}       	
          } 
        }
      }
    }
    // Success carries no body; callers only look at the status.
    rtn.setStatusCode(200);
    return rtn;
  }

  
  protected void checkPermissions() {
  	
  	String project = this.params.getProjectContext();
  	
  	// Stays true unless a project context and type system exist and the type is neither a
  	// well-known nor an OSLC type of that project, so requests with no project context never reach
  	// the cross-project check.
  	boolean isSystemLink = true;
  	OSLCLinkType type = null;
  	
  	if (project != null) {
      IProjectTypeSystem projectTypeSystem = (IProjectTypeSystem)Activator.getInstance().
          getService(IProjectTypeSystemProvider.class).getProjectTypesystem(project, this.params.getConfigurationUri());
      type = OSLCLinkType.findWellKnownType(typeUrl);
      if (type == null && projectTypeSystem != null) {
        type = projectTypeSystem.getOSLCLinkType(typeUrl);
      }
  		if (projectTypeSystem != null && (projectTypeSystem.getWellKnownLinkType(typeUrl) == null) && (projectTypeSystem.getOSLCLinkType(typeUrl) == null))
  				{
  			isSystemLink = false;
  		}
  	}
		// The target plays the role of the link's object and the source its subject.
		String objUri = targetUrl;
		// type stays null when there is no project context or the type is unknown, and then the
		// requested type URL is used as it is.
		String linkTypeUri = DerivedLinksRestService.getCALMLinkTypefromRMLinkType(type != null ? type.getWellKnownURI() : typeUrl, this.sourceUrl, this.params);
		String subUri = this.sourceUrl;

		PermissionsUtil.ProcessAreaDetails objProcessAreaDetails = null;
		// Only URIs under the front-side resources service root get process area details; any
		// other URI leaves its details null and skips both the permission handler and the
		// cross-project check.
		if (objUri.startsWith(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName())) {
			ArtifactParams allParams = (ArtifactParams) params.copy(new ArtifactParams());
			allParams.setURI(objUri);
			allParams.setConceptUri(objUri);
      objProcessAreaDetails = PermissionsUtil.getProcessAreaDetailsForArtifact(allParams);
    }
		PermissionsUtil.ProcessAreaDetails subProcessAreaDetails = null;
		if (subUri.startsWith(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName())) {
			ArtifactParams allParams = (ArtifactParams) params.copy(new ArtifactParams());
			allParams.setURI(subUri);
			allParams.setConceptUri(subUri);
			subProcessAreaDetails = PermissionsUtil.getProcessAreaDetailsForArtifact(allParams);
		}
		// Link creation permission is checked in the process area of the target artifact.
		if (objProcessAreaDetails != null) {
			IPermissionsHandler handler = new LinkCreatePermissionsHandler(Activator.getInstance(), this.params.getProjectContext(), this.params.getConfigurationUri(), objProcessAreaDetails.getProcessArea(), linkTypeUri);
			handler.handlePermissions();
		}
		// The source's process area is checked only when its details are not equal to the
		// target's, so one area is not checked twice.
		if (subProcessAreaDetails != null && !subProcessAreaDetails.equals(objProcessAreaDetails)) {
			IPermissionsHandler handler = new LinkCreatePermissionsHandler(Activator.getInstance(), this.params.getProjectContext(), this.params.getConfigurationUri(), subProcessAreaDetails.getProcessArea(), linkTypeUri);
			handler.handlePermissions();
		}
		// For a non-system link type, both ends resolved to resource contexts that differ are
		// rejected as a cross-project link.
		if (!isSystemLink && objProcessAreaDetails != null && subProcessAreaDetails != null) {
			String objProject = objProcessAreaDetails.getResourceContext();
			String subProject = subProcessAreaDetails.getResourceContext();
			if (objProject != null && subProject != null && ! objProject.equals(subProject))
				throw RRSException.newMethodForbiddenException(RRSNLS.getNLS(LinkServiceMessages.class).Error_Invalid_CrossProjectLink_Request);
		}
	
  }

}
