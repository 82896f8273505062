/*
 * Lays out the comment filter controls for the recent-comments sidebar on the filter background
 * colour, in a two-column grid with equal-width columns. The grid holds the priority, for and by
 * combos, then an empty label, then the resolved and show-all checkboxes.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent;

import com.ibm.rdm.commenting.ui.CommentFilterComposite;
import com.ibm.rdm.repository.client.User;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class RecentCommentFilterComposite extends CommentFilterComposite {
	
	public RecentCommentFilterComposite(Composite parent, List<User> users) {
		super(parent, users);
	}

	protected void createControl() {
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(gd);
		GridLayout grid = new GridLayout(2, true);
		grid.horizontalSpacing = 15;
		grid.verticalSpacing = 3;
		grid.marginHeight = 5;
		grid.marginWidth = 5;
		setLayout(grid);
		setBackground(COLOR_FILTER_BG);
		
		createPriorityCombo(this);
		createForCombo(this);
		createByCombo(this);
		
		// The empty label takes up one grid cell and so shifts where the two checkboxes fall in
		// the two-column grid.
		Label separator = new Label(this, SWT.NONE);

	    createResolvedCheckbox(this);
	    createShowAllCheckbox(this);
	    
	}
}
