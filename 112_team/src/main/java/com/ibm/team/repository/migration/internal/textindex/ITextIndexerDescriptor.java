package com.ibm.team.repository.migration.internal.textindex;

import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.migration.textindex.ITextIndexer;

/**
 * A text indexer contributed to the "reindexer" extension point.
 */
public interface ITextIndexerDescriptor {

    /**
     * The name attribute of the reindexer contribution, as it is written there.
     */
    String getNameAttribute();

    /**
     * Tells whether the indexer runs in the given mode (online while the server runs, or offline).
     */
    boolean isSupportedIndexingMode(boolean onlineIndexing);

    /**
     * Provides the ITextIndexer implementation that the contribution's extension service element
     * declares.
     */
    IExtensionServiceElementDescriptor<ITextIndexer> getExtensionServiceElementDescriptor();
}
