/*
 * Builds the sidebar panel of comment filter controls and keeps the chosen criteria in fields that
 * other code reads through the getters. The constructor copies and sorts the users,
 * `createControl` builds the widgets, and `initializeControls` then fills the combos and attaches
 * listeners. Each listener writes its field and calls `filter`, which syncs the "clear filters"
 * checkbox and then calls the inherited `notifyListeners`. The setters change only fields, so
 * `updateCriterion` must be called afterwards to push them back into the widgets; `showAll` resets
 * every field to its default and does both steps.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.customizations.ICommentByReviewFilter;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.ui.widget.Panel;
import com.ibm.rdm.ui.widget.SidebarContentComposite;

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
 * Panel holding the controls used to filter comments by priority, author,
 * recipient, age and state.
 */
public class CommentFilterComposite extends Panel {
	final public static String PRIORITY = Messages.CommentFilterComposite_Priority;
	final public static String BY = Messages.CommentFilterComposite_By;
	final public static String FOR = Messages.CommentFilterComposite_For;
	final public static String HOW_RECENT = Messages.CommentFilterComposite_HowRecent;
	final public static String HIDE_RESOLVED_COMMENTS = Messages.CommentFilterComposite_HideResolved;
	protected static final Color COLOR_FILTER_BG = SidebarContentComposite.COLOR_FILTER_BG;

	/**
	 * Kept sorted by name, ignoring case. The user combos place "any" at index 0, so combo index
	 * i+1 always maps to `users.get(i)`.
	 */
	protected List<User> users;
	protected List<String> userNames;
	private ICommentByReviewFilter byReviewFilter;

	protected Combo priorityCombo;
	protected Combo byCombo;
	protected Combo forCombo;
	protected Combo howRecentCombo;
	protected Button resolvedButton;
	protected Button showAllButton;
	protected Button deletedButton;
	protected Button byReviewButton;

	/**
	 * Serves as both the label of the first user-combo entry and the value stored in the user-id
	 * fields when no user filter applies.
	 */
	public static String ANY_USER = Messages.CommentFilterComposite_Any;;
	/**
	 * The declaration order matters: the priority combo lists these in `values()` order, and its
	 * selection index is mapped back through `values()` and pushed in through `ordinal()`.
	 */
	public enum FilterPriorityType{
		ALL () {
			public String toString() {
				return Messages.CommentFilterComposite_All;
			}
			
		},
		LOW () {
			public String toString() {
				return Messages.Comment_Low;
			}
			
		},
		MEDIUM {
			public String toString() {
				return Messages.Comment_Medium;
			}
			
		},
		HIGH{
			public String toString() {
				return Messages.Comment_High;
			}
			
		};
	}

	protected FilterPriorityType filterPriority = FilterPriorityType.ALL;
	
	/**
	 * The same index/ordinal coupling as the priority enum: reordering constants changes which
	 * combo row maps to which filter.
	 */
	public enum FilterHowRecentType{
		ALL () {
			public String toString() {
				return Messages.CommentFilterComposite_All;
			}
			
		},
		TODAY{
			public String toString() {
				return Messages.Comment_Today;
			}
			
		},
		YESTERDAY {
			public String toString() {
				return Messages.Comment_Yesterday;
			}
			
		},
		PAST_WEEK{
			public String toString() {
				return Messages.Comment_PastWeek;
			}
			
		},
		PAST_MONTH{
			public String toString() {
				return Messages.Comment_PastMonth;
			}
			
		},
		EARLIER{
			public String toString() {
				return Messages.Comment_Earlier;
			}
			
		};
	}

	protected FilterHowRecentType filterHowRecent = FilterHowRecentType.ALL;
	protected boolean filterResolved = false;
	protected boolean filterDeleted = false;
	protected boolean filterByReview = false;
	
	/**
	 * Holds either a user id from `users` or the `ANY_USER` text; `setShowAll` compares against
	 * `ANY_USER` to decide whether a user filter is active.
	 */
	protected String filterByUserId=ANY_USER;
	protected String filterForUserId=ANY_USER;

	/**
	 * Stored so `setShowAll` can detach and reattach the same listener instance.
	 */
	protected SelectionListener showListener;

	/**
	 * Passing no by-review filter means `createByReviewCheckbox` creates no checkbox, and every
	 * later step skips it.
	 */
	public CommentFilterComposite(Composite parent, List<User> users) {	
		this(parent, users, null);
	}
	
