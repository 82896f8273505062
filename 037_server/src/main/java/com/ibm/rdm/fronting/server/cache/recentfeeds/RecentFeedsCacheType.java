/*
 * Defines the named recent feed cache types and decides expiry by checking the cached ETag against
 * the live resource. The constructor is private, so instances come only from the static constants,
 * each carrying its own type key. hasExpired issues a HEAD request for the entry's URL. It keeps
 * the entry only when the returned ETag equals the stored one.
 */
package com.ibm.rdm.fronting.server.cache.recentfeeds;

import com.ibm.rdm.fronting.server.cache.ICacheEntry;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class RecentFeedsCacheType implements ICacheType {

	protected String typeKey;

	private RecentFeedsCacheType (String typeKey) {
		this.typeKey = typeKey;
	}

	public String getTypeKey() {
		return typeKey;
	}

	/**
	 * Expects a RecentFeedsCacheEntry; other entry types fail the cast. Returns false only when
	 * the HEAD response has an ETag header whose non-null value equals the cached ETag. A missing
	 * response, header or value, or a null cached ETag, counts as expired. Exceptions other than
	 * InvalidQuerySyntax and IOException propagate to the caller.
	 */
	public boolean hasExpired(ICacheEntry entry,
			IInternalHttpServiceExecutionContext context)
			throws Exception {

		// Make sure the etag in the cached entry matches the ETag from the HEAD call
		HttpResponse jfsResp = null;

		try {
				IHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
				jfsResp = httpClient.headResource(((RecentFeedsCacheEntry) entry).getUrl(), context.getRequest());

				if (jfsResp != null) {
					final Header etagHeader = jfsResp.getFirstHeader("ETag");
					if (etagHeader != null) {
						final String etagOfResource = etagHeader.getValue();
						if (etagOfResource != null) {
							return !etagOfResource.equals(((RecentFeedsCacheEntry)entry).getEtag());
				}
			}
		}
			return true;
		} catch (InvalidQuerySyntax e) {
			return true; // cannot validate: treat entry as expired
		} catch (IOException e) {
			return true; // cannot validate: treat entry as expired
		} finally {
			// Runs on every return path, including the early ones, so the HEAD response is
			// released; failures during release are only printed.
			try {
				HttpResponseUtil.finalize(jfsResp);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static RecentFeedsCacheType RECENT_COMMENTS_CACHE_TYPE = new RecentFeedsCacheType("RECENT_COMMENTS");
    public static RecentFeedsCacheType RECENT_ARTIFACTS_CACHE_TYPE = new RecentFeedsCacheType("RECENT_ARTIFACTS");
    public static RecentFeedsCacheType RECENT_DELETED_ARTIFACTS_CACHE_TYPE = new RecentFeedsCacheType("RECENT_DELETED_ARTIFACTS");
    public static RecentFeedsCacheType RECENT_REQUIREMENTS_CACHE_TYPE = new RecentFeedsCacheType("RECENT_REQUIREMENTS");
    public static RecentFeedsCacheType RECENT_UID_CACHE_TYPE = new RecentFeedsCacheType("UID");
    /**
     * getCache iterates this array to set affinity, so a type left out of it is not touched by
     * that setup.
     */
    public static RecentFeedsCacheType[] ALL_RECENT_CACHE_TYPES = new RecentFeedsCacheType[]{
		RECENT_COMMENTS_CACHE_TYPE,
		RECENT_ARTIFACTS_CACHE_TYPE,
		RECENT_REQUIREMENTS_CACHE_TYPE,
		RECENT_UID_CACHE_TYPE
	};

}
