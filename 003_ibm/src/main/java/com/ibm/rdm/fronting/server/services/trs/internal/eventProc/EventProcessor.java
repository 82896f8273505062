package com.ibm.rdm.fronting.server.services.trs.internal.eventProc;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEvent;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventType;
import com.ibm.rdm.fronting.server.core.changeevents.RRSResourceEvent;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinkCreated;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinkEvent;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinkUpdated;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinksFromDeletedReqDeleted;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.DependentUpdated;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ModuleDeleted;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqCreated;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqDeleted;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqUpdated;
import com.ibm.rdm.fronting.server.core.changeevents.types.TypeCreated;
import com.ibm.rdm.fronting.server.core.changeevents.types.TypeDeleted;
import com.ibm.rdm.fronting.server.core.changeevents.types.TypeEvent;
import com.ibm.rdm.fronting.server.core.changeevents.types.TypeUpdated;
import com.ibm.rdm.fronting.server.core.changeevents.views.ViewCreatedEvent;
import com.ibm.rdm.fronting.server.core.changeevents.views.ViewDeletedEvent;
import com.ibm.rdm.fronting.server.core.changeevents.views.ViewEvent;
import com.ibm.rdm.fronting.server.core.changeevents.views.ViewUpdatedEvent;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingCreatedEvent;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingDeletedEvent;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingUpdatedEvent;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleResourceUris;
import com.ibm.rdm.fronting.server.rrs.modules.structure.internal.StructureCreatedEvent;
import com.ibm.rdm.fronting.server.rrs.modules.structure.internal.StructureDeletedEvent;
import com.ibm.rdm.fronting.server.rrs.modules.structure.internal.StructureEvent;
import com.ibm.rdm.fronting.server.rrs.modules.structure.internal.StructureUpdatedEvent;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.trs.internal.ChangeLogEvent;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedShapeHelper;
import com.ibm.rdm.fronting.server.services.vvc.ComponentCreated;
import com.ibm.rdm.fronting.server.services.vvc.ComponentEvent;
import com.ibm.rdm.fronting.server.services.vvc.ComponentUpdated;
import com.ibm.rdm.fronting.server.services.vvc.ConfigurationCreated;
import com.ibm.rdm.fronting.server.services.vvc.ConfigurationUpdated;
import com.ibm.rdm.fronting.server.services.vvc.ProjectCmEnabled;
import com.ibm.rdm.fronting.server.util.CharUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Logic for processing RRS events.
 * Purpose is to collect and post-process RRS events so they can be used to build RM content for TRS.
 */
public final class EventProcessor extends EventProcessAssistant {
	
	private static final long		INDEX_WAIT_TIMEOUT		= 2 * 60 * 1000;	// 2 Mins, in milliseconds
	private static final PerfLog.Logger logger				= PerfLog.getLogger(EventProcessor.class);
	/**
	 * Absent marks that the previous core version check does not apply, as opposed to true or
	 * false.
	 */
	private static final Optional<Boolean> NA				= Optional.absent();								// "N/A" = "not applicable"
	
	private final TrsChangeLogUpdates trsChangeLogUpdates = new TrsChangeLogUpdates();		// Updates or "deltas" collected for Change Log (and Versioned Roots)
	private final EventProcessResults results			  = new EventProcessResults();		// Results for events processed

	private static IIndexingHelper indexingHelper = null;
	
	
	public EventProcessor() {
		// The helper is held in a static field, so each new instance replaces the one shared by
		// every instance.
		EventProcessor.indexingHelper = (IIndexingHelper) Activator.getInstance().getService(IIndexingHelper.class);
	}
	
	/**
	 * Post-process the collected events. Apply updates to the trs resources (changelog, selections, ...).
	 */
	public void postProcess() {
		// Collected TRS 2.0 config-selection updates are applied only here. Events processed after
		// this call are not part of this batch.
		this.results.applyUpdatesAndSubmit(this.trsChangeLogUpdates);
	}
	
