/*
 * Copies the outgoing links of artifacts during a duplicate or refactor repurpose operation.
 * identifyLinks queries the source configuration for links leaving the keys of a source-to-copy
 * URI map, and drops or reports links that cannot be carried over. It rewrites the rest onto the
 * copy URIs with the matching link type of the target project. Along the way it fills
 * targetSourceTypeMapOSLC with OSLC links whose inverse belongs on the remote end. createLinks is
 * called afterwards with the returned list: it removes links that break link constraints, creates
 * the rest in bulk in the target context, and then creates the collected OSLC back links. Every
 * dropped link is recorded as a warning on the operation report.
 */
package com.ibm.rdm.fronting.server.services.links.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLinks;
import com.ibm.rdm.fronting.server.common.link.LinkInfo;
import com.ibm.rdm.fronting.server.common.link.LinkReport;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.IViewExecutionService;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.links.internal.LinkServiceUtil;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.linkConstraints.internal.LinkConstraintsUtil;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.repurpose.IRepurposeOperationContext;
import com.ibm.rdm.fronting.server.services.repurpose.IRepurposeOperationProblem.ERROR_CAUSE;
import com.ibm.rdm.fronting.server.services.repurpose.Messages;
import com.ibm.rdm.fronting.server.services.repurpose.RepurposeOperationProblem;
import com.ibm.rdm.fronting.server.services.repurpose.RepurposeParams;
import com.ibm.rdm.fronting.server.services.repurpose.RepurposeProblemParam;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Utility class containing the behavior of the duplicate/refactor operations for
 * the links of copied artifacts.
 *
 */

public class LinksDuplicator {
	
	/**
	 * Context of the project and configuration the artifacts are copied from; links are read here
	 * and its type system resolves the original link types.
	 */
	CoreParams cpSource;
	/**
	 * Context of the project and configuration that receives the copies; new links, their link
	 * types and the project-association checks all use it.
	 */
	CoreParams cpTarget;
	RepurposeParams requestParams;
	IRepurposeOperationContext repContext;
	/**
	 * When true, link targets are kept as they are and each new link carries the URI of the
	 * existing link; when false, targets that were also copied are redirected to their copies.
	 */
	boolean isRefactorOperation;
	/**
	 * Keyed by the remote target URI of an OSLC link; each entry pairs the URI of the copied
	 * source artifact with the sameAs URI of the link type, so createLinks can create the inverse
	 * link on the target.
	 */
	Map<String, List<Entry<String, String>>> targetSourceTypeMapOSLC;
	
	public LinksDuplicator(CoreParams cpSource, CoreParams cpTarget, RepurposeParams requestParams, IRepurposeOperationContext repContext, boolean isRefactorOperation) {
		
		this.cpSource = cpSource;
		this.cpTarget = cpTarget;
		this.requestParams = requestParams;
		this.repContext = repContext;
		this.isRefactorOperation = isRefactorOperation;
		
		// Stays null until identifyLinks gets query results, which makes createLinks skip back
		// links when identifyLinks never ran or its query returned nothing.
		targetSourceTypeMapOSLC = null;
	}
	
