/*
 * Exports artifacts as CSV files by reusing the Word operation's flow. It runs the same directory
 * check, the same cancellation handling and the same per-entry loop, but asks the provider
 * registry for a "csv" provider and writes ".csv" names. It also records results in an
 * ExportStatus marked CSV.
 */
package com.ibm.rdm.ui.export.word.actions;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.export.word.ExportToWordMessages;
import com.ibm.rdm.ui.export.word.actions.ExportOptions.Format;
import com.ibm.rdm.ui.export.word.provider.CSVExportProvider;
import com.ibm.rdm.ui.export.word.provider.ExportProviderRegistry;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;

/**
 * Export to a csv format operation
 * 
 *
 */
public class ExportToCSVOperation extends ExportToWordOperation {

	/**
	 * Kept separate from the parent's private ".doc" extension; that is why getFile is overridden
	 * here.
	 */
	private static final String EXT = ".csv"; //$NON-NLS-1$

	public ExportToCSVOperation(ExportOptions options, Shell shell) {
		super(options, shell);
		this.options = options;
		finished = false;
		// Replaces the WORD status the super constructor created, so the results dialog uses the
		// CSV heading.
		status = new ExportStatus(Format.CSV);
		this.shell = shell;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		this.monitor = monitor;
		// Same sequence as the parent: begin an unknown-length task, check or create the
		// destination, stop if the user declined, then export each entry.
		monitor.beginTask("Export to CSV", getMonitorSize()); //$NON-NLS-1$
		checkDirectory();
		if (monitor.isCanceled())
			return;
		export();
	}

	@Override
	protected void export(Entry e) throws Exception {
		final File f = getFile(e.getShortName());
		if (f == null)
			return;
		// The cast assumes the registry returns a CSVExportProvider for "csv". Any exception here
		// is caught by export() and recorded as a failure for this entry.
		CSVExportProvider provider = (CSVExportProvider)ExportProviderRegistry.getInstance().getProvider(e.getMimeType(), "csv");
		provider.export(e, f, monitor, options);
		// Two units of work are reported per exported entry.
		monitor.internalWorked(1);
		monitor.internalWorked(1);
		status.addSuccess(f.toString());
	}

	@Override
	protected File getFile(String artifactName) {
		String fileName = options.getDestination();
		// Rejects names that contain a directory part or are absolute, so a file is only created
		// directly inside the destination.
		if (!isPlainFileName(artifactName + EXT)) {
			MessageDialog.openError(
						shell, 
						ExportToWordMessages.ExportToWordOperation_Could_Not_Export,
						NLS.bind(ExportToWordMessages.ExportToWordOperation_Could_Not_Export_Resource, artifactName));
			return null;
		}
		File f = new File(fileName,  artifactName + EXT);
		int incrememtCount = 1;
		// For "Req", this tries Req.csv, then Req_1.csv, and so on up to Req_999.csv. If all of
		// them exist, the check below fails.
		while (f.exists() && incrememtCount < 1000) {
			f = new File(fileName, artifactName + '_' + incrememtCount + EXT);
			incrememtCount++;
		}
		if (f.exists()) {
			MessageDialog.openError(
						shell, 
						ExportToWordMessages.ExportToWordOperation_Could_Not_Export,
						NLS.bind(ExportToWordMessages.ExportToWordOperation_Could_Not_Export_Resource, artifactName));
			// A null result makes export(Entry) return without recording either a success or a
			// failure for the entry.
			return null;
		}
		return f;
	}

	/**
	 * For example, "a/b.csv" has parent "a" and is rejected, while "b.csv" has none and is
	 * accepted.
	 */
	private static boolean isPlainFileName(String name) {
		File nameOnly = new File(name);
		return nameOnly.getParent() == null && !nameOnly.isAbsolute();
	}
	
}