	/**
	 * Core method for processing an RRS event.
	 * @param rrsEvent The event to process
	 */
	public void processEvent(RRSEvent rrsEvent) {
			
		RRSEventType rrsEventType = rrsEvent.getEventType();
		
		// 
		// Ignore certain events up front, rather than delegate to switch statement below
		//
		if (rrsEventType == RRSEventType.CreateCommentEvent ||
			rrsEventType == RRSEventType.UpdateCommentEvent ||
			rrsEventType == RRSEventType.DeleteCommentEvent) {
				return;
		}
		// Artifact deletions produce no events here; deletions are handled through DeleteReqEvent
		// and DeleteLinksFromDeletedReqEvent.
		if (rrsEventType == RRSEventType.DeleteArtifactEvent) {
			return;
		}

		// Wait for indexing to catch up before we process the event.
		EventProcessor.indexingHelper.waitForIndexing(new Timestamp(System.currentTimeMillis()),
				false, EventProcessor.INDEX_WAIT_TIMEOUT);
		
		//
		// View events without a project are abandoned early; they don't play a part in TRS,
		// so we can just ignore them outright.
		//
		if (rrsEvent.getProjectURL() == null && rrsEvent instanceof ViewEvent) {
			if (logger.isDebugEnabled()) {				
				logger.debugf("processEvent %s(config=%s) - early abandon for null-project on ViewEvents",
						rrsEventType.getEventTypeName(), rrsEvent.getConfiguration());
			}
			return;
		}
		
		logger.debugf("Processing event " + rrsEvent.toString());
		
		//
		// Process the various supported RRS events. TRS v1.0 mainly depends on handling of 
		// artifact creation, modification (as well as the subsequent resource deletion).
		// TRS v2.0 also depends on handling of artifact version URIs as well as versioned links
		// which are contained/hosted by artifacts.
		 
		switch (rrsEventType) 
		{
		case CreateReqEvent:
			processEvent_ReqCreated((ReqCreated)rrsEvent);
			break;

		case UpdateReqEvent:
		case DependentUpdateEvent:
			processEvent_ReqUpdated((ReqUpdated)rrsEvent);
			break;

		case DeleteModuleEvent:
			// A deleted module also takes the DeleteReqEvent path below, so it produces the
			// structure changes from this method and the same artifact deletion as any
			// requirement; this relies on ModuleDeleted being a ReqDeleted.
			processEvent_ModuleDeleted((ModuleDeleted)rrsEvent);
			// fall-through
			
		case DeleteReqEvent:
			processEvent_ReqDeleted((ReqDeleted)rrsEvent);
			break;

		case CreateViewEvent:
		case UpdateViewEvent:
		case DeleteViewEvent:
			processEvent_View((ViewEvent)rrsEvent);
			break;

		case CreateLinkEvent:
		case UpdateLinkEvent:
		case DeleteLinkEvent:
			processEvent_Link((LinkEvent)rrsEvent);
			break;

		case DeleteLinksFromDeletedReqEvent:
			processEvent_SubDeletedLink((LinksFromDeletedReqDeleted)rrsEvent);
			break;
			
		case CreateTypeEvent:
		case UpdateTypeEvent:
		case DeleteTypeEvent:
			processEvent_Type((TypeEvent)rrsEvent, false);
			break;

		//
		// Workflow type updates skip the TRS 1.0 handling.
		// 
		case UpdateWorkflowTypeEvent:
			processEvent_Type((TypeEvent)rrsEvent, true);
			break;

		case ProjectCmEnabledEvent:
			processEvent_ProjectCmEnabled((ProjectCmEnabled)rrsEvent);
			break;

		case CreateComponentEvent:
			processEvent_ComponentCreated((ComponentCreated)rrsEvent);
			break;
			
		case UpdateComponentEvent:
			processEvent_ComponentUpdated((ComponentUpdated)rrsEvent);
			break;
			
		case ArchiveComponentEvent:
		case UnarchiveComponentEvent:
			processEvent_ComponentArchivedOrUnarchived((ComponentEvent)rrsEvent);
			break;

		case CreateConfigurationEvent:
			processEvent_ConfigurationCreated((ConfigurationCreated)rrsEvent);
			break;
			
		case UpdateConfigurationEvent:
			processEvent_ConfigurationUpdated((ConfigurationUpdated)rrsEvent);
			break;

		case CreateStructureEvent:
		case UpdateStructureEvent:
		case DeleteStructureEvent:
			processEvent_Structure((StructureEvent)rrsEvent);
			break;
			
		default:
			break;
		}
	}
	
	/*
	 * Private impl..
	 */
	
