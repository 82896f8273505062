package com.ibm.rdm.fronting.server.rrs.publish.utils;

import com.ibm.icu.util.Calendar;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PubResourceContext;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Tracer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class runs the Links query asynchronously and makes the results available
 * for all requests in that RPT in the form of a hash map.
 *
 * Make sure you call {@link #dispose} as soon as you know that the links aren't needed anymore.
 *
 */
public class PublishLinksHandler {

	private static final Log _perfLogger = PerfLog.getPerfLogger(PublishLinksHandler.class);
	protected static final Log _logger = LogFactory.getLog(PublishLinksHandler.class);

	private final PubResourceContext context;

	private final ConcurrentMap<String, List<Result>> cache;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private boolean finished;

	private Tracer _tracer;

	private IConfigurationCacheService configService;

	/**
	 * Create a new LinksHandler.
	 *
	 * @param context
	 */
	public PublishLinksHandler(PubResourceContext context) {
		this.context = context;
		cache = new ConcurrentHashMap<String, List<Result>>();
		_tracer = new Tracer(_logger, _perfLogger);
	}

	/**
	 * Start the Links query running on a thread. Make sure you call {@link #dispose} as soon as you know that the
	 * links aren't needed anymore.
	 */
	public void startGettingLinks(final String[] remoteUris) {
		// With no URIs no task is queued, so retrieval is marked finished at once and any later
		// getWhenAvailable call returns without waiting.
		if (remoteUris == null || remoteUris.length == 0) {
			setFinished(true);
			return;
		}

		// The single-thread executor runs queries from repeated calls one after another, and all
		// of them share one cache and one finished flag.
		executor.execute(new Runnable() {

			public void run() {
				try {
					long start = Calendar.getInstance().getTimeInMillis();
					retrieveLinks();
					_logger.info("Time (ms) to retrieve links info: "
							+ (Calendar.getInstance().getTimeInMillis() - start));
				} catch (Throwable t) {
					_tracer.traceError();
					_logger.error(t.getMessage(), t);
				} finally {
					// Set in finally so that waiters in getWhenAvailable stop looping even when
					// the query throws; otherwise each would block for the full ten minutes.
					setFinished(true);
				}
			}

			private void retrieveLinks() {

				final String _source = Tracer.getSource(PublishLinksHandler.class, "retrieveLinks");
				_tracer.call(_source);

				String queryString = getLinksSparqlForUris(remoteUris);

				QueryParams queryParams = new QueryParams().setPreauthorizedUser();

				ReportingConfiguration configuration = context.getRequestScope().getConfiguration();

				String project = null;

				if (context.getRequestScope().isProjectKnown()) {
					project = context.getRequestScope().getProjectURL();
				} else if (remoteUris.length == 1) {
					project = context.getResourceProject(context.getUriIfUUID(remoteUris[0]));
				}

				if (configuration == null || configuration.isGlobalDefault()) {
					// if no configuration or when public, don't scope
					queryParams.setConfigurationUri(null);
					queryParams.setGlobalConfigurationUri("http://DEFAULT.GC");
				} else if (configuration.isGlobal() || getConfigService().getIsBaseline(configuration.getUri())) {
					// if base line or global configuration, set config URI
					configuration.apply(queryParams);
				} else {
					// A null project counts as CM enabled, so the user configuration is applied.
					if (project != null && !ProjectAreaService.isCMEnabled(project)) {
						// if the target project is not CM enabled
						queryParams.setConfigurationUri(null);
						queryParams.setGlobalConfigurationUri("http://DEFAULT.GC");
					} else {
						// set the USER GC
						configuration.apply(queryParams);
					}
				}

				_tracer.debug("Running query", new Object[] { queryString, project, configuration });

				queryParams.setAutoPage(true);

				IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
				IServiceResponse queryResponse = queryService.query(queryParams.setQuery(queryString));
				QueryResults queryResult = (QueryResults) queryResponse.getAdapter(QueryResults.class);

				List<Result> links = queryResult.getResults();

				// Each link is stored under both of its ends, so a URI finds the links where it is
				// the subject and those where it is the object.
				for (Result link : links) {
					String linkSource = link.getBindingByName("subject").getUri();
					updateCache(linkSource, link);
					String linkTarget = link.getBindingByName("object").getUri();
					updateCache(linkTarget, link);
				}

				// This runs before the run method's finally block, so waiters may be released
				// before endCall is traced.
				setFinished(true);
				_tracer.endCall(_source);
			}

		});

	}

	// keep design element's config in cache
	protected IConfigurationCacheService getConfigService() {
		// Lazy and unsynchronized; a race can fetch the service twice, which only causes a
		// redundant lookup.
		if (configService == null) {
			configService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
		}
		return configService;
	}

	/**
	 * The get-then-put is not atomic and the ArrayList is not synchronized. This is only sound
	 * while the single executor thread is the sole writer.
	 */
	private void updateCache(String linkEnd, Result link) {
		List<Result> links = cache.get(linkEnd);
		if (links == null) {
			links = new ArrayList<Result>();
			cache.put(linkEnd, links);
		}
		links.add(link);
	}

	private String getLinksSparqlForUris(String[] remoteUris) {
		StringBuilder sparql = new StringBuilder("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
		sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");

		sparql.append("SELECT DISTINCT ?resource ?subject ?object ?predicate ?resourceContext \n");
		sparql.append("WHERE {\n");
		sparql.append("GRAPH ?g {\n");
		sparql.append("{\n");
		// The same URI list is used on both sides of the UNION, once as subject and once as
		// object. A link between two listed URIs appears in the results of both sides.
		sparql.append("VALUES ?subject {");
		sparql.append(getUrisAsValues(remoteUris));
		sparql.append("} .\n");
		sparql.append("?resource rdf:subject ?subject .\n");
		sparql.append("?resource rdf:type <http://www.ibm.com/xmlns/rdm/rdf/Link> .\n");
		sparql.append("?resource rdf:object ?object .\n");
		sparql.append("?resource rdf:predicate ?predicate .\n");
		sparql.append("?version jazz:resourceLocation ?g .\n");
		sparql.append("?version jazz:resourceContext ?resourceContext .\n");
		sparql.append("} UNION {\n");
		sparql.append("VALUES ?object {");
		sparql.append(getUrisAsValues(remoteUris));
		sparql.append("} .\n");
		sparql.append("?resource rdf:object ?object .\n");
		sparql.append("?resource rdf:type <http://www.ibm.com/xmlns/rdm/rdf/Link> .\n");
		sparql.append("?resource rdf:subject ?subject .\n");
		sparql.append("?resource rdf:predicate ?predicate .\n");
		sparql.append("?version jazz:resourceLocation ?g .\n");
		sparql.append("?version jazz:resourceContext ?resourceContext .\n");
		sparql.append("}");
		sparql.append("}");
		sparql.append("}");

		return sparql.toString();
	}

	private String getUrisAsValues(String[] remoteUris) {
		StringBuilder sb = new StringBuilder();

		for (String uri : remoteUris) {
			sb.append(" <");

			uri = context.getUriIfUUID(uri);

			if (!CharUtil.isNullOrBlank(uri)) {
				uri = OSLC20ContentHandler.convertViewURIToMaterializedViewURI(uri).toString();
			}

			// A null URI appends the text "null" between the angle brackets.
			sb.append(uri == null ? null : encodeIriRef(uri));
			sb.append(">");
		}

		return sb.toString();
	}

	/**
	 * Percent-encodes control characters, space, and the characters that are not allowed in a
	 * SPARQL IRIREF. For example, a space becomes %20 and '<' becomes %3C. Characters above 0x20
	 * outside that set are left unchanged.
	 */
	private static String encodeIriRef(String uri) {
		StringBuilder sb = new StringBuilder(uri.length());
		for (int i = 0; i < uri.length(); i++) {
			char c = uri.charAt(i);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				sb.append('%').append(String.format("%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns a List of Result objects, or null if the links have not been retrieved. Waits for 10 min for links to be
	 * retrieved then times out.
	 *
	 * @param uri
	 */
	public List<Result> getWhenAvailable(String uri) {
		final int TIMEOUT_PERIOD_IN_MIN = 10;
		final int STILL_WAITING_PERIOD_IN_MS = 30000;
		final String TIME_UNIT = " min";

		uri = context.getUriIfUUID(uri);
		// A URI that is already cached is returned only once retrieval has finished, since its
		// list may still be growing.
		List<Result> links = cache.get(uri);
		if (links == null || !isFinished()) {
			// if the list of results isn't available yet, we need to wait for them.
			int timer = 0;
			// The wait ends on the finished flag alone, so a null result after the loop means no
			// link touches this URI or retrieval failed; callers cannot tell these apart.
			while (!isFinished()) {
				try {
					Thread.sleep(100);
					timer += 100;
					// Both limits are multiples of 100, so the 100 ms steps land on them exactly;
					// the timeout is checked first, so at 600000 ms the method gives up rather
					// than logging "still waiting". At 30000, 60000 and so on up to 570000 it only
					// warns.
					if (timer % (TIMEOUT_PERIOD_IN_MIN * 60000) == 0) {
						_logger.warn("Giving up (" + TIMEOUT_PERIOD_IN_MIN + TIME_UNIT
								+ ") waiting for links for " + uri);
						return null;
					} else if (timer % STILL_WAITING_PERIOD_IN_MS == 0) {
						_logger.warn("Still waiting (" + timer + " ms) for links for " + uri);
					}
				} catch (InterruptedException e) {
					// continue
				}
			}

			// Reports any wait longer than five seconds that ended because retrieval finished.
			if (timer > 5000) {
				_logger.warn("Had to wait " + timer + " for link for " + uri);
			}
		}
		return cache.get(uri);
	}

	/**
	 * Frees up memory used by this object's cache. Must be called if getWhenAvailable is not called.
	 */
	public void dispose() {
		// This does not stop a running query, so updateCache can fill the cache again after
		// dispose.
		if (cache != null)
			cache.clear();
		executor.shutdown();
	}

	/**
	 * Returns true if link retrieval has finished.
	 */
	public synchronized boolean isFinished() {
		return finished;
	}

	public synchronized void setFinished(boolean set) {
		finished = set;
	}
}
