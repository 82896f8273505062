/*
 * Copies a browser link for the one selected search result to the clipboard as plain text and as
 * an HTML anchor. Enablement needs exactly one IAdaptable that adapts to a URL. run turns that URL
 * into a web address with convertToWeb and wraps it via convertToHTML, with text from
 * getResourceName; copy then stores both forms.
 */
package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.repository.client.Folder;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.search.RDMUISearchMessages;

import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.IWorkbenchPart;

public class CopyAsWebLinkAction extends SelectionAction {

	/**
	 * Appended directly after the repository URL, so only a trailing slash on that URL separates
	 * the two.
	 */
	public static final String WEB_URL_SUFFIX = "web/rpc?#action=com.ibm.rdm.web.pages.showArtifact&artifactURI="; //$NON-NLS-1$
	
	public static final String ID = "rdm.search.copy.web.link"; //$NON-NLS-1$

	public CopyAsWebLinkAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
		setText(RDMUISearchMessages.CopyWebLink);
		setId(ID);
		setSelectionProvider(provider);		
	}

	protected URL getURL(IAdaptable adaptable) {
		return adaptable.getAdapter(URL.class);
	}
		
	protected boolean calculateEnabled() {
		List objects = getSelectedObjects();
		boolean enabled = false;
		if(objects.size() == 1 && objects.get(0) instanceof IAdaptable){
			IAdaptable adaptable = (IAdaptable)objects.get(0);
			if(getURL(adaptable) != null){
				return true;
			}
			else{
				return false;
			}
		}
		return enabled;
	}
	
	protected String convertToWeb(URL url){		
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		// When no known repository holds the URL, the link is the resource URL unchanged.
		if(repo == null){
			return url.toString();
		}
		URL repoURL = repo.getUrl();
		URL resourcesURL = repo.getResourcesUrl();
		URI resourcesURI = URI.createURI(resourcesURL.toString());
		URI uri = URI.createURI(url.toString());
		uri = uri.deresolve(resourcesURI);

		return new StringBuilder(repoURL.toString()).append(WEB_URL_SUFFIX)
			.append(uri.toString()).toString();
	}

	public void run() {
		// Casts the first selected object without checks, relying on the single IAdaptable with a
		// URL that calculateEnabled requires.
		URL url = getURL((IAdaptable)getSelectedObjects().get(0));		 
		String webURL = convertToWeb(url);
		String html = convertToHTML(webURL);
		copy(webURL, html);
	}

	public String convertToHTML(String link) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<a href="); //$NON-NLS-1$
		buffer.append("\""); //$NON-NLS-1$
		buffer.append(link);
		buffer.append("\""); //$NON-NLS-1$
		buffer.append(">"); //$NON-NLS-1$
		
		String resourceName = getResourceName(link);
		
		buffer.append(resourceName);
		buffer.append("</a>"); //$NON-NLS-1$
		return buffer.toString();
	}
	
	/**
	 * Tries the Entry, then Folder, then Repository adapter and uses the first one present; the
	 * link itself is the text only when none applies.
	 */
	protected String getResourceName(String link){
		IAdaptable adapable = (IAdaptable)getSelectedObjects().get(0);
		Entry entry = adapable.getAdapter(Entry.class);
		if(entry != null){
			return entry.getShortName();
		}
		Folder folder = adapable.getAdapter(Folder.class);		
		if(folder != null){
			return folder.getName();
		}
		Repository repo = adapable.getAdapter(Repository.class);
		if(repo != null){
			return repo.getName();
		}
		return link;
	}
	
	protected void copy(String plainText, String html){
		Clipboard clipboard = new Clipboard(null);
		clipboard.setContents(new Object[] { plainText, html },
				new Transfer[] { TextTransfer.getInstance(), HTMLTransfer.getInstance() });
		clipboard.dispose();
	}
	
	
}
