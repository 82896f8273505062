/*
 * Artifact model with no viewer attached. Its constructor creates the empty dependent ETag maps
 * that the base class requires.
 */
package com.ibm.rdm.web.htmlgen.cache;

import java.net.URL;
import java.util.HashMap;

public class SimpleArtifactModel extends AbstractArtifactModel {    

    public SimpleArtifactModel(URL artifactURL, String eTag) {
        this.artifactURL = artifactURL;
        this.eTag = eTag;
       
        this.mapDependentURLToETag = new HashMap<URL, String>();
        this.mapDependentShortnameURIToETag = new HashMap<String, String>();
    }
}
