/*
 * Shows one recent-activity comment as a GEF edit part, reusing the commenting UI's comment figure
 * with a trimmed header, subject and number area. createFigure does the setup: it derives the
 * commented resource's URL from the entry, finds its repository and project, fills a Comment from
 * the entry and wraps it in a CustomCommentFigure. setSelected and performRequest both rely on
 * fields set there, so the figure must be created first, which fetchDefferedProperties forces.
 * Opening the part runs a job that opens the resource's editor, shows its comments sidebar, waits
 * for the comments to load and selects this comment.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent.editparts;

import com.ibm.rdm.commenting.helper.CommentHelper;
import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.model.CommentElementGroup;
import com.ibm.rdm.commenting.ui.CommentBylineFigure;
import com.ibm.rdm.commenting.ui.CommentFigure;
import com.ibm.rdm.commenting.ui.CommentSidebarComposite;
import com.ibm.rdm.commenting.ui.CommentSubjectFigure;
import com.ibm.rdm.commenting.ui.CommentsSidebarSection;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.RecentCommentInfo;
import com.ibm.rdm.repository.client.query.CommentsQuery;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.explorer.sidebar.recent.figures.CommentHeaderFigure;
import com.ibm.rdm.ui.figures.GroupEntryFigure;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

public class RecentActivityEntryCommentsEditPart extends
		AbstractGraphicalEditPart {

	private CommentFigure commentFigure;
	private URL resourceURL;
	private Comment comment;
	private String projectName;
	private Repository repo;
	private RecentCommentInfo entry;
	private ResourceManager resourceManager;

	public RecentActivityEntryCommentsEditPart(RecentCommentInfo entry,
			ResourceManager resourceManager) {
		super();
		this.entry = entry;
		this.resourceManager = resourceManager;
	}

	@Override
	protected IFigure createFigure() {
		Entry commentEntry = entry.getCommentEntry();
		GroupEntryFigure figure = new GroupEntryFigure(commentEntry,
				resourceManager);
		ToolbarLayout manager = new ToolbarLayout(false);
		manager.setSpacing(2);
		manager.setStretchMinorAxis(true);
		figure.setLayoutManager(manager);

		// The resource URL is computed first because the repository lookup, the project name and
		// the comment group below all depend on it.
		resourceURL = getResourceURL(commentEntry);
		repo = RepositoryList.getInstance().findRepositoryForResource(
				resourceURL);
		projectName = ProjectUtil.getInstance().getProjectName(resourceURL);
		// The comment group gets the resource URL as both of its string arguments and as its
		// resourceURI, so the populated comment points back at the commented resource.
		comment = new Comment();
		CommentElementGroup commentGroup = new CommentElementGroup(resourceURL
				.toString(), resourceURL.toString());
		commentGroup.resourceURI = URI.createURI(resourceURL.toString());
		comment.parent = commentGroup;
		CommentHelper.getInstance().populateCommentUsingEntry(comment,
				commentEntry, repo.getProject(projectName));

		// The figure is built with this part's viewer control, so the part must already be
		// attached to a viewer when createFigure runs.
		commentFigure = new CustomCommentFigure(comment, resourceManager,
				getViewer().getControl());
		commentFigure.setBorder(new MarginBorder(0, 0, 5, 0));
		figure.add(commentFigure);

		return figure;
	}

	/*
	 * Builds the commented resource's URL from the repository root of the
	 * comment's own URL (everything before "/jazz/").
	 */
	private URL getResourceURL(Entry entry) {
		String commentResourceURI = (String) entry
				.getProperty(CommentsQuery.RESOURCE_URI);
		URL commentURL = (URL) entry.getProperty(ResourceProperties.URL);

		String repoPath = commentURL.toString().substring(0,
				commentURL.toString().indexOf("/jazz/"));
		try {
			return new URL(repoPath + commentResourceURI);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	protected void createEditPolicies() {
	}

	protected void fetchDefferedProperties() {
		// Calling getFigure triggers createFigure on first use, which fills resourceURL, repo,
		// projectName and comment.
		getFigure();
	}

	/**
	 * Comment figure whose header is a CustomCommentHeaderFigure kept in commentHeader; the
	 * subject and byline getters delegate to that header, so they work only after
	 * createCommentHeaderFigure has run.
	 */
	private class CustomCommentFigure extends CommentFigure {

		private CommentHeaderFigure commentHeader;

		/**
		 * @param resourceManager
		 *            the resource manager to use.
		 * @param control
		 *            the control on which the figure is placed into.
		 */
		public CustomCommentFigure(Comment comment,
				ResourceManager resourceManager, Control control) {
			super(comment, resourceManager, control, RecentActivityEntryCommentsEditPart.this.getViewer());
		}

		@Override
		protected Figure createCommentHeaderFigure(Comment comment,
				ResourceManager imageManager) {
			commentHeader = new CustomCommentHeaderFigure(comment, imageManager, RecentActivityEntryCommentsEditPart.this.getViewer()
					.getControl(), RecentActivityEntryCommentsEditPart.this.getViewer());
			return commentHeader;
		}

		/**
		 * Left empty so no separator line is drawn in the sidebar entry.
		 */
		@Override
		protected void addHorizontalSeparator(Figure parent) {
		}
		
		@Override
		protected CommentSubjectFigure getSubjectFigure() {
			return commentHeader.getSubjectFigure();
		}
		
		@Override
		protected CommentBylineFigure getBylineFigure() {
			return commentHeader.getBylineFigure();
		}
	}

	/**
	 * Header with a 6-pixel top margin that uses CustomCommentSubjectFigure for its subject.
	 */
	private static class CustomCommentHeaderFigure extends CommentHeaderFigure {

		public CustomCommentHeaderFigure(Comment comment,
				ResourceManager imageManager, Control system,
				EditPartViewer viewer) {
			super(comment, imageManager, system, viewer);
			setBorder(new MarginBorder(6, 0, 0, 0));
		}

		@Override
		protected CommentSubjectFigure createSubject(Comment comment,
				ResourceManager imageManager) {
			return new CustomCommentSubjectFigure(comment, imageManager);
		}
	}

	/**
	 * Subject figure with a fixed horizontal indent of 3; the comment number is replaced by an
	 * empty figure that only has a 4-pixel left margin.
	 */
	private static class CustomCommentSubjectFigure extends
			CommentSubjectFigure {

		public CustomCommentSubjectFigure(Comment comment,
				ResourceManager imageManager) {
			super(comment, imageManager);
		}

		@Override
		public int getHorizontalIndent() {
			return 3;
		}

		@Override
		protected void addNumberFigure(Figure parent, Comment comment) {
			IFigure number = new Figure();
			number.setBorder(new MarginBorder(0, 4, 0, 0));
			parent.add(number);
		}
	}

	public void setSelected(int value) {
		// Any nonzero value selects the figure and zero deselects it; commentFigure is only set
		// once createFigure has run.
		commentFigure.setSelected(value != 0);
	}

	public void performRequest(Request req) {

		// Only open requests are handled; every other request type is ignored.
		if (req.getType() == RequestConstants.REQ_OPEN) {
			Job job = new Job("commentButtonPressed") { //$NON-NLS-1$
				protected IStatus run(IProgressMonitor monitor) {
					final URI uri = URI.createURI(resourceURL.toString());

					final IEditorPart editorPart[] = new IEditorPart[1];
					// The editor is opened on the UI thread, and the one-element array carries the
					// opened part back to the job thread.
					Display.getDefault().syncExec(new Runnable() {

						public void run() {
							editorPart[0] = EditorInputHelper.openEditor(uri);
						}

					});

					// If no editor opened, the job ends with an OK status and does nothing more.
					if (editorPart[0] == null) {
						return new Status(Status.OK, "com.ibm.rdm.ui.search", ""); //$NON-NLS-1$ //$NON-NLS-2$
					}
					final CommentsSidebarSection section = (CommentsSidebarSection) editorPart[0]
							.getAdapter(CommentsSidebarSection.class);

					final CommentSidebarComposite content = (CommentSidebarComposite) section
							.getContent();
					// The sidebar section is made visible on the UI thread, which presumably
					// starts the comment-population jobs that the join below waits for.
					Display.getDefault().syncExec(new Runnable() {

						public void run() {
							section.makeVisible();
							content.visibilityChanged(true);

						}
					});

					try {
						// Waiting for the population job family ensures the comment is loaded
						// before it is selected; the null monitor means no progress is reported.
						Job.getJobManager().join(
								CommentSidebarComposite.FAMILY_POPULATE_COMMENTS_JOB,
								null);

						// asyncExec hands the selection to the UI thread without making the job
						// wait for it.
						Display.getDefault().asyncExec(new Runnable() {

							public void run() {
								content.selectComment(comment.getLocation());

							}
						});

					} catch (OperationCanceledException e) {

					} catch (InterruptedException e) {

					}

					return new Status(Status.OK, "com.ibm.rdm.ui.search", ""); //$NON-NLS-1$ //$NON-NLS-2$

				}

			};
			job.schedule();
		}

	}

}