	private void processEvent_ModuleDeleted(ModuleDeleted event) {
		String url = resolveResourceUri(event.getCurrentURL());
		if (url == null)
			return;

		//
		// TRS 1.0 - Add a deletion event for the module.
		//
		ResourceEventContext eventContext = new ResourceEventContext(event);
		if (eventContext.isDefaultConfiguration()) {
			this.results.addTrs10Event(ChangeLogEvent.EventType.DELETION, url);
		}
		
		//
		// TRS 2.0 - Add events for the corresponding structure (if trs2.0 exposed)
		// and add a change for the configuration.
		//
		if (eventContext.isTrs20Exposed()) {
			String structureConceptUrl = ModuleResourceUris.getStructureConceptFromModuleUrl(url);
			String sPreviousUri = eventContext.getVersionBeforeDeleted(structureConceptUrl);
			// The blank value is only logged, not returned on; the pair is still built and passed
			// on with it.
			if (CharUtil.isNullOrBlank(sPreviousUri)) {
				logger.warn("Structure with blank 'previous version' skipped for module delete event: " + event.toString());
			}
			
			// Add a DELETION change for the structure's previous version (if no longer in use).
			VersionedPair versionedPair = newVersionedPairForModuleStructure(url, sPreviousUri, null);
			generateTrs20Events(eventContext, event, sPreviousUri, versionedPair);
		}
	}

	private void processEvent_ReqCreated(ReqCreated event) {
		String url = resolveResourceUri(event.getCurrentURL());
		if (url == null)
			return;
		
		ResourceEventContext eventContext = new ResourceEventContext(event);
		if (eventContext.isDefaultConfiguration()) {
			this.results.addTrs10Event(ChangeLogEvent.EventType.CREATION, url);
		}
		if (eventContext.isTrs20Exposed()) {
			
			// 1. Add a CREATE event for the concept reference (newly assigned version)
			VersionedPair versionedPair = newVersionedPairFromVersions(null, event.getNewVersionURL());
			if (versionedPair.isEmpty()){
				logger.error("Event without new version, " + event.toString());
			}
			else {
				// Handle cases where this is also a Binding creation
				if (event instanceof BindingCreatedEvent){
					String sConceptUri = ((BindingCreatedEvent)event).getBoundArtifact();
					String sBoundArtifactVersionUri = eventContext.getMappedVersion(sConceptUri);
					if (CharUtil.isNullOrBlank(sBoundArtifactVersionUri)) {
						// When no version is mapped for the bound artifact in this configuration,
						// the concept URI itself is recorded as the bound version.
						sBoundArtifactVersionUri = sConceptUri;
					}
					versionedPair.adjustAsModuleBinding(null, sBoundArtifactVersionUri);
				}
				generateTrs20Events(eventContext, event, null, versionedPair);
			}
		}
	}

	private void processEvent_ReqUpdated(ReqUpdated event) {
		String url = resolveResourceUri(event.getCurrentURL());
		if (url == null)
			return; 

		ResourceEventContext eventContext = new ResourceEventContext(event);
		if (eventContext.isDefaultConfiguration()) {

			List<String> listPropertyChanges = calculateEventProperties(eventContext, event.getPreviousModel(), event.getCurrentModel());
			ChangeLogEvent changeLogEvent = new ChangeLogEvent(ChangeLogEvent.EventType.MODIFICATION, url);
			changeLogEvent.addPropertyChanges(listPropertyChanges);
			
			this.results.addTrs10Event(changeLogEvent);
		}
		if (eventContext.isTrs20Exposed()) {
			String sNewVersionUri = event.getNewVersionURL();
			String sPreviousVersionUri = event.getPreviousURL(); 
			
			if (CharUtil.isNullOrBlank(sPreviousVersionUri)) {
				logger.error("Updated event without previous version, " + event.toString());
			}
			else if (CharUtil.isNullOrBlank(sNewVersionUri)) {
				logger.error("Updated event without new version, " + event.toString());
			}
			else {
				String sCurrentCoreVersionUri = null;
				String sPreviousCoreVersionUri = null;
				
				if (event instanceof BindingUpdatedEvent) {
					sCurrentCoreVersionUri = ((BindingUpdatedEvent)event).getNewBoundVersion();
					sPreviousCoreVersionUri = ((BindingUpdatedEvent)event).getPreviousBoundVersion();
					if (CharUtil.isNullOrBlank(sCurrentCoreVersionUri)) {
						// Falling back to the previous core version keeps the pair balanced when
						// the new core version was not reported, so the warning below fires only
						// when both are blank.
						sCurrentCoreVersionUri = sPreviousCoreVersionUri;	// If none, pair current with previous
					}
					if (CharUtil.isNullOrBlank(sPreviousCoreVersionUri)) {
						logger.warn("Binding event without previous core version, " + event.toString());
					}
					if (CharUtil.isNullOrBlank(sCurrentCoreVersionUri)) {
						logger.warn("Binding event without new core version, " + event.toString());
					}
				}
				else if (event instanceof DependentUpdated) {
					sCurrentCoreVersionUri = ((DependentUpdated)event).getNewDependencyVersion();
					sPreviousCoreVersionUri = ((DependentUpdated)event).getPreviousDependencyVersion();
					if (CharUtil.isNullOrBlank(sCurrentCoreVersionUri)) {
						// Same fallback as for bindings: a missing new dependency version is
						// paired with the previous one.
						sCurrentCoreVersionUri = sPreviousCoreVersionUri;	// If none, pair current with previous
					}
					if (CharUtil.isNullOrBlank(sPreviousCoreVersionUri)) {
						logger.warn("DependentUpdated event without previous core version, " + event.toString());
					}
					if (CharUtil.isNullOrBlank(sCurrentCoreVersionUri)) {
						logger.warn("DependentUpdated event without new core version, " + event.toString());
					}
				}
								
				// 1.  Add a CREATE event for the concept reference (newly assigned version)
				// 2. As an optimization, add a DELETE change for the concept reference (previous version) if it is no longer in-use
				VersionedPair versionedPair =  newVersionedPairFromVersions(sPreviousVersionUri, sNewVersionUri); 
				versionedPair.adjustAsModuleBinding(sPreviousCoreVersionUri, sCurrentCoreVersionUri);
				generateTrs20Events(eventContext, event, sPreviousVersionUri, versionedPair);
			}
		}
	}

