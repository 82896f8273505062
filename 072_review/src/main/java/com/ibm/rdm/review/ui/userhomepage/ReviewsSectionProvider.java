/*
 * Supplies the reviews section of the user dashboard: its figure, its placement, its data and the
 * edit parts that show that data. provideChildren loads one review list per project area of the
 * current user. postProcess filters each list by the display state in UserDashboardSettings, sorts
 * it by name and groups it by role. provideChild maps each resulting model (message, list, group
 * or review) to an edit part and calls itself for nested children. Static maps turn a display
 * state into the section label and the filter ShowType; ReviewsSectionHeader uses the same labels.
 */
package com.ibm.rdm.review.ui.userhomepage;

import static com.ibm.rdm.review.ui.util.ReviewSortAndGroupUtil.NAME_SORTER;
import static com.ibm.rdm.review.ui.util.ReviewSortAndGroupUtil.filter;
import static com.ibm.rdm.review.ui.util.ReviewSortAndGroupUtil.newRoleGrouper;
import static com.ibm.rdm.review.ui.util.ReviewSortAndGroupUtil.newRoleSorter;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Group;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.repository.client.utils.RepositoryUtil.RepositoryUser;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.sidebar.ReviewEntrySidebarEntryFigure.ContainerResizeListener;
import com.ibm.rdm.review.ui.sidebar.ReviewEntrySidebarEntryFigure.ReviewSidebarFigureCustomizations;
import com.ibm.rdm.review.ui.sidebar.ReviewSidebarResultEditPart;
import com.ibm.rdm.review.ui.util.ReviewSortAndGroupUtil.ShowType;
import com.ibm.rdm.review.ui.util.ReviewUtil;
import com.ibm.rdm.ui.explorer.sidebar.result.ChildrenResults;
import com.ibm.rdm.ui.explorer.userdashboard.IUserDashboardSectionProvider;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings.CommentsDisplayState;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings.DisplayStateListener;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings.ReviewsDisplayState;
import com.ibm.rdm.ui.explorer.userdashboard.figures.SectionFigure;
import com.ibm.rdm.ui.search.editparts.ArtifactListEditPart;
import com.ibm.rdm.ui.search.editparts.GroupPart;
import com.ibm.rdm.ui.search.editparts.GroupPart.IconProvider;
import com.ibm.rdm.ui.search.editparts.GroupPart.LabelProvider;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.utils.GroupAndSortMenu.Sorter;
import com.ibm.rdm.ui.utils.MessageEditPart;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Font;

public class ReviewsSectionProvider implements IUserDashboardSectionProvider
{
	/**
	 * Tunes review figures so their width follows the parent part's figure and they are told when
	 * it changes.
	 */
	private static class ReviewsSectionReviewFigureCustomizations implements ReviewSidebarFigureCustomizations
	{
		private GraphicalEditPart parentPart;

		
		public ReviewsSectionReviewFigureCustomizations(GraphicalEditPart parentPart)
		{
			this.parentPart = parentPart;
		}


		public int getDetailsFigureHeightAdjustment()
		{
			return 4;
		}


		@Override
		public int getContainerWidth()
		{
			// Reads the parent figure's bounds on every call, so it returns the current width, not
			// the width at construction.
			return parentPart.getFigure().getBounds().width;
		}


		public void addContainerResizeListener(final ContainerResizeListener containerResizeListener)
		{
			// draw2d calls figureMoved whenever a figure's bounds change, resizes included, so
			// every bounds change of the parent is forwarded as containerResized.
			parentPart.getFigure().addFigureListener(new FigureListener(){
				public void figureMoved(IFigure source)
				{
					containerResizeListener.containerResized();
				}});
		}

	}
	
	/**
	 * Both maps are filled once in the static block for MY_REVIEWS, ACTIVE_REVIEWS and
	 * ALL_REVIEWS; a lookup for any other state returns null.
	 */
	private static Map<ReviewsDisplayState, String> labels = new HashMap<ReviewsDisplayState, String>();
	private static Map<ReviewsDisplayState, ShowType> showTypes;
	
	static{
		labels.put(UserDashboardSettings.ReviewsDisplayState.MY_REVIEWS, Messages.ReviewSectionProvider_myReviews);
		labels.put(UserDashboardSettings.ReviewsDisplayState.ACTIVE_REVIEWS, Messages.ReviewSectionProvider_activeReviews);
		labels.put(UserDashboardSettings.ReviewsDisplayState.ALL_REVIEWS, Messages.ReviewSectionProvider_allReviews);
		
		showTypes = new HashMap<ReviewsDisplayState, ShowType>();
		showTypes.put(UserDashboardSettings.ReviewsDisplayState.MY_REVIEWS, ShowType.showMyReviews);
		showTypes.put(UserDashboardSettings.ReviewsDisplayState.ACTIVE_REVIEWS, ShowType.showActiveReviews);
		showTypes.put(UserDashboardSettings.ReviewsDisplayState.ALL_REVIEWS, ShowType.showAllReviews);
	}
	
	public static String getSectionLabel(UserDashboardSettings.ReviewsDisplayState state)
	{
		return labels.get(state);
	}
	
	public static ShowType toShowType(UserDashboardSettings.ReviewsDisplayState state)
	{
		return showTypes.get(state);
	}
	
	protected void updateSection(CommentsDisplayState newValue)
	{
	}
	
	public SectionFigure createSectionFigure(GraphicalEditPart part, Font font){
		// The title is fixed from the state current at creation time; the header changes it later.
		return new ReviewsSectionFigure(part, getSectionLabel(UserDashboardSettings.getInstance().getReviewsDisplayState()), font);
	}

