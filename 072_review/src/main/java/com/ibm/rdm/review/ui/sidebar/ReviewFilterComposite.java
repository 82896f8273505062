/*
 * An SWT panel with a hide-completed checkbox and a clear-filters push button. The constructor
 * creates both controls, then wires their listeners. Ticking the checkbox stores its state and
 * calls filter, which runs the setShowAll hook and then notifyListeners. The button resets the
 * flag, syncs the checkbox and notifies. Listeners read the state through getFilterCompleted, and
 * the null checks let a subclass leave out either control.
 */
package com.ibm.rdm.review.ui.sidebar;

import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.ui.widget.Panel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ReviewFilterComposite extends Panel {

	public static final String HIDE_COMPLETED = Messages.ReviewFilterComposite_FilterCompleted;
	protected static final Color COLOR_FILTER_BG = new Color(null,	 224, 233, 246);
	
	/**
	 * Filter state kept apart from the checkbox, so updateCriterion can push it back into the UI.
	 */
	private boolean hideCompleted;
	protected Button hideCompletedButton;
	protected Button showAllButton;
	protected SelectionListener showListener;

	/**
	 * createControl must run first because initializeControls attaches listeners to the buttons it
	 * creates.
	 */
	public ReviewFilterComposite(Composite parent) {
		super(parent, SWT.NONE);
		createControl();
		initializeControls();
	}
	
	/**
	 * Creates and places the controls on the composite
	 */
	protected void createControl(){
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(gd);
		GridLayout grid = new GridLayout(1, true);
		grid.horizontalSpacing = 15;
		grid.verticalSpacing = 3;
		grid.marginHeight = 5;
		grid.marginWidth = 5;
		setLayout(grid);
		setBackground(COLOR_FILTER_BG);
		
		createHideCompletedCheckbox(this);
		createShowAllCheckbox(this);

	}

	protected void initializeControls(){
		if(hideCompletedButton != null){
			hideCompletedButton.addSelectionListener(new SelectionListener() {
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					//ignore
				}
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Reads the checkbox after the click, so the stored flag matches what the user
					// sees before listeners are told.
					hideCompleted = hideCompletedButton.getSelection();
					filter();
					
				}
			});
		}
		
		if(showAllButton != null){
			showListener = new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
					//ignore
				}
				public void widgetSelected(SelectionEvent e) {
					showAll();
				}
			};
			showAllButton.addSelectionListener(showListener);
		}
	}

	/**
	 * @param parent the parent composite
	 * @return Returns an empty composite that holds the control of one filter field.
	 */
	protected Composite createFieldComposite(Composite parent){
		Composite comp = new Composite(parent,SWT.NONE);
		GridLayout grid = new GridLayout();
		grid.marginHeight = 0;
		grid.marginWidth = 0;
		grid.verticalSpacing = 2;
		comp.setLayout(grid);
		comp.setBackground(COLOR_FILTER_BG);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		comp.setLayoutData(data);
		return comp;
	}
	
	protected void createShowAllCheckbox(Composite parent){
		Composite comp = createFieldComposite(parent);
		showAllButton= new Button(comp,SWT.PUSH);
		showAllButton.setText(Messages.ReviewFilterComposite_ClearFilters);
		showAllButton.setBackground(COLOR_FILTER_BG);
		GridData gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		showAllButton.setLayoutData(gridData);
	}

	protected void createHideCompletedCheckbox(Composite parent){
		Composite comp = createFieldComposite(parent);
		hideCompletedButton= new Button(comp,SWT.CHECK);
		hideCompletedButton.setText(Messages.ReviewFilterComposite_FilterCompleted);
		hideCompletedButton.setBackground(COLOR_FILTER_BG);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		hideCompletedButton.setLayoutData(gridData);
	}
	
	/**
	 * Copies the stored flag into the checkbox; SWT's setSelection sends no selection event, so
	 * this does not loop back into filter.
	 */
	public void updateCriterion(){
		if(hideCompletedButton != null){
			hideCompletedButton.setSelection(hideCompleted);
		}
	}
	
	@Override
	public boolean isComplete() {
		// This panel has no required input, so it always reports complete.
		return true;
	}

	protected void filter(){
		// Subclass hook run before notification; it does nothing here.
		setShowAll();
		notifyListeners();
	}
	
	protected void setShowAll(){
	}
	
	protected void showAll(){
		// Clears only the hide-completed flag, then syncs the checkbox so it does not stay ticked.
		hideCompleted = false;
		updateCriterion();
		notifyListeners();
	}
	
	/**
	 * Sets the flag without updating the checkbox or notifying listeners; call updateCriterion to
	 * reflect it in the UI.
	 */
	public void setHideCompleted(boolean hideCompleted) {
		this.hideCompleted = hideCompleted;
	}
	
	public boolean getFilterCompleted(){
		return hideCompleted;
	}
}
