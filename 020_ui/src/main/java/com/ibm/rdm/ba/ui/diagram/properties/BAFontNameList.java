/*
 * Combo-cell property entry for the font name of the selected diagram view, with choices taken
 * from SystemFonts.FONT_NAMES. The combo's value is a list index. On commit, a positive index is
 * turned into a name; otherwise the typed text is resolved with findFont. The result runs as a
 * SetFontNameCommand wrapped in RDCommandProxy. After commit or cancel, updatePresentation reloads
 * the name from the view's FontStyle.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.actions.BAStyleProvider;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.SetFontNameCommand;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.ui.forms.ComboBoxCellEditorEntry;
import com.ibm.rdm.ui.gef.actions.SystemFonts;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gmf.runtime.notation.FontStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Combo;

public class BAFontNameList extends ComboBoxCellEditorEntry {
	static final String[] FONT_NAMES = SystemFonts.FONT_NAMES;

	String selectedValue;

	protected BAFontNameList() {
		super(Messages.BAFontNameList_0);
		setTags(new String[] {
				Messages.BAFontNameList_1
		});
	}

	protected void updatePresentation() {
		IStructuredSelection selection = getSelection();
		View view = BAStyleProvider.getViewOfSelection(selection);
		FontStyle fontStyle = (FontStyle)view.getStyle(NotationPackage.Literals.FONT_STYLE); 
		String fontName = fontStyle.getFontName();
		getContent().setValue(fontName);
	}

	/**
	 * value is an index into FONT_NAMES, as produced by the combo.
	 */
	protected Command createCommand(Integer value) {
		return doCreateCommand(FONT_NAMES[value]);
	}

	protected Command doCreateCommand(String fontName) {
		IStructuredSelection selection = getSelection();
		if (!selection.isEmpty()) {
			View view = BAStyleProvider.getViewOfSelection(selection);
			Element element = (Element)view.getElement();
			if(view != null && element != null) {
				TransactionalEditingDomainImpl ed = TransactionUtil.getEditingDomain(element);
				if (ed != null) {
					SetFontNameCommand sfn = new SetFontNameCommand(ed, 
							Messages.BAFontNameList_2  + RDMConstants.SPACE +
							element.eClass().getName() + RDMConstants.SPACE +
							Messages.BAFontNameList_3,
							view, fontName);
					return new RDCommandProxy(sfn);
				}
			}
		}
		return null;
	}

	/**
	 * Arrays.binarySearch finds the name only when FONT_NAMES is sorted. A name that is not found
	 * gives a negative result, and any result not above 0 is replaced by 1.
	 */
	protected Integer getSelectedValue() {
		IStructuredSelection selection = getSelection();
		View view = BAStyleProvider.getViewOfSelection(selection);
		FontStyle fontStyle = (FontStyle)view.getStyle(NotationPackage.Literals.FONT_STYLE); 
		String fontName = fontStyle.getFontName();

		int index = Arrays.binarySearch(FONT_NAMES, fontName);
		if (index > 0)
			return index;
		return 1;
	}

	protected String[] getValidValues() {
		return FONT_NAMES;
	}

	protected void handleValueChanged() {
		// Don't compute anything as the commands are deferred until focus lost/enter
	}

	protected void commit() {
		if (getCellEditor().isDirty()) {
			Integer value = (Integer) getCellEditor().getValue();
			// A null or non-positive index falls through to the typed-text branch, so text typed
			// freely into the combo can still pick a font.
			if (value != null && value.intValue() > 0) {
				Command command = createCommand(value);
				CommandStack cs = getAdapter(CommandStack.class);
				cs.execute(command);
			} else {
				String fontName = ((Combo)getCellEditor().getControl()).getText();
				// findFont returns null when the text is ambiguous or matches nothing, and in that
				// case no command runs.
				fontName = findFont(fontName);
				if (fontName != null) {
					Command command = doCreateCommand(fontName);
					CommandStack cs = getAdapter(CommandStack.class);
					cs.execute(command);
				}
			}
		}

		// reset the value that is displayed back to the original
		// value if we are changing it
		// it should be updated via EMF notifications if the value
		// is actually changed

		updatePresentation();
		bringDown();
	}

	/**
	 * Resolves typed text in three passes: a case-insensitive exact name, then a unique prefix,
	 * then a unique substring. The returned name keeps its spelling in the list. If two or more
	 * names share the prefix, the result is null and substrings are not tried.
	 */
	protected String findFont(String fontName) {
		fontName = fontName.toLowerCase();
		for (String str : FONT_NAMES) {
			if (str.equalsIgnoreCase(fontName))
				return str;
		}

		List<String> matches = new LinkedList<String>();
		for (String str : FONT_NAMES) {
			if (str.toLowerCase().startsWith(fontName))
				matches.add(str);
		}

		if (matches.size() == 1)
			return matches.get(0);
		if (matches.size() > 0)
			return null;

		// matches is empty at this point, because any prefix match has already returned, so it now
		// collects substring hits only.
		for (String str : FONT_NAMES) {
			if (str.toLowerCase().contains(fontName))
				matches.add(str);
		}

		if (matches.size() == 1)
			return matches.get(0);
		return null;
	}

	protected void cancel() {
		updatePresentation();
		bringDown();
	}
}
