package com.ibm.rdm.fronting.server.services.reqpro.migration.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;

/**
 * ReqPro archive upload handler. Parses multipart uploads arriving as
 * httpComponents requests and stores the uploaded archives in a temp directory.
 */
@SuppressWarnings("unchecked")
public class ReqProArchiveUploadHandler extends FileUploadBase {

    // ----------------------------------------------------------- Data members

    private FileItemFactory fileItemFactory;
    
    // ----------------------------------------------------------- Constructors

    /**
     * Constructor for initializing archive upload handler.
     * @param tempDirForArchives the temp directory to use for storing archives.
     */
    public ReqProArchiveUploadHandler(String tempDirForArchives) {
    	// Uploaded parts are written as temporary files under the given directory rather than the
    	// default temp location.
    	DiskFileItemFactory diskFactory = new DiskFileItemFactory();
    	diskFactory.setRepository(new File(tempDirForArchives));
    	setFileItemFactory(diskFactory);    	
    }

    public FileItemFactory getFileItemFactory() {
        return fileItemFactory;
    }

    public void setFileItemFactory(FileItemFactory factory) {
        this.fileItemFactory = factory;
    }

    /**
     * Parses the <a href="http://www.ietf.org/rfc/rfc1867.txt">RFC 1867</a>
     * compliant <code>multipart/form-data</code> data streams.
     *
     * @param request The apache httpcomponents HttpRequest to parse
     *
     * @return A <code>List</code> of <code>FileItem</code> instances parsed 
     * from the request, in the order that they were transmitted.
     *
     * @throws FileUploadException if there are problems reading/parsing
     *                             the request or storing files.
     */
    public List /* FileItem */ parseRequest(HttpRequest request)
        throws FileUploadException {
        // Adapts the httpcomponents request to the commons-fileupload RequestContext so the
        // inherited multipart parser can read it.
        return parseRequest(new RequestContext() {

            public String getCharacterEncoding() {
                HttpEntity entity = getEntity();
                if (entity != null) {
                    // The entity's Content-Encoding header is reported as the character encoding;
                    // null when absent.
                    Header encodingHeader = entity.getContentEncoding();
                    return encodingHeader == null ? null : encodingHeader.getValue();
                }
                 return null;
            }

            public int getContentLength() {
                HttpEntity entity = getEntity();
                // With no entity this evaluates null into an int and throws NullPointerException
                // on unboxing. A length over Integer.MAX_VALUE is truncated by the int cast.
                return entity == null ? null : (int)entity.getContentLength();
            }

            public String getContentType() {
                // Only the first Content-Type header is used; the parser needs it to find the
                // multipart boundary.
                Header contentTypeHeader = request.getFirstHeader("Content-Type");
                return contentTypeHeader == null ? null : contentTypeHeader.getValue();
            }

            public InputStream getInputStream() throws IOException {
                HttpEntity entity = getEntity();
                return entity == null ? null : entity.getContent();
            }
            
            private HttpEntity getEntity() {
                // Only entity-enclosing requests such as POST or PUT carry a body; any other
                // request yields null for encoding and stream.
                if (request instanceof HttpEntityEnclosingRequest) {
                    return ((HttpEntityEnclosingRequest)request).getEntity();
                }
                else
                    return null;
            }
        });
    }

}
