/*
 * Chosen by ConvertedResource.create for MimeTypeRegistry.STORY, it renders one storyboard frame.
 * Before the shared loading in ConvertedSketchingResource runs, it passes the request's frame
 * index to its own viewer handle, which then makes that frame the viewer contents.
 */
package com.ibm.rdm.web.htmlgen.convert;

import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;
import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.storyboard.Storyboard;
import com.ibm.sid.model.xmi.SharedResource;
import com.ibm.sid.ui.storyboard.StoryboardImageProvider;
import com.ibm.sid.ui.storyboard.StoryboardViewerHandle;

import org.eclipse.gef.GraphicalViewer;

public class ConvertedStoryboard extends ConvertedSketchingResource
{

	public ConvertedStoryboard(LogicalResource resource)
	{
		super(resource);
	}

	GraphicalViewerHandle createGraphicalViewerHandle()
	{
		return new WebStoryboardViewerHandle();
	}

	ImageProvider createImageProvider()
	{
		return new StoryboardImageProvider();
	}

	void initGraphicalViewerHandle(GraphicalViewerHandle viewerHandle, String resourceURL,
			URLRedirector urlRedirector)
	{
		((WebStoryboardViewerHandle) viewerHandle).setInitialFrameIndexToUse(resource.index);
		// The frame index is set first so that it is already in place when the handle receives the
		// loaded resource.
		super.initGraphicalViewerHandle(viewerHandle, resourceURL, urlRedirector);
	}

	/**
	 * Viewer handle whose content loading is overridden to show a single frame picked by index.
	 */
	static class WebStoryboardViewerHandle extends StoryboardViewerHandle
	{

		private int initialFrameIndexToUse;

		public void setInitialFrameIndexToUse(int index)
		{
			initialFrameIndexToUse = index;
		}

		protected void setViewerContentsFromResource(GraphicalViewer viewer, SharedResource resource)
		{
			// Set the requested frame directly as the viewer contents.
			story = (Storyboard) resource.getDocument();
			// The index comes from the request's frame-index parameter and is 0 when that
			// parameter is absent; an index outside the storyboard's frames makes get throw.
			currentFrame = story.getFrames().get(initialFrameIndexToUse);
			viewer.setContents(currentFrame);
		}
	}

}
