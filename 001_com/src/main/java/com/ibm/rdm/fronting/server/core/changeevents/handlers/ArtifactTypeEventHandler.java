/*
 * Reacts to type-deletion events by removing references to the deleted type from stored link
 * preferences and from module preference lists. For a deleted artifact type it deletes the link
 * preferences resource bound to that type, if one exists, and clears the link preferences query
 * cache for the configuration. It then retrieves each artifact type whose preferred module content
 * lists the deleted type and writes it back without it. For a deleted link type it fetches every
 * link preferences resource that mentions it in one bulk call, strips the link type from each, and
 * saves them all in a second bulk call. Each event builds its own functional-user context, whose
 * storage params seed every request made for that event.
 */
package com.ibm.rdm.fronting.server.core.changeevents.handlers;

import com.google.common.base.Throwables;
import com.google.common.collect.Multimap;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.linkPreferences.LinkPreferences;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.types.PreferredArtifactTypes;
import com.ibm.rdm.fronting.server.common.types.PreferredModuleContent;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.ServiceParams;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEvent;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventListener;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventType;
import com.ibm.rdm.fronting.server.core.changeevents.types.TypeDeleted;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.linkPreferences.ILinkPreferencesService;
import com.ibm.rdm.fronting.server.core.linkPreferences.LinkPreferencesParams;
import com.ibm.rdm.fronting.server.core.linkPreferences.internal.LinkPreferencesQueryCache;
import com.ibm.rdm.fronting.server.core.linkPreferences.internal.LinkPreferencesQueryUtil;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.services.types.ITypeService;
import com.ibm.rdm.fronting.server.services.types.PreferredModuleContentUtil;
import com.ibm.rdm.fronting.server.services.types.TypeParams;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArtifactTypeEventHandler extends RRSEventListener {

	private static Log logger = LogFactory.getLog(ArtifactTypeEventHandler.class);
	/**
	 * Walks every event under every key but acts only on DeleteTypeEvent, and the cast assumes any
	 * event reporting that type is a TypeDeleted. Its RDF type chooses the branch: artifact
	 * (object) type or link type. Events of any other RDF type are ignored.
	 */
	@Override
	public void handleEvents(Multimap<RRSEventType, RRSEvent> events) {

		for (RRSEvent e : events.values()) {
			if (e.getEventType() == RRSEventType.DeleteTypeEvent){
				TypeDeleted event = (TypeDeleted) e;
				if (event.getRDFType().equals(RRMType.ObjectType.getURI())) {
					// Unlike the link-type branch below, this context also carries the event's
					// component.
					InternalHttpExecutionContext fakeContext = FakeContext.fakeFunctionalUserContext(e.getProjectURL(), event.getComponent(), e.getConfiguration());
					StorageParams params = fakeContext.getStorageParams();
					String artifactType = event.getCurrentURL();
					String uri = LinkPreferencesQueryUtil.getInstance().getLinkPreferencesResource(params, artifactType);
					// A null or empty URI means no link preferences resource is bound to the type,
					// so the delete and cache invalidation are skipped but module preferences are
					// still cleaned up.
					if (null != uri && !uri.equals("")) {
						ILinkPreferencesService storage = (ILinkPreferencesService) Activator.getInstance().getService(ILinkPreferencesService.class);
						LinkPreferencesParams linkPreferencesParams = fakeContext.getStorageParams().as(LinkPreferencesParams.class).setURI(uri);
						storage.deleteLinkPreferences((LinkPreferencesParams)linkPreferencesParams.setProjectContext(event.getProjectURL()));
						// Runs after the delete so that later link preferences queries in this
						// configuration are not answered from cached results that still include
						// the removed resource.
						LinkPreferencesQueryCache.invalidateCacheForConfiguration(linkPreferencesParams.getConfigurationUri());
					}
					// now clean up references in preferred artifact type lists on the module preferences
					removeFromModulePreferences(event.getProjectURL(), event.getCurrentURL(), fakeContext);
					// Skips the link-type check, since an event whose RDF type is the object type
					// cannot also match the link type.
					continue;
				}
				if (event.getRDFType().equals(RRMType.LinkType.getURI())) {
					InternalHttpExecutionContext fakeContext = FakeContext.fakeFunctionalUserContext(e.getProjectURL(), e.getConfiguration());
					StorageParams params = fakeContext.getStorageParams();
					String linkType = event.getCurrentURL();
					List<String> linkPreferencesUrls = LinkPreferencesQueryUtil.getInstance().getAllLinkPreferencesWithLinkType(params, linkType);
					List<IServiceRequest> actions = new ArrayList<IServiceRequest>();
					for (String lpUrl : linkPreferencesUrls) {
						LinkPreferencesParams lpParams = fakeContext.getStorageParams().init(new LinkPreferencesParams());
						lpParams.setURI(lpUrl);
						lpParams.setProjectContext(event.getProjectURL());
						IServiceRequest action = ILinkPreferencesService.RETRIEVE.create(lpParams);
						actions.add(action);
					}
					// All retrieves go in one bulk call. Each exchange pairs its response with the
					// originating request, which is how the loop below recovers the URI that each
					// model belongs to.
					Collection<IServiceExchange> responses = CoreServices.bulk(fakeContext.getParams().as(CoreParams.class), actions);
					List<IServiceRequest> updateActions = new ArrayList<IServiceRequest>();
					for (IServiceExchange response : responses) {
						IServiceResponse res = response.getResponse();
						ServiceParams input = response.getRequest().getParameters();
						String conceptUri = input.as(LinkPreferencesParams.class).getURI();
						// Drops any query string, e.g. "…/lp1?x=1" becomes "…/lp1", so the model
						// lookup and the update use the bare resource URI.
						conceptUri = conceptUri.split("\\?")[0];
						Model linkPreferenceModel = (Model) res.getAdapter(Model.class);
						LinkPreferences lp = LinkPreferences.fromModel(linkPreferenceModel, conceptUri);
						// The deleted link type may appear in the object list, the subject list or
						// both, so each list is checked separately.
						if (lp.getCanBeObjectOfLinkTypes().contains(event.getCurrentURL())) {
							lp.getCanBeObjectOfLinkTypes().remove(event.getCurrentURL());
						}
						if (lp.getCanBeSubjectOfLinkTypes().contains(event.getCurrentURL())) {
							lp.getCanBeSubjectOfLinkTypes().remove(event.getCurrentURL());
						}
						String projectctx = res.getProjectContext();
						String jfsUrl = Config.getInstance().getJFSServerURL();
						// A project context that does not already start with the JFS server URL
						// gets that URL prefixed, e.g. "/proj/a" becomes the server URL followed
						// by "/proj/a". A context that already starts with it is left unchanged.
						if (!projectctx.startsWith(jfsUrl)) {
							projectctx = jfsUrl + projectctx;
						} 
						LinkPreferencesParams params2 = fakeContext.getStorageParams().as(LinkPreferencesParams.class);
						params2.setURI(conceptUri);
						params2.setLinkPreferences(lp);
						params2.internalSetParameter("createNewVersion", new Boolean(true));
						params2.setComponent(res.getComponentUrl());
						params2.setContentType(HttpContentTypes.RdfXml.getMimeType());
						params2.setProjectContext(projectctx);
						updateActions.add(ILinkPreferencesService.UPDATE.create(params2));
					}
					// The updates are sent only after all retrieves have returned, and their
					// results are not inspected.
					CoreServices.bulk(fakeContext.getParams().as(CoreParams.class), updateActions);
				}
			}
		}
	}

	/**
	 * Finds the artifact types in the project whose preferred module content references the
	 * deleted type and rewrites them one at a time. Failures are handled inside
	 * updateArtifactType, so one bad type does not stop the rest.
	 */
	private void removeFromModulePreferences(String projectUrl, String artifactTypeUrl, InternalHttpExecutionContext context) {
		List<String> referencingArtifactTypes = PreferredModuleContentUtil.findArtifactTypesReferencingModulePreferenceArtifactType(
				projectUrl, artifactTypeUrl, context);
		
		for ( String referencingArtifactType : referencingArtifactTypes){
			updateArtifactType(context, referencingArtifactType, artifactTypeUrl);
		}
	}

	/**
	 * Performs a retrieve, modify and update cycle on one artifact type. The etag from the
	 * retrieve is sent as the If-Match value on the update, so the write is conditional on the
	 * version that was read. The inner catches rethrow through Throwables.propagate. The outer
	 * catches then silently skip GoneException and log any other failure without rethrowing it.
	 */
	private void updateArtifactType(InternalHttpExecutionContext context, String artifactTypeToUpdate, String artifactTypeToRemove) {
		IServiceResponse response = null;
		
		try {
			try {
				response = retrieveType(context, artifactTypeToUpdate);
			} catch (Exception e) {
				Throwables.propagate(e);
			}
			Model model = (Model) response.getAdapter(Model.class);
			String etag = response.getEtag();
			String project = response.getProjectContext();
			ObjectType objectType = ObjectType.deserialize(model.getResource(artifactTypeToUpdate));
			PreferredModuleContent preferredModuleContent = objectType.getPreferredModuleContent();
			// A type with no preferred module content or no preferred artifact type list is still
			// written back, just without any change to its list.
			if( preferredModuleContent != null){
				PreferredArtifactTypes preferredArtifactTypes = preferredModuleContent.getPreferredArtifactTypes();
				if( preferredArtifactTypes != null){
					preferredArtifactTypes.getArtifactTypes().remove(artifactTypeToRemove);
				}
			}
			
			try {
				updateType(context, artifactTypeToUpdate, project, objectType.getModel(), etag);
			} catch (Exception e) {
				Throwables.propagate(e);
			}
			
		} catch ( GoneException e){
			// the type may just have been deleted, in which case we continue for loop
		} catch (Exception e) {
			logger.error(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).ArtifactTypeEventHandler_1 + ": " + e.getMessage(), e);
		} 
	}

	/**
	 * Builds type params from the context's REST params and marks the user as preauthorized, so
	 * the functional-user context can read the type.
	 */
	private IServiceResponse retrieveType(InternalHttpExecutionContext context, String url) throws Exception {
		TypeParams params = context.getRestParams().init(new TypeParams());
		params.setConceptUri(url);
		params.setPreauthorizedUser();
		ITypeService service = (ITypeService) Activator.getInstance().getService(ITypeService.class);
		return service.retrieveType(params);
	}

	/**
	 * The etag becomes the If-Match precondition, and the RDF/XML body is the resource at the
	 * given URL, taken from the supplied model.
	 */
	private IServiceResponse updateType(InternalHttpExecutionContext context, String url, 
			String projectContext, Model model, String etag)throws Exception {
		TypeParams params = context.getRestParams().init(new TypeParams());
		params.setIfMatches(etag);
		params.setPreauthorizedUser();
		params.setContentType(HttpContentTypes.RdfXml.getMimeType());
		params.setType(model.getResource(url));
		params.setConceptUri(url);
		ITypeService service = (ITypeService) Activator.getInstance().getService(ITypeService.class);
		return service.updateType(params);
	}
}
