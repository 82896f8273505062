/*
 * Resolves Eclipse content types for resources and picks workbench icons for them. A content type
 * comes from an HTTP content-type string, from a HEAD request to a repository URL, from the bytes
 * of a remote stream, or from the content of any other URI. Stream matching goes through a shared
 * matcher whose policy keeps only content types with ids starting with "com.ibm.rdm".
 * lookupImageDescriptor builds on the string lookup to choose an editor icon.
 */
package com.ibm.rdm.ui.utils;

import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.Messages;
import com.ibm.rdm.emf.resource.common.CommonContentHandlerImpl;
import com.ibm.rdm.repository.client.base.facade.RepositoryClientFacade;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.RDMUIBasePlugin;
import com.ibm.rdm.ui.base.facade.UIFacade;
import com.ibm.rdm.ui.gef.utils.HttpIOException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.content.IContentTypeMatcher;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * This util class has methods to deal with content-type.
 */
public class BaseDocumentUtil {

    /**
     * Matches a URL whose last path segment directly follows a "baselines" segment:
     * ".../baselines/42" matches, while ".../baselines/42/x" and ".../baselines/" do not.
     */
    public static final String BASELINE_URL_PATTERN = "^.*/baselines/[^/]+$"; //$NON-NLS-1$

    /**
     * Selection policy for the shared matcher: it narrows the candidates offered by the
     * content-type manager to those under the "com.ibm.rdm" id prefix, dropping duplicates while
     * keeping first-seen order.
     */
    static class RDMSelectionPolicy implements IContentTypeManager.ISelectionPolicy {
        public IContentType[] select(IContentType[] candidates, boolean fileName,
                boolean content) {
            Set<IContentType> types = new LinkedHashSet<IContentType>();

            // eliminate any OS registered content types
            for (IContentType candidate : candidates) {
                if (candidate.getId().startsWith("com.ibm.rdm")) { //$NON-NLS-1$
                    types.add(candidate);
                }
            }

            // return unique content types
            IContentType[] retval = new IContentType[types.size()];
            return types.toArray(retval);
        }
    }

    private static IContentTypeManager.ISelectionPolicy policy = new RDMSelectionPolicy();
    /**
     * Shared by getContentType(URI) and the repository stream lookup, so both apply the same
     * filtering policy.
     */
    public static IContentTypeMatcher matcher = Platform.getContentTypeManager()
            .getMatcher(policy, null);
    
