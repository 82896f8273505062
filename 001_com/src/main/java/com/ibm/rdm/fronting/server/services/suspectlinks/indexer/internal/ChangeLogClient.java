/*
 * Keeps a suspect-link index in step with one tracked application's tracked resource set, polling
 * it on a single daemon thread at a fixed delay. The constructor reads the application's URI, TRS
 * URI and tracking interval, then starts the task. Each run reloads the stored application
 * resource and reschedules if the interval changed. Otherwise it acts on the stored state: in the
 * active state it replays new change log entries, and in the reindex state it clears the index,
 * rebuilds it from the TRS base and replays entries since the cutoff. Status, state, timestamp and
 * the last processed event id and order are written back with an If-Match on the etag; the task's
 * position fields carry that position from the read to the write.
 */
package com.ibm.rdm.fronting.server.services.suspectlinks.indexer.internal;

import com.google.common.collect.Sets;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.counter.CounterService;
import com.ibm.rdm.fronting.server.counter.ICounter;
import com.ibm.rdm.fronting.server.counter.TimeCounter;
import com.ibm.rdm.fronting.server.exception.ConflictException;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.ServiceProviderUnavailableException;
import com.ibm.rdm.fronting.server.services.suspectlinks.IEntriesService;
import com.ibm.rdm.fronting.server.services.suspectlinks.IProfilesService;
import com.ibm.rdm.fronting.server.services.suspectlinks.ISuspectLinkIndexService;
import com.ibm.rdm.fronting.server.services.suspectlinks.SuspectModel;
import com.ibm.rdm.fronting.server.services.suspectlinks.discovery.IDiscoveryBuilder;
import com.ibm.rdm.fronting.server.services.suspectlinks.indexer.exceptions.internal.CutoffEventNotFoundException;
import com.ibm.rdm.fronting.server.services.suspectlinks.indexer.exceptions.internal.InvalidResourceException;
import com.ibm.rdm.fronting.server.services.suspectlinks.indexer.model.internal.Base;
import com.ibm.rdm.fronting.server.services.suspectlinks.indexer.model.internal.ChangeLogEntry;
import com.ibm.rdm.fronting.server.services.suspectlinks.indexer.model.internal.IndexedLink;
import com.ibm.rdm.fronting.server.services.suspectlinks.indexer.model.internal.ResourceShape;
import com.ibm.rdm.fronting.server.services.suspectlinks.indexer.model.internal.SuspectEntry;
import com.ibm.rdm.fronting.server.services.suspectlinks.indexer.model.internal.TrackedResourceSet;
import com.ibm.rdm.fronting.server.services.suspectlinks.internal.SuspectConstants;
import com.ibm.rdm.fronting.server.services.suspectlinks.internal.SuspectConstants.TrackedApplicationStatus;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.osgi.util.NLS;

/**
 * One instance per tracked application resource. Polling lasts as long as the executor it creates,
 * and deleteClient both stops polling and clears the links indexed under the TRS captured at
 * construction.
 */
public class ChangeLogClient {

	private static final PerfLog.Logger logger = PerfLog.getLogger(ChangeLogClient.class);
	
	/**
	 * Replaced on every call to scheduleChangeLogTask; it is null only before the first schedule
	 * in the constructor.
	 */
	private ScheduledExecutorService executorService = null;
	/**
	 * trackedApplicationUrl names the stored resource reread on every run. trs is the TRS URI
	 * fixed at construction and used only by deleteClient; the task keeps its own trs field, which
	 * is rebuilt on each active or reindex run.
	 */
	private final String trackedApplicationUrl, trs;
	/**
	 * Delay in seconds between runs. The task overwrites it when the stored interval changes, and
	 * the new value takes effect through rescheduling.
	 */
	private long timerInterval = 0;
	
	/**
	 * The resource must carry a trackedResourceSet and a trackingInterval. Scheduling starts
	 * inside the constructor with zero initial delay, so the first run can begin before the
	 * constructor returns.
	 */
	public ChangeLogClient(Resource trackedApplication) {
		this.trackedApplicationUrl = trackedApplication.getURI();
		this.trs = trackedApplication.getPropertyResourceValue(SuspectModel.trackedResourceSet).getURI();
		this.timerInterval = trackedApplication.getRequiredProperty(SuspectModel.trackingInterval).getLiteral().getLong();
		
		this.scheduleChangeLogTask();
	}
	
	/**
	 * Clearing happens only while the executor is still running, so a second call does nothing.
	 * The task calls this on itself when the application is gone; shutdown lets the current run
	 * finish but starts no further runs.
	 */
	public void deleteClient() {
		if (executorService != null && !executorService.isShutdown()) {
			executorService.shutdown();
			((ISuspectLinkIndexService)Activator.getInstance().getService(ISuspectLinkIndexService.class)).clearIndexedLinks(trs);
		}
	}
	
	/**
	 * Reads as a preauthorized user. The response supplies both the RDF model, through getAdapter,
	 * and the etag that updateTrackedApplication later sends as If-Match.
	 */
	private IServiceResponse getTrackedApplicationResource() {
		StorageParams params = new StorageParams();
		params.setPreauthorizedUser();
		IStorageService storageService = (IStorageService)Activator.getInstance().getService(IStorageService.class);
		return storageService.retrieveResource(params.setURI(trackedApplicationUrl));
	}
	
