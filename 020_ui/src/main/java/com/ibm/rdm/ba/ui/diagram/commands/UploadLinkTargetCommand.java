/*
 * Rewrites the link target held in a caller's options map: a string target is parsed into an EMF
 * URI, and a file URI is uploaded through the UI facade and replaced by the returned URI. The
 * caller reads the result back from the LINK__HREF key of the same map after execution.
 */
package com.ibm.rdm.ba.ui.diagram.commands;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.base.facade.UIFacade;

import java.net.URISyntaxException;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.PlatformUI;

public class UploadLinkTargetCommand extends AbstractEMFOperation {

	private Map<Object, Object> options;

	public UploadLinkTargetCommand(TransactionalEditingDomainImpl domain, Map<Object, Object> options) {
		super(domain, Messages.UploadLinkTargetCommand_uploadTitle, options);
		this.options = options;
	}

	public IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		if (options != null) {
			Object value = options.get(RichtextPackage.Literals.LINK__HREF);
			if (value != null) {
				URI uri = null;
				if (value instanceof String) {
					// The string is parsed with escaping enabled and stored back at once, so the
					// key holds a URI even when no upload follows.
					uri = URI.createURI((String) value, true);
					options.put(RichtextPackage.Literals.LINK__HREF, uri);
				} else if (value instanceof URI) {
					uri = (URI) value;
				}
				if (uri != null) {
					// Only file URIs are uploaded; other schemes keep their value, and values of
					// any other type are left untouched.
					if (uri.isFile()) {
						URI newURI = uploadFile(uri);
						if (newURI == null) {
							// On cancel the map still holds the parsed local file URI, not an
							// uploaded one.
							return Status.CANCEL_STATUS;
						}
						options.put(RichtextPackage.Literals.LINK__HREF, newURI);
					}
				}
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * uploads the file pointed at by uri and returns the new URI.
	 * 
	 * @param uri
	 * @return null if the upload failed.
	 */
	public static URI uploadFile(URI uri) {
		try {
			return UIFacade.getInstance().uploadFile(uri, Messages.UploadLinkTargetCommand_uploadTitle,
					Messages.UploadLinkTargetCommand_uploadDesc);
		} catch (URISyntaxException e) {
			// A syntax error is both logged with the target URI and shown in a dialog on the
			// active window before null is returned.
			CommonUIPlugin.getPlugin().getLog().log(
					new Status(IStatus.ERROR, CommonUIPlugin.getPlugin().getBundle().getSymbolicName(), NLS.bind(
							Messages.UploadLinkTargetCommand_errorUploadingDesc, uri.toString()), e));
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					Messages.UploadLinkTargetCommand_errorUploadingTitle, NLS.bind(
							Messages.UploadLinkTargetCommand_errorUploadingDesc, uri.toString()));
			return null;
		}
	}

}