    /**
     * Tries the default editor for the content type first, then the default editor for the file
     * name, then the system external editor image for the file name, and falls back to the generic
     * file icon when none of these gives an image.
     */
    public static ImageDescriptor lookupImageDescriptor(String httpContentType, String fileName) {
        IContentType contentType = getContentType(httpContentType);

        IEditorRegistry registry = PlatformUI.getWorkbench().getEditorRegistry();
        IEditorDescriptor editorDescriptor = registry.getDefaultEditor(null, contentType);

        if(editorDescriptor == null) {          
            editorDescriptor = registry.getDefaultEditor(fileName, null);
        }
        
        ImageDescriptor result = null;
        if(editorDescriptor != null) {          
            result = editorDescriptor.getImageDescriptor();
        } else {
            result = registry.getSystemExternalEditorImageDescriptor(fileName);
        }
        if(result == null) {            
            result = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FILE);
        }
        return result;
    }
    
    public static IContentType getContentType(String httpContentType) {
        return CommonContentHandlerImpl.getContentType(httpContentType); 
    }

    /**
     * File URIs are checked on the local file system; any other URI is passed as a string to the
     * repository client. A malformed or rejected URI is logged and reported as not existing.
     */
    public static boolean exists(URI uri) {
        try {
            return uri.isFile() ? new File(uri.toFileString()).exists() : 
                RepositoryClientFacade.getInstance().exists(
                    uri.toString());
        } catch (MalformedURLException e) {
            RDMPlatform.log(RDMUIBasePlugin.getPluginId(), e);
        } catch (IllegalArgumentException e) {
            RDMPlatform.log(RDMUIBasePlugin.getPluginId(), e);
        }
        return false;
    }
    
    /**
     * A null URI counts as not external, and a URI without an absolute path counts as external;
     * only absolute URIs are passed on to UIFacade for the decision.
     */
    public static boolean isExternalURI(URI uri) {
        if (uri == null) {
            return false;
        } else if (!uri.hasAbsolutePath()) {
            return true;
        }
        return UIFacade.getInstance().isExternalURI(uri);
    }

    /**
     * Normalizes the URI through the EMF converter first. For http and https, the fragment is
     * dropped. Baseline URLs map straight to the baseline MIME type with no request; otherwise the
     * HEAD response's content-type header is matched, and if that fails the stream is read and
     * matched. Other schemes are opened through the converter and matched by content. Returns null
     * when nothing matches.
     */
    public static IContentType getContentType(URI uri) throws IOException{
        URIConverter uriConverter = new ExtensibleURIConverterImpl(); 
        
        uri = uriConverter.normalize(uri);
        InputStream contents = null;
        IContentType contentType = null;

        try {
            if ("http".equalsIgnoreCase(uri.scheme()) ||  "https".equalsIgnoreCase(uri.scheme())) { 

                String temp = uri.toString();

                // Remove the "#" if it exists.
                int index = temp.indexOf("#"); //$NON-NLS-1$
                if (index != -1) {
                    temp =  temp.substring(0, index);
                }

                int responseCode = 200;
                if (temp.matches(BASELINE_URL_PATTERN)) {
                    return getContentType(MimeTypeRegistry.BASELINE.getMimeType());
                } else {
                    RestResponse response = RepositoryClientFacade.getInstance().performHead(temp);

                    responseCode = RepositoryClientFacade.getInstance().getResponseCode(response);
                    // A 410 response means the resource was deleted; it surfaces as an
                    // HttpIOException carrying the code rather than as a null type.
                    if (HttpURLConnection.HTTP_GONE == responseCode) {
                        throw new HttpIOException(Messages.CommonURIHandlerImpl_Resource_Deleted,responseCode);
                    }

                    String httpContentType = RepositoryClientFacade.getInstance().getContentType(response);
                    IContentType headerContentType = getContentType(httpContentType);

                    // if no content type matched, retry with a '.' appended to the media type
                    if (headerContentType == null && httpContentType.indexOf('.') == -1) {                               
                        // Example: "application/x-foo; charset=UTF-8" has no dot, so it is cut at
                        // the semicolon and "application/x-foo." is tried. A semicolon at index 0
                        // leaves the string whole, and a type already containing a dot is not
                        // retried.
                        int separatorIndex = httpContentType.indexOf(';');
                        String mediaType = httpContentType;
                        if (separatorIndex > 0) {            
                            mediaType = httpContentType.substring(0, separatorIndex); 
                        }                    
                        headerContentType = getContentType(mediaType + "."); //$NON-NLS-1$
                    }

                    if(headerContentType != null) {
                        contentType = headerContentType;
                    } else {
                        // if this isn't a valid content type, get the content of the uri and 
                        // see if the content (without headers) results in a content type
                        try {
                            // A failure to read or match the stream is logged and leaves the
                            // result null rather than failing the whole lookup.
                            URL url = new URL(uri.toString());
                            IContentType streamContentType = RepositoryClientFacade.getInstance().getContentTypeFromStream(
                                    url,  matcher);
                            if (streamContentType != null) {
                                contentType = streamContentType;
                            } 
                        } catch (IOException ioe) {
                            RDMPlatform.log(RDMUIBasePlugin.getPluginId(), ioe);
                        }
                    }                    
                }

            } else {
                // Matched on content alone, with no file name hint, using the filtered matcher.
                contents = uriConverter.createInputStream(uri); 

                contentType = matcher.findContentTypeFor(contents, null);
            }
        } finally {
            // Only the stream opened in the non-HTTP branch is closed here; close errors are
            // swallowed so they cannot replace the result or an exception already thrown.
            if(contents != null) {
                try {
                    contents.close();
                } catch (IOException ignore) {}
            }   
        }
        return contentType;
    }

}