	/**
	 * Shuts down any previous executor before creating the new one, so only one schedule per
	 * client stays live. When called from inside a run, the old run still completes, while a fresh
	 * ChangeLogTask on the new executor starts at delay zero.
	 */
	private void scheduleChangeLogTask() {
		if (executorService != null && !executorService.isShutdown()) {
			executorService.shutdown();
		}
		
		executorService = Executors.newSingleThreadScheduledExecutor(DaemonThreadFactory.getInstance());
		// With a fixed delay, each run starts timerInterval seconds after the previous one ends,
		// so runs on one executor never overlap. ScheduledExecutorService rejects a delay of zero
		// or less with IllegalArgumentException.
		executorService.scheduleWithFixedDelay(new ChangeLogTask(), 0, timerInterval, TimeUnit.SECONDS);
	}
	
	/**
	 * One poll of the tracked application. Its fields hold the change log position between reading
	 * it from storage and writing it back, and the TRS that the helper methods use for URLs and
	 * change log access.
	 */
	private class ChangeLogTask implements Runnable {
		/**
		 * Milliseconds of accumulated processing time between progress writes. For example,
		 * resources taking 200 ms each trigger a progress update after every 300 successfully
		 * processed resources.
		 */
		private static final int UPDATE_INTERVAL = 60000;
		/**
		 * Maximum URIs per SPARQL VALUES batch: 600 distinct changed URIs are queried in batches
		 * of 256, 256 and 88.
		 */
		private static final int VALUES_LIMIT = 256;
		
		private Resource trackedApplicationResource = null;
		private TrackedResourceSet trs;
		/**
		 * rdf:nil is the starting position, and rebuildIndex restores it before a rebuild. Every
		 * run that does not reschedule overwrites it from storage.
		 */
		private String lastChangeEventId = RDF.nil.getURI();
		/**
		 * A null order is stored as an empty string and read back as null.
		 */
		private BigInteger lastChangeEventOrder = null;
		
		@Override
		public void run() {
			// One timer counter per task class name. run.stop sits in the finally block, so every
			// run is timed, even one that throws.
			TimeCounter timer = CounterService.getInstance().createCounter("TimerTasks", TimeCounter.class, getClass().getName(), null, ICounter.Unit.Time);
			TimeCounter.Run run = timer.start();
			try {
				IServiceResponse response = getTrackedApplicationResource();
				// Rereading on every run picks up state changes made elsewhere, such as a
				// suspension or a reindex request.
				trackedApplicationResource = ((Model)response.getAdapter(Model.class)).getResource(trackedApplicationUrl);
				long newTimerInterval = trackedApplicationResource.getRequiredProperty(SuspectModel.trackingInterval).getLiteral().getLong();
				
				// When the interval changed, this run only reschedules and writes no status; the
				// new task does the work right away.
				if (newTimerInterval != timerInterval) {
					timerInterval = newTimerInterval;
					scheduleChangeLogTask();
				} else {
					lastChangeEventId = trackedApplicationResource.getPropertyResourceValue(SuspectModel.lastChangeEvent).getURI();

					Statement changeEventOrder = trackedApplicationResource.getProperty(SuspectModel.lastOrderId);				
					// An empty literal means no order; otherwise the text is parsed as a
					// BigInteger, so "42" becomes 42.
					lastChangeEventOrder = changeEventOrder.getLiteral().getString().equals("") ? null : new BigInteger(changeEventOrder.getLiteral().getString());
					
					// Dispatch on state. Suspended sets a status that is never written. Active
					// replays changes, and reindex rebuilds. Any other state leaves status null
					// and state unchanged, so only the timestamp and position are rewritten.
					String stateUri = trackedApplicationResource.getPropertyResourceValue(SuspectModel.state).getURI();
					String status = null;
					if (SuspectModel.stateSuspended.getURI().equals(stateUri)) {
						status = TrackedApplicationStatus.SUSPENDED.getStatus();
					} else if (SuspectModel.stateActive.getURI().equals(stateUri)) {
						Resource trsUrl = trackedApplicationResource.getPropertyResourceValue(SuspectModel.trackedResourceSet);
						try {
							trs = new TrackedResourceSet(trsUrl.getURI());
							try {
								// Fetches the entries after the stored event id and order. If that
								// event is no longer in the log, CutoffEventNotFoundException is
								// thrown.
								List<ChangeLogEntry> changeLogEntries = trs.getChangeLogEntriesSince(lastChangeEventId, lastChangeEventOrder);
								
								if (!changeLogEntries.isEmpty()) {
									// compute context-ids in batches
									Set<String> projectContexts = null;
									// Context ids are gathered only for a TRS under the RDM
									// front-side URL. For any other TRS, projectContexts stays
									// null, and getServiceProvidersModel then keeps every service
									// provider of the publisher.
									IConfig configService =  (IConfig) ServiceManager.getService(this, IConfig.class);
									if (trsUrl.getURI().startsWith(configService.getRDMFrontSideURL())) {
										// this is the RDM indexing TRS so query for the associated context Id
										Set<String> changedItemUris = Sets.newHashSet();
										projectContexts = Sets.newHashSet();
										ArrayList<String> nextQueryItemUris = new ArrayList<String>(VALUES_LIMIT);
										for (Iterator<ChangeLogEntry> it = changeLogEntries.iterator(); it.hasNext();) {											
											String thisURI = it.next().getChanged();
											// Set.add returns false for a repeated URI, so each
											// changed resource is queried once even when it has
											// several entries.
											if (changedItemUris.add(thisURI)) {
												nextQueryItemUris.add(thisURI);
												// Flushes a full batch as soon as it reaches
												// VALUES_LIMIT.
												if (nextQueryItemUris.size() >= VALUES_LIMIT) {
													runResourceContextSelectSPARQL(nextQueryItemUris, projectContexts);
													nextQueryItemUris.clear();
												}
											}
										}
										// Sends the final partial batch, if any.
										if (!nextQueryItemUris.isEmpty()) {
											runResourceContextSelectSPARQL(nextQueryItemUris, projectContexts);
										}
									}
									
									// Writes "0 of N" progress before the long work starts, with N
									// the number of entries.
									updateProgress(TrackedApplicationStatus.UPDATING.getStatus(), 0, changeLogEntries.size());
									
									// Shapes here include each shape's own URI as a describe, and
									// processSuspicion is true, so modifications can create
									// suspect entries.
									Model serviceProvidersModel = getServiceProvidersModel(projectContexts);
									processChangeLogEntries(changeLogEntries, getLinkTypesForServiceProviders(serviceProvidersModel), 
											getResourceShapesForServiceProviders(serviceProvidersModel, true), true);
								} else {
									logger.debug("No entries to process for " + trsUrl);
								}								
								
								// Set even when there were no entries, since the index already
								// matches the log.
								status = TrackedApplicationStatus.UP_TO_DATE.getStatus();
							} catch (CutoffEventNotFoundException e) {
								status = TrackedApplicationStatus.ERROR.getStatus();
								stateUri = SuspectModel.stateReindex.getURI();
								
								logger.error(e.getMessage(), e);
							}
						} catch (Exception e) {
							status = TrackedApplicationStatus.ERROR.getStatus();
							logger.error(status, e);
						}
					} else if (SuspectModel.stateReindex.getURI().equals(stateUri)) {
						Resource trsUrl = trackedApplicationResource.getPropertyResourceValue(SuspectModel.trackedResourceSet);
						try {
							trs = new TrackedResourceSet(trsUrl.getURI());
							// Resets the position so that a failure during the rebuild cannot save
							// a stale position.
							lastChangeEventId = RDF.nil.getURI();
							lastChangeEventOrder = null;
							
							rebuildIndex();
							
							status = TrackedApplicationStatus.UP_TO_DATE.getStatus();
							// Only a complete rebuild returns the application to the active state.
							stateUri = SuspectModel.stateActive.getURI();
						} catch (CutoffEventNotFoundException cutoff) {
							logger.debug(cutoff.getMessage());
						} catch (ServiceProviderUnavailableException e) {
							status = TrackedApplicationStatus.INDEXING_PROJECT_ERROR.getStatus();
							logger.error(String.format("Failed to rebuild the indexer. %s", e.getMessage()), e);
						} catch (Exception e) {
							status = TrackedApplicationStatus.ERROR.getStatus();
							logger.error(String.format("Failed to rebuild the indexer. %s", e.getMessage()), e);
						}
					}
					
					// Suspended runs write nothing, leaving the stored resource untouched. All
					// other cases write the status, which may be null, together with the state.
					if (status != TrackedApplicationStatus.SUSPENDED.getStatus()) {
						updateTrackedApplication(status, stateUri);
					}
				}
			} catch (GoneException ge) {
				deleteClient();
			} catch (NotFoundException nfe) {
				deleteClient();
			} catch (Exception e) {
				logger.error(TrackedApplicationStatus.ERROR.getStatus(), e);
				updateTrackedApplication(TrackedApplicationStatus.ERROR.getStatus(), null);
			} finally {
				run.stop();
			}
		}
		
