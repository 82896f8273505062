/*
 * Copies one selected project, entry or tag folder to the clipboard, both as a plain URL and as an
 * HTML anchor. getURL also records resourceName, and convertToHTML reads that field afterwards, so
 * run must call getURL first. A tag folder becomes a dashboard URL for its project.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.ICopyRPCLinkEnabled;
import com.ibm.rdm.ui.RDMUIMessages;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action that copies the selected resource onto the clipboard as plain text and as an HTML link
 */
public class CopyAsLinkAction extends SelectionAction
{

	public static final String ID = "rdm.explorer.copy.link"; //$NON-NLS-1$
	/**
	 * NLS template where {0} is the JFS repository URL string and {1} is the URL-encoded project
	 * URI.
	 */
	private static final String PROJECT_WEB_URL = "{0}web/rrc#action=com.ibm.rdm.web.pages.showProjectDashboard&projectURI={1}"; //$NON-NLS-1$
	/**
	 * Set by the constructor, but overwritten on every calculateEnabled call from the current
	 * selection.
	 */
	private boolean convertToRPC;
	private String resourceName;
	
	public CopyAsLinkAction(IWorkbenchPart part, ISelectionProvider provider)
	{
		this(part, provider, false);
	}

	public CopyAsLinkAction(IWorkbenchPart part, ISelectionProvider provider, boolean convertToRPC)
	{
		super(part);
		setText(RDMUIMessages.CopyAsLinkAction_copy_link);
		setId(ID);
		setSelectionProvider(provider);
		this.convertToRPC = convertToRPC;
		resourceName = null;
	}

	protected URL getURL(IAdaptable adapable)
	{
		URL url = adapable.getAdapter(URL.class);
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
		// For a folder URL the adapter must also supply a FolderTag, whose project name locates
		// the project for the dashboard link.
		if (repository.isFolderURL(url))
		{
			//This action takes in a Tag Folder, but some of the other logic below
			//does not know how to deal with Tag folders.
			FolderTag tFolder = adapable.getAdapter(FolderTag.class);
			String projURI = repository.getProject(tFolder.getProjectName()).getURL().toString();
			resourceName = tFolder.getName();
			try
			{
				url = new URL(NLS.bind(PROJECT_WEB_URL, new String[]
				    { repository.getJFSRepository().getUrlString(), URLEncoder.encode(projURI, "UTF-8") }));
			}
			catch (MalformedURLException e)
			{
				// Either failure returns null instead of a URL, though resourceName already holds
				// the folder name.
				return null;
			}
			catch (UnsupportedEncodingException e)
			{
				return null;
			}
		}
		else
		{
			resourceName = getResourceName(url, adapable);
		}

		return url;
	}

	protected boolean calculateEnabled()
	{
		List objs = getSelectedObjects();
		if (objs.size() == 1)
		{
			Object obj = objs.get(0);
			if (obj instanceof IAdaptable)
			{
				IAdaptable a = (IAdaptable) obj;
				convertToRPC = a.getAdapter(ICopyRPCLinkEnabled.class) != null;
				// Enabled only for exactly one IAdaptable that adapts to Project, Entry or
				// FolderTag.
				boolean enable = a.getAdapter(Project.class) != null || a.getAdapter(Entry.class) != null || a.getAdapter(FolderTag.class) != null;
				
				if (enable) {
					//the selection can be copied as a link
					return true;
				}
			}
		}

		return false;
	}

	public static String convertToRPC(URL url)
	{
		String httpURL = url.toString();
		String res;
		if (httpURL.startsWith("https://")) //$NON-NLS-1$
		{
			res = httpURL.replaceFirst("https://", "rpc://"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			res = httpURL.replaceFirst("http://", "rpc://"); //$NON-NLS-1$//$NON-NLS-2$

		}
		return res;
	}

	@Override
	public void run()
	{
		IAdaptable a = (IAdaptable) getSelectedObjects().get(0);
		URL url = getURL(a);
		String plainURL = convertToRPC ? convertToRPC(url) : url.toString();
		String htmlLink = convertToHTML(plainURL, url, a);
		copy(plainURL, htmlLink);
	}

	public String convertToHTML(String link, URL url, IAdaptable adapable)
	{
		StringBuffer html = new StringBuffer();
		html.append("<a href=\"");
		html.append(link);
		html.append("\">");
		html.append(resourceName);
		html.append("</a>");
		return html.toString();
	}

	/**
	 * Project URLs use the project's name. Anything else must adapt to Entry, whose NAME property
	 * is used.
	 */
	protected String getResourceName(URL url, IAdaptable adapable)
	{
		Repository rep = RepositoryList.getInstance().findRepositoryForResource(url);
		if (rep.isProjectURL(url))
		{
			return rep.getProjectFromProjectURL(url).getName();
		}
		else
		{
			Entry e = adapable.getAdapter(Entry.class);
			return e.getProperty(ResourceProperties.NAME);
		}

	}

	protected void copy(String plainText, String htmlText)
	{
		// A fresh clipboard is opened for each copy and disposed right after both flavours are set
		// in one call.
		Clipboard clipboard = new Clipboard(null);
		clipboard.setContents(new Object[]
		    { plainText, htmlText }, new Transfer[]
		    { TextTransfer.getInstance(), HTMLTransfer.getInstance() });
		clipboard.dispose();
	}

}
