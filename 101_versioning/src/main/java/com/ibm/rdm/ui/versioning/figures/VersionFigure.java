package com.ibm.rdm.ui.versioning.figures;

import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.RevisionsQuery;
import com.ibm.rdm.ui.versioning.Messages;
import com.ibm.rdm.ui.versioning.VersionColors;
import com.ibm.rdm.ui.versioning.VersionImageHelper;
import com.ibm.rdm.ui.versioning.util.EditorsUtil;

import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;

/**
 * Version info figure
 */
public class VersionFigure extends Figure {
	
    private URL url;
    private EditPart editPart;

    private VersionEntryGroupFigure today;
	private VersionEntryGroupFigure yesterday;
    private VersionEntryGroupFigure pastWeek;
    private VersionEntryGroupFigure pastMonth;
    private VersionEntryGroupFigure earlier;
    
    private List<VersionEntryGroupFigure> allGroups;
    private VersionEntryGroupFigure activeFigure;
    private VersionImageHelper imageHelper;
    private boolean processLast;

    private static final int SECTION_SPACING = 2;
	static final long MILLISECONDS_IN_DAY = 1000*60*60*24;
    
	public EditPart getEditPart() {
		return editPart;
	}
	/**
	 * Create a new VersionFigure
	 * @param editPart Parent edit part
	 * @param url url of figure
	 * @param imageFolder Folder of required images
	 * @param processLast whether the last revision is also added to a group
	 */
    public VersionFigure(EditPart editPart, URL url, String imageFolder, boolean processLast) {
    	this.url = url;
    	this.editPart = editPart;
    	this.processLast = processLast;
    	this.imageHelper = new VersionImageHelper(imageFolder, editPart.getViewer().getResourceManager());

        FlowLayout layout = new FlowLayout(true);
        layout.setMinorSpacing(SECTION_SPACING);
        setLayoutManager(layout);
        
        // The order matters: groups must exist before revisions are sorted into them, and must
        // hold their entries before they are added as children.
        initRevisionGroups();
        addRevisionsToGroups();
        addGroupsToFigure();
        addListeners();
    }
    /**
     * Create a new VersionFigure
     * @param editPart Parent edit part
     * @param url url of figure
     * @param imageFolder Folder of required images
     */
    public VersionFigure(EditPart editPart, URL url, String imageFolder) {
    	this(editPart, url, imageFolder, false);
    }

	/**
	 * Init VersionEntryFigure groups
	 */
	protected void initRevisionGroups() {
        // create revision sections
		today = new VersionEntryGroupFigure(url, Messages.VersionFigure_Today, editPart, imageHelper);
		yesterday = new VersionEntryGroupFigure(url, Messages.VersionFigure_Yesterday, editPart, imageHelper);
        pastWeek = new VersionEntryGroupFigure(url, Messages.VersionFigure_Past_Week, editPart, imageHelper);
        pastMonth = new VersionEntryGroupFigure(url, Messages.VersionFigure_Past_Month, editPart, imageHelper);
        earlier = new VersionEntryGroupFigure(url, Messages.VersionFigure_Earlier, editPart, imageHelper);
        
        // add them to easy iterate list
        earlier.setLastFigure(true);
        allGroups = new LinkedList<VersionEntryGroupFigure>();
		allGroups.add(today);
		allGroups.add(yesterday);
		allGroups.add(pastWeek);
		allGroups.add(pastMonth);
		allGroups.add(earlier);
	}
	