	public int getColumnNumber()
	{
		return 3;
	}

	public int getOrder()
	{
		return 2;
	}

	/**
	 * Dispatches on the model type. A String becomes a left-aligned message; ChildrenResults
	 * becomes an ungrouped list; a Group becomes a group part with role-based icon and label; a
	 * ClientSideReview becomes a review part. The list and group parts route their own children
	 * back through this method, so nested models use the same mapping. Any other model yields
	 * null.
	 */
	public EditPart provideChild(Object model, final GraphicalEditPart parentPart)
	{
		if(model instanceof String){
			MessageEditPart messageEditPart = new MessageEditPart((String) model);
			messageEditPart.setAlignment(PositionConstants.LEFT);
			return messageEditPart;
		}else if(model instanceof ChildrenResults){
			return new ArtifactListEditPart((ChildrenResults) model, GroupBy.noGroup){
				protected EditPart createChild(Object model)
				{
					return provideChild(model, parentPart);
				}
			};
		}else if(model instanceof Group){
			return new GroupPart((Group) model, null, new IconProvider(){
				public ImageDescriptor createIcon(String groupText)
				{
					return ReviewUtil.getIconForRole(groupText);
				}
			}, new LabelProvider<Group>(){
				public String getDisplayName(Group model)
				{
					return ReviewUtil.getLabelForRole(model.getCommonValue());
				}
			}){
				protected EditPart createChild(Object model)
				{
					return provideChild(model, parentPart);
				}
			};
		}else if(model instanceof ClientSideReview){
			ClientSideReview review = (ClientSideReview) model;
			try
			{
				// The project is resolved from the review's resource context id when it has one,
				// otherwise from its URI parsed as a URL.
				Project project = null;
				String resourceContext = review.getReviewInfo().getResourceContext();
				if(null != resourceContext)
				{
					ProjectUtil util = ProjectUtil.getInstance();
					project = util.getProject(util.getProjectByResourceContextId(review.getReviewInfo().getProject().getRepository(), util.getResourceContextId(resourceContext)));
				}
				else
				{
					URL url = new URL(review.getReviewInfo().getURI());
					project = ProjectUtil.getInstance().getProject(url);
				}
				return new ReviewSidebarResultEditPart(review, null, null, project, new ReviewsSectionReviewFigureCustomizations(parentPart));
			}
			catch (MalformedURLException e)
			{
				// A review whose URI is not a valid URL gets no edit part.
				return null;
			}
		}
		
		return null;
	}
	/**
	 * Builds a bare edit part showing the status text as a Label, with no edit policies.
	 */
	protected EditPart createStatusEditPart(final String status)
	{
		return new AbstractGraphicalEditPart(){
			protected IFigure createFigure()
			{
				return new Label(status);
			}

			protected void createEditPolicies()
			{
			}};
	}
	
	/**
	 * Returns an empty list when the repository has no user record for the current user id.
	 */
	public List provideChildren(Repository repo)
	{
		List aggregateResults = new ArrayList();
		RepositoryUser user = RepositoryUtil.getInstance().getUser(repo, repo.getUserId());
		if(user == null){
			return aggregateResults;
		}
		List<Project> projects = new ArrayList<Project>();
		List<String> projectNames = user.getProjectAreas();
		for(String projectName : projectNames){
			// Project area names may be path-like; only the last segment is used. For example
			// "areas/Alpha" gives "Alpha", and a name without a slash is kept whole.
			int slashIndex = projectName.lastIndexOf('/');
			if(slashIndex != -1){
				projectName = projectName.substring(slashIndex +1);
			}
			projects.add(repo.getProject(projectName));
		}
		
		// Adds one ChildrenResults per project, in the order of the user's project areas.
		for(Project project : projects){
			aggregateResults.add(new ChildrenResults(ReviewUtil.getReviews(project)));
		}
		return aggregateResults;
	}
	
	/**
	 * Processes each child in order and drops those that come back null, meaning anything that is
	 * not ChildrenResults.
	 */
	public List postProcess(List children, Repository repository){
		List result = new ArrayList();
		for(Object child : children){
			Object processed = postProcess(child, repository);
			if(processed != null)
				result.add(processed);
		}
		return result;
	}

	private Object postProcess(Object child, Repository repository)
	{
		if(child instanceof ChildrenResults){
			ChildrenResults origResults = (ChildrenResults) child;
			// The display state is read now, so changing it only affects results processed after
			// the change.
			List<ClientSideReview> children = filter(origResults.getChildren(), toShowType((ReviewsDisplayState) getDisplayState()), repository.getJFSRepository());
			ChildrenResults newResults = new ChildrenResults(children);
			// The name sort runs before grouping and is also passed to the grouper, so reviews
			// stay name-ordered inside each role group. The role sorter orders the groups.
			Sorter sorter = NAME_SORTER;
			sorter.sort(newResults.getChildren());
			Sorter roleSorter = newRoleSorter(repository);
			newRoleGrouper(repository, roleSorter).group(newResults, sorter);
			return newResults;
		}else{
			return null;
		}
	}
	/**
	 * Returns the ReviewsDisplayState shared with the header through the settings singleton.
	 */
	public Object getDisplayState()
	{
		return UserDashboardSettings.getInstance().getReviewsDisplayState();
	}

	/**
	 * Listeners are registered with the settings singleton, not with this provider.
	 */
	public void addDisplayStateListener(DisplayStateListener listener)
	{
		UserDashboardSettings.getInstance().addReviewListener(listener);
	}

	public void removeDisplayStateListener(DisplayStateListener listener)
	{
		UserDashboardSettings.getInstance().removeReviewsListener(listener);
	}

}
