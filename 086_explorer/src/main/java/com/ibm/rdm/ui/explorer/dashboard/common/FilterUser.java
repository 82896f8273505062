package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;
import com.ibm.rdm.ui.explorer.model.SavedFilter;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IMemento;

/**
 * The filter by user panel
 *
 */
public class FilterUser extends FilterByAttribute implements IProjectSectionChangeListener {
	/**
	 * Child memento keys used by saveState and restoreState: one users node holding one child per
	 * selected name.
	 */
	private static final String MEM_FILTER_USER_TEXT = "filterUsername";//$NON-NLS-1$
	private static final String MEM_FILTER_USERS_TEXT = "filterUsernames";//$NON-NLS-1$

	private List filterUserList;
	/**
	 * Maps the name shown in the list to the user URL; a duplicate name is shown as "name (url)"
	 * so every key stays unique.
	 */
	private HashMap<String, String> users;
	/**
	 * Holds display names, not URLs, so they can be fed straight back to List.setSelection.
	 */
	private Set<String> userSelection; // the names of the selected users
	private GridData gData;

	public FilterUser(CustomSectionContainer semiPart, Image filterImage, String contentID,
			AbstractArtifactsPage artifactsContainer) {
		super(semiPart, filterImage, contentID, artifactsContainer);

		// The listener was registered in setHiddenContent, so it is removed on dispose to stop
		// callbacks into a disposed list.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				artifacts.removeProjectSectionChangeListener(FilterUser.this);
			}
		});
	}

	private boolean nonEmptySelection() {
		if (userSelection != null && userSelection.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Lazily creates the set, so userSelection may be null until the first reset or refresh.
	 */
	private void resetSelection() {
		if (userSelection != null) {
			userSelection.clear();
		} else {
			userSelection = new HashSet<String>();
		}
	}

	/**
	 * Refreshes the selection of users for this filter.
	 * @param selected the selected user names
	 */
	private void refreshSelection(java.util.List<String> selected) {
		if (selected != null) {
			refreshSelection(selected.toArray(new String[0]));
		}
	}

	/**
	 * Refreshes the selection of users for this filter.
	 * @param selected the selected user names
	 */
	private void refreshSelection(String[] selected) {
		if (selected != null) {
			resetSelection();
			for (String user: selected) {
				userSelection.add(user);
			}
		}
	}

	/**
	 * Gets the selected user names.
	 * @return the selected user names or an empty String[] if none selected 
	 */
	private String[] getUsersSelection() {
		if (nonEmptySelection()) {
			return userSelection.toArray(new String[0]);
		}
		return new String[]{};
	}

	@Override
	boolean applyFilter(ArtifactsPageFilterCriteria criteria) {
		boolean hasFilter = false;
		if (nonEmptySelection()) {
			java.util.List<String> usersList = new ArrayList<String>();
			for (String name: filterUserList.getSelection()) {
				usersList.add(users.get(name));
			}
			
			criteria.modifiedByUserIds = usersList;
			hasFilter = true;
		}

		return hasFilter;
	}

	@Override
	protected boolean filter() {
		// Copies the widget selection into userSelection before the label is built from it.
		refreshSelection(filterUserList.getSelection());
		updateFilterStringLabel(getUsersSelection());
		return true;
	}

	@Override
	protected void resetFilter() {
		resetSelection();
		// Index 0 is selected in the widget while userSelection is emptied, so the widget and the
		// set differ until filter runs.
		filterUserList.setSelection(0);
		filterUserList.showSelection(); // make sure the first one is visible
	}

	@Override
	protected void setContentFocus() {
		filterUserList.setFocus();
	}

	@Override
	protected void setHiddenContent() {
		filterUserList = new List(hiddenContent, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		filterUserList.setBackground(ColorConstants.white);
		filterUserList.setForeground(AbstractArtifactsPage.FOLDER_TREE_FOREGROUND);
		gData = new GridData(SWT.FILL, SWT.FILL, true, true);

		// Fixed width; the height is set per user count in refresh.
		gData.widthHint = 170;
		filterUserList.setLayoutData(gData);

		// Add the users to the list
		users = new HashMap<String, String>();
		User[] projectUsers = artifacts.getUsers();
		addUsers(projectUsers);
		artifacts.addProjectSectionChangeListener(this);

		filterUserList.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					finishFilter();
				}
			}
		});

		// Make sure the first one is visible
		filterUserList.setSelection(0);
		filterUserList.showSelection(); 
	}

	/**
	 * Adds the project users to the list
	 * @param projectUsers
	 */
	private void addUsers(User[] projectUsers) {
		for (User user: projectUsers) {
			String name = user.getName();
			String uid = user.getURL();
			// Only the second and later users with a name get the URL suffix; the first keeps the
			// bare name.
			if (users.containsKey(name)) {
				// show the user name and uuid if name is not unique
				name = name.concat(" (" + uid + ")"); //$NON-NLS-1$//$NON-NLS-2$
			}
			users.put(name, uid);

			filterUserList.add(name);
			refresh();
		}
	}

	@Override
	void saveState(IMemento selectionMem) {
		if (nonEmptySelection()) {
			IMemento childMemento = selectionMem.createChild(MEM_FILTER_USERS_TEXT);
			for (String name: userSelection) {
				childMemento.createChild(MEM_FILTER_USER_TEXT, name);
			}
		}
	}

	@Override
	void saveState(SavedFilter savedQuery) {
		if (nonEmptySelection()) {
			for (String name: userSelection) {
				savedQuery.addFilterUsername(name);
			}
		}
	}

	@Override
	void restoreState(IMemento selectionMem) {
		// Each saved name is stored as the ID of a child memento.
		java.util.List<String> filterList = new ArrayList<String>();
		IMemento child = selectionMem.getChild(MEM_FILTER_USERS_TEXT);
		if (child != null) {
			IMemento[] children = child.getChildren(MEM_FILTER_USER_TEXT);
			for (IMemento c: children) {
				filterList.add(c.getID());
			}

			// Set the selection
			resetSelection();
			refreshSelection(filterList);
			filterUserList.setSelection(getUsersSelection());
			// Applies the restored filter; false is passed here, whereas clearFilter passes true.
			finishFilter(false);
		}
	}

	/**
	 * Unlike the memento version, a null list returns without touching the current selection.
	 */
	public void restoreState(SavedFilter savedQuery) {
		java.util.List<String> users = savedQuery.getFilterUsernames();
		if (users == null) {
			return;
		}
		refreshSelection(users);
		filterUserList.setSelection(getUsersSelection());
		finishFilter(false);
	}

	private void refresh() {
		// Caps the list at 18 rows of 13 pixels, 234, after which it scrolls; 5 users give 65.
		if (users.size() >= 18) {
			gData.heightHint = 234; // 18 * 13 (the list height)
		} else {
			gData.heightHint = users.size() * 13;
		}
		filterUserList.getParent().layout();
	}

	// ------------------- IProjectSectionChangeListener methods
	public void managementSectionChanged(IProjectSectionChangeListener.Sections section) {
		// no action
	}

	/**
	 * deleteUser true removes listed users who are in the map; false adds those not yet present,
	 * matched by user URL against stored values.
	 */
	public void overviewInputChanged(java.util.List<User> usersList, boolean deleteUser) {
		for (User user: usersList) {
			String uid = user.getURL();
			if (users.containsValue(uid))
			{
				// user is project member
				if (deleteUser)
				{
					// remove from list of users
					String name = user.getName();
					// Rebuilds the suffixed key when the bare name belongs to another user with
					// the same name.
					if (!uid.equals(users.get(name))) // multiple users share the same username
					{
						name = name.concat(" (" + uid + ")"); //$NON-NLS-1$//$NON-NLS-2$
					}
					users.remove(name);
					filterUserList.remove(name);
					refresh();
				}
			}
			else 
			{
				// user is not project member
				if (!deleteUser)
				{
					User[] userArray = new User[1];
					userArray[0] = user;
					addUsers(userArray); // add to project user list
				}
			}		
		}
	}

	// --------- Dashboard filter interface methods
	@Override
	public java.util.List<DashboardFilter> getDashboardFilters() {
		java.util.List<DashboardFilter> filters = new ArrayList<DashboardFilter>();
		if (nonEmptySelection()) {
			for (String user: userSelection) {
				filters.add(new DashboardFilter(DashboardFilter.DashboardFilterTypes.User, user, user));
			}
		}
		return filters;
	}

	@Override
	public void clearFilter(DashboardFilter filter) {
		if (DashboardFilter.DashboardFilterTypes.User != filter.getDashboardFilterType()) {
			return;
		}
		// Removing the last selected user clears the whole filter instead of leaving an empty
		// selection.
		if (nonEmptySelection() && userSelection.size() == 1) {
			// complete removal
			removeFilter();
			return; 
		}

		// else, remove this one and keep the others
		userSelection.remove(filter.getDashboardFilterValue());
		filterUserList.setSelection(getUsersSelection());
		finishFilter(true);
	}
}
