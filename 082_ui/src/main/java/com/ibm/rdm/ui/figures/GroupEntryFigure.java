package com.ibm.rdm.ui.figures;

import com.ibm.rdm.repository.client.query.model.Entry;

import org.eclipse.jface.resource.ResourceManager;

/**
 * This class represents the base UI of an abstract term used by the
 * {@link GroupFigure} class.
 */
public class GroupEntryFigure extends GroupContentFigure
{
	/**
	 * Entry shown by this figure; it may be null, since the constructor does not check it.
	 */
	protected Entry entry;
	
	/**
	 * @param entry
	 * @param rManager
	 */
	public GroupEntryFigure(Entry entry, ResourceManager rManager)
	{
		super(rManager);
		this.entry = entry;
	}
	
	public Entry getEntry()
	{
		return entry;
	}
}
