/*
 * Preference page for source control that edits the number of content transfer threads, offers two
 * maintenance actions over every registered sandbox (a metadata dump into a chosen file and a
 * repair run), and shows a metronome toggle when that bundle is installed. createContents builds
 * the editors and buttons, so performOk and performDefaults rely on it having run first. performOk
 * writes the values into the UiPlugin preference store and passes the thread count, clamped to
 * 0..50, to SCMPlatform. Both actions go through the private run method, which shows a cancellable
 * progress dialog and turns failures into error dialogs.
 */
package com.ibm.team.filesystem.ide.ui.internal.preferences;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.operations.IMetadataValidateOperation;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.corruption.RebuildCFAJob;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.utils.LayoutConstants2;
import com.ibm.team.scm.client.SCMPlatform;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class SourceControlPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    
    public static final String ID = "com.ibm.team.internal.filesystem.synchronize.preferences.SourceControlPreferencePage"; //$NON-NLS-1$
    
    /**
     * Maps preference keys to check buttons whose selection is stored as a boolean under that key;
     * it stays null until createContents runs, and performOk stores nothing while it is null.
     */
    Map<String, Button> preferenceMap = null;
    private IntegerFieldEditor contentThreadsEditor;
	/**
	 * Stays null when the metronome bundle is absent, which is why both perform methods test it
	 * before use.
	 */
	private BooleanFieldEditor metronomeEnabled;
    
    public SourceControlPreferencePage() {
    	setTitle(Messages.SourceControlPreferencePage_1);
    }
    
    public void init(IWorkbench workbench) {
        IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
        setPreferenceStore(store);
        // The default is the thread count SCMPlatform is using when the page is initialized, so
        // Restore Defaults brings back that value.
        store.setDefault("content_threads", SCMPlatform.getMaxContentThreads()); //$NON-NLS-1$
    }
    
    @Override
	protected void performDefaults() {
		IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
		// Only the widgets are reset to the store's default booleans here; the store itself
		// changes only when performOk runs.
		for (@SuppressWarnings("rawtypes") Map.Entry entry : preferenceMap.entrySet()) {
			((Button) entry.getValue()).setSelection(store.getDefaultBoolean((String) entry.getKey()));
		}
		contentThreadsEditor.loadDefault();
		if (metronomeEnabled != null) {
			metronomeEnabled.loadDefault();
		}
		super.performDefaults();
	}
    
    @Override
	public boolean performOk() {
    	if (preferenceMap != null) {
	    	IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
	        for (@SuppressWarnings("rawtypes") Map.Entry entry : preferenceMap.entrySet()) {
	            store.setValue((String)entry.getKey(), ((Button)entry.getValue()).getSelection());
	        }
	        
	        // The editor's text is written to the store first and then read back as an int, so the
	        // clamp below works on the stored value.
	        contentThreadsEditor.store();
	        int contentTransferThreads = store.getInt("content_threads"); //$NON-NLS-1$
	        // The clamp keeps the value passed to SCMPlatform in the same 0..50 range the editor
	        // validates; for example, 75 becomes 50 and -3 becomes 0.
	        contentTransferThreads = Math.max(0, Math.min(50, contentTransferThreads));
	        SCMPlatform.setMaxContentThreads(contentTransferThreads);
	        
	        if (this.metronomeEnabled != null) {
	    		metronomeEnabled.store();
	    	}
    	}
		return super.performOk();
	}
    
	@Override
	protected Control createContents(Composite parent) {
		preferenceMap = new HashMap<String, Button>();
		IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
		
		Composite composite = new Composite(parent, SWT.NULL);
		
    	Group group = new Group(composite, SWT.NULL);
    	group.setText(Messages.SourceControlPreferencePage_8);
    	
		// The last argument is the text limit, so at most two digits can be typed (up to 99), and
		// the valid range then narrows this to 0..50.
		contentThreadsEditor = new IntegerFieldEditor("content_threads", Messages.SourceControlPreferencePage_10, group, 2); //$NON-NLS-1$
		contentThreadsEditor.setValidRange(0, 50);
		contentThreadsEditor.setValidateStrategy(IntegerFieldEditor.VALIDATE_ON_KEY_STROKE);
		contentThreadsEditor.setPreferenceStore(UiPlugin.getDefault().getPreferenceStore());
		contentThreadsEditor.setPage(SourceControlPreferencePage.this);
		// Passes the editor's validity on to the page, so the page is marked invalid whenever the
		// typed text is out of range or not a number.
		contentThreadsEditor.setPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (event.getProperty().equals(FieldEditor.IS_VALID))
					setValid(contentThreadsEditor.isValid());
			}
		});
		contentThreadsEditor.load();
		// Overwrites the loaded store value with the count SCMPlatform is actually using, so the
		// field shows the value in effect rather than the stored one.
		contentThreadsEditor.setStringValue(Integer.toString(SCMPlatform.getMaxContentThreads()));

		
		GridLayoutFactory.fillDefaults().numColumns(2).extendedMargins(LayoutConstants2.getGroupMargins()).generateLayout(group);
       
		// Metadata
    	group = new Group(composite, SWT.NULL);
    	group.setText(Messages.SourceControlPreferencePage_11);
    	Composite buttonComposite = new Composite(group, SWT.NONE);
    	Button dump = new Button(buttonComposite, SWT.PUSH);
    	dump.setText(Messages.SourceControlPreferencePage_METADATA_DUMP);
    	dump.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
    			FileDialog fileDialog = new FileDialog(e.display.getActiveShell(), SWT.SAVE);
    			fileDialog.setText(Messages.SourceControlPreferencePage_METADATA_DUMP_SAVE_LOG);
    			String filepath = fileDialog.open();
    			if (filepath == null) {
    				return;
    			}
    			// Each sandbox is validated in dump mode, and its output goes to the chosen file
    			// opened in append mode, so every sandbox's output and any existing file content
    			// are kept one after another.
    			run(new IRunnableWithProgress() {
    				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
    					Collection<ISandbox> sandboxes = SharingManager.getInstance().getRegisteredSandboxes();
    					// Each sandbox counts as one unit of work; for example, with three
    					// sandboxes each step advances the bar by a third.
    					SubMonitor submonitor = SubMonitor.convert(monitor, sandboxes.size());
    					for (ISandbox sandbox: sandboxes) {
    						// Cancelling stops the loop before the next sandbox, and output
    						// already written for earlier sandboxes stays in the file.
    						if (submonitor.isCanceled()) {
    							break;
    						}
    						try {
    							ILocation root = sandbox.getRoot();
    							FileOutputStream fileOutputStream = new FileOutputStream(filepath, true);
    							PrintWriter writer = new PrintWriter(fileOutputStream);
    							IMetadataValidateOperation operation = IOperationFactory.instance.getMetadataValidateOperation(root);
    							operation.setWriter(writer);
    							operation.setDump(true);
    							operation.run(submonitor.newChild(1));
    						} catch (FileSystemStatusException e1) {
    							throw new InvocationTargetException(e1);
    						} catch (TeamRepositoryException e1) {
    							throw new InvocationTargetException(e1);
    						} catch (FileNotFoundException e1) {
    							throw new InvocationTargetException(e1);
    						}
    					}					
    				}
    			});
    			
    		}
    	});
    	GridDataFactory.defaultsFor(dump).align(SWT.BEGINNING, SWT.BEGINNING).applyTo(dump);
    	
    	Label helpLabel = new Label(buttonComposite, SWT.WRAP);
    	helpLabel.setText(Messages.SourceControlPreferencePage_METADATA_DUMP_HELP);
    	
    	Button rebuild = new Button(buttonComposite, SWT.PUSH);
    	rebuild.setText(Messages.SourceControlPreferencePage_13);
    	rebuild.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
    			run(new IRunnableWithProgress() {
    				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
    					try {
    						// Repairs all sandboxes registered with FileSystemCore's sharing
    						// manager inside the same progress dialog as the dump.
    						RebuildCFAJob.repairSandboxes(FileSystemCore.getSharingManager().getRegisteredSandboxes(), rebuild, monitor);
    					} catch (FileSystemException e1) {
    						throw new InvocationTargetException(e1);
    					}
    				}
    			});
    		}
    	});
    	GridDataFactory.defaultsFor(rebuild).align(SWT.BEGINNING, SWT.BEGINNING).applyTo(rebuild);
    	
    	helpLabel = new Label(buttonComposite, SWT.WRAP);
    	helpLabel.setText(Messages.SourceControlPreferencePage_12);
    	applyDialogFont(buttonComposite);
    	// Two columns put each push button on the left with its wrapping help label beside it.
    	GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(buttonComposite);
    	GridLayoutFactory.fillDefaults().extendedMargins(LayoutConstants2.getGroupMargins()).generateLayout(group);
       
    	// The metronome group and its editor are created only when that bundle is installed;
    	// otherwise metronomeEnabled stays null.
    	if (Platform.getBundle("com.ibm.team.metronome") != null) { //$NON-NLS-1$
    		group = new Group(composite, SWT.NULL);
	    	group.setText(Messages.SourceControlPreferencePage_15);

	    	// The editor is bound to the plugin store and loads its value at once; performOk
	    	// writes it back through store().
	    	metronomeEnabled = new BooleanFieldEditor("prefs_show_metronome_trim", Messages.SourceControlPreferencePage_16, group);
			metronomeEnabled.setPreferenceStore(store);
			metronomeEnabled.load();
			metronomeEnabled.setPage(this);
	    	GridLayoutFactory.fillDefaults().extendedMargins(LayoutConstants2.getGroupMargins()).generateLayout(group);
    	}
    	
    	applyDialogFont(composite);
    	GridLayoutFactory.fillDefaults().generateLayout(composite);
    	
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.ibm.team.filesystem.ide.ui.preference_page_source_control"); //$NON-NLS-1$
		
		return composite;
	}
	
	/**
	 * Runs the task in a forked, cancellable progress dialog. A CoreException cause is logged and
	 * its own status is shown; any other cause is wrapped into a new status and shown without
	 * being logged. Interruption from a cancel is ignored silently.
	 */
	private void run(IRunnableWithProgress runnable) {
		try {
			new ProgressMonitorDialog(getShell()).run(true, true, runnable);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if(cause instanceof CoreException) {
				CoreException ce = (CoreException) cause;
				StatusUtil.log(this, ce);
				ErrorDialog.openError(getShell(), null, null, ce.getStatus());
			}else {
				ErrorDialog.openError(getShell(), null, null, StatusUtil.newStatus(this, cause));
			}
		} catch (InterruptedException e) {
			//ignore
		}
	}

}
