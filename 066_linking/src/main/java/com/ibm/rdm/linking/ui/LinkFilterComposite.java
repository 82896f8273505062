/*
 * Shows link categories and their link types as a checkbox tree, beside a checkbox that checks
 * every item at once, and reports which link types the user picked. Every check change goes
 * through handleFilterItemChecked, which keeps each category's checked and grayed state in step
 * with its types, updates the show-all box and then notifies listeners; showAll does the same for
 * all items at once. External and placeholder categories have no child rows, so their types can
 * only be chosen through the category itself and are unpacked in getCheckedFilterLinkTypes. A list
 * given to setCheckedFilterLinkTypes reaches the tree only when performInitialResize runs, so it
 * has to be set before that.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.linking.actions.LinkUtil;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.widget.Panel;
import com.ibm.rdm.ui.widget.SidebarContentComposite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.edit.ui.provider.ExtendedImageRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Composite for filtering by link type.
 * 
 * 
 */
public class LinkFilterComposite extends Panel {

	private CheckboxTreeViewer filterTreeViewer;
	
	/**
	 * Loaded once from FilterLinkCategory.getAllFilterCategories; it is both the tree's input and
	 * the set of categories counted for the show-all state.
	 */
	private FilterLinkCategory[] filterCategories;
	
	// need to keep a list of the link types that should be checked
	private List<FilterLinkType> checkedFilterTypes;
	
	/**
	 * Used to make the icon for the uploaded category.
	 */
	private ImageDescriptor uploadedImageDesc;
	
	/**
	 * Selected and disabled once every item is checked; enabled and cleared again as soon as
	 * anything is unchecked.
	 */
	private Button showAll;
	
	protected static final Color COLOR_FILTER_BG = SidebarContentComposite.COLOR_FILTER_BG;
	
	/**
	 * Create a composite for the given parent.
	 * 
	 * @param parent
	 */
	public LinkFilterComposite(Composite parent, boolean incoming) {
		super(parent, SWT.NONE);
		
		setBackground(COLOR_FILTER_BG);
		
		createControl();
	}
	
	/**
	 * createFilterCategories has to run before createCheckboxTree, because the tree is given the
	 * filled array as its input.
	 */
	protected void createControl(){
		
		// initialize cached images
		uploadedImageDesc = ImageDescriptor.createFromFile(getClass(), "/icons/etool16/upload.gif"); //$NON-NLS-1$

		// initialize array of filter options (categories, then types)
		createFilterCategories();
		
		setLayout(new GridLayout());
		GridData gd = new GridData (GridData.FILL, GridData.FILL, true, true);
		this.setLayoutData(gd);

		createCheckboxTree(this);
	}
	
