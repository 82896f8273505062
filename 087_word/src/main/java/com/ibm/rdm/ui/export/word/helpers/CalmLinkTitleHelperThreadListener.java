package com.ibm.rdm.ui.export.word.helpers;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.xml.jfs.CompactRenderingDocument;
import com.ibm.rdm.integration.calm.CalmRepositoryRegistry;
import com.ibm.rdm.integration.calm.ICompactRenderingServiceListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Waits for the compact renderings of the targets of CALM links and gives each link the title of
 * its target's rendering as label. Only targets whose server has a CALM repository are awaited
 * (the rendering service answers no others).
 */
public class CalmLinkTitleHelperThreadListener implements ICompactRenderingServiceListener {

	private final List<ClientLink> links;
	private final Set<URI> pending = new HashSet<URI>();

	public CalmLinkTitleHelperThreadListener(List<ClientLink> links) {
		// The list is copied, but the links are not: setLabel changes the caller's link objects.
		this.links = new ArrayList<ClientLink>(links);
		for (ClientLink link : this.links) {
			URI target = getTarget(link);
			OSLCLinkType type = link.getLinkTypeUrl() == null ? null : OSLCLinkType.findWellKnownType(link.getLinkTypeUrl());
			// Only targets with a CALM repository for the link type are awaited; others never
			// enter pending, so allReturned does not wait for them.
			if (target != null && target.isAbsolute() && type != null
					&& CalmRepositoryRegistry.findRepositoryFor(target, type) != null) {
				synchronized (pending) {
					pending.add(target);
				}
			}
		}
	}

	private static URI getTarget(ClientLink link) {
		if (link.getTargetURLs().isEmpty())
			return null;
		// Only the first target URL counts; URI.create throws IllegalArgumentException on a
		// malformed URL.
		return URI.create(link.getTargetURLs().get(0));
	}

	public void compactRenderingAvailable(URI uri, CompactRenderingDocument document) {
		synchronized (pending) {
			// An answer for a URI not awaited, or already answered, is ignored, so a repeated
			// notice sets no label twice.
			if (!pending.remove(uri))
				return;
		}
		String title = document.getTitle();
		if (title == null)
			return;
		// Tags are stripped from the title: "<b>Req</b> 1" becomes "Req 1".
		title = title.replaceAll("<[^>]+>", ""); //$NON-NLS-1$ //$NON-NLS-2$
		for (ClientLink link : links) {
			// Several links may share a target; pending holds it once, and all of them get the
			// title.
			if (uri.equals(getTarget(link)))
				link.setLabel(title);
		}
	}

	public void compactRenderingUnavailable(URI uri) {
		// An unavailable rendering counts as answered; the labels of its links stay unchanged.
		synchronized (pending) {
			pending.remove(uri);
		}
	}

	/**
	 * Whether every awaited target has been answered.
	 */
	public boolean allReturned() {
		synchronized (pending) {
			return pending.isEmpty();
		}
	}
}
