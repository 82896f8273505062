/*
 * Sets a picture's image to a resource chosen from the repository. With one selected object found
 * as a Picture, run asks chooseResource for a resource of one of the listed image MIME types and,
 * unless the answer is null, executes a command that sets the picture's user image.
 */
package com.ibm.sid.ui.rdm.actions;

import com.ibm.rdm.ui.gef.commands.SetStructuralFeatureCommand;
import com.ibm.sid.model.widgets.Picture;
import com.ibm.sid.model.widgets.UserImage;
import com.ibm.sid.model.widgets.WidgetsFactory;
import com.ibm.sid.model.widgets.WidgetsPackage;
import com.ibm.sid.ui.rdm.Messages;

import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorPart;

/**
 * Shows an image from the repository in the selected picture.
 */
public class ChooseRemoteImageAction extends SIDSelectionAction {

	public static final String ID = "sid.image.select"; //$NON-NLS-1$

	/**
	 * Only these four MIME types are passed to chooseResource.
	 */
	private static final String[] IMAGE_TYPES = { "image/png", "image/gif", "image/jpeg", "image/bmp" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	public ChooseRemoteImageAction(IEditorPart editor) {
		super(editor);
		setId(ID);
		setText(Messages.ChooseRemoteImageAction_Text);
	}

	protected boolean calculateEnabled() {
		return getSelectedModels(Picture.class).size() == 1 && getSelectedObjects().size() == 1;
	}

	public void run() {
		Picture picture = getSelectedModels(Picture.class).get(0);
		URI image = chooseResource(getText(), Messages.ChooseRemoteImageAction_Label, IMAGE_TYPES);
		if (image == null)
			return;
		// A new UserImage is made for each choice, so the picture's earlier user image is replaced
		// rather than edited.
		UserImage userImage = WidgetsFactory.eINSTANCE.createUserImage();
		userImage.setSrc(image);
		execute(new SetStructuralFeatureCommand(getText(), picture, WidgetsPackage.Literals.PICTURE__USER_IMAGE, userImage));
	}
}