	/**
	 * Add {@link VersionEntryGroupFigure}s
	 */
	protected void addGroupsToFigure() {
		for(VersionEntryGroupFigure group: allGroups)
			add(group);
	}
	/**
	 * Set the figure which contains the currently selected version
	 */
	protected void setInitialActiveFigure() {
		Iterator<VersionEntryGroupFigure> iter = allGroups.iterator();
		// Stops at the first group, in today to earlier order, that has children and holds the
		// current version.
		while (activeFigure == null && iter.hasNext()) {
			VersionEntryGroupFigure figure = iter.next();
			if (figure.hasChildren() && figure.containsCurrentVersion()) {
				setActiveFigure(figure);
			}
		}
	}
	/**
	 * Retrieve all revisions for the provided url and add them to appropriate group figures
	 */
	protected void addRevisionsToGroups() {
        // If the url itself has no revisions, the query is retried once on its base url; with
        // nothing from either, every group stays empty and allEntriesAdded is never called.
        List<Entry> allVersionEntries = RevisionsQuery.getRevisions(url, null); 
        if (allVersionEntries == null || allVersionEntries.size() == 0){
        	URL trunctedUrl = EditorsUtil.getBaseFromUrl(url);
            allVersionEntries = RevisionsQuery.getRevisions(trunctedUrl, null);
        }
        if (allVersionEntries == null || allVersionEntries.size() == 0) {
            return;
        }
        // get the current date and time
		Date nowDateTime = new Date();
		// iterate the revisions, skipping the first and (unless processLast) the last
		for (int i = 1; i < (allVersionEntries.size() - 1); i++){
			processEntry(nowDateTime, allVersionEntries.get(i));
		}
		if (processLast){
			processEntry(nowDateTime, allVersionEntries.get(allVersionEntries.size() - 1));
		}
		// notify the groups that all entries have been added
		for (VersionEntryGroupFigure group : allGroups){
			group.allEntriesAdded();
		}
	}
	
	
	/**
	 * Add the entry to the group matching its modification date
	 * @param nowDateTime Current time
	 * @param currentEntry Current entry to process
	 */
	protected void processEntry(Date nowDateTime, Entry currentEntry) {
		VersionEntryGroupFigure group = getGroupForEntry(nowDateTime, currentEntry);
		group.addEntry(currentEntry);
	}
	/**
	 * Determine the appropriate VersionEntryGroupFigure for the provided Entry models
	 * @param nowDateTime
	 * @param currentEntry
	 * @return either today, yesterday, past week, past month or earlier given the current dateTime
	 */
	protected VersionEntryGroupFigure getGroupForEntry(Date nowDateTime, Entry currentEntry) {
		Calendar now = Calendar.getInstance();
		now.setTime(nowDateTime);
		Calendar cFromDate = Calendar.getInstance();
		cFromDate.setTime(currentEntry.getLastModifiedDate());
		
		Calendar firstTimeMinusDay = (Calendar)now.clone();
		firstTimeMinusDay.add(Calendar.DAY_OF_MONTH, -1);
		
		// Today needs both under 24 hours elapsed and the same day of month, so an entry from
		// 23:00 seen at 01:00 is not today even though only two hours have passed.
		if(now.getTimeInMillis() - cFromDate.getTimeInMillis()< MILLISECONDS_IN_DAY && (now.get(Calendar.DAY_OF_MONTH) == cFromDate.get(Calendar.DAY_OF_MONTH))) {
			return today;
		} else if (now.getTimeInMillis() - cFromDate.getTimeInMillis()<2*MILLISECONDS_IN_DAY && (firstTimeMinusDay.get(Calendar.DAY_OF_MONTH) == cFromDate.get(Calendar.DAY_OF_MONTH))) {
			return yesterday;
		} else if (now.getTimeInMillis() - cFromDate.getTimeInMillis()<7*MILLISECONDS_IN_DAY) {
			return pastWeek;
		} else if (now.getTimeInMillis() - cFromDate.getTimeInMillis()<30*MILLISECONDS_IN_DAY) {
			return pastMonth;
		} else {
			return earlier;
		}
	}
	/**
	 * Paint the two-part background and its strokes
	 */
	protected void paintFigure(Graphics g) {
		Rectangle top = getBounds().getCopy();
		// Integer halving: with an odd height the bottom section gets no extra pixel, so the
		// bottom row of the figure is left unfilled by the fills.
		int height = top.height/2;
		top.setSize(top.width, height);

		// Draw the top fill section
		g.setBackgroundColor(VersionColors.VERSIONPANENONHOVER);
		g.fillRectangle(top);

		top.translate(0, height);
		// Draw the bottom fill section
		g.setBackgroundColor(VersionColors.TIMESECTIONNONHOVER);
		g.fillRectangle(top);
		
		// draw stroke
		top = getBounds().getCopy();
		top.setSize(top.width, 1);
		// The light one-pixel stroke sits on the border between the two halves.
		top.translate(0, height);
		g.setBackgroundColor(VersionColors.LIGHTSTROKE);
		g.fillRectangle(top);

		// setLocation uses x 0 and the plain height, not the bounds origin, so this bottom stroke
		// lands relative to 0,0 rather than to the figure position.
		top.setLocation(0, getBounds().getCopy().height-1);
		g.setBackgroundColor(VersionColors.MEDIUMBLUESTROKE);
		g.fillRectangle(top);	
	}
	/**
	 * Get the number of groups
	 * @return number of groups
	 */
	protected int calcNumGroups() {
		return allGroups.size();
	}
	/**
	 * Set the provided figure to active state
	 * @param versionEntryGroupFigure figure to activate
	 */
	public void setActiveFigure(VersionEntryGroupFigure versionEntryGroupFigure) {
		if (activeFigure != null) {
			activeFigure.setActive(false);
		}
		
		// The width is applied before activation so the group lays out its entries at the right
		// size when it becomes active.
		versionEntryGroupFigure.setEntriesWidth(calcWidthForVersionEntries());
		versionEntryGroupFigure.setActive(true);
		activeFigure = versionEntryGroupFigure;
	}
	/**
	 * Get the width for the figure
	 * @return width of figure
	 */
	protected int getWidth() {
		// Uses the width of the viewer control, not the bounds of this figure.
		return editPart.getViewer().getControl().getSize().x;
	}
	
	/**
	 * Determine the width left for VersionEntryFigures in the active group figure
	 * @return size for version entry
	 */
	protected int calcWidthForVersionEntries() {
		// total width
		int prefWidth = getWidth();
		for (VersionEntryGroupFigure group : allGroups){
			// subtract section label widths
			prefWidth -= group.getLabelSize().width;
		}
		// subtract section spacing
		prefWidth -= (SECTION_SPACING*(calcNumGroups()+1));
		
		return prefWidth;
	}
	
	protected void addListeners() {
		// The first ancestor event picks the group holding the current version; later events only
		// resize. If no group holds it, each event tries again.
		this.addAncestorListener(new AncestorListener() {
			public void ancestorAdded(IFigure ancestor) {
				if (activeFigure == null) {
					setInitialActiveFigure();
				} else {
					refreshLayout();
				}
			}
			public void ancestorMoved(IFigure ancestor) {
				if (activeFigure == null) {
					setInitialActiveFigure();
				} else {
					refreshLayout();
				}
			}
			public void ancestorRemoved(IFigure ancestor) {
				if (activeFigure == null) {
					setInitialActiveFigure();
				} else {
					refreshLayout();
				}
			}	
		});
	}
	/**
	 * Update the width for the groups on resize
	 */
	protected void refreshLayout(){
		// Only reached when activeFigure is set, because the listener checks for null first.
		activeFigure.setEntriesWidth(calcWidthForVersionEntries());
		for(VersionEntryGroupFigure group : allGroups) {
			group.refreshFigure();
		}
	}
}
