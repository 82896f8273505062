package com.ibm.rdm.ui.dnd;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.util.TransferDropTargetListener;

/**
 * Generic factory for constructing a TransferDropTargetLister for a given EditPartViewer
 * and Transfer (i.e. FileTransfer). Note that this factory makes respects the priority of
 * IFile drops and then URL drops. However if you wish to provide additional or new TransferDropListeners,
 * override the factory.
 * 
 *
 */
public class DropListenerFactory implements IAdapterFactory {

	/**
	 * The adaptable is cast without a check; passing anything but an EditPartViewer throws
	 * ClassCastException.
	 */
	public Object getAdapter(Object editorPartViewer, Class adapterType) {
		
			EditPartViewer viewer = (EditPartViewer) editorPartViewer;
		
			// Order matters: file drops come before URL drops. Archives are not supported for the
			// file listener, so its facade decides what may be uploaded. Any other adapter type
			// gets null.
			final TransferDropTargetListener[] constraints = adapterType == TransferDropTargetListener.class 
				? new TransferDropTargetListener[] { 
						new UploadDropTargetListener.FileUploadDropTargetListener(viewer, false),
						new UploadDropTargetListener.URLDropTargetListener(viewer),
				}
				: null;
		return constraints;
	}

	public Class[] getAdapterList() {
		// No adapter types are declared.
		return null;
	}

}
