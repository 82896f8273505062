/*
 * Adds a comment to the selected edit part through the comments sidebar. The action is enabled
 * only when exactly one object is selected, that part resolves to a fragment location id, and, if
 * it is an IFragment2, it allows commenting. run resolves the same id, makes the sidebar visible
 * and asks its composite to add a comment at that location. run does nothing when there is no id
 * or no sidebar section.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.ui.gef.actions.IMiniAction;
import com.ibm.rdm.ui.gef.actions.SingleSelectionAction;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.IFragment2;
import com.ibm.rdm.ui.gef.highlight.Highlight;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

public class EditCommentAction extends SingleSelectionAction implements
		IMiniAction
{

	/**
	 * Public static and not final; EditDiagramCommentAction sets its own id in init instead.
	 */
	public static String ID = Highlight.COMMENT.getActionId();
	public ImageDescriptor miniIcon;

	public EditCommentAction(IWorkbenchPart part, EditPartViewer viewer)
	{
		super(part);
		setSelectionProvider(viewer);
	}

	/**
	 * Reads the static ID when init runs; the image and the mini icon are both loaded from the
	 * same file.
	 */
	@Override
	protected void init()
	{
		setId(ID);
		setActionDefinitionId(ID);
		setText(Messages.EditCommentAction_Add);
		setToolTipText(Messages.EditCommentAction_AddTooltip);
		setImageDescriptor(ImageDescriptor.createFromFile(
				EditCommentAction.class, "add_comment.gif")); //$NON-NLS-1$
		setMiniIcon(ImageDescriptor.createFromFile(EditCommentAction.class,
				"add_comment.gif")); //$NON-NLS-1$
	}

	
	/**
	 * Example: a single selected IFragment2 that forbids commenting returns false even when it has
	 * a location id; with two objects selected the result is false before the part is checked.
	 */
	@Override
	protected boolean calculateEnabled(EditPart editpart) {
		
		if (getSelectedObjects().size() != 1 )
		{
			return false;
		}
		if(editpart instanceof IFragment2) {
			if(!((IFragment2)editpart).allowCommenting()){
				return false;
			}
		}

		// Check if the selected part has a fragment id
		if(getSelectedFragmentId() != null) {
			return true;
		}
		
		return false;
	}
	
	
	public ImageDescriptor getMiniIcon()
	{
		return miniIcon;
	}

	public void run()
	{

		// Get the fragment we'll be adding the comment too.
		String locationId = getSelectedFragmentId();
		if (locationId == null)
			return;

		// Get the comments sidebar section
		CommentsSidebarSection section = getWorkbenchPart().getAdapter(CommentsSidebarSection.class);
		// The workbench part has no comments sidebar, so there is nowhere to add the comment.
		if (section == null)
			return;
		
		CommentSidebarComposite content = section.getContent();
		
		// Ensure the Sidebar is open
		section.makeVisible();
		
		// Add the comment.
		content.addCommentFor(locationId);
	}

	/**
	 * Resolves the target part as an IFragment, either by its type or through its adapter, and
	 * returns that fragment's location id. Returns null when nothing is selected or no fragment is
	 * found.
	 */
	protected String getSelectedFragmentId()
	{
		IFragment fragment = null;
		EditPart selected = getSelectedPart();
		if (selected == null)
			return null;
		
		if (selected instanceof IFragment)
		{
			fragment = (IFragment) selected;
		}
		else
		{
			fragment = selected.getAdapter(IFragment.class);
		}
		if (fragment != null)
		{
			return fragment.getLocationId();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Does nothing when the same descriptor instance is set again; otherwise it fires an IMAGE
	 * property change so listeners pick up the new icon.
	 */
	private void setMiniIcon(ImageDescriptor imageDesc)
	{
		if (imageDesc == miniIcon)
			return;

		miniIcon = imageDesc;
		firePropertyChange(IAction.IMAGE, null, miniIcon);
	}

}
