/*
 * Keeps the request context for change log generators and gives them a helper that rewrites an
 * attribute type URI into the URI of the current revision of that type. Subclasses build the
 * change log model in createChangeLog. The helper only rewrites URIs under this server's type
 * service and returns its input unchanged when no revisioned mapping is found or the lookup fails.
 */
package com.ibm.rdm.fronting.server.services.history;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.history.IChangeLogGenerator;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.IConfig;

/**
 * Abstract base class for change log generators.
 */
public abstract class BaseChangeLogGenerator implements IChangeLogGenerator {
    
    /**
     * Shared with subclasses; the helper reads IConfig from it and passes it on to the type system
     * lookup.
     */
    protected final IInternalHttpServiceExecutionContext context;

    public BaseChangeLogGenerator(IInternalHttpServiceExecutionContext context) {
        this.context = context;
    }

    public abstract Model createChangeLog() throws Exception;
    
    protected String getRevisionedTypeUri(IProjectTypeSystem projectTypeSystem, String attributeTypeUri) throws Exception {
        // Compare the attribute type to the type services
        if (attributeTypeUri != null) {
            IConfig config = context.getService(IConfig.class);
            String typeService = config.getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getName();
            if (attributeTypeUri.startsWith(typeService)) {
                String typeUri = attributeTypeUri;
                String fragment = "";
                // Only the last '#' counts, and the fragment keeps its '#' so it can be appended
                // back unchanged.
                int fragmentIndex = typeUri.lastIndexOf("#");
                if(fragmentIndex != -1) {
                    fragment = typeUri.substring(fragmentIndex);
                    typeUri = typeUri.substring(0, fragmentIndex);
                }
                try {
                    ProjectTypeSystem.TypeAccessor currentEntryAccessor = projectTypeSystem.getCurrentEntryAccessor(typeUri, context);
                    if(currentEntryAccessor != null) {
                        IRRSResourceMapping revisionedResourceMapping = currentEntryAccessor.getRevisionedResourceMapping();
                        if (revisionedResourceMapping != null) {
                            String revisionedTypeUri = revisionedResourceMapping.getRRSFrontingResourceUrl();
                            if (revisionedTypeUri != null) {
                                typeUri = revisionedTypeUri;
                                if (typeUri != null) {
                                    attributeTypeUri = typeUri + fragment;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // The error is logged and swallowed, so the caller gets the original URI back.
                    HistoryService.logger.error("Could not retrieve cached type info for: " + attributeTypeUri, e);
                    e.printStackTrace();
                }
            }            
        }
        return attributeTypeUri;
    }    
}
