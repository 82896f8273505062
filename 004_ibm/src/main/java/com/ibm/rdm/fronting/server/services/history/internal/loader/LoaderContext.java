/*
 * Holds state for one load: string-keyed lookup maps, a revision-to-concept map, a small response
 * cache and module details. All of these are public fields that callers read and fill directly.
 * Instances come only from create(), which returns them typed as ILoaderContext.
 */
package com.ibm.rdm.fronting.server.services.history.internal.loader;

import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.jpi.internal.Storage06ServiceResponse;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LoaderContext implements ILoaderContext {

    public InternalHttpExecutionContext context;

    public String moduleUrl;

    public Map<String, Info> attributeMap = new HashMap<String, Info>();
    public Map<String, Info> tagMap = new HashMap<String, Info>();
    public Map<String, Info> folderMap = new HashMap<String, Info>();
    public Map<String, Info> artifactUriMap = new HashMap<String, Info>();
    public Map<String, Info> changeLogSourceUriMap = new HashMap<String, Info>();
    public Map<String, Map<String, NodeValue>> multiValueSort = new HashMap<String, Map<String, NodeValue>>();

    public Map<String, String> revisionToConceptMap = new HashMap<String, String>(); 

    /**
     * Keeps at most ten responses and drops the least recently accessed one on the eleventh
     * insert.
     */
    public LinkedHashMap<String, Storage06ServiceResponse> revisionToResponseMap = lruCache(10);
    
    // TO DO we cold cache these as well
    public List<String> allAssociatedProjects = null;

    public String moduleTitle;

    private LoaderContext(InternalHttpExecutionContext context) {
        this.context = context;
    }

    public static ILoaderContext create(InternalHttpExecutionContext context) {
        return new LoaderContext(context);
    }
    
    private <K, V> LinkedHashMap<K, V> lruCache(final int maxSize) {
        // The true flag selects access order, so get() also refreshes an entry and eviction is
        // least-recently-used. For a maxSize of 10, the initial capacity is 10*4/3 = 13.
        return new LinkedHashMap<K, V>((maxSize * 4 / 3), 0.75f, true) {
            private static final long serialVersionUID = -8106262645299446766L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // This runs after each put. Returning true removes the eldest entry, so the size
                // never stays above maxSize.
                if (size() > maxSize) {
                    return true;
                }
                return false;
            }

        };
    }

}
