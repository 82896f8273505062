/*
 * Generates a change log from a snapshot sync report and writes it to the clipboard or a file.
 * prompt must be called first and return true: it opens the options dialog, asks about
 * overwriting, and fills in the repository, customizer, visitor, destination and path resolver
 * that repositoryRun reads. repositoryRun then asks GenerateChangeLogOperation for an entry tree,
 * renders it through the chosen visitor into a buffer, and hands the bytes to the destination,
 * reporting a failed write in an error dialog.
 */
package com.ibm.team.internal.filesystem.ui.views.structuralchanges;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.snapshot.FlowType;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotSyncReport;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogEntryDTO;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.ClipboardOrFilePart;
import com.ibm.team.filesystem.rcp.core.internal.changelog.BaseChangeLogEntryVisitor;
import com.ibm.team.filesystem.rcp.core.internal.changelog.BufferedChangeLogOutput;
import com.ibm.team.filesystem.rcp.core.internal.changelog.ChangeLogCustomizer;
import com.ibm.team.filesystem.rcp.core.internal.changelog.ChangeLogEntryVisitor;
import com.ibm.team.filesystem.rcp.core.internal.changelog.GenerateChangeLogOperation;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.CopyFileAreaPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.FallbackPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SnapshotPathResolver;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class GenerateChangeLogRepositoryOperation extends RepositoryOperation {
    private StructuralChangesViewInput input;
    private SnapshotId selectedSnapshot;
    private SnapshotSyncReport syncReport;
    private FlowType flowType;
    private Shell shell;

    /**
     * Set in prompt from the input, not in the constructor, although the constructor passes the
     * same input repository to the superclass.
     */
    private ITeamRepository repo;

    private ChangeLogCustomizer customizer;

    private BaseChangeLogEntryVisitor visitor;

    private ClipboardOrFilePart.ClipboardOrFileResult clipboardOrFile;

    private IPathResolver pathResolver;

    public GenerateChangeLogRepositoryOperation(StructuralChangesViewInput input, SnapshotId selectedSnapshot,
            SnapshotSyncReport syncReport, FlowType flowType, Shell shell) {
        super(input.getRepository());

        this.input = input;
        this.selectedSnapshot = selectedSnapshot;
        this.syncReport = syncReport;
        this.flowType = flowType;
        this.shell = shell;

    }

    /**
     * Returns false when the dialog is not closed with OK or the user declines to overwrite; in
     * both cases the fields repositoryRun needs stay unset, so the operation should not be run.
     */
    public boolean prompt() {
        GenerateChangeLogDialog dialog = new GenerateChangeLogDialog(shell,
                new GenerateChangeLogDialog.GenerateChangeLogDialogInput(flowType));
        int code = dialog.open();
        if (code != Window.OK) {
            return false;
        }
        GenerateChangeLogDialog.GenerateChangeLogDialogResult result = dialog.getResult();

        clipboardOrFile = result.getClipboardOrFile();

        // The overwrite question comes right after the destination is known and before any other
        // result is stored.
        if (!clipboardOrFile.confirmOverwrite(shell)) {
            return false;
        }

        customizer = result.getCustomizer();

        visitor = result.getVisitor();

        repo = input.getRepository();

        // Resolvers are listed as copy file area, then the input's outgoing and incoming
        // snapshots, then the selected snapshot; this is the order handed to FallbackPathResolver.
        List<IPathResolver> pathResolvers = new ArrayList<IPathResolver>();
        pathResolvers.add(CopyFileAreaPathResolver.create());
        pathResolvers.add(SnapshotPathResolver.create(input.getOutgoing()));
        pathResolvers.add(SnapshotPathResolver.create(input.getIncoming()));
        pathResolvers.add(SnapshotPathResolver.create(selectedSnapshot));
        pathResolver = new FallbackPathResolver(pathResolvers, true);

        return true;
    }

    @Override
    public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
            throws TeamRepositoryException, OperationFailedException {
        // The request combines the sync report captured at construction with the repository,
        // resolver and customizer set in prompt.
        GenerateChangeLogOperation op = new GenerateChangeLogOperation();
        op.setChangeLogRequest(repo, syncReport, pathResolver, customizer);
        ChangeLogEntryDTO dto = op.run(monitor);

        // The visitor writes into this buffer while acceptInto walks the returned entry tree.
        BufferedChangeLogOutput buf = new BufferedChangeLogOutput();
        visitor.setOutput(buf);
        ChangeLogEntryVisitor.acceptInto(dto, visitor);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // String.getBytes() encodes with the platform default charset; the IOException
            // declared by OutputStream.write is rethrown as a FileSystemException.
            outputStream.write(buf.getOutput().getBytes());
        } catch (IOException e) {
            throw new FileSystemException(e);
        }

        // The display is passed to the destination writer; a non-OK status is shown with no shell
        // and no title.
        IStatus status = clipboardOrFile.write(outputStream, shell.getDisplay());
        if (!status.isOK()) {
            JFaceUtils.showError(null, null, status);
        }
    }
}
