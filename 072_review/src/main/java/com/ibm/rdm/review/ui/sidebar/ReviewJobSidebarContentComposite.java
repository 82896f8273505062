/*
 * Shows a project's reviews as a sidebar list. A background job gets the reviews through
 * ReviewUtil, and each review is kept or hidden by the my/active/all choice made with radio
 * toolbar items. Each review or group then gets its own edit part. The toolbar also offers
 * creating a review through a wizard (enabled by a save permission), group and sort choices, a
 * report over the listed items, and refresh. Group and sort options come from an inner support
 * class whose group icons and labels depend on the active grouper. Review events from the
 * repository cause a full refresh, and other events go to the base class.
 */
package com.ibm.rdm.review.ui.sidebar;

import static com.ibm.rdm.review.ui.util.ReviewSortAndGroupUtil.ShowType.showActiveReviews;
import static com.ibm.rdm.review.ui.util.ReviewSortAndGroupUtil.ShowType.showAllReviews;
import static com.ibm.rdm.review.ui.util.ReviewSortAndGroupUtil.ShowType.showMyReviews;
import static com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy.noGroup;

import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.model.Group;
import com.ibm.rdm.review.ReviewEvent;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.sidebar.ReviewEntrySidebarEntryFigure.ContainerResizeListener;
import com.ibm.rdm.review.ui.sidebar.ReviewEntrySidebarEntryFigure.ReviewSidebarFigureCustomizations;
import com.ibm.rdm.review.ui.util.ReviewSortAndGroupUtil;
import com.ibm.rdm.review.ui.util.ReviewSortAndGroupUtil.ShowType;
import com.ibm.rdm.review.ui.util.ReviewUtil;
import com.ibm.rdm.review.ui.wizards.NewReviewWizard;
import com.ibm.rdm.ui.explorer.sidebar.result.JobSidebarContentComposite;
import com.ibm.rdm.ui.explorer.sidebar.result.editparts.SidebarResultEditPart;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.editparts.ChildProvider;
import com.ibm.rdm.ui.search.editparts.GroupPart;
import com.ibm.rdm.ui.search.editparts.GroupPart.DefaultLabelProvider;
import com.ibm.rdm.ui.search.editparts.GroupPart.IconProvider;
import com.ibm.rdm.ui.search.editparts.GroupPart.LabelProvider;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.utils.GroupAndSortMenu.Grouper;
import com.ibm.rdm.ui.utils.GroupAndSortMenu.Sorter;
import com.ibm.rdm.ui.utils.IReportingLauncher;
import com.ibm.rdm.ui.utils.ReportingUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbench;

/**
 * Sidebar content for presenting a list of reviews
 */
