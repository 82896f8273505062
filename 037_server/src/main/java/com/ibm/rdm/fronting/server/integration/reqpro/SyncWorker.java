package com.ibm.rdm.fronting.server.integration.reqpro;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;

import java.util.List;

/**
 * Base loop that repeatedly pulls transaction logs for one project and pushes each one, until the
 * directory state becomes STOPPING or SHUTDOWN.
 */
public abstract class SyncWorker implements Runnable
{
    protected final String composerProjectName;

    public SyncWorker(IInternalServiceProvider serviceProvider,
            String composerProjectName)
    {
        this.composerProjectName = composerProjectName;
    }

    /**
     * STOPPING and SHUTDOWN end the loop. Every other state keeps the worker running.
     */
    protected boolean isRunning()
    {
        SyncState state = ReqProConnectionDirectory.getInstance().getState();
        if (state != SyncState.STOPPING && state != SyncState.SHUTDOWN)
        {
            return true;
        }

        return false;
    }

    @Override
    public void run()
    {
        // The connection is taken out of the directory, so a second worker for the same project
        // gets whatever remove returns for a missing entry.
        RecProSyncConnection connection = ReqProConnectionDirectory
                .getInstance().remove(composerProjectName);

        // There is no wait between pulls. Any pacing has to come from pull itself.
        while (isRunning())
        {
            List<TLog> data = pull(connection);
            // The state is rechecked before each push, so a stop takes effect partway through a
            // batch and leaves the remaining entries unpushed.
            for (int i = 0; i < data.size() && isRunning(); i++)
            {
                push(connection, data.get(i));
            }
        }
    }

    public abstract List<TLog> pull(RecProSyncConnection connection);

    public abstract void push(RecProSyncConnection connection, TLog data);

}