	protected void createCheckboxTree(Composite composite) {
		Composite checkBoxComposite = new Composite(composite, SWT.NONE);
		checkBoxComposite.setBackground(composite.getBackground());
		
		GridLayout layout = new GridLayout(2, false);
		checkBoxComposite.setLayout(layout);
		
		GridData gd = new GridData (GridData.FILL, GridData.FILL, true, true);
		checkBoxComposite.setLayoutData(gd);

		Label label =  new Label(checkBoxComposite, SWT.NONE);
		label.setText(Messages.LinkFilterComposite_SelectTypes);
		label.setBackground(composite.getBackground());
		
		gd = new GridData (GridData.FILL, GridData.CENTER, false, false);
		label.setLayoutData(gd);
		
		showAll =  new Button(checkBoxComposite, SWT.CHECK);
		showAll.setBackground(composite.getBackground());
		showAll.setText(Messages.LinkFilterComposite_ClearFilters);
		gd = new GridData (SWT.END, GridData.FILL, false, false);
		gd.horizontalIndent=15;
		showAll.setLayoutData(gd);
		showAll.addSelectionListener( new SelectionListener() {
			
			public void widgetDefaultSelected(SelectionEvent e) {
				//nothing
				
			}
			
			// Every selection event runs showAll, whatever selection state the box has just moved
			// to.
			public void widgetSelected(SelectionEvent e) {
				showAll();
				
			}
		});

		filterTreeViewer = new CheckboxTreeViewer(checkBoxComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		filterTreeViewer.setLabelProvider(getLabelProvider());
		filterTreeViewer.setContentProvider(new FilterTreeContentProvider());
		// The content provider's getElements casts this input back to Object[], so the input must
		// remain an array.
		filterTreeViewer.setInput(filterCategories);

		gd = new GridData (GridData.FILL, GridData.FILL, true, false);
		gd.horizontalSpan = 2;
		// Fixed at 125 pixels high; the tree takes extra horizontal space but not vertical space,
		// and it scrolls when the list is longer.
		gd.heightHint = 125;
		filterTreeViewer.getControl().setLayoutData(gd);
		
		filterTreeViewer.addCheckStateListener(new ICheckStateListener() {
			
			public void checkStateChanged(CheckStateChangedEvent event) {

				handleFilterItemChecked(event);
			}
		});
	}
	
	
	protected void handleFilterItemChecked( CheckStateChangedEvent event) {
		
		// Keeps the checked and grayed state of a category in line with its link types,
		// emulating a three state checkbox tree.
		
		Object target = event.getElement();
		boolean checked = event.getChecked();
		
		if (!(target instanceof FilterLinkCategory)) {
			
			// Anything that is not a category is treated as a link type, because the tree holds
			// only these two kinds of element.
			FilterLinkType linkType = (FilterLinkType) target;
			if (checked) {
				// The category starts as checked and not grayed, and becomes grayed at the first
				// sibling that is still unchecked. For a category with types A and B, checking A
				// while B is off leaves the category gray-checked; checking B as well makes it
				// plainly checked.
				FilterLinkCategory category = linkType.getCategory();
				ArrayList<FilterLinkType> linkTypes = category.getFilterLinkTypes();
				
				// check the parent, and gray it if any of its types is still unchecked
				filterTreeViewer.setChecked(linkType.getCategory(), true);
				filterTreeViewer.setGrayed(linkType.getCategory(), false);
				for (FilterLinkType type : linkTypes) {
					if (!filterTreeViewer.getChecked(type)) {
						filterTreeViewer.setGrayed(linkType.getCategory(), true);
						break;
					} 
				}
			}
			else {
				// The category starts as unchecked and is turned back to gray-checked at the first
				// sibling still checked, so it is cleared only when none of its types remain
				// checked.
				FilterLinkCategory category = linkType.getCategory();
				ArrayList<FilterLinkType> linkTypes = category.getFilterLinkTypes();
				
				// see if all children are unchecked? If so uncheck the parent...
				filterTreeViewer.setChecked(linkType.getCategory(), false);
				filterTreeViewer.setGrayed(linkType.getCategory(), false);
				for (FilterLinkType type : linkTypes) {
					if (filterTreeViewer.getChecked(type)) {
						filterTreeViewer.setGrayed(linkType.getCategory(), true);
						filterTreeViewer.setChecked(linkType.getCategory(), true);
						break;
					} 
				}
			}
		}
		else {
			if (checked) {
				// Checking a category clears its gray state so that it shows as fully checked.
				filterTreeViewer.setGrayChecked(target, false);
			}

			// Checks or unchecks the category together with all of its type rows; external and
			// placeholder categories have no type rows, so only the category itself changes.
			filterTreeViewer.setSubtreeChecked(target, checked);
		}
		
		if(checked){
			// Counts every category and every type in the cached array. With 3 categories holding
			// 4 types in all, the total is 7 and the target after the subtraction is 5, so
			// show-all becomes selected and disabled once exactly 5 items are checked.
			int filters=0;
			filters= filters+this.filterCategories.length;
			for(FilterLinkCategory category:this.filterCategories){
				filters=filters + category.getFilterLinkTypes().size();
			}
			int checkedFilters = filterTreeViewer.getCheckedElements().length;
			// all categories and types, less two
			filters=filters-2;
			if(checkedFilters==filters){
				showAll.setEnabled(false);
				showAll.setSelection(true);
			}
		}else{
			// After any uncheck, not everything is selected, so show-all is cleared and enabled
			// again.
			showAll.setEnabled(true);				
			showAll.setSelection(false);
		}
		// Listeners are notified only after the tree and the show-all state are settled, whichever
		// branch ran.
		notifyListeners();
	}

	protected LabelProvider getLabelProvider() {
		
		LabelProvider labelProvider = new LabelProvider() {
			
			public String getText(Object element) {
				
				if (element instanceof FilterLinkCategory) {
					FilterLinkCategory category = (FilterLinkCategory)element;
					// Categories are labelled with their type's toString, and types with the
					// display name of their MIME type.
					return category.getType().toString();
				}
				else {
					FilterLinkType  filterLinkType = (FilterLinkType)element;
					return filterLinkType.getMimeType().getDisplayName();
				}
				
			}
			@Override
			public Image getImage(Object element){
				if (element instanceof FilterLinkType) {					
					FilterLinkType filterLinkType = (FilterLinkType) element;
					// Return icons for resources and uploaded files
					if (filterLinkType.getCategoryType() == FilterLinkCategory.CategoryType.ARTIFACT || 
							filterLinkType.getCategoryType() == FilterLinkCategory.CategoryType.UPLOADED){
						
						MimeType mime = filterLinkType.getMimeType();
						// A placeholder file name such as "a.doc" is built from the registered
						// extension so that the lookup can match on it; when no extension is
						// registered, an empty name is passed instead.
						String extension = MimeTypeRegistry.findExtensionForMimeType(mime .getMimeType());
						
						ImageDescriptor desc = DocumentUtil.lookupImageDescriptor(mime.getMimeType(), 
								extension == null ? "" : "a." + extension); //$NON-NLS-1$ //$NON-NLS-2$
							return createImage(desc);
					}
					// return the HTML icon in the case of external links
					else if(filterLinkType.getCategoryType() == FilterLinkCategory.CategoryType.EXTERNAL) {
							ImageDescriptor desc = DocumentUtil.lookupImageDescriptor(null, "*.html"); //$NON-NLS-1$
							return createImage(desc);
					}
					else {
						// Placeholder types, and any other category type, get the placeholder icon
						// from the shared image registry.
						return ExtendedImageRegistry.getInstance().getImage(LinkUtil.getPlaceholderImageDescriptor());
					} 
				}else{
					FilterLinkCategory category = (FilterLinkCategory)element;
					// for an external category return the HTML icon
					if (category.getType() == FilterLinkCategory.CategoryType.EXTERNAL) {
							ImageDescriptor desc = DocumentUtil.lookupImageDescriptor(null, "*.html"); //$NON-NLS-1$
							return createImage(desc);
					}
					// for the artifact category return the artifact types icon
					else if(category.getType() == FilterLinkCategory.CategoryType.ARTIFACT){
						return ExtendedImageRegistry.getInstance().getImage(LinkUtil.getArifactTypesImageDescriptor());
					}
					// for uploaded category return the upload icon
					else if(category.getType() == FilterLinkCategory.CategoryType.UPLOADED){
						return createImage(uploadedImageDesc);
					}
					// Return the placeholder icon by default for other types
					else {
						return ExtendedImageRegistry.getInstance().getImage(LinkUtil.getPlaceholderImageDescriptor());
					}
				}
			}
		};
		return labelProvider;
	}

	/*
	 * Initialize the cached array of link source categories and link types.
	 */
	private void createFilterCategories() {
		List<FilterLinkCategory> allCategories = FilterLinkCategory.getAllFilterCategories();
		filterCategories = new FilterLinkCategory[allCategories.size()];
		// toArray fills the presized array in the list's order, which becomes the order of the
		// tree's top-level rows.
		allCategories.toArray(filterCategories);
	}
	
	public boolean isComplete() {
		return true;
	}

	/**
	 * 
	 * Get the user's checked list of filter specs.
	 * 
	 * @return List of checked filter specifications.
	 */
	public List<FilterLinkType> getCheckedFilterLinkTypes() {
		ArrayList<FilterLinkType> list = new ArrayList<FilterLinkType>();
		
		// checked external and placeholder categories stand for all of their link types,
		// so unpack those here
		Object[] checked = filterTreeViewer.getCheckedElements();
		// A checked artifact or uploaded category adds nothing by itself, because its checked type
		// rows already appear in this array.
		for(int i=0; i <checked.length; ++i) {
			
			if (checked[i] instanceof FilterLinkType) {
				FilterLinkType linkType = (FilterLinkType)checked[i];
				list.add(linkType);
			}
			else {
				FilterLinkCategory category = (FilterLinkCategory)checked[i];
				if (category.getType().equals(FilterLinkCategory.CategoryType.EXTERNAL)) {
					list.addAll(category.getFilterLinkTypes());
				}
				else if (category.getType().equals(FilterLinkCategory.CategoryType.PLACEHOLDER)) {
					list.addAll(category.getFilterLinkTypes());
				}
			}
		}
		
		return list;
	}
	
	public void setCheckedFilterLinkTypes(List<FilterLinkType> checked) {
		// The list is only stored here; the tree is updated from it in performInitialResize.
		checkedFilterTypes = checked;
	}
	
	@Override
	protected void performInitialResize() {
		
		// When no list has been set, the tree keeps whatever check state it already has.
		if( checkedFilterTypes != null) {
			// build a map of category -> checked item count, which we need for setting gray state 
			HashMap<FilterLinkCategory, Integer> categoryCounts = new HashMap<FilterLinkCategory, Integer>();
			// Every category starts at zero, so categories with no listed types can still be found
			// in the map below.
			for(FilterLinkCategory category : FilterLinkCategory.getAllFilterCategories()) {
				categoryCounts.put(category, new Integer(0));
			}
			
			// the checked list doesn't have categories, just the types we should check...
			Iterator<FilterLinkType> iter = checkedFilterTypes.iterator();
			while( iter.hasNext() ) {
				
				FilterLinkType element = iter.next();
				// Types of external and placeholder categories have no tree row, so for them only
				// the count kept below matters, because it decides the category's own check.
				filterTreeViewer.setChecked(element, true);
				// The type's category must be one of those returned by getAllFilterCategories, or
				// the lookup gives null; a type that appears twice in the list is counted twice.
				Integer count = categoryCounts.get(element.getCategory());
				categoryCounts.put(element.getCategory(), new Integer(count.intValue()+1));
			}
			
			boolean showAllChecked=true;
			// now go through the categories to set their state
			for(FilterLinkCategory category : FilterLinkCategory.getAllFilterCategories()) {
				Integer count = categoryCounts.get(category);
				// A category with 3 types is unchecked when none are listed, gray-checked when 2
				// are listed and checked when all 3 are; a category with no types at all always
				// falls into this first branch.
				if( count.intValue() == 0 ) {
					filterTreeViewer.setChecked(category, false);
					showAllChecked=false;
				}
				else if( count.intValue() == category.getFilterLinkTypes().size() ) {
					filterTreeViewer.setChecked(category, true);
				}
				else {
					// some checked items, but not all
					filterTreeViewer.setGrayChecked(category, true);
					showAllChecked=false;
				}
			}
			// Show-all is selected and disabled only when every category ended up fully checked.
			if(showAllChecked){
				showAll.setSelection(true);
				showAll.setEnabled(false);
			}else{
				showAll.setSelection(false);
				showAll.setEnabled(true);					
			}
		}
		
	
		super.performInitialResize();
	}
	 protected void showAll(){
		// Categories that are already checked and not grayed are skipped; every other category has
		// its gray cleared and all of its types checked.
		for(FilterLinkCategory category:filterCategories){
			boolean checked = filterTreeViewer.getChecked(category);
			boolean grayed = filterTreeViewer.getGrayed(category);
			if(!checked || (checked && grayed)){
				filterTreeViewer.setGrayChecked(category,false);
				filterTreeViewer.setChecked(category, true);
				for(FilterLinkType type:category.getFilterLinkTypes()){
					boolean typeChecked = filterTreeViewer.getChecked(type);
					if(!typeChecked)
					    filterTreeViewer.setChecked(type, true);
				}
			}
		}
		// The box keeps the selection the click gave it; only its enabled state changes here.
		showAll.setEnabled(false);
		notifyListeners();

	 }
	
	protected class FilterTreeContentProvider implements ITreeContentProvider {

		public void dispose() {
			// nothing to do
		}

		/**
		 * Keeping external and placeholder categories childless is what makes each of them a
		 * single row that is checked as a whole.
		 */
		public Object[] getChildren(Object parentElement) {
		
			// external and placeholder categories are not unpacked
			if (parentElement instanceof FilterLinkCategory) {
				FilterLinkCategory node = (FilterLinkCategory )parentElement;
				
				if (node.type.equals(FilterLinkCategory.CategoryType.EXTERNAL)) {
					return new Object[0];
				}
				if (node.type.equals(FilterLinkCategory.CategoryType.PLACEHOLDER)) {
					return new Object[0];
				}
				return node.getFilterLinkTypes().toArray();
			}
			return new Object[0];
		}

		public Object[] getElements(Object inputElement) {
			return (Object[])inputElement;
		}

		/**
		 * Gives the viewer the path from a type row back to its category.
		 */
		public Object getParent(Object element) {
			// root
			if (element instanceof FilterLinkCategory)
				return null;
			// otherwise, the matching category
			if (element instanceof FilterLinkType) {
				FilterLinkType linkType = (FilterLinkType)element;
				return linkType.getCategory();
			}
			
			return null;
		}

		/**
		 * Must agree with getChildren: a category reports children only when getChildren would
		 * return some.
		 */
		public boolean hasChildren(Object element) {
			
			if (element instanceof FilterLinkCategory) {
				FilterLinkCategory node = (FilterLinkCategory)element;
				if (node.type.equals(FilterLinkCategory.CategoryType.EXTERNAL)) {
					return false;
				}
				if (node.type.equals(FilterLinkCategory.CategoryType.PLACEHOLDER)) {
					return false;
				}
				
				if (node.getFilterLinkTypes().size() > 0)
					return true;
			}
			return false;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// nothing to do
		}
		
	}
}