	private void processEvent_ReqDeleted(ReqDeleted event) {
		String url = resolveResourceUri(event.getCurrentURL());
		if (url == null)
			return; 

		ResourceEventContext eventContext = new ResourceEventContext(event);
		if (eventContext.isDefaultConfiguration()) {
			this.results.addTrs10Event(ChangeLogEvent.EventType.DELETION, url);
		}
		if (eventContext.isTrs20Exposed()) {
			
			// 1. Add a DELETE event for the last version of the concept reference
			String sPreviousUri = eventContext.getVersionBeforeDeleted(event.getCurrentURL());
			if (CharUtil.isNullOrBlank(sPreviousUri)) {
				logger.error("Artifact delete event with blank 'previous version' skipped: " + event.toString());
			}
			else {
				logger.debugf("Previous version detected for Artifact delete event as <%s>", sPreviousUri);
				
				String sBoundArtifactVersionUri = null;
				if (event instanceof BindingDeletedEvent) {
					// For binding deletions, use the core version from before the deletion.
					String sBoundArtifactUri = ((BindingDeletedEvent)event).getBoundArtifact();
					if (!CharUtil.isNullOrBlank(sBoundArtifactUri)) {
						sBoundArtifactVersionUri = eventContext.getVersionBeforeDeleted(sBoundArtifactUri);
					}
					if (CharUtil.isNullOrBlank(sBoundArtifactVersionUri)) {
						logger.warn("Binding event without core version, " + event.toString());
					}
				}
				else if (event.isConfigurationEvent()) {
					try {
						sBoundArtifactVersionUri = getBoundArtifactFromDeletedVersion(eventContext, sPreviousUri);
					}
					catch(Exception e) {
						logger.errorf(e, "Cannot process a deleted resource model to generate a corresponding TRS event, %s", event);
					}
				}
				VersionedPair versionedPair = newVersionedPairFromVersions(sPreviousUri, null);
				versionedPair.adjustAsModuleBinding(sBoundArtifactVersionUri, null);
				generateTrs20Events(eventContext, event, sPreviousUri, versionedPair);
			}
		}
	}

	private void processEvent_View(ViewEvent event) {
		//
		// TRS 1.0 - For now, we will only deal with Module-based public views.
		//
		View view = event.getView();
		ResourceEventContext eventContext = new ResourceEventContext(event);
		
		if (view.isPublicModuleSpecific() && eventContext.isDefaultConfiguration()) {
			
			// Translate the view URI to its materialized view URI
			String url = OSLC20ContentHandler.convertViewURIToMaterializedViewURI(event.getCurrentURL()).toString();
			ChangeLogEvent changeLogEvent = null;
			
			if (event instanceof ViewCreatedEvent) {
				changeLogEvent = new ChangeLogEvent(ChangeLogEvent.EventType.CREATION, url);
			}
			else if (event instanceof ViewUpdatedEvent) {
				changeLogEvent = new ChangeLogEvent(ChangeLogEvent.EventType.MODIFICATION, url);
			}
			else if (event instanceof ViewDeletedEvent) {
				changeLogEvent = new ChangeLogEvent(ChangeLogEvent.EventType.DELETION, url);
			}
			if (changeLogEvent == null) {
				logger.error("Unknown View event: " + event.toString());
			}
			else {
				this.results.addTrs10Event(changeLogEvent);
			}
		}
		
		//
		// TRS 2.0 - Not applicable
		//
	}
	
