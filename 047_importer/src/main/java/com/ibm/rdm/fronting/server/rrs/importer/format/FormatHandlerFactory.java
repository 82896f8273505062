/*
 * Maps a format string to an IFormatHandler that supplies the upload, reconcile and export
 * commands for that format. Only the CSV MIME type is recognised. It yields an anonymous handler
 * that builds a new ImportDataCommand, ImportExecutorCommand or ExportExecutorCommand on each
 * call, passing the caller's context and domain service straight through. Any other format yields
 * null.
 */
package com.ibm.rdm.fronting.server.rrs.importer.format;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.rrs.importer.commands.ExportExecutorCommand;
import com.ibm.rdm.fronting.server.rrs.importer.commands.ImportDataCommand;
import com.ibm.rdm.fronting.server.rrs.importer.commands.ImportExecutorCommand;

public class FormatHandlerFactory {

    /**
     * equals is called on the constant's MIME type, so a null format does not throw and simply
     * falls through to the null return.
     */
    public static IFormatHandler getFormatHandler(String format){
        
        // TODO: when implementing other formats, update factory method accordingly!

        if (HttpContentTypes.TextCsv.getMimeType().equals(format)){
            return new IFormatHandler() {
                @Override
                public RRSHttpCommandBase getImportUploadCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService srv) {
                    return new ImportDataCommand(context, srv);
                }

                @Override
                public RRSHttpCommandBase getImportReconcileCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService srv) {
                    return new ImportExecutorCommand(context, srv);
                }

                @Override
                public RRSHttpCommandBase getExportCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService srv) {
                    return new ExportExecutorCommand(context, srv);
                }
            };
        }

        return null;
    }
}
