/*
 * Moves comment numbers out of per-project comment feeds and into comment number resources, and
 * records, per project URL, which of those resources exist. handleMigration runs migrateComments.
 * If the commentsfeed storage area is missing or gone, it only fills the maps: review comments
 * come from a paged SPARQL query, and number resources come from iterating the comments storage
 * area. Otherwise, for each project, one background task retrieves and parses every feed. It
 * batches the entries in groups of 1000 into create requests on a blocking queue, and a second
 * task drains that queue. The calling thread waits on a latch, flushes the leftover entries, sends
 * an end marker and then deletes the migrated feeds.
 */
package com.ibm.rdm.repotools.commands.upgrade.migration;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Queues;
import com.google.common.collect.SetMultimap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.ServiceExchangeHandler;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.storage.URIList;
import com.ibm.rdm.fronting.server.core.tasks.TaskManager;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configure.RMResourcesUtil;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.repotools.comments.SAXCommentsFromCommentsFeedHandler;
import com.ibm.rdm.repotools.nls.Messages;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repotools.command.ILog;

import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.SAXParser;

import org.eclipse.osgi.util.NLS;

/**
 * A log must be supplied through setLog before handleMigration runs, because every step logs
 * through getLog.
 */
public class CommentsMigration {
	private static final String COMMENTSFEED_STORAGEAREA = "com.ibm.rdm.resource.commentsfeed";

	private static final String COMMENTS_STORAGEAREA = "com.ibm.rdm.comments";

	/**
	 * Name prefixes for generated number resources: NUMBER marks ordinary comments and RNUMBER
	 * marks review comments, so the two kinds can be told apart later by substring.
	 */
	private static final String NUMBER = "number_";
	private static final String RNUMBER = "rnumber_";

	// The log instance
	private ILog log;

	/**
	 * Supplies the commentNumber RDF property, built once from the inherited m_model in the
	 * comments namespace, which scheduleCommentNumberResource attaches to every comment resource.
	 */
	private static class RRMComment extends RRMModel {
		static final Property commentNumber = m_model.createProperty("http://com.ibm.rdm.comments#", "commentNumber");
	}

	/**
	 * Project URL to comment number resource URIs. It is synchronized because the feed-processing
	 * task and the calling thread both add to it during a project's migration.
	 */
	private final SetMultimap<String, URIUtil.ParsedURI> commentNumbers = Multimaps.synchronizedSetMultimap(HashMultimap.<String, URIUtil.ParsedURI>create());
	/**
	 * Same as commentNumbers, but only for the rnumber_ resources that hold review comments.
	 */
	private final SetMultimap<String, URIUtil.ParsedURI> reviewCommentNumbers = Multimaps.synchronizedSetMultimap(HashMultimap.<String, URIUtil.ParsedURI>create());
	private final String reviewsNamespace = RRCConstants.Service.Reviews.getServiceURI().getFrontingServiceUrl();
	/**
	 * Base RM URI, set at the start of migrateComments. It is used both to resolve relative
	 * comment URLs and to build number resource URIs.
	 */
	private URIUtil.ParsedURI rmURL;
	/**
	 * Null until queryReviewCommentsForProject runs, which replaces it with a fresh,
	 * unsynchronized map of project URL to review comment URIs.
	 */
	private Multimap<String, URIUtil.ParsedURI> commentReviews;
	/**
	 * Server paths of the feeds retrieved for the current project. It is recreated for each
	 * project and read only after every feed has been handled.
	 */
	List<String> urisToDelete; 
	
	/**
	 * The elapsed time is logged in the finally block, so it appears even when migration throws;
	 * integer division reports whole seconds, e.g. 2500 ms is logged as 2.
	 */
	public void handleMigration() {
		long start = System.currentTimeMillis();
		try {
			migrateComments();
		}
		finally {
			long end = System.currentTimeMillis();
			getLog().logInfo(
					NLS.bind(RRSNLS.getNLS(Messages.class).VVCComments_ProcessingComplete, (end - start) / 1000L));
		}
	}

