/*
 * Restricts the generic existing-resource picker to actor resources by passing a one-element mime
 * type list to setIncludeMimeTypes right after the base constructor.
 */
package com.ibm.rdm.ba.usecase.ui;

import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.widget.ExistingResourcePanel;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;

public class ExistingActorPanel extends ExistingResourcePanel {
    
	public ExistingActorPanel(Composite parent, int style) {
		super(parent, style);
        ArrayList<MimeType> list = new ArrayList<MimeType>();
        list.add(MimeTypeRegistry.ACTOR);
        
		setIncludeMimeTypes(list);
	}
}