		/**
		 * Rereads a fresh copy and etag before editing. A null status or stateUri leaves that
		 * property unchanged, while the timestamp, last change event and order are rewritten from
		 * the task fields every time. A ConflictException from a concurrent edit is logged at
		 * debug and this write is dropped; the position is saved by the next successful write.
		 */
		private void updateTrackedApplication(String status, String stateUri) {
			IServiceResponse response = getTrackedApplicationResource();
			try {
				Resource trackedApplicationResource = ((Model)response.getAdapter(Model.class)).getResource(trackedApplicationUrl);
				if (status != null) {
					trackedApplicationResource.removeAll(SuspectModel.status);
					trackedApplicationResource.addLiteral(SuspectModel.status, status);
				}
				
				if (stateUri != null) {
					trackedApplicationResource.removeAll(SuspectModel.state);
					trackedApplicationResource.addProperty(SuspectModel.state, trackedApplicationResource.getModel().createResource(stateUri));
				}
				
				// The timestamp uses the default time zone defined in SuspectConstants.
				XSDDateTime dateTime = new XSDDateTime(Calendar.getInstance(SuspectConstants.DEFAULT_TIME_ZONE));
				trackedApplicationResource.removeAll(SuspectModel.lastUpdated);
				trackedApplicationResource.addProperty(SuspectModel.lastUpdated, 
						trackedApplicationResource.getModel().createTypedLiteral(dateTime, XSDDatatype.XSDdateTime));
				
				trackedApplicationResource.removeAll(SuspectModel.lastChangeEvent);
				trackedApplicationResource.addProperty(SuspectModel.lastChangeEvent, 
						trackedApplicationResource.getModel().createResource(lastChangeEventId));
				
				trackedApplicationResource.removeAll(SuspectModel.lastOrderId);
				// A null order is written as an empty xsd:integer literal, which run reads back as
				// null.
				String changeEventOrder = lastChangeEventOrder == null ? "" : lastChangeEventOrder.toString();
				trackedApplicationResource.addProperty(SuspectModel.lastOrderId, 
						trackedApplicationResource.getModel().createTypedLiteral(changeEventOrder, XSDDatatype.XSDinteger));
				
				
				StorageParams params = new StorageParams();
				params.setPreauthorizedUser();
				// The etag comes from the read at the start of this method, so a change made
				// between read and write raises ConflictException instead of being overwritten.
				params.setIfMatches(response.getEtag());
				params.setContentType("application/rdf+xml");
				params.setModel(trackedApplicationResource.getModel());
				
				IStorageService storageService = (IStorageService)Activator.getInstance().getService(IStorageService.class);
				storageService.updateResource(params.setURI(trackedApplicationUrl));
			} catch(ConflictException e) {
				logger.debug("Conflict updating tracked application status", e);
			} catch(Exception e) {
				logger.error("Unable to update tracked application status", e);
			}
		}
		
