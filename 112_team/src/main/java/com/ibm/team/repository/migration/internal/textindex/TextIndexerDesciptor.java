/*
 * Describes one reindexer extension read from a plugin configuration element. initialize copies
 * the name attribute and the supported mode, which defaults to OFFLINE_ONLY when absent.
 * processChild keeps the extensionService child as the handle to the ITextIndexer implementation,
 * and isSupportedIndexingMode lets the registry match the descriptor against an online or offline
 * run. All fields are written through private setters while the element is read, so outside code
 * can only read them through the getters.
 */
package com.ibm.team.repository.migration.internal.textindex;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.migration.textindex.ITextIndexer;

import org.eclipse.core.runtime.IConfigurationElement;

public class TextIndexerDesciptor extends AbstractElementDescriptor implements ITextIndexerDescriptor {
    
    
    /**
     * Name of the extension point element in a plugin.xml file
     */
    private static final String NAME = "reindexer"; //$NON-NLS-1$

    private String nameAttribute;
    
    private String supportedIndexingMode;
    
    private IExtensionServiceElementDescriptor<ITextIndexer> extensionServiceElementDescriptor;

    /**
     * Package-private, so descriptors are created only from within this package; the element is
     * passed to the base class together with the element name reindexer.
     */
    TextIndexerDesciptor(IConfigurationElement element) {
        super(element, NAME);
    }

    protected void initialize() {
        super.initialize();

        setNameAttribute(getAttribute("name")); //$NON-NLS-1$
        // A missing supportedMode attribute falls back to offline-only, so supportedIndexingMode
        // is not left null once initialize has run.
        String supportedModeAttribute = getAttribute("supportedMode"); //$NON-NLS-1$
        if(supportedModeAttribute==null){
            setSupportedIndexingMode("OFFLINE_ONLY"); //$NON-NLS-1$
        } else {
            setSupportedIndexingMode(supportedModeAttribute);
        }
    }
    
    public String getNameAttribute() {
        return nameAttribute;
    }

    private void setNameAttribute(String nameAttribute) {
        this.nameAttribute = nameAttribute;
    }

    public String getSupportedIndexingMode() {
        return supportedIndexingMode;
    }

    /**
     * An online run accepts ONLINE_ONLY or BOTH_ONLINE_AND_OFFLINE, and an offline run accepts
     * OFFLINE_ONLY or BOTH_ONLINE_AND_OFFLINE. For example, a descriptor left at the default
     * OFFLINE_ONLY gives true for false and false for true. Any other mode string gives false for
     * both.
     */
    public boolean isSupportedIndexingMode(boolean onlineIndexing) {
        if(onlineIndexing && (getSupportedIndexingMode().equals("ONLINE_ONLY") || getSupportedIndexingMode().equals("BOTH_ONLINE_AND_OFFLINE"))) { //$NON-NLS-1$ //$NON-NLS-2$
            return true;
        } else if(!onlineIndexing && (getSupportedIndexingMode().equals("OFFLINE_ONLY") || getSupportedIndexingMode().equals("BOTH_ONLINE_AND_OFFLINE"))) { //$NON-NLS-1$ //$NON-NLS-2$
            return true;
        }
        return false;
    }

    private void setSupportedIndexingMode(String supportedIndexingMode) {
        this.supportedIndexingMode = supportedIndexingMode;
    }
    
    protected void processChild(IConfigurationElement child) {
        String name = child.getName();
        // The child name is compared ignoring case. If several extensionService children appear,
        // each one replaces the previous descriptor, so the last one is kept. All other children
        // go to the base class.
        if (name.equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
            IExtensionServiceElementDescriptor<ITextIndexer> implDesc = new ExtensionServiceElementDescriptor<ITextIndexer>(child, ITextIndexer.class);
            setExtensionServiceElementDescriptor(implDesc);
        } else {
            super.processChild(child);
        }
    }

    public IExtensionServiceElementDescriptor<ITextIndexer> getExtensionServiceElementDescriptor() {
        return extensionServiceElementDescriptor;
    }

    private void setExtensionServiceElementDescriptor(IExtensionServiceElementDescriptor<ITextIndexer> extensionServiceElementDescriptor) {
        this.extensionServiceElementDescriptor = extensionServiceElementDescriptor;
    }

}
