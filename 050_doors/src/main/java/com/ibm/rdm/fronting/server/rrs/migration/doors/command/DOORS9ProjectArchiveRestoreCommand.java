/*
 * A migration command that restores a DOORS 9 project archive from an upload. It goes through the
 * request's file items and hands each item whose field is uploadedContent to a zip reader as a
 * stream. The reader gets a factory that makes a DOORS9ProjectArchiveProcessor for each archive,
 * plus one Report. postMigration publishes completion at 100, and the other lifecycle hooks do
 * nothing.
 */
package com.ibm.rdm.fronting.server.rrs.migration.doors.command;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;
import com.ibm.rdm.fronting.server.rrs.migration.doors.DOORS9ProjectArchiveProcessor;
import com.ibm.rdm.fronting.server.services.doors.archive.internal.IArchiveProcessor;
import com.ibm.rdm.fronting.server.services.doors.archive.internal.IArchiveProcessorFactory;
import com.ibm.rdm.fronting.server.services.doors.archive.internal.IReport;
import com.ibm.rdm.fronting.server.services.doors.archive.internal.Report;
import com.ibm.rdm.fronting.server.services.doors.archive.internal.ZipArchiveInputStreamProcessor;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DOORS9ProjectArchiveRestoreCommand extends BaseMigrationCommand {

    private static final Log log = LogFactory.getLog(DOORS9ProjectArchiveRestoreCommand.class);

	public DOORS9ProjectArchiveRestoreCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
        super(context, domainService);
	}

    public void doMigration() throws Exception {
        // The factory ignores the parent processor and the archive file name and returns a new
        // processor on each call. The summary mode it is given is accepted and ignored.
        IArchiveProcessorFactory archiveProcessorFactory = new IArchiveProcessorFactory() {
            public IArchiveProcessor create(IArchiveProcessor parent, String archiveFileName) throws Exception {
            	return new DOORS9ProjectArchiveProcessor();
            }

            public void setSummaryMode(boolean summaryMode) {
            }
        };

        IReport report = new Report();
        ZipArchiveInputStreamProcessor zipArchiveInputStreamProcessor = new ZipArchiveInputStreamProcessor(archiveProcessorFactory, report);


        // fileItems comes from the base command. Items with any other field name are skipped. If
        // several items match, each is processed in turn with the same reader and the same report.
        for (FileItem fileItem : fileItems) {
            if ("uploadedContent".equals(fileItem.getFieldName())) {
                zipArchiveInputStreamProcessor.setRecurse(true);
                // If the upload has no file name, the field name uploadedContent is used as the
                // archive name instead. Recursion is switched on before each process call.
                zipArchiveInputStreamProcessor.process(fileItem.getName() == null ? fileItem.getFieldName() : fileItem.getName(), fileItem.getInputStream());
            }
        }

    }

    public void postMigration() throws Exception {
        // Publishes the success message with the value 100. No check is made here on what
        // doMigration produced.
        publishStatus("Migration terminated successfully.", 100);
    }

    public void preMigration() throws Exception {
    }

    protected void validate() throws Exception {
    }

    public void concludeMigration() throws Exception {
    }

    public void initialiseMigration() throws Exception {
    }
}
