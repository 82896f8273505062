package com.ibm.rdm.ui.utils;

import com.ibm.rdm.ui.RDMUIMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Popup menu for a toolbar item. It shows radio items for the sorters, then a separator, then
 * radio items for the groupers. Listeners are told whenever the active sorter or grouper changes.
 */
public class GroupAndSortMenu<S extends GroupAndSortMenu.Sorter, 
							  G extends GroupAndSortMenu.Grouper> {
	public interface GroupOrSortChangeListener {
		void groupOrSortChanged(Sorter sorter, Grouper grouper);
	}
	
	/**
	 * This is a grouping strategy.
	 * 
	 * NOTE: It is expected that grouping will be a subset
	 * of the sorting, so grouping objects get passed with an
	 * active sorting object.
	 */

	public static interface Grouper<ResultsType, GroupType, ElementType> {		
		
		/**
		 * Returns the display name of this grouper.
		 */
		public abstract String getDisplayName();
		
		/**
		 * Returns the icon for this grouper.
		 */
		public abstract ImageDescriptor getIcon();
		
		/**
		 * Determines whether or not a sorting is effectively the
		 * same as this grouping.  That is, this grouping will
		 * create an obvious ordering with the same properties as
		 * the passed in sorter.
		 * 
		 * This is used to disable one single sorting
		 * in the "sort by" and the "group by".
		 */
		public abstract boolean matches(GroupAndSortMenu.Sorter s);
		
		/**
		 * Groups the given results.  It must
		 * return a list of groups ready to display.  It is
		 * expected to use sort with the passed in sorter.
		 * 
		 */
		public abstract List<GroupType> group(ResultsType r, GroupAndSortMenu.Sorter<ElementType> s);
	}
	
	/**
	 * This is sorting strategy.
	 */
	public abstract static class Sorter<ElementType> implements Comparator<ElementType> {
	
		/**
		 * Returns the display name of this sorter.
		 *
		 */
		public abstract String getDisplayName();
		
		/**
		 * Returns the icon for this sorter.
		 */
		public abstract ImageDescriptor getIcon();
		
		public abstract int compare(ElementType e1, ElementType e2);
		
		/**
		 * Sorts the list in-place according to this sorter.
		 * 
		 * Uses the compare method to order the elements.
		 * 
		 */
		public void sort(List<ElementType> results) {
			Collections.sort(results, this);
		}
	}
	
	/**
	 * A "no grouping" option. It matches no sorter, so every sorter stays available, and group
	 * returns null.
	 */
	public static Grouper getNoGroupInstance() {
		return new Grouper() {
			
			public String getDisplayName() {
				return RDMUIMessages.GroupAndSortMenu_NoGroupingTitle;
			}

			public ImageDescriptor getIcon() {
				return null;
			}

			public List group(Object results, Sorter s) {
				return null;
			}

			public boolean matches(Sorter s) {
				return false;
			}
			
		};
	}
	private S[] sorters;
	private G[] groupers;
	private S activeSorter;
	private G activeGrouper;
	private List<GroupOrSortChangeListener> changeListeners = new ArrayList<GroupOrSortChangeListener>();
	private MenuManager menuManager;
	private boolean menuManagerNeedsUpdate = true;
	private boolean useIcons;
	
	/**
	 * Icons are shown by default.
	 */
	public GroupAndSortMenu(S[] sorters, S initialSorter, G[] groupers, G initialGrouper) {
		this(sorters, initialSorter, groupers, initialGrouper, true);
	}
	
	public GroupAndSortMenu(S[] sorters, S initialSorter, G[] groupers, G initialGrouper, boolean useIcons) {
		this.sorters = sorters;
		activeSorter = initialSorter;
		this.groupers = groupers;
		activeGrouper = initialGrouper;		
		this.useIcons = useIcons;
	}
	
	/**
	 * Installs this instance to a ToolItem.
	 * 
	 * This will tie in listeners to make the menu popup
	 * on click.
	 * 
	 * @param toolItem
	 * @param toolBar
	 */
	public void install(final ToolItem toolItem, final ToolBar toolBar) {
		// The menu is rebuilt lazily on each click when it is marked stale, then opened just below
		// the item's left edge in display coordinates.
		toolItem.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				updateMenuManager();
				// pop the menu up below the left side of the button
				Rectangle rect = toolItem.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = toolBar.toDisplay(pt);
				Menu menu = menuManager
						.createContextMenu(toolBar.getShell());
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
			
		});
	}
	
	/**
	 * Rebuilds the menu only after notifyListeners marks it stale, so the hidden sorters and
	 * checked states follow the current selection. Assumes activeGrouper is not null.
	 */
	private void updateMenuManager() {
		if (menuManagerNeedsUpdate) {
			menuManager = new MenuManager();
			for (final S sorter : sorters) {
				// only add the sorts that don't match the active groups
				if (!activeGrouper.matches(sorter)) {
					// With icons on, a leading space separates the label from the image.
					final String displayName = useIcons ? ' ' + sorter.getDisplayName() : sorter.getDisplayName();
					IAction action = new Action(displayName, IAction.AS_RADIO_BUTTON) {
						@Override
						public void run() {
							// Radio actions also run when they become unchecked; only the newly
							// checked action updates the state.
							if (isChecked()) {
								activeSorter = sorter;
								notifyListeners();
							}
						}
					};
					action.setImageDescriptor(sorter.getIcon());
					if (activeSorter == sorter) {
						action.setChecked(true);
					}
					menuManager.add(action);
				}
			}
			menuManager.add(new Separator());
			for (final G grouper : groupers) {
				final String displayName = useIcons ? ' ' + grouper.getDisplayName() : grouper.getDisplayName(); 
				IAction action = new Action(displayName, IAction.AS_RADIO_BUTTON) {
					@Override
					public void run() {
						if (isChecked()) {
							activeGrouper = grouper;
							// if this new grouping matches the active sorter
							// change the sorter to something else.
							if (activeSorter != null && activeGrouper.matches(activeSorter)) {
								// Moves to the first sorter other than the active one. That sorter
								// is not checked against the new grouper.
								for (S s : sorters) {
									// there should always be at least one
									// sorter that does not match the group
									if (s != activeSorter) {
										activeSorter = s;
										break;
									}
								}
							}
							notifyListeners();
						}
					}
				};
				action.setImageDescriptor(grouper.getIcon());
				if (activeGrouper == grouper) {
					action.setChecked(true);
				}
				menuManager.add(action);
			}			
			menuManagerNeedsUpdate = false;
		}
	}

	public S getSorter() {
		return activeSorter;
	}
	
	public G getGrouper() {
		return activeGrouper;
	}
	
	public void addChangeListener(GroupOrSortChangeListener listener) {
		changeListeners.add(listener);
	}
	
	public void removeChangeListener(GroupOrSortChangeListener listener) {
		changeListeners.remove(listener);
	}
	
	/**
	 * Marks the menu stale before notifying, so the next popup reflects the new selection.
	 */
	public void notifyListeners() {
		menuManagerNeedsUpdate = true;
		for (GroupOrSortChangeListener listener : changeListeners) {
			listener.groupOrSortChanged(activeSorter, activeGrouper);
		}
	}

}
