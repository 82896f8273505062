/*
 * Property entry offering two exclusive choices, fixed pixel width or percentage width, for the
 * table containing the current text selection. getTable resolves that table from the cells at both
 * ends of the selection range, and its result drives visibility, the reported choice and the
 * command that is created. The choices are two marker objects compared by identity; picking one
 * asks the table part for the command built by the matching ResizeTableEditPolicy conversion.
 */
package com.ibm.rdm.ui.richtext.properties;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.ui.forms.MultipleChoiceEntry;
import com.ibm.rdm.ui.forms.figures.MultipleChoiceValue;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.editparts.TablePart;
import com.ibm.rdm.ui.richtext.editpolicies.ResizeTableEditPolicy;
import com.ibm.rdm.ui.richtext.figures.RadioButton;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Image;

public class FixedWidthTableEntry extends MultipleChoiceEntry {

	/**
	 * Creates a entry for choosing the table width type
	 * 
	 */
	protected FixedWidthTableEntry() {
		super(Messages.FixedWidthTableEntry_Table_Width); 
	}

	private boolean calculateEnabled() {
		// this should only be enabled if only cells in the same table are chosen
		return (getTable() != null);
	}

	/**
	 * @see com.ibm.rdm.ui.forms.MultipleChoiceEntry#calculateVisibility()
	 */
	@Override
	protected boolean calculateVisibility() {
		// Shown only when the inherited check passes and both selection ends lie in cells of one
		// common table.
		if (super.calculateVisibility() && calculateEnabled())
			return true;
		return false;
	}

	/**
	 * @see com.ibm.rdm.ui.forms.MultipleChoiceEntry#createCommand(Object,
	 *      boolean)
	 */
	protected Command createCommand(Object value, boolean state) {
		// The state flag is ignored; the chosen marker alone picks the command, and any other
		// value yields UnexecutableCommand. The table is dereferenced without a null check, so a
		// table must be selected.
		TablePart table = getTable();
		if (value == fixed) {
			return table.getCommand(ResizeTableEditPolicy
					.convertTableToFixedWidth(table));
		} else if (value == percentage) {
			return table.getCommand(ResizeTableEditPolicy
					.convertTableToPercentageWidth(table));
		}

		return UnexecutableCommand.INSTANCE;
	}

	/**
	 * @see com.ibm.rdm.ui.forms.MultipleChoiceEntry#createMultipleChoice()
	 */
	protected MultipleChoiceValue createMultipleChoice() {
		// The first argument is the isGroup flag; the read-only state follows the entry.
		MultipleChoiceValue values = new CheckBoxValues(true, isReadOnly());
		values.addChoice(fixed,
				Messages.FixedWidthTableEntry_TableSizedInPixels);
		values.addChoice(percentage,
				Messages.FixedWidthTableEntry_PercentageSign);
		return values;
	}

	/**
	 * @see com.ibm.rdm.ui.forms.MultipleChoiceEntry#getSelected(Object)
	 */
	protected boolean getSelected(Object value) {
		// Exactly one marker reads as selected: percentage when the model is percentage based, and
		// any other value, fixed included, otherwise.
		TablePart table = getTable();
		if (value == percentage) {
			return table.getModel().isPercentageBased();
		} else
			return !getTable().getModel().isPercentageBased();
	}

	/**
	 * @see com.ibm.rdm.ui.forms.MultipleChoiceEntry#getSelectedChoice()
	 */
	protected Object getSelectedChoice() {
		TablePart table = getTable();
		if (table.getModel().isPercentageBased()) {
			return percentage;
		} else {
			return fixed;
		}
	}

	/**
	 * Only the first selected element counts; anything but a SelectionRange gives null, as does
	 * findCommonTable when the ends share no table.
	 */
	protected TablePart getTable() {
		IStructuredSelection selection = getSelection();
		Object selectedElement = selection.getFirstElement();
		if (selectedElement instanceof SelectionRange) {
			SelectionRange selectionRange = (SelectionRange) selectedElement;
			return TableUtil.findCommonTable(TableUtil
					.getTableDataPart(selectionRange.begin.part), TableUtil
					.getTableDataPart(selectionRange.end.part));
		} else {
			return null;
		}
	}

	/**
	 * Plain Object markers compared with ==, so only these exact instances select a branch in
	 * createCommand, getSelected and getSelectedChoice.
	 */
	static final Object fixed = new Object();
	static final Object percentage = new Object();

	/**
	 * Builds one RadioButton per choice and ignores the image argument; the constructor casts the
	 * inherited layout manager to ToolbarLayout to set 10 pixels of spacing, so it relies on the
	 * superclass installing that layout.
	 */
	class CheckBoxValues extends MultipleChoiceValue {

		public CheckBoxValues(boolean isGroup, boolean isReadOnly) {
			super(isGroup, isReadOnly);
			((ToolbarLayout) getLayoutManager()).setSpacing(10);
		}

		protected Clickable createClickableFor(Object choice, Image képé,
				String text) {
			return new RadioButton(text);
		}

	}

}
