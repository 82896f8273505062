/*
 * A chooser field whose button opens a resource query dialog and stores the URI the user picks,
 * showing its path in the text field. getURI returns that URI, or null until a selection has been
 * made.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.ResourceQueryDialog;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Query and return a resource
 * A text field shows the selected resource 
 * and a button opens a query resource dialog
 *
 */
public class MultiResourcesChooser extends AbstractResourceChooser {
	private URI uri;

	public MultiResourcesChooser(Composite parent, int style, int labelWidth) {
		this(parent, style, labelWidth, null);
	}

	public MultiResourcesChooser(Composite parent, int style,
			final int labelWidth, final String defaultFolder) {
		super(parent, style, labelWidth, defaultFolder);
		setLabelValue(RDMUIMessages.MultiResourcesChooser_resource);  
		setTextFieldWidth(350);
	}

	public URI getURI() {
		return uri;
	}

	protected SelectionListener getButtonSelectionListener() {
		SelectionListener selectionListener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				com.ibm.rdm.repository.client.utils.ResourceQueryUtil.ResourceQueryCriteria queryCriteria;
				// A new query criteria object is requested on each click and handed to the dialog.
				queryCriteria = com.ibm.rdm.repository.client.utils.ResourceQueryUtil.getInstance()
						.newResourceQueryCriteria();
				ResourceQueryDialog dialog = new ResourceQueryDialog(
						getShell(), queryCriteria, false);
				dialog.setShellText(RDMUIMessages.MultiResourcesChooser_open_document); 
				dialog.setOKButtonLabel(RDMUIMessages.MultiResourcesChooser_open); 
				dialog.setSearchFieldLabel(RDMUIMessages.MultiResourcesChooser_enter_term); 
				dialog.setResultsLabel(RDMUIMessages.MultiResourcesChooser_select); 
				if (dialog.open() == Window.OK) {
					// Only the first result is kept. If that entry is null, uri becomes null but
					// the text field keeps its old text; cancelling leaves both unchanged.
					uri = dialog.getResult()[0];

					if (uri != null) {
						resourceText.setText(uri.path());
					}
				}
			}
			
		};
		return selectionListener;
	}

}
