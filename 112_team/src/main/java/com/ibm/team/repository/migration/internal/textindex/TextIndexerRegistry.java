/*
 * Keeps a process-wide list of reindexer descriptors for the com.ibm.team.repository.service
 * reindexer extension point. handleExtensionAdded builds a TextIndexerDesciptor, adds it to the
 * shared list under a lock on that list and starts its implementation, and handleExtensionRemoved
 * takes it out again. getTextIndexers walks the list, loads each implementation and stamps it with
 * the descriptor's name. It keeps only those whose supported mode matches the requested online or
 * offline run.
 */
package com.ibm.team.repository.migration.internal.textindex;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.migration.textindex.ITextIndexer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

public class TextIndexerRegistry extends ExtensionRegistryReader<ITextIndexerDescriptor> {
    /*
     * The plugin id
     */
    private final static String PLUGIN_ID = "com.ibm.team.repository.service";

    private final static String REINDEXER_EXTENSION_POINT = "reindexer";
    
    private final static Log LOGGER = LogFactory.getLog(TextIndexerRegistry.class);

    private List<ITextIndexerDescriptor> indexDescriptors;

    /**
     * The constructor is private, so this is the single instance; the list created in the
     * constructor is the one every method here reads or changes.
     */
    public static final TextIndexerRegistry INSTANCE = new TextIndexerRegistry();

    private TextIndexerRegistry() {
        super(PLUGIN_ID, REINDEXER_EXTENSION_POINT);
        setTextIndexDescriptors(new ArrayList<ITextIndexerDescriptor>(2));
    }

    /**
     * An element that the descriptor constructor rejects with IllegalArgumentException is logged
     * and yields null, and nothing is added to the list.
     */
    protected ITextIndexerDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
        ITextIndexerDescriptor indexerDescriptor = null;
        try {
            indexerDescriptor = new TextIndexerDesciptor(element);
        } catch (IllegalArgumentException ex) {
            String message = Messages.getServerString("Illegal extension");
            LOGGER.error(message);
            return null;
        }

        // Locks on the list object itself. The contains check keeps a descriptor equal to one
        // already listed from being added a second time.
        synchronized (indexDescriptors) {
            List<ITextIndexerDescriptor> indexDescriptors = getTextIndexerDescriptors();
            if (!indexDescriptors.contains(indexerDescriptor)) {
                indexDescriptors.add(indexerDescriptor);
            }
        }

        IExtensionServiceElementDescriptor<ITextIndexer> impl = indexerDescriptor.getExtensionServiceElementDescriptor();
        // The descriptor is already listed when start runs, so an indexer whose start fails is
        // taken out of the list again before null is returned here.
        try {
            impl.start();
        } catch (Exception ex) {
            String message = ex.getMessage();
            LOGGER.error(message, ex);
            handleExtensionRemoved(element, indexerDescriptor);
            return null;
        }

        return indexerDescriptor;
    }

    protected void handleExtensionRemoved(IConfigurationElement element, ITextIndexerDescriptor extension) throws Exception {
        // Takes the same lock as the add path, so additions to and removals from the list do not
        // interleave.
        synchronized (indexDescriptors) {
            List<ITextIndexerDescriptor> indexDescriptors = getTextIndexerDescriptors();
            indexDescriptors.remove(extension);
        }
    }
    
    private List<ITextIndexerDescriptor> getTextIndexerDescriptors() {
        return indexDescriptors;
    }

    private void setTextIndexDescriptors(List<ITextIndexerDescriptor> indexDescriptors) {
        this.indexDescriptors = indexDescriptors;
    }
    
    /**
     * Returns a new list, which is empty when nothing matches, in registration order. Indexers
     * that cannot be loaded, and those whose descriptor does not support the requested mode, are
     * left out.
     */
    public List<ITextIndexer> getTextIndexers(boolean onlineIndexing) {
        List<ITextIndexerDescriptor> indexDescriptors = getTextIndexerDescriptors();
        if (indexDescriptors == null) {
            return new ArrayList<ITextIndexer>(0);
        }
        List<ITextIndexer> textIndexers = new ArrayList<ITextIndexer>(indexDescriptors.size());
        for (ITextIndexerDescriptor descriptor : indexDescriptors) {
            ITextIndexer indexer = getTextIndexer(descriptor);
            if (indexer != null && descriptor.isSupportedIndexingMode(onlineIndexing)) {
                textIndexers.add(indexer);
            }
        }
        return textIndexers;
    }
    
    /**
     * Returns null when the implementation is null or when getImplementation throws
     * TeamServiceRegistryException, which is logged. Otherwise the indexer is given the
     * descriptor's name attribute before it is returned.
     */
    private ITextIndexer getTextIndexer(ITextIndexerDescriptor descriptor) {
        IExtensionServiceElementDescriptor<ITextIndexer> impl = descriptor.getExtensionServiceElementDescriptor();
        ITextIndexer indexer = null;
        try {
            indexer = impl.getImplementation();
            if (indexer == null) {
                return null;
            }

            String name = descriptor.getNameAttribute();
            indexer.setName(name);
        } catch (TeamServiceRegistryException ex) {
            String message = ex.getMessage();
            LOGGER.error(message, ex);
        }
        return indexer;
    }

}