	/**
	 * Returns the live synchronized map, not a copy, so callers see later additions.
	 */
	public Multimap<String, URIUtil.ParsedURI> getCommentNumbers() {
		return commentNumbers;
	}
	
	/**
	 * Returns whatever map the last review query built, or null if no query has run yet.
	 */
	public Multimap<String, URIUtil.ParsedURI> getReviewComments() {
		return commentReviews;
	}	
	
	public Multimap<String, URIUtil.ParsedURI> getReviewCommentNumbers() {
		return reviewCommentNumbers;
	}	

	/**
	 * Iterates every URI in the comments namespace for one project and keeps only the number
	 * resources of the requested kind. The copy materializes the lazy filtered view so the result
	 * no longer depends on the iterator's list.
	 */
	private List<URIUtil.ParsedURI> getCommentNumberResources(String projectURI, boolean reviewComment) {
		String storageArea = RRCConstants.Service.Comments.getNamespace();
		StorageParams params = new StorageParams();
		params.setProjectContext(projectURI);
		params.setStorageArea(storageArea);
		URIList uris = IStorageService.ITERATE.create(params).execute().getAdapter(URIList.class);
		return ImmutableList.copyOf(filterCommentNumberResources(uris, reviewComment));
	}

	private Iterable<URIUtil.ParsedURI> filterCommentNumberResources(List<URIUtil.ParsedURI> urilist,
			final boolean reviewComment) {
		// A review-comment lookup selects rnumber_ resources and the other selects number_;
		// matching is a substring test on the whole URI.
		String findSubst;
		// The two patterns never overlap: a URI ending in comments/rnumber_x does not contain
		// comments/number_, because an r follows the slash.
		if ( reviewComment)findSubst = "comments/" + RNUMBER;
		else findSubst = "comments/" + NUMBER;
	
		final String findSubstF=findSubst;
		return Iterables.filter(urilist, new Predicate<URIUtil.ParsedURI>() {
			@Override
			public boolean apply(URIUtil.ParsedURI input) {
				return input.toString().contains(findSubstF);
			}
		});
	}

	/**
	 * If the commentsfeed storage area does not exist, only the maps of review
	 * comments and comment number resources are populated. Otherwise the
	 * comment feeds of every project are migrated into comment number
	 * resources, the migrated feeds are deleted and finally the commentsfeed
	 * storage area itself is deleted.
	 */
	private void migrateComments() {
		getLog().logInfo(RRSNLS.getNLS(Messages.class).VVCComments_ProcessingStarted);
		rmURL = Config.getInstance().getRmURI();
		try {
			// Check if the commentsfeed storage area exists
			IStorageService.CHECK.execute(new StorageParams().setStorageArea(COMMENTSFEED_STORAGEAREA));
		} catch (NotFoundException e) {	
			// Without a feed area nothing is migrated, but callers still need the three maps, so
			// they are filled from what already exists in storage.
			queryReviewCommentsForProject();
			queryCommentNumbers();
			queryReviewCommentNumbers();
			return;
		} catch (GoneException e) {	
			queryReviewCommentsForProject();
			queryCommentNumbers();
			queryReviewCommentNumbers();
			return;
		}
		// load comment index
		RMResourcesUtil.createResourceFromFile("setup/indices/commenting.xml",
				"application/net.galbenia.foundation.indexer+xml", "storage/com.ibm.rdm.indexes");

		ServiceManager sm = Activator.getInstance();
		IProjectAreaService ps = (IProjectAreaService) sm.getService(IProjectAreaService.class);
		List<IJAFProjectArea> projectAreas = ps.getProjectAreas();
		// This must run before the per-project loop, because the feed handler reads commentReviews
		// to decide whether each entry is a review comment.
		queryReviewCommentsForProject();
		// populate maps listing comment resources (comments/number_*
		// and project memberships)
		for (IJAFProjectArea projectArea : projectAreas) {
			migrateCommentsInProject(projectArea);
		}
		try {
			// The now-empty feed area is deleted; if it has already disappeared, that is ignored.
			IStorageService.DELETE.execute(new StorageParams().setStorageArea(COMMENTSFEED_STORAGEAREA));
		} catch (GoneException e) {
		} catch (NotFoundException e) {
		}
	}