	private void processEvent_Structure(StructureEvent event) {
		
		//
		// TRS 1.0 - Not applicable.
		//

		ResourceEventContext eventContext = new ResourceEventContext(event);
		
		//
		// TRS 2.0 - Only applicable if we're including structures as publicly exposed resources
		//
		if (eventContext.isTrs20Exposed()) {
			
			String sPrevVersionUri = null;
			VersionedPair versionedPair = null;
			
			if (event instanceof StructureCreatedEvent) {
				versionedPair = newVersionedPairForModuleStructure(event.getModuleUrl(), null, ((StructureCreatedEvent) event).getNewVersionURL());
			}
			else if (event instanceof StructureUpdatedEvent) {
				sPrevVersionUri = ((StructureUpdatedEvent) event).getPreviousVersionURL();
				
				// StructureUpdatedEvent has no 'new version', so the current URL is used instead.
				versionedPair = newVersionedPairForModuleStructure(event.getModuleUrl(), sPrevVersionUri, event.getCurrentURL());
			}
			else if (event instanceof StructureDeletedEvent) {
				// For a structure deletion the current URL is already the version URI, so it
				// serves as the previous version.
				sPrevVersionUri = event.getCurrentURL();	// Mapped
				versionedPair = newVersionedPairForModuleStructure(event.getModuleUrl(), sPrevVersionUri, null);
			}
			if (versionedPair == null) {
				logger.error("Unknown Structure event: " + event.toString());
			}
			else {
				// Generate the events against the structure >concept< URI, not version.
				String sConceptUri = ModuleResourceUris.getStructureConceptFromModuleUrl(event.getModuleUrl());
				// NA skips the core-version check, so only the structure's own version decides
				// whether it is deleted.
				generateTrs20Events(eventContext, sConceptUri, sPrevVersionUri, versionedPair, NA);
			}
		}
	}
	
	private void processEvent_Type(TypeEvent event, boolean bWorkflowType) {
		
		String url = resolveTypeUri(event.getCurrentURL());
		if (url == null)
			return;

		ResourceEventContext eventContext = new ResourceEventContext(event);
		
		//
		// TRS 1.0 - Not applied to workflow types
		//
		if (!bWorkflowType && eventContext.isDefaultConfiguration()) {

			ChangeLogEvent changeLogEvent = null;
			
			if (event instanceof TypeCreated) {
				changeLogEvent = new ChangeLogEvent(ChangeLogEvent.EventType.CREATION, url);
			}
			else if (event instanceof TypeUpdated) {
				changeLogEvent = new ChangeLogEvent(ChangeLogEvent.EventType.MODIFICATION, url);
			}
			else if (event instanceof TypeDeleted) {
				changeLogEvent = new ChangeLogEvent(ChangeLogEvent.EventType.DELETION, url);
			}
			if (changeLogEvent == null) {
				logger.error("Unknown Type event: " + event.toString());
			}
			else {
				this.results.addTrs10Event(changeLogEvent);
			}
			// A changed attribute definition or link type also marks every artifact using it as
			// modified, found by a query below. This runs only in the default configuration and
			// not for workflow types.
			if (event instanceof TypeUpdated) {
				//
				// Use this as another opportunity to assess subsequent events for resources which link to or
				// otherwise make use of the types that were updated.
				//
				TypeUpdated typeUpdated = (TypeUpdated) event;
				if (RRMType.AttributeDefinition.getURI().equals(typeUpdated.getRDFType())) {
					generateTrs10EventsForTypeUsage(TypeUsage.Attribute, eventContext, typeUpdated.getCurrentURL());
				}
				else if (RRMType.LinkType.getURI().equals(typeUpdated.getRDFType())) {
					generateTrs10EventsForTypeUsage(TypeUsage.Link, eventContext, typeUpdated.getCurrentURL());
				}
			}
		}
		if (eventContext.isTrs20Exposed()) {
			try {
				VersionedShapeHelper.translateEvent(event, eventContext, this.trsChangeLogUpdates);
			}
			catch (Exception ex) {
				logger.errorf(ex, "Cannot translate a type event, %s", event);
			}
		}
	}
	
