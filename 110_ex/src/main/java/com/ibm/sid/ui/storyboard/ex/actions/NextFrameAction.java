/*
 * Variant of PreviousFrameAction that moves an embedded story to the storyboard frame after its
 * current one. It overrides only enablement, the choice of target frame id, and the action's id,
 * icons and labels. The flip command and its run through the command stack come from the
 * superclass. Both overrides find the storyboard by removing the fragment from the story's URI and
 * loading that resource from the story's resource set.
 */
package com.ibm.sid.ui.storyboard.ex.actions;

import com.ibm.rdm.richtext.model.ex.EmbeddedStory;
import com.ibm.rdm.ui.gef.icons.Icons;
import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.storyboard.Storyboard;
import com.ibm.sid.model.xmi.SharedResource;
import com.ibm.sid.ui.storyboard.ex.Messages;

import org.eclipse.gef.commands.CommandStack;

public class NextFrameAction extends PreviousFrameAction {

	public NextFrameAction(EmbeddedStory story, CommandStack stack) {
		super(story, stack);
	}

	
	@Override
	public boolean calculateEnabled() {
		SharedResource res= null;
		try {
			res= (SharedResource) story.eResource().getResourceSet().getResource(story.getUri().trimFragment(), true);
		} catch (RuntimeException re) {
			// something wrong happened while we tried to load the resource.
		}
		if (res != null && res.isLoaded()) {
			Storyboard storyBoard = (Storyboard) res.getDocument();
			// The action is disabled when the frame number equals the frame count: with three
			// frames, a current frame numbered 3 gives false.
			return storyBoard.getFrameNumberById(story.getFrameId()) != storyBoard.getFrames().size();
		} else {
			return false;
		}
	}


	@Override
	protected String getNewFrameId() {
		//find out which is the current frame ID
		String id = story.getUri().fragment();
		SharedResource res= (SharedResource) story.eResource().getResourceSet().getResource(story.getUri().trimFragment(), true);
		Storyboard s= (Storyboard) res.getDocument();

		// assume the next frame is also the last one
		String nextId= s.getFrames().get(s.getFrames().size() - 1).getId();

		// find the one just after the current one
		boolean found = false;
		for(Frame f : s.getFrames())
		{
			if (found) {
				nextId= f.getId();
				break;
			}
			// An empty or missing fragment marks the first frame as found, so the second frame is
			// chosen. If the current frame is the last one, the loop ends and the last frame's id
			// stands.
			found = id == null || id.equals("") || f.getId().equals(id); //$NON-NLS-1$
		}
		return nextId;
	}


	@Override
	protected void init() {
		setId("rdm.richtext.story.next"); //$NON-NLS-1$
		setImageDescriptor(Icons.NEXT);
		setDisabledImageDescriptor(Icons.NEXT_DISABLED);
		setText(Messages.NextFrameAction_Text);
		setToolTipText(Messages.NextFrameAction_Tooltip_text);
		setDescription(Messages.NextFrameAction_Description);
	}
	
}
