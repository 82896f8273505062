/*
 * Lets the user choose between the clipboard and a file, shown as two radio buttons plus a
 * filename field, for either a save or an open. create() builds the widgets and drives everything
 * through one observable radio value: button clicks write it, and a change listener mirrors it
 * into intRadioSelection, the button states and the combined validation status. The part must be
 * created before savePreferences, getResult or the getters are used. ClipboardOrFilePartInput
 * carries the settings in, and ClipboardOrFileResult carries the choice out, can ask before
 * overwriting a file, and writes a byte buffer to the chosen target.
 */
package com.ibm.team.filesystem.ide.ui.internal.dialogs;

import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.picker.BrowsableFilenameField;
import com.ibm.team.internal.filesystem.ui.picker.BrowsableFilenameField.Type;
import com.ibm.team.repository.rcp.ui.internal.databinding.CombinedStatus;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.Preferences;

public class ClipboardOrFilePart {
	
    private static final String RADIO_SELECTION = "radioSelection"; //$NON-NLS-1$
	public static final int CLIPBOARD_SELECTION = 0;
	public static final int FILE_SELECTION = 1;
	
	/**
	 * Shared by both radio buttons; each button's data Integer (CLIPBOARD_SELECTION or
	 * FILE_SELECTION) becomes the new radio value, so the buttons never touch the part's state
	 * directly.
	 */
	private static class RadioSelectionListener implements SelectionListener {

		private WritableValue radioSelection;

		public RadioSelectionListener(WritableValue radioSelection) {
			this.radioSelection = radioSelection;
		}

		public void widgetDefaultSelected(SelectionEvent e) {}

		public void widgetSelected(SelectionEvent e) {
			Object data = e.widget.getData();
			if(data != null && data instanceof Integer)
			{
				radioSelection.setValue(data);
				
			}
			e.doit = false;
		}
		
	}
	
	private ClipboardOrFilePartInput input;
	private CombinedStatus validationStatus;
	private BrowsableFilenameField filenameField;
	private WritableValue radioSelection;
	private int intRadioSelection;
	private String filename;
	
	public ClipboardOrFilePart(ClipboardOrFilePartInput input) {
		this.input = input;
	}
	
	public BrowsableFilenameField getBrowseableFilenameField() {
		return filenameField;
	}
	
	public IObservableValue getRadioSelection() {
		return radioSelection;
	}