		/**
		 * Fills current and total into the status message pattern with NLS.bind. For example, 300
		 * and 1000 become its first and second arguments.
		 */
		private void updateProgress(String status, int current, int total) {
			updateTrackedApplication(NLS.bind(status, current, total), null);
		}
		
		/**
		 * Order of a rebuild: mark cleanup, clear the links, wait for the indexer, index every
		 * base member, wait again, then move the position to the base cutoff and replay the
		 * entries since then.
		 */
		private void rebuildIndex() throws IOException {
			long startRebuild = System.currentTimeMillis();
			logger.debug("Rebuilding index for " + trs.getURL());
			logger.debug("Removing all indexed links for " + trs.getURL());
			
			updateTrackedApplication(TrackedApplicationStatus.REINDEX_CLEANUP.getStatus(), null);
			((ISuspectLinkIndexService)Activator.getInstance().getService(ISuspectLinkIndexService.class)).clearIndexedLinks(trs.getURL());
			// Waits so the cleared links have settled in the index before members are indexed
			// again.
			waitForIndex();
			
			// A null context set selects every service provider of the publisher. These shapes
			// omit their own URI as a describe, which matters nothing here because replay below
			// runs without suspicion.
			Model serviceProvidersModel = getServiceProvidersModel(null);
			Map<String, ResourceShape> resourceShapes = getResourceShapesForServiceProviders(serviceProvidersModel);
			Set<String> linkTypes = getLinkTypesForServiceProviders(serviceProvidersModel);
			Base base = trs.getBase();
			Set<String> members = base.getMembers();

			int currentResource = 0;
			long totalTimeSinceLastUpdate = 0;
			updateProgress(TrackedApplicationStatus.BUILDING_INITIAL_INDEX.getStatus(), currentResource, members.size());
			// A member that fails is logged and skipped. currentResource counts only successes, so
			// the last progress figure can end below the member count.
			for (String member : members) {
				long startResource = System.currentTimeMillis();
				try {
					Model resource = TrackedResourceSet.getResourceModel(member);
					processResourceLinks(resource.getResource(member), linkTypes);
					long totalTime = System.currentTimeMillis() - startResource;
					totalTimeSinceLastUpdate += totalTime;
					
					logger.debug("Processed (" + totalTime +"ms): " + member);
					currentResource++;
				} catch (Exception e) {
					logger.error("Error processing base member <" + member + ">", e);
				} finally {
					// The check sits in finally so it runs after failures too, although only
					// successful members add time.
					if (totalTimeSinceLastUpdate >= UPDATE_INTERVAL) {
						updateProgress(TrackedApplicationStatus.BUILDING_INITIAL_INDEX.getStatus(), currentResource, members.size());
						totalTimeSinceLastUpdate = 0;
					}
				}
			}
			
			waitForIndex();
			
			// Replay starts from the base cutoff with no order, covering changes made while the
			// base was being read.
			this.lastChangeEventId = base.getCutoffEvent();
			this.lastChangeEventOrder = null;
			
			List<ChangeLogEntry> changeLogEntries = trs.getChangeLogEntriesSince(base.getCutoffEvent(), null);
			// Writes UPDATING progress and the active state before the replay. Changes replayed
			// during a rebuild never create suspect entries, because processSuspicion is false.
			updateTrackedApplication(NLS.bind(TrackedApplicationStatus.UPDATING.getStatus(), 0, changeLogEntries.size()), SuspectModel.stateActive.getURI());
			
			if (!changeLogEntries.isEmpty()) {
				processChangeLogEntries(changeLogEntries, linkTypes, resourceShapes, false);
			} else {
				logger.debug("No entries to process for " + trs.getURL());
			}
			
			logger.debug("Done rebuilding index (" + (System.currentTimeMillis() - startRebuild) + " ms)");
		}
		
