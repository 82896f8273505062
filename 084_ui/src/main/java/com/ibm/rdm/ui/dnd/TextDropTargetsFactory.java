/*
 * Supplies an editor viewer with two drop listeners, file first and URL second; the file listener
 * has archive support off, so the facade filters which files upload.
 */
package com.ibm.rdm.ui.dnd;

import com.ibm.rdm.ui.gef.dnd.DropTargetFactory;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.util.TransferDropTargetListener;

public class TextDropTargetsFactory extends DropTargetFactory  {

	public TransferDropTargetListener[] createDropTargets(EditPartViewer viewer) {
		return new TransferDropTargetListener[] { 				
				new UploadDropTargetListener.FileUploadDropTargetListener(viewer, false),				
				new UploadDropTargetListener.URLDropTargetListener(viewer)
		};
	}
}
