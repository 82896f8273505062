/*
 * Handles each storage exchange made while a project template is applied, in two independent
 * passes. The first pass watches CREATE requests to the links storage area. It reads the new
 * link's subject, object and predicate from the response model and posts a LinkCreated event,
 * either at once or from a change-set post-commit listener. The second pass uses the request's
 * oldLocation parameter to retire entries from the caller's map of pending resources and to record
 * each new UID in the task. It also collects the URLs of artifact bindings whose module is known
 * to the task. Failures in the first pass are only logged, while failures in the second are logged
 * and added to the shared failure counter.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.ServiceExchangeHandler;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinkCreated;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.DefaultChangeSetListener;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.storage.internal.StorageRequest;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.util.PubUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * Exchange handler for one template application; the map and counter come from the constructor and
 * are shared with its creator, who can read the leftover entries and the failure total afterwards.
 */
class ApplyProjectTemplateTask$2 extends ServiceExchangeHandler { final ApplyProjectTemplateTask task;
	
	/**
	 * Resources still waiting to be mapped, keyed by their old location
	 */
	private final Map resourcesToBeUpdated;
	
	/**
	 * Number of failed stub updates
	 */
	private final AtomicInteger failureCount;
	
	ApplyProjectTemplateTask$2(ApplyProjectTemplateTask task, final Map resourcesToBeUpdated,
			final AtomicInteger failureCount) {
		this.resourcesToBeUpdated = resourcesToBeUpdated;
		this.failureCount = failureCount;
		this.task = task;
	}

