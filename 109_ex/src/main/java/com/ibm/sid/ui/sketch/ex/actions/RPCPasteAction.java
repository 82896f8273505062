/*
 * Pastes clipboard content into a sketch, turning a raw clipboard image into a new Picture widget
 * whose image is first uploaded to a server. run checks the clipboard for image data and, if there
 * is some, uploads it before the inherited paste runs. getClipboardContents then supplies the
 * Picture in place of the usual content. The UserImage field links the two: getClipboardContents
 * creates it and uploadImage writes the returned address into it.
 */
package com.ibm.sid.ui.sketch.ex.actions;

import com.ibm.rdm.ui.upload.ImageDataUploadWizard;
import com.ibm.sid.model.diagram.DiagramFactory;
import com.ibm.sid.model.widgets.Picture;
import com.ibm.sid.model.widgets.UserImage;
import com.ibm.sid.model.widgets.WidgetsFactory;
import com.ibm.sid.ui.sketch.actions.PasteAction;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.IWorkbenchPart;

public class RPCPasteAction extends PasteAction {

	/**
	 * UserImage of the Picture built by the most recent getClipboardContents call.
	 */
	private UserImage image;
	
	public RPCPasteAction(IWorkbenchPart part) {
        super(part);
	}

	protected Object getClipboardContents() {
		ImageData imageData = getImageData();
		if (imageData != null) {
			List list = new ArrayList();
			Picture picture = WidgetsFactory.eINSTANCE.createPicture();
			image = WidgetsFactory.eINSTANCE.createUserImage();
			picture.setUserImage(image);
			picture.setConstraint(DiagramFactory.eINSTANCE.createEPoint());
			list.add(picture);
			return list;
		}
		return super.getClipboardContents();
	}

	protected ImageData getImageData() {
		Clipboard cb = new Clipboard(null);
		// SWT returns null when the clipboard holds no image, which switches the other methods
		// between the image path and the inherited paste.
		ImageData imageData = (ImageData)cb.getContents(ImageTransfer.getInstance());
		cb.dispose();
		return imageData;
	}
	
	public void run() {
		ImageData imageData = getImageData();
		boolean run = true;
		if (imageData!=null) {
			// A cancelled or failed upload gives false, so nothing is pasted; with no image, run
			// stays true and the ordinary paste goes ahead.
			run = uploadImage(imageData);
		}
		
		if (run) {
			super.run();
		}
	}
	
	/**
	 * Uploads the image if valid to the server
	 * if successful, sets the image src
	 * 
	 * @return true if upload successful
	 */
	protected boolean uploadImage(ImageData imageData) {
		IStructuredSelection selection = new StructuredSelection(getSelectedObjects());
		URL url = ImageDataUploadWizard.upload(imageData, selection);
		boolean result = false;
		if (url!=null) {
			image.setSrc(URI.createURI(url.toString()));
			result = true;
		}
		return result;
	}
}
