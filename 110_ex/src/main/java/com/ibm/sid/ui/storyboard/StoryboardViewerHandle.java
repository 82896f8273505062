/*
 * Sets up a viewer on a storyboard document. It installs the sketch root edit part and the
 * storyboard edit part factory, then shows the storyboard's first frame. The storyboard and the
 * shown frame are kept in fields for the getters.
 */
package com.ibm.sid.ui.storyboard;

import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.storyboard.Storyboard;
import com.ibm.sid.model.xmi.SharedResource;
import com.ibm.sid.ui.editor.SIDGraphicalViewerHandle;
import com.ibm.sid.ui.sketch.editparts.SketchRootEditPart;
import com.ibm.sid.ui.storyboard.editparts.StoryboardEditPartFactory;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;

/**
 * A viewer on a storyboard: it shows one frame at a time, the first unless told otherwise.
 */
public class StoryboardViewerHandle extends SIDGraphicalViewerHandle {

	protected Storyboard story;

	protected Frame currentFrame;

	protected void configureViewer(GraphicalViewer viewer, Resource resource, URLRedirector redirector) {
		// A null editor part: no editor owns this edit domain.
		viewer.setEditDomain(new DefaultEditDomain(null));
		viewer.setRootEditPart(new SketchRootEditPart());
		viewer.getControl().setBackground(ColorConstants.listBackground);
		// The factory has to be set before setViewerContentsFromResource, because setContents
		// creates the edit parts through it.
		viewer.setEditPartFactory(new StoryboardEditPartFactory());
		setViewerContentsFromResource(viewer, (SharedResource) resource);
	}

	/**
	 * Shows the storyboard's first frame.
	 */
	protected void setViewerContentsFromResource(GraphicalViewer viewer, SharedResource resource) {
		// The resource's document must be a Storyboard, or the cast fails.
		story = (Storyboard) resource.getDocument();
		// An empty storyboard leaves currentFrame null, and the viewer then gets null contents.
		currentFrame = story.getFrames().isEmpty() ? null : story.getFrames().get(0);
		viewer.setContents(currentFrame);
	}

	public Storyboard getStoryboard() {
		return story;
	}

	public Frame getCurrentFrame() {
		return currentFrame;
	}
}
