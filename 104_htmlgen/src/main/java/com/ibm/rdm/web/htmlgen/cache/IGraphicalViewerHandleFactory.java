package com.ibm.rdm.web.htmlgen.cache;

import com.ibm.rdm.ui.image.GraphicalViewerHandle;

/**
 * A factory for creating a {@link GraphicalViewerHandle}
 */
public interface IGraphicalViewerHandleFactory {
    /**
     * @return a new GraphicalViewerHandle
     */
    GraphicalViewerHandle createGraphicalViewerHandle();
    
    /**
     * Initializes the given handle.
     */
    void initGraphicalViewerHandle(GraphicalViewerHandle graphicalViewerHandle);
}
