/*
 * Shows a file-backed editor input in an embedded browser viewer. When the input's file exists,
 * the viewer loads the file's OS path as its URL and becomes the root context control; otherwise
 * error content is built instead and no browser is created. A progress listener sets a flag once
 * the page reports that loading has completed.
 */
package com.ibm.rdm.ui.external.editors;

import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.internal.browser.BrowserViewer;

public class HTMLEditor extends RDMExternalEditor {
	
	private boolean completed;
	
	public HTMLEditor() {
		usesMonitor = false;
	}

	protected BrowserViewer browser;
	protected void createEditorContent(Composite parent) {
		if (!getPathEditorInput().exists()) {
			createErrorContent(parent);
		} else {
			// BrowserViewer style bits
			int flags = 14;
			browser = new BrowserViewer(parent, flags);
			browser.setURL(getPathEditorInput().getPath().toOSString());
			
			browser.getBrowser().addProgressListener(new ProgressListener() {
				public void changed(ProgressEvent event) {
				}

				public void completed(ProgressEvent event) {
					completed = true;
				}
			});
			
			setRootContextControl(browser);
		}
	}

	protected void openEditor() {
	}
}
