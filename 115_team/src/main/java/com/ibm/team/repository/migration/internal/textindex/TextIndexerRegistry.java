package com.ibm.team.repository.migration.internal.textindex;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.util.ServiceNotFoundCheckedExceptionUtil;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.migration.textindex.ITextIndexer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.osgi.util.NLS;

/**
 * This is the registry for all text indexers.
 */
public class TextIndexerRegistry extends ExtensionRegistryReader<ITextIndexerDescriptor> {

    /**
     * Extension point identity is the plug-in ID plus this local name; both are passed to the
     * reader in the constructor.
     */
    private static final String PLUGIN_ID = "com.ibm.team.repository.service";            // The ID of the plug-in which declared the extension //$NON-NLS-1$
    private static final String REINDEXER_EXTENSION_POINT = "reindexer";                    // The extension point //$NON-NLS-1$
    private static final Log LOGGER = LogFactory.getLog(TextIndexerRegistry.class);

    private List<ITextIndexerDescriptor> indexDescriptors;   // Additions and removals are synchronized on this list

    public static final TextIndexerRegistry INSTANCE = new TextIndexerRegistry();

    private TextIndexerRegistry() {
        super(PLUGIN_ID, REINDEXER_EXTENSION_POINT);
        // Initialize the list
        setTextIndexDescriptors(new ArrayList<ITextIndexerDescriptor>(2));
    }

    /**
     * A malformed extension is logged and skipped by returning null. A descriptor whose service
     * fails to start is taken out of the list again before null is returned.
     */
    @Override
    protected ITextIndexerDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
        ITextIndexerDescriptor descriptor = null;
        try {
            descriptor = new TextIndexerDesciptor(element);
        }
        catch (IllegalArgumentException exception) {
            String message = Messages.getServerString("Illegal extension" /*not translatable*/);
            LOGGER.error(message);
            return null;
        }
        // The list is also mutated on extension removal, so adds and removes lock on the list
        // object itself; the lock is valid because the field is assigned once, in the constructor.
        synchronized (indexDescriptors) {
            List<ITextIndexerDescriptor> list = getTextIndexerDescriptors();
            // Duplicate additions are ignored; equality is whatever the descriptor class defines.
            if (!list.contains(descriptor)) {
                list.add(descriptor);
            }
        }
        // The service is started outside the lock, so a slow start does not block removals.
        IExtensionServiceElementDescriptor<ITextIndexer> elementDescriptor =  descriptor.getExtensionServiceElementDescriptor();
        try {
            elementDescriptor.start();
        }
        catch (Exception exception) {
            String message = exception.getMessage();
            LOGGER.error(message, exception);
            handleExtensionRemoved(element, descriptor);
            return null;
        }
        return descriptor;
    }

    /**
     * Only list membership is dropped here; the extension service is not stopped.
     */
    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, ITextIndexerDescriptor descriptor) throws Exception {
        synchronized (indexDescriptors) {
            getTextIndexerDescriptors().remove(descriptor);
        }
    }

    private List<ITextIndexerDescriptor> getTextIndexerDescriptors() {
        return this.indexDescriptors;
    }

    private void setTextIndexDescriptors(final List<ITextIndexerDescriptor> textIndexDescriptors) {
        this.indexDescriptors = textIndexDescriptors;
    }

    /**
     * Returns a new list of every registered text indexer suitable for the indexing mode.
     * @param onlineIndexing True for online indexing
     * @return a new list of every registered text indexer suitable for the indexing mode.
     */
    public List<ITextIndexer> getTextIndexers(boolean onlineIndexing) {
        // Iteration does not take the list lock, so it can see a concurrent add or remove; the
        // null check covers only the case where the list was never set.
        List<ITextIndexerDescriptor> descriptors = getTextIndexerDescriptors();
        if (descriptors == null) {
            return new ArrayList<ITextIndexer>(0);
        }
        List<ITextIndexer> indexers = new ArrayList<ITextIndexer>(descriptors.size());
        for (ITextIndexerDescriptor d : descriptors) {
            ITextIndexer indexer = getTextIndexer(d);
            // Implementations are created before the mode filter, so an indexer excluded by the
            // mode is still instantiated.
            if ((indexer != null) && d.isSupportedIndexingMode(onlineIndexing)) {
                indexers.add(indexer);
            }
        }
        return indexers;
    }

    /**
     * Returns the text indexer from the implementation of this descriptor.
     * It also store the "name" attribute in the indexer
     * according to the extension element attributes.
     * @param descriptor A text indexer descriptor
     * @return the text indexer from the implementation of this descriptor, or <code>null</code> if no indexer
     * could be created.
     */
    private ITextIndexer getTextIndexer(final ITextIndexerDescriptor descriptor) {
        // Any registry failure results in null, so one broken indexer never aborts the whole
        // lookup.
        IExtensionServiceElementDescriptor<ITextIndexer> elementDescriptor =  descriptor.getExtensionServiceElementDescriptor();
        ITextIndexer indexer = null;
        try {
            indexer = elementDescriptor.getImplementation();
            if (indexer == null) {
                return null;
            }

            String name = descriptor.getNameAttribute();
            indexer.setName(name);
        }
        catch (TeamServiceRegistryException exception) {
            // An invalid JTS configuration is treated as expected: it is logged at info with the
            // stack trace only at debug, while other failures are logged as errors.
            if (ServiceNotFoundCheckedExceptionUtil.isInvalidJTSConfigurationException(exception)) {
                LOGGER.info(NLS.bind(Messages.getServerString("TextIndexerRegistry.InvalidJTSConfiguration"), elementDescriptor.getImplementationClassAttribute()));
                LOGGER.debug(exception.getMessage(), exception);
            }
            else  {
                String message = exception.getMessage();
                LOGGER.error(message, exception);
            }
        }
        return indexer;
    }

}
