package com.ibm.rdm.fronting.server.services.documentConverter.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.util.EntityUtils;

/**
 * Internal domain service of the document converter. Besides the REST requests it converts the
 * Word documents of a ReqPro migration into the rich text of the document artifacts they were
 * migrated to.
 */
public class InternalDocumentConverterService extends InternalDomainServiceBase {

	private static final String FILENAME_PARAM_NAME = "fileName"; //$NON-NLS-1$
	private static final String WORD_MIME_TYPE = "application/msword"; //$NON-NLS-1$

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// Every request URI maps to the same service.
		return RRCConstants.Service.DocumentConverter;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}

	/**
	 * Converts the Word document in the body of the context's request and updates the artifact
	 * with it; the ReqPro bookmarks of the document are made links to the requirements they were
	 * migrated to.
	 * 
	 * @param targetURI the artifact the document was migrated to
	 * @param bookmarkURIs the URL of the migrated requirement by bookmark name
	 * @param bookmarkTexts the text of the link by bookmark name
	 * @return the status of the conversion, with a child status per problem
	 */
	public RDMStatus migrateReqProWordDocument(IInternalHttpServiceExecutionContext context, String targetURI,
			Map<String, String> bookmarkURIs, Map<String, String> bookmarkTexts) throws Exception {
		// the converter reads the document as an uploaded file
		HttpEntityEnclosingRequest request = (HttpEntityEnclosingRequest) context.getRequest();
		// The whole body is read into memory here, before setEntity below replaces the entity it
		// comes from.
		byte[] document = EntityUtils.toByteArray(request.getEntity());
		Object fileName = request.getParams().getParameter(FILENAME_PARAM_NAME);
		MultipartEntity upload = new MultipartEntity();
		// The name always gets ".doc" appended: "Spec" becomes "Spec.doc", and a missing parameter
		// gives "document.doc".
		upload.addPart("file", new ByteArrayBody(document, WORD_MIME_TYPE, //$NON-NLS-1$
				fileName == null ? "document.doc" : fileName.toString() + ".doc")); //$NON-NLS-1$ //$NON-NLS-2$
		// The request is rewritten as a multipart upload with a single "file" part, the form the
		// conversion request reads.
		request.setEntity(upload);
		// The content type comes from the new entity because it carries that entity's multipart
		// boundary; the old header would not match the new body.
		request.setHeader(upload.getContentType());
		return new DocumentConverterPostRequest(context, this).doConversion(context, targetURI, bookmarkURIs, bookmarkTexts);
	}
}
