/*
 * Contract for a per-format source of commands. Each method takes the execution context and domain
 * service and returns a runnable command: one for upload, one for reconciliation and one for
 * export.
 */
package com.ibm.rdm.fronting.server.rrs.importer.format;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;

public interface IFormatHandler {

    public RRSHttpCommandBase getImportUploadCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService srv);
    
    public RRSHttpCommandBase getImportReconcileCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService srv);

    public RRSHttpCommandBase getExportCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService srv);

}
