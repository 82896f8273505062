package com.ibm.rdm.ui.dnd;

import com.ibm.rdm.ui.gef.requests.URLDropRequest;

import java.net.URL;

import org.eclipse.emf.common.util.URI;

/**
 * This lazily evaluates the content types of files and/or URLS dropped on an
 * editor.
 */
public class LazyURLDropRequest extends URLDropRequest {

    ContentTypeGetter typeGetter;
    private boolean contentTypesInitted = false;

    /**
     * Create a drag and drop object which knows the given ContentTypeGetter for determining the
     * content types of the objects (images, etc) being dragged
     * 
     * @param getter
     */
    public LazyURLDropRequest(ContentTypeGetter getter) {
        typeGetter = getter;
    }

    /**
     * Adds a dropped URL to this request.
     */
    public void add(URL url) {
        getURLs().add(url);
    }

    /**
     * Each URL is first asked by URL; only if that yields null is the same text retried as an EMF
     * URI. The flag is set after the loop, so URLs added afterwards are not typed until the flag
     * is reset.
     */
    private void initContentTypes() {
        for (int i = 0; i < getURLs().size(); i++) {
            URL url = getURLs().get(i);
            String contentType = typeGetter.getContentType(url);
            if (contentType == null) {
            	contentType = typeGetter.getContentType(URI.createURI(url.toString()));            	
            }
            setContentType(url, contentType);
        }
        contentTypesInitted = true;
    }

    public String getFirstContentType() {
        // Content types are worked out on the first query, not at drop time.
        if (! contentTypesInitted)
            initContentTypes();
        return super.getFirstContentType();
    }

    public String getContentType(URL url) {
        if (! contentTypesInitted)
            initContentTypes();
        return super.getContentType(url);
    }

    /**
     * Change the means of getting content types.
     */
    public void setContentTypeGetter(ContentTypeGetter newTypeGetter) {
        // Does not clear the initialized flag, so types already set stay until recomputed.
        typeGetter = newTypeGetter;
    }
}