		/**
		 * Consumes the list from its last element to its first, removing each entry. Every entry
		 * taken, even one that later fails, becomes the saved position, so an interrupted batch
		 * resumes after the last entry taken.
		 */
		private void processChangeLogEntries(List<ChangeLogEntry> changeLogEntries, Set<String> linkTypes, Map<String, ResourceShape> resourceShapes, boolean processSuspicion) throws IOException {
			long start = System.currentTimeMillis();
			
			waitForIndex();
			
			IProfilesService profilesService = (IProfilesService)Activator.getInstance().getService(IProfilesService.class);
			Model suspectProfiles = profilesService.getSuspectProfilesForServiceProvider(null);
			
			ListIterator<ChangeLogEntry> i = changeLogEntries.listIterator(changeLogEntries.size());
			Set<String> urlsProcessed = new HashSet<String>();
			Map<String, Model> urlToResource = new HashMap<String, Model>();
			Map<String, Set<IndexedLink>> urlToIndexedLinks = new HashMap<String, Set<IndexedLink>>();
			// Prevents one suspect entry from being created twice within the batch.
			Set<SuspectEntry> suspectEntriesCreated = new HashSet<SuspectEntry>();

			int currentResource = 0;
			int totalEntries = changeLogEntries.size();
			long totalTimeSinceLastUpdate = 0;
			
			while (i.hasPrevious()) {
				ChangeLogEntry entry = i.previous();
				i.remove();
				
				lastChangeEventId = entry.getId();
				lastChangeEventOrder = entry.getOrder();
				
				try {
					long startProcessing = System.currentTimeMillis();
					// A deletion removes only the links whose subject is the deleted resource,
					// together with its suspect entries.
					if (entry.getType() == ChangeLogEntry.Type.DELETION) {
						processRemovedResource(entry.getChanged());
					} else {
						// Each URL is fetched and indexed once per batch. The model is cached only
						// when processSuspicion is true, so with false the cache lookup below
						// always returns null and no suspicion runs.
						if (!urlsProcessed.contains(entry.getChanged())) {
							urlsProcessed.add(entry.getChanged());
							Model model = trs.getChangeLogEntryModel(entry);
							Set<IndexedLink> indexedLinks = processResourceLinks(model.getResource(entry.getChanged()), linkTypes);
							
							if (processSuspicion) {
								urlToResource.put(entry.getChanged(), model);
								urlToIndexedLinks.put(entry.getChanged(), indexedLinks);
							}
						}
						
						Model model = urlToResource.get(entry.getChanged());						
						// Only modifications can create suspect entries; creations just index
						// links.
						if (processSuspicion && (entry.getType() == ChangeLogEntry.Type.MODIFICTION) && (model != null)) {
							processSuspicion(suspectProfiles, entry, model, resourceShapes, urlToIndexedLinks.get(entry.getChanged()), suspectEntriesCreated);
						}
					}
					
					long totalTime = System.currentTimeMillis() - startProcessing;
					totalTimeSinceLastUpdate += totalTime;
					
					logger.debug("Processed (" + totalTime +"ms): " + entry);
					currentResource++;
				} catch (InvalidResourceException e) {
					logger.debug("A non-OSLC 2.0 resource was found: " + entry.getChanged(), e);
				} catch (RRSException e) {
					logger.debug("An error occurred processing entry: " + entry.getChanged(), e);
				} catch (IOException e) {
					logger.error("An error occurred processing entry: " + entry.getChanged(), e);
				} finally {
					if (totalTimeSinceLastUpdate >= UPDATE_INTERVAL) {
						updateProgress(TrackedApplicationStatus.UPDATING.getStatus(), currentResource, totalEntries);
						totalTimeSinceLastUpdate = 0;
					}
				}
			}
			
			logger.debug("Total changelog processing time: " + (System.currentTimeMillis() - start) + " (ms)");
		}
		
		/**
		 * For every linkType object that is a resource, collects the URI of its
		 * propertyDefinition. A null model yields an empty set, which means no links get indexed.
		 */
		private Set<String> getLinkTypesForServiceProviders(Model serviceProvidersModel) {
			Set<String> linkTypes = new HashSet<String>();
			if (serviceProvidersModel != null) {
				
				NodeIterator ni = serviceProvidersModel.listObjectsOfProperty(SuspectModel.linkType);
				while (ni.hasNext()) {
					RDFNode node = ni.next();
					if (node.isResource()) {
						Resource propertyResource = node.asResource().getPropertyResourceValue(SuspectModel.propertyDefinition);
						linkTypes.add(propertyResource.getURI());
					}
				}
			}
			return linkTypes;
		}
		
		private Map<String, ResourceShape> getResourceShapesForServiceProviders(Model serviceProvidersModel) {
			return getResourceShapesForServiceProviders(serviceProvidersModel, false);
		}
				
		/**
		 * Maps each shape URI to the resourceType URIs it describes. When includeDescribe is true,
		 * the shape node's own string form is added as well. A null model yields an empty map.
		 */
		private Map<String, ResourceShape> getResourceShapesForServiceProviders(Model serviceProvidersModel, boolean includeDescribe) {
			Map<String, ResourceShape> resourceShapes = new HashMap<String, ResourceShape>();
			if (serviceProvidersModel != null) {
				
				NodeIterator ni = serviceProvidersModel.listObjectsOfProperty(SuspectModel.resourceShape);
				while (ni.hasNext()) {
					RDFNode node = ni.next();
					if (node.isResource()) {

						ResourceShape resourceShape = new ResourceShape();
						Resource resourceShapeResource = node.asResource();
						
						StmtIterator si = resourceShapeResource.listProperties(SuspectModel.resourceType);
						while (si.hasNext()) {
							Statement statement = si.next();
							resourceShape.addDescribes(statement.getObject().asResource().getURI());
						}
						
						if (includeDescribe) {
							resourceShape.addDescribes(node.toString());
						}
						
						resourceShapes.put(resourceShapeResource.getURI(), resourceShape);
					}
				}
			}
			return resourceShapes;
		}
		