	private void processEvent_Link(LinkEvent event) {
				
		ResourceEventContext eventContext = new ResourceEventContext(event);
		
		String sLinkUrl;

		//
		// TRS 2.0 
		//
		if (isTrs20ExposedLinkEvent(eventContext, event.getLinkType()) && 
				(sLinkUrl = resolveLinkUri(event.getCurrentURL())) != null) {
			if (event.isDeletion()) {
				// 1. a DELETE event for the link (deleted version uri)
				String sDeletedVersionUrl = eventContext.getVersionBeforeDeleted(sLinkUrl);
				// The deleted version may be null. In that case the pair's removed side is null
				// and no DELETION is emitted, though the selection change is still recorded.
				generateTrs20Events(eventContext, sLinkUrl, sDeletedVersionUrl, null);
			}
			else {
				String sAddedVersionUrl = null;
				String sRemovedVersionUrl = null;
				if (event instanceof LinkCreated) {
					sAddedVersionUrl = ((LinkCreated)event).getLinkVersion();
				}
				else if (event instanceof LinkUpdated) {
					sRemovedVersionUrl = ((LinkUpdated)event).getPreviousLinkVersion();
					sAddedVersionUrl = ((LinkUpdated) event).getNewLinkVersionUrl();
				}
				
				// 1. ADD/REMOVE event for the link (an add and a remove when applicable)
				// 2. Change to the configuration selections
				generateTrs20Events(eventContext, sLinkUrl, sRemovedVersionUrl, sAddedVersionUrl);
			}
		}

		//
		// TRS 1.0
		//
		if (eventContext.isDefaultConfiguration()) {
			// The return here comes after the TRS 2.0 work above, so it skips only the TRS 1.0
			// modification of the link's subject.
			String url = resolveResourceUri(event.getLinkSubject());
			if (url == null)
				return;
			ChangeLogEvent changeLogEvent = new ChangeLogEvent(ChangeLogEvent.EventType.MODIFICATION, url);
			// The link type is recorded as the changed property on the subject artifact.
			changeLogEvent.addPropertyChange(getURLForLinkType(eventContext, event.getLinkType()));
			this.results.addTrs10Event(changeLogEvent);
		}
	}

	private void processEvent_SubDeletedLink(LinksFromDeletedReqDeleted event) {
		ResourceEventContext eventContext = new ResourceEventContext(event);
		
		//
		// TRS 2.0 - delete each of the links reported by getDeletedLinks().
		//
		if (eventContext.isTrs20Exposed()) {
			List<String> listDeletedLinks = event.getDeletedLinks();
			if (listDeletedLinks != null) {
				for (String sLinkUri : listDeletedLinks) {
					String sDeletedVersionUrl = eventContext.getVersionBeforeDeleted(sLinkUri);
					// Falls back to the concept URI so the link is still removed from the
					// selections when the deleted version cannot be resolved.
					if (sDeletedVersionUrl == null) {
						logger.warn(String.format("Using the concept URI %s. Could not obtain deleted version URI from %s", sLinkUri, eventContext.getConfigurationUri()));
						sDeletedVersionUrl = sLinkUri;
					}
					generateTrs20Events(eventContext, sLinkUri, sDeletedVersionUrl, null);
				}
			}
		}
	}
	
	private void processEvent_ProjectCmEnabled(ProjectCmEnabled event) {
		
		//
		// TRS 1.0 impl N/A
		//
		
		//
		// TRS 2.0 - Exit if not TRS 2.0 enabled, otherwise drop through
		//
		if (isTrs20Enabled()) {
			OnProjectOptInTask projectOptInTask = new OnProjectOptInTask(this.results, event.getProjectURL());
			projectOptInTask.publishProjectBaselines();
		}
	}
	
	private void processEvent_ComponentCreated(ComponentCreated event) {
		if (isTrs20Enabled()) {
			this.results.addTrs20Event(ChangeLogEvent.EventType.CREATION, event.getComponentURL());
		}
	}
	
	private void processEvent_ComponentUpdated(ComponentUpdated event) {
		//
		// ComponentUpdate events also come through for archived components, ignore those
		//
		if (isTrs20Enabled() && !event.isComponentArchived()) {		
			this.results.addTrs20Event(ChangeLogEvent.EventType.MODIFICATION, event.getComponentURL());
		}
	}
	
	private void processEvent_ComponentArchivedOrUnarchived(ComponentEvent event) {
		// Archiving is published as a DELETION and unarchiving as a CREATION, so archived
		// components drop out of TRS 2.0.
		if (isTrs20Enabled()) {
			if (event.isComponentArchived()) {
				this.results.addTrs20Event(ChangeLogEvent.EventType.DELETION, event.getComponentURL());
			}
			else {
				this.results.addTrs20Event(ChangeLogEvent.EventType.CREATION, event.getComponentURL());
			}
		}
	}
	
