package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ui.forms.Group;
import com.ibm.rdm.ui.forms.Node;

import java.util.Iterator;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * A {@link Group} for tags in the Diagram properties page
 */
public class TagsGroup extends Group { 

	Group removableGroup;
	
	/**
	 * Only decremented here, so it goes negative after removals.
	 */
	int childCount = 0;

	public TagsGroup() {
		// This inner group always reports itself visible, even with no rows.
		removableGroup = new Group(){ 
			@Override
			protected boolean calculateVisibility()
			{
				return true;
			}			
		};
		
		// Goes through super.add because this class's add() throws; the order is header, rows,
		// then add node.
		super.add(new TagHeaderNode());
		super.add(removableGroup);
		super.add(new AddableTagNode(Messages.TagsGroup_0));
	}

	/**
	 * Builds the tags group from a series of {@link RemovableTagNode RemovableTagNodes}
	 * @see #updatePresentation()
	 * @return The {@link Group} containing all of the {@link RemovableTagNode RemovableTagNodes}
	 */
	Group buildRemovableGroup()
	{
		// Clears the rows so each refresh rebuilds them without duplicates.
		removableGroup.removeAll();
		
		IStructuredSelection selection = this.getSelection();
		EditPart firstElement = (EditPart) selection.getFirstElement();
		// The list is always empty, so the loop adds no rows.
		EList<String> el = ECollections.emptyEList();
		Iterator<String> it = el.iterator();
		while (it.hasNext()) {
			// generate a removable node
			addRemovableNode(it.next());
		}
		
		return removableGroup;
	}
	
	/**
	 * Adds a {@link RemovableTagNode}
	 * @param name The name of the tag to add
	 */
	public void addRemovableNode(String name)
	{
		Node child = new RemovableTagNode(name);
		removableGroup.add(child);		
	}
	/**
	 * Remove the {@link RemovableTagNode}
	 * @param child {@link Node} to be removed
	 */
	public void removeRemovableNode(Node child)
	{
		removableGroup.remove(child);
		--childCount;	
	}
	
	/** 
	 * This class forbids the method invocation and throws a {@link RuntimeException};
	 * tags are added through {@link #addRemovableNode(String)}
	 */
	@Override
	public void add(Node child)
	{
		// Throws every time; tag rows are added only through addRemovableNode.
		throw new RuntimeException(Messages.TagsGroup_ErrorMsg1);		
	}
		
	/** 
	 * This class forbids the method invocation and throws a {@link RuntimeException};
	 * tags are removed through {@link #removeRemovableNode(Node)}
	 */
	@Override
	public void remove(Node child)
	{
		// Throws every time; tag rows are removed only through removeRemovableNode.
		throw new RuntimeException(Messages.TagsGroup_ErrorMsg2);
	}
	
	@Override
	protected boolean calculateVisibility()
	{
		return super.calculateVisibility();
	}


	@Override
	protected void updatePresentation()
	{
		// Rows are rebuilt before the inherited refresh draws them.
		buildRemovableGroup();
		super.updatePresentation();
	}
	
	/**
	 * @see com.ibm.rdm.ui.forms.Node#getAdapter(java.lang.Class)
	 */
	@Override
	protected <T> T getAdapter(Class<T> adapterType) {
	  // Lets descendant nodes get this group through getAdapter(TagsGroup.class).
	  if (TagsGroup.class == adapterType) {
	    return (T) this;
	  }
	  return super.getAdapter(adapterType);
	}
}