		/**
		 * Finds the first publisher in the discovery model whose TRS equals this task's TRS and
		 * collects its service providers, filtered by context id when contextIds is not null.
		 * Returns null when no publisher matches or no provider passes the filter.
		 */
		private Model getServiceProvidersModel(Set<String> contextIds) throws IOException, ServiceProviderUnavailableException {
			long start = System.currentTimeMillis();
			logger.debug("Fetching service providers for projects...");

			IDiscoveryBuilder discoveryService = (IDiscoveryBuilder)Activator.getInstance().getService(IDiscoveryBuilder.class);
			Model discoveryModel = discoveryService.buildDiscoveryModel(null);
			
			NodeIterator ni = discoveryModel.listObjectsOfProperty(SuspectModel.publisher);
			Model serviceProvidersModel = null; 
			
			//Find the publisher that matches the tracked application
			Resource trsPublisher = null;
			while (ni.hasNext()) {
				RDFNode node = ni.next();
				if (node.isResource()) {
					Resource publisherResource = node.asResource();
					String trsUri = publisherResource.getPropertyResourceValue(SuspectModel.trackedResourceSet).getURI();
					
					if (trs.getURL().equals(trsUri)) {
						trsPublisher = publisherResource;
						break;
					}
				}
			}
			
			if (trsPublisher != null) {
				//Find all service providers for the publisher
				StmtIterator si = trsPublisher.listProperties(SuspectModel.serviceProvider);
				
				Set<String> serviceProviders = new HashSet<String>();
				while (si.hasNext()) {
					Statement statement = si.next();
					String contextURI = statement.getResource().getURI();
					// The context id is the second-to-last path segment of the provider URI, so a
					// path ending in /abc/services yields "abc".
					if (null==contextIds || (contextIds!=null && contextIds.contains(URIUtil.parse(contextURI).stripLastSegment(false).toLastSegment()))) {
						serviceProviders.add(contextURI);
					}
				}
				
				//Fetch service providers
				if (!serviceProviders.isEmpty()) {
					try {
						serviceProvidersModel = discoveryService.buildServiceProviderModel(null, false, serviceProviders.toArray(new String[serviceProviders.size()]));
					}
					catch (RRSException ex) {
						// rethrow as a ServiceProviderUnavailableException
						throw RRSException.newServiceProviderUnavailableException(String.format("Failed to retrieve all project service providers. %s", ex.getMessage()), ex);
					}
				}
			}
			
			logger.debug("Done fetching service providers (" + (System.currentTimeMillis() - start) + "ms)");		
			
			return serviceProvidersModel;
		}
			
		/**
		 * Blocks until the indexing helper reports that indexing is done. Callers use it before
		 * they read or rebuild indexed links.
		 */
		private void waitForIndex() {
			IIndexingHelper indexingHelper = (IIndexingHelper)Activator.getInstance().getService(IIndexingHelper.class);

			logger.debug("Waiting for the JTS indexer...");
			long startIndexWait = System.currentTimeMillis();
			indexingHelper.waitForIndexing();
			logger.debug("Indexing complete (" + (System.currentTimeMillis() - startIndexWait) + " ms).");
		}
		
		/**
		 * Returns the cached shape, or fetches it and collects its describes values, adding its
		 * own URL when includeDescribe is true. A failed fetch is logged, returns null and caches
		 * nothing, so the next call tries again.
		 */
		private ResourceShape getResourceShape(Map<String, ResourceShape> resourceShapes, String resourceShapeUrl, boolean includeDescribe) {
			ResourceShape shape = resourceShapes.get(resourceShapeUrl);
			if (shape == null) {
				try {
					Model resourceShapeModel = TrackedResourceSet.getResourceModel(resourceShapeUrl);
					Resource shapeMainResource = resourceShapeModel.getResource(resourceShapeUrl);
					
					shape = new ResourceShape();
					NodeIterator i = resourceShapeModel.listObjectsOfProperty(shapeMainResource, SuspectModel.describes);
					while (i.hasNext()) {
						RDFNode node = i.next();
						if (node.isResource()) {
							shape.addDescribes(node.asResource().getURI());
						}
					}
					if (includeDescribe) {
						shape.addDescribes(resourceShapeUrl);
					}
					
					resourceShapes.put(resourceShapeUrl, shape);
				} catch (Exception e) {
					logger.warn("Unable to load resource shape '" + resourceShapeUrl + "'", e);
				}
			}
			return shape;
		}
		
