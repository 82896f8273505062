/*
 * Supplies an executable extension factory that returns SWT's shared URLTransfer instance, so
 * configuration can name that transfer as a class.
 */
package com.ibm.rdm.ui.gef.dnd;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExecutableExtensionFactory;
import org.eclipse.swt.dnd.URLTransfer;

public class DropTargetExtensions {

	public static final class URLTransferFactory implements IExecutableExtensionFactory {

		public Object create() throws CoreException {
			return URLTransfer.getInstance();
		}
	}
}