	private void processEvent_ConfigurationCreated(ConfigurationCreated event) {
		if (isTrs20Enabled()) {
			String sConfigurationUri = event.getConfiguration();
			// Only streams and baselines are published. A null configuration URI is ignored.
			if (sConfigurationUri != null && (event.isStream() || event.isBaseline())) {
				String sProjectUri = findProjectForConfiguration(sConfigurationUri);
				String sParentConfigurationUri = getParentConfiguration(sConfigurationUri);
				if (isTrs20ExposedConfigurationEvent(sProjectUri, sConfigurationUri, sParentConfigurationUri)) {

					List<String> listExtraCreations = new ArrayList<String>();
					String sConfigSelectionsUri = createConfigSelections(sProjectUri, sConfigurationUri, sParentConfigurationUri, listExtraCreations);
					// When the selections resource cannot be created, no events are published for
					// the configuration at all, not even its CREATION.
					if (sConfigSelectionsUri != null) {
						//
						// Configuration Creation with some added change log event entries
						//
						this.results.addTrs20Event(ChangeLogEvent.EventType.CREATION, sConfigurationUri);
						this.results.addTrs20Event(ChangeLogEvent.EventType.CREATION, sConfigSelectionsUri);
						for (String extraCreationUri : listExtraCreations) {
							this.results.addTrs20Event(ChangeLogEvent.EventType.CREATION, extraCreationUri);
						}
					}
				}
			}
		}
	}

	private void processEvent_ConfigurationUpdated(ConfigurationUpdated event) {
		if (isTrs20Enabled()) {
			String sConfigurationUri = event.getConfiguration();
			if (sConfigurationUri != null && (event.isStream() || event.isBaseline())) {
				String sProjectUri = findProjectForConfiguration(sConfigurationUri);
				String sParentConfigurationUri = getParentConfiguration(sConfigurationUri);
				if (isTrs20ExposedConfigurationEvent(sProjectUri, sConfigurationUri, sParentConfigurationUri)) {
					this.results.addTrs20Event(ChangeLogEvent.EventType.MODIFICATION, sConfigurationUri);
				}
			}
		}
	}
							
	// For use with a resource event, taking the bound core version into account
	private void generateTrs20Events(ResourceEventContext eventContext, RRSResourceEvent event, String sPreviousVersionUrl, VersionedPair versionedPair) {
		Optional<Boolean> previousCoreVersionInUse = isBoundCoreApplicable(eventContext, event);
		generateTrs20Events(eventContext, event.getCurrentURL(), sPreviousVersionUrl, versionedPair, previousCoreVersionInUse);
	}
	
	// For use with a concept URI and its previous and current versions
	private void generateTrs20Events(ResourceEventContext eventContext, String sConceptUri, String sPreviousVersionUrl, String sCurrentVersionUrl) {
		generateTrs20Events(eventContext, sConceptUri, sPreviousVersionUrl, newVersionedPairFromVersions(sPreviousVersionUrl, sCurrentVersionUrl), NA);
	}
	
	/**
	 * Decides the TRS 2.0 output for one concept from its version pair. An empty pair emits
	 * nothing. An equal pair emits only a MODIFICATION for that version. Otherwise it emits a
	 * DELETION for the removed version (when unused), a CREATION for the added version, and a
	 * config-selections change of removed to added.
	 */
	private void generateTrs20Events(ResourceEventContext eventContext, String sConceptUri, String sPreviousVersionUrl, VersionedPair versionedPair, Optional<Boolean> previousCoreVersionInUse) {
		//-----------------------------------------------------------------------------------------------
		// [!] MUST be aware of URL changes that produce no change, if they occur (old-version == new-version) 
		//-----------------------------------------------------------------------------------------------
		if (versionedPair.isEmpty()) {
			// Expected - treat as NO-OP (don't send to TRS)
		}
		else if (versionedPair.areEqual()) {
			// Generate a modification event explicitly
			this.results.addTrs20Event(ChangeLogEvent.EventType.MODIFICATION, versionedPair.getRemoved());
			logger.tracef("Creating a TRS MODIFICATION event because the Old Version = New Version for resource <%s>", versionedPair.getRemoved());
		}
		else {
			// The removed version is deleted only when no other selection still uses it. For a
			// binding or dependent update, the previous core version must also be unused; NA
			// (absent) means that check does not apply. For example, a previous version still
			// selected by another configuration is kept, and only the CREATION and selection
			// change are sent.
			if (shouldRemoveUnusedVersionedResources()) {

				if (versionedPair.getRemoved() != null) {
					
					// 
					// If the last known version (and the previous bound core version, when known)
					// is no longer in use, remove it.
					// 
					if ( !eventContext.isVersionInUse(sConceptUri, sPreviousVersionUrl) &&
							(!previousCoreVersionInUse.isPresent() || !previousCoreVersionInUse.get())  ) {
						this.results.addTrs20Event(ChangeLogEvent.EventType.DELETION, versionedPair.getRemoved());
					}
					else {
						logger.trace("Not DELETING " + versionedPair.getRemoved() + " because it is still in use");
					}
				}
			}
			if (versionedPair.getAdded() != null) {
				this.results.addTrs20Event(ChangeLogEvent.EventType.CREATION, versionedPair.getAdded());
			}
			
			// Removed can be null (legitimate creation case)
			this.trsChangeLogUpdates.addConfigSelectionsChange(eventContext.getConfigurationUri(), versionedPair.getRemoved(), versionedPair.getAdded(), false);
		}
	}