	/**
	 * Used only on the path with no feeds. On the migration path the same map is filled as
	 * resources are scheduled.
	 */
	private void queryCommentNumbers() {
		ServiceManager sm = Activator.getInstance();
		IProjectAreaService ps = (IProjectAreaService) sm.getService(IProjectAreaService.class);
		List<IJAFProjectArea> projectAreas = ps.getProjectAreas();
		for (IJAFProjectArea pa : projectAreas) {
			commentNumbers.putAll(pa.getUrl(), getCommentNumberResources(pa.getUrl(), false));
		}
	}

	private void queryReviewCommentNumbers() {
		ServiceManager sm = Activator.getInstance();
		IProjectAreaService ps = (IProjectAreaService) sm.getService(IProjectAreaService.class);
		List<IJAFProjectArea> projectAreas = ps.getProjectAreas();
		for (IJAFProjectArea pa : projectAreas) {
			reviewCommentNumbers.putAll(pa.getUrl(), getCommentNumberResources(pa.getUrl(), true));
		}
	}

	/**
	 * For each project, collects the resources linked to a review in the reviews namespace, either
	 * through comments:reviewId or through comments:resourceUri. It does so with one SPARQL query
	 * per page.
	 */
	private void queryReviewCommentsForProject() {
		ServiceManager sm = Activator.getInstance();
		IProjectAreaService ps = (IProjectAreaService) sm.getService(IProjectAreaService.class);
		List<IJAFProjectArea> projectAreas = ps.getProjectAreas();
		IQueryService queryService = (IQueryService) ServiceManager.getService(this, IQueryService.class);
		commentReviews = HashMultimap.create();
		
		// Pages continue while a full page comes back. With 250000 matches, offsets 0, 100000 and
		// 200000 are queried, and the third page of 50000 ends the loop; with exactly 200000, a
		// third query returns 0 rows and ends it.
		final int limit = 100000;		// limit is for paging
		for (IJAFProjectArea project : projectAreas) {
			int offset = 0;
			while (true) {
				QueryParams params = new QueryParams();
				params.setDontVersion(true);
				params.setAllowedInMigration(true);
				String queryString = 
					new StringBuilder()
						.append("\nPREFIX dc: <http://purl.org/dc/terms/> ")
						.append("\nPREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/> ")
						.append("\nPREFIX comments: <http://com.ibm.rdm.comments#> ")
						.append("\nSELECT ?resource ?reviewId ?context")
						.append("\nWHERE {")
						.append("\n\t{")
						.append("\n    \t?resource comments:reviewId ?reviewId .")
						.append(String.format("\n    \t?reviewId dc:isPartOf <%s>   .",reviewsNamespace))
						.append(String.format("\n    \t?resource jfs:resourceContext <%s>   .",project.getUrl()))
						.append("\n    }")
						.append("\n    UNION {")
						.append("\n    \t?resource comments:resourceUri ?reviewId .")
						.append(String.format("\n    \t?reviewId dc:isPartOf <%s>   .",reviewsNamespace))
						.append(String.format("\n    \t?resource jfs:resourceContext <%s>   .",project.getUrl()))
						.append("\n    }")
						.append("\n}")
						.append(String.format("\nLIMIT %s", limit))
						.append(String.format("\nOFFSET %s", offset))
					.toString();
						
				try {
					getLog().logInfo(String.format("Querying comment reviews for project [%s], offset=%s",
							project.getName(),offset));
					IServiceResponse response = queryService.query(params.setQuery(queryString));
					QueryResults results = response.getAdapter(QueryResults.class);
					List<Result> res = results.getResults();
					for (Result result : res) {
						// Values are parsed resource URIs, so the feed handler's contains check
						// works only on absolute URIs in the same form.
						commentReviews.put(project.getUrl(),URIUtil.parse(result.getUri("resource")));
					}
					getLog().logInfo(String.format("query completed"));
					if (res.size()<limit) break;
					else offset+=limit;
				} catch (Exception e) {
					// propagate always rethrows, so a failed page ends the whole query instead of
					// looping forever at the same offset.
					Throwables.propagate(e);
				}
			}
		}
	}