	/**
	 * Collects the outgoing links of the given artifacts that should be recreated
	 * for their copies, reporting the links that cannot be carried over.
	 * 
	 */
	public List<LinkInfo> identifyLinks(Map<String, String> linksMap){
		
		// The builder adds the subject and object element fields after the view is built; the
		// element id and label bindings read per row below come from these fields.
		CurrentLinksViewBuilder viewBuilder = new CurrentLinksViewBuilder();

		View viewToGetLinks = viewBuilder.buildLinksView();
		viewBuilder.addSubjectAndObjectFieldsToView();
		
		// The view is limited to links leaving the source artifacts, the map keys, so incoming
		// links are never copied.
		if(linksMap.keySet() != null){
			GridViewState state = (GridViewState) viewToGetLinks.getViewState();
			state.setSelectedObjects(linksMap.keySet().toArray(new String[0]));
			state.setSelectedDirection("out");
		}
		
		List<LinkInfo> linksToCreate = new ArrayList<LinkInfo>();

		// The query runs in a context faked from the source parameters, so the links are read from
		// the source configuration.
		FakeContext fake = FakeContext.fakeContext(cpSource);
		ViewQueryResults listResults = ((IViewExecutionService) Activator.getInstance().getService(IViewExecutionService.class))
				.createGridViewExecutor(fake, (GridView) viewToGetLinks).executeGridViewRequest(viewToGetLinks);
		
		// With no results the method returns an empty list and the OSLC map stays null.
		if(listResults != null) {
			IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance()
					.getService(IProjectTypeSystemProvider.class);
			IProjectTypeSystem typeSystemS = typeSystemProvider.getProjectTypesystem(
					cpSource.getProjectContext(), cpSource.getConfigurationUri());
			IProjectTypeSystem typeSystemT = typeSystemProvider.getProjectTypesystem(
					cpTarget.getProjectContext(), cpTarget.getConfigurationUri());
			
			// A new map on each call discards back links gathered by an earlier call.
			targetSourceTypeMapOSLC = new HashMap<String, List<Entry<String, String>>>();
			
			// Both values depend only on the target project and the server, so they are read once
			// rather than per row.
			boolean isCMEnabled = ProjectAreaService.isCMEnabled(cpTarget.getProjectContext());
			String currentRDMUrl = Config.getInstance().getRDMFrontSideURL();
			
			for (Iterator<ViewQuerySolution> it = listResults.iterator(); it.hasNext();) {

				ViewQuerySolution result = it.next();

				// R2 binds the link's subject and R1 its object; the L1 link URI is kept only for
				// refactor so the existing link can be identified.
				String sourceUri = ((Binding)result.get("R2")).getUri();
				String targetUri = ((Binding)result.get("R1")).getUri();
				String linkTypeUri = ((Binding)result.get("linkType")).getUri();
				String linkUri = isRefactorOperation ? ((Binding)result.get("L1")).getUri() : null;
				
				// Element ids and labels are optional on a link; a missing binding leaves the
				// value null and it is copied as null.
				Binding subjectElementIdBinding = (Binding)result.get("L1" + ".<" + RRMLinks.subjectElementId + ">");
				String subjectElementId = (subjectElementIdBinding == null) ? null : subjectElementIdBinding.getLiteral().getContent();
				
				Binding subjectElementLabelBinding = (Binding)result.get("L1" + ".<" + RRMLinks.subjectElementLabel + ">");
				String subjectElementLabel = (subjectElementLabelBinding == null) ? null : subjectElementLabelBinding.getLiteral().getContent();
				
				Binding objectElementIdBinding = (Binding)result.get("L1" + ".<" + RRMLinks.objectElementId + ">");
				String objectElementId = (objectElementIdBinding == null) ? null : objectElementIdBinding.getLiteral().getContent();
				
				Binding objectElementLabelBinding = (Binding)result.get("L1" + ".<" + RRMLinks.objectElementLabel + ">");
				String objectElementLabel = (objectElementLabelBinding == null) ? null : objectElementLabelBinding.getLiteral().getContent();
				
				// The artifact components are used only at the end, to decide whether a link to an
				// uncopied target is kept.
				Binding sourceArtifactComponentBinding = (Binding)result
						.get("R2" + ".<" + OslcConfig.component.getURI() + ">");
				String sourceArtifactComponent = (sourceArtifactComponentBinding == null) ? null : sourceArtifactComponentBinding.getUri();
				
				Binding targetArtifactComponentBinding = (Binding)result.get("R1_component");
				String targetArtifactComponent = (targetArtifactComponentBinding == null) ? null : targetArtifactComponentBinding.getUri();
				
				// A row without subject, object or link type cannot be rebuilt, so it is reported
				// and skipped.
				if (sourceUri == null || targetUri == null || linkTypeUri == null) {
					RepurposeOperationProblem problem = createMissingInfoWarning(sourceUri, targetUri, linkTypeUri, typeSystemS);
					repContext.getReport().addWarning(problem);
					continue;
				}
				
				String newLinkTypeUri = linkTypeUri;
				boolean sameComponent = false;

				// Only two non-null, equal components count as the same; then the link type URI is
				// reused unchanged and every type-mapping and association check is skipped.
				if (cpSource.getComponent() != null && cpTarget.getComponent() != null
						&& cpSource.getComponent().equals(cpTarget.getComponent())){
					sameComponent = true;
				}
					
				if(!sameComponent){
					// The sameAs URI is the identity shared by link types across projects; it
					// decides the branch below and finds the equivalent type in the target.
					LinkType linkType = typeSystemS.getLinkType(linkTypeUri);
					String sourceLinkTypeSameAs = linkType.getSameAs();
					if (sourceLinkTypeSameAs == null) {
						RepurposeOperationProblem problem = new RepurposeOperationProblem(
								ERROR_CAUSE.MISSING_SAMEAS_URI, 
								RRSNLS.getNLS(Messages.class).LINK_TYPE_WITHOUT_SAMEAS, 
								new RepurposeProblemParam[] {RepurposeProblemParam.stringParam(linkType.getTitle())});
						repContext.getReport().addWarning(problem);
						continue;
					} else if (OSLCLinkType.References.getWellKnownURI().equals(sourceLinkTypeSameAs)) {
						// A references link to a local resource must be visible and must not
						// point into the target project itself.
						if (targetUri!=null && targetUri.startsWith(currentRDMUrl)) {
							// The target is described in the request's global configuration, or
							// else the source's, or else a placeholder, with the project context
							// cleared so the lookup is not tied to one project. NotFoundException
							// leaves the context null, which is reported as not visible.
							String targetResourceContext = null;
							try {
								QueryParams qp = (QueryParams)cpTarget.copy(new QueryParams());
								if (requestParams.getGlobalConfigurationUri()!= null){
									qp.setGlobalConfigurationUri(requestParams.getGlobalConfigurationUri());
									// The local configuration is cleared so the global
									// configuration alone decides which version of the target is
									// described.
									qp.setConfigurationUri(null);
								} else if (cpSource.getGlobalConfigurationUri() != null) {
									qp.setGlobalConfigurationUri(cpSource.getGlobalConfigurationUri());
									qp.setConfigurationUri(null);
								} else {
									//None of the copied sources has a GC uri - default to a mock one
									qp.setGlobalConfigurationUri("http://DEFAULT.GC");
								}
								qp.setProjectContext(null);
								targetResourceContext = QueryServiceUtil.describe(targetUri, qp).getFirstResultValue("resourceContext");
							} catch (NotFoundException ex) {
							}
							if (targetResourceContext== null) {
								RepurposeOperationProblem problem = new RepurposeOperationProblem(
										ERROR_CAUSE.INVALID_REFERENCES_LINK, 
										RRSNLS.getNLS(Messages.class).RESOURCE_NOT_VISIBLE_REFERENCES_LINK, 
										new RepurposeProblemParam[] {RepurposeProblemParam.artifactUriParam(sourceUri)});
								repContext.getReport().addWarning(problem);
								continue;
							} else {
								// A component project URI is turned into its project area so it
								// can be compared with the target project context.
								if (ComponentProjectUris.isComponentProjectUri(targetResourceContext)) {
									targetResourceContext = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(targetResourceContext);
								}
								// A references link pointing back into the target project itself
								// is rejected.
								if (cpTarget.getProjectContext().equals(targetResourceContext)) {
									RepurposeOperationProblem problem = new RepurposeOperationProblem(
											ERROR_CAUSE.INVALID_REFERENCES_LINK, 
											RRSNLS.getNLS(Messages.class).INVALID_REFERENCES_LINK, 
											new RepurposeProblemParam[] {RepurposeProblemParam.artifactUriParam(sourceUri)});
									repContext.getReport().addWarning(problem);
									continue;
								}
							}
						}
						
						// the target must belong to an associated project
						if(!DiscoveredLinksUtil.isUriForAnAssociatedProject(sourceLinkTypeSameAs, cpTarget.getProjectContext(), targetUri)){
							RepurposeOperationProblem problem = new RepurposeOperationProblem(
									ERROR_CAUSE.MISSING_PROJECT_ASSOCIATION, 
									RRSNLS.getNLS(Messages.class).MISSING_PROJECT_ASSOCIATION, 
									new RepurposeProblemParam[] {
											RepurposeProblemParam.artifactUriParam(sourceUri), 
											RepurposeProblemParam.artifactUriParam(targetUri)});
							repContext.getReport().addWarning(problem);
							continue;
						}
						
					} else {
						// Design management and restricted OSLC link types may only be copied to a
						// project associated with the target's project.
						if (DiscoveredLinksUtil.OSLCLinkTypesForDesignManagement.contains(sourceLinkTypeSameAs)
								|| DiscoveredLinksUtil.restrictedOSLCLinkTypes.contains(sourceLinkTypeSameAs)){
							if(!DiscoveredLinksUtil.isUriForAnAssociatedProject(sourceLinkTypeSameAs, cpTarget.getProjectContext(), targetUri)){
								RepurposeOperationProblem problem = new RepurposeOperationProblem(
										ERROR_CAUSE.MISSING_PROJECT_ASSOCIATION, 
										RRSNLS.getNLS(Messages.class).MISSING_PROJECT_ASSOCIATION, 
										new RepurposeProblemParam[] {
												RepurposeProblemParam.artifactUriParam(sourceUri), 
												RepurposeProblemParam.artifactUriParam(targetUri)});
								repContext.getReport().addWarning(problem);
								continue;
							}else {
								// The pair of copy URI and sameAs type is recorded for the back
								// link on the target, whether or not the link itself is created
								// here.
								String newSourceUri = linksMap.get(sourceUri);
								
								if(!targetSourceTypeMapOSLC.containsKey(targetUri)){
									targetSourceTypeMapOSLC.put(targetUri, new ArrayList<Entry<String, String>>());
								}
								targetSourceTypeMapOSLC.get(targetUri).add(
										new AbstractMap.SimpleEntry<String,String>(newSourceUri, sourceLinkTypeSameAs));
								
								//the inverse link is created later on the target; the link itself is only created here when CM is disabled and it is not a design management link
								if(isCMEnabled || DiscoveredLinksUtil.OSLCLinkTypesForDesignManagement.contains(sourceLinkTypeSameAs)){
									continue;
								}
							}
						} else if(OSLCLinkType.isOSLCLinkType(sourceLinkTypeSameAs)) {
							// other OSLC link types are not copied
							continue;
						}
					}
					
					//find the matching link type in the target project
					newLinkTypeUri = typeSystemT.findGenericTypeDefinitionBySameAs(sourceLinkTypeSameAs, null);
					if (newLinkTypeUri == null) {
						RepurposeOperationProblem problem = new RepurposeOperationProblem(
								ERROR_CAUSE.MISSING_LINK_TYPE, 
								RRSNLS.getNLS(Messages.class).MISSING_TARGET_LINK_TYPE, 
								new RepurposeProblemParam[] {
										RepurposeProblemParam.typeUriParam(sourceLinkTypeSameAs)});
						repContext.getReport().addWarning(problem);
						continue;
					}
				}
				
				// The subject is always redirected to its copy through the map.
				String newSourceUri = linksMap.get(sourceUri);
				String newTargetUri = targetUri;
				
				// For a duplicate, a target that was also copied is redirected to its copy. An
				// uncopied target, or one mapped to itself, is kept only in the three cases below;
				// otherwise the link is skipped without a warning. Example: copying from component
				// C1 to C2, A in C1 links to B in C1 and B was not copied; both artifact
				// components are C1, so the link is dropped, while a B in C3 would be kept.
				if(!isRefactorOperation) {
					newTargetUri = linksMap.get(targetUri);
					if (newTargetUri == null || newTargetUri.equals(targetUri)){
						if(newTargetUri == null && sameComponent){
							newTargetUri = targetUri;
						} else if(newTargetUri == null && sourceArtifactComponent != null && targetArtifactComponent != null && !sourceArtifactComponent.equals(targetArtifactComponent)){
							newTargetUri = targetUri;
						} else if (newTargetUri == null && targetArtifactComponent == null) {
							newTargetUri = targetUri;
						} else {
							continue;
						}
					}
				}
				
				// Only the refactor form carries the existing link URI; both forms place the link
				// in the target configuration and project.
				LinkInfo link = isRefactorOperation ? new LinkInfo(newSourceUri, newLinkTypeUri, newTargetUri, cpTarget.getConfigurationUri(), cpTarget.getProjectContext(), linkUri) : new LinkInfo(newSourceUri, newLinkTypeUri, newTargetUri, cpTarget.getConfigurationUri(), cpTarget.getProjectContext());
				link.setSubjectElementId(subjectElementId);
				link.setSubjectElementLabel(subjectElementLabel);
				link.setObjectElementId(objectElementId);
				link.setObjectElementLabel(objectElementLabel);
				
				linksToCreate.add(link);
			}
		}	
		
		return linksToCreate;
	}
	
