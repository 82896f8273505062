/*
 * Implements a compare-and-deliver service on top of the delivery service obtained through
 * getService: sessions are created, read, scoped, committed and deleted through it, and this class
 * turns their state into RDF/JSON or plain JSON for clients. For a deliver session,
 * getInterimResults reads the session deltas and locks the changed resources in the target
 * configuration. commitSession, or deleteSession while the session is still scoped, releases those
 * locks again. Display names and compare providers for changed resources come from
 * getResourceInfoMap, which classifies each concept by its service mapping and sends the remaining
 * ones to one SPARQL query. Locking and unlocking go out as bulk lock requests that ignore
 * individual failures, and each response is inspected afterwards.
 */
package com.ibm.rdm.fronting.server.services.vvc.deliver.internal;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.locks.Lock;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.ServiceParams;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.request.normaliser.json.RdfJsonConv;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.PreconditionFailedException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.locks.ILockService;
import com.ibm.rdm.fronting.server.services.locks.LockParams;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationEventsService;
import com.ibm.rdm.fronting.server.services.vvc.deliver.DeliverServiceParameters;
import com.ibm.rdm.fronting.server.services.vvc.deliver.nls.MessagesCompareDeliver;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.vvc.ChangeSetInfo;
import com.ibm.team.repository.service.vvc.DeliverSession;
import com.ibm.team.repository.service.vvc.Delta;
import com.ibm.team.repository.service.vvc.IDeliveryService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.SelectedVersionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class JAFCompareAndDeliverService extends AbstractService implements IDeliverService {

    
    private static final Log logger = LogFactory.getLog(JAFCompareAndDeliverService.class);
    
	/**
	 * Compare provider values stored in ResourceInfo and emitted as compareProvider in each
	 * resource diff. The artifact namespace is also the fallback for resources whose type the
	 * query does not return.
	 */
	public static final String COMPARE_ARTIFACT_NAMESPACE = "http://galbenia.net/rdm/compare/artifact";

    public static final String COMPARE_TYPE_SYSTEM_NAMESPACE = "http://galbenia.net/rdm/compare/types";
    public static final String COMPARE_FOLDER_NAMESPACE = "http://galbenia.net/rdm/compare/folder";
	public static final String COMPARE_DEFAULT_NAMESPACE = "http://galbenia.net/rdm/compare/default";

	
	/**
	 * JSON keys written by resourceDiffJson and getContributorJSON into the interim results
	 * document.
	 */
	public static final String CONCEPT = "concept";
	public static final String VERSION = "version";
	public static final String DISPLAY_NAME = "displayName";
	public static final String CONTRIBUTOR_URI = "contributorUri";
	public static final String DELTA_TYPE = "deltaType";
	public static final String CONTRIBUTOR_ID = "contributorId";

	public static final String CONTRIBUTOR_DISPLAY_NAME = "contributorDisplayName";

    public static final String COMPARE_PROVIDER = "compareProvider";

    /**
     * resourceDiffs holds each contributor's array of diff entries. compareInterimResultUri is a
     * top-level key filled from the request's interim results URL.
     */
    public static final String RESOURCE_DIFFS = "resourceDiffs";
	
	public static final String COMPARE_INTERIM_RESULT_URI = "compareInterimResultUri";



    /**
     * Delegates session creation to the delivery service and returns the value createSession
     * produces. createSession takes its arguments in a different order from this method, with the
     * type first.
     */
    @Override
    public String create(String sourceConfig, String targetConfig, String title, DeliverSession.Type deliverType) throws TeamRepositoryException {
    	IDeliveryService JAFDelService = (IDeliveryService)getService(IDeliveryService.class);
        return JAFDelService.createSession(deliverType , sourceConfig, targetConfig, title);
    }
   
    
    /**
    * Get the session information and initialize source,dest and session type
    * @param p
    * @throws Exception
    */
    @Override
    public void intializeSessionDetails(DeliverServiceParameters p) throws Exception {
        // Copies source, target and operation type from the stored session into the parameters so
        // later steps can read them. Any lookup failure is logged with the session id and rethrown
        // unchanged.
        IDeliveryService jafDelService = (IDeliveryService)getService(IDeliveryService.class);
        DeliverSession session=null;
        try {
        	session = jafDelService.getSession(p.getSessionUUID());
        	p.setSourceConfig(session.getSource());
        	p.setTargetConfig(session.getTarget());
            p.setOperation(session.getType());
        } catch (Exception e) {
        	logger.error(new StringBuilder("Got an exception while retrieving the session with session id").append(p.getSessionUUID()).append("from JAF").toString(),e);
            throw e;
        }
    }
    
	@Override
	public Map<String, List<String>> getAllVersionsForConceptsInSession(
			DeliverServiceParameters params) throws Exception {

		Map<String, List<String>> versionsMap = Maps.newHashMap();
		IDeliveryService deliveryService = (IDeliveryService) getService(IDeliveryService.class);
		DeliverSession session = deliveryService.getSession(params.getSessionUUID());
		List<String> conceptUris = params.getModuleStructureConceptUris();
		if (conceptUris == null) {
			return versionsMap;
		}
		Collection<ChangeSetInfo> changeSets =  session.getSelectedChangeSets();
		
		if(changeSets != null) {
			List<String> changeSetIds = Lists.newArrayList();
			for(ChangeSetInfo info: changeSets) {
				changeSetIds.add(info.getChangeSetId());
				
			}
			ILocalConfigurationManagementService service = (ILocalConfigurationManagementService) getService(ILocalConfigurationManagementService.class);
			return versionsMap;
		}else {
			return versionsMap;
		}
		
	}
    

    /**
     * Builds an RDF model that describes the session and returns it serialized as RDF/JSON. The
     * model holds the source and target resources, the operation name and a coarse state. For
     * non-compare sessions it also holds the deliverable change sets with their gap dependencies,
     * and the selected change sets.
     */
    @Override
    public String getDeliverSession(DeliverServiceParameters p) throws Exception {
    	IDeliveryService jafDelService = (IDeliveryService)getService(IDeliveryService.class);
        DeliverSession session=null;
        try {
        	session = jafDelService.getSession(p.getSessionUUID());
        } catch (Exception e) {
        	logger.error(new StringBuilder("Got an exception while retrieving the session with session id").append(p.getSessionUUID()).append("from JAF").toString(),e);
            throw e;
        }
        
		DeliverSession.State state = session.getState();
		Collection<ChangeSetInfo> selectedChangeSets= session.getSelectedChangeSets();
		// Maps the delivery service's state onto the three client states. initialized becomes
		// UNINITIALIZED, scoped becomes PENDING and delivered becomes FINISHED. Any other state
		// falls back to UNINITIALIZED.
		DeliverServiceParameters.DeliverState stateOfSession = DeliverServiceParameters.DeliverState.UNINITIALIZED ;
		switch(state) {
		case initialized: stateOfSession = DeliverServiceParameters.DeliverState.UNINITIALIZED; break;
		case scoped: stateOfSession = DeliverServiceParameters.DeliverState.PENDING; break;
		case delivered: stateOfSession = DeliverServiceParameters.DeliverState.FINISHED; break;
		default: stateOfSession = DeliverServiceParameters.DeliverState.UNINITIALIZED;
		}
		
		// The model carries the prefixes from initialiseVVCModel, so the serialized output uses
		// them. The session resource is named by the request's session URL, not by the session id.
		Model deliverSessionModel = initialiseVVCModel();
		Resource deliverSessionRes = deliverSessionModel.createResource(p.getSessionUrl());
		deliverSessionRes.addProperty(RDF.type, RRMDeliverModel.DeliverSessionType);
		deliverSessionRes.addProperty(RRMDeliverModel.source, deliverSessionModel.createResource(session.getSource()));
		deliverSessionRes.addProperty(RRMDeliverModel.target, deliverSessionModel.createResource(session.getTarget()));
		deliverSessionRes.addProperty(RRMDeliverModel.operation, session.getType().name());
		deliverSessionRes.addProperty(RRMDeliverModel.stateOfSession, stateOfSession.getName());
		
		// Change sets and their dependencies are only listed for non-compare sessions
		if (session.getType() != DeliverSession.Type.compare) {
			Map<ChangeSetInfo,Collection<ChangeSetInfo>> changeSetDependencies = getDeliverableChangesetsAndTheirDependencies(session.getId());
			Iterator<ChangeSetInfo> changeSetDependenciesIterator = changeSetDependencies.keySet().iterator();
			// Keyed by change set id, so each change set gets exactly one blank node even when it
			// is both a deliverable key and a dependency of another. For example, if A depends on
			// B and B is also deliverable, B's node is created once, whichever of the two is
			// reached first, and is reused after that.
			Map<String ,Resource> hasNodeForDeliverableChangeset = new HashMap<String, Resource>(changeSetDependencies.size());
			while (changeSetDependenciesIterator.hasNext()) {
				ChangeSetInfo changeSet = changeSetDependenciesIterator.next();
				Collection<ChangeSetInfo> dependencies = changeSetDependencies
						.get(changeSet);
				Iterator<ChangeSetInfo> dependenciesIterator = dependencies
						.iterator();
				Resource deliverableChangeSetResource = hasNodeForDeliverableChangeset.get(changeSet.getChangeSetId());
				if(deliverableChangeSetResource == null) {
					deliverableChangeSetResource = getDeliverableChangesetJSON(changeSet,deliverSessionModel);
					deliverSessionRes.addProperty(RRMDeliverModel.deliverableChangesets, deliverableChangeSetResource);
					hasNodeForDeliverableChangeset.put(changeSet.getChangeSetId(), deliverableChangeSetResource);
				}
				while (dependenciesIterator.hasNext()) {
					ChangeSetInfo depeCS = dependenciesIterator.next();
					String changeSetId = depeCS.getChangeSetId();
					Resource depChangeSetResource = hasNodeForDeliverableChangeset.get(depeCS.getChangeSetId());
					if(depChangeSetResource==null) {
						depChangeSetResource = getDeliverableChangesetJSON(depeCS,deliverSessionModel);
						deliverSessionRes.addProperty(RRMDeliverModel.deliverableChangesets, depChangeSetResource);
						hasNodeForDeliverableChangeset.put(depeCS.getChangeSetId(), depChangeSetResource);
					} 
					// The dependency link points at a resource named by the change set id, not at
					// the blank node built for it. The blank node carries that id only as its
					// concept literal.
					deliverableChangeSetResource.addProperty(RRMDeliverModel.gapDependentChangesets, deliverSessionModel.createResource(changeSetId));
				}
			}
			Iterator<ChangeSetInfo> selectedChangeSetsIterator = selectedChangeSets.iterator();
			while(selectedChangeSetsIterator.hasNext()) {
				ChangeSetInfo changeSetInfo = selectedChangeSetsIterator.next();
				// Selected change sets are also referenced by id-named resources, without title or
				// state.
				Resource selectedChangeSetResource = deliverSessionModel.createResource(changeSetInfo.getChangeSetId());
				deliverSessionRes.addProperty(RRMDeliverModel.selectedChangesets, selectedChangeSetResource);
			}
		}
		return RdfJsonConv.getInstance().fromModel(deliverSessionModel);
    }

	/**
	 * Creates a blank node in the given model. It carries the change set id as concept, the change
	 * set name as title, its state name and the creator's user id. The caller attaches the node to
	 * the session resource and records it for reuse.
	 */
	private Resource getDeliverableChangesetJSON(ChangeSetInfo changeSet,Model deliverSessionModel) {
		
		Resource deliverableChangeSetResource = deliverSessionModel.createResource();
		deliverableChangeSetResource.addProperty(RRMDeliverModel.concept, changeSet.getChangeSetId());
		deliverableChangeSetResource.addProperty(DCTerms.title, changeSet.getChangeSetName());
		deliverableChangeSetResource.addProperty(RRMDeliverModel.state, changeSet.getState().name());
		deliverableChangeSetResource.addProperty(DCTerms.creator, changeSet.getCreator().getUserId());
		return deliverableChangeSetResource;
	}

	/**
	 * Asks the delivery service for the session's deliverable change sets, then for the
	 * dependencies of those ids. With nothing deliverable it returns an empty map and skips the
	 * second call. Otherwise the keys and values come straight from
	 * getSessionChangeSetDependencies.
	 */
	private Map<ChangeSetInfo, Collection<ChangeSetInfo>> getDeliverableChangesetsAndTheirDependencies(
			String sessionId) throws Exception {
		IDeliveryService jafDelService = (IDeliveryService)getService(IDeliveryService.class);
		Collection<ChangeSetInfo> deliverableChangeSets = jafDelService.getSessionDeliverableChangeSets(sessionId);
		if(deliverableChangeSets.size()==0) return new HashMap<ChangeSetInfo, Collection<ChangeSetInfo>>();
		Iterator<ChangeSetInfo> iterator = deliverableChangeSets.iterator();
		ArrayList<String> arrayList = new ArrayList<String>();
		while(iterator.hasNext()) {
			ChangeSetInfo changeSet = iterator.next();
			arrayList.add(changeSet.getChangeSetId());
		}
		return jafDelService.getSessionChangeSetDependencies(sessionId, arrayList);
	}
    
	@Override
	public void setSelectedChangesets(DeliverServiceParameters params) throws Exception {
		IDeliveryService jafDelService = (IDeliveryService)getService(IDeliveryService.class);
		// The selection is forwarded only when the list is non-empty, so an empty list leaves the
		// session's current selection as it was.
		if(params.getSelectedChangeSets().size() > 0)  {
		     jafDelService.setSessionSelectedChangeSets(params.getSessionUUID(), params.getSelectedChangeSets());
		} else {
			System.out.println("No changesets are set, so ignore");
		}
		
	}
    
	@Override
	public void commitSession(DeliverServiceParameters params) throws Exception {
		IDeliveryService jafDelService = (IDeliveryService)getService(IDeliveryService.class);
		DeliverSession session = jafDelService.getSession(params.getSessionUUID());
		// The concepts for the post-delivery events come from the selected version infos and are
		// gathered before the commit. The unlock list holds every delta concept, but only for
		// deliver sessions, the same session type whose resources getInterimResults locks.
		List<String> concepts = new ArrayList<String>();
        Collection<SelectedVersionInfo> selectedVersionInfos = jafDelService.getSessionSelectedVersionInfos(params.getSessionUUID());
        Iterator<SelectedVersionInfo> iterator = selectedVersionInfos.iterator();
        while (iterator.hasNext()) {
            SelectedVersionInfo selectedVersionInfo = iterator.next();
            concepts.add(selectedVersionInfo.concept);
        }
        // An empty failed-to-lock list makes unlockResourcesForWorkspaceMerge attempt a release
        // for every lockable concept in the unlock list.
        List<String> empty = Lists.newArrayList();
        List<String> unlockResources = Lists.newArrayList();
        if(session.getType()==DeliverSession.Type.deliver) {
        	Collection<Delta> sessionDeltas = jafDelService.getSessionDeltas(params.getSessionUUID());
        	for(Delta delta: sessionDeltas) {
        		unlockResources.add(delta.concept);
        	}
        }
        // The commit runs before the unlock. If the commit throws, the target locks stay in place
        // and no events are raised.
        jafDelService.commitSession(params.getSessionUUID(), "Delivered by user ");
        unlockResourcesForWorkspaceMerge((RestParams)params.as(RestParams.class), session.getTarget(), unlockResources,empty);
        // Event failures are only logged. By this point the session is committed and the locks are
        // released, so the commit itself still completes normally.
        try {
        	handleConfigurationUpdates(session.getSelectedChangeSets(),session.getTarget(),concepts);
        } catch(Exception e) {
        	logger.warn("Exception occurred while handling the post delivery event processing",e);
        }

    }
	
    /**
     * Raises one configuration-updated event for the target configuration carrying all selected
     * concepts. After that it raises one changeset-completed event per selected change set. A null
     * change set collection skips only the second part.
     */
    private void handleConfigurationUpdates(Collection<ChangeSetInfo> changesets, String configUrl, List<String> concepts) throws Exception {
    	IConfigurationEventsService events = (IConfigurationEventsService) Activator.getInstance().getService(IConfigurationEventsService.class);
    	events.handleConfigurationUpdated(configUrl, concepts);
    	if(changesets!=null) {
    		for(ChangeSetInfo thisChangeSetInfo: changesets) {
    			events.handleChangesetCompleted(thisChangeSetInfo.getChangeSetId(), configUrl);
    		}
    	}
	}

	/**
	 * Deletes a session. For a deliver session still in the scoped state, it first releases the
	 * locks on the session's delta concepts in the target. A session the delivery service reports
	 * as not found counts as already deleted, and the method returns without error.
	 */
	@Override
	public void deleteSession(DeliverServiceParameters params) throws Exception {
		IDeliveryService jafDelService = (IDeliveryService)getService(IDeliveryService.class);
		DeliverSession session;
		try {
			session = jafDelService.getSession(params.getSessionUUID());
		} catch(ItemNotFoundException e) {
			return;
		}
		List<String> empty = Lists.newArrayList();
		if(session.getType()==DeliverSession.Type.deliver && session.getState()==DeliverSession.State.scoped) {
			Collection<Delta> sessionDeltas = jafDelService.getSessionDeltas(params.getSessionUUID());
        	List<String> unlockResources = Lists.newArrayList();
        	for(Delta delta: sessionDeltas) {
        		unlockResources.add(delta.concept);
        	}
		    unlockResourcesForWorkspaceMerge((RestParams)params.as(RestParams.class), session.getTarget(), unlockResources,empty);
		}
		jafDelService.deleteSession(params.getSessionUUID());
		
	}
	
	/**
	 * Rebuilds the session's whole selected-version list from the current list plus the
	 * resolved-conflicts map of concept to chosen version. It then stores the new list in one
	 * call, replacing the old one.
	 */
	@Override
	public void setSelectedVersionInfos(DeliverServiceParameters params) throws Exception{
		IDeliveryService jafDelService = (IDeliveryService)getService(IDeliveryService.class);
        Map<String, String> resolvedConflicts = params.getResolvedConflicts();
        Iterator<String> iterator = resolvedConflicts.keySet().iterator();
        Collection<SelectedVersionInfo> selectedVersionInfos = jafDelService.getSessionSelectedVersionInfos(params.getSessionUUID());
        Collection<SelectedVersionInfo> newSelectedVersionInfos = new ArrayList<SelectedVersionInfo>();
        Iterator<SelectedVersionInfo> selectedVersionInfosIterator = selectedVersionInfos.iterator();
        while (selectedVersionInfosIterator.hasNext()) {
            SelectedVersionInfo selectedVersionInfo = selectedVersionInfosIterator.next();
            // Entries for resolved concepts are dropped here and re-added below with the chosen
            // version. All other entries are kept, and rejected ones are switched to accepted. For
            // example, current {a rejected, b accepted} with resolved {a: v2} yields b accepted
            // plus a new entry for a at v2, accepted.
            if (!resolvedConflicts.containsKey(selectedVersionInfo.concept)){
                if(selectedVersionInfo.status==SelectedVersionInfo.Status.rejected) {
                	selectedVersionInfo.status = SelectedVersionInfo.Status.accepted;
                }
            	newSelectedVersionInfos.add(selectedVersionInfo);
            }
        }

        while(iterator.hasNext()) {
        	String concept = iterator.next();
        	String version = resolvedConflicts.get(concept);
        	SelectedVersionInfo.Status status = SelectedVersionInfo.Status.accepted;
        	SelectedVersionInfo info = new SelectedVersionInfo(concept, version, status);
        	newSelectedVersionInfos.add(info);
        }
        
        jafDelService.setSessionSelectedVersionInfos(params.getSessionUUID(), newSelectedVersionInfos);
      
	}
	
	 /**
	  * Returns the text after the last slash, so a URL ending in /versions/42 gives 42.
	  * String.split drops trailing empty strings, so a URL ending with a slash yields the segment
	  * before that slash.
	  */
	 private String getIdFromUrl (String url) {
	       String[] segments = url.split("/");
	       return segments[segments.length - 1];
	   }
	
	/**
	 * Builds the compare result JSON for the session. It has one contributor object for the source
	 * (descendant), one for the target (otherDescendant) and one merge object on the target, each
	 * with a resourceDiffs array. For deliver sessions it also locks the changed target resources.
	 * If any of them cannot be locked, it undoes its own locks, deletes the session and fails.
	 */
	@Override
	public String getInterimResults(DeliverServiceParameters p) throws Exception {
	
	  JSONObject interrimResults = new JSONObject();
	  IDeliveryService jafDelService = (IDeliveryService)getService(IDeliveryService.class);
	  DeliverSession session = jafDelService.getSession(p.getSessionUUID());
	  Collection<Delta> sessionDeltas = jafDelService.getSessionDeltas(p.getSessionUUID());
	  interrimResults.put(COMPARE_INTERIM_RESULT_URI, p.getInterrimResultsUrl());
	  JSONArray arraySource = new JSONArray();
	  JSONArray arrayTarget = new JSONArray();
	  JSONObject resultSource = getContributorJSON(session.getSource(),ContributorType.DECENDANT.getName(),session.getSourceName());
	  JSONObject resultTarget = getContributorJSON(session.getTarget(),ContributorType.OTHERDESCENDANT.getName(),session.getTargetName());
	  JSONObject resultMerge = getContributorJSON(session.getTarget(),ContributorType.MERGE.getName(),null);
	  Iterator<Delta> deltas = sessionDeltas.iterator();
	  String deltaLiteral = null;
	  // Display names are keyed by version URI: the target version for deletes, the source version
	  // otherwise. This matches how getTitlesOfRMArtifacts fills the map.
	  Map<String, ResourceInfo> titlesOfRMArtifacts = getTitlesOfRMArtifacts(p, sessionDeltas, session);
	  List<String> lockResourceList = Lists.newArrayList();
	  while (deltas.hasNext()) {
		  Delta delta = deltas.next();
		  Delta.Type deltaType = delta.type; 
		  deltaLiteral = getDeltaLiteral(delta, false);
		  String compareProvider = null;
		  ResourceInfo resourceInfo = null;
		  String displayName = null; 
		  if(deltaType==Delta.Type.Delete) {
	           resourceInfo = titlesOfRMArtifacts.get(delta.targetVersion.getVersion()); 
		  } else {	           
		       resourceInfo = titlesOfRMArtifacts.get(delta.sourceVersion.getVersion()); 
		  }
		  // Only non-Add deltas of deliver sessions are queued for locking. Add deltas also get no
		  // target-side entry below.
		  if(session.getType() == DeliverSession.Type.deliver) {
			  if(deltaType != Delta.Type.Add) lockResourceList.add(delta.concept);
		  }
		  if (resourceInfo != null) {
		      displayName = resourceInfo.name;
		      compareProvider = resourceInfo.compareProvider;
		  }
		  // Every delta, deletes included, contributes a source-side entry built with the source
		  // version. When no ResourceInfo was found, the entry has neither displayName nor
		  // compareProvider.
		  JSONObject resourceDiffJsonSource = resourceDiffJson(delta.concept, delta.sourceVersion.getVersion(), displayName, deltaLiteral, compareProvider);
		  arraySource.add(resourceDiffJsonSource);
		  // The target-side entry's delta type reflects the target change only for conflicts.
		  // Otherwise it is OtherContributorChangeDelta, as worked out in getDeltaLiteral.
		  if(deltaType != Delta.Type.Add) {
			  String deltaLiteralTarget = getDeltaLiteral(delta, true);
			  JSONObject resourceDiffJsonTarget = resourceDiffJson(delta.concept, delta.targetVersion.getVersion(), displayName, deltaLiteralTarget, compareProvider);
			  arrayTarget.add(resourceDiffJsonTarget);
		  }
		  
		  
	  }
	  if (session.getType() == DeliverSession.Type.deliver) {
		  // Locking runs after all deltas are read, as one bulk request, so any failure is known
		  // before the response document is assembled.
		  RestParams params = (RestParams) p.copy(new RestParams());
		  List<String> resourceFailedToLock = lockResourcesForWorkspaceMerge(params, session.getTarget(),lockResourceList);
			 if (resourceFailedToLock.size() > 0) {
				 // The message is the bound template followed by the failed URIs joined by commas;
				 // failures a and b append a,b. The locks this call did take are then released,
				 // skipping the failed ones, and the session is deleted before the precondition
				 // failure is thrown. The client therefore needs a new session to retry.
				 StringBuffer commaSeplistOFResources = new StringBuffer(NLS.bind(RRSNLS.getNLS(MessagesCompareDeliver.class).CouldNotLockResourcesInTarget, session.getTargetName()));
				 Iterator<String> iterator = resourceFailedToLock.iterator();
				 while(iterator.hasNext()) {
					 String couldNotLockResource = iterator.next();
					 commaSeplistOFResources.append(couldNotLockResource);
					 if(iterator.hasNext()) commaSeplistOFResources.append(",");
				 }
				 unlockResourcesForWorkspaceMerge(params, session.getTarget(), lockResourceList,resourceFailedToLock);
				 jafDelService.deleteSession(p.getSessionUUID());
				 throw RRSException.newPreconditionFailedException(commaSeplistOFResources.toString());
				 
			 }
	  } 
	  
	  // The merge contributor reuses the same target array object as otherDescendant, so both
	  // serialize identical diffs.
	  resultSource.put(RESOURCE_DIFFS, arraySource);
	  resultTarget.put(RESOURCE_DIFFS, arrayTarget);
	  resultMerge.put(RESOURCE_DIFFS, arrayTarget);
	  interrimResults.put(ContributorType.DECENDANT.getName(), resultSource);
	  interrimResults.put(ContributorType.OTHERDESCENDANT.getName(), resultTarget);
	  interrimResults.put(ContributorType.MERGE.getName(), resultMerge);
	 
    return interrimResults.toString();

   
  }
	
	/**
	 * Releases target-configuration locks on each lockable concept in unlockResources, except
	 * those listed in resourcesFailedToLock, as one bulk request run as a preauthorized user.
	 * Failures never propagate: a NotFoundException is ignored and any other error is logged with
	 * the resource URI.
	 */
	private void unlockResourcesForWorkspaceMerge(RestParams params, String targetConfig, List<String> unlockResources, List<String> resourcesFailedToLock) {

		List<IServiceRequest> actions = Lists.newArrayList();
        IProjectAreaService projService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
        String resourceContext = null;
        for (String unlockableResource : unlockResources) {
        	if(resourcesFailedToLock.contains(unlockableResource) ) {
        		logger.debug("We couldn't lock the resource so don't try to unlock it: " + unlockableResource);
        		continue;
        	}
            if (isResourceLockable(unlockableResource)) {
                // The project context is resolved once, from the first lockable resource. It is
                // used for the whole bulk request and for every release request in it.
                if (resourceContext == null) {
                    resourceContext = projService.getProjectForResource(unlockableResource, (RestParams) params.copy(new RestParams()));
                }
                actions.add(getUnlockServiceRequest(params, targetConfig, unlockableResource, resourceContext));
            }
        }

        // IGNORE_AND_CONTINUE lets every request run. Each outcome surfaces only when getResponse
        // is called in the loop below.
        Collection<IServiceExchange> responses = 
        	CoreServices.bulk(
        			new CoreParams()
        			.setPreauthorizedUser()
        			.setConfigurationUri(targetConfig)
        			.setProjectContext(resourceContext)
        			.setExceptionStrategy
        				(ServiceParams.ExecutionExceptionStrategy.IGNORE_AND_CONTINUE),
        			actions);

        for (IServiceExchange exchange : responses) {
        	try {
        		exchange.getResponse();
        	} catch(NotFoundException e) {
        		//Already released. Do nothing
        	} catch(Exception e) {
                    logger.warn(new StringBuilder("Attempt to unlock the resource in target stream failed :").append(((LockParams)exchange.getRequest().getParameters().as(LockParams.class)).getResourceURI()).toString(),e);
        	}
        }
		
	}
	
	 /**
	  * Acquires locks for the current user on every lockable concept in the target configuration
	  * through one bulk request, and returns the URIs that could not be locked. A forbidden
	  * response records the resource named in the returned lock. Precondition-failed and not-found
	  * responses are let through without recording anything.
	  */
	 private List<String> lockResourcesForWorkspaceMerge(RestParams params, String targetConfig,
	            List<String> lockResources) {

	        List<IServiceRequest> actions = Lists.newArrayList();
	        List<String> unableToLock = Lists.newArrayList();
	        IProjectAreaService service =  (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
	        // The lock creator is the project area service's current user, while the requests
	        // themselves run preauthorized.
	        String user = service.getCurrentUser();
	        String resourceContext = null;
	       
	        for (String conceptUri : lockResources) {
	            if (isResourceLockable(conceptUri)) {
	                if (resourceContext == null) {
	                    resourceContext = service.getProjectForResource(conceptUri, (RestParams) params.copy(new RestParams()));
	                }
	                
	                LockParams lockParams = new LockParams();
	                lockParams.setConfigurationUri(targetConfig);
	                lockParams.setResourceURI(conceptUri);
	                lockParams.setLockCreator(user);
	                lockParams.setPreauthorizedUser();
	                lockParams.setIfDoesNotMatch("*");
	                lockParams.setIfMatches(null);
	                lockParams.setProjectContext(resourceContext);
	                IServiceRequest lockRequest = ILockService.ACQUIRE.create(lockParams);
	                actions.add(lockRequest);
	            }
	        }

	        CoreParams coreParams = new CoreParams();
	        coreParams.setConfigurationUri(targetConfig);
	        coreParams.setPreauthorizedUser();
	        coreParams.setExceptionStrategy(ServiceParams.ExecutionExceptionStrategy.IGNORE_AND_CONTINUE);
	        coreParams.setProjectContext(resourceContext);

	        Collection<IServiceExchange> responses = CoreServices.bulk(coreParams, actions);
	        Exception lockFailure = null;
	        for (IServiceExchange exchange : responses) {
	        	try {
	        		exchange.getResponse();
			    } catch (ForbiddenException fe) {
			    	//We were unable to lock the resource.
			    	//Retrieve the lock from the response and add its resource to the list of resources locked by others
			    	String clientResponseBody = fe.getClientResponseBody();
			        if(clientResponseBody!=null) {
			        	// The response body is parsed as the lock that blocked the request, and
			        	// that lock's resource URI is what later appears in the client's error
			        	// message. When the body is absent or fromRDF returns null, nothing is
			        	// recorded for that request.
			        	Lock lock = Lock.fromRDF(StreamUtil.stringToUTFByteStream(clientResponseBody));
			        	if(lock!=null) {
			        		unableToLock.add(lock.getResourceURI());
			        	}
			        }
			    } catch(PreconditionFailedException e) {
			    	logger.warn("Seems like the current user has the lock for this resource. Just ignore this and allow the delivery");
	        	} catch(NotFoundException e) {
	        		//Already released. Do nothing
	        	} catch(Exception e) {
	        		// Any other failure is rethrown unchecked and aborts the whole lock step once
	        		// every response has been read. Locks acquired by this call are released first.
	        		unableToLock.add(((LockParams)exchange.getRequest().getParameters().as(LockParams.class)).getResourceURI());
	        		if (lockFailure == null) lockFailure = e;
	        	}
	        }
	        if (lockFailure != null) {
	        	// The rollback releases everything in lockResources except the collected failures.
	        	// Throwables.propagate then rethrows the first failure, wrapping a checked
	        	// exception in a RuntimeException. Later failures are only recorded in
	        	// unableToLock.
	        	unlockResourcesForWorkspaceMerge(params, targetConfig, lockResources, unableToLock);
	        	Throwables.propagate(lockFailure);
	        }
	        
	        return unableToLock;
	    }
	/**
	 * Builds a RELEASE request with the same resource, configuration, preauthorization, match
	 * values and project context as the ACQUIRE requests, but without a lock creator.
	 */
	private IServiceRequest getUnlockServiceRequest(RestParams params, String configurationUri, String conceptUri, String resourceContext) {
        LockParams lockParams = new LockParams();
        lockParams.setResourceURI(conceptUri);
        lockParams.setConfigurationUri(configurationUri);
        lockParams.setPreauthorizedUser();
        lockParams.setIfDoesNotMatch("*");
        lockParams.setIfMatches(null);
        lockParams.setProjectContext(resourceContext);
        return ILockService.RELEASE.create(lockParams);
	  }
	
	/**
	 * A concept is lockable only when the service registry maps it to the Resources service and
	 * its slug does not start with S_. Within the Resources service this is the exact complement
	 * of isModuleStructure. Each call looks the mapping up in the registry again.
	 */
	private boolean isResourceLockable(String resourceUrl) {
   	 IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
        IRRSResourceMapping mapping = serviceInfoRegistry.getResourceMapping(resourceUrl);
        String slug = mapping.getFrontingResourceName();
        String associatedServiceName = mapping.getAssociatedServiceInfo().getFrontingName();

        boolean isResourcesUrl = associatedServiceName.equals(RRCConstants.Service.Resources.getName());

        boolean isLockable = false;
        if (isResourcesUrl && !slug.startsWith("S_")) // exclude module structure slugs
            isLockable = true;
        return isLockable;
    }
   
   
    
	/**
	 * Splits the deltas into two groups. Deleted ones are looked up by target version in the
	 * target configuration; the rest are looked up by source version in the source configuration.
	 * Both results are merged into one map keyed by version URI. The request parameters are copied
	 * into a fresh RestParams that both lookups share.
	 */
	private Map<String, ResourceInfo> getTitlesOfRMArtifacts(DeliverServiceParameters p, Collection<Delta> sessionDeltas, DeliverSession session) throws Exception {
	  List<ConceptVersionPair> resourceURIs = new ArrayList<ConceptVersionPair>(2*sessionDeltas.size());
	  List<ConceptVersionPair> resourceURIsDeleted = new ArrayList<ConceptVersionPair>();
      Iterator<Delta> deltas = sessionDeltas.iterator();
      while (deltas.hasNext()) {
    	  Delta next = deltas.next();
    	  if(next.type == Delta.Type.Delete) {
    		  resourceURIsDeleted.add(new ConceptVersionPair(next.concept, next.targetVersion.getVersion()));
    	  } else {
    		  resourceURIs.add(new ConceptVersionPair(next.concept, next.sourceVersion.getVersion()));
    	  }
      } 
      RestParams params = new RestParams();
      p.copy(params);
      //get the list of titles of the RM resources
      Map<String, ResourceInfo> versionToInfoMap = getResourceInfoMap(params, resourceURIs, session.getSource());
      if(resourceURIsDeleted.size()>0) {
    	  // Titles of the deleted RM resources are looked up in the target configuration.
    	  Map<String, ResourceInfo> versionToInfoMapDeleted = getResourceInfoMap(params, resourceURIsDeleted, session.getTarget());
    	  //Now join the two maps together.
    	  versionToInfoMap.putAll(versionToInfoMapDeleted);
      }
	  return versionToInfoMap;
      
  }
	
	/**
	 * Creates a contributor object holding the configuration URI and the contributor id. The
	 * display name is left out when null, as for the merge contributor.
	 */
	private JSONObject getContributorJSON(String configUrl, String contribId, String configName) {
		
		JSONObject resultSource = new JSONObject();
		resultSource.put(CONTRIBUTOR_URI, configUrl);
		resultSource.put(CONTRIBUTOR_ID, contribId);
		if(configName!=null) {
		    resultSource.put(CONTRIBUTOR_DISPLAY_NAME, configName);
		}
		return resultSource;
	}
	
	/**
	 * Translates a delta's type into the client literal. The target side of a non-conflicting
	 * delta always gets OtherContributorChangeDelta. Otherwise the source side switches on
	 * delta.type and the target side on delta.targetType. An unmatched type gives
	 * OtherContributorChangeDelta on the target side and null on the source side, and
	 * resourceDiffJson then omits the null. For example, a Change delta without conflict yields
	 * ChangeDelta for the source and OtherContributorChangeDelta for the target.
	 */
	private String getDeltaLiteral(Delta delta, boolean isTarget) {
		String deltaLiteral = null;
		String noChangeInTarget = "OtherContributorChangeDelta";
		if(isTarget && !delta.isConflict) {
			return noChangeInTarget;
		}
		Delta.Type type = isTarget? delta.targetType:delta.type;
		 switch(type) {
		 case Add : deltaLiteral = DeltaType.ADD_DELTA.getName(); break;
		 case Delete: deltaLiteral = DeltaType.DELETE_DELTA.getName(); break;
		 case Change: deltaLiteral = DeltaType.CHANGE_DELTA.getName(); break;
		 default: if(isTarget) deltaLiteral = "OtherContributorChangeDelta";
		 }
		return deltaLiteral;
	}
	
	/**
	 * Literals sent as deltaType for add, delete and change deltas.
	 */
	public enum DeltaType  {
		ADD_DELTA("AddDelta"),
		DELETE_DELTA("DeleteDelta"),
		CHANGE_DELTA("ChangeDelta");
		
		public String getName() {
			return this.name;
		}
		
		private DeltaType(String name) {
			this.name = name;
		}
		
		String name;
	}
	
	/**
	 * Names used both as top-level keys of the interim results and as each contributor's
	 * contributorId.
	 */
	public enum ContributorType {
		ANCESTOR("ancestor"),
		OTHERDESCENDANT("otherDescendant"),
		MERGE("merge"),
		DECENDANT("descendant");
		String name;
		
		public String getName() {
			return this.name;
		}
		
		private ContributorType(String name) {
			this.name = name;
		}
		
	}
	
	 /**
	  * Builds one diff entry. version, deltaType and compareProvider are added only when non-null,
	  * and displayName only when both a name and a version exist. The label appends the version's
	  * last path segment: the name Req with a version ending in /42 gives Req version 42. An empty
	  * name, as set for artifact types, gives a label that starts with a space.
	  */
	 public JSONObject resourceDiffJson(String conceptUri, String version, String displayName, String deltaLiteral, String compareProvider) {
	      JSONObject json = new JSONObject();
	      json.put(CONCEPT, conceptUri);
	      if(version != null) {
	         json.put(VERSION, version);
	      }
	      if (displayName != null && version != null) {
	    	  String label = displayName;
	          label = label + " version " + getIdFromUrl(version);
	          json.put(DISPLAY_NAME, label);
	      }
	      if(deltaLiteral != null) {
	          json.put(DELTA_TYPE, deltaLiteral);
	      }
	      if (compareProvider != null) {
	          json.put(COMPARE_PROVIDER, compareProvider);
	      }
	      return json;
	  }
	
	 /**
	  * Creates a model carrying the prefixes of the XmlNamespaces entries Rdf, RRS30, VvcDeliver,
	  * DcTerms and Vvc, as used for deliver session output.
	  */
	 public static Model initialiseVVCModel() {
	    return initialiseRRMModel(XmlNamespaces.Rdf, XmlNamespaces.RRS30, XmlNamespaces.VvcDeliver, XmlNamespaces.DcTerms, XmlNamespaces.Vvc);
	}	
	    
	/**
	 * Creates an empty default Jena model and registers each namespace's prefix and URL on it. A
	 * null array yields a model with no prefixes.
	 */
	public static Model initialiseRRMModel(XmlNamespaces... namespaces) {
	    Model rrmModel = ModelFactory.createDefaultModel();
	    if(namespaces!=null) {
    		for(XmlNamespaces namespace: namespaces) {
    			PrefixMapping prefixMapping = rrmModel.setNsPrefix(namespace.getPrefix(), namespace.getURL());
    			rrmModel.setNsPrefixes(prefixMapping);
    		}
	    	return rrmModel;	    	
	    } 
	    return rrmModel;
	}

    
    
    /**
     * Display name and compare provider namespace for one resource version; either may be null.
     * toString gives name:provider with null parts left empty, for example :provider when only the
     * provider is set.
     */
    static private class ResourceInfo {
        public final String name;
        public final String compareProvider;
        
        ResourceInfo(String name, String compareProvider) {
            this.name = name;
            this.compareProvider = compareProvider;
        }
        
        ResourceInfo(String name) {
            this(name, null);
        }
        
        @Override
        public String toString() {
        	StringBuilder sb = new StringBuilder();
        	if(name!=null) {
        		sb.append(name);
        	}
        	sb.append(':');
        	if(compareProvider!=null) {
        		sb.append(compareProvider);
        	}
        	return sb.toString();
        }
    }

    /**
     * Pairs a concept URI with the version URI whose title is wanted. getResourceInfoMap keys its
     * result by the version.
     */
    static private class ConceptVersionPair {
        public final String conceptURI;
        public final String versionURI;
        
        public ConceptVersionPair(String conceptURI, String versionURI) {
            this.conceptURI = conceptURI;
            this.versionURI = versionURI;
        }
    }
    
    /**
     * Prefix stripped from short type names. For example, a type URI ending in /navigation#folder
     * reduces to folder, which then matches FOLDER_TYPE.
     */
    private static final String NAVIGATION_TYPE = "navigation#";
    private static final String ARTIFACT_TYPE = "Artifact";
    private static final String LINK_TYPE = "Link";
    private static final String FOLDER_TYPE = "folder";
    private static final String COMPOSITEARTIFACT_TYPE = "CompositeArtifact";
    private static final String VIEW_TYPE = "View";
    private static final String TAG_TYPE = "tag";
    private static final String GLOSSARY_TERM_INFO_TYPE = "GlossaryTermInfo";
    /**
     * Types shown with the artifact compare provider and an empty title.
     */
    private static final List<String> ARTIFACT_PROVIDER_TYPE_LIST 
        = Collections.unmodifiableList(
                Arrays.asList(ARTIFACT_TYPE, LINK_TYPE, VIEW_TYPE, TAG_TYPE, GLOSSARY_TERM_INFO_TYPE, COMPOSITEARTIFACT_TYPE));
    
    private static final String ENUM_ENTRY_TYPE = "enumEntry";
    private static final String LINK_TYPE_TYPE = "LinkType";
    private static final String OBJECT_TYPE_TYPE = "ObjectType";
    private static final String ATTRIBUTE_TYPE_TYPE = "AttributeType";
    private static final String ATTRIBUTE_DEFINITION_TYPE = "AttributeDefinition";
    private static final String LINK_PREFERENCES_TYPE = "LinkPreferences";
    private static final String REQ_IF_DEFINITION_TYPE = "ReqIFDataDefinition";
    private static final String REQ_IF_PACKAGE_TYPE = "ReqIFPackage";
    /**
     * Types shown with the type-system compare provider and a title of the form type: title.
     */
    private static final List<String> TYPE_SYSTEM_PROVIDER_TYPE_LIST 
        = Collections.unmodifiableList(
                Arrays.asList(LINK_TYPE_TYPE, OBJECT_TYPE_TYPE, ATTRIBUTE_TYPE_TYPE, 
                        ATTRIBUTE_DEFINITION_TYPE, ENUM_ENTRY_TYPE, LINK_PREFERENCES_TYPE, REQ_IF_DEFINITION_TYPE, REQ_IF_PACKAGE_TYPE));
    
    /**
     * Returns a map from version URI to ResourceInfo. Concepts already classified by their service
     * mapping or by their URI prefix get a fixed entry without a query. The rest go into one
     * SPARQL query against configUri for rdf:type and dc:title. Any concept the query does not
     * return falls back to no title and the artifact provider.
     */
    public final Map<String, ResourceInfo> getResourceInfoMap(RestParams params, List<ConceptVersionPair> resourceVersionURIs, String configUri) throws Exception {
        Map<String, ResourceInfo> map = new HashMap<String, ResourceInfo>();
        Map<String,String> retrieveMap=new HashMap<String,String>();

        for (ConceptVersionPair resourceURIs : resourceVersionURIs) {
            // The checks run in order and the first match wins. Module structures get the
            // localized module structure label, while wrapped, ReqIF and view resources get no
            // title.
            if (isModuleStructure(resourceURIs.conceptURI)) {
                ResourceInfo resInfo = new ResourceInfo(NLS.bind(RRSNLS.getNLS(MessagesCompareDeliver.class).ChangesetContents_ModuleStructure, "", ""), COMPARE_ARTIFACT_NAMESPACE);
                map.put(resourceURIs.versionURI, resInfo);
            }
            
            else if(isWrappedResource(resourceURIs.conceptURI)){
                ResourceInfo resInfo = new ResourceInfo(null,COMPARE_ARTIFACT_NAMESPACE);
                map.put(resourceURIs.versionURI, resInfo);
            }
            else if(isReqIFResource(resourceURIs.conceptURI)){
                ResourceInfo resInfo = new ResourceInfo(null,COMPARE_ARTIFACT_NAMESPACE);
                map.put(resourceURIs.versionURI, resInfo);
            }
            else if(isViewResource(resourceURIs.conceptURI)){
                ResourceInfo resInfo = new ResourceInfo(null,COMPARE_ARTIFACT_NAMESPACE);
                map.put(resourceURIs.versionURI, resInfo);
            }
            
            else {
            	// Bookmark and comment URIs are recognised by prefix: the configured front-side
            	// URL, a slash and the service name. Both prefixes are rebuilt for each pair that
            	// reaches this branch.
            	String BOOKMARK_STORAGE_AREA_URI = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(RRCConstants.Service.Bookmarks.getName()).toString();
            	String COMMENT_STORAGE_AREA_URI = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(RRCConstants.Service.Comments.getName()).toString();
            	if (resourceURIs.conceptURI.startsWith(BOOKMARK_STORAGE_AREA_URI)) {                
            		ResourceInfo resInfo = new ResourceInfo(null,COMPARE_ARTIFACT_NAMESPACE);
            		map.put(resourceURIs.versionURI, resInfo);
            	} else if (resourceURIs.conceptURI.startsWith(COMMENT_STORAGE_AREA_URI)) {                
            		ResourceInfo resInfo = new ResourceInfo(null,COMPARE_ARTIFACT_NAMESPACE);
            		map.put(resourceURIs.versionURI, resInfo);
            	} else {
                    // Keyed by concept because query rows return the concept. If the same concept
                    // appears twice, only its last version is kept.
                    retrieveMap.put(resourceURIs.conceptURI, resourceURIs.versionURI);
            	}
            }
        }
        
		String queryStr = 
			"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
			"PREFIX dc: <http://purl.org/dc/terms/>\n" +
			
			"SELECT ?resource ?title ?type" 
			+ "\nWHERE { \n"+
			"VALUES ?resource {%VALUES%} \n"+
			"OPTIONAL {?resource rdf:type ?type}\n"+
			"OPTIONAL {?resource dc:title ?title}\n"
			+ "}\n";
		// The query runs in the configuration the caller chose, so titles and types are those of
		// that configuration.
		QueryParams qp = (QueryParams) params.copy(new QueryParams()); 
		qp.setConfigurationUri(configUri);
		
		// Each concept becomes <uri> followed by a space, so concepts a and b give <a> <b> . With
		// no concepts to query the VALUES block is empty and the query still runs.
		StringBuilder valuesArgs = new StringBuilder();
		for (String thisResource : retrieveMap.keySet()) {
			// Add URI in angle brackets
			valuesArgs.append('<');
			valuesArgs.append(thisResource);
			valuesArgs.append('>');
			valuesArgs.append(' ');
		}
		queryStr = queryStr.replace("%VALUES%", valuesArgs.toString());		
      	QueryResults queryResults = QueryServiceUtil.querySparql(queryStr, params, qp, null, true, true);
      @SuppressWarnings("unchecked")
      List<Result> results = queryResults.getResults();
      Set<String> foundResults=new HashSet<String>();
      for (Result queryResult:results) {
      	// Both patterns are OPTIONAL, so a concept with several types yields several rows. Each
      	// accepted row overwrites the entry for its version, so the last accepted row decides.
      	String conceptUri = queryResult.getBindingByName("resource").getUri();
      	foundResults.add(conceptUri);
      	String versionUri=retrieveMap.get(conceptUri);
        Binding typeBinding = queryResult.getBindingByName("type");
        String type=null;
        if (typeBinding!=null) {
         type=typeBinding.getUri();
        }
        if(type!=null) {
           // Keeps the text after the last slash and drops a leading navigation# prefix, giving
           // the short type name that is compared against the lists below.
           type = type.substring(type.lastIndexOf("/") + 1);
           if(type.startsWith(NAVIGATION_TYPE)) {
              type = type.substring(NAVIGATION_TYPE.length());
           }
        }
        // Rows with no type, or with a concept that has no pending version, add no entry.
        if (type==null || versionUri==null) continue;
        String title=null;
        String compareProviderNamespace;
        // CompositeArtifact is tested before the artifact list that also contains it. It therefore
        // gets the module structure root label instead of an empty title.
        if ("CompositeArtifact".equals(type)) {
        	compareProviderNamespace = COMPARE_ARTIFACT_NAMESPACE;
        	 title = NLS.bind(RRSNLS.getNLS(MessagesCompareDeliver.class).ChangesetContents_ModuleStructureRoot, "", "");
        } else if(ARTIFACT_PROVIDER_TYPE_LIST.contains(type)) {
            compareProviderNamespace = COMPARE_ARTIFACT_NAMESPACE;
            title = ""; // No names
        } else if(FOLDER_TYPE.equals(type)) {
            compareProviderNamespace = COMPARE_FOLDER_NAMESPACE;
            //No names
        } else if(TYPE_SYSTEM_PROVIDER_TYPE_LIST.contains(type)) {
            // A type-system item of type ObjectType titled Priority becomes ObjectType: Priority.
            // Without a title it is just ObjectType.
            title = queryResult.getString("title");
            // Show the type system item's type and title, if any
            title = type + (title != null ? (": " + title) : "");
            compareProviderNamespace = COMPARE_TYPE_SYSTEM_NAMESPACE;
        } else {
            // Any other type gets the default provider and a null title.
            compareProviderNamespace = COMPARE_DEFAULT_NAMESPACE;
        }
        ResourceInfo resInfo = new ResourceInfo(title, compareProviderNamespace);
        map.put(versionUri, resInfo);
      }
      // Only the counts are compared. When every queried concept produced at least one row, the
      // fallback loop is skipped.
      if (foundResults.size()!=retrieveMap.keySet().size()) {
		  //Resources the query did not return get no title and the artifact compare provider
		     for (String thisConcept:retrieveMap.keySet()) {
		    	 if (!foundResults.contains(thisConcept)) {
		    		ResourceInfo resInfo = new ResourceInfo(null,COMPARE_ARTIFACT_NAMESPACE);
		            map.put(retrieveMap.get(thisConcept), resInfo);
		    	 }
		     }
		     return map;
      }
      return map;        
    }
    
    /**
     * True when the concept maps to the Resources service and its slug starts with S_.
     * getResourceInfoMap tests this first, and isResourceLockable excludes exactly these concepts.
     */
    private static boolean isModuleStructure(String conceptURI) {
        IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
        IRRSResourceMapping mapping = serviceInfoRegistry.getResourceMapping(conceptURI);
        String slug = mapping.getFrontingResourceName();
        String associatedServiceName = mapping.getAssociatedServiceInfo().getFrontingName();

        boolean isResourcesUrl = associatedServiceName.equals(RRCConstants.Service.Resources.getName());

        if (isResourcesUrl && slug.startsWith("S_")) // module structure slugs start with S_
            return true;
        return false;
    }
    
    /**
     * True when the registry maps the concept to the WrappedResources service.
     */
    private static boolean isWrappedResource(String conceptURI){
        IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
        IRRSResourceMapping mapping = serviceInfoRegistry.getResourceMapping(conceptURI);
        String associatedServiceName = mapping.getAssociatedServiceInfo().getFrontingName();
        return associatedServiceName.equals(RRCConstants.Service.WrappedResources.getName());
    }
    
    /**
     * True when the registry maps the concept to the ReqIfPackages service.
     */
    private static boolean isReqIFResource(String conceptURI){
        IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
        IRRSResourceMapping mapping = serviceInfoRegistry.getResourceMapping(conceptURI);
        String associatedServiceName = mapping.getAssociatedServiceInfo().getFrontingName();
        return associatedServiceName.equals(RRCConstants.Service.ReqIfPackages.getName());
    }
    
    /**
     * True when the registry maps the concept to the Views service.
     */
    private static boolean isViewResource(String conceptURI){
        IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
        IRRSResourceMapping mapping = serviceInfoRegistry.getResourceMapping(conceptURI);
        String associatedServiceName = mapping.getAssociatedServiceInfo().getFrontingName();
        return associatedServiceName.equals(RRCConstants.Service.Views.getName());
    }
}
