package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.BlockQuote;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ListEntity;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.RichtextFactory;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EClass;

/*
 * As the name suggests, this will create a bulleted or numbered list.
 *
 * The actual type policy is constructive so it might not quite 
 * be willing to *always* do the right thing.
 */
public class CreateList extends ChangeRecordingEdit {

	private EClass listType;
	private FlowContainer prevList;	// if non-null, this is a list we're adding to
	private FlowContainer postList;	// if non-null, this is a list directly underneath us.
	private FlowContainer parent;
	private FlowContainer list;		// our list (might be an existing list)
	private List<FlowContainer> selection;
	
	public CreateList(List<FlowContainer> selection, EClass listType) {
		assert(selection != null);
		
		this.selection = selection;
		this.listType = listType;
	}
	
	/**
	 * Walks up from container's parent to the root; container itself never counts as its own
	 * ancestor.
	 */
	private boolean isAncestor(FlowContainer possibleAncestor, FlowContainer container) {
		if (null == possibleAncestor) {
			return false;
		}
		
		// the model root is our don't care escape case, if we got here it didn't match.
		while (null != container.getParent()) {
			if (possibleAncestor.equals(container.getParent())) {
				return true;
			}
			
			container = container.getParent();
		}
		
		return false;
	}
	
	@Override
	protected void doIt() {
		if (null == list) {
			list = getList();
		}
		// The list is recorded so that changes to an existing list are undone as well.
		addChangeTarget(list);		
		parent = getCommonParent();
		List siblings = parent.getChildren();
		int listIndex = -1;
		
		FlowContainer[] containers = getSelection();
		FlowContainer previous = null;
		for (int i = 0; i < containers.length; i++) {
			int index = -1;
			FlowContainer container = containers[i];
			
			// this might be possible from a recursion
			if (isAncestor(previous, container)) {
				// we still need to move forward on our containers 
				// or we'll do a BlockQuote which is inside a ListItem inside a ListItem.
				selection.remove(container);
				continue;
			}
			
			// Climbs to the ancestor of this container that is a direct child of the common
			// parent; container becomes null if none is.
			while ((null != container) && (-1 == (index = siblings.indexOf(container)))) {
				container = container.getParent();
			}
			
			// this is where we might insert the new list
			if (-1 == listIndex) {
				// Only the first selected container fixes where a new list is inserted.
				listIndex = siblings.indexOf(container);
			}

			// if this is possible the rollback code is confused.
			// we'll just pretend this case isn't happening.
			if (-1 != index) {
				if ((null != container) && (!selection.contains(container))) {
					// The selection is rewritten to hold the node actually moved, so later passes
					// and canApply see it.
					selection.set(i, container);
				}
				siblings.remove(index);
				
				// Children the list refuses, such as plain paragraphs, are wrapped first, usually
				// in a ListItem.
				if (!list.acceptsChild(container)) {
					FlowContainer newContainer = convert(container);
					list.getChildren().add(newContainer);
					container = newContainer;
				}
				else {
					list.getChildren().add(container);
				}
			}
			
			previous = container;
		}
		
		// now fix up the list parts
		if (null == prevList) {
			siblings.add(listIndex, list);
		}
		
		if (null != postList) {
			// A list of the same type right after the selection is folded in at the end, leaving
			// one list.
			mergeLists(list, postList, list.getChildren().size());
		}
		
	}

	@Override
	public boolean canApply() {
		if (selection.size() > 0) {
			return true;
		}
		
		return false;
	}

	// adds the nodes together correctly based on the types we're dealing with
	protected FlowContainer convert(FlowType container) {
		// Block quotes become nested lists; anything else is wrapped in a new ListItem.
		FlowContainer newContainer = null;

		if (container instanceof BlockQuote) {
			newContainer = createBlockQuoteList((BlockQuote)container);
		}
		else {
			newContainer = RichtextFactory.eINSTANCE.createListItem();
			addChangeTarget(newContainer);
			newContainer.getChildren().add(container);
		}
		
		return newContainer;
	}

