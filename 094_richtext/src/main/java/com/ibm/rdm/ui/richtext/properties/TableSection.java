/*
 * Builds a property-sheet section for tables that holds a fixed-width entry and a
 * background-colour entry. The section is shown only when the fixed-width entry itself reports it
 * would be visible and the base section's own visibility check also passes.
 */
package com.ibm.rdm.ui.richtext.properties;

import com.ibm.rdm.ui.forms.Section;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;

public class TableSection extends Section {
	
	private static final String SECTION_ID = TableSection.class.getName();
	
	/**
	 * Kept so that the section's visibility can follow this entry's visibility.
	 */
	private FixedWidthTableEntry fixedWidthTableEntry;

	public TableSection(IAdaptable context) {
		super(Messages.TableSection_Table, RichTextActionIds.ICON_INSERT_TABLE, SECTION_ID); 
		add(fixedWidthTableEntry = new FixedWidthTableEntry());
		add(new RGBExtendedEntry(context, Messages.TableSection_BackgroundColor, null, null));
	} 

	/*
	 * Update enablement in addition to the existing visibility heuristic
	 */
	@Override
	protected boolean calculateVisibility() {
		// Enablement is checked first; when it is false, the base visibility check is not run at
		// all.
		if(calculateEnabled(getSelection()) && super.calculateVisibility()) {
			return true;
		} else {
			return false;
		}
	}
	
	/*
	 * Determine whether entry should be enabled. 
	 */
	private boolean calculateEnabled(IStructuredSelection selection) {
		return fixedWidthTableEntry.calculateVisibility();
	} 
}