    /**
     * Handle hook for when {@link Resource}s and their links are
     * created in this task, to raise {@link LinkCreated} events, and to
     * map the template's stubs to the newly created resources.
     * 
     * @param xchg {@inheritDoc}
     */
    @Override
    public void handleExchange(final IServiceExchange xchg) {
        // The link pass has its own try, so a failure here is logged without stopping the stub
        // pass below or touching the failure counter.
        try {
            final IServiceRequest req = xchg.getRequest();
            final IServiceResponse resp = xchg.getResponse();
            String requestStorageArea = null;
            // When the internal uri parameter is absent, requestStorageArea stays null and the
            // whole link pass is skipped.
            final Object uri = req.getParameters().internalGetParameter(
                    "uri");
            if (uri != null) {
                requestStorageArea = uri.toString();
            }
            // If CREATE and to the links area
            if (req.getRequestType().equals(StorageRequest.CREATE)
                    && requestStorageArea != null
                    && requestStorageArea.endsWith(RRCConstants.Service.Links
                            .getStorageName())) {
                final String sLinkUri = resp.getServerPathURI();
                final Model model = (Model) resp.getAdapter(Model.class);
                final Resource res = model.getResource(sLinkUri);
                // Jena's getRequiredProperty throws when the property is absent, so a link missing
                // any of the three ends in the catch below rather than in the null branch.
                final Statement subjectStatement = res
                        .getRequiredProperty(RDF.subject);
                final Statement objectStatement = res
                        .getRequiredProperty(RDF.object);
                final Statement typeStatement = res
                        .getRequiredProperty(RDF.predicate);
                // Subject, object and type must all be present
                final String sSubjectUri = subjectStatement == null ? null
                        : subjectStatement.getResource().getURI();
                final String sObjectUri = objectStatement == null ? null
                        : objectStatement.getResource().getURI();
                final String sTypeUri = typeStatement == null ? null
                        : typeStatement.getResource().getURI();
                if (sSubjectUri != null && sObjectUri != null
                        && sTypeUri != null) {
                    // Craft event message and send it
                    //

                    final String sProjectUri = task.getContext().getProjectContext();
                    final String sConfigurationUri = task.getContext().getConfiguration();
                    // The timestamp is taken now, so an event deferred to post-commit still
                    // carries the time this exchange was handled.
                    final String timeStamp = PubUtils.getInstance()
                            .getCurrentTimestamp();
                    ChangeSet changeSet = null;
                    // Only CoreParams parameters can supply a change set; any other parameter type
                    // falls through to an immediate event.
                    if (req.getParameters() instanceof CoreParams) {
                        changeSet = ((CoreParams) req.getParameters())
                                .getChangeSet();
                    }

                    // Without a change set raise the event right away,
                    // otherwise after the change set is committed
                    if (changeSet == null) {
                        raiseLinkCreatedRequest(sLinkUri, sSubjectUri,
                                sObjectUri, sTypeUri, sProjectUri, timeStamp,
                                sConfigurationUri);
                    } else {
                        // The listener captures the final locals computed above; nothing is
                        // re-read from the request or response at commit time.
                        changeSet.addListener(new DefaultChangeSetListener() {
                            @Override
                            public void postCommit(StorageParams params,
                                    IServiceResponse response) {
                                raiseLinkCreatedRequest(sLinkUri, sSubjectUri,
                                        sObjectUri, sTypeUri, sProjectUri,
                                        timeStamp, sConfigurationUri);
                            }
                        });
                    }

                } else {
                    ApplyProjectTemplateTask.logger.error("Cannot retrieve link data from a CREATE response; URI: <"
                            + sLinkUri
                            + ">");
                }
            }
        } catch (final Exception ex) {
            ApplyProjectTemplateTask.logger.error("Cannot handle a template creation exchange", ex);
        }
		
		// Declared outside the try so the catch can put them in its log message; either shows as
		// null if the failure came before it was set.
		String oldLocation = null;
		String uidString = null;
		
		try {
			// Map the template's stubs to the newly created resources
			//

			final IServiceResponse resp = xchg.getResponse();

			// Exchanges without oldLocation skip the whole stub pass; a value that is not a String
			// throws here and counts as a failure.
			oldLocation = (String) xchg.getRequest().getParameters()
					.internalGetParameter("oldLocation");
			if (oldLocation != null) {
				final boolean isStorageCreate = xchg.getRequest()
						.getRequestType().equals(StorageRequest.CREATE);
				// Binding detection runs only for a CREATE whose oldLocation is still pending, so
				// a second exchange for a location already removed below is not inspected.
				if (isStorageCreate && resourcesToBeUpdated.containsKey(oldLocation)) {
					final String requestStorageArea = xchg.getRequest()
							.getParameters()
							.internalGetParameter("uri")
							.toString();
					if (requestStorageArea != null
							&& requestStorageArea.endsWith(RRCConstants.Service.Resources
									.getStorageName())) {
						/*
						 * This is a CREATE for a resource in the "resources"
						 * area. Check whether the created resource is a binding
						 * of an artifact.
						 */
						final Model bindingModel = (Model) resp.getAdapter(Model.class);
						final ResIterator boundArtifacts = bindingModel.listResourcesWithProperty(RRMModules.boundArtifact);
						final ResIterator bindingKind = bindingModel.listResourcesWithProperty(RRMModules.nodeType);
						// boundArtifacts is only tested for being non-empty; the kind check looks
						// only at the first resource carrying a nodeType.
						if (boundArtifacts.hasNext() && bindingKind.hasNext()) {
							final Resource bindingRes = (Resource) bindingKind.next();
							final Statement kind = bindingRes.getProperty(RRMModules.nodeType);
							if (kind != null && RRMType.Artifact.getURI().equals(kind.getResource().getURI())) {
								final String bindingURL = resp.getServerPathURI();
								if (bindingURL != null) {
									final Binding binding = Binding.fromModel(bindingModel, bindingURL);

									/*
									 * Remember the binding if its module was created from
									 * the template.
									 */
									String oldModuleURL = task.modulesNewToOldUrls.get(binding.getModule());
									// Maps the binding's module URL back through
									// modulesNewToOldUrls; with no entry, the binding is not
									// recorded.
									if (oldModuleURL != null) {
										Module module = task.modulesByManifestUrl.get(oldModuleURL);
										if (module != null) {
											// The binding URL is kept only when the old module URL
											// also resolves to a module in modulesByManifestUrl.
											task.bindingList.add(bindingURL);
										}
									}
								}
							}
						}
					}
				}
				// Removal happens for every exchange carrying oldLocation, whether or not it was a
				// CREATE and whether or not a binding was found; an exception earlier in this
				// block leaves the entry in place.
				resourcesToBeUpdated.remove(oldLocation);
				final UIDService.UID id = (UIDService.UID) xchg.getRequest()
						.getParameters().internalGetParameter("uid");
				if (id != null) {
					uidString = id.toString(); 
					// Keyed by old location, so a repeated location overwrites the earlier UID;
					// the UID is recorded even when the binding checks did not match.
					task.manifestToNewIdMap.put(oldLocation, id);
				}
			}
		} catch (final Exception ex) {
			LogFactory
					.getLog(getClass())
					.error(NLS
							.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).ProjectTemplatePostRequest_Update_Stubs_Failed,
									oldLocation + "," + uidString), ex); //$NON-NLS-1$
			// Only the stub pass increments the shared counter, and the increment is atomic.
			failureCount.incrementAndGet();
		}		
	}

    /**
     * Posts a {@link LinkCreated} event for the given link, using the
     * project and configuration of the task's context.
     */
    final void raiseLinkCreatedRequest(final String sLinkUri,
            final String sSubjectUri, final String sObjectUri,
            final String sTypeUri, final String sProjectUri,
            final String currentTimestamp, final String sConfigurationUri) {
        // The event takes project and configuration from task.context rather than from the
        // sProjectUri and sConfigurationUri arguments, and passes the link URI both first and
        // last.
        final LinkCreated linkCreatedEvent = new LinkCreated(sLinkUri,
                sSubjectUri, sObjectUri, sTypeUri,
                task.context.getProjectContext(), currentTimestamp,
                task.context.getConfiguration(), sLinkUri);
        // The dispatcher is looked up through the Activator on every call, including calls from
        // post-commit listeners.
        final RRSEventDispatcher rrsEventDispatcher = (RRSEventDispatcher) Activator
                .getInstance().getService(RRSEventDispatcher.class);
        rrsEventDispatcher.postEvent(linkCreatedEvent);
    }
}
