/*
 * Popup that adds an editable multi-line text area above the status label of the base popup. The
 * base constructor calls create(), so the text area is built during construction; the field has no
 * initializer, so that value survives. Edits are forwarded to the handleTextModified hook, the
 * area keeps its own colours, and focus is routed into it.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.ui.RDMUIMessages;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class DescriptionPopupInformationControl extends PopupInformationControl {
	
	private StyledText textArea;
	
	public DescriptionPopupInformationControl(Shell parent) {
		// Flags: takes focus on open, persists bounds, no dialog menu, shows the persist action, a
		// fixed title, no info text.
		super(parent, SWT.NO_FOCUS | SWT.ON_TOP | SWT.RESIZE | SWT.TOOL, true, true, false, true, RDMUIMessages.PopupInformationControl_ElementDescription, null);
	}

	public boolean close() {
		boolean value = super.close();
		// Releases the reference once the popup is closed.
		textArea = null;
		return value;
	}
	
	protected Control createTitleControl(Composite parent) {
		Composite group = new Composite(parent, SWT.NONE);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// A single column with a one-pixel vertical margin wraps the base title.
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 1;
		group.setLayout(layout);
		
		final Control title = super.createTitleControl(group);
		title.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		title.setForeground(COLOR_INFO_FG);
		title.setFont(getTitleFont());

		return group;
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		textArea = new StyledText(composite, SWT.MULTI | SWT.BORDER
														| SWT.V_SCROLL | SWT.WRAP);

		textArea.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				handleTextModified(textArea.getText());
			}
		});
		
		FormData fd = new FormData();
		fd.left = new FormAttachment(0);
		fd.top = new FormAttachment(0);
		// Attaching the bottom to the label keeps the text area just above the status line.
		fd.bottom = new FormAttachment(infoLabel);
		fd.right = new FormAttachment(100);
		textArea.setLayoutData(fd);

		return composite;
	}

	public StyledText getTextArea()
	{
		return textArea;
	}

	/**
	 * Listing the text area here keeps the popup's colour scheme from being applied to it.
	 */
	protected List<Control> getForegroundColorExclusions()
	{
		@SuppressWarnings("unchecked")
		List<Control> list = super.getForegroundColorExclusions();
		list.add(textArea);
		return list;
	}

	protected List<Control> getBackgroundColorExclusions()
	{
		@SuppressWarnings("unchecked")
		List<Control> list = super.getBackgroundColorExclusions();
		list.add(textArea);
		return list;
	}

	public boolean isFocusControl() 
	{
		return textArea.isFocusControl();
	}

	public void setFocus() 
	{
		// Forces focus on the shell first, then moves it into the text area.
		super.setFocus();
		textArea.setFocus();
	}

}
