/*
 * Sorts history entries into five date groups (today, yesterday, past week, past month, earlier)
 * and lays them out left to right. Entries come from historyInput, either at once if they are
 * already loaded or from a background Job that hands them back to the UI thread. Every entry in a
 * batch is placed by comparing its last-modified date with one shared "now". At most one group is
 * active at a time, and it gets whatever width is left after all group labels and spacing.
 * Ancestor listeners and reload calls pick the active group again or recompute that width.
 */
package com.ibm.rdm.ui.history.figures;

import com.ibm.rdm.repository.client.Messages;
import com.ibm.rdm.ui.history.HistoryInput;
import com.ibm.rdm.ui.history.VersionColors;
import com.ibm.rdm.ui.history.VersionImageHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.swt.widgets.Display;

public class VersionFigure extends Figure {

	private HistoryInput historyInput;
	private EditPart editPart; 
	private VersionEntryGroupFigure today;
	private VersionEntryGroupFigure yesterday;
	private VersionEntryGroupFigure pastWeek;
	private VersionEntryGroupFigure pastMonth;
	private VersionEntryGroupFigure earlier;
	private List<VersionEntryGroupFigure> allGroups;
	private VersionEntryGroupFigure activeFigure;
	private VersionImageHelper imageHelper;
	private Label loadingFigure;
	
	private final static int SECTION_SPACING = 2;
	
	/**
	 * A fixed 86,400,000 ms day; because the constant is long, MILLISECONDS_IN_DAY * 30
	 * (2,592,000,000) is computed in long arithmetic and does not overflow int.
	 */
	final static long MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;
	
	public EditPart getEditPart() {
		return this.editPart; 
	}

	public VersionFigure(EditPart editPart, HistoryInput historyInput, String imageContextID) {
		this.historyInput = historyInput;
		this.editPart = editPart;
		
		// One image helper is created here and shared by every group built in initRevisionGroups.
		imageHelper = new VersionImageHelper(imageContextID, editPart.getViewer().getResourceManager());
				
		// Horizontal flow; the SECTION_SPACING gap between groups is the same gap that
		// calcWidthForVersionEntries subtracts.
		FlowLayout fl = new FlowLayout(true);
		fl.setMinorSpacing(SECTION_SPACING);
		setLayoutManager(fl);
		
		// The groups must exist before addContents or loadContents tries to fill them.
		initRevisionGroups();
		// When revisions are ready, groups are filled now and the ancestor listener picks the
		// active group once the figure joins a tree; otherwise the listener is registered first
		// and filling happens later in the Job.
		if (historyInput.areRevisionsLoaded()) {
			addContents(historyInput.getRevisionObjects());
			
			addListeners();
		}
		else {
			addListeners();
			loadContents();
		}
	}
	
