/*
 * A factory builds an attributes panel for one resource type: a titled group holding, for each
 * parameter, a checkbox labelled with its display name beside a text field that starts disabled.
 * Buttons and text controls are appended to the inherited lists in the same order, so index i in
 * each list refers to the same parameter. Checkbox selections are reported to the new composite
 * itself, and traversal keys in the text fields go to the query composite.
 */
package com.ibm.rdm.ui.search.composites;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class SecondaryResourceAttributesComposite extends AttributesComposite {
	private boolean[] isFullText;
	private String[] matchListDisplayNames;
	private String secondaryIndexIDName;
	
	/**
	 * Private, so instances come only from create.
	 */
	private SecondaryResourceAttributesComposite(Composite parent, int style) {
		super(parent, style);
	}

	public static AttributesComposite create(Composite parent, AdvancedQueryComposite queryControlsComposite, int style, String documentTypeSimpleName, String[] parameters, String[] displayNames, String[] matchListDisplayNames, String secondaryIndexIDName, boolean[] isFullText) {
		SecondaryResourceAttributesComposite result = new SecondaryResourceAttributesComposite(parent, style);
		// A null isFullText becomes an all-false array the length of parameters.
		result.isFullText = isFullText==null ? new boolean[parameters.length] : isFullText;
		result.matchListDisplayNames = matchListDisplayNames;
		result.secondaryIndexIDName = secondaryIndexIDName;

			Group group = new Group(result, SWT.NONE);
			group.setText(documentTypeSimpleName);
			group.setLayout(new GridLayout(2,false));

			// displayNames must be at least as long as parameters, or indexing throws.
			for (int i=0; i<parameters.length; i++) {
				String parameter = parameters[i];
				Button button = new Button(group, SWT.CHECK);
				button.setText(displayNames[i]);
				button.addSelectionListener(result);
				// The button carries its parameter string as widget data.
				button.setData(parameter);
				result.buttonList.add(button);
				
				Text text = new Text(group, SWT.BORDER);
				GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
				text.setLayoutData(gd);
				text.setEnabled(false);
				text.addTraverseListener(queryControlsComposite);
				result.controlList.add(new AttributesComposite.TextAttributeControl(text));
			}
		return result;
	}
	
}