	private void migrateCommentsInProject(IJAFProjectArea projectArea) {
		getLog().logInfo(
				NLS.bind(RRSNLS.getNLS(Messages.class).VVCComments_ProcessingProject, projectArea.getName()));

		final List<URIUtil.ParsedURI> uris = IStorageService.ITERATE
				.execute(
						new StorageParams().setStorageArea(COMMENTSFEED_STORAGEAREA).setProjectContext(
								projectArea.getUrl())).getAdapter(URIList.class);

		// Returning here skips the tasks, the flush and the deletions, so an empty project creates
		// no number resources.
		if (uris.isEmpty()) {
			getLog().logInfo(
					String.format(RRSNLS.getNLS(Messages.class).had_no_comments_to_migrade, projectArea.getName()));
			return; // if there are no comments, done for this project
		}

		final AtomicInteger feedCount = new AtomicInteger();
		final AtomicInteger graphCount = new AtomicInteger();
		final AtomicInteger entryCount = new AtomicInteger();

		// One count per feed. Every handled exchange counts down exactly once, either in the
		// finally block or in the no-response branch, so the wait below ends only after all feeds
		// have been processed.
		final CountDownLatch latch = new CountDownLatch(uris.size());
		// Carries create requests from the feed handler and the final flush to the creation task;
		// an absent value marks the end.
		final BlockingQueue<Optional<IServiceRequest>> queue = Queues.newLinkedBlockingQueue();
		// Separate batchers keep review and ordinary comments in different number resources with
		// different name prefixes.
		final ConcurrentLinkedQueue<SAXCommentsFromCommentsFeedHandler.CommentFeedEntry> graphBatcher = Queues
				.newConcurrentLinkedQueue();
		final ConcurrentLinkedQueue<SAXCommentsFromCommentsFeedHandler.CommentFeedEntry> graphBatcherForReviews = Queues
		.newConcurrentLinkedQueue();
		
		urisToDelete = Collections.synchronizedList(Lists.<String>newArrayList());
		class FeedProcessing implements Runnable {

			@Override
			public void run() {
				// Retrieves the feeds in a batch, pulling one retrieve request per feed URI from
				// getSupplier.
				CoreServices.batch(new CoreParams(), getSupplier(uris), new ServiceExchangeHandler() {
					@Override
					public void handleExchange(IServiceExchange exchange) {
						IServiceResponse response = null;
						try{
							response = exchange.getResponse();
						} catch (RuntimeException e) {
							StorageParams storageParams = (StorageParams) exchange.getRequest().getParameters();
							getLog().logError(String.format(RRSNLS.getNLS(Messages.class).errorRetrievingComments, storageParams.getURI()), e);
						}
						if (response != null) {
							try {
								if (response.getServerPathURI() != null){
									// Only feeds that were actually retrieved are recorded for
									// deletion after migration.
									urisToDelete.add(response.getServerPathURI());
								} else {
									getLog().logWarning(String.format(RRSNLS.getNLS(Messages.class).errorGettingCommentsToDeleteFromResponse, exchange.getRequest().getParameters().internalGetParameter("uri").toString()));
								}
								List<SAXCommentsFromCommentsFeedHandler.CommentFeedEntry> commentsInFeed = getCommentsInFeed(response);
								for (SAXCommentsFromCommentsFeedHandler.CommentFeedEntry commentFeedEntry : commentsInFeed) {
									URIUtil.ParsedURI cUri = URIUtil.parse(commentFeedEntry.getCommentUrl());				
									// A relative comment URL is resolved against a base two
									// segments below rmURL; for example, ../comments/c1 becomes
									// rmURL/comments/c1, the absolute form used in commentReviews.
									cUri = rmURL.appendPath("fake/fake").resolve(cUri);	
									// check the review comments of the project to see if this is a review comment
									boolean reviewComment = commentReviews.get(response.getProjectContext()).contains(cUri);
									entryCount.addAndGet(1);
									// note - may return null
									String name = scheduleCommentProcessing(queue, graphCount, response.getProjectContext(), commentFeedEntry, reviewComment ? graphBatcherForReviews : graphBatcher, reviewComment ? RNUMBER : NUMBER);
									
									if (name != null) {
										// The URI recorded here is the one the create request will
										// produce: rmURL, then the comments service name, then the
										// generated name.
										if ( reviewComment)
											reviewCommentNumbers.put(response.getProjectContext(), rmURL.appendPath(
												RRCConstants.Service.Comments.getName()).appendPath(name));
										else
											commentNumbers.put(response.getProjectContext(), rmURL.appendPath(
													RRCConstants.Service.Comments.getName()).appendPath(name));
									}
								}
							}
							catch (Exception e) {
								Throwables.propagate(e);
							}
							finally {
								int c = feedCount.incrementAndGet();
								// Progress is logged at every thousandth feed, e.g. at 1000 and
								// 2000, whether or not that feed was retrieved.
								if (c % 1000 == 0) {
									getLog()
											.logInfo(
													String.format(
															RRSNLS.getNLS(Messages.class).Retrieved_comments_feed_resources,
															c));
								}
								latch.countDown();
							}
						} else {
							int c = feedCount.incrementAndGet();
							if (c % 1000 == 0) {
								getLog()
								.logInfo(
										String.format(
												RRSNLS.getNLS(Messages.class).Retrieved_comments_feed_resources,
												c));
							}
							latch.countDown();
						}
						
					}
				});
			}

		}
		TaskManager.getTaskManager().getDefaultExecutor().execute(new FeedProcessing());
		class CommentNumberCreation implements Runnable {

			@Override
			public void run() {
				// getCreateSupplier blocks on the queue, so this batch runs until the absent
				// marker is taken, and errors are only logged.
				CoreServices.batch(new CoreParams(), getCreateSupplier(queue), new ServiceExchangeHandler() {
					@Override
					public void handleExchange(IServiceExchange exchange) {
						if (exchange.getError() != null) {
							getLog().logError(RRSNLS.getNLS(Messages.class).Error, exchange.getError());
						}
					}
				});
			}

		}
		ListenableFuture<?> submit = TaskManager.getTaskManager().getDefaultExecutor().submit(new CommentNumberCreation());
		// All feeds must be parsed before the leftovers are flushed; otherwise, entries added
		// after the flush would never be scheduled.
		Uninterruptibles.awaitUninterruptibly(latch);
		// Flushes whatever is left in each batcher after the last full batch, as one resource per
		// kind.
		String name = scheduleCommentNumberResource(queue, graphCount, projectArea.getUrl(), graphBatcher, NUMBER);
		if (name != null) {
			commentNumbers.put(projectArea.getUrl(),
					rmURL.appendPath(RRCConstants.Service.Comments.getName()).appendPath(name));
		}
		name = scheduleCommentNumberResource(queue, graphCount, projectArea.getUrl(), graphBatcherForReviews, RNUMBER);
		if (name != null) {
			reviewCommentNumbers.put(projectArea.getUrl(),
					rmURL.appendPath(RRCConstants.Service.Comments.getName()).appendPath(name));
		}
		// The marker must follow both flushes, so that the creation task takes the final requests
		// before it stops.
		queue.add(Optional.<IServiceRequest>absent()); // signal done
		try {
			// Waiting here means that feed deletion begins only after the creation task has
			// consumed the whole queue; a failure in that task is rethrown.
			Uninterruptibles.getUninterruptibly(submit);
		} catch (ExecutionException e) {
			Throwables.propagate(e);
		}
		List<IServiceRequest> deleteRequests = Lists.newArrayList();
		// Entries come only from non-null server paths, so every listed feed gets a delete
		// request.
		for (String uriToDelete : urisToDelete){
			if (uriToDelete != null){
				IServiceRequest deleteRequest = IStorageService.DELETE.create(new StorageParams().setURI(uriToDelete));
				deleteRequests.add(deleteRequest);  
			}  else {
				getLog().logWarning(String.format(RRSNLS.getNLS(Messages.class).errorGettingCommentsToDelete));
			}
		}
		try {
			// A bulk delete logs each failed request. If the bulk call itself throws, every feed
			// is deleted again one by one, and each failure is logged separately.
			CoreServices.bulk(new CoreParams(),  deleteRequests,  new ServiceExchangeHandler(){
				@Override
				public void handleExchange(IServiceExchange exchange) {
					if (exchange.getError() != null){
						getLog().logError(String.format(RRSNLS.getNLS(Messages.class).errorDeletingCommentInBulk, exchange.getRequest().getParameters().internalGetParameter("uri").toString()), exchange.getError());
					} 
					
				}
			});
		} catch (Exception bulkException) {
			getLog().logError(String.format(RRSNLS.getNLS(Messages.class).errorDeletingCommentsInBulk), bulkException);
			// fall back to deleting the feeds one by one
			for (String uriToDelete : urisToDelete){
			try {
				IServiceRequest deleteRequest = IStorageService.DELETE.create(new StorageParams().setURI(uriToDelete));
				deleteRequest.execute();
			} catch (Exception singleException) {
				getLog().logError(String.format(RRSNLS.getNLS(Messages.class).errorDeletingComments, uriToDelete), singleException);
			} 
			}
		}
		// Reports the feeds handled, the number resources scheduled (graphCount) and the comment
		// entries seen for the project.
		getLog()
				.logInfo(
						String
								.format(
										RRSNLS.getNLS(Messages.class).Migrated_comment_feeds_for_project_,
										feedCount.get(), projectArea.getName(), graphCount.get(), entryCount.get()));
	}