	private void generateTrs10EventsForTypeUsage(TypeUsage typeUsage, ResourceEventContext eventContext, String sTypeUri) {
		
		String sQuery;
		switch (typeUsage) {
		case Attribute:
			sQuery = queryForAttributeUsage("resource", sTypeUri);
			break;
		case Link:
			sQuery = queryForLinkUsage("resource", sTypeUri);
			break;
		default:
			logger.error("Missing a switch case in processing of a type event.");
			return;
		}
		
		QueryParams params = eventContext.newQueryParams();
		params.setPreauthorizedUser();
		params.setQuery(sQuery);
		
		// Execute request against local service (fronting "proxy" service)
		IServiceResponse response = IQueryService.QUERY.execute(params);
		QueryResults queryResults = (QueryResults) response.getAdapter(QueryResults.class);
		
		List<Result> liQueryResults = queryResults.getResults();
		if (liQueryResults != null) {
			for (Result result : liQueryResults) {
				// Assumes each result has a "resource" binding, matching the variable name passed
				// to the query builders above.
				String sResourceUri = result.getBindingByName("resource").getUri();
				this.results.addTrs10Event(ChangeLogEvent.EventType.MODIFICATION, sResourceUri);
				if (logger.isDebugEnabled()) {
					switch (typeUsage) {
					case Attribute:
						logger.debugf("Subsequent modification event for artifact <%s> containing attribute <%s>", sResourceUri, sTypeUri);
						break;
					case Link:
						logger.debugf("Subsequent modification event for artifact <%s> containing link <%s>", sResourceUri, sTypeUri);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Returns absent unless the event is a DependentUpdated or BindingUpdatedEvent that carries a
	 * previous core version. Otherwise it returns whether that previous core version is still in
	 * use. The cast to ReqUpdated relies on both of these event types being ReqUpdated subtypes.
	 */
	private static Optional<Boolean> isBoundCoreApplicable(ResourceEventContext eventContext, RRSResourceEvent event) {
		Optional<Boolean> previousCoreVersionInUse = Optional.absent();
		
		//
		// If the event qualifies as a ReqUpdated, and there is an associated dependency/binding modification
		// then the previous core version can also be removed, as long as it is no longer in use anywhere.
		//
		String previousCoreVersionUri = null;
		String coreConceptURI = null;
		if (event instanceof DependentUpdated){
			previousCoreVersionUri = ((DependentUpdated)event).getPreviousDependencyVersion();
			coreConceptURI = ((DependentUpdated) event).getDependency();
		}
		else if (event instanceof BindingUpdatedEvent) {
			previousCoreVersionUri = ((BindingUpdatedEvent)event).getPreviousBoundVersion();
			coreConceptURI = ((BindingUpdatedEvent) event).getBoundArtifact();
		}
		if (previousCoreVersionUri != null){
			//
			// Use the artifact found in the previous model as the core concept, when available.
			//
			Model coreModel = ((ReqUpdated) event).getPreviousModel();
			if (coreModel != null) {
				ResIterator rit = coreModel.listResourcesWithProperty(RDF.type, RRMType.Artifact);
				if (rit.hasNext()) {
					coreConceptURI = ((Resource) rit.next()).getURI();
				}
			}
			if (coreConceptURI != null){
				previousCoreVersionInUse = Optional.of(eventContext.isVersionInUse(coreConceptURI, previousCoreVersionUri));
			}
		}
		return previousCoreVersionInUse;
	}

	
	// Used internally to keep track of the different modes of type usage within the system
	// .{Attributes, Links}
	private enum TypeUsage {
		Attribute, Link
	}

	
}
