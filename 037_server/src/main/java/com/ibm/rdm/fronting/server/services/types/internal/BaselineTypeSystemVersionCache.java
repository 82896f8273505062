package com.ibm.rdm.fronting.server.services.types.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Per-instance cache of type revisions per baseline; getInstance returns a new cache each call, so
 * sharing requires keeping the instance.
 */
public class BaselineTypeSystemVersionCache implements IBaselineTypeSystemVersionCache {
	private static Log logger = LogFactory.getLog(BaselineTypeSystemVersionCache.class);

	private Map<String, BaselineVersions> baselineVersionCache = new HashMap<String, BaselineVersions>();
	private IBaselineTypeSystemLoader loader;

	private static final int MAX_BASELINES_TO_CACHE = 20;

	/**
	 * Static, so loads are serialised across all cache instances, not just this one.
	 */
	private static final Object loadLock = new Object();

	private BaselineTypeSystemVersionCache(IBaselineTypeSystemLoader loader) {
		this.loader = loader;
	}

	/**
	 * Creates a cache of type versions per baseline, backed by the default
	 * baseline type system loader.
	 * @return a new cache instance
	 */
	public static IBaselineTypeSystemVersionCache getInstance() {
		return getInstance(BaselineTypeSystemLoader.getInstance());
	}

	/**
	 * This method is used to inject a type system loader.
	 * @return a new cache instance that uses the given loader
	 */
	public static IBaselineTypeSystemVersionCache getInstance(IBaselineTypeSystemLoader loader) {
		return new BaselineTypeSystemVersionCache(loader);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.types.internal.IBaselineTypeSystemVersionCache#
	 * getBaselineVersions
	 * (com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext,
	 * java.lang.String)
	 */
	public BaselineVersions getBaselineVersions(IInternalHttpServiceExecutionContext context,
			String baseline) {
		BaselineVersions versions = null;

		// Easy case is cache hit
		synchronized (baselineVersionCache) {
			versions = baselineVersionCache.get(baseline);
			if (versions != null)
				versions.markUsed();
		}

		// Do not redundantly load the same types
		if (versions == null) {
			// Only one thread loads at a time; the map lock is held only briefly so cache hits are
			// not blocked behind a slow load.
			synchronized (loadLock) {
				// Occasionally there may be more then one thread trying to simultaneously load
				// the same baseline type system.
				// The first thread will add to the cache. If there is a second thread, then
				// it can save a lot of load contention by only loading once.
				synchronized (baselineVersionCache) {
					// Re-check after acquiring the load lock, since another thread may have loaded
					// this baseline while we waited.
					versions = baselineVersionCache.get(baseline);
				}
				if (versions == null) {
					versions = loadBaselineVersions(context, baseline);
					cache(baseline, versions);
				}
			}
		}
		return versions;
	}

	private void cache(String baseline, BaselineVersions versions) {
		synchronized (baselineVersionCache) {
			int cacheSize = baselineVersionCache.size();
			// Eviction happens only when size exceeds the limit, so the map can hold
			// MAX_BASELINES_TO_CACHE + 1 entries after the put; e.g. 21 entries plus a new one
			// evicts one and ends at 21.
			if (cacheSize > MAX_BASELINES_TO_CACHE) {
				// Remove the least recently used baseline
				String eldestBaseline = findEldestBaseline();
				baselineVersionCache.remove(eldestBaseline);
			}

			baselineVersionCache.put(baseline, versions);
		}
	}

	private String findEldestBaseline() {
		synchronized (baselineVersionCache) {
			String eldestBaselineUsed = null;
			Date eldestDateUsed = null;

			for (Map.Entry<String, BaselineVersions> entry : baselineVersionCache.entrySet()) {
				String baseline = entry.getKey();
				Date usedDate = entry.getValue().getUsedDate();

				// Least recently used means the earliest markUsed date; the first entry seeds the
				// comparison.
				if (eldestDateUsed == null || usedDate.before(eldestDateUsed)) {
					eldestDateUsed = usedDate;
					eldestBaselineUsed = baseline;
				}
			}
			return eldestBaselineUsed;
		}
	}

	private BaselineVersions loadBaselineVersions(IInternalHttpServiceExecutionContext context,
			String baselineUrl) {
		BaselineVersions versions = new BaselineVersions();

		List<String> typeUrls = new ArrayList<String>();
		try {
			loader.collectProjectTypesFromBaseline(context, baselineUrl, typeUrls);

			for (String versionedTypeUrl : typeUrls) {
				versions.add(versionedTypeUrl);
			}

		} catch (Exception e) {
			logger.error("Error loading type system cache", e);
			// Failures are rethrown unchecked and nothing is cached, so the next request retries
			// the load.
			throw new RuntimeException("Error loading type system cache: " + e, e);
		}

		return versions;
	}


	/**
	 * Map of head type URL to the revision of that type in a baseline.
	 */
	public class BaselineVersions {
		private Date usedDate;
		private Map<String, String> map = new HashMap<String, String>();

		public BaselineVersions() {
			markUsed();
		}

		public Date getUsedDate() {
			return usedDate;
		}

		public void markUsed() {
			usedDate = new Date();
		}

		/**
		 * @param versionedTypeUrl a type URL carrying a revision query parameter
		 */
		public void add(String versionedTypeUrl) {
			String headUrl = extractHeadUrlFromVersionUrl(versionedTypeUrl);
			String revision = extractRevisionFromVersionUrl(versionedTypeUrl);
			add(headUrl, revision);
		}

		/**
		 * Add a type to this baseline revision cache 
		 * @param headTypeUrl a URL without a revision
		 * @param revision a etag with no quotes
		 */
		public void add(String headTypeUrl, String revision) {
			map.put(headTypeUrl, revision);
		}

		public String getRevisionInBaseLine(String headUrl) {
			return map.get(headUrl);
		}

		private String extractHeadUrlFromVersionUrl(String versionUrl) {
			String[] parts = versionUrl.split("\\?");
			// split never returns an empty array for a non-empty string, so this yields everything
			// before the first '?'.
			return parts.length > 0 ? parts[0] : null;
		}

		private String extractRevisionFromVersionUrl(String versionUrl) {
			String[] parts = versionUrl.split("\\?");
			String revision = null;
			if (parts.length >= 2) {
				String queryPart = parts[1];
				String[] queryParams = queryPart.split("&");
				for (String curParam : queryParams) {
					// A parameter without '=' yields a one-element array; its name is still
					// compared but it never supplies a value.
					String[] nameValue = curParam.split("=");
					String name = nameValue[0];

					if (name.equals("revision")) {
						// A "revision" with no value is passed over and scanning continues for a
						// later one.
						if (nameValue.length > 1) {
							try {
								revision = URLDecoder.decode(nameValue[1], "UTF8");
							} catch (UnsupportedEncodingException uee) {
								throw new RuntimeException(uee);
							}
							break;
						}
					}
				}
			}
			return revision;
		}
	}
}