	protected FlowContainer createBlockQuoteList(BlockQuote blockQuote) {
		FlowContainer newContainer = (FlowContainer)RichtextFactory.eINSTANCE.create(listType);
		ListItem listItem = RichtextFactory.eINSTANCE.createListItem();
		addChangeTarget(newContainer);
		newContainer.getChildren().add(listItem);
		
		Iterator<FlowType> i = blockQuote.getChildren().iterator();
		while (i.hasNext()) {
			FlowType child = i.next();
			// The child is taken out of the block quote before it is added elsewhere, so it always
			// has one parent.
			i.remove();
			
			if (listItem.acceptsChild(child)) {
				listItem.getChildren().add(child);
			}
			else {
				FlowContainer anotherNew = convert(child);
				if (anotherNew instanceof ListEntity) {
					// An empty ListItem would be left behind, so it is dropped before the nested
					// list is added.
					if (0 == listItem.getChildren().size()) {
						newContainer.getChildren().remove(listItem);
					}
					newContainer.getChildren().add(anotherNew);
					// A fresh ListItem is opened only when more children follow, so no empty item
					// trails the list.
					if (i.hasNext()) {
						listItem = RichtextFactory.eINSTANCE.createListItem();
						newContainer.getChildren().add(listItem);
					}
				}
				else {
					newContainer.getChildren().add(anotherNew);
				}
			}
		}
		
		return newContainer;
	}
	
	// this finds the common ancestor for the nodes
	// in our selection, which may not all be in the same block container
	protected FlowContainer getCommonParent() {
		FlowType type1 = selection.get(0);
		FlowType type2 = selection.get(selection.size() - 1);
		FlowContainer parent;
		
		// A single selected node: its own parent is the common parent.
		if (type1.equals(type2)) {
			return type2.getParent();
		}
		
		parent = RemoveRange.findCommonAncestor(type1, type2);
		return parent;
	}
	
	protected FlowContainer getList() {
		FlowType first = selection.get(0);
		FlowContainer parent = getCommonParent();
		// Climbs out of nested block quotes so the list goes above the outermost one.
		while (parent instanceof BlockQuote) {
			// the list will end up stubbed in right above the top
			// blockquote node we might be contained in.
			first = parent;					
			parent = first.getParent();
		}
		
		int index = parent.getChildren().indexOf(first);
		while (-1 == index) {
			first = first.getParent();
			index = parent.getChildren().indexOf(first);
		}
		
		FlowContainer list = null;
		
		if (index > 0) {
			FlowContainer previous = (FlowContainer)parent.getChildren().get(index - 1);
			if (previous.eClass() == listType) {
				prevList = previous;
				list = prevList;
			}
		}
		
		// The node just after the selection is checked, assuming the selected nodes sit next to
		// each other under parent.
		if ((index + selection.size()) < parent.getChildren().size()) {
			FlowContainer next = (FlowContainer)parent.getChildren().get(index + selection.size());
			if (next.eClass() == listType) {
				postList = next;
				addChangeTarget(postList);
			}
		}
		
		// Neither an adjacent list nor an earlier one of this type: a new, empty list is made.
		if (null == list) {
			// a new list...
			list = (FlowContainer)RichtextFactory.eINSTANCE.create(listType);
		}
		
		return list;
	}
	
	// moves the nodes from the source list to the destination list at the position indicated.
	protected void mergeLists(FlowContainer target, FlowContainer source, int location) {
		// Copied to an array first so that removing from source does not disturb the loop.
		FlowType[] children = source.getChildren().toArray(new FlowType[0]);
		
		for (int i = 0; i < children.length; i++) {
			source.getChildren().remove(children[i]);
			target.getChildren().add(location++, children[i]);
		}
		
		// The emptied source list is then taken out of the tree.
		source.getParent().getChildren().remove(source);
	}
	
	
	private FlowContainer[] getSelection() {
		FlowContainer[] containers = new FlowContainer[selection.size()];
		selection.toArray(containers);
		return containers;
	}

	@Override
	protected Notifier getChangeTarget() {
		return getCommonParent();
	}
	
}
