package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;
import com.ibm.rdm.ui.explorer.model.SavedFilter;
import com.ibm.rdm.ui.widget.CustomText;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.ui.IMemento;

/**
 * This class corresponds to the resulting filter subsection in reference to the
 * filter filename section. It is in charge of managing the filter section
 * widget
 * 
 */
public class FilterFilename extends FilterByAttribute {
	
	/**
	 * Text field holding the typed filename of the filter name section
	 */
	private CustomText filterStringText;
	
	/**
	 * Starts as "" so the equals calls below work before any state is restored.
	 */
	private String filterString = ""; //$NON-NLS-1$
	
	private static final String MEM_FILTER_FILENAME_TEXT = "filterFilename"; //$NON-NLS-1$
	

	public FilterFilename(CustomSectionContainer csc,
			Image filterImage, String filterName, AbstractArtifactsPage artifactsContainer) {
		super(csc, filterImage, filterName, artifactsContainer);
	}
	
	/**
	 * This method handles applying the text selected in this
	 * filter to the ArtifactsPageFilterCriteria object sent in.
	 * 
	 * @param criteria
	 * @return boolean - Whether there are any filters applied
	 */
	boolean applyFilter(ArtifactsPageFilterCriteria criteria) {
		boolean hasFilter = false;
		// The criteria take the text field's current content, not filterString. The two match only
		// after filter() has run.
		if (!filterString.equals("") && filterString.length() > 0) { //$NON-NLS-1$
			criteria.name = filterStringText.getText();
			hasFilter = true;
		} else if (filterString == null) {
			filterString = ""; //$NON-NLS-1$
		}
		
		return hasFilter;
	}
	
	/**
	 * OnClick method used to notify this FilterFilename class.
	 * Check if this filter typed text is valid.
	 * 
	 * @return Boolean whether the filter filename section is validated
	 * 			or not
	 */
	protected boolean filter(){
		boolean passed = false;
		// Defaults to the error message. It is cleared only when the typed text is non-empty.
		String status = ExplorerMessages.ProjectEditor_42;
		filterString = filterStringText.getText();
		if (!filterString.equals("") && filterString.length() > 0) { //$NON-NLS-1$
			// Whitespace-only text is accepted here, because only the empty string fails.
			updateFilterStringLabel(filterString);
			status = "";
			passed = true;		
		} else if (filterString == null) {
			filterString = ""; //$NON-NLS-1$
		}
		
		validateLabel.setText(status);
		validateLabel.getParent().layout();
		
		return passed;
	}
	
	/**
	 * This function is called if the user removes the filter
	 * filename section for the section
	 */
	protected void resetFilter() {
		filterString = ""; //$NON-NLS-1$
		filterStringText.setText(filterString);
		filterStringText.clearSelection(); // otherwise the text is selected
		validateLabel.setText("");
		validateLabel.getParent().layout();
	}
	
	protected void setContentFocus(){
		filterStringText.setFocus();
	}

	protected void setHiddenContent(){
		filterStringText = new CustomText(hiddenContent, SWT.BORDER, ExplorerMessages.ProjectEditor_30); 
		GridData gData = new GridData(SWT.FILL, SWT.FILL, true, true);
		filterStringText.setLayoutData(gData);	
		filterStringText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Enter applies the filter. It is handled on key release.
				if (e.keyCode == SWT.CR){
					finishFilter();
				}
			}
			
		});

	}
	
	/**
	 * @see com.ibm.rdm.ui.explorer.dashboard.common.FilterByAttribute
	 * #saveState(org.eclipse.ui.IMemento)
	 */
	void saveState(IMemento selectionMem) {
		// Written even when empty, unlike the SavedFilter variant below.
		selectionMem.putString(MEM_FILTER_FILENAME_TEXT, filterString);
	}
	
	void saveState(SavedFilter savedQuery){
		// Null or blank names are not stored, so the SavedFilter keeps its previous filename
		// value.
		if (!(filterString == null || "".equals(filterString.trim()))) { //$NON-NLS-1$
			savedQuery.setFilterFilename(filterString);
		}
	}

	/**
	 * @see com.ibm.rdm.ui.explorer.dashboard.common.FilterByAttribute
	 * #restoreState(org.eclipse.ui.IMemento)
	 */
	void restoreState(IMemento selectionMem) {
		// A missing key gives null. It is turned into "" so later equals calls work.
		filterString = selectionMem.getString(MEM_FILTER_FILENAME_TEXT);
		if (filterString == null) {
			filterString = ""; //$NON-NLS-1$
		} else if (!filterString.equals("") && filterString.length() > 0) { //$NON-NLS-1$
			// Text is put back into the field before finishFilter, which reads the field through
			// filter().
			filterStringText.setText(filterString);
			finishFilter(false);
		}
	}

	@Override
	public void restoreState(SavedFilter savedQuery) {
		filterString= savedQuery.getFilterFilename();
		// A missing filename is normalised to "", and nothing is reapplied.
		if (filterString == null) {
			filterString = ""; //$NON-NLS-1$
		} else 	if (!filterString.equals("") && filterString.length() > 0) { //$NON-NLS-1$
			filterStringText.setText(filterString);
			finishFilter(false);    
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.explorer.dashboard.common.FilterByAttribute#getDashboardFilters()
	 */
	@Override
	public List<DashboardFilter> getDashboardFilters() {
		List<DashboardFilter> filters = new ArrayList<DashboardFilter>(1);
		// Any non-empty name produces exactly one Filename entry.
		if (!"".equals(filterString)) { //$NON-NLS-1$
		    filters.add(new DashboardFilter(DashboardFilter.DashboardFilterTypes.Filename, "", filterString)); //$NON-NLS-1$
		}
		return filters;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.explorer.dashboard.common.FilterByAttribute#clearFilter(com.ibm.rdm.ui.explorer.model.DashboardFilter)
	 */
	@Override
	public void clearFilter(DashboardFilter filter) {
		// Filters of other types are ignored, so any dashboard filter may be passed in.
		if (DashboardFilter.DashboardFilterTypes.Filename != filter.getDashboardFilterType()){
			return;
		}

		removeFilter();
	}

}
