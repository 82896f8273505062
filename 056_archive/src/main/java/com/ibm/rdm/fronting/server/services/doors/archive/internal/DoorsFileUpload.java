/*
 * Lets commons-fileupload parse multipart bodies from an HttpCore request: parseRequest wraps the
 * request in a RequestContext that reads the type, encoding, length and body from the request and
 * its entity. isMultipartContent is the gate the restore request uses before any parsing.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;

class DoorsFileUpload extends FileUpload {

	public DoorsFileUpload(FileItemFactory fileItemFactory) {
		super(fileItemFactory);
	}
	
	@SuppressWarnings("unchecked")
	public List parseRequest(final HttpRequest request) throws FileUploadException {
		return super.parseRequest(				
				new RequestContext() {
				
					public String getCharacterEncoding() {
						
						// The encoding comes from the entity's Content-Encoding header value, not
						// from a charset parameter of Content-Type; it is null when there is no
						// entity or no such header.
						HttpEntity entity = getEntity();
						
						if (entity != null) {
							Header encodingHeader = entity.getContentEncoding();						
							return encodingHeader == null ? null : encodingHeader.getValue();
						}
						
						return null;
					}
					
					private HttpEntity getEntity() {
						// Only requests that enclose an entity have a body; for others the
						// body-based accessors see no entity.
						if (request instanceof HttpEntityEnclosingRequest) {						
							return ((HttpEntityEnclosingRequest)request).getEntity();
						}
						
						return null;
					}

					public int getContentLength() {
						
						HttpEntity entity = getEntity();
						
						return entity == null ? null : (int)entity.getContentLength();
					}
					
					public String getContentType() {
						// Only the first Content-Type header is used.
						Header contentTypeHeader = request.getFirstHeader("Content-Type"); //$NON-NLS-1$
						
						return contentTypeHeader == null ? null : contentTypeHeader.getValue();
					}
					
					public InputStream getInputStream() throws IOException {
						HttpEntity entity = getEntity();
						
						return entity == null ? null : entity.getContent();
						
					}
					
				}
		);
	}	
	
	public static final boolean isMultipartContent(HttpRequest request) {

		// The method must be POST, matched without regard to case, before the content type is
		// looked at.
		if (!HttpConstants.HttpMethod.POST.name().equalsIgnoreCase(request.getRequestLine().getMethod().toLowerCase())) {
			return false;
		}
		
		Header contentTypeHeader = request.getFirstHeader("Content-Type"); //$NON-NLS-1$
				
		String contentType = contentTypeHeader == null ? null : contentTypeHeader.getValue();

		if (contentType == null) {
			return false;
		}

		// A prefix test that ignores case, so "Multipart/Form-Data; boundary=x" is accepted and
		// "text/plain" is not.
		return contentType.toLowerCase().startsWith(
		"multipart/"); //$NON-NLS-1$
	}
	
}
