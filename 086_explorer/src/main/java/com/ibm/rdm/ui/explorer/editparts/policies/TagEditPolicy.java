/*
 * Accepts only URL drops whose type is TagResourceDropTargetListener.REQ_TAG. For these the host
 * is the target part, and the answer is one command that applies this single tag to every dropped
 * URL. A drop carrying no URLs gets a null command.
 */
package com.ibm.rdm.ui.explorer.editparts.policies;

import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.dnd.TagResourceDropTargetListener;
import com.ibm.rdm.ui.gef.requests.URLDropRequest;
import com.ibm.rdm.ui.tag.commands.ApplyTagsCommand;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;

/**
 * Tags the artifacts dropped onto a tag with that tag.
 */
public class TagEditPolicy extends AbstractEditPolicy {

	private final Tag tag;

	public TagEditPolicy(Tag tag) {
		this.tag = tag;
	}

	@Override
	public boolean understandsRequest(Request request) {
		return TagResourceDropTargetListener.REQ_TAG.equals(request.getType()) && request instanceof URLDropRequest;
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		return understandsRequest(request) ? getHost() : null;
	}

	@Override
	public Command getCommand(Request request) {
		if (!understandsRequest(request)) {
			return null;
		}
		// The untyped list from the request is copied into a typed list, casting each element to
		// URL.
		List<URL> urls = new ArrayList<URL>();
		for (Object url : ((URLDropRequest) request).getURLs()) {
			urls.add((URL) url);
		}
		if (urls.isEmpty()) {
			return null;
		}
		return new ApplyTagsCommand(urls, Collections.singletonList(tag));
	}
}
