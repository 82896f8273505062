/*
 * Groups the annotation rows as a header, a removable subgroup and an addable node. These are
 * added through super.add because this class's own add and remove always throw. Each
 * updatePresentation rebuilds the subgroup with one RemovableTagNode per selected item before the
 * normal update, while addRemovableNode and removeRemovableNode change it directly. getAdapter
 * answers AnnotationGroup requests with this group, so descendants can reach it.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ui.forms.Group;
import com.ibm.rdm.ui.forms.Node;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;

public class AnnotationGroup extends Group {

	Group removableGroup = new Group(){
		@Override
		protected boolean calculateVisibility() {
			return true;
		}
	};

	private int childCount;
	
	public AnnotationGroup() {
		super.add(new AnnotationHeaderNode());
		super.add(removableGroup);
		super.add(new AddableAnnotationNode());
			
	}

	@Override
	protected IFigure createPresentation() {
		IFigure result = super.createPresentation();
		result.add(new Label(Messages.AnnotationGroup_0));
		return result;
	}

	Group buildRemovableGroup(){
		// Clearing first keeps repeated updates from piling up rows: a selection of three items
		// yields exactly three.
		removableGroup.removeAll();
		childCount = getSelection().size();
		for (int i = 0; i<childCount;i++){
			removableGroup.add(new RemovableTagNode(Messages.AnnotationGroup_1));
		}
		return removableGroup;
	}
	
	/**
	 * Adds a new removable node to the removable group.
	 * @param name
	 * 	The name to associate with the new Node
	 */
	public void addRemovableNode(String name){
		Node child = new RemovableTagNode(name);
		removableGroup.add(child);
	}
	
	/**
	 * Removes a node from the removable group.
	 * @param child
	 * 	The child node
	 * 
	 */
	public void removeRemovableNode(Node child){
		removableGroup.remove(child);
	}
	public void add(Node child){
		throw new RuntimeException(Messages.AnnotationGroup_2);
	}
	
	public void remove(Node child){
		throw new RuntimeException(Messages.AnnotationGroup_3);
	}
	
	@Override
	protected boolean calculateVisibility() {
		return super.calculateVisibility();
	}
	@Override
	protected void updatePresentation() {
		buildRemovableGroup();
		super.updatePresentation();
	}
	
	@Override
	protected <T> T getAdapter(Class<T> adapterType) {
		if(adapterType == AnnotationGroup.class){
			return (T)this;
		}
		return super.getAdapter(adapterType);
	}
}
