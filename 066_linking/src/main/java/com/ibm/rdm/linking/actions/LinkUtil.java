package com.ibm.rdm.linking.actions;

import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.linking.ui.RDMLinkingPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Static helpers for link handling; most members delegate to BaseLinkUtil so callers in this
 * package need one entry point.
 */
public class LinkUtil {

	public static final String DEFAULT_LINK_DESCRIPTION = BaseLinkUtil.DEFAULT_LINK_DESCRIPTION;
	
	/* This description is only for linking using the main linking dialog, the default
	 * linking description when linking from the document is the same as the selected
	 * artifact's "name" property.
	 */
	public static final String DEFAULT_REQ_LINK_DESCRIPTION = Messages.LinkUtil_ReqLinkDesc;
	/* Default requirements relationship */
	public static final String REQ_PRO_LINK_RELATION = Messages.LinkUtil_ManagedReq;
	
	/**
	 * These are the arifact types that can be linked to
	 */ 
	public static List<MimeType> getArtifactMimeTypes() {
		
		// A fresh list is built on every call, so callers may modify it without affecting others.
		List<MimeType> list = new ArrayList<MimeType>();
		list.add(MimeTypeRegistry.GLOSSARY);
		list.add(MimeTypeRegistry.TERM);
		list.add(MimeTypeRegistry.PROCESS);
		list.add(MimeTypeRegistry.ACTOR);
		list.add(MimeTypeRegistry.USECASE_DIAGRAM);
		list.add(MimeTypeRegistry.USECASE);
		list.add(MimeTypeRegistry.REQUIREMENT);
		list.add(MimeTypeRegistry.PART);
		list.add(MimeTypeRegistry.SKETCH);
		list.add(MimeTypeRegistry.STORY);
		list.add(MimeTypeRegistry.FLOW);
		list.add(MimeTypeRegistry.RICHTEXT);
		list.add(MimeTypeRegistry.COLLECTION);
		return list;
	}


	/**
	 * Returns the icon for the specified href
	 */
	public static ImageDescriptor getImageDescriptor(URI href) {
		return BaseLinkUtil.getImageDescriptor(href);
	}
	
	/**
	 * Returns the icon for the specified repository resource mime type
	 */
	public static ImageDescriptor getImageDescriptor(URI uri, MimeType mimeType) {
		return BaseLinkUtil.getImageDescriptor(uri, mimeType);
	}
	
	/**
	 * Returns the content type for the provided URI
	 */
	public static String getHttpContentType(URI uri) {
		try {
			// Only plain http URIs are probed; https and other schemes return null without any
			// network call.
			if(!"http".equalsIgnoreCase(uri.scheme())) //$NON-NLS-1$
				return null;

			// Null when no known repository hosts the resource, since a HEAD request needs the
			// repository context.
			Repository repo = RepositoryList.getInstance().findRepositoryForResource(new URL(uri.toString()));
			if(repo==null)
				return null;


			RestResponse response = 
				CachingRRCRestClient.INSTANCE.performHead(repo.getJFSRepository(),uri.toString());

			Token token = Token.createForResponse(response,new URL(uri.toString()));
			return token.getContentType();
		} catch(Exception e) {
			return null;
		}
	}

	public static boolean isReqProLink(ILink link) {
		// Compares against a localized message, so the match depends on the relation text using
		// the same locale string.
		if (link.getRelation() != null 
				&& link.getRelation().equals(REQ_PRO_LINK_RELATION))
			return true;
		return false;
	}
	
	/**
	 * Returns true if this link is a place holder with no real link information
	 */
	public static boolean isPlaceholderLink(ILink link){
		return BaseLinkUtil.isPlaceholderLink(link);
	}

	/**
	 * Returns the icon for a placehoder link
	 */
	public static ImageDescriptor getPlaceholderImageDescriptor() {
		return BaseLinkUtil.getPlaceholderImageDescriptor();
	}

	/**
	 * Returns the image descriptor for all artifact types
	 */
	public static ImageDescriptor getArifactTypesImageDescriptor() {
		return RDMLinkingPlugin.imageDescriptorFromPlugin(
				RDMLinkingPlugin.getDefault().getBundle().getSymbolicName(), "icons/obj16/artifact-types.gif"); //$NON-NLS-1$
	}
	
	public static String getLinkDescription(ILink link) {
		return BaseLinkUtil.getLinkDescription(link);
	}
}
