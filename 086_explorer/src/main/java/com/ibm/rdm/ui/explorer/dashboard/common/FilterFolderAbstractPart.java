/*
 * Base GEF tree edit part for a folder filter tree. Each part looks up its child folder tags in a
 * map keyed by its own model URL, sorts them by name and wraps each in a FilterFolderPart.
 * Subclasses supply that map, the root part and the URL. Parts can walk up the tree to test
 * whether an ancestor item is selected, or down to gather every descendant part, and they support
 * dragging tree items with auto-expose while dragging.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.TreeItemAutoexposeHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.AutoexposeHelper;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.gef.tools.DragTreeItemsTracker;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Base tree part for the folder filter tree
 * 
 */
public abstract class FilterFolderAbstractPart extends AbstractTreeEditPart {
	
	/**
	 * Compares tag names with the default-locale Collator, so order follows locale rules rather
	 * than raw character codes.
	 */
	protected Comparator<Tag> tagComparator = new Comparator<Tag>() {
		public int compare(Tag o1, Tag o2) {
			return Collator.getInstance().compare(
					o1.getName(),o2.getName()
			);

		}
	};	

	protected abstract Map<String,List<FolderTag>> getFolderTreeMap();
	
	protected abstract FilterByFolderPart getTreeRootPart();
	
	protected EditPart createChild(Object model) {
		return new FilterFolderPart((FolderTag)model);
	}	
	
	public AbstractArtifactsPage.FolderTreeViewer getViewer() {
		return (AbstractArtifactsPage.FolderTreeViewer)super.getViewer();
	}	

	protected abstract String getModelURL();
	
	/**
	 * Depth-first pre-order: each child comes before its own descendants, and every child is cast
	 * to this type.
	 */
	protected List<FilterFolderAbstractPart> getAllChildren(){
		ArrayList<FilterFolderAbstractPart> allChildren = new ArrayList<FilterFolderAbstractPart>(); 
		List children  = getChildren();
		for (Object child : children) {
			FilterFolderAbstractPart childPart = (FilterFolderAbstractPart)child;
			allChildren.add(childPart);
			allChildren.addAll(childPart.getAllChildren());
		}
		return allChildren;
	}


	@SuppressWarnings("unchecked")
	protected List getModelChildren(){
		// A URL with no entry yields an empty list, so that part has no children; a found list is
		// sorted in place inside the map.
		List<FolderTag> childrenFolders = getFolderTreeMap().get(getModelURL().toString());
		if (null==childrenFolders){
			childrenFolders = new ArrayList<FolderTag>();
		}
		
		Collections.sort(childrenFolders, tagComparator);
		return childrenFolders;
	}
	
	/**
	 * True once the direct parent item is in the list; otherwise the check recurses through the
	 * parent part, ending false where there is no widget or no parent item.
	 */
	protected boolean isParentSelected(List<TreeItem> selectedItems) {
		TreeItem item = (TreeItem)getWidget();
		if (item==null){
			return false;
		}else{
			TreeItem parentItem = item.getParentItem();
			if (parentItem==null){
				return false;
			} else if (selectedItems.indexOf(parentItem)!=-1){
				return true;
			}
			return ((FilterFolderAbstractPart)getParent()).isParentSelected(selectedItems);
		}

	}	

	/**
	 * Refresh goes through updateChildren, which runs the default GEF refresh, so overriding
	 * updateChildren changes both paths.
	 */
	@Override
	protected void refreshChildren() {
		updateChildren();
	}
	
	protected void updateChildren(){
		super.refreshChildren();
	}
	
	@SuppressWarnings("unchecked")
	public DragTracker getDragTracker(Request req)
	{
		return new DragTreeItemsTracker(this);
	}

	@SuppressWarnings("unchecked")
	public Object getAdapter(Class key) {
		if (AutoexposeHelper.class == key) {
			return new TreeItemAutoexposeHelper(this);
		}
		return super.getAdapter(key);


	}	
}
