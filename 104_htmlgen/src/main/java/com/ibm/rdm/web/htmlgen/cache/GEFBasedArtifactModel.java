/*
 * Artifact model that also owns the GraphicalViewerHandle it was built with. The constructor sets
 * the fields and creates both dependent maps that the base class relies on.
 */
package com.ibm.rdm.web.htmlgen.cache;

import com.ibm.rdm.ui.image.GraphicalViewerHandle;

import java.net.URL;
import java.util.HashMap;

public class GEFBasedArtifactModel extends AbstractArtifactModel {    
    
    private GraphicalViewerHandle graphicalViewerHandle;

    public GEFBasedArtifactModel(URL artifactURL, String eTag, GraphicalViewerHandle graphicalViewerHandle) {
        this.artifactURL = artifactURL;
        this.eTag = eTag;
        this.graphicalViewerHandle = graphicalViewerHandle;
        this.mapDependentURLToETag = new HashMap<URL, String>();
        this.mapDependentShortnameURIToETag = new HashMap<String, String>();
    }
    
    public GraphicalViewerHandle getGraphicalViewerHandle() {
        return graphicalViewerHandle;
    }
    
    /**
     * Nulling the handle after disposing it makes a second dispose skip it rather than dispose it
     * twice.
     */
    public void dispose() {
        super.dispose();
        if (this.graphicalViewerHandle != null) {
            this.graphicalViewerHandle.dispose();
            this.graphicalViewerHandle = null;
        }
    }
}
