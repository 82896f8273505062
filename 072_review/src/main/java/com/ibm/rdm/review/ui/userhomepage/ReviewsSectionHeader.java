/*
 * Header for the reviews section whose drop-down switches between the three ReviewsDisplayState
 * values. Any mouse press rebuilds a popup menu with one radio item per state, using labels from
 * ReviewsSectionProvider.getSectionLabel. The item whose label equals the current title starts out
 * checked. Choosing an item changes the title and stores its state in the UserDashboardSettings
 * singleton, which the provider reads when it filters reviews.
 */
package com.ibm.rdm.review.ui.userhomepage;

import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings;
import com.ibm.rdm.ui.explorer.userdashboard.figures.SectionHeader;

import org.eclipse.draw2d.MouseEvent;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ReviewsSectionHeader extends SectionHeader  
{
	/**
	 * Last popup built, kept so the next showMenu call can dispose it before making a new one.
	 */
	private Menu menu;
	/**
	 * One listener is shared by all three items. SWT sends radio selection events both to the item
	 * being checked and to the one being unchecked, so the getSelection test lets only the newly
	 * checked item through.
	 */
	private SelectionListener filterItemSelectionListener = new SelectionAdapter()
	{
		
		public void widgetSelected(SelectionEvent e)
		{
			MenuItem menuItem = (MenuItem)e.widget;
			if(menuItem.getSelection())
				filterItemSelected(menuItem);
		}
	};
	/**
	 * Creates the menu item images; this is the viewer's resource manager passed in by
	 * ReviewsSectionFigure.
	 */
	private ResourceManager resourceManager;

	public ReviewsSectionHeader(String title, GraphicalEditPart part, RGB bg, ResourceManager resourceManager)
	{
		super(title, part, bg);
		this.resourceManager = resourceManager;
	}

	/**
	 * Get icon for show filter dropdown.
	 */
	protected ImageDescriptor getDropDownImageDescriptor()
	{
		return Icons.DROP_DOWN_SWITCHER;
	}
	
	/**
	 * Show show filter dropdown.
	 */
	protected void showMenu()
	{
		// Each press builds a fresh menu, so the old one is disposed to release its native widget
		// and items.
		if(menu!=null){
			menu.dispose();
		}
		menu = new Menu(getEditPart().getViewer().getControl());
		MenuItem item = new MenuItem(menu, SWT.RADIO);
		item.setText(ReviewsSectionProvider.getSectionLabel(UserDashboardSettings.ReviewsDisplayState.MY_REVIEWS));
		item.setImage(resourceManager.createImage(com.ibm.rdm.review.ui.Icons.SHOW_MY_REVIEWS));
		// The state is stored on the item so filterItemSelected can read it back without mapping
		// from the label text.
		item.setData(UserDashboardSettings.ReviewsDisplayState.MY_REVIEWS);
		// Preselection matches by label text. It works because the section title comes from
		// getSectionLabel for the current state.
		if(getTitleString().equals(item.getText()))
			item.setSelection(true);
		item.addSelectionListener(filterItemSelectionListener);

		item = new MenuItem(menu, SWT.RADIO);
		item.setText(ReviewsSectionProvider.getSectionLabel(UserDashboardSettings.ReviewsDisplayState.ACTIVE_REVIEWS));
		item.setData(UserDashboardSettings.ReviewsDisplayState.ACTIVE_REVIEWS);
		item.setImage(resourceManager.createImage(com.ibm.rdm.review.ui.Icons.SHOW_ACTIVE_REVIEWS));
		if(getTitleString().equals(item.getText()))
			item.setSelection(true);
		item.addSelectionListener(filterItemSelectionListener);

		item = new MenuItem(menu, SWT.RADIO);
		item.setText(ReviewsSectionProvider.getSectionLabel(UserDashboardSettings.ReviewsDisplayState.ALL_REVIEWS));
		item.setData(UserDashboardSettings.ReviewsDisplayState.ALL_REVIEWS);
		item.setImage(resourceManager.createImage(com.ibm.rdm.review.ui.Icons.SHOW_ALL_REVIEWS));
		if(getTitleString().equals(item.getText()))
			item.setSelection(true);
		item.addSelectionListener(filterItemSelectionListener);
		
		menu.setVisible(true);
	}

	/**
	 * Handle show filter item selected.
	 * 
	 * @param menuItem
	 */
	protected void filterItemSelected(MenuItem menuItem)
	{
		// The title changes first, then the chosen state is written to the shared settings.
		updateTitle(menuItem.getText());
		UserDashboardSettings.ReviewsDisplayState state = (UserDashboardSettings.ReviewsDisplayState) menuItem.getData();
		UserDashboardSettings.getInstance().setReviewsDisplayState(state);
	}
	
	@Override
	protected boolean needsDropDown() {
		// Always true, so this header asks for a drop-down, drawn with getDropDownImageDescriptor.
		return true;
	}

	
	@Override
	protected void doHandleMousePressed(MouseEvent me) {
		// A press anywhere the header handles opens the filter menu.
		showMenu();
	}

}
