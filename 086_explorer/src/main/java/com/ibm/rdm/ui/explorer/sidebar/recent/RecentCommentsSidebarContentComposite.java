/*
 * Shows a project's recent comments grouped by date and filters them by priority, resolved state,
 * author and addressee. The filter state lives in four fields. initialize seeds them,
 * createFilterCriteriaComposite copies them into a RecentCommentFilterComposite, and the panel's
 * listener copies them back once a change completes, then refreshes each date group. accept turns
 * an entry into a Comment and asks it whether the current filter hides it. populateView and
 * doGetSortByDateEditPart keep the current edit part in sortByDateCommentsEditPart, which the
 * listener needs.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent;

import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.commenting.helper.CommentHelper;
import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.model.Comment.Priority;
import com.ibm.rdm.commenting.ui.CommentFilterComposite;
import com.ibm.rdm.commenting.ui.CommentFilterComposite.FilterPriorityType;
import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.impl.RecentCommentInfo;
import com.ibm.rdm.repository.client.query.RecentActivityUtil.RecentActivityUtilHelper;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.sidebar.recent.editparts.SortByDateCommentsEditPart;
import com.ibm.rdm.ui.explorer.sidebar.recent.editparts.SortByDateEditPart;
import com.ibm.rdm.ui.figures.GroupFigureListener;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import java.util.Arrays;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class RecentCommentsSidebarContentComposite extends RecentActivitySidebarContentComposite
			implements RecentActivityEntryFilter, GroupFigureListener {

	/**
	 * Cached project users; getUsers fills this on its first call.
	 */
	private List<User> users= null;	
	/**
	 * Root edit part of the viewer; the filter listener refreshes its children and applies nothing
	 * while this is null.
	 */
	private SortByDateEditPart sortByDateCommentsEditPart;
	private boolean filterResolved;
	/**
	 * Holds either a user id or CommentFilterComposite.ANY_USER; getFilterByUserId and
	 * getFilterToUserId turn ANY_USER into null.
	 */
	private String filterByUserId;
	private String filterForUserId;
	private FilterPriorityType filterPriority;
	private RecentActivityUtilHelper recentActivityUtilHelper;

	public RecentCommentsSidebarContentComposite(Composite parent, SidebarSection section,
			RecentActivityUtilHelper recentActivityUtilHelper) {
		super(parent, section);
		this.recentActivityUtilHelper = recentActivityUtilHelper;
	}
	
	/**
	 * Defaults are set before the inherited initialize runs, so any work it starts already sees
	 * filterResolved false, any author, any addressee and all priorities.
	 */
	protected void initialize(){
		filterResolved = false;
		filterByUserId = CommentFilterComposite.ANY_USER;
		filterForUserId = CommentFilterComposite.ANY_USER;
		filterPriority = FilterPriorityType.ALL;
		
		super.initialize();
	}
	
	public void configureViewer() {
		super.configureViewer();
		viewer.setEditPartFactory(getEditPartFactory());
	}
	
	@Override
	protected void populateView() {
		super.populateView();
		
		if (project != null) {
			updateCount(-1);
			// A non-null collapsedGroups is passed to the new edit part; otherwise the shorter
			// constructor is used.
			if (collapsedGroups != null) {
				sortByDateCommentsEditPart = new SortByDateCommentsEditPart(project, recentActivityUtilHelper,this, this, this,
						getImageManager(), collapsedGroups);
			} else {
				sortByDateCommentsEditPart = new SortByDateCommentsEditPart(project, recentActivityUtilHelper,this, this, this,
						getImageManager());
			}
			// The part was stored in a field first so the filter listener can refresh its children
			// later.
			viewer.setContents(sortByDateCommentsEditPart);
		}
	}
	
	@Override
	protected void collapseAll() {
		((SortByDateEditPart)viewer.getContents()).setGroupsVisibility(false);
		layout(this);
	}

	@Override
	protected void expandAll() {
		((SortByDateEditPart)viewer.getContents()).setGroupsVisibility(true);
		layout(this);
	}
	
	protected SortByDateEditPart doGetSortByDateEditPart() {
		sortByDateCommentsEditPart = new SortByDateCommentsEditPart(project, recentActivityUtilHelper,this, this, this,
				getImageManager());
		return sortByDateCommentsEditPart;
	}

	@Override
	protected boolean isFilterAllowed() {
		return true;
	}
	
	protected Composite createFilterCriteriaComposite(Composite parent) {
		
		// Only a horizontal scrollbar is requested; showFilterComposite sets the vertical height
		// to the panel's preferred height.
		ScrolledComposite sc = new ScrolledComposite(parent, SWT.H_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		sc.setLayoutData(gd);
		final CommentFilterComposite composite= new RecentCommentFilterComposite(sc, getUsers());
		
		composite.setFilterResolved(filterResolved);
		composite.setFilterByUserId(filterByUserId);
		composite.setFilterForUserId(filterForUserId);
		composite.setFilterPriority(filterPriority);
		composite.updateCriterion();
		
		composite.addPanelListener(new PanelChangeListener(){
			public void panelChanged(PanelChangeEvent event) {
				// Only completed changes are applied; other panel events are ignored.
				if (event.isComplete()){
					if (sortByDateCommentsEditPart != null){
						// Copying the values back means accept uses them during the refresh below,
						// and a panel opened later starts from them.
						filterResolved = composite.getFilterResolved();
						filterByUserId = composite.getFilterByUserId();
						filterForUserId = composite.getFilterForUserId();
						filterPriority = composite.getFilterPriority();						
						
						// force to update each of the groups in the viewer after the filter options had been changed
						for (Object child : sortByDateCommentsEditPart.getChildren()) {
							((EditPart) child).refresh();
						}
						
						doLayout();
					}
				}							
			}			
		});
		
		// A ScrolledComposite does not size its content, so the panel gets its preferred size
		// here, and setExpandHorizontal then stretches it to the viewport width.
		Point size = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT);		
		composite.setSize(size);
		
		sc.setContent(composite);
		sc.setExpandHorizontal(true);
		sc.setAlwaysShowScrollBars(true); 
		
		return sc;
	}
	
	protected void doLayout(){
		layout(this);
	}
	
	/**
	 * Fetches the users only on the first call, so project must be non-null by then; the returned
	 * list is fixed-size and backed by the fetched array.
	 */
	protected List<User> getUsers() {
		if (users == null){
			User[] fetchedUsers = project.getUsers();
			users = Arrays.asList(fetchedUsers);
		}
		
	    return users;
	}
	
	public boolean accept(Object entry) {
		// The entry must be a RecentCommentInfo. It is turned into a Comment, the comment applies
		// the current filters to itself, and the entry is shown when isFiltered stays false.
		Comment comment = new Comment();
		CommentHelper.getInstance().populateCommentUsingEntry(comment, ((RecentCommentInfo) entry).getCommentEntry(), project, DateFormatUtil.DATE_FORMAT);		
		comment.setFiltered(getFilterPriority(), null, filterResolved, getFilterByUserId(), getFilterToUserId(), false);
		return !comment.isFiltered;
	}
	
	/**
	 * Maps the filter choice to a comment Priority, for example MEDIUM to Priority.MEDIUM; ALL,
	 * and any value not listed in the switch, gives null.
	 */
	public Priority getFilterPriority() {
		Priority priority = null;
		if (filterPriority != FilterPriorityType.ALL) {
			switch (filterPriority) {
			case LOW:
				priority = Priority.LOW;
				break;
			case MEDIUM:
				priority = Priority.MEDIUM;
				break;
			case HIGH:
				priority = Priority.HIGH;
				break;
			}
		}
		return priority;
	}
	
	public String getFilterByUserId() {
		String fromUserId = null;
		// Turns ANY_USER into null; any other value is returned as the author id.
		if (!filterByUserId.equals(CommentFilterComposite.ANY_USER))
			fromUserId = filterByUserId;
		return fromUserId;
	}
	
	public String getFilterToUserId() {
		String toUserId = null;
		// Same mapping for the addressee, read from filterForUserId.
		if (!filterForUserId.equals(CommentFilterComposite.ANY_USER))
			toUserId = filterForUserId;
		return toUserId;
	}
	
	protected String getSectionNameLoading() {		
		return ExplorerMessages.RecentCommentsSidebarContentComposite_1;
	}

	@Override
	protected String getSectionNameWithCount() {		
		return ExplorerMessages.RecentCommentsSidebarContentComposite_2;
	}
	
	/**
	 * Builds the scrolled filter panel, marks the filter toolbar item as selected, and sizes the
	 * hosting composite so the panel appears at its preferred height.
	 */
	protected void showFilterComposite() {
		
		filterCriteriaComposite = createFilterCriteriaComposite(filterComposite);
		
		filterToolItem.setSelection(true);

		// setMinSize makes the ScrolledComposite scroll horizontally once its viewport is narrower
		// than the panel's preferred width.
		Point size = filterCriteriaComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);					
		((ScrolledComposite)filterCriteriaComposite).setMinSize(size);
		
		// Assumes filterComposite has GridData; the height hint makes the grid give it exactly the
		// panel's preferred height.
		GridData gd = (GridData)filterComposite.getLayoutData();
		gd.heightHint = size.y;
					
		layout(filterComposite);
		
		isFilteringActive = true;
	}
}
