package com.ibm.rdm.ui.explorer.sidebar.recent.editparts;

import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.repository.client.Folder;
import com.ibm.rdm.repository.client.Messages;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.RecentArtifactInfo;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.dashboard.common.FeedReadListener;
import com.ibm.rdm.ui.explorer.sidebar.recent.ReadFeedJob;
import com.ibm.rdm.ui.explorer.sidebar.recent.RecentActivityEntryFilter;
import com.ibm.rdm.ui.explorer.sidebar.recent.figures.RecentActivityEntryFigure;
import com.ibm.rdm.ui.figures.GroupFigure;
import com.ibm.rdm.ui.figures.GroupFigureListener;
import com.ibm.rdm.ui.figures.SidebarGroupFigure;
import com.ibm.rdm.ui.gef.editpolicies.KeyPressedHelper;
import com.ibm.rdm.ui.search.editparts.EntryKeyHelper;
import com.ibm.rdm.ui.search.editparts.GroupPart;
import com.ibm.rdm.ui.search.figures.IHighlightableEntryFigure;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * This class creates a collection of "how recent" activity such as "today", "yesterday", etc. This
 * contains a filter through which, the entries are filtered.
 */
public class RecentActivityGroupEditPart<RecentObjectType> extends AbstractGraphicalEditPart implements GroupFigureListener, RecentActivityUtil.LastModifiedDateFetcher {
	protected RecentActivityUtil.RecentActivityTimeFrame howRecent;
	protected ReadFeedJob query;
	/**
	 * Null until the first read or model request, then either a one-item list holding a
	 * LoadingEntry or the filtered feed results.
	 */
	protected List<Object> entries;
	
	protected ResourceManager resourceManager;

	private RecentActivityEntryFilter entryFilter;

	private GroupFigureListener groupFigureListener;
	/**
	 * Placeholder entry shown while querying for entries. 
	 */
	static class LoadingEntry extends Entry {}

	protected boolean initiallyCollapsed = false;

	/**
	 * Construct a GroupEntryPart that's collapsed or not. 
	 *
	 * @param howRecent TIME_FRAME
	 * @param query monitor/model
	 * @param entryFilter should entries be included 
	 * @param groupFigureListener monitor changes to the figures
	 * @param resourceManager the ResourceManager
	 * @param collapsed whether the group starts collapsed
	 */
	public RecentActivityGroupEditPart(RecentActivityUtil.RecentActivityTimeFrame howRecent, 
			ReadFeedJob query, 
			RecentActivityEntryFilter entryFilter,
			GroupFigureListener groupFigureListener,
			ResourceManager resourceManager, boolean collapsed) {
		this(howRecent, query, entryFilter, groupFigureListener, resourceManager);
		initiallyCollapsed = collapsed;
	}
	
	/**
	 * Construct a RecentActivityGroupEditPart
	 * @param howRecent TIME_FRAME
	 * @param query monitor/model
	 * @param entryFilter should entries be included 
	 * @param groupFigureListener monitor changes to the figures
	 * @param resourceManager the ResourceManager
	 */
	public RecentActivityGroupEditPart(RecentActivityUtil.RecentActivityTimeFrame howRecent, 
			ReadFeedJob query, 
			RecentActivityEntryFilter entryFilter,
			GroupFigureListener groupFigureListener,
			ResourceManager resourceManager) {
		super();

		this.howRecent = howRecent;
		this.query = query;
		this.entryFilter = entryFilter;
		this.groupFigureListener = groupFigureListener;
		this.resourceManager = resourceManager;
		// Kept in a local so the anonymous listener can pass this part as the date fetcher.
		final com.ibm.rdm.repository.client.query.RecentActivityUtil.LastModifiedDateFetcher lastModifiedDateFetcher = this;
		
		final Repository repository = query.getProject().getRepository();
		
		this.query.addQueryListener(new FeedReadListener<Object>() {
			public void readFinished(List<Object>  results) {
				// Results arrive off the UI thread; the entries field is replaced there and the
				// figure work is posted to the display thread.
				entries = RecentActivityUtil.filter(results, lastModifiedDateFetcher, howRecent, repository);
				Display.getDefault().asyncExec(new Runnable() {					
					public void run() {
						// The part may have been removed before the posted runnable runs; updating
						// an inactive part is skipped.
						if (!isActive())
							return;
						updateGroupText(); 
						refresh();
					}
				});
			}			
		});
	}

	@Override
	protected EditPart createChild(Object model) {
		if(model instanceof LoadingEntry){
			// The loading placeholder gets a plain entry part with a null entry, which draws
			// without an image or a linked resource.
			return new RecentActivityEntryEditPart(null, resourceManager);
		}
		return doCreateChild(model);
	}
	
	/**
	 * Hook for subclasses; the default treats the model as a RecentArtifactInfo.
	 */
	protected EditPart doCreateChild(Object model){
		return new RecentActivityEntryEditPart((RecentArtifactInfo) model, resourceManager);
	}

	@SuppressWarnings("rawtypes")
	
	/**
	 * Gather the children of this group edit part, these will
	 * be the entries of the group (comments, changes, etc.).
	 */
	protected List getModelChildren() {
		// Before any results, show a single loading entry so the group is not empty.
		if (entries == null) {
			entries = new ArrayList<Object>();
			entries.add(new LoadingEntry());
		}
		// Starts the feed read only while the placeholder is the only entry and the group is
		// expanded.
		queryIfNeccessary();
		return filter(entries);
	}
	
