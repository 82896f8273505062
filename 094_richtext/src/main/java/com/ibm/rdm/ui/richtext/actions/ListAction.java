/*
 * Toggles one list type, given as an EClass, on the text blocks touched by the current selection
 * range, as a check-box action. It is enabled only when both ends of the range share a table cell
 * (or both lie outside tables) and no block sits inside a list of the opposite type. refresh marks
 * the action checked only when every innermost selected block already belongs to a list of this
 * type. run reads the checked state to choose between wrapping the selected blocks with CreateList
 * and unwrapping them with RemoveList. Either way it executes a single undoable command.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.ListEntity;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.CreateList;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.commands.RemoveList;
import com.ibm.rdm.ui.richtext.editparts.TableDataPart;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

public class ListAction extends SelectionRangeAction {

	private EClass listType;

	public ListAction(IWorkbenchPart part, EClass listType) {
		super(part, IAction.AS_CHECK_BOX);
		this.listType = listType;
		setLazyEnablementCalculation(false);
		init();
	}

	protected boolean calculateEnabled() {

		SelectionRange range = getSelectionRange();
		if (range != null && isValidTableSelection(range))
			return !otherListTypeSelected(range);		
		return false;
	}

	protected boolean isValidTableSelection(SelectionRange range) {
		TableDataPart beginTableData = TableUtil.getTableDataPart(range.begin.part);
		TableDataPart endTableData = TableUtil.getTableDataPart(range.end.part);
		// Two nulls also compare equal, so a selection lying wholly outside any table passes.
		if(beginTableData == endTableData){
			return true;
		}
		return false;
	}
	
	// returns true if the opposite list type is currently selected
	protected boolean otherListTypeSelected(SelectionRange range) {
		EClass otherListType = null;
		// Any listType other than ORDERED_LIST takes ORDERED_LIST as its opposite.
		if (listType == RichtextPackage.Literals.ORDERED_LIST)
			otherListType = RichtextPackage.Literals.UNORDERED_LIST;
		else
			otherListType = RichtextPackage.Literals.ORDERED_LIST;

		List<FlowContainer> selection = getSelectedModel(range);
		for (Iterator<FlowContainer> iterator = selection.iterator(); iterator
				.hasNext();) {
			FlowContainer container = iterator.next();
			// Walks every ancestor up to the root, so an enclosing list of the opposite type at
			// any nesting depth disables the action.
			while (container != null) {
				if (container.eClass() == otherListType)
					return true;
				container = container.getParent();
			}
		}
		return false;
	}

	// Returns the list entity that is the containing block of the given block, if any
	private ListEntity getListEntity(FlowContainer block) {
		// Yields a ListEntity only when the wrapped block's containing block is itself a list;
		// otherwise null.
		block = block.wrap().getContainingBlock();
		if (block instanceof ListEntity)
			return (ListEntity) block;
		return null;
	}

	@Override
	protected void refresh() {
		super.refresh();

		SelectionRange range = getSelectionRange();
		// A null range leaves the action unchecked, while an empty set of innermost blocks leaves
		// it checked.
		boolean checked = range != null;

		if (checked) {

			Set<TextEditPart> blocks = range.getInnermostBlocks();
			for (TextEditPart blockPart : blocks) {
				FlowContainer block = (FlowContainer) blockPart.getModel();
				ListEntity listEntity = getListEntity(block);
				// A single block outside a list, or in a list of another type, unchecks the whole
				// action and stops the scan.
				if (listEntity == null || !listEntity.eClass().equals(listType)) {
					checked = false;
					break;
				}				
			}
		}

		setChecked(checked);
	}

	public void run() {
		boolean addBullet = isChecked();
		String name = addBullet ? Messages.ListAction_Add_List_Item : Messages.ListAction_Remove_List_Item;

		NonAppendingEditCommand cmd = new NonAppendingEditCommand(name);

		SelectionRange range = getSelectionRange();

		List<FlowContainer> selection = getSelectedModel(range);
		if (!addBullet) {
			for (int n = selection.size() - 1; n >= 0; n--) {
				FlowContainer block = selection.get(n);

				// Climbs until block is a direct child of the nearest enclosing list of this type.
				while (block.getParent().eClass() != listType)
					block = block.getParent();

				FlowContainer parent = block.getParent();
				// Adds one RemoveList for each ListEntity ancestor, so a block nested two lists
				// deep gets two edits.
				while (parent instanceof ListEntity) {
					cmd.appendEdit(new RemoveList(block));
					parent = parent.getParent();
				}
			}
		} else {
			cmd.appendEdit(new CreateList(selection, listType));
		}

		cmd.setUndoRange(range);
		execute(cmd);
	}

	List<FlowContainer> getSelectedModel(SelectionRange range) {
		// Two leaves in the same paragraph give one entry, and blocks keep the order in which
		// their first leaf appears.
		List<TextEditPart> leafParts = range.getLeafParts();
		List<FlowContainer> list = new ArrayList<FlowContainer>();
		for (TextEditPart leaf : leafParts) {

			FlowContainer containgBlock = (FlowContainer) leaf.getContainingBlock().getModel();
			if (!list.contains(containgBlock)) {
				list.add(containgBlock);
			}
		}
		return list;
	}

}
