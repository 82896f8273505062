/*
 * Shows one storyboard frame embedded in a rich-text diagram container, with a header that holds
 * previous/next frame buttons (only when editable), separators, a frame label and the loading
 * indicator. Each refreshVisuals resolves the storyboard resource from the model URI and finds the
 * frame named by the URI fragment. It fetches a new frame image only when that frame id differs
 * from currentFrame, then sets the numbered label and the button states. Inside a running
 * workbench this work runs in a LoadStoryboardJob and reaches the figures through
 * Display.syncExec; otherwise it runs inline on the caller's thread.
 */
package com.ibm.sid.ui.storyboard.ex.editparts;

import com.ibm.rdm.richtext.model.ex.EmbeddedStory;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.gef.figures.ActionButton;
import com.ibm.rdm.ui.gef.figures.ExLabel;
import com.ibm.rdm.ui.gef.palette.PaletteUtil;
import com.ibm.rdm.ui.image.AbstractImageServiceBlockingJob;
import com.ibm.rdm.ui.image.ImageBundle;
import com.ibm.rdm.ui.image.internal.ImageService;
import com.ibm.rdm.ui.richtext.ex.editparts.EmbeddedDiagramEditPart;
import com.ibm.rdm.ui.richtext.ex.figures.EmbeddedDiagramFigure;
import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.storyboard.Storyboard;
import com.ibm.sid.model.xmi.SharedResource;
import com.ibm.sid.ui.storyboard.StoryboardPlugin;
import com.ibm.sid.ui.storyboard.ex.Messages;
import com.ibm.sid.ui.storyboard.ex.actions.NextFrameAction;
import com.ibm.sid.ui.storyboard.ex.actions.PreviousFrameAction;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class EmbeddedStoryEditPart extends EmbeddedDiagramEditPart {
	
	protected ExLabel frameLabel;
	protected PreviousFrameAction prev;
	protected PreviousFrameAction next;
	/**
	 * Id of the frame whose image was last requested, shared by both refresh paths so the image is
	 * fetched again only after the frame changes.
	 */
	protected String currentFrame;
	private LoadStoryboardJob job;
	
	public EmbeddedStoryEditPart(EObject model) {
		super(model);
	}

	protected IFigure createFigure() {
		EmbeddedDiagramFigure fig = (EmbeddedDiagramFigure)super.createFigure();
		IFigure headerFig = fig.getHeaderFigure();
		if (editable) {			
			EmbeddedStory story = (EmbeddedStory)getModel();
			CommandStack stack = getViewer().getEditDomain().getCommandStack();
			// Each button is inserted at index 0, so the final order is previous, next, separator,
			// then the header children the superclass created.
			headerFig.add(new VerticalSeparatorFigure(), 0);
			headerFig.add(new ActionButton(next = new NextFrameAction(story, stack), getResourceManager()), 0);
			headerFig.add(new ActionButton(prev = new PreviousFrameAction(story, stack), getResourceManager()), 0);
		}
		// The separator and frame label go after the existing children.
		headerFig.add(new VerticalSeparatorFigure());
		frameLabel = new ExLabel();
		frameLabel.setTextAlignment(32);
		headerFig.add(frameLabel);
		// Removing and re-adding the loading figure moves it to the end, after the label.
		headerFig.remove(fig.getLoadingFigure());
		headerFig.add(fig.getLoadingFigure());
		return fig;
	}
	
	protected String getDebugText() {
		return "story"; //$NON-NLS-1$
	}
	
	protected Image getEmbedIcon() {
		return getResourceManager().createImage(PaletteUtil.loadImage(StoryboardPlugin.getDefault(), "icons/", "storyboard")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected static class VerticalSeparatorFigure extends Figure {
		public Dimension getPreferredSize(int wHint, int hHint) {
			// Fixed width of 2 pixels for the two lines; height follows the hint but never drops
			// below 1, so a hint of 0 or -1 gives 1.
			return new Dimension(2, hHint > 1? hHint : 1);
		}

		/**
		 * Draws a dark line at x and a white line at x+1 for an etched look, inset from the top
		 * and bottom edges.
		 */
		protected void paintFigure(Graphics graphics) {
			graphics.setForegroundColor(ColorConstants.buttonDarker);
			graphics.drawLine(bounds.x, bounds.y + 2, bounds.x, bounds.bottom() - 2);
			graphics.setForegroundColor(ColorConstants.white);
			graphics.drawLine(bounds.x + 1, bounds.y + 3, bounds.x + 1, bounds.bottom() - 2);
		}		
	}
	
	// Loads the storyboard in the background and updates the frame image and label on the UI thread.
	private class LoadStoryboardJob extends AbstractImageServiceBlockingJob {
		
		public LoadStoryboardJob() {
			super(RDMUIMessages.Loading);
		}

		/**
		 * A RuntimeException during loading leaves resource null, and the job then changes nothing
		 * and still returns OK.
		 */
		protected IStatus run(IProgressMonitor monitor) {
			SharedResource resource = null;
			try {
				resource = (SharedResource) getModel().eResource().getResourceSet()
				.getResource(
				getModel().getUri().trimFragment(), true);
			} catch (RuntimeException e) {
				// resource stays null
			}
			
			// if the resource could be loaded
			if(resource != null && resource.isLoaded()){			

				// Get title of the current frame being viewed
				int index = 0;
				String title = Messages.EmbeddedStoryEditPart_NoTitle; 						

				Storyboard storyBoard = (Storyboard) resource.getDocument();
				Frame frame = storyBoard.getFrameById(getModel().getUri().fragment());

				// check if we changed the current frame.
				if(!frame.getId().equals(currentFrame)){
					currentFrame = frame.getId();
					// The full URI, fragment included, selects the frame image; a null bundle
					// means no image is available, so the figure shows its loading state instead.
					final ImageBundle bundle = ImageService.getService().getCurrentImage(getModel().getUri(), urlRedirector);
					
					if (bundle != null) {
						// syncExec blocks this job thread until the UI thread has applied the
						// image, since figures may only be changed on the display thread.
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								setImageDescriptor(bundle.getFullsize());
							}
						});
					} else {
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								getFigure().setLoading(true);
							}
						});
					}
				}
				
				// A frame without a name keeps the NoTitle message.
				if(frame.getName() != null)
					title = frame.getName();

				index = storyBoard.getFrameNumberById(getModel().getUri().fragment());
				// For example, frame number 3 named Login gives "3. Login".
				final String labelTitle = new StringBuilder(String.valueOf(index)).append(". ").append(title).toString(); //$NON-NLS-1$

				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						// Button states are recomputed on every refresh because the frame shown
						// may have moved in the story.
						if (prev!=null) prev.setEnabled(prev.calculateEnabled());
						if (next!=null) next.setEnabled(next.calculateEnabled());

						frameLabel.setText(labelTitle);
					}
				});
			}
			
			return Status.OK_STATUS;
		}
	}
	
	protected void refreshVisuals() {
		if(PlatformUI.isWorkbenchRunning()){
			super.refreshVisuals();
			// A pending earlier job is cancelled before the new one is scheduled.
			if (job != null)
				job.cancel();
			
			job = new LoadStoryboardJob();
			// schedule the background job to load the storyboard
			job.schedule();
		}else{
			// No workbench is running, so the same steps run synchronously with no thread hop;
			// here the buttons are updated before the frame lookup.
			super.refreshVisuals();
			
			SharedResource resource = null;
			try {
				resource = (SharedResource) getModel().eResource().getResourceSet().getResource(
						getModel().getUri().trimFragment(), true);
			} catch (RuntimeException e) {
				// resource stays null
			}
			
			// if the resource could be loaded
			if(resource != null && resource.isLoaded()){

				if (prev!=null) prev.setEnabled(prev.calculateEnabled());
				if (next!=null) next.setEnabled(next.calculateEnabled());

				// Get title of the current frame being viewed
				int index = 0;
				String title = Messages.EmbeddedStoryEditPart_NoTitle; 						

				Storyboard storyBoard = (Storyboard) resource.getDocument();
				Frame frame = storyBoard.getFrameById(getModel().getUri().fragment());
				
				// check if we changed the current frame.
				if(!frame.getId().equals(currentFrame)){
					currentFrame = frame.getId();
					// As in the job, a null bundle switches the figure to its loading state.
					ImageBundle bundle = ImageService.getService().getCurrentImage(getModel().getUri(), urlRedirector);
					if(bundle != null){
						setImageDescriptor(bundle.getFullsize());
					}else{
						getFigure().setLoading(true);
					}
				}
				
				if(frame.getName() != null)
					title = frame.getName();

				index = storyBoard.getFrameNumberById(getModel().getUri().fragment());

				// The label is built the same way as in the job, e.g. "2. " followed by the frame
				// name or the NoTitle message.
				frameLabel.setText(new StringBuilder(String.valueOf(index)).append(". ").append(title).toString()); //$NON-NLS-1$
			}
		}
	}
}
