/*
 * Copies the content between two leaf positions by copying their common ancestor and then trimming
 * the copy. copy picks the ancestor, widening it to its containing block when requiresBlock is
 * set, and copies it with the copier. Unless the ancestor is a table or row, copy then calls
 * stripNodes to cut away what lies before beginOffset and after endOffset. stripNodes looks up the
 * copied leaves through the same copier, so copy must create the copier first.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.richtext.model.util.RichTextCopier;

import java.util.List;

import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Utility for graph-safe copying from one point to another in a Composite.
 */
public class SmartCopier {

	private FlowLeaf begin;
	private FlowLeaf end;
	private int beginOffset;
	private int endOffset;
	private EcoreUtil.Copier copier;
	private boolean requiresBlock;
	
	public SmartCopier(FlowLeaf begin, int beginOffset, FlowLeaf end, int endOffset){
		this.begin = begin;
		this.beginOffset = beginOffset;
		this.end = end;
		this.endOffset = endOffset;
		requiresBlock = true;
	}
	
	private void stripNodes(FlowContainer ancestorCopy) {
		FlowType beginCopy = (FlowType)copier.get(begin);
		FlowType endCopy = (FlowType)copier.get(end);
		
		List<FlowType> ancestorCopyChildren = ancestorCopy.getChildren();
		
		int index = -1;
		try {
			// Splitting at endOffset up to the ancestor copy yields the piece after the end; that
			// piece and all later children are removed.
			endCopy = endCopy.split(endOffset, ancestorCopy);
			index = ancestorCopyChildren.indexOf(endCopy);
		} catch (UnsupportedOperationException e) {
			// Where a split is refused, the end lies in a table: its last row loses its last cell,
			// and index moves past the table so the table is kept.
			int ancestorIndex = getIndexOf(endCopy, ancestorCopy);
			index = ancestorCopyChildren.indexOf(ancestorCopy.getChildren().get(ancestorIndex));
			FlowContainer table = (FlowContainer)ancestorCopyChildren.get(index);
			FlowContainer row = (FlowContainer)table.getChildren().get(table.getChildren().size() - 1);
			row.getChildren().remove(row.getChildren().size() - 1);
			index++;
		}
		finally {
			for(int i = ancestorCopyChildren.size() - 1; i >= index; i--)
				ancestorCopyChildren.remove(i);
		}
		
		try {
			index = -1;
			try {
				beginCopy = beginCopy.split(beginOffset, ancestorCopy);
				index = ancestorCopyChildren.indexOf(beginCopy);
			}
			catch (UnsupportedOperationException e) {
				int ancestorIndex = getIndexOf(beginCopy, ancestorCopy);
				index = ancestorCopyChildren.indexOf(ancestorCopy.getChildren().get(ancestorIndex));
				Table table = (Table)ancestorCopyChildren.get(index);
				// Leading TableColumn children are skipped to reach the first row, whose first
				// cell is dropped.
				int j = 0;
				while(table.getChildren().get(j) instanceof TableColumn)
					j++;
				FlowContainer row = (FlowContainer)table.getChildren().get(j);
				row.getChildren().remove(0);
			}
			finally {
				// Children before the split piece or the table are removed from the front, one at
				// a time.
				for(int i = 0; i < index; i++) {
					ancestorCopyChildren.remove(0);
				}
				
			}
		}
		catch (UnsupportedOperationException e) {
			
		}
	}
	
	private int getIndexOf(FlowType child, FlowContainer ancestor) {
		// -1 marks that child is the ancestor itself; otherwise the parent chain is climbed to the
		// ancestor's direct child.
		if(child == ancestor) {
			return -1;
		}
		
		FlowType current = child;
		while(current.getParent() != ancestor) {
			current = current.getParent();
		}
		return ancestor.getChildren().indexOf(current);
	}
	
	public CopyContents copy() {
		CopyContents contents = new CopyContents();
    	copier = createCopier();
    	contents.setIntraBlock(begin.getContainingBlock() == end.getContainingBlock());
    	
    	FlowContainer ancestor = RemoveRange.findCommonAncestor(begin, end);
    	if(requiresBlock && !(ancestor instanceof BlockEntity)) {
    		ancestor = ancestor.getContainingBlock();
    	}
    	FlowContainer ancestorCopy = (FlowContainer)copier.copy(ancestor);
    	if(!(ancestor instanceof Table) && !(ancestor instanceof TableRow))
    		stripNodes(ancestorCopy);
    	
    	contents.setFullBlock(ancestorCopy);
		return contents;
	}
	
	public void setRequiresBlock(boolean requires) {
		requiresBlock = requires;
	}
	
	protected EcoreUtil.Copier createCopier() {
		return new RichTextCopier();
	}
}
