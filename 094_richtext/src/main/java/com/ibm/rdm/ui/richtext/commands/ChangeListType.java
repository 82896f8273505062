/*
 * Replaces a list with a new list of another type, moving all its items over and keeping its
 * position among its siblings. apply swaps oldList and newList after each run, so rollback just
 * calls apply again and the same two list objects trade places back and forth.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.ListEntity;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Changes the type of a list.
 *
 */
public class ChangeListType extends MiniEdit
{
	private FlowContainer oldList;
	private FlowContainer newList;
	private EClass listType;
	
	public ChangeListType(ListEntity list, EClass newType) {
		this.oldList = list;
		this.listType = newType;
		assert(list.eClass() != listType);
	}
	

	@Override
    public void apply()
	{
		if(newList == null)
			newList = (FlowContainer)EcoreUtil.create(listType);
		newList.getChildren().addAll(oldList.getChildren());
		List siblings = oldList.getParent().getChildren();
		int index = siblings.indexOf(oldList);
		siblings.remove(index);
		siblings.add(index, newList);
		FlowContainer temp = oldList;
		oldList = newList;
		newList = temp;
	}
	
	
	@Override
    public boolean canApply()
	{
		return true;					
	}

	@Override
	public void rollback()
	{
		apply();
	}

}
