/*
 * Runs a progress-reporting export of the artifacts listed in ExportOptions into a destination
 * folder, one ".doc" file per entry. run first makes sure the destination exists, asking the user
 * on the UI thread to create it. It then loops over the entries, and each one gets a free file
 * name and is written by the provider registered for its MIME type. Results go into an
 * ExportStatus that callers fetch with getStatus. Subclasses override getMonitorSize,
 * export(Entry) and getFile to change the format.
 */
package com.ibm.rdm.ui.export.word.actions;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.export.word.ExportToWordMessages;
import com.ibm.rdm.ui.export.word.actions.ExportOptions.Format;
import com.ibm.rdm.ui.export.word.provider.ExportProviderRegistry;
import com.ibm.rdm.ui.export.word.provider.WordExportProvider;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Operation for doing export to the word format
 */
public class ExportToWordOperation implements IRunnableWithProgress {

	protected ExportOptions options;
	/**
	 * Set to true only when the entry loop in export() ends, including after a cancellation.
	 */
	protected boolean finished;
	protected Shell shell;
	/**
	 * Stored by run so that export, checkDirectory's dialog callback and subclasses all share the
	 * caller's monitor.
	 */
	protected IProgressMonitor monitor;
	private static String EXT = ".doc"; //$NON-NLS-1$
	protected ExportStatus status;
	
	public ExportToWordOperation(ExportOptions options, Shell shell) {
		this.options = options;
		finished = false;
		status = new ExportStatus(Format.WORD);
		this.shell = shell;
	}
	
	protected int getMonitorSize() {
		// Returns -1, which IProgressMonitor treats as an unknown total, so progress shows as
		// indeterminate.
		return -1;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		this.monitor = monitor;
		monitor.beginTask(ExportToWordMessages.ExportToWordOperation_Export_To_Word, getMonitorSize());
		checkDirectory();
		// Set when the user refuses to create the missing destination; nothing is exported then.
		if (monitor.isCanceled())
			return;
		export();
	}

	protected void export() {
		List<Entry> entries = options.getEntries();
		for (int index = 0; index < entries.size(); index++ ) {
			// On cancellation, every entry from the current one to the end is recorded as a
			// canceled failure, so all entries appear in the status.
			if (monitor.isCanceled()) {
				for (int j = index; j < entries.size(); j++) {
					status.addFailure(entries.get(j).getShortName(), ExportToWordMessages.ExportToWordOperation_Export_Canceled);
				}
				break;
			}
			try {
				export(entries.get(index));	
			} catch (Exception e) {
				// One failing entry does not stop the loop; its exception message becomes the
				// reason shown in the dialog.
				status.addFailure(entries.get(index).getShortName(), e.getMessage());
			} 
		}
		finished = true;
	}

	protected void export(Entry e) throws Exception {
		final File f = getFile(e.getShortName());
		if (f == null)
			return;
		// Provider lookup is by the entry's MIME type plus the "doc" key, and the cast assumes a
		// WordExportProvider comes back.
		WordExportProvider provider = (WordExportProvider)ExportProviderRegistry.getInstance().getProvider(e.getMimeType(), "doc"); //$NON-NLS-1$
		provider.export(e, f, monitor, options);
		monitor.internalWorked(1);
		monitor.internalWorked(1);
		status.addSuccess(f.toString());
	}

	protected File getFile(String artifactName) {
		String fileName = options.getDestination();
		if (!isPlainFileName(artifactName + EXT)) {
			MessageDialog.openError(
						shell, 
						ExportToWordMessages.ExportToWordOperation_Could_Not_Export,
						NLS.bind(ExportToWordMessages.ExportToWordOperation_Could_Not_Export_Resource, artifactName));
			return null;
		}
		File f = new File(fileName,  artifactName + EXT);
		int incrememtCount = 1;
		// Appends _1 through _999 before the extension until a free name is found, so existing
		// files are never overwritten.
		while (f.exists() && incrememtCount < 1000) {
			f = new File(fileName, artifactName + '_' + incrememtCount + EXT);
			incrememtCount++;
		}
		if (f.exists()) {
			MessageDialog.openError(
						shell, 
						ExportToWordMessages.ExportToWordOperation_Could_Not_Export,
						NLS.bind(ExportToWordMessages.ExportToWordOperation_Could_Not_Export_Resource, artifactName));
			return null;
		}
		return f;
	}

	private static boolean isPlainFileName(String name) {
		File nameOnly = new File(name);
		return nameOnly.getParent() == null && !nameOnly.isAbsolute();
	}
	
	protected void checkDirectory() {
		final String fileName = options.getDestination();
		final File directory = new File(fileName);
		if (!directory.exists()) {
			// Runs on the UI thread through syncExec, which blocks the export until the user
			// answers. Declining cancels the monitor; accepting creates the whole directory path.
			Runnable runnable = new Runnable() {

				public void run() {
					String message = NLS.bind(ExportToWordMessages.ExportToWordOperation_Dir_Does_Not_Exist, fileName);
					boolean answer = MessageDialog.openQuestion(shell, 
							ExportToWordMessages.ExportToWordOperation_Directory_Does_Not_Exist, 
							message);
					if ( !answer)
						monitor.setCanceled(true);
					else
						directory.mkdirs();
				}
				
			};
			Display.getDefault().syncExec(runnable);
		}
	}

	public boolean finished() {
		return finished;
	}

	public ExportStatus getStatus() {
		return status;
	}
	
}
