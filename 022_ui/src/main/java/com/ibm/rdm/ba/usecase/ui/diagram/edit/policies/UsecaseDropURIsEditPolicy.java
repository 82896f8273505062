/*
 * Turns a single dropped non-file link to a shared actor or use case into an ordinary creation
 * request for a matching reference. The request goes back through the host, so the diagram's usual
 * creation path handles it. Several links, file URIs and any other content type go to the
 * superclass.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.policies;

import com.ibm.rdm.ba.ui.diagram.edit.policies.DropURIsEditPolicy;
import com.ibm.rdm.ba.ui.diagram.requests.DropURIsRequest;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.gef.palette.EMFCreationFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;

/**
 * Edit policy for drag and drop of URIs onto the canvas of the usecase editor
 * 
 *
 */
public class UsecaseDropURIsEditPolicy extends DropURIsEditPolicy {

	/**
	 * Extended-data key that carries the dropped URI on the creation request.
	 */
	public static final String LINKED_OBJECT_URI = "linked object uri";

	@Override
	protected Command getDropURIsCommand(DropURIsRequest dropRequest) {
		// With no links there is no command at all.
		if (dropRequest.getLinks() == null)
			return null;
		if (dropRequest.getLinks().size() > 1) {
			return super.getDropURIsCommand(dropRequest);
		}

		URI uri = dropRequest.getLinks().iterator().next().getURI();
		// Local files are handled by the superclass and never get a content-type lookup.
		if (uri.isFile())
			return super.getDropURIsCommand(dropRequest);

		String httpContentType = getContentType(uri);
		// Drops any parameters after the media type, so "type/sub; charset=UTF-8" becomes
		// "type/sub" before the comparison below.
		int idx = httpContentType.indexOf(';');
		if (-1<idx) {
			httpContentType = httpContentType.substring(0, idx);
		}
		if (MimeTypeRegistry.ACTOR.getMimeType().equals(httpContentType)
				|| MimeTypeRegistry.USECASE.getMimeType().equals(httpContentType)) {
			CreateRequest request = new CreateRequest();
			// Marks the new element as shared and attaches its source URI so later creation steps
			// can tell it from a plain palette creation.
			request.getExtendedData().put("isSharedElement", Boolean.TRUE);
			request.getExtendedData().put(LINKED_OBJECT_URI, uri);
			request.setLocation(dropRequest.getLocation());
			if (httpContentType.equals(MimeTypeRegistry.ACTOR.getMimeType())) {
				request.setFactory(new EMFCreationFactory(
						UsecasecontextPackage.Literals.ACTOR_REF));
			} else if (httpContentType.equals(MimeTypeRegistry.USECASE.getMimeType())) {
				request.setFactory(new EMFCreationFactory(
						UsecasecontextPackage.Literals.USECASE_REF));
			}
			// The host asks its installed policies for a command, so the drop behaves like a
			// creation at the drop location.
			return getHost().getCommand(request);
		}
		// A content type that is neither actor nor use case falls back to the default drop
		// handling.
		return super.getDropURIsCommand(dropRequest);
	}

	@Override
	public boolean understandsRequest(Request request) {
		return super.understandsRequest(request);
	}
}
