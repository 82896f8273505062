/*
 * Provides a two-step attribute filter in a single-select list. The first Enter picks a group, and
 * a second Enter or the Filter button commits the selected value and shows the group and value in
 * the label. The active state comes from whether the remove icon is showing, and nothing is saved
 * across sessions.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ExtendedResourceUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

import java.text.MessageFormat;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IMemento;

public class FilterAttributeValue extends FilterByAttribute {

	private List filterAttributeList;
	/**
	 * This initializer runs after the superclass constructor has already called setHiddenContent,
	 * which works because only the key listener reads the field, and it does so later.
	 */
	private String group = ""; //$NON-NLS-1$
	private Label filterLabel;
	private Label backLabel;
	private ResourceSet resourceSet;
	
	public FilterAttributeValue(CustomSectionContainer sectionContainer, Image filterImage, String filterName, Project proj, ArtifactsPage artifactsContainer) {
		super(sectionContainer, filterImage, filterName, proj, artifactsContainer);
		
	}

	@Override
	protected boolean applyFilter(ExtendedResourceUtil.ExtendedResourceQueryCriteria criteria) {
		boolean hasFilter = false;

		// The remove icon is visible only between a successful finishFilter and removeFilter, so
		// it stands for a committed value; the criteria are left unchanged.
		if (removeFilter.isVisible()) {
			hasFilter = true;
		}
		
		return hasFilter;
	}

	@Override
	protected boolean filter() {
		// Uses the first selected item; with no selection the filter is not applied.
		if (filterAttributeList.getSelectionCount() == 0) {
			return false;
		}
		// The group is argument 0 and the first selected item is argument 1 of the message
		// pattern.
		filterStringLabel.setText(MessageFormat.format(ExplorerMessages.ProjectEditor_32, group, filterAttributeList.getSelection()[0]));
        return true;
	}

	@Override
	protected void resetFilter() {
		// Clearing group sends the next Enter back to the group-picking step.
		group = ""; //$NON-NLS-1$
		filterAttributeList.setSelection(0);
	}

	@Override
	protected void setContentFocus() {
		filterAttributeList.setFocus();
	}

	@Override
	protected void setHiddenContent() {
		filterLabel = new Label(hiddenContent, SWT.LEFT);
		filterLabel.setText(ExplorerMessages.ProjectEditor_34);
		filterLabel.setBackground(ColorConstants.white);
		filterLabel.setForeground(ArtifactsPage.FOLDER_TREE_FOREGROUND);
		
		// Single-select and created empty; no items are added here.
		filterAttributeList = new List(hiddenContent, SWT.BORDER);
		filterAttributeList.setBackground(ColorConstants.white);
		filterAttributeList.setForeground(ArtifactsPage.FOLDER_TREE_FOREGROUND);
		filterAttributeList.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					// With no selection, the first Enter leaves group empty, so the next Enter
					// tries again to pick a group.
					if (group.equals("")) { //$NON-NLS-1$
						if (filterAttributeList.getSelectionCount() > 0) {
							group = filterAttributeList.getSelection()[0];
						}
					}
					else {
						finishFilter();
					}
				}
			}
		});


        GridData gData = new GridData(SWT.FILL, SWT.FILL, true, true);
        filterAttributeList.setLayoutData(gData);
		filterAttributeList.setSelection(0);
	}

	@Override
	void saveState(IMemento selectionMem) {
		
	}

	@Override
	void restoreState(IMemento selectionMem) {
		
	}

}
