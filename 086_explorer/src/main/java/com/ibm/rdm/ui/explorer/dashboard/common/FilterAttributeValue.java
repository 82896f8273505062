/*
 * Filters by an attribute value picked in two steps from one single-select list: the first Enter
 * on a selection stores it as the group, and the next Enter finishes the filter. The summary label
 * shows the group and the selected value. It adds nothing to the criteria, and its save, restore
 * and clear methods do nothing.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;
import com.ibm.rdm.ui.explorer.model.SavedFilter;

import java.text.MessageFormat;
import java.util.ArrayList;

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
	 * An empty string marks that no group has been picked yet.
	 */
	private String group = "";
	private Label filterLabel;
	private Label backLabel;
	private ResourceSet resourceSet;
	
	public FilterAttributeValue(CustomSectionContainer csc, Image filterImage,
			String filterName, AbstractArtifactsPage artifactsContainer) {
		super(csc, filterImage, filterName, artifactsContainer);
	}
	
	boolean applyFilter(ArtifactsPageFilterCriteria aCriteria) {
		boolean hasFilter = false;
		// Reports an active filter only while the remove control is visible; the criteria are not
		// changed.
		if(removeFilter.isVisible()){
			hasFilter = true;
		}
		return hasFilter;
	}
	protected boolean filter() {
		// Uses the first selected item; nothing is applied when the selection is empty.
		if(filterAttributeList.getSelectionCount() == 0){
			return false;
		}
		// The group fills argument 0 and the selected value fills argument 1 of the message
		// pattern.
		filterStringLabel.setText(MessageFormat.format(ExplorerMessages.ProjectEditor_32, group, filterAttributeList.getSelection()[0]));
		return true;

	}
	protected void resetFilter() {
		// Clearing the group makes the next Enter pick a group again.
		group = "";
		filterAttributeList.setSelection(0);
	}
	protected void setContentFocus() {
		filterAttributeList.setFocus();		
	}
	protected void setHiddenContent() {
		
		filterLabel = new Label(hiddenContent, SWT.LEFT);
		filterLabel.setText(ExplorerMessages.ProjectEditor_34);
		filterLabel.setBackground(ColorConstants.white);
		filterLabel.setForeground(AbstractArtifactsPage.FOLDER_TREE_FOREGROUND);
		
		// Without SWT.MULTI the list allows one selection, so index 0 of getSelection is the only
		// chosen item.
		filterAttributeList = new List(hiddenContent, SWT.BORDER);
		filterAttributeList.setBackground(ColorConstants.white);
		filterAttributeList.setForeground(AbstractArtifactsPage.FOLDER_TREE_FOREGROUND);

		
		filterAttributeList.addKeyListener(new KeyAdapter(){

			public void keyReleased(KeyEvent e) {
				if(e.keyCode == SWT.CR && filterAttributeList.getSelectionCount() > 0){
					if(group.equals("")){
						group = filterAttributeList.getSelection()[0];	
					}
					else{
						finishFilter();
					}

				}
			}	
			
		});
		
		GridData gData = new GridData(GridData.FILL, GridData.FILL, true, true);
		filterAttributeList.setLayoutData(gData);
		filterAttributeList.setSelection(0);
		
	}
	void saveState(IMemento selectionMem) {
	}
	void saveState(SavedFilter savedQuery) {  
	}
	void restoreState(IMemento selectionMem) {
	}

	public void restoreState(SavedFilter savedQuery) {
	}
	
	public java.util.List<DashboardFilter> getDashboardFilters(){
		// This filter contributes no dashboard filters.
		return new ArrayList<DashboardFilter>(1);
	}
	
	public void clearFilter(DashboardFilter filter){
	}
}