	/**
	 * Each link's subject, predicate and object are checked against link constraints using copies
	 * of the source and target parameters. Failing links are reported and removed from the
	 * caller's list, which is changed in place. The remaining links are created in one bulk call,
	 * and each error it reports becomes a warning. If no constraint utility is available, no link
	 * is filtered. Back links are created last, even when no local link remains.
	 */
	public void createLinks(List<LinkInfo> linksToCreate){
		// filter the links before linking
		if(linksToCreate.size() > 0){
			
			List<LinkInfo> restrictedLinks = new ArrayList<LinkInfo>();
			
			for(LinkInfo li : linksToCreate){
				LinkConstraintsUtil linkConstraintsUtil = LinkConstraintsUtil.getInstance();
				if(linkConstraintsUtil != null){
					String subjectResourceURI = li.getSubject();
					String predicateURI = li.getPredicate();
					String objectResourceURI = li.getObject();
					// The parameters are copied so the constraint check cannot change the contexts
					// kept on this object.
					boolean linkAllowed = linkConstraintsUtil.getDoesInstanceSatisfyLinkConstraints(subjectResourceURI, predicateURI, objectResourceURI, (RestParams)cpSource.copy(new RestParams()), (RestParams)cpTarget.copy(new RestParams()));
					if(!linkAllowed){
						restrictedLinks.add(li);
						RepurposeOperationProblem problem = new RepurposeOperationProblem(
								ERROR_CAUSE.MISSING_LINK_TYPE, 
								RRSNLS.getNLS(Messages.class).RESTRICTED_LINK, 
								new RepurposeProblemParam[] {
										RepurposeProblemParam.artifactUriParam(li.getSubject()),
										RepurposeProblemParam.artifactUriParam(li.getObject()),
										RepurposeProblemParam.typeUriParam(li.getPredicate())});
						repContext.getReport().addWarning(problem);
					}
				}
			}
			
			// Removal happens after the loop, since removing inside the for-each would break the
			// iteration.
			linksToCreate.removeAll(restrictedLinks);
		
			if(linksToCreate.size() > 0){
				
				RestParams restp = (RestParams)cpTarget.copy(new RestParams());
				// The request's global configuration is used only when the target context has none
				// of its own.
				if(requestParams.getGlobalConfigurationUri() != null && cpTarget.getGlobalConfigurationUri() == null){
					restp.setGlobalConfigurationUri(requestParams.getGlobalConfigurationUri());
				}
				
				// Constraints were already checked above, so bulk creation is told to skip
				// validating them again.
				restp.setSkipLinkConstrantValidation(true);
				
				LinkReport linkreport = new LinkReport();
				
				LinkServiceUtil.createRMLinkinBulk(linksToCreate, restp, linkreport);
				
				for(String error : linkreport.getErrors()){
					RepurposeOperationProblem problem = new RepurposeOperationProblem(
							ERROR_CAUSE.MISSING_LINK_TYPE, error, new RepurposeProblemParam[] {});
					repContext.getReport().addWarning(problem);
				}
			}
		}
		
		// If there are any OSLC links create the backlinks on their sources
		if(targetSourceTypeMapOSLC != null && targetSourceTypeMapOSLC.size() > 0){
			// Back links are created in a context built from the request parameters, not from the
			// source or target contexts.
			RestParams restP = (RestParams)requestParams.copy(new RestParams());
			FakeContext fakeForOSLC = FakeContext.fakeContext(restP);
			OSLCUtil.createBackLinks(targetSourceTypeMapOSLC, fakeForOSLC, true);
		}
	}	
	
