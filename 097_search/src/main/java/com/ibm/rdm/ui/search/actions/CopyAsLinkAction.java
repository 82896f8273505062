/*
 * Copies a link to the one selected search result onto the clipboard as plain text and as an HTML
 * anchor. Enablement needs exactly one IAdaptable that adapts to a URL. run swaps that URL's http
 * scheme for rpc and wraps it via convertToHTML, with text from getResourceName; copy then stores
 * both forms.
 */
package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Folder;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;
import com.ibm.rdm.ui.search.RDMUISearchMessages;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.IWorkbenchPart;

public class CopyAsLinkAction extends SelectionAction {

	public static final String RPC_PROTOCOL = "rpc";  //$NON-NLS-1$
	
	public static final String ID = "rdm.search.copy.link"; //$NON-NLS-1$

	public CopyAsLinkAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
		setText(RDMUISearchMessages.CopyLink);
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
	
	protected String convertToRPC(URL url)throws MalformedURLException{
		String httpURL = url.toString();
		return httpURL.replaceFirst("http://", "rpc://");
	}
	
	/*
	 * The text of the link is the name of the resource for which the link was copied.
	 */
	public void run() {		
		// Casts the first selected object without checks, relying on the single IAdaptable with a
		// URL that calculateEnabled requires; a MalformedURLException is logged and nothing is
		// copied.
		URL url = getURL((IAdaptable)getSelectedObjects().get(0));
		try{
			String rpcURL = convertToRPC(url);
			String html = convertToHTML(rpcURL);
			copy(rpcURL, html);
		}
		catch(MalformedURLException e){
			RDMPlatform.log(RDMSearchUIPlugin.getPluginId(), e);
		}		 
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
	 * Tries the Entry, Folder and Repository adapters in that order and takes the first one
	 * present; the link is the text only when none adapts.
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
	
	/**
	 * Both forms are set in one call so a paste target can take either form of the same link; the
	 * clipboard created here is disposed once the contents are set.
	 */
	protected void copy(String plainText, String html){
		Clipboard clipboard = new Clipboard(null);
		clipboard.setContents(new Object[] { plainText, html },
				new Transfer[] { TextTransfer.getInstance(), HTMLTransfer.getInstance() });
		clipboard.dispose();
	}
	
	
}