	public CommentFilterComposite(Composite parent, 
			List<User> users, ICommentByReviewFilter byReviewFilter) {	
		super(parent, SWT.NONE);
		// Copied so that the sort below does not reorder the caller's list.
		this.users = new ArrayList<User>();
		this.users.addAll(users);
		this.byReviewFilter= byReviewFilter;

		// Lowercasing gives a case-insensitive order: "alice", "Bob", "carol" stay in that order,
		// whereas a plain compareTo would put "Bob" first because uppercase letters sort before
		// lowercase.
		Comparator<User> comparator = new Comparator<User>() {
			public int compare(User u1, User u2) {
				return u1.getName().toLowerCase().compareTo(u2.getName().toLowerCase());
			}			
		};
		Collections.sort(this.users, comparator);
		
		// Must come before `initializeControls`, which only populates and wires widgets whose
		// fields are already non-null.
		createControl();
		initializeControls();
	}
	
	/**
	 * The setters only update state; call `updateCriterion` to show the new values in the widgets.
	 */
	public void setFilterResolved(boolean filterResolved) {
		this.filterResolved= filterResolved;
	}
	
	public void setFilterDeleted(boolean filterDeleted) {
		this.filterDeleted= filterDeleted;
	}
	
	public boolean getFilterResolved() {
		return this.filterResolved;
	}
	
	public boolean getFilterDeleted() {
		return this.filterDeleted;
	}

	public boolean getFilterByReview() {
		return this.filterByReview;
	}
	
	public void setFilterByReview(boolean filterByReview) {
		this.filterByReview= filterByReview;
	}

	public void setFilterByUserId(String userId) {
		this.filterByUserId = userId;
	}

	public String getFilterByUserId() {
		return this.filterByUserId;
	}

	public void setFilterForUserId(String userId) {
		this.filterForUserId = userId;
	}

	public String getFilterForUserId() {
		return this.filterForUserId;
	}

	public void setFilterPriority(FilterPriorityType priority) {
		this.filterPriority = priority;
	}
	public FilterPriorityType getFilterPriority() {
		return this.filterPriority;
	}

	public void setFilterHowRecent(FilterHowRecentType recent) {
		this.filterHowRecent = recent;
	}

	public FilterHowRecentType getFilterHowRecent() {
		return this.filterHowRecent;
	}

	/**
	 * Uses a two-column grid: each combo's field composite spans one cell, so the four combos fill
	 * two rows. Each checkbox spans both cells and takes its own row, so the call order below
	 * fixes the on-screen layout.
	 */
	protected void createControl() {
		GridData gd= new GridData(SWT.FILL, SWT.FILL, false, false);
		setLayoutData(gd);

		GridLayout grid= new GridLayout(2, false);
		grid.horizontalSpacing= 15;
		grid.verticalSpacing= 3;
		grid.marginHeight= 5;
		grid.marginWidth= 5;
		setLayout(grid);
		setBackground(COLOR_FILTER_BG);

		createPriorityCombo(this);
		createForCombo(this);
		createByCombo(this);
		createHowRecentCombo(this);
		createByReviewCheckbox(this);
		createResolvedCheckbox(this);
		createDeletedCheckbox(this);
		createShowAllCheckbox(this);
	}
	