	/**
	 * Adds one entry and, once the batcher holds at least 1000, drains it into a single number
	 * resource. Draining until poll returns null also takes entries that other threads added
	 * meanwhile, so one batch can exceed 1000.
	 */
	protected String scheduleCommentProcessing(BlockingQueue<Optional<IServiceRequest>> queue,
			AtomicInteger graphCount, String projectContext,
			SAXCommentsFromCommentsFeedHandler.CommentFeedEntry commentFeedEntry,
			ConcurrentLinkedQueue<SAXCommentsFromCommentsFeedHandler.CommentFeedEntry> graphBatcher, String namePrefix) {
		graphBatcher.add(commentFeedEntry);
		int size = graphBatcher.size();
		// Below the threshold, null tells the caller that no resource name was created.
		if (size < 1000)
			return null;
		Queue<SAXCommentsFromCommentsFeedHandler.CommentFeedEntry> local = Queues.newArrayDeque();
		while (true) {
			SAXCommentsFromCommentsFeedHandler.CommentFeedEntry e = graphBatcher.poll();
			if (e == null) {
				return scheduleCommentNumberResource(queue, graphCount, projectContext, local, namePrefix);
			}
			else {
				local.add(e);
			}
		}
	}

	/**
	 * Builds one RDF model whose resources are named by the last path segment of each comment URL
	 * and carry its number. It queues a create request for that model and returns the generated
	 * resource name.
	 */
	private String scheduleCommentNumberResource(BlockingQueue<Optional<IServiceRequest>> queue,
			AtomicInteger graphCount, String projectContext,
			Queue<SAXCommentsFromCommentsFeedHandler.CommentFeedEntry> local, String namePrefix) {
		Model model = RRMOperation.initialiseRRMModel();
		for (SAXCommentsFromCommentsFeedHandler.CommentFeedEntry commentFeedEntry : local) {
			String relativeUrl = commentFeedEntry.getCommentUrl();
			// Keeps the text after the last slash, e.g. comments/abc gives abc; with no slash,
			// lastIndexOf is -1, so the whole URL is kept.
			String commentName = relativeUrl.substring(relativeUrl.lastIndexOf('/') + 1);
			Resource commentResource = model.createResource(commentName, model.createResource("http://com.ibm.rdm.comments#"));
			commentResource.addProperty(RRMComment.commentNumber, Integer.toString(commentFeedEntry.getCommentNumber()));
		}

		// A random UUID after the prefix gives every batch a distinct resource name within the
		// comments storage area.
		String name = namePrefix.concat(UUID.generate().getUuidValue());
		queue.add(Optional.<IServiceRequest>of(IStorageService.CREATE.create(new StorageParams().setName(name)
				.setStorageArea(COMMENTS_STORAGEAREA).setModel(model)
				.setContentType(HttpContentTypes.RdfXml.getMimeType()).setProjectContext(projectContext))));
		// Counted when the request is queued, not when the creation succeeds.
		graphCount.incrementAndGet();
		return name;
	}