		/**
		 * For each suspect profile and each of its link type profiles, checks every indexed link
		 * of that predicate whose isNew() is false. The linked artifact matches when the profile
		 * has no instance shapes, or when the changed resource's shape describes one of them and
		 * that instance shape lists no property definitions or lists one named by the entry.
		 * Matched profile and target pairs then become suspect entries unless they already exist.
		 */
		private void processSuspicion(Model suspectProfiles, ChangeLogEntry entry, Model model, Map<String, ResourceShape> resourceShapes, Set<IndexedLink> indexedLinks, Set<SuspectEntry> entriesCreated) throws IOException {
			Resource changedResource = model.getResource(entry.getChanged());
			String instanceShape = null;
			Resource instanceShapeResource = changedResource.getPropertyResourceValue(SuspectModel.oslcInstanceShape);
			if (instanceShapeResource != null) {
				instanceShape = instanceShapeResource.getURI();
			}
			
			Map<String, Set<String>> profilesToTargets = new HashMap<String, Set<String>>();
			
			NodeIterator suspectProfilesIterator = suspectProfiles.listObjectsOfProperty(SuspectModel.suspectProfile);
			while (suspectProfilesIterator.hasNext()) {
				RDFNode suspectProfileNode = suspectProfilesIterator.next();
				if (suspectProfileNode.isResource()) {
					Resource suspectProfile = suspectProfileNode.asResource();
					NodeIterator ni = suspectProfile.getModel().listObjectsOfProperty(suspectProfile, SuspectModel.linkTypeProfile);
					Set<String> matchingTargets = new HashSet<String>();
					while (ni.hasNext()) {
						RDFNode linkTypeProfileNode = ni.next();
						if (linkTypeProfileNode.isResource()) {
							Resource linkTypeProfile = linkTypeProfileNode.asResource();
							
							String linkType = linkTypeProfile.getPropertyResourceValue(SuspectModel.linkType).getURI();
							
							for (IndexedLink link : indexedLinks) {
								if (!link.isNew() && link.getPredicate().equals(linkType)) {									
									// The target is the other end of the link: the subject when
									// the changed resource is the object, otherwise the object.
									String linkedArtifact = (link.getObject().equals(entry.getChanged())) ? link.getSubject() : link.getObject();

									NodeIterator instanceShapesIterator = linkTypeProfile.getModel().listObjectsOfProperty(linkTypeProfile, SuspectModel.instanceShape);
									// A link type profile without instance shapes matches every
									// link of its type.
									boolean isMatch = !instanceShapesIterator.hasNext();
									ResourceShape instanceResourceShape = null;
									if (!isMatch) {
										// The changed resource's shape is loaded only when a
										// profile actually constrains instance shapes.
										instanceResourceShape = getResourceShape(resourceShapes, instanceShape, true);
									}
									
									while (!isMatch && instanceShapesIterator.hasNext()) {
										RDFNode instanceShapeNode = instanceShapesIterator.next();
										if (instanceShapeNode.isResource()) {
											Resource currentInstanceShape = instanceShapeNode.asResource();
											String currentInstanceUrl = currentInstanceShape.getPropertyResourceValue(SuspectModel.resourceType).getURI();
											ResourceShape currentShape = getResourceShape(resourceShapes, currentInstanceUrl, true);
											
											if (currentShape != null && instanceResourceShape != null) {
												if (instanceResourceShape.containsDescribes(currentShape)) {
													StmtIterator propertyDefinitions = currentInstanceShape.listProperties(SuspectModel.propertyDefinition);
													if (propertyDefinitions.hasNext()) {
														// When the instance shape lists property definitions
														// but the entry carries none, there is no match.
														if (entry.hasPropertyDefinitions()) {
															while (propertyDefinitions.hasNext()) {
																Statement statement = propertyDefinitions.next();
																if (statement.getObject().isResource() && entry.getPropertyDefinitions().contains(statement.getObject().asResource().getURI())) {
																	isMatch = true;
																	break;
																}
															}										
														}
													} else {																
														isMatch = true;
													}
												}
											}
										}
									}
									
									if (isMatch) {
										matchingTargets.add(linkedArtifact);
									}
								}
							}
						}
					}
					
					
					if (!matchingTargets.isEmpty()) {
						profilesToTargets.put(suspectProfile.getURI(), matchingTargets);
					}
				}
			}
			
			
			// One query fetches all existing entries for the matched profiles with the changed URL
			// as source. It is checked below instead of querying once per target.
			String profiles[] = profilesToTargets.keySet().toArray(new String[profilesToTargets.size()]);
			IEntriesService entriesService = (IEntriesService)Activator.getInstance().getService(IEntriesService.class);
			Model suspectEntriesQuery = entriesService.getSuspectEntries(profiles, null, new String[] {entry.getChanged()});
			
			for (String profile : profilesToTargets.keySet()) {
				for (String target : profilesToTargets.get(profile)) {
					SuspectEntry suspectEntry = new SuspectEntry(profile, entry.getChanged(), target);
					// Already created earlier in this batch, so the existing-entry query result,
					// which predates that creation, does not need checking.
					if (entriesCreated.contains(suspectEntry)) {
						continue;
					}
					
					//Check whether the entry already exists
					NodeIterator ni = suspectEntriesQuery.listObjectsOfProperty(SuspectModel.suspectEntry);
					boolean found = false;
					
					while (!found && ni.hasNext()) {
						RDFNode suspectEntryNode = ni.next();
						if (suspectEntryNode.isResource()) {
							Resource suspectEntryResource = suspectEntryNode.asResource();
							String targetUrl = suspectEntryResource.getPropertyResourceValue(SuspectModel.target).getURI();
							String suspectProfileUrl = suspectEntryResource.getPropertyResourceValue(SuspectModel.suspectProfile).getURI();
							String sourceUrl = suspectEntryResource.getPropertyResourceValue(SuspectModel.source).getURI();
							
							// A match needs source, target and profile to be equal all at once.
							found = entry.getChanged().equals(sourceUrl) && target.equals(targetUrl) && profile.equals(suspectProfileUrl);
							
							if (found) {
								logger.debug("Already found suspect entry for target: " + target);
								break;
							}
						}
					}
					
					if (!found) {
						entriesService.createSuspectEntry(suspectEntry.getSuspectProfile(), suspectEntry.getSourceUrl(), suspectEntry.getTargetUrl());
						entriesCreated.add(suspectEntry);
					}
				}
			}
		}

		/**
		 * Only links whose subject is the removed URL are deleted. Links from other resources that
		 * point at it stay in the index.
		 */
		private void processRemovedResource(String url) {
			ISuspectLinkIndexService linkIndexService = (ISuspectLinkIndexService)Activator.getInstance().getService(ISuspectLinkIndexService.class);
			
			Set<IndexedLink> currentIndexedLinks = linkIndexService.getIndexedLinksForSubject(trs.getURL(), url);
			linkIndexService.deleteIndexedLinks(currentIndexedLinks.toArray(new IndexedLink[currentIndexedLinks.size()]));
			
			try {
				((IEntriesService)Activator.getInstance().getService(IEntriesService.class)).deleteSuspectEntries(url);
			} catch (IOException e) {
				logger.error("Could not delete suspect entries for recently deleted link", e);
			}
		}
		