	/**
	 * Builds the user names from the sorted list so that name positions line up with `users`.
	 */
	protected void initializeControls() {
		int numTypes = 0;
		ArrayList<String> userNames = new ArrayList<String>(users.size());
		for (User user : users) {
			userNames.add(user.getName());
		}
		
		// Items come from the enum in declaration order, so item index equals ordinal.
		if (priorityCombo != null) {
			numTypes = FilterPriorityType.values().length;
			ArrayList<String> items = new ArrayList<String>(numTypes);
			for ( FilterPriorityType type : FilterPriorityType.values()) {
				items.add(type.toString());
			}
			priorityCombo.setItems(items.toArray(new String[numTypes]));
			priorityCombo.setVisibleItemCount(items.size());
		}
		int numUsers = users.size();
		if (byCombo != null) {
			byCombo.setItems(userNames.toArray(new String[numUsers]));
			// Inserting "any" at index 0 shifts every user down one row.
			byCombo.add(ANY_USER.toString(), 0);
			byCombo.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					int index =  byCombo.getSelectionIndex();
					// Index 0 is "any", and with no selection the index is -1; both cases store
					// the combo text. For example, choosing row 2 stores
					// `users.get(1).getUserId()`.
					if (index <= 0) {
						filterByUserId = byCombo.getText();
					} else {
						filterByUserId = users.get(index-1).getUserId();
					}
					filter();					
				}				
			});
		}

		if (forCombo != null) {
			forCombo.setItems(userNames.toArray(new String[numUsers]));
			forCombo.add(ANY_USER.toString(), 0);
			forCombo.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					int index =  forCombo.getSelectionIndex();
					if (index <= 0) {
						filterForUserId = forCombo.getText();
					} else {
						filterForUserId = users.get(index-1).getUserId();
					}
					filter();
				}				
			});
		}
		if (howRecentCombo != null) {
			numTypes = FilterHowRecentType.values().length;
			List<String>items = new ArrayList<String>(numTypes);
			for ( FilterHowRecentType type : FilterHowRecentType.values()) {
				items.add(type.toString());
			}
			howRecentCombo.setItems(items.toArray(new String[numTypes]));
			howRecentCombo.setVisibleItemCount(items.size());
			howRecentCombo.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					filterHowRecent = FilterHowRecentType.values()[howRecentCombo.getSelectionIndex()];
					filter();
				}				
			});
		}
		// The priority listener is attached here, separately from filling the items above.
		if (priorityCombo != null) {
			priorityCombo.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					filterPriority = FilterPriorityType.values()[priorityCombo.getSelectionIndex()];
					filter();
				}				
			});
		}
		// The listener acts only when the box becomes checked; unchecking does nothing.
		// `setShowAll` disables the box once no filter is active, so it can only be checked while
		// some criterion is set.
		if (showAllButton != null) {
			showListener =new SelectionListener(){
				public void widgetDefaultSelected(SelectionEvent e) {
				}
	
				public void widgetSelected(SelectionEvent e) {
					Button button = (Button) e.widget;
					if (button.getSelection()) {
						showAll();
					}
					
				}
				
			};
			showAllButton.addSelectionListener(showListener);
		}
		if (resolvedButton != null) {
			resolvedButton.addSelectionListener(new SelectionListener(){
	
				public void widgetDefaultSelected(SelectionEvent e) {
				}
	
				public void widgetSelected(SelectionEvent e) {
					// Toggles the field instead of reading the button, which relies on
					// `updateCriterion` keeping the field and the checkbox in step.
					filterResolved = !filterResolved;
					filter();
				}
				
			});
		}
		if (deletedButton != null) {
			deletedButton.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					filterDeleted = !filterDeleted;
					filter();
				}

			});
		}
		if (byReviewButton != null) {
			byReviewButton.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					filterByReview = !filterByReview;
					filter();
				}

			});
		}
	}
	
	/**
	 * Wraps one filter field in a one-column composite without margins. `span` sets how many cells
	 * of the outer two-column grid the field takes.
	 */
	protected Composite createFieldComposite(Composite parent) {
		return createFieldComposite(parent, 1);
	}

	protected Composite createFieldComposite(Composite parent, int span) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout grid = new GridLayout();
		grid.marginHeight= 0;
		grid.marginWidth= 0;
		grid.verticalSpacing= 2;
		comp.setLayout(grid);
		comp.setBackground(COLOR_FILTER_BG);

		GridData data= new GridData(SWT.FILL, SWT.FILL, true, false);
		data.horizontalSpan= span;
		comp.setLayoutData(data);
		return comp;
	}
	
	protected void createShowAllCheckbox(Composite parent) {
		Composite comp = createFieldComposite(parent, 2);
		showAllButton= new Button(comp, SWT.CHECK);
		showAllButton.setText(Messages.CommentFilterComposite_ClearFilters);
		showAllButton.setBackground(COLOR_FILTER_BG);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		showAllButton.setLayoutData(gridData);

	}
	protected void createResolvedCheckbox(Composite parent) {
		Composite comp = createFieldComposite(parent, 2);
		resolvedButton= new Button(comp, SWT.CHECK);
		resolvedButton.setText(Messages.CommentFilterComposite_HideResolved);
		resolvedButton.setBackground(COLOR_FILTER_BG);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		resolvedButton.setLayoutData(gridData);
	}

	protected void createDeletedCheckbox(Composite parent) {
		Composite comp = createFieldComposite(parent, 2);
		deletedButton= new Button(comp, SWT.CHECK);
		deletedButton.setText(Messages.CommentFilterComposite_HideDeleted);
		deletedButton.setBackground(COLOR_FILTER_BG);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		deletedButton.setLayoutData(gridData);
	}

	/**
	 * Created only when a by-review filter was supplied; otherwise `byReviewButton` stays null.
	 */
	protected void createByReviewCheckbox(Composite parent) {
		if (byReviewFilter != null) {
			Composite comp = createFieldComposite(parent, 2);
			byReviewButton = new Button(comp, SWT.CHECK);
			byReviewButton.setText(byReviewFilter.getFilterDisplayName());
			byReviewButton.setBackground(COLOR_FILTER_BG);
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			byReviewButton.setLayoutData(gridData);
		}
	}

	/**
	 * The inner grid has one column, so the label sits above the read-only combo.
	 */
	protected void createPriorityCombo(Composite parent) {
		Composite comp = createFieldComposite(parent);
		Label filterItemLabel= new Label(comp, SWT.LEFT);
		filterItemLabel.setBackground(COLOR_FILTER_BG);
		filterItemLabel.setText(Messages.CommentFilterComposite_Priority);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		filterItemLabel.setLayoutData(gridData);

		priorityCombo= new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		priorityCombo.setLayoutData(gridData);
	}

	protected void createForCombo(Composite parent) {
		Composite comp = createFieldComposite(parent);
		Label filterItemLabel= new Label(comp, SWT.LEFT);
		filterItemLabel.setText(Messages.CommentFilterComposite_For);
		filterItemLabel.setBackground(COLOR_FILTER_BG);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		filterItemLabel.setLayoutData(gridData);

		forCombo= new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		forCombo.setLayoutData(gridData);
	}

	protected void createByCombo(Composite parent) {
		Composite comp = createFieldComposite(parent);
		Label filterItemLabel= new Label(comp, SWT.LEFT);
		filterItemLabel.setText(Messages.CommentFilterComposite_By);
		filterItemLabel.setBackground(COLOR_FILTER_BG);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		filterItemLabel.setLayoutData(gridData);

		byCombo= new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		byCombo.setLayoutData(gridData);
	}

	protected void createHowRecentCombo(Composite parent) {
		Composite comp = createFieldComposite(parent);
		Label filterItemLabel= new Label(comp, SWT.LEFT);
		filterItemLabel.setText(Messages.CommentFilterComposite_HowRecent);
		filterItemLabel.setBackground(COLOR_FILTER_BG);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		filterItemLabel.setLayoutData(gridData);

		howRecentCombo= new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		howRecentCombo.setLayoutData(gridData);
	}
	
	/**
	 * Copies the field values into the widgets. For the user combos, `getUserIndex` returns -1
	 * when the id matches no user (as with `ANY_USER`), and +1 turns that into row 0, "any". A
	 * user at sorted position 2 selects row 3. The show-all checkbox is not touched here.
	 */
	public void updateCriterion () {
		if (resolvedButton != null) {
			resolvedButton.setSelection(filterResolved);
		}
		if (howRecentCombo != null) {
			howRecentCombo.select((filterHowRecent).ordinal());
		}
		if (priorityCombo != null) {
			priorityCombo.select((filterPriority).ordinal());
		}
		if (byCombo != null) {
			byCombo.select(getUserIndex(filterByUserId) + 1);
		}
		if (forCombo != null) {
			forCombo.select(getUserIndex(filterForUserId) + 1);
		}
		if (deletedButton != null) {
			deletedButton.setSelection(filterDeleted);
		}
		if (byReviewButton != null) {
			byReviewButton.setSelection(filterByReview);
		}
	}
	
	/**
	 * Linear search by user id over the sorted list; returns -1 when there is no match.
	 */
	protected int getUserIndex(String userId) {
		for (int i=0; i < users.size(); i++) {
			if (users.get(i).getUserId().equals(userId)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isComplete() {
		return true;
	}

	/**
	 * Refreshes the show-all checkbox before notifying, so listeners see a consistent panel.
	 */
	protected void filter() {
		setShowAll();
		notifyListeners();
	}

	/**
	 * The listener is removed while the selection is set here, so this change is not handled as a
	 * user click that runs `showAll`. The box is checked and disabled only when every criterion is
	 * at its default; otherwise it is unchecked and enabled.
	 */
	protected void setShowAll() {
		if (showAllButton == null) return;
		showAllButton.removeSelectionListener(showListener);
		if (filterByUserId.equals(ANY_USER) && filterForUserId.equals(ANY_USER) &&
				filterPriority.equals(FilterPriorityType.ALL) && filterHowRecent.equals(FilterHowRecentType.ALL) &&
				!filterResolved && !filterDeleted && !filterByReview) {
			showAllButton.setSelection(true);
			showAllButton.setEnabled(false);
		} else {
			showAllButton.setSelection(false);
			showAllButton.setEnabled(true);
		}
		showAllButton.addSelectionListener(showListener);
	}

	/**
	 * Resets every criterion to its default, reflects the defaults in the widgets, then notifies.
	 */
	protected void showAll() {
		filterResolved = false;
		filterHowRecent = FilterHowRecentType.ALL;
		filterPriority = FilterPriorityType.ALL;
		filterForUserId = ANY_USER;
		filterByUserId = ANY_USER;
		filterDeleted = false;
		filterByReview = false;
		
		updateCriterion();
		notifyListeners();
	}
}
