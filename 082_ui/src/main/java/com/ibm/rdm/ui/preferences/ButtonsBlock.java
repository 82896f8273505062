/*
 * Builds a column of push buttons inside its own margin-free composite and keeps them in a map
 * keyed by label, so callers can later enable or disable one button by that label. Every button
 * reports its clicks to the single listener passed to the constructor.
 */
package com.ibm.rdm.ui.preferences;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A reusable block of buttons
 */
public class ButtonsBlock {
	/**
	 * Keyed by label text; with a duplicate label both buttons are still created, but only the
	 * last one stays reachable through this map.
	 */
	private Map<String, Button> buttons = new HashMap<String, Button>();

	public ButtonsBlock(Composite parent, String[] buttonLabels, SelectionListener listener){
		createContents(parent, buttonLabels, listener);
	}

	private void createContents(Composite parent, String[] buttonIds, SelectionListener listener) {
		Composite buttonComposite = new Composite(parent, SWT.NONE);
		buttonComposite.setFont(parent.getFont());
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		buttonComposite.setLayout(gl);
		// Lets the button column fill its grid cell without grabbing extra space from sibling
		// controls.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		buttonComposite.setLayoutData(gd);

		for(int i = 0; i < buttonIds.length; i++){
			String id = buttonIds[i];
			buttons.put(id, createButton(buttonComposite, id, listener));
		}
	}

	private Button createButton(Composite parent, String label, SelectionListener listener) {
		final Button button = new Button(parent, SWT.PUSH | SWT.CENTER);
		button.setText(label);		
		// Horizontal fill makes every button as wide as the widest one in the single-column
		// layout.
		GridData gd = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		button.setLayoutData(gd);
		button.addSelectionListener(listener);
		return button;
	}

	public void setEnabled(String buttonId, boolean enablement) {
		// The id must be one of the labels given to the constructor; any other id finds no button
		// and the call fails.
		buttons.get(buttonId).setEnabled(enablement);
	}

}
