package com.ibm.rdm.linking.ui;

import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.ui.widget.Panel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * This is composite for filters that contain two filter combos: one for a user
 * and one for when they were changed.
 */
public class RequirementFilterComposite extends Panel {

	/**
	 * This is an enum representing the dropdown items shown in the "How recent"
	 * combo box.
	 */
	public enum FilterHowRecentType {
		ALL() {
			@Override
			public String toString() {
				return Messages.RequirementFilterComposite_All;
			}
		},
		TODAY() {
			@Override
			public String toString() {
				return Messages.RequirementFilterComposite_Today;
			}
		},
		YESTERDAY() {
			@Override
			public String toString() {
				return Messages.RequirementFilterComposite_Yesterday;
			}
		},
		PAST_WEEK() {
			@Override
			public String toString() {
				return Messages.RequirementFilterComposite_PastWeek;
			}
		},
		PAST_MONTH() {
			@Override
			public String toString() {
				return Messages.RequirementFilterComposite_PastMonth;
			}
		},
		EARLIER() {
			@Override
			public String toString() {
				return Messages.RequirementFilterComposite_Earlier;
			}
		};
	}

	/**
	 * The "by" label text.
	 */
	public static final String BY = Messages.RequirementFilterComposite_By;

	/**
	 * The label for the "How recent" filter.
	 */
	public static final String HOW_RECENT = Messages.RequirementFilterComposite_HowRecent;

	/**
	 * The Color is created without a device and is shared by every instance through this static
	 * field.
	 */
	protected static final Color COLOR_FILTER_BG = new Color(null, 224, 233,
			246);

	/**
	 * Indicates the "by" filter is set to any user.
	 */
	public static String ANY_USER = Messages.RequirementFilterComposite_Any;

	/**
	 * ALL and ANY_USER are the defaults; setShowAll treats this pair as "no filter active".
	 */
	protected FilterHowRecentType filterHowRecent = FilterHowRecentType.ALL;

	protected String filterByUserId = ANY_USER;

	/* The users that can be filtered by, sorted by name. */
	protected List<User> users;

	protected List<String> userNames;

	/** Combo for filtering by user */
	protected Combo byCombo;

	/** Combo for filtering by "How recent" */
	protected Combo howRecentCombo;

	/**
	 * The "All" check box, that when checked represents that all criterion
	 * will be shown.
	 */
	protected Button showAllButton;

	protected SelectionListener showListener;

	public RequirementFilterComposite(Composite parent, List<User> users) {
		super(parent, SWT.NONE);
		// The caller's list is copied before sorting, so the caller's order is left untouched. A
		// null name on any user throws during the sort.
		this.users = new ArrayList<User>();
		this.users.addAll(users);
		Comparator<User> comparator = new Comparator<User>() {
			public int compare(User u1, User u2) {
				return u1.getName().toLowerCase()
						.compareTo(u2.getName().toLowerCase());
			}
		};
		Collections.sort(this.users, comparator);
		// The controls must exist before initializeControls fills them and adds listeners; each
		// step there skips a control that is null.
		createControl();
		initializeControls();
	}

	/**
	 * Setting this does not update the combo; call updateCriterion to show it.
	 */
	public void setFilterByUserId(String filterByUserId) {
		this.filterByUserId = filterByUserId;
	}

	public String getFilterByUserId() {
		return filterByUserId;
	}

	/**
	 * Setting this does not update the combo; call updateCriterion to show it.
	 */
	public void setFilterHowRecent(FilterHowRecentType filterHowRecent) {
		this.filterHowRecent = filterHowRecent;
	}

	public FilterHowRecentType getFilterHowRecent() {
		return filterHowRecent;
	}

	protected void createControl() {
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(gd);

		// Two equal-width columns: the two combos fill the first row and the checkbox goes to the
		// next row.
		GridLayout grid = new GridLayout(2, true);
		grid.horizontalSpacing = 15;
		grid.verticalSpacing = 3;
		grid.marginHeight = 5;
		grid.marginWidth = 5;
		setLayout(grid);
		this.setBackground(COLOR_FILTER_BG);
		createByCombo(this);
		createHowRecentCombo(this);
		// Add check box for "All" filtering into its own composite
		createShowAllCheckbox(this);
	}

