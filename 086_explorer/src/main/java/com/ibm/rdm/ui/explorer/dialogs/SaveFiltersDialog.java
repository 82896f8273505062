/*
 * Shows a modal prompt for a filter name in a single-line text editor that suggests existing names
 * as the user types. The inner editor and the dialog share the `value` field. The editor writes it
 * when focus leaves, when Enter is pressed, and when OK is pressed, and then `getValue` reads it.
 * Enter and Escape reach the dialog through an editor listener, but only while the suggestion
 * popup is closed. While the popup is open, those keys act on the popup alone.
 */
package com.ibm.rdm.ui.explorer.dialogs;

import com.ibm.rdm.ui.explorer.ExplorerMessages;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalListener2;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SaveFiltersDialog extends Dialog {
	
	/**
	 * Used as the shell title in configureShell.
	 */
	private String dialogTitle;
	private String dialogMessage;
	/**
	 * Becomes the list of suggestions in createDialogArea.
	 */
	private String[] existingFilterNames;

	/**
	 * Created in createDialogArea. The inner class also reaches it, so its listeners only work
	 * once the dialog area exists.
	 */
	private SimpleAutoCompleteTextCellEditor cellEditor;

	/**
	 * Holds the last captured entry, or null after any button other than OK; getValue turns
	 * anything that is not a String into "".
	 */
	private Object value = "";  //$NON-NLS-1$
	
	public SaveFiltersDialog(Shell parentShell, String dialogTitle, String dialogMessage, String[] existingFilterNames) {
		super(parentShell);
		
		this.dialogTitle = dialogTitle;
		this.dialogMessage = dialogMessage;
		this.existingFilterNames = existingFilterNames;
	}
	
	/**
	 * Text cell editor with a content-proposal popup. It holds Enter and Escape back while the
	 * popup is open, so those keys pick or dismiss a suggestion instead of closing the dialog.
	 */
	public class SimpleAutoCompleteTextCellEditor extends TextCellEditor {
		private ContentProposalAdapter adapter;
		
		/**
		 * True between the popup's opened and closed callbacks, and checked before applying or
		 * cancelling.
		 */
		private boolean popupOn = false;
		
		public SimpleAutoCompleteTextCellEditor(Composite parent, int style, IContentProposalProvider contentProposalProvider) {
			super(parent, style);
			
			// No key stroke and no activation characters are given.
			enableContentProvider(contentProposalProvider, null, null);
		}
		
        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.CellEditor#createControl()
         */
        @Override
		protected Control createControl(Composite parent) {
            Control ctrl = super.createControl(parent);
            
            // `text` is set by super.createControl, so it can only be styled after that call.
            text.setBackground(ColorConstants.white);
            
            // Adds SWT.BORDER to the style bits stored on the editor.
            setStyle(getStyle() | SWT.BORDER);
            
            return ctrl;
        }

		/**
		 * Enable content provider for auto complete functionality.
		 * @param contentProposalProvider <code>SimpleContentProposalProvider</code>.
		 * @param keyStroke <code>KeyStroke</code>.
		 * @param autoActivationCharacters <code>char[]</code>.
		 */
		protected void enableContentProvider(IContentProposalProvider contentProposalProvider, KeyStroke keyStroke, char[] autoActivationCharacters) {
			// Attaches the proposal popup to the editor's own text widget, with TextContentAdapter
			// inserting into it.
			adapter = new ContentProposalAdapter(text, new TextContentAdapter(), contentProposalProvider, keyStroke, autoActivationCharacters);
			
			adapter.addContentProposalListener(new IContentProposalListener() {
				public void proposalAccepted(IContentProposal proposal) {
					// Puts the chosen name into the editor and selects it, so typing replaces the
					// whole entry.
					cellEditor.setValue(proposal.getContent());
					cellEditor.text.selectAll();
				}
			});
			
			// Tracks whether the popup is visible; handleDefaultSelection and fireCancelEditor
			// read this.
			adapter.addContentProposalListener(new IContentProposalListener2() {
				
				public void proposalPopupClosed(ContentProposalAdapter adapter) {
					popupOn = false;
				}
				
				public void proposalPopupOpened(ContentProposalAdapter adapter) {
					popupOn = true;
					
				}
			});
		}

		/* (non-Javadoc)
         * @see org.eclipse.jface.viewers.CellEditor#focusLost()
         */
		@Override
		protected void focusLost() {
			
			 // Replaces the inherited focus handling, which is not called: losing focus only
			 // records the current text and neither applies nor deactivates the editor.
			 value = cellEditor.getValue();
		}
		
		@Override
		protected boolean dependsOnExternalFocusListener() {
			return false;
		}

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.TextCellEditor#handleDefaultSelection(org.eclipse.swt.events.SelectionEvent)
         */
		@Override
		protected void handleDefaultSelection(SelectionEvent event) {
			// When the popup is open, Enter belongs to the popup (accepting a proposal), so the
			// dialog must not close.
			if (popupOn) {
				return;
			}
			value = cellEditor.getValue();
			
			// Reaches the applyEditorValue listener added in createDialogArea, which closes the
			// dialog.
			fireApplyEditorValue();
		}
		
		/*
		 * @see CellEditor#fireCancelEditor()
		 */
		@Override
		protected void fireCancelEditor() {
			// When the popup is open, Escape only dismisses it. Without this guard, the cancel
			// listener would also close the dialog.
			if (popupOn) {
				return;
			}
			
			super.fireCancelEditor();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {			
		Composite composite = (Composite) super.createDialogArea(parent);
		
		// Two columns: the message label and the editor.
		GridLayout tableLayout = new GridLayout(2, false);
		tableLayout.marginWidth = 10;
		tableLayout.marginTop = 20;
		tableLayout.marginBottom = 40;
		composite.setLayout(tableLayout);
		
		// The same GridData object is set on both the composite and the editor control.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = 300;
		composite.setLayoutData(gridData);
		
		Label descriptionLabel = new Label(composite, 256);
		descriptionLabel.setText(dialogMessage);
		
		SimpleContentProposalProvider contentProposalProvider = new SimpleContentProposalProvider(existingFilterNames);
		// With filtering on, only names starting with the typed text are suggested.
		contentProposalProvider.setFiltering(true);
		
		cellEditor = new SimpleAutoCompleteTextCellEditor(composite, 2049, contentProposalProvider);
		cellEditor.getControl().setVisible(true);
		cellEditor.getControl().setLayoutData(gridData);
		
		cellEditor.addListener(new ICellEditorListener() {
			
			public void editorValueChanged(boolean oldValidState, boolean newValidState) {
			}
			
			public void cancelEditor() {
				
				// Escape with the popup closed ends the dialog as closing the window would.
				SaveFiltersDialog.this.handleShellCloseEvent();
			}
			
			public void applyEditorValue() {
				
				// Enter with the popup closed closes the dialog directly. `value` has already been
				// captured in handleDefaultSelection.
				SaveFiltersDialog.this.close();
			}
		});
		
		cellEditor.setFocus();
		
		return composite;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
        newShell.setText(this.dialogTitle);
	}

	/**
	 * Returns "" when the dialog was cancelled; for example, pressing Cancel sets value to null,
	 * and null is not a String.
	 */
	public String getValue() {
		if (value instanceof String) {
			return (String) value;
		}
		else {
			return "";  //$NON-NLS-1$
		}
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// Reads the text before super.buttonPressed closes the dialog and disposes the editor.
		if (buttonId == IDialogConstants.OK_ID) {
			value = cellEditor.getValue();
		} else {
			value = null;
		}
		
		super.buttonPressed(buttonId);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);

		Button okButton = getButton(IDialogConstants.OK_ID);
		// Relabels the OK button, which super creates first.
		okButton.setText(ExplorerMessages.SaveFiltersDialog_0);
	}
}