	/**
	 * Shows the loading label, clears the input's revisions, then runs a Job that fetches them off
	 * the UI thread.
	 */
	private void loadContents() {
		addLoadingFigure();
		
		historyInput.clearRevisions();
		
		// Create Job to load versions asynchronously
		new Job("VersionFigure.loadVersions") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				final List revisionObjects = historyInput.getRevisionObjects();
				
				// Back to UI Thread to add figures and refresh layout
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						
						// Remove "Loading Versions" label
						remove(loadingFigure);
						addContents(revisionObjects);
						// The ancestor listener may already have run while no group had entries,
						// so selection is tried again here; refreshLayout is guarded because it
						// dereferences activeFigure.
						if (activeFigure == null)
							setInitialActiveFigure();
						if (activeFigure != null)
							refreshLayout();
					}
				});
				
				return Status.OK_STATUS;
			}
		}.schedule(50);
	}
	
	/**
	 * Groups receive their entries and allEntriesAdded before they are added as children.
	 */
	private void addContents(List revisionObjects) {
		addRevisionsToGroups(revisionObjects);
		
		addGroupsToFigure();
	}
	
	private void addLoadingFigure() {
		loadingFigure = new Label(historyInput.getLoadingText());
		add(loadingFigure);
	}
	
	/**
	 * Each call replaces all five groups with new ones; the list order is both the display order
	 * and the search order for setInitialActiveFigure.
	 */
	protected void initRevisionGroups() {

		today = new VersionEntryGroupFigure(historyInput, Messages.today, editPart, imageHelper);
		yesterday = new VersionEntryGroupFigure(historyInput, Messages.yesterday, editPart, imageHelper);
		pastWeek = new VersionEntryGroupFigure(historyInput, Messages.pastWeek, editPart, imageHelper);
		pastMonth = new VersionEntryGroupFigure(historyInput, Messages.pastMonth, editPart, imageHelper);
		earlier = new VersionEntryGroupFigure(historyInput, Messages.earlier, editPart, imageHelper);
		earlier.setLastFigure(true);
		
		allGroups = new LinkedList<VersionEntryGroupFigure>();
		allGroups.add(today);
		allGroups.add(yesterday);
		allGroups.add(pastWeek);
		allGroups.add(pastMonth);
		allGroups.add(earlier);
	}
	
		
	protected void addGroupsToFigure() {
		Iterator<VersionEntryGroupFigure> groups = allGroups.iterator();
		while (groups.hasNext()) {
			VersionEntryGroupFigure groupFigure = groups.next();
			add(groupFigure);
		}
	}

	/**
	 * Stops at the first group, in list order, that has children and holds the current version; if
	 * none qualifies, activeFigure stays null.
	 */
	protected void setInitialActiveFigure() {
		// Select first group with versions present
		Iterator<VersionEntryGroupFigure> iterator = allGroups.iterator();
		while ( (activeFigure == null) && (iterator.hasNext()) ) {
			VersionEntryGroupFigure groupFigure = iterator.next();
			if (groupFigure.hasChildren() && groupFigure.containsCurrentVersion())
				setActiveFigure(groupFigure);
		}
	}

	/**
	 * Null or empty input returns before allEntriesAdded is called on any group.
	 */
	protected void addRevisionsToGroups(List<Object> versionEntries) {
		if ( (versionEntries == null) || (versionEntries.size() == 0) )
			return;
		
		// A single timestamp keeps all entries in the batch measured against the same instant.
		Date now = new Date();
		for (int i = 0; i < versionEntries.size(); i++) {
			processEntry(now, versionEntries.get(i));
		}
		
		Iterator<VersionEntryGroupFigure> groups = allGroups.iterator();
		while (groups.hasNext()) {
			groups.next().allEntriesAdded();
		}
	}
	
	/**
	 * Route a single revision Object into the correct Group. Subclasses can override this method
	 * to further divide the versions into multiple groups. 
	 * @param nowDateTime
	 * @param entry
	 */
	protected void processEntry(Date nowDateTime, Object entry) {
		VersionEntryGroupFigure group = getGroupForEntry(nowDateTime, entry);
		group.addEntry(entry);			
	}
	
	/**
	 * Determines which Group the Version Entry belongs to
	 * @param nowDateTime
	 * @param entry
	 * @return
	 */
	protected VersionEntryGroupFigure getGroupForEntry(Date nowDateTime, Object entry) {
		// Example: now is the 15th at 10:00 and the entry is from the 14th at 20:00. The 14 h gap
		// is under one day, but 14 ≠ 15, so it is not today. The gap is under two days and
		// yesterday's day-of-month is 14, so it goes to yesterday. A 3-day gap goes to pastWeek, a
		// 10-day gap to pastMonth, and 30 days or more to earlier.
		Calendar nowTime = Calendar.getInstance();
		nowTime.setTime(nowDateTime);
		Calendar entryTime = Calendar.getInstance();
		entryTime.setTime(historyInput.getLastModifiedDate(entry));

		// Cloning leaves nowTime unchanged, and Calendar.add rolls the month back when needed (the
		// 1st becomes the last day of the previous month).
		Calendar firstTimeMinusDay = (Calendar)nowTime.clone();
		firstTimeMinusDay.add(Calendar.DAY_OF_MONTH, -1);

		// Separate into groups based on the difference between the two dates
		if (((nowTime.getTimeInMillis() - entryTime.getTimeInMillis()) < MILLISECONDS_IN_DAY)
			&& nowTime.get(Calendar.DAY_OF_MONTH) == entryTime.get(Calendar.DAY_OF_MONTH)) {
			return today;
		}
		else if (((nowTime.getTimeInMillis() - entryTime.getTimeInMillis()) < MILLISECONDS_IN_DAY * 2) 
			&& firstTimeMinusDay.get(Calendar.DAY_OF_MONTH) == entryTime.get(Calendar.DAY_OF_MONTH)) {
			return yesterday;
		}
		else if ((nowTime.getTimeInMillis() - entryTime.getTimeInMillis()) < MILLISECONDS_IN_DAY * 7) {
			return pastWeek;
		}
		else if ((nowTime.getTimeInMillis() - entryTime.getTimeInMillis()) < MILLISECONDS_IN_DAY * 30) {
			return pastMonth;
		}
		else {
			return earlier;
		}
	}
		
	@Override
	protected void paintFigure(Graphics g) {	
		// Example: height 40 fills 20 rows with the pane color and the next 20 with the
		// time-section color. A 1-pixel line is then drawn at y + 20, and another near the bottom.
		Rectangle selectorBounds = getBounds().getCopy();
		int position = selectorBounds.height / 2;		
		selectorBounds.setSize(selectorBounds.width, position);

		g.setBackgroundColor(VersionColors.VERSIONPANENONHOVER);
		g.fillRectangle(selectorBounds);
		
		// Draw a rectangle for background of time section label
		selectorBounds.translate(0, position);		
		g.setBackgroundColor(VersionColors.TIMESECTIONNONHOVER);
		g.fillRectangle(selectorBounds);
		
		// Draw line at top of rectangle
		selectorBounds = getBounds().getCopy();
		selectorBounds.setSize(selectorBounds.width, 1);
		selectorBounds.translate(0, position);
		
		g.setBackgroundColor(VersionColors.LIGHTSTROKE);	
		g.fillRectangle(selectorBounds);
		
		// Draw line at bottom of rectangle
		Rectangle bounds = getBounds().getCopy();
		selectorBounds.setLocation(0, bounds.height - 1);
		g.fillRectangle(selectorBounds);
	}
	
	protected int calcNumGroups() {
		return allGroups.size();
	}

	/**
	 * vegf must be non-null; the previous active group is switched off first.
	 */
	public void setActiveFigure(VersionEntryGroupFigure vegf) {
		if (activeFigure != null)
			activeFigure.setActive(false);

		// make sure the entries width is correct before setActive is called.
		vegf.setEntriesWidth(calcWidthForVersionEntries());
		vegf.setActive(true);

		activeFigure = vegf;
	}

	/**
	 * Uses the viewer control's pixel width, not this figure's bounds.
	 */
	protected int getWidth() {
		return editPart.getViewer().getControl().getSize().x;
	}
	
	/**
	 * Example: a 600 px control with five 80 px labels gives 600 − 400 − 2 × (5 + 1) = 188. No
	 * lower bound is applied.
	 */
	protected int calcWidthForVersionEntries() {
		int groupLabelsWidth = 0;
		int width = getWidth();
	
		Iterator<VersionEntryGroupFigure> groups = allGroups.iterator();
		while (groups.hasNext()) {
			VersionEntryGroupFigure vegf = groups.next();
			groupLabelsWidth = groupLabelsWidth + vegf.getLabelSize().width;
		}
		
		width = width - groupLabelsWidth;
		
		// Need to subtract spacing between each group
		width = width - (SECTION_SPACING * (calcNumGroups() + 1));
		
		return width;
	}
	
	protected void addListeners() {
		// All three ancestor events take the same path: choose an initial group if none is active,
		// otherwise recompute widths.
		addAncestorListener(new AncestorListener() {

			public void ancestorAdded(IFigure ancestor) {
				if (activeFigure == null)
					setInitialActiveFigure();
				else
					refreshLayout();
			}

			public void ancestorMoved(IFigure ancestor) {
				if (activeFigure == null)
					setInitialActiveFigure();
				else
					refreshLayout();
			}

			public void ancestorRemoved(IFigure ancestor) {
				if (activeFigure == null)
					setInitialActiveFigure();
				else
					refreshLayout();
			}
		});
	}
	
	/**
	 * activeFigure must be non-null here.
	 */
	protected void refreshLayout() {
		activeFigure.setEntriesWidth(calcWidthForVersionEntries());
		
		Iterator<VersionEntryGroupFigure> iterator = allGroups.iterator();
		while (iterator.hasNext()) {
			VersionEntryGroupFigure groupFigure = iterator.next();
			groupFigure.refreshFigure();
		}		
	}

	/**
	 * If no group qualifies after clearing the selection, the whole figure is rebuilt and reloaded
	 * asynchronously.
	 */
	public void resetSelection() {
		// Remove old selection
		if (activeFigure != null) {
			activeFigure.setActive(false);
			activeFigure = null;
		}
		
		setInitialActiveFigure();
		
		// No active figure means that there are no entries.  Try reloading them. 
		if (activeFigure == null) {
			removeAll();
			initRevisionGroups();
			loadContents();
		}
	}
	
	
	/**
	 * Remove the entire contents of the Figure and load them again. This will pick
	 * up any newly added versions. 
	 */
	public void reloadContents() {
		removeAll();
		// Clearing this lets the Job's callback choose the initial group for the new contents.
		activeFigure = null;
		initRevisionGroups();
		loadContents();
	}

}
