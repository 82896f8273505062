/*
 * Wraps NewResourcePanel so that, once the base has built its controls, the type selector is fixed
 * on its first entry and disabled, leaving the user no choice of type.
 */
package com.ibm.rdm.ba.usecase.ui;

import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.ui.widget.NewResourcePanel;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class NewResourcePanelExtension extends NewResourcePanel {

	public NewResourcePanelExtension(Composite parent, int style,
			List<MimeType> mimeTypes) {
		super(parent, style, mimeTypes);
	}

	@Override
	protected void createControl() {
		super.createControl();
		type.select(0);
		type.setEnabled(false);
	}
	
	
}