	protected void queryIfNeccessary(){
		// A collapsed group does not query; groupExpanded calls this again once it opens.
		if(entries != null && entries.size() == 1 && entries.get(0) instanceof LoadingEntry && getGroupVisibility()){
			//if not collapsed && show loading
			query.schedule(500);
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List filter(List<Object> entries) {
		List result = new ArrayList<Object>();
		for(Object entry : entries){
			// The loading placeholder always passes, so it stays visible whatever the filter says.
			if(entry instanceof LoadingEntry || entryFilter.accept(entry))
				result.add(entry);
		}
		return result;
	}

	protected void createEditPolicies() {
	}

	@SuppressWarnings("rawtypes")
	public DragTracker getDragTracker(org.eclipse.gef.Request request) {
		// disable dragging selected resources from RecentActivity tab.
		return null;
	}

	protected IFigure createFigure() {
		SidebarGroupFigure figure = doCreateSidebarGroupFigure();
		
		// Content visibility must be set before the first getModelChildren, since
		// queryIfNeccessary reads it.
		figure.setGroupContentVisibility(!initiallyCollapsed);
		figure.addGroupFigureListener(groupFigureListener);
		// The external listener is added before this part's own listener.
		figure.addGroupFigureListener(this);
		return figure;
	}

	/**
	 * Create a default SidebarGroupFigure - 
	 * this method is for subclasses to override the creation of the SidebarGroupFigure.
	 * 
	 * @return the SidebarGroupFigure  
	 */
	protected SidebarGroupFigure doCreateSidebarGroupFigure() {
		return new SidebarGroupFigure(howRecent, getViewer().getResourceManager());
	}

    @Override
	public void refresh() {
		super.refresh();
	}

	/**
	 * @return the IFigure of the Description
	 */
	public IFigure getContentPane() {
		return ((GroupFigure)getFigure()).getDescriptionFigure();
	}
	
	/**
	 * Set the figure visibility.
	 * 
	 * @param visibility boolean value
	 */
	public void setGroupVisibility(boolean visibility){
		((SidebarGroupFigure)getFigure()).setGroupContentVisibility(visibility);
	}
	

	/**
	 * Get the group's visibility.
	 * 
	 * @return The boolean value
	 */
	public boolean getGroupVisibility(){
		return ((SidebarGroupFigure)getFigure()).isGroupContentVisible();
	}
	
	/**
	 * Get the RecentActivityTimeFrame of GroupEditPart.
	 * 
	 * @return the RecentActivityTimeFrame
	 */
	public RecentActivityUtil.RecentActivityTimeFrame getRecentActivityTimeFrame() {
		return howRecent;
	}

	private void updateGroupText() {
		GroupFigure groupFigure = (GroupFigure)getFigure();
		// Placeholder figures (no resource) are left out of the count, so a group still loading
		// shows the empty text rather than 1.
		int size = filterLoading(groupFigure.getDescriptionFigure().getChildren()).size();
		String countAsString = (size == 0) ? ExplorerMessages.RecentActivityGroupEditPart_0 : Integer.toString(size);
		String title = NLS.bind(Messages.RecentActivityUtil_How_Recent_Title, new String[] {RecentActivityUtil.getHowRecentTitle(howRecent, false), countAsString});
		groupFigure.setHeaderText(title);
	}

	/** {@inheritDoc} */
	public void groupCollapsed(){
	}

	/**
	 * Update the query's result when the group is expanded
	 */
	public void groupExpanded() {
		queryIfNeccessary();
	}

	/** {@inheritDoc} */
	public void childAdded(Object child) {
		updateGroupText();
	}

	/** {@inheritDoc} */
	public void childRemoved(Object child) {
		updateGroupText();
	}
	
	@SuppressWarnings("rawtypes")
	private List filterLoading(List children) {
		List result = new ArrayList();
		for(Object e : children){
			if(!isLoadingFigure(e))
				result.add(e);
		}
		return result;
	} 

	private boolean isLoadingFigure(Object child) {
		// A RecentActivityEntryFigure without a resource is how the loading placeholder is
		// recognised.
		if(child instanceof RecentActivityEntryFigure && ((RecentActivityEntryFigure)child).getExtendedResource() == null)
			return true;
		return false;
	}
	
	/**
	 * Toggle whether this group is collapsed
	 */
	public void setSelected(int value){
		((GroupFigure)getFigure()).toggleGroupContentVisibility();
	}
	
	public Object getAdapter(Class key){
    	if (key == Folder.class) {
    		EditPart editPart = getParent();
    		// Under a GroupPart the folder is the grandparent's model; otherwise the question is
    		// passed up to the parent.
    		if (editPart instanceof GroupPart) {
    			return editPart.getParent().getModel();
    		}
    		return editPart.getAdapter(key);
    	}   	
		if(key == Project.class){
			// The project is answered by the viewer's contents part.
			EditPart part = getViewer().getContents();
			return part.getAdapter(key);
		}
		if(key == Entry.class)
			return getModel();
		if(key == KeyPressedHelper.class)
			return new EntryKeyHelper(this);
    	if (key == IHighlightableEntryFigure.class){
    		return getFigure();
    	}
		return super.getAdapter(key);
	}

	public Date getLastModifiedDate(Object obj) {
		return ((RecentArtifactInfo)obj).getUpdatedDate();
	} 
}
