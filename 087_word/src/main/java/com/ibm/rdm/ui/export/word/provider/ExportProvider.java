package com.ibm.rdm.ui.export.word.provider;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.export.word.actions.ExportOptions;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Contract for one exporter, registered per content type and export type through the
 * exportProvider extension point.
 */
public interface ExportProvider {

	/**
	 * Export the contents of the <code>entry</code> into the <code>outputFile</code>.
	 * 
	 * @param entry		the <code>Entry</code> to be exported.
	 * @param outputFile  the <code>File</code> that will be created with the results of running the export
	 * @param monitor		the <code>IProgressMonitor</code> to use for updating the progress of the operation
	 * @param options		the <code>ExportOptions</code> to be passed to the provider  
	 * @throws Exception	if any exception occurred during the export 	
	 */
	public void export(Entry entry, File outputFile, IProgressMonitor monitor, ExportOptions options) throws Exception;
	
}
