package com.ibm.rdm.linking;

import com.ibm.rdm.linking.ui.LinksSidebarComposite;

import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ResourceManager;

/**
 * Use this class to provide your own content for the Links sidebar.
 * To do this, subclass this class, implement the abstract methods,
 * and then declare an extension to com.ibm.rdm.linking.linkSidebarSectionProvider, and in it declare
 * a class element and specify your new subclass of this class.  
 *
 */
public abstract class AbstractLinkSidebarSectionProvider 
{
	/**
	 * These stay null until init runs, so every getter returns null on a provider that was
	 * constructed but never initialised.
	 */
	private LinksSidebarComposite composite;
	private URL resourceURL;
	private String contentType;
	private ResourceManager resourceManager;
	
	/**
	 * Called automatically after object creation.
	 * 
	 * @param composite
	 * @param resourceURL
	 * @param contentType
	 * @param resourceManager
	 */
	public void init(
			LinksSidebarComposite composite,
			URL resourceURL,
			String contentType,
			ResourceManager resourceManager) 
	{
		// Values are stored as given with no null checks; a provider may see a null URL or content
		// type if the caller passed one.
		this.composite = composite;
		this.resourceURL = resourceURL;
		this.contentType = contentType;
		this.resourceManager = resourceManager;
	}
	
	/**
	 * @return the LinksSidebarComposite used to build this sidepanel section
	 */
	public LinksSidebarComposite getLinksSidebarComposite()
	{
		return composite;
	}
	
	/**
	 * @return the URL of the associated resource.
	 */
	public URL getResourceURL()
	{
		return resourceURL;
	}
	
	/**
	 * @return the content type of the associated resource.
	 */
	public String getContentType()
	{
		return contentType;
	}
	
	/**
	 * @return the resource manager.
	 */
	public ResourceManager getResourceManager()
	{
		return resourceManager;
	}	

	/**
	 * Called to refresh the display of the links sidebar section.  
	 */
	public abstract void refresh();

	/**
	 * Provide content for this section.
	 * 
	 * @return the figure displayed in this section
	 */
	public abstract IFigure getContents();
	
	/**
	 * @return the name of the section, translated
	 */
	public abstract String getSectionName();
	
	/**
	 * @return an integer to identify the number of links the section has.
	 */
	public abstract int getLinkCount();
	
	/**
	 * @return true to indicate this section should be visible.  By default, yes.
	 */
	public boolean isVisible()
	{
		// Overriding to return false hides the section; the base keeps every section shown.
		return true;
	}
	
	/**
	 * Return a collection of actions to be contributed when the section is shown. An empty collection is returned by default.
	 */
	public Collection<IAction> getContributedActions(){
		// A fresh list on every call, so callers may add to or clear it without affecting later
		// calls.
		return new LinkedList<IAction>();
	}
	
	
}