	/**
	 * Picks the warning message by which of the subject, object and link type are null. When the
	 * type is known, its title from the source type system names it in the message. It returns
	 * null when all three are present; identifyLinks calls it only after finding at least one of
	 * them null.
	 */
	private RepurposeOperationProblem createMissingInfoWarning(
			String sourceUri, 
			String targetUri,
			String typeUri,
			IProjectTypeSystem typeSystemS) {
		
		if(typeUri == null) {
			if (sourceUri == null && targetUri == null)
				return new RepurposeOperationProblem(
						ERROR_CAUSE.MISSING_LINK_INFORMATION, 
						RRSNLS.getNLS(Messages.class).MISSING_ALL_LINK_INFORMATION, 
						new RepurposeProblemParam[] {});
			if (sourceUri != null && targetUri == null)
				return new RepurposeOperationProblem(
						ERROR_CAUSE.MISSING_LINK_INFORMATION, 
						RRSNLS.getNLS(Messages.class).MISSING_LINK_TYPE_AND_TARGET, 
						new RepurposeProblemParam[] {RepurposeProblemParam.artifactUriParam(sourceUri)});  
			if (sourceUri == null && targetUri != null)
				return new RepurposeOperationProblem(
						ERROR_CAUSE.MISSING_LINK_INFORMATION, 
						RRSNLS.getNLS(Messages.class).MISSING_LINK_TYPE_AND_SOURCE, 
						new RepurposeProblemParam[] {RepurposeProblemParam.artifactUriParam(targetUri)});
			//if sourceUri != null && targetUri != null 
				return new RepurposeOperationProblem(
						ERROR_CAUSE.MISSING_LINK_INFORMATION, 
						RRSNLS.getNLS(Messages.class).MISSING_LINK_TYPE, 
						new RepurposeProblemParam[] {
								RepurposeProblemParam.artifactUriParam(sourceUri), 
								RepurposeProblemParam.artifactUriParam(targetUri)});
		} else {
			// The link type is looked up only to put its title into the message.
			LinkType linkType = typeSystemS.getLinkType(typeUri);
			if (sourceUri == null && targetUri == null)
				return new RepurposeOperationProblem(
						ERROR_CAUSE.MISSING_LINK_INFORMATION, 
						RRSNLS.getNLS(Messages.class).MISSING_LINK_SOURCE_AND_TARGET, 
						new RepurposeProblemParam[] {RepurposeProblemParam.stringParam(linkType.getTitle())});
			if (sourceUri != null && targetUri == null)
				return new RepurposeOperationProblem(
						ERROR_CAUSE.MISSING_LINK_INFORMATION, 
						RRSNLS.getNLS(Messages.class).MISSING_LINK_TARGET, 
						new RepurposeProblemParam[] {
								RepurposeProblemParam.stringParam(linkType.getTitle()),
								RepurposeProblemParam.artifactUriParam(sourceUri)});
			if (sourceUri == null && targetUri != null)
				return new RepurposeOperationProblem(
						ERROR_CAUSE.MISSING_LINK_INFORMATION, 
						RRSNLS.getNLS(Messages.class).MISSING_LINK_SOURCE, 
						new RepurposeProblemParam[] {
								RepurposeProblemParam.stringParam(linkType.getTitle()),
								RepurposeProblemParam.artifactUriParam(targetUri)});
		}
		// Reached only when the type and both URIs are non-null.
		return null;
	}
}