		/**
		 * Compares the links found in the resource's model against the indexed links where it is
		 * subject or object. Missing links are added and stale outgoing links deleted, and the
		 * resulting set is returned.
		 */
		private Set<IndexedLink> processResourceLinks(Resource oslcResource, Set<String> linkTypes) {
			ISuspectLinkIndexService linkIndexService = (ISuspectLinkIndexService)Activator.getInstance().getService(ISuspectLinkIndexService.class);
			
			Set<IndexedLink> currentIndexedLinks = linkIndexService.getIndexedLinksForSubjectOrObject(oslcResource.getURI());
			Set<IndexedLink> linksFound = new HashSet<IndexedLink>(currentIndexedLinks.size());
			Set<IndexedLink> linksToAdd = new HashSet<IndexedLink>();
			

			for (String linkType : linkTypes) {
				StmtIterator linkTypeResources = oslcResource.listProperties(oslcResource.getModel().getProperty(linkType));
				while (linkTypeResources.hasNext()) {
					Statement linkTypeResourceStmt = linkTypeResources.next();
					if (linkTypeResourceStmt.getObject().isResource()) {
						Resource linkTypeResource = linkTypeResourceStmt.getResource();
	
						if (linkTypeResource != null) {
							// Each resource-valued property of a tracked link type becomes a link
							// keyed by TRS, subject, predicate and object.
							IndexedLink link = new IndexedLink(trs.getURL(), oslcResource.getURI(), linkType, linkTypeResource.getURI());
							
							if (!currentIndexedLinks.contains(link)) {
								linksToAdd.add(link);
							} else {
								logger.debug("Already indexed " + link);
							}
							
							linksFound.add(link);
						}
					}
				}
			}
			
			linkIndexService.addIndexedLinks(linksToAdd.toArray(new IndexedLink[linksToAdd.size()]));
			// The returned set includes the newly added links.
			currentIndexedLinks.addAll(linksToAdd);
			
			Set<IndexedLink> linksToDelete = new HashSet<IndexedLink>();
			Set<String> objectsToDelete = new HashSet<String>();
			// A stale link is one whose subject is this resource but which the model no longer
			// states. Links where the resource is only the object belong to another resource's
			// model and are left alone.
			for (IndexedLink link : currentIndexedLinks) {
				if (link.getSubject().equals(oslcResource.getURI()) && !linksFound.contains(link)) {
					linksToDelete.add(link);
					objectsToDelete.add(link.getObject());
				}
			}
			
			linksToDelete.removeAll(linksFound);				
			currentIndexedLinks.removeAll(linksToDelete);
			
			linkIndexService.deleteIndexedLinks(linksToDelete.toArray(new IndexedLink[linksToDelete.size()]));

			// Deletes the suspect entries from this resource to the targets of the removed links.
			if (!objectsToDelete.isEmpty()) {
				try {
					((IEntriesService)Activator.getInstance().getService(IEntriesService.class)).deleteSuspectEntries(oslcResource.getURI(), objectsToDelete.toArray(new String[objectsToDelete.size()]));
				} catch (IOException e) {
					logger.error("Could not delete suspect entries for recently deleted link", e);
				}
			}
			
			return currentIndexedLinks;
		}

		/**
		 * Executes a SELECT query to get the resource context-ids for a collection of URIs
		 * @param queryItemUris the resource URIs
		 * @param projectContexts return parameter - a Set<String> where the returned ContextsIds will be accumulated
		 */
		private void runResourceContextSelectSPARQL(Collection<String> queryItemUris, Set<String> projectContexts) {
			QueryParams qParams = new QueryParams();
			qParams.setQuery(generateResourceContextSelectSPARQL(queryItemUris));
			qParams.setPreauthorizedUser();
			// Runs as a preauthorized user. Each result's context binding is added to the set,
			// which removes duplicates across batches.
			IServiceResponse queryResp = IQueryService.QUERY.create(qParams).execute();
			
			QueryResults results = (QueryResults)queryResp.getAdapter(QueryResults.class);
			for (Iterator<Result> it = results.getResults().iterator(); it.hasNext();) {
				projectContexts.add(it.next().getString("context"));
			}
		}
		
		/**
		 * Generates a SELECT SPARQL query for the context-ids of a collection
		 * of resource URIs
		 * @param resourceURIs collection of URIs to be queried
		 */
		private String generateResourceContextSelectSPARQL(Collection<String> resourceURIs) {
			StringBuilder sb = new StringBuilder();
			sb.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n");
			sb.append("SELECT DISTINCT ?context\n");
			sb.append("WHERE {\n");
			sb.append("VALUES ?resource {");
			for (Iterator<String> it = resourceURIs.iterator(); it.hasNext();) {
				String uri = it.next();
				// Invalid URIs are dropped. A batch in which every URI is invalid produces an
				// empty VALUES block, which matches no solutions.
				if (isValidIriRef(uri)) {
					sb.append("<").append(uri).append("> ");
				} else {
					logger.debug("Skipping resource URI that is not a valid IRI reference: " + uri);
				}
			}
			sb.append("}.\n");
			sb.append("?resource jfs:resourceContextId ?context .\n");
			sb.append("}");			
			return sb.toString();
		}
		
		/**
		 * Checks that a URI only contains characters permitted inside a SPARQL IRIREF
		 * @param uri the URI to check
		 */
		private boolean isValidIriRef(String uri) {
			if (uri == null) {
				return false;
			}
			for (int i = 0; i < uri.length(); i++) {
				char c = uri.charAt(i);
				// Rejects control characters and spaces (code 0x20 and below) and the characters
				// SPARQL forbids in an IRIREF, such as < > " { } | ^ ` and backslash. For example,
				// "a b" fails because of the space, and no URI can close the angle brackets it is
				// wrapped in.
				if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
					return false;
				}
			}
			return true;
		}
	}
	
}
