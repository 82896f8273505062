/*
 * GEF drop listener that turns a dropped URL string into a URLDropRequest, asks the target edit
 * part for a command, and runs that command on the viewer's command stack. handleDrop refreshes
 * the request and the target, lets subclasses veto through preExecute, and sets DROP_NONE when
 * there is no target, no executable command, or a veto. The URL text is read by reflectively
 * calling nativeToJava on the listener's Transfer.
 */
package com.ibm.rdm.ui.gef.dnd;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.commands.CommandExecutionException;
import com.ibm.rdm.ui.gef.requests.URLDropRequest;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

public class URLDropTargetListener extends AbstractTransferDropTargetListener {

	public URLDropTargetListener(EditPartViewer viewer, Transfer xfer) {
		super(viewer, xfer);
		// Drag-over enablement is not tied to whether a command exists, so handleDrop checks the
		// command itself before executing.
		setEnablementDeterminedByCommand(false);
	}

	@Override
	protected Request createTargetRequest() {
		return new URLDropRequest();
	}
	
	@SuppressWarnings("restriction")
	@Override
	protected void handleDrop() {

		// Both refreshes must run before getCommand, which builds the command from the current
		// request and target edit part.
		updateTargetRequest();
		updateTargetEditPart();

		boolean preExecuteResult = preExecute();
		if (!preExecuteResult) {
			// DROP_NONE tells the drag source that no drop took place.
			getCurrentEvent().detail = DND.DROP_NONE;
			return;
		}

		if (getTargetEditPart() != null) {
			Command command = getCommand();
			if (command == null || !command.canExecute())
				getCurrentEvent().detail = DND.DROP_NONE;
			else { 
				setFocus();
				try {

					getViewer().getEditDomain().getCommandStack()
							.execute(command);

				} catch(CommandExecutionException ex) {
					// A failed command is logged and reported in an error dialog on the active
					// window's shell; the event detail is left unchanged.
					RDMPlatform.log("com.ibm.rdm.ui.gef.base", ex); //$NON-NLS-1$
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), CommandExecutionException.ERROR_TITLE, ex.getMessage());
				}
			}
		} else
			getCurrentEvent().detail = DND.DROP_NONE;

	}
	
	protected void updateTargetRequest() {
		URLDropRequest req = (URLDropRequest) getTargetRequest();
		// A request detail of FEEDBACK_NONE is pushed onto the event; any other request detail is
		// replaced by the event's current detail.
		if (req.getDetail() == DND.FEEDBACK_NONE)
			getCurrentEvent().detail = req.getDetail();
		else {
			req.setDetail(getCurrentEvent().detail);
		}
		req.setLocation(getDropLocation());
		// URLs are read only while the request's list is empty, so later updates during the same
		// drop keep the first list.
		if (req.getURLs().isEmpty())
			req.setURLs(getURLs());
	}
	
	/**
	 * Each string must parse as a URL; the first malformed one throws and no list is returned, and
	 * zero arguments give an empty list.
	 */
	protected static List<URL> toURLs(String... urls) throws MalformedURLException {
		List<URL> result = new ArrayList<URL>(urls.length);
		for (String url:urls)
			result.add(new URL(url));
		return result;
	}
	
	@SuppressWarnings("unchecked")
	protected <T> T getCurrentTransferData() {
	  try {
	  	//convert the transfer data using the transfer provided by the contextual transfer drop target
	  	Method nativeToJava = getTransfer().getClass().getMethod("nativeToJava", TransferData.class); //$NON-NLS-1$
			return (T) nativeToJava.invoke(getTransfer(), getCurrentEvent().currentDataType);
			
		} catch(ClassCastException e) {

		  throw e;
		  
		} catch (Exception e) { 
			
			RDMPlatform.log("com.ibm.rdm.ui.gef.base", e); //$NON-NLS-1$
		}
		return null;
	}
	
	protected List<URL> getURLs() {
		try {
			// The transfer data is passed as one varargs element; a malformed URL gives null
			// instead of a list.
			return toURLs((String) getCurrentTransferData());
		} catch (MalformedURLException caught) {
			return null;
		}
	}
	
	/**
	 * Hook for subclasses; returning false cancels the drop before any command is looked up.
	 */
	protected boolean preExecute() {
		return true;
	}
	
	private void setFocus() {
		// Focus moves to the drop control before the command runs, but only when the event's
		// widget is a DropTarget.
		Widget widget = getCurrentEvent().widget;
		if (widget instanceof DropTarget)
			((DropTarget) widget).getControl().forceFocus();
	}
}
