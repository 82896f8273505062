/*
 * Declares what a supplier of a resource's incoming links must provide: the links themselves, each
 * link's source name, image and URI, and highlighting of a link's element.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.linking.adapter.ILink;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * An abstract helper class that provides the incoming links of a resource.
 */
public abstract class AbstractLinksIncomingHelper
{
	
	protected URI uri;

	public AbstractLinksIncomingHelper(URI uri)
	{
		this.uri = uri;
	}
	
	public abstract void highlightLinkElement(ILink link);

	public abstract List<ILink> getIncomingLinks();

	public abstract ImageDescriptor getSourceImageDescriptor(ILink link);

	public abstract String getSourceName(ILink link);

	public abstract URI getSourceURI(ILink link);
	
}
