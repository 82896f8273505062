/*
 * Holds what a cached artifact model was built from: the artifact URL and ETag, and the ETag of
 * each dependent resource as it is recorded through addDependentResource. getURLs gives the URLs
 * to revalidate, and isModelOutOfSync compares a freshly fetched URL-to-ETag map against the
 * recorded one. The base class never creates the two maps, so each subclass constructor must
 * create them before any other method runs. dispose empties them, so a disposed model reports no
 * dependents.
 */
package com.ibm.rdm.web.htmlgen.cache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractArtifactModel {    
    protected URL artifactURL;
    protected String eTag;
    protected HashMap<URL, String> mapDependentURLToETag;
    protected HashMap<String, String> mapDependentShortnameURIToETag;
    protected URL[] dependentURLs;
    protected long lastUpdatedTimeInMilliseconds;
    
    public long getLastUpdatedTimeInMilliseconds() {
        return this.lastUpdatedTimeInMilliseconds;
    }
    
    public String getETag() {
        return eTag;
    }
    
    /**
     * Puts the artifact URL first, followed by the dependent URLs in the map's own order. With two
     * dependents the array has length 3. When dependentURLs is set, it is returned as it is.
     */
    public URL[] getURLs() throws MalformedURLException {
        URL[] urls;
        
        if (dependentURLs == null) {
            urls = new URL[mapDependentURLToETag.size() + 1];
            int index = 0;
            urls[index++] = artifactURL;
            
            for (URL depURL : mapDependentURLToETag.keySet()) {
                urls[index++] = depURL;
            }
        } else {
            urls = dependentURLs;
        }
 
        return urls;
    }
    
    public void dispose() {
        mapDependentShortnameURIToETag.clear();
        mapDependentURLToETag.clear();
        dependentURLs = null;
    }

    /**
     * Add a resource associated with this model.
     */
    public void addDependentResource(URL url, String eTag, String mimeType) {
        mapDependentURLToETag.put(url, eTag);
        mapDependentShortnameURIToETag.put(getShortnameURI(url), eTag);
        // Records when the dependents last changed, and is refreshed on every added resource.
        lastUpdatedTimeInMilliseconds = System.currentTimeMillis();
    }
    
    /**
     * Keeps only the text after the last '/', so "/rdm/res/abc" becomes "abc". A path with no '/'
     * gives -1 + 1 = 0, which returns the whole path.
     */
    private String getShortnameURI(URL url) {
        String p = url.getPath();
        return p.substring(p.lastIndexOf('/') + 1);
    }
    
    private String getShortnameURI(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
    
    /**
     * A size mismatch returns true at once. The loop then removes URLs from the caller's map, so
     * callers must not reuse that map afterwards. A URL that is missing from it gives a null
     * etag2, and that counts as a mismatch.
     */
    public boolean isModelOutOfSync(Map<URL, String> currentETagsMap) {
        boolean mapsAreNotIdentical = false;
        
        if (currentETagsMap.size() > mapDependentURLToETag.size() ||
            currentETagsMap.size() < mapDependentURLToETag.size()) {
            return true;
        } else {
            for (Map.Entry<URL, String> entry : mapDependentURLToETag.entrySet()) {
                URL url = entry.getKey();
                String etag1 = mapDependentURLToETag.get(url);
                String etag2 = currentETagsMap.get(url);
                
                if (!etag1.equals(etag2)) {
                    mapsAreNotIdentical = true;
                    currentETagsMap.remove(url);
                    break;
                } else {
                    currentETagsMap.remove(url); //matched entries are removed so only unknown URLs remain for the test below
                }
            }
        }
        
        //Any entries left over are URLs that the cached model does not know about
        if (!mapsAreNotIdentical && currentETagsMap.size() != 0) {
            mapsAreNotIdentical = true;
        }
            
        return mapsAreNotIdentical;
    }
}
