/*
 * Shows one comment as a group entry in a sidebar list. It can be followed by an artifact row that
 * shows the commented resource's type icon and name, or a warning icon and a disabled message when
 * there is no resource entry. A REQ_OPEN request, or a click on the resource name, starts a
 * background job. The job opens the resource's editor on the UI thread and waits for the
 * editor-load job family plus half a second. It then shows the editor's comments sidebar section,
 * waits for the comment-populating job family, and finally selects this comment. The nested figure
 * classes change the inherited comment, header and subject figures for this sidebar layout.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.ui.CommentBylineFigure;
import com.ibm.rdm.commenting.ui.CommentFigure;
import com.ibm.rdm.commenting.ui.CommentSidebarComposite;
import com.ibm.rdm.commenting.ui.CommentSubjectFigure;
import com.ibm.rdm.commenting.ui.CommentsSidebarSection;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.sidebar.recent.figures.CommentHeaderFigure;
import com.ibm.rdm.ui.figures.GroupEntryFigure;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.search.figures.ResourceNameFigure;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.utils.EditorUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class CommentFromExternalFigure extends GroupEntryFigure {

	private CommentFigure commentFigure;
	private Comment comment;
	private RecentActivityUtil.ResourceEntry resourceEntry;

	private EditPartViewer viewer;
	private boolean showArtifact;
	
	public CommentFromExternalFigure(Comment comment, RecentActivityUtil.ResourceEntry resourceEntry, EditPartViewer viewer) {
		this(comment, resourceEntry, viewer, true);
	}
	
	/**
	 * Create the figure for an external resource with comments
	 * @param comment
	 * @param resourceEntry
	 * @param viewer
	 * @param showArtifact
	 */
	public CommentFromExternalFigure(Comment comment, RecentActivityUtil.ResourceEntry resourceEntry, EditPartViewer viewer, boolean showArtifact) {
		// The viewer must be non-null here, because its resource manager is read before any field
		// is set.
		super(null, viewer.getResourceManager());
		this.viewer = viewer;
		this.comment = comment;
		this.resourceEntry = resourceEntry;
		// The inner comment figure reads showArtifact, resourceEntry and the viewer through this
		// enclosing instance, so they are assigned before it is created.
		this.showArtifact = showArtifact;

		ToolbarLayout manager = new ToolbarLayout(false);
        manager.setSpacing(2);
		manager.setStretchMinorAxis(true);
		setLayoutManager(manager);
		// A null resource entry gives the comment figure a null resource URL.
		commentFigure = new CustomCommentFigure(comment, resourceEntry == null ? null : resourceEntry.uri, resourceManager, getViewer().getControl());
		commentFigure.setBorder(new MarginBorder(0,0,5,0));
		add(commentFigure);
	}

	/**
	 * Create the artifact figure showing the resource type icon and the
	 * resource name, or a warning if the resource is missing
	 */
	private IFigure createArtifactFigure() {
		IFigure artifactFigure = new Figure();
		ToolbarLayout lm = new ToolbarLayout(true);
		lm.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
		artifactFigure.setLayoutManager(lm);

		ImageDescriptor typeIcon = null;
		// With no resource entry the row shows the workbench warning icon instead of a type icon.
		if (resourceEntry == null) {
			typeIcon = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_WARN_TSK);
		}
		else {				
			String extension = MimeTypeRegistry.findExtensionForMimeType(resourceEntry.contentType);
			// Passes a file name built from the MIME type's extension, such as "a.txt" for
			// extension "txt", or an empty string when no extension is registered.
			typeIcon = DocumentUtil.lookupImageDescriptor(resourceEntry.contentType, extension == null ? "" : "a." + extension);	  //$NON-NLS-1$ //$NON-NLS-2$
		}
		Label icon = new Label(resourceManager.createImage(typeIcon));
		icon.setBorder(new MarginBorder(0, 5, 8, 5));
		artifactFigure.add(icon);

		if (resourceEntry == null) {
			Label figure = new Label(ExplorerMessages.CommentFromExternalFigure_MissingResource);
			figure.setEnabled(false);
			artifactFigure.add(figure);
		}
		else {
			// Clicking the resource name follows the same open-and-select path as a REQ_OPEN
			// request.
			artifactFigure.add(new ResourceNameFigure(resourceEntry.name, resourceEntry.uri.toString()) {
				protected void navigateLink() {
					openResourceAndSelectComment();
				};
			});
		}
		return artifactFigure;
	}
	
	/**
	 * Keeps the inner comment figure's selection in step with this entry's selection.
	 */
	public void setSelected(boolean b) {
		commentFigure.setSelected(b);
		super.setSelected(b);
	}

	/**
	 * Request types other than REQ_OPEN are ignored.
	 */
	public void performRequest(Request req) {
		if (req.getType() == RequestConstants.REQ_OPEN) {
			openResourceAndSelectComment();
		}
	}

	private void openResourceAndSelectComment() {
		// There is nothing to open for a missing resource, which matches the warning row shown for
		// it.
		if (resourceEntry == null) {
			return;
		}
		new Job("commentButtonPressed") { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				
				URI uri = URI.createURI(resourceEntry.uri.toString());
				
				// A one-element array lets the UI-thread Runnable hand the opened editor back to
				// this job thread.
				final IEditorPart editorPart[] = new IEditorPart[1];
				// syncExec blocks the job until the editor has been opened on the UI thread, so
				// the null check below sees the result.
				Display.getDefault().syncExec(new Runnable() {

					public void run() {
						editorPart[0] = EditorInputHelper.openEditor(uri, resourceEntry);
						
					}});

				if (editorPart[0] != null) {
					
					// This stays false if the wait is canceled or interrupted, and then the
					// sidebar and comment steps are skipped.
					boolean bContinue = false;
					try {
						// Blocks until no editor-load jobs remain, passing no progress monitor.
						Job.getJobManager().join(EditorUtil.EDITOR_LOAD_FAMILY, null);
						//Allow some time for the UI to settle down
						Thread.sleep(500);
						bContinue = true;
					} catch (OperationCanceledException e1) {
					} catch (InterruptedException e1) {
					}

					if (bContinue) {

						final CommentsSidebarSection section[] = new CommentsSidebarSection[1];
						// The adapter lookup and the visibility changes touch UI state, so they
						// run synchronously on the display thread.
						Display.getDefault().syncExec(new Runnable() {

							public void run() {
								section[0] = editorPart[0]
								                                            .getAdapter(CommentsSidebarSection.class);
								section[0].makeVisible();
								section[0].getContent().visibilityChanged(true);
							}});

						try {
							// Waits for the sidebar's comments to be populated, so the comment URL
							// can be found when selection runs.
							Job.getJobManager().join(CommentSidebarComposite.FAMILY_POPULATE_COMMENTS_JOB, null);
							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									section[0].getContent().selectComment(
											comment.getCommentURL());
								}
							});
						} catch (OperationCanceledException e) {
							// canceled
						} catch (InterruptedException e) {
							// interrupted
						}
					}
				}
				// Reports OK whether or not an editor opened or the comment was selected.
				return new Status(Status.OK, "com.ibm.rdm.ui.search", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}.schedule();
	}
	
	/**
	 * Overriding the comment figure to do various mods for the sidebar specific
	 * implementation
	 */
	private class CustomCommentFigure extends CommentFigure {
		
		private CommentHeaderFigure commentHeader;

		public CustomCommentFigure(Comment comment, String resourceUrl, ResourceManager resourceManager, Control control) {
			super(comment,resourceUrl,resourceManager, control, CommentFromExternalFigure.this.getViewer());
		}
		
		/**
		 * The header is kept in a field so the subject and byline getters below can delegate to
		 * it.
		 */
		protected Figure createCommentHeaderFigure(Comment comment, String resourceUrl, ResourceManager imageManager) {
			commentHeader = new CustomCommentHeaderFigure(comment,resourceUrl, imageManager, getViewer().getControl(), getViewer());
			return commentHeader;
		}

		/**
		 * Left empty so no separator line is added between comments in the sidebar.
		 */
		protected void addHorizontalSeparator(Figure parent) {
			// don't add to sidebar
		}
		
		protected CommentSubjectFigure getSubjectFigure() {
			return commentHeader.getSubjectFigure();
		}
		
		protected CommentBylineFigure getBylineFigure() {
			return commentHeader.getBylineFigure();
		}
		
		@Override
		protected IFigure createCommentTextFigure(Comment comment,
				String resourceUrl, ResourceManager resourceManager) {
			// With showArtifact set, the comment text and the artifact row are stacked vertically
			// with the same 2-pixel spacing as the outer entry.
			if (showArtifact) {
				Figure customFigure = new Figure();
				ToolbarLayout manager = new ToolbarLayout(false);
				manager.setSpacing(2);
				manager.setStretchMinorAxis(true);
				customFigure.setLayoutManager(manager);

				IFigure commentTextFigure = super.createCommentTextFigure(comment, resourceUrl, resourceManager);
				customFigure.add(commentTextFigure);
				customFigure.add(createArtifactFigure());
				return customFigure;
			}
			else {
				return super.createCommentTextFigure(comment, resourceUrl, resourceManager);
			}
		}

	}
	
	/**
	 * Overriding the comment header figure to do various mods for the sidebar
	 * specific implementation
	 */
	private static class CustomCommentHeaderFigure extends CommentHeaderFigure {

		public CustomCommentHeaderFigure(Comment comment, String resourceUrl,
				ResourceManager imageManager, Control control, EditPartViewer viewer) {
			super(comment, resourceUrl, imageManager, control, viewer);
			// Adds 6 pixels of space above the header.
			setBorder(new MarginBorder(6,0,0,0));
		}
		
		/**
		 * Substitutes the sidebar subject figure for the standard one.
		 */
		protected CommentSubjectFigure createSubject(Comment comment,
				ResourceManager imageManager) {
			return new CustomCommentSubjectFigure(comment, imageManager);
		}
	}

	/**
	 * Overriding the comment subject figure to change the indent and
	 * replace the number figure with an empty spacer
	 */
	private static class CustomCommentSubjectFigure extends
			CommentSubjectFigure {

		public CustomCommentSubjectFigure(Comment comment,
				ResourceManager imageManager) {
			super(comment, imageManager);
		}
		
		/**
		 * Fixed indent of 3 for the subject in the sidebar.
		 */
		public int getHorizontalIndent() {
			return 3;
		}

		/**
		 * Adds an empty figure whose only content is a 4-pixel left margin, in place of the
		 * inherited number figure.
		 */
		protected void addNumberFigure(Figure parent, Comment comment) {
			IFigure number = new Figure();
			number.setBorder(new MarginBorder(0, 4, 0, 0));
			parent.add(number);
		}
	}

	/**
	 * @return the viewer
	 */
	private EditPartViewer getViewer() {
		// The inner comment figure's constructor calls this, which works because the viewer is
		// assigned before that figure is created.
		return viewer;
	}
}
