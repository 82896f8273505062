/*
 * Copies a link to a remote item onto the clipboard in two formats at once: the bare URI as plain
 * text, and an HTML anchor whose text is the given title. Both strings are built once in the
 * constructor, so run only publishes them.
 */
package com.ibm.rdm.integration.calm.ui.actions;

import com.ibm.rdm.integration.calm.CalmMessages;

import java.net.URI;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

public class CopyCalmLinkAction extends Action {

	private String targetUriStr;
	private String targetUriHtml;
	
	public CopyCalmLinkAction(URI targetUri, String title) {
		super(CalmMessages.CopyCalmLinkAction_CopyLink);
		this.targetUriStr = targetUri.toString();
		this.targetUriHtml = getTargetUriAsHtml(targetUri, title);
	}
	
	public String getTargetUriAsHtml(URI targetUri, String title) {
		StringBuffer html = new StringBuffer();
		html.append("<a href=\""); //$NON-NLS-1$
		html.append(targetUri.toString());
		html.append("\">"); //$NON-NLS-1$
		html.append(title);
		html.append("</a>"); //$NON-NLS-1$
		return html.toString();
	}

	public void run() {
		Clipboard clipboard = new Clipboard(null);
		
		// The data and transfer arrays pair by index, so the URI goes out as text and the anchor
		// as HTML.
		Object[] data = new Object[] { this.targetUriStr, this.targetUriHtml };
		Transfer[] dataTransferTypes = new Transfer[] {
				TextTransfer.getInstance(),
				HTMLTransfer.getInstance()
			};
		clipboard.setContents(data, dataTransferTypes);
		clipboard.dispose();
	}

	
	
}
