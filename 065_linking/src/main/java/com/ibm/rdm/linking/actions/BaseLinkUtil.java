/*
 * Provides static helpers for showing links. A link's description is its alternative text, or a
 * default message, URI-decoded. A link with no href counts as a placeholder. Icons are chosen from
 * the MIME type, the URI or a placeholder image.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.linking.ui.BaseMessages;
import com.ibm.rdm.linking.ui.RDMLinkingBasePlugin;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.utils.BaseDocumentUtil;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;

public class BaseLinkUtil {

	public static final String DEFAULT_LINK_DESCRIPTION = BaseMessages.LinkUtil_LinkDesc;

	/**
	 * The text is URI-decoded, so "My%20Doc" is shown as "My Doc".
	 */
	public static String getLinkDescription(ILink link) {
		String name = link.getAlternative();
		if (name == null)
			name = DEFAULT_LINK_DESCRIPTION;
		return URI.decode(name);
	}

	/**
	 * A link with no href is a declaration without a target.
	 */
	public static boolean isPlaceholderLink(ILink link) {
		if (link.getHref() == null)
			return true;
		return false;
	}

	public static ImageDescriptor getPlaceholderImageDescriptor() {
		return RDMLinkingBasePlugin.imageDescriptorFromPlugin(RDMLinkingBasePlugin.getDefault().getBundle()
				.getSymbolicName(), "icons/obj16/placeholder-link.gif");
	}

	/**
	 * With no MIME type, the icon comes from the URI, or is the placeholder if the URI is also
	 * null. A MIME type with a known extension is looked up together with the dummy file name "a."
	 * plus that extension. An unknown extension falls back to the URI-based lookup.
	 */
	public static ImageDescriptor getImageDescriptor(URI uri,MimeType mimeType) {
		ImageDescriptor imageDesc = null;
		
		if (mimeType == null) {
			if (uri == null) {
				imageDesc = getPlaceholderImageDescriptor(); // A link declaration, no HREF
			}
			else
				imageDesc = getImageDescriptor(uri);
		}
		else {
			String extension = MimeTypeRegistry.findExtensionForMimeType(mimeType.getMimeType());
			if (extension == null) {
				return getImageDescriptor(uri);
			}
			imageDesc = BaseDocumentUtil.lookupImageDescriptor(mimeType.getMimeType(), "a."+extension); //$NON-NLS-1$
		}
		return imageDesc;
		
	}


	/**
	 * An external URI is matched by its last segment, or by "*.htm" when there is none. Other URIs
	 * are matched by the HTTP content type that LinkingFacade reports together with the last
	 * segment.
	 */
	public static ImageDescriptor getImageDescriptor(URI uri) {
		if (uri == null) 
			return getPlaceholderImageDescriptor();
		ImageDescriptor imageDesc = null;

		if (BaseDocumentUtil.isExternalURI(uri)) {
			String lastSegment = uri.lastSegment();
			if (lastSegment != null) {
				imageDesc = BaseDocumentUtil.lookupImageDescriptor(null, lastSegment);
			} else {
				imageDesc = BaseDocumentUtil.lookupImageDescriptor(null, "*.htm"); //$NON-NLS-1$
			}
		} else {
			String contentType = LinkingFacade.getInstance().getHttpContentType(uri);
			imageDesc = BaseDocumentUtil.lookupImageDescriptor(contentType, uri.lastSegment());
		}
		return imageDesc;
	}

}