	protected void initializeControls() {
		int numUsers;
		int numTypes;
		// First, populate the combo box with the users
		ArrayList<String> userNames = new ArrayList<String>(users.size());

		for (User user : users) {
			userNames.add(user.getName());
		}
		numUsers = users.size();
		if (byCombo != null) {
			// Make sure to add Any at beginning of the system-specific items
			byCombo.setItems(userNames.toArray(new String[numUsers]));
			// Inserted after setItems, which replaces all items; doing it first would lose the
			// "Any" entry. This insertion is what creates the offset of 1 used by the listener and
			// by updateCriterion.
			byCombo.add(ANY_USER.toString(), 0);

			// Control the filter by item
			byCombo.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					int index = byCombo.getSelectionIndex();
					if (index == 0) {
						// If user selected "Any", the item name is "Any" and
						// not added to list, so get text from widget
						filterByUserId = byCombo.getText();
					} else {
						// A user was selected. Note index is offset by 1
						filterByUserId = users.get(index - 1).getUserId();
					}
					filter();
				}
			});
		}

		if (howRecentCombo != null) {
			// Populate the combo with how recent choices.
			numTypes = FilterHowRecentType.values().length;
			List<String> items = new ArrayList<String>(numTypes);
			for (FilterHowRecentType type : FilterHowRecentType.values()) {
				items.add(type.toString());
			}
			howRecentCombo.setItems(items.toArray(new String[numTypes]));
			// Show all items at once so the list does not need scrolling
			howRecentCombo.setVisibleItemCount(items.size());

			// Control the filter by item
			howRecentCombo.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					int index = howRecentCombo.getSelectionIndex();
					// The combo items are filled in enum declaration order, so the selection index
					// is the ordinal; reordering the enum constants changes both the labels and
					// this mapping together. A selection index of -1 would throw here.
					filterHowRecent = FilterHowRecentType.values()[index];
					filter();
				}
			});
		}

		if (showAllButton != null) {
			// Control the "All" filter
			showListener = new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					Button button = (Button) e.widget;
					// Only a check resets the filters; unchecking does nothing, and the box is
					// disabled again once no filter is active.
					if (button.getSelection()) {
						showAll();
					}
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			};
			showAllButton.addSelectionListener(showListener);
		}

	}

	/**
	 * Returns a composite to attach a filter item field to.
	 * 
	 * @param parent
	 *            The parent to add to.
	 * @return The new composite.
	 */
	protected Composite createFieldComposite(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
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

	/**
	 * Creates a checkbox that, when selected, clears all filters. If no
	 * filters are active, this check box is automatically checked and
	 * disabled to show that no filtering is taking place.
	 * 
	 * @param parent
	 *            The composite to add the item to.
	 */
	protected void createShowAllCheckbox(Composite parent) {
		Composite comp = createFieldComposite(parent);
		showAllButton = new Button(comp, SWT.CHECK);
		showAllButton
				.setText(Messages.RequirementFilterComposite_ClearFilters);
		showAllButton.setBackground(COLOR_FILTER_BG);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		showAllButton.setLayoutData(gridData);
	}

	/**
	 * Creates the combo box for selecting which user to filter by.
	 * 
	 * @param parent
	 *            The composite to add the item to.
	 */
	protected void createByCombo(Composite parent) {
		Composite comp = createFieldComposite(parent);
		Label filterItemLabel = new Label(comp, SWT.LEFT);
		filterItemLabel.setText(Messages.RequirementFilterComposite_ModifiedBy);
		filterItemLabel.setBackground(COLOR_FILTER_BG);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		filterItemLabel.setLayoutData(gridData);
		byCombo = new Combo(comp, SWT.READ_ONLY
				| SWT.DROP_DOWN);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		byCombo.setLayoutData(gridData);
	}

	/**
	 * Creates the combo box for selecting date-related criteria (such as "All",
	 * "Today", "Yesterday", etc.)
	 * 
	 * @param parent
	 *            The composite to add the item to.
	 */
	protected void createHowRecentCombo(Composite parent) {
		Composite comp = createFieldComposite(parent);
		Label filterItemLabel = new Label(comp, SWT.LEFT);
		filterItemLabel.setText(Messages.RequirementFilterComposite_HowRecent);
		filterItemLabel.setBackground(COLOR_FILTER_BG);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		filterItemLabel.setLayoutData(gridData);
		howRecentCombo = new Combo(comp, SWT.READ_ONLY
				| SWT.DROP_DOWN);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		howRecentCombo.setLayoutData(gridData);
	}

	/**
	 * Updates the combo boxes with what was chosen.
	 */
	public void updateCriterion() {
		if (howRecentCombo != null) {
			howRecentCombo.select(filterHowRecent.ordinal());
		}
		if (byCombo != null) {
			// Note that +1 is offset for first entry being "Any"
			byCombo.select(getUserIndex(filterByUserId) + 1);
		}
	}

	/**
	 * Returns the index of the user in this composite's user list.
	 * 
	 * @param userId
	 *            The user ID to look for.
	 * @return The index of the user ID, or -1 if not found.
	 */
	protected int getUserIndex(String userId) {
		// A linear scan by id comparison; a user with a null id throws here.
		for (int i = 0; i < users.size(); ++i) {
			if (users.get(i).getUserId().equals(userId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Always complete; there is nothing to check.
	 * 
	 * @return true
	 */
	public boolean isComplete() {
		return true;
	}

	/**
	 * The checkbox state is set before listeners are notified, so they see the up-to-date state.
	 */
	protected void filter() {
		// Will check if need to set the "show all items" check box state
		setShowAll();
		notifyListeners();
	}

	/**
	 * Sets the state of the "all" checkbox based on whether filters are
	 * active.
	 */
	protected void setShowAll() {
		// The listener is detached while the selection is set from code and reattached afterwards,
		// so these programmatic changes never trigger showAll.
		showAllButton.removeSelectionListener(showListener);
		// Check and disable the "All" checkbox when no filter is active
		if (filterByUserId.equals(ANY_USER)
				&& filterHowRecent.equals(FilterHowRecentType.ALL)) {
			showAllButton.setSelection(true);
			showAllButton.setEnabled(false);
		} else {
			showAllButton.setSelection(false);
			showAllButton.setEnabled(true);
		}
		showAllButton.addSelectionListener(showListener);
	}

	protected void showAll() {
		filterHowRecent = FilterHowRecentType.ALL;
		filterByUserId = ANY_USER;
		// select() is expected to leave the modify listeners silent, so notifyListeners is called
		// here directly.
		updateCriterion();
		notifyListeners();
	}

}
