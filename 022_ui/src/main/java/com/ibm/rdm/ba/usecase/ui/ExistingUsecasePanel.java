/*
 * Narrows the generic existing-resource picker to use case resources by passing a single-entry
 * mime type list to setIncludeMimeTypes after the base constructor.
 */
package com.ibm.rdm.ba.usecase.ui;

import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.widget.ExistingResourcePanel;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;

public class ExistingUsecasePanel extends ExistingResourcePanel {
    
	public ExistingUsecasePanel(Composite parent, int style) {
		super(parent, style);
        ArrayList<MimeType> list = new ArrayList<MimeType>();
        list.add(MimeTypeRegistry.USECASE);
        
		setIncludeMimeTypes(list);
	}
}
