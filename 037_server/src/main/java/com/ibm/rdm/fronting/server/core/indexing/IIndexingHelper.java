/*
 * Declares the indexing operations offered to request handling: asking for a reindex of one
 * storage area or of the whole repository, polling until the indexers report no backlog, reading
 * the JTS indexing time, and checking whether the index has caught up to a timestamp.
 */
package com.ibm.rdm.fronting.server.core.indexing;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public interface IIndexingHelper {
	public void rebuildIndexForStorageArea(String storageArea, IInternalHttpServiceExecutionContext context) throws Exception;
	
	public void rebuildIndexForRepository(IInternalHttpServiceExecutionContext context) throws Exception;

	public void waitForIndexing(IInternalHttpServiceExecutionContext context, IndexerStatusParser indexerStatusParser);

	public long getJtsIndexingSystemTime(IInternalHttpServiceExecutionContext context) throws Exception;

	public long getNativeJtsSystemTime(IInternalHttpServiceExecutionContext context) throws Exception;

	public String getNativeJtsSystemTimestamp(IInternalHttpServiceExecutionContext context) throws Exception;

	/**
	 * Returns whether the index has reached the given millisecond timestamp, and optionally checks
	 * the search index as well.
	 */
	public boolean getIndexingStatus(IInternalHttpServiceExecutionContext context, long timestamp, boolean checkTextIndex) throws Exception;
	
	public boolean isIndexUpToDate(IInternalHttpServiceExecutionContext context, String serverTimeStamp) throws Exception;
}