public class ReviewJobSidebarContentComposite  extends JobSidebarContentComposite<ClientSideReview>
											   implements ReviewSidebarFigureCustomizations
{

	/**
	 * Current filter. It starts as my reviews to match the radio item selected in
	 * createFilterItems, and doShouldDisplayResult reads it for each review.
	 */
	private ShowType showType = showMyReviews;
	
	public ReviewJobSidebarContentComposite(Composite parent, SidebarSection section) 
	{
		super(parent, section);
		initialize();
		populateView();
	}

	@Override
	protected String getSectionNameLoading() {			
		return Messages.ReviewSidebarSection_ReviewsLoading;
	}

	@Override
	protected String getSectionNameWithTotalCount() {		
		return Messages.ReviewSidebarSection_Reviews_with_count;
	}

	@Override
	protected String getSectionNameWithFilteredCount() {		
		return Messages.ReviewSidebarSection_Reviews_with_count_filtered;
	}

	@Override
	protected GetChildrenJob<ClientSideReview> doCreateQuery() {
		// The job returns the reviews unfiltered and ignores the monitor. Filtering by showType is
		// left to doShouldDisplayResult.
		return new GetChildrenJob<ClientSideReview>(this, "Get Reviews") {

			@Override
			public List<ClientSideReview> doRun(IProgressMonitor monitor) {
				return ReviewUtil.getReviews(project);
			}
		};
	}
	
	@Override
	protected EditPart doCreateEditPart(Object model) 
	{
		// Reviews get a review edit part with no grouping. Group models get a GroupPart using the
		// icon and label provider fields held by the base class. Any other model falls through to
		// the base class.
		if (model instanceof ClientSideReview) {
			return doCreateReviewEditPart((ClientSideReview)model, noGroup, sidebarSection);
		}
        else if (model instanceof Group) {
        	return new GroupPart((Group) model, null, iconProviderForGroup, labelProviderForGroup);
        }
		return super.doCreateEditPart(model);
	}
	
	/**
	 * Subclasses may override this to supply another edit part. By default this composite is
	 * passed as the figure customizations, so entry figures take their width and resize events
	 * from here.
	 */
	protected SidebarResultEditPart doCreateReviewEditPart(ClientSideReview review, GroupBy groupBy,
			SidebarSection sidebarSection) {
		return new ReviewSidebarResultEditPart(review, groupBy, sidebarSection, project, this);
	}

	@Override
	protected boolean isGroupAndSortAllowed() {
		return true;
	}

	@Override
	protected boolean isFilterAllowed() {
		return true;
	}
	
	@Override
	protected void fillToolBar(ToolBar toolBar) {
		Image newReviewImage = createImage(Icons.NEW_REVIEW);
		
		ToolItem newReviewItem = new ToolItem(toolBar, SWT.PUSH);
		newReviewItem.setImage(newReviewImage);
		newReviewItem.setToolTipText(Messages.CreateReviewAction_Create_Review);

		// The permission is read once, when the toolbar is filled. The item's enabled state is not
		// updated afterwards.
		Project sectionProject = getSection().findAdapter(Project.class);
		boolean allowed = sectionProject.getPermission("com.ibm.rrs.saveReview").getIsAllowed();
		newReviewItem.setEnabled(allowed);

		newReviewItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				// The wizard gets this composite's project and opens as a dialog on the active
				// workbench window's shell.
				NewReviewWizard wizard = new NewReviewWizard(project);
				wizard.init(ReviewUIPlugin.getDefault().getWorkbench(), null);
				WizardDialog dialog = new WizardDialog(ReviewUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
					wizard);
				dialog.open();
			}
		});
		
		// The remaining items go onto the inherited sideBarToolBar in this order: group and sort,
		// a separated reporting button, the separated filter radios, then refresh.
		createGroupAndSortItems(sideBarToolBar, Icons.SORT_GROUP, false);
        
        // Add reporting item
        createReportingItem(sideBarToolBar);

		//Add show my/active/all reviews actions
		createFilterItems(sideBarToolBar);

		//Add refresh action
		createRefreshToolItem();
	}
	
	private void createReportingItem(ToolBar toolBar) {
		addSeparator(toolBar);
		
		Image reportImage = createImage(com.ibm.rdm.ui.search.icons.Icons.REPORTING_ENABLED);
		ToolItem reportItem = new ToolItem(toolBar, SWT.PUSH);
		reportItem.setImage(reportImage);
		reportItem.setToolTipText(RDMUISearchMessages.generateReportTooltip);
		reportItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) {
				runReporting();
			}
			
		});
	}
	
	/**
	 * Takes the children of the viewer's root model when the root is a ChildProvider, or an empty
	 * list otherwise, and passes them to the reporting launcher as a selection. If no launcher is
	 * available, nothing happens.
	 */
	protected void runReporting() {
		List<?> children = Collections.emptyList();
		Object root = viewer.getContents().getModel();
		if(root instanceof ChildProvider<?>){
			children = ((ChildProvider<?>)root).getChildren();
		}
		
		IReportingLauncher launcher = ReportingUtil.getReportingLauncher();
		if (launcher != null) {
			IWorkbench wb = ReviewUIPlugin.getDefault().getWorkbench();
			launcher.run(wb, wb.getActiveWorkbenchWindow().getShell(), project, new StructuredSelection(children));
		}
	}
	
	/**
	 * The three radio items sit next to each other, so SWT treats them as one group where
	 * selecting one deselects the others. Selecting "my reviews" here matches the showType
	 * default.
	 */
	private void createFilterItems(ToolBar toolBar) {
		addSeparator(toolBar);
		
		ToolItem mineOnlyItem =
		createFilterItem(toolBar, Messages.ReviewEntrySidebarContentComposite_ShowMyReviews,  Icons.SHOW_MY_REVIEWS, showMyReviews);
		mineOnlyItem.setSelection(true);
		createFilterItem(toolBar, Messages.ReviewEntrySidebarContentComposite_ShowActiveReviews, Icons.SHOW_ACTIVE_REVIEWS, showActiveReviews);
		createFilterItem(toolBar, Messages.ReviewEntrySidebarContentComposite_ShowAllReviews, Icons.SHOW_ALL_REVIEWS, showAllReviews);
	}
	
	private ToolItem createFilterItem(ToolBar toolBar, String tooltip, ImageDescriptor image, final ShowType showType){
		ToolItem item = new ToolItem(toolBar, SWT.RADIO);
		item.setImage(createImage(image));
		item.setToolTipText(tooltip);
		// For radio items SWT fires Selection on both the item losing selection and the item
		// gaining it. The getSelection check lets only the newly chosen item set showType and
		// refresh.
		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
			    ToolItem item = (ToolItem)event.widget;
			    if(item.getSelection()){
			    	// The outer class is named because the parameter showType hides the field.
			    	ReviewJobSidebarContentComposite.this.showType = showType;
			    	refreshContents();
			    }
			}
		});
		return item;
	}
	
	@Override
	protected String doGetTooltipForSort() {
		return Messages.ReviewEntrySidebarContentComposite_SortGroup;
	}
	
	@Override
	protected GroupAndSortSupport doGetGroupAndSortSupport() {
		// The project's repository is used to build the role sorter and the role grouper.
		Repository repo = getSection().findAdapter(Project.class).getRepository();
		return new ReviewGroupAndSortSupport(repo);
	}
	
	@Override
	protected boolean doShouldDisplayResult(ClientSideReview review) {
		// Wraps the review in a one-element list and shows it only if the filter keeps it. For
		// example, with showMyReviews a review that the filter drops leaves an empty list, and the
		// review is hidden.
		return !ReviewSortAndGroupUtil.filter(Arrays.asList(review), showType,
					project.getJFSProject().getRepository()).isEmpty();
	}
	
	/**
	 * Offers three sorters (state, role, name) and three groupers (none, state, role). The
	 * defaults are the first of each, so the list starts ungrouped and sorted by state.
	 */
	class ReviewGroupAndSortSupport implements GroupAndSortSupport
	{
		private Sorter[] sorts;
		private Grouper[] groups;
		
		public ReviewGroupAndSortSupport(Repository repo) {
			initialize(repo);
		}

		private void initialize(Repository repo) {
			sorts = new Sorter[] {
					ReviewSortAndGroupUtil.STATE_SORTER,
					ReviewSortAndGroupUtil.newRoleSorter(repo),
					ReviewSortAndGroupUtil.NAME_SORTER };
			
			// The role grouper receives sorts[1], the role sorter. The label provider finds role
			// groups as groups[2], so reordering either array changes behavior.
			groups = new Grouper[] {
					ReviewSortAndGroupUtil.NULL_GROUPER,
					ReviewSortAndGroupUtil.STATE_GROUPER,
					ReviewSortAndGroupUtil.newRoleGrouper(repo, sorts[1]) };
		}

		public Grouper getDefaultGrouper() {
			return groups[0];
		}

		public Sorter getDefaultSorter() {
			return sorts[0];
		}

		public Grouper[] getGroups() {
			return groups;
		}

		public Sorter[] getSorts() {
			return sorts;
		}

		public IconProvider getIconProviderForGroup() {
			return new IconProvider(){

				public ImageDescriptor createIcon(String text) {
					// Only state groups get an icon, looked up from the group's text. Under any
					// other grouper, groups have no icon.
					if (ReviewSortAndGroupUtil.STATE_GROUPER == grouper) {
						return Icons.getIconForState(text);
					} 
					return null;
				}
			};
		}

		public LabelProvider getLabelProviderForGroup() {
			return new DefaultLabelProvider() {
				@Override
				public String getDisplayName(Group group) {
					// State groups show the status display name, and role groups show the role
					// label. Anything else uses the default label. Identity checks work because
					// the same grouper instances are kept in groups.
					Object commonValue = group.getCommonValue();
					
					if(ReviewSortAndGroupUtil.STATE_GROUPER == grouper){
						return ReviewUtil.getDisplayNameForStatus(commonValue.toString());
					}else if(groups[2] == grouper){
						return ReviewUtil.getLabelForRole(commonValue);
					}
					return super.getDisplayName(group);
				}				
			};
		}
		
	}

	@Override
	public int getContainerWidth() {
		// Width in pixels of the section's control, read fresh on each call.
		return sidebarSection.getControl().getSize().x;
	}

	@Override
	public int getDetailsFigureHeightAdjustment() {
		return 0;
	}

	@Override
	public void addContainerResizeListener(final ContainerResizeListener containerResizeListener) {
		// Only resize events are passed to the listener. Move events are ignored.
		sidebarSection.getControl().addControlListener(new ControlListener() {			
			@Override
			public void controlResized(ControlEvent arg0) {
				containerResizeListener.containerResized();
			}
			
			@Override
			public void controlMoved(ControlEvent arg0) {
			}
		});
	}
	
	@Override
	public void repositoryChanged(ResourceEvent event) {
		// A ReviewEvent refreshes the whole list. Other repository events keep the base class
		// handling.
		if(event instanceof ReviewEvent) {
			refresh();
		}else{
			super.repositoryChanged(event);
		}
	}
}
