/*
 * Popup editor for an element's description: setInput takes an ElementDescriptionHelper, flattens
 * the element's rich-text description into trimmed plain text and shows it. Edits mark the text as
 * changed, and closing without cancel hands the new text back to the helper to apply. Popup
 * settings are kept in a named section of the plugin's dialog settings.
 */
package com.ibm.rdm.ba.ui.diagram.decoration;

import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.widget.DescriptionPopupInformationControl;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class DescriptionDecorationControl extends DescriptionPopupInformationControl {
	private static final String ANNOTATION_POPUP_SETTINGS = "com.ibm.sid.annotations"; //$NON-NLS-1$

	private static final String STATUS = Messages.DescriptionDecorationControl_0;

	protected ElementDescriptionHelper editPart;

	private String description;

	/**
	 * Cleared after setText in initTextArea, so loading the model's text does not count as a user
	 * edit.
	 */
	private boolean textChanged = false;

	/**
	 * @param parent
	 */
	public DescriptionDecorationControl(Shell parent) {
		super(parent);
	}

	public boolean close() {
		// Any return code other than CANCEL commits, and it must happen before editPart is cleared
		// below, because handleCommit calls it.
		if (getReturnCode() != Window.CANCEL)
			handleCommit();

		boolean retVal = super.close();

		editPart = null;
		description = null;

		return retVal;
	}
    
    protected IDialogSettings getDialogSettings() {
        IDialogSettings settings = CommonUIPlugin.getPlugin().getDialogSettings().getSection(ANNOTATION_POPUP_SETTINGS);
        // Created on first use so later popups find and reuse the same section.
        if (settings == null)
            settings = CommonUIPlugin.getPlugin().getDialogSettings().addNewSection(ANNOTATION_POPUP_SETTINGS);
        return settings;
    }

    protected String getStatusFieldText() {
		return STATUS;
	}

    private void handleCommit() {

		if (textChanged)
			editPart.handleValue(description);
	}

	protected void handleTextModified(String text) {
		description = text;
		textChanged = true;
	}

	public boolean hasContents() {
		if (editPart != null)
			return true;
		else
			return false;
	}

	public void setInput(Object input) {

		assert input instanceof ElementDescriptionHelper;

		editPart = (ElementDescriptionHelper) input;

		Element element = editPart.getElementToEdit();
		if (element != null && element.getDescription() != null) {
			description = ElementDescriptionHelper.toString(element.getDescription()).trim();
		} else {
			description = ""; //$NON-NLS-1$
		}

		if (description == null)
			description = ""; //$NON-NLS-1$

		initTextArea(description);
	}

	public void initTextArea(String text) {
		getTextArea().setText(text);
		textChanged = false;
	}
}