	public void create(Composite composite, WidgetFactoryContext context) {
		Group group = new Group(composite, SWT.NONE);
		final Button clipboardButton = new Button(group, SWT.RADIO);
		clipboardButton.setData(CLIPBOARD_SELECTION);
		final Composite spacer = new Composite(group, SWT.NONE); 
		final Button fileButton = new Button(group, SWT.RADIO);
		fileButton.setData(FILE_SELECTION);
		// The filename field keeps its own settings under a child node named "filename" of the
		// part's preferences, apart from the radio choice stored at the top level.
		Preferences filenameNode = input.getPreferences().node("filename"); //$NON-NLS-1$
        final Type type = input.isSave() ? Type.Save : Type.Open; 
        int style = type == Type.Save ? 448 : 64;
		filenameField = new BrowsableFilenameField(group, input.getBrowseString(), context, filenameNode, type, style);
		// The value starts out null, so the first setValue below always counts as a change and
		// runs the listener that sets up the buttons and intRadioSelection.
		radioSelection = new WritableValue(Realm.getDefault());
		validationStatus = new CombinedStatus();
		
		final RadioSelectionListener selectionListener = new RadioSelectionListener(radioSelection);
		clipboardButton.addSelectionListener(selectionListener);
		fileButton.addSelectionListener(selectionListener);
		// Registered before the initial setValue so the restored choice reaches the buttons, the
		// field and the validation status. The filename field's status only counts while the file
		// option is chosen, so a bad or empty name does not block a clipboard choice.
		radioSelection.addChangeListener(new IChangeListener() {

			public void handleChange(ChangeEvent event) {
				intRadioSelection = (Integer) radioSelection.getValue();
				if(intRadioSelection == CLIPBOARD_SELECTION)
				{
					clipboardButton.setSelection(true);
					validationStatus.removeStatus(filenameField.getValidationStatus());
					filenameField.setEnabled(false);
				} else {
					fileButton.setSelection(true);
					validationStatus.addStatus(filenameField.getValidationStatus());
					filenameField.setEnabled(true);
				}
			}
		});
		
		filenameField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The text is cached on every edit so getResult can still report it after the
				// widgets are gone.
				filename = filenameField.getText();
				if (filenameField.getText().length() > 0 && radioSelection.getValue() == fileButton) {
					radioSelection.setValue(FILE_SELECTION);
				}
			}
		});
		
		filenameField.setFilterExtensions(input.getFilterExtensions());
		filenameField.setFilterNames(input.getFilterNames());
		filename = filenameField.getText(); 
		
		group.setText(input.getTitle());
		clipboardButton.setText(Messages.ClipboardOrFilePart_CLIPBOARD);
		fileButton.setText(input.getFileString());

		// The file choice is restored only if the field already has text; for example a stored 1
		// with an empty field falls back to the clipboard (0).
		int selection = input.getPreferences().getInt(RADIO_SELECTION, CLIPBOARD_SELECTION);
		if (selection == FILE_SELECTION && filenameField.getText().length() > 0) {
			radioSelection.setValue(FILE_SELECTION);
		} else {
			radioSelection.setValue(CLIPBOARD_SELECTION);
		}

		// The spacer takes the other two of the three columns, so the clipboard button stands
		// alone on its row and the file button starts the next one.
		GridDataFactory.defaultsFor(clipboardButton).span(2, 1).applyTo(spacer);
		Dialog.applyDialogFont(composite);
		// Runs last so the grid layout fills in defaults only for children without layout data,
		// keeping the spacer's span.
		GridLayoutFactory.fillDefaults().numColumns(3).margins(LayoutConstants.getMargins()).generateLayout(group);
	}
	
	/**
	 * Saves the field's text into its history and the current choice as an int, which create()
	 * reads back the next time.
	 */
	public void savePreferences() {
		filenameField.addToHistory();
		input.getPreferences().putInt(RADIO_SELECTION, intRadioSelection);
	}
	
	public IObservableValue getValidationStatus() {
		return validationStatus;
	}
	
	/**
	 * Built from the cached int and filename, not from the widgets.
	 */
	public ClipboardOrFileResult getResult() {
		return new ClipboardOrFileResult(intRadioSelection == CLIPBOARD_SELECTION, filename);
	}
	
	/**
	 * Immutable settings for one part; arrays are kept as passed.
	 */
	public static class ClipboardOrFilePartInput {

		private String title;
		private Preferences preferences;
		private boolean save;
		private String[] filterExtensions;
		private String[] filterNames;
		private String fileString;
		private String browseString;

		public ClipboardOrFilePartInput(String title, String fileString, String browseString, Preferences preferences, boolean save, String[] filterExtensions, String[] filterNames) {
			// A null title is replaced by the default save or open location label, picked by the
			// save flag.
			if(title == null) title = save ? Messages.ClipboardOrFilePart_SAVE_LOCATION :
											  Messages.ClipboardOrFilePart_OPEN_LOCATION;
			this.title = title;
			this.fileString = fileString;
			this.browseString = browseString;
			this.preferences = preferences;
			this.save = save;
			this.filterExtensions = filterExtensions;
			this.filterNames = filterNames;
		}

		public String getTitle() {
			return title;
		}
		
		public Preferences getPreferences() {
			return preferences;
		}
		
		public boolean isSave() {
			return save;
		}
		
		public String[] getFilterExtensions() {
			return filterExtensions;
		}
		
		public String[] getFilterNames() {
			return filterNames;
		}
		
		public String getFileString() {
			return fileString;
		}
		
		public String getBrowseString() {
			return browseString;
		}
	}
	
	public static class ClipboardOrFileResult {
		
		private boolean clipboard;
		private String filename;
		
		public ClipboardOrFileResult(boolean clipboard, String filename) {
			this.clipboard = clipboard;
			this.filename = filename;
		}
		
		public boolean isClipboard() {
			return clipboard;
		}
		
		public String getFilename() {
			return filename;
		}
		
		/**
		 * Returns true at once for the clipboard or a file that does not exist yet; otherwise
		 * returns the user's answer to the confirm dialog.
		 */
		public boolean confirmOverwrite(final Shell shell) {
			if(!isClipboard()) {
				File file = new File(getFilename());
				if(file.exists()) {
					return MessageDialog.openConfirm(shell,
							Messages.ClipboardOrFilePart_CONFIRM_OVERWRITE_TITLE,
							NLS.bind(Messages.ClipboardOrFilePart_CONFIRM_OVERWRITE_MESSAGE, getFilename()));
				}
			}
			return true;
		}
		
		/**
		 * An empty buffer writes nothing and gives a warning. Otherwise the bytes go to the file
		 * or, as text, to the clipboard, and any IOException becomes the returned status.
		 */
		public IStatus write(ByteArrayOutputStream out, final Display display) {
			if(out.size() == 0) {
				return FileSystemStatusUtil.getStatusFor(IStatus.WARNING, Messages.ClipboardOrFilePart_NO_CONTENT_TO_WRITE);
			} else {
				if(!isClipboard()) {
					FileOutputStream fileOutput = null;
					try {
						fileOutput = new FileOutputStream(getFilename());
						out.writeTo(fileOutput);
					} catch (IOException e) {
						return FileSystemStatusUtil.getStatusFor(e);
					} finally {
						if (fileOutput != null) {
							try {
								fileOutput.close();
							} catch (IOException e) {
								// A failure on close returns from finally, so it replaces any
								// result from the try block.
								return FileSystemStatusUtil.getStatusFor(e);
							}
						}
					}
				} else {
					// Converts the bytes to text with the platform's default charset.
					final String string = out.toString();
					// The clipboard is used through syncExec so it runs on the display's UI
					// thread, and this call waits until the text is set.
					display.syncExec(new Runnable() {
						public void run() {
					        org.eclipse.swt.dnd.Clipboard clipboard = new org.eclipse.swt.dnd.Clipboard(display);
					        try {
						        Transfer transfer = TextTransfer.getInstance();
						        clipboard.setContents(new Object[] { string }, new Transfer[] { transfer });
					        } finally {
					        	// Disposed in finally so the native clipboard handle is freed even
					        	// if setContents throws.
					        	clipboard.dispose();
					        }
						}
					});
				}
			}
			return Status.OK_STATUS;
		}
	}


}
