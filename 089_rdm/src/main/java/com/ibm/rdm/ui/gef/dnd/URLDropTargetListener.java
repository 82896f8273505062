/*
 * Handles drops of URL data onto a GEF viewer by turning each drop into a URLDropRequest and
 * running the command the target edit part returns for it. On drop, the request is first refreshed
 * from the current SWT event: the drop detail, the drop location and, if the request has none yet,
 * the URLs read from the transfer data. The hook preExecute, a null target or a missing or
 * non-executable command each set the event detail to DND.DROP_NONE to reject the drop. Otherwise
 * the command runs on the viewer's command stack.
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

/**
 * A DropTarget listener that drops URLs using {@link URLDropRequest}.
 * 
 */
public class URLDropTargetListener extends AbstractTransferDropTargetListener {

	public URLDropTargetListener(EditPartViewer viewer, Transfer xfer) {
		super(viewer, xfer);
		// With this off, drag feedback is not tied to whether the command can execute; handleDrop
		// checks that itself before running it.
		setEnablementDeterminedByCommand(false);
	}

	@Override
	protected Request createTargetRequest() {
		return new URLDropRequest();
	}

	@Override
	protected void handleDrop() {
		// The request and the target edit part must be refreshed before preExecute and getCommand,
		// because both read the request's detail, location and URLs.
		updateTargetRequest();
		updateTargetEditPart();

		boolean preExecuteResult = preExecute();
		if (!preExecuteResult) {
			// pre execute failed. Reject DnD.
			getCurrentEvent().detail = DND.DROP_NONE;
			return;
		}
		
		if (getTargetEditPart() != null) {
			Command command = getCommand();
			if (command == null || !command.canExecute()) {
				// the command is not executable. Reject DnD.
				getCurrentEvent().detail = DND.DROP_NONE;
			} else {
				setFocus();
				try {
					// Running the command through the edit domain's stack lets it be undone and
					// updates the stack's dirty state.
					getViewer().getEditDomain().getCommandStack().execute(command);
				}
				catch (CommandExecutionException e) {
					// A failed command is logged and reported in an error dialog on the active
					// workbench shell, and the drop detail is left unchanged.
					RDMPlatform.log("com.ibm.rdm.ui.gef", e);
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), CommandExecutionException.ERROR_TITLE, e.getMessage());
				}
			}
		}
		else {
			// Reject DnD.
			getCurrentEvent().detail = DND.DROP_NONE;
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#updateTargetRequest()
	 */
	@Override
	protected void updateTargetRequest() {
		URLDropRequest req = (URLDropRequest) getTargetRequest();
		// A request already marked DROP_NONE keeps that rejection and copies it back to the event;
		// any other detail is taken from the event.
		if (req.getDetail() == DND.DROP_NONE) {
			getCurrentEvent().detail = req.getDetail();
		} else {
			req.setDetail(getCurrentEvent().detail);
		}
		req.setLocation(getDropLocation());
		// URLs are read only while the request's list is empty, so transfer data is converted at
		// most once per request.
		if (req.getURLs().isEmpty()) {
			req.setURLs(getURLs());
		}
	}

	/**
	 * @param urls URL strings
	 * @return List<URL> of urls
	 * @throws MalformedURLException
	 */
	protected static List<URL> toURLs(String... urls) throws MalformedURLException {
		List<URL> result = new ArrayList<URL>(urls.length);
		for (String url : urls) {
			result.add(new URL(url));
		}
		return result;
	}

	protected <T> T getCurrentTransferData() {
		try {
			// The transfer's own public nativeToJava(TransferData) is found by reflection and
			// called with the event's current data type.
			Method nativeToJava = getTransfer().getClass().getMethod("nativeToJava", new Class[] {TransferData.class}); //$NON-NLS-1$
			return (T) nativeToJava.invoke(getTransfer(), getCurrentEvent().currentDataType);
		} catch (ClassCastException e) {
			throw e;
		} catch (Exception e) {
			RDMPlatform.log("com.ibm.rdm.ui.gef", e);
			return null;
		}
	}

	/**
	 * @return List<URL> of urls
	 */
	protected List<URL> getURLs() {
		try {
			// The transfer data is taken as one string, so the result holds a single URL.
			return toURLs((String) getCurrentTransferData());
		} catch (MalformedURLException e) {
		}
		return null;
	}

	/**
	 * A pre-execute method for custom behavior
	 * @return true is execution should continue, else false
	 */
	protected boolean preExecute() {
		return true;
	}
	
	private void setFocus() {
		Widget widget = getCurrentEvent().widget;
		if (widget instanceof DropTarget)
			((DropTarget)widget).getControl().forceFocus();
	}

}