	/**
	 * Hands out one retrieve request per URI in list order and returns null once the list is
	 * exhausted.
	 */
	private Supplier<IServiceRequest> getSupplier(final List<URIUtil.ParsedURI> uris) {
		class RetrieveURISupplier implements Supplier<IServiceRequest> {
			Iterator<URIUtil.ParsedURI> iterator;

			RetrieveURISupplier(List<URIUtil.ParsedURI> uris) {
				this.iterator = uris.iterator();
			}

			@Override
			public IServiceRequest get() {
				if (iterator.hasNext()) {
					return IStorageService.RETRIEVE.create(new StorageParams().setURI(iterator.next()));
				}
				return null;
			}

		}
		return new RetrieveURISupplier(uris);
	}

	private Supplier<IServiceRequest> getCreateSupplier(final BlockingQueue<Optional<IServiceRequest>> creations) {
		class RetrieveURISupplier implements Supplier<IServiceRequest> {
			@Override
			public IServiceRequest get() {
				// Blocks until a request or the end marker arrives; the absent marker becomes
				// null, the same value the retrieve supplier returns when exhausted.
				return Uninterruptibles.takeUninterruptibly(creations).orNull();
			}

		}
		return new RetrieveURISupplier();
	}

	/**
	 * Parses a retrieved feed's stream with a pooled SAX parser and returns the entries the
	 * handler collected.
	 */
	private List<SAXCommentsFromCommentsFeedHandler.CommentFeedEntry> getCommentsInFeed(IServiceResponse response) {
		
		InputStream commentsFromCommentsFeedsStream = (InputStream) response.getAdapter(InputStream.class);
		
		SAXParser saxParser = SAXParserUtil.getSAXParser(false);
		SAXCommentsFromCommentsFeedHandler commentsFromCommentsFeedHandler = new SAXCommentsFromCommentsFeedHandler();
		try {
			saxParser.parse(commentsFromCommentsFeedsStream, commentsFromCommentsFeedHandler);
			// return the result
			return commentsFromCommentsFeedHandler
					.getCommentsFromCommentsFeed();
		} catch (Exception e) {
			// A parse failure is logged with the feed URI and rethrown, so the empty-list return
			// below is not reached after an error.
			log.logError("Exception parsing comment feed " + response.getURI(), e);
			Throwables.propagate(e);
		} finally {
			// The parser goes back to the pool whether or not parsing succeeded.
			SAXParserUtil.returnSAXParser(saxParser);
		}
		return Collections.emptyList();
	}
	
	/**
	 * Returns this, so the log can be set while the object is built, before handleMigration.
	 */
	public CommentsMigration setLog(ILog log) {
		this.log = log;
		return this;
	}

	public ILog getLog() {
		return log;
	}
}
