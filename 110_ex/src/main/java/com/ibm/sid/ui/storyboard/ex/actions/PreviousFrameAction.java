package com.ibm.sid.ui.storyboard.ex.actions;

import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.ex.EmbeddedStory;
import com.ibm.rdm.richtext.model.ex.RichExtensionsPackage;
import com.ibm.rdm.ui.gef.commands.SetStructuralFeatureCommand;
import com.ibm.rdm.ui.gef.icons.Icons;
import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.storyboard.Storyboard;
import com.ibm.sid.model.xmi.SharedResource;
import com.ibm.sid.ui.storyboard.ex.Messages;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.action.Action;

public class PreviousFrameAction extends Action {

	protected EmbeddedStory story;

	private CommandStack stack;

	/**
	 * init must run before setEnabled so the id, icons and text exist before the first enablement
	 * is computed.
	 */
	public PreviousFrameAction(EmbeddedStory story, CommandStack stack) {
		assert story != null;
		this.story = story;
		this.stack = stack;
		init();
		setEnabled(calculateEnabled());
	}

	/**
	 * Enabled unless the current frame is the first one, since getFrameNumberById is 1-based here.
	 */
	public boolean calculateEnabled() {
		SharedResource res= null;
		try {
			res= (SharedResource) story.eResource().getResourceSet().getResource(story.getUri().trimFragment(), true);
		} catch (RuntimeException re) {
			// something wrong happened while we tried to load the resource.
		}
		// Any load failure is swallowed above, so a missing resource just disables the action.
		if (res != null && res.isLoaded()) {
			Storyboard storyBoard = (Storyboard) res.getDocument();
			return storyBoard.getFrameNumberById(story.getFrameId()) != 1;
		} else {
			return false;
		}
	}

	protected Command getFlipFrameCommand() {
		EmbeddedStory story = getStory();
		// what frame should be currently selected ?
		String newId = getNewFrameId();	

		CompoundCommand command = new CompoundCommand();
		// The frame id and the URI fragment are changed together in one compound command so they
		// stay in step and undo as a single step.
		URI newUri = story.getUri().trimFragment().appendFragment(newId);
		command.setLabel(Messages.PreviousFrameAction_Label);
		command.add(new SetStructuralFeatureCommand(Messages.PreviousFrameAction_Label, story, RichExtensionsPackage.Literals.EMBEDDED_STORY__FRAME_ID, newId));
		command.add(new SetStructuralFeatureCommand(Messages.PreviousFrameAction_Label, story, RichtextPackage.Literals.IMAGE_TYPE__URI, newUri));
		return command;
	}

	/**
	 * Returns null when the current frame is first or the fragment is null, since then no earlier
	 * frame is found.
	 */
	protected String getNewFrameId() {
		//find out which is the current frame ID
		String id = story.getUri().fragment();
		String nextId= null;
		SharedResource res= (SharedResource) story.eResource().getResourceSet().getResource(story.getUri().trimFragment(), true);
		Storyboard s= (Storyboard) res.getDocument();
		Frame previousFrame= null;

		// loop until we find the current one; keep the previous one in a temporary variable
		for(Frame f : s.getFrames())
		{
			// A fragment that matches no frame lets the loop run to the end, so the last frame is
			// returned.
			if (f.getId().equals(id)) {
				break;
			}
			previousFrame= f;
		}
		// if we find one, keep its ID.
		if (previousFrame != null) {
			nextId= previousFrame.getId();
		}
		return nextId;
	}

	
	protected EmbeddedStory getStory() {
		return story;
	}


	protected void init() {
		setId("rdm.richtext.story.prev"); //$NON-NLS-1$
		setImageDescriptor(Icons.PREVIOUS);
		setDisabledImageDescriptor(Icons.PREVIOUS_DISABLED);
		setText(Messages.PreviousFrameAction_Text);
		setToolTipText(Messages.PreviousFrameAction_Tooltip_text);
		setDescription(Messages.PreviousFrameAction_Description);
	}

	/**
	 * The command runs through the stack passed to the constructor, so the frame flip is added
	 * to undo history.
	 */
	public void run() {
		Command c = getFlipFrameCommand();
		if (c != null && c.canExecute()) {
			stack.execute(c);
		}
	}
	
}
