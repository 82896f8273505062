package com.ibm.rdm.ui.dnd;

import java.net.URL;

import org.eclipse.emf.common.util.URI;

/**
 * An instance of this interface is passed to <code>LazyURLDropRequest</code>
 * requests so that the editor can lazily find the content types as it needs them
 * without having to force them into memory at drop time. The ideal is that an 
 * editor will never need to ask for a content type.
 */
public interface ContentTypeGetter {
    
    /**
     * Abstract implementation class for when the caller is always ready by a given URL.
     */
    public abstract static class Stub implements ContentTypeGetter {
        /**
         * Both lookups answer null, meaning unknown, so subclasses override only the variant they
         * can answer.
         */
        public String getContentType(URI imageURI) {
            return null;
        }
        public String getContentType(URL imageURL) {
            return null;
        }
    }
    
    /**
     * A stream has been dropped, so a file/image/URL is represented by a given URL
     * @param imageURL
     * @return Null if the content type is not known
     */
    String getContentType(URL imageURL);

    /**
     * The image has been dropped, so the URL is represented by a given URI
     * @param imageURI
     * @return Null if the content type is not known
     */
    String getContentType(URI imageURI);
 
}
