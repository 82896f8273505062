/*
 * Copies one selected resource that adapts to URL onto the clipboard as a web link, in plain text
 * and as an HTML anchor. convertToWeb builds the web page address, and convertToHTML wraps it with
 * a label looked up again from the current selection. copy then places both flavours on the
 * clipboard.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.repository.client.Folder;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.richtext.model.util.RelativeUriUtil;
import com.ibm.rdm.ui.RDMUIMessages;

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

/**
 * An action that copies the selected resource onto the clipboard as a web link, in plain text and as HTML
 */
public class CopyAsWebLinkAction extends SelectionAction
{

	public static final String WEB_URL_SUFFIX = "web/rpc?#action=com.ibm.rdm.web.pages.showArtifact&artifactURI="; //$NON-NLS-1$
	
	public static final String ID = "rdm.explorer.copy.web.link"; //$NON-NLS-1$

	public CopyAsWebLinkAction(IWorkbenchPart part, ISelectionProvider provider)
	{
		super(part);
		setText(RDMUIMessages.CopyAsWebLinkAction_copy_link);
		setId(ID);
		setSelectionProvider(provider);
	}

	protected URL getURL(IAdaptable adapable)
	{
		return adapable.getAdapter(URL.class);
	}

	protected boolean calculateEnabled()
	{
		List objs = getSelectedObjects();
		if (objs.size() == 1)
		{
			Object obj = objs.get(0);
			if(obj instanceof IAdaptable) {
				IAdaptable a = (IAdaptable) obj;
				URL url = getURL(a);
				// Enablement needs exactly one IAdaptable selection with a URL adapter; the kind
				// of resource is not checked.
				boolean enable = url != null;
				
				if (enable) {
					//we've got a valid URL for copying
					return true;
				}
			} 
		}

		return false;
	}
	
	public static String convertToWeb(URL url) {
		Repository rep = RepositoryList.getInstance().findRepositoryForResource(url);
		// A resource outside any known repository is copied as its raw URL.
		if (rep == null) {
			return url.toString();
		}
		
		URL repURL = rep.getUrl();
		URL resURL = rep.getResourcesUrl();
		
		URI resURI = URI.createURI(resURL.toString());
		URI uri = RelativeUriUtil.deresolve(URI.createURI(url.toString()), resURI);
		return repURL.toString() + WEB_URL_SUFFIX + uri.toString();
	}

	@Override
	public void run()
	{
		IAdaptable a = (IAdaptable) getSelectedObjects().get(0);
		URL url = getURL(a);
		String plainURL = convertToWeb(url);
		String htmlLink = convertToHTML(plainURL);
		copy(plainURL, htmlLink);
	}

	public String convertToHTML(String link)
	{
		StringBuffer html = new StringBuffer();
		html.append("<a href=\""); //$NON-NLS-1$
		html.append(link);
		html.append("\">"); //$NON-NLS-1$
		html.append(getResourceName(link));
		html.append("</a>"); //$NON-NLS-1$
		return html.toString();
	}

	/**
	 * Label lookup order is Entry short name, then Folder name, then Repository name. The url
	 * parameter is used only as the final fallback.
	 */
	protected String getResourceName(String url)
	{
		IAdaptable a = (IAdaptable) getSelectedObjects().get(0);
		Entry e = a.getAdapter(Entry.class);
		if(e != null) {
			return e.getShortName();
		}
		
		Folder f = a.getAdapter(Folder.class);
		if(f != null) {
			return f.getName();
		}
		
		Repository r = a.getAdapter(Repository.class);
		if(r != null) {
			return r.getName();
		}
		
		return url;
	}

	protected void copy(String plainText, String htmlText)
	{
		// A new clipboard is created for each copy and disposed once both the text and HTML
		// contents are set.
		Clipboard clipboard = new Clipboard(null);
		clipboard.setContents(new Object[]
		    { plainText, htmlText }, new Transfer[]
		    { TextTransfer.getInstance(), HTMLTransfer.getInstance() });
		clipboard.dispose();
	}

}
