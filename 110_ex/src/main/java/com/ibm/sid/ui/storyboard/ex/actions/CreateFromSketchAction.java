/*
 * Workbench action that lets the user pick a sketch resource and make it the master of the
 * storyboard's current frame. run gets a URI from determineWhichSketch, which shows a resource
 * query dialog limited to the sketch MIME type. If a sketch is chosen, run executes an
 * InheritSketchCommand on the frame that getCurrentFrame obtains through the part's
 * RootStoryboardContext adapter. The action is enabled only while that frame has no master, and
 * getDefaultProject gives the dialog the project of the editor's input.
 */
package com.ibm.sid.ui.storyboard.ex.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.ui.dialogs.ResourceQueryDialog;
import com.ibm.rdm.ui.gef.palette.PaletteUtil;
import com.ibm.rdm.ui.utils.EditorUtil;
import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.ui.sketch.commands.InheritSketchCommand;
import com.ibm.sid.ui.storyboard.StoryboardPlugin;
import com.ibm.sid.ui.storyboard.contexts.RootStoryboardContext;
import com.ibm.sid.ui.storyboard.ex.Messages;

import java.util.Arrays;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("restriction")
public class CreateFromSketchAction extends WorkbenchPartAction {

	public CreateFromSketchAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Returns true only when the current frame has no master, so a frame that already inherits a
	 * sketch cannot be given another one this way.
	 */
	@Override
	protected boolean calculateEnabled() {
		//enabled only if the current frame does not already have a master
		if (getCurrentFrame().getMaster() == null) {
			return true;
		}
		return false;
	}

	private URI determineWhichSketch() {
		// launch the dialog to pick the sketch
		ResourceQueryUtil.ResourceQueryCriteria criteria= ResourceQueryUtil.getInstance().newResourceQueryCriteria();
		criteria.setMimeTypes(Arrays.asList(new String[]{"application/x-com.ibm.sid.sketch+xml"})); //$NON-NLS-1$
		// The project passed here may be null, which getDefaultProject returns for a non-editor
		// part or an input without a project.
		ResourceQueryDialog dialog= new ResourceQueryDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), criteria, false, getDefaultProject());
	    dialog.setDefaultSearchFieldText("");
	    dialog.setShellText(Messages.CreateFromSketchAction_Dialog_text);
	    dialog.setSearchFieldLabel(Messages.CreateFromSketchAction_Dialog_label);
	    dialog.create();
	    if(dialog.open() == Window.OK) {
	    	// Only the first selected URI is used, and a cancelled dialog gives null, which run
	    	// treats as nothing to do.
	    	return dialog.getResult()[0];
	    } else {
	    	return null;
	    }
	}

	protected Frame getCurrentFrame() {
		RootStoryboardContext context = getWorkbenchPart().getAdapter(RootStoryboardContext.class);
		return context.getCurrentFrame();
	}

	@Override
	protected void init() {
		setId("com.ibm.sid.fromSketch"); //$NON-NLS-1$
		setText(Messages.CreateFromSketchAction_Text);
		setToolTipText(Messages.CreateFromSketchAction_Tooltip_text);
		setImageDescriptor(PaletteUtil.loadImage(StoryboardPlugin.getDefault(), "icons/", "sketch-frame")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void run() {
		URI picked = determineWhichSketch();
		if (picked != null) {
			// execute comes from WorkbenchPartAction and runs the command through the part's
			// command stack, which keeps it in undo history.
			execute(new InheritSketchCommand(getCurrentFrame(), picked));	
		}
	}

	/**
	 * @return a default project to use for the resource query dialog 
	 */
	protected Project getDefaultProject() {
		IWorkbenchPart part = getWorkbenchPart();
		if (part instanceof IEditorPart) {
			// Each step can fall through to null: a part that is not an editor, an input with no
			// URI, or a URI that maps to no project.
			URI uri = EditorUtil.getEditorInputURI((IEditorPart) part);
			if (uri != null) {
				Project p= ProjectUtil.getInstance().getProject(uri.toString());
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}
}
